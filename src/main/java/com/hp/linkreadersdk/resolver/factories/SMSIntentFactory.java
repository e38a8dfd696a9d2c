/*
 * Builds SMS-sending intents from three inputs: payoff action data, an SmsPayoff, or a raw QR code
 * string. The first two build an ACTION_SENDTO intent with an "smsto:" URI and put the text in the
 * sms_body extra. The QR variant hands the work to the shared QR resolver.
 */
package com.hp.linkreadersdk.resolver.factories;

import android.content.Intent;
import android.net.Uri;

import com.talbemex.dms.imported.utils.QRCodeResolver;
import com.hp.linkreadersdk.payoff.builders.SmsPayoff;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;

import javax.inject.Inject;

public class SMSIntentFactory {

    static private String SMS_TYPE = "vnd.android-dir/mms-sms";

    static private String ADDRESS = "address", SMS_BODY = "sms_body";

    static private String SMS_TO = "smsto:";

    @Inject
    public SMSIntentFactory() {
    }

    public Intent createSMSSendIntent(PayoffAction.ActionData data) {
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
        // Example: number 5551234 gives data "smsto:5551234"; a null number becomes the literal
        // text "smsto:null" through string concatenation.
        intent.setData(Uri.parse(SMS_TO + data.getNumber()));
        intent.putExtra(SMS_BODY, data.getText());

        return intent;
    }

    public Intent createSMSSendIntent(SmsPayoff smsPayoffInfo) {

        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(SMS_TO + smsPayoffInfo.getPhoneNumber()));
        intent.putExtra(SMS_BODY, smsPayoffInfo.getMessage());

        return intent;

    }

    public Intent createSMSSendIntent(final String qrCode) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
         // The resolver's intent replaces the ACTION_VIEW one created above. The NEW_TASK flag
         // then lets it be started from a non-activity context.
         intent = QRCodeResolver.intentForUri(Uri.parse(qrCode));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
