/*
 * Lays out the trigger capture screen around the camera preview. Once inflated, it finds the crop
 * view, aspect frame, preview and assessment slider; it resizes the crop view on every layout pass
 * and exposes the camera as an ArTracker. As a TrackerAssessmentListener, it receives assessments
 * while the capture activity has it registered. It stores the latest status for the capture check
 * and moves the read-only slider to match.
 */
package com.rentatix.rentatix2.addaura;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.rentatix.aurasmasdk.util.Size;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.Logger;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.interfaces.TrackerAssessmentListener;
import com.rentatix.rentatix.interfaces.TrainingAssessmentStatus;
import com.rentatix.rentatix.trackingar.ArTracker;
import com.rentatix.rentatix.trackingar.CameraPreview;
import com.rentatix.rentatix.ui.AspectFrameLayout;
import com.rentatix.rentatix4.views.A2CropView;

public class TakeTriggerView extends FrameLayout implements TrackerAssessmentListener {

    private A2CropView mCropView;
    private AspectFrameLayout aspectFrame;

    private CameraPreview cameraPreview;

    private SeekBar assessSlider;
    /**
     * Latest status from the tracker; it is null until the first assessment arrives.
     */
    private TrainingAssessmentStatus assessmentStatus;

    static {
        new Logger("TakeTriggerView");
    }


    public TakeTriggerView(final Context context, final AttributeSet attrs) {
	    super(context, attrs);
    }

    public TakeTriggerView(final Context context, final AttributeSet attrs, final int defStyle) {
	    super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
	    mCropView = (A2CropView) findViewById(R.id.rentatix_crop_view);
	    aspectFrame = (AspectFrameLayout) findViewById(R.id.rentatix_takeTrigAspectFrame);
	    cameraPreview = (CameraPreview) findViewById(R.id.rentatix_cameraPreview);
	    findViewById(R.id.rentatix_take_picture_button);

	    findViewById(R.id.rentatix_locationOrNotToggle);

	    assessSlider = (SeekBar) this.findViewById(R.id.rentatix_assess_slider);
	    assessSlider.setOnTouchListener(new SeekBarTouchListener());

    }

    public final SeekBar getAssessSlider(){
        return assessSlider;
    }

    @Override
    public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
	    super.onLayout(changed, l, t, r, b);

        // The crop view is resized to the aspect frame on every layout pass, so its image size
        // follows the frame (the main version's crop view takes it as a camera size, width and
        // height turned).
        final int[] frameSize = aspectFrame.getFrameSize();
        // Both offsets are zero, since a new int[2] holds {0, 0}.
        mCropView.setOffsets(new int[2], new Size(frameSize[1], frameSize[0]));
	}

    public final ArTracker getTracker() throws RentatixNumberedException {
        // Each call goes through openCamera; the capture activity calls this for every preview
        // start and stop and for each flash check.
        return cameraPreview.openCamera();
    }

    @Override
    public final void onAssessmentChanged(TrainingAssessmentStatus status){
        assessmentStatus = status;
        // Red and any unlisted status sit at 2 on the slider, amber at 15, green at 28.
        if (status == TrainingAssessmentStatus.kTrainingRed){
            assessSlider.setProgress(2);
        }
        else if (status == TrainingAssessmentStatus.kTrainingAmber){
            assessSlider.setProgress(15);
        }
        else if (status == TrainingAssessmentStatus.kTrainingGreen){
            assessSlider.setProgress(28);
        }
        else{
            assessSlider.setProgress(2);
        }
    }

    public final boolean hasPassableAssessment(){
        // True for amber, green, any other status and null, so a capture before the first
        // assessment is allowed; only red is refused.
        return assessmentStatus!=TrainingAssessmentStatus.kTrainingRed;
    }

    /**
     * The slider only shows the assessment: it takes no touch.
     */
    static final class SeekBarTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            return true;
        }
    }
}
