/*
 * Dagger 1 binding that builds QRCodeResolverDomainDownloader from a QRCodeDomainExecutorHolder
 * and an Android Context. attach must run before get so both dependency bindings exist, and each
 * get call constructs a new downloader.
 */
package com.hp.linkreadersdk.resolver.qrcode;

import android.content.Context;

import com.hp.linkreadersdk.holders.QRCodeDomainExecutorHolder;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class QRCodeResolverDomainDownloader$$InjectAdapter extends Binding<QRCodeResolverDomainDownloader> implements Provider<QRCodeResolverDomainDownloader> {
  private Binding<QRCodeDomainExecutorHolder> qrCodeDomainExecutorHolder;
  private Binding<Context> context;

  public QRCodeResolverDomainDownloader$$InjectAdapter() {
    // The false flag makes this a non-singleton binding, unlike PreviewInfoResolver's, so each
    // provided downloader carries its own updated flag.
    super("com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader", "members/com.hp.linkreadersdk.resolver.qrcode.QRCodeResolverDomainDownloader", false, QRCodeResolverDomainDownloader.class);
  }

  @Override
  public void attach(Linker linker) {
    qrCodeDomainExecutorHolder = (Binding<QRCodeDomainExecutorHolder>) linker.requestBinding("com.hp.linkreadersdk.holders.QRCodeDomainExecutorHolder", QRCodeResolverDomainDownloader.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", QRCodeResolverDomainDownloader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are declared as construction-time dependencies so the graph can validate them.
    getBindings.add(qrCodeDomainExecutorHolder);
    getBindings.add(context);
  }

  @Override
  public QRCodeResolverDomainDownloader get() {
    return new QRCodeResolverDomainDownloader(qrCodeDomainExecutorHolder.get(), context.get());
  }

}
