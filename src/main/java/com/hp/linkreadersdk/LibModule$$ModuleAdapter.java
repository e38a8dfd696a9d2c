/*
 * Registers a Dagger 1 binding for each of LibModule's @Provides methods and tells the object
 * graph which classes LibModule may member-inject. getBindings puts one adapter per provided type
 * into the graph's BindingsGroup, keyed by the type's fully qualified name. An adapter with
 * parameters runs in three steps: attach, where the Linker hands it Binding handles for the keys
 * it needs; getDependencies, which reports those handles so the graph can be checked; and get(),
 * which resolves each handle and passes the values to the matching LibModule method. Adapters
 * without parameters skip the first two steps and call the module method directly.
 */
package com.hp.linkreadersdk;

import android.app.DownloadManager;
import android.content.Context;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.hp.linkreadersdk.internal.auth.AuthControl;
import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator;
import com.hp.linkreadersdk.holders.CameraExecutorHolder;
import com.hp.linkreadersdk.holders.HttpExecutorHolder;
import com.hp.linkreadersdk.holders.PreviewInfoExecutorHolder;
import com.hp.linkreadersdk.holders.QRCodeDomainExecutorHolder;
import com.hp.linkreadersdk.holders.ReachabilityExecutorHolder;
import com.hp.linkreadersdk.holders.RefreshExecutorHolder;
import com.hp.linkreadersdk.holders.RetrieveIconExecutorHolder;
import com.hp.linkreadersdk.payoff.DialogsControl;
import com.hp.linkreadersdk.payoff.PayloadLogger;
import com.hp.linkreadersdk.payoff.rich.PayloadInspector;
import com.hp.linkreadersdk.presenter.ErrorPresenter;
import com.hp.linkreadersdk.resolver.DomainPayoffChecker;
import com.hp.linkreadersdk.resolver.ResolverService;
import com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory;
import com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader;
import com.hp.linkreadersdk.scan.TriggerHandler;
import com.hp.linkreadersdk.utils.FlashHelper;
import com.squareup.otto.Bus;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@code LibModule}.
 */
@SuppressWarnings("unchecked")
public final class LibModule$$ModuleAdapter extends ModuleAdapter<LibModule> {

  private static final String[] INJECTS = {
			"members/com.hp.linkreadersdk.resolver.factories.AddContactIntentFactory", "members/com.hp.linkreadersdk.coins.action.CalendarEventAction", "members/com.hp.linkreadersdk.dialog.ChooseApplicationDialog", "members/com.hp.linkreadersdk.utils.ChooseApplicationDialogFactory", "members/com.hp.linkreadersdk.widget.CoinView", "members/com.hp.linkreadersdk.utils.ConnectionState", "members/com.hp.linkreadersdk.coins.action.ContactAction", "members/com.hp.linkreadersdk.DatabaseInitializer", "members/com.hp.linkreadersdk.TalbemexCaptureCallback", "members/com.hp.linkreadersdk.coins.action.Downloader", "members/com.hp.linkreadersdk.EasyReadingFragment", "members/com.hp.linkreadersdk.coins.action.EmailAction", "members/com.hp.linkreadersdk.resolver.factories.EmailIntentFactory", "members/com.hp.linkreadersdk.presenter.ErrorPresenter", "members/com.hp.linkreadersdk.widget.FlashButton", "members/com.hp.linkreadersdk.dialog.GenericErrorDialog", "members/com.hp.linkreadersdk.dialog.OpenQRCodeDialog", "members/com.hp.linkreadersdk.mic.MICAppRedirectionDialog", "members/com.hp.linkreadersdk.HeadlessCaptureManager", "members/com.hp.linkreadersdk.core.headless.HeadlessDispatcher", "members/com.hp.linkreadersdk.coins.icon.IconRepositoryService", "members/com.hp.linkreadersdk.utils.InitializationOfSDK", "members/com.hp.linkreadersdk.LinkReaderCameraView", "members/com.hp.linkreadersdk.LinkReaderCaptureManager", "members/com.hp.linkreadersdk.LinkReaderManager", "members/com.hp.linkreadersdk.resolver.mime.MimeTypeResolver", "members/com.hp.linkreadersdk.payoff.rich.PayloadInspector", "members/com.hp.linkreadersdk.resolver.PayloadResolver", "members/com.hp.linkreadersdk.payoff.PayoffActivity", "members/com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory", "members/com.hp.linkreadersdk.payoff.PayoffResultHandler", "members/com.hp.linkreadersdk.coins.action.PhoneAction", "members/com.hp.linkreadersdk.resolver.factories.PhoneIntentFactory", "members/com.hp.linkreadersdk.Presenter", "members/com.hp.linkreadersdk.resolver.preview.PreviewInfoFragment", "members/com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader", "members/com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainRepository", "members/com.hp.linkreadersdk.internal.payoff.ResolverResultToPayoffFactory", "members/com.hp.linkreadersdk.resolver.ResolverService", "members/com.hp.linkreadersdk.fragment.RichPayoffFragment", "members/com.hp.linkreadersdk.coins.action.ShareAction", "members/com.hp.linkreadersdk.utils.ShareIntentFactory", "members/com.hp.linkreadersdk.coins.action.SMSAction", "members/com.hp.linkreadersdk.resolver.factories.SMSIntentFactory", "members/com.hp.linkreadersdk.scan.TriggerHandler", "members/com.hp.linkreadersdk.coins.action.URLAction", "members/com.hp.linkreadersdk.activity.WebViewActivity" };
  /**
   * Empty, so this module asks for no static-field injection.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {  };

  /**
   * Empty, so LibModule pulls in no other modules. Keys requested below but never contributed in
   * getBindings, such as FlashHelper, PayoffIntentFactory, ErrorPresenter, PayloadInspector and
   * ResolverService, have to be resolved by the linker from somewhere else.
   */
  private static final Class<?>[] INCLUDES = {  };

  public LibModule$$ModuleAdapter() {
    // The arguments, in order, are: the module class; the injects keys; the static injections;
    // false for overrides, so these bindings do not replace others with the same key; the
    // includes; true for complete; and true for library, which matches library = true on the
    // @Module annotation.
    super(LibModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Passes the same LibModule instance to every adapter, so each get() calls back into that one
   * object and its appContext. Every adapter's requestBinding uses these same key strings. If a
   * provided type is renamed or moved but a key string is not updated to match, linking fails.
   */
  @Override public void getBindings(BindingsGroup map, LibModule module) {
    // The order of contribution does not matter. Dependencies between these bindings, such as
    // Picasso on OkHttpDownloader or Presenter on LinkReaderManager, are linked later through each
    // adapter's attach, not by where the binding appears in this list.
    map.contributeProvidesBinding("com.hp.linkreadersdk.payoff.PayloadLogger", new ProvidesPayloadLoggerProvidesAdapter(module));
    map.contributeProvidesBinding("com.squareup.picasso.OkHttpDownloader", new ProvidesOkHTTPDownloaderProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader", new ProvidesQrCodeResolverDomainDownloaderProvidesAdapter(module));
    map.contributeProvidesBinding("com.squareup.picasso.Picasso", new ProvidesPicassoProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.payoff.DialogsControl", new ProvidesDialogsControlProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.scan.TriggerHandler", new ProvidesTriggerHandlerProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.coins.icon.IconRepositoryService", new ProvidesIconRepositoryServiceProvidesAdapter(module));
    // Context is requested by more adapters below than any other key. It therefore sits at the
    // root of most dependency chains in this module.
    map.contributeProvidesBinding("android.content.Context", new ProvidesContextProvidesAdapter(module));
    // One Bus key serves the downloader, the trigger handler and the reader manager. All three
    // therefore receive the same singleton Bus from provideBus.
    map.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
    map.contributeProvidesBinding("android.hardware.SensorManager", new ProvidesSensorManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.os.Vibrator", new ProvidesVibratorProvidesAdapter(module));
    map.contributeProvidesBinding("android.net.ConnectivityManager", new ProvidesConnectivityManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.telephony.TelephonyManager", new ProvidesTelephonyManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator", new ProvideRichPayoffValidatorProvidesAdapter(module));
    map.contributeProvidesBinding("android.app.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.resolver.DomainPayoffChecker", new ProvideQRCodeCheckerProvidesAdapter(module));
    // The seven executor-holder bindings from here down take no parameters. Each holder wraps its
    // own executor, created by LibModule.
    map.contributeProvidesBinding("com.hp.linkreadersdk.holders.CameraExecutorHolder", new ProvidesCameraExecutorHolderProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.holders.HttpExecutorHolder", new ProvidesHttpExecutorHolderProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.holders.RefreshExecutorHolder", new ProvidesRefreshExecutorHolderProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.holders.RetrieveIconExecutorHolder", new ProvidesRetrieveIconExecutorHolderProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.holders.PreviewInfoExecutorHolder", new ProvidesPreviewInfoExecutorHolderProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.holders.QRCodeDomainExecutorHolder", new ProvidesQRCodeDomainExecutorHolderProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.holders.ReachabilityExecutorHolder", new ProvidesReachabilityExecutorHolderProvidesAdapter(module));
    // LinkReaderManager is both provided here and listed in INJECTS. The "members/" key and this
    // plain key are distinct entries, so one does not shadow the other.
    map.contributeProvidesBinding("com.hp.linkreadersdk.LinkReaderManager", new ProvidesLrManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.internal.auth.AuthControl", new ProvidesAuthControlProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.Presenter", new ProvidesPresenterProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.LinkReaderCaptureManager", new ProvidesCaptureManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.hp.linkreadersdk.HeadlessCaptureManager", new ProvidesHeadlessCaptureManagerProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesPayloadLoggerProvidesAdapter extends ProvidesBinding<PayloadLogger> implements Provider<PayloadLogger> {
    /**
     * Used only by get() to reach the provider method. It is set once in the constructor and never
     * reassigned.
     */
    private final LibModule module;

    public ProvidesPayloadLoggerProvidesAdapter(LibModule module) {
      // Arguments: the key this binding satisfies; true for singleton, matching @Singleton on the
      // module method; and the module class and method names, which identify the binding in
      // messages.
      super("com.hp.linkreadersdk.payoff.PayloadLogger", true, "com.hp.linkreadersdk.LibModule", "providesPayloadLogger");
      this.module = module;
      // Marks the binding as a library binding so that it is not reported as unused. This matches
      // library = true on LibModule.
      setLibrary(true);
    }

    @Override public PayloadLogger get() {
      // There are no dependencies, so there is no attach or getDependencies override, and the call
      // goes straight to the module.
      return module.providesPayloadLogger();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesOkHTTPDownloaderProvidesAdapter extends ProvidesBinding<OkHttpDownloader> implements Provider<OkHttpDownloader> {
    private final LibModule module;
    /**
     * Handles stay null until attach runs. get() dereferences them, so calling it before linking
     * would fail with a NullPointerException.
     */
    private Binding<Context> context;
    private Binding<Bus> bus;

    public ProvidesOkHTTPDownloaderProvidesAdapter(LibModule module) {
      super("com.squareup.picasso.OkHttpDownloader", true, "com.hp.linkreadersdk.LibModule", "providesOkHTTPDownloader");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // requestBinding takes the key, the requester (LibModule.class, used to name the source of a
      // missing binding) and a class loader for loading the key's class. It returns a handle whose
      // value is supplied later through get().
      context = (Binding<Context>) linker.requestBinding("android.content.Context", LibModule.class, getClass().getClassLoader());
      bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", LibModule.class, getClass().getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting both handles as get-dependencies lets the graph confirm that Context and Bus are
      // bound before any OkHttpDownloader is built.
      getBindings.add(context);
      getBindings.add(bus);
    }

    @Override public OkHttpDownloader get() {
      // Context comes first and Bus second, because that is the parameter order of
      // providesOkHTTPDownloader. Both resolve to the singletons contributed for their keys.
      return module.providesOkHTTPDownloader(context.get(), bus.get());
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesQrCodeResolverDomainDownloaderProvidesAdapter extends ProvidesBinding<QRCodeResolverDomainDownloader> implements Provider<QRCodeResolverDomainDownloader> {
    private final LibModule module;
    /**
     * The holder comes from the QRCodeDomainExecutorHolder binding, so the downloader shares that
     * single executor with anything else injected with the same holder.
     */
    private Binding<QRCodeDomainExecutorHolder> qrCodeDomainExecutorHolder;
    private Binding<Context> context;

    public ProvidesQrCodeResolverDomainDownloaderProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader", true, "com.hp.linkreadersdk.LibModule", "providesQrCodeResolverDomainDownloader");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Both keys are contributed by getBindings in this file, so this binding's needs are met
      // within LibModule alone.
      qrCodeDomainExecutorHolder = (Binding<QRCodeDomainExecutorHolder>) linker.requestBinding("com.hp.linkreadersdk.holders.QRCodeDomainExecutorHolder", LibModule.class, getClass().getClassLoader());
      context = (Binding<Context>) linker.requestBinding("android.content.Context", LibModule.class, getClass().getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reported in the same order they were requested. The order has no effect on validation,
      // only the set of handles matters.
      getBindings.add(qrCodeDomainExecutorHolder);
      getBindings.add(context);
    }

    @Override public QRCodeResolverDomainDownloader get() {
      // The holder is passed first and the Context second, matching the parameter order of
      // providesQrCodeResolverDomainDownloader.
      return module.providesQrCodeResolverDomainDownloader(qrCodeDomainExecutorHolder.get(), context.get());
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesPicassoProvidesAdapter extends ProvidesBinding<Picasso> implements Provider<Picasso> {
    private final LibModule module;
    private Binding<Context> context;
    /**
     * This handle depends on another binding from this module, so creating Picasso also creates
     * the OkHttpDownloader.
     */
    private Binding<OkHttpDownloader> okHttpDownloader;

    public ProvidesPicassoProvidesAdapter(LibModule module) {
      super("com.squareup.picasso.Picasso", true, "com.hp.linkreadersdk.LibModule", "providesPicasso");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", LibModule.class, getClass().getClassLoader());
      // Asks for the plain OkHttpDownloader key. It receives whatever providesOkHTTPDownloader
      // returns, which here is the Bus-backed subclass.
      okHttpDownloader = (Binding<OkHttpDownloader>) linker.requestBinding("com.squareup.picasso.OkHttpDownloader", LibModule.class, getClass().getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      // Reporting okHttpDownloader makes that binding's own Context and Bus requirements part of
      // Picasso's dependency chain.
      getBindings.add(okHttpDownloader);
    }

    @Override public Picasso get() {
      // Example chain: the first Picasso request resolves Context and the OkHttpDownloader. The
      // downloader's own get() resolves Context and Bus before calling the module. Because both
      // bindings are singletons, later requests reuse the same objects.
      return module.providesPicasso(context.get(), okHttpDownloader.get());
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesDialogsControlProvidesAdapter extends ProvidesBinding<DialogsControl> implements Provider<DialogsControl> {
    private final LibModule module;

    public ProvidesDialogsControlProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.payoff.DialogsControl", true, "com.hp.linkreadersdk.LibModule", "providesDialogsControl");
      this.module = module;
      setLibrary(true);
    }

    @Override public DialogsControl get() {
      // No parameters; returns the DialogsControl singleton that TriggerHandler also receives
      // through its own handle.
      return module.providesDialogsControl();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesTriggerHandlerProvidesAdapter extends ProvidesBinding<TriggerHandler> implements Provider<TriggerHandler> {
    private final LibModule module;
    private Binding<Context> context;
    private Binding<PayoffIntentFactory> payoffIntentFactory;
    /**
     * FlashHelper and PayoffIntentFactory are not contributed in getBindings. Only their keys are
     * requested here, so their bindings must come from elsewhere in the graph.
     */
    private Binding<FlashHelper> flashHelper;
    private Binding<DialogsControl> dialogsControl;
    private Binding<Bus> bus;

    public ProvidesTriggerHandlerProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.scan.TriggerHandler", true, "com.hp.linkreadersdk.LibModule", "providesTriggerHandler");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Five handles are requested. Context, DialogsControl and Bus are bound in this file, while
      // the other two are resolved outside it.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", LibModule.class, getClass().getClassLoader());
      payoffIntentFactory = (Binding<PayoffIntentFactory>) linker.requestBinding("com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory", LibModule.class, getClass().getClassLoader());
      flashHelper = (Binding<FlashHelper>) linker.requestBinding("com.hp.linkreadersdk.utils.FlashHelper", LibModule.class, getClass().getClassLoader());
      dialogsControl = (Binding<DialogsControl>) linker.requestBinding("com.hp.linkreadersdk.payoff.DialogsControl", LibModule.class, getClass().getClassLoader());
      bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", LibModule.class, getClass().getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting all five means a missing FlashHelper or PayoffIntentFactory binding shows up
      // when the graph is checked, instead of only when a TriggerHandler is first requested.
      getBindings.add(context);
      getBindings.add(payoffIntentFactory);
      getBindings.add(flashHelper);
      getBindings.add(dialogsControl);
      getBindings.add(bus);
    }

    @Override public TriggerHandler get() {
      // The arguments follow providesTriggerHandler's parameter order exactly: Context,
      // PayoffIntentFactory, FlashHelper, DialogsControl, Bus. Reordering either side would not
      // compile, because the types differ.
      return module.providesTriggerHandler(context.get(), payoffIntentFactory.get(), flashHelper.get(), dialogsControl.get(), bus.get());
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesIconRepositoryServiceProvidesAdapter extends ProvidesBinding<IconRepositoryService> implements Provider<IconRepositoryService> {
    private final LibModule module;
    /**
     * Both holders are singleton bindings from this module. The icon service therefore shares its
     * executors with any other class injected with the same holders.
     */
    private Binding<RetrieveIconExecutorHolder> retrieveIconExecutorHolder;
    private Binding<RefreshExecutorHolder> refreshExecutorHolder;

    public ProvidesIconRepositoryServiceProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.coins.icon.IconRepositoryService", true, "com.hp.linkreadersdk.LibModule", "providesIconRepositoryService");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      retrieveIconExecutorHolder = (Binding<RetrieveIconExecutorHolder>) linker.requestBinding("com.hp.linkreadersdk.holders.RetrieveIconExecutorHolder", LibModule.class, getClass().getClassLoader());
      refreshExecutorHolder = (Binding<RefreshExecutorHolder>) linker.requestBinding("com.hp.linkreadersdk.holders.RefreshExecutorHolder", LibModule.class, getClass().getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(retrieveIconExecutorHolder);
      getBindings.add(refreshExecutorHolder);
    }

    @Override public IconRepositoryService get() {
      // The retrieve holder is passed first and the refresh holder second, in the order of
      // providesIconRepositoryService's parameters.
      return module.providesIconRepositoryService(retrieveIconExecutorHolder.get(), refreshExecutorHolder.get());
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final LibModule module;

    public ProvidesContextProvidesAdapter(LibModule module) {
      super("android.content.Context", true, "com.hp.linkreadersdk.LibModule", "providesContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      // Returns the Context passed to LibModule's constructor. Every Context handle in the graph
      // therefore resolves to that one object.
      return module.providesContext();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus> implements Provider<Bus> {
    private final LibModule module;

    public ProvideBusProvidesAdapter(LibModule module) {
      super("com.squareup.otto.Bus", true, "com.hp.linkreadersdk.LibModule", "provideBus");
      this.module = module;
      setLibrary(true);
    }

    @Override public Bus get() {
      // Returns the module's Bus, which provideBus creates with ThreadEnforcer.ANY.
      return module.provideBus();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesSensorManagerProvidesAdapter extends ProvidesBinding<SensorManager> implements Provider<SensorManager> {
    private final LibModule module;

    public ProvidesSensorManagerProvidesAdapter(LibModule module) {
      super("android.hardware.SensorManager", true, "com.hp.linkreadersdk.LibModule", "providesSensorManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public SensorManager get() {
      return module.providesSensorManager();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesVibratorProvidesAdapter extends ProvidesBinding<Vibrator> implements Provider<Vibrator> {
    private final LibModule module;

    public ProvidesVibratorProvidesAdapter(LibModule module) {
      super("android.os.Vibrator", true, "com.hp.linkreadersdk.LibModule", "providesVibrator");
      this.module = module;
      setLibrary(true);
    }

    @Override public Vibrator get() {
      return module.providesVibrator();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final LibModule module;

    public ProvidesConnectivityManagerProvidesAdapter(LibModule module) {
      super("android.net.ConnectivityManager", true, "com.hp.linkreadersdk.LibModule", "providesConnectivityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectivityManager get() {
      return module.providesConnectivityManager();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesTelephonyManagerProvidesAdapter extends ProvidesBinding<TelephonyManager> implements Provider<TelephonyManager> {
    private final LibModule module;

    public ProvidesTelephonyManagerProvidesAdapter(LibModule module) {
      super("android.telephony.TelephonyManager", true, "com.hp.linkreadersdk.LibModule", "providesTelephonyManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public TelephonyManager get() {
      // Same pattern as the other system services: no handles, and a direct call to the module.
      return module.providesTelephonyManager();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideRichPayoffValidatorProvidesAdapter extends ProvidesBinding<RichPayoffValidator> implements Provider<RichPayoffValidator> {
    private final LibModule module;

    public ProvideRichPayoffValidatorProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator", true, "com.hp.linkreadersdk.LibModule", "provideRichPayoffValidator");
      this.module = module;
      setLibrary(true);
    }

    @Override public RichPayoffValidator get() {
      // No parameters; returns the validator built by provideRichPayoffValidator.
      return module.provideRichPayoffValidator();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends ProvidesBinding<DownloadManager> implements Provider<DownloadManager> {
    private final LibModule module;

    public ProvideDownloadManagerProvidesAdapter(LibModule module) {
      super("android.app.DownloadManager", true, "com.hp.linkreadersdk.LibModule", "provideDownloadManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public DownloadManager get() {
      // Returns the DownloadManager looked up from the module's Context.
      return module.provideDownloadManager();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideQRCodeCheckerProvidesAdapter extends ProvidesBinding<DomainPayoffChecker> implements Provider<DomainPayoffChecker> {
    private final LibModule module;

    public ProvideQRCodeCheckerProvidesAdapter(LibModule module) {
      // The key is the DomainPayoffChecker type, while the method name argument is
      // provideQRCodeChecker. The key must follow the return type, not the method name.
      super("com.hp.linkreadersdk.resolver.DomainPayoffChecker", true, "com.hp.linkreadersdk.LibModule", "provideQRCodeChecker");
      this.module = module;
      setLibrary(true);
    }

    @Override public DomainPayoffChecker get() {
      return module.provideQRCodeChecker();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesCameraExecutorHolderProvidesAdapter extends ProvidesBinding<CameraExecutorHolder> implements Provider<CameraExecutorHolder> {
    private final LibModule module;

    public ProvidesCameraExecutorHolderProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.holders.CameraExecutorHolder", true, "com.hp.linkreadersdk.LibModule", "providesCameraExecutorHolder");
      this.module = module;
      setLibrary(true);
    }

    @Override public CameraExecutorHolder get() {
      // The seven executor-holder adapters below all follow this no-dependency form. Each holder's
      // executor is created inside the module method.
      return module.providesCameraExecutorHolder();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesHttpExecutorHolderProvidesAdapter extends ProvidesBinding<HttpExecutorHolder> implements Provider<HttpExecutorHolder> {
    private final LibModule module;

    public ProvidesHttpExecutorHolderProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.holders.HttpExecutorHolder", true, "com.hp.linkreadersdk.LibModule", "providesHttpExecutorHolder");
      this.module = module;
      setLibrary(true);
    }

    @Override public HttpExecutorHolder get() {
      // Returns the HTTP holder. Its executor is a cached thread pool, so HTTP tasks can run
      // concurrently.
      return module.providesHttpExecutorHolder();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesRefreshExecutorHolderProvidesAdapter extends ProvidesBinding<RefreshExecutorHolder> implements Provider<RefreshExecutorHolder> {
    private final LibModule module;

    public ProvidesRefreshExecutorHolderProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.holders.RefreshExecutorHolder", true, "com.hp.linkreadersdk.LibModule", "providesRefreshExecutorHolder");
      this.module = module;
      setLibrary(true);
    }

    @Override public RefreshExecutorHolder get() {
      // Returns the refresh holder, whose single-thread executor is also passed to
      // IconRepositoryService.
      return module.providesRefreshExecutorHolder();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesRetrieveIconExecutorHolderProvidesAdapter extends ProvidesBinding<RetrieveIconExecutorHolder> implements Provider<RetrieveIconExecutorHolder> {
    private final LibModule module;

    public ProvidesRetrieveIconExecutorHolderProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.holders.RetrieveIconExecutorHolder", true, "com.hp.linkreadersdk.LibModule", "providesRetrieveIconExecutorHolder");
      this.module = module;
      setLibrary(true);
    }

    @Override public RetrieveIconExecutorHolder get() {
      // Returns the icon-retrieval holder, whose single-thread executor is also passed to
      // IconRepositoryService.
      return module.providesRetrieveIconExecutorHolder();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesPreviewInfoExecutorHolderProvidesAdapter extends ProvidesBinding<PreviewInfoExecutorHolder> implements Provider<PreviewInfoExecutorHolder> {
    private final LibModule module;

    public ProvidesPreviewInfoExecutorHolderProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.holders.PreviewInfoExecutorHolder", true, "com.hp.linkreadersdk.LibModule", "providesPreviewInfoExecutorHolder");
      this.module = module;
      setLibrary(true);
    }

    @Override public PreviewInfoExecutorHolder get() {
      // Returns the preview-info holder, backed by a cached thread pool.
      return module.providesPreviewInfoExecutorHolder();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesQRCodeDomainExecutorHolderProvidesAdapter extends ProvidesBinding<QRCodeDomainExecutorHolder> implements Provider<QRCodeDomainExecutorHolder> {
    private final LibModule module;

    public ProvidesQRCodeDomainExecutorHolderProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.holders.QRCodeDomainExecutorHolder", true, "com.hp.linkreadersdk.LibModule", "providesQRCodeDomainExecutorHolder");
      this.module = module;
      setLibrary(true);
    }

    @Override public QRCodeDomainExecutorHolder get() {
      // Returns the QR-code domain holder, whose single-thread executor also feeds
      // QRCodeResolverDomainDownloader.
      return module.providesQRCodeDomainExecutorHolder();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesReachabilityExecutorHolderProvidesAdapter extends ProvidesBinding<ReachabilityExecutorHolder> implements Provider<ReachabilityExecutorHolder> {
    private final LibModule module;

    public ProvidesReachabilityExecutorHolderProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.holders.ReachabilityExecutorHolder", true, "com.hp.linkreadersdk.LibModule", "providesReachabilityExecutorHolder");
      this.module = module;
      setLibrary(true);
    }

    @Override public ReachabilityExecutorHolder get() {
      // Returns the reachability holder, backed by a cached thread pool.
      return module.providesReachabilityExecutorHolder();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesLrManagerProvidesAdapter extends ProvidesBinding<LinkReaderManager> implements Provider<LinkReaderManager> {
    private final LibModule module;
    private Binding<Context> context;
    private Binding<Bus> bus;
    private Binding<AuthControl> authControl;

    public ProvidesLrManagerProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.LinkReaderManager", true, "com.hp.linkreadersdk.LibModule", "providesLrManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // All three keys are contributed in this file, so the LinkReaderManager chain resolves
      // entirely within LibModule.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", LibModule.class, getClass().getClassLoader());
      bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", LibModule.class, getClass().getClassLoader());
      authControl = (Binding<AuthControl>) linker.requestBinding("com.hp.linkreadersdk.internal.auth.AuthControl", LibModule.class, getClass().getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(bus);
      getBindings.add(authControl);
    }

    @Override public LinkReaderManager get() {
      // The arguments follow providesLrManager's order: Context, Bus, AuthControl.
      return module.providesLrManager(context.get(), bus.get(), authControl.get());
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesAuthControlProvidesAdapter extends ProvidesBinding<AuthControl> implements Provider<AuthControl> {
    private final LibModule module;

    public ProvidesAuthControlProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.internal.auth.AuthControl", true, "com.hp.linkreadersdk.LibModule", "providesAuthControl");
      this.module = module;
      setLibrary(true);
    }

    @Override public AuthControl get() {
      // Returns the AuthControl singleton. LinkReaderManager receives this same instance through
      // its handle.
      return module.providesAuthControl();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesPresenterProvidesAdapter extends ProvidesBinding<Presenter> implements Provider<Presenter> {
    private final LibModule module;
    /**
     * ErrorPresenter is not contributed in getBindings. It appears only as a members-injection
     * key, so its provided binding comes from elsewhere.
     */
    private Binding<ErrorPresenter> errorPresenter;
    private Binding<LinkReaderManager> linkReaderManager;

    public ProvidesPresenterProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.Presenter", true, "com.hp.linkreadersdk.LibModule", "providesPresenter");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      errorPresenter = (Binding<ErrorPresenter>) linker.requestBinding("com.hp.linkreadersdk.presenter.ErrorPresenter", LibModule.class, getClass().getClassLoader());
      linkReaderManager = (Binding<LinkReaderManager>) linker.requestBinding("com.hp.linkreadersdk.LinkReaderManager", LibModule.class, getClass().getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(errorPresenter);
      getBindings.add(linkReaderManager);
    }

    @Override public Presenter get() {
      // Example: the first Presenter request resolves ErrorPresenter and LinkReaderManager.
      // Resolving the manager builds AuthControl, and the manager is then built from Context, Bus
      // and AuthControl, so a single Presenter request can build three module singletons.
      return module.providesPresenter(errorPresenter.get(), linkReaderManager.get());
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesCaptureManagerProvidesAdapter extends ProvidesBinding<LinkReaderCaptureManager> implements Provider<LinkReaderCaptureManager> {
    private final LibModule module;
    private Binding<Context> context;
    /**
     * PayloadInspector and ResolverService are requested by key here but are not contributed in
     * getBindings. Their bindings come from elsewhere in the graph.
     */
    private Binding<PayloadInspector> payloadInspector;
    private Binding<ResolverService> resolverService;

    public ProvidesCaptureManagerProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.LinkReaderCaptureManager", true, "com.hp.linkreadersdk.LibModule", "providesCaptureManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // These three keys are the same ones the headless adapter requests. Both capture managers
      // therefore get the same Context, PayloadInspector and ResolverService singletons.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", LibModule.class, getClass().getClassLoader());
      payloadInspector = (Binding<PayloadInspector>) linker.requestBinding("com.hp.linkreadersdk.payoff.rich.PayloadInspector", LibModule.class, getClass().getClassLoader());
      resolverService = (Binding<ResolverService>) linker.requestBinding("com.hp.linkreadersdk.resolver.ResolverService", LibModule.class, getClass().getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(payloadInspector);
      // Reporting the two externally bound keys means that a missing PayloadInspector or
      // ResolverService binding fails graph checking, not the first capture.
      getBindings.add(resolverService);
    }

    @Override public LinkReaderCaptureManager get() {
      // The manager returned already has its TalbemexCaptureCallback set, because
      // providesCaptureManager attaches it before returning.
      return module.providesCaptureManager(context.get(), payloadInspector.get(), resolverService.get());
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvidesHeadlessCaptureManagerProvidesAdapter extends ProvidesBinding<HeadlessCaptureManager> implements Provider<HeadlessCaptureManager> {
    private final LibModule module;
    private Binding<Context> context;
    /**
     * These hold the same kinds of dependency as the LinkReaderCaptureManager adapter, requested
     * by the same keys.
     */
    private Binding<PayloadInspector> payloadInspector;
    private Binding<ResolverService> resolverService;

    public ProvidesHeadlessCaptureManagerProvidesAdapter(LibModule module) {
      super("com.hp.linkreadersdk.HeadlessCaptureManager", true, "com.hp.linkreadersdk.LibModule", "providesHeadlessCaptureManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", LibModule.class, getClass().getClassLoader());
      payloadInspector = (Binding<PayloadInspector>) linker.requestBinding("com.hp.linkreadersdk.payoff.rich.PayloadInspector", LibModule.class, getClass().getClassLoader());
      resolverService = (Binding<ResolverService>) linker.requestBinding("com.hp.linkreadersdk.resolver.ResolverService", LibModule.class, getClass().getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(payloadInspector);
      // Same dependency set as the other capture manager, reported the same way.
      getBindings.add(resolverService);
    }

    @Override public HeadlessCaptureManager get() {
      // This is a separate singleton from LinkReaderCaptureManager. Its callback routes through
      // HeadlessDispatcher instead of LinkReaderDispatcher.
      return module.providesHeadlessCaptureManager(context.get(), payloadInspector.get(), resolverService.get());
    }
  }
}
