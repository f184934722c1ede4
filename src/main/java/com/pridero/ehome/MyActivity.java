/*
 * Base activity that the app's screens extend, holding the setup, lifecycle bookkeeping, error
 * handling and request helpers they share. onCreate reads the version from package info, applies
 * the stored language, gets the protocol, send-queue, scan and config singletons, and registers a
 * receiver for connectivity and screen-off broadcasts. onResume and onStop keep a static list of
 * visible activities; when the last one stops, handles and queues are cleared and the scan thread
 * is stopped. generalHandler is installed as the error handler of the send queue and scan thread,
 * and on error 100 or 101 outside the login and setup screens it stops the queue and exits every
 * activity. MyTask runs a subclass's getData off the UI thread and waits up to 15 seconds for a
 * cancel flag, then reports through doTaskOk or doTaskError.
 */
package com.pridero.ehome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.net.TcpSendQueue;
import com.pridero.ehome.net.http.DownloadFile;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.net.packet.CameraDetection;
import com.pridero.ehome.proto.ActivityManagement;
import com.pridero.ehome.proto.DispatchServer;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.proto.LogCatListener;
import com.pridero.ehome.proto.ScanProtocol;
import com.pridero.ehome.utils.CrashHandler;
import com.pridero.ehome.utils.MyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MyActivity extends Activity {

	// 菜单索引定义
	protected static final int MENU_ABOUT = 1;
	protected static final int MENU_EXIT = 2;
	/**
	 * Name of the private SharedPreferences file, which holds the "language" and "net_type" keys
	 * read and written below.
	 */
	protected static final String PREF_LOGIN = "iHome";

	// 主要成员变量
	protected SharedPreferences ihomePref; // 配置文件
	protected Context context; // 应用程序上下文
	protected ConnectivityManager connectivityManager = null;
	protected NetworkInfo info = null;
	protected SQLiteHelper sqlite;
	protected DownloadFile LogoDownload;
	protected LogCatListener logcat;
	protected boolean isPublic;
	protected HashMap<Integer, String> verValues;
	protected DsProtocol proto;
	/**
	 * Static, so it applies to every instance: when true, onResume calls exit(false) and onDestroy
	 * skips removing the activity from ActivityManagement.
	 */
	protected static boolean myExit = false;
	protected byte majorVer; // 平台主版本号
	protected byte minorVer; // 平台次版本号
	protected int versionCode; // 程序版本编号
	protected double localVersion; // 版本号
	private Random random; // 随机数
	protected Bundle sData;
	protected Bundle rData;
	protected long src_sn;
	protected ObjectMap gcfg;
	private HashSet<Integer> ResultSet;
	protected DispatchServer dispatchServer;
	protected CrashHandler crashHandle;
	protected String language = Locale.getDefault().getLanguage();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm");
	protected List<DsProtocol.CameraIpList> CameraIpList = null;
	protected int host_type;

	protected TcpSendQueue rsThread = null;
	protected String dispatchServerDns = null;
	/**
	 * Set by generalHandler after error 100 or 101; while true, each onResume calls exit(true) and
	 * onDestroy skips the registry removal.
	 */
	protected static boolean myStop = false;
	protected HashMap<String, ArrayList<DsProtocol.RemoteKeyAttri>> GKeyList = null;
	protected ArrayList<DsProtocol.RemoteAttri> GRemoteList = null;
	protected boolean isFirst = true;
	protected boolean isOutApp = false;
	protected MyTask myTask;
	protected ScanProtocol ScanThread = null;
	/**
	 * Static, so request handles keyed by name are shared across activities; the map is emptied in
	 * onStart and when the last visible activity stops.
	 */
	protected static HashMap<String, Integer> handleMap = null;
	protected static HashMap<String, String> SecurityKeyMap = null ;
	
	/**
	 * Activities between onResume and onStop; an empty list is what onStop takes to mean the app
	 * has left the foreground.
	 */
	protected static ArrayList sVisibleActivities = new ArrayList();
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(this.getClass().getName() + " onCreate called");

		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ActivityManagement.getInstance().add(this.getClass().getName(), this);

		majorVer = 1;
		minorVer = 0;
		context = this;
		crashHandle = CrashHandler.getInstance();
		crashHandle.init(getApplicationContext());

		DsProtocol.getInstance().initLoginErrMap(this); // 加载消息map
		LogoDownload = DownloadFile.getInstance(getApplicationContext());
		try {
			String verName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			versionCode = getPackageManager().getPackageInfo(getPackageName(),
					0).versionCode;
			// Only the part of versionName before the first space is used, and it needs at least
			// two dot-separated integers; for "1.2 beta" this gives majorVer 1, minorVer 2 and
			// localVersion 1.2.
			String[] ver = verName.split(" ")[0].trim().split("\\.");
			majorVer = (byte) Integer.parseInt(ver[0]);
			minorVer = (byte) Integer.parseInt(ver[1]);
			localVersion = Double.parseDouble(verName.split(" ")[0].trim());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ihomePref = getSharedPreferences(PREF_LOGIN, MODE_PRIVATE); // 获取配置文件
		// 设置语言
		if (ihomePref.getString("language", language).equals("en")) {// 加载应用程序默认的语言，最初的默认语言是根据手机的默认语言设置的
			Locale locale = new Locale("en");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, null);
		} else {
			Locale locale = new Locale("zh");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, null);
		}

		sqlite = SQLiteHelper.getInstance();
		proto = DsProtocol.getInstance();
		gcfg = ObjectMap.getInstance();
		random = new Random();
		rsThread = TcpSendQueue.getInstance(); // 获取收发队列
		// The send queue is shared, so each new activity's onCreate, and every onStart, points its
		// errors at that activity's generalHandler.
		rsThread.setErrHandler(generalHandler);

		ScanThread = ScanProtocol.getInstance();

		dispatchServerDns = getString(R.string.server_dns);
		dispatchServer = DispatchServer.getInstance();
		// These lists are read from gcfg when an earlier screen put them there; when a key is
		// absent the field stays null.
		if (gcfg.get("KeyList") != null) {
			GKeyList = (HashMap<String, ArrayList<DsProtocol.RemoteKeyAttri>>) gcfg
					.get("KeyList");
		}
		if (gcfg.get("RemoteList") != null) {
			GRemoteList = (ArrayList<DsProtocol.RemoteAttri>) gcfg.get("RemoteList");
		}
		if (gcfg.get("CameraIpList") != null) {
			CameraIpList = (List<DsProtocol.CameraIpList>) gcfg.get("CameraIpList");
		}
		logcat = LogCatListener.getInstance(this.getApplicationContext());
		// 是否是公共设备
		isPublic = gcfg.get("public") == null ? false : (Boolean) gcfg
				.get("public");

		if (gcfg.get("vervalues") != null) {
			verValues = (HashMap<Integer, String>) gcfg.get("vervalues");
		}

		// 监听网络变化和屏幕关闭
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered here and unregistered in onDestroy, so each activity instance owns exactly
		// one registration of mReceiver.
		registerReceiver(mReceiver, mFilter);

	}

	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 如果连接改变
				if (!context.getClass().getName()
						.equals(ConfigDeviceActivity.class.getName())) {
					connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					info = connectivityManager.getActiveNetworkInfo();
					// Becomes true only when gcfg's "sVisibleActivities" is true, which onStart
					// and onResume set and the last onStop clears; toasts below are shown only
					// then.
					boolean is_backstage = false;
					if (gcfg.get("sVisibleActivities") != null) {
						if ((Boolean) gcfg.get("sVisibleActivities")) {
							is_backstage = (Boolean) gcfg
									.get("sVisibleActivities");
						}
					}
					if (info != null && info.isAvailable() && is_backstage) {
						String name = info.getTypeName();
						// Toasts fire only on a change of type, using the stored "net_type": Wi-Fi
						// toasts when the previous value was not "WIFI", mobile toasts only when
						// it was, so WIFI then MOBILE toasts and stores "MOBILE", while MOBILE
						// then another non-WIFI type neither toasts nor stores.
						if (name.equals("WIFI")) {
							if (!ihomePref.getString("net_type", "").equals(
									"WIFI")) {
								AlertToast.showAlert(context,
										getString(R.string.net_listener_wifi));
								ihomePref.edit().putString("net_type", name)
										.commit();
							}

						} else {
							if (ihomePref.getString("net_type", "").equals(
									"WIFI")) {
								AlertToast.showAlert(context,
										getString(R.string.net_listener_3g));// 手机网络连接成功
								ihomePref.edit().putString("net_type", name)
										.commit();
							}
						}
					} else {
						// With no usable network, or while in the background, "net_type" is reset
						// to "" so the next Wi-Fi connection toasts again.
						if (is_backstage) {
							AlertToast.showAlert(context,
									getString(R.string.net_listener_no));
						}
						// 网络不存在
						ihomePref.edit().putString("net_type", "").commit();

					}
				}

			}

		}
	};

	/**
	 * Shared error handler given to rsThread and ScanThread; each message's "errno" is read by
	 * getError and anything non-zero is logged with its mapped text.
	 */
	protected MyHandler generalHandler = new MyHandler() {
		public void handleMessage(android.os.Message msg) {
			if (getError(msg) != 0) { // 检测错误
				Log.e("errNo:" + errNo + ", errmsg:" + getErrStr(errNo, "")
						+ ", innerErrMsg:" + errMsgInner);
				// On error 100 or 101 the listed login, registration and device-setup screens only
				// log; on any other screen the queue is stopped and cleared, myStop is set, every
				// activity exits, and a system-alert dialog appears if the app was in the
				// foreground.
				if (errNo == 101 || errNo == 100) {
					if (context
							.getClass()
							.getName()
							.equals(ApplyBindPhoneActivity.class.getName())
							|| context.getClass().getName()
									.equals(LoginActivity.class.getName())
							|| context
									.getClass()
									.getName()
									.equals(UserAddDeviceActivity.class
											.getName())
							|| context
									.getClass()
									.getName()
									.equals(ConfigDeviceActivity.class
											.getName())
							|| context.getClass().getName()
									.equals(LoginHelpActivity.class.getName())
							|| context
									.getClass()
									.getName()
									.equals(DeviceManageActivity.class
											.getName())
							|| context
									.getClass()
									.getName()
									.equals(UserRegisterIdentifyingActivity.class
											.getName())
							|| context
									.getClass()
									.getName()
									.equals(UserRegisterPhoneActivity.class
											.getName())) {
					} else {
						rsThread.stopThread();
						rsThread.clear();
						myStop = true;
						ActivityManagement.getInstance().exit(true);
						if (gcfg.get("sVisibleActivities") != null) {
							if ((Boolean) gcfg.get("sVisibleActivities")) {
								showErrorDialog(null);
							}
						}

					}
				}

			}
		};
	}; // 通用错误处理函数

	@Override
	protected void onStart() {
		super.onStart();
		Log.w(this.getClass().getName() + " onStart called");
		// Clears error state left in the shared handler by an earlier screen before the queue is
		// reset.
		generalHandler.restruct();
		clearHandle();
		rsThread.resetRcvList();
		rsThread.setFreshTime(0);
		myTask = new MyTask(this,
				getString(R.string.myactivty_get_data));
		System.gc();

		 // Marks the app as in the foreground already at onStart, before onResume adds this
		 // activity to sVisibleActivities.
		 gcfg.put("sVisibleActivities", true);
		 ScanThread.clear();
		 // A zero source serial means none is set yet, so one random positive-or-zero value is
		 // made once and reused by later activities, e.g. -5 becomes 5.
		 if(ScanThread.getSrcSN()==0){
		 src_sn = new Random(System
		 .currentTimeMillis()).nextLong();
		 if (src_sn < 0) {
		 src_sn = 0 - src_sn;
		 }
		 ScanThread.setSrcSn(src_sn);
		 }else {
		 src_sn=ScanThread.getSrcSN();
		 }
		 ScanThread.setErrHandler(generalHandler);
		 // Re-pointed at every start because another activity's onCreate or onStart may have taken
		 // over both error handlers.
		 rsThread.setErrHandler(generalHandler);
	}

	protected void onStop() {
		if (sVisibleActivities.contains(this)) {
			sVisibleActivities.remove(this);
		}
		// Only the last visible activity to stop tears down shared state: handles, receive queue,
		// scan thread and the foreground flag.
		if (sVisibleActivities.isEmpty()) {
			generalHandler.restruct();
			clearHandle();
			rsThread.clear();
			rsThread.setFreshTime(0);
			// VideoActivity finishes itself when the app goes to the background.
			if (this.getClass().getName().equals(VideoActivity.class.getName())) {
				finish();
			}
			ScanThread.clear();
			ScanThread.stopThread();
			// 设置活动函数没有被激活
			gcfg.put("sVisibleActivities", false);
		}
		super.onStop();
		Log.w(this.getClass().getName() + " onStop called");
	}

	@Override
	protected void onDestroy() {
		Log.w(this.getClass().getName() + " onDestroy called");
		// Removal from ActivityManagement happens only when neither exit flag is set.
		if (!myExit && !myStop) {
			ActivityManagement.getInstance().remove(this.getClass().getName());
		}
		unregisterReceiver(mReceiver);
		// setCancel(true) ends MyTask's wait loop, so a pending background wait stops with the
		// activity.
		if (myTask != null)
			myTask.setCancel(true);
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		if (!sVisibleActivities.contains(this)) {
			sVisibleActivities.add(this);
			gcfg.put("sVisibleActivities", true);
		}
		Log.w(this.getClass().getName() + " onResume called");
		// A pending exit is replayed on every resume; myExit wins and calls exit(false), otherwise
		// myStop calls exit(true).
		if (myExit) {
			ActivityManagement.getInstance().exit(false);
		} else if (myStop) {
			ActivityManagement.getInstance().exit(true);
		}

	}

	protected float x1_down;
	protected float y1_down;
	protected float x2_down;
	protected float y2_down;
	protected float x1_up;
	protected float y1_up;
	protected float x2_up;
	protected float y2_up;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Debug gesture: positions are taken at the first-pointer and second-pointer downs and at
		// a pointer up, and both fingers must have moved down at least 200 dp; at density 2 that
		// is 400 px, so moves of 450 and 420 px open the logcat dialog.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
			x1_down = event.getX(0);
			y1_down = event.getY(0);
		} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
			x2_down = event.getX(1);
			y2_down = event.getY(1);
		} else if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {
			x1_up = event.getX(0);
			y1_up = event.getY(0);
			x2_up = event.getX(1);
			y2_up = event.getY(1);
			int min_px = MyUtils.dip2px(context, 200);
			if (DsProtocol.DEBUG) {
				if ((y1_up - y1_down >= min_px) && (y2_up - y2_down >= min_px)) {
					showLogCatDialog();
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The dialog toggles logging: OK starts the logcat thread when it is stopped, otherwise stops
	 * it and toasts the saved file name.
	 */
	protected void showLogCatDialog() {
		String desp;
		if (logcat.getStop()) {
			desp = getString(R.string.logcat_not_open);
		} else
			desp = getString(R.string.logcat_is_open);
		new AlertDialog.Builder(this)
				.setIcon(
						getResources().getDrawable(
								android.R.drawable.ic_dialog_alert))
				.setTitle(desp)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (logcat.getStop()) {
									logcat.startThread();
								} else {
									logcat.setStop(true);
									// 保存日志
									AlertToast.showAlert(
											context,
											getString(R.string.logcat_save_desp)
													+ logcat.getFileName());
								}

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Maps alarm device types 1 to 7 and 100 to icons; any other type returns 0, so no icon is
	 * set.
	 */
	protected int getSecurityIcon(int devtype) {
		int ret = 0;
		if (devtype == 1) {
			ret = R.drawable.device_safe_smoke_icon;
		} else if (devtype == 2) {
			ret = R.drawable.device_safe_coal_icon;
		} else if (devtype == 3) {
			ret = R.drawable.device_safe_infr_icon;
		} else if (devtype == 4) {
			ret = R.drawable.device_safe_door_icon;
		} else if (devtype == 5) {
			ret = R.drawable.device_safe_window_icon;
		} else if (devtype == 6) {
			ret = R.drawable.device_safe_lock_icon;
		} else if (devtype == 7) {
			ret = R.drawable.device_safe_help_icon;
		} else if (devtype == 100) {
			ret = R.drawable.device_003;
		}
		return ret;
	}

	/**
	 * Built on the application context with the system-alert window type so it can appear over
	 * whatever is on screen; OK records the alarm's uuid as read.
	 */
	public synchronized void showPushDialog(final DsProtocol.AlarmLog Logs) {
		LayoutInflater inflatera = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		View layout = inflatera.inflate(R.layout.liststyle_safe_push, null);
		View bk = layout.findViewById(R.id.RelativeLayout_safepush_main);
		ImageView img = (ImageView) layout.findViewById(R.id.img_safepush);
		TextView name = (TextView) layout.findViewById(R.id.text_safepush_name);
		TextView msg = (TextView) layout.findViewById(R.id.text_safepush_sms);
		TextView start = (TextView) layout
				.findViewById(R.id.text_safepush_start);
		TextView last = (TextView) layout.findViewById(R.id.text_safepush_last);
		bk.setBackgroundResource(0);
		img.setImageResource(getSecurityIcon(Logs.alarm_factoryid));
		name.setText(Logs.alarm_name);
		msg.setText(Logs.alarm_msg);
		// log_time is in seconds, so it is multiplied by 1000 for Date, e.g. 60 becomes 60000 ms.
		start.setText(sdf.format((new Date((long) Logs.log_time * 1000))));
		TimeFormat.getInstance(context);
		last.setText(getString(R.string.timer_desp_last)
				+ TimeFormat.durationFormatSecond(Logs.log_last_time));

		AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
				.setTitle(getString(R.string.safe_detail_log_title))
				.setView(layout)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok_latelyrecord),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The read set is reloaded from SQLite on each click so earlier
								// marks are kept, and the HashSet ignores a uuid added twice
								// before it is written back and shared through gcfg.
								ResultSet = sqlite.get_uuids(
										MyActivity.this,
										dispatchServer.serialNumber);

								ResultSet.add(Logs.uuid);
								sqlite.update_logs(getApplicationContext(),
										dispatchServer.serialNumber,
										new ArrayList<Integer>(ResultSet));
								gcfg.put("read_logs_set", ResultSet);
							}
						}).create();
		dialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	/**
	 * Returns a random int from 0 up to Integer.MAX_VALUE minus one.
	 */
	protected int getHandle() {
		return random.nextInt(Integer.MAX_VALUE);
	}

	protected void pushHandle(String name, int handle) {
		if (handleMap == null) {
			handleMap = new HashMap<String, Integer>();
		}
		handleMap.put(name, handle);
	}

	protected Integer getHandle(String name) {
		return handleMap == null ? null : handleMap.get(name);
	}

	protected void clearHandle() {
		if (handleMap != null) {
			handleMap.clear();
		}
	}
	
	/**
	 * Sends key key_id of the remote local_id on masterSn with its states (CmdRemoteCtrl), as the
	 * cloud-code TV and air screens and the learned curtain do; a failed reply is shown.
	 */
	protected void RemoteCtrl(long masterSn, int local_id, int key_id, ArrayList<DsProtocol.RemoteState> RemoteState) {
		// One handle per name is created lazily and reused by every RemoteCtrl packet until
		// clearHandle empties the map.
		if (getHandle("RemoteCtrl") == null)
			pushHandle("RemoteCtrl", getHandle());
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl").intValue(), RemoteCtrlHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);
			// A non-zero result from makeSendBuffer means the Bundle could not be packed; the
			// packet is then not queued and the mapped error or the default text is toasted.
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

	/**
	 * Replies are checked only for errors; a successful reply shows nothing.
	 */
	private Handler RemoteCtrlHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0)
				AlertToast.showAlert(MyActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
		}
	};

	/**
	 * Static, so keys stored by one activity can be read by getSecurityKey in any other.
	 */
	protected void pushSecurityKey(String id, String key) {
		if (SecurityKeyMap == null) {
			SecurityKeyMap = new HashMap<String, String>();
		}
		SecurityKeyMap.put(id, key);
	}
	
	protected String getSecurityKey(String id) {
		return SecurityKeyMap == null ? null : SecurityKeyMap.get(id);
	}

	/**
	 * Keeps the error of the last message passed to getError; restruct resets it, and the
	 * constructor calls restruct so a new handler starts at errNo 0.
	 */
	public class MyHandler extends Handler {
		protected int errNo;
		protected String errMsgInner;

		public MyHandler() {
			restruct();
		}

		public boolean isError() {
			return errNo != 0;
		}

		public int getErrNo() {
			return errNo;
		}

		public void restruct() {
			errNo = 0;
			errMsgInner = null;
		}

		/**
		 * Also overwrites the activity's rData; a message without "errno" reads as 0 and counts as
		 * success.
		 */
		public int getError(Message msg) {
			rData = msg.getData();
			errNo = rData.getInt("errno");
			errMsgInner = rData.getString("errmsg");
			if (errNo != 0)
				Log.e(errMsgInner);
			return errNo;
		}
	}

	/**
	 * Looks up the protocol's error map and falls back to defaultErr, so an errNo with no entry
	 * returns the caller's text.
	 */
	public String getErrStr(int errNo, String defaultErr) {
		String errStr = DsProtocol.getInstance().errMap.get(errNo);
		return (errStr != null) ? errStr : defaultErr;
	}

	// 菜单创建
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_EXIT, 0, getString(R.string.exit));
		return true;
	}

	// 菜单点击事件处理
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, not only MENU_EXIT, opens the exit confirmation.
		showExitConfirm(null);
		return super.onOptionsItemSelected(item);
	}

	// 退出确认
	protected void showExitConfirm(View v) {
		new AlertDialog.Builder(this)
				.setIcon(
						getResources().getDrawable(
								android.R.drawable.ic_dialog_alert))
				.setTitle(R.string.info_app_exit)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// After exiting all activities the home screen is launched so the
								// task goes to the background.
								ActivityManagement.getInstance().exit(true);
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addCategory(Intent.CATEGORY_HOME);
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Uses the application context with the system-alert type, so it can be shown while
	 * generalHandler runs after the activities have exited.
	 */
	protected void showErrorDialog(View v) {
		AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
				.setMessage(R.string.err_net_loginagain).setCancelable(false)
				.setPositiveButton(R.string.ok_latelyrecord,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
		dialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	// 打开关于对话框
	public void openAboutDialog() {
	}

	// 返回键处理
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Finishes here only when myTask has been cancelled; the key event is passed to the
		// superclass in either case.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (myTask.isCancelled()) {
				finish();
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * doOk and doError forward the outcome to the activity's doTaskOk and doTaskError; ErrNo is 24
	 * after a timeout and 0 otherwise.
	 */
	protected class MyTask extends MyAsyncTask {
		private Context context;
		private int ErrNo = 0;
		private boolean cancel = false;

		public MyTask(Context context, String msg) {
			super(context, msg);
			this.context = context;
		}

		public void setCancel(boolean cancel) {
			this.cancel = cancel;
		}

		public boolean getCancel() {
			return cancel;
		}

		public int getErrNo() {
			return ErrNo;
		}

		protected Boolean doInBackground(String... params) {
			// Locks on the activity, so two tasks of the same activity run getData and their waits
			// one after the other.
			synchronized (context) {
				getData();// 获取数据
				long startTime = System.currentTimeMillis();
				long nowTime = System.currentTimeMillis();
				// 等待取消，超过15秒视为超时
				while (!cancel && !isCancelled()) {
					if (nowTime - startTime > 15 * 1000) {
						ErrNo = 24;
						return false;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					nowTime = System.currentTimeMillis();
					Log.d("LoginTimeoutCheck ....................................");
				}
			}
			return true;
		}

		protected void doOk() {
			doTaskOk();
		}

		protected void doError() {
			doTaskError(ErrNo);
		}
	}

	/**
	 * Hook run on MyTask's background thread before its wait; a subclass that fills it in must end
	 * with the cancel flag set, or the task times out with error 24.
	 */
	protected void getData() {
	}

	protected void doTaskOk() {
	}

	protected void doTaskError(int ErrNo) {
	}

	public void onClickBk(View v) {
		finish();
	}
	

	/**
	 * Unlike RemoteCtrl, each call takes a fresh random handle, addresses the packet to the
	 * camera's own ip and port, and queues it with addUdp.
	 */
	protected void CameraIpDetection(long devSn, DsProtocol.CameraIp cameraip) {
		CameraDetection pkt = new CameraDetection();
		pkt.setHandle(getHandle());
		pkt.setPeerip(cameraip.ip);
		pkt.setPeerport(cameraip.port);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", devSn);
			sData.putString("ip", cameraip.ip);
			sData.putInt("port", cameraip.port);
			sData.putInt("type", cameraip.type);
			sData.putInt("priority", cameraip.priority);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getdataerr)));
			} else {
				rsThread.addUdp(pkt);
			}
		}
	
	}

	/**
	 * Returns true for every caller here.
	 */
	public boolean checkLoginType() {
		return true;
	}

	/**
	 * Opens SmartEyesSerchActivity from any screen that binds this click handler.
	 */
	public void onClickSerch(View v) {
		Intent intent = new Intent();
		intent.setClass(MyActivity.this, SmartEyesSerchActivity.class);
		startActivity(intent);
	}
}
