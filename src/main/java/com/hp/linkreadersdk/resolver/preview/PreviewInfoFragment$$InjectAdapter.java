/*
 * Dagger 1 binding that fills PreviewInfoFragment's four @Inject fields. The linker calls attach
 * to look up the Picasso, Context, PreviewInfoResolver and MimeTypeResolver bindings by key.
 * getDependencies lists them as members dependencies because the fragment has no injectable
 * constructor. injectMembers copies each binding's value into the fragment's package-private
 * fields, so those fields cannot become private without breaking this class.
 */
package com.hp.linkreadersdk.resolver.preview;

import android.content.Context;

import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type that uses @Inject-annotated fields and/or methods but no
 * @Inject-annotated constructor. In addition to creating instances of this type, this binding can be
 * used to satisfy MembersInjector<PreviewInfoFragment> bindings.
 *
 * @see PreviewInfoFragment
 */
public final class PreviewInfoFragment$$InjectAdapter extends Binding<PreviewInfoFragment>
        implements MembersInjector<PreviewInfoFragment>, Provider<PreviewInfoFragment> {
  private Binding<Picasso> picasso;
  private Binding<Context> appContext;
  private Binding<PreviewInfoResolver> previewInfoResolver;
  private Binding<MimeTypeResolver> mimeTypeResolver;

  public PreviewInfoFragment$$InjectAdapter() {
    // false means the binding is not a singleton, so each get builds a new fragment.
    super("com.hp.linkreadersdk.resolver.preview.PreviewInfoFragment", "members/com.hp.linkreadersdk.resolver.preview.PreviewInfoFragment", false, PreviewInfoFragment.class);
  }

  @Override public void attach(Linker linker) {
    picasso = (Binding<Picasso>) linker.requestBinding("com.squareup.picasso.Picasso", PreviewInfoFragment.class, getClass().getClassLoader());
    appContext = (Binding<Context>) linker.requestBinding("android.content.Context", PreviewInfoFragment.class, getClass().getClassLoader());
    previewInfoResolver = (Binding<PreviewInfoResolver>) linker.requestBinding("com.hp.linkreadersdk.resolver.preview.PreviewInfoResolver", PreviewInfoFragment.class, getClass().getClassLoader());
    mimeTypeResolver = (Binding<MimeTypeResolver>) linker.requestBinding("com.hp.linkreadersdk.resolver.mime.MimeTypeResolver", PreviewInfoFragment.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(picasso);
    injectMembersBindings.add(appContext);
    injectMembersBindings.add(previewInfoResolver);
    injectMembersBindings.add(mimeTypeResolver);
  }

  @Override public PreviewInfoFragment get() {
    // Plain constructor, then injectMembers fills the fields; attach must already have run or the
    // bindings are null.
    PreviewInfoFragment result = new PreviewInfoFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PreviewInfoFragment object) {
    // Each get asks the dependency's own binding, so singleton dependencies such as
    // MimeTypeResolver give the shared instance.
    object.picasso = picasso.get();
    object.appContext = appContext.get();
    object.previewInfoResolver = previewInfoResolver.get();
    object.mimeTypeResolver = mimeTypeResolver.get();
  }
}
