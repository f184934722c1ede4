/*
 * Runs the second step of phone sign-up or password reset, where the user enters the SMS code and
 * a new password twice. On OK the task's getData sends a UserRegister request. If that succeeds,
 * UserRegisterHandler logs in with the same password through LoginPhone. When the login reply
 * carries a key, the remembered stored password is updated and DeviceManageActivity opens.
 * Meanwhile a TimeOutThread posts one message per second to myMessageHandler, which counts down on
 * the resend button and re-enables it at zero. A resend that succeeds replaces that thread with a
 * fresh 60-second one.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridero.ehome.net.http.HttpPacket;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.utils.MyCrypt;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class UserRegisterIdentifyingActivity extends MyActivity {

	private TextView text_phone;
	private Button btn_resend;
	private EditText edt_identifying;
	private EditText edt_pwd;
	private EditText edt_pwd_again;
	private String phone;
	private boolean forgetpwd;
	/**
	 * Current countdown thread; it is replaced after each successful resend and stopped in
	 * onDestroy.
	 */
	private TimeOutThread timeout;
	/**
	 * Filled from sqlite only after a successful login, to find the remembered account for this
	 * phone.
	 */
	private List<DsProtocol.User> users = new ArrayList<DsProtocol.User>();
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register_identifying);
		getViews();
		Intent intent = getIntent();  
        Bundle params = intent.getExtras(); 
        if (params != null)
        {
        	phone = params.getString("phone");
        	text_phone.setText(phone);
        	forgetpwd = params.getBoolean("forgetpwd", false);
        }
        // The previous screen opens this one only after a code was sent, so the countdown starts
        // at once; resend stays disabled until it ends, because getViews disables it.
        timeout = new TimeOutThread(60);
        timeout.start();
	}
	@Override
	protected void onDestroy()
	{
		if (timeout != null)
		{
			// Setting the flag and interrupting the sleep together make the loop exit; removing
			// queued messages keeps countdown updates from reaching views after destroy.
			timeout.setStop(true);
			timeout.interrupt();
		}
		myMessageHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	private void getViews()
	{
		text_phone = (TextView)findViewById(R.id.TextViewt_user_register_identifying_phone);
		btn_resend = (Button)findViewById(R.id.Button_user_register_identifying_resend);
		edt_identifying = (EditText)findViewById(R.id.editText_user_register_identifying);
		edt_pwd = (EditText)findViewById(R.id.EditText_user_register_set_pwd);
		edt_pwd_again = (EditText)findViewById(R.id.EditText_user_register_set_pwd_again);
		// Each filter is built from the field's text at creation time, which is the initial
		// content.
		edt_pwd.setFilters(new InputFilter[]{new PwdEditTextEnterFilter(getBaseContext(),edt_pwd.getText().toString())});
		edt_pwd_again.setFilters(new InputFilter[]{new PwdEditTextEnterFilter(getBaseContext(),edt_pwd_again.getText().toString())});
		// Stays disabled until the countdown posts 257 or a task error occurs.
		btn_resend.setEnabled(false);
	}
	@Override
	public void onClickBk(View v)
	{
		showExitIdenDiag();
		
	}
	private void showExitIdenDiag()
	{
		new AlertDialog.Builder(UserRegisterIdentifyingActivity.this)
		.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		.setTitle("验证码短信可能略有延迟，请确认是否不再等待？")
		.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						UserRegisterIdentifyingActivity.this.finish();
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.cancel), null)
		.show();
	}
	/**
	 * Only the first back press (repeat count 0) is consumed and asks for confirmation; held-key
	 * repeats fall through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{ 
			showExitIdenDiag();
			return true;
		}
		return super.onKeyDown(keyCode, event); 
	}
	public void onClickOk(View v)
	{
		// Checks run in order (code length of at least 6, password, confirmation, match), and the
		// first failure shows a toast and returns.
		if (edt_identifying.getText().toString().length()<6)
		{
			AlertToast.showAlert(UserRegisterIdentifyingActivity.this, getString(R.string.input_verification_code));
			return;
		}
		else if (edt_pwd.getText().toString().length() <= 0)
		{
			AlertToast.showAlert(UserRegisterIdentifyingActivity.this, getString(R.string.input_login_pwd));
			return;
		}
		else if (edt_pwd_again.getText().toString().length() <= 0)
		{
			AlertToast.showAlert(UserRegisterIdentifyingActivity.this, getString(R.string.input_login_pwd_again));
			return;
		}
		else if(!edt_pwd.getText().toString().equals(edt_pwd_again.getText().toString()))
		{
			AlertToast.showAlert(UserRegisterIdentifyingActivity.this, getString(R.string.the_two_passwords_not_match));
			return;
		}
		else
		{
			// Both branches start the same task and differ only in the progress label; the request
			// actually sent comes from getData.
			if (!forgetpwd)
			{
				myTask = new MyTask(this, getString(R.string.registering_user));
		        myTask.execute(new String[]{getString(R.string.registering_user)});
				
			}
			
			else
			{
				myTask = new MyTask(this, getString(R.string.reset_user_pwd));
		        myTask.execute(new String[]{getString(R.string.reset_user_pwd)});
			}
		}
	}
	@Override
    protected void doTaskError(int ErrNo)
    {
    	// A failed task lets the user request a new code straight away instead of waiting for the
    	// countdown.
    	btn_resend.setEnabled(true);
    	AlertToast.showAlert(getBaseContext(), "获取验证码超时");
    }
	@Override
	protected void getData()
	{
		// Uses the confirmation field, which equals the first password field once onClickOk has
		// validated the match.
		UserRegister(phone, edt_pwd_again.getText().toString(), edt_identifying.getText().toString());

	}
	public void onClickResend(View v)
	{
		// Disabled until the server answers, so repeated taps cannot stack requests.
		btn_resend.setEnabled(false);
		GetIdentifyingCode(phone);  //获取验证码
		myTask = new MyTask(this, getString(R.string.getting_erification_code));
        myTask.execute(new String[]{getString(R.string.getting_erification_code)});
	}
	private void GetIdentifyingCode(String phone)
	{
		HttpPacket pkt = HttpPacket.clone(this, "GetIdentifyingCode", GetIdentifyingCodeHandler);
	    if (pkt != null)
	    {
	    	sData = new Bundle();
	    	sData.putString("phone", phone);
	    	// true for sign-up and false for password reset, so the server knows which flow the
	    	// code is for.
	    	sData.putBoolean("isRegister", forgetpwd ? false:true);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
	    }
	}
	private Handler GetIdentifyingCodeHandler=new MyHandler()
	{
		@Override
		public void handleMessage(Message msg){
			// The progress task is cancelled first, whatever the result.
			if(!myTask.isCancelled())
				myTask.setCancel(true);
			if(getError(msg) != 0)
				getHttpError(getError(msg));
			else
			{
				// The old thread is only flagged, not interrupted, so it exits after its current
				// one-second sleep without posting anything more.
				if (timeout != null)
					timeout.setStop(true);
				timeout = new TimeOutThread(60);
	        	timeout.start();
				
			}
		}
	};
	/**
	 * Shared by all three reply handlers; error values 2, 3 and 4 each show their own toast, any
	 * other nonzero value shows nothing, and the task is cancelled either way.
	 */
	public void getHttpError(int error)
	{
	  	switch(error)
	   	{
	    case 3:
		   AlertToast.showAlert(context, getString(R.string.verification_code_has_expired));
		   break;
	   	case 2:
	   			AlertToast.showAlert(context, getString(R.string.error_erification_code_check_again));
	   		break;
	   	case 4:
	   			AlertToast.showAlert(context, "获取验证码频繁，请稍后再试");
			break;
	   	}
		if(!myTask.isCancelled())
			myTask.setCancel(true);
	}
 
	private void UserRegister(String phone, String password,String random)
	{
		HttpPacket pkt = HttpPacket.clone(this, "UserRegister", UserRegisterHandler);
		byte[] data = null;
		if (pkt != null)
		{
			try
			{
				// The UTF-8 bytes of the password are hashed by MyCrypt.encodeByMd5, and only that
				// hash is sent.
				data = MyCrypt.encodeByMd5(password.getBytes("UTF-8"),password.getBytes("UTF-8").length);
				sData = new Bundle();
				// Spaces are removed from the phone here, but LoginPhone sends it as given.
				sData.putString("phone", phone.replace(" ", ""));
				sData.putByteArray("password", data);
				sData.putString("random", random);
				pkt.makeSendBuffer(sData);
				pkt.SendRequest("GET");
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}
	private Handler UserRegisterHandler=new MyHandler()
	{
		public void handleMessage(Message msg)
		{
			if(!myTask.isCancelled())
				myTask.setCancel(true);
			if(getError(msg) != 0)
				getHttpError(getError(msg));
			else
			{
				// Registration success goes straight to a login with the same password, so the
				// user does not sign in again by hand.
				LoginPhone(phone,edt_pwd_again.getText().toString());
			}
		}
	};
	private void LoginPhone(String phone, String password)
	{
		HttpPacket pkt = HttpPacket.clone(this, "UserLogin", LoginPhoneHandler);
		byte[] data = null;
		if (pkt != null)
		{
			try
			{
			    data = MyCrypt.encodeByMd5(password.getBytes("UTF-8"),password.getBytes("UTF-8").length);
				sData = new Bundle();
				sData.putString("phone", phone);
			    sData.putByteArray("password", data);
				pkt.makeSendBuffer(sData);
				pkt.SendRequest("GET");
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}
	private Handler LoginPhoneHandler=new MyHandler()
	{
		public void handleMessage(Message msg)
		{
			if(myTask != null)
				myTask.setCancel(true);
			if(getError(msg) != 0)
			{
				getHttpError(getError(msg));
			}
			else
			{

				// Login counts as successful only when the reply holds a non-empty "key"; a
				// missing or empty key shows the wrong-credentials toast.
				String key = rData.getString("key");
				if (key != null && key.length() > 0)
				{
					gcfg.put("phone_user_pwd",edt_pwd_again.getText().toString());
					String newpwd = edt_pwd_again.getText().toString();
					proto.new_User();
					users = sqlite.get_alluser(UserRegisterIdentifyingActivity.this);
        			// Only the first stored user whose name equals this phone and who has
        			// remembpwd set gets the new password; the loop breaks after updating it.
        			for (int e = 0; e < users.size(); e++)
					{
						DsProtocol.User u = users.get(e);
						if (u.username.equals(phone) && u.remembpwd)
                        {   
						    // The encryption key is the phone digits with "0" appended, parsed as
						    // a long; for example, phone 13800000000 gives 138000000000.
						    u.password = MyCrypt.encrypt_passwd(Long.parseLong(phone + "0"), newpwd);
						    sqlite.update_user(UserRegisterIdentifyingActivity.this, u);
						    break;
						}
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Tells DeviceManageActivity it was reached by logging in right after register
					// or reset.
					bundle.putBoolean("isRegisterIndlogin",true);
					bundle.putString("phone", phone);
					intent.setClass(context, DeviceManageActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
				else
				{
					AlertToast.showAlert(context, getString(R.string.username_or_passwd_error));
				}
			}
		}
	};
	/**
	 * Counts down once per second from the given time, posting 256 with the remaining seconds,
	 * then 257 once at zero before ending.
	 */
	public class TimeOutThread extends Thread
    {
    	/**
    	 * volatile because the UI thread sets it while the worker thread reads it.
    	 */
    	private volatile boolean stop = false;
    	private int time = 0;
    	public void setStop(boolean st)
    	{
    		stop = st;
    	}
    	public boolean getStop()
    	{
    		return stop;
    	}
    	public void setTime(int time)
    	{
    		this.time = time;
    	}
		public int getTime()
    	{
			return time;	
		}
    	/**
    	 * With the default time of 0, run posts 257 at once and ends.
    	 */
    	public TimeOutThread()
    	{
    		
    	}
    	public TimeOutThread(int time)
    	{
    		this.time = time;
    	}
		@Override
    	 public void run() 
	    {   		
	    	// For time 60 this posts arg1 values 60, 59, down to 1 about one second apart, then
	    	// the zero branch sends 257.
	    	while (!stop) 
	    	{ 
	    		if(time > 0)
	    		{
		    		try
		    		{
		    			Message msg = new Message();
		    			msg.what = 256;
		    			msg.arg1 = time;
		    			myMessageHandler.sendMessage(msg);
		    			Thread.sleep(1000);      
		    		}
		    		catch(InterruptedException e)
		    		{
		    			// Restores the interrupt flag; onDestroy sets stop together with the
		    			// interrupt, so the loop ends at the next check.
		    			Thread.currentThread().interrupt();
		    		}
		    		time--;
	    		}
	    		else
	    		{
	    			Message msg = new Message();
	    			msg.what = 257;
	    			myMessageHandler.sendMessage(msg);
	    			stop = true;
	    			break;
	    		}   
	    	}
    }
  }
 
	/**
	 * Created on the UI thread with the activity, so its messages run where the views can be
	 * changed.
	 */
	Handler myMessageHandler = new Handler() {
 
         @Override
         public void handleMessage(Message msg) {
                 switch (msg.what) {
                 case 256:
                	 // The remaining seconds are prefixed to the "try again later" text.
                	 btn_resend.setText(msg.arg1 + getString(R.string.get_verification_code_again_second_later));
                         break;
                 case 257:
                	 btn_resend.setEnabled(true);
                	 btn_resend.setText(getString(R.string.get_verification_code_again));
                	 break;
                 }
         }
 
 };

}
