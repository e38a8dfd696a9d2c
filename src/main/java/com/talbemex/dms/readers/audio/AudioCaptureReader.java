package com.talbemex.dms.readers.audio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;

/**
 * Push-style audio reader. Its sample methods return nothing, and the native detector is
 * constructed with this reader.
 */
public abstract class AudioCaptureReader extends BaseCaptureReader {
    private static final String TAG = "AudioCaptureReader";

    private AudioNative mDetector;

    private int mSampleRate;
    private int mChannels;

    /**
     *  Constructor. Required settings are done manually in the producer application for getting audio samples
     *
     * @param symbologyMask Mask of Symbology enums of supported symbologies
     * @param options Any additional options are provided in this parameter
     * @param sampleRate Sampling rate of the audio stream
     * @param channels Number of audio channels, currently only mono/1 channel is supported
     */
    public AudioCaptureReader(int symbologyMask, @Nullable ReaderOptions options, int sampleRate, int channels) throws ReaderException {
        // An audio symbology must be present and no image symbology may be. After that, only 16000
        // Hz mono input is accepted.
        super(symbologyMask, options);
        if (!validateSymbologies(symbologyMask, BaseReader.ReaderType.AudioReader)){
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }

        if (validateSymbologies(symbologyMask, BaseReader.ReaderType.ImageReader)){
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }

        if (sampleRate != 16000 || channels != 1){
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
        }

        mSampleRate = sampleRate;
        mChannels = channels;

        // Native load failures are turned into a ReaderException with the missing-module message,
        // so callers handle a single exception type.
        try {
            mDetector = new AudioNative(this);
            mDetector.start();
        } catch (UnsatisfiedLinkError | SecurityException ex) {
            Log.e(TAG, "Unable to load audio watermark module", ex);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }   

    @Override
    public void release() {
        // The detector is stopped and nulled under the action lock. A concurrent
        // processAudioSamples therefore sees either a live detector or null.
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

    @Override
    public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) {
        super.setPerformanceStrategy(strategy);
    }

    /**
     * Call this method continually to provide audio samples for audio watermark detection.
     *
     * @param buf    Audio samples in a byte array, currently only supports SignedPCM 16-bit
     * @param length Number of 16-bit samples in the provided buffer
     * @throws ReaderException Thrown if the module does not support the provided arguments
     */
    public void processAudioSamples(@NonNull final byte[] buf, int length) throws ReaderException {
        // Samples are 16-bit, so the byte count passed on is twice length; for example, 1024
        // samples give 2048 bytes. After release, input is dropped without error.
        mActionLock.lock();
        try {
            if (mDetector != null){
                mDetector.incomingAudioBuffer(buf, length * 2);
            }
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Call this method continually to provide audio samples for audio watermark detection.
     *
     * @param buffer    Audio samples in a ByteBuffer, currently only supports SignedPCM 16-bit
     * @throws ReaderException Thrown if the module does not support the provided arguments
     */
    public void processAudioSamples(@NonNull final ByteBuffer buffer) throws ReaderException {
        // Passes the bytes from the array start up to the buffer's position, so samples must be
        // written and the buffer not flipped. array() throws for a buffer with no accessible
        // backing array, such as a direct buffer.
        mActionLock.lock();
        try {
            if (mDetector != null){
                mDetector.incomingAudioBuffer(buffer.array(), buffer.position());
            }
        } finally {
            mActionLock.unlock();
        }
    }
}
