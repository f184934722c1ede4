/*
 * Shows the family members stored on one device as a list, fetched through a queued request
 * packet, and rebuilds the list adapter each time a reply arrives. onCreate reads the device
 * serial number and two flags from the launching intent. When the device supports the feature,
 * onStart queues a member query whose reply reaches getMemberListHandler, which moves the current
 * member to the head of the list, resets the adapter and restores the scroll offset saved by the
 * scroll listener. Tapping a row marks that member current and opens the measurement screen, the
 * arrow opens the editor, and a long press offers delete or edit. Member changes go out through
 * modifyMember, and belterFamilyMember is the shared list that the handler replaces and that the
 * adapter and row listeners index by position.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol.BelterFamilyMember;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class HealthListActivity extends MyActivity {
	
	private 	ListView List;  //声明ListView
	private 	Button btn_add; //添加家庭成员
	private 	TextView text_title; //标题
	private View view_pagestyle3list;
	private ArrayList<BelterFamilyMember> belterFamilyMember; //定义成员类
	private long devicesn; //设备序列号
	private Bundle params; //intent 传递参数
	private boolean isHave;  //是否包含 安定通
	private int fm_no_next_count; //新成员没有设置为当前成员 警告 显示一次
	/**
	 * Set only from the launching intent; when true, getViews gives the page root a different
	 * background.
	 */
	private boolean firstpageIn;
	private int scrollPos; //listview 第一个可见项的位置
	private int scrollTop; //第一个可见项的顶部偏移
	/**
	 * getData uses this as the index of the member to submit; no code in this class assigns it, so
	 * it keeps its default of 0, which is the current member's slot once the list handler has
	 * reordered the list.
	 */
	private int position; //当前成员位置
	/**
	 * Guards the prompt to add a member so it shows once while the list is empty; the delete path
	 * sets it back to 0 so the prompt can appear again.
	 */
	private int addcount;
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle3_list);
		addcount = 0;
		
		Intent Intent = getIntent();
		params = Intent.getExtras();
		// Without extras, devicesn stays 0 and both flags stay false, so onStart shows the
		// not-supported alert and the add button is hidden.
		if (params != null) {
			devicesn = params.getLong("sn", 0); // 获取devicesn
			isHave = params.getBoolean("isHaveBelter", false); //是否包含安定通
			firstpageIn = params.getBoolean("firstpageIn", false);
		}	
		getViews(); //实例化控件 响应事件
	}	

	
	@Override
	public void onStart() { //load 事件后必然会执行 onStart 事件 所以应在这里load
		super.onStart();
		if(isHave) { //包含安定通 加载数据
			// Resetting this on every start lets the no-current-member warning show again, once
			// per visit.
			fm_no_next_count = 0;
			getMemberListInfo(); //告诉服务器需要成员数据		
			rsThread.setFreshTime(5);
		} else {  //不支持 则提示
			AlertToast.showAlert(HealthListActivity.this,getString(R.string.not_support_belter));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Registers a handle under the key "belterfamilymember" the first time, then reuses it. It
	 * clones a "CmdFmQ" packet whose reply goes to getMemberListHandler. If building the send
	 * buffer returns nonzero, an error toast is shown and nothing is queued; otherwise the packet
	 * is added to rsThread.
	 */
	private void getMemberListInfo() {
		//需要开启心跳 才能获取标识
		if(getHandle("belterfamilymember") == null) {
			pushHandle("belterfamilymember",getHandle());
		}
		Packet pkt = Packet.clone("CmdFmQ",getHandle("belterfamilymember"),getMemberListHandler,true,5);   				
    	if(pkt != null) {
            sData = new Bundle();
            if(pkt.makeSendBuffer(sData) != 0) {
            	AlertToast.showAlert(HealthListActivity.this,getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
            } else {	
            	rsThread.add(pkt);
            }	
        }
	}
		
	/**
	 * Sends every field of the member, including action, which selects the operation: this class
	 * sets 2 when making a member current and 3 when deleting one. Replies go to
	 * getMemberInfoHandler, which only reports errors.
	 */
	private void modifyMember(BelterFamilyMember FamilyMember) {
		if(getHandle("modify_member") == null) {
			pushHandle("modify_member",getHandle());
		}
		Packet pkt = Packet.clone("CmdFmConfigQ",getHandle("modify_member"),getMemberInfoHandler);   				
    	if(pkt != null) {
            sData = new Bundle();
            sData.putInt("bd_year",FamilyMember.bd_year);
            sData.putFloat("weight", FamilyMember.weight);
            sData.putInt("bd_month", FamilyMember.bd_month);
            sData.putInt("height", FamilyMember.height);
            sData.putInt("sex", FamilyMember.sex);
            sData.putInt("career", FamilyMember.career);
            sData.putInt("step", FamilyMember.step);
            sData.putInt("id", FamilyMember.id);
            sData.putInt("action", FamilyMember.action);
            sData.putBoolean("is_current", FamilyMember.is_current);
            sData.putString("name", FamilyMember.name);
            if(pkt.makeSendBuffer(sData) != 0) {
            	AlertToast.showAlert(HealthListActivity.this,getErrStr(pkt.getErrNo(),getString(R.string.netconnectfail)));
            } else {	
            	rsThread.add(pkt);
            }	
        }
	}
	
	private void getViews() {
		//设置title
		text_title = (TextView) findViewById(R.id.text_pagestyle3list_title);
		text_title.setText(getString(R.string.function_health));
		//显示设置
		btn_add = (Button) findViewById(R.id.btn_pagestyle3list_save);
		if (firstpageIn) {
			view_pagestyle3list = (View) findViewById(R.id.RelativeLayout_pagestyle3list);
			view_pagestyle3list.setBackgroundResource(R.drawable.bk);
		}
		if(isHave) {
			btn_add.setVisibility(View.VISIBLE);
			btn_add.setBackgroundResource(R.drawable.add);
		} else {//包含 才显示这个button
			btn_add.setVisibility(View.GONE);
		}
		
		List = (ListView) findViewById(R.id.listview_pagestyle3list_list);
		
		//滚动监听
		List.setOnScrollListener(new AbsListView.OnScrollListener() {  
			//位置改变，记录
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The first visible index is recorded only once scrolling stops, so a rebuild in
				// the middle of a fling restores the last settled position.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//没有滚动
					scrollPos = List.getFirstVisiblePosition();  	
				}
				if(mData != null) { //获取滚动位置
					View v = List.getChildAt(0);
					// getTop is negative when the first row is partly scrolled off; for example,
					// -30 means 30 px are hidden. Passing the same value back to
					// setSelectionFromTop puts the row at the same pixel offset.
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
	public void onClickBk(View v) { //返回
		HealthListActivity.this.finish();
	}
	//添加成员
	public void onClickSave(View v) {
		// Shared devices cannot add members. The editor is opened with only the serial number and
		// no member fields, unlike the edit paths, which pass every field.
		if(isPublic) { //和 长按 反馈一致
			AlertToast.showAlert(HealthListActivity.this,getString(R.string.info_share_belter_control));
		} else {
			Intent Intent = new Intent();  
		    Bundle bundle = new Bundle(); 		  	    
		    bundle.putLong("devicesn",devicesn); //设备s/n
		    Intent.setClass(HealthListActivity.this.getBaseContext(), BelterMemberEditActivity.class);  
		    Intent.putExtras(bundle);  
		    startActivity(Intent); //跳转
		}
	}	
	
	/**
	 * Handles replies to the member query. On error it shows a toast. For the single combination
	 * what 142 with error 42, the queued request identified by arg1 is removed from rsThread.
	 */
	private Handler getMemberListHandler = new MyHandler() { //成员列表
	     public void handleMessage(Message msg) {
	         if(getError(msg) != 0) {
	       	  	AlertToast.showAlert(HealthListActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
	       	  	if (msg.what == 142 && errNo == 42) {
		       	   rsThread.remove(msg.arg1);
	       	  	}
	         } else {

        		// The old list is emptied before the reference is replaced with the list
        		// deserialized from rData.
        		if(belterFamilyMember != null) {
        			belterFamilyMember.clear();
        		}
	        	 belterFamilyMember = (ArrayList<BelterFamilyMember>) rData.getSerializable("belterMember");
	        	 // A missing or empty list still gets a fresh adapter, whose count is then 0, so
	        	 // old rows disappear from the screen.
	        	 if(belterFamilyMember == null || belterFamilyMember.size() == 0) {
	        		 List.setAdapter(new MyListAdapter(HealthListActivity.this));
	        	 }
	        	 
	        	 if(belterFamilyMember != null) {
	        		 if(belterFamilyMember.size() != 0) {
	        			//把isCurrent 的排到第一位
	        			 int i;
	        			 // Moves only the first member flagged current to index 0 and keeps the
	        			 // order of the rest. For example, [A, B(current), C] becomes [B, A, C].
	        			 for(i = 0; i < belterFamilyMember.size(); i++) {
        		        	if(belterFamilyMember.get(i).is_current) {
        		        		BelterFamilyMember temp = belterFamilyMember.get(i);
        		        		belterFamilyMember.remove(i);
        		        		belterFamilyMember.add(0, temp);
        		        		break;
        		        	}
        		     	}
        		     	
        		     	//还没设置当前成员，给与提醒 设置 fm_no_next_count 为1 ，下次不再提醒
        		     	if(i == belterFamilyMember.size() && fm_no_next_count == 0) {
        		     		AlertToast.showAlert(HealthListActivity.this,getString(R.string.belter_fm_no_next));
        		     		fm_no_next_count++;
        		     	} else if (i < belterFamilyMember.size()) {
        		     		fm_no_next_count = 0;
        		     	}
	        			 
       		         	List.setDivider(null);
		                // A new adapter is built on each reply, so the scroll offset saved by the
		                // listener is applied right after it.
		                List.setAdapter(new MyListAdapter(HealthListActivity.this)); 
		                List.setSelectionFromTop(scrollPos,scrollTop);
	        		 } else {
	        			 // An empty list from the server shows the add-member prompt only once,
	        			 // until a delete resets addcount.
	        			 if(addcount == 0) {
	        				 addcount ++;
	        				 AlertToast.showAlert(HealthListActivity.this, getString(R.string.belter_info_addmember));
	        			 }
	        		 }
	        	 }
	         }
	     }  
	}; 	
	
	/**
	 * Only failures produce feedback. On success the local list is left as the click handlers
	 * already changed it.
	 */
	private Handler getMemberInfoHandler = new MyHandler(){ //修改成员信息的结果
		public void handleMessage(Message msg) {
			if(getError(msg) != 0) {
				AlertToast.showAlert(HealthListActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
			} 
		}
	};
	        			
    /**
     * Holds a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    public final class ViewHolder{
		TextView name;
		TextView desp;
		TextView next;
		ImageView right_arrow;
		View bar;
		Button add;
		View add_bar;
    }
    
    /**
     * Reads belterFamilyMember directly rather than a copy, so getCount follows the list at call
     * time. Callers set a new adapter after each change.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
    
        public MyListAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return belterFamilyMember!= null ? belterFamilyMember.size() : 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.liststyle_belter_memberlist, null);
                holder.name = (TextView) convertView.findViewById(R.id.fmlist_style_title);
                holder.desp = (TextView) convertView.findViewById(R.id.fmlist_style_desp);
                holder.next = (TextView) convertView.findViewById(R.id.fmlist_style_next);
                holder.right_arrow = (ImageView) convertView.findViewById(R.id.fmlist_right_arrow);
                holder.bar = convertView.findViewById(R.id.RelativeLayout_fmlist_style);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Visibility is set in both branches because a recycled row may still carry the
            // previous member's setting.
            if(!belterFamilyMember.get(position).is_current) { //不是当前成员 不显示 next 标志
            	holder.next.setVisibility(View.GONE);
            } else {
            	holder.next.setVisibility(View.VISIBLE);
            }
            
            holder.name.setText(belterFamilyMember.get(position).name);
            
            String sex;
            
        	// A stored sex of 0 selects the man string; every other value selects the woman
        	// string.
        	if(belterFamilyMember.get(position).sex == 0) {
        		sex = getString(R.string.belter_member_sx_man);
        	}	else {
        		sex = getString(R.string.belter_member_sx_woman);
        	}
        		
        	// Starts from the difference in calendar years; the next check removes a year when
        	// this year's birth month has not been reached.
        	int old = Calendar.getInstance().get(Calendar.YEAR)-belterFamilyMember.get(position).bd_year;
            	
         	//此年生日未到，减1
        	if(belterFamilyMember.get(position).bd_year < Calendar.getInstance().get(Calendar.YEAR)
        		&& (Calendar.getInstance().get(Calendar.MONTH) + 1 ) < belterFamilyMember.get(position).bd_month) {
        		old--;
        	}
        	
        	
        	// Ages up to 1 use belter_member_old_iu and older ages use belter_member_old_ius. The
        	// stored weight is shown divided by 10, so 655 displays as 65.5.
        	if(old <= 1) {
        		holder.desp.setText(sex + getString(R.string.belter_member_comma) +
        			old + getString(R.string.belter_member_old_iu) +
        			belterFamilyMember.get(position).height+ getString(R.string.belter_member_height_iu) +
        			(float)belterFamilyMember.get(position).weight/10+
        			getString(R.string.belter_member_weight_iu));
        	} else {
        		holder.desp.setText(sex + getString(R.string.belter_member_comma) +
            			old + getString(R.string.belter_member_old_ius) +
            			belterFamilyMember.get(position).height+ getString(R.string.belter_member_height_iu) +
            			(float)belterFamilyMember.get(position).weight/10+
            			getString(R.string.belter_member_weight_iu));
        	}
                 	
            // Listeners are reattached on every bind because a recycled view still holds listeners
            // that captured an earlier position.
            addMoreClick(position,holder);
            
            addClickListener(holder,position);	
            
            addLongClickListener(holder,position);
            
            return convertView;
        }
        /**
         *  跳转到 编辑页面
         * @param position
         * @param holder
         */
    	private void addMoreClick(final int position, ViewHolder holder) { 
            // Passes the stored weight undivided, while the row-tap path divides it by 10 before
            // opening the measurement screen.
            holder.right_arrow.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    	            Intent Intent = new Intent();  
    	   		 	Bundle bundle = new Bundle();  
    	   		 	bundle.putString("name",belterFamilyMember.get(position).name); // 名字
    	   		 	bundle.putInt("sex", belterFamilyMember.get(position).sex); //性别 0:male, 1 female
    	   		 	bundle.putInt("bd_year", belterFamilyMember.get(position).bd_year); //出生年份
    	   		 	bundle.putInt("bd_month", belterFamilyMember.get(position).bd_month); //出生月份
    	   		 	bundle.putInt("height",belterFamilyMember.get(position).height); //身高
    	   		 	bundle.putFloat("weight",belterFamilyMember.get(position).weight); //体重
    	   		 	bundle.putInt("id",belterFamilyMember.get(position).id); //用户编号
    	   		 	bundle.putBoolean("is_current",belterFamilyMember.get(position).is_current); //true：表示当前使用该人的数据，false:表示不是。
    	   		 	bundle.putLong("devicesn",devicesn); //设备序列号 
    			    Intent.setClass(context, BelterMemberEditActivity.class);   
    			    Intent.putExtras(bundle);  
    			    startActivity(Intent);
    			}
            });        
        }
        
        /**
    	 * 跳转到最近测量界面
         * @param holder
         * @param position
         */
   	 	private void addClickListener(final ViewHolder holder, final int position) { // 
        	 // Marks the member current locally with action 2 and sends that change. Other entries
        	 // and the list order change only when the next list reply arrives. The measurement
        	 // screen gets the weight divided by 10.
        	 holder.bar.setOnClickListener(new View.OnClickListener() {
        		 @Override
        		 public void onClick(View v) {
        			 belterFamilyMember.get(position).is_current = true;
        			 belterFamilyMember.get(position).action = 2;
        			 modifyMember(belterFamilyMember.get(position)); //重新修改设置 为当前成员
        			 Bundle bundle = new Bundle();
        			 bundle.putString("name",belterFamilyMember.get(position).name); // 名字
        			 bundle.putInt("fm_id",belterFamilyMember.get(position).id); 
       	            bundle.putLong("devicesn",devicesn); //设备s/n
       	            bundle.putInt("height",belterFamilyMember.get(position).height);
       	            bundle.putFloat("weight", (float)belterFamilyMember.get(position).weight/10);
       	            
       	            Intent intent = new Intent();
        			 intent.setClass(HealthListActivity.this, BelterMeasureLatelyActivity.class);
                     intent.putExtras(bundle);
                     startActivity(intent);
        		}
             });	
	     }
        	   
       /**
		 * 长按操作
	     * @param holder
	     * @param position
		 */
	     private void addLongClickListener(final ViewHolder holder, final int position) { // 
	        	// Returning true consumes the long press, so the row's click listener does not
	        	// also fire. On shared devices nothing happens.
	        	holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
	        		@Override
	        		public boolean onLongClick(View v) {
	        			if(!isPublic) { //是自己的可以编辑
		        			new AlertDialog.Builder(HealthListActivity.this)
		        			.setIcon(null)
		        			.setTitle(holder.name.getText().toString())
		        			.setItems(new String[]{getString(R.string.belter_info_del_fm),getString(R.string.belter_info_modify_fm)}, new DialogInterface.OnClickListener(){
		        				public void onClick(DialogInterface dialoginterface, int i){
		        					// Item 0 deletes and item 1 edits, following the order of the
		        					// strings passed to setItems.
		        					if(i == 0) { //删除
		        						addcount = 0;
		        						BelterFamilyMember ConfigInfo = belterFamilyMember.get(position);
		        						ConfigInfo.action = 3; //表示删除
		        						// The delete request is sent and the row is removed
		        						// locally without waiting for the reply; a later list
		        						// reply overwrites the local list.
		        						modifyMember(ConfigInfo);
               	    				 
		        						belterFamilyMember.remove(position); //从列表中删除
               	    			 	List.setAdapter(new MyListAdapter(HealthListActivity.this));
               	    			 	List.setSelectionFromTop(scrollPos,scrollTop);
		        					} else if(i == 1) { //编辑
	       	    		    	       Intent Intent = new Intent();  
	   						 	       Bundle bundle = new Bundle();  
	   						 	       bundle.putString("name",belterFamilyMember.get(position).name);
	   						 	       bundle.putInt("sex", belterFamilyMember.get(position).sex);
	   						 	       bundle.putInt("bd_year", belterFamilyMember.get(position).bd_year);
	   						 	       bundle.putInt("bd_month", belterFamilyMember.get(position).bd_month);
	   						 	       bundle.putInt("height", belterFamilyMember.get(position).height);
	   						 	       bundle.putFloat("weight", belterFamilyMember.get(position).weight);
	   						 	       bundle.putInt("id", belterFamilyMember.get(position).id);
	   						 	       bundle.putBoolean("is_current", belterFamilyMember.get(position).is_current);
	   						 	       bundle.putLong("devicesn",devicesn);
	   	    		    		       Intent.setClass(MyListAdapter.this.context, BelterMemberEditActivity.class);
	   						 	       Intent.putExtras(bundle);  
	   						 	       startActivity(Intent); 
		        					}
		        					dialoginterface.dismiss();
		        				}
		        				
		        			}).show();
	        			}
		        		return true;
	        		} 		
	        	});
	        } 
     
    }

	/**
	 * Resends the member at index position with the action it currently holds.
	 */
	@Override
	protected void getData() { // 提交当前位置成员的信息
		modifyMember(belterFamilyMember.get(position));
	}
}
