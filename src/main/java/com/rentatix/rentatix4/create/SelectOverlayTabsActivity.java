/*
 * Hosts the overlay picker: a library tab and a device tab, a preview fragment laid over them, and
 * the chain of activities started for results. A photo taken with the camera is sent to
 * AddOverlayActivity using a file location this activity created and kept across recreation. Video
 * and library picks reuse the returned intent, retargeted to AddOverlayActivity. A successful
 * ADD_OVERLAY refreshes the device tab and starts positioning of the returned overlay. A
 * successful positioning (code 102) finishes this activity with RESULT_OK. The image bytes and
 * crop rectangle in this activity's own intent are passed on to positioning.
 */
package com.rentatix.rentatix4.create;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.FirstTimeWalkthroughHelper;
import com.rentatix.rentatix4.util.FragmentBackPressedListener;
import com.rentatix.aurasmasdk.Overlay;

import java.io.File;
import java.util.UUID;

public class SelectOverlayTabsActivity extends FragmentActivity implements FragmentBackPressedListener {

	// request codes identifying the source of an overlay and the add routine

	public static final int SELECT_PHOTO_CAMERA = 2;
	public static final int SELECT_VIDEO_CAMERA = 3;
	public static final int SELECT_PHOTO_LIBRARY = 4;
	public static final int SELECT_VIDEO_LIBRARY = 5;
	public static final int ADD_OVERLAY = 6;

	/**
	 * first is a file path and second is its Uri. The path is null when a FileProvider Uri is
	 * used. The pair is saved in onSaveInstanceState so it is still known if the activity is
	 * recreated while the camera is in front.
	 */
	private Pair<String, Uri> overlayFileLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A finishing activity skips all setup, including restoring state.
		if (!isFinishing()) {
			if (savedInstanceState != null && savedInstanceState.containsKey("overlayDataLocation")) {
				// Restored only when the Uri key exists. The path may come back null, matching the
				// FileProvider case.
				overlayFileLocation = Pair.create(savedInstanceState.getString("overlayPath"), (Uri)savedInstanceState.getParcelable("overlayDataLocation"));
			}
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.rentatix_select_overlay_tab_activity);
			
	
			FragmentTabHost tabHost = (FragmentTabHost) findViewById(R.id.tabhost);
			tabHost.setup(this, getSupportFragmentManager(), R.id.tabcontent);

			LayoutInflater inflater = LayoutInflater.from(this);
			TextView libraryTitleView = (TextView) inflater.inflate(
					R.layout.rentatix_tab_indicator, null, false);
			libraryTitleView.setText(R.string.rentatix_overlay_rentatix_library);
			TextView deviceTitleView = (TextView) inflater.inflate(
					R.layout.rentatix_tab_indicator, null, false);
			deviceTitleView.setText(R.string.rentatix_overlay_device);

			// FragmentTabHost uses the tab tag as the fragment tag, so the device tab's localized
			// title is also the tag that turnOffEditMode and onActivityResult search for.
			tabHost.addTab(
					tabHost.newTabSpec(getString(R.string.rentatix_overlay_rentatix_library)).setIndicator(
							libraryTitleView), RentatixLibraryOverlaysTab.class,
					null);
			tabHost.addTab(tabHost.newTabSpec(getString(R.string.rentatix_overlay_device)).setIndicator(
					deviceTitleView), DeviceOverlaysTab.class, null);


			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					// Only switching to the device tab clears its edit mode. Switching to the
					// library tab does nothing here.
					if (getString(R.string.rentatix_overlay_device).equals(tabId)) {
						turnOffEditMode();
					}
				}
			});

			setupFTWT();
		}
	}

	/**
	 * Same pattern as the positioning screen: OK hides the walkthrough for now, and skip also
	 * records it as done.
	 */
	private void setupFTWT() {
		final View ftwt = findViewById(R.id.rentatix_ftwt_chooseoverlay);
		if (!FirstTimeWalkthroughHelper.isFTWTDone(this)) {
			ftwt.setVisibility(View.VISIBLE);

			Button skipButton = (Button) findViewById(R.id.rentatix_ftwt_skip);
			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ftwt.setVisibility(View.GONE);
					FirstTimeWalkthroughHelper.markFTWT(SelectOverlayTabsActivity.this);
				}
			});

			Button okButton = (Button) findViewById(R.id.rentatix_ftwt_chooseoverlay_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ftwt.setVisibility(View.GONE);
				}
			});
		} else {
			ftwt.setVisibility(View.GONE);
		}
	}

	private void turnOffEditMode() {
		FragmentManager fragmentManager;
		Fragment fragment;
		fragmentManager = getSupportFragmentManager();
		// Null when the device tab has not been created yet. The cast assumes that tag always
		// belongs to a DeviceOverlaysTab.
		fragment = fragmentManager.findFragmentByTag(getString(R.string.rentatix_overlay_device));
		if (fragment != null) {
			((DeviceOverlaysTab) fragment).setEditMode(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (overlayFileLocation != null) {
			outState.putString("overlayPath", overlayFileLocation.first);
			outState.putParcelable("overlayDataLocation", overlayFileLocation.second);
		}
	}

	/**
	 * Clears device edit mode first, then wraps the overlay in a Bundle, which
	 * PositionOverlayActivity unwraps with an explicit class loader.
	 */
	void startPositionAuraActivity(Overlay overlay) {
		turnOffEditMode();
		Intent positionIntent = new Intent(this, PositionOverlayActivity.class);
		Bundle overlayBundle = new Bundle();
		overlayBundle.putParcelable("overlay", overlay);
		positionIntent.putExtra("overlay", overlayBundle);
		positionIntent.putExtra("fullImageBytes", getIntent().getByteArrayExtra("fullImageBytes"));
		// The cast picks the Parcelable overload of putExtra. Both extras must be in this
		// activity's intent, because PositionOverlayActivity reads them without checking.
		positionIntent.putExtra("cropRect", (Parcelable) getIntent().getParcelableExtra("cropRect"));
		startActivityForResult(positionIntent, 102);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		// Without a super call, results meant for fragments' own requests are not passed to them
		// from here.
		if (requestCode == 102 && resultCode == RESULT_OK) {
			// if we get sent back from PositionOverlayActivity, finish as well
			setResult(RESULT_OK);
			finish();
		}
		else if (requestCode == ADD_OVERLAY  && resultCode == RESULT_OK) {
			// refresh the device overlays and position the newly added overlay
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag(getString(R.string.rentatix_overlay_device));
			if (fragment != null){
				((DeviceOverlaysTab) fragment).refreshContent(true);
				// The returned overlay is positioned only when the device tab exists. Otherwise
				// the result is dropped after the refresh is skipped.
				if (returnIntent != null && returnIntent.hasExtra("ReturnedOverlay")){
					startPositionAuraActivity((Overlay) returnIntent.getParcelableExtra("ReturnedOverlay"));
				}
			}
		}
		else if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case SELECT_PHOTO_CAMERA:
					Intent addOverlayIntent = new Intent();
					// A camera photo is located through the stored pair, not through returnIntent.
					// This needs getOverlayFileUriPair to have run before the camera was launched.
					final Pair<String, Uri> overlayFileUri = overlayFileLocation;
					addOverlayIntent.putExtra("overlayPath", overlayFileUri.first);
					addOverlayIntent.putExtra("overlayDataLocation", overlayFileUri.second);
					addInfoToIntent(requestCode, addOverlayIntent);
					startActivityForResult(addOverlayIntent, ADD_OVERLAY);
					break;

				case SELECT_VIDEO_CAMERA:
				case SELECT_PHOTO_LIBRARY:
				case SELECT_VIDEO_LIBRARY:
					// The picker's returned intent is reused: addInfoToIntent points it at
					// AddOverlayActivity and adds the request code as "addType".
					addInfoToIntent(requestCode, returnIntent);
					startActivityForResult(returnIntent, ADD_OVERLAY);
					break;
				default:
					// Any other successful request passes its data back to this activity's caller
					// and closes the picker.
					setResult(RESULT_OK, returnIntent);
					finish();
			}
		}
	}

	private void addInfoToIntent(int requestCode, Intent intent){
		intent.setComponent(new ComponentName(this,AddOverlayActivity.class));
		intent.putExtra("addType", requestCode);
	}

	/**
	 * Created once and then returned unchanged. Above API 23 it holds a FileProvider content Uri
	 * and a null path; on 23 and below it holds the file path and a file Uri. The file is a random
	 * UUID name plus ".jpg" in the external cache directory.
	 */
	Pair<String, Uri> getOverlayFileUriPair(){
		if (overlayFileLocation == null) {
			File photo = new File(getExternalCacheDir(), UUID.randomUUID().toString() + ".jpg");
			if (Build.VERSION.SDK_INT > 23) {
				Uri uri = FileProvider.getUriForFile(
						this,
						"com.rentatix.rentatix.file.provider",
						photo);
				overlayFileLocation =   Pair.create(null, uri);
			} else {
				overlayFileLocation =  Pair.create(photo.getPath(),Uri.fromFile(photo));
			}
		}
		return overlayFileLocation;
	}

	public void backFromSelectOverlay(View view) {
		onBackPressed();
	}

	// OVERLAY PREVIEW FRAGMENT

	// This method shows the Preview Fragment for an overlay from either the cloud library or the users device.
	public void showOverlayPreview(Overlay overlay){

		// hide the soft keyboard if a view has focus
		View view = getCurrentFocus();
		if ( view != null )
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		OverlayPreview overlayPreviewFragment = new OverlayPreview();
		overlayPreviewFragment.setFragmentBackPressedListener(this);
		Bundle bundle = new Bundle();
		bundle.putParcelable(OverlayPreview.OVERLAY_OBJECT_KEY,  overlay);
		overlayPreviewFragment.setArguments(bundle);
		// Added over the tab host and put on the back stack under the same name, so Back or the
		// close area pops just the preview.
		getSupportFragmentManager().beginTransaction().add(R.id.tabhost, overlayPreviewFragment, OverlayPreview.OVERLAY_PREVIEW_NAME).addToBackStack(OverlayPreview.OVERLAY_PREVIEW_NAME).commit();

		// The title is restored in fragmentBecameLive when the preview stops.
		setTitleVisibility(View.GONE);
	}

	@Override
	public void fragmentBecameLive() {
		setTitleVisibility(View.VISIBLE);
	}

	private void setTitleVisibility(final int visibility) {
		final View titleView = findViewById(R.id.rentatix_take_pic_menu_layout);
		// Layouts without this view skip the change.
		if (null == titleView) return;

		// Posted to the UI thread so callers on other threads can use this. On the UI thread it
		// runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleView.setVisibility(visibility);
			}
		});
	}
}
