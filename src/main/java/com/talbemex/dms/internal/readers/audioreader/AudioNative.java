/*
 * Converts little-endian PCM16 bytes into short samples, hands them to a native reader and turns
 * its JSON answer into ReadResults. start must run before any buffer is given, since it creates
 * the native instance and, when asynchronous, the AudioFlow of four 4096-sample buffers and the
 * reader thread. stop clears mRunning, ends that thread and frees the native instance. A
 * PayloadCache held by each instance supplies the third ReadResult argument.
 */
package com.talbemex.dms.internal.readers.audioreader;

import android.util.Log;

import com.talbemex.dms.imported.audioflow.AudioBufferBase;
import com.talbemex.dms.imported.audioflow.AudioBufferFactory;
import com.talbemex.dms.imported.audioflow.AudioBufferShort;
import com.talbemex.dms.imported.audioflow.AudioFlow;
import com.talbemex.dms.internal.ReaderNotify;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.PayloadCache;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Glue to the native audio watermark reader (16 kHz mono signed PCM16). Used synchronously, each buffer is read on
 * the caller's thread. Used asynchronously, the samples are queued through an AudioFlow and read on a thread of
 * its own, and reads are reported to the owning capture reader through ReaderNotify.
 */
public class AudioNative {
    private static final String TAG = "AudioNative";
    /**
     * The rate passed to nativeInitialize; samples are handed on as given, with no resampling.
     */
    private static final int Sample_Rate = 16000;
    private static final int Num_Buffers = 4;
    /**
     * Capacity of each queued buffer in samples, so one buffer takes 8192 input bytes; longer
     * input is split over several buffers.
     */
    private static final int Buffer_Samples = 4096;

    private final boolean mSync;
    private final ReaderNotify mNotify = new ReaderNotify();
    private final PayloadCache mCache = new PayloadCache();
    private BaseReader.PerformanceStrategy mStrategy = BaseReader.PerformanceStrategy.Streaming_Managed;
    private AudioFlow mFlow;
    private Thread mReaderThread;
    /**
     * Volatile because stop clears it on the caller's thread while the reader thread and the
     * producer loop poll it.
     */
    private volatile boolean mRunning = false;
    /**
     * Handle from nativeInitialize, passed back on every native call; set to zero after stop frees
     * it.
     */
    private long mInstance;

    native private long nativeInitialize(int sampleRate);
    native private void nativeUninitialize(long instance);
    native private String nativeReadAudio(long instance, short[] samples, int numSamples);

    /**
     * Asynchronous reader reporting to the given capture reader.
     */
    public AudioNative(BaseCaptureReader reader) throws UnsatisfiedLinkError, SecurityException {
        // Reporting to a capture reader needs the reader thread, so this delegates with sync
        // false.
        this(false);
        mNotify.setBaseReader(reader);
    }

    public AudioNative(boolean sync) throws UnsatisfiedLinkError, SecurityException {
        mSync = sync;
        // Loading here makes a missing native library fail in the constructor, before start calls
        // any native method.
        System.loadLibrary("AudioWatermark");
    }

    public void start() {
        mInstance = nativeInitialize(Sample_Rate);
        mRunning = true;
        // Synchronous use needs no queue or thread, because incomingAudioBufferSync reads on the
        // caller's thread.
        if (!mSync) {
            mFlow = new AudioFlow(Num_Buffers, new AudioBufferFactory() {
                @Override
                public AudioBufferBase newInstance() {
                    return new AudioBufferShort(1, Buffer_Samples);
                }
            });
            mReaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readQueuedBuffers();
                }
            }, TAG);
            mReaderThread.start();
        }
    }

    public void stop() {
        mRunning = false;
        // Null when synchronous or when start never ran; otherwise the interrupt wakes the thread
        // blocked in dequeueBuffer so it sees mRunning is false.
        if (mReaderThread != null) {
            mReaderThread.interrupt();
            try {
                // Waits at most one second, and the native instance is freed afterwards whether or
                // not the thread has ended.
                mReaderThread.join(1000);
            } catch (InterruptedException e) {
                Log.v(TAG, "Join interrupted");
            }
            mReaderThread = null;
        }
        nativeUninitialize(mInstance);
        mInstance = 0;
    }

    public void clearCache() {
        mCache.clearCache();
    }

    public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) {
        mStrategy = strategy;
    }

    /**
     * Queues the samples for the reader thread. When every buffer is still queued, streaming drops the samples,
     * while a file strategy waits for a free buffer.
     */
    public void incomingAudioBuffer(byte[] data, int byteCount) {
        // Advances by the offset fill returns and ends when all bytes are queued or stop clears
        // mRunning. Example: 20000 bytes are 10000 samples, queued as 4096, 4096 and 1808.
        for (int offset = 0; mRunning && offset < byteCount; ) {
            AudioBufferBase buffer = mFlow.getProducerInterface().getBuffer();
            // Null means every buffer is still queued for the reader thread.
            if (buffer == null) {
                // Returning drops everything from offset onward, including any part of this call
                // not yet queued; File instead yields and retries the same offset.
                if (mStrategy != BaseReader.PerformanceStrategy.File)
                    return;
                Thread.yield();
                continue;
            }
            offset = fill((AudioBufferShort) buffer, data, offset, byteCount);
            mFlow.getProducerInterface().putBuffer(buffer);
        }
    }

    public List<ReadResult> incomingAudioBufferSync(byte[] data, int byteCount) {
        List<ReadResult> results = null;
        // One buffer sized to the whole input, byteCount / 2 samples, so nothing is split; an odd
        // trailing byte is ignored.
        AudioBufferShort buffer = new AudioBufferShort(1, byteCount / 2);
        fill(buffer, data, 0, byteCount);
        ReadResult result = read(buffer);
        if (result != null) {
            results = new ArrayList<>();
            results.add(result);
        }
        // Null rather than an empty list when nothing was read.
        return results;
    }

    private int fill(AudioBufferShort buffer, byte[] data, int offset, int byteCount) {
        // Takes as many whole samples as fit. Example: a 4096-sample buffer at offset 8192 of
        // 10000 bytes gets (10000 - 8192) / 2 = 904 samples.
        int samples = Math.min(buffer.getBufferSize(), (byteCount - offset) / 2);
        for (int i = 0; i < samples; i++, offset += 2) {
            // Little-endian: the low byte is masked to 0..255, the high byte keeps its sign when
            // shifted. Bytes 0x34, 0x12 give 0x1234; bytes 0x00, 0xFF give -256.
            buffer.setSample(0, i, (short) ((data[offset] & 0xff) | (data[offset + 1] << 8)));
        }
        buffer.setNumSamples(samples);
        // With no whole sample left, such as a single leftover byte, it returns byteCount so the
        // caller's loop ends instead of never advancing.
        return samples > 0 ? offset : byteCount;
    }

    private void readQueuedBuffers() {
        AudioFlow.Consumer consumer = mFlow.getConsumerInterface();
        while (mRunning) {
            try {
                // Blocks until the producer queues a buffer or stop interrupts the wait.
                AudioBufferBase buffer = consumer.dequeueBuffer();
                ReadResult result = read((AudioBufferShort) buffer);
                // The buffer goes back as soon as it has been read, so the producer can refill it
                // while results are reported.
                consumer.returnBuffer(buffer);
                if (result != null) {
                    List<ReadResult> results = new ArrayList<>();
                    results.add(result);
                    // Runs on the reader thread; ReaderNotify passes the results to the capture
                    // reader set in the constructor.
                    mNotify.notifyOfReadResults(results);
                }
            } catch (InterruptedException e) {
                // stop() interrupts the wait
            }
        }
    }

    /**
     * @return The read, or null when the native reader found nothing in the samples.
     */
    private ReadResult read(AudioBufferShort buffer) {
        String json = nativeReadAudio(mInstance, (short[]) buffer.getArray(), buffer.getNumSamples());
        if (json == null)
            return null;
        try {
            JSONObject result = new JSONObject(json);
            // A zero eCoreReadResult means nothing was read in these samples; any other value is a
            // read.
            if (result.getInt("eCoreReadResult") == 0)
                return null;
            Payload payload = new Payload(result.getString("strPayloadPath"));
            DataDictionary metadata = new DataDictionary();
            metadata.setValue("Decode_AudioTalbemex", payload.getPayloadString());
            // The new-read flag comes from this instance's cache, which clearCache resets.
            return new ReadResult(payload, metadata, mCache.isNewRead(payload));
        } catch (JSONException e) {
            Log.e(TAG, "Invalid JSON data returned from the audio native detector");
            return null;
        }
    }
}
