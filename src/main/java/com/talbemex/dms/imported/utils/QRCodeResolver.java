package com.talbemex.dms.imported.utils;

import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;

/**
 * Turns the text of a QR code, given as a Uri, into the Intent that acts on it.
 */
public class QRCodeResolver {

    /**
     * @param uri The QR code's text.
     * @return An SMS compose intent (with its body in "sms_body"), a dial intent, an email compose intent, or else a
     * view intent on the uri itself; never null.
     */
    public static Intent intentForUri(Uri uri) {
        String text = uri.toString();
        ParsedResult result = ResultParser.parseResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        Intent intent;

        switch (result.getType()) {
            case SMS:
                SMSParsedResult sms = (SMSParsedResult) result;
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sms.getNumbers()[0]));
                intent.putExtra("sms_body", sms.getBody() != null ? sms.getBody() : "");
                break;
            case TEL:
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(((TelParsedResult) result).getTelURI()));
                break;
            case EMAIL_ADDRESS:
                EmailAddressParsedResult email = (EmailAddressParsedResult) result;
                String[] tos = email.getTos();
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", tos != null ? tos[0] : "", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
                intent.putExtra(Intent.EXTRA_TEXT, email.getBody());
                break;
            default:
                intent = new Intent(Intent.ACTION_VIEW, uri);
                break;
        }
        return intent;
    }
}
