/*
 * Plays 16-bit PCM samples through a streaming AudioTrack that is built lazily by the first
 * writeSamples call, using that call's sample rate and channel count. The same call creates and
 * starts an AudioWriterThread, which receives every later batch of samples, and startPlaying,
 * pause and reset drive that thread. Because writerThread exists only after the first
 * writeSamples, startPlaying and pause need that call to come first. Audio focus is requested in
 * startPlaying and abandoned in reset, and onAudioFocusChange turns the focus changes into volume
 * levels on the track.
 */
package com.rentatix.rentatix.trackingar;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.application.Logger;

/**
* This class plays audio that is contained in special samples frames with the animations. 
*/

public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener {
	final static Logger logTag = new Logger("animAud");
	private AudioWriterThread writerThread;
	AudioTrack track = null;
	private int sampleRate = 0;
	private final AudioManager audioManager;
	
	public AudioPlayer() {
		this.audioManager = (AudioManager)DataManager.getInstance().getSystemService(Context.AUDIO_SERVICE);
	}

	public void startPlaying() {
		writerThread.startPlayback();
		// When focus is not granted the track starts muted, and it is unmuted only by a later
		// AUDIOFOCUS_GAIN in onAudioFocusChange.
		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,		
        		AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED && track != null) {
        	track.setStereoVolume(0.0f, 0.0f);
        	}
	}
	
    public void pause() {
    	writerThread.pausePlayback();
	}

    public void reset() {
    	audioManager.abandonAudioFocus(this);
		// Checked because reset can come before any samples have arrived, when there is no writer
		// thread yet.
		if (writerThread != null) {
			writerThread.stopPlayback();
		}
	}
    
	public void writeSamples(short[] samples, int samplesPerSecond, int channelCount) {
		if (track == null) {
			// Initial setup.
			int channelConfig;
			// Counts 5 and 7 share the layouts of 6 and 8. Any other count, such as 3 or 9, falls
			// to the platform default configuration.
			switch (channelCount) {
			case 1:
				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
				break;
			case 2:
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
				break;

			case 4:
				channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
				break;
			case 5:
				// fall through
			case 6:
				channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
				break;
			case 7:
				// fall through
			case 8:
				channelConfig = AudioFormat.CHANNEL_OUT_7POINT1;
				break;

		    default:
				channelConfig = AudioFormat.CHANNEL_OUT_DEFAULT;
				break;
			}

			// The buffer is the platform minimum times this factor: 4 on fast devices and 8
			// otherwise. For example, a 4096-byte minimum on a slow device gives a 32768-byte
			// buffer.
			int factor = 4;
			// Fill the buffer 8 times unless the device is fast
			if (!DataManager.getInstance().isFastDevice()) {
				factor = 8;
			}
			int minBufferBytes = AudioTrack.getMinBufferSize(samplesPerSecond, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * factor;			

			String str = "Values for input for AudioTrack = (streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode) are "+
					AudioManager.STREAM_MUSIC + " " + samplesPerSecond + " " + channelConfig + " " + 
					AudioFormat.ENCODING_PCM_16BIT + " " + minBufferBytes + " " + AudioTrack.MODE_STREAM;
			track = new AudioTrack(AudioManager.STREAM_MUSIC,
					samplesPerSecond, channelConfig, AudioFormat.ENCODING_PCM_16BIT, 
					minBufferBytes, AudioTrack.MODE_STREAM);
			writerThread = new AudioWriterThread(this);
			writerThread.start();
			// Remembered so that later calls can tell when the rate changes.
			sampleRate = samplesPerSecond;
		} else {
			// Follow changes of the sample rate
			if (samplesPerSecond != sampleRate) {
				// Only the rate is followed. The channel layout stays as set up by the first call.
				track.setPlaybackRate(samplesPerSecond);
				sampleRate = samplesPerSecond;
			}
		}
		
		writerThread.write(samples);		
	}
	
	public double playbackPosition() {
		// Gives seconds played: frames played divided by the current rate in Hz. For example,
		// 88200 frames at 44100 Hz gives 2.0. It is 0 before the first samples arrive.
		return (null == track) ? 0 : (double)track.getPlaybackHeadPosition() / (double)track.getPlaybackRate();
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Focus changes are ignored while there is no track or the track is stopped.
		if (null != track && 
				(AudioTrack.PLAYSTATE_PLAYING == track.getPlayState() || AudioTrack.PLAYSTATE_PAUSED == track.getPlayState()) ) {
			switch (focusChange) {
	        case AudioManager.AUDIOFOCUS_GAIN:
	            track.setStereoVolume(1.0f, 1.0f);
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS:
	            track.setStereoVolume(0.0f, 0.0f); 
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	            track.setStereoVolume(0.0f, 0.0f); 
	            break;
	        // Ducking lowers the track to a tenth of full volume instead of muting it.
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	        	track.setStereoVolume(0.1f, 0.1f); 
	            break;
			}			
		}
	}
}
