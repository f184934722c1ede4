/*
 * Collects a name, description, province, town and category for a device and sends a share (action
 * 1) or unshare (action 2) command, then mirrors the result in the shared-device list cached in
 * gcfg. The province, category and town lists arrive by HTTP GET, and their handlers fill the
 * picker arrays and label the ids passed in the extras. The province and category replies share
 * recv_cnt, so the progress task is cancelled only once both have come back. Both buttons stay
 * unclickable while a share command is pending. As shown, onStart shows a notice and finishes the
 * activity on every start.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridero.ehome.net.http.HttpPacket;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareDeviceActivity extends MyActivity{
	private String[] Provinces,Towns,Categories;
	private int province_id = 0;  
	private int town_id = 0; 
	private int category_id = 0;
	private ArrayList<Map<String,Object>> ProvinceList = new ArrayList<Map<String,Object>>();
    private ArrayList<Map<String,Object>> TownList = new ArrayList<Map<String,Object>>();
    private ArrayList<Map<String,Object>> CategoryList = new ArrayList<Map<String,Object>>();
	private EditText edt_name,edt_desc; 
	private Button btn_cancle,btn_save; 
	private TextView text_province,text_town,text_category;
	private long devSn;
	private String name,desc;
	private int type;
	/**
	 * isFirst lets getData fetch all three lists only once; isShared marks a device that is
	 * already shared, which shows the cancel-share button and lets a save update its cached entry.
	 */
	private boolean isFirst = true,isShared;
	/**
	 * Counts province and category replies, on success or error, so the progress task ends once
	 * both have arrived.
	 */
	private int recv_cnt;
	/**
	 * Read from gcfg in onCreate, edited in place by the reply handler and written back under the
	 * same key.
	 */
	private List<DsProtocol.PublicDevice> cacheSharedDevice;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		    setContentView(R.layout.share_device);
		    Intent intent=getIntent();  
		    Bundle bundle=intent.getExtras();
		    if(bundle!=null){
		    	// A missing "sn" falls back to this phone's own dispatchServer serial; the ids
		    	// default to 0, which the save checks treat as nothing chosen.
		    	devSn = bundle.getLong("sn",dispatchServer.serialNumber);
		    	name = bundle.getString("name");
		    	desc = bundle.getString("desc");
		    	type = bundle.getInt("devtype");
		    	isShared = bundle.getBoolean("isShared");
		    	province_id = bundle.getInt("province_id", 0);
		    	town_id = bundle.getInt("town_id", 0);
		    	category_id = bundle.getInt("category_id", 0);
		    }
		    getViews();
		    edt_name.setText(name);
		    edt_name.setSelection(name.length());
		    if(desc != null && desc.length() > 0){
			    edt_desc.setText(desc.toString());
			    edt_desc.setSelection(desc.length());
		    }
		    // Unchecked cast of whatever gcfg holds; a null list is tolerated by the null checks
		    // in the reply handler.
		    cacheSharedDevice = (ArrayList<DsProtocol.PublicDevice>) gcfg.get("SharedDevice");
	        isFirst = true;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Each start shows the new-features notice and then finishes this activity.
		AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.info_new_features));
		ShareDeviceActivity.this.finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
    @Override
    public void onStop(){
    	super.onStop();
    }
    
    @Override
	protected void getData() {
		// The first call requests provinces and categories, plus towns only when a province id
		// came in the extras; every later call refetches only the towns of the current province.
		if(isFirst == true){
			recv_cnt = 0;
			GetProvince(0);
			GetCategory(0);
			if(province_id > 0) GetTown(province_id,0);
			isFirst = false;
		}
		else{
			GetTown(province_id,0);
		}
	}
    
    public void getViews() {
        edt_name = (EditText) findViewById(R.id.editText_share_device_name);
        edt_desc = (EditText) findViewById(R.id.editText_share_device_desc);
        btn_cancle = (Button) findViewById(R.id.button_share_device_cancle);
        btn_save = (Button) findViewById(R.id.button_share_device_save);
        text_province = (TextView) findViewById(R.id.province_text);
        text_town = (TextView) findViewById(R.id.county_text);
        text_category = (TextView) findViewById(R.id.type_text);
        // The name filter is built from the name's text as it stands after setText in onCreate.
        edt_name.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(),edt_name.getText().toString())});
        edt_name.addTextChangedListener(new DeviceNameTextWatcher());  
        edt_desc.addTextChangedListener(new ShareEditTextWatcher());
        edt_desc.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(),edt_name.getText().toString())});
        // The cancel-share button appears only for a device that is already shared.
        if(isShared == true){
        	btn_cancle.setVisibility(View.VISIBLE);
        }
    }
    
    public void onClickBack(View v) {
    	ShareDeviceActivity.this.finish();
    }
    
    public void onClickSave(View v) {
    	// Checks run in order and stop at the first failure, so one message shows at a time; for
    	// example, a description of 130 trimmed characters fails the under-128 check before any
    	// location is checked.
    	if(edt_name.getText().toString().trim().length() <= 0){
    		AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.info_008_timer_no_name));
		}
        else if(edt_desc.getText().toString().trim().length() <= 0){
        	AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.info_share_device_desc));
		}
        else if(edt_desc.getText().toString().trim().length() >= 128){
        	AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.more_than_describing_number_limit));
		}
        else if(province_id == 0){
        	AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.select_provinces));
		}
        else if(town_id == 0){
        	AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.select_city));
		}
        else if(category_id == 0){
        	AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.select_category));
		}
        else{
        	ArrayList<DsProtocol.PublicDevice> SharedDevice = new ArrayList<DsProtocol.PublicDevice>();
        	// A share carries the full record, including the chosen province, town and category
        	// ids.
        	DsProtocol.PublicDevice dev = proto.newPublicDevice();
        	dev.master_sn = dispatchServer.serialNumber;
        	dev.sn = devSn;
        	dev.type = type;
        	dev.name = edt_name.getText().toString().trim();
        	dev.desc = edt_desc.getText().toString().trim();
        	dev.province_id = province_id;
        	dev.town_id = town_id;
        	dev.category_id = category_id;
        	SharedDevice.add(dev);
        	// Both buttons stay disabled until the reply handler runs or the send buffer cannot be
        	// built, so only one request is in flight.
        	btn_save.setClickable(false);
        	btn_cancle.setClickable(false);
        	SharedDevice(1,SharedDevice);
		}
    }
    
    public void onClickCancle(View v) {
    	// An unshare sets only serials, type, name and description; the location and category ids
    	// are not filled here.
    	ArrayList<DsProtocol.PublicDevice> SharedDevice = new ArrayList<DsProtocol.PublicDevice>();
    	DsProtocol.PublicDevice dev = proto.newPublicDevice();
    	dev.master_sn = dispatchServer.serialNumber;
    	dev.sn = devSn;
    	dev.type = type;
    	dev.name = edt_name.getText().toString().trim();
    	dev.desc = edt_desc.getText().toString().trim();
    	SharedDevice.add(dev);
    	btn_save.setClickable(false);
    	btn_cancle.setClickable(false);
    	SharedDevice(2,SharedDevice);
    }
    
    
    public void onClickProvince(View v) { 
    	if(Provinces == null){
    		AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.no_provinces_info));
		}
    	else{
	        new AlertDialog.Builder(this) 
	        .setTitle(getString(R.string.select_provinces))
	        .setItems(Provinces, new DialogInterface.OnClickListener(){ 
	        		public void onClick(DialogInterface dialog, int which) { 
	        			// The boxed id is unboxed for the comparison; picking the current province
	        			// again does nothing, while a different one clears the town choice and
	        			// list and starts the task labelled get_Town_list.
	        			if(province_id != (Integer)ProvinceList.get(which).get("id")){
		        			province_id = (Integer)ProvinceList.get(which).get("id");
		        			text_province.setText((String)ProvinceList.get(which).get("name"));
		        			text_town.setText(getString(R.string.select_city));
		        			town_id = 0;
		        			Towns = null;
		        			myTask = new MyTask(context,context.getString(R.string.myactivty_get_data));
		    				myTask.execute("get_Town_list");
	        			}
	        		}
		        }) 
		        .show();
    	}

    } 
    
    public void onClickTown(View v) { 
    	if(province_id == 0){
    		AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.select_provinces));
		}
    	else if(Towns == null){
    		AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.no_city_info));
		}
    	else{
	        new AlertDialog.Builder(this)           
	        .setTitle(getString(R.string.select_city))
	        .setItems(Towns, new DialogInterface.OnClickListener(){ 
		        	public void onClick(DialogInterface dialog, int which) { 
		        		town_id = (Integer)TownList.get(which).get("id");
	        			text_town.setText((String)TownList.get(which).get("name"));
		        	 } 
		        }) 
		        .show(); 
    	}
    } 
    
    public void onClickCategory(View v) { 
    	if(Categories == null){
    		AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.no_category_info));
		}
    	else if(Provinces == null){
    		AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.no_category_info));
		}
    	else{
	        new AlertDialog.Builder(this)           
	        .setTitle(getString(R.string.select_category))
	        .setItems(Categories, new DialogInterface.OnClickListener(){ 
		        	public void onClick(DialogInterface dialog, int which) { 
		        		category_id = (Integer)CategoryList.get(which).get("id");
	        			text_category.setText((String)CategoryList.get(which).get("name"));
		        	 } 
		        }) 
		        .show(); 
    	}
    } 
    
	// =================================================================================
	// Share Device 
	// =================================================================================	
	private void SharedDevice(int action,ArrayList<DsProtocol.PublicDevice> SharedDevice){
	    // The packet handle is registered once under "SharedDevice" and reused by every later
	    // send.
	    if(getHandle("SharedDevice")==null){
	    	pushHandle("SharedDevice", getHandle());
	    }
		Packet pkt = Packet.clone("CmdDevSharedInfo",getHandle("SharedDevice"),SharedDeviceHandler);
		if(pkt!=null){
			sData = new Bundle();
			// devSn in this bundle is this phone's serialNumber; the shared device's own serial
			// travels inside the list as dev.sn.
			sData.putLong("devSn", dispatchServer.serialNumber);
	    	sData.putInt("action", action);
	    	sData.putSerializable("SharedDevice", SharedDevice);
			// A non-zero result means no send buffer was built, so nothing is queued and the
			// buttons are re-enabled; otherwise rsThread sends the packet and the reply reaches
			// SharedDeviceHandler.
			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.info_getusrerr));
				btn_save.setClickable(true);
				btn_cancle.setClickable(true);
			}
			else{
				rsThread.add(pkt);
			}
		}
		
	}
	private Handler SharedDeviceHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg){
			// On error the buttons are re-enabled for a retry and the screen stays open.
			if(getError(msg)!=0){
				AlertToast.showAlert(ShareDeviceActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
				btn_save.setClickable(true);
				btn_cancle.setClickable(true);
			}
			else{
				// The action is read back from the reply, so it selects the share or unshare
				// branch.
				int action = rData.getInt("action");
				if(action == 1){
					// Only an already-shared device is updated, by matching sn, with the current
					// trimmed name and description; a first share adds no cache entry here.
					if(isShared == true && cacheSharedDevice != null){
						for(int i = 0;i < cacheSharedDevice.size();i++){
							if(cacheSharedDevice.get(i).sn == devSn){
								cacheSharedDevice.get(i).name = edt_name.getText().toString().trim();
								cacheSharedDevice.get(i).desc = edt_desc.getText().toString().trim();
								break;
							}
						}
					}
					gcfg.put("SharedDevice", cacheSharedDevice);
					AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.shaer_save));
					btn_save.setClickable(true);
					btn_cancle.setClickable(true);
			    	ShareDeviceActivity.this.finish();
				}
				else if(action == 2){
					// The loop removes the first entry with this serial and breaks at once, so no
					// index shifts under it.
					if(cacheSharedDevice != null){
						for(int i = 0;i < cacheSharedDevice.size();i++){
							if(cacheSharedDevice.get(i).sn == devSn){
								cacheSharedDevice.remove(i);
								break;
							}
						}
					}
					gcfg.put("SharedDevice", cacheSharedDevice);
					AlertToast.showAlert(ShareDeviceActivity.this,getString(R.string.info_cancle_share));
					btn_save.setClickable(true);
					btn_cancle.setClickable(true);
		        	ShareDeviceActivity.this.finish();
				}
			}
		}  
    };
	// =================================================================================
    
	// =================================================================================
	// Http Requst
	// =================================================================================	
	// Send request to get Province list
	private void GetProvince(int pid){
		HttpPacket pkt = HttpPacket.clone(this,"GetProvince",GetProvinceHandler);
		if(pkt!=null){
			sData = new Bundle();
			sData.putInt("pid", pid);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}
	protected Handler GetProvinceHandler = new MyHandler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg){
			// Counted before the error check so that a failed reply still lets the progress task
			// end.
			recv_cnt++;
			if(getError(msg)==0){
				ProvinceList = (ArrayList<Map<String,Object>>)rData.getSerializable("ProvinceList");
				Provinces = null; 
				Provinces = new String[ProvinceList.size()];
		        for(int i=0; i<ProvinceList.size(); i++){
		            Provinces[i] = (String)ProvinceList.get(i).get("name");
		            // Relabels the province whose id came in the extras; the id is unboxed for the
		            // comparison.
		            if(province_id == (Integer)ProvinceList.get(i).get("id")){
		            	text_province.setText(Provinces[i]);
		            }
		        }
			}
	    	// Whichever of the province and category replies comes second cancels the progress
	    	// task and resets the counter for the next pair.
	    	if(recv_cnt >= 2){
	    		if(!myTask.isCancelled())myTask.setCancel(true);
	    		recv_cnt = 0;
	    	}
		}  
    };

	// Send request to get Town list
	private void GetTown(int pid,int tid){
		HttpPacket pkt = HttpPacket.clone(this,"GetTown",GetTownHandler);
		if(pkt!=null){
			sData = new Bundle();
			sData.putInt("pid", pid);
			sData.putInt("tid", tid);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}
	protected Handler GetTownHandler = new MyHandler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg){
			if(getError(msg)==0){
				TownList = (ArrayList<Map<String,Object>>)rData.getSerializable("TownList");
				Towns = null; 
				Towns = new String[TownList.size()];
		        for(int i=0; i<TownList.size(); i++){
		            Towns[i] = (String)TownList.get(i).get("name");
		            // Restores the town label for an id passed in the extras; after a province
		            // change town_id is 0.
		            if(town_id == (Integer)TownList.get(i).get("id")){
		            	text_town.setText(Towns[i]);
		            }
		        }
	        	// Town replies are not counted: only a successful one cancels the progress task,
	        	// on first load and after a province change alike.
	        	if(!myTask.isCancelled())myTask.setCancel(true);
			}
		}  
    };
    
    // Send request to get category list
	private void GetCategory(int scid){
		HttpPacket pkt = HttpPacket.clone(this,"GetCategory",GetCategoryHandler);
		if(pkt!=null){
			sData = new Bundle();
			sData.putInt("scid", scid);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}
	protected Handler GetCategoryHandler = new MyHandler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg){
			recv_cnt++;
			if(getError(msg)==0){
				CategoryList = (ArrayList<Map<String,Object>>)rData.getSerializable("CategoryList");
				Categories = null; 
				Categories = new String[CategoryList.size()];
		        for(int i=0; i<CategoryList.size(); i++){
		            Categories[i] = (String)CategoryList.get(i).get("name");
		            // Labels the category whose id came in the extras, as for provinces.
		            if(category_id == (Integer)CategoryList.get(i).get("id")){
		            	text_category.setText(Categories[i]);
		            }
		        }
			}
	    	if(recv_cnt >= 2){
	    		if(!myTask.isCancelled())myTask.setCancel(true);
	    		recv_cnt = 0;
	    	}
		}  
    };

}
