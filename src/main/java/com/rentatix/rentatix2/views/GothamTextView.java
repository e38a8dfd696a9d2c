/*
 * TextView that passes itself, its context and its XML attributes to FontApplier.apply in every
 * constructor; the code-only constructor passes null attributes.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GothamTextView extends TextView {

	public GothamTextView(Context context) {
		super(context);
		FontApplier.apply(this, context, null);
	}
	
	public GothamTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontApplier.apply(this, context, attrs);
	}

	public GothamTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontApplier.apply(this, context, attrs);
	}
}
