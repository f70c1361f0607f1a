/*
 * Turns the signal into 16-bit stereo PCM at 38400 Hz and plays it through a streaming AudioTrack.
 * Data objects call sendFloat or sendSample, samples gather as interleaved left/right pairs in
 * mBuffer, and the buffer goes to the track when it is nearly full or on flush. start must run
 * before any send, flush or stop, because they all use the track it creates.
 */
package com.jaldanex.dmx;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

public class Port {

	private static final int LEFT_CHANNEL = 0;

	private static final int RIGHT_CHANNEL = 1;

	protected static final int RATE = 38400;
	
	private static final int SIZE_BUFFER = 1024 * 40;
	
	private static final int MIN_BUFFER_SIZE = AudioTrack.getMinBufferSize(
	        RATE,
	        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
	
	private AudioTrack mAudioTrack;

	/**
	 * Interleaved left/right pairs; current is the next free index and is always even.
	 */
	private short[] mBuffer = new short[SIZE_BUFFER];

	private int current = 0;
	
	private short mLastLeft = 0;
	private short mLastRight = 0;

	private Options mOptions;
	
	public Port(Options pOptions) {
		mOptions = pOptions;
	}
	
	@SuppressLint("NewApi") 
	private void setValue(float pValue) {		
		// Below API 21 both channels are set to full volume and pValue is ignored; newer versions
		// pass pValue to setVolume.
		if (Build.VERSION.SDK_INT < 21) {
			mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		} else {
			mAudioTrack.setVolume(pValue);
		}
	}
	
	private void writeBuffer() {
		Logger.debug("->> %s", current);
		// In streaming mode this write blocks until the track accepts the samples, which ties the
		// sending loop to the audio rate.
		mAudioTrack.write(mBuffer, 0, current);
		current = 0;
	}

	public void flush() {
		writeBuffer();
		mAudioTrack.flush();
	}
	
	public void send(DMXData pData) {
		pData.send(this);
	}
	
	
	public void sendFloat(float pValue) {
		sendSample(mOptions.getConvertLeft(pValue), mOptions.getConvertRight(pValue));
	}

	
	public void sendSample(short pSample) {
		// Mono helper that drives the right channel as the negative of the left.
		sendSample(pSample, (short)-pSample);
	}
	
	public void sendSample(short pLeft, short pRight) {
		// When a channel would jump straight across zero, such as from 32767 to -32767, a 0 sample
		// is written instead, so every sign change passes through zero for one sample. The short
		// product is computed as an int, so it can't overflow.
		if(mLastRight * pRight < 0) {
			pRight = 0;
		}
		if(mLastLeft * pLeft < 0) {
			pLeft = 0;
		}
		mBuffer[current + LEFT_CHANNEL] = pLeft;
		mBuffer[current + RIGHT_CHANNEL] = pRight;
		mLastLeft = pLeft;
		mLastRight = pRight;
		current+= 2;
		// Writes out once fewer than two slots remain; the 40960 slots hold 20480 stereo samples.
		if (current > SIZE_BUFFER - 2) {
			writeBuffer();
		}
	}

	/**
	 * Four zero pairs that serve as a gap after keep-alive and colour-piano frames.
	 */
	public void sendWhite() {
		for(int i = 0; i < 4 ; i++){
		sendZero();
		}
	}

	public void sendZero() {
		sendSample((short)0, (short)0);
	}
	
	
	public void start() {
		 // The track's own buffer is the platform minimum for this format, so a full mBuffer
		 // blocks in write until most of it has been taken.
		 mAudioTrack = new AudioTrack(
				 AudioManager.STREAM_MUSIC,
        		 RATE, 
        		 AudioFormat.CHANNEL_OUT_STEREO,
        		 AudioFormat.ENCODING_PCM_16BIT,
                 MIN_BUFFER_SIZE,
                 AudioTrack.MODE_STREAM);	
		Log.d("DMX", "Count channels="+mAudioTrack.getChannelCount());
		Log.d("DMX", "Sample Rate="+mAudioTrack.getSampleRate());
		Log.d("DMX", "Playback Rate="+mAudioTrack.getPlaybackRate());
		Log.d("DMX", "Buffer="+MIN_BUFFER_SIZE);
		setValue(AudioTrack.getMaxVolume());
		mAudioTrack.flush();
		mAudioTrack.play();
	}

	public void stop() {
		mAudioTrack.stop();
		mAudioTrack.release();
	};
}
