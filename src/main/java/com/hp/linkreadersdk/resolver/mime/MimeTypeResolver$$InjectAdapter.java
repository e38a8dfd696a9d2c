/*
 * Dagger 1 binding that builds MimeTypeResolver through its constructor. The linker calls attach
 * first to look up the Context and LinkReaderManager bindings by key. getDependencies reports both
 * as needed for get, and get passes their current values to the constructor.
 */
package com.hp.linkreadersdk.resolver.mime;

import android.content.Context;

import com.hp.linkreadersdk.LinkReaderManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a constructor annotated with @Inject
 *
 * @see MimeTypeResolver
 */
public final class MimeTypeResolver$$InjectAdapter extends Binding<MimeTypeResolver>
        implements Provider<MimeTypeResolver> {
  private Binding<Context> context;
  private Binding<LinkReaderManager> linkReaderManager;

  public MimeTypeResolver$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton on MimeTypeResolver,
    // so one instance is shared.
    super("com.hp.linkreadersdk.resolver.mime.MimeTypeResolver", "members/com.hp.linkreadersdk.resolver.mime.MimeTypeResolver", true, MimeTypeResolver.class);
  }

  @Override public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", MimeTypeResolver.class, getClass().getClassLoader());
    linkReaderManager = (Binding<LinkReaderManager>) linker.requestBinding("com.hp.linkreadersdk.LinkReaderManager", MimeTypeResolver.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(linkReaderManager);
  }

  @Override public MimeTypeResolver get() {
    return new MimeTypeResolver(context.get(), linkReaderManager.get());
  }
}
