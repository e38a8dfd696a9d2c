/*
 * Screen that turns a scan result into what the user sees. In onCreate, a URL payoff or a prebuilt
 * payoff from the intent is shown directly. Without either, payloadResolver resolves the payload
 * and calls back into the public methods here: replaceContainerWithPayoffFragment,
 * startPreviewInfoFragment, launchWebview, startSimplePayoffActivity and the finishWith* family. A
 * static Timer runs from onCreate until a payoff is shown, and the elapsed time is written to the
 * newest ScanInfo row. Orientation changes are posted on the bus. Error paths may mark the scan
 * entry, then show a dialog whose dismissal finishes the activity.
 */
package com.hp.linkreadersdk.payoff;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.activeandroid.query.Select;
import com.google.common.base.Optional;
import com.hp.linkreadersdk.Injector;
import com.hp.linkreadersdk.LinkReaderAlertDialog;
import com.hp.linkreadersdk.R;
import com.hp.linkreadersdk.payoff.builders.ArPayoff;
import com.hp.linkreadersdk.payoff.builders.WebPayoff;
import com.hp.linkreadersdk.payoff.builders.CustomDataPayoff;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff;
import com.hp.linkreadersdk.payoff.builders.LayoutPayoff2;
import com.hp.linkreadersdk.payoff.builders.ParcelablePayoff;
import com.hp.linkreadersdk.activity.BaseActivity;
import com.hp.linkreadersdk.activity.WebViewActivity;
import com.hp.linkreadersdk.coins.error.CoinError;
import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.fragment.RichPayoffFragment;
import com.hp.linkreadersdk.models.payoffs.LppPayoffError;
import com.hp.linkreadersdk.models.payoffs.LppSQRPayoff;
import com.hp.linkreadersdk.models.payoffs.LppURLPayoff;
import com.hp.linkreadersdk.presenter.ErrorPresenter;
import com.hp.linkreadersdk.resolver.PayloadResolver;
import com.hp.linkreadersdk.resolver.PayloadSource;
import com.hp.linkreadersdk.resolver.ResolveStatus;
import com.hp.linkreadersdk.resolver.preview.PreviewInfoFragment;
import com.hp.linkreadersdk.scan.ScanEntry;
import com.hp.linkreadersdk.scan.ScanEntryFacade;
import com.hp.linkreadersdk.scan.ScanInfo;
import com.hp.linkreadersdk.utils.SystemUiUtils;
import com.hp.linkreadersdk.widget.Timer;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class PayoffActivity extends BaseActivity {

    public static final String PARCEALABLE_PAYOFF_BUNDLE_KEY  = "parceablePayoff";
    public static final String URLPAYOFF_PREVIEW_BUNDLE_KEY = "urlPayoffPreviewBundle";
    public static final String URLPAYOFF_PARTIAL_SCANENTRY_KEY = "urlPayoffPartialScanEntry";
    public static final String ERROR_BUNDLE_KEY = "error";
    public static final String PAYLOAD_SOURCE = "payloadSource";
    public static final String CALLER_CLASS = "caller_class";
    public static final String PARTIAL_SCAN_ENTRY = "PARTIAL_SCAN_ENTRY";
    /**
     * Static, so it is shared by every instance and replaced on each onCreate; getLinkingTimer
     * reads whichever timer was started last.
     */
    private static Timer linkingTimer;
    private static final String NOT_FOUND_REDIRECT_TO = "http://www.redirect.example/mobileapplanding";
    @Inject
    PayloadResolver payloadResolver;
    @Inject
    PayoffResultHandler payoffResultHandler;
    private PreviewInfoFragment previewInfoFragment;
    private Object partialScanEntry;
    /**
     * Shown while the payload resolves; hidden once a payoff fragment or the preview fragment
     * takes the container.
     */
    View progressView;
    /**
     * Written by launchWebview and launchStegasisWeb.
     */
    private String url;
    /**
     * Assigned only in executeFragmentTransaction, and only for a RichPayoffFragment; finish,
     * onBackPressed and the fullscreen-video checks depend on it being null otherwise.
     */
    private RichPayoffFragment payoffFragment;
    View rootView;

    /**
     * Precondition: some PayoffActivity must have run onCreate in this process, since the static
     * timer is assigned only there.
     */
    public static long getLinkingTimer() {
        return linkingTimer.getIntervalInMilli();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started before layout inflation and injection, so the measured linking time includes all
        // setup and resolution up to the moment a payoff is displayed.
        linkingTimer = new Timer();
        linkingTimer.start();
        setContentView(R.layout.activity_payoff);
        // Must run before resolvePayload below, because it injects payloadResolver. BaseActivity
        // registers this activity on the bus while it is resumed.
        setup();

        progressView = findViewById(R.id.progressView);
        rootView = findViewById(R.id.rootView);

        // A URL payoff takes precedence over a parcelable payoff; only when both extras are
        // missing does the activity resolve the payload itself.
        final LppURLPayoff urlPayoff = getIntent().getParcelableExtra(URLPAYOFF_PREVIEW_BUNDLE_KEY);
        final ParcelablePayoff parcelablePayoff = getIntent().getParcelableExtra(PARCEALABLE_PAYOFF_BUNDLE_KEY);

        if (urlPayoff != null) {
            // Optional.get() throws when the PAYLOAD_SOURCE extra is missing, so callers that pass
            // a URL payoff must also pass a source. Watermark URLs skip the preview and go
            // straight to the web view.
            if (getCurrentSource().get().equals(PayloadSource.WATERMARK)) {
                launchWebview(urlPayoff.getUrl());
            } else {
                // The partial scan entry comes from a different extra key than PARTIAL_SCAN_ENTRY,
                // and isFromLPP is always true on this path.
                startPreviewInfoFragment(urlPayoff.getUrl(), getCurrentSource().get(), (ScanEntry) getIntent().getParcelableExtra(URLPAYOFF_PARTIAL_SCANENTRY_KEY), true);
            }
        } else if (parcelablePayoff != null) {
            // Web and AR payoffs both just open their URL in WebViewActivity and finish this
            // activity.
            if (parcelablePayoff.getPayoffType() == PayoffType.WEB) {
                launchWebview(((WebPayoff) parcelablePayoff).getUrl());
            } else if (parcelablePayoff.getPayoffType() == PayoffType.AR) {
                launchWebview(((ArPayoff) parcelablePayoff).getUrl());
            } else if (parcelablePayoff.getPayoffType() == PayoffType.LAYOUT) {
                // A rich payoff built by the payoff factory (headless reading, the presenter) is a
                // LayoutPayoff2; one resolved here is a LayoutPayoff.
                replaceContainerWithPayoffFragment(parcelablePayoff instanceof LayoutPayoff2
                                ? RichPayoffFragment.create((LayoutPayoff2) parcelablePayoff)
                                : RichPayoffFragment.create((LayoutPayoff) parcelablePayoff)
                );
            } else if (parcelablePayoff.getPayoffType() == PayoffType.CUSTOM_DATA) {
                displayCustomDataPayoff((CustomDataPayoff) parcelablePayoff);
            }
        } else {
            // The resolver needs this activity reference before resolving, because it reports its
            // outcome by calling this activity's public methods.
            payloadResolver.setPayoffActivity(this);
            payloadResolver.resolvePayload(null);
            // Registered only on the resolve path. When the status bar reappears, for example
            // after the user swipes it down in landscape, the fullscreen flags and the landscape
            // event are applied again, unless the activity is already finishing.
            getWindow().getDecorView()
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {@Override public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            //status bar is now visible
                            if (isDeviceInLandscapeOrientation() && !PayoffActivity.this.isFinishing()) {
                                setupLandscapeOrientation();
                            }
                        }
                    }
                    });
        }
    }

    /**
     * Returns null when the caller passed no PARTIAL_SCAN_ENTRY extra.
     */
    @Override public ScanEntry getStartingScanEntry() {
        return getIntent().getParcelableExtra(PARTIAL_SCAN_ENTRY);
    }

    /**
     * Fullscreen video is switched off first, so the orientation setup that follows applies to the
     * normal layout. Listeners on the bus get the current orientation on every resume.
     */
    @Override public void onResume() {
        super.onResume();

        if (isCoinsVideoInFullscreenMode()) {
            turnOffCoinsVideoFullscreenMode();
        }
        if (isDeviceInLandscapeOrientation()) {
            setupLandscapeOrientation();
        } else {
            setupPortraitOrientation();
        }
    }

    /**
     * Any orientation other than landscape, including undefined, is handled as portrait.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupLandscapeOrientation();
        } else {
            setupPortraitOrientation();
        }
    }

    /**
     * With a rich payoff fragment, the real finish is delayed until its dismiss animation ends.
     * Calling PayoffActivity.super.finish() there avoids re-entering this override and starting
     * the animation again.
     */
    @Override public void finish() {
        if (payoffFragment != null) {
            payoffFragment.runDismissAnimation(new AnimatorListenerAdapter() {@Override public void onAnimationEnd(Animator animator) {
                PayoffActivity.super.finish();
                PayoffActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
                sendOrientationEventOnFinish();
            }});
        } else {
            sendOrientationEventOnFinish();
            super.finish();
            //fade out if it's the preview fragment, blink out otherwise
            overridePendingTransition(0, (previewInfoFragment == null)?R.anim.blink_out : android.R.anim.fade_out);
        }
    }

    /**
     * Only request code 0 is handled here. RESULT_OK just records the URL through
     * launchStegasisWeb, RESULT_CANCELED finishes, and any other result code is ignored.
     */
    @Override protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        if (requestCode == 0) {
            switch (resultCode) {
            case RESULT_OK:
                launchStegasisWeb(url);
                break;
            case RESULT_CANCELED:
                finish();
                break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onBackPressed() {
        // When this is true, payoffFragment is a non-null RichPayoffFragment, so the call on it
        // below cannot hit null. Back leaves fullscreen video instead of closing the activity.
        if (isCoinsVideoInFullscreenMode()) {
            turnOffCoinsVideoFullscreenMode();
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                // Restores the landscape content layout that fullscreen video replaced.
                payoffFragment.setContentContainerLandscapeLayout();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bus event with the new orientation and, when known, the payload source. Events posted while
     * finishing carry an absent source.
     */
    public static final class PayoffActivityOrientationChangedEvent {

        public final int orientation;
        public final Optional<PayloadSource> source;

        public PayoffActivityOrientationChangedEvent(int orientation, Optional<PayloadSource> source) {
            this.orientation = orientation;
            this.source = source;
        }

        public PayoffActivityOrientationChangedEvent(int orientation) {
            this.orientation = orientation;
            this.source = Optional.absent();
        }
    }

    private void setupLandscapeOrientation() {
        // In landscape the system bars are hidden using the shared fullscreen flag set.
        getWindow().getDecorView()
                .setSystemUiVisibility(SystemUiUtils.getFullscreenSystemUiFlags());
        bus.post(new PayoffActivityOrientationChangedEvent(
                Configuration.ORIENTATION_LANDSCAPE, getCurrentSource()));
    }

    private void setupPortraitOrientation() {
        // setSystemUiVisibility replaces the whole flag set, so setting only LAYOUT_STABLE also
        // clears the fullscreen flags that landscape applied.
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        bus.post(new PayoffActivityOrientationChangedEvent(
                Configuration.ORIENTATION_PORTRAIT, getCurrentSource()));
    }

    /**
     * Present exactly when the intent carries a PAYLOAD_SOURCE extra.
     */
    public Optional<PayloadSource> getCurrentSource() {
        return getIntent().hasExtra(PAYLOAD_SOURCE)
                ? Optional.of((PayloadSource) getIntent()
                        .getSerializableExtra(PAYLOAD_SOURCE))
                : Optional.<PayloadSource>absent();
    }

    /**
     * Based on the display's physical rotation rather than the configuration. Display rotation 0
     * and 2 are Surface.ROTATION_0 and ROTATION_180, reported as portrait. For example, rotation 1
     * (90 degrees) or 3 (270 degrees) posts landscape.
     */
    private void sendOrientationEventOnFinish() {
        int currentRotation =
                getWindowManager().getDefaultDisplay().getRotation();
        int rotation0 = 0;
        int rotation180 = 2;
        if (currentRotation == rotation0 || currentRotation == rotation180) {
            bus.post(new PayoffActivityOrientationChangedEvent(
                    Configuration.ORIENTATION_PORTRAIT));
        } else {
            bus.post(new PayoffActivityOrientationChangedEvent(
                    Configuration.ORIENTATION_LANDSCAPE));
        }
    }

    /**
     * Bus subscribers for coin errors; each one ends in an error dialog, and dismissing it
     * finishes the activity.
     */
    @Subscribe public void onCoinNetworkError(CoinError.CoinNetworkErrorEvent event) {
        // Routed through finishWithRetrofitError with NETWORK_ERROR, which leaves the scan entry
        // untouched and shows the no-connection dialog.
        finishWithNetworkError();
    }

    @Subscribe public void onCoinUnexpectedError(CoinError.CoinUnexpectedErrorEvent event) {
        finishWithPresentationError(ErrorPresenter.PresentationStatus.UNEXPECTED);
    }

    @Subscribe public void onCoinNoTelephonyError(CoinError.CoinNoTelephonyErrorEvent event) {
        finishWithPresentationError(ErrorPresenter.PresentationStatus.UNAVAILABLE_PHONE);
    }

    private void setup() {
        // Fills payloadResolver and payoffResultHandler through the generated adapter. onCreate
        // calls this before either field is read.
        Injector.getObjectGraph().inject(this);
    }

    private boolean isDeviceInLandscapeOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Called by the resolver when a rich payoff is ready. The timer is stopped before the time is
     * saved, so the stored value ends at the moment the fragment is committed.
     */
    public void replaceContainerWithPayoffFragment(final Fragment newPayoffFragment) {
        //we're ready to show the corresponding payoff
        progressView.setVisibility(View.GONE);
        executeFragmentTransaction(newPayoffFragment);
        linkingTimer.stop();
        updateLinkingTimeOnLastScanInfo();
    }

    public boolean actionStartedFromHistory() {
        // Passed to PreviewInfoFragment.create as its history flag.
        return false;
    }

    /**
     * Unlike replaceContainerWithPayoffFragment, this commits directly. payoffFragment stays null,
     * the fragment gets no PAYLOAD_SOURCE argument, and finish later uses the fade-out transition.
     */
    public void startPreviewInfoFragment(final String payloadUrl, final PayloadSource payloadSource,
            final ScanEntry partialScanEntry,
            final boolean isFromLPP) {
        previewInfoFragment = PreviewInfoFragment.create(payloadUrl, payloadSource,
                actionStartedFromHistory(), partialScanEntry, isFromLPP);
        // Makes the backdrop transparent and tappable to dismiss before the preview appears.
        hideProgress();
        getFragmentManager().beginTransaction()
                .replace(R.id.payoff_fragment_container, previewInfoFragment)
                .commit();
        // Stops the linking timer here too, so showing a preview also counts as having linked.
        updateLinkingStats();
    }

    /**
     * Returns the secure-label payoff to the activity that started this one, under the
     * "originalPayoff" extra, and closes.
     */
    public void displaySecureLabelReader(final LppSQRPayoff lppSqrPayoff) {
        final Intent intent = new Intent();
        intent.putExtra("originalPayoff", lppSqrPayoff);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Same hand-back as displaySecureLabelReader, but passes only the label URL under
     * "secureLabelUrl".
     */
    private void displayLegacySecureLabelReader(final String secureLabelUrl) {
        final Intent intent = new Intent();
        intent.putExtra("secureLabelUrl", secureLabelUrl);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Shows the dialog without updating the scan entry, unlike finishWithRetrofitError.
     */
    public void finishWithHttpError(ResolveStatus.StatusCode error, PayloadSource payloadSource) {
        showErrorDialog(error);
    }

    /**
     * Shows the dialog without updating the scan entry, unlike the single-argument overload.
     */
    public void finishWithPayoffError(final LppPayoffError lppPayoffError,
            final PayoffStatus.StatusCode error) {
        showErrorDialog(error);
    }

    /**
     * The URL is recorded first, then WebViewActivity opens with it as intent data and this
     * activity finishes through the overridden finish.
     */
    public void launchWebview(final String url) {
        this.url = url;
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        finish();
    }

    private void executeFragmentTransaction(final Fragment newPayoffFragment) {
        // Skipped once the activity is finishing, so a late resolver callback does not commit a
        // fragment into a closing activity.
        if (!isFinishing()) {
            final Bundle bundle;
            // Reuses the fragment's existing arguments so values put there by its factory survive;
            // a new Bundle is used only when it has none.
            if (newPayoffFragment.getArguments() == null) {
                bundle = new Bundle();
            } else {
                bundle = newPayoffFragment.getArguments();
            }
            if (newPayoffFragment instanceof RichPayoffFragment) {
                payoffFragment = (RichPayoffFragment) newPayoffFragment;
            }
            // Always writes the key, storing null when the intent has no source, so the fragment
            // can tell "absent" from "not set".
            bundle.putSerializable(PAYLOAD_SOURCE, getIntent().hasExtra(PAYLOAD_SOURCE)
                    ? getIntent().getSerializableExtra(
                            PAYLOAD_SOURCE) : null);
            newPayoffFragment.setArguments(bundle);
            getFragmentManager().beginTransaction()
                    .replace(R.id.payoff_fragment_container, newPayoffFragment)
                    .commit();
        }
    }

    /**
     * Every finishWith* variant follows the same order: persist the scan-entry state first, then
     * show the dialog that finishes on dismiss.
     */
    public void finishWithPresentationError(ErrorPresenter.PresentationStatus error) {
        invalidateOrRemoveScanEntryPresentationError(error);
        showErrorDialog(error);
    }

    public void finishWithPayoffError(final PayoffStatus.StatusCode error) {
        invalidateOrRemoveScanEntryPayoffError(error);
        showErrorDialog(error);
    }

    public void finishWithRetrofitError(ResolveStatus.StatusCode error) {
        invalidateOrRemoveScanEntryResolveError(error);
        showErrorDialog(error);
    }

    /**
     * Maps resolve failures to title and message strings. NETWORK_ERROR and UNKNOWN_HOST share the
     * no-connection text, and HTTP_ERROR, LINK_OUT_OF_RANGE and UNEXPECTED share the generic text.
     */
    private void showErrorDialog(final ResolveStatus.StatusCode code) {
        final LinkReaderAlertDialog dialog = new LinkReaderAlertDialog(this);

        switch (code) {
        case LINK_NO_LONGER_ACTIVE:
            dialog.setAlertTitle(getResources().getString(R.string.link_no_longer_active_title));
            dialog.setAlertMessage(
                    getResources().getString(R.string.link_no_longer_active_message));
            break;
        case NETWORK_ERROR:
        case UNKNOWN_HOST:
            dialog.setAlertTitle(getResources().getString(R.string.no_internet_connection_title));
            dialog.setAlertMessage(getResources().getString(R.string.no_internet_connection_history_message));
            break;
        case NETWORK_TIMEOUT:
            dialog.setAlertTitle(getResources().getString(R.string.network_timeout_title));
            dialog.setAlertMessage(getResources().getString(R.string.network_timeout_message));
            break;
        case HTTP_ERROR:
        case LINK_OUT_OF_RANGE:
        case UNEXPECTED:
            dialog.setAlertTitle(
                    getResources().getString(R.string.unexpected_error_title));
            dialog.setAlertMessage(
                    getResources().getString(R.string.unexpected_error_message));
            break;
        }

        // Any way of closing the dialog finishes the activity, so each error path ends this
        // screen.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Public so other code can report presentation failures. All unsupported-intent statuses
     * except SMS share the invalid-link message; SMS shares the phone-unavailable text.
     */
    public void showErrorDialog(final ErrorPresenter.PresentationStatus status) {
        final LinkReaderAlertDialog dialog = new LinkReaderAlertDialog(this);

        switch (status) {
        case UNSUPPORTED_TYPE:
        case EMAIL_INTENT_NOT_SUPPORTED:
        case MMS_INTENT_NOT_SUPPORTED:
        case CALENDAR_INTENT_NOT_SUPPORTED:
        case CONTACT_INTENT_NOT_SUPPORTED:
            dialog.setAlertTitle(getResources().getString(R.string.unexpected_error_title));
            dialog.setAlertMessage(getResources().getString(R.string.invalid_link_dialog_content));
            break;
        case SMS_INTENT_NOT_SUPPORTED:
        case UNAVAILABLE_PHONE:
            dialog.setAlertTitle(
                    getResources().getString(R.string.phone_call_unavailable_dialog_title));
            dialog.setAlertMessage(
                    getResources().getString(R.string.phone_call_unavailable_dialog_message));
            break;
        case UNSUPPORTED_QRCODE:
            dialog.setAlertTitle(getResources().getString(R.string.unsupported_qr_code_title));
            dialog.setAlertMessage(getResources().getString(R.string.unsupported_qr_code_message));
            break;
        case UNEXPECTED:
            dialog.setAlertTitle(
                    getResources().getString(R.string.unexpected_error_title));
            dialog.setAlertMessage(
                    getResources().getString(R.string.unexpected_error_message));
            break;
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Payoff failures: INVALID_PAYOFF, UNSUPPORTED_TYPE and UNEXPECTED each get their own title
     * and message.
     */
    private void showErrorDialog(final PayoffStatus.StatusCode payoffStatus) {
        final LinkReaderAlertDialog dialog = new LinkReaderAlertDialog(this);

        switch (payoffStatus) {
        case INVALID_PAYOFF:
            dialog.setAlertTitle(
                    getResources().getString(R.string.invalid_link_dialog_title));
            dialog.setAlertMessage(getResources().getString(R.string.invalid_link_dialog_content));
            break;
        case UNSUPPORTED_TYPE:
            dialog.setAlertTitle(getResources().getString(R.string.uh_oh));
            dialog.setAlertMessage(
                    getResources().getString(R.string.content_not_supported));
            break;
        case UNEXPECTED:
            dialog.setAlertTitle(
                    getResources().getString(R.string.unexpected_error_title));
            dialog.setAlertMessage(
                    getResources().getString(R.string.unexpected_error_message));
            break;
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Only LINK_NO_LONGER_ACTIVE, UNEXPECTED and LINK_OUT_OF_RANGE touch the stored entry; network
     * and timeout failures leave it as is. An already invalid entry only gets its invalid-access
     * record updated; a valid one is flagged as errored and saved.
     */
    private void invalidateOrRemoveScanEntryResolveError(final ResolveStatus.StatusCode cause) {
        if (cause == ResolveStatus.StatusCode.LINK_NO_LONGER_ACTIVE
                || cause == ResolveStatus.StatusCode.UNEXPECTED
                || cause == ResolveStatus.StatusCode.LINK_OUT_OF_RANGE) {
            final ScanEntry currentScanEntry = getIntent().getParcelableExtra(
                    PARTIAL_SCAN_ENTRY);
            if (currentScanEntry != null) {
                if (!currentScanEntry.isValid()) {
                    ScanEntryFacade.updateInvalidAccess(currentScanEntry);
                } else {
                    ScanEntryFacade.setErrorAndSave(true, currentScanEntry);
                }
            }
        }
    }

    /**
     * Only INVALID_PAYOFF changes the stored entry, with the same invalid-versus-valid split as
     * the resolve-error variant.
     */
    private void invalidateOrRemoveScanEntryPayoffError(final PayoffStatus.StatusCode cause) {
        if (cause == PayoffStatus.StatusCode.INVALID_PAYOFF) {
            final ScanEntry currentScanEntry = getIntent().getParcelableExtra(
                    PARTIAL_SCAN_ENTRY);
            if (currentScanEntry != null) {
                if (!currentScanEntry.isValid()) {
                    ScanEntryFacade.updateInvalidAccess(currentScanEntry);
                } else {
                    ScanEntryFacade.setErrorAndSave(true, currentScanEntry);
                }
            }
        }
    }

    /**
     * Ignores the cause: any presentation error updates the entry whenever the intent carries one.
     */
    private void invalidateOrRemoveScanEntryPresentationError(final ErrorPresenter.PresentationStatus cause) {
        final ScanEntry currentScanEntry = getIntent().getParcelableExtra(
                PARTIAL_SCAN_ENTRY);
        if (currentScanEntry != null) {
            if (!currentScanEntry.isValid()) {
                ScanEntryFacade.updateInvalidAccess(currentScanEntry);
            } else {
                ScanEntryFacade.setErrorAndSave(true, currentScanEntry);
            }
        }
    }

    public Optional<ScanInfo> getLastScanInfo() {
        // ActiveAndroid query for the ScanInfo row with the highest id. An empty table gives null,
        // which is turned into absent.
        ScanInfo scanInfo = new Select().from(ScanInfo.class).orderBy("id DESC").executeSingle();
        return  scanInfo == null ? Optional.<ScanInfo>absent() : Optional.of(scanInfo);
    }

    /**
     * Tried in order: a legacy secure-label URL in the private data, then a "url" in the public
     * data opened in the web view, then the unsupported-type error. getData() is dereferenced
     * without a null check, so the payoff must carry a data map.
     */
    private void displayCustomDataPayoff(final CustomDataPayoff payoff) {
        if (payoff.getData().get("secureLabelUrl") != null) {
            displayLegacySecureLabelReader(
                    (String) payoff.getData().get("secureLabelUrl"));
        } else if (payoff.getPublicData() != null
                && payoff.getPublicData().get("url") != null) {
            final Intent i = new Intent(this, WebViewActivity.class);
            i.setData(Uri.parse((String) payoff.getPublicData().get("url")));
            startActivity(i);
            finish();
        } else {
            finishWithPresentationError(ErrorPresenter.PresentationStatus.UNSUPPORTED_TYPE);
        }
    }

    /**
     * Stops the shared timer and stores its value on the newest ScanInfo.
     */
    public void updateLinkingStats() {
        linkingTimer.stop();
        updateLinkingTimeOnLastScanInfo();
    }

    public void hideProgress() {
            // Once progress is hidden, a tap on the transparent root outside the fragment closes
            // the activity.
            rootView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    finish();
                }
            });

        progressView.setVisibility(View.GONE);
    }

    public void finishWithNetworkError() {
        finishWithRetrofitError(ResolveStatus.StatusCode.NETWORK_ERROR);
    }

    /**
     * Starts the prepared intent with a blink-in transition and closes this activity through the
     * overridden finish.
     */
    public void startSimplePayoffActivity(final Intent simplePayoffIntent, final PayloadSource payloadSource, final String url,
            final String mimeType) {
        startActivity(simplePayoffIntent);
        overridePendingTransition(R.anim.blink_in, android.R.anim.fade_out);
        finish();
    }

    private boolean isCoinsVideoInFullscreenMode() {
        // instanceof is false for null, so this returns false until a rich payoff fragment has
        // been shown.
        return payoffFragment instanceof RichPayoffFragment
                && payoffFragment.isInFullscreenMode();
    }

    private void turnOffCoinsVideoFullscreenMode() {
        payoffFragment.setFullscreenModeOff();
    }

    /**
     * The newest ScanInfo row by id is taken to be the current scan's. The stored value is in
     * nanoseconds, while getLinkingTimer reports milliseconds; nothing is written when the table
     * is empty.
     */
    private void updateLinkingTimeOnLastScanInfo() {
        Optional<ScanInfo> scanInfo = getLastScanInfo();
        if (scanInfo.isPresent()) {
            scanInfo.get().setLinkingTime(linkingTimer.getIntervalInNano());
            scanInfo.get().save();
        }
    }

    public void launchStegasisWeb(final String url) {
        this.url = url;
    }
}
