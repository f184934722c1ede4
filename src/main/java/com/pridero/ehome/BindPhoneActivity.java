/*
 * Shows whether bound phones are allowed to log in and lets the user toggle that setting. Each
 * onResume sends CmdBindList, and phoneBindListHandle sets the checkbox from the reply's status. A
 * click sends CmdBindSet with the new state. A failed send and an error reply both flip the
 * checkbox back, undoing the click.
 */
package com.pridero.ehome;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;

import com.pridero.ehome.net.packet.Packet;

public class BindPhoneActivity extends MyActivity{	
   	public CheckBox allow_login_ckb;   	
        
	@Override
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);    	    	
		this.setContentView(R.layout.bind_set);		
		this.getViews();
	}
	
	@Override
	protected void onStart(){
	    super.onStart();    	
	}	
	
	@Override
	protected void onResume(){	
		super.onResume();			
		// Refreshed on every resume so the checkbox is reloaded each time the screen comes back.
		this.getAlowSta();
   }
	
	@Override
	protected void onStop(){
		super.onStop();    	
	}  
	
	public void getAlowSta(){
		if (getHandle("phoneBindList") == null) 
			pushHandle("phoneBindList", getHandle());
	    				
		Packet pkt = Packet.clone("CmdBindList", getHandle("phoneBindList"), phoneBindListHandle, 
				  true, 10);
		if (pkt != null) {		
			sData = new Bundle();			
			if (pkt.makeSendBuffer(sData) != 0) 
				AlertToast.showAlert(BindPhoneActivity.this,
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
					AlertToast.showAlert(BindPhoneActivity.this,
							getString(R.string.err_net_connect_fail));
				}else 
				  AlertToast.showAlert(BindPhoneActivity.this,
						getString(R.string.get_state_err));										
			else{									
				int status = rData.getInt("status");
				// Only status 1 checks the box; any other value clears it.
				allow_login_ckb.setChecked(status==1?true:false);				 
			}
		}					
    };   	
	
    private Handler bindSetHandle = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {			
			// Reverts the toggle on an error reply; a successful reply leaves the box as the user
			// set it.
			if (getError(msg) != 0){ 			
			  allow_login_ckb.setChecked(!allow_login_ckb.isChecked());
			  AlertToast.showAlert(BindPhoneActivity.this,
						getString(R.string.err_operate));										
			}						
		}					
   }; 
  
    protected void getViews(){	      
        allow_login_ckb = (CheckBox)findViewById(R.id.login_checkBox);
        allow_login_ckb.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {  
        		// A CheckBox has already toggled itself when its click listener runs, so isChecked
        		// is the state being requested.
        		boolean allow_login = allow_login_ckb.isChecked();        		
        		if (getHandle("bindSet") == null) 
					pushHandle("bindSet", getHandle());
				Packet pkt = Packet.clone("CmdBindSet", getHandle("bindSet"), bindSetHandle);
				if (pkt != null) {										
					sData = new Bundle();
					sData.putBoolean("allow_login", allow_login);					
					if (pkt.makeSendBuffer(sData) != 0) {
						// Undo the toggle when the packet cannot be built, since nothing is sent.
						allow_login_ckb.setChecked(!allow_login);
						AlertToast.showAlert(BindPhoneActivity.this,
								getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
					} else 
						rsThread.add(pkt);																							
				}      		
        	}
        });                           		         		
     
    }       
              
            
}
