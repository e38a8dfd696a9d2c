/*
 * Dagger binding that fills the presenter and bus fields of a CalendarEventAction and then runs
 * the CoinAction members binding for the superclass. attach resolves the three bindings by key,
 * getDependencies reports them as member dependencies, and injectMembers copies their current
 * values into the object.
 */
package com.hp.linkreadersdk.coins.action;

import com.hp.linkreadersdk.Presenter;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CalendarEventAction$$InjectAdapter extends Binding<CalendarEventAction> implements MembersInjector<CalendarEventAction> {
  private Binding<Presenter> presenter;
  private Binding<Bus> bus;
  private Binding<CoinAction> supertype;

  public CalendarEventAction$$InjectAdapter() {
    // A null provide key and a false singleton flag make this a members-only binding: the graph
    // fills fields of an existing instance but never constructs one.
    super(null, "members/com.hp.linkreadersdk.coins.action.CalendarEventAction", false, com.hp.linkreadersdk.coins.action.CalendarEventAction.class);
  }

  @Override
  public void attach(Linker linker) {
    presenter = (Binding<Presenter>) linker.requestBinding("com.hp.linkreadersdk.Presenter", com.hp.linkreadersdk.coins.action.CalendarEventAction.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", com.hp.linkreadersdk.coins.action.CalendarEventAction.class, getClass().getClassLoader());
    supertype = (Binding<CoinAction>) linker.requestBinding("members/com.hp.linkreadersdk.coins.action.CoinAction", com.hp.linkreadersdk.coins.action.CalendarEventAction.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(presenter);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.hp.linkreadersdk.coins.action.CalendarEventAction object) {
    // Own fields are set first, then the superclass binding injects whatever CoinAction itself
    // declares.
    object.presenter = presenter.get();
    object.bus = bus.get();
    supertype.injectMembers(object);
  }

}
