/*
 * Shows one plug's state by sending three separate requests each time the screen starts: a GetMisc
 * query for the on/off state and three readings, a GetPowerInfo query for the energy totals, and a
 * CmdPlugTimerQ query for the next timer. Each request has its own named handle and its own
 * handler, which checks for an error first and then fills only its own text views. The switch
 * button sends the set command opposite to isOn, and isOn is flipped once that reply succeeds. The
 * shared sData bundle is rebuilt just before each makeSendBuffer, so it holds only the request
 * being built.
 */
package com.pridero.ehome;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;

import java.util.Date;
import java.util.HashMap;

/**
 * Smart plug of an IJ device (plug module or sub_type 202): switch, readings, next timer and
 * electricity.
 */
public class PlugActivity extends MyActivity {
	/**
	 * Serial of the plug, sent with every request; it stays 0 when the activity starts without
	 * extras.
	 */
	private long sn;
	/**
	 * Last known switch state. It is set from the MT_PLUG_ON reading and flipped after a
	 * successful switch command, and it decides which set command is sent next.
	 */
	private boolean isOn;
	private TextView text_switch, text_ac, text_v, text_t, text_next_timer, text_total, text_period;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug);

		Bundle params = getIntent().getExtras();
		String name = null;
		if (params != null) {
			// Without an "sn" extra, the plug is taken to be the device in
			// dispatchServer.serialNumber.
			sn = params.getLong("sn", dispatchServer.serialNumber);
			name = params.getString("name");
		}
		((TextView) findViewById(R.id.text_plug_title)).setText(name);
		text_switch = (TextView) findViewById(R.id.text_plug_switchDesp);
		text_ac = (TextView) findViewById(R.id.text_plug_ac);
		text_v = (TextView) findViewById(R.id.text_plug_v);
		text_t = (TextView) findViewById(R.id.text_plug_t);
		text_next_timer = (TextView) findViewById(R.id.text_next_timer_desp);
		text_total = (TextView) findViewById(R.id.total_elec_number);
		text_period = (TextView) findViewById(R.id.period_elec_number);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the screen re-reads the state, the energy and the
		// timer.
		getPlugState();
		getPowerInfo();
		getTimer();
	}

	private void getPlugState() {
		// The handle is obtained once per name, and later requests of this kind reuse it.
		if (getHandle("plugstate") == null)
			pushHandle("plugstate", getHandle());
		// When clone returns null, nothing is sent and no message is shown.
		Packet pkt = Packet.clone("GetMisc", getHandle("plugstate"), plugStateHandler, true, 10);
		if (pkt != null) {
			int[] types = { proto.MT_PLUG_ON, proto.MT_PLUG_AC, proto.MT_PLUG_V, proto.MT_PLUG_T };
			sData = new Bundle();
			sData.putIntArray("types", types);
			sData.putLong("devicesn", sn);
			// A nonzero result means the request could not be encoded, and the toast then shows
			// the packet's own error number. Only a packet that was built is queued on rsThread.
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler plugStateHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(PlugActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				// For message 142 with error 42, the packet identified by arg1 is also removed
				// from rsThread.
				if (msg.what == 142 && errNo == 42)
					rsThread.remove(msg.arg1);
				return;
			}
			HashMap<Integer, String> miscmap = (HashMap<Integer, String>) rData.getSerializable("miscmap");
			if (miscmap == null)
				return;
			// Each reading is applied only when it is present, so a missing type leaves its view
			// with the previous text.
			if (miscmap.get(proto.MT_PLUG_ON) != null) {
				// Any value other than "0" counts as on, so "1" and "2" both show the on text.
				isOn = !miscmap.get(proto.MT_PLUG_ON).equals("0");
				showSwitch();
			}
			if (miscmap.get(proto.MT_PLUG_AC) != null)
				text_ac.setText(miscmap.get(proto.MT_PLUG_AC));
			if (miscmap.get(proto.MT_PLUG_V) != null)
				text_v.setText(miscmap.get(proto.MT_PLUG_V));
			if (miscmap.get(proto.MT_PLUG_T) != null)
				text_t.setText(miscmap.get(proto.MT_PLUG_T));
		}
	};

	private void showSwitch() {
		text_switch.setText(getString(isOn ? R.string.switch_plug_on : R.string.switch_plug_off));
	}

	// Same request as the plug switch of VideoActivity: one GetMisc type, set on or set off.
	public void onClickSwitch(View v) {
		if (getHandle("plugswitch") == null)
			pushHandle("plugswitch", getHandle());
		Packet pkt = Packet.clone("GetMisc", getHandle("plugswitch"), switchHandler);
		if (pkt != null) {
			// The command is the opposite of the current state: while isOn is true,
			// MT_PLUG_SET_OFF is sent.
			int[] types = { isOn ? proto.MT_PLUG_SET_OFF : proto.MT_PLUG_SET_ON };
			sData = new Bundle();
			sData.putIntArray("types", types);
			sData.putLong("devicesn", sn);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler switchHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(PlugActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				return;
			}
			// The state is flipped locally instead of being read again, so it matches the plug
			// only if isOn matched it before the click.
			isOn = !isOn;
			showSwitch();
		}
	};

	private void getPowerInfo() {
		if (getHandle("powerinfo") == null)
			pushHandle("powerinfo", getHandle());
		Packet pkt = Packet.clone("GetPowerInfo", getHandle("powerinfo"), powerHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", 0);
			sData.putInt("version", 0);
			// Current time in Unix seconds, narrowed to int.
			sData.putInt("time", (int) (System.currentTimeMillis() / 1000));
			sData.putLong("sn", sn);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}

	// Totals are taken as Wh and shown in kWh; period_time as the period's start (UTC seconds).
	private Handler powerHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(PlugActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				return;
			}
			// For example, a total_pw of 12345 becomes 12.345 and is shown as "12.345 kWh".
			text_total.setText(String.format("%.3f kWh", rData.getFloat("total_pw") / 1000));
			String period = String.format("%.3f kWh", rData.getFloat("period_pw") / 1000);
			// A period_time of 0 or less leaves out the "since" part. Otherwise the seconds are
			// widened to long before being multiplied into milliseconds for Date.
			if (rData.getInt("period_time") > 0)
				period += "  " + getString(R.string.plug_period_since)
						+ sdf.format(new Date((long) rData.getInt("period_time") * 1000));
			text_period.setText(period);
		}
	};

	private void getTimer() {
		if (getHandle("plugtimer") == null)
			pushHandle("plugtimer", getHandle());
		Packet pkt = Packet.clone("CmdPlugTimerQ", getHandle("plugtimer"), timerHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", 0);
			sData.putLong("sn", sn);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}

	// next_action is read like the scene timer's next_timer: minutes to the next switch.
	private Handler timerHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(PlugActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				return;
			}
			// A num of 0 shows the no-timer text; otherwise next_action goes to durationFormat
			// with true.
			if (rData.getInt("num") == 0)
				text_next_timer.setText(getString(R.string.next_no_timer));
			else
				text_next_timer.setText(getString(R.string.scene_timer_remain)
						+ TimeFormat.getInstance(context).durationFormat(rData.getInt("next_action"), true));
		}
	};
}
