/*
 * Writes each CameraProtoRecord event as one CRLF-terminated text line to a file stream supplied
 * through the package-private constructor. Each line carries a tag such as [FRAME] or [NACK_N] and
 * a System.currentTimeMillis stamp. Every line is flushed at once, so the file holds all events up
 * to the last one even if the stream is never closed.
 */
package com.pridero.ehome.proto;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraProtoSaveFile implements CameraProtoRecord {

	public static final String CAMERA_FILE = "CameraProtoRecord.bin";
	
	private DataOutputStream out = null;
	private FileOutputStream outFile = null;
	
	CameraProtoSaveFile(FileOutputStream outFile){
		this.outFile = outFile;
		// The buffered stream wraps the caller's FileOutputStream, and nothing here closes it, so
		// closing stays with the caller.
		out = new DataOutputStream(new BufferedOutputStream(this.outFile));
	}
	
	private void writeStr(String s) {
		try {
			// writeBytes keeps only the low byte of each char, which preserves the ASCII text
			// built here. IO errors are printed and swallowed, so tracing never interrupts the
			// caller.
			out.writeBytes(s + "\r\n");
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void init_win(int drop, int show, int nack, int dyn, int pos) {
		String str = "[WIN] "
				+ System.currentTimeMillis()
				+ " pos:" + pos
				+ " drop:" + drop
				+ " show:" + show
				+ " nack:" + nack
				+ " dyn:" + dyn;
		writeStr(str);
	}

	@Override
	public void save_pos(int pos) {
		String str = "[POS] "
				+ System.currentTimeMillis()
				+ " pos:" + pos;
		writeStr(str);
	}
	
	@Override
	public void init_frame(int idx, int serial, int frag_num, int timestamp) {
		String str = "[FRAME] "
				+ System.currentTimeMillis()
				+ " index:" + idx
				+ " serial:" + serial
				+ " fragment:" + frag_num
				+ " timestamp:" + timestamp;
		writeStr(str);
	}
	
	@Override
	public void add_frag(int idx, int frag_idx, int timestamp) {
		String str = "[FRAG] "
				+ System.currentTimeMillis()
				+ " index:" + idx
				+ " frag_idx:" + frag_idx
				+ " timestamp:" + timestamp;
		writeStr(str);
	}
	
	@Override
	public void send_complete_nack(int idx) {
		String str = "[NACK_N] "
				+ System.currentTimeMillis()
				+ " index:" + idx;
		writeStr(str);
	}
	
	@Override
	public void send_incomplete_nack(int idx) {
		// Same format as send_complete_nack but tagged NACK_O, so the two NACK kinds can be told
		// apart in the log.
		String str = "[NACK_O] "
				+ System.currentTimeMillis()
				+ " index:" + idx;
		writeStr(str);
	}
	
	
	@Override
	public void send_jpg(int idx) {
		String str = "[JPEG] "
				+ System.currentTimeMillis()
				+ " index:" + idx;
		writeStr(str);
	}

}
