/*
 * Reassembles audio frames from fragmented packets with 16-bit serials, held in a 64-slot ring.
 * init seeds the ring and stores the audio format; audioPacket filters each packet and passes it
 * to inQueue. inQueue stores the fragment, sends one NACK when a frame completes, moves the ring
 * base past it, and hands the next complete frame to playAudio. Format 0 frames go straight to the
 * AudioPlayer, while format 1 frames are queued for a decoder thread that runs until the camera
 * reports stop. An optional CameraProtoRecord receives a trace of frame and fragment events.
 */
package com.pridero.ehome.proto;

import com.ixnezo.ds007.utils.AudioCodec;
import com.pridero.ehome.utils.AudioPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioRecieve {
	private static final int MAX_BUFFER_SIZE = 1024 * 100;
	private static final int RINGLEN = 64;
	private static final int WINDOWSIZE = 16;
	public static final int TIMEOUT = 20000;
	private static final int TIMEUNIT = 10;
	
	private CameraProtocol camera = null;

	/**
	 * The slot is pos plus the 16-bit distance from first, wrapped at 64; for example, first 100,
	 * pos 3 and serial 105 give slot 8. A slot holding a different serial is replaced by a fresh
	 * Frame, which drops the old fragments.
	 */
	private void inQueue(int serial, int timestamp, int total, Fragment frag){
		int offset = u16_offset(first, serial);
		int idx = (pos + offset)%RINGLEN;
		if(frames[idx] == null 
		   || frames[idx].serial != serial
		   ){
			frames[idx] = new Frame(serial, total);
			frames[idx].timestamp = timestamp;
			if(record!=null){
				record.init_frame(idx, serial, total, timestamp);
			}
		}
		
		frames[idx].addFrag(frag);
		if(record != null){
			record.add_frag(idx, frag.index, timestamp);
		}
		// show_pos trails the current slot by half the window (8 slots), so only slots between
		// last_show_pos and show_pos are checked for playback.
		int show_pos = (idx + RINGLEN - WINDOWSIZE/2)%RINGLEN;
		
		if(frames[idx].isFull()){
			if(!frames[idx].is_send_nack){
				sendNack(frames[idx]);
			}
			if(record!=null){
				record.send_complete_nack(idx);
			}
			// Once a frame completes, the ring base moves just past it, so the next serial maps to
			// the following slot.
			pos = (idx+1)%RINGLEN;
			first = serial + 1;
		}

		// Scans forward from last_show_pos and plays at most one complete frame per packet, then
		// clears its slot and moves last_show_pos onto it.
		for(int i=0; i<(show_pos + RINGLEN - last_show_pos)%RINGLEN; i++){
			if(frames[(last_show_pos+1+i)%RINGLEN] != null
			 && frames[(last_show_pos+1+i)%RINGLEN].isFull()){
				if (!camera.getMute())
				playAudio(frames[(last_show_pos+1+i)%RINGLEN]);
				frames[(last_show_pos+1+i)%RINGLEN] = null ;
				last_show_pos = (last_show_pos+1+i)%RINGLEN;
				break;
			}
		}
	}

	private int first = 0;
	private int pos = 0;
	private Frame[] frames = new Frame[RINGLEN];
	private int local_seq = 0;
	private boolean showtime = false;
	private long showtimestamp = 0;
	private int timeout = 0;
	private byte[] h264data = null;
	private boolean init_Audio= false ;
	private int last_show_pos = 0;
	private AudioPlayer player = null ;

	
	private void init_win(int win){
	}
	
	private boolean in_zone(int serial, int first, int win){
		return (serial - first) < win;
	}
	
	/**
	 * is_send_nack allows at most one NACK per frame; after an IOException the flag stays false,
	 * so a later call can send again.
	 */
	private void sendNack(Frame frm){
		try{
			if(frm==null || frm.is_send_nack){
				return ;
			}
			camera.sendAudioNack(frm.serial, frm.getNack());
			frm.is_send_nack = true;
			Log.d("Send NACK, serial: " + frm.serial + " total:"+frm.total_frag+ " recv:"+frm.recvd_frag);
		}catch(IOException e){
			Log.e(e.getMessage());
		}
	}

	private PriorityBlockingQueue<Frame> DecodeQ;
	private Thread AudioDecodeThread;
	
	private void playAudio(Frame frm){
		if(frm==null || !frm.isFull()){
			return ;
		}
		try {
				
			// Format 1 frames are decoded on a background thread started on the first such frame;
			// format 0 data is written raw to an AudioPlayer created on first use.
			if (format == 1){
				synchronized(DecodeQ){
					DecodeQ.add(frm);
				}
				if (AudioDecodeThread == null){
					AudioDecodeThread=new AudioDecodeThread();
					AudioDecodeThread.start();
				}
			}else if (format == 0){
				if (camera.getMute()) return ;
				byte[] data;
				int len;
				data = frm.getFrame();
				len = data.length;
				 if(player == null){
			        player = AudioPlayer.getInstance();
					player.setParameter(rate, bit, channel);
					player.startPlaying();
			    }
				player.addData(data, len);
			}
			
		} catch (IOException e) {
			Log.v(e.getMessage());
			e.printStackTrace();
		}
		Log.d("Play audio, serial:" + frm.serial
				+ " total:"+frm.total_frag+ " lasttimeout:" + timeout);
	}

	public AudioRecieve(int win, CameraProtocol camera){
		init_win(win);
		pos=0;
		this.camera = camera;
		// Frames leave the queue in Frame.compareTo order, so the decoder takes the lowest serial
		// first; 1024 is only the initial capacity.
		DecodeQ = new PriorityBlockingQueue<Frame>(1024);
		AudioDecodeThread = null ;
	}
	
	public AudioRecieve(CameraProtocol camera){
		this.camera = camera;
		DecodeQ = new PriorityBlockingQueue<Frame>(1024);
		AudioDecodeThread = null ;
	}
	
	private int rate, format, channel, bit;
	
	/**
	 * Resets the ring to slot 0 with serial as its base and stores the fragment only when total
	 * passes isValidTotal. The format fields stored here decide how playAudio handles every later
	 * frame.
	 */
	public void init(int serial, int timestamp, int total, int win,
			int index, byte[] data, int rate, int format, int channel, int bit) {
		Fragment fg = new Fragment(index, data);
		pos = 0;
		int idx = pos;
		first = serial;
		if (isValidTotal(total)) {
			frames[idx] = new Frame(serial, total);
			frames[idx].timestamp = timestamp;
			frames[idx].addFrag(fg);
		}
		this.rate = rate;
		this.format = format;
		this.channel = channel;
		this.bit = bit;
	}

	private boolean isValidTotal(int total){
		return total >= 0 && total <= MAX_BUFFER_SIZE;
	}

	/**
	 * Forward distance from cur_seq to pkt_seq modulo 65536; for example, cur 65530 and pkt 4 give
	 * 10.
	 */
	private int u16_offset(int cur_seq, int pkt_seq){
		return pkt_seq >= cur_seq ? pkt_seq - cur_seq : pkt_seq
				- cur_seq + 0x10000;
	}
	
	private boolean u16_isbigger(int seq1, int seq2){
		if (seq2 >= seq1){
			return true;
		}else{
			return (seq2 - seq1 + 0x10000) > 0;
		}
	}
	
	public void audioPacket(int serial, int timestamp, int total, int index, byte[] data){

		if(!isValidTotal(total)){
			return;
		}
		Fragment fg = new Fragment(index, data);
		int offset = u16_offset(first, serial);
		// For 16-bit serials, this rejects packets up to 16 serials behind first. An offset of 16
		// or more resets the ring base to this serial at slot 0.
		if(offset >= 0 && offset < 0x10000 - WINDOWSIZE){
			if(offset >= WINDOWSIZE){
				first = serial;
				pos = 0;
			}
			inQueue(serial, timestamp, total, fg);
		}
	}
	
	public boolean isShowtime() {
		return true;
	}
	
	private CameraProtoRecord record = null;
	
	public void setRecord(CameraProtoRecord record) {
		this.record= record;
	}
	
	private void setShowtime(boolean showtime) {
		this.showtime = showtime;
	}

	private byte[] decodedData = null ;

	private class AudioDecodeThread extends Thread {
		
		@Override
		public void run() {
			this.setName("AudioDecodeThread");
			Log.i("start AudioDecodeThread.");
			AudioPlayer player = AudioPlayer.getInstance();
			player.setParameter(rate, bit, channel);
			player.startPlaying();
			 decodedData = new byte[MAX_BUFFER_SIZE];
			// The one-second poll lets the loop notice a stop even when no frames arrive.
			while (!camera.getStop()) {
			try {
				Frame frm = DecodeQ.poll(1, TimeUnit.SECONDS);
				if  ( frm == null ) {
					Log.v("sendQ poll timeout.");
					continue;
				}
				if (camera.getMute()) continue ;
				// The codec is initialised once, on the first frame decoded; frames arriving while
				// muted are dropped before decoding.
				if (!init_Audio){
					AudioCodec.init(20);
					init_Audio= true ;
					Log.d("AudioCodec initialize!");
				}

					// Output is written into the shared decodedData buffer of MAX_BUFFER_SIZE
					// bytes and passed on only when decode reports a positive size.
					int decodeSize = AudioCodec.decode(frm.getFrame(),0,frm.getFrame().length,decodedData,0);
					if (decodeSize > 0)
					player.addData(decodedData, decodeSize);

			} catch (InterruptedException e) {
				e.printStackTrace();
				player.stopPlaying();
			} catch (IOException e) {
				e.printStackTrace();
				player.stopPlaying();
			}
			}
			player.stopPlaying();
		}
	}
	
	public class Frame implements Comparable<Frame>{

		@Override
		public int compareTo(Frame frame) {
			// Compares by the signed 16-bit difference of serials so ordering survives wraparound;
			// for example, serial 2 against 65534 gives (short)4, placing 2 after 65534.
			return (short)(serial - frame.serial);
		}

		private Fragment[] frags;
		private int total_frag;
		private int recvd_frag;
		public boolean is_send_nack;
		public int serial;
		public int timestamp;

		public Frame(int serial, int total) {
			super();
			this.serial = serial;
			this.frags = new Fragment[total];
			this.total_frag = total;
			this.recvd_frag = 0;
			this.is_send_nack = false;
		}
		
		/**
		 * Duplicate fragments are ignored, so recvd_frag counts distinct indices; an out-of-range
		 * index throws inside the try and is only logged.
		 */
		public void addFrag(Fragment frag){
			try{
				if(frags[frag.index] == null){
					frags[frag.index] = frag;
					recvd_frag++;
				}
			}catch (Exception e){
				Log.v(e.getMessage());
			}
		}
		
		public Fragment getFrag(int index){
			return frags[index];
		}

		public boolean isFull(){
			return total_frag == recvd_frag;
		}
		
		/**
		 * Concatenates received fragments in index order and skips empty slots.
		 */
		public byte[] getFrame() throws IOException{
			ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
			for (int i = 0; i < total_frag; i++) {
				if (frags[i] != null){
				    bufferOut.write(frags[i].data);

				}
			}
			return bufferOut.toByteArray();
		}

		// layout: [missing count, serial, missing fragment indices...]
		public int[] getNack(){
			// For example, total 5 with fragments 0, 2 and 4 received gives [2, serial, 1, 3].
			int[] nack = new int[total_frag - recvd_frag + 2];
			int j = 0;
			nack[j++] = 0;
			nack[j++] = serial;
			for(int i=0; i<total_frag; i++){
				if(frags[i] == null){
					nack[j++] = i;
					nack[0]++;
				}
			}
			return nack;			
		}
	}

	public class Fragment {
		public Fragment(int index, byte[] data) {
			super();
			this.index = index;
			this.data = data;
		}

		public int index;
		public byte[] data;
	}

}
