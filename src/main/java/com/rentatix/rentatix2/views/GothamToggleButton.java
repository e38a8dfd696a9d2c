/*
 * ToggleButton that, in both constructors, passes itself, its context and its XML attributes to
 * FontApplier.apply once the platform constructor has run.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class GothamToggleButton extends ToggleButton {

	public GothamToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontApplier.apply(this, context, attrs);
	}

	public GothamToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontApplier.apply(this, context, attrs);
	}
}
