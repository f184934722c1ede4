/*
 * Pages through the master's alarm log with CmdAlarmLog. Each request asks for PAGE entries
 * starting at the number of entries already held, and each reply is appended to Logs. A footer
 * button asks for the next page and is visible only after a full page. Each non-empty page is
 * merged into the set of read uuids stored through sqlite, and the unread counters in gcfg are
 * zeroed.
 */
package com.pridero.ehome;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Alarm log of the master, newest first, a page at a time; what is shown counts as read.
 */
public class SecurityLogActivity extends MyActivity {
	/**
	 * Entries asked for per request; a reply with fewer entries ends the paging.
	 */
	private static final int PAGE = 20;
	private ArrayList<DsProtocol.AlarmLog> Logs = new ArrayList<DsProtocol.AlarmLog>();
	private LogAdapter adapter;
	private Button btn_more;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
		((TextView) findViewById(R.id.text_pagestyle2list_title)).setText(getString(R.string.safe_log_title));
		ListView list = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		btn_more = new Button(this);
		btn_more.setText(getString(R.string.safe_log_more));
		btn_more.setVisibility(View.GONE);
		btn_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The next page starts at the count already held; for example, index 20 after the
				// first page.
				getLogs(Logs.size());
			}
		});
		list.addFooterView(btn_more);
		adapter = new LogAdapter(this);
		list.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start clears the list and reloads from index 0, so returning to the screen does not
		// append the same pages again.
		Logs.clear();
		adapter.notifyDataSetChanged();
		getLogs(0);
	}

	private void getLogs(int index) {
		if (getHandle("safeloglist") == null)
			pushHandle("safeloglist", getHandle());
		Packet pkt = Packet.clone("CmdAlarmLog", getHandle("safeloglist"), logHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("masterSn", dispatchServer.serialNumber);
			sData.putInt("action", 0);
			sData.putInt("query_start_time", 0);
			sData.putInt("query_start_index", index);
			sData.putInt("query_want_num", PAGE);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getString(R.string.safe_fail_get_log));
			else
				rsThread.add(pkt);
		}
	}

	private Handler logHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(SecurityLogActivity.this, getErrStr(errNo, getString(R.string.safe_fail_get_log)));
				// For message 142 with error 42, the packet identified by arg1 is also removed
				// from rsThread.
				if (msg.what == 142 && errNo == 42)
					rsThread.remove(msg.arg1);
				return;
			}
			// Replies for any action other than a query are ignored.
			if (rData.getInt("action") != 0)
				return;
			ArrayList<DsProtocol.AlarmLog> page = (ArrayList<DsProtocol.AlarmLog>) rData.getSerializable("Logs");
			if (page == null)
				page = new ArrayList<DsProtocol.AlarmLog>();
			Logs.addAll(page);
			// For example, 45 logs arrive as 20, 20 and 5, and the button hides after the third
			// reply. With exactly 40, a third request returns nothing and hides it.
			btn_more.setVisibility(page.size() < PAGE ? View.GONE : View.VISIBLE);
			adapter.notifyDataSetChanged();
			// Shown only when no entry has been loaded at all.
			if (Logs.isEmpty())
				AlertToast.showAlert(SecurityLogActivity.this, getString(R.string.safe_log_empty));
			// An empty page marks nothing, so the counters and notification stay as they are.
			if (!page.isEmpty())
				markRead(page);
		}
	};

	/**
	 * Writes the merged uuid set back for this master and caches it as read_logs_set. It then
	 * zeroes SecurityLogRemind and unread_logs, sends arg1 0 to the SecurityLog handler, and
	 * cancels notification 123.
	 */
	private void markRead(ArrayList<DsProtocol.AlarmLog> page) {
		// The stored uuids are kept and the page's uuids are added; the HashSet drops duplicates.
		HashSet<Integer> read = sqlite.get_uuids(this, dispatchServer.serialNumber);
		for (int i = 0; i < page.size(); i++)
			read.add(page.get(i).uuid);
		sqlite.update_logs(this, dispatchServer.serialNumber, new ArrayList<Integer>(read));
		gcfg.put("read_logs_set", read);
		gcfg.put("SecurityLogRemind", 0);
		gcfg.put("unread_logs", 0);
		if (gcfg.get("SecurityLog") != null) {
			Message LogMsg = new Message();
			LogMsg.arg1 = 0;
			((Handler) gcfg.get("SecurityLog")).sendMessage(LogMsg);
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(123);
	}

	private class LogAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public LogAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return Logs.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.liststyle_safe_push, null);
			// log_time is in seconds, and multiplying by 1000L keeps the product in long
			// arithmetic for Date.
			DsProtocol.AlarmLog log = Logs.get(position);
			((ImageView) convertView.findViewById(R.id.img_safepush)).setImageResource(getSecurityIcon(log.alarm_factoryid));
			((TextView) convertView.findViewById(R.id.text_safepush_name)).setText(log.alarm_name);
			((TextView) convertView.findViewById(R.id.text_safepush_sms)).setText(log.alarm_msg);
			((TextView) convertView.findViewById(R.id.text_safepush_start)).setText(sdf.format(new Date(log.log_time * 1000L)));
			TimeFormat.getInstance(SecurityLogActivity.this);
			((TextView) convertView.findViewById(R.id.text_safepush_last)).setText(getString(R.string.timer_desp_last)
					+ TimeFormat.durationFormatSecond(log.log_last_time));
			return convertView;
		}
	}
}
