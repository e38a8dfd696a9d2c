/*
 * Dagger members-only binding for EmailAction. It sets the bus field and then runs the CoinAction
 * members binding for the superclass. It does not implement Provider, so EmailAction instances are
 * created with new and injected afterwards by the CoinAction constructor.
 */
package com.hp.linkreadersdk.coins.action;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EmailAction$$InjectAdapter extends Binding<EmailAction> implements MembersInjector<EmailAction> {
  private Binding<Bus> bus;
  private Binding<CoinAction> supertype;

  public EmailAction$$InjectAdapter() {
    // A null provide key means the graph cannot construct EmailAction; it can only fill in the
    // fields of an existing one.
    super(null, "members/com.hp.linkreadersdk.coins.action.EmailAction", false, com.hp.linkreadersdk.coins.action.EmailAction.class);
  }

  @Override
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", com.hp.linkreadersdk.coins.action.EmailAction.class, getClass().getClassLoader());
    supertype = (Binding<CoinAction>) linker.requestBinding("members/com.hp.linkreadersdk.coins.action.CoinAction", com.hp.linkreadersdk.coins.action.EmailAction.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.hp.linkreadersdk.coins.action.EmailAction object) {
    object.bus = bus.get();
    // The superclass binding runs after bus is set, so both levels are filled by the time
    // injection returns.
    supertype.injectMembers(object);
  }

}
