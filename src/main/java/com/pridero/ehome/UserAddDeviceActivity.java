/*
 * Adds a device to the user's account from a serial number, typed or scanned, and a device
 * password. Confirming starts LoginTask, which connects the dispatch server with the serial,
 * starts rsThread and queues a UserAuth packet. It then polls gcfg until "devtype" appears or the
 * timeout passes. authHandler answers UserAuth by queuing UserAuthK. authKHandler stores the
 * reply's flags, type and version values in gcfg, which ends the poll, then shows an error, shows
 * an update prompt, or binds. Binding sends an HTTP UserBindDevice with the MD5 hex of the
 * password; on success it opens MyTabHost for the new device and finishes.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pridero.ehome.net.http.HttpPacket;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.ClientType;
import com.pridero.ehome.proto.DispatchServer;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.MyCrypt;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.regex.Pattern;

public class UserAddDeviceActivity extends MyActivity {
	/**
	 * doInBackground multiplies this by 1000 to compare with elapsed milliseconds, so the wait for
	 * devtype gives up after 20000 ms.
	 */
	public static final int LOGIN_TIMEOUT = 20; // second
	private EditText edt_user=null;
	private EditText edt_pwd=null;
	
	/**
	 * edt_user's SnTextWatcher is given this handler; a message with what 0x1234 empties the
	 * password field, and any other what value is ignored.
	 */
	private Handler clearPasswdEdtHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x1234: 
				edt_pwd.setText("");
				break;
			}
		}
	};
	
	private DsProtocol.PublicDevice cur_dev;
	private String phone;
	/**
	 * Names and serials of devices already on the account, read from the launching intent's
	 * extras; onClickOk rejects input equal to any entry.
	 */
	private String[] sdnames;
	private String[] sdsns;
	private LoginTask loginTask;
	/**
	 * Filled from the UserAuthK reply: key 3 is read as the newest version, keys 6 and 7 as
	 * descriptions chosen by language, and showUnbind writes key 8.
	 */
	HashMap<Integer, String> verValues = new HashMap<Integer, String>();
	/**
	 * When true, a reply whose dfflags has bit 2 but not bit 4 aborts the login with err_not_vip.
	 */
	private boolean loginvip = false;
	/**
	 * Set by authKHandler and forwarded to MyTabHost as share_type after a successful bind.
	 */
	private int devsubtype;
	private Bundle params;
	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_user_device);
		
		getViews();
		
		Intent intent = getIntent();
        // Extras are optional; without them phone, sdnames and sdsns stay null and the duplicate
        // check in onClickOk is skipped.
        params = intent.getExtras();
        if (params != null) {
        	phone = params.getString("phone");
        	sdnames = params.getStringArray("sdnames");
        	sdsns  = params.getStringArray("sdsns");
        }
	}
	
    private void getViews() { 
		edt_user=(EditText)findViewById(R.id.editText_add_user_device_nameEdit);
		edt_pwd=(EditText)findViewById(R.id.editText_add_user_device_password);
		edt_user.addTextChangedListener(new SnTextWatcher(clearPasswdEdtHandler));
        edt_user.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(), edt_user.getText().toString()) });
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 is the one onClickZXing uses to start CaptureActivity.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
            	String num=intent.getStringExtra("RESULT");
            	String new_num = "";
            	// Keeps only the digits of the scanned text, one character at a time; "1234-5678
            	// 9012" becomes "123456789012".
            	Pattern pattern = Pattern.compile("[0-9]*");
        		for (int i = 0; i < num.length(); i++) {
        			if (pattern.matcher(num.charAt(i) + "").matches())
        				new_num += num.charAt(i);
        		}
        		// Only a 12-digit result fills the serial field; the caret moves to its end and
        		// the password is cleared. Any other length shows the scan hint and leaves both
        		// fields unchanged.
        		if (new_num.length() == 12) {
        			edt_user.setText(new_num);
        			edt_user.setSelection(edt_user.getText().toString().length());
            		edt_pwd.setText("");
        		} else {
        			AlertToast.showAlert(context, getString(R.string.scan_our_bar_code));
            	}
            }
        }
    }
	
	public void  onClickOk(View v) {
		// Spaces are removed before the empty check and the duplicate comparison; the same
		// stripping is applied again when the task is started.
		String input_name = edt_user.getText().toString().replace(" ","");
		if (input_name.length() == 0) {
			AlertToast.showAlert(this, getString(R.string.input_sn));
			return;
		}
		if (edt_pwd.getText().toString().length() == 0) {
			AlertToast.showAlert(this, getString(R.string.login_input_pwd));
			return;
		}  
    	// sdnames is compared only when sdsns is non-null; a match in either array stops the add
    	// with a toast.
    	if (sdsns != null) {
    		for (int i = 0; i < sdsns.length;i++) {
    			if (sdsns[i].equals(input_name)) {
    				AlertToast.showAlert(this, "添加失败: 该设备已被添加");
    				return ;
    			}
    		}
    		if (sdnames != null) {
    			for (int i = 0; i < sdnames.length;i++) {
    				if (sdnames[i].equals(input_name)) {
    					AlertToast.showAlert(this, "添加失败: 该设备已被添加");
    					return ;
    				}
    			}
    		}
    	}
		// Each tap creates a new task; the field keeps the latest one so the error dialogs can
		// cancel it.
		loginTask = new LoginTask();
		loginTask.execute(new String[] { edt_user.getText().toString().replace(" ", "") });
	}
	
	@Override
	public void   onClickBk(View v) {
		finish();
	}
	
	public void onClickZXing(View v){
		Intent intent=new Intent();
		intent.setClass(this, CaptureActivity.class);
		startActivityForResult(intent,0);
	}
	
	public void  onClickHelp(View v) {
		Intent intent = new Intent();
		intent.setClass(this, AddDeviceHelpActivity.class);
		startActivity(intent);
	}
	
	class LoginTask extends MyAsyncTask {
		private int err = 0;
		public LoginTask() {
			super(context, getResources().getString(R.string.info_logining));
		}

		@Override
		protected Boolean doInBackground(String... strs) {
			// Holds the task's own monitor for the whole login sequence.
			synchronized (this) {
			myStop = false;
			// Clearing gcfg removes any "devtype" left from an earlier attempt; otherwise the wait
			// loop below would end at once.
			gcfg.clear();
			authHandler.restruct();
			authKHandler.restruct();
			// Cancellation is checked between steps, so cancel(true) from a dialog stops the
			// sequence early.
			if (isCancelled()) return false;
			if (strs.length != 1)   //必须输入用户名
				return false;
			String user = strs[0];

			if (isCancelled()) return false;
			dispatchServer = DispatchServer.getInstance();
			dispatchServer.setServerName(dispatchServerDns);
			dispatchServer.setPref(ihomePref);

			if (isCancelled()) return false;
			// The typed serial is used as the user name together with the client version;
			// connect's errNo becomes err, which doError turns into a message.
			if (!dispatchServer.connect(user, majorVer, minorVer)) {
				err = dispatchServer.errNo;
				return false;
			}

			if (isCancelled()) return false;
			rsThread.setDispatchServer(dispatchServer);
			if (!rsThread.startThread()){
				// Error 100 is reported when rsThread cannot be started.
				err = 100;
				return false;
			}

			// The UserAuth reply is delivered to authHandler; from here the login continues on the
			// handlers while this thread only waits.
			Packet pkt = Packet.clone("UserAuth", getHandle(), authHandler);
			if (pkt == null)
				return false;

			String localIp = dispatchServer.localIp;
			sData = new Bundle();
			sData.putString("localip", localIp);
			// A nonzero makeSendBuffer result is stored as err and ends the task.
			if ((err = pkt.makeSendBuffer(sData)) != 0)
				return false;
			rsThread.add(pkt);

			gcfg.put("dispatchServer", dispatchServer);
			long startTime = System.currentTimeMillis();
			long nowTime = System.currentTimeMillis();
			// Polls once a second. In this activity only authKHandler's success path puts
			// "devtype". The loop also ends when the task is cancelled, returning true, or after
			// about 21 checks past 20000 ms, with err 24.
			while (gcfg.get("devtype") == null && !isCancelled()) {
				if((nowTime - startTime) > LOGIN_TIMEOUT * 1000) {
					err=24;
					cancelProgress();
					return false;
				}
				try {
					// An interrupt is swallowed and the loop keeps polling.
					Thread.sleep(1000);
				} catch (InterruptedException e) { }
				nowTime = System.currentTimeMillis();
				Log.d("LoginTimeoutCheck ....................................");
			}
			return true;
			}
		}

		@Override
		protected void doError() {
			// rsThread is stopped first. Error 12 then shows the update dialog, with its web-page
			// button, and every other code shows a plain error dialog.
			rsThread.stopThread();
			if (err == 12) 
				showUpdate(getErrStr(err, getString(R.string.loginfail)), err);
			else 
				showLoginError(getErrStr(err, getString(R.string.loginfail)));
		}
	}
	
	private void UserBindDevice() {
		// The HTTP reply is delivered to UserBindDeviceHandler.
		HttpPacket pkt = HttpPacket.clone(this, "UserBindDevice", UserBindDeviceHandler);
		if (pkt == null)
			return ;
			
		try {
			// The password's UTF-8 bytes are MD5-hashed and hex-encoded with byte2hex before being
			// sent.
			byte[] pwd_char = MyCrypt.encodeByMd5(edt_pwd.getText().toString().getBytes("UTF-8"), 
					edt_pwd.getText().toString().getBytes("UTF-8").length);
			String user_pwd = MyCrypt.byte2hex(pwd_char);

			sData = new Bundle();
			// The serial comes from dispatchServer.serialNumber, formatted by proto.formatSn, not
			// from the text field.
			sData.putString("sn", proto.formatSn(dispatchServer.serialNumber));
			sData.putString("password", user_pwd);
			sData.putBoolean("bind", true);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private Handler UserBindDeviceHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// Error 2 shows the expired-key toast; other nonzero codes show nothing and the screen
			// stays open.
			if (super.getError(msg) != 0) {
	 				switch(super.getError(msg)) {
	 				case 2:
	 					AlertToast.showAlert(context, getString(R.string.Key_has_expired));
	 					break;
	 				default:
	 	 				break;
	 				}
			} else {
				AlertToast.showAlert(context, context.getResources().getString(R.string.adddevice_add_sucess));
				
				// The password is kept in gcfg with spaces removed.
				gcfg.put("pwd", edt_pwd.getText().toString().replaceAll(" ", ""));
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putLong("share_sn", dispatchServer.serialNumber);
				bundle.putInt("share_type", devsubtype);
				bundle.putBoolean("noCameraProbe", true);
				bundle.putBoolean("newAddDevice", true);
				bundle.putString("phone", phone);
				intent.setClass(UserAddDeviceActivity.this, MyTabHost.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing removes this screen, so Back from MyTabHost does not return here.
				finish();
			}
		}
	};
	
	/**
	 * Bind step, reached from authKHandler and from both buttons of the update prompt.
	 */
	public void loginFristPage() {
  		UserBindDevice();
	}
	
	private void showLoginError(String errStr) {
		// Cancelling the task ends its wait loop, and rsThread is stopped; the dialog only
		// dismisses, leaving the user on this screen to retry.
		if (loginTask != null) 
			loginTask.cancel(true);

		rsThread.stopThread();
		new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(errStr)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {  
		            	dialog.dismiss();
		            }
		        }).show();
	}
	
	private String newVer;
	private MyHandler authHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (super.getError(msg) != 0) {
				showLoginError(getErrStr(errNo, getString(R.string.loginfail)));
			} else { 
				Packet pkt = Packet.clone("UserAuthK", getHandle(), authKHandler);
				if (pkt == null) 
					showLoginError(getErrStr(errNo, getString(R.string.loginfail)));
				else {
					// rData holds the UserAuth reply. Copying it into sData makes UserAuthK carry
					// those fields plus the password, device serial, bind uuid and the isMd5 flag.
					gcfg.put("global_ip", rData.getInt("global_ip"));
					
					String bind_uuid = sqlite.get_uuid(context);
					sData = new Bundle(rData);
					sData.putString("pwd", edt_pwd.getText().toString());
					sData.putLong("devicesn", dispatchServer.serialNumber);
					sData.putString("bind_uuid", bind_uuid);
					sData.putBoolean("isMd5", true);
					if (pkt.makeSendBuffer(sData) != 0) 
						showLoginError(getErrStr(pkt.getErrNo(), getString(R.string.loginfail)));
					else 
						rsThread.add(pkt);
				}
			}
		}
	};
	
	private MyHandler authKHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// Errors 76 and 77 get dedicated dialogs; every other code gets the generic login
			// error.
			if (super.getError(msg) != 0) {
				if (errNo == 76) { //未绑定手机
		 			showUnbind(getErrStr(errNo, getString(R.string.loginfail)));
				} else if (errNo == 77) { 
					showBindFull(getErrStr(errNo, getString(R.string.loginfail)));
				} else {
					showLoginError(getErrStr(errNo, getString(R.string.loginfail)));
				}
			} else { 
				int devtype = rData.getInt("devtype");
				devsubtype = rData.getInt("devsubtype");
				
				int dfflags = rData.getInt("dfflags");
				
				// Bit 4 sets vip regardless of bit 2; bit 2 alone sets vip false unless loginvip
				// aborts; neither bit sets vip. For example, dfflags 6 gives vip true and dfflags
				// 2 gives vip false.
				if ((dfflags & 4) != 0) 
					gcfg.put("vip", true);
				else if ((dfflags & 2) != 0) { 
					if (loginvip) { 
						showLoginError(getString(R.string.err_not_vip));
						return;
					} else { 
						gcfg.put("vip", false);
					}
				} else {
					gcfg.put("vip", true);
				}
				
				if ((dfflags & 8) != 0) {
		 				gcfg.put("belter", true);
				} else { 
					gcfg.put("belter", false);
				}
				
				verValues =(HashMap<Integer, String>)rData.getSerializable("vervalues");
				// Putting devtype into gcfg is what lets LoginTask's wait loop finish.
				gcfg.put("devtype", devtype);
				gcfg.put("devsubtype", devsubtype);
				gcfg.put("vervalues", verValues);
				
				gcfg.put("cfgurl", "http://" + getString(R.string.server_dns));
				gcfg.put("phone_apply_tip", true);

				String maxVer =verValues.get(3);
				String NewVerDesp;
				// The language preference defaults to "zh"; only "en" picks description key 6, and
				// everything else picks key 7.
				String language = ihomePref.getString("language", "zh");
				if (language.equals("en")) {
					NewVerDesp = verValues.get(6);
				} else {
					NewVerDesp = verValues.get(7);
				}
				// Without key 3 there is no version to compare, so the login fails here.
				if (maxVer == null) {
					showLoginError(getString(R.string.loginfail));
					return;
				}
				newVer = maxVer;
				// Versions are compared as doubles, for example a localVersion of 2.0 against
				// "2.1" gives 2.0 < 2.1, so the update path is taken.
				double maxver=Double.parseDouble(maxVer);
				// Only devtype 5 with a subtype that ClientType supports continues; anything else
				// gets the newversion message.
				if (devtype == 5 && ClientType.getInstance().isSupport(devsubtype)) {
					if (localVersion < maxver) { 
						// The prompt is skipped only when the stored no_remind equals this exact
						// newest version, so a later version prompts again.
						if (ihomePref.getString("no_remind", "").length() != 0 && ihomePref.getString("no_remind", "").equals(newVer)) {
							loginFristPage();
						} else {
							// This is equivalent to binder != null && !binder.isCancelled(); with
							// such a binder, the code binds directly without a new prompt.
							if (binder != null && (binder == null || !binder.isCancelled())) {
								loginFristPage();
								return;
							}
							// The service is bound and started; conn hands it newVer once
							// connected, and the prompt's update button calls binder.start().
							Intent intent = new Intent(context, UpdateService.class);
							bindService(intent, conn, Service.BIND_AUTO_CREATE);
							startService(intent);
							showUpdate(getString(R.string.lowerversion).replace("%s", verValues.get(3)) 
									+ "\n" + getString(R.string.lowerversion_desp) + "\n" + NewVerDesp, 0);
						}
					} else {
						loginFristPage();
					}
				} else { 
					showLoginError(getString(R.string.newversion).replace("%s", verValues.get(3)));
				}
			}
		}
	};
	
	/**
	 * Assigned only in onServiceConnected.
	 */
	private UpdateService.DownloadBinder binder;
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {}
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (UpdateService.DownloadBinder) service;
			binder.setVersion(newVer);
		}
	};
	/**
	 * With a nonzero errNo the checkbox is hidden and the only button opens a web page without
	 * binding. With errNo 0 both buttons save no_remind when the box is checked and then bind, and
	 * update_now also starts the download.
	 */
	private void showUpdate(String text, int errNo) {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View updateDialogView = factory.inflate(R.layout.update_dialog, null);
		final CheckBox box = (CheckBox) updateDialogView.findViewById(R.id.update_dialog_checkBox); 
		TextView title = (TextView) updateDialogView.findViewById(R.id.update_dialog_title);
		title.setTextSize(18f);
		title.setText(text);
		
		if (errNo != 0) { 
			box.setVisibility(box.GONE);
			new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.update))
				.setCancelable(false)
				.setView(updateDialogView)
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						Uri uri = Uri.parse("http://www.vendor-portal.example/page/main_center.html?pageid=2");
						Intent intent = new  Intent(Intent.ACTION_VIEW,uri);
						startActivity(intent);
						dialog.dismiss();
					}
				}).show();
		} else { 
			box.setVisibility(box.VISIBLE);
			new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				 	.setTitle(getString(R.string.update))
				 	.setCancelable(false)
				 	.setView(updateDialogView)
				 	.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (box.isChecked())
							ihomePref.edit().putString("no_remind", newVer).commit();
						// Starts the download through the binder set by onServiceConnected.
						binder.start();
						dialog.dismiss();
						AlertToast.showAlert(context, getString(R.string.downloading_update));
						loginFristPage();
					}
				 	})
				 	.setNegativeButton(getString(R.string.remind_later), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						if (box.isChecked())
							ihomePref.edit().putString("no_remind", newVer).commit();
						dialog.dismiss();
						loginFristPage();
					}
				 	}).show();
		}
	}
	
	/**
	 * Same cleanup as showLoginError; Apply leaves this screen for ApplyBindPhoneActivity with the
	 * formatted serial, and Cancel only dismisses.
	 */
	private void showUnbind(String errStr){
		if (loginTask != null) 
			loginTask.cancel(true);
	 	
		rsThread.stopThread();
		new AlertDialog.Builder(this)
		.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		.setTitle(R.string.unbind_phone)
		.setMessage(R.string.bind_tip)
		.setCancelable(false)
		.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {  
            	myStop = false;
            	// Key 8 of verValues is set to "3" and republished in gcfg before
            	// ApplyBindPhoneActivity starts.
            	verValues.put(8, "3");
            	gcfg.put("vervalues", verValues);
            	finish();
    			Intent intent = new Intent();
    			intent.setClass(UserAddDeviceActivity.this, ApplyBindPhoneActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("userText", proto.formatSn(dispatchServer.serialNumber));
    			bundle.putBoolean("isLogin", false);
    			intent.putExtras(bundle);
    			startActivity(intent);
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
        	@Override
            public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
            }
        }).show();
	}
	
	/**
	 * Same cleanup and text as showUnbind, but the only button is Cancel, so the user stays on
	 * this screen.
	 */
	private void showBindFull(String errStr){
		if (loginTask != null) 
			loginTask.cancel(true);
		rsThread.stopThread();
		new AlertDialog.Builder(this)
		.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		.setTitle(R.string.unbind_phone)
		.setMessage(R.string.bind_tip)
		.setCancelable(false)
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
        	@Override
            public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
            }
        }).show();
	}
}
