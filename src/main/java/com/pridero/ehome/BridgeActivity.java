/*
 * Relays a launch to the activity named by the "class" extra, copying every extra onto the new
 * intent, and then closes itself. With no extras nothing is started.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.os.Bundle;

import com.pridero.ehome.proto.ActivityManagement;

public class BridgeActivity extends MyActivity {
	@Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
    	Intent i = new Intent(Intent.ACTION_MAIN);
    	Bundle extras = getIntent().getExtras();
    	if(extras != null){
	    	String name = extras.getString("class");
			i.putExtras(extras);
    		if("SecurityLogActivity".equals(name)){
    			i.setClass(BridgeActivity.this, SecurityLogActivity.class);
    			// Asks ActivityManagement to finish whatever it holds under the target's class
    			// name before the new instance is started.
    			ActivityManagement.getInstance().finish(SecurityLogActivity.class.getName());
    		}else if("LoginActivity".equals(name)){
    			i.setClass(BridgeActivity.this, LoginActivity.class);
    			ActivityManagement.getInstance().finish(LoginActivity.class.getName());
    		}else if("VideoActivity".equals(name)){
    			i.setClass(BridgeActivity.this, VideoActivity.class);
    			ActivityManagement.getInstance().finish(VideoActivity.class.getName());
    		}
    		startActivity(i);
    	}
        finish();
    }

}
