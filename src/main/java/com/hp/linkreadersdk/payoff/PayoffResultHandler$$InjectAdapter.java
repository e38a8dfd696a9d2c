/*
 * Dagger binding that creates PayoffResultHandler instances and fills their injected
 * DialogsControl field. attach must run first to look up the DialogsControl binding through the
 * linker. getDependencies then reports it as a members-injection dependency, and get builds the
 * handler with its no-argument constructor before injectMembers assigns the field.
 */
package com.hp.linkreadersdk.payoff;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a class that may have its members injected.
 *
 */
public final class PayoffResultHandler$$InjectAdapter extends Binding<PayoffResultHandler> implements MembersInjector<PayoffResultHandler>, Provider<PayoffResultHandler> {
    private Binding<DialogsControl> dialogsControlCreator;
    public PayoffResultHandler$$InjectAdapter() {
        // The false flag registers the binding as not a singleton, so each get call returns a new
        // handler.
        super("com.hp.linkreadersdk.payoff.PayoffResultHandler", "members/com.hp.linkreadersdk.payoff.PayoffResultHandler", false, com.hp.linkreadersdk.payoff.PayoffResultHandler.class);
    }
    @Override
    public void attach(Linker linker) {
        dialogsControlCreator = (Binding<DialogsControl>) linker.requestBinding("com.hp.linkreadersdk.payoff.DialogsControl", com.hp.linkreadersdk.payoff.PayoffResultHandler.class, getClass().getClassLoader());
    }
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(dialogsControlCreator);
    }
    @Override
    public com.hp.linkreadersdk.payoff.PayoffResultHandler get() {
        com.hp.linkreadersdk.payoff.PayoffResultHandler result = new com.hp.linkreadersdk.payoff.PayoffResultHandler();
        injectMembers(result);
        return result;
    }
    @Override
    public void injectMembers(com.hp.linkreadersdk.payoff.PayoffResultHandler object) {
        // Throws NullPointerException if attach has not yet run.
        object.dialogsControlCreator = dialogsControlCreator.get();
    }
}
