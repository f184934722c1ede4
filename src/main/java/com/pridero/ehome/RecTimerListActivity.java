/*
 * Keeps the camera's timers in timer, and only a query reply replaces that list. Every add,
 * modify, enable toggle and delete goes through RecTimerQ and, once the reply confirms it,
 * triggers a fresh query, so the list is re-read from the device after each change. Edits work on
 * copies of list entries, so a failed request leaves the shown list as it was. Bit i of a wday
 * mask pairs with DAYS[i], both in the edit dialog's checkboxes and in formatDays, and switch_val
 * is read from each query reply and echoed in every request.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol.RecTimer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Recording timers of a camera (CmdRecTimerQ: action 0 query, 1 add, 2 modify, 3 delete).
 * Times are kept in local time; location_time carries the phone's zone offset in seconds.
 */
public class RecTimerListActivity extends MyActivity {
	/**
	 * Index i matches wday bit i; index 0 also serves as day 7 in formatDays through i % 7.
	 */
	private static final int[] DAYS = { R.string.timer_week_sun1, R.string.timer_week_mon1,
			R.string.timer_week_tues1, R.string.timer_week_wed1, R.string.timer_week_thur1,
			R.string.timer_week_fri1, R.string.timer_week_sat1 };

	private long sn;
	/**
	 * Taken from the last query reply and sent back unchanged with every request.
	 */
	private int switch_val;
	/**
	 * Lets the "no timer" toast appear only for the first reply.
	 */
	private boolean isFirstData = true;
	private ArrayList<RecTimer> timer = new ArrayList<RecTimer>();
	private TimerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);

		Bundle params = getIntent().getExtras();
		// Without an "sn" extra, the camera is taken to be dispatchServer.serialNumber.
		if (params != null)
			sn = params.getLong("sn", dispatchServer.serialNumber);
		((TextView) findViewById(R.id.text_pagestyle2list_title)).setText(getString(R.string.rec_timer_set));
		Button btn_add = (Button) findViewById(R.id.btn_pagestyle2list_save);
		btn_add.setVisibility(View.VISIBLE);
		ListView list = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		adapter = new TimerAdapter(this);
		list.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start re-queries, so the list reflects changes made elsewhere.
		RecTimerQ(0, null);
	}

	public void onClickSave(View v) {
		// At 32 timers the add dialog is not opened.
		if (timer.size() >= 32)
			AlertToast.showAlert(this, getString(R.string.err_plug_timer_limit));
		else
			showEdit(null);
	}

	/**
	 * action is 0 to query, 1 to add, 2 to modify and 3 to delete. For a query t is null, so the
	 * Timer list is empty and ac_id is 0; otherwise the list holds t alone and ac_id is t.id.
	 */
	private void RecTimerQ(int action, RecTimer t) {
		if (getHandle("RecTimer") == null)
			pushHandle("RecTimer", getHandle());
		Packet pkt = Packet.clone("CmdRecTimerQ", getHandle("RecTimer"), RecTimerHandler);
		if (pkt != null) {
			ArrayList<RecTimer> list = new ArrayList<RecTimer>();
			if (t != null)
				list.add(t);
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putLong("sn", sn);
			sData.putInt("switch_val", switch_val);
			// Example: deleting the timer with id 5 sends ac_id 5 and a one-entry Timer list.
			sData.putInt("ac_id", t != null ? t.id : 0);
			sData.putSerializable("Timer", list);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler RecTimerHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(RecTimerListActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				return;
			}
			int action = rData.getInt("action");
			// Any non-query reply confirms a change: delete (3) gets its own message, add and
			// modify share one, and then the list is queried again to show the result.
			if (action != 0) {
				AlertToast.showAlert(RecTimerListActivity.this,
						getString(action == 3 ? R.string.timer_info_ok : R.string.info_008_timer_save_ok));
				RecTimerQ(0, null);
				return;
			}
			switch_val = rData.getInt("switch_val");
			ArrayList<RecTimer> list = (ArrayList<RecTimer>) rData.getSerializable("Timer");
			// A reply without a list becomes an empty list, so the adapter can still count it.
			timer = list != null ? list : new ArrayList<RecTimer>();
			// An empty list reached later, such as after deleting the last timer, shows no toast.
			if (timer.size() == 0 && isFirstData)
				AlertToast.showAlert(RecTimerListActivity.this, getString(R.string.info_008_no_timer));
			isFirstData = false;
			adapter.notifyDataSetChanged();
		}
	};

	private String formatDays(int wday) {
		// Preset masks get one word each: 127 is all seven bits, 62 is bits 1 to 5, and 65 is bits
		// 0 and 6. Any other mask lists its days.
		if (wday == 0)
			return getString(R.string.timer_week_no_day);
		if (wday == 127)
			return getString(R.string.timer_week_every_day);
		if (wday == 62)
			return getString(R.string.timer_week_workday);
		if (wday == 65)
			return getString(R.string.timer_week_weekend);
		// The loop runs i from 1 to 7, and i % 7 turns 7 into bit 0, so bit 0's day comes last;
		// for example, wday 3 gives DAYS[1] followed by DAYS[0].
		String s = "";
		// Monday first, Sunday last.
		for (int i = 1; i <= 7; i++)
			if ((wday & (1 << (i % 7))) != 0)
				s += getString(DAYS[i % 7]) + " ";
		return s.trim();
	}

	/**
	 * Field-by-field copy, so a request can change stat or times without touching the list entry
	 * until the next query replaces the list.
	 */
	private RecTimer copy(RecTimer t) {
		RecTimer c = proto.newRecTimer();
		c.id = t.id;
		c.wday = t.wday;
		c.hours = t.hours;
		c.minute = t.minute;
		c.stat = t.stat;
		c.item_type = t.item_type;
		c.duration = t.duration;
		c.location_time = t.location_time;
		c.name = t.name;
		return c;
	}

	/**
	 * Adds a timer (old == null) or modifies old: name, start, duration in minutes and days.
	 */
	private void showEdit(final RecTimer old) {
		// When checkLoginType fails, no dialog is shown.
		if (!checkLoginType())
			return;
		View layout = LayoutInflater.from(this).inflate(R.layout.rec_timer_edit, null);
		final EditText edt_name = (EditText) layout.findViewById(R.id.edt_rectimer_name);
		final TimePicker picker = (TimePicker) layout.findViewById(R.id.timepicker_rectimer);
		final EditText edt_duration = (EditText) layout.findViewById(R.id.edt_rectimer_duration);
		LinearLayout days = (LinearLayout) layout.findViewById(R.id.LinearLayout_rectimer_days);
		final CheckBox[] checks = new CheckBox[7];
		// 24-hour mode keeps the picker's hours in 0 to 23, the same range as t.hours.
		picker.setIs24HourView(true);
		for (int i = 0; i < 7; i++) {
			checks[i] = new CheckBox(this);
			checks[i].setText(getString(DAYS[i]));
			days.addView(checks[i]);
		}
		if (old != null) {
			edt_name.setText(old.name);
			picker.setCurrentHour(old.hours);
			picker.setCurrentMinute(old.minute);
			edt_duration.setText(old.duration + "");
			// Checkbox i is ticked from wday bit i.
			for (int i = 0; i < 7; i++)
				checks[i].setChecked((old.wday & (1 << i)) != 0);
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.rec_timer_set)).setView(layout)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = edt_name.getText().toString();
						int duration = 0;
						try {
							// Empty or non-numeric input leaves duration at 0, which is then
							// rejected as under one minute.
							duration = Integer.parseInt(edt_duration.getText().toString().trim());
						} catch (NumberFormatException e) {
						}
						// A name made only of spaces counts as empty.
						if (name.replace(" ", "").length() == 0) {
							AlertToast.showAlert(RecTimerListActivity.this, getString(R.string.info_008_timer_no_name));
							return;
						}
						// The name may be at most 63 UTF-8 bytes; for example, 21 three-byte
						// characters (63 bytes) pass and 22 (66 bytes) are rejected.
						if (name.getBytes(StandardCharsets.UTF_8).length >= 64) {
							AlertToast.showAlert(RecTimerListActivity.this, getString(R.string.too_long));
							return;
						}
						// The duration must be 1 to 1440 minutes; 0 or less and more than 1440 get
						// different messages.
						if (duration <= 0 || duration > 1440) {
							AlertToast.showAlert(RecTimerListActivity.this, getString(duration <= 0
									? R.string.timer_desp_least_1min : R.string.timer_desp_most_24hours));
							return;
						}
						// An edit starts from a copy, so id, stat, item_type and location_time are
						// kept. A new timer starts enabled and records the current zone offset.
						RecTimer t = old != null ? copy(old) : proto.newRecTimer();
						if (old == null) {
							Calendar cal = Calendar.getInstance();
							t.stat = 1;
							// Raw offset plus daylight offset, in milliseconds, converted to
							// seconds; for example, UTC+8 without DST gives 28800000 / 1000 =
							// 28800.
							t.location_time = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000;
						}
						t.name = name;
						t.hours = picker.getCurrentHour();
						t.minute = picker.getCurrentMinute();
						t.duration = duration;
						// wday is rebuilt from the checkboxes, so ticking none gives 0, which
						// formatDays shows as the no-day text.
						t.wday = 0;
						for (int i = 0; i < 7; i++)
							if (checks[i].isChecked())
								t.wday |= 1 << i;
						// A new timer is sent as action 1 (add) and an existing one as action 2
						// (modify).
						RecTimerQ(old == null ? 1 : 2, t);
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		View bar;
		CheckBox checkbox;
		TextView start_title, startTime, duringTime, days, desp;
	}

	public class TimerAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public TimerAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return timer.size();
		}

		public Object getItem(int position) {
			return timer.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Listeners are attached again on every call because a recycled row may now show a
		 * different timer.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.plugtimer_liststyle, null);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_list_plugtimer);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.check_days);
				holder.start_title = (TextView) convertView.findViewById(R.id.text_start_timerlist);
				holder.startTime = (TextView) convertView.findViewById(R.id.text_time_timerlist);
				holder.duringTime = (TextView) convertView.findViewById(R.id.text_duration_time);
				holder.days = (TextView) convertView.findViewById(R.id.text_timer_list_days);
				holder.desp = (TextView) convertView.findViewById(R.id.text_timer_list_desp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final RecTimer t = timer.get(position);
			holder.desp.setText(t.name);
			holder.start_title.setText(getString(R.string.rectimer_start));
			// Zero-padded, so 7 hours 5 minutes shows as "07:05".
			holder.startTime.setText(String.format("%02d:%02d", t.hours, t.minute));
			holder.duringTime.setText(getString(R.string.timer_desp_last)
					+ TimeFormat.getInstance(context).durationFormat(t.duration, false));
			holder.days.setText(formatDays(t.wday));
			// Any nonzero stat shows as enabled.
			holder.checkbox.setChecked(t.stat != 0);
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The click has already toggled the box, so a failed login check puts it back
					// to the stored stat.
					if (!checkLoginType()) {
						((CheckBox) v).setChecked(t.stat != 0);
						return;
					}
					// Only the copy's stat changes, sent as action 2; the row follows once the
					// re-query arrives.
					RecTimer c = copy(t);
					c.stat = ((CheckBox) v).isChecked() ? 1 : 0;
					RecTimerQ(2, c);
				}
			});
			holder.bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showEdit(t);
				}
			});
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// A long press offers a single delete entry, which sends action 3 for this
					// timer.
					new AlertDialog.Builder(RecTimerListActivity.this).setTitle(t.name)
							.setItems(new String[] { getString(R.string.timer_info_del) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (checkLoginType())
												RecTimerQ(3, t);
										}
									}).show();
					// Returning true consumes the long press, so the row's click does not also
					// open the editor.
					return true;
				}
			});
			return convertView;
		}
	}
}
