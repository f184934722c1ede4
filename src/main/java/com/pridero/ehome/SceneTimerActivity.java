/*
 * Edits one timer for a scene (name, start time, duration and repeat days) and stores it either in
 * the shared config or on the device. onCreate reads the extras and finds the views, and onStart
 * fills the fields once, from the extras when modifying (action 2) or with defaults when adding
 * (action 1). The click handlers open dialogs that write their results back into the text fields,
 * so those fields are the only form state. onClickSave calls getInfo, which turns the fields into
 * a PlugTimer held in the timer field, and then getSceneTimer stores or sends it. A sent timer
 * finishes the screen only when getTimerHandler receives the reply.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol.PlugTimer;
import com.pridero.ehome.wheel.NumericWheelAdapter;
import com.pridero.ehome.wheel.OnWheelChangedListener;
import com.pridero.ehome.wheel.OnWheelScrollListener;
import com.pridero.ehome.wheel.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The text fields hold the form as display strings ("HH:MM" times and a localized day
 * description), and getInfo parses them back, so any change to how a dialog formats its output
 * must stay readable by getInfo.
 */
public class SceneTimerActivity extends MyActivity {
	
	private TextView title;
	private TextView text_timer_name;
	private TextView text_timer_startTime;
	private TextView text_timer_last;
	private TextView text_timer_week;
	
	private Button btn_timer_save;
	private AlertDialog selfdialog;
	
	private Bundle params; //Intent传进来的参数
	
	private int scene_id;
	private String dialogTitle;
	/**
	 * One slot per day in Monday-to-Sunday order (strWeek0 is Monday, strWeek6 is Sunday),
	 * matching the items of the repeat-days dialog. Each slot holds that day's label or "" when
	 * unchecked, and the OK button joins all seven in this order.
	 */
	String strWeek0 = "";//注意，先声明为空字符串，onclick里面有判断，再赋值
	String strWeek1 = "";
	String strWeek2 = "";
	String strWeek3 = "";
	String strWeek4 = "";
	String strWeek5 = "";
	String strWeek6 = "";
	/**
	 * Parts of the start time and the duration text, split on ":" by getInfo; index 0 is hours and
	 * index 1 is minutes.
	 */
	String[]startTime, lastTime;
	/**
	 * Taken from the extras: 1 adds a timer and 2 modifies one. It also selects the branch in
	 * onStart, onClickSave and getSceneTimer, and it is sent in the packet.
	 */
	int action;
	/**
	 * Id of the timer being modified, copied into the built PlugTimer when action is 2.
	 */
	int id;
	/**
	 * Day bitmask built by getInfo from a custom list of days, with Sunday as bit 0 (value 1)
	 * through Saturday as bit 6 (value 64).
	 */
	int data = 0;//传给时间段的值
	/**
	 * Result of the last getInfo call. It stays null when a validation check fails, and
	 * onClickSave uses that null to decide whether to save.
	 */
	PlugTimer timer = null;
	private Long devicesn;
	private boolean fieldsFilled = false;
	/**
	 * Position in the "scene_timerlist" config list of the timer being modified; used only when
	 * scene_id is 0 and action is 2.
	 */
	private int mod_index; 
	



	@Override
	public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.plug_timer);
	      
	      //接收传来的intent参数
	      Intent intent = getIntent();
	      // Without extras, params stays null, action stays 0, and onStart fills nothing.
	      params = intent.getExtras();
	      if(params != null){
	    	 devicesn = params.getLong("devicesn",0);
	    	 action = params.getInt("action", 0);//2表示修改定时，1表示新加一个定时
	    	 id = params.getInt("id",0);
	    	 scene_id = params.getInt("scene_id", 0);
	    	 mod_index = params.getInt("mod_index", 0);
	      }
	      
	      getViews();
	      
	      
	}
	
	
	@Override
	public void onStart(){
		super.onStart();
		
		// The fields are filled from the extras or the defaults only the first time the activity
		// becomes visible, so the user's edits are kept when it becomes visible again.
		if(params != null && !fieldsFilled){
			fieldsFilled = true;
			if(action == 2){
				init();//修改定时，需要显示该定时信息在屏幕
			}else if(action == 1){
				setDefault();//新加定时，需要设为默认值
			}
		} 
	}
	
	public void onResume(){
		super.onResume();
	}
	
	private void getViews(){
		title = (TextView)findViewById(R.id.text_plugtimer_title);
		title.setText(getString(R.string.scene_timer_title));
		
		TextView text_timer_name_title = (TextView)findViewById(R.id.text_timer_title1);
		text_timer_name_title.setText(getString(R.string.scene_timer_name_title));
		
		text_timer_name = (TextView)findViewById(R.id.text_timer_desp1);
		text_timer_name.setHint(getString(R.string.scene_timer_name_hint));
		
		TextView text_timer_exe_title = (TextView)findViewById(R.id.text_timer_title2);
		text_timer_exe_title.setText(getString(R.string.scene_timer_time_title));
		
		text_timer_startTime = (TextView)findViewById(R.id.text_timer_desp2);
		text_timer_startTime.setHint(getString(R.string.scene_timer_time_hint));
		
		TableRow tableRow3 = (TableRow)findViewById(R.id.tableRow3);
		tableRow3.setVisibility(View.GONE);
		
		text_timer_last = (TextView)findViewById(R.id.text_timer_desp3);
		
		TextView text_timer_replace_title = (TextView)findViewById(R.id.text_timer_title4);
		text_timer_replace_title.setText(getString(R.string.scene_timer_replace_title));
		
		text_timer_week = (TextView)findViewById(R.id.text_timer_desp4);
		text_timer_week.setHint(getString(R.string.scene_timer_replace_hint));
		
		btn_timer_save = (Button)findViewById(R.id.btn_plugtimer_save);
		
	}

	/**
	 * Shows the values passed in by the caller. The repeat text is trimmed, and text longer than
	 * 23 characters is drawn at size 13 so it fits.
	 */
	private void init(){ //传过来的默认数据，显示在自己的屏幕上
		text_timer_name.setText(params.getString("name"));
		text_timer_startTime.setText(params.getString("startTime"));
		text_timer_week.setText(params.getString("despWeek").trim());
		if(text_timer_week.getText().length() > 23){
			text_timer_week.setTextSize(13);
		}else{
			text_timer_week.setTextSize(14);
		}
		text_timer_last.setText(params.getString("last"));
	}
	private void setDefault(){
	    //当前时间
        Calendar c = Calendar.getInstance();
        int curHours = c.get(Calendar.HOUR_OF_DAY);
        int curMinutes = c.get(Calendar.MINUTE);
        
        text_timer_name.setText(getString(R.string.scene_timer_name));
        // Hours and minutes are not zero-padded here, so 9:05 shows as "9:5". getInfo parses each
        // part with parseInt, so this still gives hour 9 and minute 5.
        text_timer_startTime.setText(curHours+":"+curMinutes);
		text_timer_week.setText(getString(R.string.timer_week_every_day));
		// Default duration of 30 minutes, in the same "HH:MM" form that onClickLast writes.
		text_timer_last.setText("00:30");
	}
	
	@Override
	public void onClickBk(View v) {
		finish();
	}
	
	
	public void onClickSave(View v){
		if(action == 1){
			// Clicks stay off while this save is in progress.
			btn_timer_save.setClickable(false);
			timer = null;
			getInfo();
			
			ArrayList<PlugTimer> newTimer = new ArrayList<PlugTimer>();
			// timer is null only if this getInfo call did not pass the checks. In that case
			// nothing is stored or sent and clicks are turned back on.
			if(timer != null){
				newTimer.add(timer);
				getSceneTimer(action, newTimer);
			}else{
				btn_timer_save.setClickable(true);
			}
		}else if(action == 2){//ModifyTimer
			//先判断有没有进行修改，如果进行了，再save
			if(text_timer_name.getText().toString().equals(params.getString("name")) && 
					text_timer_startTime.getText().toString().equals(params.getString("startTime"))&&
					text_timer_last.getText().toString().equals(params.getString("last")) &&
					text_timer_week.getText().toString().equals(params.getString("despWeek"))
						){
				
				AlertToast.showAlert(this, getString(R.string.info_008_same_timer).
						replace(getString(R.string.timer_name), getString(R.string.scene_timer_name)));
			}else{
				getInfo();
				ArrayList<PlugTimer> newTimer = new ArrayList<PlugTimer>();
				if(timer != null){
					// The built timer has no id of its own, so the id from the extras marks which
					// timer on the device or in the list is replaced.
					timer.id = id;
					newTimer.add(timer);
					getSceneTimer(action,newTimer); 
				}
			}
			
		}

	}
	

	
	/**
	 * Checks the name, start time and duration in that order; the first one that is blank after
	 * removing spaces gets its own toast, and timer is left as it was. Otherwise it builds a new
	 * timer: it maps the repeat text to a day bitmask, converts the start hour from local time by
	 * the whole-hour zone offset, and sets minute, duration, name and enabled.
	 */
	public void getInfo(){
		if(text_timer_name.getText().toString().replace(" ", "").equals("")){
			AlertToast.showAlert(this, getString(R.string.info_008_timer_no_name).
					replace(getString(R.string.timer_name), getString(R.string.scene_timer_name)));
		}else if(text_timer_startTime.getText().toString().replace(" ", "").equals("")){
			AlertToast.showAlert(this, getString(R.string.info_008_timer_no_start).
					replace(getString(R.string.timer_name), getString(R.string.scene_timer_name)));
		}else if(text_timer_last.getText().toString().replace(" ", "").equals("")){
			AlertToast.showAlert(this, getString(R.string.info_008_timer_no_last).
					replace(getString(R.string.timer_name), getString(R.string.scene_timer_name)));
		}else{
			
			timer = proto.newPlugTimer();
			startTime = text_timer_startTime.getText().toString().split(":");
			lastTime = text_timer_last.getText().toString().split(":");//"3:00"
			
			int week=0;
			if(text_timer_week.getText().toString().replace(" ", "").equals("")){
				// A blank repeat field is rewritten to the "no day" label so the screen matches
				// the mask of 0 being saved.
				text_timer_week.setText(getString(R.string.timer_week_no_day));
				week = 0;
			}else{
				if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_every_day))){ //每个周
		    		// 127 sets all seven bits, Sunday (1) through Saturday (64).
		    		week = 127;
		    	}else{
		    		if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_no_day))){ //不知道周期
		    			week = 0;
		    		}else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_workday)) ){ 
		    			// 62 = 2+4+8+16+32, the Monday to Friday bits.
		    			week = 62;
		    		}else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_weekend))){
		    			// 65 = 1+64, the Sunday and Saturday bits.
		    			week = 65;
		    		}else{//以空格符分开，取出每一个星期
		    			// A custom list is split on the space string and each part is matched
		    			// against the short day labels. Parts that match no label add no bit, and
		    			// a day repeated in the list sets the same bit again, so it has no extra
		    			// effect.
		    			String[] despWeek = text_timer_week.getText().toString().split(this.getString(R.string.space));
		    			data = 0;
		    			for(int i=0; i<despWeek.length;i++){
		    				if(despWeek[i].trim().equals(getString(R.string.timer_week_sun1))){
		    					data |= 1;
		    				}else if(despWeek[i].trim().equals(getString(R.string.timer_week_mon1))){   	
		    					data |= 2;	
		    				}else if (despWeek[i].trim().equals(getString(R.string.timer_week_tues1))){
		    					data |= 4;
		    				}else if (despWeek[i].trim().equals(getString(R.string.timer_week_wed1))){
		    					data |= 8;
		    				}else if (despWeek[i].trim().equals(getString(R.string.timer_week_thur1))){
		    					data |= 16;
		    				}else if(despWeek[i].trim().equals(getString(R.string.timer_week_fri1))){
		    					data |= 32;
		    				}else if (despWeek[i].trim().equals(getString(R.string.timer_week_sat1))){
		    					data |= 64;
		    				}
		    			}   				
		    			week = data;
		    		}
		    	}
			}
			
			//时区
			Calendar cal = Calendar.getInstance();
			int zoneOffset = cal.get(java.util.Calendar.ZONE_OFFSET); 
			int dstOffset = cal.get(java.util.Calendar.DST_OFFSET); 
			// Local offset from UTC in whole hours, including daylight saving, truncated toward
			// zero. For example, +5:30 gives 19800000 / 1000 / 3600 = 5.
			int zone = (zoneOffset + dstOffset) / 1000/3600 ; 
			
			try{
				int hour = Integer.parseInt(startTime[0]);
				
				// If subtracting the offset moves the hour into the previous day, every repeat day
				// moves back one day. For example, with zone +8 and hour 3, 3+24-8 = 19 < 24, so
				// the hour becomes 19 and a Monday bit (2) becomes Sunday (1).
				if(hour + 24 - zone < 24){
					week = this.plugTimerWeekRightShift(week);
				}
				else if(24 + hour - zone >= 2 * 24){
					week = this.plugTimerWeekLeftShift(week);
				}
				// Adding 24 first keeps the sum positive before the modulo for any offset from -23
				// to +23 hours.
				hour = (24 + hour - zone) % 24;
				
				timer.hours = hour;
				timer.minute = Integer.parseInt(startTime[1]);
				// The duration is stored in minutes. For example, "00:30" gives 30 and "24:00"
				// gives 1440.
				timer.last = Integer.parseInt(lastTime[0]) * 60 + Integer.parseInt(lastTime[1]);//返回到以分为单位
				timer.week = week;
				// Spaces are removed from the saved name, the same way the name dialog removes
				// them.
				timer.name = text_timer_name.getText().toString().replace(" ", "");
				timer.enable = true;
				
			}catch(Exception e){
				e.getStackTrace();
			}

		}
		
		
	}
	/**
	 * Rotates the 7-bit day mask one day later, with Saturday (bit 6) wrapping to Sunday (bit 0).
	 * For example, 65 (Sat+Sun) becomes 2+1 = 3 (Sun+Mon).
	 */
	private int plugTimerWeekLeftShift(int week){
		return (((week << 1) & 0x7F) | ((week >> 6) & 0x01));
	}
	
	/**
	 * Rotates the 7-bit day mask one day earlier, with Sunday (bit 0) wrapping to Saturday (bit
	 * 6). For example, 62 (Mon–Fri) becomes 31 (Sun–Thu).
	 */
	private int plugTimerWeekRightShift(int week){
		return (((week & 0x7F) >> 1) | ((week & 0x01 ) << 6));
	}
	
	//进行转换需要下传的
	private void getSceneTimer(int action, ArrayList<PlugTimer> timerList){
     		// A scene that has not been created yet (scene_id 0) has no device copy, so its timers
     		// are kept in the shared "scene_timerlist" list in gcfg for the scene screen to save
     		// later. The screen closes at once, with no reply to wait for.
     		if(scene_id == 0){//新建场景的时候，在点击save按钮之前,都直接保存在gcfg里面
     			ArrayList<PlugTimer> timer_source = (ArrayList<PlugTimer>)gcfg.get("scene_timerlist");
     			if(timer_source == null){
     				timer_source = new ArrayList<PlugTimer>();
     			}
     				
 				if(action ==1 ){
 					timer_source.add(timerList.get(0));
 					if(timer_source != null){
 						gcfg.put("scene_timerlist", timer_source);
 					}
 					
 				}else if(action ==2){//修改旧定时,需要用到mod_index
 					PlugTimer s_timer_mod = timerList.get(0);
 					// mod_index must be a valid position in the stored list. When the list was
 					// created empty just above, get throws.
 					PlugTimer s_timer_source = timer_source.get(mod_index);
 					
 					if(s_timer_mod == null){
 						s_timer_mod = proto.newPlugTimer();
 					}
 					
 					if(s_timer_source == null){
 						s_timer_source = proto.newPlugTimer();
 					}
 					// The fields are copied into the existing list element rather than replacing
 					// it, so any other reference to that PlugTimer object sees the new values.
 					s_timer_source.id = s_timer_mod.id;
 					s_timer_source.hours = s_timer_mod.hours;
 					s_timer_source.minute= s_timer_mod.minute;
 					s_timer_source.last = s_timer_mod.last;
 					s_timer_source.week = s_timer_mod.week;
 					s_timer_source.enable = s_timer_mod.enable;
 					s_timer_source.name = s_timer_mod.name;
 					
 					if(gcfg.get("scene_timerlist") != null){
 						gcfg.remove("scene_timerlist");
 					}
 					gcfg.put("scene_timerlist", timer_source);
 				}
     	    	finish();
     		}else{//修改旧场景的时候
     			
 		     	// The "gettimer" handle is registered only once and reused on later saves, so each
 		     	// request carries the same handle value.
 		     	if(getHandle("gettimer") == null)
 		       	{
 		      		pushHandle("gettimer", getHandle());
 		       	}
 		     	
 		     	// The reply for this packet goes to getTimerHandler, which finishes the activity.
 		     	// When clone returns null, nothing is sent and the save button stays unclickable.
 		     	Packet pkt = Packet.clone("CmdSceneTimerQ", getHandle("gettimer").intValue(), getTimerHandler);
 				if (pkt != null) {
 					sData = new Bundle();
 					sData.putInt("action", action);//0是不改变Timer,1是新增Timer，2是修改Timer
 					sData.putInt("scene_id", scene_id);
 					if(action != 0){
 						// The list is put into the bundle as a Serializable, so the packet's
 						// buffer builder reads it under the key "Timer".
 						sData.putSerializable("Timer", timerList);
 					}
 					// A non-zero result means the buffer could not be built. The packet is then
 					// not queued, an error toast is shown and clicks are turned back on.
 					if (pkt.makeSendBuffer(sData) != 0) {
 						AlertToast.showAlert(this,getErrStr(pkt.getErrNo(),getString(R.string.info_getdataerr)));
 						btn_timer_save.setClickable(true);
 					}else
 						rsThread.add(pkt);
 				}
     		}
    	
	}
	
	
	private Handler getTimerHandler = new MyHandler() {
		// Whatever the result, a toast is shown and the screen closes. A non-zero getError shows
		// the failure text, and zero shows the success text.
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(SceneTimerActivity.this, getString(R.string.info_008_timer_save_fail).
						replace(getString(R.string.timer_name),getString(R.string.scene_timer_name)));
				finish();
			} else {
				AlertToast.showAlert(SceneTimerActivity.this, getString(R.string.info_008_timer_save_ok).
						replace(getString(R.string.timer_name),getString(R.string.scene_timer_name)));
				finish();
			}
		}
	};
	
	
	
	/**
	 * 写定时描述
	 * @param v
	 */
	public void onClickWriteDesp(View v){
		// Opens a name editor that starts with the current name and the cursor at its end. It
		// cannot be dismissed by tapping outside or pressing back, only by its two buttons.
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.changenick,null);
		TextView text_Name = (TextView)layout.findViewById(R.id.text_device_chgnick);
		text_Name.setText(getString(R.string.scene_timer_name_diag_title));
		final EditText editName = (EditText)layout.findViewById(R.id.edt_device_nickname);
		editName.addTextChangedListener(new TimerTextWatcher());
		editName.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(),editName.getText().toString())});
		
		editName.setHint(getString(R.string.scene_timer_name_diag_hint));//提示
		editName.setText(text_timer_name.getText());
		editName.setSingleLine();
		
		final int pos = editName.getText().length();
		editName.setSelection(pos);
		
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Every space is removed from the name, not only the ends. A name made only of
				// spaces is rejected with a toast, and the field keeps its old value.
				String timerName= editName.getText().toString().replace(" ", "");
				if(timerName.length()==0){
					AlertToast.showAlert(SceneTimerActivity.this,getString(R.string.info_008_timer_no_name).
							replace(getString(R.string.timer_name),getString(R.string.scene_timer_name)));
				}else{
					text_timer_name.setText(timerName);
					text_timer_name.setTextSize(14);
				}
			}
		});
		dbuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {}
        });
		dbuilder.show();
	}
	
	/**
	 * 执行时间
	 * @param v
	 */
	public void onClickStart(View v){
		// The hour wheel covers 0–23 and the minute wheel 0–59, and both wrap around. The wheels
		// start at the current start time, or at the current clock time when the field is empty.
		View view = ((LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.time_layout,
                null);
		
		final WheelView desp = (WheelView)view.findViewById(R.id.desp);//标题
		desp.setLabel(getString(R.string.scene_timer_exe));
		
		final WheelView hours = (WheelView) view.findViewById(R.id.hour);
		hours.setAdapter(new NumericWheelAdapter(0, 23));
		hours.setLabel(getString(R.string.timer_desp_start_hour));
        hours.setCyclic(true);
		
		final WheelView mins = (WheelView) view.findViewById(R.id.mins);
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mins.setLabel(getString(R.string.timer_desp_start_minute));
		mins.setCyclic(true);
		

		if (text_timer_startTime.getText().toString().equals("")) {
			//获取当前时间并显示
			Calendar c = Calendar.getInstance();
	        int curHours = c.get(Calendar.HOUR_OF_DAY);
	        int curMinutes = c.get(Calendar.MINUTE);
	        hours.setCurrentItem(curHours);
	        mins.setCurrentItem(curMinutes);
		} else {
			String[] strStartTime = text_timer_startTime.getText().toString().split(":");
			// A value that does not parse, or has no minute part, leaves the wheels where they
			// were rather than closing the dialog.
			try {
				hours.setCurrentItem(Integer.parseInt(strStartTime[0]));
				mins.setCurrentItem(Integer.parseInt(strStartTime[1]));

			} catch (Exception e) {
				e.getStackTrace();
			}   
		}
		
		addChangingListener(mins, getString(R.string.timer_desp_start_minute));
		addChangingListener(hours, getString(R.string.timer_desp_start_hour));
		
       
         		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setView(view);

		selfdialog = ad.create();
		
		selfdialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				String sStartHours;
				// Hours and minutes are zero-padded to two digits. For example, 7 and 5 give
				// "07:05", the form getInfo splits on ":".
				if(hours.getCurrentItems()<10){
					sStartHours = "0"+hours.getCurrentItems();
				}else{
					sStartHours = ""+hours.getCurrentItems();
				}
				
				String sStartMinutes;
				if(mins.getCurrentItems()<10){
					sStartMinutes = "0"+mins.getCurrentItems();
				}else{
					sStartMinutes = ""+mins.getCurrentItems();
				}
				dialogTitle = sStartHours+":"+sStartMinutes;
				text_timer_startTime.setText(dialogTitle);
				
			}
	    });
		selfdialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// selfdialog is shared with onClickLast, and this cancels whichever of the two was
				// created last.
				selfdialog.cancel();
			}

	    });
	    selfdialog.show();
	}
	
	/**
	 * 持续时间
	 * @param v
	 */
	public void onClickLast(View v){
		// The duration dialog has an hour wheel from 0 to 24, one more than the start-time wheel,
		// so a full day can be chosen.
		View view = ((LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.time_layout,
                null);
		
		final WheelView desp = (WheelView)view.findViewById(R.id.desp);//标题
		desp.setLabel(getString(R.string.timer_desp_wheel_last));
		
		final WheelView hours = (WheelView) view.findViewById(R.id.hour);
		hours.setAdapter(new NumericWheelAdapter(0, 24));
		hours.setLabel(getString(R.string.timer_desp_start_hour));
        hours.setCyclic(true);
		
		final WheelView mins = (WheelView) view.findViewById(R.id.mins);
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mins.setLabel(getString(R.string.timer_desp_start_minute));
		mins.setCyclic(true);
	
	
		
		// An empty duration field starts the wheels at 0:00. The scroll listener below corrects
		// that value once a wheel is scrolled.
		if (text_timer_last.getText().toString().equals("")) {
			hours.setCurrentItem(0);
	        mins.setCurrentItem(0);
		} else {
			String[] strLast = text_timer_last.getText().toString().split(":");
			try {
				hours.setCurrentItem(Integer.parseInt(strLast[0]));
				mins.setCurrentItem(Integer.parseInt(strLast[1]));

			} catch (Exception e) {
				e.getStackTrace();
			}   
		}
		
		
		
		
		addChangingListener(mins, getString(R.string.timer_desp_start_minute));
		addChangingListener(hours, getString(R.string.timer_desp_start_hour));
		
		//设置一次滚轮的最大时间和最少时间，大于24小时不行，小于1分不行
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}
			
			// The limits are applied when a scroll ends. At hour 24 the minutes are forced to 0,
			// so 24:30 becomes 24:00 (1440 minutes). A 0:00 duration becomes 0:01, the one-minute
			// minimum. Both checks run after each scroll of either wheel.
			@Override
			public void onScrollingFinished(WheelView wheel) {
				if(hours.getCurrentItems() == 24){
					mins.setCurrentItem(0);
					AlertToast.showAlert(SceneTimerActivity.this, getString(R.string.timer_desp_most_24hours));
				}
				if(hours.getCurrentItems() == 0 && mins.getCurrentItems() == 0){
					mins.setCurrentItem(1);
					AlertToast.showAlert(SceneTimerActivity.this, getString(R.string.timer_desp_least_1min));
				}
			}
		};
		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);
		
          		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setView(view);

		selfdialog = ad.create();
		
		selfdialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				String sHours;
				if(hours.getCurrentItems()<10){
					sHours = "0"+hours.getCurrentItems();
				}else{
					sHours = ""+hours.getCurrentItems();
				}
				
				String sMinutes;
				if(mins.getCurrentItems()<10){
					sMinutes = "0"+mins.getCurrentItems();
				}else{
					sMinutes = ""+mins.getCurrentItems();
				}
				dialogTitle = sHours+":"+sMinutes;
				// The duration is written back in the same zero-padded "HH:MM" form, so getInfo
				// computes minutes from it. For example, "01:15" gives 75.
				text_timer_last.setText(dialogTitle);
				
			}
	    });
		selfdialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				selfdialog.cancel();
			}

	    });
	    selfdialog.show();
	}
	
	//液晶块改变的监听事件
	private void addChangingListener(final WheelView wheel, final String label){
		wheel.addChangingListener(new OnWheelChangedListener(){
			public void onChanged(WheelView wheel, int oldValue, int newValue){}
		});
		
	}
	
	
	public void onClickSelectDays(View v){
        boolean[] isChecked;
        String[] text_week;
        
        //清空上次未确认的选择
        strWeek0 = strWeek1 = strWeek2 = strWeek3 = strWeek4 = strWeek5 = strWeek6 = "";
        
    	// The checkbox array uses the dialog's Monday-first order (index 0 is Monday, 6 is
    	// Sunday). The slot strings are filled to match, so pressing OK with no change gives the
    	// same text back.
    	if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_every_day))){//每周
    		isChecked = new boolean[]{true,true,true,true,true,true,true};
    		strWeek0 = getString(R.string.timer_week_mon);
    		strWeek1 = getString(R.string.timer_week_tues);
    		strWeek2 = getString(R.string.timer_week_wed);
    		strWeek3 = getString(R.string.timer_week_thur);
    		strWeek4 = getString(R.string.timer_week_fri);
    		strWeek5 = getString(R.string.timer_week_sat);
    		strWeek6 = getString(R.string.timer_week_sun);
    		
    	}else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_workday))) {  //工作日
    		
    		isChecked = new boolean[7];
    		isChecked[0] = true;
    		isChecked[1] = true;
    		isChecked[2] = true;
    		isChecked[3] = true;
    		isChecked[4] = true;
    		
    		strWeek0 = getString(R.string.timer_week_mon);
    		strWeek1 = getString(R.string.timer_week_tues);
    		strWeek2 = getString(R.string.timer_week_wed);
    		strWeek3 = getString(R.string.timer_week_thur);
    		strWeek4 = getString(R.string.timer_week_fri);	
    	
    	}else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_weekend))){ //周末
    		
    		isChecked = new boolean[7];
    		isChecked[5] = true;
    		isChecked[6] = true;
    		
    		strWeek5 = getString(R.string.timer_week_sat);
    		strWeek6 = getString(R.string.timer_week_sun);

    		
    	}else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_no_day))){
    		isChecked = new boolean[7];
    		
    	}else{ //以空格被分开
    		// A custom list is split on the space string and each part is matched against the
    		// short labels. Each matched day fills its slot with the long label and ticks its box,
    		// and parts that match nothing are ignored.
    		text_week = text_timer_week.getText().toString().split(this.getString(R.string.space));
    		isChecked = new boolean[7];

    		for(int i = 0; i<text_week.length;i++){
    			if(text_week[i].trim().equals(this.getString(R.string.timer_week_mon1))){
    				strWeek0 = getString(R.string.timer_week_mon); 
    				isChecked[0] = true;
    			}
    			if(text_week[i].trim().equals(this.getString(R.string.timer_week_tues1))){
    				strWeek1 = getString(R.string.timer_week_tues);
    				isChecked[1] = true;
    			}
    			if(text_week[i].trim().equals(this.getString(R.string.timer_week_wed1))){
    				strWeek2 = getString(R.string.timer_week_wed);
    				isChecked[2] = true;
    			}
    			if(text_week[i].trim().equals(this.getString(R.string.timer_week_thur1))){
    				strWeek3 = getString(R.string.timer_week_thur);
    				isChecked[3] = true;
    			}
    			if(text_week[i].trim().equals(this.getString(R.string.timer_week_fri1))){
    				strWeek4 = getString(R.string.timer_week_fri);
    				isChecked[4] = true;
    			}
    			if(text_week[i].trim().equals(this.getString(R.string.timer_week_sat1))){
    				strWeek5 = getString(R.string.timer_week_sat);
    				isChecked[5] = true;
    			}
    			if(text_week[i].trim().equals(this.getString(R.string.timer_week_sun1))){
    				strWeek6 = getString(R.string.timer_week_sun);
    				isChecked[6] = true;
    			}
    			
    		}
 
    	}
  
    	  new AlertDialog.Builder(this)
          .setIcon(null)
          .setTitle(getString(R.string.timer_desp_repeat))//设置对话框标题
          .setMultiChoiceItems(new String[]{getString(R.string.timer_week_mon2),getString(R.string.timer_week_tues2),
        		  getString(R.string.timer_week_wed2),getString(R.string.timer_week_thur2),
        		  getString(R.string.timer_week_fri2),getString(R.string.timer_week_sat2),getString(R.string.timer_week_sun2)}, 
        		  isChecked, new DialogInterface.OnMultiChoiceClickListener() {
              
                @Override
                public void onClick(DialogInterface dialog, int which,
                        boolean isChecked) {//which:哪个列表项被单击
                    // Each box updates only its own slot. The text field is left unchanged until
                    // OK, so cancelling leaves the field as it was.
                    switch (which) {
                        case 0:
                            if (isChecked) {
                            	strWeek0 = getString(R.string.timer_week_mon);
                            } else {
                            	strWeek0 = "";
                            }
                            break;
                        case 1:
                            if (isChecked) {
                            	strWeek1 = getString(R.string.timer_week_tues);
                            } else {
                            	strWeek1 = "";
                            }
                            break;
                        case 2:
                            if (isChecked) {
                            	strWeek2 = getString(R.string.timer_week_wed);
                            } else {
                            	strWeek2 = "";
                            }
                            break;
                        case 3:
                            if (isChecked) {
                            	strWeek3 = getString(R.string.timer_week_thur);
                            } else {
                            	strWeek3 = "";
                            }
                            break;
                        case 4:
                            if (isChecked) {
                            	strWeek4 = getString(R.string.timer_week_fri);
                            } else {
                            	strWeek4 = "";
                            }
                            break;
                        case 5:
                            if (isChecked) {
                            	strWeek5 = getString(R.string.timer_week_sat);
                            } else {
                            	strWeek5 = "";
                            }
                            break;
                        case 6:
                            if (isChecked) {
                            	strWeek6 = getString(R.string.timer_week_sun);
                            } else {
                            	strWeek6 = "";
                            }
                            break;
                            
                    }
                }
            })
          .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
              
        	  @Override
              public void onClick(DialogInterface dialog,
                      int which) {//点击对话框按钮
        		 String despWeek = "";
        		 // The slots are joined in Monday-to-Sunday order and trimmed. The result is then
        		 // compared with the combined strings for every day, workdays and weekend, so a
        		 // complete set is shown with its short label rather than as a list.
        		 String despWeekTmp = (strWeek0 + strWeek1 + strWeek2 + strWeek3 + strWeek4
	         		  + strWeek5 + strWeek6).trim();
        		 
        		 if(despWeekTmp.equals(getString(R.string.timer_week_every_day1))){
        			 despWeek = getString(R.string.timer_week_every_day);
        		 }else if(despWeekTmp.equals(getString(R.string.timer_week_workday1))){
        			 despWeek = getString(R.string.timer_week_workday);
        		 }else if(despWeekTmp.equals(getString(R.string.timer_week_weekend1))){
        			 despWeek = getString(R.string.timer_week_weekend);
        		 }else if(despWeekTmp.equals("")){
        			 // With no day ticked, the field shows the "no day" label, which getInfo maps
        			 // to mask 0.
        			 despWeek = getString(R.string.timer_week_no_day);
        		 }else{
        			 despWeek = despWeekTmp;
        		 }
         		
        		text_timer_week.setText(despWeek);
        		
        		// Text longer than 20 characters is drawn at size 13 so the list fits. init uses
        		// 23 as its limit for text passed in by the caller.
        		if(despWeek.length()>20){
        			text_timer_week.setTextSize(13);
        		}else{
        			text_timer_week.setTextSize(14);
        		}
        		
              }
          })
          .setNegativeButton(getString(R.string.cancel),null) 
          .show();
		
	}
	
	
}
