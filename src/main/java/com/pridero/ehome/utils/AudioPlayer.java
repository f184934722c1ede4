/*
 * A single shared player keeps at most one AudioTrack. setParameter only records the format,
 * startPlaying builds and starts a track from it, addData writes to that track, and stopPlaying
 * releases it. New parameters apply only at the next startPlaying after a stop, because
 * startPlaying keeps an existing track.
 */
package com.pridero.ehome.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streams PCM from the camera to an AudioTrack.
 */
public class AudioPlayer {
	// the camera's 4-bit rate code; 0 is what AudioRecorder sends
	private static final int[] RATES = { 8000, 11025, 16000, 22050, 32000, 44100, 48000 };
	private static final AudioPlayer instance = new AudioPlayer();
	private AudioTrack track;
	private int rate = 8000;
	private int encoding = AudioFormat.ENCODING_PCM_16BIT;
	private int channelMask = AudioFormat.CHANNEL_OUT_MONO;

	public static AudioPlayer getInstance() {
		return instance;
	}

	public synchronized void setParameter(int rate, int bit, int channel) {
		// The rate is an index into RATES, so code 2 gives 16000, and an out-of-range code such as
		// 9 falls back to 8000.
		this.rate = rate >= 0 && rate < RATES.length ? RATES[rate] : RATES[0];
		encoding = bit == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		channelMask = channel == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
	}

	public synchronized void startPlaying() {
		if (track != null)
			return;
		// The stream buffer is never smaller than 8192 bytes.
		int size = Math.max(AudioTrack.getMinBufferSize(rate, channelMask, encoding), 8192);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelMask, encoding, size, AudioTrack.MODE_STREAM);
		track.play();
	}

	public synchronized void addData(byte[] data, int len) {
		// Data arriving before startPlaying or after stopPlaying is dropped.
		if (track != null)
			track.write(data, 0, len);
	}

	public synchronized void stopPlaying() {
		if (track != null) {
			track.release();
			track = null;
		}
	}
}
