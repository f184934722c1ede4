/*
 * One background thread reads microphone frames, encodes them and passes each one to the camera
 * captured at start. The thread field serves as both the run flag and the ownership token, which
 * startRecording sets and stopRecording clears.
 */
package com.pridero.ehome.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ixnezo.ds007.utils.AudioCodec;
import com.pridero.ehome.proto.CameraProtocol;
import com.pridero.ehome.proto.Log;

/**
 * Talk mode: records 8 kHz 16-bit mono from the microphone and sends it to the camera in 20 ms
 * frames coded with AudioCodec (rate code 0, format 1 in CameraProtocol.sendAudio).
 */
public class AudioRecorder {
	private static final int RATE = 8000;
	/**
	 * 8000 / 50 gives 160 samples per 20 ms, and at 2 bytes per sample that is 320 bytes.
	 */
	private static final int FRAME = RATE / 50 * 2;
	private static final AudioRecorder instance = new AudioRecorder();
	private CameraProtocol camera;
	private volatile Thread thread;

	public static AudioRecorder getInstance() {
		return instance;
	}

	public void setCamera(CameraProtocol camera) {
		this.camera = camera;
	}

	public boolean isStartThread() {
		return thread != null;
	}

	public synchronized void startRecording() {
		if (thread != null)
			return;
		// The thread keeps the camera set at start, so a later setCamera does not reach a running
		// recorder.
		final CameraProtocol cam = camera;
		thread = new Thread("AudioRecorder") {
			@Override
			public void run() {
				AudioRecord rec = null;
				try {
					int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT), FRAME * 4);
					rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, size);
					rec.startRecording();
					byte[] pcm = new byte[FRAME];
					byte[] coded = new byte[FRAME / 2];
					int seq = 0;
					// stopRecording clears the field, so the loop ends after the current read. A
					// newer thread left in the field also stops this one.
					while (thread == this) {
						int n = rec.read(pcm, 0, pcm.length);
						if (n <= 0)
							break;
						cam.sendAudio(seq, coded, AudioCodec.encode(pcm, 0, n, coded, 0));
						// The sequence wraps at 16 bits, so 65535 becomes 0.
						seq = (seq + 1) & 0xffff;
					}
				} catch (Exception e) {
					Log.e("AudioRecorder: " + e.getMessage());
				} finally {
					if (rec != null)
						rec.release();
					synchronized (AudioRecorder.this) {
						// Clears the field only if it still holds this thread, so a newer
						// recorder's handle survives.
						if (thread == this)
							thread = null;
					}
				}
			}
		};
		thread.start();
	}

	public void stopRecording() {
		Thread t;
		synchronized (this) {
			t = thread;
			thread = null;
		}
		// Joining is skipped on the recorder thread itself, which would wait on itself. Otherwise
		// it waits at most one second.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
