/*
 * Shows one pending phone-bind request passed in through the intent extras and sends the user's
 * approve or reject decision to the server. onCreate keeps the extras in bundle and fills the text
 * views from them. The approveBind and rejectBind click handlers both go through bindOperation,
 * which builds a CmdBindOperation packet and queues it on rsThread. The reply reaches
 * phoneBindOperationHandle, which picks a dialog from the result code and closes the activity when
 * the request succeeded or was already handled.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;

public class BindOperationActivity extends MyActivity{
    TextView modle;
	TextView name;
	TextView mesg;
	TextView time;
	TextView phone_number;	
	/**
	 * Extras from the launching intent; getViews and bindOperation both read it, so it has to be
	 * set first, as onCreate does before calling getViews.
	 */
	private Bundle bundle;
    
	@Override
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);    	    	
		this.setContentView(R.layout.bind_phone_operation);
		bundle = this.getIntent().getExtras();		
		this.getViews();

	}	
    
    @Override
    protected void onStart(){
    	super.onStart();    	
    }
    
    @Override
	protected void onResume(){	
		super.onResume();		
 
		}

    @Override
    protected void onStop(){
		super.onStop();    	
    }  
   
    /**
     * action is 1 for approve and 2 for reject. The handle under key phoneBindOperation is
     * registered once and reused on later taps. A nonzero makeSendBuffer result stops the send and
     * shows the packet's error text; only a built packet is added to rsThread.
     */
    public void bindOperation(int action){
    	if (getHandle("phoneBindOperation") == null) 
			pushHandle("phoneBindOperation", getHandle());	
		Packet pkt = Packet.clone("CmdBindOperation", getHandle("phoneBindOperation"), phoneBindOperationHandle);
		if (pkt != null) {							
			sData = new Bundle();
			
			sData.putInt("action", action);
			// The request uuid comes from the extras set by the apply list, and the operation uuid
			// from the local sqlite store.
			sData.putString("reuqest_uuid", bundle.getString("uuid"));
			sData.putString("operation_uuid", sqlite.get_uuid(context));		 
			
			if (pkt.makeSendBuffer(sData) != 0) 
				AlertToast.showAlert(BindOperationActivity.this,
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else 							
				rsThread.add(pkt);
						
		}		
    }
 
    private Handler phoneBindOperationHandle = new MyHandler(){
    	@Override
		public void handleMessage(Message msg) {			
			String action_str;
			if (getError(msg) != 0) 
				if(msg.what == 142 && errNo == 42){
					rsThread.remove(msg.arg1);	
					AlertToast.showAlert(BindOperationActivity.this,
							getString(R.string.err_net_connect_fail));
				}else 
				  AlertToast.showAlert(BindOperationActivity.this,
						getString(R.string.err_operate));											
			else{							
				int result = rData.getInt("result");
				int action = rData.getInt("action");
				// Any action other than 1 is titled as a reject.
				if(action == 1)
					action_str = getString(R.string.approve);
				else
					action_str = getString(R.string.reject);
				// For results 0 and 78 the dialog button finishes the activity; for 77 it only
				// dismisses and the screen stays open; any other result shows no dialog.
				if(result == 0)
					new AlertDialog.Builder(context)
		    		.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		    		.setTitle(action_str + getString(R.string.bind_apply_succ))
		    		.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
		    			public void onClick(DialogInterface dialog, int which) {
		    				dialog.dismiss();
		    				BindOperationActivity.this.finish();
		    			}})
		    		.show();
				else if (result == 78){
					String name = rData.getString("name").trim();
					rData.getString("modle").trim();
					new AlertDialog.Builder(context)
    				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
    				.setTitle(getString(R.string.err_operate))					     
    				.setMessage(getString(R.string.already) + "["+name+"]" + getString(R.string.done))
    				.setCancelable(false)
    				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    						BindOperationActivity.this.finish();
    					}})
					.show();
				} else if (result == 77){					
					new AlertDialog.Builder(context)
    				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
    				.setTitle(getString(R.string.err_operate))					     
    				.setMessage(getString(R.string.bin_apply_full))
    				.setCancelable(false)
    				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    					}})
					.show();
				}				
			}
		}		
    }; 
   
    protected void getViews(){
	   name = (TextView)findViewById(R.id.text_phone_name);
	   modle = (TextView)findViewById(R.id.text_phone_modle);
	   mesg = (TextView)findViewById(R.id.text_mesg);
	   time = (TextView)findViewById(R.id.text_time);
	   phone_number = (TextView)findViewById(R.id.text_phone_number);
	   
	   // An empty number after trimming is shown as a fixed placeholder, otherwise the trimmed
	   // extra is used. Every key read here must be present in the extras, because trim is called
	   // on each value.
	   String s_phone_number = bundle.getString("phone_number").trim();
	   if(s_phone_number.equals(""))
		   s_phone_number = "无";
	   else
		   s_phone_number = bundle.getString("phone_number").trim();
	   name.setText(bundle.getString("name").trim() + getString(R.string.apply_bind));
	   mesg.setText(getString(R.string.dec)+bundle.getString("mesg").trim());
	   modle.setText(bundle.getString("modle").trim());
	   time.setText(getString(R.string.time_bind)+bundle.getString("time").trim());
	   phone_number.setText(getString(R.string.phone_number) + s_phone_number);
 	   
    } 
                   
    public void approveBind(View V){
    	bindOperation(1);
    }
    
    public void rejectBind(View V){
    	bindOperation(2);
    }
    
}
