/*
 * Collects a phone name and description, checks their UTF-8 byte lengths, and queues a bind-phone
 * request packet on rsThread. When the screen was opened with isLogin false, LoginTask first
 * connects to the dispatch server and starts rsThread in the background, then sends the request;
 * otherwise the request is sent at once. Replies arrive in bindPhoneHandle, which reads the error
 * state, result codes in rData and entry 8 of the "vervalues" map in gcfg. Depending on these it
 * shows dialogs, advances entry 8 or opens BindTabHost.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DispatchServer;
import com.pridero.ehome.proto.Log;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class ApplyBindPhoneActivity extends MyActivity {
	/**
	 * In seconds: doInBackground multiplies it by 1000 and compares it with elapsed milliseconds.
	 */
	public final static int LOGIN_TIMEOUT = 16;
	
	/** 名称 */
	public TextView phone_name;
	
	/** 描述 */
	public TextView bind_dec;
	
	/** 当前版本号*/
	private HashMap<Integer, String> verValues;
	
	Bundle bundle;
	
	/**
	 * Minute precision, so the seconds of the request time are not sent.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Defaults to true and is overwritten in onCreate. False means LoginTask must connect first,
	 * and the handler then cancels it and stops rsThread once a final result arrives.
	 */
	boolean isLogin = true;
	
	/**
	 * Kept so the handler can cancel it after a reply.
	 */
	private LoginTask loginTask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_bind_phone);
		getViews();
		// getExtras returns null when the intent carries no extras, and the next line would then
		// throw. The bundle is kept because "userText" is read from it later.
		bundle = this.getIntent().getExtras();
		isLogin = bundle.getBoolean("isLogin", true);
	}
	
	protected void onStart() {
		super.onStart();
	}

	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * 初始化界面
	 */
	protected void getViews() {
		this.phone_name = (TextView) findViewById(R.id.editText_phone_name);
		this.bind_dec = (TextView) findViewById(R.id.editText_bind_dec);
	}
	
	/**
	 * 验证信息是否正确
	 * @param v
	 */
	public void onClickApply(View v) {
		sendBindApply(isLogin);
	}
	
	/**
	 * 返回键
	 * @param v
	 */
	public void onClickBk(View v) {
		finish();
	}
	/**
	 * 发送绑定申请请求
	 */
	public void sendBindApply(boolean isLogin) {
		// Nothing is sent when validation fails; checkBindInfo has already shown the reason.
		if(checkBindInfo()) {
			if(isLogin) {
				sendBindApplyInfor();
			} else {
				loginTask = new LoginTask();
				// Exactly one string is expected; doInBackground returns false for any other
				// count.
				loginTask.execute(new String[]{bundle.getString("userText")});					
			}
		}
	}
	
	/**
	 * Returns true only for a non-empty name of at most 16 bytes and a description of at most 39
	 * bytes, both measured in UTF-8. Limits count bytes, not characters: six three-byte characters
	 * give 18 bytes and are rejected. An empty description passes.
	 */
	public boolean checkBindInfo() {
		String name_str = this.phone_name.getText().toString();
		String dec_str = this.bind_dec.getText().toString();
		if(name_str.length() == 0) {
			// 名称不能为空
			AlertToast.showAlert(this, getString(R.string.phone_name_tip));
			
		} else {
			
			try {
				if (name_str.getBytes("UTF-8").length > 16) {
					AlertToast.showAlert(this, getString(R.string.too_long));
					return false;
				}
				if(dec_str.getBytes("UTF-8").length > 39) {
					AlertToast.showAlert(this, getString(R.string.dec_too_long));
					return false;
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * 发送绑定申请信息（名称、描述、型号、当前时间等）
	 */
	public void sendBindApplyInfor() {
		String name_str = phone_name.getText().toString();
		String dec_str = bind_dec.getText().toString();
		String model = android.os.Build.MODEL;
		String bind_uuid = sqlite.get_uuid(context);
		String phone_number = gcfg.getString("phone_number");
		
		// Truncated to whole seconds, then multiplied back to milliseconds so that java.sql.Date
		// can be formatted as a date.
		final int time = (int)(System.currentTimeMillis()/1000);
		final String time_str = sdf.format(new Date(((long)time)*1000));
		// The current handle is stored under "BindPhone" only on first use; later sends reuse the
		// stored one.
		if (getHandle("BindPhone") == null) {
			pushHandle("BindPhone", getHandle());
		}
		// If clone returns null, nothing is queued and no message is shown.
		Packet pkt = Packet.clone("CmdBindPhone", getHandle("BindPhone"), bindPhoneHandle);
		if (null != pkt) {
			sData = new Bundle();
			sData.putString("name", name_str);
			sData.putString("message", dec_str);
			sData.putString("model", model);
			sData.putString("bind_uuid", bind_uuid);
			sData.putString("time", time_str);
			sData.putString("phone_number", phone_number);
			// A non-zero value means the bundle could not be encoded. The packet is then not
			// queued, and the user sees the packet's error text, or param_err as the fallback.
			int errno = pkt.makeSendBuffer(sData);
			if (errno != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.param_err)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	
	/**
	 * 绑定消息处理
	 */
	private Handler bindPhoneHandle = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Only two error cases give feedback. msg.what 142 with errNo 42 removes the pending
			// packet named by arg1 and reports a connection failure, and errNo 24 reports a failed
			// application. Any other error is ignored.
			if (getError(msg) != 0) {
				if (msg.what == 142 && errNo == 42) {
					rsThread.remove(msg.arg1);
					AlertToast.showAlert(ApplyBindPhoneActivity.this, getString(R.string.err_net_connect_fail));
				} else if (errNo == 24) {
					AlertToast.showAlert(ApplyBindPhoneActivity.this, getString(R.string.bind_apply_err));
				}
			} else {
				// Branches are tried in order: entry 8 equal to "3", then msg.what 219, then
				// msg.what 0 with entry 8 equal to "1".
				verValues = (HashMap<Integer, String>)gcfg.get("vervalues");
				if(verValues == null) {
					AlertToast.showAlert(ApplyBindPhoneActivity.this, getString(R.string.bind_apply_err));
				} else {
					// For the result in rData, 77 shows a full-list alert, 0 confirms that the
					// request was sent, and 83 shows a login error. Each dialog finishes the
					// activity when dismissed, and any other result does nothing.
					if(verValues.get(8) != null && verValues.get(8).equals("3")) {
						if (getError(msg) != 0) {
							AlertToast.showAlert(ApplyBindPhoneActivity.this, getString(R.string.bind_apply_err));
						} else {
							int result = rData.getInt("result");
							if (result == 77) {
								// When the user was not logged in, the background login is
								// cancelled and rsThread is stopped before the dialog appears.
								if(!isLogin) {
									if (loginTask != null)
										loginTask.cancel(true);
									rsThread.stopThread();
								}
								new AlertDialog.Builder(context)
								.setIcon(getResources().getDrawable(
										android.R.drawable.ic_dialog_alert))
								.setTitle(getString(R.string.err_operate))
								.setMessage(getString(R.string.bin_apply_full))
								.setCancelable(false)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												ApplyBindPhoneActivity.this.finish();
											}
										}).show();
							} else if (result == 0) {
								if(!isLogin) {
									if (loginTask != null)
										loginTask.cancel(true);
									rsThread.stopThread();
								}
									new AlertDialog.Builder(context)
									.setTitle(getString(R.string.bind_send))
									.setMessage(getString(R.string.wait_respons))
									.setCancelable(false)
									.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											ApplyBindPhoneActivity.this.finish();
										}
									}).show();
							} else if (result == 83) {
								if(!isLogin) {
									if (loginTask != null)
										loginTask.cancel(true);
									rsThread.stopThread();
								}
								new AlertDialog.Builder(context)
								.setTitle(getString(R.string.login_erro))
								.setMessage(getString(R.string.unbind_login))
								.setCancelable(false)
								.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										ApplyBindPhoneActivity.this.finish();
									}
								}).show();
							}
						}
						
					} else if(msg.what == 219) {
						if (getError(msg) != 0) {
							AlertToast.showAlert(ApplyBindPhoneActivity.this, getString(R.string.bind_apply_err));
						} else {
							int result = rData.getInt("result");
							// On success entry 8 becomes "2", this screen closes and BindTabHost
							// opens.
							if (result == 0) {	
								verValues.put(8, "2");	
								AlertToast.showAlert(ApplyBindPhoneActivity.this, getString(R.string.bind_succe));
								finish();
								Intent intent = new Intent();
								intent.setClass(ApplyBindPhoneActivity.this, BindTabHost.class);
								startActivity(intent);	
							}
						}
					} else if(msg.what == 0 && "1".equals(verValues.get(8))) {
						if (getError(msg) != 0) {
							AlertToast.showAlert(ApplyBindPhoneActivity.this, getString(R.string.bind_apply_err));
						} else {	
							// Moves entry 8 from "1" to "3", so later replies go to the first
							// branch.
							verValues.put(8, "3");	
							new AlertDialog.Builder(context)
							.setTitle(getString(R.string.bind_send))
							.setMessage(getString(R.string.wait_respons2))
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									ApplyBindPhoneActivity.this.finish();
								}
							}).show();
						}
					}       
				}
			}
		}
	};
	
	/**
	 * Runs the login on a background thread, then sends the bind request through the started
	 * rsThread.
	 */
	class LoginTask extends MyAsyncTask {
		private int err = 0;
		public LoginTask() {
			super(ApplyBindPhoneActivity.this.context,
					ApplyBindPhoneActivity.this.getResources().getString(R.string.info_logining));
		}

		protected Boolean doInBackground(String... strs) {
			synchronized (this) {
				// Cancellation is checked before each slow step so that a cancel stops the work as
				// early as possible.
				myStop = false;
				if (this.isCancelled()) {
					return false;
				}
				if (strs.length != 1) {
					return false;
				}
				String user = strs[0];
				if (this.isCancelled()) {
					return false;
				}
				// A single shared DispatchServer instance is configured with the server name and
				// preferences before it is used.
				dispatchServer = DispatchServer.getInstance();
				dispatchServer.setServerName(dispatchServerDns);
				dispatchServer.setPref(ihomePref);
				if (this.isCancelled()) {
					return false;
				}
				// Connects only when devServerId is 0; a non-zero id skips the connection. On
				// failure the server's errNo is kept in err.
				if (dispatchServer.devServerId == 0 && !dispatchServer.connect(user, majorVer, minorVer)) {
					err = dispatchServer.errNo;
					return false;
				}
				
				if (this.isCancelled()) {
					return false;
				}
				// rsThread needs the dispatch server before it starts, and it must be running
				// before sendBindApplyInfor queues the packet.
				rsThread.setDispatchServer(dispatchServer);
				if (rsThread.startThread()) {

					sendBindApplyInfor();
					final long startTime = System.currentTimeMillis();
					long nowTime = System.currentTimeMillis();
						// Polls once a second until "devtype" appears in gcfg. If the task is
						// cancelled while waiting, it returns true. If more than 16000 ms pass
						// (for example, about 17000 ms after the start), err becomes 24 and the
						// progress display is cancelled.
						while (gcfg.get("devtype") == null) {
							if(this.isCancelled()) {
								return true;
							}
							if (nowTime - startTime > LOGIN_TIMEOUT*1000) {
								err = 24;
								cancelProgress();
								return false;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
							}
							nowTime = System.currentTimeMillis();
							Log.d("LoginTimeoutCheck ....................................");
						}
					return true;
				}
				// rsThread failed to start.
				err = 100;
				return false;
			}
		}

		@Override
		protected void doError() {
			rsThread.stopThread();
		}
	}


}
