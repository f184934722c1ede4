/*
 * Shows and sets the child internet limits of the device whose serial number is sn. Each request
 * goes through send, which keeps one packet handle per name and queues a Packet built from a
 * Bundle that carries "devicesn". Replies come back to statHandler, gnetHandler or openNetHandler.
 * Editing the rules takes two round trips: a CmdGnet read with op 1 whose reply opens the dialog,
 * then a CmdGnet write with op 0 built from that same reply.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;

/**
 * Child internet control of the early-education module: today's use (GetStat), the internet
 * rules (CmdGnet read and write) and a temporary opening (OpenNet).
 */
public class EducationListActivity extends MyActivity {
	/**
	 * Device serial number for every request; without the extra it is the dispatch server's serial
	 * number.
	 */
	private long sn;
	private TextView text_online, text_remain, text_apps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edu);

		Bundle params = getIntent().getExtras();
		String name = null;
		if (params != null) {
			sn = params.getLong("sn", dispatchServer.serialNumber);
			name = params.getString("name");
		}
		((TextView) findViewById(R.id.text_edu_title)).setText(name);
		text_online = (TextView) findViewById(R.id.text_edu_online);
		text_remain = (TextView) findViewById(R.id.text_edu_remain);
		text_apps = (TextView) findViewById(R.id.text_edu_apps);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Statistics are requested again each time the page comes to the front.
		send("GetStat", "edustat", statHandler, newRequest(), true);
	}

	private Bundle newRequest() {
		Bundle data = new Bundle();
		data.putLong("devicesn", sn);
		return data;
	}

	/**
	 * A handle is created once per handleName and reused, so each request kind keeps its own. Only
	 * refresh requests use the clone overload with the extra true and 30 arguments. If
	 * makeSendBuffer fails, nothing is queued and a toast shows the packet's error.
	 */
	private void send(String cls, String handleName, Handler handler, Bundle data, boolean refresh) {
		if (getHandle(handleName) == null)
			pushHandle(handleName, getHandle());
		Packet pkt = refresh ? Packet.clone(cls, getHandle(handleName), handler, true, 30)
				: Packet.clone(cls, getHandle(handleName), handler);
		if (pkt != null) {
			if (pkt.makeSendBuffer(data) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler statHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(EducationListActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				// For reply what 142 with error 42, the request that arg1 identifies is also
				// removed from rsThread.
				if (msg.what == 142 && errNo == 42)
					rsThread.remove(msg.arg1);
				return;
			}
			TimeFormat format = TimeFormat.getInstance(context);
			// Both values arrive as minutes and are formatted by TimeFormat.
			text_online.setText(getString(R.string.edu_online_time) + format.durationFormat(rData.getInt("child_online_minute"), true));
			text_remain.setText(getString(R.string.edu_remain_time) + format.durationFormat(rData.getInt("remain_minute"), true));
			// Enabled apps are joined with spaces and trimmed; with none enabled only the label
			// shows.
			String apps = "";
			if (rData.getInt("study_enable") != 0)
				apps += getString(R.string.edu_study) + " ";
			if (rData.getInt("play_enable") != 0)
				apps += getString(R.string.edu_play) + " ";
			if (rData.getInt("qq_enable") != 0)
				apps += getString(R.string.edu_qq);
			text_apps.setText(getString(R.string.edu_apps) + apps.trim());
		}
	};

	// Reads the rules first; the dialog then edits what was read.
	public void onClickNetSet(View v) {
		if (!checkLoginType())
			return;
		Bundle data = newRequest();
		data.putInt("op", 1);
		send("CmdGnet", "gnet", gnetHandler, data, false);
	}

	private Handler gnetHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(EducationListActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else if (rData.containsKey("datalen")) {
				// The dialog edits its own copy, so rData is untouched, and read fields the dialog
				// does not show, such as the host list, are sent back as read.
				showNetSet(new Bundle(rData));
			} else {
				AlertToast.showAlert(EducationListActivity.this, getString(R.string.belter_info_config_ok));
			}
		}
	};

	private void showNetSet(final Bundle rules) {
		View layout = LayoutInflater.from(this).inflate(R.layout.edu_netset, null);
		final CheckBox check_enable = (CheckBox) layout.findViewById(R.id.check_edu_enable);
		final EditText edt_workday = (EditText) layout.findViewById(R.id.edt_edu_workday);
		final EditText edt_weekend = (EditText) layout.findViewById(R.id.edt_edu_weekend);
		final EditText edt_start = (EditText) layout.findViewById(R.id.edt_edu_start);
		final EditText edt_end = (EditText) layout.findViewById(R.id.edt_edu_end);
		check_enable.setChecked(rules.getBoolean("enable"));
		edt_workday.setText(rules.getInt("workday_minute") + "");
		edt_weekend.setText(rules.getInt("weekend_minute") + "");
		edt_start.setText(rules.getString("permit_time_start"));
		edt_end.setText(rules.getString("permit_time_end"));
		new AlertDialog.Builder(this).setTitle(getString(R.string.edu_netset_title)).setView(layout)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String start = edt_start.getText().toString().trim();
						String end = edt_end.getText().toString().trim();
						// Both empty leaves the permit time out; otherwise both must be set.
						if (start.length() + end.length() == 0) {
							start = null;
							end = null;
						} else if (!isPermitTime(start) || !isPermitTime(end)) {
							AlertToast.showAlert(EducationListActivity.this, getString(R.string.edu_time_err));
							// The positive button still closes the dialog after this return, so an
							// invalid time ends with the toast and nothing sent.
							return;
						}
						// op 0 turns the read reply into a write of the same rules.
						rules.putInt("op", 0);
						rules.putLong("devicesn", sn);
						rules.putBoolean("enable", check_enable.isChecked());
						rules.putInt("workday_minute", parseInt(edt_workday));
						// A blank or non-numeric minutes field is sent as 0.
						rules.putInt("weekend_minute", parseInt(edt_weekend));
						rules.putString("permit_time_start", start);
						rules.putString("permit_time_end", end);
						// A read reply without a host list gets an empty one, so the write always
						// carries that key.
						if (rules.getSerializable("hostList") == null)
							rules.putSerializable("hostList", new ArrayList<DsProtocol.Host>());
						send("CmdGnet", "gnet", gnetHandler, rules, false);
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	// CmdGnet sends times as "H:00" or "H:30".
	private boolean isPermitTime(String time) {
		// An hour 0..23, with an optional leading zero, then :00 or :30, or exactly 24:00; "7:30"
		// and "07:00" pass, while "24:30" and "7:15" fail.
		return time.matches("([01]?[0-9]|2[0-3]):(00|30)|24:00");
	}

	/**
	 * Returns 0 for empty text, non-numeric text and values beyond int range, since each makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private int parseInt(EditText edt) {
		try {
			return Integer.parseInt(edt.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void onClickTempNet(View v) {
		if (!checkLoginType())
			return;
		View layout = LayoutInflater.from(this).inflate(R.layout.edu_tempnet, null);
		final EditText edt_minute = (EditText) layout.findViewById(R.id.edt_edu_minute);
		final CheckBox check_study = (CheckBox) layout.findViewById(R.id.check_edu_study);
		final CheckBox check_play = (CheckBox) layout.findViewById(R.id.check_edu_play);
		final CheckBox check_qq = (CheckBox) layout.findViewById(R.id.check_edu_qq);
		new AlertDialog.Builder(this).setTitle(getString(R.string.edu_tempnet_title)).setView(layout)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int minute = parseInt(edt_minute);
						// Zero, negative and unparseable minutes are all refused here, because
						// parseInt maps bad text to 0.
						if (minute <= 0) {
							AlertToast.showAlert(EducationListActivity.this, getString(R.string.edu_minute_err));
							return;
						}
						Bundle data = newRequest();
						// Minutes go as a string, and each app as its own name when ticked or null
						// when not.
						data.putString("minute", minute + "");
						data.putString("study", check_study.isChecked() ? "study" : null);
						data.putString("play", check_play.isChecked() ? "play" : null);
						data.putString("qq", check_qq.isChecked() ? "qq" : null);
						send("OpenNet", "opennet", openNetHandler, data, false);
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	private Handler openNetHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(EducationListActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
				return;
			}
			AlertToast.showAlert(EducationListActivity.this, getString(R.string.belter_info_config_ok));
		}
	};
}
