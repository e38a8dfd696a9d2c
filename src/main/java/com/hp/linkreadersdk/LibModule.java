package com.hp.linkreadersdk;

import android.app.DownloadManager;
import android.content.Context;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.hp.linkreadersdk.core.LinkReaderDispatcher;
import com.hp.linkreadersdk.internal.auth.AuthControl;
import com.hp.linkreadersdk.core.headless.HeadlessDispatcher;
import com.hp.linkreadersdk.internal.payoff.ResolverResultToPayoffFactory;
import com.hp.linkreadersdk.activity.WebViewActivity;
import com.hp.linkreadersdk.api.LPPType;
import com.hp.linkreadersdk.coins.action.CalendarEventAction;
import com.hp.linkreadersdk.coins.action.ContactAction;
import com.hp.linkreadersdk.coins.action.Downloader;
import com.hp.linkreadersdk.coins.action.EmailAction;
import com.hp.linkreadersdk.coins.action.PhoneAction;
import com.hp.linkreadersdk.coins.action.SMSAction;
import com.hp.linkreadersdk.coins.action.ShareAction;
import com.hp.linkreadersdk.coins.action.URLAction;
import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator;
import com.hp.linkreadersdk.dialog.ChooseApplicationDialog;
import com.hp.linkreadersdk.dialog.GenericErrorDialog;
import com.hp.linkreadersdk.fragment.RichPayoffFragment;
import com.hp.linkreadersdk.holders.CameraExecutorHolder;
import com.hp.linkreadersdk.holders.HttpExecutorHolder;
import com.hp.linkreadersdk.holders.PreviewInfoExecutorHolder;
import com.hp.linkreadersdk.holders.QRCodeDomainExecutorHolder;
import com.hp.linkreadersdk.holders.ReachabilityExecutorHolder;
import com.hp.linkreadersdk.holders.RefreshExecutorHolder;
import com.hp.linkreadersdk.holders.RetrieveIconExecutorHolder;
import com.hp.linkreadersdk.payoff.DialogsControl;
import com.hp.linkreadersdk.payoff.PayloadLogger;
import com.hp.linkreadersdk.payoff.PayoffActivity;
import com.hp.linkreadersdk.payoff.PayoffResultHandler;
import com.hp.linkreadersdk.payoff.rich.PayloadInspector;
import com.hp.linkreadersdk.presenter.ErrorPresenter;
import com.hp.linkreadersdk.resolver.DomainPayoffChecker;
import com.hp.linkreadersdk.resolver.PayloadResolver;
import com.hp.linkreadersdk.resolver.ResolverService;
import com.hp.linkreadersdk.resolver.factories.AddContactIntentFactory;
import com.hp.linkreadersdk.resolver.factories.EmailIntentFactory;
import com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory;
import com.hp.linkreadersdk.resolver.factories.PhoneIntentFactory;
import com.hp.linkreadersdk.resolver.factories.SMSIntentFactory;
import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;
import com.hp.linkreadersdk.resolver.preview.PreviewInfoFragment;
import com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader;
import com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainRepository;
import com.hp.linkreadersdk.scan.TriggerHandler;
import com.hp.linkreadersdk.utils.ChooseApplicationDialogFactory;
import com.hp.linkreadersdk.utils.ConnectionState;
import com.hp.linkreadersdk.utils.FlashHelper;
import com.hp.linkreadersdk.utils.InitializationOfSDK;
import com.hp.linkreadersdk.utils.OkDownloaderSizeMessenger;
import com.hp.linkreadersdk.utils.ShareIntentFactory;
import com.hp.linkreadersdk.widget.CoinView;
import com.hp.linkreadersdk.widget.FlashButton;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import dagger.Provides;

import java.util.concurrent.Executors;

import javax.inject.Singleton;

/**
 * The injects list names every class that may be member-injected from a graph built on this
 * module. library = true stops Dagger from reporting provides methods that none of those classes
 * needs.
 */
@dagger.Module(
        injects = {
                WebViewActivity.class,
                GenericErrorDialog.class,
                RichPayoffFragment.class,
                ChooseApplicationDialog.class,
                ChooseApplicationDialogFactory.class,
                InitializationOfSDK.class,
                Presenter.class,
                LinkReaderManager.class,
                URLAction.class,
                SMSAction.class,
                PhoneAction.class,
                EmailAction.class,
                EmailIntentFactory.class,
                PhoneIntentFactory.class,
                SMSIntentFactory.class,
                AddContactIntentFactory.class,
                CalendarEventAction.class,
                ContactAction.class,
                ShareAction.class,
                Downloader.class,
                PayoffIntentFactory.class,
                PayoffActivity.class,
                PayloadInspector.class,
                ResolverResultToPayoffFactory.class,
                CoinView.class,
                TriggerHandler.class,
                LinkReaderCaptureManager.class,
                LinkReaderCameraView.class,
                HeadlessCaptureManager.class,
                DatabaseInitializer.class,
                ErrorPresenter.class,
                PayoffResultHandler.class,
                ConnectionState.class,
                MimeTypeResolver.class,
                IconRepositoryService.class,
                EasyReadingFragment.class,
                PayloadResolver.class,
                ResolverService.class,
                TalbemexCaptureCallback.class,
                FlashButton.class,
                QRCodeResolverDomainRepository.class,
                QRCodeResolverDomainDownloader.class,
                ShareIntentFactory.class,
                HeadlessDispatcher.class,
                PreviewInfoFragment.class
        },
        library = true
)
public class LibModule
{
    // Both values are in milliseconds: 30 * 1000 = 30000 for connecting and 20 * 1000 = 20000 for
    // reading. This class itself does not read them.
    public static final int CONNECT_TIMEOUT_MILLIS = 30 * 1000; // 30s
    public static final int READ_TIMEOUT_MILLIS = 20 * 1000; // 20s

    // This is the one Context for the whole graph. providesContext hands back this same instance,
    // so every binding that takes a Context receives it.
    private final Context appContext;

    // The constructor is package-private, so only code in com.hp.linkreadersdk can build the
    // module.
    LibModule(Context appContext)
    {
        this.appContext = appContext;
    }

    @Provides
    @Singleton
    PayloadLogger providesPayloadLogger()
    {
        return new PayloadLogger();
    }

    // The result is bound under the OkHttpDownloader type. Picasso, and anything else asking for
    // an OkHttpDownloader, therefore gets the OkDownloaderSizeMessenger subclass wired to the
    // shared Bus.
    @Provides
    @Singleton
    OkHttpDownloader providesOkHTTPDownloader(Context appContext, Bus bus)
    {
        return new OkDownloaderSizeMessenger(appContext, bus);
    }

    @Provides
    @Singleton
    QRCodeResolverDomainDownloader providesQrCodeResolverDomainDownloader(QRCodeDomainExecutorHolder qrCodeDomainExecutorHolder, Context appContext)
    {
        return new QRCodeResolverDomainDownloader(qrCodeDomainExecutorHolder, appContext);
    }

    // Picasso is built around the injected downloader instead of its default one, so image fetches
    // go through OkDownloaderSizeMessenger. Being a singleton, it keeps one memory cache per
    // graph.
    @Provides
    @Singleton
    Picasso providesPicasso(Context appContext, OkHttpDownloader downloader)
    {
        return new Picasso.Builder(appContext).downloader(downloader).build();
    }

    @Provides
    @Singleton
    DialogsControl providesDialogsControl()
    {
        return new DialogsControl();
    }

    @Provides
    @Singleton
    TriggerHandler providesTriggerHandler(Context appContext, PayoffIntentFactory payloadIntentFactory, FlashHelper flashHelper, DialogsControl dialogsControl, Bus bus)
    {
        return new TriggerHandler(appContext, payloadIntentFactory, flashHelper, dialogsControl, bus);
    }

    @Provides
    @Singleton
    IconRepositoryService providesIconRepositoryService(RetrieveIconExecutorHolder retrieveIconExecutorHolder, RefreshExecutorHolder refreshExecutorHolder)
    {
        return new IconRepositoryService(retrieveIconExecutorHolder, refreshExecutorHolder);
    }

    @Provides
    @Singleton
    Context providesContext()
    {
        return appContext;
    }

    // ThreadEnforcer.ANY allows register, unregister and post from any thread, including the
    // executor threads below. A plain Bus() enforces the main thread and throws elsewhere. Otto
    // delivers on the posting thread, so subscribers cannot assume they run on the main thread.
    @Provides
    @Singleton
    Bus provideBus()
    {
        return new Bus(ThreadEnforcer.ANY);
    }

    // The cast follows whatever getSystemService returns, and @Singleton keeps that first result.
    // appContext.SENSOR_SERVICE is the static Context constant reached through an instance.
    @Provides
    @Singleton
    SensorManager providesSensorManager()
    {
        return (SensorManager) appContext.getSystemService(appContext.SENSOR_SERVICE);
    }

    @Provides
    @Singleton
    Vibrator providesVibrator()
    {
        return (Vibrator) appContext.getSystemService(appContext.VIBRATOR_SERVICE);
    }

    @Provides
    @Singleton
    ConnectivityManager providesConnectivityManager()
    {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides
    @Singleton
    TelephonyManager providesTelephonyManager()
    {
        return (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Provides
    @Singleton
    RichPayoffValidator provideRichPayoffValidator()
    {
        return new RichPayoffValidator();
    }

    @Provides
    @Singleton
    DownloadManager provideDownloadManager()
    {
        return (DownloadManager) appContext.getSystemService(appContext.DOWNLOAD_SERVICE);
    }

    @Provides
    @Singleton
    DomainPayoffChecker provideQRCodeChecker()
    {
        return new DomainPayoffChecker();
    }

    // The resolver URL is read from preferences on every call and not cached, so a changed LPPType
    // shows up on the next call without rebuilding the graph.
    private String getLPPURL()
    {
        return LPPType.fromPreferences(appContext).getResolverUrl();
    }

    private String getIconsRepositoryURL ()
    {
        return PORTAL_WHITELIST_URL + "/icons";
    }

    // A single-thread executor runs tasks one at a time in submission order. Because the holder is
    // a singleton, every user of it shares that one queue. The same applies to the refresh, icon
    // and QR domain holders.
    @Provides
    @Singleton
    CameraExecutorHolder providesCameraExecutorHolder()
    {
        return new CameraExecutorHolder(Executors.newSingleThreadExecutor());
    }

    // A cached pool creates threads on demand, with no upper bound, and reuses idle ones. HTTP
    // work submitted here runs in parallel rather than queuing. The same applies to the preview
    // and reachability holders.
    @Provides
    @Singleton
    HttpExecutorHolder providesHttpExecutorHolder()
    {
        return new HttpExecutorHolder(Executors.newCachedThreadPool());
    }

    @Provides
    @Singleton
    RefreshExecutorHolder providesRefreshExecutorHolder()
    {
        return new RefreshExecutorHolder(Executors.newSingleThreadExecutor());
    }

    @Provides
    @Singleton
    RetrieveIconExecutorHolder providesRetrieveIconExecutorHolder()
    {
        return new RetrieveIconExecutorHolder(Executors.newSingleThreadExecutor());
    }

    @Provides
    @Singleton
    PreviewInfoExecutorHolder providesPreviewInfoExecutorHolder()
    {
        return new PreviewInfoExecutorHolder(Executors.newCachedThreadPool());
    }

    @Provides
    @Singleton
    QRCodeDomainExecutorHolder providesQRCodeDomainExecutorHolder()
    {
        return new QRCodeDomainExecutorHolder(Executors.newSingleThreadExecutor());
    }

    @Provides
    @Singleton
    ReachabilityExecutorHolder providesReachabilityExecutorHolder()
    {
        return new ReachabilityExecutorHolder(Executors.newCachedThreadPool());
    }


    // Presenter receives this same LinkReaderManager instance, because both bindings are
    // singletons.
    @Provides @Singleton
    LinkReaderManager providesLrManager(Context context, Bus bus, AuthControl authControl)
    {
        return new LinkReaderManager(context, bus, authControl);
    }

    @Provides @Singleton
    AuthControl providesAuthControl()
    {
        return new AuthControl();
    }

    @Provides @Singleton
    Presenter providesPresenter(ErrorPresenter errorPresenter, LinkReaderManager linkReaderManager)
    {
        return new Presenter(errorPresenter, linkReaderManager);
    }

    // The manager must exist before the LinkReaderDispatcher, which takes it as an argument. The
    // callback is then set on the manager, closing the cycle manager, callback, dispatcher,
    // manager. The manager is built with new, so only what this method sets is present on it.
    @Provides @Singleton
    LinkReaderCaptureManager providesCaptureManager(Context context, PayloadInspector payloadInspector, ResolverService resolverService)
    {
        LinkReaderCaptureManager result = new LinkReaderCaptureManager();
        result.setCaptureManagerCallback(new TalbemexCaptureCallback(new LinkReaderDispatcher(result, context, payloadInspector, resolverService), context));
        return result;
    }

    // This uses the same wiring as providesCaptureManager, with HeadlessDispatcher in place of
    // LinkReaderDispatcher. The result is a separate singleton from the LinkReaderCaptureManager.
    @Provides @Singleton
    HeadlessCaptureManager providesHeadlessCaptureManager(Context context, PayloadInspector payloadInspector, ResolverService resolverService)
    {
        HeadlessCaptureManager result = new HeadlessCaptureManager();
        result.setCaptureManagerCallback(new TalbemexCaptureCallback(new HeadlessDispatcher(result, context, payloadInspector, resolverService), context));
        return result;
    }

    public static final String LPP_PRODUCTION_URL = "https://lookup.example";
    // getIconsRepositoryURL appends "/icons" to this base.
    public static final String PORTAL_WHITELIST_URL = "https://www.portal.example";
}
