package com.hp.linkreadersdk.resolver.factories;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding<T> implementation which uses <T>'s {@code @Inject} annotated constructor to inject
 * instances of <T>.  The {@code @Inject} annotation may be on the constructor, or on member
 * fields.
 */
public final class EmailIntentFactory$$InjectAdapter extends Binding<EmailIntentFactory>
    implements MembersInjector<EmailIntentFactory>, Provider<EmailIntentFactory> {
  /**
   * Stays null until attach runs, and it must be set before injectMembers is called.
   */
  private Binding<Context> context;

  public EmailIntentFactory$$InjectAdapter() {
    // The third argument, true, makes this a singleton binding, matching @Singleton on the class.
    super("com.hp.linkreadersdk.resolver.factories.EmailIntentFactory", "members/com.hp.linkreadersdk.resolver.factories.EmailIntentFactory", true, EmailIntentFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.  This method is only called once
   * all mentioned injectable types are loaded in the
   * Linker. Implementations are expected to acquire references to any
   * dependent Binding or Provider objects.
   *
   * @param linker the linker containing this binding
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The Context key is requested by its class-name string, so a module must provide a binding
    // under exactly that key.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", EmailIntentFactory.class, getClass().getClassLoader());
  }

  /**
   * Returns, if necessary, the requirements of this constructor's
   * parameters.  They will be provided to the set passed to
   * getBindings in the Linker.
   *
   * @param getBindings Set to be populated with constructor parameters
   * @param injectMembersBindings Set to be populated with the bindings for member fields
   *     and method parameters
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is added to the member bindings, not the constructor ones, because it is injected
    // into a field.
    injectMembersBindings.add(context);
  }

  /**
   * Obtains an instance of <T>.
   *
   * @return a new <T> instance
   */
  @Override
  public EmailIntentFactory get() {
    // Built with the no-arg constructor, then field-injected. Until injectMembers runs, context is
    // null.
    EmailIntentFactory result = new EmailIntentFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects instances of the requested member fields.
   *
   * @param object the object whose fields should be injected.
   */
  @Override
  public void injectMembers(EmailIntentFactory object) {
    object.context = context.get();
  }
}
