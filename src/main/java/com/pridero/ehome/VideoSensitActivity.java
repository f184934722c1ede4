/*
 * On each start the screen queues two queries on rsThread: CmdVideoSonix with action 1 for the
 * detection settings, and CmdVideoControlAlarmCfg with action 0 for the SMS text and numbers.
 * Their handlers fill the checkboxes, seek bar and text fields. Save checks the text and numbers,
 * then sends both commands as set requests; the action values are opposite between the two
 * commands. Only a successful alarm-config set reply closes the screen. The handle for each
 * command is pushed under its own name once and reused for later packets.
 */
package com.pridero.ehome;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;

import java.nio.charset.StandardCharsets;

/**
 * Motion detection settings of a camera: detection switch and sensitivity, what happens on an
 * alarm (CmdVideoSonix type 2), and the alarm SMS text and numbers (CmdVideoControlAlarmCfg).
 */
public class VideoSensitActivity extends MyActivity {
	/**
	 * Device the commands address. It falls back to dispatchServer.serialNumber when the extras
	 * lack "sn", and stays 0 when there are no extras.
	 */
	private long sn;
	private CheckBox check_switch, check_vcr, check_message, check_warning, check_sms;
	private SeekBar seek_sensit;
	private TextView text_sensit;
	private EditText edt_msg, edt_phone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_sensit);

		Bundle params = getIntent().getExtras();
		String name = null;
		if (params != null) {
			sn = params.getLong("sn", dispatchServer.serialNumber);
			name = params.getString("name");
		}
		((TextView) findViewById(R.id.text_viede_sensit_title)).setText(name);
		check_switch = (CheckBox) findViewById(R.id.check_viede_sensit_switch);
		check_vcr = (CheckBox) findViewById(R.id.check_viede_sensit_vcr);
		check_message = (CheckBox) findViewById(R.id.check_viede_sensit_message);
		check_warning = (CheckBox) findViewById(R.id.check_viede_sensit_warning);
		check_sms = (CheckBox) findViewById(R.id.check_viede_sensit_sms);
		text_sensit = (TextView) findViewById(R.id.text_viede_sensit_total);
		edt_msg = (EditText) findViewById(R.id.edt_viede_sensit_msg);
		edt_phone = (EditText) findViewById(R.id.edt_viede_sensit_phone);
		seek_sensit = (SeekBar) findViewById(R.id.seekbar_viede_sensit);
		seek_sensit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Keeps the number label in step while the bar is dragged.
				text_sensit.setText(progress + "");
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Both queries run on every start, so coming back to the screen reloads the device values
		// over unsaved edits.
		VideoSonix(1);
		AlarmCfg(0, null, null);
	}

	public void onClickSave(View v) {
		if (!checkLoginType())
			return;
		String msg = edt_msg.getText().toString();
		// Spaces are dropped, then the text is split on commas or semicolons. Example: "123 456,
		// 789;" becomes "123456,789;", which gives ["123456", "789"]; split drops the trailing
		// empty part.
		String[] phones = edt_phone.getText().toString().replace(" ", "").split("[,;]");
		// An empty field splits into one empty string, which becomes an empty array, so saving
		// with no numbers is allowed.
		if (phones.length == 1 && phones[0].length() == 0)
			phones = new String[0];
		// The text must stay under 64 UTF-8 bytes. Example: 21 Chinese characters take 63 bytes
		// and pass, while 22 take 66 and are refused.
		if (msg.getBytes(StandardCharsets.UTF_8).length >= 64) {
			AlertToast.showAlert(this, getString(R.string.dec_too_long));
			return;
		}
		for (int i = 0; i < phones.length; i++) {
			// Each number must have 1 to 15 characters. Only the length is checked, so "a,,b"
			// fails on its empty middle part.
			if (phones[i].length() == 0 || phones[i].length() > 15) {
				AlertToast.showAlert(this, getString(R.string.video_sensit_phone_err));
				return;
			}
		}
		// Both set requests go out without waiting on each other. An error in the detection reply
		// shows a toast, but the alarm-config reply can still close the screen.
		VideoSonix(0);
		AlarmCfg(1, msg, phones);
	}

	// action 1 queries the motion detection settings, 0 sets them.
	private void VideoSonix(int action) {
		// The handle is stored under the name on first use and reused by later packets.
		if (getHandle("VideoSonix") == null)
			pushHandle("VideoSonix", getHandle());
		Packet pkt = Packet.clone("CmdVideoSonix", getHandle("VideoSonix"), VideoSonixHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devSn", sn);
			sData.putInt("action", action);
			// The handler applies only replies of type 2, so a reply of another type leaves the
			// widgets unchanged.
			sData.putInt("type", 2);
			if (action == 0) {
				sData.putInt("sensit", seek_sensit.getProgress());
				sData.putBoolean("sensit_enable", check_switch.isChecked());
				sData.putBoolean("vcr", check_vcr.isChecked());
				sData.putBoolean("message", check_message.isChecked());
				sData.putBoolean("sms", check_sms.isChecked());
				sData.putBoolean("warning", check_warning.isChecked());
			}
			// A nonzero result means the buffer could not be built; the packet is then not queued.
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler VideoSonixHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(VideoSensitActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else if (rData.getInt("type", -1) == 2) {
				check_switch.setChecked(rData.getBoolean("sensit_enable"));
				seek_sensit.setProgress(rData.getInt("sensit"));
				// Set explicitly because setProgress does not notify the listener when the value
				// is unchanged.
				text_sensit.setText(rData.getInt("sensit") + "");
				check_vcr.setChecked(rData.getBoolean("vcr"));
				check_message.setChecked(rData.getBoolean("message"));
				check_sms.setChecked(rData.getBoolean("sms"));
				check_warning.setChecked(rData.getBoolean("warning"));
			}
		}
	};

	// action 0 queries the alarm SMS text and numbers, 1 sets them.
	private void AlarmCfg(int action, String msg, String[] phones) {
		if (getHandle("AlarmCfg") == null)
			pushHandle("AlarmCfg", getHandle());
		Packet pkt = Packet.clone("CmdVideoControlAlarmCfg", getHandle("AlarmCfg"), AlarmCfgHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devSn", sn);
			sData.putInt("action", action);
			// On a query, msg and phones are null.
			sData.putString("msg", msg);
			sData.putStringArray("phone_list", phones);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler AlarmCfgHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(VideoSensitActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else if (rData.getInt("action") == 0) {
				edt_msg.setText(rData.getString("msg"));
				String[] phones = rData.getStringArray("phone_list");
				StringBuilder sb = new StringBuilder();
				// Joins the numbers with commas, a separator that save splits on again. A null
				// array gives an empty field.
				for (int i = 0; phones != null && i < phones.length; i++)
					sb.append(i == 0 ? "" : ",").append(phones[i]);
				edt_phone.setText(sb.toString());
			} else {
				AlertToast.showAlert(VideoSensitActivity.this, getString(R.string.belter_info_config_ok));
				// The screen closes only after the device confirms the alarm settings.
				finish();
			}
		}
	};
}
