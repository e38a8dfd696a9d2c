package com.talbemex.dms.readers.audio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Synchronous audio reader: each processAudioSamples call returns any results decoded from that
 * input.
 */
public class AudioReader extends BaseReader {
    private static final String TAG = "AudioReader";

    private AudioNative mDetector;

    private int mSampleRate;
    private int mChannels;

    /**
     * Constructor. Required settings are done manually in the producer application for getting audio samples
     *
     * @param symbologyMask Mask of Symbology enums of supported symbologies
     * @param options       Any additional options are provided in this parameter
     * @param SampleRate    Sampling rate of the audio stream
     * @param channels      Number of audio channels, currently only mono/1 channel is supported
     */
    public AudioReader(int symbologyMask, @Nullable ReaderOptions options, int SampleRate, int channels) throws ReaderException {
        // An audio symbology must be present and no image symbology may be. After that, only 16000
        // Hz mono input is accepted.
        super(symbologyMask, options);
        if (!validateSymbologies(symbologyMask, ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }

        if (validateSymbologies(symbologyMask, ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }

        if (SampleRate != 16000 || channels != 1) {
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
        }

        mSampleRate = SampleRate;
        mChannels = channels;

        // Native load failures become a ReaderException with the missing-module message.
        try {
            mDetector = new AudioNative(true);
            mDetector.start();
        } catch (UnsatisfiedLinkError | SecurityException ex) {
            Log.e(TAG, "Unable to load audio watermark module", ex);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    @Override
    public void clearCache() {
        super.clearCache();

        mActionLock.lock();
        try {
            if (mDetector != null)
                mDetector.clearCache();
        } finally {
            mActionLock.unlock();
        }
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getNumChannels() {
        return mChannels;
    }

    /**
     * Applies the strategy to both the base reader and the native detector.
     */
    @Override
    public void setPerformanceStrategy(PerformanceStrategy strategy) {
        super.setPerformanceStrategy(strategy);
        mActionLock.lock();
        try {
            if (mDetector != null)
                mDetector.setPerformanceStrategy(strategy);
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Call this method continually to provide audio samples for audio watermark detection.
     *
     * @param buf    Audio samples in a byte array, currently only supports SignedPCM 16-bit
     * @param length Number of 16-bit samples in the provided buffer
     * @throws ReaderException Thrown if the module does not support the provided arguments
     */
    @Nullable
    public List<ReadResult> processAudioSamples(@NonNull final byte[] buf, int length) throws ReaderException {

        // Returns null after release. Otherwise it returns whatever the detector returned, which
        // may also be null. The byte count passed on is twice length, since samples are 16-bit.
        mActionLock.lock();
        List<ReadResult> results;
        try {
            if (mDetector == null) {
                results = null;
            } else {
                results = mDetector.incomingAudioBufferSync(buf, length * 2);
            }
        } finally {
            mActionLock.unlock();
        }
        return results;
    }

    /**
     * Call this method continually to provide audio samples for audio watermark detection.
     *
     * @param buffer Audio samples in a ByteBuffer, currently only supports SignedPCM 16-bit
     * @throws Exception Thrown if the module does not support the provided arguments
     */
    @Nullable
    public List<ReadResult> processAudioSamples(@NonNull final ByteBuffer buffer) throws Exception {

        mActionLock.lock();
        List<ReadResult> results;
        try {
            if (mDetector == null) {
                results = null;
            } else {
                // The position is the byte count written so far, read from the start of the
                // backing array.
                results = mDetector.incomingAudioBufferSync(buffer.array(), buffer.position());
                if (results != null) {
                    // Each decoded result is reported to metrics while the lock is still held.
                    for (ReadResult readResult : results) {
                        Metrics.getInstance().reportReadMetric(readResult.getDecodedPayload());
                    }
                }
            }
        } finally {
            mActionLock.unlock();
        }
        return results;
    }

    @Override
    public void release() {
        // The detector is stopped and nulled under the lock, so sample calls already in progress
        // finish first and later ones return null.
        mActionLock.lock();
        try {
            if (mDetector != null)
                mDetector.stop();
            mDetector = null;
            super.release();
        } finally {
            mActionLock.unlock();
        }
    }
}
