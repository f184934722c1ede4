/*
 * Shows a grid menu of six function entries and opens FunctionOperateActivity for the one tapped.
 * Each entry is a map of icon, title and click listener that SortAdapter binds to a grid cell. On
 * a tap the listener scans the inherited devList to put capability flags in a bundle, along with
 * the entry's index from 0 to 5. onStart requests the device list each time the screen starts and
 * forwards any stored unread security log count to a handler.
 */
package com.pridero.ehome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.ehome.proto.ActivityManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryActivity extends SlaveListActivity {

	/**
	 * Nothing is done when the slave device list arrives; devList is read on each tap instead.
	 */
	@Override
	protected void gotSlaveDev() {
		
	}
    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);
		// getViews must run before initSortData, because initSortData fills mDataSort and notifies
		// SortAdapter, and both are created in getViews.
		getViews();
		initSortData();
		
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// The list request and the refresh time of 10 are repeated on every start; both members
		// come from SlaveListActivity.
		getSlaveDevList();
		rsThread.setFreshTime(10);
		// When ObjectMap holds a count under SecurityLogRemind, it is sent as arg1 of a message
		// with what 0 to the Handler stored in gcfg under SecurityLog; the stored value must be an
		// Integer or the cast throws ClassCastException.
		if(ObjectMap.getInstance().get("SecurityLogRemind")!=null){
			int unRead_count = (Integer) ObjectMap.getInstance().get("SecurityLogRemind");
			Message LogMsg = new Message();
			LogMsg.what = 0;
			LogMsg.arg1 = unRead_count;
			((Handler) gcfg.get("SecurityLog")).sendMessage(LogMsg);			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) sets myStop and calls exit(true); the event
		// is passed to the superclass in every case.
		if (( keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
			myStop = true;
			ActivityManagement.getInstance().exit(true);
		}
        return super.onKeyDown(keyCode, event);
    }
    
	//---------------------------------以下为列表项的初始化---------------------------------
	private GridView GridViewSort;
	/**
	 * Each map holds img (a drawable id), title (a string) and click (a View.OnClickListener),
	 * which SortAdapter reads by these keys.
	 */
	private List<Map<String, Object>> mDataSort;
	private SortAdapter SortAdapter;
    /**
     * Stored as the row's tag so a recycled row reuses its views without another findViewById.
     */
    public final class ViewHolder{
    	View bar;
		ImageView img;
		TextView title;
		ImageView status;
	}
    public class SortAdapter extends BaseAdapter {
    	private LayoutInflater mInflater;
		private Context context;
		public SortAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}
		/**
		 * Counts come straight from mDataSort, so the grid shows only what initSortData added.
		 */
		public int getCount() {
			return mDataSort.size();
		}
		public Object getItem(int position) {
			return mDataSort.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
            // A row is inflated only when no recycled view is passed in; otherwise its holder
            // comes from the tag.
            if (convertView == null) {
                holder=new ViewHolder();  
                convertView = mInflater.inflate(R.layout.menustyle, null);
                holder.img = (ImageView)convertView.findViewById(R.id.imageView_menustyle_img);
                holder.title=(TextView)convertView.findViewById(R.id.textView_menustyle_img);
                holder.bar = (View)convertView.findViewById(R.id.RelativeLayout_menustyle_img);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            // An entry without img hides both icon and title, but its bar still gets the click
            // listener below.
            if (mDataSort.get(position).get("img")==null){
            	holder.img.setVisibility(View.GONE);
        		holder.title.setVisibility(View.GONE);
            }else{
            	holder.img.setVisibility(View.VISIBLE);
        		holder.title.setVisibility(View.VISIBLE);
	            holder.img.setImageResource((Integer)mDataSort.get(position).get("img"));
	    	    holder.title.setText((String) mDataSort.get(position).get("title"));
            }
	    	
	    	// Set on every bind because a recycled row may have shown another entry.
	    	holder.bar.setOnClickListener((View.OnClickListener) mDataSort.get(position).get("click"));
			return convertView;
		}
 
	}
	private TextView text_title ;
	/**
	 * Creates the empty data list and the adapter and attaches them to the grid, then sets the
	 * page title.
	 */
	public void getViews(){
		GridViewSort = (GridView)findViewById(R.id.GridView_pagestyle_list);
		mDataSort = new ArrayList();
		SortAdapter = new SortAdapter(this);
		GridViewSort.setAdapter(SortAdapter);
		text_title = (TextView)findViewById(R.id.TextView_pagestyle_title);
		text_title.setText(getString(R.string.menustyle_name_function));
	}
	

	/**
	 * Builds six entries whose position in mDataSort equals the index each one sends, from 0 to 5;
	 * one notifyDataSetChanged at the end redraws the grid.
	 */
	private void initSortData() {
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("img", R.drawable.function_vedio);//视频监控
		map1.put("title", getString(R.string.function_vedio));	
		map1.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Each device sets at most one flag, tested in the order sub_type 203, sub_type
				// 204, module_id 281, sub_type 282; for example a device with sub_type 203 and
				// module_id 281 sets only isHaveGnet. Flags no device matches are left out of the
				// bundle.
				for(int i=0;i<devList.size();i++){
					if(devList.get(i).sub_type == 203){
						bundle.putBoolean("isHaveGnet", true);
					}else if(devList.get(i).sub_type == 204){
						bundle.putBoolean("isHaveBelter", true);
					}else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					}else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}
				}				
				// Index 0 is this entry's position in the grid.
				bundle.putInt("index", 0);
				intent.setClass(CategoryActivity.this, FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("img", R.drawable.function_education);//学龄监控
		map2.put("title", getString(R.string.function_education));
		map2.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Same device scan as the first entry; only the index sent differs.
				for(int i=0;i<devList.size();i++){
					if(devList.get(i).sub_type == 203){
						bundle.putBoolean("isHaveGnet", true);
					}else if(devList.get(i).sub_type == 204){
						bundle.putBoolean("isHaveBelter", true);
					}else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					}else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}
				}
				bundle.putInt("index", 1);
				intent.setClass(CategoryActivity.this, FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map2);
		
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("img", R.drawable.function_plug);
		map3.put("title", getString(R.string.function_plug));
		map3.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				for(int i=0;i<devList.size();i++){
					if(devList.get(i).sub_type == 203){
						bundle.putBoolean("isHaveGnet", true);
					}else if(devList.get(i).sub_type == 204){
						bundle.putBoolean("isHaveBelter", true);
					}else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					}else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}
				}
				// Index 2 matches this entry's position as the third map added.
				bundle.putInt("index", 2);
				intent.setClass(CategoryActivity.this, FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map3);
		
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("img", R.drawable.function_health);//健康管理
		map4.put("title", getString(R.string.function_health));
		map4.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				for(int i=0;i<devList.size();i++){
					if(devList.get(i).sub_type == 203){
						bundle.putBoolean("isHaveGnet", true);
					}else if(devList.get(i).sub_type == 204){
						bundle.putBoolean("isHaveBelter", true);
					}else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					}else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}
				}				
				// Index 3 matches this entry's position as the fourth map added.
				bundle.putInt("index", 3);
				intent.setClass(CategoryActivity.this, FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map4);
		
		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("img", R.drawable.function_appliance);//家电控制
		map5.put("title", getString(R.string.function_appliance));
		map5.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				for(int i=0;i<devList.size();i++){
					if(devList.get(i).sub_type == 203){
						bundle.putBoolean("isHaveGnet", true);
					}else if(devList.get(i).sub_type == 204){
						bundle.putBoolean("isHaveBelter", true);
					}else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					}else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}
				}				
				// Index 4 matches this entry's position as the fifth map added.
				bundle.putInt("index", 4);
				intent.setClass(CategoryActivity.this, FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map5);
		
		Map<String, Object> map6 = new HashMap<String, Object>();
		map6.put("img", R.drawable.function_safety);//安全防护
		map6.put("title", getString(R.string.function_safety));
		map6.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				for(int i=0;i<devList.size();i++){
					if(devList.get(i).sub_type == 203){
						bundle.putBoolean("isHaveGnet", true);
					}else if(devList.get(i).sub_type == 204){
						bundle.putBoolean("isHaveBelter", true);
					}else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					}else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}
				}				
				// The last entry sends index 5, its position in mDataSort.
				bundle.putInt("index", 5);
				intent.setClass(CategoryActivity.this, FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map6);
		
		// Needed because the adapter was attached in getViews while the list was still empty.
		SortAdapter.notifyDataSetChanged();
	}
}
