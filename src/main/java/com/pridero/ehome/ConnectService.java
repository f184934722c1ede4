/*
 * Runs as a bound Android service that keeps the app's link to the dispatch server and turns what
 * the server pushes into alerts. A client binds, uses ConnectBinder to set the dispatch server,
 * protocol version, serial number and password, then calls start(), which restarts the shared
 * TcpSendQueue with ReconnectHandler as its receiver. ReconnectHandler switches on msg.what: -1
 * starts reconnect(), while alarm logs, notices and phone-bind requests become system-alert
 * dialogs, sounds, vibration or status-bar notifications. Each outgoing command is made by
 * Packet.clone with a random handle and a MyHandler reply callback, filled from sData and queued
 * on rsThread. MyHandler.getError stores each reply bundle in the shared rData field.
 * TimeOutThread replays an alarm sound once a minute for a fixed number of minutes.
 */
package com.pridero.ehome;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.sqllite.SQLiteHelper;
import com.pridero.ehome.net.TcpSendQueue;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DispatchServer;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocol.AlarmLog;
import com.pridero.ehome.proto.DsProtocol.BindPhoneInfor;
import com.pridero.ehome.proto.DsProtocol.CenterSN;
import com.pridero.ehome.proto.DsProtocol.NotifyLog;
import com.pridero.ehome.proto.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

/**
 * Fields are read and written both by handlers on the looper that built the service and by the
 * background threads started in ConnectBinder.start() and reconnect().
 */
@TargetApi(14)
public class ConnectService extends Service {

	/**
	 * Codes for myMessageHandler, posted by TimeOutThread: DEADTIME plays the alarm sound once
	 * more, and TIMEOUT stops it and ends the countdown.
	 */
	private static final int MSGWHAT_DEADTIME = 0x100;
	private static final int MSGWHAT_TIMEOUT = 0x101;
	protected static HashMap<String, Integer> handleMap;
	/**
	 * Alarm-sound player with looping off, rebuilt by startMediaPlayer for each help alarm. It is
	 * separate from mMediaPlayer, which plays the default notification sound.
	 */
	MediaPlayer mediaPlayer = null;

	private ConnectBinder binder = new ConnectBinder();
	private TcpSendQueue rsThread = null;
	private DispatchServer dispatchServer = null;
	protected SQLiteHelper sqlite;
	/**
	 * Outgoing request bundle, replaced by each command builder before makeSendBuffer reads it.
	 */
	protected Bundle sData;
	/**
	 * Set by MyHandler.getError to the last reply's bundle, so a reply handler can read that
	 * reply's fields after calling getError.
	 */
	protected Bundle rData;
	protected String PREF_LOGIN = MyActivity.PREF_LOGIN;
	private SharedPreferences ihomePref;
	/**
	 * Device serial from the most recent alarm-log message, falling back to serialNumber.
	 * createNotification puts it into the video intent.
	 */
	private long devSn;
	private String dispatchServerDns;
	private  String password;
	private MyListAdapter mySimpleAdapter;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private Notification.Builder NewBuilder;
	private AlertDialog Noticedialog;
	private AlertDialog Alarmdialog;
	  /**
	   * Notices received while the current notice dialog is open; its size becomes the count in
	   * notice_tip.
	   */
	  private ArrayList<NotifyLog> NoticeList = new ArrayList<NotifyLog>();
	  private HashSet<Integer> ResultSet; 
	  private long serialNumber;
	private Random random;
	private byte majorVer;
	private byte minorVer;
	/**
	 * The single row that MyListAdapter shows, so the notice dialog always has exactly one line of
	 * text.
	 */
	String[] notice_tip = new String[1];
	/**
	 * These flags are true when no notice or alarm dialog is showing. They go false when one is
	 * built and back to true when its buttons are pressed.
	 */
	private boolean notifyDaliog = true;
	private boolean alarmDaliog = true;
	private AlarmListAdapter alarmAdapter;
	private DsProtocol proto;
	/**
	 * Shows times with a month, day and hour that are not zero-padded. Callers multiply the
	 * server's seconds value by 1000 first.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm");
	private ObjectMap gcfg;
	/**
	 * Countdown for the help-alarm sound. It is replaced, after the old one is stopped, each time
	 * a new help alarm arrives.
	 */
	private TimeOutThread timeout;
	/**
	 * Default notification sound, created once in onCreate and released in onDestroy.
	 */
	private MediaPlayer mMediaPlayer;
	@Override
	public void onCreate() {
		super.onCreate();
		dispatchServerDns = getString(R.string.server_dns);
		ihomePref = this.getSharedPreferences(PREF_LOGIN, 0);
		rsThread = TcpSendQueue.getInstance();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		random = new Random(System.currentTimeMillis());
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mMediaPlayer = MediaPlayer.create(this, alert);
		mySimpleAdapter = new MyListAdapter(this);
		alarmAdapter = new AlarmListAdapter(this);
        gcfg = ObjectMap.getInstance();
        proto = DsProtocol.getInstance();
        sqlite = SQLiteHelper.getInstance();
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder instance, so they all configure the same service
		// state.
		return binder;
	}

	@Override
	public void onDestroy() {
		// Stops the send-queue thread. The countdown is told to stop only while it is alive and
		// not already stopped.
		rsThread.stopThread();
		if (timeout != null && timeout.isAlive() && !timeout.getStop())
			timeout.setStop(true);
		if (mMediaPlayer != null)
			mMediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * Request handle for Packet.clone: a random value from 0 to Integer.MAX_VALUE - 1, drawn
	 * without checking for values already in use.
	 */
	protected int getHandle() {
		return random.nextInt(Integer.MAX_VALUE);
	}
	
	/**
	 * Looks up error text by number in DsProtocol's errMap and returns defaultErr when there is no
	 * entry for that number.
	 */
	public String getErrStr(int errNo, String defaultErr) {
        String errStr = DsProtocol.getInstance().errMap.get(errNo);
        if (errStr != null)
            return errStr;
        return defaultErr;
    }
	/**
	 * Bound to the looper of the thread that builds the service, so the MediaPlayer calls posted
	 * from TimeOutThread run there. Returning false also lets Handler.handleMessage run, which
	 * does nothing here.
	 */
	Handler myMessageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case MSGWHAT_DEADTIME:
				mediaPlayer.start();
				break;
			case MSGWHAT_TIMEOUT:
				mediaPlayer.stop();
				timeout.setStop(true);
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Releases any earlier alarm player before making a new one from R.raw.alarm. It does not
	 * start playback; the first DEADTIME message from TimeOutThread does that.
	 */
	private void startMediaPlayer() {
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.alarm);
		mediaPlayer.setLooping(false);
	}

	/**
	 * Replies to CmdStaticPicQ are received and ignored.
	 */
	private Handler CmdStaticPicQHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Requests a static picture for the master serial of the dispatch server. If makeSendBuffer
	 * returns non-zero, the packet is dropped with no message.
	 */
	private void CmdStaticPicQ() {
		Packet pkt = Packet.clone("CmdStaticPicQ", getHandle(), CmdStaticPicQHandler);
		if (pkt != null) {
			this.sData = new Bundle();
			this.sData.putLong("mastersn", this.dispatchServer.serialNumber);
			int err = pkt.makeSendBuffer(sData);
			if (err == 0)
				this.rsThread.add(pkt);
		}
	}
    /**
     * getError still records rData and logs any error text, even though nothing further is done
     * with the result.
     */
    private Handler getHelloHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0)
			{
			}
		}
	};

    /**
     * Greets a notice center. If its sn is 0, an empty bundle is sent. Otherwise the bundle
     * carries the center's sn and the expect_id that sqlite has stored for this center under the
     * master serial. If the buffer cannot be built, a toast shows the mapped error text.
     */
    public void sendHello(CenterSN center_sn) {
          Packet pkt = Packet.clone("CmdNotifyHello", this.getHandle(), getHelloHandler);
          if (pkt == null)
              return;
          
          this.sData = new Bundle();
          if (center_sn.sn != 0) {
              int expect_id = sqlite.get_expect_id(this.getApplicationContext(), center_sn.sn, dispatchServer.serialNumber);
              this.sData.putLong("center_sn", center_sn.sn);
              this.sData.putInt("expect_id", expect_id);
          }
          if (pkt.makeSendBuffer(this.sData) == 0)
                  this.rsThread.add(pkt);
          	else
          		AlertToast.showAlert(this.getApplicationContext(), this.getErrStr(pkt.getErrNo(), this.getString(R.string.info_getdataerr)));
    }

	// handler for reconnection
	private Handler ReconnectHandler = new Handler() {
		// Receives server pushes and -1 reconnect signals, from the send queue and from
		// reconnect()'s own thread, and handles them on the looper that built the service.
		@Override
		public void handleMessage(Message msg) {
			Bundle rData = msg.getData();
			if (msg.what == -1) {
				reconnect();
			}
			else  if (msg.what == 146){
				// A message without "devicesn" keeps serialNumber as the device serial.
				devSn = rData.getLong("devicesn",serialNumber);
				ArrayList<AlarmLog> Logs = (ArrayList<AlarmLog>) rData.getSerializable("Logs");
					// Only the first log chooses the dialog, sound or notification. The whole
					// count is passed on only in the background case, where it is added to the
					// unread total.
					if (Logs != null && Logs.size() > 0 ){
			  			// Factory id 200 requests a static picture and posts the visitor
			  			// notification whether or not an activity is visible. getSecurityIcon has
			  			// no icon for it.
			  			if (Logs.get(0).alarm_factoryid == 200){
			  				 CmdStaticPicQ();
				    		 createNotification(Logs.get(0));
				    	}
			  			else {
			  				// When an activity is visible the alarm is shown as an in-app dialog.
			  				// Otherwise it goes to the status bar through createAlarmNotification.
			  				if (gcfg.get("sVisibleActivities") != null && (Boolean) gcfg.get("sVisibleActivities")) {
			  					showPushDialog(Logs.get(0));				    		
			  					// Factory id 7, the help icon in getSecurityIcon, starts a 60-tick
			  					// countdown. TimeOutThread(60) posts DEADTIME, sleeps 60 s and
			  					// decrements, so the alarm sound replays about once a minute for
			  					// roughly an hour and then TIMEOUT stops it.
			  					if (Logs.get(0).alarm_factoryid == 7){
			  						// The previous countdown is stopped first so two threads never
			  						// drive the same player.
			  						if (timeout != null)
			  							timeout.setStop(true);
			  						timeout = new TimeOutThread(60);
			  						timeout.start();
									startMediaPlayer();
			  					} else if (!mMediaPlayer.isPlaying()){
									try{
										// Exceptions from the vibrator are caught and printed, so
										// a vibrator failure does not stop the notification sound
										// that follows.
										Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
										long[] pattern = { 800, 150, 400, 130 }; // OFF/ON/OFF/ON...
										vibrator.vibrate(pattern, -1);// -1不重复，非-1为从pattern的指定下标开始重复
									} catch (Exception e){
										e.printStackTrace();
									}
									mMediaPlayer.start();
								}
							} else	{
								if (Logs.get(0).alarm_factoryid == 7){
									if (timeout != null)
										timeout.setStop(true);
									timeout = new TimeOutThread(60);
									timeout.start();
									startMediaPlayer();
								}
								createAlarmNotification(Logs.get(0), Logs.size());
							}
						}
					}
			}
			else if (msg.what == 217){
			    // Replaces the stored list with the pushed one, and one approval dialog is shown
			    // per entry.
			    bindApplyList = (ArrayList<BindPhoneInfor>) rData.getSerializable("bindDataList");
                if (bindApplyList != null)
                        showBindApply(bindApplyList);
			}
			else if (msg.what == 209){
				// Message 209 lists the notice centers: each is kept and greeted with the id of
				// the next notice it expects, and answers with those notices (206).
				ArrayList<CenterSN> centers = (ArrayList<CenterSN>) rData.getSerializable("center_sn_list");
				for (int i = 0; centers != null && i < centers.size(); i++) {
					sqlite.insert_center_sn(getApplicationContext(), centers.get(i));
					sendHello(centers.get(i));
				}
			}
			else if (msg.what == 206){
				// Message 206 carries notices and alarm logs: the center's next expected id is
				// kept, the notices are stored and shown, and the alarm logs go the way of 146.
				ArrayList<NotifyLog> notify_logs = (ArrayList<NotifyLog>) rData.getSerializable("NotifyLog");
				if (notify_logs != null || rData.containsKey("Logs")) {
					// The stored center record is built from the reply's center_sn and expect_id
					// plus the dispatch server's serial. insert_center_sn and then
					// update_center_sn are called on every 206 message that carries notices or
					// logs.
					CenterSN center = proto.newCenterSN();
					center.sn = rData.getLong("center_sn");
					center.m_sn = dispatchServer.serialNumber;
					center.expect_id = rData.getInt("expect_id");
					sqlite.insert_center_sn(getApplicationContext(), center);
					sqlite.update_center_sn(getApplicationContext(), center);
					if (notify_logs != null)
						showNotifyLog(notify_logs);
				}
				if (rData.containsKey("Logs")) {
					// Rewrites what to 146 and calls handleMessage again synchronously on the same
					// message, so the alarm-log branch reads "Logs" from the same bundle.
					msg.what = 146;
					handleMessage(msg);
				}
			}
		}
	};

	/**
	 * True while a reconnect attempt is in progress, which keeps reconnect() from starting a
	 * second thread. It is cleared when the thread gives up or hands back -1, or when an auth
	 * reply arrives.
	 */
	private Boolean isreconnectting = false;

	/**
	 * Last step of the reconnect login. Whatever the result, getError records it and the attempt
	 * counts as finished.
	 */
	private MyHandler authKHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			getError(msg);
			isreconnectting = false;
		}
	};

	// after authentication succeeds, send the user credentials
	private MyHandler authHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// A failed UserAuth ends the attempt here, and UserAuthK is not sent.
			if (getError(msg) != 0) {
				isreconnectting = false;
				return;
			}
			Packet pkt = Packet.clone("UserAuthK", getHandle(), authKHandler);
			if (pkt == null)
				return;
			// Copies rData, which getError has just filled from the UserAuth reply, so the reply's
			// fields go back with UserAuthK together with the uuid, password and serial. getError
			// must run before this copy.
			sData = new Bundle(rData);
			sData.putString("bind_uuid", sqlite.get_uuid(getBaseContext()));
			sData.putString("pwd", password);
			sData.putLong("devicesn", serialNumber);
			sData.putBoolean("isMd5", false);
			if (pkt.makeSendBuffer(sData) == 0)
				rsThread.add(pkt);
		}
	};

	/**
	 * Runs at most one attempt at a time. A new thread waits 10 s. If an activity is visible, it
	 * only clears the flag and posts -1, so this method runs again after another 10 s. If no
	 * activity is visible and the queue reports a socket error, it reconnects, restarts the queue
	 * and sends UserAuth; authHandler then sends UserAuthK and authKHandler ends the attempt. If
	 * connect fails, another cycle starts.
	 */
	private void reconnect() {
			// reconnect if necessary

		if (isreconnectting == false) {
			isreconnectting = true;
			new Thread() {
				public void run() {
					synchronized (isreconnectting) {
						try {
							// This 10-second pause comes before every check, so retries are spaced
							// at least 10 s apart.
							sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (gcfg.get("sVisibleActivities") != null) {
							boolean sVisibleActivities = (Boolean) gcfg.get("sVisibleActivities");
							if (sVisibleActivities) {
								isreconnectting = false;
								ReconnectHandler.sendEmptyMessage(-1);
							} else {
								if (rsThread.getSocketError()) {
									// Pending packets are cleared and the queue thread is stopped
									// before connecting again, so nothing queued for the old
									// socket is sent on the new one.
									rsThread.clear();
									rsThread.stopThread();
									// Clears errNo and errMsgInner left from the previous attempt.
									authHandler.restruct();
									authKHandler.restruct();
									// The login name is the serial number formatted by
									// DsProtocol.formatSn.
									String user = DsProtocol.getInstance().formatSn(serialNumber);

									{

										Log.e("serialNumber = " + serialNumber);
										Log.e("majorVer = " + majorVer + ", minorVer = " + minorVer);
										dispatchServer = DispatchServer.getInstance();
										dispatchServer.setServerName(dispatchServerDns);
										dispatchServer.setPref(ihomePref);
										// A failed connect clears the flag and posts -1, which
										// schedules another attempt 10 s later.
										if (!dispatchServer.connect(user, majorVer, minorVer)) {
											isreconnectting = false;
											ReconnectHandler.sendEmptyMessage(-1);
										} else
										{
											// Sets up the queue the same way as
											// ConnectBinder.start. setSn reads the serial from the
											// reconnected dispatch server.
											rsThread.setDispatchServer(ConnectService.this.dispatchServer);
											rsThread.setReconnectHandler(ReconnectHandler);
											rsThread.startThread(); 
											rsThread.setSn(ConnectService.this.dispatchServer.serialNumber); 
											// UserAuth carries only the local IP of the send
											// queue, and its reply goes to authHandler.
											Packet pkt = Packet.clone("UserAuth", getHandle(), authHandler); 
											if (pkt != null) {
												String localip = rsThread.getLocalIp();
												sData = new Bundle();
													  sData.putString("localip", localip);
												  int err = pkt.makeSendBuffer(sData);
												  if (err == 0)
													rsThread.add(pkt);
											}

										}

									}
								} else {
									isreconnectting = false;
								}
							}
						}
						
					}

				};
			}.start();
		}
	}

	/**
	 * Configuration entry point for bound clients. setDispatchServer must be called before
	 * start(), which reads dispatchServer.serialNumber. setUser and setVersion supply what
	 * reconnect() later uses to log in again.
	 */
	public class ConnectBinder extends Binder {
		public void setDispatchServer(DispatchServer MyDispatchServer) {
			dispatchServer = MyDispatchServer;
		}

		public void setVersion(byte major, byte minor) {
			majorVer = major;
			minorVer = minor;
		}

		public void setUser(long sn, String pwd) {
			serialNumber = sn;
			password = pwd;
		}

		/**
		 * Restarts the send queue on a new thread, away from the caller's thread, and points it at
		 * the current dispatch server and at ReconnectHandler.
		 */
		public void start() {
			new Thread() {
				public void run() {
					rsThread.stopThread();
					rsThread.setDispatchServer(dispatchServer);
					rsThread.setReconnectHandler(ReconnectHandler);
					rsThread.startThread();
					rsThread.setSn(dispatchServer.serialNumber);
				};
			}.start();
		}
	};

	/**
	 * Base class for reply handlers. It keeps the last error number and message and, through
	 * getError, writes the outer rData field.
	 */
	public class MyHandler extends Handler {
		protected String errMsgInner;
		protected int errNo;

		/**
		 * Starts with no error recorded.
		 */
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

		// stores the reply data and returns its error number
		public int getError(Message msg) {
			rData = msg.getData();
			// A reply with no "errno" key reads as 0 and is treated as success.
			errNo = rData.getInt("errno");
			errMsgInner = rData.getString("errmsg");
			if (errNo != 0)
				Log.e(errMsgInner);
			return errNo;
		}
	}

/**
 * Maps device types 1 to 7 and 100 to their icons. Any other type, 200 for example, returns 0.
 */
private int getSecurityIcon(int devtype) {
	int ret = 0;
	if (devtype == 1)
		ret = R.drawable.device_safe_smoke_icon;
	else if (devtype == 2)
		ret = R.drawable.device_safe_coal_icon;
	else if (devtype == 3)
		ret = R.drawable.device_safe_infr_icon;
	else if (devtype == 4)
		ret = R.drawable.device_safe_door_icon;
	else if (devtype == 5)
		ret = R.drawable.device_safe_window_icon;
	else if (devtype == 6)
		ret = R.drawable.device_safe_lock_icon;
	else if (devtype == 7)
		ret = R.drawable.device_safe_help_icon;
	else if (devtype == 100)
		  ret = R.drawable.device_003;
	return ret;
}

/**
 * Shows one alarm in a system-alert dialog, since a service has no activity window. The dialog
 * cannot be cancelled. Its button stops any running countdown and records the log's uuid as read.
 */
private void showPushDialog(final AlarmLog Logs) {
	LayoutInflater inflater;
	inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	
	View layout = inflater.inflate(R.layout.liststyle_safe_push, null);
	View bk = layout.findViewById(R.id.RelativeLayout_safepush_main);
	ImageView img = (ImageView) layout.findViewById(R.id.img_safepush);
	TextView name = (TextView) layout.findViewById(R.id.text_safepush_name);
	TextView msg = (TextView) layout.findViewById(R.id.text_safepush_sms);
	TextView start = (TextView) layout.findViewById(R.id.text_safepush_start);
	TextView last = (TextView) layout.findViewById(R.id.text_safepush_last);
	
	// Clears the row background of the list-row layout, which this dialog reuses.
	bk.setBackgroundResource(0);
	img.setImageResource(getSecurityIcon(Logs.alarm_factoryid));
	name.setText(Logs.alarm_name);
	msg.setText(Logs.alarm_msg);
	// log_time is in seconds and Date needs milliseconds, so 1000 seconds becomes 1,000,000 ms.
	start.setText(sdf.format(new Date(Logs.log_time * 1000L)));		
	// TimeFormat.getInstance is called with the application context before the static
	// durationFormatSecond, the same pairing used in AlarmListAdapter.getView.
	TimeFormat.getInstance(this.getApplicationContext());
	last.setText(getString(R.string.timer_desp_last) + TimeFormat.durationFormatSecond(Logs.log_last_time));
	AlertDialog dialog = new AlertDialog.Builder(this.getApplicationContext()).setTitle(getString(R.string.safe_detail_log_title))
			 .setView(layout)
			.setCancelable(false).setPositiveButton(getString(R.string.ok_latelyrecord), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (timeout != null && timeout.isAlive() && !timeout.getStop())
							timeout.setStop(true);
						// Reads the stored uuid set for the master serial, adds this log's uuid (a
						// repeat adds nothing because it is a set) and writes the whole set back.
						ResultSet = sqlite.get_uuids(ConnectService.this.getApplicationContext(), dispatchServer.serialNumber);
			    		ResultSet.add(Logs.uuid);
						sqlite.update_logs(ConnectService.this.getApplicationContext(), dispatchServer.serialNumber,new ArrayList(ResultSet));
					}})
				.create();
		// TYPE_SYSTEM_ALERT lets a dialog built on the application context appear above other
		// apps. It needs the system alert window permission.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);  
		dialog.show();
}

private void createNotification(AlarmLog log) {
	// Before API 15 the notification is built once and later calls refresh its text, time and
	// content intent. From 15 on, each call builds a new one with its own intent, as NewBuilder is
	// shared with createAlarmNotification.
	if (Build.VERSION.SDK_INT < 15 && mNotification != null) {
		if (Build.VERSION.SDK_INT < 15) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("name", "远程视频");
			bundle.putInt("flag", 79);
			bundle.putLong("sn", devSn);
			bundle.putString("class", "VideoActivity");
			// Intent.putExtras copies the bundle's contents when called, so "moduleid" reaches the
			// intent only through the second putExtras call.
			intent.putExtras(bundle);
			bundle.putInt("moduleid", 121);
			intent.putExtras(bundle);
			intent.setClass(this, BridgeActivity.class);
			// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier visitor intent, so only
			// the newest notification's tap carries live extras.
			PendingIntent contentInten = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			setLatestEventInfo(mNotification, "您有客人到访了！", "点击查看实时监控", contentInten);
			mNotification.when = log.log_time * 1000L;
		}
	} else {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("name", "远程视频");
		bundle.putInt("flag", 79);
		bundle.putLong("sn", devSn);
		bundle.putString("class", "VideoActivity");
		intent.putExtras(bundle);
		bundle.putInt("moduleid", 121);
		intent.putExtras(bundle);
		intent.setClass(this, BridgeActivity.class);
		PendingIntent contentInten = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		if (Build.VERSION.SDK_INT < 15) {
			CharSequence tickerText = "您有访客";
			long when = log.log_time * 1000L;
			mNotification = new Notification(R.drawable.ic_launcher, tickerText, when);
			setLatestEventInfo(mNotification, "您有客人到访了！", "点击查看实时监控", contentInten);
		} else {
			NewBuilder = new Notification.Builder(this);
			NewBuilder.setSmallIcon(R.drawable.ic_launcher).setTicker("您有访客").setContentTitle("您有客人到访了！").setContentText("点击查看实时监控").setWhen(log.log_time * 1000L).setAutoCancel(true);
			NewBuilder.setContentIntent(contentInten);
			mNotification = NewBuilder.getNotification();
		}
	}
	// Sound, vibration and auto-cancel are added in both branches. Id 100 makes each visitor
	// notification replace the one before it.
	mNotification.defaults |= Notification.DEFAULT_SOUND;
	mNotification.defaults |= Notification.DEFAULT_VIBRATE;
	mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	mNotificationManager.notify(100, mNotification);
}
	// Notification.setLatestEventInfo is gone from the SDK: the same fields, set directly.
	private static void setLatestEventInfo(Notification n, CharSequence title, CharSequence text, PendingIntent intent) {
		n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		n.contentIntent = intent;
	}
	/**
	 * Copy of gcfg's "unread_logs", reloaded on every alarm notification.
	 */
	private int  unread = 0;

	/**
	 * Adds NewCount to the stored unread total; for example, 3 stored plus 2 new shows 5 in the
	 * title and badge and stores 5 back. It stops any running countdown and posts under id 123.
	 * Because request code 123 is separate from the visitor notification's code 0, both can be
	 * showing.
	 */
	private void createAlarmNotification(AlarmLog log, int NewCount) {

		unread = gcfg.getInt("unread_logs");  
		unread += NewCount;  
		if (Build.VERSION.SDK_INT < 15 && mNotification != null) {
			if (Build.VERSION.SDK_INT < 15) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("unread_logs", unread);
				bundle.putString("class", "SecurityLogActivity");
				intent.putExtras(bundle);
				intent.setClass(this, BridgeActivity.class);
				PendingIntent contentInten = PendingIntent.getActivity(this, 123, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				setLatestEventInfo(mNotification, "您有" + unread + "条未读报警日志", log.alarm_msg, contentInten);
				mNotification.when = log.log_time * 1000L;
				mNotification.number = unread;
			if (timeout != null && timeout.isAlive() && !timeout.getStop())
				timeout.setStop(true);
			}
		} else {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("unread_logs", unread);
			bundle.putString("class", "SecurityLogActivity");
			intent.putExtras(bundle);
			intent.setClass(this, BridgeActivity.class);

			if (timeout != null && timeout.isAlive() && !timeout.getStop())
				timeout.setStop(true);
			// Request code 123 keeps the visitor notification's intent (code 0) from being cancelled.
			PendingIntent contentInten = PendingIntent.getActivity(this, 123, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			if (Build.VERSION.SDK_INT < 15) {
				CharSequence tickerText = "您有一条新报警消息";
				long when = log.log_time * 1000L;
				mNotification = new Notification(R.drawable.ic_launcher, tickerText, when);
				mNotification.number = unread;
				setLatestEventInfo(mNotification, "您有" + unread + "条未读报警日志", log.alarm_msg, contentInten);
			} else {
				NewBuilder = new Notification.Builder(this);
				NewBuilder.setSmallIcon(R.drawable.ic_launcher).setTicker("您有一条新报警消息").setContentTitle("您有" + unread + "条未读报警日志").setContentText(log.alarm_msg).setWhen(log.log_time * 1000L).setNumber(unread).setAutoCancel(true);
				NewBuilder.setContentIntent(contentInten);
				mNotification =  NewBuilder.getNotification();
			}
		}
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify((int) 123, mNotification); 
		// The new total is written back only after notify, so the next call starts from it.
		gcfg.put("unread_logs", unread);
	}
	/**
	 * Alarms collected for the open alarm dialog. The adapter reads this field on every call, so
	 * replacing it with a new list empties the dialog.
	 */
	private ArrayList<AlarmLog> AlarmList = new ArrayList<AlarmLog>();
	/**
	 * Adapter over the outer AlarmList, using the list-row layout. Each recycled row caches its
	 * views in a ViewHolder tag.
	 */
	public class AlarmListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;
		
		public final class ViewHolder {
			ImageView img;
			TextView name;
			TextView msg;
			TextView start;
			TextView last;
			RelativeLayout bk;
		}

		public AlarmListAdapter(Context context) {
			
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return AlarmList != null ? AlarmList.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and looks up the views only when no recycled row is offered. Otherwise it
			// reuses the holder stored in the row's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_safe_push, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img_safepush);		
				holder.name = (TextView) convertView.findViewById(R.id.text_safepush_name);
				holder.msg = (TextView) convertView.findViewById(R.id.text_safepush_sms);
				holder.start = (TextView) convertView.findViewById(R.id.text_safepush_start);
				holder.last = (TextView) convertView.findViewById(R.id.text_safepush_last);
				holder.bk = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout_safepush_main);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int i = AlarmList.size()- position - 1;
			holder.bk.setBackgroundResource(0);
			// Rows are filled in AlarmList order from position, with the same icon, time and
			// duration formatting as showPushDialog.
			holder.img.setImageResource(getSecurityIcon(AlarmList.get(position).alarm_factoryid));
			holder.name.setText(AlarmList.get(position).alarm_name);
			holder.msg.setText(AlarmList.get(position).alarm_msg);
			holder.start.setText(sdf.format(new Date(AlarmList.get(position).log_time * 1000L)));
			TimeFormat.getInstance(this.context);
			holder.last.setText(getString(R.string.timer_desp_last)+ 
            TimeFormat.durationFormatSecond(AlarmList.get(position).log_last_time));	
			return convertView;
		}

	}
	  /**
	   * A new layout is inflated on every call but shown only when a new dialog is built. Because
	   * the adapter is the shared alarmAdapter, an open dialog shows the appended logs after
	   * notifyDataSetChanged.
	   */
	  public void showNotifyAlarm(ArrayList<AlarmLog> Logs){
		  LayoutInflater inflater;
		  inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		  View layout = inflater.inflate(R.layout.list_notify_dalog, null);
		  ListView notify_list = (ListView) layout.findViewById(R.id.LinearLayout_notify_list);
		  notify_list.setAdapter(alarmAdapter);

		  for (int i = 0; i < Logs.size(); i++)	{ 
	    		AlarmLog alarm_log = Logs.get(i);
	    		AlarmList.add(alarm_log);
		  }
		// Only one alarm dialog exists at a time; later calls just append to AlarmList and refresh
		// the adapter. Both buttons empty the list and allow a new dialog.
		if (alarmDaliog == true) {
			alarmDaliog = false;
			Alarmdialog = new AlertDialog.Builder(this.getApplicationContext()).setTitle(getString(R.string.resave_alarm))
					.setView(layout)
					.setCancelable(false).setPositiveButton(getString(R.string.ok_latelyrecord), 
										 new DialogInterface.OnClickListener() {
						 						public void onClick(DialogInterface dialog, int which) {
						 						Alarmdialog.dismiss();
						 						AlarmList = new ArrayList<AlarmLog>();
						 						alarmDaliog = true;
								}
					}).setNegativeButton(getString(R.string.safe_to_detail),new DialogInterface.OnClickListener() {
						// Empties the list, allows a new dialog, opens SecurityLogActivity and
						// stops any running countdown.
						public void onClick(DialogInterface dialoginterface, int i) {
							AlarmList = new ArrayList<AlarmLog>();
							alarmDaliog = true;
							Intent intent = new Intent();
							// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
							// from a service context, not an activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(getApplicationContext(), SecurityLogActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);	
							if (timeout != null && timeout.isAlive() && !timeout.getStop())
								timeout.setStop(true);
						}
					}).create();
			Alarmdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);  
			Alarmdialog.show();
		}
		alarmAdapter.notifyDataSetChanged();
	}
   
	  /**
	   * Adapter for the notice dialog. Its row count is the length of notice_tip, which is one,
	   * and the row shows the unread-count text.
	   */
	  public class MyListAdapter extends BaseAdapter {
			private LayoutInflater mInflater;
			private Context context;
			public final class ViewHolder {
				TextView title;
			}
				public MyListAdapter(Context context) {

			    	this.context = context;
					this.mInflater = LayoutInflater.from(context);
				}

				@Override
				public int getCount() {
					return notice_tip != null ? notice_tip.length : 0;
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
						convertView = mInflater.inflate(R.layout.list_item, null);
						holder.title = (TextView) convertView.findViewById(R.id.notice_tip);
						convertView.setTag(holder);
					} else {

						holder = (ViewHolder) convertView.getTag();
					}
					holder.title.setText(notice_tip[position]);
					return convertView;
				}
			}
			
	  /**
	   * Adds each notice to NoticeList and passes it to sqlite.update_notice. The count text
	   * covers all notices since the dialog opened; for example, calls with 3 and then 2 notices
	   * show 5. As with alarms, only one notice dialog exists at a time, and later calls refresh
	   * its row.
	   */
	  public void showNotifyLog(ArrayList<NotifyLog> notify_logs ) {
		  LayoutInflater inflater;
		  inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		  View layout = inflater.inflate(R.layout.list_notify_dalog, null);
		  ListView notify_list = (ListView) layout.findViewById(R.id.LinearLayout_notify_list);
		  notify_list.setAdapter(mySimpleAdapter);
		  for (int i = 0; i < notify_logs.size(); i++)	{ 
		    		NotifyLog notify_log = notify_logs.get(i);
		    		this.NoticeList.add(notify_log);
		    		sqlite.update_notice(this.getApplicationContext(), notify_log);
		  }
		  notice_tip[0] = "你有" + NoticeList.size() + "条未读公告信息";
		 if (notifyDaliog == true) {
			 notifyDaliog = false;
			Noticedialog = new AlertDialog.Builder(this.getApplicationContext()).setTitle(getString(R.string.resave))// 设置对话框标题
						.setView(layout)
						.setCancelable(false).setPositiveButton(getString(R.string.ok_latelyrecord), 
											 new DialogInterface.OnClickListener() {
							 						public void onClick(DialogInterface dialog, int which) {
								 						Noticedialog.dismiss();
								 						NoticeList = new ArrayList<NotifyLog>();
								 						notifyDaliog = true;
										}
									}).setNegativeButton(getString(R.string.safe_to_detail),new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialoginterface, int i) {

											// Both buttons empty NoticeList and set notifyDaliog
											// back to true, so the next notice push opens a new
											// dialog.
											Noticedialog.dismiss();
											NoticeList = new ArrayList<NotifyLog>();
											notifyDaliog = true;
											  Intent intent = new Intent();
											  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											  intent.setClass(getApplicationContext(), NoticePageActivity.class);
											  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											  startActivity(intent);
										}
									}).create();
			Noticedialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);  
			Noticedialog.show();
		}
		mySimpleAdapter.notifyDataSetChanged();
	}
	  
	  /**
	   * Counts down in one-minute ticks and posts to myMessageHandler. stop is volatile, so a
	   * setStop from the main thread is seen by this loop.
	   */
	  public class TimeOutThread extends Thread{
	  		private volatile boolean stop = false;
			private int time;

			public void setStop(boolean stop) {
				this.stop = stop;
			}
			public boolean getStop() {
				return stop;
			}

			public void setTime(int time) {
				this.time = time;
			}

			public int getTime() {
				return time;
			}

			public TimeOutThread(){
				time = 0;
			}
			public TimeOutThread(int time){
				this.time = time;
			}

		    @Override
		    public void run(){
		    	// stop is checked only at the top of the loop. A stop set during the 60 s sleep
		    	// ends the loop after that sleep, with no further DEADTIME posted.
		    	while(!stop){
		    		if(time > 0){
		                try {
		                	Message msg = new Message();
							msg.what = MSGWHAT_DEADTIME;
							msg.arg1 = time;
							myMessageHandler.sendMessage(msg);
		                    Thread.sleep(60000);
		                } catch (InterruptedException ie) {
		                    // Sets the thread's interrupt status again after catching the
		                    // interrupt, and the tick still counts down.
		                    Thread.currentThread().interrupt();
		                }
		    			time--;
		    		}else{
		    			// When the count reaches 0, TIMEOUT is posted once and the loop exits.
		    			Message msg = new Message();
		    			msg.what = MSGWHAT_TIMEOUT;
		    			myMessageHandler.sendMessage(msg);
		    			stop = true;
		    			break;
		    		}
		    	}
		    }
	  }
    ArrayList<BindPhoneInfor> bindApplyList = new ArrayList<BindPhoneInfor>();
    /**
     * Handles the CmdBindOperation reply. Action 1 is labelled approve and any other action
     * reject. Result 0 shows success, 78 names the existing binder and 77 reports that the list is
     * full; other results show no dialog.
     */
    private Handler phoneBindOperationHandle = new MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (getError(msg) != 0)
            	AlertToast.showAlert(getApplicationContext(),getString(R.string.err_operate));
            else {
            	int result = rData.getInt("result");
				System.out.println("result:" + result);
            	int action = rData.getInt("action");  	
            	String action_str;
            	if (action == 1)
            		action_str = getString(R.string.approve);
            	else
            		action_str = getString(R.string.reject);
            	if (result == 0) {
								    AlertDialog Dialog = new AlertDialog.Builder(getApplicationContext())
								    .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
								    .setTitle(action_str + getString(R.string.bind_apply_succ))
								    .setCancelable(true).setNegativeButton(getString(R.string.ok),
								    	new DialogInterface.OnClickListener() {
								    		public void onClick(
								    				DialogInterface dialog, int which) {
								    			dialog.dismiss();
								    		}
								    	}).create();
				Dialog.getWindow().setType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				Dialog.show();
            	}
        		else if (result == 78) {
        			String name = rData.getString("name");
        			String modle = rData.getString("modle");
    				AlertDialog Dialog = new AlertDialog.Builder(
    						getApplicationContext())
    						.setIcon(
    								getResources().getDrawable(
    										android.R.drawable.ic_dialog_alert))
    						.setTitle(getString(R.string.err_operate))
    						.setMessage(getString(R.string.already) + "[" + name + "]" + getString(R.string.done))   // 已被[xxx]绑定
    						.setCancelable(true)
    						.setNegativeButton(getString(R.string.ok),
    								new DialogInterface.OnClickListener() {
    									public void onClick(
    											DialogInterface dialog, int which) {
    										dialog.dismiss();

    									}
    								}).create();

    				Dialog.getWindow().setType(
    						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);	
    				Dialog.show();
        		}
        		else if (result == 77) {
    				AlertDialog Dialog = new AlertDialog.Builder(
    						getApplicationContext())
    						.setIcon(
    								getResources().getDrawable(
    										android.R.drawable.ic_dialog_alert))
    						.setTitle(R.string.err_operate)
    						.setMessage(getString(R.string.bin_apply_full))
    						.setCancelable(true)
    						.setNegativeButton(getString(R.string.cancel),
    								new DialogInterface.OnClickListener() {
    									public void onClick(
    											DialogInterface dialog, int which) {
    										dialog.dismiss();
    									}
    								}).create();
    				Dialog.getWindow().setType(
    						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    				Dialog.show();      		
        		}
            }     

        }
    };
    /**
     * Sends an approve (1) or reject (2) decision for a bind request. The phone's own uuid from
     * sqlite goes along as operation_uuid.
     */
    public void bindOperation(int action, String re_uuid) {
        Packet pkt = Packet.clone("CmdBindOperation", this.getHandle(), this.phoneBindOperationHandle);
        if (pkt == null)
            return;
        sData = new Bundle();
        sData.putInt("action", action);
        sData.putString("reuqest_uuid", re_uuid);
        sData.putString("operation_uuid", sqlite.get_uuid(getBaseContext()));
        if (pkt.makeSendBuffer(this.sData) == 0)
            this.rsThread.add(pkt);
    }
    /**
     * Shows one system-alert dialog per request, stacked on top of each other. trim is called on
     * name, model and description, so each must be non-null. The detail button passes every field
     * to BindOperationActivity.
     */
    public void showBindApply(ArrayList<BindPhoneInfor> applyList){
		for (int i = 0; i < applyList.size(); i++) {
			final BindPhoneInfor applyInfor = applyList.get(i);
			final String reuqest_uuid = applyInfor.uuid;
			String bind_infor = "姓名：" + applyInfor.name.trim() + 
			                     "\n型号：" + applyInfor.modle.trim() + 
			                     "\n描述：" + applyInfor.mesg.trim();
			AlertDialog Dialog = new AlertDialog.Builder(
					getApplicationContext())
					.setIcon(
							getResources().getDrawable(
									android.R.drawable.ic_dialog_alert))
					.setTitle(R.string.bin_apply_tip)
					.setMessage(bind_infor)
					.setCancelable(true)
					.setPositiveButton(getString(R.string.approve),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									 dialog.dismiss();
									 bindOperation(1,reuqest_uuid);
								}
							})
					.setNegativeButton(getString(R.string.reject),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									 dialog.dismiss();
									 bindOperation(2,reuqest_uuid);
								}
							})
					.setNeutralButton(getString(R.string.detail),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									 dialog.dismiss();
									 Intent intent = new Intent();
									 Bundle bundle = new Bundle();
									 bundle.putString("name", applyInfor.name);
									 bundle.putString("mesg", applyInfor.mesg);
									 bundle.putString("phone_number", applyInfor.phone_number);
									 bundle.putString("modle", applyInfor.modle);
									 bundle.putString("time", applyInfor.time);
									 bundle.putString("uuid", applyInfor.uuid);
									 intent.putExtras(bundle);
									 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									 intent.setClass(getApplicationContext(), BindOperationActivity.class);
									 startActivity(intent);	
								}
							}).create();
			Dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			Dialog.show();
		}
	}

	public final class ViewHolder {
		RelativeLayout bk;
		ImageView img;
		TextView last;
		TextView msg;
		TextView name;
		TextView start;
	}
}
