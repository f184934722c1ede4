package com.pridero.ehome.proto;

import com.ixnezo.ds007.utils.H264Decode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Receive window for version-1 camera frames (u16 serial, fragments 0..total-1). Each frame is
 * answered once with a NACK listing its missing fragments: an empty one when it is complete, or
 * when a newer frame arrives before it is. Complete frames are shown in serial order; a frame still
 * incomplete once win newer frames have arrived is dropped (one never seen at all, at once).
 * Packets up to RINGLEN frames behind are late and ignored; one further away restarts the window.
 */
public class CameraRecieve {
	private static final int RINGLEN = 256;

	private CameraProtocol camera;
	private CameraProtoRecord record = null;
	private Frame[] frames = new Frame[RINGLEN];
	private int win = 1;
	private int first; // oldest serial not yet shown or dropped
	private int last; // newest serial seen
	private boolean showtime = false;

	public CameraRecieve(int win, CameraProtocol camera) {
		this.camera = camera;
		setWin(win);
	}

	private void setWin(int win) {
		this.win = Math.max(1, Math.min(win & 0xff, RINGLEN - 1));
	}

	public void setRecord(CameraProtoRecord record) {
		this.record = record;
	}

	public void init(int serial, int timestamp, int total, int win, int index, byte[] data) {
		setWin(win);
		first = last = serial & 0xffff;
		if (record != null)
			record.init_win(this.win, 0, 0, 0, pos(first));
		jpegPacket(serial, timestamp, total, index, data);
	}

	public boolean isShowtime() {
		return showtime;
	}

	private static int pos(int serial) {
		return serial & (RINGLEN - 1);
	}

	// signed distance a - b of two u16 serials
	private static int diff(int a, int b) {
		return (short) (a - b);
	}

	public void jpegPacket(int serial, int timestamp, int total, int index, byte[] data) {
		serial &= 0xffff;
		total &= 0xff;
		index &= 0xff;
		int d = diff(serial, first);
		if (data == null || index >= total || (d < 0 && d > -RINGLEN))
			return;
		if (d < 0 || d >= RINGLEN) {
			Arrays.fill(frames, null);
			first = last = serial;
		}
		if (diff(serial, last) > 0) {
			for (int s = first; s != serial; s = (s + 1) & 0xffff) {
				Frame f = frames[pos(s)];
				if (f != null && !f.is_send_nack) {
					sendNack(f);
					if (record != null)
						record.send_incomplete_nack(pos(s));
				}
			}
			last = serial;
		}
		Frame frm = frames[pos(serial)];
		if (frm == null) {
			frm = frames[pos(serial)] = new Frame(serial, total);
			if (record != null)
				record.init_frame(pos(serial), serial, total, timestamp);
		}
		if (frm.addFrag(index, data) && record != null)
			record.add_frag(pos(serial), index, timestamp);
		if (frm.isFull() && !frm.is_send_nack) {
			sendNack(frm);
			if (record != null)
				record.send_complete_nack(pos(serial));
		}
		show();
	}

	private void show() {
		while (diff(last, first) >= 0) {
			Frame f = frames[pos(first)];
			if (f != null && f.isFull()) {
				showFrame(f);
				if (record != null)
					record.send_jpg(pos(first));
			} else if (diff(last, first) < (f == null ? 1 : win)) {
				break;
			}
			frames[pos(first)] = null;
			first = (first + 1) & 0xffff;
			if (record != null)
				record.save_pos(pos(first));
		}
	}

	private void showFrame(Frame f) {
		byte[] jpg = f.getFrame();
		if (camera.encrypt >= -125 && camera.encrypt <= -123) {
			if (!camera.init_H264) {
				H264Decode.Init();
				camera.init_H264 = true;
			}
			jpg = H264Decode.Decode(jpg);
		}
		if (jpg != null && jpg.length > 0) {
			showtime = true;
			camera.sendJpgMsg(f.serial, jpg, jpg.length);
		}
	}

	private void sendNack(Frame frm) {
		try {
			camera.sendNack(frm.serial, frm.getNack());
			frm.is_send_nack = true;
		} catch (IOException e) {
			Log.e(e.getMessage());
		}
	}

	private static class Frame {
		private final byte[][] frags;
		private int recvd_frag;
		boolean is_send_nack;
		final int serial;

		Frame(int serial, int total) {
			this.serial = serial;
			this.frags = new byte[total][];
		}

		// false for a repeat or for an index outside the frame's first-seen total
		boolean addFrag(int index, byte[] data) {
			if (index >= frags.length || frags[index] != null)
				return false;
			frags[index] = data;
			recvd_frag++;
			return true;
		}

		boolean isFull() {
			return recvd_frag == frags.length;
		}

		byte[] getFrame() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte[] b : frags)
				out.write(b, 0, b.length);
			return out.toByteArray();
		}

		// [missing count, serial, missing fragment indices...] as CameraProtocol.sendNack writes it
		int[] getNack() {
			int[] nack = new int[frags.length - recvd_frag + 2];
			nack[1] = serial;
			for (int i = 0; i < frags.length; i++)
				if (frags[i] == null)
					nack[2 + nack[0]++] = i;
			return nack;
		}
	}
}
