/*
 * Runs the first step of phone sign-up or password reset: the user enters a phone number and, for
 * sign-up, accepts the clause. OK starts a task whose getData requests an SMS code through
 * GetIdentifyingCode. On a zero error the handler opens UserRegisterIdentifyingActivity with the
 * space-free phone and the forgetpwd flag. The forgetpwd extra changes the title, skips the clause
 * check and sends isRegister false.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pridero.ehome.net.http.HttpPacket;
import com.pridero.ehome.utils.MyUtils;

public class UserRegisterPhoneActivity extends MyActivity {

	private CheckBox check_clause;
	private TextView text_clause;
	private EditText edt_phone;
	private TextView title;
	/**
	 * Static handle to the live screen; onDestroy clears it only if it still points to this
	 * instance, so a newer instance keeps its reference.
	 */
	public static UserRegisterPhoneActivity instance = null;
	private boolean forgetpwd = false;
	private Bundle params;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register_phone);
		instance = this;
		Intent intent = getIntent();  
        params = intent.getExtras(); 
        if (params != null)
        {
        	forgetpwd = params.getBoolean("forgetpwd", false);
        }
		getViews();
		// Scanning is cleared and stopped as soon as this screen opens.
		ScanThread.clear();
        ScanThread.stopThread();
	}
	private void getViews()
	{
		title = (TextView)findViewById(R.id.text_user_register_phone_title);
		if(forgetpwd)
			title.setText(getString(R.string.forget_password));
		edt_phone = (EditText)findViewById(R.id.EditText_user_register_phone);
		edt_phone.addTextChangedListener(new PhoneTextWatcher());
		check_clause = (CheckBox)findViewById(R.id.CheckBox_user_register_phone_clause);
		text_clause = (TextView)findViewById(R.id.TextView_user_register_phone_clause);
		// The clause text is underlined, and a tap on it opens AppDeclareActivity.
		text_clause.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG ); 
		text_clause.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserRegisterPhoneActivity.this.context, AppDeclareActivity.class);
		    	startActivity(intent);
			}
			
		});

	}

	@Override
	protected void onDestroy()
	{
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
    protected void doTaskError(int ErrNo)
    {
    	AlertToast.showAlert(getBaseContext(), "获取验证码超时");
    }
	@Override
	protected void getData()
	{
		// Spaces are stripped the same way as in onClickOk's validation, so the number checked is
		// the one sent.
		GetIdentifyingCode(edt_phone.getText().toString().replace(" ", ""));

	}
	public void onClickOk(View v)
	{
		// Sign-up requires the clause checkbox before anything else; reset skips it and goes
		// straight to the phone-number check.
		if(!forgetpwd && !check_clause.isChecked())
		{
			AlertToast.showAlert(context, getString(R.string.register_agree_clause));
		}
		else if(MyUtils.isPhoneNumber(edt_phone.getText().toString().replace(" ", "")))
		{
			myTask = new MyTask(this, getString(R.string.getting_erification_code));
	        myTask.execute(new String[]{"getCaptcha"});
		}
		else
		{
			AlertToast.showAlert(context, getString(R.string.input_phone_number));
		}
	}
	
	private void GetIdentifyingCode(String phone)
	{
		HttpPacket pkt = HttpPacket.clone(this, "GetIdentifyingCode", GetIdentifyingCodeHandler);
	    if (pkt != null)
	    {
	    	sData = new Bundle();
	    	// true for sign-up and false for password reset.
	    	sData.putBoolean("isRegister", forgetpwd ? false:true);
	    	sData.putString("phone",phone);
    		pkt.makeSendBuffer(sData);
    		pkt.SendRequest("GET");
	    }
	} 
	
	private Handler GetIdentifyingCodeHandler=new MyHandler()
	{
		public void handleMessage(Message msg)
		{
			// The progress task is cancelled before the result is handled.
			if(!myTask.isCancelled())
				myTask.setCancel(true);
			if(getError(msg) != 0)
			{
				// Error values 2, 3 and 4 each pick a toast, and any other nonzero value shows
				// nothing.
				switch(getError(msg))
				{
				case 2:
					AlertToast.showAlert(context, getString(R.string.phone_is_already_registered));
					break;
				case 3:
					AlertToast.showAlert(context, getString(R.string.phone_not_register));
					break;
				case 4:
					AlertToast.showAlert(context, "获取验证码频繁，请稍后再试");
					break;
				}
			}
			else
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The stripped phone is passed on, so the next screen shows and sends the same
				// number.
				bundle.putString("phone", edt_phone.getText().toString().replace(" ",""));
				bundle.putBoolean("forgetpwd", forgetpwd);
				intent.setClass(context, UserRegisterIdentifyingActivity.class);
				intent.putExtras(bundle);
        		startActivity(intent);
			}
		}
	};
}
