/*
 * Lists public shared devices, either fetched from the server for one category or read from the
 * local collection store, and opens the one the user taps. A tap asks the server for that device's
 * current record, then LoginTask connects to the dispatch server as the device's master, starts
 * rsThread and queues UserAuth. authHandler answers the reply with UserAuthK, and authKHandler
 * fills gcfg with the device type, flags and version data. LoginTask's background loop waits until
 * gcfg holds "devtype", so the UserAuthK reply, a cancel or the timeout is what ends it. Depending
 * on the version check, authKHandler then shows an error, offers an update through UpdateService,
 * or calls loginFristPage, which seeds gcfg, sends a time sync and starts DeviceActivity; sData,
 * rData, gcfg and rsThread are shared fields inherited from MyActivity.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridero.ehome.net.http.HttpPacket;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.ClientType;
import com.pridero.ehome.proto.DispatchServer;
import com.pridero.ehome.proto.DsProtocol.PublicDevice;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.MyCrypt;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class SmartEyesDeviceActivity extends MyActivity {
	/**
	 * Seconds; the login wait loop compares it times 1000 against elapsed milliseconds, so 20
	 * allows up to 20000 ms.
	 */
	public static final int LOGIN_TIMEOUT = 20; // 20s

	/**
	 * Rows shown by MyListAdapter, replaced wholesale by the server list or by the local
	 * collection.
	 */
	private List<PublicDevice> devList = new ArrayList<PublicDevice>();
	/**
	 * Snapshot of the local collection, used only to set the collected flag on matching devList
	 * entries.
	 */
	private List<PublicDevice> devListColl = new ArrayList<PublicDevice>();
	private ListView List;
	private TextView head_title;
	private TextView tip_tex;
	private RelativeLayout tip_layout;
	private Button btn_search;
	/**
	 * Result of the single-device lookup made when a row is tapped.
	 */
	private List<PublicDevice> devs = new ArrayList<PublicDevice>();
	/**
	 * Device of the last tapped row; the login handlers and loginFristPage read its master_sn,
	 * master_pwd, sn and type.
	 */
	private PublicDevice cur_dev;
	/**
	 * When true, authKHandler refuses devices whose dfflags mark them as non-VIP instead of
	 * storing vip=false.
	 */
	private boolean loginvip = false;
	private Bundle params;
	/**
	 * Saved by the scroll listener and reapplied after each setAdapter, so rebuilding the list
	 * keeps the user's place.
	 */
	private int scrollPos;
	private int scrollTop;

	int pid;
	int tid;
	int cid;

	/**
	 * Decides whether a row's collect button removes the device from the local store or adds it.
	 */
	String page_type = "collection";// collection和serch

	private LoginTask loginTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classify);
		getViews();
		Intent intent = this.getIntent();
		params = intent.getExtras();
	}

	@Override
	public void onStart() {
		super.onStart();
		// With extras the screen lists the server's devices for the pid/tid/cid category; without
		// them it shows the local collection and page_type stays "collection".
		if (params != null) {
			head_title.setText(params.getString("name"));
			page_type = params.getString("type");
			pid = params.getInt("pid", 0);
			tid = params.getInt("tid", 0);
			cid = params.getInt("cid", 0);
			getPublicDeviceList();
		} else {
			getCollectedDevice();
		}
		if (page_type.equals("serch")) {
			btn_search.setVisibility(View.GONE);
		}
		// Any running rsThread session is stopped whenever the screen starts; only LoginTask
		// starts a new one.
		rsThread.stopThread();
		LogoDownload.setStop(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void getData() {
		getPublicDeviceList();
	}

	@Override
	public void onClickBk(View v) {
		finish();
	}

	private void getViews() {
		head_title = (TextView) findViewById(R.id.text_pagestyle3_title);
		head_title.setText(R.string.collect);
		List = (ListView) findViewById(R.id.listview_classify);
		tip_layout = (RelativeLayout) findViewById(R.id.button_pagestyle3_tip);
		tip_tex = (TextView) findViewById(R.id.button_pagestyle3_tip_text);
		btn_search = (Button) findViewById(R.id.button_pagestyle3_save);
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// State 0 is SCROLL_STATE_IDLE, so the first visible position is saved only once
				// scrolling stops, while the top offset of the first child is saved on every state
				// change (0 when the list has no children).
				if (scrollState == 0) {
					scrollPos = List.getFirstVisiblePosition();
				}
				if (devList != null) {
					View v = List.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		List.setDivider(null);
		List.setSelectionFromTop(scrollPos, scrollTop);
	}

	private void getCollectedDevice() {
		// Loads the collected devices from the local sqlite store; the tip text is shown when none
		// are stored.
		devList = sqlite.get_pub_dev(context);
		if (devList.size() != 0 && devList != null) {
			tip_layout.setVisibility(View.GONE);
			List.setAdapter(new MyListAdapter(this));
			List.setSelectionFromTop(scrollPos, scrollTop);
		} else {
			tip_layout.setVisibility(View.VISIBLE);
			tip_tex.setText("你未收藏任何设备");
		}

	}

	/**
	 * Handles the single-device lookup: it refreshes cur_dev from the entry with the same sn and
	 * logs in with the formatted master_sn; an empty result means the device is no longer shared.
	 */
	private Handler getPublicDeviceHandler = new MyActivity.MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			int error = getError(msg);
			if (error == 0) {
				devs = (ArrayList<PublicDevice>) rData
						.getSerializable("SharedDevice");
				if (devs.size() > 0) {
					for (int i = 0; i < devs.size(); i++) {
						// With no matching sn, cur_dev keeps the data of the tapped row.
						if (cur_dev.sn == devs.get(i).sn) {
							cur_dev = devs.get(i);
							break;
						}
					}
					loginTask = new LoginTask();
					loginTask.execute(proto.formatSn(cur_dev.master_sn));
				} else {
					AlertToast.showAlert(context, getString(R.string.device_cancel_share));
				}

			}
		}
	};

	/**
	 * Same request as the list query, but with category fields set to 0 and the sn array naming
	 * the devices wanted.
	 */
	private void getPublicDevice(long[] sn) {
		HttpPacket pkt = HttpPacket.clone(this, "GetPublicDevice",
				getPublicDeviceHandler);
		if (pkt != null) {
			try {
				// The request id is the MD5 of the text of a time-seeded random long, e.g. a value
				// of -42 hashes the 3 bytes of "-42".
				Random random = new Random(System.currentTimeMillis());
				String str_random = random.nextLong() + "";
				byte id[] = MyCrypt.encodeByMd5(str_random.getBytes(),
						str_random.getBytes().length);
				sData = new Bundle();
				sData.putByteArray("id", id);
				sData.putDouble("version", localVersion);
				sData.putInt("tid", 0);
				sData.putInt("pid", 0);
				sData.putInt("cid", 0);
				sData.putLongArray("sn", sn);
				pkt.makeSendBuffer(sData);
				pkt.SendRequest("GET");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles the category list: marks each server device whose sn appears in the local collection
	 * as collected, by comparing every pair, then rebuilds the adapter.
	 */
	private Handler getPublicDeviceListHandler = new MyActivity.MyHandler() {
		@Override
		public void handleMessage(Message msg) {

			int error = getError(msg);
			if (error == 0) {
				devList = (ArrayList<PublicDevice>) rData
						.getSerializable("SharedDevice");
				devListColl = sqlite.get_pub_dev(context);
				if (devList.size() != 0 && devList != null) {
					tip_layout.setVisibility(View.GONE);
					for (int i = 0; i < devList.size(); i++) {
						long dev_sn = devList.get(i).sn;
						for (int j = 0; j < devListColl.size(); j++) {
							if (dev_sn == devListColl.get(j).sn) {
								devList.get(i).collected = true;
							}
						}
					}
					List.setAdapter(new MyListAdapter(
							SmartEyesDeviceActivity.this));
					List.setSelectionFromTop(scrollPos, scrollTop);
					// The inherited myTask is flagged cancelled once data has arrived, unless it
					// already is.
					if (!myTask.isCancelled()) {
						myTask.setCancel(true);
					}
				} else {
					tip_layout.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * tid takes precedence: with tid=5 and pid=2 only tid 5 is sent; with tid=0 the pid is sent,
	 * even when it is 0. cid is always sent.
	 */
	private void getPublicDeviceList() {
		HttpPacket pkt = HttpPacket.clone(this, "GetPublicDevice",
				getPublicDeviceListHandler);
		try {
			if (pkt != null) {
				Random random = new Random(System.currentTimeMillis());
				String str_random = random.nextLong() + "";
				byte id[] = MyCrypt.encodeByMd5(str_random.getBytes(),
						str_random.getBytes().length);

				sData = new Bundle();
				sData.putByteArray("id", id);
				sData.putDouble("version", localVersion);
				if (tid != 0) {
					sData.putInt("tid", tid);
				} else {
					sData.putInt("pid", pid);
				}
				sData.putInt("cid", cid);

				pkt.makeSendBuffer(sData);
				pkt.SendRequest("GET");
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Connects and authenticates off the UI thread; the result depends on the auth handlers
	 * writing "devtype" into gcfg.
	 */
	class LoginTask extends MyAsyncTask {
		private int err = 0;

		public LoginTask() {
			super(SmartEyesDeviceActivity.this, SmartEyesDeviceActivity.this.getResources().getString(
					R.string.info_logining));
		}

		@Override
		protected Boolean doInBackground(String... strs) {
			synchronized (this) {
				myStop = false;
				// Clearing gcfg first means a "devtype" left from an earlier login cannot end the
				// wait loop at once; both auth handlers are reset as well.
				gcfg.clear();
				authHandler.restruct();
				authKHandler.restruct();

				// The repeated isCancelled checks let showLoginError's cancel stop the task
				// between steps.
				if (isCancelled())
					return false;

				if (strs.length != 1)
					return false;

				String user = strs[0];
				if (isCancelled())
					return false;

				dispatchServer = DispatchServer.getInstance();

				dispatchServer.setServerName(dispatchServerDns);
				dispatchServer.setPref(ihomePref);

				if (isCancelled())
					return false;

				// user is the formatted master serial; on failure the dispatch server's errNo is
				// kept for doError.
				if (!dispatchServer.connect(user, majorVer, minorVer)) {
					err = dispatchServer.errNo;
					return false;
				}

				if (isCancelled())
					return false;

				rsThread.setDispatchServer(dispatchServer);
				if (!rsThread.startThread()) {
					// Code 100 marks a failed rsThread start for getErrStr.
					err = 100;
					return false;
				}

				// The UserAuth reply goes to authHandler; the packet carries the local IP reported
				// by rsThread.
				Packet pkt = Packet.clone("UserAuth", getHandle(), authHandler);
				if (pkt == null)
					return false;
				String localIp = rsThread.getLocalIp();
				sData = new Bundle();
				sData.putString("localip", localIp);

				// makeSendBuffer returns nonzero on failure, and that value becomes the error
				// shown by doError.
				err = pkt.makeSendBuffer(sData);
				if (err == 0)
					rsThread.add(pkt);
				else
					return false;

				gcfg.put("dispatchServer", dispatchServer);
				long startTime = System.currentTimeMillis();
				long nowTime = System.currentTimeMillis();
				// Polls once per second; the loop ends when "devtype" appears or the task is
				// cancelled, both then returning true, and after more than LOGIN_TIMEOUT seconds
				// it sets err 24 and returns false.
				while (true) {
					if (gcfg.get("devtype") != null)
						break;
					else if (isCancelled())
						break;
					else if ((nowTime - startTime) > (LOGIN_TIMEOUT * 1000)) {
						err = 24; // 超时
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
				return true;
			}
		}

		@Override
		protected void doError() {
			rsThread.stopThread();
			if (err == 12) {
				showUpdate(
						getErrStr(err, getString(R.string.loginfail)),
						err);
			} else {
				showLoginError(getErrStr(err, getString(R.string.loginfail)));
			}
		}
	}

	/**
	 * Receives the UserAuth reply and sends UserAuthK, whose reply goes to authKHandler.
	 */
	private MyHandler authHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			int errNo = getError(msg);

			if (errNo != 0) {
				showLoginError(getErrStr(errNo, getString(R.string.loginfail)));
				return;
			}
			Packet pkt = Packet.clone("UserAuthK", getHandle(), authKHandler);
			if (pkt == null) {
				showLoginError(getString(R.string.loginfail));
				return;
			}

			gcfg.put("global_ip", rData.getInt("global_ip"));

			// The reply bundle is copied and extended with the stored binding uuid, the device's
			// master password and the dispatch server's serial number.
			sData = new Bundle(rData);
			String bind_uuid = sqlite.get_uuid(getBaseContext());
			sData.putString("bind_uuid", bind_uuid);
			sData.putString("pwd", cur_dev.master_pwd);
			sData.putLong("devicesn", dispatchServer.serialNumber);
			sData.putBoolean("isMd5", false);

			int err = pkt.makeSendBuffer(sData);
			if (err != 0) {
				showLoginError(getErrStr(pkt.getErrNo(),
						getString(R.string.loginfail)));
				return;
			}
			rsThread.add(pkt);
		}
	};

	private String newVer;

	/**
	 * Receives the UserAuthK reply, records device data in gcfg and decides between error, update
	 * prompt and opening the device.
	 */
	private MyHandler authKHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			int devtype, devsubtype;
			HashMap<Integer, String> verValues;
			int dfflags;

			int errNo = getError(msg);

			if (errNo != 0) {
				showLoginError(getErrStr(errNo, getString(R.string.loginfail)));
				return;
			}

			devtype = rData.getInt("devtype");
			devsubtype = rData.getInt("devsubtype");

			dfflags = rData.getInt("dfflags");
			// Non-VIP means bit 4 clear and bit 2 set: dfflags 2 gives vip=false, while 6 or 0
			// give vip=true.
			if ((dfflags & 4) == 0
					&& (dfflags & 2) != 0) {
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

			verValues = (HashMap<Integer, String>) rData.getSerializable(
					"vervalues");
			// Storing devtype here is what ends LoginTask's wait loop.
			gcfg.put("devtype", devtype);
			gcfg.put("devsubtype", devsubtype);
			gcfg.put("vervalues", verValues);
			gcfg.put("cfgurl", "http://" + getString(R.string.server_dns));
			// Key 3 holds the newest version string; key 6 the English release notes, key 7 the
			// notes for any other language setting.
			String maxVer = verValues.get(3);
			String NewVerDesp;
			if (ihomePref.getString("language", "zh").equals("en")) {
				NewVerDesp = verValues.get(6);
			} else {
				NewVerDesp = verValues.get(7);
			}
			if (maxVer == null) {
				showLoginError(getString(R.string.loginfail));
			} else {
				newVer = maxVer;
				double maxver = Double.parseDouble(maxVer);
				// Only device type 5 with a subtype that ClientType supports may continue; any
				// other gets the newversion message.
				if (devtype != 5
						|| !ClientType.getInstance().isSupport(devsubtype)) {
					showLoginError(getString(R.string.newversion).replace("%s",
							verValues.get(3)));
				} else if (localVersion < maxver) {
					// The prompt is skipped when the user chose no-remind for this exact version
					// (no_remind "2.1", maxVer "2.1") or a download is already running; the device
					// opens directly.
					if (ihomePref.getString("no_remind", "").length() != 0
							&& ihomePref.getString("no_remind", "").equals(
									newVer)) {
						loginFristPage();
						return;
					} else if (binder != null
							&& (binder != null && !binder.isCancelled())) {
						// 下载中
						loginFristPage();
						return;
					}
					// Binding lets conn receive the DownloadBinder that the update dialog's button
					// starts; showUpdate with errNo 0 offers the checkbox and both buttons.
					Intent intent = new Intent(SmartEyesDeviceActivity.this,
							UpdateService.class);
					bindService(intent, conn, Context.BIND_AUTO_CREATE);
					startService(intent);
					showUpdate(
							getString(R.string.lowerversion).replace("%s",
									verValues.get(3))
									+ "\n"
									+ getString(R.string.lowerversion_desp)
									+ "\n" + NewVerDesp, 0);
				} else {
					loginFristPage();
				}
			}
		}
	};

	private UpdateService.DownloadBinder binder;

	/**
	 * Keeps the UpdateService binder and passes it the version to fetch.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (UpdateService.DownloadBinder) service;
			binder.setVersion(newVer);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	// ----------------------------------时间同步协议----------------------------------

	MyHandler timeHandler = new MyHandler() {
	};

	/**
	 * Milliseconds since the epoch divided by 1000 and cast to int, e.g. 5500 ms gives 5.
	 */
	public static int getCurrentUtcTime() {
		Date date = new Date();
		long time = date.getTime();
		return (int) (time / 1000);

	}

	/**
	 * Registers the current handle under "timeHandler" once, then queues CmdTimeSync with the
	 * device serial and the current UTC seconds.
	 */
	private void SendCurrentUtcTime() {
		// 注册 handler
		if (getHandle("timeHandler") == null) {
			pushHandle("timeHandler", getHandle());
		}

		Packet pkt = Packet.clone("CmdTimeSync", 0, timeHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			sData.putInt("utc", getCurrentUtcTime());
			sData.putInt("err", 0);

			if ((pkt.makeSendBuffer(sData) != 0)) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),
						getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	// ----------------------------------时间同步协议 end

	// 自定义adapter
	private class MyListAdapter extends BaseAdapter {
		/**
		 * Adapter reading rows straight from devList, so getCount follows that list.
		 */
		private LayoutInflater mInflater;

		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return devList.size();
		}

		@Override
		public Object getItem(int position) {
			// Row data is read from devList by position; getItem and getItemId are not used for
			// it.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Standard holder recycling: views are looked up once per inflated row and cached in
			// its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_public_device, null);
				holder.coll_img = (ImageView) convertView.findViewById(R.id.liststyle_public_img_collect);
				holder.title_img = (ImageView) convertView.findViewById(R.id.liststyle_public_device_title_img);
				holder.title = (TextView) convertView.findViewById(R.id.liststyle_public_device_title);
				holder.desp = (TextView) convertView.findViewById(R.id.liststyle_public_device_desc);
				holder.bar = (View) convertView.findViewById(R.id.RelativeLayout_liststyle_public_device);
				holder.type = (TextView) convertView.findViewById(R.id.liststyle_public_device_style);
				holder.addr = (TextView) convertView.findViewById(R.id.liststyle_public_device_place);
				holder.coll_tex = (TextView) convertView.findViewById(R.id.TextView_coll_tex);
				holder.coll_layout = (RelativeLayout) convertView.findViewById(R.id.liststyle_public_layout_collect);
				holder.colled_layout = (RelativeLayout) convertView.findViewById(R.id.liststyle_public_layout_collected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// img
			holder.title_img.setImageResource(getDeviceImg(devList.get(position).type));
			holder.title.setText(devList.get(position).name);
			holder.desp.setText(getString(R.string.description) + devList.get(position).desc);
			holder.addr.setText(getString(R.string.region)
					+ devList.get(position).province + devList.get(position).town);
			holder.type.setText(getString(R.string.category) + devList.get(position).category);
			// 初始化时收藏的记录字符串
			if (page_type.equals("collection")) {
				holder.coll_tex.setText(getString(R.string.cancle_coll));
			}
			// The collected flag picks which of the two layouts is visible.
			if (devList.get(position).collected) {
				holder.colled_layout.setVisibility(View.VISIBLE);
				holder.coll_layout.setVisibility(View.GONE);
			} else {
				holder.colled_layout.setVisibility(View.GONE);
				holder.coll_layout.setVisibility(View.VISIBLE);
			}

			// Listeners are re-attached on every bind so a recycled row acts on its current
			// position.
			addClickListener(holder, position);
			return convertView;
		}

		private void addClickListener(final ViewHolder holder, final int position) {
			// 添加点击事件
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the row starts the lookup for that single sn, which leads to the
					// login chain.
					long sn[] = new long[1];
					sn[0] = devList.get(position).sn;
					cur_dev = devList.get(position);
					getPublicDevice(sn);
				}
			});
			holder.coll_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cur_dev = devList.get(position);
					// Collection mode: the device is deleted from the store and the list, then
					// getCollectedDevice reloads from the store and shows the tip when it is
					// empty.
					if (page_type.equals("collection")) {
						sqlite.remove_pub_dev(context, cur_dev.sn);
						devList.remove(position);
						List.setAdapter(new MyListAdapter(SmartEyesDeviceActivity.this));
						List.setSelectionFromTop(scrollPos, scrollTop);
						AlertToast.showAlert(context,
								getString(R.string.cancel_collect));
						getCollectedDevice();
					} else {
						// Search mode: the device is written to the local store and only this
						// row's layouts are switched.
						sqlite.update_pub_dev(context, cur_dev);
						holder.colled_layout.setVisibility(View.VISIBLE);
						holder.coll_layout.setVisibility(View.GONE);
						AlertToast.showAlert(context, getString(R.string.collect_success));
					}
				}
			});
		}

	}

	private final class ViewHolder {// 图片地址，图片标题，图片描述，公共设备类型，公共设备地址,收藏
		ImageView coll_img;
		ImageView title_img;
		TextView title;
		TextView desp;
		TextView type;
		TextView addr;
		public TextView coll_tex;
		public RelativeLayout coll_layout;
		public RelativeLayout colled_layout;
		View bar;
	}

	/**
	 * Maps a device type to its list icon; 2 and 6 share one image, 0 and 9 share another, and
	 * unknown types return 0.
	 */
	private int getDeviceImg(int devtype) {
		int ret = 0;

		if (devtype == 2) {
			ret = R.drawable.public_list_ij006;
		} else if (devtype == 3) {
			ret = R.drawable.public_list_ij003;
		} else if (devtype == 6) {
			ret = R.drawable.public_list_ij006;
		} else if (devtype == 0 || devtype == 9) {
			ret = R.drawable.public_list_ij007;
		} else if (devtype == 8) {
			ret = R.drawable.public_list_ij008;
		} else if (devtype == 201) {
			ret = R.drawable.public_list_ijcamera;
		}
		return ret;
	}

	// 公共设备点击显示
	public void loginFristPage() {
		// Seeds gcfg for DeviceActivity: master credentials, empty remote, key and camera lists,
		// and the public flag.
		gcfg.put("user", proto.formatSn(cur_dev.master_sn));
		gcfg.put("pwd", cur_dev.master_pwd);

		gcfg.put("RemoteList", new ArrayList<HashMap<Integer, byte[]>>());
		gcfg.put("KeyList", new HashMap<Integer, byte[]>());
		gcfg.put("CameraIpList", new ArrayList<HashMap<Integer, String>>());
		gcfg.put("public", true);// 带public记录为公共设备
		new HashSet<String>();
		// Read-log ids are stored per device serial number.
		HashSet<Integer> readLogsSet = sqlite.get_uuids(context,
				dispatchServer.serialNumber);
		gcfg.put("read_logs_set", readLogsSet);

		// 发送时间同步协议
		SendCurrentUtcTime();

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// DeviceActivity receives the shared device's sn and type.
		bundle.putLong("share_sn", cur_dev.sn);
		bundle.putInt("share_type", cur_dev.type);
		intent.setClass(this, DeviceActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Cancelling the task also ends its wait loop; rsThread is stopped and a modal dialog must be
	 * dismissed with OK.
	 */
	private void showLoginError(String errStr) {
		if (loginTask != null) {
			loginTask.cancel(true);
		}
		rsThread.stopThread();
		new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(
						android.R.drawable.ic_dialog_alert))
				.setTitle(errStr)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Nonzero errNo gives a dialog whose only button opens a web page in the browser; errNo 0
	 * gives an optional update with a checkbox and two buttons.
	 */
	private void showUpdate(String Str, int errNo) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.update_dialog, null);
		TextView title = (TextView) layout
				.findViewById(R.id.update_dialog_title);
		final CheckBox box = (CheckBox) layout
				.findViewById(R.id.update_dialog_checkBox);
		title.setTextSize(18f);
		title.setText(Str);
		if (errNo != 0) {
			box.setVisibility(View.GONE);
			new AlertDialog.Builder(this)
					.setIcon(
							getResources().getDrawable(
									android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.update))
					.setCancelable(false)
					.setView(layout)
					.setPositiveButton(R.string.update_now,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Uri uri = Uri
											.parse("http://www.vendor-site.example/page/main_center.html?pageid=2");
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
					.setTitle(getString(R.string.update))
					.setCancelable(false)
					.setView(layout)
					.setPositiveButton(R.string.update_now,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Saving newVer as no_remind makes authKHandler skip this
									// prompt for the same version later.
									if (box.isChecked()) {
										ihomePref
												.edit()
												.putString("no_remind", newVer)
												.commit();
									}
									// binder is set by conn once the service connects; the
									// download starts and the device page opens meanwhile.
									binder.start();
									dialog.dismiss();
									AlertToast
											.showAlert(
													SmartEyesDeviceActivity.this,
													getString(R.string.downloading_update));
									// 下载中加载首页
									loginFristPage();
								}
							})
					.setNegativeButton(getString(R.string.remind_later),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Remind later also honours the checkbox and then opens the
									// device page.
									if (box.isChecked()) {
										ihomePref
												.edit()
												.putString("no_remind", newVer)
												.commit();
									}
									dialog.dismiss();
									// 以后提醒加载首页
									loginFristPage();
								}
							}).show();
		}
	}
}
