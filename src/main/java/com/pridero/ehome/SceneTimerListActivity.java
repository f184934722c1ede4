/*
 * Shows the timers of one scene as a list and lets the user add, open, enable or disable, and
 * delete them. With a nonzero scene_id the list is loaded from and changed on the device through
 * CmdSceneTimerQ packets, and the replies come back to getTimerListHandler, which branches on an
 * "action" code (0 load, 2 toggle enable, 3 delete). With scene_id 0 the list lives only in the
 * shared gcfg map under "scene_timerlist" and is written back there on every change and on
 * leaving. The adapter reads the activity's timer field directly, moves each stored hour by the
 * local UTC offset and rotates the weekday mask when that crosses a day boundary. Adding and
 * editing both open SceneTimerActivity with a Bundle that describes the timer.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol.PlugTimer;

import java.util.ArrayList;
import java.util.Calendar;

public class SceneTimerListActivity extends MyActivity {

	private ListView List;
	private TextView title;
	private MyListAdapter timerAdapter;
	private View view_main;
	/**
	 * First visible row and that row's pixel offset, saved by the scroll listener so that
	 * setSelectionFromTop can put the list back after each setAdapter call.
	 */
	private int scrollPos, scrollTop;
	private Button btn_add;
	private Bundle params;
	/**
	 * Set from the launching intent and later overwritten with the action code of each successful
	 * reply.
	 */
	int action;

	private int scene_id = 0;
	/**
	 * Timers returned by an action 2 reply; only element 0 is read.
	 */
	private ArrayList<PlugTimer> modTimer;
	/**
	 * Row whose checkbox was tapped last; the action 2 reply writes its enable state back into
	 * this row.
	 */
	private int index;

	/**
	 * Scratch values that getView overwrites for each row; they hold no state between rows.
	 */
	String despWeek;
	String hours;
	String minutes;

	String startTime;
	/**
	 * Gates the load error toast and the "no timer" toast, and is cleared only when a load returns
	 * an empty list.
	 */
	boolean isFirst = true;

	private ArrayList<PlugTimer> timer = new ArrayList<PlugTimer>();
	/**
	 * Concatenated suffixes of timer names that contain the timer_name string, built up as rows
	 * are drawn; onClickSave looks for free numbers in it by substring match.
	 */
	private String indexs = "";
	/**
	 * One-element list that holds the timer being toggled or deleted, sent as the "Timer" payload.
	 */
	private ArrayList<PlugTimer> newTimer = new ArrayList<PlugTimer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);

		Intent intent = getIntent();
		this.params = intent.getExtras();
		if (this.params != null) {
			// Both extras default to 0 when missing, and scene_id 0 selects the gcfg-backed mode.
			action = params.getInt("action", 0);
			scene_id = params.getInt("scene_id", 0);
		}
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The device-backed list is requested again on every resume, so edits made in
		// SceneTimerActivity show when the user returns; the gcfg list is reread for the same
		// reason.
		if (scene_id != 0) {
			getSceneTimer(0, null);
		} else {
			if (gcfg.get("scene_timerlist") != null) {
				this.timer = (ArrayList<PlugTimer>) gcfg.get("scene_timerlist");
			}
			List.setAdapter(timerAdapter);
			List.setSelectionFromTop(scrollPos, scrollTop);

		}
	}

	private void getViews() {

		title = (TextView) findViewById(R.id.text_pagestyle2list_title);
		title.setText(getString(R.string.scene_timerlist_title));

		view_main = findViewById(R.id.RelativeLayout_pagestyle2list_list);
		view_main.setBackgroundResource(R.drawable.login_middle_table);

		btn_add = (Button) findViewById(R.id.btn_pagestyle2list_save);
		btn_add.setBackgroundResource(R.drawable.add);
		btn_add.setVisibility(View.VISIBLE);

		List = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		List.setDivider(null);

		timerAdapter = new MyListAdapter(this);

		List.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// State 0 is SCROLL_STATE_IDLE, so the position is saved only once scrolling
				// stops.
				if (scrollState == 0) {// 不滚动
					scrollPos = List.getFirstVisiblePosition();
				}

				if (timer != null) {
					View v = List.getChildAt(0);
					// getTop of the first child is its offset from the list top, often negative
					// when partly scrolled off; 0 when no rows exist.
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

	}

	@Override
	public void onClickBk(View v) {
		// Only the gcfg-backed mode needs the list written back, since device-backed changes were
		// already sent.
		if (scene_id == 0) {
			if (gcfg.get("scene_timerlist") != null) {
				gcfg.remove("scene_timerlist");
			}
			gcfg.put("scene_timerlist", timer);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getRepeatCount 0 stores the list once when the key is held down; the event still goes on
		// to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& scene_id == 0) {
			if (gcfg.get("scene_timerlist") != null) {
				gcfg.remove("scene_timerlist");
			}
			gcfg.put("scene_timerlist", timer);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens SceneTimerActivity in add mode (action 1) with a suggested number "num", up to 32
	 * timers.
	 */
	public void onClickSave(View v) {
		if (timer == null) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("action", 1);
			bundle.putInt("num", 1);
			bundle.putInt("scene_id", scene_id);
			intent.setClass(this, SceneTimerActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			// num starts at size + 1 and is raised past any value found in indexs. Example: size 2
			// and indexs "13" gives 3, which is found, so 4, which is not. Matching is by
			// substring, so "12" also matches 1 and 2.
			if (timer.size() < 32) {
				int num = timer.size() + 1;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("action", 1);
				if (indexs.contains(num + "")) {
					while (indexs.contains(num + "")) {
						num += 1;
					}
					if (!indexs.contains(num + "")) {
						bundle.putInt("num", num);
					}
				} else {
					bundle.putInt("num", num);
				}
				bundle.putInt("scene_id", scene_id);
				intent.setClass(this, SceneTimerActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				AlertToast
						.showAlert(
								context,
								getString(R.string.err_plug_timer_limit)
										.replace(
												getString(R.string.timer_name),
												getString(R.string.scene_timer_name)));
			}

		}

	}

	int week;

	/**
	 * Draws one row per timer straight from the activity's timer list and attaches the row's
	 * click, checkbox and long-press handlers.
	 */
	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// A null list gives an empty list view rather than an exception.
			return timer != null ? timer.size() : 0;
		}

		/**
		 * The rows read the timer list by position, so getItem and getItemId are not used for
		 * data.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;

			// Recycled rows keep their views in a ViewHolder tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.plugtimer_liststyle,
						null);
				holder.bar = convertView
						.findViewById(R.id.RelativeLayout_list_plugtimer);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.check_days);
				holder.start_title = (TextView) convertView
						.findViewById(R.id.text_start_timerlist);
				holder.startTime = (TextView) convertView
						.findViewById(R.id.text_time_timerlist);
				holder.duringTime = (TextView) convertView
						.findViewById(R.id.text_duration_time);
				holder.days = (TextView) convertView
						.findViewById(R.id.text_timer_list_days);

				holder.desp = (TextView) convertView
						.findViewById(R.id.text_timer_list_desp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if ((timer.get(position).enable)) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}

			Calendar cal = Calendar.getInstance();
			// Zone and DST offsets are in milliseconds, and the integer division keeps only whole
			// hours: +8:00 gives 8, and +5:30 gives 5.
			int ducurrntTimeZone = (int) (cal.get(Calendar.ZONE_OFFSET) + cal
					.get(Calendar.DST_OFFSET)) / 1000 / 3600;
			// Adding 24 keeps the sum positive, so the range shows the day shift: below 24 is the
			// previous day, 48 or more the next day. Example: stored 23 with offset +8 gives 55,
			// so the mask shifts left and the shown hour is 55 % 24 = 7.
			int hour = (timer.get(position).hours + 24) + ducurrntTimeZone;

			if (hour < 24)
				week = plugTimerWeekRightShift(timer.get(position).week);
			else if (hour >= 48) {
				week = plugTimerWeekLeftShift(timer.get(position).week);
			} else
				week = timer.get(position).week;
			hour = hour % 24;
			if (hour < 10)
				hours = "0" + hour;
			else
				hours = hour + "";

			if (timer.get(position).minute < 10)
				minutes = "0" + timer.get(position).minute;
			else
				minutes = timer.get(position).minute + "";

			holder.start_title.setText(getString(R.string.scene_timerlist_exe));

			startTime = hours + ":" + minutes;
			holder.startTime.setText(startTime);

			holder.duringTime
					.setText(getString(R.string.timer_desp_last)
							+ TimeFormat.getInstance(
									SceneTimerListActivity.this).durationFormat(
									timer.get(position).last, false));
			holder.duringTime.setVisibility(View.GONE);

			// Mask bits 0 to 6 stand for Sunday to Saturday, so 127 is all days, 62 (bits 1–5)
			// Monday to Friday, and 65 (bits 0 and 6) Sunday and Saturday.
			if (week == 0) {
				despWeek = getString(R.string.timer_week_no_day);
			} else if (week == 127) {

				despWeek = getString(R.string.timer_week_every_day);
			}

			else if (week == 62) {

				despWeek = getString(R.string.timer_week_workday);
			} else if (week == 65) {

				despWeek = getString(R.string.timer_week_weekend);
			} else {
				String strWeek0 = "";
				String strWeek1 = "";
				String strWeek2 = "";
				String strWeek3 = "";
				String strWeek4 = "";
				String strWeek5 = "";
				String strWeek6 = "";

				int[] days = weekToArray(week);
				for (int i = 0; i < days.length; i++) {
					switch (days[i]) {
					case 0:
						strWeek0 = getString(R.string.timer_week_sun);
						break;

					case 1:
						strWeek1 = getString(R.string.timer_week_mon);
						break;

					case 2:
						strWeek2 = getString(R.string.timer_week_tues);
						break;
					case 3:
						strWeek3 = getString(R.string.timer_week_wed);
						break;
					case 4:
						strWeek4 = getString(R.string.timer_week_thur);
						break;
					case 5:
						strWeek5 = getString(R.string.timer_week_fri);
						break;
					case 6:
						strWeek6 = getString(R.string.timer_week_sat);
						break;
					}

				}
				// The names are joined Monday first and Sunday last, while the bits run from
				// Sunday.
				despWeek = strWeek1 + strWeek2 + strWeek3 + strWeek4
						+ strWeek5 + strWeek6 + strWeek0;
			}
			holder.days.setText(despWeek);

			holder.desp.setText(timer.get(position).name);
			// Adds the part of the name left after removing timer_name to indexs, once, so
			// onClickSave can skip numbers already used.
			if (timer.get(position).name.contains(getString(R.string.timer_name))) {
				String defaultName = timer.get(position).name.replace(
						getString(R.string.timer_name), "");
				if (!indexs.contains((defaultName))) {
					indexs += defaultName;
				}
			}
			addClickListener(holder, position);
			addLongClickListener(holder, position);
			return convertView;
		}

		/**
		 * Moves each day one day later, with Saturday (bit 6) wrapping to Sunday (bit 0). Example:
		 * 2 (Monday) becomes 4 (Tuesday), and 64 becomes 1.
		 */
		private int plugTimerWeekLeftShift(int week) {
			return ((week << 1) & 0x7F) | ((week >> 6) & 0x01);
		}

		/**
		 * Moves each day one day earlier, with Sunday (bit 0) wrapping to Saturday (bit 6).
		 * Example: 2 (Monday) becomes 1, and 1 becomes 64.
		 */
		private int plugTimerWeekRightShift(int week) {
			return ((week & 0x7F) >> 1) | ((week & 0x01) << 6);
		}

		/**
		 * Returns the indexes of the set bits in ascending order. Example: 0b0100101 gives {0, 2,
		 * 5}, and 0 gives an empty array.
		 */
		private int[] weekToArray(int week) {
			int tmp[] = new int[7];
			int cnt = 0;
			for (int i = 0; i < 7; i++) {
				if ((week & (1 << i)) != 0) {
					tmp[cnt] = i;
					cnt++;
				}
			}
			int ret[] = new int[cnt];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = tmp[i];
			}
			return ret;
		}

		private void addClickListener(final ViewHolder holder,
				final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// "last" is in minutes and becomes zero-padded "HH:MM", so 90 gives "01:30".
					int lastHours = timer.get(position).last / 60;
					int lastMinutes = timer.get(position).last % 60;
					String sLastHours;
					String sLastMinutes;
					if (lastHours < 10) {
						sLastHours = "0" + lastHours;
					} else {
						sLastHours = lastHours + "";
					}
					if (lastMinutes < 10) {
						sLastMinutes = "0" + lastMinutes;
					} else {
						sLastMinutes = lastMinutes + "";
					}
					Bundle bundle = new Bundle();
					bundle.putInt("action", 2);
					// Opens edit mode (action 2), passing the start time and days as already shown
					// on the row, that is in local time.
					bundle.putInt("num", timer.size());
					bundle.putInt("id", timer.get(position).id);
					bundle.putString("name", timer.get(position).name);
					bundle.putString("startTime", holder.startTime.getText()
							.toString());
					bundle.putString("last", sLastHours + ":" + sLastMinutes);
					bundle.putString("despWeek", holder.days.getText()
							.toString());
					bundle.putInt("scene_id", scene_id);

					Intent intent = new Intent();
					intent.setClass(SceneTimerListActivity.this,
							SceneTimerActivity.class);
					intent.putExtras(bundle);

					startActivity(intent);
				}
			});
			holder.checkbox.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					index = position;
					// The flip happens locally first; in device mode the action 2 reply then sets
					// the final value for row index.
					timer.get(position).enable = !timer.get(position).enable;
					if (scene_id != 0) {
						if (newTimer != null) {
							newTimer.clear();
						}
						newTimer = new ArrayList<PlugTimer>();
						newTimer.add(timer.get(position));
						getSceneTimer(2, newTimer);
					} else {
						if (gcfg.get("scene_timerlist") != null) {
							gcfg.remove("scene_timerlist");
						}
						gcfg.put("scene_timerlist", timer);
					}
					// Setting the adapter again redraws every row, and that resets the scroll,
					// which the next line restores.
					List.setAdapter(timerAdapter);
					List.setSelectionFromTop(scrollPos, scrollTop);

				}
			});
		}

		private void addLongClickListener(final ViewHolder holder,
				final int position) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {
					new AlertDialog.Builder(SceneTimerListActivity.this)
							.setIcon(null)
							.setTitle(holder.desp.getText().toString())
							.setItems(
									new String[] {
											getString(R.string.timer_info_del),
											getString(R.string.timer_info_modify) },
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (which == 0) {
												// In device mode the timer is copied into newTimer
												// before it leaves the local list, so the delete
												// task can still send it through getData with action
												// 3.
												if (scene_id != 0) {
													if (newTimer != null) {
														newTimer.clear();
													}
													newTimer.add(timer
															.get(position));
													myTask = new MyTask(
															SceneTimerListActivity.this,
															getString(R.string.scene_timerlist_del));
													myTask.execute("ModifyTimer");
													timer.remove(position);
												} else {
													// In gcfg mode the list is reread from gcfg, or a
													// new one is made, and then the row is removed and
													// the list stored back.
													timer = (ArrayList<PlugTimer>) gcfg
															.get("scene_timerlist");
													if (timer == null) {
														timer = new ArrayList<PlugTimer>();
													}
													timer.remove(position);
													if (gcfg.get("scene_timerlist") != null) {
														gcfg.remove("scene_timerlist");
													}
													gcfg.put("scene_timerlist",
															timer);
												}
												List.setAdapter(timerAdapter);
												List.setSelectionFromTop(
														scrollPos, scrollTop);
											} else if (which == 1) {
												int lastHours = timer
														.get(position).last / 60;
												int lastMinutes = timer
														.get(position).last % 60;
												String sLastHours;
												String sLastMinutes;
												if (lastHours < 10) {
													sLastHours = "0"
															+ lastHours;
												} else {
													sLastHours = lastHours + "";
												}
												if (lastMinutes < 10) {
													sLastMinutes = "0"
															+ lastMinutes;
												} else {
													sLastMinutes = lastMinutes
															+ "";
												}
												Bundle bundle = new Bundle();
												bundle.putInt("action", 2);
												bundle.putInt("num",
														timer.size());
												bundle.putInt("id",
														timer.get(position).id);

												bundle.putString("name",
														timer.get(position).name);
												bundle.putString(
														"startTime",
														holder.startTime
																.getText()
																.toString());
												bundle.putString(
														"last",
														sLastHours + ":"
																+ sLastMinutes);
												bundle.putString("despWeek",
														holder.days.getText()
																.toString());
												bundle.putInt("scene_id",
														scene_id);

												// Same bundle as a row tap plus mod_index, the row's
												// position in the list.
												bundle.putInt("mod_index",
														position);

												Intent intent = new Intent();
												intent.setClass(
														SceneTimerListActivity.this,
														SceneTimerActivity.class);
												intent.putExtras(bundle);

												startActivity(intent);
											}
											dialog.dismiss();
										}
									}).show();
					// Returning true consumes the long press, so the row's click listener does
					// not also run on release.
					return true;
				}

			});
		}
	}

	public final class ViewHolder {
		View bar;
		CheckBox checkbox;
		TextView days;
		TextView desp;
		TextView start_title;
		TextView startTime;
		TextView duringTime;
	}

	/**
	 * Builds a CmdSceneTimerQ packet on a handle kept under "getscenetimerlist" and queues it on
	 * rsThread. The handler gets the reply, and the "Timer" list is sent only for nonzero actions.
	 * On a build error it shows a toast instead, with an extra failure toast for deletes.
	 */
	private void getSceneTimer(int action, ArrayList<PlugTimer> timer) {
		if (getHandle("getscenetimerlist") == null) {
			pushHandle("getscenetimerlist", getHandle());
		}
		Packet pkt = Packet.clone("CmdSceneTimerQ",
				getHandle("getscenetimerlist").intValue(), getTimerListHandler,
				true, 60);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putInt("scene_id", scene_id);
			if (action != 0) {
				sData.putSerializable("Timer", timer);
			}
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getdataerr)));
				if (action == 3) {
					AlertToast.showAlert(this,
							getString(R.string.timer_info_fail));
				}
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private Handler getTimerListHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Any pending progress task is cancelled first, whatever the reply holds.
			if (!myTask.isCancelled()) {
				myTask.setCancel(true);
			}

			if (getError(msg) == 0) {
				action = rData.getInt("action");
				if (action == 0) {
					if (timer != null) {
						timer.clear();
					}
					// A load replaces the whole list. An empty first result shows only a toast, so
					// the adapter and gcfg stay as they were.
					timer = (ArrayList<PlugTimer>) rData
							.getSerializable("Timer");
					if (timer != null) {
						if (timer.size() == 0 && isFirst) {
							AlertToast
									.showAlert(
											SceneTimerListActivity.this,
											getString(
													R.string.info_008_no_timer)
													.replace(
															getString(R.string.timer_name),
															getString(R.string.scene_timer_name)));
							isFirst = false;
						} else {
							if (gcfg.get("scene_timerlist") != null) {
								gcfg.remove("scene_timerlist");
							}
							gcfg.put("scene_timerlist", timer);
							List.setAdapter(timerAdapter);
							List.setSelectionFromTop(scrollPos, scrollTop);

						}
					}
				} else if (action == 3) {
					AlertToast.showAlert(
							SceneTimerListActivity.this,
							getString(R.string.timer_info_ok).replace(
									getString(R.string.timer_name),
									getString(R.string.scene_timer_name)));
				} else if (action == 2) {
					modTimer = (ArrayList<PlugTimer>) rData
							.getSerializable("Timer");
					// Only the enable flag of the tapped row is updated from the first returned
					// timer.
					timer.get(index).enable = modTimer.get(0).enable;
					List.setAdapter(timerAdapter);
					List.setSelectionFromTop(scrollPos, scrollTop);

				}
			} else {
				if (isFirst) {
					AlertToast.showAlert(
							SceneTimerListActivity.this,
							getErrStr(errNo,
									getString(R.string.info_getdataerr)));

				}

				// For this one what and error pair, the pending packet keyed by arg1 is taken off
				// rsThread.
				if (msg.what == 142
						&& errNo == 42) {
					rsThread.remove(msg.arg1);

				}
			}
		}
	};

	@Override
	protected void getData() {
		// The task hook for deletes sends the pending newTimer with action 3, and its reply shows
		// the success toast.
		getSceneTimer(3, newTimer);
	}

	@Override
	protected void doTaskError(int ErrNo) {
		// A task error shows a toast and also closes the screen.
		AlertToast.showAlert(this, getErrStr(ErrNo, getString(R.string.err_operate)));
		finish();
	}

}
