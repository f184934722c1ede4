/*
 * Shows an RF curtain as two sliding panels and drives it with open, middle and close keys,
 * estimating its position from elapsed time. On start it queries the device, and the reply gives
 * the current position (state 12) and the full-open time (state 15), which place the panels. Each
 * key sends a control packet. Its reply steps a STOP/OPENING/CLOSING machine that estimates the
 * position from the time since begin_time and animates the panels toward 0 or 100. The first
 * animated move schedules one follow-up query three seconds later. If that reply still shows the
 * first reported position, the control is treated as failed and the view snaps back.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Map;

//RF窗帘按时间计算窗帘位置
public class DeviceRFCurtainControlActivity extends MyActivity {

	private String name;
	private int local_id;
	private long masterSn;
	/**
	 * The state list sent with every query and control packet; it starts with state 16 from
	 * onCreate and is replaced by each successful state reply.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();
	/**
	 * Maps state id to value from the launching Intent; only key 16 is read here.
	 */
	private Map<Integer, Integer> States;
	private ImageView mLeft;
	private ImageView mRight;

	private Bundle params;
	/**
	 * Holds the position reported as state 12; the control handler also reuses it for the percent
	 * moved since begin_time.
	 */
	private int dur_offset = 0;
	/**
	 * Estimated position in percent open, 0 closed to 100 open; every animated move starts from
	 * it.
	 */
	private int last_offset = 0;
	/**
	 * Time in milliseconds when the current move started or was last re-estimated.
	 */
	private long begin_time = 0;
	private int temp_offset = 0;
	/**
	 * Seconds for a full open, from state 15; while it is zero, control replies change nothing.
	 */
	private int open_all_time = 0;
	/**
	 * Set when the delayed follow-up query fires and never reset, so that query is scheduled at
	 * most once.
	 */
	private boolean start_control_timer = false;
	private boolean isFirstCheck = true;

	private int temp_dur_offset = 0;
	private float ftemp_last_offset = 0;
	/**
	 * Starts at 0, which matches no case, so control replies do nothing in the switch until a
	 * state reply sets STOP.
	 */
	private int status = 0;
	private final int STOP = 1;
	private final int OPENING = 2;
	private final int CLOSING = 3;
	/**
	 * Position from the first state reply, compared with the follow-up reply to detect a curtain
	 * that did not move.
	 */
	private int first_offset = 0;
	/**
	 * Last pressed key (1 open, 2 close, 3 middle); the control handler reads this field when the
	 * reply arrives.
	 */
	private int key_id = 0;
	long anim_start_time;
	long anim_end_time;
	long anim_start_time_action2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_rf_curtain);

		Intent intent = getIntent();
		params = intent.getExtras();

		if (params != null) {
			masterSn = params.getLong("masterSn", dispatchServer.serialNumber);
			name = params.getString("name");
			local_id = params.getInt("local_id");

			States = (Map<Integer, Integer>) params.getSerializable("state");
		}
		getViews();

		// 状态16，缺省为1
		int s16 = States.get(16) == null ? 1 : States
				.get(16);

		// This one-entry list goes out with the first state query in onStart.
		RemoteState.add(proto.newRemoteState(16, s16));

	}

	@Override
	public void onStart() {
		super.onStart();// 注意一定要调用父类的函数
		// Queries the device each time the activity becomes visible; the reply positions the
		// panels.
		getRFRemoteState();
	}

	private void getViews() {
		TextView text_title = (TextView) findViewById(R.id.text_curtain_title);
		text_title.setText(name);
		Button btn_save = (Button) findViewById(R.id.btn_curtain_save);
		btn_save.setVisibility(View.GONE);
		mLeft = (ImageView) findViewById(R.id.imageView_curtain_left);
		mRight = (ImageView) findViewById(R.id.imageView_curtain_right);

	}

	public void onClickBk(View v) { // 返回
		finish();
	}

	public void onClickOpen(View v) {
		key_id = 1;
		RemoteCtrl(1, RemoteState);
	}

	public void onClickMid(View v) {
		key_id = 3;
		RemoteCtrl(3, RemoteState);
	}

	public void onClickClose(View v) {
		key_id = 2;
		RemoteCtrl(2, RemoteState);
	}

	/**
	 * Clamps both percentages to 0..100 and slides the left panel left and the right panel right
	 * by that fraction of its own width; fillAfter keeps the end position.
	 */
	protected void moveCurtain(int temp_index, int cur_index,
			boolean isFirstShowAnim) {
		// Only real moves schedule the follow-up query; snaps with isFirstShowAnim do not.
		if (!(start_control_timer) && !isFirstShowAnim) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					start_control_timer = true;
					getRFRemoteState();
				}
			}, 3000);

		}
		if (temp_index > 100) {
			temp_index = 100;
		} else if (temp_index < 0) {
			temp_index = 0;
		}
		if (cur_index > 100) {
			cur_index = 100;
		} else if (cur_index < 0) {
			cur_index = 0;
		}
		float start_offset = temp_index / 100.0f;
		float cur_offset = cur_index / 100.0f;

		ftemp_last_offset = start_offset;
		AnimationSet anim = new AnimationSet(true);

		AnimationSet anim1 = new AnimationSet(true);
		TranslateAnimation mytranslateanim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, -start_offset,
				TranslateAnimation.RELATIVE_TO_SELF, -cur_offset, 1,
				0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

		TranslateAnimation mytranslateanim1 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, start_offset,
				TranslateAnimation.RELATIVE_TO_SELF, cur_offset, 1,
				0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		if (isFirstShowAnim) 
		{
			mytranslateanim.setDuration(20);
			mytranslateanim1.setDuration(20);
		}
		else {
			// Below five seconds a fixed 5000 ms is used; otherwise the duration scales with
			// distance, e.g. open_all_time 20 moving 25 to 100 gives 20 × 0.75 × 1000 = 15000 ms.
			if (open_all_time < 5) {
				mytranslateanim.setDuration(5000);
				mytranslateanim1.setDuration(5000);
			} else {
				float d_offset = Math.abs(cur_offset - start_offset);
				mytranslateanim.setDuration((long) (open_all_time * d_offset * 1000));
				mytranslateanim1.setDuration((long) (open_all_time * d_offset * 1000));
			}
		}
		
		anim.addAnimation(mytranslateanim);
		anim.setFillAfter(true);

		anim1.addAnimation(mytranslateanim1);
		anim1.setFillAfter(true);

		mLeft.startAnimation(anim);
		mRight.startAnimation(anim1);

	}

	private Handler RemoteRFStateHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceRFCurtainControlActivity.this,
						getErrStr(errNo,
								getString(R.string.info_getdataerr)));
				// For this message and error pair, the entry msg.arg1 is also removed from
				// rsThread.
				if (msg.what == 142 && errNo == 42) {
					rsThread.remove(msg.arg1);
				}
			} else { 
				// The returned list replaces RemoteState and goes out with later queries and
				// commands.
				RemoteState = (ArrayList<DsProtocol.RemoteState>) rData
						.getSerializable("RemoteState");
				for (int i = 0; i < RemoteState.size(); i++) {
					// 状态12为当前位置，状态15为全开所需时间
					if (RemoteState.get(i).state_id == 12) {
						dur_offset = RemoteState.get(i).state_value;
					} else if (RemoteState.get(i).state_id == 15) {
						open_all_time = RemoteState.get(i).state_value;
					}
				}
				// Once the follow-up query has run, replies only check whether the curtain moved
				// from first_offset; if it did not, the view snaps to the reported position, and
				// last_offset and status follow it.
				if (start_control_timer) {
					if (first_offset == dur_offset) {
						AlertToast.showAlert(context, "窗帘控制失败!设置到当前窗帘位置!");
						moveCurtain(dur_offset, dur_offset,true);
						last_offset = dur_offset;
						status = STOP;
					}
					return;

				} else {
					first_offset = dur_offset;
				}

				// Snaps from the last estimate to the reported position in 20 ms, without
				// scheduling another query.
				moveCurtain(last_offset, dur_offset,true);
				temp_dur_offset = dur_offset;
				status = STOP;
				last_offset = dur_offset;

			}

		}
	};

	/**
	 * Registers the "RemoteRFState" handle once and binds the packet to RemoteRFStateHandler; the
	 * packet is queued only if its buffer builds, else an error toast is shown.
	 */
	public void getRFRemoteState() {
		if (getHandle("RemoteRFState") == null)
			pushHandle("RemoteRFState", getHandle());
		Packet pkt = Packet.clone("CmdRemoteState",
				getHandle("RemoteRFState"), RemoteRFStateHandler);

		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", 0);
			sData.putInt("local_id", local_id);
			sData.putLong("masterSn", masterSn);
			sData.putSerializable("State", RemoteState);

			if (pkt.makeSendBuffer(sData) != 0) {
				System.out.println("makeSendBuffer err");
				AlertToast.showAlert(DeviceRFCurtainControlActivity.this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getusrerr)));
			} else
				rsThread.add(pkt);
		}
	}

	/**
	 * Runs after each control reply and keeps last_offset as a time-based estimate, because the
	 * device reports its position only on query.
	 */
	private Handler RemoteCtrlHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceRFCurtainControlActivity.this,
						getErrStr(errNo,
								getString(R.string.info_getusrerr)));
			} else if(first_offset > 100){
				if(isFirstCheck){
					AlertToast.showAlert(context, "请先校验窗帘状态");
					isFirstCheck = false;
				}
				return;
			} else if(open_all_time == 0){
				return;
			}else {
				switch (status) {
				case STOP:
					// When stopped, key 3 is ignored, key 2 closes unless already at 0, and key 1
					// opens unless already at 100.
					if (key_id == 3) {
						// 停止状态下不处理中间位置
					} else if (key_id == 2) {
						if (last_offset != 0) {
							moveCurtain(last_offset, 0,false);
							begin_time = System.currentTimeMillis();
							status = CLOSING;
						}

					} else if (last_offset < 100) {
						moveCurtain(last_offset, 100,false);
						begin_time = System.currentTimeMillis();
						status = OPENING;
					}
					break;
				case OPENING:

					// Percent moved = elapsed ms / (open_all_time × 10); e.g. 5000 ms with
					// open_all_time 20 gives 5000 / 200 = 25. Resetting begin_time makes the next
					// reply measure only the new interval.
					dur_offset = (int) ((System.currentTimeMillis() - begin_time) / (open_all_time * 10));
					last_offset += dur_offset;

					if (last_offset >= 100) {
						last_offset = 100;
					}
					begin_time = System.currentTimeMillis();

					// Key 1 while opening only refreshes the estimate. Status stays OPENING past
					// 100 until another key, and the clamp holds the estimate at 100.
					if (key_id == 3) {

						moveCurtain(last_offset, last_offset,true);
						status = STOP;

					}else if (key_id == 2) {
						
						// The 20 ms snap pins the panels at the estimate, then the second call
						// starts the close from there.
						moveCurtain(last_offset, last_offset,true);
						moveCurtain(last_offset, 0,false);
						status = CLOSING;

					} 
					break;
				case CLOSING:

					// Same formula as opening, subtracted and clamped at 0.
					dur_offset = (int) ((System.currentTimeMillis() - begin_time) / (open_all_time * 10));
					last_offset -= dur_offset;

					if (last_offset < 0) {
						last_offset = 0;
					}
					begin_time = System.currentTimeMillis();

					if (key_id == 3) {
						
						moveCurtain(last_offset, last_offset,true);
						status = STOP;
						
					} else if (key_id != 2) {
						moveCurtain(last_offset, last_offset,true);
						moveCurtain(last_offset, 100,false);
						status = OPENING;
					}
					break;
				}
			}

		}
	};

	/**
	 * Sends the key with the current RemoteState list under the "RemoteCtrl" handle;
	 * RemoteCtrlHandler receives the reply.
	 */
	protected void RemoteCtrl(int key_id, ArrayList<DsProtocol.RemoteState> RemoteState) {
		if (getHandle("RemoteCtrl") == null)
			pushHandle("RemoteCtrl", getHandle());
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"),
				RemoteCtrlHandler);

		if (pkt != null) {

			sData = new Bundle();
			sData.putLong("mastersn", masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);

			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceRFCurtainControlActivity.this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getusrerr)));
			} else
				rsThread.add(pkt);
		}
	}
}
