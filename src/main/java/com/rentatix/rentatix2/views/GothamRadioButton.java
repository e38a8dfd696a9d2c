/*
 * RadioButton that, in both constructors, passes itself, its context and its XML attributes to
 * FontApplier.apply once the platform constructor has run.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class GothamRadioButton extends RadioButton {
	public GothamRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontApplier.apply(this, context, attrs);
	}

	public GothamRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontApplier.apply(this, context, attrs);
	}
}
