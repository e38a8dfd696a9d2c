/*
 * Lets the user place an overlay over a cropped image and then moves on to naming. onResume reads
 * the overlay (wrapped in a Bundle), the full image bytes and the crop rectangle from the intent.
 * It decodes the image and builds a PositioningController with centred, aspect-fit anchors, then
 * resumes the SDK view with it. It enables the next button and shows move/rotate buttons for
 * models that support rotation. goToNameAura reads the anchors from the controller and starts
 * either NameAuraActivity or, when the intent carries an AuraBeingCreated,
 * AddNameAndSelectChannelActivity, both under request code 102. A RESULT_OK from either finishes
 * this activity with RESULT_OK as well. The controller is destroyed on each pause and rebuilt on
 * each resume.
 */
package com.rentatix.rentatix4.create;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.FirstTimeWalkthroughHelper;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.Anchors;
import com.rentatix.aurasmasdk.AnchorsFitType;
import com.rentatix.aurasmasdk.Overlay;
import com.rentatix.aurasmasdk.OverlayType;
import com.rentatix.aurasmasdk.Point3d;
import com.rentatix.aurasmasdk.PositioningController;
import com.rentatix.aurasmasdk.TransformMode;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;
import com.rentatix.aurasmasdk.util.Size;
import com.rentatix.aurasmasdk.view.RentatixView;
import com.rentatix.aurasmasdk.view.RentatixViewOrientation;
import com.rentatix.rentatix2.addaura.AddNameAndSelectChannelActivity;
import com.rentatix.rentatix2.addaura.AuraBeingCreated;

public class PositionOverlayActivity extends Activity {
    private static final ALog LOG = new ALog("PositionOverlayActivity");

    private RentatixView rentatixView;

    private PositioningController positioningController;
    /**
     * Set from the overlay in onResume and forwarded as "overlayID". It stays null if the overlay
     * could not be read.
     */
    private String overlayId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rentatix_position_overlay_view);

        setupFTWT();

        rentatixView = (RentatixView) findViewById(R.id.rentatix_positionoverlay_rentatix_view);
        rentatixView.onCreate();
    }

    /**
     * Tapping the walkthrough overlay hides it only for this screen. Only the skip button records
     * it as done, so it stays hidden from then on.
     */
    private void setupFTWT() {
        final View ftwt = findViewById(R.id.rentatix_ftwt_positionoverlay);
        if (!FirstTimeWalkthroughHelper.isFTWTDone(this)) {
            ftwt.setVisibility(View.VISIBLE);
            ftwt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ftwt.setVisibility(View.GONE);
                }
            });

            Button skipButton = (Button) findViewById(R.id.rentatix_ftwt_skip);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ftwt.setVisibility(View.GONE);
                    FirstTimeWalkthroughHelper.markFTWT(PositionOverlayActivity.this);
                }
            });
        } else {
            ftwt.setVisibility(View.GONE);
        }
    }

    public void goBack(View button) {
        onBackPressed();
    }

    public void goToNameAura(View button) {
        button.setEnabled(false);
        Intent nameAuraIntent = new Intent(this, NameAuraActivity.class);
        nameAuraIntent.putExtra("overlayID", overlayId);
        nameAuraIntent.putExtra("fullImageBytes", getIntent().getByteArrayExtra("fullImageBytes"));
        // The explicit <Rect> type argument makes getParcelableExtra return a Parcelable, so
        // putExtra takes its Parcelable overload.
        nameAuraIntent.putExtra("cropRect", getIntent().<Rect>getParcelableExtra("cropRect"));
        // This needs onResume to have built positioningController. That only happens when the
        // overlay was present and no RentatixException was thrown.
        Anchors anchors = positioningController.getPosition();

        nameAuraIntent.putExtra("anchors", anchors);
        // The older version's create screens hand on their aura: its own name and channel step takes it.
        AuraBeingCreated aura = getIntent().getParcelableExtra("auraBeingCreated");
        if (aura != null) {
            // Reads points 0 to 2, so the anchors must hold at least three points. They are
            // flattened as x, y, z in order: points (1,2,3), (4,5,6) and (7,8,9) give
            // {1,2,3,4,5,6,7,8,9}.
            Point3d[] points = anchors.getPoints();
            aura.setPosition(new double[] {points[0].x, points[0].y, points[0].z, points[1].x, points[1].y, points[1].z,
                    points[2].x, points[2].y, points[2].z});
            // This replaces the intent built above, so in this branch only "auraBeingCreated" is
            // sent and the overlayID, image, crop and anchors extras are dropped.
            nameAuraIntent = new Intent(this, AddNameAndSelectChannelActivity.class).putExtra("auraBeingCreated", aura);
        }

        // 102 is the code onActivityResult checks, and the same code SelectOverlayTabsActivity
        // uses to start this activity.
        startActivityForResult(nameAuraIntent, 102);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out, leaves this screen open for further
        // positioning.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // initialise positioning controller

        try {
            // The overlay arrives inside its own Bundle, as startPositionAuraActivity packs it.
            // The class loader must be set so the Bundle can recreate the SDK's Overlay class. The
            // intent must carry this bundle, since only RentatixException is caught below.
            Bundle overlayBundle = getIntent().getBundleExtra("overlay");
            overlayBundle.setClassLoader(Overlay.class.getClassLoader());
            Overlay overlay = overlayBundle.getParcelable("overlay");
            if (overlay == null) {
                // With no overlay, only the dialog is shown: no controller is built and the next
                // button is not enabled here.
                ErrorDialog.showErrorDialog(this, R.string.rentatix_error_dialog, null);
            } else {
                overlayId = overlay.getId();

                byte[] fullImageBytes = getIntent().getByteArrayExtra("fullImageBytes");
                Rect cropRect = getIntent().getParcelableExtra("cropRect");

                // The intent must carry "fullImageBytes", because its length is read directly.
                // Bytes that cannot be decoded give a null bitmap.
                Bitmap fullBitmap = BitmapFactory.decodeByteArray(fullImageBytes, 0, fullImageBytes.length);

                // The anchors are centred using the crop rectangle's width and height and the
                // overlay's own width and height, with an ASPECT_FIT fit. A fixed 640 by 480 Size
                // is also passed in.
                positioningController = new PositioningController(this, RentatixContextHolder.getRentatixContext(this), RentatixViewOrientation.PORTRAIT,
                        Anchors.createAnchorsCentred(cropRect.width(), cropRect.height(), overlay.getWidth(), overlay.getHeight(), AnchorsFitType.ASPECT_FIT), overlay, fullBitmap, cropRect, new Size(640, 480));

                rentatixView.onResume(positioningController);
                findViewById(R.id.rentatix_positionoverlay_next).setEnabled(true);

                // Rotation is offered only when both conditions hold. An image or video overlay,
                // or a model whose controller lacks Rotate, gets the buttons hidden.
                if (overlay.getType() == OverlayType.Model && positioningController.isModeAvailable(TransformMode.Rotate)) {
                    setupMoveRotate(true);
                } else {
                    setupMoveRotate(false);
                }
            }
        } catch (RentatixException e) {
            LOG.error("Failed to get service: ", e);
            // Clearing the field makes onPause skip destroy. Disabling next stops goToNameAura
            // from calling getPosition on a missing controller.
            positioningController = null;
            findViewById(R.id.rentatix_positionoverlay_next).setEnabled(false);
            ErrorDialog.showErrorDialog(this, R.string.rentatix_error_dialog, null);
        }
    }

    /**
     * Marks the active mode by giving its button the white border drawable and clearing the other
     * button's background.
     */
    private void toggleMoveRotateButton(boolean isMove) {
        Button moveButton = (Button)findViewById(R.id.rentatix_positionoverlay_move_button);
        Button rotateButton = (Button)findViewById(R.id.rentatix_positionoverlay_rotate_button);

        if (isMove) {
            moveButton.setBackground(getResources().getDrawable(R.drawable.rentatix_white_border));
            rotateButton.setBackground(null);
        }
        else {
            rotateButton.setBackground(getResources().getDrawable(R.drawable.rentatix_white_border));
            moveButton.setBackground(null);
        }
    }
    private void setupMoveRotate(boolean enable) {
        // Displays or hides the move/rotate buttons
        Button moveButton = (Button)findViewById(R.id.rentatix_positionoverlay_move_button);
        Button rotateButton = (Button)findViewById(R.id.rentatix_positionoverlay_rotate_button);

        if (!enable) {
            moveButton.setVisibility(View.GONE);
            rotateButton.setVisibility(View.GONE);
        }
        else {
            Drawable imgMove = getResources().getDrawable(R.drawable.rentatix_button_move);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set here at a
            // third of the intrinsic size, truncated. A 96 by 96 icon becomes 31 by 31 (96 × 0.33
            // = 31.68).
            imgMove.setBounds( 0, 0, (int)(imgMove.getIntrinsicWidth()*0.33), (int)(imgMove.getIntrinsicHeight()*0.33));
            moveButton.setCompoundDrawables(imgMove, null, null, null);
            moveButton.setOnClickListener( new View.OnClickListener () {
                public void onClick(View view) {
                    toggleMoveRotateButton(true);
                    positioningController.setTransformMode(TransformMode.TranslateAndScale);
                }
            });

            Drawable imgRotate = getResources().getDrawable(R.drawable.rentatix_button_rotate);
            imgRotate.setBounds( 0, 0, (int)(imgRotate.getIntrinsicWidth()*0.33), (int)(imgRotate.getIntrinsicHeight()*0.33));
            rotateButton.setCompoundDrawables(imgRotate, null, null, null);
            rotateButton.setOnClickListener( new View.OnClickListener () {
                public void onClick(View view) {
                    toggleMoveRotateButton(false);
                    positioningController.setTransformMode(TransformMode.Rotate);
                }
            });

            // Move starts highlighted. Only the highlight is set here; setTransformMode is not
            // called until a button is tapped.
            toggleMoveRotateButton(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (null != rentatixView) {
            rentatixView.onPause();
        }

        if (positioningController != null) {
            // The field keeps the destroyed controller until the next onResume replaces it or the
            // catch block clears it.
            positioningController.destroy();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (null != rentatixView) {
            rentatixView.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (rentatixView != null) {
            rentatixView.onDestroy();
        }
    }
}
