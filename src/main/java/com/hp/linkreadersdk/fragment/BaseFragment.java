package com.hp.linkreadersdk.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.hp.linkreadersdk.Injector;

/**
 * Base of the library's fragments: injected when attached, with the activity as context.
 */
public class BaseFragment extends Fragment {
    protected Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        Injector.getObjectGraph().inject(this);
    }
}
