/*
 * Scrollable pane that slides in from below to show a scanned result and slides down out of view
 * to hide. dropIn rebuilds its single child from the result's type: an action view for links,
 * phone numbers, contacts, emails, SMS and calendar events, and a plain QRContent for the other
 * listed types. Both animations run from a posted Runnable, so getHeight reflects a laid-out view.
 */
package com.rentatix.aurasmaplugin.qrcontent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public class QRInfoPane extends ScrollView {

	/**
	 * A duration of 300 milliseconds when used as the transitionTime argument, which goes straight
	 * to Animation.setDuration.
	 */
	public static int TRANSITION_TIME = 300;

	public QRInfoPane(Context context) {
		super(context);
	}

	public QRInfoPane(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QRInfoPane(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void dropOut(final int transitionTime) {
		post(new Runnable(){
			@Override
			public void run() {
				// Moves from the current position down by the pane's own height, so it ends just
				// below where it was drawn.
				TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
				animation.setDuration(transitionTime);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						clearAnimation();
						// A TranslateAnimation only shifts the drawing, so the layout is moved
						// down by the same height to keep the view where the animation left it
						// before it is hidden.
						layout(getLeft(), getTop() + getHeight(), getRight(), getBottom() + getHeight());
						setVisibility(View.INVISIBLE);
					}
				});
				startAnimation(animation);
			}
		});
	}

	public void dropIn(final int transitionTime, final ParsedResult result) {
		post(new Runnable(){
			@Override
			public void run() {
				// Starts one full height below and moves up to the laid-out position.
				TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0.0f);
				animation.setDuration(transitionTime);
				animation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						clearAnimation();
						setVisibility(View.VISIBLE);
					}
				});

				startAnimation(animation);
				setContent(result);

			}
		});
	}

	private void setContent(ParsedResult result) {
		// ScrollView accepts only one direct child, so the previous content must be removed before
		// a new one is added.
		removeAllViews();
		ParsedResultType parsedResultType = result.getType();
		QRContent qrContentView = null;

		switch (parsedResultType) {
			case URI:
				qrContentView = new URIContent(getContext());
				break;
			case TEL:
				qrContentView = new TelephoneContent(getContext());
				break;
			case ADDRESSBOOK:
				qrContentView = new AddressContent(getContext());
				break;
			case EMAIL_ADDRESS:
				qrContentView = new EmailContent(getContext());
				break;
			case SMS:
				qrContentView = new SMSContent(getContext());
				break;
			case CALENDAR:
				qrContentView = new CalendarContent(getContext());
				break;
			case TEXT:
			case WIFI:
			case GEO:
			case ISBN:
			case PRODUCT:
			case VIN:
				qrContentView = new QRContent(getContext());
				break;
			default:
				break;
		}

		qrContentView.setResult(result);
		// Full width and content height let the ScrollView scroll when the result text is taller
		// than the pane.
		qrContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		addView(qrContentView);
	}
}
