/*
 * Dagger 1 binding that constructs PreviewInfoResolver for the object graph, looking up its
 * HTMLCharsetParser and MimeTypeResolver dependencies by key. The Linker calls attach before get,
 * so both binding fields are set when get builds an instance from their current values.
 */
package com.hp.linkreadersdk.resolver.preview;

import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreviewInfoResolver$$InjectAdapter extends Binding<PreviewInfoResolver> implements Provider<PreviewInfoResolver> {
  private Binding<HTMLCharsetParser> htmlCharsetParser;
  private Binding<MimeTypeResolver> mimeTypeResolver;

  public PreviewInfoResolver$$InjectAdapter() {
    // The true flag marks this binding as singleton, matching the @Singleton annotation on
    // PreviewInfoResolver, so the graph keeps one shared instance.
    super("com.hp.linkreadersdk.resolver.preview.PreviewInfoResolver", "members/com.hp.linkreadersdk.resolver.preview.PreviewInfoResolver", true, PreviewInfoResolver.class);
  }

  @Override
  public void attach(Linker linker) {
    htmlCharsetParser = (Binding<HTMLCharsetParser>) linker.requestBinding("com.hp.linkreadersdk.resolver.preview.HTMLCharsetParser", PreviewInfoResolver.class, getClass().getClassLoader());
    mimeTypeResolver = (Binding<MimeTypeResolver>) linker.requestBinding("com.hp.linkreadersdk.resolver.mime.MimeTypeResolver", PreviewInfoResolver.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(htmlCharsetParser);
    getBindings.add(mimeTypeResolver);
  }

  @Override
  public PreviewInfoResolver get() {
    return new PreviewInfoResolver(htmlCharsetParser.get(), mimeTypeResolver.get());
  }

}
