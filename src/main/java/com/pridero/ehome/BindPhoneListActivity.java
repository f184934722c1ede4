/*
 * Lists the phones already bound, in a ListView built on the shared about layout with its title
 * bar hidden and a delete tip shown. The adapter is attached in onStart and CmdBindList is sent in
 * onResume, so the adapter already exists when phoneBindListHandle swaps in the new list and
 * refreshes it. Rows are filled through a ViewHolder in reverse list order.
 */
package com.pridero.ehome;

import android.content.Context;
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

public class BindPhoneListActivity extends MyActivity{

    private ListView bind_phone_list;
	RelativeLayout head;
    private MyListAdapter mySimpleAdapter;
    /**
     * Replaced by the reply's list on each success; getCount treats a null list as empty.
     */
    ArrayList <DsProtocol.BindPhoneInfor> bindDataList = new ArrayList<DsProtocol.BindPhoneInfor>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about);  //也使用了 about页面
        this.getViews();
    }

    @Override
    public void onStart(){
        super.onStart();
        mySimpleAdapter = new MyListAdapter(BindPhoneListActivity.this);
        bind_phone_list.setAdapter(mySimpleAdapter);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Requested on every resume so the list is reloaded each time the screen comes back.
        this.getBindList();
    }

    private void getBindList(){
    	if (getHandle("phoneBindList") == null) 
			pushHandle("phoneBindList", getHandle());
	    				
		// Same command and handle key as the allow-login screen uses; here the reply's list is
		// read instead of its status.
		Packet pkt = Packet.clone("CmdBindList", getHandle("phoneBindList"), phoneBindListHandle, 
				  true, 10);
		if (pkt != null) {		
			sData = new Bundle();			
			if (pkt.makeSendBuffer(sData) != 0) 
				AlertToast.showAlert(BindPhoneListActivity.this,
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);					
		}
    }
    
    private Handler phoneBindListHandle = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {			
			if (getError(msg) != 0) 
				if(msg.what == 142 && errNo == 42){
					rsThread.remove(msg.arg1);	
					AlertToast.showAlert(BindPhoneListActivity.this,
							getString(R.string.err_net_connect_fail));
				}else 
				AlertToast.showAlert(BindPhoneListActivity.this,
						getString(R.string.get_list_err));
			else{									
				// The whole list is swapped, and notifyDataSetChanged makes the ListView rebuild
				// its rows from the new data.
				bindDataList  = (ArrayList<DsProtocol.BindPhoneInfor>)rData.getSerializable("bindDataList");
				mySimpleAdapter.notifyDataSetChanged();							 
			}
		}					
    }; 
 
    private void getViews(){
		bind_phone_list = (ListView)findViewById(R.id.listview_about);
        head = (RelativeLayout)findViewById(R.id.relativeLayout_about_title);
        bind_phone_list.setDivider(null);
        TextView tip = (TextView)findViewById(R.id.text_delete_tip);
        // The delete tip is made visible for this screen while the about title bar is hidden.
        tip.setVisibility(View.VISIBLE);
        head.setVisibility(View.GONE);       
    }
 
    /**
     * Caches the row's text views in the row tag so reused rows skip the lookups.
     */
    public final class ViewHolder{
        TextView name;
        TextView mesg;
        TextView modle;        
        TextView time;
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
            
            return bindDataList != null ? bindDataList.size() : 0;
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
                  convertView = mInflater.inflate(R.layout.liststyle_bind_phone, null);                  
                  holder.name = (TextView)convertView.findViewById(R.id.liststyle_bind_name);
                  holder.mesg = (TextView)convertView.findViewById(R.id.liststyle_bind_mesg);                  
                  holder.modle = (TextView)convertView.findViewById(R.id.liststyle_bind_modle);                  
                  holder.time = (TextView)convertView.findViewById(R.id.liststyle_bind_time);                  
                  // Mirrors the index: with four phones, position 0 shows index 3 and position 3
                  // shows index 0.
                  pos = bindDataList.size()-position-1;
                  convertView.setTag(holder);
              }else{
                  holder = (ViewHolder)convertView.getTag(); 
                  pos = bindDataList.size()-position-1;
                 
              }
        	  
            // Each field is trimmed, so every entry needs a non-null name, mesg, modle and time.
            holder.name.setText(bindDataList.get(pos).name.trim());
            holder.mesg.setText(bindDataList.get(pos).mesg.trim());
            holder.modle.setText(bindDataList.get(pos).modle.trim());
            holder.time.setText(bindDataList.get(pos).time.trim());
            
            addLongClickListener(holder, pos);
            addClickListener(holder, pos);            
            return convertView;
        }

        private void addLongClickListener(ViewHolder holder, final int position){      
        }
        
        private void addClickListener(ViewHolder holder, final int position){        	
        }
   }

}
