package com.hp.linkreadersdk.resolver;

import android.content.Context;

import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator;
import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;
import com.hp.linkreadersdk.resolver.preview.PreviewInfoResolver;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ResolverService>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the ResolverService type
 * <li>Providing the ResolverService type
 * <li>Scoping
 * <li>Circular dependencies
 * </ul>
 */
public final class ResolverService$$InjectAdapter extends Binding<ResolverService> implements Provider<ResolverService> {
  private Binding<PreviewInfoResolver> previewInfoResolver;
  private Binding<MimeTypeResolver> mimeTypeResolver;
  private Binding<RichPayoffValidator> richPayoffValidator;
  private Binding<Context> context;
  private Binding<IconRepositoryService> iconRepositoryService;

  public ResolverService$$InjectAdapter() {
    // The first argument is the provide key and the second the members-injection key. false marks
    // the binding as not a singleton, so each get() builds a new ResolverService unless it is
    // scoped elsewhere.
    super("com.hp.linkreadersdk.resolver.ResolverService", "members/com.hp.linkreadersdk.resolver.ResolverService", false, ResolverService.class);
  }

  /**
   * Used internally by Dagger to resolve references to types
   * that were not available when this binding was created.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key must equal the fully qualified type name a module binds, or linking fails.
    // ResolverService.class is recorded as the requester for error reporting.
    previewInfoResolver = (Binding<PreviewInfoResolver>) linker.requestBinding("com.hp.linkreadersdk.resolver.preview.PreviewInfoResolver", ResolverService.class, getClass().getClassLoader());
    mimeTypeResolver = (Binding<MimeTypeResolver>) linker.requestBinding("com.hp.linkreadersdk.resolver.mime.MimeTypeResolver", ResolverService.class, getClass().getClassLoader());
    richPayoffValidator = (Binding<RichPayoffValidator>) linker.requestBinding("com.hp.linkreadersdk.coins.payoff.validator.RichPayoffValidator", ResolverService.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", ResolverService.class, getClass().getClassLoader());
    iconRepositoryService = (Binding<IconRepositoryService>) linker.requestBinding("com.hp.linkreadersdk.coins.icon.IconRepositoryService", ResolverService.class, getClass().getClassLoader());
  }

  /**
   * Used internally by Dagger to collect the complete fan-out
   * set of dependencies for this and any scoped injectable dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five constructor dependencies are listed so Dagger can validate the graph. Nothing is
    // added to injectMembersBindings because ResolverService uses constructor injection only.
    getBindings.add(previewInfoResolver);
    getBindings.add(mimeTypeResolver);
    getBindings.add(richPayoffValidator);
    getBindings.add(context);
    getBindings.add(iconRepositoryService);
  }

  /**
   * Used internally by Dagger instantiate instances for injection and to inject the dependencies.
   */
  @Override
  public ResolverService get() {
    // The argument order must match the ResolverService constructor. attach must have run first,
    // or the bindings are still null.
    return new ResolverService(previewInfoResolver.get(), mimeTypeResolver.get(), richPayoffValidator.get(), context.get(), iconRepositoryService.get());
  }

}
