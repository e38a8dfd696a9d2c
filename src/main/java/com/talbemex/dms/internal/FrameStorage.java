package com.talbemex.dms.internal;

import android.support.annotation.Nullable;

import com.talbemex.dms.readers.image.CaptureFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Storage for frames to be used by the FrameReader in processing.
 *
 * The frame is kept around in any internal readers for two notification passes:  idle and read
 * (or no-read).  The readers must not destroy the frame until it won't need it anymore.  In order
 * to facilitate this, a multi-frame storage is required.
 *
 **/
public class FrameStorage {
	/**
	 * Created lazily by the first getInstance() call and shared by every caller after that.
	 */
	private static FrameStorage mInstance;

	/**
	 * Cap on active plus available buffers together; once 8 exist and none is free, storeFrame
	 * returns null.
	 */
	private static final int Max_Frame_Buffers = 8;		// Max frame count that we'll keep lingering around

	// Frame dimensions
	private int mFrameWidth = 0;
	private int mFrameHeight = 0;
	private CaptureFormat mFormat;
	/**
	 * Size given to newly allocated buffers only; buffers already in the pool keep the size they
	 * were created with.
	 */
	private int mBufferSize = 0;

	private List<byte[]> mAvailableBuffers;		// Frame buffers available to be used
	/**
	 * Keyed by tracking ID. A buffer sits in either this map or the available list, never both.
	 */
	private Map<Integer, byte[]> mActiveBuffers;	// Frame buffers currently being used

	/// Private constructor exists for singleton pattern
	private FrameStorage() {
		mAvailableBuffers = new ArrayList<>();
		mActiveBuffers = new HashMap<>();
	}

	/// Accessor for singleton instance
	public static FrameStorage getInstance() {
		if (mInstance == null) {
			mInstance = new FrameStorage();
		}
		return mInstance;
	}

	/**
	 * Set the frame dimensions.  This must be called before storing the first frame of any stream.
	 * If a larger buffer size is set later, the internal frame storage is emptied and locked frames
	 *    will no longer be able to be unlocked.
	 *
	 * @param width	The width of the frames to be captured.
	 * @param height	The height of the frames to be captured.
	 * @param bufferSize	The number of bytes to allocate
	 * @param imageFormat	The format of the frames to be captured.
	 */
	public void setFrameDimensions(int width, int height, int bufferSize, CaptureFormat imageFormat) {

		// If the buffer size grows, trash old storage so new buffers get allocated at the new size
		if(bufferSize > mBufferSize) {
			// Pooled buffers may be too small for the new frames, so they are all dropped. Active
			// ones go too, so a later releaseFrame for their IDs does nothing.
			resetStorage();
		}

		mFrameWidth = width;
		mFrameHeight = height;
		mFormat = imageFormat;
		mBufferSize = bufferSize;

	}

	/**
	 * Accessor for frame width
	 * @return	The width of the frame buffer
	 */
	public int getFrameWidth() { return mFrameWidth; }

	/**
	 * Accessor for frame height
	 * @return	The height of the frame buffer
	 */
	public int getFrameHeight() { return mFrameHeight; }

	/**
	 * Accessor for frame format.
	 * @return	A supported format code for the frame buffer.
	 */
	public CaptureFormat getFrameFormat() { return mFormat; }

	/**
	 * Public method for storing a frame in the next available buffer.  Buffers will automatically be added
	 *    to the internally managed storage up to the managed maximum number of buffers and reused when
	 *    not actively in use.
	 *
	 * @param trackingID	Identifier tying the stored frame to later lookups and releases.
	 * @param imageData	The frame data to copy into storage.
	 * @return	A byte[] containing the frame data that the FrameStorage is managing for this frame, or NULL
	 *          if the configured buffer limits have been exceeded (and thus there is no storage available).
	 */
	public byte[] storeFrame(int trackingID, byte[] imageData) {
		// First, check for a buffer already existing for this tracking ID
		byte[] frameBuffer = mActiveBuffers.get(trackingID);

		// Buffer choice order: the buffer already held by this ID (overwritten in place), then a
		// free one, then a new one if under the cap.
		if (frameBuffer == null) {

			if (mAvailableBuffers.size() > 0) {		// Is there any frame buffer available to be used
				frameBuffer = mAvailableBuffers.remove(0);
			} else
			{

				// Is storage free to create a new buffer?
				if (getTotalBufferCount() < Max_Frame_Buffers) {
					frameBuffer = new byte[mBufferSize];
				}

			}

		}

		// Do the storing; the if statement will fail if nothing was available.
		if (frameBuffer != null) {
			// imageData must fit the buffer: a 1200-byte frame into a 1000-byte buffer makes
			// arraycopy throw. Shorter frames leave stale bytes past their end.
			System.arraycopy(imageData, 0, frameBuffer, 0, imageData.length);
			// Re-putting an ID that already owns this buffer changes nothing.
			mActiveBuffers.put(trackingID, frameBuffer);	// Track this as a buffer we're using internally
		}

		return frameBuffer;
	}

	/**
	 * Retrieve the previously stored frame.
	 *
	 * @param trackingID	Identifier the frame was stored under.
	 *
	 * @return A byte[] containing the frame to retrieve.  NULL will be returned if the tracking
	 *				 ID is not a known stored frame.  If stored, the frame must  be unlocked
	 *				 for reuse once it is no longer in use.
	 */
	@Nullable
	public byte[] getFrame(int trackingID) {
		return mActiveBuffers.get(trackingID);
	}

	/**
	 * releaseFrame() unlocks the frame for reuse.  Handle with care, as this can stomp over frames
	 *   getting used in processing.
	 * @param trackingID	Identifier the frame was stored under.
	 *
	 */
	public void releaseFrame(int trackingID) {
		// An unknown or already released ID is ignored, so releasing twice never puts a buffer in
		// the pool twice.
		byte[] frameBuffer = mActiveBuffers.remove(trackingID);
		if (frameBuffer != null) {
			mAvailableBuffers.add(frameBuffer);
		}
	}

	/**
	 * Dump reference to internally managed storage
	 */
	public void resetStorage() {
		// Callers holding arrays keep them, but those arrays are no longer counted, so up to 8 new
		// buffers can be allocated after this.
		mAvailableBuffers.clear();
		mActiveBuffers.clear();
	}

	/**
	 * Return the number of available/free storage buffers in the storage bank
	 */
	public int getAvailableBufferCount() {
		return mAvailableBuffers.size();
	}

	/**
	 * Return the number of allocated buffers that are currently flagged as "in use"
	 */
	public int getActiveBufferCount() {
		return mActiveBuffers.size();
	}

	/**
	 * Return the total number of buffers stored.
	 */
	public int getTotalBufferCount() {
		// This is the count storeFrame compares against Max_Frame_Buffers.
		return mActiveBuffers.size() + mAvailableBuffers.size();
	}

}
