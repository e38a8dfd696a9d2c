/*
 * Creates and field-injects RichPayoffFragment for a Dagger 1 object graph. attach asks the Linker
 * for a binding for each injected dependency and for BaseFragment's members, and getDependencies
 * reports those same six bindings. get builds a fragment and runs injectMembers, which fills the
 * fragment's fields from those bindings. attach must run before get or injectMembers, because
 * every binding field is null until then.
 */
package com.hp.linkreadersdk.fragment;

import com.hp.linkreadersdk.animation.RichPayoffFragmentAnimator;
import com.hp.linkreadersdk.animation.SimpleRichPayoffFragmentAnimator;
import com.hp.linkreadersdk.coins.action.CoinActionFactory;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.MembersInjector} implementation for
 * {@code RichPayoffFragment}.
 */
public final class RichPayoffFragment$$InjectAdapter
    extends Binding<RichPayoffFragment> implements MembersInjector<RichPayoffFragment>,
    Provider<RichPayoffFragment> {
  /**
   * Each field holds the resolved binding for the fragment field of the same name and is assigned
   * only in attach.
   */
  private Binding<CoinActionFactory> coinActionFactory;
  private Binding<RichPayoffFragmentAnimator> richPayoffAnimator;
  private Binding<SimpleRichPayoffFragmentAnimator> simpleRichPayoffAnimator;
  private Binding<Picasso> picasso;
  private Binding<Bus> bus;
  private Binding<BaseFragment> supertype;

  public RichPayoffFragment$$InjectAdapter() {
    // The second key carries the members/ prefix, which marks this adapter as able to inject an
    // existing instance; false keeps it from being a singleton, so each get() returns a new
    // fragment.
    super("com.hp.linkreadersdk.fragment.RichPayoffFragment", "members/com.hp.linkreadersdk.fragment.RichPayoffFragment", false, RichPayoffFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    coinActionFactory = (Binding<CoinActionFactory>) linker.requestBinding("com.hp.linkreadersdk.coins.action.CoinActionFactory", RichPayoffFragment.class, getClass().getClassLoader());
    richPayoffAnimator = (Binding<RichPayoffFragmentAnimator>) linker.requestBinding("com.hp.linkreadersdk.animation.RichPayoffFragmentAnimator", RichPayoffFragment.class, getClass().getClassLoader());
    simpleRichPayoffAnimator = (Binding<SimpleRichPayoffFragmentAnimator>) linker.requestBinding("com.hp.linkreadersdk.animation.SimpleRichPayoffFragmentAnimator", RichPayoffFragment.class, getClass().getClassLoader());
    picasso = (Binding<Picasso>) linker.requestBinding("com.squareup.picasso.Picasso", RichPayoffFragment.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", RichPayoffFragment.class, getClass().getClassLoader());
    // The members/ key asks for the binding that injects BaseFragment's own fields into an
    // existing object, not for a provider of a new BaseFragment.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.hp.linkreadersdk.fragment.BaseFragment", RichPayoffFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Collects the bindings this adapter depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members-injection set because the fragment is built with its no-argument
    // constructor and receives these values only as fields.
    injectMembersBindings.add(coinActionFactory);
    injectMembersBindings.add(richPayoffAnimator);
    injectMembersBindings.add(simpleRichPayoffAnimator);
    injectMembersBindings.add(picasso);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public RichPayoffFragment get() {
    RichPayoffFragment result = new RichPayoffFragment();
    // The constructor takes no arguments, so every dependency arrives here after construction.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RichPayoffFragment object) {
    object.coinActionFactory = coinActionFactory.get();
    object.richPayoffAnimator = richPayoffAnimator.get();
    object.simpleRichPayoffAnimator = simpleRichPayoffAnimator.get();
    object.picasso = picasso.get();
    object.bus = bus.get();
    // The superclass fields are filled last, after the five fields declared on RichPayoffFragment.
    supertype.injectMembers(object);
  }

}
