/*
 * Combines a camera preview, image and audio payload readers and a network resolver into one
 * vertical LinearLayout. The constructor reads XML attributes and builds a FrameLayout that stacks
 * the preview surface, the aiming view, an optional region view and an optional RelativeLayout
 * holding the visualizer and help text; the camera helper passes preview frames to the video
 * reader. initialize() must run before start(): it creates the readers, whose onRead callbacks
 * pass results to the app listener and, when the listener agrees, through resolvePayload() to the
 * resolver, whose callbacks report back to the listener and stop the spinner. mDetectionEnabled is
 * shared by every capture callback and result handler, and a main-looper Handler applies
 * visibility changes and cycles the help prompts with fades. uninitialize() releases the readers
 * and clears the listener, so initialize() can be called again.
 */
package com.talbemex.dis;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbemex.dis.interfaces.DISBaseListener;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISExtendedListener;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dis.interfaces.DISNotify;
import com.talbemex.dis.interfaces.DISReticleOffset;
import com.talbemex.dis.utils.DISErrorHandler;
import com.talbemex.dis.utils.KBWatcher;
import com.talbemex.dis.views.DISReticuleDrawable;
import com.talbemex.dis.views.DISSpinnerView;
import com.talbemex.dis.views.ListeningIcon;
import com.talbemex.dis.views.RegionView;
import com.talbemex.dms.R;
import com.talbemex.dms.content.ApiResponse;
import com.talbemex.dms.content.ContentItem;
import com.talbemex.dms.imported.resolver.PayloadResolver;
import com.talbemex.dms.helpers.audiohelper.AudioHelper;
import com.talbemex.dms.helpers.audiohelper.VisualizationView;
import com.talbemex.dms.helpers.camerahelper.CameraHelper;
import com.talbemex.dms.helpers.camerahelper.CameraHelperAdaptive;
import com.talbemex.dms.helpers.camerahelper.CameraNotify;
import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.audio.AudioCaptureReader;
import com.talbemex.dms.readers.image.CaptureFormat;
import com.talbemex.dms.readers.image.VideoCaptureReader;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DMSDetectorView shows the camera preview and reads and resolves image and audio
 * payloads, with optional help text prompts, audio visualizer, aiming view, detection
 * region and resolve spinner.
 *
 * Call initialize() with a {@link DISBaseListener} to receive read and resolve results,
 * start() and stop() to control capture and resolving, and uninitialize() to release
 * the readers and the resolver.
 */

public class DMSDetectorView extends LinearLayout implements View.OnTouchListener
{
    /**
     * Log tag for the exception caught in the constructor and for the listener type check in
     * initialize().
     */
    private static final String TAG = "DMSDetectorView";


    // Bitmask symbology definitions that an apps can use to configure DMSDetectorView

    /// Local image symbologies
    public static final int All_Local_Image_Symbologies = 0x190ff1;
    /// Local image and audio symbologies
    public static final int All_Local_Symbologies = 0x1190ff1;

    /// All image symbologies
    public static final int All_Image_Symbologies = All_Local_Image_Symbologies;
    /// All audio symbologies
    public static final int All_Audio_Symbologies = 0x1000000;
    /// All symbologies
    public static final int All_Symbologies =  All_Local_Symbologies;

    /// Minimum vertical offset of the aiming view from center
    private static final int Min_Reticle_Offset = -25;
    /// Maximum vertical offset of the aiming view from center
    private static final int Max_Reticle_Offset = 25;

    /// Visualizer location indexes below this one are at the top of the view
    private static final int Position_Top = 2;
    /// Added to a top visualizer location index to position it below the help view
    private static final int Position_Offset_Below_Help = 4;

    /**
     * Window in which PayloadEntry.isNewPayload treats a repeated image payload as old. For
     * example, the same image payload read 2000 ms after its last resolve is skipped, while at
     * 3000 ms or later it is resolved again. Audio payloads do not use this window.
     */
    private static final long PAYLOAD_TIMEOUT = 3000; // 3 seconds
    /**
     * How long a help prompt stays fully visible: start() and each finished fade-in queue the next
     * fade-out this many milliseconds later.
     */
    private static final long PROMPT_DELAY = 6000; // 6 seconds
    /**
     * Length of each fade-out and fade-in animation, so a prompt change takes 250 + 250 = 500 ms
     * of animation between the 6000 ms holds.
     */
    private static final long PROMPT_FADE = 250; // .25 seconds


    /**
     * Message codes handled by UIHandler. This one applies the mCrosshairVisible and
     * mSpinnerVisible flags to the actual views on the main thread.
     */
    private static final int HANDLE_UPDATE_UI = 1;
    /**
     * The fade-in advances mCurrentPrompt, sets the next text and, when its animation ends, queues
     * a fade-out PROMPT_DELAY later.
     */
    private static final int HANDLE_CYCLE_FADEIN = 101;
    /**
     * The fade-out queues a fade-in when its animation ends, so the two codes form a loop that
     * only removeMessages in start(), stop() or setHelpPromptText interrupts.
     */
    private static final int HANDLE_CYCLE_FADEOUT = 102;

    /**
     * Indexed by VisualizerType.ordinal(): None is 0, Microphone 1 and Waveform 2. The 0 entry is
     * never inflated because the constructor inflates only when the type is not None. Reordering
     * the enum means reordering this array.
     */
    private static final int[] VisualizerLayout = {0,
            R.layout.visualizer_mic,
            R.layout.visualizer_waveform};


    /**
     * RelativeLayout rules for each visualizer location index. Indexes 0 to 3 pin the visualizer
     * to a corner. Indexes 4 and 5 carry only a side rule, because their vertical place comes from
     * a BELOW rule against the help text; they are reached when a top index 0 or 1 is shifted by
     * Position_Offset_Below_Help. The first rule of an entry also decides the onTop flag used to
     * place the help text.
     */
    @SuppressLint("RtlHardcoded")
    private static final int[][] VisualizerLocation = {{ RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT },
            { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT },
            { RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT },
            { RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT },
            { RelativeLayout.ALIGN_PARENT_LEFT },
            { RelativeLayout.ALIGN_PARENT_RIGHT }};



    /**
     * Default help prompts, cycled in this order until setHelpPromptText assigns a new list to
     * mTextPrompts. This list is replaced, never modified.
     */
    private static final List<Integer> mPromptsFlash = Arrays.asList(R.string.prompt_distance, R.string.prompt_light, R.string.prompt_focus);




    /**
     ==================================================================================================
     Public enums   Used for supporting properties, parameters, etc on DMSDetectorView


     ==================================================================================================
     */
    public enum DISError
    {
        /**
         * Error kinds passed to DISErrorHandler.raiseError. This class raises NoCamera,
         * Unexpected_Camera_Error, Reader_Error and Already_Initialized directly. The credential,
         * service and network kinds come from translateResolverErrorToDISError.
         */
        NoCamera,
        Unexpected_Camera_Error,
        Default_Credentials,
        Invalid_Credentials,
        Resolver_Service_Not_Available,
        Network_Error,
        Reader_Error,
        Capture_Error,
        Already_Initialized,
    }



    /**
     ==================================================================================================
     Private enums   Used for local logic

     ==================================================================================================
     */
    private enum VisualizerType
    {
        /**
         * Order matters: the ordinal indexes VisualizerLayout, and the constructor maps the XML
         * visualizerType values 1 and 2 onto Microphone and Waveform.
         */
        None,
        Microphone,
        Waveform
    }



    /**
     ==================================================================================================
     Class variables

     ==================================================================================================
     */
    private UIHandler mHandler = new UIHandler(this);

    /**
     * Created only outside edit mode, so it is null in the layout editor. Its onPreviewFrame
     * override is the only path by which camera frames reach mVideoReader.
     */
    private CameraHelper mCameraHelper = null;
    /**
     * Created outside edit mode with the surface view, and stopped by uninitialize().
     */
    private KBWatcher mWatcher;
    /**
     * Created in initialize() only when audio bits remain and audio permission is granted. start()
     * and stop() drive it, and uninitialize() releases it and sets it to null.
     */
    private AudioHelper mAudioHelper = null;

    /**
     * The readers exist only after initialize() finds matching symbology bits. The capture
     * callbacks test for null before feeding them, so frames or samples that arrive before
     * initialize() or after uninitialize() are dropped.
     */
    private AudioCaptureReader mAudioReader = null;
    private VideoCaptureReader mVideoReader = null;
    /**
     * Replaced as a whole by initializeResolver(). While it is null, resolvePayload() ignores
     * every request.
     */
    private PayloadResolver mResolver = null;
    private CameraSurfaceView mSurfaceView = null;
    private Context mContext = null;

    /**
     * Parent of every overlay. Views added later by setSpinner, setAimingView and showDetectRegion
     * are brought to the front so they draw over the preview.
     */
    private FrameLayout mFrameLayout = null;
    /**
     * Must be a DISListener or a DISExtendedListener. Each callback path picks the matching method
     * with instanceof, and null means results are ignored.
     */
    private DISBaseListener mAppListener = null;
    /**
     * Receives camera-available events forwarded by the camera helper listener. It is read when
     * each event fires, so it may be set at any time or stay null.
     */
    private DISNotify       mAppNotify   = null;

    private DISSpinnerView  mSpinner = null;
    /**
     * mSpinnerVisible and mCrosshairVisible are only requests. HANDLE_UPDATE_UI turns them into
     * view visibility and hides the crosshair whenever the spinner flag is set.
     */
    private boolean         mSpinnerVisible = false;
    private View            mCrosshairView = null;
    /**
     * The crosshair is actually shown only when this is true and mSpinnerVisible is false.
     */
    private boolean         mCrosshairVisible = true;
    /**
     * Animated icon built only for the Microphone visualizer. start() animates it when audio
     * capture starts.
     */
    private ListeningIcon   mMicrophone = null;
    /**
     * Clamped to the range -25 to 25 in the constructor. When nonzero, it is passed to the aiming
     * view, if that view supports offsets, and to the spinner in setSpinner.
     */
    private int             mAimingViewOffset = 0;
    private boolean         mShowDetectRegion = false;
    private RegionView      mRegionView = null;
    /**
     * onTouch reads this before triggering a center focus.
     */
    private boolean         mAllowTapFocus = true;

    /**
     * Help prompt TextView, built only when mShowCameraPrompts is true at construction. Turning
     * prompts on later does not create it.
     */
    private TextView        mCameraText = null;
    private boolean         mShowCameraPrompts = false;


    /**
     * When true, initialize() clears every audio bit, so no audio helper or audio reader is
     * created. setImageOnly therefore has an effect only before initialize().
     */
    private boolean         mImageOnly = false;
    private VisualizerType  mVisualizerType = VisualizerType.None;

    /**
     * Read on the camera and audio callback paths and in both result handlers. While it is false,
     * frames and samples are not passed to the readers and results are ignored, but capture, the
     * visualizers and the resolver keep running.
     */
    private boolean         mDetectionEnabled = true;

    /**
     * mResolverUseLabs and mResolverURL feed every new PayloadResolver. Changing either after
     * initialize() rebuilds the resolver, while the username and password are stored only by
     * initialize().
     */
    private boolean         mResolverUseLabs = false;
    private String          mResolverURL;
    private String          mResolverUsername;
    private String          mResolverPassword;


    /**
     * Makes a second initialize() fail until uninitialize() clears it. setImageDetectionRegion
     * also rejects calls while it is false.
     */
    private boolean         mSdkInitialized = false;


    /**
     * mCurrentPrompt indexes mTextPrompts. It may briefly hold size() as a marker, so the next
     * fade-in wraps it to 0.
     */
    private List<Integer> mTextPrompts = mPromptsFlash;
    private int           mCurrentPrompt = 0;


    /**
     * The last payload sent to the resolver for each medium, used by resolvePayload() to suppress
     * repeats. clearReadCache() sets both to null, so the next read of any payload resolves again.
     */
    private PayloadEntry  mLastImagePayload;
    private PayloadEntry  mLastAudioPayload;




    //---------------------------------------------------------------------------------------------------------------------
    //  constructor
    @RequiresPermission(Manifest.permission.CAMERA)
    public DMSDetectorView(@NonNull Context context, AttributeSet attrs)
    {
        super(context, attrs);

        //-- INIT POINTERS  ---------------------------------
        mContext = context;

        //-- INIT ERROR HANDLER ---------------------------------
        DISErrorHandler.create(mContext);

        //-- GRAB ATTRIBUTES ---------------------------------
        TypedArray attributes = mContext.getTheme().obtainStyledAttributes(attrs,
                R.styleable.DMSDetectorView, 0, 0);

        // Values parsed from XML and used only while the layout is built.
        int     visualizerLocationIndex;
        boolean visualizerBelowHelp;
        int     aimingViewResource;

        try
        {
            // Each attribute falls back to the default shown when it is missing from the XML.
            // Tap-to-focus defaults to enabled and every other flag to disabled.
            mImageOnly                                   = attributes.getBoolean     ( R.styleable.DMSDetectorView_imageOnly, false );
            visualizerLocationIndex                      = attributes.getInteger     ( R.styleable.DMSDetectorView_visualizerLocation, 0 );
            visualizerBelowHelp                          = attributes.getBoolean     ( R.styleable.DMSDetectorView_visualizerBelowHelp, false );
            mShowCameraPrompts                           = attributes.getBoolean     ( R.styleable.DMSDetectorView_showHelpPrompts, false );
            mResolverUseLabs                             = attributes.getBoolean     ( R.styleable.DMSDetectorView_useLabsResolver, false );
            mAllowTapFocus                               = attributes.getBoolean     ( R.styleable.DMSDetectorView_enableTapToFocus, true );
            mShowDetectRegion                            = attributes.getBoolean     ( R.styleable.DMSDetectorView_showDetectRegion, false);
            aimingViewResource                           = attributes.getResourceId  ( R.styleable.DMSDetectorView_aimingView, 0 );
            mAimingViewOffset                            = attributes.getInteger     ( R.styleable.DMSDetectorView_centerOffsetVertical, 0 );


            // The BELOW rule targets the help TextView, which exists only when prompts are shown,
            // so the flag is dropped when prompts are off.
            if (visualizerBelowHelp && !mShowCameraPrompts)
            {
                visualizerBelowHelp   = false;
            }


            //---- VERIFY & NORMALIZE TOP/BOTTOM VISUALIZER LOCATION ------------------------
            if ((visualizerLocationIndex < Position_Top) && visualizerBelowHelp)
            {
                // For example, index 0 (top left) with visualizerBelowHelp becomes 4, whose rule
                // set holds only ALIGN_PARENT_LEFT and leaves the vertical position to the BELOW
                // rule added later. Bottom indexes 2 and 3 are not shifted.
                visualizerLocationIndex += Position_Offset_Below_Help;
            }

            // Clamp to the allowed range, for example 40 becomes 25 and -30 becomes -25.
            if (mAimingViewOffset > Max_Reticle_Offset)
            {
                mAimingViewOffset = Max_Reticle_Offset;
            }
            else if (mAimingViewOffset < Min_Reticle_Offset)
            {
                mAimingViewOffset = Min_Reticle_Offset;
            }


            //---- SET VISUALIZER TYPE -----------------------------------------
            int     visualizerStyle                      = attributes.getInteger     ( R.styleable.DMSDetectorView_visualizerType, 0 );

            // Any value other than 1 or 2, including the default 0, means no visualizer.
            switch( visualizerStyle )
            {
                case 1:
                    mVisualizerType = VisualizerType.Microphone;
                    break;
                case 2:
                    mVisualizerType = VisualizerType.Waveform;
                    break;
                default:
                    mVisualizerType = VisualizerType.None;
                    break;
            }

        }
        finally
        {
            // Returns the TypedArray for reuse even if reading an attribute throws.
            attributes.recycle();
        }


        //-- CREATE LAYOUT ------------------------------------------------------
        setOrientation(LinearLayout.VERTICAL);

        //---- SETUP CAMERA HELPER ---------------------------------------------
        try
        {
            // Skipped in the layout editor, so no camera helper is created at design time.
            if (!isInEditMode())
            {
                try
                {
                    // The overrides send preview frames to the video reader and ask the reader
                    // Manager singleton for the camera parameters and resolution to use.
                    mCameraHelper = new CameraHelperAdaptive()
                    {
                        // CameraHelper callback when preview image data is available
                        @Override
                        public void onPreviewFrame( byte[] imageData, int width, int height )
                        {
                            try
                            {
                                // Tested on every frame, so creating the reader in initialize() or
                                // toggling detection takes effect on the next frame without
                                // restarting the camera.
                                if (mVideoReader != null && mDetectionEnabled)
                                {
                                    // Read preview image data
                                    mVideoReader.processImageFrame(imageData, width, height);
                                }
                            }
                            catch( ReaderException e )
                            {
                                // A reader failure on one frame is printed and that frame is
                                // dropped; later frames are still processed.
                                e.printStackTrace();
                            }
                        }

                        // CameraHelper callback to configure camera, returning the recommended parameters
                        public Camera.Parameters onConfigureCamera(int nCameraID, Camera.Parameters parameters)
                        {
                            // The parameters passed in are handed to the Manager, and whatever it
                            // returns is what the camera is configured with.
                            return Manager.getInstance().getRecommendedCameraParameters(nCameraID, parameters);
                        }

                        // CameraHelper callback to configure camera (camera 2 API), returning the recommended parameters
                        public String onConfigureCamera2(int nCameraID, String sParameters)
                        {
                            return Manager.getInstance().getRecommendedCamera2Parameters(nCameraID, sParameters);
                        }

                        // CameraHelper callback to configure camera resolution, returning the recommended resolution
                        public Point onConfigureResolution(int nCameraID)
                        {
                            return Manager.getInstance().getRecommendedResolution(nCameraID);
                        }

                        // CameraHelper callback when an error is encountered with the camera
                        public void onError(CameraError errorCode)
                        {
                            // Every camera error code is reported as the same
                            // Unexpected_Camera_Error, with a fixed title and text.
                            DISErrorHandler.get().raiseError(DISError.Unexpected_Camera_Error, R.string.error_dis_title_camera_exception_configuration,
                                    R.string.error_dis_text_camera_configuration_exception);
                        }
                    };

                }
                catch (SecurityException e)
                {
                    // Only printed, so mCameraHelper stays null.
                    e.printStackTrace();
                }
            }

            // create all the variables we'll need
            LayoutInflater 	inflater = LayoutInflater.from(context);

            //---- CREATE FRAMELAYOUT FOR SURFACE ON TOP ---------------------------------------------
            boolean onTop = VisualizerLocation[visualizerLocationIndex][0] == RelativeLayout.ALIGN_PARENT_TOP;


            // Height 0 with a weight makes the LinearLayout size this frame from leftover space.
            // As the only child it receives all of that space, whatever the weight value.
            mFrameLayout = new FrameLayout(context, attrs);
            mFrameLayout.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT,
                    0, // here we disable specifying the height, which we will do by using the weight parameter
                    0.4f // this is the weight for the framelayout, indicating the size this layout will have relative to sibling layouts
            ));

            // second, create the surfaceview and add to the layout
            mSurfaceView = new CameraSurfaceView( context, attrs );
            if (null != mSurfaceView)
            {
                mSurfaceView.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
                // Keeps the display awake while the preview surface is shown.
                mSurfaceView.setKeepScreenOn(true);
            }

            // create the default aiming view unless a layout resource is provided
            if (aimingViewResource == 0)
            {
                // Default aiming view, used when no aimingView layout resource is given in XML.
                mCrosshairView = new DISReticuleDrawable(context, attrs);
            }
            else
            {
                // Inflated with the frame as parent so its layout params fit, but not attached;
                // addView below attaches it.
                mCrosshairView = inflater.inflate(aimingViewResource, mFrameLayout, false);
            }

            FrameLayout.LayoutParams visualLayout = new FrameLayout.LayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mCrosshairView.setLayoutParams(visualLayout);
            // A transparent background lets the preview show around the aiming graphic.
            mCrosshairView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            if (mAimingViewOffset != 0)
            {
                // A custom aiming view that does not implement DISReticleOffset ignores the
                // configured offset.
                if (mCrosshairView instanceof DISReticleOffset)
                {
                    ((DISReticleOffset) mCrosshairView).setCenterOffset(mAimingViewOffset);
                }
            }

            // The order of addView sets drawing order: surface at the back, then the aiming view,
            // the region view and the visualizer and help layer on top.
            mFrameLayout.addView(mSurfaceView);
            mFrameLayout.addView(mCrosshairView);


            // Built from XML only when showDetectRegion is set; showDetectRegion() can create it
            // later.
            if (mShowDetectRegion)
            {
                // create a view to display the region detection on
                mRegionView = new RegionView(context, attrs);
                mRegionView.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mFrameLayout.addView(mRegionView);
            }


            //---- CREATE VISUALIZER and HELP PROMPT  ---------------------------------------------
            View layout = null;
            View visual = null;
            RelativeLayout rl = null;
            boolean visualBelowHelp = false;
            // The overlay RelativeLayout is added only when there is a visualizer or help text to
            // hold.
            boolean addRl = true;

            // Visualizer setup
            if ( (mVisualizerType == VisualizerType.None) && !mShowCameraPrompts)
            {
                // skip visualizer and help
                addRl = false;
            }
            else
            {
                // Full-size overlay so the RelativeLayout rules position the visualizer and text
                // relative to the whole frame.
                rl = new RelativeLayout(context, attrs);
                rl.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
            }

            if ((mVisualizerType != VisualizerType.None) && (rl != null ))
            {
                // inflate visualizer layout
                int nVisualizerType = mVisualizerType.ordinal();
                // Inflating with rl as root attaches the layout to rl and returns rl itself, so
                // the findViewById below searches inside rl.
                layout = inflater.inflate(VisualizerLayout[ nVisualizerType ], rl);
                visual = layout.findViewById( R.id.visualizer );

                // position visualizer
                RelativeLayout.LayoutParams rlmic = (RelativeLayout.LayoutParams) visual.getLayoutParams();
                // Adds every rule of the chosen location. For example, index 1 adds
                // ALIGN_PARENT_TOP and ALIGN_PARENT_RIGHT.
                for (int nRule : VisualizerLocation[visualizerLocationIndex])
                {
                    rlmic.addRule(nRule);
                }


                // The BELOW rule names the help TextView id, which is inflated next into the same
                // RelativeLayout.
                if ( visualizerBelowHelp )
                {
                    rlmic.addRule(RelativeLayout.BELOW, R.id.help_textview );
                    // Recorded so the help text does not in turn get placed below the visualizer.
                    visualBelowHelp = true;
                }


                // set new layout params
                visual.setLayoutParams( rlmic );

                // create in-app microphone visualizer
                if (mVisualizerType == VisualizerType.Microphone)
                {
                    // Wraps the inflated visualizer so start() can animate it.
                    mMicrophone = new ListeningIcon(context, layout, attrs, R.id.visualizer);
                }
            }


            if (mShowCameraPrompts)
            {
                // The help text is centered horizontally and pinned to the top unless a top
                // visualizer sits above it.
                RelativeLayout.LayoutParams rltop;

                // create help text
                mCameraText = (TextView)inflater.inflate(R.layout.help_prompts, rl)
                        .findViewById(R.id.help_textview);

                // position the text at the top, or below a visualizer shown at the top
                rltop = (RelativeLayout.LayoutParams) mCameraText.getLayoutParams();
                rltop.addRule( RelativeLayout.CENTER_HORIZONTAL );

                // The text goes below the visualizer only when one was inflated, its first rule is
                // ALIGN_PARENT_TOP and it is not itself below the help text. Otherwise the two
                // BELOW rules would refer to each other, so the text pins to the top instead.
                if ((layout != null) && onTop && !visualBelowHelp)
                {
                    rltop.addRule( RelativeLayout.BELOW, R.id.visualizer );
                }
                else
                {
                    rltop.addRule( RelativeLayout.ALIGN_PARENT_TOP );
                }
                mCameraText.setLayoutParams( rltop );
            }

            // When neither a visualizer nor prompts are wanted, rl was never created and nothing
            // is added.
            if (addRl && (null != rl))
            {
                mFrameLayout.addView(rl);
            }

            // The frame, with all its overlays, is the only child of this LinearLayout.
            addView(mFrameLayout);

            // If they touch the frame, activate autofocus
            mFrameLayout.setOnTouchListener(this);

            // Created outside the layout editor only, together with the surface view.
            if (!isInEditMode())
            {
                // set up the keyboard watcher
                mWatcher = new KBWatcher(mContext, mSurfaceView);
            }

            // Draw a thin black border around the view
            ShapeDrawable black = new ShapeDrawable(new RectShape());
            // A stroke-only rectangle draws a 1 pixel black outline with a clear interior, so the
            // preview is not covered.
            black.getPaint().setColor(Color.BLACK);
            black.getPaint().setStyle(Paint.Style.STROKE);
            black.getPaint().setStrokeWidth(1);
            setBackgroundDrawable(black);

            // Forward camera availability to the app's notify listener
            mCameraHelper.setCameraListener( new CameraNotify() {
                @Override
                public void onCameraAvailable() {
                    // mAppNotify is read only when the event fires, so setNotifyListener may be
                    // called after construction.
                    if (null != mAppNotify)
                    {
                        mAppNotify.onCameraAvailable();
                    }
                }
            } );

            //-- SET DEFAULT VISIBILITY ------------------------------
            mSpinnerVisible = false;
            // The spinner starts hidden and the crosshair shown until a resolve begins.
            mCrosshairVisible = true;

        }
        catch (Exception e)
        {
            // Any failure while building the layout is logged and construction still completes,
            // with the views created so far.
            Log.e(TAG, "DISDropInView constructor", e);
        }
    }



    //-- PUBLIC PROPERTY SETTERS ---------------------------------------------------------------------------------------

    public void setImageOnly(boolean imageOnly)
    {
        mImageOnly = imageOnly;
    }




    /**
     * PUBLIC FUNCTIONS
     */


    @RequiresPermission(allOf = { Manifest.permission.CAMERA, Manifest.permission.ACCESS_WIFI_STATE })
    public boolean initialize ( @Nullable String resolverUsername,
                                @Nullable String resolverPassword,
                                @NonNull  DISBaseListener listener,
                                @Nullable DISErrorListener errorListener,
                                int readerSymbologies,
                                @Nullable ReaderOptions readerOptions)
    {
        // A second call before uninitialize() reports Already_Initialized, if the error handler is
        // initialized, and returns false without touching the existing readers or resolver.
        if (mSdkInitialized)
        {
            DISErrorHandler eh = DISErrorHandler.get();
            if (eh.isInitialized())
            {
                eh.raiseError(DISError.Already_Initialized, R.string.error_dis_title_already_initialized, R.string.error_dis_text_already_initialized);
            }
            return false;
        }

        // Installed first so every error raised later in this method reaches the app.
        DISErrorHandler.get().setErrorListener(errorListener);

        // Stored for initializeResolver(); setResolverURL and setUseLabsResolver reuse these
        // values when they rebuild the resolver.
        mResolverUsername = resolverUsername;
        mResolverPassword = resolverPassword;

        //-- VERIFY CAMERA HARDWARE AVAILABLE --------------------
        if (!CameraHelper.deviceHasCamera())
        {
            //-- NO CAMERA HARDWARE ---------------------------
            if (CameraHelper.haveCameraPermission())
            {
                // NoCamera is raised only when camera permission is held, and initialization
                // continues even then.
                DISErrorHandler.get().raiseError(DISError.NoCamera, R.string.error_dis_title_no_camera, R.string.error_dis_text_no_camera);
            }
        }

        //-- VERIFY LISTENER IS CORRECT --------------------------------
        if ( !( ( listener instanceof DISListener ) || ( listener instanceof DISExtendedListener ) ) )
        {
            // Rejected after the error listener and credentials are stored but before any reader
            // exists, and mSdkInitialized stays false.
            Log.e(TAG, "The Listener parameter must be either a DISListener or a DISExtendedListener");
            return false;
        }

        mAppListener = listener;


        //-- INITIALIZE IMAGE READER -------------------------------------------------
        int imageSymbologies = readerSymbologies & All_Image_Symbologies;
        // The caller's bits are split by mask. For example, All_Symbologies leaves nonzero image
        // and audio parts, while All_Audio_Symbologies alone gives an image part of 0 and so no
        // video reader.
        int audioSymbologies = readerSymbologies & All_Audio_Symbologies;

        if (mImageOnly)
        {
            // Clearing the bits here skips the whole audio block below.
            audioSymbologies = 0;
        }


        // Create video reader if any image symbologies are active
        if ( imageSymbologies != 0 )
        {
            // A creation failure raises Reader_Error with the exception message, and initialize()
            // still goes on to return true.
            try
            {
                mVideoReader = new VideoCaptureReader(imageSymbologies, readerOptions, CaptureFormat.YUV420)
                {
                    // Reader notifications stream back to here
                    @Override
                    public void onRead(List<ReadResult> result)
                    {
                        // Read results from preview frames enter the image path, where detection
                        // and the listener are checked again.
                        handleImageResult(result);
                    }

                    // Error notifications stream back to here
                    @Override
                    public void onError(BaseReader.ReaderError error)
                    {
                        handleReaderError(error, true);
                    }
                };
            }
            catch ( ReaderException e )
            {
                DISErrorHandler.get().raiseError(DISError.Reader_Error, R.string.error_dis_title_reader, e.getMessage() );
            }
        }


        //-- INITIALIZE AUDIO READER ------------------------------------------------
        if ( audioSymbologies != 0 )
        {
            // Without audio permission no helper is made, so the null check below silently skips
            // the audio reader.
            if (AudioHelper.haveAudioPermission())
            {
                // Initialize AudioHelper to gather audio samples, for processing by audioReader (optional)
                mAudioHelper = new AudioHelper()
                {

                    @Override
                    public void onAudioBuffer(ByteBuffer audioData)
                    {
                        // Read audio samples
                        try
                        {
                            // Tested per buffer, like the camera path, so pausing detection keeps
                            // capturing audio and feeding the visualizer without reading.
                            if ( mAudioReader != null && mDetectionEnabled )
                            {
                                mAudioReader.processAudioSamples(audioData);
                            }
                        }
                        catch ( ReaderException e )
                        {
                            e.printStackTrace();
                        }
                    }
                };
            }

            // Create audio reader if any audio symbologies are active, and get audio sample rate/channels from AudioHelper
            if (null != mAudioHelper)
            {
                // The waveform view is looked up by id in this view's tree and attached only if it
                // is found.
                if (mVisualizerType == VisualizerType.Waveform)
                {
                    // Provide audioHelper visualizer, if available
                    VisualizationView vv = (VisualizationView) findViewById(R.id.visualizer);
                    if (vv != null) mAudioHelper.setVisualizer(vv);

                }

                try
                {
                    // The sample rate and channel count come from the helper, so the reader is
                    // configured for the stream the helper captures.
                    mAudioReader = new AudioCaptureReader(audioSymbologies, readerOptions, mAudioHelper.getSampleRate(), mAudioHelper.getNumChannels())
                    {
                        // Reader notifications stream back to here
                        @Override
                        public void onRead(List<ReadResult> result)
                        {
                            handleAudioResult(result);
                        }

                        // Error notifications stream back to here
                        @Override
                        public void onError(BaseReader.ReaderError error)
                        {
                            handleReaderError(error, false);
                        }
                    };
                }
                catch ( ReaderException e )
                {
                    // Same handling as for the video reader: the error is reported and
                    // initialization continues.
                    DISErrorHandler.get().raiseError(DISError.Reader_Error, R.string.error_dis_title_reader, e.getMessage() );
                }
            }
        }


        //-- INITIALIZE RESOLVER ------------------------------

        // Create resolver
        initializeResolver();

        // The resolver is created on every successful call, with whatever credentials were given,
        // but it is not started; start() starts it.
        mSdkInitialized = true;
        return true;
    }



    /**
     * Has an effect only after initialize() has created the audio helper; before that the
     * visualizer is dropped.
     */
    public void setVisualizerListener(VisualizationView visualizer)
    {
        if (null != mAudioHelper)
        {
            mAudioHelper.setVisualizer(visualizer);
        }
    }

    /**
     * Takes effect for the next camera-available event.
     */
    public void setNotifyListener(DISNotify listener)
    {
        mAppNotify = listener;
    }


    // Start audio capture, help prompts and resolver
    public boolean start()
    {
        // No branch sets this to false, so start() returns true even when permissions are missing.
        boolean result = true;


        // Start audio capture and visualizer
        if (AudioHelper.haveAudioPermission() && mAudioHelper != null)
        {
            // Audio capture starts only with permission and after initialize() created the helper.
            mAudioHelper.start();
            if (mMicrophone != null)
            {
                mMicrophone.startAnimation();
            }
        }


        // The help prompts and the resolver start only when camera permission is held.
        if (CameraHelper.haveCameraPermission())
        {
            if (mShowCameraPrompts)
            {
                if (mCameraText != null)
                {
                    // Alpha is reset to 1 so a prompt left faded out by an earlier stop() becomes
                    // visible again.
                    mCameraText.setAlpha(1);

                    // wrap the prompt index if it is out of range
                    if (mCurrentPrompt >= mTextPrompts.size())
                    {
                        // Catches the size() marker left by setHelpPromptText. For example, with 3
                        // prompts and an index of 3, prompt 0 is shown.
                        mCurrentPrompt = 0;
                    }

                    mCameraText.setText(mTextPrompts.get(mCurrentPrompt));
                }

                // Removing pending fades first keeps repeated start() calls from running two
                // prompt cycles at once.
                mHandler.removeMessages(HANDLE_CYCLE_FADEOUT);
                mHandler.removeMessages(HANDLE_CYCLE_FADEIN);

                Message message = mHandler.obtainMessage(HANDLE_CYCLE_FADEOUT);
                // The first fade-out comes PROMPT_DELAY after start, and the fade loop then runs
                // on its own.
                mHandler.sendMessageDelayed(message, PROMPT_DELAY);
            }

            // Start resolver
            if ( mResolver != null )
            {
                // Started only if initialize() has already created it.
                mResolver.start();
            }
        }

        if (mCrosshairView != null)
        {
            // Without camera permission the crosshair is hidden and the help text removed from the
            // layout.
            mCrosshairView.setVisibility((CameraHelper.haveCameraPermission()) ? View.VISIBLE : View.INVISIBLE);
        }
        if (mCameraText != null)
        {
            mCameraText.setVisibility((!CameraHelper.haveCameraPermission()) ? View.GONE : View.VISIBLE);
        }

        return result;
    }


    /**
     * Stops audio, the resolver and prompt cycling, but keeps the camera helper and readers, so
     * start() can resume. The help text keeps whatever alpha it had when the cycle stopped.
     */
    public void stop()
    {
        // Stop audio capture and visualizer
        if (mAudioHelper != null)
        {
            mAudioHelper.stop();
        }

        // Stop resolver
        if ( mResolver != null )
        {
            mResolver.stop();
        }


        // Stop help prompt cycling
        mHandler.removeMessages(HANDLE_CYCLE_FADEOUT);
        // Pending fades are dropped here, but an animation already running still queues its
        // follow-up message when it ends.
        mHandler.removeMessages(HANDLE_CYCLE_FADEIN);

        // Stop spinner and reset flags
        if (null != mSpinner)
        {
            // A resolve in progress loses its spinner. Resetting both flags and posting
            // HANDLE_UPDATE_UI shows the crosshair again.
            mSpinner.stop();
            mSpinnerVisible = false;

            mCrosshairVisible = true;
            updateCrosshairAndSpinner();

        }

    }



    // Pause detection if enabled, to keep capture and visualization active without reading/resolving
    private void pauseDetection()
    {
        // Only the flag changes. Capture, the visualizer and the resolver keep running, and
        // results arriving meanwhile are dropped by the handlers.
        if ( mDetectionEnabled )
        {
            // Disable detection
            mDetectionEnabled = false;
        }
    }



    private void resumeDetection()
    {
        if ( !mDetectionEnabled )
        {
            // Enable detection
            mDetectionEnabled = true;
        }
    }



    /**
     * Takes effect on the next frame, audio buffer or read result, since every one of those paths
     * tests mDetectionEnabled.
     */
    public void setDetectionEnabled(boolean enable)
    {
        if ( enable )
        {
            resumeDetection();
        }
        else
        {
            pauseDetection();
        }
    }



    public boolean getDetectionEnabled()
    {
        return mDetectionEnabled;
    }


    /**
     * ORs together the bits the readers report as active, so the result is 0 before initialize()
     * or after uninitialize().
     */
    public int getActiveSymbologies()
    {
        int symbologies = 0;

        if (null != mVideoReader)
        {
            symbologies |= mVideoReader.getActiveSymbologies();
        }

        if (null != mAudioReader)
        {
            symbologies |= mAudioReader.getActiveSymbologies();
        }

        return symbologies;
    }


    /**
     * The resolver is stopped but kept; the next initialize() replaces it through
     * initializeResolver(). The camera helper and the views are untouched.
     */
    public void uninitialize()
    {
        if (mWatcher != null)
        {
            mWatcher.stop();
        }

        // Stop resolver
        if ( mResolver != null )
        {
            mResolver.stop();
        }

        if ( mVideoReader != null )
        {
            // Each reference is set to null after release, so the capture callbacks stop feeding
            // the released readers.
            mVideoReader.release();
            mVideoReader = null;
        }

        if ( mAudioHelper != null )
        {
            mAudioHelper.release();
            mAudioHelper = null;
        }

        if ( mAudioReader != null )
        {
            mAudioReader.release();
            mAudioReader = null;
        }

        // With no listener, both result handlers skip all results and the resolver callbacks
        // notify no one.
        mAppListener = null;

        DISErrorHandler.get().setErrorListener(null);

        // Allows initialize() to run again.
        mSdkInitialized = false;
    }



    /**
     * This method adds a spinner for display while a payload is being resolved.
     *
     * @param spinner    The spinner object to add
     * @param params     The layout parameters for the spinner
     */
    public void setSpinner(DISSpinnerView spinner, FrameLayout.LayoutParams params)
    {
        // setup the resolve spinner layout
        mSpinner = spinner;

        // Default parameters center the spinner, the same default placement setAimingView uses.
        if (params == null)
        {
            FrameLayout.LayoutParams helpLayout = new FrameLayout.LayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            helpLayout.gravity = Gravity.CENTER;
            params = helpLayout;
        }

        // Keeps the spinner at the same vertical offset as the aiming view.
        if (mAimingViewOffset != 0)
        {
            mSpinner.setCenterOffset(mAimingViewOffset);
        }

        // Brought to the front so it draws over the preview and the crosshair. It starts stopped,
        // and its flag stays false until resolvePayload() shows it.
        mFrameLayout.addView(mSpinner, params);
        mSpinner.bringToFront();
        mSpinnerVisible = false;
        mSpinner.stop();

    }



    /**
     * This method allows an application developer to use their own custom version of the
     * aiming image.
     *
     * @param aimingView    The view to use for aiming
     * @param params        The layout parameters for the aiming view
     */
    public void setAimingView(View aimingView, FrameLayout.LayoutParams params)
    {
        // see if we need to remove the existing crosshair first
        if (mCrosshairView != null)
        {
            // The old view is removed from the frame first, so passing null leaves no aiming view
            // and later visibility updates skip it.
            mFrameLayout.removeView(mCrosshairView);
            mCrosshairView = null;
        }

        // setup the crosshair new view
        if (aimingView != null)
        {
            mCrosshairView = aimingView;

            if (params == null)
            {
                FrameLayout.LayoutParams helpLayout = new FrameLayout.LayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                helpLayout.gravity = Gravity.CENTER;
                params = helpLayout;
            }

            // Added last and brought to the front, so a custom aiming view draws over the preview
            // and the other overlays.
            mFrameLayout.addView(mCrosshairView, params);
            mCrosshairView.bringToFront();

            // Visibility is set directly here, not through UIHandler, so the caller must be on the
            // UI thread.
            mCrosshairVisible = true;
            mCrosshairView.setVisibility(View.VISIBLE);
        }
    }


    public void showAimingView ( boolean show )
    {
        // Goes through HANDLE_UPDATE_UI, so while a spinner is showing the crosshair stays hidden
        // even if show is true.
        mCrosshairVisible = show;
        updateCrosshairAndSpinner();
    }






    /**
     * Sets the image region used for detection and shows it in the region view, if any.
     *
     * @param region    The detection region
     * @return true if the region was accepted
     * @throws ReaderException if the view has not been initialized
     */
    public boolean setImageDetectionRegion(@NonNull RectF region) throws ReaderException
    {
        // Before initialize() this throws instead of returning false, separating an uninitialized
        // view from a rejected region.
        if (!mSdkInitialized)
        {
            throw new ReaderException( R.string.error_dms_reader_not_initialized );
        }

        boolean bRet = true;

        // Without a video reader the region is still accepted and drawn. With one, any result
        // other than None rejects the region and leaves the region view unchanged.
        if ( null != mVideoReader )
        {
           if ( mVideoReader.setImageDetectionRegion(region) != BaseReader.ReaderError.None )
           {
               bRet = false;
           }
        }

        if ( null != mRegionView && bRet)
        {
            mRegionView.setRegion(region);
        }

        return bRet;
    }



    public void showDetectRegion ( Context context, boolean show )
    {
        mShowDetectRegion = show;

        // The region view is built lazily from the given context on the first show. Later calls
        // only toggle visibility, so hiding keeps it in the view tree.
        if ((null == mRegionView) && mShowDetectRegion)
        {
            mRegionView = new RegionView(context);
            mRegionView.setLayoutParams(new FrameLayout.LayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)));
            mFrameLayout.addView(mRegionView);
            mRegionView.bringToFront();
        }

        if (null != mRegionView)
        {
            mRegionView.setVisibility(( mShowDetectRegion ) ? View.VISIBLE : View.INVISIBLE );
        }
    }


    /**
     * This method enables or disables tap to focus.
     *
     * @param enable  Enable/disable tap to focus
     */
    public void setTapFocusState(boolean enable)
    {
        // onTouch checks this on every touch-down.
        this.mAllowTapFocus = enable;
    }


    /**
     * This method allows an application developer to update the help text prompts.
     * The prompts are only cycled if the text prompts are turned on in the UI.
     *
     * @param helpTextIDs    Resource IDs for the new help text prompts.
     */
    public void setHelpPromptText(int ... helpTextIDs)
    {
        // cancel any ongoing messages
        mHandler.removeMessages(HANDLE_CYCLE_FADEOUT);
        mHandler.removeMessages(HANDLE_CYCLE_FADEIN);

        // save the new help text
        List<Integer> items = new ArrayList<>();
        // The varargs ids are copied into a new list, so later changes to the caller's array do
        // not affect the prompts.
        for (int id : helpTextIDs)
        {
            items.add(id);
        }
        mTextPrompts = items;
        // Setting the index to size() marks it past the end. The fade-out below chains into a
        // fade-in, which increments the index, wraps it to 0 and shows the first new prompt. For
        // example, with 2 ids the index goes from 2 to 3 and then to 0.
        mCurrentPrompt = mTextPrompts.size();

        // queue up another message to fade out
        if (mShowCameraPrompts)
        {
            // Sent at once rather than after PROMPT_DELAY, so the current text fades out right
            // away.
            mHandler.obtainMessage(HANDLE_CYCLE_FADEOUT).sendToTarget();
        }
    }


    public boolean isTorchAvailable ()
    {
        // Asks the camera helper whether the camera has a torch.
        return mCameraHelper.isTorchSupported();
    }

    public void setTorch ( boolean state )
    {
        try
        {
            // A SecurityException from the camera is printed and the torch state is left
            // unchanged.
            mCameraHelper.setTorch(state);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
    }



    public void setUseLabsResolver(boolean useLabs)
    {
        // Before initialize() only the field changes, and initialize() uses it when it creates the
        // resolver.
        mResolverUseLabs = useLabs;

        // re-create resolver if needed
        if (mResolver != null)
        {
            initializeResolver();
        }
    }


    public void setResolverURL(String resolverURL)
    {
        // The resolver is rebuilt only if it exists; otherwise the URL waits for initialize().
        mResolverURL = resolverURL;

        // re-create resolver if needed
        if (mResolver != null)
        {
            initializeResolver();
        }
    }



    /**
     * Clears both the readers' caches and this view's repeat records, so a payload read again is
     * treated as new on every path.
     */
    public void clearReadCache()
    {
        if (mVideoReader != null)
        {
            mVideoReader.clearCache();
        }
        if (mAudioReader != null)
        {
            mAudioReader.clearCache();
        }

        mLastImagePayload = null;
        mLastAudioPayload = null;
    }





    /**
     * PRIVATE FUNCTIONS
     */

    private void updateCrosshairAndSpinner ()
    {
        // Visibility is applied by UIHandler on the main looper, so callers on any thread can
        // request the update.
        mHandler.obtainMessage( HANDLE_UPDATE_UI ).sendToTarget();
    }



    /**
     * Suppresses repeats per medium, shows the spinner and hands the payload to the resolver. The
     * resolver callbacks hide the spinner again.
     */
    private void resolvePayload (ReadResult readResult)
    {
        // determine if audio or image payload
        boolean isAudio = ( readResult.getDecodedPayload().getSymbology() == BaseReader.AudioSymbology.Audio_Talbemex );
        Payload payload = readResult.getDecodedPayload();

        // Without a resolver the payload is not recorded either, so it still counts as new on a
        // later read.
        if ( null == mResolver )
        {
            Log.d("Spin", "SPIN: listener isn't active, ignoring resolve request");
            return;
        }

        // Audio and image repeats are tracked separately, so an audio payload never blocks an
        // image payload with the same string.
        PayloadEntry payloadEntry =  (isAudio) ? mLastAudioPayload : mLastImagePayload;

        // With nothing stored, the payload is new. For example, an image payload equal to the last
        // one, ignoring case, read 1000 ms later is skipped, while a different string resolves at
        // once.
        boolean newPayload = ( null != payloadEntry ) ? payloadEntry.isNewPayload( payload ) : true;
        // The entry is replaced before resolving, so its timestamp marks the resolve request, not
        // its completion.
        if ( newPayload )
        {
            // remember this payload's information
            if ( isAudio )
                mLastAudioPayload = new PayloadEntry( payload );
            else
                mLastImagePayload = new PayloadEntry( payload );

            // animate spinner
            if (null != mSpinner)
            {
                // The flag is posted for the main thread, while the spinner animation itself
                // starts here.
                mSpinnerVisible = true;
                updateCrosshairAndSpinner();
                mSpinner.start();
            }


            // The result arrives later through onPayloadResolved or onError of the current
            // resolver.
            mResolver.resolve(payload);
        }
    }


    /**
     * These methods pass a message to the error handler for display.
     *
     * @param caption  The title for the message
     * @param msg      The message to display
     */
    public static void showError (String caption, String msg)
    {
        DMSDetectorView.showMsg(caption, msg, true, false);
    }

    public static void showWarning (String caption, String msg)
    {
        DMSDetectorView.showMsg(caption, msg, true, false);
    }

    public static void showMsg(String title, String msg, boolean display, boolean cancelable)
    {
        // Only the title and text reach DISErrorHandler; the display and cancelable arguments are
        // not passed on.
        DISErrorHandler.get().showMsg(title, msg);
    }

    @Override
    public boolean onTouch( View view, MotionEvent motionEvent )
    {
        // Focus is triggered only on a touch-down on the frame itself, with tap-to-focus on and a
        // camera helper present.
        if( mAllowTapFocus && mCameraHelper != null && view != null && view == mFrameLayout && motionEvent.getAction() == MotionEvent.ACTION_DOWN )
        {
            try
            {
                mCameraHelper.triggerCenterFocus();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }
        if ( view != null )
        {
            // performClick keeps click handling and accessibility events. Returning false leaves
            // the touch unconsumed, so the view's own touch handling still runs.
            view.performClick();
        }

        return false;

    }

    public String getSdkVersion() {
        return "2.7.2";
    }


    public int getCameraRotation()
    {
        // Returns 0 when no camera helper exists, as in the layout editor.
        return (null != mCameraHelper) ? mCameraHelper.getCameraRotation() : 0;
    }


    /**
     * Replaces any existing resolver with one built from the current credentials, labs flag and
     * URL. The new one is started only if the old one was running, so settings can change while
     * scanning.
     */
    private void initializeResolver()
    {
        // Create resolver
        boolean resolverStarted = false;
        if (null != mResolver)
        {
            // The running state must be read before stop(), since stop() changes it.
            resolverStarted = mResolver.isResolverStarted();
            mResolver.stop();
            mResolver = null;
        }

        // The anonymous subclass receives resolver results, hides the spinner and reports to the
        // app listener.
        mResolver = new PayloadResolver(mResolverUsername, mResolverPassword, mResolverUseLabs, mResolverURL) {
            @Override
            // Resolver notifications stream back to here
            public void onPayloadResolved(ApiResponse dmsApiResponse)
            {
                // stop the resolve animation
                if (mSpinner != null)
                {
                    // The spinner is hidden on success and on error alike, so the crosshair comes
                    // back either way.
                    mSpinner.stop();
                    mSpinnerVisible = false;
                    updateCrosshairAndSpinner();
                }

                // notify listener
                if (mAppListener != null)
                {
                    if (mAppListener instanceof DISListener)
                    {
                        // The simple listener gets a Payload rebuilt from the response's payload
                        // string, and the title, description and fast path of the first content
                        // item.
                        Payload payload = new Payload(dmsApiResponse.getPayload().getPayloadString());

                        // get the media type
                        DISListener.MediaType appMediaType = DISListener.MediaType.IMAGE;
                        // Talbemex image maps to IMAGE, Talbemex audio to AUDIO, and QR to
                        // QR_CODE. Every other symbology is reported as BARCODE.
                        if ( dmsApiResponse.getPayload().getSymbology() == BaseReader.ImageSymbology.Image_Talbemex)
                        {
                            appMediaType = DISListener.MediaType.IMAGE;
                        }
                        else if (dmsApiResponse.getPayload().getSymbology() == BaseReader.AudioSymbology.Audio_Talbemex)
                        {
                            appMediaType = DISListener.MediaType.AUDIO;
                        }
                        else if (dmsApiResponse.getPayload().getSymbology() == BaseReader.ImageSymbology.Image_QRCode)
                        {
                            appMediaType = DISListener.MediaType.QR_CODE;
                        }
                        else
                        {
                            appMediaType = DISListener.MediaType.BARCODE;
                        }

                        // send back to the app listener
                        ContentItem contentItem = dmsApiResponse.getItems().get(0);

                        ((DISListener) mAppListener).OnMediaIdentified(appMediaType,
                                payload.getPayloadString(),
                                contentItem.getTitle(),
                                contentItem.getDescription(),
                                contentItem.getFastPath());
                    }
                    else if (mAppListener instanceof DISExtendedListener)
                    {
                        ((DISExtendedListener) mAppListener).onResolved(dmsApiResponse);
                    }
                }
            }


            @Override
            // Resolver error notifications stream back to here
            public void onError(Payload payload, PayloadResolver.ResolverError errorCode)
            {
                // stop the resolve animation
                if (mSpinner != null)
                {
                    mSpinner.stop();
                    mSpinnerVisible = false;
                    updateCrosshairAndSpinner();
                }

                // The app-facing error kind comes from the mapping below, while the message text
                // is Manager's description of the original resolver code.
                DISError disError = translateResolverErrorToDISError(errorCode);
                DISErrorHandler.get().raiseError(disError, R.string.error_dis_title_resolve, Manager.getDescriptionForErrorCode(errorCode));
            }
        };

        // restart resolver, if necessary
        if (resolverStarted)
        {
            mResolver.start();
        }
    }


    private DISError translateResolverErrorToDISError ( PayloadResolver.ResolverError resolverError )
    {
        // Map resolver errors to DISErrors
        DISError disError;
        // Three resolver codes have their own DISError; every other code becomes Network_Error.
        switch( resolverError )
        {
            case Error_Default_Credentials:
                disError = DISError.Default_Credentials;
                break;

            case Error_Invalid_Credentials:
                disError = DISError.Invalid_Credentials;
                break;

            case Error_Service_Not_Available:
                disError = DISError.Resolver_Service_Not_Available;
                break;

            default:
                disError = DISError.Network_Error;
                break;
        }

        return disError;
    }



    private void handleImageResult(List<ReadResult> readResults)
    {
        // Checked again here because results can arrive after detection was paused or after
        // uninitialize() cleared the listener.
        if ( ( mDetectionEnabled ) && (null != mAppListener ))
        {
            for (ReadResult read_result : readResults)
            {
                // Each result in the batch is handled on its own, and the listener's return value
                // decides whether it is resolved, so one batch can start several resolves.
                boolean resolve = false;
                if (mAppListener instanceof DISListener)
                {
                    // The simple listener sees only the decoded payload, while the extended
                    // listener gets the whole ReadResult.
                    resolve = ((DISListener) mAppListener).OnTalbemexDetected(read_result.getDecodedPayload());
                }
                else if (mAppListener instanceof DISExtendedListener)
                {
                    resolve = ((DISExtendedListener) mAppListener).onImageDetection(read_result);
                }

                if (resolve)
                {
                    resolvePayload(read_result);
                }
            }
        }
    }



    private void handleAudioResult(List<ReadResult> readResults)
    {
        // Same gate as the image path, so pausing detection also ignores audio results already in
        // flight.
        if ( ( mDetectionEnabled ) && (null != mAppListener ))
        {
            for (ReadResult readResult : readResults)
            {
                // send back to the app listener

                boolean resolve = false;
                if (mAppListener instanceof DISListener)
                {
                    // Both media reach the simple listener through the same OnTalbemexDetected
                    // method; only the extended listener has a separate audio callback.
                    resolve = ((DISListener) mAppListener).OnTalbemexDetected(readResult.getDecodedPayload());
                }
                else if (mAppListener instanceof DISExtendedListener)
                {
                    resolve = ((DISExtendedListener) mAppListener).onAudioDetection(readResult);
                }

                if (resolve)
                {
                    resolvePayload(readResult);
                }
            }
        }
    }


    private void handleReaderError(BaseReader.ReaderError error, boolean bImage)
    {
    }




    // ============================================================================================================================================================================
    // UIHandler  Used for controlling state
    //
    private static class UIHandler extends Handler
    {

        /**
         * Holding the view weakly means queued messages do not keep it reachable. Once it is
         * collected, handleMessage returns early.
         */
        private final WeakReference<DMSDetectorView> mState;

        UIHandler(DMSDetectorView guts)
        {
            // Bound to the main looper, so every message runs on the UI thread whatever thread
            // posted it.
            super(Looper.getMainLooper());
            mState = new WeakReference<DMSDetectorView>(guts);
        }


        @Override
        public void handleMessage(Message msg)
        {
            if (msg == null)
            {
                return;
            }

            DMSDetectorView guts = mState.get();
            if (guts == null)
            {
                return;
            }

            switch (msg.what)
            {

                case HANDLE_UPDATE_UI:
                {
                    // Changes made to UI controls need to be made on the UI thread
                    boolean showCrosshair = ( guts.mCrosshairVisible && !guts.mSpinnerVisible );
                    // The crosshair shows only when it is requested and no spinner is showing.
                    if ( null != guts.mCrosshairView ) guts.mCrosshairView.setVisibility( ( showCrosshair ) ? View.VISIBLE : View.INVISIBLE );
                    if ( null != guts.mSpinner ) guts.mSpinner.setVisibility((guts.mSpinnerVisible) ? View.VISIBLE : View.INVISIBLE );
                    break;
                }

                case HANDLE_CYCLE_FADEIN:
                {
                    // make sure that the prompt count is advanced before using it
                    guts.mCurrentPrompt++;
                    // The index is advanced before use and wraps past the end. For example, with 3
                    // prompts, 2 becomes 3 and then wraps to 0.
                    if (guts.mCurrentPrompt >= guts.mTextPrompts.size()) {
                        guts.mCurrentPrompt = 0;
                    }

                    // get the new help text set and fade it in
                    if (guts.mCameraText != null)
                    {
                        // Change text now that it's invisible
                        guts.mCameraText.setText( guts.mTextPrompts.get( guts.mCurrentPrompt ) );

                        // change text alpha from 0 to 1, displaying the new help prompt
                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(guts.mCameraText, "alpha", 0f, 1f);
                        // Runs only when the help text exists. The fade-out path relies on the
                        // same condition, since prompt messages are posted only when
                        // mShowCameraPrompts is on.
                        AnimatorSet isVisible = new AnimatorSet();
                        isVisible.play(fadeIn);

                        isVisible.addListener(new Animator.AnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}

                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                Message message = obtainMessage(HANDLE_CYCLE_FADEOUT);
                                // Queues the next fade-out after the hold, which keeps the cycle
                                // going.
                                sendMessageDelayed(message, PROMPT_DELAY);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}
                        });
                        isVisible.setDuration(PROMPT_FADE);
                        isVisible.setInterpolator(new LinearInterpolator());
                        isVisible.start();

                    }
                    break;
                }

                case HANDLE_CYCLE_FADEOUT:
                {
                    // fade out the help text by changing alpha from 1 to 0
                    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(guts.mCameraText, "alpha", 1f, 0f);
                    // The animation changes the alpha property of the help TextView from fully
                    // visible to transparent over PROMPT_FADE.
                    AnimatorSet isInvisible = new AnimatorSet();
                    isInvisible.play(fadeOut);
                    isInvisible.addListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}

                        // The text is changed only in the following fade-in, while it is fully
                        // transparent, so the switch is never seen.
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // queue up the fade in of the next prompt
                            obtainMessage(HANDLE_CYCLE_FADEIN).sendToTarget();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}
                    });
                    isInvisible.setDuration(PROMPT_FADE);
                    isInvisible.setInterpolator(new LinearInterpolator());
                    isInvisible.start();

                    break;
                }

                default:
                {
                    super.dispatchMessage(msg);
                    break;
                }
            }
        }
    }


    /**
     * Records one payload sent to the resolver and the time it was recorded, for repeat
     * suppression.
     */
    private class PayloadEntry
    {
        Payload    mPayload;
        long       mTimestamp;

        PayloadEntry( Payload payload )
        {
            mPayload = payload;
            mTimestamp = System.currentTimeMillis();
        }

        boolean isNewPayload( Payload payload )
        {
            // compareToIgnoreCase makes payload strings that differ only in letter case count as
            // the same payload.
            boolean isCurrent = ( mPayload.getPayloadString().compareToIgnoreCase( payload.getPayloadString() ) == 0 );
            // The medium is taken from the stored payload; resolvePayload() only compares payloads
            // of the same medium.
            boolean isAudio = ( mPayload.getSymbology() == BaseReader.AudioSymbology.Audio_Talbemex );
            boolean isNew;

            if ( isAudio )
            {
                // for audio, the same payload is never resolved twice in a row
                isNew = !isCurrent;
            }
            else
            {
                // for image, we wait a period of time before we resolve the same payload twice in a row
                isNew = (!isCurrent || ((System.currentTimeMillis() - mTimestamp) >= PAYLOAD_TIMEOUT));
            }

            // For audio a repeat is never new until another payload replaces the entry. For images
            // a repeat becomes new once PAYLOAD_TIMEOUT has passed.
            return isNew;
        }
    };

}
