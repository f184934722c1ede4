/*
 * Runs a paged wizard that teaches the controller a code for one remote key and then saves it.
 * ViewPager swiping is disabled, so pages move only through index and setCurrentItem. onCreate
 * reads type, factory_id, key_id, local_id, mode and bind_sn from the intent; initViewPager picks
 * one of five page builders from type and factory_id; and RemoteKey(0) requests the key list. Page
 * buttons call RemoteCode with an action number, and RemoteCodeHandler handles each reply by
 * storing the learned code in the shared code, code_type and tuningCode fields, re-enabling
 * buttons and moving pages. TimeOutThread paces a 30-second countdown drawn by myMessageHandler,
 * and saveCode sends the final add or update.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.utils.MyUtils;

import java.util.ArrayList;

/**
 * The fields below are shared between the page builders and the reply handlers. Builders assign
 * the button and image fields that the handlers later re-enable or redraw, so a field stays null
 * when its flow's builder did not run.
 */
public class LearnGuideActivity extends MyActivity {
	private ViewPager mViewPager;
	/**
	 * Pages shown by the pager, in order. The flow builders clear and refill this list, and the
	 * adapter reads it by position on each call.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	private LayoutInflater mLi;

	/**
	 * Device type from the intent extra "type", 0 when absent. Together with factory_id it selects
	 * the builder in initViewPager and the images and texts inside each builder.
	 */
	private int type;
	private String name;
	/**
	 * Remote identifier sent with every RemoteKey and RemoteCode request. It is also the GKeyList
	 * lookup key in saveCode and in the duplicate-code message.
	 */
	private int local_id;
	/**
	 * Key being learned. Most RemoteCode requests send it, and saveCode looks it up in KeyAttri to
	 * choose between add and update.
	 */
	private int key_id;
	/**
	 * Last learned code bytes, filled by replies with action 5, 7 or 9. They are sent back for
	 * trial (action 4) and for saving (action 1 or 3).
	 */
	private byte[] code;
	/**
	 * Flag for action 10 requests, sent under "timeout". 0 asks for pulse settings (onClickPulse);
	 * 1 applies the choice made in showPulseDialog.
	 */
	private int timeOut;
	/**
	 * Index of the pulse option last tapped in showPulseDialog. The confirming action 10 request
	 * sends it as code_len.
	 */
	private int which;
	/**
	 * Tuning bound taken from the action 8 reply. The tuning buttons keep offset within -max..max.
	 */
	private int max;
	private int curPusle;
	private int maxPusle;
	/**
	 * learn_type values. LEARN_TYPE_HOST marks the host-learning flows, where an action 5 reply
	 * may be followed by a tuning request; LEARN_TYPE_ELETRIC marks the appliance flows.
	 */
	final int LEARN_TYPE_HOST = 1;
	final int LEARN_TYPE_ELETRIC = 2;
	private int learn_type;
	/**
	 * Page position tracked by hand. Every navigation in this class changes index and then calls
	 * setCurrentItem(index), so index must stay in step with the pager.
	 */
	private int index = 0;
	private int factory_id;
	/**
	 * Key list for local_id from RemoteKey replies: action 0 replaces it and action 1 appends to
	 * it. RemoteCodeHandler marks a key valid after a save, and saveCode falls back to GKeyList
	 * while the list is empty.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * Set true by an action 8 reply. In the host flow it decides whether the countdown page's next
	 * button opens the tuning page or turns itself into a save button.
	 */
	private boolean canTuningCode = false;
	private int code_len;
	/**
	 * Type sent along with code. Replies with action 5, 7 and 8 set it.
	 */
	private int code_type;
	/**
	 * Base code from the action 8 reply. Both tuning buttons send these bytes together with
	 * offset, while each action 9 reply replaces code rather than this field.
	 */
	private byte[] tuningCode;
	/**
	 * Serial from the intent. init001EViews matches it against the sn of devList entries to find
	 * the sub type.
	 */
	private long bind_sn;
	private int host_type;
	/**
	 * From the intent extra "mode". When non-zero, the lamp and plug flows put name into the
	 * step-1 text and, after a save, show a dialog instead of finishing.
	 */
	private int mod;
	/**
	 * Tuning step relative to tuningCode. Each tuning tap moves it by one, and the host flow
	 * resets it to 0 before saving.
	 */
	private int offset;
	/**
	 * Countdown thread for the current learning attempt. A new one is created on each action 0
	 * reply. It is stopped by back, cancel, errors, a learned code (action 5) and onDestroy.
	 */
	private TimeOutThread TimeOutLearn;
	/**
	 * main_type values set by the builders. An action 7 reply advances the pager by itself only
	 * when main_type is MAIN_LEARN_TYPE_WIFI.
	 */
	final int MAIN_LEARN_TYPE_INFR = 1;
	final int MAIN_LEARN_TYPE_WIFI = 2;
	final int MAIN_LEARN_TYPE_ALARM = 3;
	/**
	 * deadline_30 values that choose which digit images the countdown draws into. DEADLINE_30_1 is
	 * for the host and 001E countdown page; SAFE_2 and SAFE_3 are for alarm steps 3 and 4.
	 */
	final int DEADLINE_30_1 = 1;
	final int DEADLINE_30_SAFE_2 = 2;
	final int DEADLINE_30_SAFE_3 = 3;
	/**
	 * Kept as fields because RemoteCodeHandler re-enables these buttons when a reply arrives; the
	 * handler checks each for null first.
	 */
	private Button btn_wifi_eletri_next3;
	private Button btn_wifi_eletri_repeat;
	private Button btn_wifi_eletri_pulse;
	private Button btn_safe_next3;
	private Button btn_safe_next4;
	private Button btn_wifi_notuning_try4;
	private Button btn_wifi_next4;
	private Button btn_wifi_try4;
	private Button btn_ir_next3;
	private Button btn_ir_repeat3;
	private Button btn_ir_pulse3;
	private int deadline_30;
	/**
	 * Tens and units digit images of the countdown pages. myMessageHandler picks a pair by
	 * deadline_30.
	 */
	private ImageView img_tem_10;
	private ImageView img_tem_1;
	private ImageView img_safe1_10;
	private ImageView img_safe1_1;
	private ImageView img_safe2_10;
	private ImageView img_safe2_1;
	private int main_type;
	/**
	 * Set in initViewPager for types 133, 132 and 129 with factory_id 10000. After a successful
	 * save they make the handler show a dialog instead of finishing.
	 */
	private boolean isLampAVC;
	private boolean isPlugAVC;
	private boolean isCurtainAVC;

	/**
	 * The extras must be read before initViewPager, because the builders branch on type,
	 * factory_id and mode. Without extras every field keeps its default, no builder matches type
	 * 0, and the pager stays empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learnguide_main);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = this.getIntent();
		Bundle params = intent.getExtras();

		if (params != null) {
			name = params.getString("name");
			// Absent int extras default to 0, and bind_sn defaults to 0.
			type = params.getInt("type", 0);
			local_id = params.getInt("local_id", 0);
			key_id = params.getInt("key_id", 0);
			factory_id = params.getInt("factory_id", 0);
			mod = params.getInt("mode", 0);
			bind_sn = params.getLong("bind_sn", 0);
		}
		TextView text_name = (TextView) findViewById(R.id.text_learnguide1_title);
		// The title shows the base string plus "-" and the trimmed name. A null or empty name
		// leaves only the base string.
		if (name != null && name.toString().length() != 0) {
			text_name.setText(getString(R.string.learnguide_name) + "-"
					+ name.trim());
		} else {
			text_name.setText(getString(R.string.learnguide_name));
		}
		initViewPager();
		// Action 0 asks for the key list of local_id. RemoteKeyHandler stores the reply in
		// KeyAttri, which saveCode reads later.
		RemoteKey(0, null);
	}

	/**
	 * Resets the three AVC flags, loads the description arrays used by the builders, then
	 * dispatches on type and factory_id. The order of the tests matters: 133, 132 and 129 with
	 * factory_id 10000 fail the second test and reach the AVC branch. Type 254 goes to the
	 * infrared pages with a non-zero factory_id and to initWifiViews with 0. Types not listed
	 * build no pages.
	 */
	public void initViewPager() {
		isLampAVC = false;
		isCurtainAVC = false;
		isPlugAVC = false;
		mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		// Consuming every touch disables swiping, so pages change only through the setCurrentItem
		// calls driven by index.
		mViewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mLi = LayoutInflater.from(this);
		// These arrays must be loaded before the dispatch below, because the builders index into
		// them.
		desp_infr_array = getResources().getStringArray(R.array.learn_desp);
		learn_wfi_host_desp = getResources().getStringArray(
				R.array.learn_wfi_host_desp);
		learn_wfi_ele_desp = getResources().getStringArray(
				R.array.learn_wfi_ele_desp);
		learn_alarm_desp = getResources().getStringArray(
				R.array.learn_alarm_desp);
		// Example: type 133 with factory_id 5 fails this test and reaches initWifiViews. The same
		// type with factory_id 10000 sets isLampAVC and reaches initAVCWifiViews.
		if (type == 254 && factory_id != 0) {
			initInfrViews();
		} else if (((type == 133 || type == 132 || type == 129) && factory_id != 10000)
				|| (type == 254 && factory_id == 0)) {
			initWifiViews();
		} else if ((type == 133 && factory_id == 10000)
				|| (type == 129 && factory_id == 10000)
				|| (type == 132 && factory_id == 10000)) {
			if (type == 133) {
				isLampAVC = true;
			}
			if (type == 132) {
				isPlugAVC = true;
			}
			if (type == 129) {
				isCurtainAVC = true;
			}
			initAVCWifiViews();
		} else if (type == 134) {
			initSafeViews();
		} else if (type == 10 || type == 11 || type == 12 || type == 13) {
			init001EViews();
		} else if (type == 135) {
			initWifiViews();
		} else if (type == 136) {
			init001EViews();
		}

		// instantiateItem adds the stored view itself and returns it, so isViewFromObject can
		// compare by identity. destroyItem removes the view at the same position.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};
		mViewPager.setAdapter(mPagerAdapter);
	}

	/**
	 * Builds three pages for the factory_id 10000 types: an intro, a learn page whose next button
	 * sends action 7, and a trial and save page. The texts come from learn_wfi_ele_avc_desp by
	 * string replacement with name. name must be non-null here, because it is read with contains
	 * and equals.
	 */
	private void initAVCWifiViews() {
		main_type = MAIN_LEARN_TYPE_WIFI;
		String[] learn_wfi_ele_avc_desp = getResources().getStringArray(
				R.array.learn_wfi_ele_avc_desp);
		index = 0;
		// Clears the list before adding the three new pages.
		views.removeAll(views);
		View view1_wifi = mLi.inflate(R.layout.learnguide_item02, null);
		View view2_wifi = mLi.inflate(R.layout.learnguide_item03, null);
		View view3_wifi = mLi.inflate(R.layout.learnguide_item04, null);

		ImageView img_wifi = (ImageView) view1_wifi
				.findViewById(R.id.img_step2_img1);
		ImageView img_arrow = (ImageView) view1_wifi
				.findViewById(R.id.img_step2_img2);
		ImageView img_host = (ImageView) view1_wifi
				.findViewById(R.id.img_step2_img3);
		ImageView img_wifi_step2 = (ImageView) view2_wifi
				.findViewById(R.id.img_step3_img2);
		ImageView img_wifi_step3 = (ImageView) view3_wifi
				.findViewById(R.id.img_step3_img2);
		TextView view1_title = (TextView) view1_wifi
				.findViewById(R.id.text_step2_title);
		TextView view2_title = (TextView) view2_wifi
				.findViewById(R.id.text_step3_title);
		TextView view3_title = (TextView) view3_wifi
				.findViewById(R.id.text_step3_title);
		TextView view1_desp = (TextView) view1_wifi
				.findViewById(R.id.text_step1_desp);
		TextView view2_desp = (TextView) view2_wifi
				.findViewById(R.id.text_step1_desp);
		TextView view3_desp = (TextView) view3_wifi
				.findViewById(R.id.text_step1_desp);
		Button btn_pre1 = (Button) view1_wifi
				.findViewById(R.id.button_learnguide_pre);
		Button btn_next1 = (Button) view1_wifi
				.findViewById(R.id.button_learnguide_next);
		Button btn_next2 = (Button) view2_wifi
				.findViewById(R.id.button_learnguide_next3);
		Button btn_view2_pulse = (Button) view2_wifi
				.findViewById(R.id.button_step3_pulse);
		Button btn_view2_repeat = (Button) view2_wifi
				.findViewById(R.id.button_step3_repeat);
		btn_wifi_eletri_repeat = (Button) view3_wifi
				.findViewById(R.id.button_step3_repeat);
		btn_wifi_eletri_next3 = (Button) view3_wifi
				.findViewById(R.id.button_learnguide_next3);

		btn_pre1.setVisibility(View.GONE);// 界面一的上一步隐藏
		img_arrow.setVisibility(View.GONE);// 界面二的箭头隐藏
		btn_view2_pulse.setVisibility(View.GONE);// 脉冲按钮隐藏
		btn_view2_repeat.setVisibility(View.GONE);// 重复按钮隐藏
		// 设置step1,2,3大标题
		view1_title.setText(getString(R.string.learnguide_wifi_avc_title1));
		view2_title.setText(getString(R.string.learnguide_wifi_avc_title2));
		view3_title.setText(getString(R.string.learnguide_wifi_avc_title3));

		// getDeviceImg returns 0 for any host type other than 0, 3, 6, 8 and 9.
		img_host.setImageResource(getDeviceImg(host_type));// 设置主机类型

		// 根据电器类型（type）加载对应图片,修改相应提示
		if (type == 133) {
			// 像1,图片
			img_wifi.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step2.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step3.setImageResource(R.drawable.light_panel_avc);
			// 第1步
			if (mod != 0) {
				// With mod set, the open word in the template becomes name, and the close word
				// wrapped in ” and “ becomes name with open swapped for close. So a name holding
				// the open word but not the close word shows both the name and its close
				// counterpart. A name holding both words or neither gets only the first
				// replacement.
				if (name.contains(getString(R.string.open))
						&& !name.contains(getString(R.string.close))) {
					String avc_desp1 = learn_wfi_ele_avc_desp[0].replace(
							getString(R.string.open), name);
					String desp2 = avc_desp1.replace("”"
							+ getString(R.string.close) + "“",
							name.replace(getString(R.string.open),
									getString(R.string.close)));
					view1_desp.setText(desp2);
				} else if (name.contains(getString(R.string.close))
						&& !name.contains(getString(R.string.open))) {
					String avc_desp1 = learn_wfi_ele_avc_desp[0].replace(
							getString(R.string.open), name);
					String desp2 = avc_desp1.replace("”"
							+ getString(R.string.close) + "“",
							name.replace(getString(R.string.close),
									getString(R.string.open)));
					view1_desp.setText(desp2);
				} else {
					view1_desp.setText(learn_wfi_ele_avc_desp[0].replace(
							getString(R.string.open), name));
				}
			} else {
				// Without mod, the step-1 template is shown unchanged.
				view1_desp.setText(learn_wfi_ele_avc_desp[0]);
			}

			// 第2步,第二步和第三步一样
			if (name.contains("2")) {
				// The first of the digits 2, 3 and 4 found in name replaces every "1" in the step
				// 2 and step 3 templates. A name containing both "2" and "3" uses 2; a name with
				// none of them keeps the templates.
				view2_desp.setText(learn_wfi_ele_avc_desp[1]
						.replace("1", "2"));
				view3_desp.setText(learn_wfi_ele_avc_desp[2]
						.replace("1", "2"));
			} else if (name.contains("3")) {
				view2_desp.setText(learn_wfi_ele_avc_desp[1]
						.replace("1", "3"));
				view3_desp.setText(learn_wfi_ele_avc_desp[2]
						.replace("1", "3"));
			} else if (name.contains("4")) {
				view2_desp.setText(learn_wfi_ele_avc_desp[1]
						.replace("1", "4"));
				view3_desp.setText(learn_wfi_ele_avc_desp[2]
						.replace("1", "4"));
			} else {
				view2_desp.setText(learn_wfi_ele_avc_desp[1]);
				view3_desp.setText(learn_wfi_ele_avc_desp[2]);
			}
		} else if (type == 132) {
			// 像1,图片
			img_wifi.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step2.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step3.setImageResource(R.drawable.light_panel_avc);
			// 第1步
			if (mod != 0) {
				// Plug variant of the same scheme, using the plug on and off words instead of open
				// and close. The lights word is also swapped for the plugs word; the lamp template
				// and image are reused.
				if (name.contains(getString(R.string.switch_plug_on))) {
					String avc_desp1 = learn_wfi_ele_avc_desp[0]
							.replace(getString(R.string.open), name)
							.replace(getString(R.string.learn_lights),
									getString(R.string.learn_plugs));
					String desp2 = avc_desp1.replace("”"
							+ getString(R.string.close) + "“",
							name.replace(getString(R.string.switch_plug_on),
									getString(R.string.switch_plug_off)));
					view1_desp.setText(desp2);
				} else if (name.contains(getString(R.string.switch_plug_off))) {
					String avc_desp1 = learn_wfi_ele_avc_desp[0]
							.replace(getString(R.string.open), name)
							.replace(getString(R.string.learn_lights),
									getString(R.string.learn_plugs));
					String desp2 = avc_desp1.replace("”"
							+ getString(R.string.close) + "“",
							name.replace(getString(R.string.switch_plug_off),
									getString(R.string.switch_plug_on)));
					view1_desp.setText(desp2);
				} else {
					view1_desp.setText(learn_wfi_ele_avc_desp[0].replace(
							getString(R.string.open), name).replace(
							getString(R.string.learn_lights),
							getString(R.string.learn_plugs)));
				}
			} else {
				view1_desp
						.setText(learn_wfi_ele_avc_desp[0]
								.replace(getString(R.string.learn_lights),
										getString(R.string.learn_plugs)));
			}

			// 第2步,第二步和第三步一样
			if (name.contains("2")) {
				// Digit replacement as for the lamp, followed by swapping the singular light word
				// for the plug word.
				view2_desp.setText(learn_wfi_ele_avc_desp[1]
						.replace("1", "2").replace(
								getString(R.string.learn_light),
								getString(R.string.learn_plug)));
				view3_desp.setText(learn_wfi_ele_avc_desp[2]
						.replace("1", "2").replace(
								getString(R.string.learn_light),
								getString(R.string.learn_plug)));
			} else if (name.contains("3")) {
				view2_desp.setText(learn_wfi_ele_avc_desp[1]
						.replace("1", "3").replace(
								getString(R.string.learn_light),
								getString(R.string.learn_plug)));
				view3_desp.setText(learn_wfi_ele_avc_desp[2]
						.replace("1", "3").replace(
								getString(R.string.learn_light),
								getString(R.string.learn_plug)));
			} else if (name.contains("4")) {
				view2_desp.setText(learn_wfi_ele_avc_desp[1]
						.replace("1", "4").replace(
								getString(R.string.learn_light),
								getString(R.string.learn_plug)));
				view3_desp.setText(learn_wfi_ele_avc_desp[2]
						.replace("1", "4").replace(
								getString(R.string.learn_light),
								getString(R.string.learn_plug)));
			} else {
				view2_desp.setText(learn_wfi_ele_avc_desp[1].replace(
						getString(R.string.learn_light),
						getString(R.string.learn_plug)));
				view3_desp.setText(learn_wfi_ele_avc_desp[2].replace(
						getString(R.string.learn_light),
						getString(R.string.learn_plug)));
			}
		} else if (type == 129) {
			// 像1,图片
			String[] learn_wfi_ele_avc_curtain_desp = getResources()
					.getStringArray(R.array.learn_wfi_ele_avc_curtain_desp);

			// Curtain keys use their own description array but the same panel image. Step 1 first
			// puts name in place of the open word.
			img_wifi.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step2.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step3.setImageResource(R.drawable.light_panel_avc);
			// 第1步
			String curtain_desp1 = learn_wfi_ele_avc_curtain_desp[0].replace(
					getString(R.string.open), name);
			// When name equals exactly open, close or stop, the close word in the text becomes the
			// other two commands, quoted and joined by the and word. For example, name equal to
			// stop yields the quoted open and close words. Any other name keeps only the first
			// replacement.
			if (name.equals(getString(R.string.open))) {
				curtain_desp1 = curtain_desp1.replace(getString(R.string.close),
						"\"" + getString(R.string.close) + "\"" + getString(R.string.and)
								+ "\"" + getString(R.string.stop) + "\"");
			} else if (name.equals(getString(R.string.close))) {
				curtain_desp1 = curtain_desp1.replace(getString(R.string.close),
						"\"" + getString(R.string.open) + "\"" + getString(R.string.and)
								+ "\"" + getString(R.string.stop) + "\"");
			} else if (name.equals(getString(R.string.stop))) {
				curtain_desp1 = curtain_desp1.replace(getString(R.string.close),
						"\"" + getString(R.string.open) + "\"" + getString(R.string.and)
								+ "\"" + getString(R.string.close) + "\"");
			}
			view1_desp.setText(curtain_desp1);
			view2_desp.setText(learn_wfi_ele_avc_curtain_desp[1]);
			view3_desp.setText(learn_wfi_ele_avc_curtain_desp[2]);
		}

		// Moves from the intro to the learn page.
		btn_next1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				index = 1;
				mViewPager.setCurrentItem(index);
			}
		});

		// Greys out and disables trial and save before requesting action 7. The action 7 reply
		// re-enables them once a code is stored.
		btn_next2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_wifi_eletri_repeat.setVisibility(View.VISIBLE);
				btn_wifi_eletri_repeat
						.setBackgroundResource(R.drawable.add_device_save);
				btn_wifi_eletri_repeat.setClickable(false);
				btn_wifi_eletri_next3
						.setBackgroundResource(R.drawable.add_device_next);
				btn_wifi_eletri_next3.setClickable(false);
				RemoteCode(7, key_id, 0, null, 0);
			}
		});

		// Sends the stored code with action 4 so the user can test it.
		btn_wifi_eletri_repeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoteCode(4, key_id, code_type, code, 0);
			}
		});

		// The third page's next button is restyled into the save button.
		btn_wifi_eletri_next3
				.setBackgroundResource(R.drawable.add_device_save_selector);
		btn_wifi_eletri_next3.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5),
				MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
		btn_wifi_eletri_next3.setText(getString(R.string.learnguide_save));
		// Disabling after saveCode blocks a second save request from a repeated tap.
		btn_wifi_eletri_next3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCode();
				btn_wifi_eletri_next3.setClickable(false);
			}
		});

		views.add(view1_wifi);
		views.add(view2_wifi);
		views.add(view3_wifi);
		// Opens on page 1: index is set to 0 and then incremented.
		learn_type = LEARN_TYPE_ELETRIC;// 电器
		index = 0;
		index++;
		mViewPager.setCurrentItem(index);
	}

	/**
	 * Builds three pages for types 10 to 13 and 136: an intro, a countdown learn page and a trial
	 * and save page. The host image and some texts depend on the sub_type of the devList entry
	 * whose sn equals bind_sn.
	 */
	@SuppressWarnings("unchecked")
	private void init001EViews() {
		// devList comes from gcfg and is iterated directly, so it must be present. The last entry
		// matching bind_sn wins, and IR_dev_type stays 0 when nothing matches.
		ArrayList<DsProtocol.SubDevice> devList = new ArrayList<DsProtocol.SubDevice>();
		devList = (ArrayList<DsProtocol.SubDevice>) gcfg.get("devList");
		int IR_dev_type = 0;
		for (int i = 0; i < devList.size(); i++) {
			if (devList.get(i).sn == bind_sn) {
				IR_dev_type = devList.get(i).sub_type;
			}
		}
		main_type = MAIN_LEARN_TYPE_WIFI;
		getResources().getStringArray(R.array.wifi_type);
		String[] name_infr_array = getResources().getStringArray(
				R.array.infr_type);
		String[] learn_wfi_001e_desp;
		// Type 136 uses the scene description array; the other types use the shared 001E array.
		if(type==136){
			learn_wfi_001e_desp = getResources().getStringArray(
					R.array.learn_wfi_scene_desp);
		}else{
			learn_wfi_001e_desp = getResources().getStringArray(
					R.array.learn_wfi_001e_desp);
		}

		index = 0;
		View view2_wifi = mLi.inflate(R.layout.learnguide_item02, null);
		TextView view2_wifi_title = (TextView) view2_wifi
				.findViewById(R.id.text_step2_title);
		ImageView img_wifi = (ImageView) view2_wifi
				.findViewById(R.id.img_step2_img1);
		ImageView img_arrow = (ImageView) view2_wifi
				.findViewById(R.id.img_step2_img2);
		ImageView img_host = (ImageView) view2_wifi
				.findViewById(R.id.img_step2_img3);
		TextView view2_desp = (TextView) view2_wifi
				.findViewById(R.id.text_step1_desp);

		Button btn_wifi_next2 = (Button) view2_wifi
				.findViewById(R.id.button_learnguide_next);
		Button btn_wifi_pre2 = (Button) view2_wifi
				.findViewById(R.id.button_learnguide_pre);
		btn_wifi_pre2.setVisibility(View.GONE);// 界面一的上一步隐藏

		View view3_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view3_wifi_title = (TextView) view3_wifi
				.findViewById(R.id.text_step3_title);
		TextView view3_wifi_desp = (TextView) view3_wifi
				.findViewById(R.id.text_step1_desp);
		ImageView img_board_step3 = (ImageView) view3_wifi
				.findViewById(R.id.img_step3_img2);
		Button btn_wifi_next3 = (Button) view3_wifi
				.findViewById(R.id.button_learnguide_next3);

		View view4_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view4_wifi_title = (TextView) view4_wifi
				.findViewById(R.id.text_step3_title);
		View view4_wifi_time = view4_wifi
				.findViewById(R.id.relativeLayout_countdown);
		TextView view4_wifi_desp = (TextView) view4_wifi
				.findViewById(R.id.text_step1_desp);
		ImageView img_board_step4 = (ImageView) view4_wifi
				.findViewById(R.id.img_step3_img2);
		btn_wifi_try4 = (Button) view4_wifi
				.findViewById(R.id.button_step3_repeat);
		Button btn_wifi_pre4 = (Button) view4_wifi
				.findViewById(R.id.button_learnguide_pre3);
		btn_wifi_next4 = (Button) view4_wifi
				.findViewById(R.id.button_learnguide_next3);
		img_tem_10 = (ImageView) view4_wifi
				.findViewById(R.id.imageView_countdown_showtem1);
		img_tem_1 = (ImageView) view4_wifi
				.findViewById(R.id.imageView_countdown_showtem2);

		View view5_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view5_wifi_title = (TextView) view5_wifi
				.findViewById(R.id.text_step3_title);
		TextView view5_wifi_desp = (TextView) view5_wifi
				.findViewById(R.id.text_step1_desp);
		ImageView img_board_step5 = (ImageView) view5_wifi
				.findViewById(R.id.img_step3_img2);

		Button btn_tuning_down = (Button) view5_wifi
				.findViewById(R.id.btn_tuning_down);
		Button btn_tuning_up = (Button) view5_wifi
				.findViewById(R.id.btn_tuning_up);
		Button btn_try = (Button) view5_wifi.findViewById(R.id.button_try);
		Button btn_save = (Button) view5_wifi
				.findViewById(R.id.button_learnguide_next3);

		// 设置step1,2,3大标题
		view2_wifi_title.setText(getString(R.string.learnguide_wifi_step2_title)
				.replace("2", "1"));
		img_arrow.setVisibility(View.GONE);// 界面二的箭头隐藏
		// Sub type 3 shows the device_003 host image and swaps a fixed phrase in the descriptions
		// for another. Other sub types keep the device_001e image.
		if (IR_dev_type == 3) {
			img_host.setImageResource(R.drawable.device_003);
		} else {
			img_host.setImageResource(R.drawable.device_001e);
		}

		// 根据电器类型（type）加载对应图片,修改相应提示
		switch (type) {
		// Each type picks its board images and replaces name_infr_array[0] in the step-1 text with
		// its own entry: 11 uses index 1, 12 index 2 and 13 index 3. Type 10 keeps the text, and
		// 136 also replaces the host image.
		case 10:
			// 像1,图片
			img_wifi.setImageResource(R.drawable.tv_board);
			img_board_step3.setImageResource(R.drawable.tv_board);
			img_board_step4.setImageResource(R.drawable.tv_board_big);
			img_board_step5.setImageResource(R.drawable.tv_board);
			// 第1步
			if (IR_dev_type == 3) {
				view2_desp
						.setText(learn_wfi_001e_desp[0]
								.replace("网络型万能遥控器", "摄像头"));
			} else {
				view2_desp.setText(learn_wfi_001e_desp[0]);
			}
			break;
		case 11:
			img_wifi.setImageResource(R.drawable.tvbox_board);
			img_board_step3.setImageResource(R.drawable.tvbox_board);
			img_board_step4.setImageResource(R.drawable.tvbox_board_big);
			img_board_step5.setImageResource(R.drawable.tvbox_board);
			if (IR_dev_type == 3) {
				view2_desp
						.setText(learn_wfi_001e_desp[0]
								.replace("网络型万能遥控器", "摄像头")
								.replace(name_infr_array[0], name_infr_array[1]));
			} else {
				view2_desp.setText(learn_wfi_001e_desp[0].replace(
						name_infr_array[0], name_infr_array[1]));
			}
			break;
		case 12:
			img_wifi.setImageResource(R.drawable.ir_air_board);
			img_board_step3.setImageResource(R.drawable.ir_air_board_off);
			img_board_step4.setImageResource(R.drawable.ir_air_board_off);
			img_board_step5.setImageResource(R.drawable.ir_air_board_on);
			if (IR_dev_type == 3) {
				view2_desp
				.setText(learn_wfi_001e_desp[0]
						.replace("网络型万能遥控器", "摄像头")
						.replace(name_infr_array[0], name_infr_array[2]));
			} else {
				view2_desp.setText(learn_wfi_001e_desp[0].replace(
						name_infr_array[0], name_infr_array[2]));
			}
			break;
		case 13:
			img_wifi.setImageResource(R.drawable.media_board);
			img_board_step3.setImageResource(R.drawable.media_board);
			img_board_step4.setImageResource(R.drawable.media_board_big);
			img_board_step5.setImageResource(R.drawable.media_board);
			if (IR_dev_type == 3) {
				view2_desp
				.setText(learn_wfi_001e_desp[0]
						.replace("网络型万能遥控器", "摄像头")
						.replace(name_infr_array[0], name_infr_array[3]));
			} else {
				view2_desp.setText(learn_wfi_001e_desp[0].replace(
						name_infr_array[0], name_infr_array[3]));
			}
			break;
		case 136:
			img_wifi.setImageResource(R.drawable.scene_broad);
			img_host.setImageResource(R.drawable.device_scene_broad);
			img_board_step3.setImageResource(R.drawable.scene_broad);
			img_board_step4.setImageResource(R.drawable.scene_broad_big);
			img_board_step5.setImageResource(R.drawable.scene_broad);
			view2_desp.setText(learn_wfi_001e_desp[0]);
			break;
		}

		// Moves to page 1, the countdown page, and disables its next button until a code arrives.
		// It selects the DEADLINE_30_1 digits and starts learning with action 0; the action 0
		// reply starts the 30-second countdown.
		btn_wifi_next2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				index = 1;
				mViewPager.setCurrentItem(index);
				if (btn_wifi_next4 != null) {
					deadline_30 = DEADLINE_30_1;
					btn_wifi_next4
							.setBackgroundResource(R.drawable.add_device_next);
					btn_wifi_next4.setClickable(false);
				}
				RemoteCode(0, key_id, 0, null, 0);
			}
		});

		view3_wifi_title.setText(getString(R.string.learnguide_wifi_step3_title)
				.replace("3", "2"));
		if (IR_dev_type == 3) {
			view3_wifi_desp
					.setText(learn_wfi_001e_desp[1]
							.replace("网络型万能遥控器", "摄像头"));
		} else {
			view3_wifi_desp.setText(learn_wfi_001e_desp[1]);
		}

		if (type == 136) {
			view3_wifi_desp.setText(learn_wfi_001e_desp[1]);
		}

		btn_wifi_next3
				.setBackgroundResource(R.drawable.add_device_next_selector);
		btn_wifi_next3.setText(getString(R.string.learnguide_next));
		btn_wifi_next3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				index = 2;
				mViewPager.setCurrentItem(index);
				if (btn_wifi_next4 != null) {
					deadline_30 = DEADLINE_30_1;
					btn_wifi_next4
							.setBackgroundResource(R.drawable.add_device_next);
					btn_wifi_next4.setClickable(false);
				}
				RemoteCode(0, key_id, 0, null, 0);
			}
		});

		// Step titles are renumbered by replacing every matching digit, so the step-4 title's "4"
		// becomes "2".
		view4_wifi_title.setText(getString(R.string.learnguide_wifi_step4_title)
				.replace("4", "2"));
		view4_wifi_time.setVisibility(View.VISIBLE);
		if (IR_dev_type == 3) {
			view4_wifi_desp
					.setText(learn_wfi_001e_desp[1]
							.replace("网络型万能遥控器", "摄像头"));
		} else {
			view4_wifi_desp.setText(learn_wfi_001e_desp[1]);
		}
		// For type 136 this restores the scene text, undoing the phrase swap above.
		if (type == 136) {
			view4_wifi_desp.setText(learn_wfi_001e_desp[1]);
		}
		// onClickPre stops the countdown, sends action 6 and steps back. The lines after it send a
		// second action 6.
		btn_wifi_pre4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPre(null);
				if (TimeOutLearn != null && (!TimeOutLearn.getStop())) {
					TimeOutLearn.setStop(true);
				}
				RemoteCode(6, key_id, 0, null, 0);
			}
		});

		// Stays disabled until an action 5 reply. That reply also advances the pager, and this
		// button moves to page 2 as well.
		btn_wifi_next4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				index = 2;
				mViewPager.setCurrentItem(index);
			}
		});

		if (type == 136) {
			view5_wifi_title.setText("第3步 保存编码");
		} else {
			view5_wifi_title.setText("第3步 尝试控制和保存");
		}
		if (IR_dev_type == 3) {
			view5_wifi_desp.setText(learn_wfi_001e_desp[2]
					.replace("网络型万能遥控器", "摄像头"));
		} else {
			view5_wifi_desp.setText(learn_wfi_001e_desp[2]);
		}
		if (type == 136) {
			view5_wifi_desp.setText(learn_wfi_001e_desp[2]);
		}
		// The tuning buttons are hidden in this flow. Type 136 also hides the trial button,
		// leaving only save.
		btn_tuning_down.setVisibility(View.GONE);
		btn_tuning_up.setVisibility(View.GONE);
		if (type == 136) {
			btn_try.setVisibility(View.GONE);
		} else {
			btn_try.setVisibility(View.VISIBLE);
		}
		btn_save.setBackgroundResource(R.drawable.add_device_save_selector);
		btn_save.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5),
				MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
		btn_save.setText(getString(R.string.learnguide_save));

		btn_try.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoteCode(4, key_id, code_type, code, 0);
			}
		});

		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCode();
				btn_save.setClickable(false);
			}
		});

		// Three pages, opening on page 1 after the increment. learn_type HOST lets an action 5
		// reply ask for tuning data when it is supported.
		views.add(view2_wifi);
		views.add(view4_wifi);
		views.add(view5_wifi);
		learn_type = LEARN_TYPE_HOST;// 主机
		index++;
		mViewPager.setCurrentItem(index);
	}

	/**
	 * Builds four alarm pages: an intro, a page that starts learning, and two countdown pages.
	 * Each countdown page waits for its own learned code. factory_id picks the alarm images and
	 * the name swapped into the intro text.
	 */
	private void initSafeViews() {
		main_type = MAIN_LEARN_TYPE_ALARM;
		View view1_alarm = mLi.inflate(R.layout.learnguide_item02, null);
		TextView view1_wifi_curtain_title = (TextView) view1_alarm
				.findViewById(R.id.text_step2_title);
		ImageView img_view1_alarm = (ImageView) view1_alarm
				.findViewById(R.id.img_step2_img1);
		ImageView img_arrow_alarm = (ImageView) view1_alarm
				.findViewById(R.id.img_step2_img2);
		ImageView img_host_alarm = (ImageView) view1_alarm
				.findViewById(R.id.img_step2_img3);
		TextView view1_alarm_desp = (TextView) view1_alarm
				.findViewById(R.id.text_step1_desp);
		Button btn_pre = (Button) view1_alarm
				.findViewById(R.id.button_learnguide_pre);

		View view2_alarm = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view2_alarm_title = (TextView) view2_alarm
				.findViewById(R.id.text_step3_title);
		ImageView img_view2_alarm = (ImageView) view2_alarm
				.findViewById(R.id.img_step3_img2);
		TextView view2_alarm_desp = (TextView) view2_alarm
				.findViewById(R.id.text_step1_desp);
		Button btn_next2 = (Button) view2_alarm
				.findViewById(R.id.button_learnguide_next3);

		View view3_alarm = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view3_alarm_title = (TextView) view3_alarm
				.findViewById(R.id.text_step3_title);
		ImageView img_view3_alarm = (ImageView) view3_alarm
				.findViewById(R.id.img_step3_img2);
		View time_view3_alarm = view3_alarm
				.findViewById(R.id.relativeLayout_countdown);
		TextView view3_alarm_desp = (TextView) view3_alarm
				.findViewById(R.id.text_step1_desp);
		Button btn_next3 = (Button) view3_alarm
				.findViewById(R.id.button_learnguide_next3);
		Button btn_safe_pre3 = (Button) view3_alarm
				.findViewById(R.id.button_learnguide_pre3);
		btn_safe_next3 = (Button) view3_alarm
				.findViewById(R.id.button_learnguide_next3);
		img_safe1_10 = (ImageView) view3_alarm
				.findViewById(R.id.imageView_countdown_showtem1);
		img_safe1_1 = (ImageView) view3_alarm
				.findViewById(R.id.imageView_countdown_showtem2);

		View view4_alarm = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view4_alarm_title = (TextView) view4_alarm
				.findViewById(R.id.text_step3_title);
		ImageView img_view4_alarm = (ImageView) view4_alarm
				.findViewById(R.id.img_step3_img2);
		View time_view4_alarm = view4_alarm
				.findViewById(R.id.relativeLayout_countdown);
		TextView view4_alarm_desp = (TextView) view4_alarm
				.findViewById(R.id.text_step1_desp);
		Button btn_safe_pre4 = (Button) view4_alarm
				.findViewById(R.id.button_learnguide_pre3);
		btn_safe_next4 = (Button) view4_alarm
				.findViewById(R.id.button_learnguide_next3);
		img_safe2_10 = (ImageView) view4_alarm
				.findViewById(R.id.imageView_countdown_showtem1);
		img_safe2_1 = (ImageView) view4_alarm
				.findViewById(R.id.imageView_countdown_showtem2);

		view1_wifi_curtain_title.setText(getString(R.string.learnguide_safe_step1_title));
		img_arrow_alarm.setVisibility(View.GONE);// 界面二的箭头隐藏
		// The host image comes from getDeviceImg(host_type); an unmapped type gives resource 0.
		img_host_alarm.setImageResource(getDeviceImg(host_type));// 设置主机类型
		btn_pre.setVisibility(View.GONE);// 第一步的上一步按钮隐藏

		// 根据安防
		// 设备类型（factory_id）加载对应图片
		String[] name_alarm_array = getResources().getStringArray(
				R.array.alarm_type);
		// Any factory_id outside 1 to 5 and 7 falls back to the same images and text as factory_id
		// 2.
		switch (factory_id) {
		case 1:
			img_view1_alarm.setImageResource(R.drawable.alarm_smoke);
			img_view2_alarm.setImageResource(R.drawable.alarm_smoke_big);
			img_view3_alarm.setImageResource(R.drawable.alarm_smoke_big);
			img_view4_alarm.setImageResource(R.drawable.alarm_smoke_big);
			view1_alarm_desp.setText(learn_alarm_desp[0]);
			break;
		case 2:
			img_view1_alarm.setImageResource(R.drawable.alarm_coal);
			img_view2_alarm.setImageResource(R.drawable.alarm_coal);
			img_view3_alarm.setImageResource(R.drawable.alarm_coal);
			img_view4_alarm.setImageResource(R.drawable.alarm_coal);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(
					name_alarm_array[0], name_alarm_array[1]));
			break;
		case 3:
			img_view1_alarm.setImageResource(R.drawable.alarm_infr);
			img_view2_alarm.setImageResource(R.drawable.alarm_infr_big_switch);
			img_view3_alarm.setImageResource(R.drawable.alarm_infr_big_light);
			img_view4_alarm.setImageResource(R.drawable.alarm_infr_big_light);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(
					name_alarm_array[0], name_alarm_array[2]));
			break;
		case 4:
			img_view1_alarm.setImageResource(R.drawable.alarm_door);
			img_view2_alarm.setImageResource(R.drawable.alarm_door_open);
			img_view3_alarm.setImageResource(R.drawable.alarm_door_off);
			img_view4_alarm.setImageResource(R.drawable.alarm_door_off);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(
					name_alarm_array[0], name_alarm_array[4]));
			break;
		case 5:
			img_view1_alarm.setImageResource(R.drawable.alarm_curtain);
			img_view2_alarm.setImageResource(R.drawable.alarm_curtain);
			img_view3_alarm.setImageResource(R.drawable.alarm_curtain);
			img_view4_alarm.setImageResource(R.drawable.alarm_curtain);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(
					name_alarm_array[0], name_alarm_array[3]));
			break;
		case 7:
			img_view1_alarm.setImageResource(R.drawable.alarm_help);
			img_view2_alarm.setImageResource(R.drawable.alarm_help_big);
			img_view3_alarm.setImageResource(R.drawable.alarm_help_big);
			img_view4_alarm.setImageResource(R.drawable.alarm_help_big);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(
					name_alarm_array[0], name_alarm_array[5]));
			break;
		default:
			img_view1_alarm.setImageResource(R.drawable.alarm_coal);
			img_view2_alarm.setImageResource(R.drawable.alarm_coal);
			img_view3_alarm.setImageResource(R.drawable.alarm_coal);
			img_view4_alarm.setImageResource(R.drawable.alarm_coal);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(
					name_alarm_array[0], name_alarm_array[1]));
			break;
		}

		// 第2步
		view2_alarm_title.setText(getString(R.string.learnguide_safe_step2_title));
		view2_alarm_desp.setText(learn_alarm_desp[1]);

		// Advances to step 3, disables its next button and starts learning. deadline_30 set to
		// SAFE_2 routes the countdown digits into step 3's images; the countdown thread is created
		// only when the action 0 reply arrives.
		btn_next2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickNext(null);
				btn_safe_next3.setClickable(false);
				btn_safe_next3.setBackgroundResource(R.drawable.add_device_next);
				RemoteCode(0, key_id, 0, null, 0);
				deadline_30 = DEADLINE_30_SAFE_2;
			}
		});

		// 第3步
		view3_alarm_title.setText(getString(R.string.learnguide_safe_step3_title));
		time_view3_alarm.setVisibility(View.VISIBLE);
		view3_alarm_desp.setText(learn_alarm_desp[2]);

		// Back from step 3 cancels learning and stops the countdown, as onClickPre does, then
		// sends action 6 once more.
		btn_safe_pre3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPre(null);
				if (TimeOutLearn != null && (!TimeOutLearn.getStop())) {
					TimeOutLearn.setStop(true);
				}
				RemoteCode(6, key_id, 0, null, 0);
			}
		});

		// Starts a second learning round for step 4, with the countdown drawn into step 4's
		// digits. Its save button stays disabled until an action 5 reply.
		btn_next3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickNext(null);
				btn_safe_next4.setClickable(false);
				btn_safe_next4.setBackgroundResource(R.drawable.add_device_save);
				RemoteCode(0, key_id, 0, null, 0);
				deadline_30 = DEADLINE_30_SAFE_3;
			}
		});

		// 第4步
		view4_alarm_title.setText(getString(R.string.learnguide_safe_step4_title));
		time_view4_alarm.setVisibility(View.VISIBLE);
		view4_alarm_desp.setText(learn_alarm_desp[3]);

		// Step 4's next button is restyled as save. saveCode then sends whichever code arrived
		// last.
		btn_safe_next4
				.setBackgroundResource(R.drawable.add_device_save_selector);
		btn_safe_next4.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5),
				MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
		btn_safe_next4.setText(getString(R.string.learnguide_save));
		btn_safe_pre4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPre(null);
				if (TimeOutLearn != null && (!TimeOutLearn.getStop())) {
					TimeOutLearn.setStop(true);
				}
				RemoteCode(6, key_id, 0, null, 0);
			}
		});

		btn_safe_next4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCode();
				btn_safe_next4.setClickable(false);
			}
		});

		// Unlike the other builders, this one does not move the pager, so the wizard opens on page
		// 0.
		views.add(view1_alarm);
		views.add(view2_alarm);
		views.add(view3_alarm);
		views.add(view4_alarm);
	}

	/**
	 * Builds only the chooser page. One option rebuilds the pages for host learning; the other
	 * rebuilds them for appliance learning, but only when gcfg's spport_forward is the string
	 * "true".
	 */
	private void initWifiViews() {
		main_type = MAIN_LEARN_TYPE_WIFI;
		View view1_wifi = mLi.inflate(R.layout.learnguide_item05, null);
		getResources().getStringArray(R.array.wifi_type);

		ImageView img_view0_host1 = (ImageView) view1_wifi
				.findViewById(R.id.img0_step5_img1);
		ImageView img_view0_host3 = (ImageView) view1_wifi
				.findViewById(R.id.img0_step5_img3);
		ImageView img_view0_ele1 = (ImageView) view1_wifi
				.findViewById(R.id.img1_step5_img1);
		ImageView img_view0_ele3 = (ImageView) view1_wifi
				.findViewById(R.id.img1_step5_img3);

		// Both rows show the host image next to the device image chosen by type below.
		img_view0_host1.setImageResource(getDeviceImg(host_type));
		img_view0_ele3.setImageResource(getDeviceImg(host_type));

		switch (type) {
		case 133:
			img_view0_host3.setImageResource(R.drawable.device_light);
			img_view0_ele1.setImageResource(R.drawable.device_light);
			break;
		case 132:
			img_view0_host3.setImageResource(R.drawable.device_plug1);
			img_view0_ele1.setImageResource(R.drawable.device_plug1);
			break;
		case 135:
			img_view0_host3.setImageResource(R.drawable.device_sound_light);
			img_view0_ele1.setImageResource(R.drawable.device_sound_light);
			break;
		case 129:
			img_view0_host3.setImageResource(R.drawable.device_curtain);
			img_view0_ele1.setImageResource(R.drawable.device_curtain);
			break;
		case 254:
			img_view0_host3.setImageResource(R.drawable.device_diy);
			img_view0_ele1.setImageResource(R.drawable.device_diy);
			break;
		}
		// 设置主机学习
		View view_host = view1_wifi
				.findViewById(R.id.RelativeLayout_way_1);
		view_host.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initWifiHostViews();
			}
		});

		// 设置电器学习
		View view_electric = view1_wifi
				.findViewById(R.id.RelativeLayout_way_2);
		view_electric.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any other value, including an absent entry, shows the learnguide_wifi_no_host
				// toast and stays on the chooser.
				String spport_forward = (String) gcfg.get("spport_forward");
				if (null != spport_forward
						&& spport_forward.equals("true")) {
					initWifiEletricViews();
				} else {
					AlertToast.showAlert(context, getString(R.string.learnguide_wifi_no_host));
				}
			}
		});
		views.add(view1_wifi);
	}

	/**
	 * Replaces the pages with the chooser plus three appliance-learning pages and opens page 1.
	 * Step 2's next starts learning with action 7. The action 7 reply stores the code, sends it
	 * for trial and advances to step 3, where repeat re-sends it and save calls saveCode.
	 */
	protected void initWifiEletricViews() {// 选择电器之后的界面
		String[] name_wifi_array = getResources().getStringArray(
				R.array.wifi_type);
		views.removeAll(views);
		View view0 = mLi.inflate(R.layout.learnguide_item05, null);
		View view1 = mLi.inflate(R.layout.learnguide_item02, null);
		View view2 = mLi.inflate(R.layout.learnguide_item03, null);
		View view3 = mLi.inflate(R.layout.learnguide_item03, null);

		// view0 repeats the chooser so the user can switch flows. Its rows are rewired below to
		// rebuild either flow.
		View view1_wifi = view0;
		ImageView img_view0_host1 = (ImageView) view1_wifi
				.findViewById(R.id.img0_step5_img1);
		ImageView img_view0_host3 = (ImageView) view1_wifi
				.findViewById(R.id.img0_step5_img3);
		ImageView img_view0_ele1 = (ImageView) view1_wifi
				.findViewById(R.id.img1_step5_img1);
		ImageView img_view0_ele3 = (ImageView) view1_wifi
				.findViewById(R.id.img1_step5_img3);

		ImageView img_wifi = (ImageView) view1
				.findViewById(R.id.img_step2_img1);
		ImageView img_arrow = (ImageView) view1
				.findViewById(R.id.img_step2_img2);
		ImageView img_host = (ImageView) view1
				.findViewById(R.id.img_step2_img3);
		ImageView img_wifi_step2 = (ImageView) view2
				.findViewById(R.id.img_step3_img2);
		ImageView img_wifi_step3 = (ImageView) view3
				.findViewById(R.id.img_step3_img2);
		TextView view1_title = (TextView) view1
				.findViewById(R.id.text_step2_title);
		TextView view2_title = (TextView) view2
				.findViewById(R.id.text_step3_title);
		TextView view3_title = (TextView) view3
				.findViewById(R.id.text_step3_title);
		TextView view1_desp = (TextView) view1
				.findViewById(R.id.text_step1_desp);
		TextView view2_desp = (TextView) view2
				.findViewById(R.id.text_step1_desp);
		TextView view3_desp = (TextView) view3
				.findViewById(R.id.text_step1_desp);

		Button btn_next2 = (Button) view2
				.findViewById(R.id.button_learnguide_next3);
		Button btn_view2_pulse = (Button) view2
				.findViewById(R.id.button_step3_pulse);
		Button btn_view2_repeat = (Button) view2
				.findViewById(R.id.button_step3_repeat);
		btn_wifi_eletri_repeat = (Button) view3
				.findViewById(R.id.button_step3_repeat);
		btn_wifi_eletri_pulse = (Button) view3
				.findViewById(R.id.button_step3_pulse);
		btn_wifi_eletri_next3 = (Button) view3
				.findViewById(R.id.button_learnguide_next3);

		img_view0_host1.setImageResource(getDeviceImg(host_type));
		img_view0_ele3.setImageResource(getDeviceImg(host_type));
		img_arrow.setVisibility(View.GONE);// 界面二的箭头隐藏
		btn_view2_pulse.setVisibility(View.GONE);// 脉冲按钮隐藏
		btn_view2_repeat.setVisibility(View.GONE);// 重复按钮隐藏
		view1_title.setText(getString(R.string.learnguide_wifi_step2_title));
		view2_title.setText(getString(R.string.learnguide_wifi_step3_title1));
		view3_title.setText(getString(R.string.learnguide_wifi_step4_title1));
		img_host.setImageResource(getDeviceImg(host_type));
		switch (type) {
		case 133:
			img_view0_host3.setImageResource(R.drawable.device_light);
			img_view0_ele1.setImageResource(R.drawable.device_light);

			// 像1,图片
			img_wifi.setImageResource(R.drawable.device_light);
			img_wifi_step2.setImageResource(R.drawable.device_light);
			img_wifi_step3.setImageResource(R.drawable.device_light);
			// 第1步
			view1_desp.setText(learn_wfi_ele_desp[0].replace(
					name_wifi_array[0], name_wifi_array[1]));
			break;
		case 132:
			img_view0_host3.setImageResource(R.drawable.device_plug1);
			img_view0_ele1.setImageResource(R.drawable.device_plug1);

			img_wifi.setImageResource(R.drawable.device_plug1);
			img_wifi_step2.setImageResource(R.drawable.device_plug1);
			img_wifi_step3.setImageResource(R.drawable.device_plug1);
			view1_desp.setText(learn_wfi_ele_desp[0].replace(
					name_wifi_array[0], name_wifi_array[2]));
			break;

		case 135:
			img_view0_host3.setImageResource(R.drawable.device_sound_light);
			img_view0_ele1.setImageResource(R.drawable.device_sound_light);

			img_wifi.setImageResource(R.drawable.device_sound_light);
			img_wifi_step2.setImageResource(R.drawable.device_sound_light);
			img_wifi_step3.setImageResource(R.drawable.device_sound_light);
			view1_desp.setText(learn_wfi_ele_desp[0].replace(
					name_wifi_array[0],getString(R.string.device_remote_soundlight)));
			break;

		case 129:
			img_view0_host3.setImageResource(R.drawable.device_curtain);
			img_view0_ele1.setImageResource(R.drawable.device_curtain);

			img_wifi.setImageResource(R.drawable.device_curtain);
			img_wifi_step2.setImageResource(R.drawable.device_curtain);
			img_wifi_step3.setImageResource(R.drawable.device_curtain);
			view1_desp.setText(learn_wfi_ele_desp[0]);
			break;
		case 254:
			img_view0_host3.setImageResource(R.drawable.device_diy);
			img_view0_ele1.setImageResource(R.drawable.device_diy);

			img_wifi.setImageResource(R.drawable.device_diy);
			img_wifi_step2.setImageResource(R.drawable.device_diy);
			img_wifi_step3.setImageResource(R.drawable.device_diy);
			view1_desp.setText(learn_wfi_ele_desp[0].replace(
					name_wifi_array[0], name_wifi_array[3]));
			break;
		}

		view2_desp.setText(learn_wfi_ele_desp[1]);
		view3_desp.setText(learn_wfi_ele_desp[2]);
		// The pulse button is shown only when gcfg's spport_pulse equals the string "true".
		if (gcfg.get("spport_pulse") != null
				&& gcfg.get("spport_pulse").equals("true")) {
			btn_wifi_eletri_pulse.setVisibility(View.VISIBLE);
		}

		// Disables pulse, repeat and save, then requests action 7. The action 7 reply turns them
		// back on.
		btn_next2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_wifi_eletri_pulse
						.setBackgroundResource(R.drawable.add_device_save);
				btn_wifi_eletri_pulse.setClickable(false);
				btn_wifi_eletri_repeat
						.setBackgroundResource(R.drawable.add_device_save);
				btn_wifi_eletri_repeat.setClickable(false);
				btn_wifi_eletri_next3
						.setBackgroundResource(R.drawable.add_device_next);
				btn_wifi_eletri_next3.setClickable(false);
				RemoteCode(7, key_id, 0, null, 0);
			}
		});

		btn_wifi_eletri_repeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoteCode(4, key_id, code_type, code, 0);
			}
		});

		btn_wifi_eletri_next3
				.setBackgroundResource(R.drawable.add_device_save_selector);
		btn_wifi_eletri_next3.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5),
				MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
		btn_wifi_eletri_next3.setText(getString(R.string.learnguide_save));

		btn_wifi_eletri_next3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCode();
				btn_wifi_eletri_next3.setClickable(false);
			}
		});

		view0.findViewById(R.id.RelativeLayout_way_1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initWifiHostViews();
			}
		});
		// Picking the appliance row again rebuilds these same pages from scratch, without the
		// spport_forward check of the first chooser.
		view0.findViewById(R.id.RelativeLayout_way_2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initWifiEletricViews();
			}
		});
		views.add(view0);
		views.add(view1);
		views.add(view2);
		views.add(view3);
		// Opens on page 1, the first step after the chooser.
		learn_type = LEARN_TYPE_ELETRIC;// 电器
		index = 0;
		index++;
		mViewPager.setCurrentItem(index);
	}

	/**
	 * Replaces the pages with the chooser plus four host-learning pages: an intro, a page that
	 * starts learning, a countdown page, and a tuning and save page. The countdown page's next
	 * button opens tuning when an action 8 reply has set canTuningCode. Otherwise it turns itself
	 * into a save button.
	 */
	protected void initWifiHostViews() {
		String[] name_wifi_array = getResources().getStringArray(
				R.array.wifi_type);
		// index is not reset here, so the final increment counts from the page that was showing.
		// From the first chooser (index 0) it opens page 1.
		views.removeAll(views);
		View view1_wifi = mLi.inflate(R.layout.learnguide_item05, null);

		ImageView img_view0_host1 = (ImageView) view1_wifi
				.findViewById(R.id.img0_step5_img1);
		ImageView img_view0_host3 = (ImageView) view1_wifi
				.findViewById(R.id.img0_step5_img3);
		ImageView img_view0_ele1 = (ImageView) view1_wifi
				.findViewById(R.id.img1_step5_img1);
		ImageView img_view0_ele3 = (ImageView) view1_wifi
				.findViewById(R.id.img1_step5_img3);

		View view2_wifi = mLi.inflate(R.layout.learnguide_item02, null);
		TextView view2_wifi_title = (TextView) view2_wifi
				.findViewById(R.id.text_step2_title);
		ImageView img_wifi = (ImageView) view2_wifi
				.findViewById(R.id.img_step2_img1);
		ImageView img_arrow = (ImageView) view2_wifi
				.findViewById(R.id.img_step2_img2);
		ImageView img_host = (ImageView) view2_wifi
				.findViewById(R.id.img_step2_img3);
		TextView view2_desp = (TextView) view2_wifi
				.findViewById(R.id.text_step1_desp);

		View view3_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view3_wifi_title = (TextView) view3_wifi
				.findViewById(R.id.text_step3_title);
		TextView view3_wifi_desp = (TextView) view3_wifi
				.findViewById(R.id.text_step1_desp);
		ImageView img_board_step3 = (ImageView) view3_wifi
				.findViewById(R.id.img_step3_img2);
		Button btn_wifi_next3 = (Button) view3_wifi
				.findViewById(R.id.button_learnguide_next3);

		View view4_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view4_wifi_title = (TextView) view4_wifi
				.findViewById(R.id.text_step3_title);
		View view4_wifi_time = view4_wifi
				.findViewById(R.id.relativeLayout_countdown);
		TextView view4_wifi_desp = (TextView) view4_wifi
				.findViewById(R.id.text_step1_desp);
		ImageView img_board_step4 = (ImageView) view4_wifi
				.findViewById(R.id.img_step3_img2);
		Button btn_wifi_pre4 = (Button) view4_wifi
				.findViewById(R.id.button_learnguide_pre3);
		// Kept as a field because the countdown page's next handler reveals this repeat button and
		// gives it a trial listener.
		btn_wifi_notuning_try4 = (Button) view4_wifi
				.findViewById(R.id.button_step3_repeat);
		btn_wifi_next4 = (Button) view4_wifi
				.findViewById(R.id.button_learnguide_next3);
		img_tem_10 = (ImageView) view4_wifi
				.findViewById(R.id.imageView_countdown_showtem1);
		img_tem_1 = (ImageView) view4_wifi
				.findViewById(R.id.imageView_countdown_showtem2);

		View view5_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view5_wifi_title = (TextView) view5_wifi
				.findViewById(R.id.text_step3_title);
		TextView view5_wifi_desp = (TextView) view5_wifi
				.findViewById(R.id.text_step1_desp);
		ImageView img_board_step5 = (ImageView) view5_wifi
				.findViewById(R.id.img_step3_img2);

		Button btn_tuning_down = (Button) view5_wifi
				.findViewById(R.id.btn_tuning_down);
		Button btn_tuning_up = (Button) view5_wifi
				.findViewById(R.id.btn_tuning_up);
		Button btn_try = (Button) view5_wifi.findViewById(R.id.button_try);
		Button btn_save = (Button) view5_wifi
				.findViewById(R.id.button_learnguide_next3);

		img_view0_host1.setImageResource(getDeviceImg(host_type));
		img_view0_ele3.setImageResource(getDeviceImg(host_type));

		view2_wifi_title.setText(getString(R.string.learnguide_wifi_step2_title));
		img_arrow.setVisibility(View.GONE);// 界面二的箭头隐藏
		img_host.setImageResource(getDeviceImg(host_type));
		// type selects the board images for steps 2 to 5 and the name swapped into the step 2
		// text. Type 129 keeps the text unchanged.
		switch (type) {
		case 133:
			img_wifi.setImageResource(R.drawable.light_board_red);
			img_board_step3.setImageResource(R.drawable.light_board_red);
			img_board_step4.setImageResource(R.drawable.light_board_big_red);
			img_board_step5.setImageResource(R.drawable.light_board_red);
			// 第1步
			view2_desp.setText(learn_wfi_host_desp[0].replace(
					name_wifi_array[0], name_wifi_array[1]));

			img_view0_host3.setImageResource(R.drawable.device_light);
			img_view0_ele1.setImageResource(R.drawable.device_light);
			break;
		case 132:
			img_wifi.setImageResource(R.drawable.plug_swtich);
			img_board_step3.setImageResource(R.drawable.plug_swtich);
			img_board_step4.setImageResource(R.drawable.plug_swtich_big);
			img_board_step5.setImageResource(R.drawable.plug_swtich);

			img_view0_host3.setImageResource(R.drawable.device_plug1);
			img_view0_ele1.setImageResource(R.drawable.device_plug1);

			view2_desp.setText(learn_wfi_host_desp[0].replace(
					name_wifi_array[0], name_wifi_array[2]));
			break;
		case 129:
			img_wifi.setImageResource(R.drawable.curtain_board);
			img_board_step3.setImageResource(R.drawable.curtain_board);
			img_board_step4.setImageResource(R.drawable.curtain_board_big);
			img_board_step5.setImageResource(R.drawable.curtain_board);

			img_view0_host3.setImageResource(R.drawable.device_curtain);
			img_view0_ele1.setImageResource(R.drawable.device_curtain);

			view2_desp.setText(learn_wfi_host_desp[0]);
			break;
		case 135:
			img_wifi.setImageResource(R.drawable.device_sound_light);
			img_board_step3.setImageResource(R.drawable.device_sound_light);
			img_board_step4.setImageResource(R.drawable.device_sound_light);
			img_board_step5.setImageResource(R.drawable.device_sound_light);

			img_view0_host3.setImageResource(R.drawable.device_sound_light);
			img_view0_ele1.setImageResource(R.drawable.device_sound_light);

			view2_desp.setText(learn_wfi_host_desp[0].replace(
					name_wifi_array[0], getString(R.string.device_remote_soundlight)));
			break;
		case 254:
			img_wifi.setImageResource(R.drawable.media_board);
			img_board_step3.setImageResource(R.drawable.media_board);
			img_board_step4.setImageResource(R.drawable.media_board_big);
			img_board_step5.setImageResource(R.drawable.media_board);

			img_view0_host3.setImageResource(R.drawable.device_diy);
			img_view0_ele1.setImageResource(R.drawable.device_diy);

			view2_desp.setText(learn_wfi_host_desp[0].replace(
					name_wifi_array[0], name_wifi_array[3]));
			break;
		}

		view3_wifi_title.setText(getString(R.string.learnguide_wifi_step3_title));
		view3_wifi_desp.setText(learn_wfi_host_desp[1]);
		btn_wifi_next3
				.setBackgroundResource(R.drawable.add_device_next_selector);
		btn_wifi_next3.setText(getString(R.string.learnguide_next));
		// onClickNext shows the countdown page, whose next button stays disabled until a code
		// arrives. Action 0 then starts learning, and its reply starts the countdown.
		btn_wifi_next3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickNext(null);
				if (btn_wifi_next4 != null) {
					deadline_30 = DEADLINE_30_1;
					btn_wifi_next4
							.setBackgroundResource(R.drawable.add_device_next);
					btn_wifi_next4.setClickable(false);
				}
				RemoteCode(0, key_id, 0, null, 0);
			}
		});

		view4_wifi_title.setText(getString(R.string.learnguide_wifi_step4_title));
		view4_wifi_time.setVisibility(View.VISIBLE);
		view4_wifi_desp.setText(learn_wfi_host_desp[2]);
		btn_wifi_pre4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPre(null);
				if (TimeOutLearn != null && (!TimeOutLearn.getStop())) {
					TimeOutLearn.setStop(true);
				}
				RemoteCode(6, key_id, 0, null, 0);
			}
		});

		// The behaviour is decided at click time. With tuning data, the button moves to the tuning
		// page and sends the code for trial, using the key_id read from rData. Without it, the
		// button reveals a trial button and replaces its own listener with one that saves.
		btn_wifi_next4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canTuningCode) {
					onClickNext(null);
					RemoteCode(4,
							rData.getInt("key_id"), code_type, code, 0);
					deadline_30 = DEADLINE_30_1;
				} else {
					// This tap only changes the buttons; the save listener set below takes effect
					// from the next tap.
					btn_wifi_notuning_try4.setVisibility(View.VISIBLE);
					btn_wifi_notuning_try4.setPadding(
							MyUtils.dip2px(context, 12), MyUtils.dip2px(context, 5),
							MyUtils.dip2px(context, 12), MyUtils.dip2px(context, 5));
					btn_wifi_notuning_try4
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									RemoteCode(4,
											rData.getInt("key_id"), code_type,
											code, 0);
								}
							});
					btn_wifi_next4
							.setBackgroundResource(R.drawable.add_device_save_selector);
					btn_wifi_next4.setPadding(MyUtils.dip2px(context, 22),
							MyUtils.dip2px(context, 5), MyUtils.dip2px(context, 22),
							MyUtils.dip2px(context, 5));
					btn_wifi_next4
							.setText(getString(R.string.learnguide_save));
					btn_wifi_next4.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							saveCode();
							btn_wifi_next4.setClickable(false);
						}
					});

				}
			}
		});

		view5_wifi_title.setText(getString(R.string.learnguide_wifi_step5_title));
		view5_wifi_desp.setText(learn_wfi_host_desp[3]);
		btn_tuning_down.setVisibility(View.VISIBLE);
		btn_tuning_up.setVisibility(View.VISIBLE);
		btn_try.setVisibility(View.VISIBLE);
		btn_save.setBackgroundResource(R.drawable.add_device_save_selector);
		btn_save.setText(getString(R.string.learnguide_save));
		btn_save.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5),
				MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));

		// Each tap moves offset one step down. Once it would pass -max, it is clamped back to -max
		// and nothing is sent. Example with max 3: taps send -1, -2 and -3, and a fourth tap makes
		// -4, which is reset to -3 without a request. With max still 0, no tap sends anything.
		btn_tuning_down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				offset--;
				if (offset >= 0 - max) {
					RemoteCode(9, key_id, code_type,
							tuningCode, offset);
				} else {
					offset = 0 - max;
				}
			}
		});

		// Mirror of the down button: with max 3, offsets 1 to 3 are sent and a fourth tap is
		// clamped back to 3.
		btn_tuning_up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				offset++;
				if (offset <= max) {
					RemoteCode(9, key_id, code_type,
							tuningCode, offset);
				} else {
					offset = max;
				}
			}
		});

		// Trial sends code, which each action 9 reply replaces with the tuned bytes, so it plays
		// the latest tuning.
		btn_try.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoteCode(4, key_id, code_type, code, 0);
			}
		});

		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// offset returns to 0 before saving. The saved bytes are whatever code holds after
				// the last tuning reply.
				offset = 0;
				saveCode();
				btn_save.setClickable(false);
			}
		});

		views.add(view1_wifi);
		views.add(view2_wifi);
		views.add(view3_wifi);
		views.add(view4_wifi);
		views.add(view5_wifi);
		// Opens one page past the index that was current at the call.
		learn_type = LEARN_TYPE_HOST;// 主机
		index++;
		mViewPager.setCurrentItem(index);
	}

	/**
	 * Builds four infrared pages for type 254 with a non-zero factory_id. factory_id 1 to 4 pick
	 * the board images and the step-1 and step-4 texts; other values leave them as inflated. Step
	 * 2's next starts learning with action 7, and step 4's button saves. This builder does not
	 * move the pager.
	 */
	private void initInfrViews() {// 初始化红外学习的多个view
		main_type = MAIN_LEARN_TYPE_INFR;
		View view1 = mLi.inflate(R.layout.learnguide_item01, null);
		View view2 = mLi.inflate(R.layout.learnguide_item02, null);
		View view3 = mLi.inflate(R.layout.learnguide_item03, null);
		View view4 = mLi.inflate(R.layout.learnguide_item04, null);

		ImageView img_board_step1 = (ImageView) view1
				.findViewById(R.id.img_step_img1);
		ImageView img_board_step4 = (ImageView) view4
				.findViewById(R.id.img_step3_img2);
		TextView view1_desp = (TextView) view1
				.findViewById(R.id.text_step1_desp);
		TextView view2_desp = (TextView) view2
				.findViewById(R.id.text_step1_desp);
		TextView view3_desp = (TextView) view3
				.findViewById(R.id.text_step1_desp);
		TextView view4_desp = (TextView) view4
				.findViewById(R.id.text_step1_desp);
		Button btn_next2 = (Button) view2
				.findViewById(R.id.button_learnguide_next);
		btn_ir_repeat3 = (Button) view3
				.findViewById(R.id.button_step3_repeat);
		btn_ir_pulse3 = (Button) view3
				.findViewById(R.id.button_step3_pulse);
		btn_ir_next3 = (Button) view3
				.findViewById(R.id.button_learnguide_next3);
		Button btn_next4 = (Button) view4
				.findViewById(R.id.button_learnguide_next3);

		String[] name_infr_array = getResources().getStringArray(
				R.array.infr_type);
		switch (factory_id) {
		case 1:
			img_board_step1.setImageResource(R.drawable.tv_board);
			img_board_step4.setImageResource(R.drawable.tv_board_big);
			view1_desp.setText(getString(R.string.learn_desp_tv));
			// The step-4 text swaps name_infr_array[2] for the device's own entry, while case 3
			// shows both texts unchanged.
			view4_desp.setText(desp_infr_array[3].replace(name_infr_array[2],
					name_infr_array[0]));
			break;
		case 2:
			img_board_step1.setImageResource(R.drawable.tvbox_board);
			img_board_step4.setImageResource(R.drawable.tvbox_board_big);
			view1_desp
					.setText(getString(R.string.learn_desp_tv).replace(
							name_infr_array[0], name_infr_array[1]));
			view4_desp.setText(desp_infr_array[3].replace(name_infr_array[2],
					name_infr_array[1]));
			break;
		case 3:
			view1_desp.setText(desp_infr_array[0]);
			view4_desp.setText(desp_infr_array[3]);
			break;
		case 4:
			img_board_step1.setImageResource(R.drawable.media_board);
			img_board_step4.setImageResource(R.drawable.media_board_big);
			view1_desp.setText(desp_infr_array[0].replace(name_infr_array[2],
					getString(R.string.learnguide_wifi_name_diy)));
			view4_desp.setText(desp_infr_array[3].replace(name_infr_array[2],
					getString(R.string.learnguide_wifi_name_diy)));
			break;
		}
		view2_desp.setText(desp_infr_array[1]);
		view3_desp.setText(desp_infr_array[2]);
		btn_next2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page changes before the request, so the learn page is visible while the code
				// is awaited.
				index++;
				mViewPager.setCurrentItem(index);
				btn_ir_pulse3.setBackgroundResource(R.drawable.add_device_save);
				btn_ir_pulse3.setClickable(false);
				btn_ir_repeat3
						.setBackgroundResource(R.drawable.add_device_save);
				btn_ir_repeat3.setClickable(false);
				btn_ir_next3.setBackgroundResource(R.drawable.add_device_next);
				btn_ir_next3.setClickable(false);
				// The action 7 reply re-enables the pulse, repeat and next buttons of step 3 that
				// were disabled just above.
				RemoteCode(7, key_id, 0, null, 0);
			}
		});
		if (gcfg.get("spport_pulse") != null
				&& gcfg.get("spport_pulse").equals("true")) {
			btn_ir_pulse3.setVisibility(View.VISIBLE);
		}
		btn_ir_repeat3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoteCode(4, key_id, code_type, code, 0);
			}
		});

		// The last infrared page's button is restyled as save.
		btn_next4.setBackgroundResource(R.drawable.add_device_save_selector);
		btn_next4.setText(getString(R.string.learnguide_save));
		btn_next4.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5),
				MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
		btn_next4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCode();
				btn_next4.setClickable(false);
			}
		});
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);
	}

	/**
	 * Each step handler only forwards to onClickPre or onClickNext, so every step navigates the
	 * same way.
	 */
	public void onClickStep1Pre(View v) {
		onClickPre(v);
	}

	public void onClickStep1Next(View v) {
		onClickNext(v);
	}

	public void onClickStep2Pre(View v) {
		onClickPre(v);
	}

	public void onClickStep2Next(View v) {
		onClickNext(v);
	}

	public void onClickStep3Pre(View v) {
		onClickPre(v);
	}

	public void onClickStep3Next(View v) {
		onClickNext(v);
	}

	public void onClickStep4Pre(View v) {
		onClickPre(v);
	}

	public void onClickStep4Next(View v) {
		onClickNext(v);
	}

	/**
	 * Stops a running countdown and cancels learning with action 6 before stepping back one page.
	 * The error and timeout paths also use it to return to the previous step.
	 */
	public void onClickPre(View v) {
		if (TimeOutLearn != null && (!TimeOutLearn.getStop())) {
			TimeOutLearn.setStop(true);
		}
		RemoteCode(6, key_id, 0, null, 0);
		index--;
		mViewPager.setCurrentItem(index);
	}

	/**
	 * Advances one page without sending any request.
	 */
	public void onClickNext(View v) {
		index++;
		mViewPager.setCurrentItem(index);
	}

	/**
	 * Back stops the countdown and sends the cancel request before finishing the activity.
	 */
	@Override
	public void onClickBk(View v) {
		if (TimeOutLearn != null && (!TimeOutLearn.getStop())) {
			TimeOutLearn.setStop(true);
		}
		RemoteCode(6, key_id, 0, null, 0);
		finish();
	}

	/**
	 * timeOut 0 makes the action 10 request ask for the pulse settings. The reply with timeout 0
	 * opens showPulseDialog.
	 */
	public void onClickPulse(View v) {
		timeOut = 0;
		RemoteCode(10, key_id, 0, null, 0);
	}

	/**
	 * Sends the learned code with action 3 when KeyAttri marks key_id as already valid, and with
	 * action 1 otherwise. An empty code shows the learn-failed toast and finishes. code must
	 * already be set by an earlier reply, because its length is read directly.
	 */
	public void saveCode() {
		boolean valid = false;
		// Falls back to the cached list in GKeyList, keyed by local_id as a string (for example
		// "12" for local_id 12), when no RemoteKey reply has filled KeyAttri.
		if (KeyAttri == null || KeyAttri.size() == 0) {
			KeyAttri = GKeyList.get("" + local_id);
		}
		// Only an entry with the same key_id and valid true counts; the loop stops at the first
		// such match.
		for (int i = 0; i < KeyAttri.size(); i++) {
			if (KeyAttri.get(i).key_id == key_id && KeyAttri.get(i).valid) {
				valid = true;
				break;
			}
		}
		if (code.length > 0) {
			if (valid) {
				RemoteCode(3, key_id, code_type, code, 0);
			} else {
				RemoteCode(1, key_id, code_type, code, 0);

			}
		} else {
			AlertToast.showAlert(context,
					getString(R.string.err_remote_code_learn_failed));
			finish();
		}
	}

	public void onClickSave(View v) {
	}

	/**
	 * Sends a CmdRemoteKeyConfig packet carrying mastersn, action and local_id. When Attri is
	 * given, it also carries the key's id, valid flag and name. Replies go to RemoteKeyHandler.
	 */
	private void RemoteKey(int action, DsProtocol.RemoteKeyAttri Attri) {
		// The handle is registered under "RemoteKey" only on first use and reused for later
		// packets.
		if (getHandle("RemoteKey") == null) {
			pushHandle("RemoteKey", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"),
				RemoteKeyHandler);

		// When the clone returns null, nothing is sent and no message is shown.
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			if (Attri != null) {
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			// A non-zero result from building the buffer shows the packet's error text instead of
			// queuing the packet on rsThread.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(LearnGuideActivity.this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Handles key-list replies. On error it shows the message, stops the countdown and resets
	 * rsThread's receive list. Otherwise action 0 replaces KeyAttri with the reply list and action
	 * 1 appends to it, and the handler then cancels myTask if it is still running.
	 */
	private Handler RemoteKeyHandler = new MyHandler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(LearnGuideActivity.this,
						getErrStr(errNo,
								getString(R.string.info_getusrerr)));
				if (TimeOutLearn != null && (!TimeOutLearn.getStop())) {
					TimeOutLearn.setStop(true);
				}
				rsThread.resetRcvList();
				return;
			}
			ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData
					.getSerializable("KeyAttri");
			if (rData.getInt("action") == 0) {
				KeyAttri = Key;
			} else if (rData.getInt("action") == 1) {
				for (int i = 0; i < Key.size(); i++) {
					KeyAttri.add(Key.get(i));
				}
			}
			if (!myTask.isCancelled()) {
				myTask.setCancel(true);
			}
		}

	};
	/**
	 * Dispatches each CmdRemoteCode reply. Errors are handled first; after that, the reply's
	 * action decides which shared code fields, buttons and pages change.
	 */
	private Handler RemoteCodeHandler = new MyHandler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				// errNo 84 means the code is already stored elsewhere. The message names the
				// device from gcfg's RemoteList whose local_id matches the reply. Except for
				// dev_type 153 and 134, it also names the matching key from GKeyList.
				if (errNo == 84) {
					System.out.println("-----------------------"+"重复添加编码");
					int added_key_id = rData.getInt("key_id");
					int added_local_id = rData.getInt("local_id");
					int added_dev_type = 0;
					String added_dev_name = "";
					String added_key_name = "";
					ArrayList<DsProtocol.RemoteAttri> RemoteList = (ArrayList<DsProtocol.RemoteAttri>) gcfg
							.get("RemoteList");
					if (RemoteList != null) {
						for (int i = 0; i < RemoteList.size(); i++) {
							DsProtocol.RemoteAttri rArri = RemoteList.get(i);
							if (added_local_id == rArri.local_id) {
								added_dev_name = rArri.name;
								added_dev_type = rArri.dev_type;
								break;
							}
						}
						if (added_dev_type != 153
								&& added_dev_type != 134) {
							ArrayList<DsProtocol.RemoteKeyAttri> GetKeyAttri = GKeyList.get(added_local_id + "");
							if (GetKeyAttri != null) {
								for (int i = 0; i < GetKeyAttri.size(); i++) {
									DsProtocol.RemoteKeyAttri keyArri = GetKeyAttri.get(i);
									if (added_key_id == keyArri.key_id) {
										added_key_name = keyArri.name;
										break;
									}
								}
							}
						}
					}

					// A device found with an empty key name gives the device-only text. Both names
					// found gives the device-and-key text. No device found gives the generic text.
					if (!added_dev_name.equals("")
							&& added_key_name.equals("")) {
						AlertToast.showAlert(LearnGuideActivity.this,
								"“X”已学习了该编码".replace("X", added_dev_name));
					} else if (!added_dev_name.equals("")
							&& !added_key_name.equals("")) {
						AlertToast.showAlert(LearnGuideActivity.this,
								"“X”的“Y”按键已学习了该编码".replace("X",added_dev_name).
								replace("Y", added_key_name));
					} else {
						AlertToast.showAlert(LearnGuideActivity.this,"该编码已被添加");
					}
					// Steps back a page so learning can be started again.
					onClickPre(null);
				} else if (errNo != 55) {
					AlertToast.showAlert(LearnGuideActivity.this,
							getErrStr(errNo,
									getString(R.string.learn_fail)));
					onClickPre(null);
				}
				// errNo 55 skips the toast and the step back. Like every error, it still stops the
				// countdown and resets the receive list.
				if (TimeOutLearn != null && (!TimeOutLearn.getStop())) {
					TimeOutLearn.setStop(true);
				}
				rsThread.resetRcvList();
				return;
			}

			int action = rData.getInt("action");
			switch (action) {
			// Learning accepted: any earlier countdown is stopped and a new 30-second
			// TimeOutThread starts. Its ticks redraw the digits chosen by deadline_30, and expiry
			// runs the timeout path in myMessageHandler.
			case 0:
				if (TimeOutLearn != null && (!TimeOutLearn.getStop())) {
					TimeOutLearn.setStop(true);
				}
				TimeOutLearn = new TimeOutThread(30);
				TimeOutLearn.start();
				break;
			// Code added: the key is marked valid in KeyAttri, so a later saveCode updates instead
			// of adding.
			case 1:
				for (int i = 0; i < KeyAttri.size(); i++) {
					if (KeyAttri.get(i).key_id == rData.getInt("key_id")) {
						KeyAttri.get(i).valid = true;
						break;
					}
				}
				// Lamp and plug keys with mod set, and curtain keys regardless of mod, show a
				// dialog. Every other flow finishes at once.
				if (isLampAVC && mod!=0) {
					ShowAVCLampSaveDialog();
					break;
				}else if(isPlugAVC && mod!=0){
					ShowAVCLampSaveDialog();
					break;
				}
				if (isCurtainAVC) {
					ShowAVCCurtainSaveDialog();
					break;
				}
				finish();
				break;
			// Code updated: the same marking and the same dialog choice as for an add.
			case 3:
				for (int i = 0; i < KeyAttri.size(); i++) {
					if (KeyAttri.get(i).key_id == rData.getInt("key_id")) {
						KeyAttri.get(i).valid = true;
						break;
					}
				}
				if ((isLampAVC || isPlugAVC) && mod != 0) {
					ShowAVCLampSaveDialog();
					break;
				}
				if (isCurtainAVC) {
					ShowAVCCurtainSaveDialog();
					break;
				}
				finish();
				break;
			// Cancel acknowledged: the handler only stops a running countdown.
			case 6:
				if (TimeOutLearn != null && (!TimeOutLearn.getStop())) {
					TimeOutLearn.setStop(true);
				}
				break;
			// Learned code arrives. The handler stops the countdown and re-enables whichever next
			// and save buttons their flow built. When btn_wifi_next4 exists, it also advances one
			// page.
			case 5:
				if (TimeOutLearn != null) {
					TimeOutLearn.setStop(true);
				}
				if (btn_wifi_next4 != null) {
					btn_wifi_next4.setClickable(true);
					btn_wifi_next4
							.setBackgroundResource(R.drawable.add_device_next_selector);
					onClickNext(null);
				}
				if (btn_safe_next3 != null) {
					btn_safe_next3.setClickable(true);
					btn_safe_next3
							.setBackgroundResource(R.drawable.add_device_next_selector);
				}
				if (btn_safe_next4 != null) {
					btn_safe_next4.setClickable(true);
					btn_safe_next4
							.setBackgroundResource(R.drawable.add_device_save_selector);
				}

				// A code_len of 0 or an absent one means nothing was learned, which gives a toast
				// and finish. Otherwise code_type and code replace the stored values.
				code_len = rData.getInt("code_len", 0);
				if (code_len > 0) {
					code_type = rData.getInt("code_type");
					code = rData.getByteArray("code");
				} else {
					AlertToast.showAlert(context,
							getString(R.string.err_remote_code_learn_failed));
					finish();
				}
				// Host learning asks for tuning data with action 8 only when gcfg's spport_tuning
				// is the string "true". That reply sets canTuningCode.
				if (learn_type == LEARN_TYPE_HOST) {// 主机学习时，如果支持微调
					String spport_tuning = (String) gcfg.get("spport_tuning");
					if (spport_tuning != null && spport_tuning.equals("true")) {
						RemoteCode(8, key_id, code_type,
								code, 0);
					}
				}
				break;
			// Appliance or infrared learning result. The handler re-enables the pulse, repeat and
			// next buttons that exist, stores the code and sends it for trial with action 4. In
			// MAIN_LEARN_TYPE_WIFI flows it also moves to the next page; with no code stored it
			// steps back instead.
			case 7:
				if (btn_wifi_eletri_pulse != null) {
					btn_wifi_eletri_pulse
							.setBackgroundResource(R.drawable.add_device_save_selector);
					btn_wifi_eletri_pulse.setClickable(true);
				}
				if (btn_wifi_eletri_repeat != null) {
					btn_wifi_eletri_repeat
							.setBackgroundResource(R.drawable.add_device_save_selector);
					btn_wifi_eletri_repeat.setClickable(true);
				}
				if (btn_wifi_eletri_next3 != null) {
					btn_wifi_eletri_next3
							.setBackgroundResource(R.drawable.add_device_save_selector);
					btn_wifi_eletri_next3.setClickable(true);
				}
				if (btn_ir_pulse3 != null) {
					btn_ir_pulse3
							.setBackgroundResource(R.drawable.add_device_save_selector);
					btn_ir_pulse3.setClickable(true);
				}
				if (btn_ir_repeat3 != null) {
					btn_ir_repeat3
							.setBackgroundResource(R.drawable.add_device_save_selector);
					btn_ir_repeat3.setClickable(true);
				}
				if (btn_ir_next3 != null) {
					btn_ir_next3
							.setBackgroundResource(R.drawable.add_device_next_selector);
					btn_ir_next3.setClickable(true);
				}

				code_len = rData.getInt("code_len", 0);
				if (code_len > 0) {
					code_type = rData.getInt("code_type");
					code = rData.getByteArray("code");
				} else {
					AlertToast.showAlert(context,
							getString(R.string.err_remote_code_learn_failed));
					finish();
				}
				if (code != null) {
					RemoteCode(4, key_id, code_type, code, 0);
					if (main_type == MAIN_LEARN_TYPE_WIFI) {
						onClickNext(null);
					}
				} else {
					onClickPre(null);
				}
				break;
			// Tuning data: enables tuning and stores the base code and its type. The reply's
			// timeout field becomes max, the offset bound.
			case 8:
				canTuningCode = true;
				code_type = rData.getInt("code_type");
				tuningCode = rData.getByteArray("code");
				max = rData.getInt("timeout");
				break;
			// Tuned code: replaces code, so trial and save use it. An empty reply shows the
			// failure toast and finishes.
			case 9:
				code_len = rData.getInt("code_len", 0);
				if (code_len > 0) {
					code = rData.getByteArray("code");
				} else {
					AlertToast.showAlert(context,
							getString(R.string.err_remote_code_learn_failed));
					finish();
				}
				break;
			// Pulse reply. With timeout 0, code_type carries the largest multiple and code_len the
			// current one, and the dialog opens. timeout 1 confirms the choice and restarts
			// learning with action 7.
			case 10:
				int time_out = rData.getInt("timeout");
				if (time_out == 0) {
					int max_multiple = rData.getInt("code_type");
					int cur_multiple = rData.getInt("code_len");
					showPulseDialog(max_multiple, cur_multiple);
				} else if (time_out == 1) {
					RemoteCode(7, key_id, 0, null, 0);
				}
				break;
			}
		}
	};

	/**
	 * Stops the countdown and drops a queued 257 message, so the timeout handling does not run
	 * after the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (TimeOutLearn != null)
			TimeOutLearn.setStop(true);
		myMessageHandler.removeMessages(257);
		super.onDestroy();
	}

	/**
	 * Counts whole seconds down from time. Before each one-second sleep it posts a 256 tick
	 * carrying the remaining seconds to myMessageHandler, and it posts a single 257 once time
	 * reaches 0.
	 */
	public class TimeOutThread extends Thread {
		/**
		 * volatile, so a stop set from the UI thread is seen by the loop.
		 */
		private volatile boolean stop = false;

		public void setStop(boolean stop) {
			this.stop = stop;
		}

		public boolean getStop() {
			return stop;
		}

		private int time;

		public void setTime(int time) {
			this.time = time;
		}

		public int getTime() {
			return time;
		}

		public TimeOutThread() {
			time = 0;
		}

		public TimeOutThread(int time) {
			this.time = time;
		}

		@Override
		public void run() {
			// stop is checked once per pass. A stop requested during the sleep therefore takes
			// effect after it, without a further tick or a 257.
			while (!stop) {
				// Example: new TimeOutThread(30) posts ticks 30, 29 and so on down to 1, about a
				// second apart, then 257 after about 30 seconds.
				if (time <= 0) {
					Message msg = new Message();
					msg.what = 257;
					myMessageHandler.sendMessage(msg);
					break;
				} else {
					try {
						Message msg = new Message();
						msg.what = 256;
						msg.arg1 = time;
						myMessageHandler.sendMessage(msg);
						Thread.sleep(1000);// 每1000ms重新发送一次倒计时
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					this.time--;
				}

			}
		}
	}

	/**
	 * Receives the countdown messages: 256 redraws the digits and 257 handles expiry.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 256:// 倒计时刷新
				// deadline_30 chooses the digit images. Any other value, such as the initial 0,
				// draws nothing.
				switch (deadline_30) {
				case DEADLINE_30_1:
					getRemainTime(img_tem_10, img_tem_1, msg.arg1);
					break;
				case DEADLINE_30_SAFE_2:
					getRemainTime(img_safe1_10, img_safe1_1, msg.arg1);
					break;
				case DEADLINE_30_SAFE_3:
					getRemainTime(img_safe2_10, img_safe2_1, msg.arg1);
					break;
				default:
					break;
				}
				break;
			// Expiry: calls generalHandler.restruct and clearHandle, resets the receive list,
			// shows the timeout toast, cancels learning with action 6 and steps back one page.
			// onClickPre sends a second action 6.
			case 257:// 学习超时
				generalHandler.restruct();
				clearHandle();
				rsThread.resetRcvList();
				AlertToast.showAlert(LearnGuideActivity.this,
						getString(R.string.learn_timeout));
				RemoteCode(6, key_id, 0, null, 0);
				onClickPre(null);
				break;
			}
		};

		// Draws remainTime as two digits. The value is taken modulo 100; the tens digit selects
		// one of the images 0 to 3 and the units digit one of 0 to 9. Example: 27 shows 2 and 7,
		// and 30 shows 3 and 0. A tens digit above 3 leaves that image unchanged.
		private void getRemainTime(ImageView img_time_10, ImageView img_time_1,
				int remainTime) {
			remainTime = remainTime % 100;
			int time_10 = remainTime / 10;
			int time_1 = remainTime % 10;
			switch (time_10) {
			case 0:
				img_time_10
						.setImageResource(R.drawable.air_show_0);
				break;
			case 1:
				img_time_10
						.setImageResource(R.drawable.air_show_1);
				break;
			case 2:
				img_time_10
						.setImageResource(R.drawable.air_show_2);
				break;
			case 3:
				img_time_10
						.setImageResource(R.drawable.air_show_3);
				break;
			}

			switch (time_1) {
			case 0:
				img_time_1.setImageResource(R.drawable.air_show_0);
				break;
			case 1:
				img_time_1.setImageResource(R.drawable.air_show_1);
				break;
			case 2:
				img_time_1.setImageResource(R.drawable.air_show_2);
				break;
			case 3:
				img_time_1.setImageResource(R.drawable.air_show_3);
				break;
			case 4:
				img_time_1.setImageResource(R.drawable.air_show_4);
				break;
			case 5:
				img_time_1.setImageResource(R.drawable.air_show_5);
				break;
			case 6:
				img_time_1.setImageResource(R.drawable.air_show_6);
				break;
			case 7:
				img_time_1.setImageResource(R.drawable.air_show_7);
				break;
			case 8:
				img_time_1.setImageResource(R.drawable.air_show_8);
				break;
			case 9:
				img_time_1.setImageResource(R.drawable.air_show_9);
				break;
			}
		}
	};

	/**
	 * Builds max_multiple + 1 options. Entry 0 is the learnguide_pusle_0 text, and entry i shows i
	 * + 1 followed by the pulses text, so with max_multiple 3 the labels read pusle_0, then 2, 3
	 * and 4. cur_multiple preselects its entry when in range, otherwise entry 0.
	 */
	protected void showPulseDialog(int max_multiple, int cur_multiple) {
		int cur_pusle;
		// which restarts at 0 and changes only when an item is tapped, so OK sends the index last
		// tapped.
		which = 0;
		cur_pusle = 0;
		String[] pusle_array = new String[max_multiple + 1];
		for (int i = 0; i < max_multiple + 1; i++) {
			if (i == 0)
				pusle_array[i] = getString(R.string.learnguide_pusle_0);
			else
				pusle_array[i] = ((i + 1) + getString(R.string.learnguide_pusles));
			if (i == cur_multiple)
				cur_pusle = i;
		}
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.learnguide_pusle_info))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(pusle_array, cur_pusle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LearnGuideActivity.this.which = which;
					}
				})
				.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// timeOut 1 turns this action 10 request into a confirmation that carries
						// the chosen index as code_len.
						timeOut = 1;
						RemoteCode(10, key_id, 0, null, LearnGuideActivity.this.which);
					}
				})
				.setNegativeButton(getString(R.string.cancel), null).create();
		alertDialog.show();
	}

	/**
	 * Description arrays loaded by initViewPager and indexed by the builders: infrared, host
	 * learning, appliance learning and alarm steps.
	 */
	private String[] desp_infr_array;
	private String[] learn_wfi_host_desp;
	private String[] learn_wfi_ele_desp;
	private String[] learn_alarm_desp;

	/**
	 * Shown after a curtain key with isCurtainAVC is saved. OK finishes the activity; Cancel only
	 * closes the dialog and leaves the wizard open.
	 */
	protected void ShowAVCCurtainSaveDialog() {
		// replace swaps every lowercase "x" in the message for name, taken literally, and a null
		// name throws.
		String desp_msg = getString(R.string.learnguide_key_learning_is_done_successfully).replace("x", name);
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.tips)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(desp_msg)
				.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(getString(R.string.cancel), null).create();
		alertDialog.show();

	}

	/**
	 * Same message and buttons as ShowAVCCurtainSaveDialog, used for lamp and plug keys saved with
	 * mod set.
	 */
	protected void ShowAVCLampSaveDialog() {
		String desp_msg = getString(R.string.learnguide_key_learning_is_done_successfully).replace("x", name);
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.tips)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(desp_msg)
				.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(getString(R.string.cancel), null).create();
		alertDialog.show();
	}

	/**
	 * Sends a CmdRemoteCode packet whose replies go to RemoteCodeHandler. Every request carries
	 * mastersn, action, local_id, key_id and a timeout field. offset travels in a different field
	 * depending on the action.
	 */
	private void RemoteCode(int action, int key_id, int code_type, byte[] code, int offset) {
		if (getHandle("RemoteCode") == null) {
			pushHandle("RemoteCode", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteCode", getHandle("RemoteCode"),
				RemoteCodeHandler);

		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			// Action 10 sends timeOut as timeout, plus offset as code_len when confirming (timeOut
			// 1). Every other action sends a timeout of 3.
			if (action == 10) {
				sData.putInt("timeout", timeOut);
				if (timeOut == 1) {
					sData.putInt("code_len", offset);
				}
			} else {
				sData.putInt("timeout", 3);
			}
			// Tuning (action 9) sends offset under the key "errno", for example -2 after two steps
			// down.
			if (action == 9) {
				sData.putInt("errno", offset);
			}
			// code_type is sent only together with code, so requests without a code, such as
			// actions 0, 6, 7 and 10, carry neither.
			if (code != null) {
				sData.putInt("code_type", code_type);
				sData.putByteArray("code", code);
			}
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(LearnGuideActivity.this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Maps host types to images: 3, 6 and 8 have their own, 0 and 9 share device_007, and any
	 * other value returns 0.
	 */
	protected int getDeviceImg(int devtype) {
		int ret = 0;
		if (devtype == 3) {
			ret = R.drawable.device_003;
		} else if (devtype == 6) {
			ret = R.drawable.device_006;
		} else if (devtype == 0) {
			ret = R.drawable.device_007;
		} else if (devtype == 9) {
			ret = R.drawable.device_007;
		} else if (devtype == 8) {
			ret = R.drawable.device_008;
		}
		return ret;
	}

	/**
	 * Maps alarm types 1 to 5 and 7 to the safe-device images and 100 to device_003. Any other
	 * value returns 0.
	 */
	protected int getAlarmImg(int devtype) {
		int ret = 0;
		if (devtype == 1) {
			ret = R.drawable.device_safe_smoke;
		} else if (devtype == 2) {
			ret = R.drawable.device_safe_coal;
		} else if (devtype == 3) {
			ret = R.drawable.device_safe_infr;
		} else if (devtype == 4) {
			ret = R.drawable.device_safe_door;
		} else if (devtype == 5) {
			ret = R.drawable.device_safe_window;
		} else if (devtype == 7) {
			ret = R.drawable.device_safe_help;
		} else if (devtype == 100) {
			ret = R.drawable.device_003;
		}
		return ret;
	}

	/**
	 * Same mapping as getAlarmImg, value for value.
	 */
	protected int getAlarmSwitchImg(int devtype) {
		int ret = 0;
		if (devtype == 1) {
			ret = R.drawable.device_safe_smoke;
		} else if (devtype == 2) {
			ret = R.drawable.device_safe_coal;
		} else if (devtype == 3) {
			ret = R.drawable.device_safe_infr;
		} else if (devtype == 4) {
			ret = R.drawable.device_safe_door;
		} else if (devtype == 5) {
			ret = R.drawable.device_safe_window;
		} else if (devtype == 7) {
			ret = R.drawable.device_safe_help;
		} else if (devtype == 100) {
			ret = R.drawable.device_003;
		}
		return ret;
	}
}
