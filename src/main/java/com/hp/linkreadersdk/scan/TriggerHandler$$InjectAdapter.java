/*
 * Lets the dependency graph build TriggerHandler instances. attach looks up a binding for each
 * constructor argument and for the injected flashHelper field, and getDependencies reports them.
 * get then constructs the handler and fills its field. attach must run before get or
 * injectMembers, since the binding fields stay null until then.
 */
package com.hp.linkreadersdk.scan;

import android.content.Context;

import com.hp.linkreadersdk.payoff.DialogsControl;
import com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory;
import com.hp.linkreadersdk.utils.FlashHelper;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding which is used to perform dependency injection.
 */
public final class TriggerHandler$$InjectAdapter extends Binding<TriggerHandler> implements MembersInjector<TriggerHandler>, Provider<TriggerHandler> {
  private Binding<Context> parameter_context;
  private Binding<PayoffIntentFactory> parameter_payoffIntentFactory;
  /**
   * Requested under the same key as parameter_flashHelper but kept separate, because it serves
   * member injection rather than the constructor.
   */
  private Binding<FlashHelper> field_flashHelper;
  private Binding<FlashHelper> parameter_flashHelper;
  private Binding<DialogsControl> parameter_dialogsControl;
  private Binding<Bus> parameter_bus;

  public TriggerHandler$$InjectAdapter() {
    // Registers the provide key and the members key for TriggerHandler; the false argument means
    // this binding is not marked singleton.
    super("com.hp.linkreadersdk.scan.TriggerHandler", "members/com.hp.linkreadersdk.scan.TriggerHandler", false, TriggerHandler.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", TriggerHandler.class, getClass().getClassLoader());
    parameter_payoffIntentFactory = (Binding<PayoffIntentFactory>) linker.requestBinding("com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory", TriggerHandler.class, getClass().getClassLoader());
    parameter_flashHelper = (Binding<FlashHelper>) linker.requestBinding("com.hp.linkreadersdk.utils.FlashHelper", TriggerHandler.class, getClass().getClassLoader());
    parameter_dialogsControl = (Binding<DialogsControl>) linker.requestBinding("com.hp.linkreadersdk.payoff.DialogsControl", TriggerHandler.class, getClass().getClassLoader());
    parameter_bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", TriggerHandler.class, getClass().getClassLoader());
    field_flashHelper = (Binding<FlashHelper>) linker.requestBinding("com.hp.linkreadersdk.utils.FlashHelper", TriggerHandler.class, getClass().getClassLoader());
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(parameter_context);
    getBindings.add(parameter_payoffIntentFactory);
    getBindings.add(parameter_flashHelper);
    getBindings.add(parameter_dialogsControl);
    getBindings.add(parameter_bus);
    // The field binding goes in the members set because it is needed only when members are
    // injected, not to call the constructor.
    injectMembersBindings.add(field_flashHelper);
  }

  @Override
  public TriggerHandler get() {
    // Arguments are passed in the constructor's declared order. injectMembers then overwrites
    // flashHelper with a value from the field binding, replacing the one given to the constructor.
    TriggerHandler result = new TriggerHandler(parameter_context.get(), parameter_payoffIntentFactory.get(), parameter_flashHelper.get(), parameter_dialogsControl.get(), parameter_bus.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TriggerHandler object) {
    // Only the @Inject field is set here; values passed to the constructor are left as they are.
    object.flashHelper = field_flashHelper.get();
  }

}
