/*
 * Lists the devices bound to the phone user and logs in to the one the user taps. While the screen
 * is visible, a timer sends two HTTP requests every 10 seconds. Their handlers rebuild DeviceList,
 * sdsns and sdnames and reset the list adapter. Tapping a row runs LoginTask, which connects the
 * dispatch server, binds ConnectService and queues a UserAuth packet. authHandler answers it with
 * UserAuthK, and authKHandler stores the device flags and versions in gcfg. It then either offers
 * an update through UpdateService or calls loginFristPage, which opens MyTabHost. The task,
 * handlers and dialogs share gcfg, sData/rData, cur_dev and rsThread.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceManageActivity extends MyActivity {

	private ImageView img_nodevice;
	private ListView List;
	private TextView head_title;
	/**
	 * DeviceListScr holds the raw list from the last GetUserDevice reply. DeviceList is the
	 * reordered copy that the adapter and click handlers index by position. DeviceInfoList carries
	 * names, module ids and flags keyed by formatted serial.
	 */
	private ArrayList<DsProtocol.PublicDevice> DeviceListScr = new ArrayList<DsProtocol.PublicDevice>();
	private ArrayList<DsProtocol.PublicDevice> DeviceList = new ArrayList<DsProtocol.PublicDevice>();
	private ArrayList<DsProtocol.UserDevice> DeviceInfoList = new ArrayList<DsProtocol.UserDevice>();
	/**
	 * Set only in ConnectConn.onServiceConnected, so non-null means ConnectService is bound.
	 * LoginTask and onDestroy unbind it and clear this field.
	 */
	private ConnectService.ConnectBinder ConnectBinder;
	private EditText edt_oldpasswd, edt_newpasswd, edt_confirmpasswd;
	private EditText edt_device_pwd;
	private String phone;
	/**
	 * Filled from the UserAuthK reply. Index 3 is the newest version string; 6 and 7 are the
	 * English and other-language update descriptions. showUnbind writes index 8 before
	 * republishing the map to gcfg.
	 */
	HashMap<Integer, String> verValues = new HashMap<Integer, String>();
	private Intent intent;
	/**
	 * Device picked by a row tap or edit. authHandler, ConnectConn, loginFristPage and
	 * showLoginError all read it, so it must be set before LoginTask runs.
	 */
	private DsProtocol.PublicDevice cur_dev;
	/**
	 * Arrives asynchronously through conn after bindService. It stays null until UpdateService
	 * connects.
	 */
	private UpdateService.DownloadBinder binder;
	private Bundle params;
	// 登录超时（秒）
	public static final int LOGIN_TIMEOUT = 20;
	
	/**
	 * Most recent login task. The error dialogs cancel it so its wait loop stops.
	 */
	private LoginTask loginTask;

	/**
	 * When true, a device whose flags do not grant vip makes authKHandler fail the login.
	 */
	private boolean loginvip = false;
	
	/**
	 * Relative folder that SetCameraImg joins with the file name stored in sqlite for a camera's
	 * last screenshot.
	 */
	public static final String PATH_IMG_LAST_CAMERA = "ihome/camera_last_img/";
			
	String page_type = "collection";
	/**
	 * Taken from the launch extras. When true, going back also closes the registration screen, and
	 * a password change does not rewrite the remembered user in sqlite.
	 */
	private boolean isRegisterIndlogin;
	/**
	 * Makes the empty-list toast and placeholder appear only once. It is reset whenever a
	 * non-empty list arrives.
	 */
	private boolean isFirstQueryNoDevice = true;

	int tid, pid, cid;

	/**
	 * Runs when the UserChangePwd HTTP reply arrives. It reads edt_newpasswd, which still points
	 * at the dialog that sent the request.
	 */
	private Handler UserChangePwdHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Any error goes to showHttpError, which finishes this activity.
			if (getError(msg) != 0) {
				showHttpError(getError(msg));
				return;
			} else {
				String newpwd = edt_newpasswd.getText().toString();
				DsProtocol.User current_user = sqlite.get_curuser(DeviceManageActivity.this);
				if (current_user != null) {
					if ((current_user.remembpwd) && (!isRegisterIndlogin)) {
						current_user.password = newpwd;
						// The stored password is encrypted with a key made by appending "0" to the
						// phone and parsing it as a long. For example, phone "12345" gives key
						// 123450, so the phone must be all digits.
						current_user.password = MyCrypt.encrypt_passwd(
								Long.parseLong(phone + "0"), newpwd);
						sqlite.update_user(DeviceManageActivity.this,
								current_user);
					}
				}
				// gcfg "phone_user_pwd" keeps the plain password. The change dialog compares the
				// typed old password against it.
				gcfg.put("phone_user_pwd", newpwd);
				AlertToast.showAlert(context, getString(R.string.info_chgok));

			}
		}
	};
	
	/**
	 * Refresh timer. A cancelled Timer cannot be reused, so onResume builds a new one each time.
	 */
	Timer mTimer;
	/**
	 * scrollTop and scrollPos are saved by the scroll listener and restored after each adapter
	 * reset, so the 10-second refresh keeps the user's place.
	 */
	private int scrollTop;
	private int scrollPos;
	private TextView text_nodevice;
	
	@Override
	public void onStart() {
		super.onStart();
		rsThread.clear();
		LogoDownload.setStop(true);
		myStop = false;
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Cancels any timer left from an earlier resume so only one refresh loop runs.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		// The first run starts at once (delay 0), then every 10,000 ms. The requests are issued
		// from the timer thread.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				GetDeviceList(); 
				postDeviceInfo();
			}
		}, 0L, 10*1000L);
				
	};
	
	@Override
	public void onStop() {
		super.onStop();
		mTimer.cancel();
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ConnectBinder != null) {
			unbindService(ConnectConn);
			ConnectBinder = null;
		}
		if (binder != null) {
			unbindService(conn);
			binder = null;
		}
	}

	/**
	 * Handles the UserAuth reply. On success it sends UserAuthK with a copy of the reply plus the
	 * device's master password, local uuid and serial, so the server can check the device
	 * password.
	 */
	private MyHandler authHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				showLoginError(getErrStr(errNo, getString(R.string.loginfail)));
			} else {
				Packet pkt = Packet.clone("UserAuthK", getHandle(),
						authKHandler);

				if (pkt == null) {
					showLoginError(getString(R.string.loginfail));
				} else {
					// The reply's global_ip is kept in gcfg before the next step.
					gcfg.put("global_ip", rData.getInt("global_ip"));

					String bind_uuid = sqlite.get_uuid(context);

					// 发送設備密碼
					sData = new Bundle(rData);
					sData.putString("pwd", cur_dev.master_pwd);
					sData.putString("bind_uuid", bind_uuid);
					sData.putLong("devicesn", dispatchServer.serialNumber);
					// isMd5 false sends master_pwd in the form stored on the device record.
					sData.putBoolean("isMd5", false);

					if (pkt.makeSendBuffer(sData) != 0) {
						showLoginError(getErrStr(pkt.getErrNo(),
								getString(R.string.loginfail)));
					} else {
						// Queued packets are sent by rsThread. The reply comes back through
						// authKHandler.
						rsThread.add(pkt);
					}
				}
			}
		}
	};

	private int devsubtype;
	private String newVer;
	/**
	 * Handles the UserAuthK reply, the last login step. Error 76 opens the unbind dialog and 77
	 * the bind-full dialog; any other error shows a toast.
	 */
	private MyHandler authKHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				if (errNo == 76) {
					showUnbind(getErrStr(errNo, getString(R.string.loginfail)));
					return;
				} else if (errNo == 77) {
					showBindFull(getErrStr(errNo, getString(R.string.loginfail)));
					return;
				}
				showLoginError(getErrStr(errNo, getString(R.string.loginfail)));
			} else {

				int devtype = rData.getInt("devtype");
				devsubtype = rData.getInt("devsubtype");
				int dfflags = rData.getInt("dfflags");

				// vip is granted when bit 4 is set or bit 2 is clear. dfflags 0 or 6 gives vip.
				// dfflags 2 fails both tests, so it is not vip and is rejected when loginvip is
				// set.
				if (((dfflags & 4) != 0) || ((dfflags & 2) == 0)) {
					gcfg.put("vip", true);
				} else {
					if (loginvip) {
						showLoginError(getString(R.string.err_not_vip));
						return;
					}
					gcfg.put("vip", false);
				}
				
				if ((dfflags & 8) != 0) {
					gcfg.put("belter", true);
				} else  {
					gcfg.put("belter", false);
				}

				// 版本信息
				verValues = (HashMap<Integer, String>) rData
						.getSerializable("vervalues");

				// Storing devtype here ends LoginTask's wait loop, which polls gcfg for this key.
				gcfg.put("devtype", devtype);
				gcfg.put("devsubtype", devsubtype);
				gcfg.put("vervalues", verValues);
				gcfg.put("cfgurl", "http://" + getString(R.string.server_dns));
				gcfg.put("phone_apply_tip", true);

				// The newest version sits at index 3. The description is picked by the "language"
				// preference: 6 for "en", otherwise 7.
				String maxVer = verValues.get(3);
				String NewVerDesp;
				
				/* 中英切换  */
				String language = ihomePref.getString("language", "zh");
				if(language.equals("en"))
				{
					NewVerDesp = verValues.get(6);
				}else{
					NewVerDesp = verValues.get(7);
				}

				// Without a version string the login cannot be checked, so it fails.
				if (maxVer == null) {
					showLoginError(getString(R.string.loginfail));
				} else {
					newVer = maxVer;

					// Versions are compared as doubles. "2.1" against a localVersion of 2.0 takes
					// the update path; a non-numeric string throws NumberFormatException.
					double maxver = Double.parseDouble(maxVer);
					// Only devtype 5 with a subtype that ClientType supports may continue. Any
					// other device gets the newversion message and no login.
					if (devtype == 5
							&& ClientType.getInstance().isSupport(devsubtype)) {
						// An older local version normally prompts, unless the user already chose
						// not to be reminded of this exact version.
						if (localVersion < maxver) {
							// 检查 Preferences 中是否有不再提示的记录
							if (ihomePref.getString("no_remind", "").length() != 0
									&& ihomePref.getString("no_remind", "")
											.equals(newVer)) {
								// 不提示，当作不用更新
								loginFristPage();
							} else {
								// && binds before ||, so this reads: no binder, or a binder whose
								// download was cancelled. A live download goes straight to login.
								if (binder == null || binder != null
										&& binder.isCancelled()) {
									// 启动service
									Intent intent = new Intent(context,
											UpdateService.class);
									// binder is only set later, in conn.onServiceConnected. The
									// dialog's update button relies on it being connected by then.
									bindService(intent, conn, BIND_AUTO_CREATE);
									startService(intent);
									// errNo 0 selects the optional dialog, with the no-remind
									// checkbox and the "remind later" button.
									showUpdate(getString(R.string.lowerversion)
											.replace(
													"%s",
													verValues
															.get(3))
											+ "\n"
											+ getString(R.string.lowerversion_desp) + "\n" + NewVerDesp,
											0);
								} else {
									loginFristPage();
								}
							}
						} else {
							loginFristPage();
						}
					} else {
						// Reached for an unsupported device type or subtype. The login stops with
						// the newest version number in the message.
						showLoginError(getString(R.string.newversion).replace(
								"%s", verValues.get(3)));
					}
				}
			}
		}
	};

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (UpdateService.DownloadBinder) service;
			// The service receives the version chosen in authKHandler, which is stored in newVer
			// before bindService is called.
			binder.setVersion(newVer);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private ServiceConnection ConnectConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// LoginTask sets dispatchServer and cur_dev before binding, so this callback can pass
			// the device serial and master password and start the connection.
			ConnectBinder = (ConnectService.ConnectBinder) service;
			ConnectBinder.setVersion(majorVer, minorVer);
			ConnectBinder.setDispatchServer(dispatchServer);
			ConnectBinder.setUser(dispatchServer.serialNumber, cur_dev.master_pwd);
			ConnectBinder.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Background part of the login. It runs on each row tap and fails through doError.
	 */
	class LoginTask extends MyAsyncTask {
		private int err = 0;

		public LoginTask() {
			super(context, getResources().getString(R.string.info_logining));
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			synchronized (this) {
				// A binding left from an earlier device is dropped and its service stopped, so a
				// fresh ConnectService starts for this device.
				if (ConnectBinder != null) {
					unbindService(ConnectConn);
					stopService(intent);
					ConnectBinder = null;
				}
				
				myStop = false;
				authHandler.restruct();
				authKHandler.restruct();
				
				// Cancellation is checked between the slow steps, so the error dialogs'
				// cancel(true) stops the task early.
				if (isCancelled()) {
					return false;
				}

				// Expects exactly one argument: the formatted serial of the tapped device.
				if (strings.length != 1) {
					return false;
				}

				String user = strings[0];

				if (isCancelled()) {
					return false;
				}

				dispatchServer = DispatchServer.getInstance();
				dispatchServer.setServerName(dispatchServerDns );
				dispatchServer.setPref(ihomePref);
				
				if (isCancelled()) {
					return false;
				}

				// A failed connect copies the server's error number into err for doError.
				if (!dispatchServer.connect(user, majorVer, minorVer)) {
					this.err = dispatchServer.errNo;
					return false;
				}

				if (isCancelled()) {
					return false;
				}

				// 起动 ConnectService
				bindService(intent, ConnectConn, Context.BIND_AUTO_CREATE);
				// bindService and startService use the ConnectService intent built in onCreate.
				startService(intent);

				// UserAuth is answered through authHandler. The rest of the login happens in the
				// handlers, not in this thread.
				Packet pkt = Packet.clone("UserAuth", getHandle(),
						authHandler);
				if (pkt == null) {
					return false;
				}

				sData = new Bundle();
				// The request carries only the local IP reported by the dispatch server.
				sData.putString("localip", dispatchServer.localIp);

				this.err = pkt.makeSendBuffer(sData);
				if (this.err != 0) {
					return false;
				}
				rsThread.add(pkt);
				// The dispatch server is shared through gcfg for the screens opened after login.
				gcfg.put("dispatchServer", dispatchServer);
				
				// 等待登录结果，超时则失败
				long startTime = System.currentTimeMillis();
				// Polls once per second until authKHandler stores devtype or the task is
				// cancelled. Once more than LOGIN_TIMEOUT*1000 = 20000 ms have passed, it sets err
				// 24 and fails, which takes about 21 polls.
				long nowTime = System.currentTimeMillis();
				while (gcfg.get("devtype") == null && !isCancelled()) {
					if (nowTime - startTime > LOGIN_TIMEOUT * 1000) {
						this.err = 24;
						cancelProgress();
						return false;
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					nowTime = System.currentTimeMillis();
					
					Log.d("LoginTimeoutCheck ....................................");
				}

				// Also reached when cancellation ends the loop.
				return true;
			}

		}

		@Override
		protected void doError() {
			// Stops the send thread so no packets from the failed login are sent later.
			rsThread.stopThread();
			// Error 12 opens the forced update dialog (non-zero errNo), which links to a download
			// page; other errors show a toast.
			if (err == 12) {
				showUpdate(getErrStr(err, getString(R.string.loginfail)), err);
			} else {
				showLoginError(getErrStr(err, getString(R.string.loginfail)));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_manage);
		getViews();
		// Extras are optional. Without them phone stays null, and the later requests send a null
		// phone.
		params = getIntent().getExtras();
		if (params != null) {
			phone = params.getString("phone");
			isRegisterIndlogin = params.getBoolean("isRegisterIndlogin", false);
			gcfg.put("phone_number", phone);

		}

		// A single intent is kept so LoginTask can bind, start and stop the same ConnectService.
		intent = new Intent(getApplicationContext(), ConnectService.class);
		// Clears and stops the scan thread before this screen begins its own network work.
		ScanThread.clear();
		ScanThread.stopThread();
		
	}

	@Override
	public void onClickBk(View v) {
		// When this screen was opened from registration, the registration screen is closed too, so
		// going back does not land on it.
		this.finish();
		if(isRegisterIndlogin && UserRegisterPhoneActivity.instance != null){
			UserRegisterPhoneActivity.instance.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			if(isRegisterIndlogin && UserRegisterPhoneActivity.instance != null){
				UserRegisterPhoneActivity.instance.finish();
			}
		}
		// The key event still goes to the superclass after finishing.
		return super.onKeyDown(keyCode, event);
	}

	public void onClickSet(View v) {

		// The settings menu has one entry, at index 0: change the user's login password.
		String[] strItems = { getString(R.string.change_user_login_pwd)};
		new AlertDialog.Builder(this).setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(strItems, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							showModifyUserPwdDialog();
						}
						dialog.dismiss();
					}
				}).show();
	}

	public void OnClickAdd(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Serial and name arrays come from the last refresh and are null until the first replies
		// arrive.
		bundle.putStringArray("sdnames", sdnames);
		bundle.putStringArray("sdsns", sdsns);
		intent.setClass(this, UserAddDeviceActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Each call rebuilds the three fields from a new layout. UserChangePwdHandler later reads
	 * edt_newpasswd from the latest dialog.
	 */
	public void showModifyUserPwdDialog() {

		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = factory.inflate(R.layout.changepwd, null);

		edt_oldpasswd = (EditText) layout.findViewById(R.id.text_old_passwd);
		edt_newpasswd = (EditText) layout.findViewById(R.id.text_new_passwd);
		edt_confirmpasswd = (EditText) layout
				.findViewById(R.id.text_confirm_new_passwd);

		edt_oldpasswd.setSingleLine();
		edt_newpasswd.setSingleLine();
		edt_confirmpasswd.setSingleLine();

		// Each filter gets the field's text at creation time, which is empty for a freshly
		// inflated layout.
		edt_oldpasswd.setFilters(new InputFilter[]{new PwdEditTextEnterFilter(this.getBaseContext(), edt_oldpasswd.getText().toString())});
		edt_newpasswd.setFilters(new InputFilter[]{new PwdEditTextEnterFilter(this.getBaseContext(), edt_newpasswd.getText().toString())});
		edt_confirmpasswd.setFilters(new InputFilter[]{new PwdEditTextEnterFilter(this.getBaseContext(), edt_confirmpasswd.getText().toString())});
		
		edt_confirmpasswd.clearFocus();
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setTitle(getString(R.string.user_modify_pwd));
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Checks run in order: all fields filled, old password matches gcfg, new
						// and confirm fields match. Only when all pass is changePassword called.
						if ((edt_oldpasswd.getText().toString().length() == 0)
								|| (edt_newpasswd.getText().toString().length() == 0)
								|| (edt_confirmpasswd.getText().toString()
										.length() == 0)) {
							AlertToast.showAlert(DeviceManageActivity.this,
									getString(R.string.incomplete_data));
						}
						// 如果原密码错误
						else if (!gcfg.getString("phone_user_pwd").equals(
								edt_oldpasswd.getText().toString())) {
							AlertToast.showAlert(DeviceManageActivity.this,
									getString(R.string.info_oldpwderr));
						}
						// 如果两次密码输入不一致
						else if (!edt_newpasswd.getText().toString()
								.equals(edt_confirmpasswd.getText().toString())) {
							AlertToast.showAlert(DeviceManageActivity.this,
									getString(R.string.info_confirmerr));
						} else {
							changePassword(edt_newpasswd.getText().toString());
							dialog.dismiss();
						}
					}

				}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
		dbuilder.show();

	}
		/**
		 * Sends the MD5 of the UTF-8 password, with the phone number as both phone and name.
		 * Encoding or digest failures are only printed, so no request is sent.
		 */
		private void changePassword(String password) {	
		HttpPacket pkt;
		pkt = (HttpPacket) HttpPacket.clone(this, "UserChangePwd", UserChangePwdHandler);
		if (pkt != null) {
			try {
				byte[] pwd_md5 = MyCrypt.encodeByMd5(password.getBytes("UTF-8"),
						password.getBytes("UTF-8").length);
				sData = new Bundle();
				sData.putString("phone", phone);
				sData.putString("name", phone);
				sData.putByteArray("password", pwd_md5);
				
				pkt.makeSendBuffer(sData);
				pkt.SendRequest("GET");

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			}
		}
			
		}
	private void getViews() {

		img_nodevice =  (ImageView) findViewById(R.id.img_device_manage_nodevice);
		text_nodevice = (TextView) findViewById(R.id.text_device_manage_nodevice);
		List = (ListView) findViewById(R.id.listview_device_manage_list);
		List.setDivider(null);
		// Records the first visible row and its pixel offset so that list resets can restore them.
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is taken only once scrolling stops. The top offset is read on every
				// state change and is 0 when the list has no children.
				if(scrollState == SCROLL_STATE_IDLE){
					scrollPos = List.getFirstVisiblePosition();
				}
				if (DeviceList != null) {
					View v=List.getChildAt(0);
					scrollTop=(v==null)?0:v.getTop();
				}
			}
		
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});	

	}
	
	
	/**
	 * Cancels the login and stops the send thread. It then offers to open ApplyBindPhoneActivity
	 * for the device's formatted serial with isLogin false.
	 */
	private void showUnbind(String errStr) {
		if (loginTask != null) {
			loginTask.cancel(true);
		}

		rsThread.stopThread();
		myStop = false;
		new AlertDialog.Builder(this)
		.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		.setTitle(R.string.unbind_phone)
		.setMessage(R.string.bind_tip)
		.setCancelable(false)
		.setPositiveButton(R.string.apply,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Index 8 is set to "3" and the map is republished to gcfg before the next
					// screen opens.
					verValues.put(8, "3");
					gcfg.put("vervalues", verValues);
					Intent intent = new Intent();
					intent.setClass(DeviceManageActivity.this,
							ApplyBindPhoneActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("userText",
							proto.formatSn(dispatchServer.serialNumber));
					bundle.putBoolean("isLogin", false);
					intent.putExtras(bundle);
					startActivity(intent);
					dialog.dismiss();
				}

			}).setNegativeButton(getString(R.string.cancel),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
		return;
	}

	/**
	 * Same shutdown as showUnbind, but the dialog only has a cancel button.
	 */
	private void showBindFull(String errStr) {
		if (loginTask != null) {
			loginTask.cancel(true);
		}

		rsThread.stopThread();
		new AlertDialog.Builder(this)
				.setIcon(
						getResources().getDrawable(
								android.R.drawable.ic_dialog_alert))
				.setTitle(R.string.unbind_phone)
				.setMessage(R.string.bind_tip)
				.setCancelable(false)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
		return;
	}

	/**
	 * Rebuilds DeviceList from a GetUserDevice reply. Any error finishes the activity through
	 * showHttpError.
	 */
	private Handler GetDeviceListHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				showHttpError(getError(msg));
				return;
			} else {
				DeviceListScr = (ArrayList<DsProtocol.PublicDevice>) rData.getSerializable("DeviceList");

				if (DeviceListScr != null) {

					if (DeviceList != null) {
						DeviceList.clear();						
					}

					if (DeviceListScr.size() > 0) {
						isFirstQueryNoDevice = true;
						List.setVisibility(View.VISIBLE);
						img_nodevice.setVisibility(View.GONE);
						text_nodevice.setVisibility(View.GONE);
						
						// Devices with share_count above 0 come first, then the rest, each group
						// in server order. For example, A(0), B(2), C(1) becomes B, C, A.
						for (int i = 0; i < DeviceListScr.size(); i++) {
							if (DeviceListScr.get(i).share_count > 0) {
								DeviceList.add(DeviceListScr.get(i));
							}
						}
						for (int i = 0; i < DeviceListScr.size(); i++) {
							if (DeviceListScr.get(i).share_count <= 0) {
								DeviceList.add(DeviceListScr.get(i));
							}
						}
						// sdsns follows DeviceList's new order and holds each entry's master_sn as
						// text.
						sdsns = new String[DeviceList.size()];
						for (int i = 0; i < DeviceList.size(); i++) {
							sdsns[i] = DeviceList.get(i).master_sn + "";
						}
						
						if (gcfg.get("UserDeviceList") != null) {
							gcfg.remove("UserDeviceList");
						}
						
						// Other screens read the current list from gcfg under "UserDeviceList".
						gcfg.put("UserDeviceList", DeviceList);

						// A new adapter replaces the old one, and the saved scroll position is
						// restored right after.
						List.setAdapter(new MyListAdapter(context));
						
						List.setSelectionFromTop(scrollPos, scrollTop);
					} else {
						// An empty reply shows the placeholder and toast only the first time.
						// isFirstQueryNoDevice stops it repeating on each refresh.
						if (isFirstQueryNoDevice) {
							List.setVisibility(View.GONE);
							img_nodevice.setVisibility(View.VISIBLE);
							text_nodevice.setVisibility(View.VISIBLE);
							AlertToast.showAlert(context, getString(R.string.no_query_device));
							isFirstQueryNoDevice = false;
						}
					}
				}
			}

		}
	};

	/**
	 * Handles the PostDeviceInfo reply. It rebuilds sdnames in reply order and redraws the list so
	 * getView can apply the names.
	 */
	protected Handler postDeviceInfoHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				showHttpError(getError(msg));
				return;
			} else {
				DeviceInfoList = (ArrayList<DsProtocol.UserDevice>) rData
						.getSerializable("DeviceInfoList");
				// A null or empty reply leaves the previous DeviceInfoList, names and adapter
				// unchanged.
				if (DeviceInfoList != null && DeviceInfoList.size() > 0) {

					sdnames = new String[DeviceInfoList.size()];
					for (int i = 0; i < DeviceInfoList.size(); i++) {
						sdnames[i] = DeviceInfoList.get(i).deviceInfo_master_name;

					}
					List.setAdapter(new MyListAdapter(context));
					List.setSelectionFromTop(scrollPos, scrollTop);
				}

			}

		}
	};

	/**
	 * After an unbind request succeeds, a toast confirms it and the list is reloaded from the
	 * server.
	 */
	private Handler UserBindDeviceHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				showHttpError(getError(msg));
				return;
			}
			else{
				 AlertToast.showAlert(context, getString(R.string.device_has_been_removed));
				GetDeviceList();			
			}
		}
	};

	/**
	 * After the device password is rebound, a toast confirms it and the list is reloaded from the
	 * server.
	 */
	private Handler UserNewbindDeviceHandler = new MyHandler(){

		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				showHttpError(getError(msg));
				return;
			}
			else{
				 AlertToast.showAlert(context, getString(R.string.device_management_pwd_change_successful));
				 GetDeviceList();
			}
			
			
		}
	};
	private String[] sdnames;
	private String[] sdsns;

	private void GetDeviceList() {
		// The device list request has no parameters; the handler does all the work.
		HttpPacket pkt = (HttpPacket) HttpPacket.clone(this,
				"GetUserDevice", GetDeviceListHandler);
		if (pkt != null) {
			Bundle data = new Bundle();
			pkt.makeSendBuffer(data);
			pkt.SendRequest("GET");
		}
	}

	protected void postDeviceInfo() {
		// The phone number selects whose device names the server returns.
		HttpPacket pkt = (HttpPacket) HttpPacket.clone(this,
				"PostDeviceInfo", postDeviceInfoHandler);
		if (pkt != null) {
			Bundle data = new Bundle();
			data.putString("phone", phone);
			pkt.makeSendBuffer(data);
			pkt.SendRequest("POST");
		}
	}

	// 删除用户绑定的主控
	private void UserUnbindDevice(long sn, String pwd_md5) {
		// Unbinding uses the same UserBindDevice request with bind false. The password is passed
		// in whatever form master_pwd holds.
		HttpPacket pkt = (HttpPacket) HttpPacket.clone(this,
				"UserBindDevice", UserBindDeviceHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putString("sn", proto.formatSn(sn));
			sData.putString("password", pwd_md5);
			sData.putBoolean("bind", false);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	// 修改用户绑定的主控密码
	private void UserNewbindDevice(long sn, String pwd_md5) {
		// Rebinding with bind true registers the new hex MD5 password for the device.
		HttpPacket pkt = (HttpPacket) HttpPacket.clone(this,
				"UserBindDevice", UserNewbindDeviceHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putString("sn", proto.formatSn(sn));
			sData.putString("password", pwd_md5);
			sData.putBoolean("bind", true);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	public void showHttpError(int error) {
		// Only error 2 shows a message. Every non-zero error, including one from a timer refresh,
		// finishes the activity.
		switch (error) {
		case 2:
			AlertToast.showAlert(context,
					getString(R.string.not_used_login_again));
			break;
		default:
			break;
		}
		this.finish();
	}

	public static int getCurrentUtcTime() {
		Date date = new Date();
		// Milliseconds since the epoch are divided by 1000 and cast to int. For example, 5,000 ms
		// gives 5.
		return (int) (date.getTime() / 1000);
	}

	MyHandler timeHandler = new MyHandler() {
	};

	private void SendCurrentUtcTime() {
		// The current handle is registered under "timeHandler" only once, so later calls reuse it.
		if (getHandle("timeHandler") == null) {
			pushHandle("timeHandler", getHandle());
		}

		// CmdTimeSync carries the device serial and current UTC seconds. It uses handle 0 with the
		// empty timeHandler, so no reply is processed.
		Packet pkt = Packet.clone("CmdTimeSync", 0, timeHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			sData.putInt("utc", getCurrentUtcTime());
			sData.putInt("err", 0);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
		}

	}
	
	/**
	 * Views of one list row, kept as the row's tag. bmObj is the cached camera bitmap the row
	 * holds until getView releases it.
	 */
	private final  class ViewHolder {
		View bar;
		TextView title;
		TextView desp;
		TextView state;
		ImageView img_arrow;
		ImageView title_img;
		ImageCache.BitmapRefenceObject bmObj;
	}

	/**
	 * Maps a device type to its list icon. Types 2 and 6 share one icon, 0, 9 and any unlisted
	 * type share another, and vendorid does not affect the result.
	 */
	private int getDeviceImg(int devtype, String vendorid)
	{
		int ret = 0;
		if (devtype == 2) {
			
			ret = R.drawable.public_list_ij006;
		} else if (devtype == 3) {
			
			ret = R.drawable.public_list_ij003;
		} else if (devtype == 6) {
			
			ret = R.drawable.public_list_ij006;
		} else if (devtype == 0) {
			
			ret = R.drawable.public_list_ij007;
		} else if (devtype == 9) {
			
			ret = R.drawable.public_list_ij007;
		} else if (devtype == 8) {
			
			ret = R.drawable.public_list_ij008;
		} else if (devtype == 201) {
			
			ret = R.drawable.public_list_ijcamera;
		} else {
			
			ret = R.drawable.public_list_ij007;
		} 
		
		return ret;
	}
	
	/**
	 * Reads DeviceList directly, so it must be rebuilt after the list changes. Every reset creates
	 * a new instance.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return DeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_user_device, null);
				holder.title_img = (ImageView) convertView.findViewById(R.id.liststyle_user_device_title_img);
				holder.title = (TextView) convertView.findViewById(R.id.liststyle_user_device_title);
				holder.desp = (TextView) convertView.findViewById(R.id.liststyle_user_device_desc);
				holder.state = (TextView) convertView.findViewById(R.id.liststyle_user_device_state);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_liststyle_user_device);
				holder.img_arrow = (ImageView) convertView.findViewById(R.id.liststyle_public_img_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The formatted serial of the row's device is split into 4-character groups.
			String id = proto.formatSn(Long.valueOf(DeviceList.get(position).sn)) + "";
			
			String formatSn = new String();
			
			// Number of groups is length/4, rounded up. For "1234567890", 10/4 is 2 with remainder
			// 2, so cnt is 3 and the result is "1234 5678 90".
			int cnt = id.length() / 4;
			
			if (id.length() % 4 > 0) {
				cnt++;
			}
			
			for (int i = 0; i < cnt; i++) {
				
				if (i + 1 < cnt)
					formatSn += id.substring(i * 4, i * 4 + 4) + " ";
				else 
					formatSn += id.substring(i * 4);
			}
			
			// Cleared only by the camera fallback path, which keeps holder.bmObj. Every other path
			// releases it at the end.
			boolean need_release_bmpobj = true;
			
			if (DeviceInfoList != null && DeviceInfoList.size() > 0) {
				for (int i = 0; i < DeviceInfoList.size(); i++) {
					// A match needs the same formatted serial and a non-empty name. The loop
					// breaks on it, and the matched name, module id and flag are copied into the
					// device.
					if ((DeviceInfoList.get(i).deviceInfo_sn.equals(proto.formatSn(DeviceList.get(position).sn))) && !(DeviceInfoList.get(i).deviceInfo_master_name.equals("")))
					{
						DeviceList.get(position).name = DeviceInfoList.get(i).deviceInfo_master_name;
						DeviceList.get(position).moduleid = DeviceInfoList.get(i).deviceInfo_moduleid;
						DeviceList.get(position).flag = DeviceInfoList.get(i).deviceInfo_flag;
						// Types 3 and 201 show the last screenshot found by master and slave
						// serial instead of a fixed icon.
						if (DeviceList.get(position).type == 3 || DeviceList.get(position).type == 201) {
							// 更新该摄像头对应的最新截图
							holder.title_img.setImageBitmap(SetCameraImg(DeviceList.get(position).master_sn, DeviceList.get(position).sn, DeviceList.get(position).type));
						} else {
							holder.title_img.setImageResource(getDeviceImg(DeviceList.get(position).type, DeviceInfoList.get(i).deviceInfo_vendorid));
						}
						
						holder.title.setText(DeviceInfoList.get(i).deviceInfo_master_name);
						
						holder.desp.setVisibility(View.VISIBLE);
						holder.desp.setText(getString(R.string.intelcenter_sys_sn)+formatSn);
						
						holder.state.setVisibility(View.VISIBLE);
						// The status shows online when share_count is above 0 and offline
						// otherwise.
						if (DeviceList.get(position).share_count > 0) {
							holder.state.setText(getString(R.string.device_status_online)); 
						} else {
							holder.state.setText(getString(R.string.device_status_offline)); 
						}
						
						break;
					} else {
						// 设备列表中的设备在个人中心获取失败时，仍然显示设备的序列号
						DsProtocol.PublicDevice ij_dev = DeviceList.get(position);
						
						if (DeviceList.get(position).type == 3 || DeviceList.get(position).type == 201) {
							
							ImageCache mImageCache = ImageCache.createCache();
								
							need_release_bmpobj = false;
							
							// A bitmap cached for a different serial is released before the row
							// shows this device.
							if (holder.bmObj != null && !mImageCache.isSameBitmapObj(ij_dev.sn + "", holder.bmObj)) {
								// release the bmpobj
								mImageCache.releaseBitmapFromMem(holder.bmObj);
								holder.bmObj = null;
							}
							
							if (holder.bmObj == null) {
								
								// The in-memory cache is checked first. Only on a miss is the
								// screenshot read from storage.
								ImageCache.BitmapRefenceObject refObj = mImageCache.getBitmapFromMem(ij_dev.sn + "");
								
								if (refObj != null) {
									holder.bmObj = refObj;
									holder.title_img.setImageBitmap(holder.bmObj.bitmap);
								} else {
									// get the bitmap from local
									Bitmap bitmap_local = SetCameraImg(dispatchServer.serialNumber, ij_dev.sn, ij_dev.type);
									if (bitmap_local == null) {
										holder.title_img.setImageResource(getDeviceImg(ij_dev.type, DeviceInfoList.get(i).deviceInfo_vendorid));
									} else {
										
										// Stored screenshots are scaled to 170 by 170 pixels
										// before caching.
										bitmap_local = Bitmap.createScaledBitmap(bitmap_local, 170, 170, true);
										
										// A null from addBitmapToCache means it was not stored, so
										// the fixed icon is shown instead.
										if (mImageCache.addBitmapToCache(ij_dev.sn + "", bitmap_local) == null) {
											holder.title_img.setImageResource(getDeviceImg(ij_dev.type, DeviceInfoList.get(i).deviceInfo_vendorid));
										} else {
											ImageCache.BitmapRefenceObject refObj1 = mImageCache.getBitmapFromMem(ij_dev.sn + "");
											holder.bmObj = refObj1;
											holder.title_img.setImageBitmap(holder.bmObj.bitmap);
										}
									}
								}
							} else {
								holder.title_img.setImageBitmap(holder.bmObj.bitmap);
							}
						} else {
							holder.title_img.setImageResource(getDeviceImg(ij_dev.type, DeviceInfoList.get(i).deviceInfo_vendorid));
						}
						
						holder.title.setText(formatSn);
						
						holder.state.setVisibility(View.VISIBLE);
						if (DeviceList.get(position).share_count > 0) {
							holder.state.setText(getString(R.string.device_status_online)); 
						} else {
							holder.state.setText(getString(R.string.device_status_offline)); 
						}
					}
				}
			} else {
				// Without any info entries, the row shows only the grouped serial, an icon or
				// screenshot, and the status.
				if ((DeviceList.get(position).type == 3 || DeviceList.get(position).type == 201)) {
					// 更新该摄像头对应的最新截图
					holder.title_img.setImageBitmap(SetCameraImg(DeviceList.get(position).master_sn, DeviceList.get(position).sn, DeviceList.get(position).type));
				} else {
					holder.title_img.setImageResource(getDeviceImg(DeviceList.get(position).type, ""));
				}
				
				holder.title.setText(formatSn);
				
				holder.desp.setVisibility(View.GONE);
				
				holder.state.setVisibility(View.VISIBLE);
				if (DeviceList.get(position).share_count > 0) {
					holder.state.setText(getString(R.string.device_status_online)); 
				} else {
					holder.state.setText(getString(R.string.device_status_offline)); 
				}
			}
			
			// 事件点击绑定
			addClickListener(holder, position);
			
			// Rows that did not take the camera fallback path give back any bitmap reference left
			// from earlier use.
			if (need_release_bmpobj && holder.bmObj != null) {
				ImageCache mImageCache = ImageCache.createCache();
				mImageCache.releaseBitmapFromMem(holder.bmObj);
				holder.bmObj = null;
			}
			
			return convertView;
		}

		/**
		 * A tap on the row starts a login. A tap on the arrow or a long press opens the edit menu.
		 */
		private void addClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 连接服务器,验证主控密码
					cur_dev = DeviceList.get(position);
					loginTask = new LoginTask();
					// cur_dev is set before the task starts because the handlers and ConnectConn
					// read it.
					loginTask.execute(proto.formatSn(Long.valueOf(cur_dev.sn)));
				}
			});
			holder.img_arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onclickEdit(holder, position);
				}
			});
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onclickEdit(holder, position);
					return true;
				}
			});
		}

		/**
		 * Deleting sends an unbind request, then removes the row locally and redraws at once. The
		 * server reply reloads the list again.
		 */
		protected void onclickEdit(final ViewHolder holder, final int position) {
			cur_dev = DeviceList.get(position);
			holder.title.getText().toString();
			final String[] items = { 
			getString(R.string.delete_device)};

			new AlertDialog.Builder(DeviceManageActivity.this)
					.setIcon(null)
					.setTitle(holder.title.getText().toString())
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {// 删除主控
								UserUnbindDevice(DeviceList.get(position).sn,DeviceList.get(position).master_pwd);
								DeviceList.remove(position);
								List.setAdapter(new MyListAdapter(context));
								List.setSelectionFromTop(scrollPos, scrollTop);
							}
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * 启动 主界面
	 */
	public void loginFristPage( ) {
		/* 写入配置参数 */
		gcfg.put("user", proto.formatSn(cur_dev.master_sn));// 保存当前的SN
		gcfg.put("pwd", cur_dev.master_pwd);// 保存当前的密码
		// New empty containers replace any left from a previous device's session.
		gcfg.put("RemoteList", new ArrayList<Integer>());// 保存当前的RemoteList
		gcfg.put("KeyList", new HashMap<Integer, ArrayList<DsProtocol.TvKeyInfo>>());// 保存当前的遥控码
		gcfg.put("CameraIpList", new ArrayList<Integer>());  // 保存当前的 CameraList

		new HashSet<DsProtocol.User>();

		// Log ids already read for this device serial are loaded from sqlite into gcfg.
		HashSet<Integer> readLogsSet = sqlite.get_uuids(context,
				dispatchServer.serialNumber); // 保存当前登录主控已读取过所有日志
		gcfg.put("read_logs_set", readLogsSet);
		// The time is synced before the main screen opens, using the current dispatch server
		// serial.
		SendCurrentUtcTime();// 用户登录后发送时间
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();		
		// The flag tells the opened screen not to probe cameras.
		bundle.putBoolean("noCameraProbe", true);		
		intent.setClass(this, MyTabHost.class);
		intent.putExtras(bundle);
		startActivity(intent);
		
	}

	
	/**
	 * Cancels the login, stops the send thread and shows the message. If the message is exactly
	 * the invalid-password text, it opens the device password dialog for cur_dev.
	 */
	private void showLoginError(String errStr) {
		if (loginTask != null) {
			loginTask.cancel(true);
		}

		rsThread.stopThread();
		AlertToast.showAlert(context, errStr);
		if(errStr.equals(getString(R.string.err_password_invalid)))
		{
			showChangeDevicePwd(cur_dev);
		}
	}

	/**
	 * A non-zero errNo gives a forced dialog: no checkbox and one button that opens a web page.
	 * Zero gives the optional dialog.
	 */
	private void showUpdate(String Str, final int errNo) {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = factory.inflate(R.layout.update_dialog, null);
		TextView title = (TextView) layout
				.findViewById(R.id.update_dialog_title);
		final CheckBox box = (CheckBox) layout
				.findViewById(R.id.update_dialog_checkBox);
		
		title.setTextSize(18);
		title.setText(Str);

		if (errNo != 0) {
			box.setVisibility(View.GONE);
			new AlertDialog.Builder(this)
					.setIcon(
							getResources().getDrawable(
									android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.update)).setCancelable(false)
					.setView(layout)
					.setPositiveButton(R.string.update_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Uri uri = Uri
											.parse("http://www.homeapp.example/page/main_center.html?pageid=2");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}).show();
		} else {
			box.setVisibility(View.VISIBLE);
			new AlertDialog.Builder(this)
					.setIcon(
							getResources().getDrawable(
									android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.update)).setCancelable(false)
					.setView(layout)
					.setPositiveButton(R.string.update_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// A checked box stores newVer as no_remind, so authKHandler
									// skips the prompt for that same version next time.
									if (box.isChecked()) {
										ihomePref.edit()
												.putString("no_remind", newVer)
												.commit();
									}
									// Starts the download on the UpdateService binder, then
									// continues the login while the update downloads.
									binder.start();
									dialog.dismiss();
									AlertToast.showAlert(context,
											getString(R.string.downloading_update));
									
									loginFristPage();
								}
							})
					.setNegativeButton(getString(R.string.remind_later),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (box.isChecked()) {
										ihomePref.edit()
												.putString("no_remind", newVer)
												.commit();
									}
									
									dialog.dismiss();
									loginFristPage();
								}
							}).show();
		}
	}

	/**
	 * Reuses the nickname layout as a password prompt. Its reply goes to UserNewbindDeviceHandler.
	 */
	public void showChangeDevicePwd(final DsProtocol.PublicDevice cur_dev) {

		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = factory.inflate(R.layout.changenick, null);

		TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
		edt_device_pwd = (EditText) layout.findViewById(R.id.edt_device_nickname);
		text.setText(getString(R.string.device_management_pwd_change));
		edt_device_pwd.setHint(getString(R.string.device_management_pwd));
		edt_device_pwd.setSingleLine();// 过滤回车事件
		edt_device_pwd.setSelection(edt_device_pwd.getText().length());
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = edt_device_pwd.getText().toString();
						if (newName.equals("")) {
							AlertToast.showAlert(DeviceManageActivity.this, "密码不能为空");
						}  else {
							
							try {
								// The limit is 32 UTF-8 bytes, spaces included. For example, 11
								// three-byte characters make 33 bytes and are rejected.
								if (newName.getBytes("UTF-8").length > 32) {
									AlertToast.showAlert(DeviceManageActivity.this, "密码太长");
									return;
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							byte[] pwd_md5 = null;
							try {
								// Spaces are removed before hashing, so "a b" and "ab" give the
								// same digest.
								pwd_md5 = MyCrypt.encodeByMd5(newName.replaceAll(" ", "").getBytes("UTF-8"), newName.replaceAll(" ", "").getBytes("UTF-8").length);
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// The digest is sent as hex. If hashing failed, pwd_md5 is still null
							// when passed here.
							UserNewbindDevice(cur_dev.sn, MyCrypt.byte2hex(pwd_md5));
							dialog.dismiss();
						}
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dbuilder.show();
	}

	/**
	 * Looks up the stored screenshot file for the master/slave serial pair and decodes it. With no
	 * record or no file, types 3 and 201 get a built-in picture. Other types get null, as does a
	 * file that BitmapFactory cannot decode.
	 */
	private Bitmap SetCameraImg(long master_serialNumber, long slave_serialNumber, int devtype) {
			
		FileHelper fileHelper;

		String	filePath = PATH_IMG_LAST_CAMERA;

		int resID = 0;		
		Bitmap bm = null;
		
		String filename = sqlite.get_camera_img(context, master_serialNumber, slave_serialNumber);
		
		if (filename!= null) {
			fileHelper = new FileHelper(this);
		   	filePath = filePath+filename;

		   	byte[] data = fileHelper.readSDFile(filePath);

			if (data == null) {
				
				if (devtype == 3) {
					resID = R.drawable.device_003;
				} else if (devtype == 201) {
					resID = R.drawable.device_camera;
				}
			} else {
				bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} else { // 如果获得不到用户拍摄的截图，显示默认的截图
			if (devtype == 3) {
				resID = R.drawable.device_003;
			} else if (devtype == 201) {
				resID = R.drawable.device_camera;
			}
		}

		if (resID != 0) {		
			bm = BitmapFactory.decodeResource(getResources(), resID);
		}

		return bm;
	}

}
