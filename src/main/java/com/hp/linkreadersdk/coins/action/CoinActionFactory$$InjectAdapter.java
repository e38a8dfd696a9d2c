/*
 * Dagger binding that constructs the singleton CoinActionFactory by passing the resolved Bus to
 * its constructor.
 */
package com.hp.linkreadersdk.coins.action;

import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CoinActionFactory$$InjectAdapter extends Binding<CoinActionFactory> implements Provider<CoinActionFactory> {
  private Binding<Bus> bus;

  public CoinActionFactory$$InjectAdapter() {
    // The non-null provide key lets the factory be injected by type, and true marks it as a
    // singleton, matching the Singleton annotation on the class.
    super("com.hp.linkreadersdk.coins.action.CoinActionFactory", "members/com.hp.linkreadersdk.coins.action.CoinActionFactory", true, com.hp.linkreadersdk.coins.action.CoinActionFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", com.hp.linkreadersdk.coins.action.CoinActionFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Bus goes into the get bindings because it is a constructor argument, not an injected field.
    getBindings.add(bus);
  }

  @Override
  public com.hp.linkreadersdk.coins.action.CoinActionFactory get() {
    return new com.hp.linkreadersdk.coins.action.CoinActionFactory(bus.get());
  }

}
