/*
 * Lists pending phone-bind applications and opens BindOperationActivity for the one tapped. The
 * adapter is attached in onStart and the list is requested in onResume, so the adapter exists
 * before phoneApplyListHandle uses it. The handler replaces bindApplyList with the list from the
 * reply, refreshes the adapter and toggles an empty-list tip. Rows show the list in reverse order,
 * and a row's click passes that entry's fields as extras under the keys BindOperationActivity
 * reads.
 */
package com.pridero.ehome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;

public class BindPhoneApplyListActivity extends MyActivity{

    private ListView phone_apply_list;
	RelativeLayout head;
    private MyListAdapter mySimpleAdapter;
    RelativeLayout null_tip;
    TextView null_text;
    /**
     * Replaced wholesale on each successful reply and may become null if the reply has no list;
     * getCount guards for that.
     */
    ArrayList <DsProtocol.BindPhoneInfor> bindApplyList = new ArrayList<DsProtocol.BindPhoneInfor>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about);  //也使用了 about页面      
        this.getViews();
    }

    @Override
    public void onStart(){
        super.onStart();
        mySimpleAdapter = new MyListAdapter(BindPhoneApplyListActivity.this);
        phone_apply_list.setAdapter(mySimpleAdapter);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Refetched on every resume, so entries approved or rejected in BindOperationActivity are
        // reloaded after it finishes and this screen returns.
        this.getNoticeList();
    }

    private void getNoticeList(){
    	if (getHandle("phoneApplyList") == null) 
			pushHandle("phoneApplyList", getHandle());
	    				
		Packet pkt = Packet.clone("CmdBindApplyList", getHandle("phoneApplyList"), phoneApplyListHandle, 
				  true, 10);
		if (pkt != null) {		
			sData = new Bundle();			
			if (pkt.makeSendBuffer(sData) != 0) 
				AlertToast.showAlert(BindPhoneApplyListActivity.this,
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);					
		}
    }
    
    private Handler phoneApplyListHandle = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {			
			if (getError(msg) != 0) 
				if(msg.what == 142 && errNo == 42){
					rsThread.remove(msg.arg1);	
					AlertToast.showAlert(BindPhoneApplyListActivity.this,
							getString(R.string.err_net_connect_fail));
				}else 
				AlertToast.showAlert(BindPhoneApplyListActivity.this,
						getString(R.string.get_list_err));
			else{									
				// The reply carries the list under bindDataList, the same key the bound-phone list
				// reads.
				bindApplyList  = (ArrayList<DsProtocol.BindPhoneInfor>)rData.getSerializable("bindDataList");
				mySimpleAdapter.notifyDataSetChanged();
				// A null list counts as empty here, matching getCount, which returns 0 for null.
				if(bindApplyList == null || bindApplyList.size() == 0)
					null_tip.setVisibility(View.VISIBLE);
				else
					null_tip.setVisibility(View.GONE);
				 
			}
		}					
    }; 
 
    private void getViews(){
        head = (RelativeLayout)findViewById(R.id.relativeLayout_about_title);
        null_tip = (RelativeLayout)findViewById(R.id.button_pagestyle3_tip);
        null_text = (TextView)findViewById(R.id.button_pagestyle3_tip_text);
        
		phone_apply_list = (ListView)findViewById(R.id.listview_about);        
        phone_apply_list.setDivider(null);
        // The about layout's title bar is hidden, leaving the list and the tip.
        head.setVisibility(View.GONE);       
    }
 
    /**
     * Caches a row's child views in the row's tag so reused rows skip findViewById.
     */
    public final class ViewHolder{
        TextView title;
        TextView mesg;
        ImageView img;        
        RelativeLayout bar;
    }

    public class MyListAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        @SuppressWarnings("unused")
		private Context context;

        public MyListAdapter(Context context){

            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {            
            // Zero for a null list, so getView never indexes into it.
            return bindApplyList != null ? bindApplyList.size() : 0;
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
        	 ViewHolder holder;
        	  int pos;
        	  // rows are shown in reverse list order
        	  if (convertView == null) {
                  holder = new ViewHolder();
                  convertView = mInflater.inflate(R.layout.liststyle_childpc, null);
                  holder.title = (TextView) convertView.findViewById(R.id.list_style2_title);
                  holder.img = (ImageView)convertView.findViewById(R.id.list_style2_title_img);
                  holder.mesg = (TextView)convertView.findViewById(R.id.list_style2_desp);
                  holder.bar = (RelativeLayout)convertView.findViewById(R.id.RelativeLayout_list_style2);
                  // Display position is mirrored: with three entries, position 0 reads index 2 and
                  // position 2 reads index 0.
                  pos = bindApplyList.size()-position-1;
                  convertView.setTag(holder);
              }else{
                  holder = (ViewHolder)convertView.getTag(); 
                  pos = bindApplyList.size()-position-1;
                 
              }
        	  
            holder.title.setText(bindApplyList.get(pos).name.trim()  + "(" + 
            		bindApplyList.get(pos).modle.trim()  + ")");
            holder.mesg.setText(bindApplyList.get(pos).mesg.trim());
	        holder.img.setImageResource(R.drawable.phone_incon);
            
            // pos is passed instead of position, so the click opens the entry the row actually
            // displays.
            addLongClickListener(holder, pos);
            addClickListener(holder, pos);            
            return convertView;
        }

        private void addLongClickListener(ViewHolder holder, final int position){      
        }
        
        /**
         * Reattached each time the row is bound, replacing the listener a reused row had for its
         * earlier entry.
         */
        private void addClickListener(ViewHolder holder, final int position){  
        	holder.bar.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {							
					Intent intent = new Intent();   	 
					Bundle bundle = new Bundle();
					// These are the keys BindOperationActivity reads in getViews and
					// bindOperation; uuid names the request being approved or rejected.
					bundle.putString("name", bindApplyList.get(position).name);
					bundle.putString("mesg", bindApplyList.get(position).mesg);
					bundle.putString("phone_number", bindApplyList.get(position).phone_number);
					bundle.putString("modle", bindApplyList.get(position).modle);
					bundle.putString("time", bindApplyList.get(position).time);
					bundle.putString("uuid", bindApplyList.get(position).uuid);
					intent.putExtras(bundle);   	 
					intent.setClass(BindPhoneApplyListActivity.this, BindOperationActivity.class);					
					
			        startActivity(intent);						   
				}        		
        	});        	
        }
       
    }

}
