package com.talbemex.dms.internal.readers;

import android.graphics.RectF;
import android.os.Build;
import android.os.Trace;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talbemex.dms.helpers.camerahelper.CameraWrapperBase;
import com.talbemex.dms.internal.scheduler.PerformanceTracker;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.utility.FrameRateCalc;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.PayloadCache;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;

/**
 * Abstracts out the common code for Talbemex readers that invoke the native DMS library.
 */

public abstract class BaseNativeReader {

	/**
	 * Each reader runs either synchronously on the caller's thread or asynchronously on a thread
	 * of its own, one frame at a time.
	 */
	private static final String TAG = "BaseNativeReader";

	private String mReaderName;						// Name of the reader
	private Scheduler.ReaderType mReaderType;				// Type code (enum)
	protected BaseReader.ImageSymbology[] mSupportedSymbologies;	// Symbologies this reader supports
	protected int mSymbologies;								// Mask defining the symbologies this reader is using
	protected CaptureFormat mCaptureFormat = CaptureFormat.YUV420;		// Method the pixel data is being provided

	protected BaseReader.ReaderError mLastError;					// Track any internal errors with the reader itself

	private PayloadCache mCache;							// Used for de-duping payloads
	protected DataDictionary mMetadata = new DataDictionary();	// metadata read from the image

	protected boolean mEnableExtendedDataLogging = false;	// set to true to enable extended data logging to performance tracker
	protected boolean mFrameProcessed;						// passed to frame processed callback
	protected PerformanceTracker mPerformanceTracker;		// frame dropping manager
	private Scheduler.ReaderPriority mPriority;				// the priority of the reader
	protected long mDefaultReadDuration;					// for frame drop calculations
	protected boolean mAsyncReader;							// if this reader is using a different thread to do it's work
	private Thread mReaderThread;							// Thread to execute the native reader on
	private NativeReaderRunnable mRunnable;					// runnable object to read frames
	/**
	 * Starts with no permits. queueImage releases one per accepted frame, and the reader thread
	 * acquires it.
	 */
	private Semaphore mFrameAvailable;						// used to synchronize the read thread with the runnable
	protected long mInstance;								// Instance handle to the active reader engine
	private RectF mReadRegion;								// Rect (normalized 0.0-1.0 system) that we should read (used for cropping the image)
	protected boolean mCameraInfoInitialized = false;		// Block has ran for camera info query
	private int mCameraRotation = 0;						// To construct the read region we need the camera rotation
    protected FrameRateCalc mFrameRate;                     //Keep track of the frame rate for this reader
	private boolean mPerformance_DiscardWhileFocusing = true;	// Drop frames while the camera is focusing

	/**
	 * Integer division: 1000/60 is 16.
	 */
	protected static final long mReaderFrameTimeMs = 1000/60;	// Target time for a reader to complete a frame (around 16ms)


	public BaseNativeReader(String readerName, Scheduler.ReaderType readerType, int formatsMask, ReaderOptions options,
							CaptureFormat captureFormat, Scheduler.ReaderPriority priority, boolean async)
			throws UnsatisfiedLinkError, SecurityException, ReaderException {
		mReaderName = readerName;
		mReaderType = readerType;
		mSymbologies = formatsMask;
		mCache = new PayloadCache();
		mCaptureFormat = captureFormat;
		mPriority = priority;
		mAsyncReader = async;
		mLastError = BaseReader.ReaderError.None;		// Init the last error to None
		// The default read region is the whole frame.
		mReadRegion = new RectF(0, 0, 1, 1);

		if(options != null) {
			// A value of "1" enables the flag and any other value disables it. An absent entry
			// keeps the field default.
			String value = options.getValue("OptionEntry7");
			if(value != null)
				mEnableExtendedDataLogging = value.equals("1");

            value = options.getValue("OptionEntry9");
            if(value != null)
                mPerformance_DiscardWhileFocusing = value.equals("1");
		}
	}

	/**
	 * Public hook for FrameReaderBase to invoke the reader with a stored frame.  The frame must be guaranteed
	 *    to stick around through the life of the return value.
	 *
	 * @param imageData	Raw byte buffer containing the pixels of interest.
	 * @param width	Width of the image buffer.
	 * @param height	Height of the image buffer.
	 * @param rowBytes	Row offset of the pixel data.
	 * @param frameIndex	Index of the frame being processed.
	 * @param isBitmap	Whether the image data comes from a bitmap.
	 *
	 * @return	A ReadResult entry if the reader is set to execute synchronously, otherwise NULL.
	 */
	public ReadResult processImage(byte[] imageData, int width, int height, int rowBytes, int frameIndex, boolean isBitmap) {
		ReadResult result = null;
		// The async path needs the runnable that initialize() creates. Before initialize() or
		// after uninitialize(), frames are read synchronously.
		if(mAsyncReader && mRunnable != null) {
			mRunnable.queueImage(imageData, width, height, rowBytes, frameIndex, isBitmap);
		} else {
			// Trace sections must be paired; endTrace() closes this one.
			beginTrace(mReaderName + " sync read");
			result = processImageInternal(imageData, width, height, rowBytes, frameIndex, isBitmap);
			endTrace();
		}

		return result;
	}

	/**
	 * Internal handler that actually invokes the reader feature on a thread.
	 *
	 * @param imageData	Raw byte buffer containing the pixels of interest.
	 * @param width	Width of the image buffer.
	 * @param height	Height of the image buffer.
	 * @param rowBytes	Row offset of the pixel data.
	 * @param frameIndex	Index of the frame being processed.
	 * @param isBitmap	Whether the image data comes from a bitmap.
	 * @return	If the reader can execute the read synchronously, the result should be returned here.
	 *          If the reader is configured for asynchronous processing, the return value is ignored.
	 */
	protected abstract ReadResult processImageInternal(byte[] imageData, int width, int height,
													   int rowBytes, int frameIndex, boolean isBitmap);

	protected int PixelFormatToCore(CaptureFormat imageType) {
		int result;
		// Only YUV420 and ARGB8888 are accepted; any other format throws.
		if(imageType == CaptureFormat.YUV420)
			result = 1;
		else if(imageType == CaptureFormat.ARGB8888)
			result = 0x00000004;
		else {
			Log.e(TAG, "Invalid parameter (imageType) passed to readMark");
			throw new InvalidParameterException("Invalid parameter (imageType) passed to readMark");
		}
		return result;
	}

    /**
     * Starts a new named code trace section by name if Systrace is available (Android 4.3+)
     *
     * @param name name of the trace section
     */
    protected void beginTrace(String name) {
		// android.os.Trace exists only from API 18, so older devices skip tracing.
		if(Build.VERSION.SDK_INT >= 18) {
			Trace.beginSection(name);
		}
	}

	protected void endTrace() {
		if(Build.VERSION.SDK_INT >= 18) {
			Trace.endSection();
		}
	}

	@CallSuper
	public void initialize(long defaultFrameTimeMs) {
		mDefaultReadDuration = defaultFrameTimeMs;

		// shouldProcessFrame() and setPerformanceStrategy() use this tracker, so they must not be
		// called before initialize().
		mPerformanceTracker = Scheduler.getInstance().registerReader(mReaderName, mReaderType,
				BaseReader.PerformanceStrategy.Streaming_Managed, mPriority);

		if(mAsyncReader) {
			// Created before the thread starts so the thread's first acquire() has a semaphore to
			// block on.
			mFrameAvailable = new Semaphore(0);
			mRunnable = new NativeReaderRunnable();
			mReaderThread = new Thread(mRunnable);
			mReaderThread.start();
		}

        mFrameRate = new FrameRateCalc(mReaderName);
	}

	@CallSuper
	public void uninitialize() {
		Scheduler.getInstance().unregisterReader(mPerformanceTracker);

		// Only async readers have a runnable and thread to stop.
		if(mRunnable != null) {
			mRunnable.shutdownThread();
			mRunnable = null;
			mReaderThread = null;
		}
	}

	private class ReadOperationData {
		byte[] mImageData;
		public int mWidth;
		public int mHeight;
		int mRowBytes;
		int mFrameIndex;
		boolean mIsBitmap;

		ReadOperationData(byte[] imageData, int width, int height, int rowBytes, int frameIndex, boolean isBitmap)
		{
			mImageData = imageData;
			mWidth = width;
			mHeight = height;
			mRowBytes = rowBytes;
			mFrameIndex = frameIndex;
			mIsBitmap = isBitmap;
		}
	}

	/**
	 * Make a one time call to collect some camera data that is expected to remain static for the entire
	 *   runtime.
	 *
	 * Note: If the camera is taken away the reader will not notice and this data could be stale.
	 */
	protected void initializedCameraInfo() {
		// Scoop up the camera rotation; this value shouldn't change during the parent's lifecycle
		CameraWrapperBase wrapper = CameraWrapperBase.get();
		if (wrapper != null) {
			mCameraRotation = wrapper.getOrientation();
		}

		// Set even without a camera wrapper, and then the rotation stays 0.
		mCameraInfoInitialized = true;		// Flag that the camera info has been collected
	}

	public DataDictionary getMetadata() { return mMetadata; }
	public int getSymbologies() { return mSymbologies; }
	public boolean isFrameProcessed() { return mFrameProcessed; }
	public boolean isNewRead(@NonNull Payload payload) {
		return mCache.isNewRead(payload);
	}
	public String getReaderName() {return mReaderName;}
	public Scheduler.ReaderType getReaderType() {return mReaderType;}
	/**
	 * Never returns null.
	 */
	public BaseReader.ReaderError getLastError() { return (mLastError != null) ? mLastError : BaseReader.ReaderError.None; }
	public void clearLastError() { mLastError = BaseReader.ReaderError.None; }
	public void clearCache() { mCache.clearCache(); }
	public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) { mPerformanceTracker.setPerformanceStrategy(strategy); }

	public void setFrameInUseSemphore(Semaphore sem) {
		if(mRunnable != null)
			mRunnable.setFrameInUseBarrier(sem);
	}

	public ReadResult getReadResult() {
		return (mRunnable != null) ? mRunnable.getReadResult() : null;
	}
	public void setReadRegion(RectF r) { mReadRegion = r; }
	/**
	 * At 90 or 270 degrees the region's axes are swapped. Example: region (0.25, 0.1, 0.75, 0.5),
	 * rotation 90, width 1000: the X offset is 0.1*1000 = 100 and the width is 0.4*1000 = 400.
	 */
	protected int getReadRegionOffsetX(int imageWidth) {
		float f = mReadRegion.left;
		if(mCameraRotation == 90 || mCameraRotation == 270)
			f = mReadRegion.top;

		return Math.round(f * imageWidth);
	}
	protected int getReadRegionOffsetY(int imageHeight) {
		float f = mReadRegion.top;
		if(mCameraRotation == 90 || mCameraRotation == 270)
			f = 1.0f - mReadRegion.right;

		return Math.round(f * imageHeight);
	}
	protected int getReadRegionWidth(int imageWidth) {
		float f = mReadRegion.width();
		if(mCameraRotation == 90 || mCameraRotation == 270)
			f = mReadRegion.height();

		return Math.round(f * imageWidth);
	}
	protected int getReadRegionHeight(int imageHeight) {
		float f = mReadRegion.height();
		if(mCameraRotation == 90 || mCameraRotation == 270)
			f = mReadRegion.width();

		return Math.round(f * imageHeight);
	}

	/**
	 * Determines whether the current frame should be read or dropped. This is based on the current
	 * {@link com.talbemex.dms.internal.scheduler.PerformanceTracker} decision and some internal logic.
	 *
	 * @return True to perform read, false to drop the frame.
	 */
	protected boolean shouldProcessFrame() {
		// query the performance tracker which has a decision based on multiple considerations
		boolean shouldRead = mPerformanceTracker.shouldExecuteRead();

		// Stays true unless the camera is found focusing; dropFrame() receives it.
		boolean freeFrame = true;

		// if perf says do a read, check the camera for focus state; should avoid reading when focusing
		if(shouldRead && mPerformance_DiscardWhileFocusing) {
			CameraWrapperBase wrapper = CameraWrapperBase.get();
			if(wrapper != null) {
				freeFrame = !wrapper.isFocusing();
				shouldRead = freeFrame;
			}
		}

		// Every skipped frame is reported so the tracker's timing includes it.
		if(!shouldRead)
			mPerformanceTracker.dropFrame(mDefaultReadDuration, freeFrame);		// Notify the calculator we dropped the frame

		return shouldRead;
	}

	public CaptureFormat getCaptureFormat() {
		return mCaptureFormat;
	}

	public void setCaptureFormat(CaptureFormat captureFormat) {
		this.mCaptureFormat = captureFormat;
	}

	//=====================================================================================================================
	// Inner class to queue up a read command and process it on a background thread
	private class NativeReaderRunnable implements Runnable {

		private ReadOperationData mData;
		private ReadResult mResult;
		private Semaphore mFrameInUse;
		private boolean mShutdown;

		@Override
		public void run() {
			while(!mShutdown) {
				try {
					// Blocks until queueImage() hands over a frame.
					mFrameAvailable.acquire();

					beginTrace(mReaderName + " async read");
					mResult = processImageInternal(mData.mImageData, mData.mWidth, mData.mHeight, mData.mRowBytes, mData.mFrameIndex, mData.mIsBitmap);
					endTrace();
					// Clearing mData lets queueImage() accept the next frame; until then, new
					// frames are dropped.
					mData = null;
					// Tells the frame owner this buffer is free again. setFrameInUseSemphore()
					// must have supplied the semaphore before the first async read.
					mFrameInUse.release();
				} catch (InterruptedException e) {
					// try again...
				}
			}
		}

		void setFrameInUseBarrier(Semaphore sem) {
			mFrameInUse = sem;
		}

		ReadResult getReadResult() {
			return mResult;
		}

		void queueImage(byte[] imageData, int width, int height, int rowBytes, int frameIndex, boolean isBitmap) {
			// One frame in flight at most. A frame arriving while one is in flight is dropped, and
			// its barrier is released at once because the reader never touches it.
			if(mData == null) {
				mData = new ReadOperationData(imageData, width, height, rowBytes, frameIndex, isBitmap);
				mFrameAvailable.release();
			} else {
				mPerformanceTracker.signalFrameDropped(mDefaultReadDuration, true);		// Release the in-use Semaphore since the frame was dropped
				mFrameInUse.release();
			}
		}

		void shutdownThread() {
			mShutdown = true;
			// The interrupt wakes the thread from acquire() so it can see mShutdown. join() waits
			// at most one second.
			mReaderThread.interrupt();
			try {
				mReaderThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
