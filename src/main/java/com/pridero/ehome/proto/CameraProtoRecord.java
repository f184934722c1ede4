/*
 * Callback interface for tracing frame reassembly: window setup, ring position, new frames,
 * fragments, NACKs and finished images, each identified by a ring slot index.
 */
package com.pridero.ehome.proto;

public interface CameraProtoRecord {
	public void init_win(int drop, int show, int nack, int dyn, int pos);
	public void save_pos(int pos);
	public void init_frame(int index, int serial, int fragnum, int timestamp);
	public void add_frag(int index, int fragidx, int timestamp);
	public void send_complete_nack(int index);
	public void send_incomplete_nack(int index);
	public void send_jpg(int index);
	
}
