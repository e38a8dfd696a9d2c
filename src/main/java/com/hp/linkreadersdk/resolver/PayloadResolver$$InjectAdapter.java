/*
 * Creates PayloadResolver objects and fills their seven injected fields from a
 * dependency-injection graph. The linker first calls attach, which looks up one binding per
 * dependency by its type-name key, and getDependencies then reports all seven as member-injection
 * dependencies. get builds a resolver with the no-argument constructor and passes it to
 * injectMembers, which takes a value from each binding and assigns the matching package-visible
 * field. attach must run before get or injectMembers, because the binding fields stay null until
 * then.
 */
package com.hp.linkreadersdk.resolver;

import android.content.Context;

import com.hp.linkreadersdk.LinkReaderManager;
import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.payoff.PayloadLogger;
import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;
import com.hp.linkreadersdk.resolver.preview.PreviewInfoResolver;
import com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PayloadResolver$$InjectAdapter extends Binding<PayloadResolver> implements MembersInjector<PayloadResolver>, Provider<PayloadResolver> {
  private Binding<Context> context;
  private Binding<IconRepositoryService> iconRepositoryService;
  private Binding<QRCodeResolverDomainDownloader> qrCodeResolverDomainDownloader;
  private Binding<PreviewInfoResolver> previewInfoResolver;
  private Binding<MimeTypeResolver> mimeTypeResolver;
  private Binding<PayloadLogger> payloadLogger;
  private Binding<LinkReaderManager> linkReaderManager;

  public PayloadResolver$$InjectAdapter() {
    // The first key serves providers and the second serves member injection; the false flag marks
    // the binding as not a singleton, so each get builds a new PayloadResolver.
    super("com.hp.linkreadersdk.resolver.PayloadResolver", "members/com.hp.linkreadersdk.resolver.PayloadResolver", false, PayloadResolver.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and PayloadResolver.class is passed as the type
    // that needs the binding.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PayloadResolver.class, getClass().getClassLoader());
    iconRepositoryService = (Binding<IconRepositoryService>) linker.requestBinding("com.hp.linkreadersdk.coins.icon.IconRepositoryService", PayloadResolver.class, getClass().getClassLoader());
    qrCodeResolverDomainDownloader = (Binding<QRCodeResolverDomainDownloader>) linker.requestBinding("com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader", PayloadResolver.class, getClass().getClassLoader());
    previewInfoResolver = (Binding<PreviewInfoResolver>) linker.requestBinding("com.hp.linkreadersdk.resolver.preview.PreviewInfoResolver", PayloadResolver.class, getClass().getClassLoader());
    mimeTypeResolver = (Binding<MimeTypeResolver>) linker.requestBinding("com.hp.linkreadersdk.resolver.mime.MimeTypeResolver", PayloadResolver.class, getClass().getClassLoader());
    payloadLogger = (Binding<PayloadLogger>) linker.requestBinding("com.hp.linkreadersdk.payoff.PayloadLogger", PayloadResolver.class, getClass().getClassLoader());
    linkReaderManager = (Binding<LinkReaderManager>) linker.requestBinding("com.hp.linkreadersdk.LinkReaderManager", PayloadResolver.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because the
    // resolver takes nothing through its constructor and gets everything through fields.
    injectMembersBindings.add(context);
    injectMembersBindings.add(iconRepositoryService);
    injectMembersBindings.add(qrCodeResolverDomainDownloader);
    injectMembersBindings.add(previewInfoResolver);
    injectMembersBindings.add(mimeTypeResolver);
    injectMembersBindings.add(payloadLogger);
    injectMembersBindings.add(linkReaderManager);
  }

  @Override
  public PayloadResolver get() {
    // Construction and injection are kept apart, so injectMembers can also fill a resolver that
    // was built elsewhere.
    PayloadResolver result = new PayloadResolver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PayloadResolver object) {
    // These assignments need package access, which is why this class sits in the resolver's own
    // package.
    object.context = context.get();
    object.iconRepositoryService = iconRepositoryService.get();
    object.qrCodeResolverDomainDownloader = qrCodeResolverDomainDownloader.get();
    object.previewInfoResolver = previewInfoResolver.get();
    object.mimeTypeResolver = mimeTypeResolver.get();
    object.payloadLogger = payloadLogger.get();
    object.linkReaderManager = linkReaderManager.get();
  }
}
