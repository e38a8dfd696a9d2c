/*
 * Builds ACTION_SEND email intents from email QR text, from PayoffAction data, or for a fixed
 * diagnostics report. QR text goes through the nested Email holder, whose setters call
 * EmailQRCodeParser. The parser takes the recipient from a semicolon-terminated "to:" field or
 * from a mailto address, checks each comma-separated address against Android's email pattern, and
 * reads optional subject and body, which default to empty. createIntent turns the recipient string
 * into the array EXTRA_EMAIL expects. The injected Context is used only to read the diagnostics
 * subject.
 */
package com.hp.linkreadersdk.resolver.factories;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Patterns;

import com.google.common.base.Optional;
import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.coins.payoff.PayoffAction;
import com.hp.linkreadersdk.resolver.QRCodeKnownTypes;
import com.hp.linkreadersdk.utils.PatternExtractor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EmailIntentFactory {

    public static final String EMAIL_TYPE = "message/rfc822";
    public static final String LINK_READER_DIAGNOSTICS_FILE_PATH = "file:///sdcard/linkreader/link_reader_diagnostics.txt";
    public static final String INVALID_EMAIL = "Invalid email.";

    /**
     * Filled by Dagger field injection, and needed only by getDiagnosticsEmailIntent.
     */
    @Inject
    Context context;

    /**
     * Builds a send intent from an email QR code, either with "to:", "sub:" and "body:" fields
     * terminated by ";" or with a mailto address.
     * <p/>
     * Multiple recipients are separated with the comma (",") character.
     */
    public Intent getEmailMessageIntentFromQrCode(String emailMessageUri) {
        // Recipient extraction runs first and throws IllegalArgumentException for text that is not
        // a valid email code.
        Email email = getEmailFromUri(emailMessageUri);
        return createIntent(email);
    }

    @NonNull
    private Intent createIntent(Email email) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(EMAIL_TYPE);
        send.putExtra(Intent.EXTRA_EMAIL, email.getRecipient().split(",\\s*"));
        send.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
        send.putExtra(Intent.EXTRA_TEXT, email.getBody());
        return send;
    }

    private Email getEmailFromUri(String emailMessageUri) {
        Email email = new Email();
        email.setRecipientFromUri(emailMessageUri);
        email.setSubjectFromUri(emailMessageUri);
        email.setBodyFromUri(emailMessageUri);
        return email;
    }

    public Intent getDiagnosticsEmailIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(EMAIL_TYPE);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.diagnostics_email_subject));
        // The attachment is a file URI with a fixed path, and nothing here checks that the file
        // exists.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(LINK_READER_DIAGNOSTICS_FILE_PATH));
        return intent;
    }

    public Intent createSendIntentForActionData(PayoffAction.ActionData actionData) {
        return createIntent(getEmailFromActionData(actionData));
    }

    /**
     * The action data fields are copied as given, without the address validation the QR path
     * applies.
     */
    private Email getEmailFromActionData(PayoffAction.ActionData actionData) {
        Email email = new Email();
        email.setRecipient(actionData.getTo());
        email.setBody(actionData.getMessage());
        email.setSubject(actionData.getSubject());
        return email;
    }

    public static void validateToField(String to) throws IllegalArgumentException {
        final String[] toStrings = to.split(",");

        for (String toString : toStrings) {
            // Each part is trimmed before matching, and the first part that does not match ends
            // the check with an exception.
            if (!Patterns.EMAIL_ADDRESS.matcher(toString.trim()).matches()) {
                throw new IllegalArgumentException(INVALID_EMAIL);
            }
        }
    }

    private static class EmailQRCodeParser {
        /**
         * Shared by all three static extract methods.
         */
        private static PatternExtractor patternExtractor = new PatternExtractor();

        /**
         * @throws IllegalArgumentException when it is not valid email
         */
        public static String extractRecipient(String emailMessageUri) {
            // EMAIL_MESSAGE is tested before EMAIL_ADDRESS, so text recognised as both is read
            // through its "to:" field.
            if (QRCodeKnownTypes.EMAIL_MESSAGE.uriHasType(emailMessageUri, null)) {
                // If the type matches but no "to:" field is found, control falls through to the
                // exception below.
                Optional<String> optionalRecipient = patternExtractor.extractFirstMatchPattern(EmailQRCodeParser.QrCodePattern.RECIPIENT.value, emailMessageUri);
                if (optionalRecipient.isPresent()) {
                    validateToField(optionalRecipient.get());
                    return optionalRecipient.get();
                }
            } else if (QRCodeKnownTypes.EMAIL_ADDRESS.uriHasType(emailMessageUri, null)) {
                Optional<String> optionalRecipient = patternExtractor.extractFirstMatchPattern(MailToPattern.ADDRESS.value, emailMessageUri.trim());
                if (optionalRecipient.isPresent()) {
                    validateToField(optionalRecipient.get());
                    return optionalRecipient.get();
                }
            }

            throw new IllegalArgumentException(INVALID_EMAIL);
        }

        public static String extractSubject(String emailMessageUri) {
            Optional<String> optionalSubject = patternExtractor.extractFirstMatchPattern(EmailQRCodeParser.QrCodePattern.SUBJECT.value, emailMessageUri);
            // An absent subject becomes "" so the extra is never null.
            return optionalSubject.isPresent() ? optionalSubject.get() : "";
        }

        public static String extractBody(String emailMessageUri) {
            Optional<String> optionalBody = patternExtractor.extractFirstMatchPattern(EmailQRCodeParser.QrCodePattern.BODY.value, emailMessageUri);
            return optionalBody.isPresent() ? optionalBody.get() : "";
        }

        enum QrCodePattern {
            /**
             * Each capture group takes the text after its key up to the next ';' or backslash. A
             * field with no closing ';' does not match, and its value falls back to the default.
             */
            RECIPIENT(".*to:([^\\\\;]*);.*"),
            SUBJECT(".*sub:([^\\\\;]*);.*"),
            BODY(".*body:([^\\\\;]*);.*");

            public final String value;

            QrCodePattern(String value) {
                this.value = value;
            }
        }

        enum MailToPattern {
            /**
             * The case-insensitive flag accepts "MAILTO:" as well. The address runs to the first
             * ';', backslash or the end of the text.
             */
            ADDRESS("(?i).*mailto:([^\\\\;]*).*");

            public final String value;

            MailToPattern(String value) {
                this.value = value;
            }
        }
    }

    /**
     * Plain mutable holder whose fields stay null until set. The FromUri setters fill them through
     * the parser, and the QR path calls the recipient setter first so invalid input fails early.
     */
    private static class Email {
        private String recipient;
        private String subject;
        private String body;

        public String getRecipient() {
            return recipient;
        }

        public void setRecipient(String to) {
            this.recipient = to;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setRecipientFromUri(String emailMessageUri) {
            setRecipient(EmailQRCodeParser.extractRecipient(emailMessageUri));
        }

        public void setSubjectFromUri(String emailMessageUri) {
            setSubject(EmailQRCodeParser.extractSubject(emailMessageUri));
        }

        public void setBodyFromUri(String emailMessageUri) {
            setBody(EmailQRCodeParser.extractBody(emailMessageUri));
        }
    }
}
