package com.rentatix.aurasmasdk.jni;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.rentatix.aurasmasdk.annotations.JniObject;
import com.rentatix.aurasmasdk.util.ALog;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Java provider of low-level audio processing for a player.
 */
@JniObject
public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener {

    private static final ALog LOG = new ALog("animAud");

    private static final int MUSIC_STREAM = AudioManager.STREAM_MUSIC;

    private final AudioManager audioManager;

    /**
     * The first writeSamples call creates this; reset sets it back to null.
     */
    volatile AudioTrack audioTrack = null;

    /**
     * Thread that is used to copy samples over to an sound {@link AudioTrack}.
     */
    private AudioCopyThread writeThread;

    /**
     * Rate of the current track; 0 until the first write.
     */
    private int sampleRate = 0;

    public static final String SOME_STRING = "someString";

    public AudioPlayer(Context context) {
        LOG.debug("Into AudioLoaderImpl constructor");
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Needs an earlier writeSamples call, since writeThread is created only there. If focus is
     * refused, playback still starts but the track is muted.
     */
    public void startPlaying() {
        writeThread.play();

        int result = audioManager.requestAudioFocus(this, MUSIC_STREAM, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LOG.info("request focus failed. Playing silently");
            if (audioTrack != null) {
                audioTrack.setStereoVolume(0f, 0f);
            }
        }
    }


    public void pause() {
        writeThread.pause();
    }

    /**
     * Resets everything back to default state. Basically preparing for a brand new stream.
     *
     */
    public void reset() {
        // The copy thread handles the stop later and releases its own track. The field is cleared
        // here, so the next writeSamples builds a new track and thread.
        audioManager.abandonAudioFocus(this);
        audioTrack = null;

        if (writeThread != null) {
            writeThread.stopWriting();
        }
    }

    /**
     * The method to write signed 16 bit PCM data to the audio track buffer. This can be called from C++ code.
     *
     * @param samples
     *            The array of samples containing the data.
     * @param sampleRate
     *            The sample rate of the data.
     * @param numChannels
     *            The number of channels.
     */
    public void writeSamples(short[] samples, int sampleRate, int numChannels) {
        // The first write fixes the channel count from this call; later calls can only change the
        // rate.
        if (audioTrack == null) {
            initializeAudioTrack(sampleRate, numChannels);
            this.sampleRate = sampleRate;
        }
        else if (sampleRate != this.sampleRate) {
            LOG.info("Changing sample rate from %1$d to %2$d", Integer.valueOf(this.sampleRate),
                    Integer.valueOf(sampleRate));
            // A rate change keeps the existing track and only alters its playback rate.
            audioTrack.setPlaybackRate(sampleRate);
            this.sampleRate = sampleRate;
        }

        // This only queues the samples. The copy thread writes them only while playing, so they
        // pile up while paused.
        writeThread.write(samples);
    }

    /**
     * Method called from C++ to inform clients of progress of the audio playback.
     *
     * @return Position in seconds.
     */
    public double playbackPosition() {
        AudioTrack track = audioTrack;
        if (track == null) {
            return 0;
        }
        else {
            // Head position counts frames, so dividing by frames per second gives seconds, e.g.
            // 88200 frames at 44100 Hz is 2.0 s.
            return (1.0 * track.getPlaybackHeadPosition()) / track.getPlaybackRate();
        }
    }

    private void initializeAudioTrack(int sampleRate, int numChannels) {
        int channelConfig;
        // Map the channel count to an output channel mask.
        if (numChannels == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        else if (numChannels == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }
        else if (numChannels == 4) {
            channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
        }
        else if (numChannels == 5 || numChannels == 6) {
                // A 5-channel stream still gets the six-channel mask.
                channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
        }
        else if (numChannels == 7 || numChannels == 8) {
                channelConfig = AudioFormat.CHANNEL_OUT_7POINT1;
        }
        else {
            // fall back to the default channel configuration for any other channel count
            channelConfig = AudioFormat.CHANNEL_OUT_DEFAULT;
        }

        // forcing 16 bit output
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // Eight times the platform minimum, e.g. a 4096-byte minimum gives 32768 bytes of headroom
        // between queued writes.
        int bufferSizeInBytes = 8 * AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        LOG.info("Values for input for AudioTrack = (streamType, sampleRateInHz, channelConfig, audioFormat,"
                + " bufferSizeInBytes, mode) are "
                + MUSIC_STREAM + " " + sampleRate + " " + channelConfig + " " + audioFormat + " " + bufferSizeInBytes
                + " " + AudioTrack.MODE_STREAM);
        audioTrack = new AudioTrack(MUSIC_STREAM, sampleRate, channelConfig, audioFormat, bufferSizeInBytes,
                AudioTrack.MODE_STREAM);

        // Each new track gets its own copy thread, which exits after releasing that track on stop.
        writeThread = new AudioCopyThread();
        writeThread.start();

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (audioTrack == null) return;

        int audioTrackState = audioTrack.getPlayState();
        if (audioTrackState != AudioTrack.PLAYSTATE_PLAYING && audioTrackState != AudioTrack.PLAYSTATE_PAUSED) return;

        switch(focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioTrack.setStereoVolume(1f, 1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                audioTrack.setStereoVolume(0f, 0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking lowers the volume to 10% rather than muting.
                audioTrack.setStereoVolume(0.1f, 0.1f);
                break;
        }
    }

    /**
     * Thread for copying in audio samples.
     */
    private class AudioCopyThread extends Thread {

        /**
         * A blocking queue, because callers add samples from their own thread while the copy
         * thread removes them.
         */
        private final Queue<short[]> samplesToWrite = new LinkedBlockingQueue<>();

        /**
         * The track this thread writes to and releases on stop.
         */
        private final AudioTrack track = audioTrack;

        private boolean stopped;

        private volatile boolean pendingStop;

        /**
         * Starts paused, so nothing is written until play is requested.
         */
        private boolean paused = true;

        private volatile boolean pendingPause;

        private volatile boolean pendingPlay;

        @Override
        public void run() {
            // Control calls only set flags, and every track call happens on this thread. Each pass
            // runs stop, then pause or play, then at most one buffer write.
            while (!stopped) {
                // Stop overrides any pending pause or play and discards queued samples.
                if (pendingStop) {
                    track.stop();
                    track.flush();
                    track.release();
                    samplesToWrite.clear();
                    pendingStop = false;
                    stopped = true;
                }
                else {
                    // A pause and a play seen in the same pass cancel out and leave the current
                    // state unchanged.
                    if (pendingPause && pendingPlay) {
                        pendingPause = false;
                        pendingPlay = false;
                    }
                    else if (pendingPause) {
                        track.pause();
                        pendingPause = false;
                        paused = true;
                    }
                    else if (pendingPlay) {
                        track.play();
                        pendingPlay = false;
                        paused = false;
                    }

                    if (!paused && !samplesToWrite.isEmpty()) {
                        short[] samples = samplesToWrite.remove();
                        // In streaming mode this blocks until the data is queued and returns the
                        // count written or a negative error code.
                        int retVal = track.write(samples, 0, samples.length);
                        if (retVal == AudioTrack.ERROR_INVALID_OPERATION) {
                            LOG.error("Invalid operation, audioTrack not properly initialised");
                        }
                        else if (retVal == AudioTrack.ERROR_BAD_VALUE) {
                            LOG.error("Bad value, audioTrack parameters don't resolve to valid data and indexes");
                        }
                        else if (retVal < samples.length) {
                            LOG.warn("Short audio write of %1$d samples out of %2$d", Integer.valueOf(retVal),
                                    Integer.valueOf(samples.length));
                        }
                    }
                    else {
                        try {
                            // Sleeps 20 ms when paused or idle so the loop does not spin.
                            Thread.sleep(20);
                        }
                        catch (InterruptedException e) {
                            // An interrupt just restarts the loop; only a stop ends the thread.
                            continue;
                        }
                    }
                }
            }

        }

        private void write(short[] samples) {
            samplesToWrite.offer(samples);
        }

        /**
         * Cancel all audio writes and stop thread.
         */
        public void stopWriting() {
            pendingStop = true;
        }

        /**
         * Pause until a new message is posted.
         */
        public void pause() {
            pendingPause = true;
        }

        /**
         * Allow new messages to be posted for playback.
         */
        public void play() {
            pendingPlay = true;
        }
    }
}
