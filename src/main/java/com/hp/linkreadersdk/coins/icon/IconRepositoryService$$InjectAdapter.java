/*
 * Dagger binding that builds IconRepositoryService through its injected constructor. The linker
 * first calls attach, which looks up the bindings for the two executor holders by key.
 * getDependencies reports both as dependencies, and get asks each binding for an instance and
 * passes them to the constructor. get depends on attach having run, because both fields are null
 * until then.
 */
package com.hp.linkreadersdk.coins.icon;

import com.hp.linkreadersdk.holders.RefreshExecutorHolder;
import com.hp.linkreadersdk.holders.RetrieveIconExecutorHolder;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class IconRepositoryService$$InjectAdapter extends Binding<IconRepositoryService> implements Provider<IconRepositoryService> {
  private Binding<RetrieveIconExecutorHolder> retrieveIconExecutorHolder;
  private Binding<RefreshExecutorHolder> refreshExecutorHolder;

  public IconRepositoryService$$InjectAdapter() {
    // Arguments are the provide key, the members-injection key, false for not singleton so each
    // get call constructs a new service, and the requiring class.
    super("com.hp.linkreadersdk.coins.icon.IconRepositoryService", "members/com.hp.linkreadersdk.coins.icon.IconRepositoryService", false, IconRepositoryService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Both requests name IconRepositoryService as the requester and use this class's loader to
    // resolve the holder types.
    retrieveIconExecutorHolder = (Binding<RetrieveIconExecutorHolder>) linker.requestBinding("com.hp.linkreadersdk.holders.RetrieveIconExecutorHolder", IconRepositoryService.class, getClass().getClassLoader());
    refreshExecutorHolder = (Binding<RefreshExecutorHolder>) linker.requestBinding("com.hp.linkreadersdk.holders.RefreshExecutorHolder", IconRepositoryService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(retrieveIconExecutorHolder);
    getBindings.add(refreshExecutorHolder);
  }

  @Override
  public IconRepositoryService get() {
    return new IconRepositoryService(retrieveIconExecutorHolder.get(), refreshExecutorHolder.get());
  }

}
