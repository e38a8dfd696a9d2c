/*
 * Hosts a transparent WebView with JavaScript on, inside a hardware-layered layout that is drawn
 * through an outside 3x3 matrix, so the page can be placed on a transformed surface. Callers feed
 * the matrix through applyMatrixValues and an offset and scale through setScaleAndOffset.
 * dispatchTouchAt uses that offset and scale to map a point into the web view, then sends a
 * synthetic mouse event as a javascript: URL and a touch event as a MotionEvent. loadPage clears
 * pageLoaded, and checkPageLoaded sets it 600 ms after it sees content on a page other than
 * about:blank; the check runs when a page finishes and on each matrix update. reset hides the view
 * and returns the page to about:blank.
 */
package com.rentatix.rentatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.interfaces.StackableView;

public class TranslatedWebView extends LinearLayout implements StackableView {

	static final Logger log = new Logger("TWeb");
	
	WebView webView;
	/**
	 * Concatenated onto the canvas in draw, so the whole layout, web view included, is painted
	 * through it; it stays identity until applyMatrixValues supplies nine values.
	 */
	Matrix drawMatrix;
	final Matrix transformMatrix = new Matrix();
	/**
	 * The last array given to applyMatrixValues, kept by reference.
	 */
	float[] matrixValues;
	/**
	 * Placement read by dispatchTouchAt: an x maps to (x - offsetX) / scaleX of the web view's
	 * width, and y likewise with its height; a scale of 0 makes that float division give infinity
	 * or NaN.
	 */
	float offsetX;
	float offsetY;
	float scaleX;
	float scaleY;
	WebViewClient webViewClient;
	
	public TranslatedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Colour 0 is fully transparent, so content behind the layout shows around the page.
		this.setBackgroundColor(0);
		pageLoaded = false;
		

		this.webViewClient = new ChannelInfoWebViewClient(this);
		
		webView = new WebView(context);
			// Wide viewport with overview mode lays the page out at its own viewport width and
			// fits it to the view; zoom stays off, so the page scale is not changed by gestures.
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		this.setScrollContainer(false);
		this.setLayerType(LinearLayout.LAYER_TYPE_HARDWARE, null);
		
		webView.setScrollContainer(false);
		webView.setOnTouchListener(new MainOnTouchListener());

		webView.setBackgroundColor(0);
		
		webView.setWebViewClient(this.webViewClient);	
		
		// Starts on about:blank, which checkPageLoaded never counts as loaded.
		webView.loadUrl("about:blank");
		
		// Page console output, including the console.log calls in scripts from dispatchTouchAt,
		// goes to the verbose log; returning true marks it handled.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				log.v("javascript: " + cm.message() + " -- From line "
						+ cm.lineNumber() + " of "
						+ cm.sourceId());
				return true;
			}
		});
		
		// Replaces the listener set above; both return false, so touches still reach the web view.
		webView.setOnTouchListener(this.touchListener);

		this.drawMatrix = new Matrix();

		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		
		
	}
	
	public final void loadPage(String url) {
		// The flag is cleared before loading, so isLoaded does not report the earlier page as this
		// one.
		this.pageLoaded = false;
		this.webView.loadUrl(url);
		this.webView.setBackgroundColor(0);
	}
	
	
	/**
	 * A single instance, so each matrix update posts the same runnable instead of creating a new
	 * one.
	 */
	private final Runnable pageLoadChecker = new Runnable() {
		public void run() {
			checkPageLoaded();
		}	
	};
		
	
    /**
     * Sets the draw matrix from the nine values and redraws. Each call also posts a load check to
     * the UI thread, so pageLoaded can only turn true while values keep arriving.
     */
    public final void applyMatrixValues(float[] values) {
    	this.matrixValues = values;
    	this.drawMatrix.setValues(values);
    	this.postInvalidate();
    	this.post(this.pageLoadChecker);
    }

	public final void setScaleAndOffset(float offsetX, float offsetY, float scaleX, float scaleY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
    }
	
	
	final protected void checkPageLoaded() {
		int height = this.webView.getContentHeight();
		// A page counts as loaded when its content height is above 0 and its URL is not
		// about:blank; the flag flips 600 ms later, so a check at time t makes isLoaded true near
		// t + 600 ms, and repeated checks in that window each post their own setter.
		if(height > 0 && !this.pageLoaded && !"about:blank".equals(this.webView.getUrl())) {
			this.postDelayed(new Runnable() {
				public void run() {
					TranslatedWebView.this.pageLoaded = true;
				}
			}, 600);
		}
	}
	

	public final boolean isLoaded() {
		return this.pageLoaded;
	}

	/**
	 * Same flag as isLoaded.
	 */
	public final boolean isReady() {
		return this.pageLoaded;
	}

	boolean pageLoaded;

	private final OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	
	/**
	 * Dispatches mouse and touch events to the web view. The coordinates are mapped through the scale and offset.
	 * @param x horizontal position in view coordinates
	 * @param y vertical position in view coordinates
	 * @param mouseEventName name of the mouse event to dispatch, empty for none
	 * @param touchEventName name of the touch event to dispatch, empty for none
	 */
	public final void dispatchTouchAt(float x, float y, String mouseEventName, String touchEventName) {
		
		float innerWidth = this.getJsWindowValue("window.innerWidth");
		float innerHeight = this.getJsWindowValue("window.innerHeight");
		
		x = x - offsetX;
		y = y - offsetY;
		
		// Example: offsetX 0.1, scaleX 0.5 and a web view 1000 px wide turn x = 0.35 into (0.35 -
		// 0.1) / 0.5 = 0.5, then 0.5 × 1000 = 500 px.
		x = x / scaleX;
		y = y / scaleY;

		x = x * innerWidth;
		y = y * innerHeight;
		
		// Page values add the web view's scroll and screen values add its left and top in this
		// layout; getJsWindowValue reads all of them from the native view, not from the page.
		float pageX = this.getJsWindowValue("window.pageXOffset") + x;
		float pageY = this.getJsWindowValue("window.pageYOffset") + y;

		float screenX = this.getJsWindowValue("window.screenX") + x;
		float screenY = this.getJsWindowValue("window.screenY") + y;

		StringBuilder builder = new StringBuilder();
		// The script runs in the current page by being loaded as a javascript: URL.
		builder.append("javascript: ");

		builder.append("var element = document.elementFromPoint(")
				.append(pageX).append(", ").append(pageY).append(");");

		
		if(!"".equals(mouseEventName)) {		
			builder.append("var mouseEvt = document.createEvent('MouseEvents');");
			// Arguments follow initMouseEvent: bubbling and cancelable, detail 0, screen then
			// client coordinates, no modifier keys, button 0 and no related target.
			builder.append("mouseEvt.initMouseEvent('").append(mouseEventName)
				.append("', true, true, window, ")
				.append("0, ")
				.append(screenX).append(", ").append(screenY).append(", ")
				.append(x).append(", ").append(y).append(", ")
				.append("false, ")
				.append("false, ")
				.append("false, ")
				.append("false, ")
				.append("0, ")
				.append("null")
				.append(");");
			
			// With no element at that point the event goes to the document; which branch ran is
			// logged through the page console.
			builder.append("if (element == null){console.log('mouse element null'); document.dispatchEvent(mouseEvt)} else {console.log('mouse element NOT null'); element.dispatchEvent(mouseEvt)}");
		}

		MotionEvent event = null;
		if(!"".equals(touchEventName)) {		
			// Names other than touchend, touchstart and touchmove become ACTION_CANCEL.
			int action = 0;
			if("touchend".equals(touchEventName)) {
				action = MotionEvent.ACTION_UP;
			} else if("touchstart".equals(touchEventName)) {
				action = MotionEvent.ACTION_DOWN;
			} else if("touchmove".equals(touchEventName)) {
				action = MotionEvent.ACTION_MOVE;				
			} else {
				action = MotionEvent.ACTION_CANCEL;								
			}
			// Down time and event time are both the present moment, and the position is the same
			// page point the script uses.
			event = MotionEvent.obtain(
					SystemClock.uptimeMillis(), 
					SystemClock.uptimeMillis(), 
					action, 
					pageX, 
					pageY, 
					0.2f,
					0.1f,
					4291,
					1f,
					1f,
					0,
					0);

		}
		
		webView.loadUrl(builder.toString());
		webView.setBackgroundColor(0);
		if(event != null) {
			// dispatchTouchEvent passes through the view's touch listener first, which returns
			// false and leaves the event to the web view.
			webView.dispatchTouchEvent(event);
		}
		this.invalidate();
	}

	/**
	 * Answers each name from the native web view's geometry; an unknown name gives 1.
	 */
	public final float getJsWindowValue(String name) {
		float z = 1.0f; // always return a number
		if ("window.innerWidth".equals(name)) {
			return (float) this.webView.getWidth();
		} else if ("window.innerHeight".equals(name)) {
			return (float) this.webView.getHeight();
		} else if ("window.pageXOffset".equals(name)) {
			return (float) (this.webView.getScrollX());
		} else if ("window.pageYOffset".equals(name)) {
			return (float) (this.webView.getScrollY());
		} else if ("window.screenX".equals(name)) {
			return (float) this.webView.getLeft();
		} else if ("window.screenY".equals(name)) {
			return (float) this.webView.getTop();
		}
		return z;
	}

    @Override
    public void draw(Canvas canvas) {
        // Save and restore bracket the concat, so the matrix applies only to this layout's drawing
        // and not to views drawn after it.
        canvas.save();
        canvas.concat(this.drawMatrix);
        super.draw(canvas);
        canvas.restore();
    }

	@Override
	public final void onShow() {
	}

	@Override
	public final void onHide() {
	}

	@Override
	public final int getHiddenVisibility() {
		return ViewStackController.GONE;
	}

	public final void redraw() {
		this.invalidate();
	}

	public final void reset() {
		this.setVisibility(ViewStackController.GONE);
		// clearView blanks what is shown, and about:blank keeps checkPageLoaded from counting the
		// page; pageLoaded is not changed here.
		this.webView.clearView();					
		this.webView.loadUrl("about:blank");
	}
	

	/**
	 * Keeps the pages that the view opens inside it, and checks, once one has loaded, that it shows.
	 */
	static final class ChannelInfoWebViewClient extends WebViewClient {

		private final TranslatedWebView view;

		ChannelInfoWebViewClient(TranslatedWebView view) {
			this.view = view;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Returning false lets the web view load each link itself.
			return false;
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			// The finished page is counted only once it has content height.
			view.checkPageLoaded();
		}
	}

	/**
	 * Leaves every touch to the web view.
	 */
	static final class MainOnTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	}
}
