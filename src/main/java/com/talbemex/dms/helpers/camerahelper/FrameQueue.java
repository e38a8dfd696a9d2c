/*
 * Passes camera frames from a producer to a reader thread through a single slot that holds only
 * the newest frame. pushFrame fills the slot, returns the frame it displaced so the producer can
 * reuse it, and releases a permit that wakes popFrame. After reading, the reader queues the buffer
 * on mReturnFrames for the producer to recycle. stopReader wakes a blocked reader so it gets null.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

/**
 * FrameQueue:
 *         Singleton class used to store recent frames coming in from the camera
 *         Only one frame is stored at a time, since realtime processing means
 *         we should not care about past frames that were missed.
 */

class FrameQueue {
    private static final String TAG = "FrameQueue";
    
    private static FrameQueue      gQueue    = null;

    /**
     * Buffers the reader has finished with; PreviewCallback drains them back to the camera on each
     * new frame.
     */
    public final ConcurrentLinkedQueue<byte[]> mReturnFrames = new ConcurrentLinkedQueue<byte[]>();
    private final ReentrantLock mFrameLock = new ReentrantLock();
    /**
     * Counts pushes, not frames: two pushes before one pop leave two permits, so the next pop
     * returns at once with null.
     */
    private final Semaphore     mFrameAvailable = new Semaphore(0);
    private boolean mShutdown = false;
    private byte[]              mWaitingFrame;
    private byte[]              mReadingFrame;
    /**
     * getParameters returns this same Point, so a later size change shows through a reference the
     * caller kept.
     */
    private final Point         mSize;
    
    private FrameQueue() {
        mSize = new Point();
        mWaitingFrame = null;
        mReadingFrame = null;
    }

    public void reset() {
        mShutdown = false;
        mWaitingFrame = null;
        mReadingFrame = null;
        mReturnFrames.clear();
    }
    
    public static FrameQueue getInstance() {
        if (gQueue == null) {
            gQueue = new FrameQueue();
        }
        return gQueue;
    }
    
    public void setParameters(int width, int height) {
        if (mSize.x != width || mSize.y != height) {
            Log.v(TAG, "***** image parameters changed!!!!! ******");
        }
        mSize.x = width;
        mSize.y = height;
    }

    public Point getParameters() {
        return mSize;
    }
    
    public boolean isFrameWaiting() {
        return (mWaitingFrame != null);
    }
    
    public byte[] pushFrame(byte[] frame, int width, int height) {
        final ReentrantLock lock = mFrameLock;
        lock.lock();
        byte[] returnBuffer;
        try {
            setParameters(width, height);
            // An unpopped frame that gets replaced goes back to the producer instead of being
            // lost.
            returnBuffer = mWaitingFrame;
            mWaitingFrame = frame;

            mReadingFrame = null;
            mFrameAvailable.release();
        }
        finally {
            lock.unlock();
        }

        return returnBuffer;
    }
    
    public byte[] popFrame() {
        byte[] frame = null;

        try {
            mFrameAvailable.acquire();
        }
        catch (InterruptedException e) {
            Log.v(TAG, "FQ: frame aquire interrupted");
            return null;
        }

        // After stopReader, the permit it released lets this return null without touching the
        // slot.
        if (!mShutdown) {
            final ReentrantLock lock = mFrameLock;
            lock.lock();

            try {
                frame = mWaitingFrame;
                mWaitingFrame = null;
                mReadingFrame = frame;
            } finally {
                lock.unlock();
            }
        }
        
        return frame;
    }
    
    /**
     * Copies the newest frame it finds: the waiting one, else the one being read, which it then
     * stops tracking, else the head of the return queue. If copying fails, it returns null. After
     * shutdown, the buffer itself is returned uncopied.
     */
    public byte[] getLastFrame() {
        byte[] frame = null;
        final ReentrantLock lock = mFrameLock;
        lock.lock();

        try {
            frame = mWaitingFrame;
            if (frame == null) {
                frame = mReadingFrame;
                mReadingFrame = null;
            }
            if (frame == null) {
                frame = mReturnFrames.peek();
            }

            if (frame != null && !mShutdown) {
                try {
                    frame = frame.clone();

                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "FQ: Out of memory error while storing frame");
                    frame = null;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    frame = null;
                }
            }
        }
        finally {
            lock.unlock();
        }
        
        return frame;
    }

    public boolean isShuttingDown() {
        return mShutdown;
    }

    public void queueFrameForReturn(byte[] frame) {
        mReturnFrames.add(frame);
    }

    public void stopReader() {
        mShutdown = true;
        mFrameAvailable.release();
    }
    
    public void cleanupPendingFrames() {
        mWaitingFrame = null;
        mReadingFrame = null;
        mReturnFrames.clear();
    }
}
