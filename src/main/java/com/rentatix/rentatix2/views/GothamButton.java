/*
 * Button that, right after the platform constructor runs, passes itself, its context and its XML
 * attributes to FontApplier.apply.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class GothamButton extends Button {

	public GothamButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontApplier.apply(this, context, attrs);
	}

	public GothamButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontApplier.apply(this, context, attrs);
	}

}
