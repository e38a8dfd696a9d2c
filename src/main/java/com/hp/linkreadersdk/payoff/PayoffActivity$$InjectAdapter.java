/*
 * Dagger binding for PayoffActivity that fills its two injected fields and then hands the object
 * to BaseActivity's members binding. attach must run first: it looks up the bindings for
 * PayloadResolver, PayoffResultHandler and the BaseActivity members key, and stores them in the
 * fields that getDependencies reports and injectMembers reads. get creates a new activity on each
 * call and injects it the same way.
 */
package com.hp.linkreadersdk.payoff;

import com.hp.linkreadersdk.activity.BaseActivity;
import com.hp.linkreadersdk.resolver.PayloadResolver;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code PayoffActivity}.
 */
public final class PayoffActivity$$InjectAdapter extends Binding<PayoffActivity> implements MembersInjector<PayoffActivity>, Provider<PayoffActivity> {
  /**
   * Set by attach; injectMembers calls get() on it to fill PayoffActivity.payloadResolver.
   */
  private Binding<PayloadResolver> payloadResolver;
  private Binding<PayoffResultHandler> payoffResultHandler;
  /**
   * Members-only binding for BaseActivity, so the superclass's injected fields are filled after
   * this class's own.
   */
  private Binding<BaseActivity> supertype;

  public PayoffActivity$$InjectAdapter() {
    // The false singleton flag means each call to get builds a new PayoffActivity rather than
    // reusing one.
    super("com.hp.linkreadersdk.payoff.PayoffActivity", "members/com.hp.linkreadersdk.payoff.PayoffActivity", false, PayoffActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    payloadResolver = (Binding<PayloadResolver>) linker.requestBinding("com.hp.linkreadersdk.resolver.PayloadResolver", PayoffActivity.class, getClass().getClassLoader());
    payoffResultHandler = (Binding<PayoffResultHandler>) linker.requestBinding("com.hp.linkreadersdk.payoff.PayoffResultHandler", PayoffActivity.class, getClass().getClassLoader());
    supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.hp.linkreadersdk.activity.BaseActivity", PayoffActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(payloadResolver);
    injectMembersBindings.add(payoffResultHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PayoffActivity get() {
    PayoffActivity result = new PayoffActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PayoffActivity object) {
    object.payloadResolver = payloadResolver.get();
    object.payoffResultHandler = payoffResultHandler.get();
    // Runs after the subclass fields are assigned, so supertype injection sees a fully populated
    // subclass.
    supertype.injectMembers(object);
  }

}
