/*
 * Dagger binding that builds PayloadInspector and injects its MimeTypeResolver and
 * IconRepositoryService fields. attach looks up both dependencies by their class-name keys through
 * the linker. getDependencies lists them as members-injection dependencies so the graph can link
 * and validate them. get constructs the inspector and hands it to injectMembers.
 */
package com.hp.linkreadersdk.payoff.rich;

import com.hp.linkreadersdk.coins.icon.IconRepositoryService;
import com.hp.linkreadersdk.resolver.mime.MimeTypeResolver;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing fields to inject on a class hierarchy.
 *
 */
public final class PayloadInspector$$InjectAdapter extends Binding<PayloadInspector> implements MembersInjector<PayloadInspector>, Provider<PayloadInspector> {
    private Binding<MimeTypeResolver> mimeTypeResolver;
    private Binding<IconRepositoryService> iconRepositoryService;

    public PayloadInspector$$InjectAdapter() {
        // The true flag registers the binding as a singleton, matching the @Singleton annotation
        // on PayloadInspector, so the graph reuses one instance.
        super("com.hp.linkreadersdk.payoff.rich.PayloadInspector", "members/com.hp.linkreadersdk.payoff.rich.PayloadInspector", true, com.hp.linkreadersdk.payoff.rich.PayloadInspector.class);
    }

    @Override
    public void attach(Linker linker) {
        mimeTypeResolver = (Binding<MimeTypeResolver>) linker.requestBinding("com.hp.linkreadersdk.resolver.mime.MimeTypeResolver", com.hp.linkreadersdk.payoff.rich.PayloadInspector.class, getClass().getClassLoader());
        iconRepositoryService = (Binding<IconRepositoryService>) linker.requestBinding("com.hp.linkreadersdk.coins.icon.IconRepositoryService", com.hp.linkreadersdk.payoff.rich.PayloadInspector.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mimeTypeResolver);
        injectMembersBindings.add(iconRepositoryService);
    }

    @Override
    public com.hp.linkreadersdk.payoff.rich.PayloadInspector get() {
        com.hp.linkreadersdk.payoff.rich.PayloadInspector result = new com.hp.linkreadersdk.payoff.rich.PayloadInspector();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(com.hp.linkreadersdk.payoff.rich.PayloadInspector object) {
        // Each field takes whatever its binding provides at injection time, and both bindings must
        // already have been set by attach.
        object.mimeTypeResolver = mimeTypeResolver.get();
        object.iconRepositoryService = iconRepositoryService.get();
    }
}
