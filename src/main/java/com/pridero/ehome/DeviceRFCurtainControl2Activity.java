/*
 * Controls a radio-frequency curtain from a screen with two curtain images that slide apart or
 * together to show how far it is open. On start it asks the server for the curtain's stored state,
 * and the reply sets the end position and full travel time and draws the curtain there. Each
 * button first stores its action in key_id and then sends a control command; when the reply
 * succeeds, the animation runs from the current percent toward 0 or 100. The animation listener
 * turns elapsed milliseconds into percent of travel, so a later command or a stop can carry on
 * from the partial position. The handlers and the listener share key_id, last_key_id, temp_offset
 * and anim_start_time.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Map;

public class DeviceRFCurtainControl2Activity extends MyActivity {
	
	/**
	 * Starts with only state 16 from the intent extras, is replaced by the server's list when the
	 * state reply arrives, and is sent with every control command.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();
	private Map<Integer,Integer> States;
	/**
	 * dur_offset is the position the server reports; temp_offset is the current position in
	 * percent, updated from animation timings.
	 */
	private int dur_offset = 0, temp_offset = 0;
	private Bundle params;
	private ImageView mLeft, mRight;
	private boolean isFirstShowAnim = true;//用于标记第一次执行动画
	private int open_all_time = 0;//开关窗所需时间标记值
	private long masterSn;
	private String name;
	private int local_id;
	private int key_id;//动作编号  1:开     2:关      3:停
	/**
	 * last_key_id stays 0 until the first non-stop animation starts, and the reply handler treats
	 * 0 as "no earlier action".
	 */
	private int last_key_id,temp_offset_action2;//上一个动作编号
	private boolean start_control_timer=false;
    private boolean isFirstCheck = true;
    
    long anim_start_time,anim_end_time,anim_start_time_action2;//标记动画执行开始时间和结束时间
    
    private int temp_dur_offset = 0, start_offset = 0;
    private float ftemp_last_offset = 0;//上一次动作的当前相对位移分数值
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_rf_curtain);
        Intent intent = this.getIntent();
        params = intent.getExtras();
        if (params != null) {
        	masterSn = params.getLong("masterSn",dispatchServer.serialNumber);
            name = params.getString("name");
            local_id = params.getInt("local_id");
            States = (Map<Integer, Integer>) params.getSerializable("state");
        }
        getViews();
        // A missing state 16 falls back to 1 before it is added to the list sent with commands.
        int s16 = (States.get(16)==null)?1:States.get(16);
        RemoteState.add(proto.newRemoteState(16, s16));
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every onStart, so the position is fetched again whenever the screen becomes
		// visible.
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
	 // 返回
    @Override
    public void onClickBk(View v) {
    	DeviceRFCurtainControl2Activity.this.finish();
    }
    
    /**
     * Each click handler sets the key_id field before sending, because the reply handler and the
     * animation listener read the field, not the argument.
     */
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
    
    private Handler RemoteRFStateHandler = new MyHandler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// On success only ids 12 and 15 are read from the new list; other ids are kept in the
			// list and sent back later.
			if (getError(msg) == 0) {
				RemoteState = (ArrayList<DsProtocol.RemoteState>) rData.getSerializable("RemoteState");
				for(int i=0;i<RemoteState.size();i++){
					if(RemoteState.get(i).state_id==12)//开关窗开始结束位置标志值
						dur_offset =  RemoteState.get(i).state_value;
					else if(RemoteState.get(i).state_id==15)//开关窗所需时间标志值
						open_all_time = RemoteState.get(i).state_value;
				}
				// On the first show this is a 20 ms jump, and onAnimationEnd then sets temp_offset
				// to dur_offset directly.
				moveCurtain(temp_offset,dur_offset);
				temp_dur_offset = dur_offset;
			} else {
				AlertToast
						.showAlert(DeviceRFCurtainControl2Activity.this,
								getErrStr(errNo,getString(R.string.info_getdataerr)));
				// For this message and error pair, the pending transaction is also removed from
				// rsThread.
				if (msg.what == 142 && errNo == 42) {
					rsThread.remove(msg.arg1);
				}
			}
		}
	};
	//避免重复点击开关窗命令的handler
	protected Handler RemoteCtrlHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
					AlertToast
							.showAlert(DeviceRFCurtainControl2Activity.this,
									getErrStr(errNo,
											getString(R.string.info_getusrerr)));
			}  else {
				// A reported position above 100 blocks every animation, and the hint is shown only
				// once per screen instance.
				if(dur_offset > 100){//如果未进行校验窗帘状态时，进行提示，并不执行动作
					if(isFirstCheck){
						AlertToast.showAlert(context, "请先校验窗帘状态");
						isFirstCheck = false;
					}
				}else{
					//如果2次动作，提取点击动作距离动画执行开始时间的位移值
			    	if(last_key_id != key_id){
			    		anim_start_time_action2 = 0l;
			    		anim_start_time_action2 = System.currentTimeMillis();
			    		// Percent travelled since the last animation started, e.g. at 200 ms per
			    		// percent, 3000 ms elapsed gives 15.
			    		temp_offset_action2 = (int) ((anim_start_time_action2 - anim_start_time)/msPerPercent());
			    		
			    		// Reversing from close to open: for example temp_offset 60 minus 10
			    		// travelled gives 50, floored at 0, then animates to 100.
			    		if(last_key_id==2 && key_id==1){
			    			temp_offset -= temp_offset_action2;
			    			temp_offset = (temp_offset<0)?0:temp_offset;
			    			
			            	moveCurtain(temp_offset, 100); 
			            }else if(last_key_id==1 &&key_id==2){
			            	temp_offset += temp_offset_action2;
			            	temp_offset = (temp_offset>100)?100:temp_offset;
			            	moveCurtain(temp_offset, 0); 
			            }else if(key_id==3 && last_key_id==1){
			            	moveCurtain(temp_offset, 100);
			            }else if(key_id==3 && last_key_id==2){
			            	moveCurtain(temp_offset, 0);
			            }else if(last_key_id==3){
			            	if(key_id == 2)
			            		moveCurtain(temp_offset, 0);
			            	else if(key_id == 1)
			            		moveCurtain(temp_offset, 100);
			            }else if(last_key_id==0){
			            	if(key_id == 1)
			            		moveCurtain(temp_offset, 100);
			            	else if(key_id == 2)
			            		moveCurtain(temp_offset, 0);
			            	else //原调	
			            		moveCurtain(temp_offset, dur_offset);
			            }
			    	}
				} 
				
			}
		}
	};
	// Milliseconds per percent of travel; an unreported travel time uses the 5000 ms animation fallback.
	private int msPerPercent(){
		// Travel time is in seconds, so ×1000 ms ÷ 100 percent gives ×10, e.g. 20 s → 200 ms per
		// percent; 0 or less uses 5 s → 50.
		return (open_all_time > 0 ? open_all_time : 5) * 10;
	}
	/**
	 * Arguments are percentages; the left image moves by the negative fraction and the right by
	 * the positive one, both relative to the parent.
	 */
	protected void moveCurtain(int temp_index,int cur_index){
		float start_offset = (float)temp_index/100;//临时的起始位移比例
		float cur_offset = (float)cur_index/100;
		// Saved so that a later stop can compute where the curtain halted relative to this start.
		ftemp_last_offset = start_offset;
		AnimationSet anim = new AnimationSet(true);       
    	AnimationSet anim1 = new AnimationSet(true);
    	TranslateAnimation mytranslateanim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -start_offset,
                Animation.RELATIVE_TO_PARENT, -cur_offset, 
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0);
    	TranslateAnimation mytranslateanim1 = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, start_offset,
                Animation.RELATIVE_TO_PARENT, cur_offset, 
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
    	// The first show uses a 20 ms jump; a stop clears the running animations; otherwise the
    	// duration scales with distance.
    	if(isFirstShowAnim){
    		mytranslateanim.setDuration(20);
            mytranslateanim1.setDuration(20);
    	}
    	else if(key_id==3){
    		mLeft.clearAnimation();
        	mRight.clearAnimation();
    	}else{
    		// Under 5 s uses a fixed 5000 ms; otherwise e.g. 20 s × |1.0 − 0.3| × 1000 = 14000 ms.
    		if(open_all_time < 5){
    			mytranslateanim.setDuration(5000);
                mytranslateanim1.setDuration(5000); 
    		}else{
    			float d_offset = Math.abs(cur_offset-start_offset);
    			mytranslateanim.setDuration((long)(open_all_time*d_offset*1000));
                mytranslateanim1.setDuration((long)(open_all_time*d_offset*1000));  	 			
    		}
    	}	
    	anim.addAnimation(mytranslateanim);
        anim.setFillAfter(true); 
        anim1.addAnimation(mytranslateanim1); 
        anim1.setFillAfter(true); 
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            	// A stop leaves the start time and last action untouched, so the stop branch of
            	// onAnimationEnd measures from the earlier action.
            	if(key_id!=3){
            		anim_start_time = 0l;
            		anim_start_time = System.currentTimeMillis();
            		last_key_id = key_id;
            	}
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            	anim_end_time = 0l;
            	anim_end_time = System.currentTimeMillis();
        		if(isFirstShowAnim)//第一次进入时，始末位置的标志值只得直接赋成dur_offset的值
		        		temp_offset = dur_offset;
        		else
        			temp_offset = (int) ((anim_end_time - anim_start_time)/msPerPercent());
            	System.out.println("-----------temp_offset: "+temp_offset);
            	// For a stop, the halt point is the start fraction plus the travelled percent when
            	// moving toward a larger index, or minus it otherwise, clamped to 0..1.
            	if(key_id==3){
            		float start_offset = 0;
            		if(temp_index < cur_index){
            			start_offset = (ftemp_last_offset+((float)temp_offset/100));//临时的起始位移比例
            			start_offset = (start_offset>1)?1:start_offset;
            		}else{
            			start_offset = (ftemp_last_offset-((float)temp_offset/100));
            			start_offset = (start_offset<0)?0:start_offset;
            		}
                	AnimationSet anim = new AnimationSet(true);       
                	AnimationSet anim1 = new AnimationSet(true);
                	// Start and end are equal, so this 20 ms animation with fillAfter just holds
                	// both images at the halt point.
                	TranslateAnimation mytranslateanim = new TranslateAnimation(
                            Animation.RELATIVE_TO_PARENT, -start_offset,
                            Animation.RELATIVE_TO_PARENT, -start_offset, 
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0);
                	TranslateAnimation mytranslateanim1 = new TranslateAnimation(
                            Animation.RELATIVE_TO_PARENT, start_offset,
                            Animation.RELATIVE_TO_PARENT, start_offset, 
                            Animation.RELATIVE_TO_PARENT, 0f,
                            Animation.RELATIVE_TO_PARENT, 0f);    	
                	mytranslateanim.setDuration(20);
                    mytranslateanim1.setDuration(20);
                		
                	anim.addAnimation(mytranslateanim);
                    anim.setFillAfter(true); 
                    anim1.addAnimation(mytranslateanim1); 
                    anim1.setFillAfter(true); 
                    
                    mLeft.startAnimation(anim);
                    mRight.startAnimation(anim1);
                    
                    // Stores the halt point as a percent, and last_key_id 3 makes the next open or
                    // close animate from there.
                    temp_offset = (int) (start_offset*100);
                    last_key_id = 3;
            	}
            	// Cleared only here, so any animation started before the first one ends still uses
            	// the 20 ms duration.
            	isFirstShowAnim = false;
            }
        });

    	mLeft.startAnimation(anim);
    	mRight.startAnimation(anim1);
	}
	//请求状态信息并设置对应RemoteState的状态值       
	public void getRFRemoteState() {
        // 创建或获得事务线程            
        if (getHandle("RemoteRFState") == null)
            pushHandle("RemoteRFState", getHandle());
        // 创建数据包            
        Packet pkt = Packet.clone("CmdRemoteState", getHandle("RemoteRFState"), RemoteRFStateHandler);
        if (pkt != null) {
            sData = new Bundle();
            // Action 0 is sent with the current list, the local id and the master serial number.
            sData.putInt("action", 0);
            sData.putInt("local_id", local_id);
            sData.putLong("masterSn", masterSn);
            sData.putSerializable("State", RemoteState);
            int e = pkt.makeSendBuffer(sData);
            // If building the send buffer fails, the packet is never queued and only a toast is
            // shown.
            if (e != 0) {
                System.out.println("makeSendBuffer err");
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
            } else
                rsThread.add(pkt);
        }
    }
	/*********************************************
	*   Func Name:  RemoteCtrl
	*   Description:遥控器控制窗帘命令
	*   Parameters:
	*	key_id    -> 动作ID，开:key_id=1,关:key_id=2, 暂停:key_id=3  repeat-> 默认传0
	****************************************************/
	protected void RemoteCtrl(int key_id, ArrayList<DsProtocol.RemoteState> RemoteState) {
        // 创建或获得事务线程            
        if (getHandle("RemoteCtrl") == null)
            pushHandle("RemoteCtrl", getHandle());
        // 创建数据包     
        Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"),RemoteCtrlHandler);
        if (pkt != null) {
        	sData = new Bundle();
            sData.putLong("mastersn", masterSn);
            sData.putInt("local_id", local_id);
            sData.putInt("key_id", key_id);
            // Repeat is always sent as 0.
            sData.putInt("repeat", 0);
            sData.putSerializable("RemoteState", RemoteState);

            int e = pkt.makeSendBuffer(sData);
            // On success the packet goes to rsThread, and RemoteCtrlHandler handles the reply.
            if (e != 0)
            	AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
            else
                rsThread.add(pkt);
        }
    }
}
