package com.rentatix.aurasmasdk.tracking;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Pair;

import com.rentatix.aurasmasdk.util.ALog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * This class encapsulates Media encoder, Muxer and Codec input surface for recording GLES
 * surfaces using Android media API. To perform GL operations you must make CodecInputSurface
 * current surface and after that just call drainEncoder function.
 * Frame dimensions are scaled so that the shorter side is 480 and the longer side is a
 * multiple of 16.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SurfaceRecorderHelper {
    private static final ALog LOG = new ALog("SurfaceRecorderHelper");

    /**
     * 2,000,000 bit/s, that is 2 Mbit/s.
     */
    private int mBitRate = 2000000;
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 15;               // 15fps
    /**
     * At 15 fps this gives one key frame every 150 frames.
     */
    private static final int IFRAME_INTERVAL = 10;          // 10 seconds between I-frames
    private static final int SHORTER_DIMENSION = 480;
    private static final String EXTENSION = ".mp4";
    private final int width;
    private final int height;

    private MediaCodec.BufferInfo mBufferInfo;
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private boolean mMuxerStarted;
    private int mTrackIndex;

    private String outputPath;
    CodecInputSurface mInputSurface;

    SurfaceRecorderHelper(int surfaceWidth, int surfaceHeight) {
        final Pair<Integer, Integer> widthAndHeight = calculateWidthHeight(surfaceWidth, surfaceHeight);
        width = widthAndHeight.first;
        height = widthAndHeight.second;
        LOG.info("Surface w: " + surfaceWidth + ", h: " + surfaceHeight + ", new w: " + width + ", new H: " + height);
    }

    /**
     * Deletes all files in the external cache dir with extension EXTENSION
     */
    public static void clearVideoCache(Context androidContext) {
        final File mediaStorageDir = androidContext.getExternalCacheDir();
        if (mediaStorageDir != null) {
            final FilenameFilter mpegFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(EXTENSION);
                }
            };
            for (String del : mediaStorageDir.list(mpegFilter)) {
                File aMpegFile = new File(mediaStorageDir, del);
                aMpegFile.delete();
            }
        }
    }

    /**
     * Makes the shorter side 480 and rounds the longer side to the nearest multiple of 16, keeping
     * the aspect ratio approximately. Example: a 720x1280 portrait surface gives 1280*480/720 =
     * 853.3; 853.3/16 = 53.3 rounds to 53, and 53*16 = 848, so the result is 480x848. A square
     * surface takes the landscape branch and gives 480x480.
     */
    private Pair<Integer, Integer> calculateWidthHeight(int surfaceWidth, int surfaceHeight) {
        final Pair<Integer, Integer> widthAndHeight;
        int resultWidth = SHORTER_DIMENSION;
        float resultHeightFloat;
        int resultHeight;
        if (surfaceHeight > surfaceWidth) {
            // PORTRAIT
            resultHeightFloat = (surfaceHeight * SHORTER_DIMENSION) / (float) surfaceWidth;
            resultHeight = 16 * Math.round(resultHeightFloat / 16.0f); // Keep height X16
            widthAndHeight = new Pair<>(resultWidth, resultHeight);
        } else {
            // LANDSCAPE
            resultHeight = SHORTER_DIMENSION;
            resultHeightFloat = (surfaceWidth * SHORTER_DIMENSION) / (float) surfaceHeight;
            // Example: 1920x1080 gives 1920*480/1080 = 853.3, rounded to 848, so the result is
            // 848x480.
            resultWidth = 16 * Math.round(resultHeightFloat / 16.0f); // Keep surfaceWidth X16
            widthAndHeight = new Pair<>(resultWidth, resultHeight);
        }
        return widthAndHeight;
    }


    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getOutputPath() {
        return outputPath;
    }

    /**
     * Configures encoder and muxer state, and prepares the input Surface.
     */
    String prepareEncoder(Context context, EGL10 rentatixEgl, EGLDisplay eglDisplay, EGLConfig eglConfig, int rotation) throws IOException {

        // Create a MediaCodec encoder, and configure it with our format.  Get a Surface
        // we can use for input and wrap it with a class that handles the EGL work.
        final File mediaStorageDir = context.getExternalCacheDir();
        // The random name ends in the .mp4 extension and sits in the external cache, so
        // clearVideoCache deletes every recording made here.
        File mediaFile = new File(mediaStorageDir, UUID.randomUUID().toString() + EXTENSION);
        outputPath = mediaFile.toString();
        LOG.debug("output file is " + outputPath);

        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        format.setInteger("rotation-degrees", rotation);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface after configure and before start. With
        // COLOR_FormatSurface, frames reach the encoder only through this surface.
        mInputSurface = new CodecInputSurface(mEncoder.createInputSurface(), rentatixEgl, eglDisplay, eglConfig);
        mEncoder.start();

        // Create a MediaMuxer.  We can't add the video track and start() the muxer here,
        // because our MediaFormat doesn't have the Magic Goodies.  These can only be
        // obtained from the encoder after it has started processing data.
        //
        // We're not actually interested in multiplexing audio.  We just want to convert
        // the raw H.264 elementary stream we get from MediaCodec into a .mp4 file.
        {
            try {
                mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException ioe) {
                throw new RuntimeException("MediaMuxer creation failed", ioe);
            }

            // Reset for each preparation. The track is added and the muxer started only in
            // drainEncoder, once the encoder reports its output format.
            mTrackIndex = -1;
            mMuxerStarted = false;
        }
        
        return outputPath;
    }

    /**
     * Releases encoder resources.
     */
    void releaseEncoder(EGL10 rentatixEgl, EGLDisplay eglDisplay) {
        LOG.debug("releasing encoder objects");
        // Each resource is null-checked, so this can run after prepareEncoder stopped partway.
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release(rentatixEgl, eglDisplay);
            mInputSurface = null;
        }
        if (mMuxer != null) {
            // Stopping a muxer that never started throws, which tells the caller the recording
            // is empty; the muxer is released either way.
            try {
                mMuxer.stop();
            } finally {
                mMuxer.release();
                mMuxer = null;
            }
        }
    }

    /**
     * Extracts all pending data from the encoder.
     * <p/>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
     * Calling this with endOfStream set should be done once, right before stopping the recording.
     */
    void drainEncoder(boolean endOfStream) {
        // 10,000 microseconds, so each dequeue waits at most 10 ms.
        final int TIMEOUT_USEC = 10000;
        LOG.debug("drainEncoder(" + endOfStream + ")");

        if (endOfStream) {
            LOG.debug("sending EOS to encoder");
            mEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    // Without EOS the first empty poll ends the drain; frames still being encoded
                    // are collected by a later call.
                    break;          // out of while
                }
                // no output available yet, keep waiting for EOS
                LOG.debug("no output available, spinning to await EOS");
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    // A MediaMuxer only accepts tracks before start(), so a second format change
                    // cannot be handled.
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                LOG.debug("encoder output format changed: " + newFormat);

                // now that we have the Magic Goodies, start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                LOG.warn("unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    LOG.debug("ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // The codec config data already reached the muxer in the format passed to
                    // addTrack. A size of zero keeps it from being written again as a sample.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        // Sample data can only be written to a started muxer, which requires the
                        // format change to come before any data.
                        throw new RuntimeException("muxer hasn't started");
                    }

                    ((Buffer) encodedData).position(mBufferInfo.offset);
                    ((Buffer) encodedData).limit(mBufferInfo.offset + mBufferInfo.size);
                    // Position and limit were set above so the muxer reads only the valid range
                    // from offset to offset + size.
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    LOG.debug("sent " + mBufferInfo.size + " bytes to muxer");
                }

                // Every dequeued buffer must be returned, including config and empty ones;
                // otherwise the encoder runs out of output buffers and stops producing output.
                mEncoder.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        LOG.warn("reached end of stream unexpectedly");
                    } else {
                        LOG.debug("end of stream reached");
                    }
                    // When EOS was requested, this flag is the only way out of the loop; an empty
                    // poll just repeats after the 10 ms timeout.
                    break;      // out of while
                }
            }
        }
    }

}
