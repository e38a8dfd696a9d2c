package com.hp.linkreadersdk.activity;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<BaseActivity>} implementation which satisfies Dagger's
 * static graph resolution requirements. This allows Dagger to properly
 * interact with classes requiring member injection.
 *
 * <p>Do not instantiate this class directly or reuse it as it provides no
 * value outside of this system of injection.
 */
public final class BaseActivity$$InjectAdapter extends Binding<BaseActivity>
    implements MembersInjector<BaseActivity> {
	// Direct Fields.
	private Binding<Bus> bus;

	public BaseActivity$$InjectAdapter() {
		// The "members/" key marks a members-only binding: a null provide key and a false
		// singleton flag mean it never constructs BaseActivity itself.
		super(null, "members/com.hp.linkreadersdk.activity.BaseActivity", false, BaseActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		// Direct Fields Linking.
		this.bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", BaseActivity.class,
			getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Direct Fields Linking.
		injectMembersBindings.add(bus);
	}

	@Override
	public void injectMembers(BaseActivity object) {
		// Direct Fields Injection.
		object.bus = bus.get();
	}
}
