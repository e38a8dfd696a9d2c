package com.talbemex.dms.helpers.audiohelper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.talbemex.dms.internal.SdkInitProvider;

import java.nio.ByteBuffer;

/**
 * Records 16 kHz mono signed PCM16 from the microphone on a thread of its own, and hands each buffer to
 * onAudioBuffer() (and to the visualizer, if one is set). Each buffer is a heap buffer whose position is the number
 * of bytes recorded into it.
 */
public abstract class AudioHelper {
    private static final String TAG = "AudioHelper";
    private static final int Sample_Rate = 16000;
    private static final int Num_Channels = 1;

    private AudioRecord mRecorder = null;
    private Thread mRecordThread = null;
    private volatile boolean mRecording = false;
    private volatile VisualizationView mVisualizer = null;
    private final int mBufferSize;

    public AudioHelper() {
        int minBufferSize = AudioRecord.getMinBufferSize(Sample_Rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // About a tenth of a second of samples per buffer, and never less than the recorder's minimum.
        mBufferSize = Math.max(minBufferSize, Sample_Rate / 10 * 2);
    }

    /**
     * Called on the recording thread with each buffer of samples.
     */
    public abstract void onAudioBuffer(ByteBuffer audioData);

    public static boolean haveAudioPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || SdkInitProvider.getAppContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public void setVisualizer(VisualizationView visualizer) {
        mVisualizer = visualizer;
    }

    public int getSampleRate() {
        return Sample_Rate;
    }

    public int getNumChannels() {
        return Num_Channels;
    }

    public synchronized void start() {
        if (mRecording) {
            return;
        }
        if (mRecorder == null) {
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, Sample_Rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
        }
        mRecorder.startRecording();
        mRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        mRecordThread.start();
    }

    public synchronized void stop() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        try {
            mRecordThread.join(1000);
        } catch (InterruptedException e) {
            Log.v(TAG, "Join interrupted");
        }
        mRecordThread = null;
        mRecorder.stop();
    }

    public synchronized void release() {
        stop();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void record() {
        while (mRecording) {
            ByteBuffer buffer = ByteBuffer.allocate(mBufferSize);
            int bytesRead = mRecorder.read(buffer.array(), 0, mBufferSize);
            if (bytesRead <= 0) {
                Log.e(TAG, "Audio read failed: " + bytesRead);
                break;
            }
            buffer.position(bytesRead);
            VisualizationView visualizer = mVisualizer;
            if (visualizer != null) {
                visualizer.updateSamples(buffer.array(), bytesRead);
            }
            onAudioBuffer(buffer);
        }
    }
}
