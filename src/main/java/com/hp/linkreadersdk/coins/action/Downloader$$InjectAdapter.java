/*
 * Dagger binding that both constructs a Downloader with its no-argument constructor and injects
 * its DownloadManager field, so it serves as a provider and a members injector.
 */
package com.hp.linkreadersdk.coins.action;

import android.app.DownloadManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Downloader$$InjectAdapter extends Binding<Downloader> implements Provider<Downloader>, MembersInjector<Downloader> {
  private Binding<DownloadManager> downloadManager;

  public Downloader$$InjectAdapter() {
    // The non-null provide key and the true singleton flag let the graph supply one shared
    // Downloader by type.
    super("com.hp.linkreadersdk.coins.action.Downloader", "members/com.hp.linkreadersdk.coins.action.Downloader", true, com.hp.linkreadersdk.coins.action.Downloader.class);
  }

  @Override
  public void attach(Linker linker) {
    downloadManager = (Binding<DownloadManager>) linker.requestBinding("android.app.DownloadManager", com.hp.linkreadersdk.coins.action.Downloader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The manager is listed only as a member dependency, because it is set on a field rather than
    // passed to the constructor.
    injectMembersBindings.add(downloadManager);
  }

  @Override
  public Downloader get() {
    Downloader result = new Downloader();
    // get constructs and then injects, so every Downloader it returns already has downloadManager
    // set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Downloader object) {
    object.downloadManager = downloadManager.get();
  }

}
