package com.talbemex.dms.readers;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// This class tracks frame buffers that are available for capturing data as well as those capturing data from inputs
public class ImageFrameStorage {

    private static final int Max_Frame_Buffers = 8;

    /**
     * Cap on the number of buffers held, active plus available.
     */
    private int mMaxFrames = Max_Frame_Buffers;

    private final List<ImageFrame> mAvailableBuffers = new ArrayList<>();
    private final Map<String, ImageFrame> mActiveBuffers = new HashMap<>();

    public ImageFrameStorage() { mMaxFrames = Max_Frame_Buffers;  }
    public ImageFrameStorage(int maxFrames) { mMaxFrames = maxFrames; }

    // Will reuse any buffer large enough to store the source frame data. Grows the buffer pool until
    // the size of the pool = max_frames.
    public boolean storeFrame(String identifier, ImageFrame frame) {

        // Search to see if the frame data is already in use to be updated.
        ImageFrame bufferToUse = mActiveBuffers.get(identifier);

        if (bufferToUse == null) {
            // obtain a buffer not being used that's large enough to host the frame data.
            while (mAvailableBuffers.size() > 0) {
                // Buffers too small for this frame are taken out and not put back, which also
                // lowers the total count checked below.
                ImageFrame testBuffer = mAvailableBuffers.remove(0);
                if (testBuffer.isLargeEnough(frame)) {
                    bufferToUse = testBuffer;
                    break;
                }
            }

            // If the target buffer is null, then we did not locate a large enough buffer; if the buffer
            // count is still allowed to grow, create a copy of the incoming frame to host the data.
            if (bufferToUse == null) {
                // When the pool is at its cap and nothing fits, nothing is stored and false is
                // returned.
                if (getTotalBufferCount() < mMaxFrames) {
                    bufferToUse = frame.createCopy();
                }
            } else {
                bufferToUse.copy(frame);
            }
        }
        else {
            // A known identifier overwrites its own buffer in place when it is large enough;
            // otherwise that buffer is replaced by a copy of the new frame.
            if (bufferToUse.isLargeEnough(frame)) {
                bufferToUse.copy(frame);
            } else {
                bufferToUse = frame.createCopy();
            }
        }

        boolean result = false;
        if (bufferToUse != null) {
            mActiveBuffers.put(identifier, bufferToUse);
            result = true;
        }

        return result;
    }

    @Nullable
    public ImageFrame getFrame(String identifier) { return mActiveBuffers.get(identifier); }

    @Nullable
    public ImageFrame removeFrame(String identifier) {

        ImageFrame result = mActiveBuffers.remove(identifier);
        if (result != null) {
            // place associated frame buffer back into the available pool.
            mAvailableBuffers.add(result);
        }

        return result;
    }

    public void resetStorage() {
        // Drops every buffer. Frames already handed out keep their data but are no longer tracked
        // or reused.
        mAvailableBuffers.clear();
        mActiveBuffers.clear();
    }

    public int getAvailableBufferCount() { return mAvailableBuffers.size(); }
    public int getActiveBufferCount() { return mActiveBuffers.size(); }
    public int getTotalBufferCount() { return mActiveBuffers.size() + mAvailableBuffers.size(); }
}
