package com.hp.linkreadersdk.resolver.factories;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} to inject instances of {@link com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory}.
 * Do not edit.
 */
public final class PayoffIntentFactory$$InjectAdapter extends Binding<PayoffIntentFactory> implements MembersInjector<PayoffIntentFactory>, Provider<PayoffIntentFactory> {
  private Binding<EmailIntentFactory> emailIntentFactory;
  private Binding<AddContactIntentFactory> addContactIntentFactory;
  private Binding<PhoneIntentFactory> phoneIntentFactory;
  private Binding<SMSIntentFactory> smsIntentFactory;
  private Binding<Context> context;

  public PayoffIntentFactory$$InjectAdapter() {
    super("com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory", "members/com.hp.linkreadersdk.resolver.factories.PayoffIntentFactory", false, PayoffIntentFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    emailIntentFactory = (Binding<EmailIntentFactory>) linker.requestBinding("com.hp.linkreadersdk.resolver.factories.EmailIntentFactory", PayoffIntentFactory.class, getClass().getClassLoader());
    addContactIntentFactory = (Binding<AddContactIntentFactory>) linker.requestBinding("com.hp.linkreadersdk.resolver.factories.AddContactIntentFactory", PayoffIntentFactory.class, getClass().getClassLoader());
    phoneIntentFactory = (Binding<PhoneIntentFactory>) linker.requestBinding("com.hp.linkreadersdk.resolver.factories.PhoneIntentFactory", PayoffIntentFactory.class, getClass().getClassLoader());
    smsIntentFactory = (Binding<SMSIntentFactory>) linker.requestBinding("com.hp.linkreadersdk.resolver.factories.SMSIntentFactory", PayoffIntentFactory.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PayoffIntentFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(emailIntentFactory);
    injectMembersBindings.add(addContactIntentFactory);
    injectMembersBindings.add(phoneIntentFactory);
    injectMembersBindings.add(smsIntentFactory);
    injectMembersBindings.add(context);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public PayoffIntentFactory get() {
    PayoffIntentFactory result = new PayoffIntentFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its' dependencies.
   */
  @Override
  public void injectMembers(PayoffIntentFactory object) {
    object.emailIntentFactory = emailIntentFactory.get();
    object.addContactIntentFactory = addContactIntentFactory.get();
    object.phoneIntentFactory = phoneIntentFactory.get();
    object.smsIntentFactory = smsIntentFactory.get();
    object.context = context.get();
  }
}
