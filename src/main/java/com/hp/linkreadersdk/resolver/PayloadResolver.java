/*
 * Turns a scanned QR code or watermark into a payoff that is shown on screen. resolvePayload reads
 * the source from the PayoffActivity given through setPayoffActivity, so that call must come
 * first. Non-URL QR codes go straight to a simple payoff screen, and URLs on non-LPP domains go to
 * a preview; everything else is sent to the resolve service. The HTTP callback parses the payoff,
 * and handlePayoff hands it to one display method per payoff type, which starts the next activity.
 * Each path records a resolve status, a payoff status and a presentation status with
 * PayloadLogger, and failures end the activity with an error code.
 */
package com.hp.linkreadersdk.resolver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.hp.linkreadersdk.LinkReaderManager;
import com.hp.linkreadersdk.payoff.builders.CustomDataPayoff;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;
import com.hp.linkreadersdk.activity.BaseActivity;
import com.hp.linkreadersdk.activity.SecureLabelWebViewActivity;
import com.hp.linkreadersdk.api.LinkHttpCalls;
import com.hp.linkreadersdk.api.LinkHttpResponse;
import com.hp.linkreadersdk.api.linkApiCalls.handlers.HttpResponseHandler;
import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.coins.payoff.resolving.ResolveResult;
import com.hp.linkreadersdk.coins.payoff.validator.InvalidRichPayoffException;
import com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator;
import com.hp.linkreadersdk.coins.payoff.validator.UnsupportedRichPayoffVersionException;
import com.hp.linkreadersdk.models.enums.LppPayoffType;
import com.hp.linkreadersdk.models.payoffs.LppCustomPayoff;
import com.hp.linkreadersdk.models.payoffs.LppHtmlPayoff;
import com.hp.linkreadersdk.models.payoffs.LppPayoff;
import com.hp.linkreadersdk.models.payoffs.LppPayoffError;
import com.hp.linkreadersdk.models.payoffs.LppRichPayoff;
import com.hp.linkreadersdk.models.payoffs.LppSQRPayoff;
import com.hp.linkreadersdk.models.payoffs.LppURLPayoff;
import com.hp.linkreadersdk.models.translators.PayoffTranslator;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.PayloadLogger;
import com.hp.linkreadersdk.payoff.PayoffActivity;
import com.hp.linkreadersdk.payoff.PayoffStatus;
import com.hp.linkreadersdk.presenter.ErrorPresenter;
import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;
import com.hp.linkreadersdk.resolver.preview.PreviewInfoResolver;
import com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader;
import com.hp.linkreadersdk.scan.ScanEntry;
import com.hp.linkreadersdk.scan.ScanEntryFacade;
import com.hp.linkreadersdk.scan.TriggerData;
import com.hp.linkreadersdk.utils.JSONHelper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadResolver {

    @Inject
    Context context;

    @Inject
    IconRepositoryService iconRepositoryService;

    @Inject
    QRCodeResolverDomainDownloader qrCodeResolverDomainDownloader;

    @Inject
    PreviewInfoResolver previewInfoResolver;

    @Inject
    MimeTypeResolver mimeTypeResolver;

    @Inject
    PayloadLogger payloadLogger;

    @Inject
    LinkReaderManager linkReaderManager;

    /**
     * Not injected: it must be set before resolvePayload, or the first line there fails with a
     * NullPointerException. The HTTP callbacks, the URL web view and finishWithExecption all use
     * this field, not the activity passed to handlePayoff.
     */
    PayoffActivity payoffActivity;

    /**
     * Set only by resolvePayload, so it stays null if handlePayoff is called directly; the HTML
     * branch records this field rather than its caller's source.
     */
    private PayloadSource payloadSource;

    public void setPayoffActivity(PayoffActivity payoffActivity) {
        this.payoffActivity = payoffActivity;
    }

    /**
     * The start is logged before the source is checked, so even a rejected call leaves a started
     * entry. The SDK source logs the start but resolves nothing here.
     */
    public void resolvePayload(Location location) {
        payloadLogger.startedResolving(payoffActivity.actionStartedFromHistory());
        if (!payoffActivity.getCurrentSource().isPresent())
            throw new IllegalArgumentException("Intent doesn't have payload source information");
        payloadSource = payoffActivity.getCurrentSource().get();

        switch(payloadSource) {
            case QR_CODE: {
                resolveQRCodePayload(location);
                break;
            }
            case WATERMARK: {
                resolveWatermarkPayload(location);
                break;
            }
            case SDK: {
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown payload source");
            }
        }
    }

    /**
     * Parses the whole body as JSON and translates the string under "payoff". Malformed JSON is
     * printed and null is returned, which handlePayoff treats as an invalid payoff.
     */
    private LppPayoff getLppPayoff(String response) {
        LppPayoff lppPayoff = null;
        try {
            lppPayoff = PayoffTranslator.getPayoff(JSONHelper.getString(new JSONObject(response), "payoff"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lppPayoff;
    }

    /**
     * Takes one of three routes: launch the QR code's own intent, preview a URL on a non-LPP
     * domain locally, or send the URL to the resolve service.
     */
    private void resolveQRCodePayload(Location location) {
        Bundle extras = payoffActivity.getIntent().getExtras();
        final TriggerData triggerData = TriggerData.fromBundle(extras);
        final String triggerId = triggerData.getPayloadUrl();
        // All three must hold, for example a QR code that has a type, carries an intent and is not
        // a URL. The three statuses are logged right away with code 200, before the delayed launch
        // has run.
        if (triggerData.hasQrCodeType() && triggerData.hasQrCodeIntent() && triggerData.isNotUrlQrCodeType()) {
            // Posting to the main looper starts the activity on the UI thread whatever thread runs
            // this, after getStartActivityDelay milliseconds.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    payoffActivity.startSimplePayoffActivity(triggerData.getQrCodeIntent(),
                            PayloadSource.QR_CODE, triggerId, triggerData.getQrCodeType().name());
                }
            }, triggerData.getStartActivityDelay());
            payloadLogger.updateResolveStatus(new ResolveResult(ResolveStatus.StatusCode.NON_LPP_TYPE, null, 200));
            payloadLogger.updatePayoff(PayoffStatus.StatusCode.OK);
            payloadLogger.updatePresentation(ErrorPresenter.PresentationStatus.OK);
        } else {
            // This throw is outside the try below, so it propagates out of resolvePayload instead
            // of being logged.
            if (!triggerData.hasPayloadUrl()) {
                throw new IllegalArgumentException("Missing QR Code URL to resolve.");
            }
            try {
                // The local preview is used only when the domain list reports itself updated and
                // the URL is not from LPP. If the list is not updated, even a foreign URL goes to
                // the server.
                if (qrCodeResolverDomainDownloader.isUpdated() && !DomainPayoffChecker.isFromLPP(context, triggerId)) {
                    final ScanEntry scanEntry = payoffActivity.getStartingScanEntry();
                    ScanEntryFacade.updateNonLppUrlPayoff(scanEntry, PayloadSource.QR_CODE);
                    payloadLogger.updateResolveStatus(new ResolveResult(ResolveStatus.StatusCode.NON_LPP_TYPE, null, 200));
                    payloadLogger.updatePayoff(PayoffStatus.StatusCode.OK);
                    payloadLogger.updatePresentation(ErrorPresenter.PresentationStatus.OK);
                    payoffActivity.startPreviewInfoFragment(triggerId, PayloadSource.QR_CODE, scanEntry, false);
                } else {
                    final String clientID = linkReaderManager.getClientID();
                    // The request carries the client ID, the location and the URL as trigger id.
                    // Every outcome is reported with the QR_CODE source.
                    LinkHttpCalls.resolveTriggerId(payoffActivity, clientID, location, triggerId, new HttpResponseHandler() {
                        @Override
                        public void onSuccess(LinkHttpResponse responseContent) {
                            LppPayoff lppPayoff = getLppPayoff(responseContent.getBody());
                            handlePayoff(payoffActivity, lppPayoff, PayloadSource.QR_CODE, triggerId);
                        }

                        @Override
                        public void onException(Exception ex) {
                            handleOnException(ex, PayloadSource.QR_CODE);
                        }

                        @Override
                        public void onResponseCode(int statusCode) {
                            onResponseError(statusCode, PayloadSource.QR_CODE);
                        }
                    });
                }
            } catch (Exception e) {
                payloadLogger.updateResolveStatus(new ResolveResult(ResolveStatus.StatusCode.NON_LPP_TYPE, null));
                payoffActivity.finishWithPayoffError(PayoffStatus.StatusCode.INVALID_PAYOFF);
                payloadLogger.updatePresentation(ErrorPresenter.PresentationStatus.PAYOFF_ERROR);
            }
        }
    }

    /**
     * Watermarks always go to the resolve service, and the raw payload is sent as the trigger id;
     * there is no local domain check.
     */
    private void resolveWatermarkPayload(Location location) {
        Bundle extras = payoffActivity.getIntent().getExtras();
        final TriggerData triggerData = TriggerData.fromBundle(extras);
        final String triggerId = triggerData.getPayload();
        if (!triggerData.hasPayload()) {
            throw new IllegalArgumentException("Missing payload to resolve.");
        }
        try {
            final String clientID = linkReaderManager.getClientID();
            LinkHttpCalls.resolveTriggerId(payoffActivity, clientID, location, triggerId, new HttpResponseHandler() {
                @Override
                public void onSuccess(LinkHttpResponse responseContent) {
                    LppPayoff lppPayoff = getLppPayoff(responseContent.getBody());
                    handlePayoff(payoffActivity, lppPayoff, PayloadSource.WATERMARK, triggerId);
                }

                @Override
                public void onException(Exception ex) {
                    handleOnException(ex, PayloadSource.WATERMARK);
                }

                @Override
                public void onResponseCode(int statusCode) {
                    onResponseError(statusCode, PayloadSource.WATERMARK);
                }
            });
        } catch (Exception e) {
            payloadLogger.updateResolveStatus(new ResolveResult(ResolveStatus.StatusCode.NON_LPP_TYPE, null));
            payoffActivity.finishWithPayoffError(PayoffStatus.StatusCode.INVALID_PAYOFF);
            payloadLogger.updatePresentation(ErrorPresenter.PresentationStatus.PAYOFF_ERROR);
        }
    }

    /**
     * Dispatches on payoff type. baseActivity may be any BaseActivity, but most branches act only
     * when it is a PayoffActivity. A null lppPayoff ends a PayoffActivity with an invalid payoff.
     */
    public void handlePayoff(final BaseActivity baseActivity, LppPayoff lppPayoff, final PayloadSource payloadSource, final String payloadId) {
        // The payoff status is not logged here, only the resolve and presentation statuses. An
        // activity that is not a PayoffActivity is left open.
        if (lppPayoff == null) {
            payloadLogger.updateResolveStatus(new ResolveResult(ResolveStatus.StatusCode.NON_LPP_TYPE, null));
            payloadLogger.updatePresentation(ErrorPresenter.PresentationStatus.PAYOFF_ERROR);
            if (baseActivity instanceof PayoffActivity) {
                ((PayoffActivity)baseActivity).finishWithPayoffError(PayoffStatus.StatusCode.INVALID_PAYOFF);
            }
            return;
        }
        LppPayoffType lppPayoffType = lppPayoff.getLppPayoffType();
        // The switch has no default, so a type outside these six cases starts nothing and logs
        // nothing.
        switch (lppPayoffType) {
            case RICH: {
                displayRichPayoff(baseActivity, (LppRichPayoff) lppPayoff, payloadSource);
                break;
            }
            case URL: {
                displayURLPayoff(baseActivity, (LppURLPayoff) lppPayoff, payloadSource);
                break;
            }
            case HTML: {
                displayHtmlPayoff(baseActivity, (LppHtmlPayoff) lppPayoff);
                break;
            }
            case SQR: {
                // SQR payoffs log nothing and end a PayoffActivity with INVALID_PAYOFF.
                if (baseActivity instanceof PayoffActivity) {
                    ((PayoffActivity)baseActivity).finishWithPayoffError(PayoffStatus.StatusCode.INVALID_PAYOFF);
                }
                break;
            }
            case CUSTOM_DATA: {
                LppCustomPayoff customPayoff = (LppCustomPayoff) lppPayoff;
                // The trigger type is QRCODE whatever payloadSource is, so watermark custom data
                // is labelled the same way.
                CustomDataPayoff CustomDataPayoff = new CustomDataPayoff(customPayoff.getPrivateDataData(), customPayoff.getPublicData(),
                        TriggerType.QRCODE, customPayoff.getVersion());
                displayCustomDataPayoff(baseActivity, CustomDataPayoff);
                break;
            }
            case ERROR: {
                displayErrorPayoff(baseActivity, (LppPayoffError) lppPayoff);
                break;
            }
        }
    }

    /**
     * The OK statuses are logged before validation, and the catch branches overwrite them on
     * failure. Request code 1 is used for the next PayoffActivity.
     */
    private void displayRichPayoff(Activity activity, LppRichPayoff richPayoff, final PayloadSource payloadSource) {
        Bundle b;
        updateLogger();
        Intent intent = new Intent(activity, PayoffActivity.class);
        LayoutPayoff layoutPayoff = LayoutPayoff.fromLppPayoff(richPayoff, iconRepositoryService);
        RichPayoffValidator richPayoffValidator = new RichPayoffValidator();
        try {
            richPayoffValidator.validatePayoff(layoutPayoff);
            b = new Bundle();
            b.putParcelable("parceablePayoff", (layoutPayoff));
            intent.putExtra("payloadSource", payloadSource);
            intent.putExtras(b);
            // Finish is called on any activity, but the next screen is started, and the scan entry
            // updated with the layout label, only from a PayoffActivity.
            activity.finish();
            if (activity != null && activity instanceof PayoffActivity) {
                ScanEntryFacade.updateResolvedPayoff(((PayoffActivity)activity).getStartingScanEntry(), payloadSource, richPayoff, layoutPayoff.getLabel());
                activity.startActivityForResult(intent, 1);
            }
        } catch (InvalidRichPayoffException e) {
            // The resolve step itself succeeded, so it is logged as OK with 200 and the payoff
            // text, while the payoff is marked invalid.
            ResolveResult result = new ResolveResult(ResolveStatus.StatusCode.OK, richPayoff.toString(), 200);
            payloadLogger.updateResolveStatus(result);
            payloadLogger.updatePayoff(PayoffStatus.StatusCode.INVALID_PAYOFF);
            payloadLogger.updatePresentation(ErrorPresenter.PresentationStatus.PAYOFF_ERROR);
            if (activity != null && activity instanceof PayoffActivity) {
                ((PayoffActivity)activity).finishWithPayoffError(PayoffStatus.StatusCode.INVALID_PAYOFF);
            }
        } catch (UnsupportedRichPayoffVersionException e) {
            e.printStackTrace();
            // The resolve status is not changed here, so it stays OK from updateLogger while the
            // payoff is marked UNSUPPORTED_TYPE.
            payloadLogger.updatePayoff(PayoffStatus.StatusCode.UNSUPPORTED_TYPE);
            payloadLogger.updatePresentation(ErrorPresenter.PresentationStatus.PAYOFF_ERROR);
            if (activity instanceof PayoffActivity) {
                ((PayoffActivity)activity).finishWithPayoffError(PayoffStatus.StatusCode.UNSUPPORTED_TYPE);
            }
        }
    }

    private void displaySQRPayoff(BaseActivity activity, LppSQRPayoff sqrPayoff) {
        updateLogger();
        if (activity != null && activity instanceof PayoffActivity) {
            ((PayoffActivity)activity).displaySecureLabelReader(sqrPayoff);
        }
    }

    /**
     * Builds the intent from the injected context rather than the activity, and starts it without
     * a result. Nothing happens for other activity types, and nothing is logged then either.
     */
    private void displayCustomDataPayoff(BaseActivity activity, CustomDataPayoff customPayoff) {
        updateLogger();
        if (activity != null && activity instanceof PayoffActivity) {
            Bundle bundle = new Bundle();
            Intent intent = new Intent(context,PayoffActivity.class);
            bundle.putParcelable("parceablePayoff",customPayoff);
            intent.putExtras(bundle);
            activity.finish();
            activity.startActivity(intent);
        }
    }

    /**
     * An activity that is not a PayoffActivity gets nothing: no logging, no scan entry and no
     * launch.
     */
    private void displayURLPayoff(final BaseActivity baseActivity, final LppURLPayoff urlPayoff, final PayloadSource payloadSource) {
        Bundle b = new Bundle();
        if (baseActivity != null && baseActivity instanceof PayoffActivity) {
            updateLogger();
            final ScanEntry startingScanEntry = baseActivity.getStartingScanEntry();
            // The scan entry is recorded with the URL before it is opened, so the scan entry holds
            // it even if the URL later proves malformed.
            ScanEntryFacade.updateResolvedPayoff(startingScanEntry, payloadSource, urlPayoff, urlPayoff.getUrl());
            try {
                // URLs for which isFromStegasis is true open directly in a web view; any other URL
                // relaunches PayoffActivity with a preview bundle.
                if (DomainPayoffChecker.isFromStegasis(context, urlPayoff.getUrl())) {
                    // Uses the payoffActivity field, not baseActivity, and in this branch
                    // baseActivity is not finished.
                    payoffActivity.launchWebview(urlPayoff.getUrl());
                } else {
                    Intent intent = new Intent(baseActivity, PayoffActivity.class);

                    b.putParcelable("urlPayoffPreviewBundle", (urlPayoff));
                    intent.putExtra("payloadSource", payloadSource);
                    intent.putExtra("urlPayoffPartialScanEntry", startingScanEntry);
                    // The same scan entry is stored under two keys, so it can be read back under
                    // either name.
                    intent.putExtra("PARTIAL_SCAN_ENTRY", startingScanEntry);
                    intent.putExtras(b);
                    baseActivity.finish();
                    baseActivity.startActivityForResult(intent, 1);
                }
            } catch (URISyntaxException | MalformedURLException e) {
                // A malformed URL is printed and the activity ends with an invalid payoff.
                e.printStackTrace();
                // The resolve status logged by updateLogger stays OK, and only the payoff and
                // presentation statuses change.
                payloadLogger.updatePayoff(PayoffStatus.StatusCode.INVALID_PAYOFF);
                payloadLogger.updatePresentation(ErrorPresenter.PresentationStatus.PAYOFF_ERROR);
                ((PayoffActivity)baseActivity).finishWithPayoffError(PayoffStatus.StatusCode.INVALID_PAYOFF);
            }
        }
    }

    /**
     * Decodes the Base64 HTML as UTF-8 and passes it, with the payoff host as base URL, to the web
     * view activity.
     */
    private void displayHtmlPayoff(BaseActivity activity, LppHtmlPayoff htmlPayoff) {
        Intent intent = new Intent(activity, SecureLabelWebViewActivity.class);
        byte[] data = Base64.decode(htmlPayoff.getBase64EncodedHtml(), Base64.DEFAULT);
        String resultHtml = null;
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run; if it
            // did, resultHtml would stay null.
            resultHtml = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Bundle b = new Bundle();
        b.putString("resultHTML", resultHtml);
        b.putString("baseUrl", htmlPayoff.getHost());
        intent.putExtras(b);

        // The activity is finished whatever its type, but logging, the scan entry update and the
        // launch happen only for a PayoffActivity. The scan entry takes the payloadSource field,
        // which is null if resolvePayload was not called.
        activity.finish();
        if (activity != null && activity instanceof PayoffActivity) {
            updateLogger();
            ScanEntryFacade.updateResolvedPayoff(((PayoffActivity)activity).getStartingScanEntry(), payloadSource, htmlPayoff, null);
            activity.startActivity(intent);
        }
    }

    /**
     * An error payoff counts as an unexpected resolve with an incomplete payoff, and the error
     * object is passed on so the activity can show it.
     */
    private void displayErrorPayoff(BaseActivity activity, LppPayoffError error) {
        payloadLogger.updatePresentation(ErrorPresenter.PresentationStatus.UNEXPECTED);
        payloadLogger.updateResolveStatus(new ResolveResult(ResolveStatus.StatusCode.UNEXPECTED, null));
        payloadLogger.updatePayoff(PayoffStatus.StatusCode.INCOMPLETE_PAYOFF);
        if (activity != null && activity instanceof PayoffActivity) {
            ((PayoffActivity)activity).finishWithPayoffError(error, PayoffStatus.StatusCode.INCOMPLETE_PAYOFF);
        }
    }

    /**
     * Marks resolve, payoff and presentation as OK with code 200. The display methods call it
     * before they launch, and later failures overwrite the entries.
     */
    private void updateLogger() {
        payloadLogger.updateResolveStatus(new ResolveResult(ResolveStatus.StatusCode.OK, null, 200));
        payloadLogger.updatePayoff(PayoffStatus.StatusCode.OK);
        payloadLogger.updatePresentation(ErrorPresenter.PresentationStatus.OK);
    }

    /**
     * Used when the service answers with a non-success status; that status code is mapped to a
     * ResolveStatus and kept in the log entry. For example, a 404 is logged with 404 next to its
     * mapped code.
     */
    private void onResponseError(int statusCode, PayloadSource payloadSource) {
        ResolveStatus resolveStatus = ResolveStatus.createByResponseError(statusCode);
        payloadLogger.updateResolveStatus(new ResolveResult(resolveStatus.getStatusCode(), null, statusCode));
        finishWithExecption(resolveStatus, payloadSource);
    }

    /**
     * Used when the request fails with an exception: the ResolveStatus comes from the exception,
     * and no HTTP code is logged.
     */
    private void handleOnException(Exception ex, PayloadSource payloadSource) {
        ResolveStatus resolveStatus = ResolveStatus.getByException(ex);
        payloadLogger.updateResolveStatus(new ResolveResult(resolveStatus.getStatusCode(), null));
        finishWithExecption(resolveStatus, payloadSource);
    }

    /**
     * The shared tail for both failure callbacks: it logs RESOLVER_ERROR for the payoff and the
     * presentation, then ends payoffActivity with the mapped status and the source.
     */
    private void finishWithExecption(ResolveStatus resolveStatus, PayloadSource payloadSource) {
        payloadLogger.updatePayoff(PayoffStatus.StatusCode.RESOLVER_ERROR);
        payloadLogger.updatePresentation(ErrorPresenter.PresentationStatus.RESOLVER_ERROR);
        payoffActivity.finishWithHttpError(resolveStatus.getStatusCode(), payloadSource);
    }

    /**
     * Returns null until resolvePayload has run.
     */
    public PayloadSource getPayloadSource() {
        return payloadSource;
    }
}
