/*
 * Shows a live camera stream and, around it, lets the user steer the camera, change stream
 * quality, save snapshots, talk back through the camera and operate home appliances. Each command
 * is a Packet cloned by name, filled from the shared sData Bundle and queued on rsThread, and its
 * reply comes back to a per-command MyHandler. Decoded frames, bit-rate samples and stream errors
 * arrive separately on the handler passed to CameraProtocol.init. onStart sets tryCount to 1 and
 * calls runCamera, which may retry once through agent 1 before an error message ends the attempts.
 * The latest frame lives in jpgdata and data_size; stopCamera writes it to external storage so the
 * next onCreate can show it at once. The appliance bar is built in mDataMain from devList and
 * RemoteList, the key bar in mDataSecond from cached or requested key lists, and the two inner
 * adapters draw them.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixnezo.ds007.utils.H264Decode;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.CameraProtocol;
import com.pridero.ehome.proto.DsProtocol.PublicDevice;
import com.pridero.ehome.proto.DsProtocol.RemoteAttri;
import com.pridero.ehome.proto.DsProtocol.RemoteKeyAttri;
import com.pridero.ehome.proto.DsProtocol.RemoteState;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.AudioRecorder;
import com.pridero.ehome.utils.MyCrypt;
import com.pridero.ehome.utils.MyUtils;
import com.pridero.ehome.wheel.NumericWheelAdapter;
import com.pridero.ehome.wheel.OnWheelChangedListener;
import com.pridero.ehome.wheel.OnWheelScrollListener;
import com.pridero.ehome.wheel.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoActivity extends SlaveListActivity {

	/**
	 * Relative external-storage folder for the last-frame snapshot. saveLastFrameImg writes into
	 * it and setFirstFrame reads back from it by appending the file name recorded in sqlite.
	 */
	public static final String PATH_IMG_LAST_CAMERA = "ihome/camera_last_img/";
	/**
	 * Direction bytes for CmdVideoRoll, one per axis, with CENTER (0) meaning no movement on that
	 * axis. TOP and LEFT share 1 and BOTTOM and RIGHT share -1 because each value goes under its
	 * own Bundle key, left_right or up_down.
	 */
	public static final byte TOP = (byte) 1;
	public static final byte BOTTOM = (byte) -1;
	public static final byte LEFT = (byte) 1;
	public static final byte RIGHT = (byte) -1;
	public static final byte CENTER = (byte) 0;

	private GestureDetector gestureDetector;
	private TextView errLabel;
	private TextView speed;
	private TextView quality;
	private TextView text_client_num_title;
	private TextView text_client_num;
	private ImageView cameraView;
	private GridView toolbar;
	private PopupWindow mPop;
	private View root;
	private TextView title;
	private View rel_title;
	private AudioRecorder Recorder;
	private TextView text_record;
	private TextView text_record_bar;
	private ImageView img_record;
	private PopupWindow mPopupRecord;

	AlertDialog dialog = null;
	/**
	 * Landscape tap state for OnClickImage: 1 means the next tap shows the title bar, 2 means it
	 * hides it again. Popups that hide the title reset it to 1 so the taps stay in step with what
	 * is on screen.
	 */
	private int click_count = 1;
	private int controler_count = 1;
	private GestureUtils.Screen screen;
	/**
	 * Bytes of the latest frame; only the first data_size bytes are valid. Starts as an empty
	 * array, may be preloaded from gcfg in onCreate and becomes null after a stream error, and
	 * that null is what capture, voice, controller and appliance actions test before running.
	 */
	private byte[] jpgdata = new byte[0];
	private int data_size;

	private Bitmap bitmap;
	private ImageCache.BitmapRefenceObject bo;

	private CameraProtocol camera;
	/**
	 * Drives runCamera: 1 starts the first attempt, 2 the second through agent 1, and 3 or more
	 * means no further reconnects. A decoded frame raises it to 3, so once video has appeared
	 * later errors end the session instead of reconnecting.
	 */
	private int tryCount;
	private int position;

	/**
	 * Serial of the camera on screen. It defaults to the dispatch server's own serial, and several
	 * commands add a devicesn entry only when the two differ.
	 */
	private long devicesn;
	private FileHelper fileHelper;
	private String fName;
	private boolean hasSD;
	private RelativeLayout camera_content;

	private long last_spinner_time = 0;
	private Bundle params;
	private boolean newAddDevice;

	/**
	 * Selects which password source startCamera passes to camera.init.
	 */
	private boolean noCameraProbe;

	/**
	 * True for module ids 101 to 140; flings and the controller popup do nothing for other
	 * cameras.
	 */
	private boolean controler = false;

	/**
	 * Capability bits from the flag extra: bit 2 sets support_flip (settings menu and flip), bit 4
	 * support_detect, bit 8 support_frame (manual frame-rate entry in the quality menu).
	 */
	private boolean support_flip = false;
	private boolean support_detect = false;
	private boolean support_frame = false;
	private ArrayList<PublicDevice> UserDeviceList = new ArrayList<PublicDevice>();
	private List<Map<String, Object>> mDataMain = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> mDataSecond = new ArrayList<Map<String, Object>>();

	/**
	 * Becomes true once a frame reports an encoding outside the non-H264 list and is never reset
	 * here; it selects the H264 labels and menu entries in showQualityDialog.
	 */
	private Boolean is264 = false;

	/**
	 * The bitmap currently in cameraView. The stream handler recycles it before decoding the next
	 * frame, and whether it is null decides if a loading or buffering message is shown.
	 */
	private Bitmap bitmap_backup;
	private Button btn_mute;
	private Button btn_share;
	private boolean isShared = false;
	/**
	 * Motion-detection settings last read from the camera by VideoSonixHandler. VideoSonix(0, 2)
	 * sends them back as they are, apart from sensit_enable, which the settings dialog flips
	 * first.
	 */
	private int sensit = 10;
	private boolean vcr = false;
	private boolean message = false;
	private boolean sms = false;
	private boolean warning = false;
	private boolean sensit_enable = false;

	private ImageButton imgbtn_controll_arrow_right;
	private ImageButton imgbtn_controll_arrow_left;
	private HorizontialListView MainHorizontialList;
	private HorizontialListView SecondHorizontialList;
	private HorizontalMainAdapter MainAdapter;
	private HorizontalSecondAdapter SecondAdapter;
	private ArrayList<HashMap<String, Object>> MenuData = new ArrayList<HashMap<String, Object>>();
	private ArrayList<RemoteState> State;
	private RelativeLayout pop_content;
	private RelativeLayout view_record;
	private boolean isMute = false;
	private View camera_page;
	private PopupWindow imgPop;
	private PopupWindow mPopSecond;
	private WheelView wheel;
	/**
	 * Frame-rate text picked on the wheel; updateStatus fills it and the OK button copies it into
	 * text_frame.
	 */
	private String DialogStr;
	/**
	 * One-decimal format for Kbps figures, e.g. 128.04 shows as 128.0.
	 */
	private DecimalFormat nf = new DecimalFormat("0.0");
	private PopupWindow pop_frame_rate;
	private int cYear;
	private int cMonth;
	private int cDay;
	private String fDate;
	private View view_frame;
	private TextView text_frame;
	private int frame;
	private String fDay;
	private String fMonth;
	private ImageButton imgbtn_Second_arrow_left;
	private ImageButton imgbtn_Second_arrow_right;

	/**
	 * Manual resolution picked in the frame-rate popup and sent by onClickSave; setFrameRate
	 * resets it to 320x240 because the radio listeners write these fields only when tapped.
	 */
	private int width;
	private int height;
	private int client_num = 0;
	private int time_stamp_id;

	/**
	 * Initialises the current CameraProtocol with the camera serial, a password and the stream
	 * handler, then queues a GetCamera request through the given agent (0 on the first attempt, 1
	 * on the second). Failures while building the request show an open-failure message and queue
	 * nothing.
	 */
	private void startCamera(int agent) {
		Packet pkt = null;

		// Each agent gets its own handle key, created once and reused on later attempts with the
		// same agent.
		if (getHandle("startcamera" + agent) == null) {
			pushHandle("startcamera" + agent, getHandle());
		}

		pkt = Packet.clone("GetCamera", getHandle("startcamera" + agent),
				cameraHandler);
		// Nothing is sent when cloning fails or runCamera has not yet created a camera.
		if ((pkt != null) && (camera != null)) {
			sData = new Bundle();
			String localIp = rsThread.getLocalIp();
			sData.putString("localip", localIp);
			sData.putInt("global_ip", gcfg.getInt("global_ip"));
			sData.putInt("agent", agent);

			// The target serial is sent only when the camera is not the dispatch server's own
			// device.
			if (devicesn != dispatchServer.serialNumber)
				sData.putLong("devicesn", devicesn);
			try {
				// Hex form of the MD5 of the stored pwd bytes. It is the password in most branches
				// below; public cameras get the raw stored pwd, and a matching user-device entry
				// supplies its own master_pwd.
				String pwd = MyCrypt.byte2hex(MyCrypt.encodeByMd5(gcfg
						.getString("pwd").getBytes(), gcfg.getString("pwd")
						.getBytes().length));

				// With noCameraProbe, a newly added device or a missing user-device list uses the
				// hash. Otherwise each entry whose master_sn equals the dispatch server's serial
				// calls init with that entry's master_pwd, so with several matches the last one
				// applies and with none init is not called at all.
				if (noCameraProbe == true) {
					if (newAddDevice == true) {
						camera.init(params.getLong("sn"), pwd, handler);
					} else {
						UserDeviceList = (ArrayList<PublicDevice>) gcfg
								.get("UserDeviceList");
						if (UserDeviceList == null) {
							camera.init(params.getLong("sn"), pwd, handler);
						} else {
							for (int i = 0; i < UserDeviceList.size(); i++) {
								if (dispatchServer.serialNumber == UserDeviceList
										.get(i).master_sn) {
									camera.init(params.getLong("sn"),
											UserDeviceList.get(i).master_pwd,
											handler);
								}
							}
						}
					}
				} else {
					// Public cameras take the stored pwd as plain text, private ones the MD5 hex.
					Boolean isPublic = (Boolean) ObjectMap.getInstance().get(
							"public");
					if (isPublic) {
						camera.init(params.getLong("sn"), gcfg
								.getString("pwd"), handler);
					} else {
						camera.init(params.getLong("sn"), pwd, handler);
					}
				}
			} catch (Exception e) {
				errLabel.setText(getErrStr(pkt.getErrNo(),
						getString(R.string.info_openfail)));
				errLabel.setVisibility(View.VISIBLE);
				return;
			}
			// The camera object travels with the packet under cameraObject.
			pkt.setObject("cameraObject", camera);
			// makeSendBuffer returns 0 on success; any other value is reported with the packet's
			// error number and the packet is not queued. The same test guards every command method
			// below.
			if (0 != pkt.makeSendBuffer(sData)) {
				errLabel.setText(getErrStr(pkt.getErrNo(),
						getString(R.string.info_openfail)));
				errLabel.setVisibility(View.VISIBLE);
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Asks the server to end this client's stream by clientId. No reply handler is attached and a
	 * failure to build the buffer is ignored, since the caller drops the camera right after.
	 */
	private void stopCameraCmd() {
		if (camera != null) {
			Packet pkt = null;
			if (getHandle("stopcamera") == null) {
				pushHandle("stopcamera", getHandle());
			}

			pkt = Packet.clone("StopCamera", getHandle("stopcamera"),
					null);
			if (pkt != null) {
				sData = new Bundle();
				sData.putInt("clientid", camera.clientId);
				if (devicesn != dispatchServer.serialNumber)
					sData.putLong("devicesn", devicesn);
				if (0 != pkt.makeSendBuffer(sData)) {
				} else {
					rsThread.add(pkt);
				}
			}
		}
	}

	/**
	 * Sends one CmdVideoRoll step for non-H264 streams. Unlike startCamera it always includes
	 * devicesn. Callers stop movement by sending (CENTER, CENTER).
	 */
	private void VideoRoll(byte left_right, byte up_down) {
		if (camera != null) {
			Packet pkt = null;
			if (getHandle("videoroll") == null) {
				pushHandle("videoroll", getHandle());
			}
			pkt = Packet.clone("CmdVideoRoll",
					getHandle("videoroll").intValue(), null);
			if (pkt != null) {
				sData = new Bundle();
				sData.putLong("devicesn", devicesn);
				sData.putByte("left_right", left_right);
				sData.putByte("up_down", up_down);
				if (0 != pkt.makeSendBuffer(sData)) {
				} else {
					rsThread.add(pkt);
				}
			}
		}
	}

	/**
	 * Requests preset quality 0, 1 or 2 without a reply handler, so the callers set the quality
	 * label themselves straight after calling.
	 */
	private void setQuality(int level) {
		Packet pkt = null;
		if (getHandle("setquality") == null) {
			pushHandle("setquality", getHandle());
		}
		pkt = Packet.clone("SetCameraQuality", getHandle("setquality"), null);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("quality", level);
			if (devicesn != dispatchServer.serialNumber)
				sData.putLong("devicesn", params.getLong("sn"));

			if (0 != pkt.makeSendBuffer(sData)) {
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Manual quality request used by onClickSave with action 1, is_custom 1 and the chosen fps and
	 * resolution; setqualityhandler shows a success or failure toast.
	 */
	private void setQuality(int level, int action, int is_custom, int fps,
			int width, int height) {
		Packet pkt = null;
		if (getHandle("setquality2") == null) {
			pushHandle("setquality2", getHandle());
		}
		pkt = Packet.clone("SetCameraQuality2", getHandle("setquality2"),
				setqualityhandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("quality", level);
			sData.putInt("action", action);
			sData.putInt("is_custom", is_custom);
			sData.putInt("fps", fps);
			sData.putInt("width", width);
			sData.putInt("height", height);

			if (devicesn != dispatchServer.serialNumber)
				sData.putLong("devicesn", params.getLong("sn"));

			if (0 != pkt.makeSendBuffer(sData)) {
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Receives stream events from CameraProtocol: frames (quality level in arg2, encoding in
	 * arg1), bit-rate samples, errors and buffering notices. Created as a field of the activity,
	 * it runs on the main thread and so updates views directly.
	 */
	private Handler handler = new android.os.Handler() {
		Bundle msgExtra;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg2 is the quality level 0 to 3. Each level picks a plain label, or a green one
			// when the camera reports isTimeConnect, in which case the current speed text is
			// wrapped in green as well.
			case CameraProtocol.JPG_DATA: {
				// arg1 is the stream encoding; the listed values are the non-H264 ones
				switch (msg.arg2) {
				case 0:
					if ((msg.arg1 == -126) || (msg.arg1 == -127)
							|| (msg.arg1 == -128) || (msg.arg1 == 2)
							|| (msg.arg1 == 1) || (msg.arg1 == 0)) {

						if (camera != null && camera.isTimeConnect() == true) {
							quality.setText(Html
									.fromHtml("<font color='#7CFC00'>"
											+ getString(R.string.camera_intelligent_short)
											+ "</font>"));
							speed.setText(Html.fromHtml("<font color='#7CFC00'>"
									+ speed.getText().toString() + "</font>"));
						} else {
							quality.setText(R.string.camera_intelligent_short);
						}
					} else {
						// Any encoding outside the list marks the stream as H264, which switches
						// the quality menu to its H264 entries.
						is264 = true;
						if (camera != null && camera.isTimeConnect() == true) {
							quality.setText(Html
									.fromHtml("<font color='#7CFC00'>"
											+ getString(R.string.quality_264_LD_short)
											+ "</font>"));
							speed.setText(Html.fromHtml("<font color='#7CFC00'>"
									+ speed.getText().toString() + "</font>"));
						} else {
							quality.setText(R.string.quality_264_LD_short);
						}
					}
					break;
				case 1:
					if ((msg.arg1 == -126) || (msg.arg1 == -127)
							|| (msg.arg1 == -128) || (msg.arg1 == 2)
							|| (msg.arg1 == 1) || (msg.arg1 == 0)) {
						if (camera != null && camera.isTimeConnect() == true) {
							quality.setText(Html
									.fromHtml("<font color='#7CFC00'>"
											+ getString(R.string.camera_general_short)
											+ "</font>"));
							speed.setText(Html.fromHtml("<font color='#7CFC00'>"
									+ speed.getText().toString() + "</font>"));
						} else {
							quality.setText(R.string.camera_general_short);
						}
					} else {
						is264 = true;
						if (camera != null && camera.isTimeConnect() == true) {
							quality.setText(Html
									.fromHtml("<font color='#7CFC00'>"
											+ getString(R.string.quality_264_SD_short)
											+ "</font>"));
							speed.setText(Html.fromHtml("<font color='#7CFC00'>"
									+ speed.getText().toString() + "</font>"));
						} else {
							quality.setText(R.string.quality_264_SD_short);
						}
					}
					break;
				case 2:
					if ((msg.arg1 == -126) || (msg.arg1 == -127)
							|| (msg.arg1 == -128) || (msg.arg1 == 2)
							|| (msg.arg1 == 1) || (msg.arg1 == 0)) {
						if (camera != null && camera.isTimeConnect() == true) {
							quality.setText(Html
									.fromHtml("<font color='#7CFC00'>"
											+ getString(R.string.camera_hd_short)
											+ "</font>"));
							speed.setText(Html.fromHtml("<font color='#7CFC00'>"
									+ speed.getText().toString() + "</font>"));
						} else {
							quality.setText(R.string.camera_hd_short);
						}
					} else {
						is264 = true;
						if (camera != null && camera.isTimeConnect() == true) {
							quality.setText(Html
									.fromHtml("<font color='#7CFC00'>"
											+ getString(R.string.quality_264_HD_short)
											+ "</font>"));
							speed.setText(Html.fromHtml("<font color='#7CFC00'>"
									+ speed.getText().toString() + "</font>"));
						} else {
							quality.setText(R.string.quality_264_HD_short);
						}
					}
					break;
				// Level 3 has only an H264 label, 720P; for the listed non-H264 encodings the
				// label is left as it was.
				case 3:
					if ((msg.arg1 == -126) || (msg.arg1 == -127)
							|| (msg.arg1 == -128) || (msg.arg1 == 2)
							|| (msg.arg1 == 1) || (msg.arg1 == 0)) {
					} else {
						is264 = true;
						if (camera != null && camera.isTimeConnect() == true) {
							quality.setText(Html
									.fromHtml("<font color='#7CFC00'>720P</font>"));
							speed.setText(Html.fromHtml("<font color='#7CFC00'>"
									+ speed.getText().toString() + "</font>"));
						} else {
							quality.setText("720P");
						}
					}
					break;
				}

				// Encodings -124 and -123 make the mute button visible; it is not hidden again in
				// this handler.
				if (msg.arg1 == -124 || msg.arg1 == -123) {
					if (btn_mute.getVisibility() != View.VISIBLE)
						btn_mute.setVisibility(View.VISIBLE);
				}

				errLabel.setVisibility(View.GONE);
				// jpgdata, data_size and the client count are taken under the activity's monitor.
				synchronized (VideoActivity.this) {
					msgExtra = msg.getData();
					jpgdata = msgExtra.getByteArray("jpg");
					data_size = msgExtra.getInt("size");
					boolean support = msgExtra.getBoolean("support_client_num");

					// The client count row appears only when the frame says the camera reports it.
					if (support == true) {
						text_client_num_title.setVisibility(View.VISIBLE);
						text_client_num.setVisibility(View.VISIBLE);

						client_num = msgExtra.getInt("client_num");

						if (camera != null && camera.isTimeConnect() == true) {
							text_client_num.setText(Html
									.fromHtml("<font color='#7CFC00'>"
											+ client_num + "</font>"));
						} else {
							text_client_num.setText(client_num + "");
						}
					}
				}

				// The old bitmap is detached from the view before it is recycled, so the view
				// never holds a recycled bitmap. This happens even if the new bytes then fail to
				// decode, which leaves the view empty until the next good frame.
				if ((bitmap_backup != null)) {
					if (!bitmap_backup.isRecycled()) {
						cameraView.setImageBitmap(null);
						bitmap_backup.recycle();
						bitmap_backup = null;
					}
				}
				bitmap = BitmapFactory.decodeByteArray(jpgdata, 0, data_size);

				if (bitmap != null) {
					cameraView.setImageBitmap(bitmap);
					bitmap_backup = bitmap;
					// A good frame lifts tryCount to 3, so any later ERR_INFO or failed reply
					// shows an error instead of reconnecting.
					if (tryCount < 3) {
						tryCount = 3;
					}
				}

				break;
			}
			case CameraProtocol.JPG_FPS: {
				// Bit rate is arg1 / arg2 / 1000 * 8. Example: arg1 300000 and arg2 2 give 1200,
				// which is over 1024 and shows as 1200 / 1024 = 1.17 Mbps; arg1 256000 and arg2 2
				// give exactly 1024, which stays as 1024.0 Kbps.
				double kbps = (double) msg.arg1 / (double) msg.arg2 / 1000 * 8;
				if (camera != null && camera.isTimeConnect() == true) {
					if (kbps > 1024) {
						speed.setText(Html.fromHtml("<font color='#7CFC00'>"
								+ String.format("%.2f", kbps / 1024) + " Mbps"
								+ "</font>"));
					} else {
						speed.setText(Html.fromHtml("<font color='#7CFC00'>"
								+ nf.format(kbps) + " Kbps" + "</font>"));
					}
				} else {
					if (kbps > 1024) {
						speed.setText(String.format("%.2f", kbps / 1024)
								+ " Mbps");
					} else {
						speed.setText(nf.format(kbps) + " Kbps");
					}
				}
				System.currentTimeMillis();
				break;
			}
			// Stream error: counts an attempt, clears the picture, closes every popup and restores
			// the toolbar, then reconnects or gives up. tryCount is incremented first, so an error
			// after the first start (tryCount 2) already reaches 3 and ends with the error toast
			// and stopCamera.
			case CameraProtocol.ERR_INFO: {
				tryCount++;
				cameraView.setImageBitmap(null);
				if (imgPop != null) {
					if (imgPop.isShowing()) {
						imgPop.dismiss();
					}
				}
				if (mPopSecond != null) {
					if (mPopSecond.isShowing()) {
						mPopSecond.dismiss();
					}
				}
				if (mPop != null) {
					if (mPop.isShowing()) {
						// When the controller pad was open the toolbar it hid is shown again
						// before the pad is dismissed.
						toolbar.setVisibility(View.VISIBLE);
						mPop.dismiss();
					}
				}

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					toolbar.setVisibility(View.VISIBLE);
				}

				// Clearing jpgdata makes capture, voice, controller and appliance actions refuse
				// to run until a new frame arrives.
				jpgdata = null;
				if ((tryCount <= 2)
						&& (camera == null || camera.isShowtime() == false)) {
					runCamera();
				} else {
					errLabel.setText(getString(R.string.err_video));
					errLabel.setVisibility(View.VISIBLE);
					AlertToast.showAlert(VideoActivity.this, getString(R.string.err_video));
					stopCamera();
				}
				break;
			}
			// Buffering text appears only while nothing is on screen; with a picture showing, the
			// label is hidden.
			case CameraProtocol.ERR_WAIT: {
				if (bitmap_backup == null) {
					errLabel.setText(getString(R.string.videobuf) + "...");
					errLabel.setVisibility(View.VISIBLE);
				} else {
					errLabel.setVisibility(View.GONE);
				}
				break;
			}
			}
		}
	};

	/**
	 * Reply to GetCamera. Error 3 forces tryCount to 3 so it is final; other errors call runCamera
	 * while tryCount is at most 2 and the camera has not shown video, otherwise the error text is
	 * shown and the session stopped. Success needs no action here, as frames come through the
	 * stream handler.
	 */
	private Handler cameraHandler = new MyActivity.MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				if (errNo == 3) {
					tryCount = 3;
				}

				if ((tryCount <= 2)
						&& (camera == null || camera.isShowtime() == false)) {
					runCamera();
				} else {
					errLabel.setText(getErrStr(errNo,
							getString(R.string.info_openfail)));
					errLabel.setVisibility(View.VISIBLE);
					stopCamera();
				}
			}
		}
	};

	/**
	 * Reply to the manual quality request; only a toast, the label was already set by onClickSave.
	 */
	private Handler setqualityhandler = new MyActivity.MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_fail));
			} else {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_setquality_ok));
			}
		}
	};

	/**
	 * Each attempt gets a fresh CameraProtocol carrying the flip capability, and the same object
	 * is published in gcfg under camera.
	 */
	private void newCameraObj() {
		camera = new CameraProtocol(support_flip);
		gcfg.put("camera", camera);
	}

	/**
	 * Always stops the current session first, then starts attempt 1 (agent 0) or 2 (agent 1) and
	 * advances tryCount; from 3 on it only stops. Trace: onStart sets 1, agent 0 starts and the
	 * count becomes 2; a failed GetCamera reply calls here again, agent 1 starts and the count
	 * becomes 3; any further error gives up.
	 */
	private void runCamera() {
		stopCamera();
		if (tryCount == 1) {
			newCameraObj();
			// On the first attempt the opening text shows only when no earlier frame is on screen;
			// the second attempt always shows the agent text.
			if (bitmap_backup == null) {
				errLabel.setVisibility(View.VISIBLE);
				errLabel.setText(getString(R.string.info_opencamera) + "...");
			} else {
				errLabel.setVisibility(View.GONE);
			}
			startCamera(0);
			tryCount++;
		} else if (tryCount == 2) {
			stopCamera();
			newCameraObj();
			errLabel.setVisibility(View.VISIBLE);
			errLabel.setText(getString(R.string.agent) + "...");
			startCamera(1);
			tryCount++;
		}
	}

	/**
	 * Builds today's date as year, two-digit month and two-digit day with no separators, e.g.
	 * month 3 and day 5 become 03 and 05; the parts are also left in the cYear, cMonth, cDay,
	 * fMonth and fDay fields.
	 */
	public String getCalendar() {
		Calendar c = Calendar.getInstance();
		cYear = c.get(Calendar.YEAR);
		cMonth = c.get(Calendar.MONTH) + 1;
		cDay = c.get(Calendar.DAY_OF_MONTH);
		if (cMonth < 10) {
			fMonth = "0" + cMonth;
		} else {
			fMonth = Integer.toString(cMonth);
		}
		if (cDay < 10) {
			fDay = "0" + cDay;
		} else {
			fDay = Integer.toString(cDay);
		}
		fDate = "" + cYear + fMonth + fDay;
		Log.i("current date：" + fDate);
		return fDate;
	}

	/**
	 * Writes the first data_size bytes, not the whole array, so callers pass the current jpgdata.
	 * Nothing is written without external storage, and an IOException is only logged.
	 */
	private void writeToFile(byte[] jpgdata, String fname) {
		try {
			if (fileHelper.hasSD()) {
				File file = fileHelper.createSDFile(fname);
				FileOutputStream outStream = new FileOutputStream(file);
				try {
					outStream.write(jpgdata, 0, data_size);
					outStream.flush();
				} finally {
					outStream.close();
				}
			}
		} catch (IOException e) {
			Log.v(e.getMessage());
		}
	}

	/**
	 * Reads the camera serial, name, capability flags and module id from the intent, shows a
	 * cached or saved frame at once and builds the five-entry toolbar. Streaming starts later, in
	 * onStart.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		int menu_toolbar_image_array[];
		getViews();
		Intent intent = getIntent();
		params = intent.getExtras();
		String menu_toolbar_name_array[];

		String name = getString(R.string.camera);
		if (params != null) {
			name = params.getString("name");
			// A missing sn falls back to the dispatch server's own serial.
			devicesn = params.getLong("sn", dispatchServer.serialNumber);
			newAddDevice = params.getBoolean("newAddDevice", false);
			int flag = params.getInt("flag", 0);
			// Example: flag 10 (8 + 2) enables flip and manual frame rate but not motion
			// detection.
			if ((flag & 2) != 0) {
				support_flip = true;
			} else {
				support_flip = false;
			}
			if ((flag & 4) != 0) {
				support_detect = true;
			} else {
				support_detect = false;
			}
			if ((flag & 8) != 0) {
				support_frame = true;
			} else {
				support_frame = false;
			}

			// The two ranges join into 101 to 140; only those modules get the pan/tilt controller.
			if ((params.getInt("moduleid") >= 101 && params.getInt("moduleid") <= 120)
					|| (params.getInt("moduleid") >= 121 && params
							.getInt("moduleid") <= 140)) {
				controler = true;
			}
			noCameraProbe = params.getBoolean("noCameraProbe", false);
		}
		title.setText(name);

		Bitmap bm = null;
		// A frame cached in gcfg as PIC_ followed by the serial is shown first and also becomes
		// jpgdata.
		if (gcfg.get("PIC_" + devicesn) != null) {
			jpgdata = (byte[]) gcfg.get("PIC_" + devicesn);
			bm = BitmapFactory.decodeByteArray(jpgdata, 0, jpgdata.length);
		}

		// Otherwise the last frame saved by saveLastFrameImg is read from storage; if neither
		// exists, nothing is drawn until the stream delivers.
		if (bm == null) {
			bm = setFirstFrame();
			bitmap_backup = bm;
		}

		if (bm != null) {
			errLabel.setVisibility(View.GONE);
			cameraView.setImageBitmap(bm);
			bitmap_backup = bm;
		}

		Recorder = AudioRecorder.getInstance();

		// The two branches differ only in the fourth name, settings with flip support and capture
		// without; the click handler makes the same choice at position 3.
		if (support_flip == true) {
			menu_toolbar_image_array = new int[] {
					R.drawable.tool_camera_quality,
					R.drawable.tool_camera_cloud,
					R.drawable.tool_camera_application,
					R.drawable.tool_camera_capture, R.drawable.tool_camera_voice };
			menu_toolbar_name_array = new String[] {
					getString(R.string.camera_vision),
					getString(R.string.camera_controler),
					getString(R.string.remoter_control_title),
					getString(R.string.camera_setting),
					getString(R.string.voice_intercom) };
		} else {
			menu_toolbar_image_array = new int[] {
					R.drawable.tool_camera_quality,
					R.drawable.tool_camera_cloud,
					R.drawable.tool_camera_application,
					R.drawable.tool_camera_capture, R.drawable.tool_camera_voice };
			menu_toolbar_name_array = new String[] {
					getString(R.string.camera_vision),
					getString(R.string.camera_controler),
					getString(R.string.remoter_control_title),
					getString(R.string.camera_capture),
					getString(R.string.voice_intercom) };
		}

		toolbar.setSelector(R.drawable.tool_bar_btn2);
		toolbar.setBackgroundResource(R.drawable.tool_bar_btn);
		// One column per entry keeps all five items on a single row.
		toolbar.setNumColumns(menu_toolbar_image_array.length); // 设置每行列数
		toolbar.setGravity(Gravity.CENTER); // 位置居中
		toolbar.setHorizontalSpacing(10); // 水平间隔
		toolbar.setVerticalSpacing(10); // 垂直间隔
		toolbar.setAdapter(getMenuAdapter(menu_toolbar_name_array,
				menu_toolbar_image_array)); // 设置菜单Adapter
		toolbar.setOnItemClickListener(new OnItemClickListener() { // 监听事件
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions follow the arrays: 0 quality, 1 controller, 2 appliances, 3
						// settings or capture, 4 voice.
						switch (position) {

						case 0: {
							showQualityDialog();
							break;
						}
						case 1: {
							onClickControler();
							break;
						}
						case 2: {
							onClickControlAppliance();
							break;
						}
						case 3: {
							if (support_flip == true) {
								onClicksetting();
							} else {
								onClickCapture();
							}
							break;
						}
						case 4: {
							onClickVoice();
							break;
						}
						}
					}
				});
		// The appliance popups read RemoteList, taken here from the shared GRemoteList.
		RemoteList = GRemoteList;
	}

	/**
	 * Offers the preset qualities for the current stream kind and updates the label at once rather
	 * than on a reply. With support_frame and an H264 stream a fourth entry opens the manual
	 * frame-rate popup. In landscape the toolbar is shown and the title hidden again afterwards.
	 */
	private void showQualityDialog() {
		String[] items = {};
		if (support_frame == true) {
			if (is264 == true) {
				items = new String[] {
						getString(R.string.quality_264_LD),
						getString(R.string.quality_264_SD),
						getString(R.string.quality_264_HD),
						getString(R.string.video_setquality_manual) };
			} else {
				items = new String[] { getString(R.string.camera_intelligent),
						getString(R.string.camera_general),
						getString(R.string.camera_hd) };
			}

			new AlertDialog.Builder(VideoActivity.this)
					.setTitle(getString(R.string.camera_vision))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (is264 == true) {
								switch (which) {
								case 0:
									setQuality(0);
									if (camera != null
											&& camera.isTimeConnect() == true) {
										quality.setText(Html
												.fromHtml("<font color='#7CFC00'>"
														+ getString(R.string.quality_264_LD_short)
														+ "</font>"));
									} else {
										quality.setText(R.string.quality_264_LD_short);
									}
									break;
								case 1:
									setQuality(1);
									if (camera != null
											&& camera.isTimeConnect() == true) {
										quality.setText(Html
												.fromHtml("<font color='#7CFC00'>"
														+ getString(R.string.quality_264_SD_short)
														+ "</font>"));
									} else {
										quality.setText(R.string.quality_264_SD_short);
									}
									break;
								case 2:
									setQuality(2);

									if (camera != null
											&& camera.isTimeConnect() == true) {
										quality.setText(Html
												.fromHtml("<font color='#7CFC00'>"
														+ getString(R.string.quality_264_HD_short)
														+ "</font>"));
									} else {
										quality.setText(R.string.quality_264_HD_short);
									}
									break;
								case 3:
									setFrameRate();

									break;
								}
							} else {
								switch (which) {
								case 0:
									setQuality(0);
									if (camera != null
											&& camera.isTimeConnect() == true) {
										quality.setText(Html
												.fromHtml("<font color='#7CFC00'>"
														+ getString(R.string.camera_intelligent_short)
														+ "</font>"));
									} else {
										quality.setText(R.string.camera_intelligent_short);
									}
									break;
								case 1:
									setQuality(1);
									if (camera != null
											&& camera.isTimeConnect() == true) {
										quality.setText(Html
												.fromHtml("<font color='#7CFC00'>"
														+ getString(R.string.camera_general_short)
														+ "</font>"));
									} else {
										quality.setText(R.string.camera_general_short);
									}
									break;
								case 2:
									setQuality(2);

									if (camera != null
											&& camera.isTimeConnect() == true) {
										quality.setText(Html
												.fromHtml("<font color='#7CFC00'>"
														+ getString(R.string.camera_hd_short)
														+ "</font>"));
									} else {
										quality.setText(R.string.camera_hd_short);
									}
									break;
								}
							}
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								toolbar.setVisibility(View.VISIBLE);
								rel_title.setVisibility(View.GONE);
								click_count = 1;
							}
							dialog.dismiss();
						}
					}).show();
		} else {
			if (is264 == true) {
				items = new String[] { getString(R.string.quality_264_LD),
						getString(R.string.quality_264_SD),
						getString(R.string.quality_264_HD) };
			} else {
				items = new String[] { getString(R.string.camera_intelligent),
						getString(R.string.camera_general),
						getString(R.string.camera_hd) };
			}

			new AlertDialog.Builder(VideoActivity.this)
					.setTitle(getString(R.string.camera_vision))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (is264 == true) {
								switch (which) {
								case 0:
									setQuality(0);
									quality.setText(R.string.quality_264_LD_short);
									break;
								case 1:
									setQuality(1);
									quality.setText(R.string.quality_264_SD_short);
									break;
								case 2:
									setQuality(2);
									quality.setText(R.string.quality_264_HD_short);
									break;
								}
							} else {
								switch (which) {
								case 0:
									setQuality(0);
									quality.setText(R.string.camera_intelligent_short);
									break;
								case 1:
									setQuality(1);
									quality.setText(R.string.camera_general_short);
									break;
								case 2:
									setQuality(2);
									quality.setText(R.string.camera_hd_short);
									break;
								}
							}
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								toolbar.setVisibility(View.VISIBLE);
								rel_title.setVisibility(View.GONE);
								click_count = 1;
							}
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Shows the manual frame-rate popup, starting at 5 fps and 320x240 with the low button
	 * checked, matching the fields set here because the radio listeners write width and height
	 * only when tapped.
	 */
	private void setFrameRate() {
		root = getLayoutInflater().inflate(R.layout.page_manual_frame_rate,
				null);
		// An empty listener makes the panel clickable, so taps on it are consumed there and do not
		// reach the surrounding layout, whose click dismisses the popup.
		root.findViewById(R.id.RelativeLayout_framerate_main)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
		text_frame = (TextView) root.findViewById(R.id.text_frame_set);
		text_frame.setText("5");

		RadioButton radiobtn = (RadioButton) root
				.findViewById(R.id.radioButton_framerate_low);
		radiobtn.setChecked(true);

		width = 320;
		height = 240;

		view_frame = (View) root.findViewById(R.id.RelativeLayout_frame_set);
		view_frame.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The wheel's OK writes the chosen rate into text_frame; updateStatus turns the
				// current wheel value v into (v + 1) * 5, e.g. 2 becomes 15.
				ShowFrameSelectDialog(text_frame, 1, 5, 4);
			}
		});

		root.findViewById(R.id.radioButton_framerate_low).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						width = 320;
						height = 240;
					}
				});

		root.findViewById(R.id.radioButton_framerate_mid).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						width = 640;
						height = 480;
					}
				});

		root.findViewById(R.id.radioButton_framerate_hi).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						width = 1280;
						height = 720;
					}
				});

		root.findViewById(R.id.relativelayout_pop_framerate)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (pop_frame_rate.isShowing()) {
							pop_frame_rate.dismiss();
						}
					}
				});

		pop_frame_rate = new PopupWindow(root, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		pop_frame_rate.setOutsideTouchable(true);
		pop_frame_rate.showAtLocation(rel_title, Gravity.CENTER, 0, 0);
	}

	/**
	 * Save button of the frame-rate popup: sends the manual quality with the chosen fps and
	 * resolution, and labels the stream 720P only for 1280x720; other sizes leave the label alone.
	 * The popup closes in every case.
	 */
	public void onClickSave(View v) {
		String str_frame = text_frame.getText().toString();

		if (str_frame != null && str_frame != "" && width != 0) {
			setQuality(0, 1, 1, Integer.parseInt(text_frame.getText()
					.toString()), width, height);

			if ((width == 1280) && (height == 720)) {
				if (camera != null && camera.isTimeConnect() == true) {
					quality.setText(Html.fromHtml("<font color='#7CFC00'>"
							+ "720P" + "</font>"));
				} else {
					quality.setText("720P");
				}
			}
		} else {
			AlertToast.showAlert(context, getString(R.string.video_info_whole));
		}
		pop_frame_rate.dismiss();
	}

	/**
	 * Settings dialog for flip-capable cameras: flip, the motion-detection toggle when supported,
	 * and capture. Without motion detection capture moves to position 1, which case 1 handles.
	 */
	private void onClicksetting() {
		if (jpgdata == null) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.cap_no_wait));
		} else {
			String[] items;
			if (support_detect == true) {
				items = new String[] { getString(R.string.camera_image_flip),
						getString(R.string.camera_close_motion_detection),
						getString(R.string.camera_capture) };
				// Entry 1 names the action that will happen: close when detection is enabled, open
				// when it is not.
				if (sensit_enable == true) {
					items[1] = getString(R.string.camera_close_motion_detection);
				} else {
					items[1] = getString(R.string.camera_open_motion_detection);
				}
			} else {
				items = new String[] { getString(R.string.camera_image_flip),
						getString(R.string.camera_capture) };
			}

			new AlertDialog.Builder(VideoActivity.this)
					.setTitle(getString(R.string.camera_setting))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								VideoSonix(0, 1);
								break;

							case 1:
								if (support_detect == true) {
									// The flag is flipped locally before VideoSonix(0, 2) sends it
									// together with the other stored detection settings.
									sensit_enable = (sensit_enable == true) ? false
											: true;
									VideoSonix(0, 2);
								} else {
									onClickCapture();
								}
								break;

							case 2:
								onClickCapture();
								break;
							}
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Saves the current frame as cap followed by the current milliseconds and .jpg in a per-day
	 * folder under ihome on external storage, then reports completion.
	 */
	public void onClickCapture() {
		if (hasSD == false) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.SD_no));
		} else if (jpgdata == null) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.cap_no));
		} else {
			fileHelper = new FileHelper(VideoActivity.this);
			fName = "cap" + System.currentTimeMillis() + ".jpg";
			String path = "ihome/" + getCalendar();
			fileHelper.createSDDir(path);
			path = path + "/" + fName;
			File capFile = null;
			try {
				// An IOException here is only printed; writeToFile creates the file again itself.
				capFile = fileHelper.createSDFile(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			writeToFile(jpgdata, path);

			// The new file is handed to the media scanner so that it is picked up by galleries.
			if (capFile != null) {
				MediaScannerConnection.scanFile(VideoActivity.this,
						new String[] { capFile.getAbsolutePath() }, null, null);
			}
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.cap_complete));
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				toolbar.setVisibility(View.VISIBLE);
				rel_title.setVisibility(View.GONE);
				click_count = 1;
			}
		}
	}

	/**
	 * Toggles the push-to-talk bar; the press and release handling lives on view_record in
	 * getViews.
	 */
	public void onClickVoice() {
		if (jpgdata == null) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.no_video_cannot_talking));
		} else if (camera != null) {
			// only this stream encoding carries two-way audio
			if (camera.encrypt != -123) {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.video_nosupport_vol));
			} else {
				if (view_record.getVisibility() == View.GONE) {
					view_record.setVisibility(View.VISIBLE);
				} else {
					view_record.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Each start reloads slave devices, reads motion-detection settings with VideoSonix(1, 2) for
	 * flip-capable cameras, lays out for the current orientation and restarts the connection from
	 * attempt 1. onStop tears the session down, so returning to the screen always reconnects.
	 */
	public void onStart() {
		super.onStart();

		getSlaveDevList();
		if (support_flip == true) {
			VideoSonix(1, 2);
		}

		rsThread.setFreshTime(10);
		// Captures work only while external storage is mounted; this is checked once per start.
		hasSD = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		changeOrientation();
		speed.setText("0.0 Kbps");
		tryCount = 1;
		runCamera();
	}

	public void onResume() {
		super.onResume();
	}

	public void onStop() {
		// Stopping here also saves the last frame to storage.
		stopCamera();
		super.onStop();
	}

	/**
	 * bitmap and bitmap_backup are usually the same object; the isRecycled checks keep the second
	 * recycle from running.
	 */
	public void onDestroy() {

		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		if (bitmap_backup != null) {
			if (!bitmap_backup.isRecycled()) {
				bitmap_backup.recycle();
				bitmap_backup = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Pairs each name with the image at the same index; the image array must be at least as long
	 * as the names.
	 */
	private BaseAdapter getMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
				R.layout.video_item_menu,
				new String[] { "itemImage", "itemText" }, new int[] {
						R.id.item_image, R.id.item_text });
		return simperAdapter;
	}

	/**
	 * Ends the session in order: stop the camera's thread, tell the server, end any talk-back,
	 * release the H264 decoder if this stream used it, clear the view, drop the camera and save
	 * the last frame. With camera already null it does nothing, so repeated calls are harmless.
	 */
	private void stopCamera() {
		if (camera != null) {

			camera.stopThread();
			stopCameraCmd();

			// For encodings of -123 and above the talk slot is released and recording stopped;
			// this must come before camera is cleared because speekQ sends nothing without
			// camera.clientId.
			if (camera.encrypt >= -123) {
				speekQ(0);
				Recorder.stopRecording();
				if (mPopupRecord.isShowing()) {
					mPopupRecord.dismiss();
				}
			}

			// the H264 decoder is only used for encodings outside this list
			if (camera.encrypt != -126 && camera.encrypt != -127
					&& camera.encrypt != -128 && camera.encrypt != 2
					&& camera.encrypt != 1 && camera.encrypt != 0) {
				if (camera.init_H264 == true) {
					H264Decode.Destory();
					Log.d("H264 destroy!");
				}
			}
			cameraView.setImageBitmap(null);

			camera = null;

			// Only a non-empty frame is written out; an empty or null jpgdata leaves the old saved
			// frame in place.
			if (jpgdata != null && jpgdata.length > 0) {
				saveLastFrameImg();
			}
		}
	}

	/**
	 * Keeps one saved frame per master and camera pair: the file named in sqlite is deleted, the
	 * new one written, the record updated and the image cache loaded from it. The gcfg copy is
	 * removed so the next onCreate falls back to this file.
	 */
	private void saveLastFrameImg() {
		if (hasSD == true && jpgdata != null && data_size > 0) {
			Bitmap bBitmap = null;
			// The bytes are decoded only to confirm they form an image; the bitmap is recycled at
			// once.
			bBitmap = BitmapFactory.decodeByteArray(jpgdata, 0, data_size);
			if (bBitmap != null) {
				if (!bBitmap.isRecycled()) {
					bBitmap.recycle();
					bBitmap = null;
				}

				fileHelper = new FileHelper(VideoActivity.this);
				// Example: master 100, camera 200 and 1234 seconds give m100s200_1234.jpg.
				int create_time = (int) (System.currentTimeMillis() / 1000);
				fName = "m" + dispatchServer.serialNumber + "s" + devicesn
						+ "_" + create_time + ".jpg";
				String path = PATH_IMG_LAST_CAMERA;
				String path_old_camera_img = sqlite.get_camera_img(context,
						dispatchServer.serialNumber, devicesn);

				if (path_old_camera_img != null) {
					fileHelper.deleteSDFile(path + "/" + path_old_camera_img);
				}
				fileHelper.createSDDir(path);
				path = path + "/" + fName;

				try {
					fileHelper.createSDFile(path);

				} catch (IOException e) {
					e.printStackTrace();
				}
				writeToFile(jpgdata, path);

				sqlite.update_camera_img(context, dispatchServer.serialNumber,
						devicesn, create_time, fName);

				ImageCache mImageCache = ImageCache.createCache();
				mImageCache.getBitmapFromPath(path, devicesn + "");
				if (gcfg.get("PIC_" + devicesn) != null) {
					gcfg.remove("PIC_" + devicesn);
				}
			}
		}
	}

	/**
	 * Rotation is handled in place: the saved language is reapplied to the base resources, English
	 * for en and Chinese otherwise, then changeOrientation relays out.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (ihomePref.getString("language", language).equals("en")) {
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
		changeOrientation();
	}

	/**
	 * Looks up the layout's views, adds the camera ImageView in code with gesture and click
	 * handling, builds the popups and wires the push-to-talk bar.
	 */
	private void getViews() {
		camera_content = (RelativeLayout) findViewById(R.id.camera_content);
		rel_title = findViewById(R.id.relativeLayout_camera_title);
		errLabel = (TextView) findViewById(R.id.err_label);
		speed = (TextView) findViewById(R.id.camra_speed);
		quality = (TextView) findViewById(R.id.camra_quality);
		text_client_num_title = (TextView) findViewById(R.id.text_client_num_title);
		text_client_num = (TextView) findViewById(R.id.text_client_num);
		title = (TextView) findViewById(R.id.text_title_camera);
		toolbar = (GridView) findViewById(R.id.toolbar);
		camera_page = findViewById(R.id.RelativeLayout_camera_page);
		btn_share = (Button) findViewById(R.id.btn_share_camera);
		btn_share.setVisibility(View.GONE);
		view_record = (RelativeLayout) findViewById(R.id.RelativeLayout_record);
		text_record_bar = (TextView) findViewById(R.id.TextView_voice);

		btn_mute = (Button) findViewById(R.id.Button_mute);

		gestureDetector = new GestureDetector(this, onGestureListener);
		screen = GestureUtils.getScreenPix(this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		// The camera image view is created here and added to fill camera_content rather than
		// coming from the layout.
		cameraView = new ImageView(this);
		// Only a fling accepted by onFling returns true; other touches fall through, so plain taps
		// still reach OnClickImage.
		View.OnTouchListener myOnTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		cameraView.setOnTouchListener(myOnTouchListener);

		cameraView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OnClickImage(v);
			}
		});
		camera_content.addView(cameraView, params);

		initPopwindow();
		camera_content.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop_frame_rate != null && pop_frame_rate.isShowing()) {
					pop_frame_rate.dismiss();
				}
			}
		});

		// Push-to-talk: pressing claims the talk slot with speekQ(1) and starts recording into the
		// camera, releasing stops it. Returning false leaves the event to the view's normal
		// handling.
		view_record.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (jpgdata == null) {
						AlertToast.showAlert(context,
								getString(R.string.cap_no));
					} else if (camera != null) {
						// Encodings below -123 have no talk-back, so a press only shows a toast.
						if (camera.encrypt < -123) {
							AlertToast.showAlert(context,
									getString(R.string.video_nosupport_vol));
						} else {

							// A press while recording is already running is ignored.
							if (Recorder.isStartThread() == false) {
								speekQ(1);
								img_record
										.setImageResource(R.drawable.voice_rcd_blue);
								text_record
										.setText(getString(R.string.video_to_mic));

								text_record_bar
										.setText(getString(R.string.video_stop_mic));

								mPopupRecord.showAtLocation(camera_page,
										Gravity.CENTER, 0, 0);
								Recorder.setCamera(camera);
								Recorder.startRecording();
							}
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Release only stops recording when a frame and a camera exist and the
					// encoding allows talk-back, mirroring the press checks.
					if (jpgdata != null && camera != null) {

						if (camera.encrypt >= -123) {
							System.out.println("ACTION_UP");
							if (Recorder.isStartThread()) {
								speekQ(0);
								Recorder.stopRecording();
							}
							if (mPopupRecord.isShowing()) {
								mPopupRecord.dismiss();
							}
							text_record_bar
									.setText(getString(R.string.video_down_say));
						}
					}
				}
				return false;
			}
		});
	}

	/**
	 * Reads the last-frame file recorded in sqlite for this master and camera pair. Returns null
	 * when nothing is recorded, the file cannot be read or the bytes do not decode.
	 */
	private Bitmap setFirstFrame() {
		Bitmap bm = null;
		String filePath = PATH_IMG_LAST_CAMERA;
		String filename = sqlite.get_camera_img(context,
				dispatchServer.serialNumber, devicesn);
		if (filename != null) {
			FileHelper fileHelper = new FileHelper(VideoActivity.this);
			filePath = filePath + filename;
			byte[] data = fileHelper.readSDFile(filePath);
			if (data != null) {
				bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		return bm;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * A fling pans or tilts a controllable, private camera that has video. The larger axis wins
	 * and must exceed the px2dip(60) threshold; e.g. dx -120 and dy 30 is horizontal, and if 120
	 * passes the threshold it sends direction 1. The fling is consumed whenever the camera
	 * qualifies, even below the threshold.
	 */
	GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			if (controler == true && jpgdata != null && isPublic == false) {

				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();

				float x = MyUtils.px2dip(context, 60);
				float y = MyUtils.px2dip(context, 60);

				float absdx = Math.abs(dx);
				float absdy = Math.abs(dy);
				// 1 = left, 2 = right, 3 = up, 4 = down
				if (absdx >= absdy) {
					if ((dx > x) || (dx < -x)) {
						if (dx > 0) {
							RollCamera(2);
						} else {
							RollCamera(1);
						}
					}
				} else {
					if ((dy > y) || (dy < -y)) {
						if (dy > 0) {
							RollCamera(4);
						} else {
							RollCamera(3);
						}
					}
				}
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Turns a swipe into a one-second movement: 1 moves with RIGHT, 2 with LEFT, 3 with BOTTOM and
	 * 4 with TOP. H264 streams use camera.setVideoRoll, the listed encodings send VideoRoll
	 * commands; any other direction returns without scheduling a stop.
	 */
	private void RollCamera(int direction) {
		if (camera != null) {
			// H264 streams are steered through the camera connection, the others by command
			switch (direction) {
			case 1:
				if (camera.encrypt != -126 && camera.encrypt != -127
						&& camera.encrypt != -128 && camera.encrypt != 2
						&& camera.encrypt != 1 && camera.encrypt != 0) {
					camera.setVideoRoll(CameraProtocol.RIGHT, true);
				} else {
					VideoRoll(RIGHT, CENTER);
				}
				break;
			case 2:
				if (camera.encrypt != -126 && camera.encrypt != -127
						&& camera.encrypt != -128 && camera.encrypt != 2
						&& camera.encrypt != 1 && camera.encrypt != 0) {
					camera.setVideoRoll(CameraProtocol.LEFT, true);
				} else {
					VideoRoll(LEFT, CENTER);
				}
				break;
			case 3:
				if (camera.encrypt != -126 && camera.encrypt != -127
						&& camera.encrypt != -128 && camera.encrypt != 2
						&& camera.encrypt != 1 && camera.encrypt != 0) {
					camera.setVideoRoll(CameraProtocol.BOTTOM, false);
				} else {
					VideoRoll(CENTER, BOTTOM);
				}
				break;
			case 4:
				if (camera.encrypt != -126 && camera.encrypt != -127
						&& camera.encrypt != -128 && camera.encrypt != 2
						&& camera.encrypt != 1 && camera.encrypt != 0) {
					camera.setVideoRoll(CameraProtocol.TOP, false);
				} else {
					VideoRoll(CENTER, TOP);
				}
				break;
			default:
				return;
			}
			// stop the movement after one second
			new Handler().postDelayed(new Runnable() {
				// The stop is sent only if a camera still exists when the timer fires, since
				// stopCamera may have cleared it.
				public void run() {
					if (camera != null) {
						if (camera.encrypt != -126 && camera.encrypt != -127
								&& camera.encrypt != -128 && camera.encrypt != 2
								&& camera.encrypt != 1 && camera.encrypt != 0) {
							camera.setVideoRoll(CameraProtocol.CENTER, false);
						} else {
							VideoRoll(CENTER, CENTER);
						}
					}
				}
			}, 1000);
		}
	}

	/**
	 * Builds three popups: the talk-back indicator, the appliance bar (imgPop over mDataMain) and
	 * the key bar (mPopSecond over mDataSecond); both bars inflate the same layout, so their views
	 * are looked up separately.
	 */
	private void initPopwindow() {
		View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.loading, null);
		text_record = (TextView) layout.findViewById(R.id.textview_loading);
		img_record = (ImageView) layout.findViewById(R.id.Imageview_loading);
		mPopupRecord = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mPopupRecord.setOutsideTouchable(true);
		mPopupRecord.update();

		View main_root_imges = getLayoutInflater().inflate(
				R.layout.pop_horizontalimage, null);
		MainHorizontialList = (HorizontialListView) main_root_imges
				.findViewById(R.id.HorizontialListView_pop_horizontalimage);
		Button btn_Main_back = (Button) main_root_imges
				.findViewById(R.id.Button_pop_horizontalimage_back);
		Button btn_Main_close = (Button) main_root_imges
				.findViewById(R.id.Button_pop_horizontalimage_close);

		imgbtn_controll_arrow_right = (ImageButton) main_root_imges
				.findViewById(R.id.imgbtn_controll_arrow_right);
		imgbtn_controll_arrow_left = (ImageButton) main_root_imges
				.findViewById(R.id.imgbtn_controll_arrow_left);

		// The list reports its scroll edges to clickHandler, which shows or hides the arrows.
		MainHorizontialList.setHandle(clickHandler);
		pop_content = (RelativeLayout) main_root_imges
				.findViewById(R.id.RelativeLayout_pop_horizontalimage);

		View second_root_imges = getLayoutInflater().inflate(
				R.layout.pop_horizontalimage, null);
		SecondHorizontialList = (HorizontialListView) second_root_imges
				.findViewById(R.id.HorizontialListView_pop_horizontalimage);
		Button btn_Second_back = (Button) second_root_imges
				.findViewById(R.id.Button_pop_horizontalimage_back);
		Button btn_Second_close = (Button) second_root_imges
				.findViewById(R.id.Button_pop_horizontalimage_close);

		imgbtn_Second_arrow_right = (ImageButton) second_root_imges
				.findViewById(R.id.imgbtn_controll_arrow_right);
		imgbtn_Second_arrow_left = (ImageButton) second_root_imges
				.findViewById(R.id.imgbtn_controll_arrow_left);

		SecondHorizontialList.setHandle(clickSecondHandler);

		// Both bars are focusable; the empty BitmapDrawable background lets outside touches and
		// the back key dismiss them.
		imgPop = new PopupWindow(main_root_imges, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		mPopSecond = new PopupWindow(second_root_imges,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

		imgPop.setOutsideTouchable(true);
		mPopSecond.setOutsideTouchable(true);
		imgPop.setBackgroundDrawable(new BitmapDrawable());
		mPopSecond.setBackgroundDrawable(new BitmapDrawable());

		// The appliance bar is the top level, so its back button is hidden.
		btn_Main_back.setVisibility(View.GONE);

		btn_Main_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					toolbar.setVisibility(View.VISIBLE);
				} else {
					click_count = 1;
				}

				if (imgPop.isShowing()) {
					imgPop.dismiss();
				}
			}
		});

		// Back on the key bar returns to the appliance bar.
		btn_Second_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mPopSecond.isShowing()) {
					mPopSecond.dismiss();
				}

				MainAdapter.notifyDataSetChanged();
				imgPop.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);

			}
		});

		btn_Second_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					toolbar.setVisibility(View.VISIBLE);
				} else {
					click_count = 1;
				}

				if (mPopSecond.isShowing()) {
					mPopSecond.dismiss();
				}
			}
		});

		MainAdapter = new HorizontalMainAdapter(this);
		SecondAdapter = new HorizontalSecondAdapter(this);
		MainHorizontialList.setAdapter(MainAdapter);
		SecondHorizontialList.setAdapter(SecondAdapter);

		MainHorizontialList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Routing by type: 136 does nothing, 8 (plug) opens on/off keys by serial,
						// 150 toggles in place, and all others open their key bar by local_id.
						if (position < mDataMain.size()) {
							int type = (int) mDataMain.get(position).get("type");
							if (type == 136) {
							} else if (type == 8) {
								showSecondPop(
										type,
										0,
										(Long) mDataMain.get(position).get(
												"sn"), 0);
							} else if(type == 150){
								
								if(mDataMain.get(position).get("local_id")!=null){
									
									int img_ret = 0;
									int ctr_state = 0;
									// Type 150 toggles: isOn 0 sends 1 with the on image, isOn 1
									// sends 0 with the off image, and any other value sends 0 with
									// no image. The change goes out as state 11 under key 1, and
									// the item is updated at once without waiting for a reply.
									int isOn = (int) mDataMain.get(position).get("isOn");
									
									if(isOn == 0){
										img_ret = R.drawable.device_rf_electric_light_on;
										ctr_state = 1;
									}else if(isOn == 1){
										img_ret = R.drawable.device_rf_electric_light_off;
										ctr_state = 0;
									}
									
									ArrayList<RemoteState> RemoteState = new ArrayList<RemoteState>();
									RemoteState.add(proto.newRemoteState(
											11,ctr_state));
									
									if(mDataMain.get(position).get("local_id")!=null){
										RemoteCtrl(1, (int) mDataMain.get(position).get(
												"local_id"), RemoteState);
										
										mDataMain.get(position).put("isOn", ctr_state);
										mDataMain.get(position).put("img", img_ret);
										
										MainAdapter.notifyDataSetChanged();
									}
								}
								
							} else {
								showSecondPop(
										type,
										(int) mDataMain.get(position).get(
												"local_id"), 0, (int) mDataMain
												.get(position).get(
														"time_stamp_id"));
							}
						}
					}
				});

		SecondHorizontialList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Plug items send their on/off code; remote keys may first change the
						// shared States, which are the same list objects as in RemoteList, so
						// changes stay there.
						if (position < (mDataSecond.size())) {
							if ((int) mDataSecond.get(position).get("type") == 8) {

								clickSwitch(
										(int) mDataSecond.get(position).get(
												"switch"),
										(long) mDataSecond.get(position).get(
												"sn"));
							} else {
								ArrayList<RemoteState> States = (ArrayList<RemoteState>) mDataSecond
										.get(position).get("states");

								int key_id = (int) mDataSecond.get(position)
										.get("key_id");
								// 24/25 step the temperature (state 16, range 16..30)
								if (key_id == 24) {
									// Example: state 16 at 22 becomes 23 and the key sent is
									// -2147483632 + 7 = -2147483625. At 30 only the toast appears
									// and the 30 preset is sent again; with no state 16 the key
									// stays 24.
									for (int i = 0; i < States.size(); i++) {
										if (States.get(i).state_id == 16) {
											if (States.get(i).state_value >= 30) {
												AlertToast
														.showAlert(
																VideoActivity.this,
																getString(R.string.remoter_temper_outside));
											} else {
												States.get(i).state_value++;
											}
											key_id = -2147483632
													+ (States.get(i).state_value - 16);
											break;
										}
									}
								} else if (key_id == 25) {
									// At 16 only the toast appears and -2147483632, the 16 preset,
									// is sent again.
									for (int i = 0; i < States.size(); i++) {
										if (States.get(i).state_id == 16) {
											if (States.get(i).state_value <= 16) {
												AlertToast
														.showAlert(
																VideoActivity.this,
																getString(R.string.remoter_temper_inside));
											} else {
												States.get(i).state_value--;
											}
											key_id = -2147483632
													+ (States.get(i).state_value - 16);
											break;
										}
									}
								} else if ((key_id == 33)
										|| (key_id == 32)) {
									// Channel keys 32 and 33 are stored as the value of state 15,
									// keys 34 and 35 in state 13 and keys 36 to 39 in state 14, so
									// each state keeps the last key pressed in its group.
									for (int i = 0; i < States.size(); i++) {
										if (States.get(i).state_id == 15) {
											States.get(i).state_value = key_id;
											break;
										}
									}
								} else if ((key_id == 34)
										|| (key_id == 35)) {
									for (int i = 0; i < States.size(); i++) {
										if (States.get(i).state_id == 13) {
											States.get(i).state_value = key_id;
											break;
										}
									}
								} else if ((key_id == 39)
										|| (key_id == 36)
										|| (key_id == 38)
										|| (key_id == 37)) {
									for (int i = 0; i < States.size(); i++) {
										if (States.get(i).state_id == 14) {
											States.get(i).state_value = key_id;
											break;
										}
									}
								}
								RemoteCtrl(key_id,
										(int) mDataSecond.get(position).get(
												"local_id"), States);
							}
						}
					}
				});
	}

	/**
	 * Opens the pan/tilt pad: holding a direction moves the camera and releasing sends CENTER. In
	 * landscape the pad fills the screen; in portrait it is 68dp shorter than the display and
	 * offset by 33dp. The toolbar is hidden while the pad shows.
	 */
	private void setCameraController() {
		root = getLayoutInflater().inflate(R.layout.pop_vedio_cloud, null);

		root.findViewById(R.id.RelativeLayout_popcloud_left).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (camera != null) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								if (camera.encrypt != -126 && camera.encrypt != -127
										&& camera.encrypt != -128 && camera.encrypt != 2
										&& camera.encrypt != 1 && camera.encrypt != 0) {
									camera.setVideoRoll(CameraProtocol.LEFT, true);
								} else {
									VideoRoll(LEFT, CENTER);
								}
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								if (camera.encrypt != -126 && camera.encrypt != -127
										&& camera.encrypt != -128 && camera.encrypt != 2
										&& camera.encrypt != 1 && camera.encrypt != 0) {
									camera.setVideoRoll(CameraProtocol.CENTER, true);
								} else {
									VideoRoll(CENTER, CENTER);
								}
							}
						}
						return false;
					}
				});
		root.findViewById(R.id.RelativeLayout_popcloud_right)
				.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (camera != null) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								if (camera.encrypt != -126 && camera.encrypt != -127
										&& camera.encrypt != -128 && camera.encrypt != 2
										&& camera.encrypt != 1 && camera.encrypt != 0) {
									camera.setVideoRoll(CameraProtocol.RIGHT, true);
								} else {
									VideoRoll(RIGHT, CENTER);
								}
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								if (camera.encrypt != -126 && camera.encrypt != -127
										&& camera.encrypt != -128 && camera.encrypt != 2
										&& camera.encrypt != 1 && camera.encrypt != 0) {
									camera.setVideoRoll(CameraProtocol.CENTER, true);
								} else {
									VideoRoll(CENTER, CENTER);
								}
							}
						}
						return false;
					}
				});
		root.findViewById(R.id.RelativeLayout_popcloud_top).setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (camera != null) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								if (camera.encrypt != -126 && camera.encrypt != -127
										&& camera.encrypt != -128 && camera.encrypt != 2
										&& camera.encrypt != 1 && camera.encrypt != 0) {
									camera.setVideoRoll(CameraProtocol.TOP, true);
								} else {
									VideoRoll(CENTER, TOP);
								}
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								if (camera.encrypt != -126 && camera.encrypt != -127
										&& camera.encrypt != -128 && camera.encrypt != 2
										&& camera.encrypt != 1 && camera.encrypt != 0) {
									camera.setVideoRoll(CameraProtocol.CENTER, true);
								} else {
									VideoRoll(CENTER, CENTER);
								}
							}
						}
						return false;
					}
				});
		root.findViewById(R.id.RelativeLayout_popcloud_bottom)
				.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (camera != null) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								if (camera.encrypt != -126 && camera.encrypt != -127
										&& camera.encrypt != -128 && camera.encrypt != 2
										&& camera.encrypt != 1 && camera.encrypt != 0) {
									camera.setVideoRoll(CameraProtocol.BOTTOM, true);
								} else {
									VideoRoll(CENTER, BOTTOM);
								}
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								if (camera.encrypt != -126 && camera.encrypt != -127
										&& camera.encrypt != -128 && camera.encrypt != 2
										&& camera.encrypt != 1 && camera.encrypt != 0) {
									camera.setVideoRoll(CameraProtocol.CENTER, true);
								} else {
									VideoRoll(CENTER, CENTER);
								}
							}
						}
						return false;
					}
				});

		// Tapping the backdrop closes the pad; portrait brings the toolbar back, landscape keeps
		// it hidden and resets the tap state.
		root.findViewById(R.id.RelativeLayout_pop_video_cloud)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPop.isShowing()) {

							mPop.dismiss();
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
								toolbar.setVisibility(View.VISIBLE);
							} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								click_count = 1;
								toolbar.setVisibility(View.GONE);
							}
						}
					}
				});

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mPop = new PopupWindow(root, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			mPop.setOutsideTouchable(true);

			mPop.showAtLocation(rel_title, Gravity.CENTER, 0, 0);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mPop = new PopupWindow(root, LayoutParams.MATCH_PARENT, height
					- MyUtils.dip2px(getBaseContext(), 68));
			mPop.setOutsideTouchable(true);

			mPop.showAtLocation(rel_title, Gravity.CENTER,
					0, MyUtils.dip2px(getBaseContext(), 33));
		}
		toolbar.setVisibility(View.GONE);
	}

	/**
	 * Requests the key configuration of one appliance; showSecondPop sends action 0 with no Attri,
	 * and RemoteKeyHandler rebuilds mDataSecond from the reply.
	 */
	private void RemoteKey(int action, int local_id, RemoteKeyAttri Attri) {
		Packet pkt = null;
		if (getHandle("RemoteKey") == null) {
			pushHandle("RemoteKey", getHandle());
		}

		pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"),
				RemoteKeyHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			if (Attri != null) {
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}

			if (0 != pkt.makeSendBuffer(sData)) {
				AlertToast.showAlert(
						this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Handles action 0 replies: caches the keys in GKeyList, clears mDataSecond and rebuilds it
	 * from valid keys whose appliance is in RemoteList, then refreshes the key bar, replacing the
	 * provisional list showSecondPop showed.
	 */
	private Handler RemoteKeyHandler = new MyActivity.MyHandler() {

		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(
						VideoActivity.this,
						getErrStr(errNo,
								getString(R.string.info_getusrerr)));
			} else {
				ArrayList<RemoteKeyAttri> Key = (ArrayList<RemoteKeyAttri>) rData
						.getSerializable("KeyAttri");
				if (rData.getInt("action") == 0) {
					if (mDataSecond != null) {
						mDataSecond.clear();
					}
					int type = 0;
					int local_id = 0;

					// The reply is stored under the appliance's local id as text, the key that
					// showSecondPop and the other screens look up.
					if (Key.size() > 0) {
						GKeyList.put("" + Key.get(0).local_id, Key);
					}
					gcfg.put("KeyList", GKeyList);

					ArrayList<RemoteState> States = null;

					for (int i = 0; i < Key.size(); i++) {
						if (Key.get(i).valid) {
							for (int k = 0; k < RemoteList.size(); k++) {
								if (RemoteList.get(k).local_id == Key.get(i).local_id) {
									type = RemoteList.get(k).dev_type;
									local_id = Key.get(i).local_id;

									States = RemoteList.get(k).States;

									switch (type) {
									case 1: {
										Map<String, Object> map = new HashMap<String, Object>();
										// A name may hold two tab-separated forms, English first
										// and Chinese second; zh and en pick one, and for any
										// other language no name is put.
										if (Key.get(i).name.contains("\t")
												&& Key.get(i).name
														.split("\t").length == 2) {
											if (language.equals("zh")) {
												map.put("name", Key.get(i)
														.name.split("\t")[1]);
											} else if (language
													.equals("en")) {
												map.put("name", Key.get(i)
														.name.split("\t")[0]);
											}
										} else {
											map.put("name", Key.get(i).name);
										}
										map.put("local_id", Key.get(i).local_id);

										map.put("factory_id", RemoteList
												.get(k).factory_id);
										map.put("key_id", Key.get(i).key_id);
										map.put("type", type);
										map.put("states", States);
										mDataSecond.add(map);
										break;
									}
									case 2: {
										Map<String, Object> map = new HashMap<String, Object>();
										if (Key.get(i).name.contains("\t")
												&& Key.get(i).name.split("\t").length == 2) {
											if (language.equals("zh")) {
												map.put("name", Key.get(i).name
														.split("\t")[1]);
											} else if (language.equals("en")) {
												map.put("name", Key.get(i).name
														.split("\t")[0]);
											}
										} else {
											map.put("name", Key.get(i).name);
										}
										map.put("local_id",
												Key.get(i).local_id);

										map.put("factory_id", RemoteList.get(k).factory_id);
										map.put("key_id", Key.get(i).key_id);
										map.put("type", type);
										map.put("states", States);
										mDataSecond.add(map);

										break;
									}
									// Types 3 and 12 skip the temperature preset keys and put keys
									// 35 and 34 at the front.
									case 3: {
										// temperature preset keys are not listed
										if (Key.get(i).key_id >= -2147483632
												&& Key.get(i).key_id <= -2147483618) {
											// continue resumes the inner RemoteList loop and skips
											// the break below, so the scan goes on through the
											// remaining entries.
											continue;
										}

										Map<String, Object> map1 = new HashMap<String, Object>();
										if (Key.get(i).name.contains("\t")
												&& Key.get(i).name
														.split("\t").length == 2) {
											if (language.equals("zh")) {
												map1.put("name", Key.get(i)
														.name.split("\t")[1]);
											} else if (language
													.equals("en")) {
												map1.put("name", Key.get(i)
														.name.split("\t")[0]);
											}
										} else {
											map1.put("name", Key.get(i).name);
										}
										map1.put("local_id",
												Key.get(i).local_id);

										map1.put("factory_id",
												RemoteList.get(k).factory_id);
										map1.put("key_id", Key.get(i).key_id);
										map1.put("type", type);
										map1.put("states", States);
										if (Key.get(i).key_id == 35
												|| Key.get(i).key_id == 34) {
											mDataSecond.add(0, map1);
										} else {
											mDataSecond.add(map1);
										}
										break;
									}
									case 10: {
										Map<String, Object> map_electrical = new HashMap<String, Object>();
										if (Key.get(i).name.contains("\t") && Key.get(i).name.split("\t").length == 2) {
											if (language.equals("zh")) {
												map_electrical.put("name", Key.get(i).name.split("\t")[1]);
											} else if (language.equals("en")) {
												map_electrical.put("name", Key.get(i).name.split("\t")[0]);
											}
										} else {
											map_electrical.put("name", Key.get(i).name);
										}
										map_electrical.put("local_id", Key.get(i).local_id);

										map_electrical.put("factory_id", RemoteList.get(k).factory_id);
										map_electrical.put("key_id", Key.get(i).key_id);
										map_electrical.put("type", type);
										map_electrical.put("states", States);
										mDataSecond.add(map_electrical);
										break;
									}
									case 11: {
										Map<String, Object> map_box = new HashMap<String, Object>();
										if (Key.get(i).name.contains("\t")
												&& Key.get(i).name.split("\t").length == 2) {
											if (language.equals("zh")) {
												map_box.put("name", Key.get(i).name
														.split("\t")[1]);
											} else if (language.equals("en")) {
												map_box.put("name", Key.get(i).name
														.split("\t")[0]);
											}
										} else {
											map_box.put("name", Key.get(i).name);
										}
										map_box.put("local_id",
												Key.get(i).local_id);

										map_box.put("factory_id", RemoteList.get(k).factory_id);
										map_box.put("key_id", Key.get(i).key_id);
										map_box.put("type", type);
										map_box.put("states", States);
										mDataSecond.add(map_box);

										break;
									}
									case 12: {
										// temperature preset keys are not listed
										if (Key.get(i).key_id >= -2147483632
												&& Key.get(i).key_id <= -2147483618) {
											continue;
										}

										Map<String, Object> map_air = new HashMap<String, Object>();
										if (Key.get(i).name.contains("\t")
												&& Key.get(i).name.split("\t").length == 2) {
											if (language.equals("zh")) {
												map_air.put("name", Key.get(i).name
														.split("\t")[1]);
											} else if (language.equals("en")) {
												map_air.put("name", Key.get(i).name
														.split("\t")[0]);
											}
										} else {
											map_air.put("name", Key.get(i).name);
										}
										map_air.put("local_id",
												Key.get(i).local_id);

										map_air.put("factory_id", RemoteList.get(k).factory_id);
										map_air.put("key_id", Key.get(i).key_id);
										map_air.put("type", type);
										map_air.put("states", States);
										if (Key.get(i).key_id == 35
												|| Key.get(i).key_id == 34) {
											mDataSecond.add(0,map_air);
										} else {
											mDataSecond.add(map_air);
										}

										break;
									}
									default: {
										Map<String, Object> map_other = new HashMap<String, Object>();
										if (Key.get(i).name.contains("\t")
												&& Key.get(i).name.split("\t").length == 2) {
											if (language.equals("zh")) {
												map_other.put("name", Key.get(i).name
														.split("\t")[1]);
											} else if (language.equals("en")) {
												map_other.put("name",Key.get(i).name
														.split("\t")[0]);
											}
										} else {
											map_other.put("name", Key.get(i).name);
										}
										map_other.put("local_id",
												Key.get(i).local_id);

										map_other.put("factory_id", RemoteList.get(k).factory_id);
										map_other.put("key_id", Key.get(i).key_id);
										map_other.put("type", type);
										map_other.put("states", States);
										mDataSecond.add(map_other);

										break;
									}
									}
									// Stops at the first RemoteList entry whose local_id matches
									// the key.
									break;
								}
							}
						}
					}

					// type, local_id and States come from the last matched key; for type 3 both
					// temperature keys go to the front, ending in the order up, down, then the
					// rest.
					if (type == 3) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", getString(R.string.control_temper_down));
						map.put("local_id", local_id);
						map.put("key_id", 25);
						map.put("type", type);
						map.put("states", States);
						mDataSecond.add(0, map);

						Map<String, Object> map1 = new HashMap<String, Object>();
						map1.put("name", getString(R.string.control_temper_up));
						map1.put("local_id", local_id);
						map1.put("key_id", 24);
						map1.put("type", type);
						map1.put("states", States);
						mDataSecond.add(0, map1);
					}
					SecondAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Sends one key press for appliance local_id along with the States to report, with repeat 0;
	 * only failures are reported, by RemoteCtrlHandler.
	 */
	protected void RemoteCtrl(int key_id, int local_id,
			ArrayList<RemoteState> RemoteState) {
		Packet pkt = null;
		if (getHandle("RemoteCtrl") == null) {
			pushHandle("RemoteCtrl", getHandle());
		}
		pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"),
				RemoteCtrlHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);

			if (0 != pkt.makeSendBuffer(sData)) {
				AlertToast.showAlert(
						this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	protected Handler RemoteCtrlHandler = new MyActivity.MyHandler() {

		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(
						VideoActivity.this,
						getErrStr(errNo,
								getString(R.string.info_getusrerr)));
			}
		}
	};

	/**
	 * Switches a plug by sending GetMisc with the on/off code as its only type for that device
	 * serial.
	 */
	private void clickSwitch(int onff, long sn) {
		Packet pkt = null;
		if (getHandle("clickswitch") == null) {
			pushHandle("clickswitch", getHandle());
		}

		pkt = Packet.clone("GetMisc", getHandle("clickswitch"),
				clickSwitchHandler);
		if (pkt != null) {
			int[] types = { onff };

			sData = new Bundle();
			sData.putIntArray("types", types);
			sData.putLong("devicesn", sn);
			if (0 != pkt.makeSendBuffer(sData)) {
				AlertToast.showAlert(
						this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private Handler clickSwitchHandler = new MyActivity.MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(
						VideoActivity.this,
						getErrStr(errNo,
								getString(R.string.info_getdataerr)));
			}
		}
	};

	/**
	 * Camera settings command; onStart sends VideoSonix(1, 2) to read detection settings into the
	 * fields that VideoSonixHandler fills.
	 */
	private void VideoSonix(int action, int type) {

		Packet pkt = null;
		if (getHandle("VideoSonix") == null) {
			pushHandle("VideoSonix", getHandle());
		}
		pkt = Packet.clone("CmdVideoSonix", getHandle("VideoSonix"),
				VideoSonixHandler);
		if (pkt != null) {

			sData = new Bundle();
			sData.putLong("devSn", devicesn);
			sData.putInt("action", action);
			sData.putInt("type", type);

			// action 0 sets; type 1 is image flip, type 2 motion detection
			if (action == 0 && type == 1) {
				sData.putBoolean("flip", true);
			} else if (action == 0 && type == 2) {

				sData.putInt("sensit", sensit);
				sData.putBoolean("sensit_enable", sensit_enable);
				sData.putBoolean("vcr", vcr);
				sData.putBoolean("message", message);
				sData.putBoolean("sms", sms);
				sData.putBoolean("warning", warning);
			}

			if (0 != pkt.makeSendBuffer(sData)) {
				AlertToast.showAlert(
						this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * A type 2 reply overwrites all six detection fields, using false or 0 when absent, so the
	 * next toggle starts from the camera's values.
	 */
	private Handler VideoSonixHandler = new MyActivity.MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(
						VideoActivity.this,
						getErrStr(errNo,
								getString(R.string.info_getdataerr)));
			} else {
				int result = rData.getInt("type", -1);
				if (result == 2) {
					sensit = rData.getInt("sensit", 0);
					vcr = rData.getBoolean("vcr", false);
					message = rData.getBoolean("message", false);
					sms = rData.getBoolean("sms", false);
					warning = rData.getBoolean("warning", false);
					sensit_enable = rData.getBoolean("sensit_enable", false);
				}
			}
		}
	};

	/**
	 * Claims (1) or releases (0) the camera's talk slot for this client; without a camera nothing
	 * is sent because the clientId comes from it.
	 */
	private void speekQ(int operate) {
		Packet pkt = null;
		if (getHandle("speekQ") == null) {
			pushHandle("speekQ", getHandle());
		}
		pkt = Packet.clone("CmdSpeekQ", getHandle("speekQ"), speekQHandler);
		if (pkt != null && camera != null) {
			sData = new Bundle();
			sData.putLong("devicesn", devicesn);
			sData.putInt("clientId", camera.clientId);
			sData.putInt("operate", operate);

			if (0 != pkt.makeSendBuffer(sData)) {
				AlertToast.showAlert(
						this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * A refused claim stops recording and shows, in red, that someone else is talking; a granted
	 * one needs no action.
	 */
	private Handler speekQHandler = new MyActivity.MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				Recorder.stopRecording();
				text_record.setText(getString(R.string.others_are_talking));

				img_record.setImageResource(R.drawable.voice_rcd_red);
			} else {
				int operate = rData.getInt("operate");
				int timeout = rData.getInt("timeout");
			}
		}
	};

	/**
	 * Scroll-edge messages from the appliance list: 0 and 1 hide and show the left arrow, 2 and 3
	 * the right.
	 */
	private Handler clickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				imgbtn_controll_arrow_left.setVisibility(View.GONE);
				break;
			case 1:
				imgbtn_controll_arrow_left.setVisibility(View.VISIBLE);
				break;
			case 2:
				imgbtn_controll_arrow_right.setVisibility(View.GONE);
				break;
			case 3:
				imgbtn_controll_arrow_right.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * Same messages for the key list's arrows.
	 */
	private Handler clickSecondHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				imgbtn_Second_arrow_left.setVisibility(View.GONE);
				break;
			case 1:
				imgbtn_Second_arrow_left.setVisibility(View.VISIBLE);
				break;
			case 2:
				imgbtn_Second_arrow_right.setVisibility(View.GONE);
				break;
			case 3:
				imgbtn_Second_arrow_right.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * Draws mDataMain items with a name and a type icon; type 150 uses the on/off image stored by
	 * the click handler, and type 254 chooses by factory_id.
	 */
	public class HorizontalMainAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public HorizontalMainAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mDataMain.size();
		}

		public Map<String, Object> getItem(int position) {
			return mDataMain.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows keep their ViewHolder in the tag, so the child lookups run once per
			// row view.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.pop_horizontalimage2,
						null);
				holder.title = (TextView) convertView
						.findViewById(R.id.movie_text);
				holder.image = (ImageView) convertView
						.findViewById(R.id.movie_image);
				holder.bar = convertView
						.findViewById(R.id.RelativeLayout_pop_horizontalimage2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) mDataMain.get(position).get("name"));

			int type = (int) mDataMain.get(position).get("type");
			switch (type) {
			case 1:
				holder.image.setImageResource(R.drawable.device_electric_tv);
				break;
			case 2:
				holder.image
						.setImageResource(R.drawable.device_electric_settopbox);
				break;
			case 3:
				holder.image.setImageResource(R.drawable.device_electric_air);
				break;
			case 8:
				holder.image.setImageResource(R.drawable.device_electric_plug);
				break;
			case 10:
				holder.image.setImageResource(R.drawable.device_electric_tv);
				break;
			case 11:
				holder.image
						.setImageResource(R.drawable.device_electric_settopbox);
				break;
			case 12:
				holder.image.setImageResource(R.drawable.device_electric_air);
				break;
			case 13:
				holder.image.setImageResource(R.drawable.device_electric_diy);
				break;	
			case 129:
				holder.image.setImageResource(R.drawable.device_electric_windowmid);
				break;
			case 132:
				holder.image.setImageResource(R.drawable.device_electric_plug1);
				break;	
			case 133:
				holder.image.setImageResource(R.drawable.device_electric_light);
				break;
			case 150:
				
				if(mDataMain.get(position).get("img")!=null){
					holder.image.setImageResource((int) mDataMain.get(position).get("img"));
				}else{
					holder.image.setImageResource(R.drawable.device_electric_light);
				}
				
				break;
			case 152:
				holder.image
						.setImageResource(R.drawable.device_electric_window_rf);
				break;	
			case 254:
				int factory_id = (int) mDataMain.get(position).get("factory_id");
				if(factory_id == 1){
					holder.image.setImageResource(R.drawable.device_electric_tv);
				}else if(factory_id == 2){
					holder.image.setImageResource(R.drawable.device_electric_settopbox);
				}else if(factory_id == 3){
					holder.image.setImageResource(R.drawable.device_electric_air);
				}else {
					holder.image.setImageResource(R.drawable.device_electric_diy);
				}
				break;
			}

			return convertView;
		}
	}

	/**
	 * Draws key items; for factory 10000 the types 133, 132 and 129 turn coded names into labels,
	 * e.g. 55 on type 132 shows 3 followed by the power-on text.
	 */
	public class HorizontalSecondAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public HorizontalSecondAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mDataSecond.size();
		}

		public Map<String, Object> getItem(int position) {
			return mDataSecond.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.pop_horizontalimage2,
						null);
				holder.title = (TextView) convertView
						.findViewById(R.id.movie_text);
				holder.image = (ImageView) convertView
						.findViewById(R.id.movie_image);
				holder.bar = convertView
						.findViewById(R.id.RelativeLayout_pop_horizontalimage2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			int type = (int) mDataSecond.get(position).get("type");
			int key_id = 0;
			// Plug items carry no key_id or factory_id, so both default to 0.
			if (mDataSecond.get(position).containsKey("key_id")) {
				key_id = (int) mDataSecond.get(position).get("key_id");
			}
			int factory_id = 0;
			if(mDataSecond.get(position).get("factory_id")!=null){
				factory_id = (int)mDataSecond.get(position).get("factory_id");
			}
			String key_name = (String) mDataSecond.get(position).get("name");
			// devices of factory 10000 report key names as numeric codes
			if(type == 133 && factory_id == 10000){
				if(key_name.equals("51")){
					holder.title.setText("1"+getString(R.string.way_open));
				}else if(key_name.equals("52")){
					holder.title.setText("1"+getString(R.string.way_close));
				}else if(key_name.equals("53")){
					holder.title.setText("2"+getString(R.string.way_open));
				}else if(key_name.equals("54")){
					holder.title.setText("2"+getString(R.string.way_close));
				}else if(key_name.equals("55")){
					holder.title.setText("3"+getString(R.string.way_open));
				}else if(key_name.equals("56")){
					holder.title.setText("3"+getString(R.string.way_close));
				}else if(key_name.equals("57")){
					holder.title.setText("4"+getString(R.string.way_open));
				}else if(key_name.equals("58")){
					holder.title.setText("4"+getString(R.string.way_close));
				}else {
					holder.title.setText(key_name);
				}
				
			}else if(type == 132 && factory_id == 10000){
				
				if(key_name.equals("51")){
					holder.title.setText("1"+getString(R.string.way_power_on));
				}else if(key_name.equals("52")){
					holder.title.setText("1"+getString(R.string.way_power_off));
				}else if(key_name.equals("53")){
					holder.title.setText("2"+getString(R.string.way_power_on));
				}else if(key_name.equals("54")){
					holder.title.setText("2"+getString(R.string.way_power_off));
				}else if(key_name.equals("55")){
					holder.title.setText("3"+getString(R.string.way_power_on));
				}else if(key_name.equals("56")){
					holder.title.setText("3"+getString(R.string.way_power_off));
				}else if(key_name.equals("57")){
					holder.title.setText("4"+getString(R.string.way_power_on));
				}else if(key_name.equals("58")){
					holder.title.setText("4"+getString(R.string.way_power_off));
				}else {
					holder.title.setText(key_name);
				}
					
			}else if(type == 129 && factory_id == 10000){
				if(key_name.equals("1")){
					holder.title.setText(getString(R.string.open));
				}else if(key_name.equals("2")){
					holder.title.setText(getString(R.string.close));
				}else if(key_name.equals("3")){
					holder.title.setText(getString(R.string.stop));
				}else {
					holder.title.setText(key_name);
				}
				
			}
			else{
				holder.title.setText(key_name);
			}

			switch (type) {
			case 1:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 2:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 3:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 8:
				holder.image.setImageResource(R.drawable.device_electric_plug);
				break;
			case 10:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 11:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 12:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 13:
				holder.image.setImageResource(R.drawable.device_electric_diy);
				break;
			case 129:
				holder.image.setImageResource(R.drawable.device_electric_windowmid);
				break;
			case 132:
				holder.image.setImageResource(R.drawable.device_electric_plug1);
				break;
			case 133:
				holder.image.setImageResource(R.drawable.device_electric_light);
				break;
			case 150:
				holder.image.setImageResource(R.drawable.device_electric_light_rf);
			
				break;
			case 152:
				holder.image
						.setImageResource(R.drawable.device_electric_window_rf);
				break;
			case 254:

				if (factory_id == 1) {
					holder.image
							.setImageResource(getRemoteImg(type, key_id,  factory_id));
				} else if (factory_id == 2) {
					holder.image
							.setImageResource(getRemoteImg(type, key_id,  factory_id));
				} else if (factory_id == 3) {
					holder.image
							.setImageResource(getRemoteImg(type, key_id,  factory_id));
				} else {
					holder.image
							.setImageResource(getRemoteImg(type, key_id,  factory_id));
				}
				break;
			}

			return convertView;
		}
	}

	/**
	 * Views of one bar item, cached in the row view's tag.
	 */
	public final class ViewHolder {
		TextView title;
		ImageView image;
		View bar;
	}

	/**
	 * Opens the key bar for one appliance and hides the appliance bar. Plugs (8) get fixed on/off
	 * items; other types first show keys from GKeyList or a built-in set, then RemoteKey asks the
	 * server for the current list.
	 */
	private void showSecondPop(int DialogSwitch, int local_id, long sn,
			int time_stamp_id) {
		mPopSecond.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);

		if (imgPop.isShowing()) {
			imgPop.dismiss();
		}

		if (mDataSecond != null) {
			mDataSecond.clear();
		}
		int type = DialogSwitch;
		// Plugs are not in RemoteList, so only other types look up their States here.
		if (DialogSwitch != 8) {
			for (int i = 0; i < RemoteList.size(); i++) {
				if (RemoteList.get(i).local_id == local_id) {
					State = RemoteList.get(i).States;
					break;
				}
			}
		}

		switch (DialogSwitch) {
		case 8:
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("type", 8);
			map.put("name", getString(R.string.switch_plug_on));
			map.put("sn", sn);
			map.put("switch", proto.MT_PLUG_SET_ON);
			mDataSecond.add(map);

			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("type", 8);
			map1.put("name", getString(R.string.switch_plug_off));
			map1.put("sn", sn);
			map1.put("switch", proto.MT_PLUG_SET_OFF);
			mDataSecond.add(map1);

			SecondAdapter.notifyDataSetChanged();
			break;
		default:
			if (mDataSecond != null) {
				mDataSecond.clear();
			}
			// The cache key is local_id as text, as every screen stores it.
			ArrayList<RemoteKeyAttri> Key = GKeyList.get("" + local_id);
			ArrayList<RemoteState> States = null;
			for (int i = 0; i < RemoteList.size(); i++) {
				if (RemoteList.get(i).local_id == local_id) {
					type = RemoteList.get(i).dev_type;
					States = RemoteList.get(i).States;
					break;
				}
			}
			// these device types list the keys they reported themselves
			if (type == 129
					|| type == 133
					|| type == 132
					|| type == 254) {

				if (Key != null) {
					for (int i = 0; i < Key.size(); i++) {
						if (Key.get(i).valid) {
							Map<String, Object> map3 = new HashMap<String, Object>();
							map3.put("name", Key.get(i).name);
							map3.put("local_id", Key.get(i).local_id);
							map3.put("key_id", Key.get(i).key_id);
							map3.put("type", type);
							map3.put("states", States);
							mDataSecond.add(map3);
						}
					}
				}
			} else {
				switch (type) {
				case 1:
					addTVCacheKey(local_id, States);
					break;
				case 2:
					addTVBoxCacheKey(local_id, States);
					break;
				case 3:
					addAirConditionCacheKey(local_id, States);
					break;
				default:
					break;
				}
			}
			SecondAdapter.notifyDataSetChanged();

			this.time_stamp_id = time_stamp_id;
			RemoteKey(0, local_id, null);

			break;
		}

		showArrow(SecondHorizontialList);
	}

	/**
	 * Built-in keys for type 1: channel 32 and 33, volume 34 and 35, mute 36, AV 37 and power 38,
	 * each carrying the shared States so a press can update them.
	 */
	private void addTVCacheKey(int local_id, ArrayList<RemoteState> States) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", getString(R.string.key_channel_up));
		map.put("local_id", local_id);
		map.put("key_id", 32);
		map.put("type", 1);
		map.put("states", States);

		mDataSecond.add(map);

		Map<String, Object> map_1 = new HashMap<String, Object>();
		map_1.put("name", getString(R.string.key_channel_down));
		map_1.put("local_id", local_id);
		map_1.put("key_id", 33);
		map_1.put("type", 1);
		map_1.put("states", States);

		mDataSecond.add(map_1);

		Map<String, Object> map_2 = new HashMap<String, Object>();
		map_2.put("name", getString(R.string.key_voice_up));
		map_2.put("local_id", local_id);
		map_2.put("key_id", 34);
		map_2.put("type", 1);
		map_2.put("states", States);

		mDataSecond.add(map_2);

		Map<String, Object> map_3 = new HashMap<String, Object>();
		map_3.put("name", getString(R.string.key_voice_down));
		map_3.put("local_id", local_id);
		map_3.put("key_id", 35);
		map_3.put("type", 1);
		map_3.put("states", States);

		mDataSecond.add(map_3);

		Map<String, Object> map_4 = new HashMap<String, Object>();
		map_4.put("name", getString(R.string.key_mute));
		map_4.put("local_id", local_id);
		map_4.put("key_id", 36);
		map_4.put("type", 1);
		map_4.put("states", States);

		mDataSecond.add(map_4);

		Map<String, Object> map_5 = new HashMap<String, Object>();
		map_5.put("name", getString(R.string.key_tv_av));
		map_5.put("local_id", local_id);
		map_5.put("key_id", 37);
		map_5.put("type", 1);
		map_5.put("states", States);

		mDataSecond.add(map_5);

		Map<String, Object> map_6 = new HashMap<String, Object>();
		map_6.put("name", getString(R.string.key_power));
		map_6.put("local_id", local_id);
		map_6.put("key_id", 38);
		map_6.put("type", 1);
		map_6.put("states", States);

		mDataSecond.add(map_6);

	}

	/**
	 * Same keys as the type 1 set, for type 2, plus exit 39.
	 */
	private void addTVBoxCacheKey(int local_id, ArrayList<RemoteState> States) {

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", getString(R.string.key_channel_up));
		map.put("local_id", local_id);
		map.put("key_id", 32);
		map.put("type", 2);
		map.put("states", States);

		mDataSecond.add(map);

		Map<String, Object> map_1 = new HashMap<String, Object>();
		map_1.put("name", getString(R.string.key_channel_down));
		map_1.put("local_id", local_id);
		map_1.put("key_id", 33);
		map_1.put("type", 2);
		map_1.put("states", States);

		mDataSecond.add(map_1);

		Map<String, Object> map_2 = new HashMap<String, Object>();
		map_2.put("name", getString(R.string.key_voice_up));
		map_2.put("local_id", local_id);
		map_2.put("key_id", 34);
		map_2.put("type", 2);
		map_2.put("states", States);

		mDataSecond.add(map_2);

		Map<String, Object> map_3 = new HashMap<String, Object>();
		map_3.put("name", getString(R.string.key_voice_down));
		map_3.put("local_id", local_id);
		map_3.put("key_id", 35);
		map_3.put("type", 2);
		map_3.put("states", States);

		mDataSecond.add(map_3);

		Map<String, Object> map_4 = new HashMap<String, Object>();
		map_4.put("name", getString(R.string.key_mute));
		map_4.put("local_id", local_id);
		map_4.put("key_id", 36);
		map_4.put("type", 2);
		map_4.put("states", States);

		mDataSecond.add(map_4);

		Map<String, Object> map_5 = new HashMap<String, Object>();
		map_5.put("name", getString(R.string.key_tv_av));
		map_5.put("local_id", local_id);
		map_5.put("key_id", 37);
		map_5.put("type", 2);
		map_5.put("states", States);

		mDataSecond.add(map_5);

		Map<String, Object> map_6 = new HashMap<String, Object>();
		map_6.put("name", getString(R.string.key_power));
		map_6.put("local_id", local_id);
		map_6.put("key_id", 38);
		map_6.put("type", 2);
		map_6.put("states", States);

		mDataSecond.add(map_6);

		Map<String, Object> map_7 = new HashMap<String, Object>();
		map_7.put("name", getString(R.string.key_exit));
		map_7.put("local_id", local_id);
		map_7.put("key_id", 39);
		map_7.put("type", 2);
		map_7.put("states", States);

		mDataSecond.add(map_7);

	}

	/**
	 * Built-in keys for type 3: temperature up 24 and down 25 step state 16, on 35 and off 34 set
	 * state 13, heat 32 and cool 33 set state 15, and fan keys 36 to 39 set state 14.
	 */
	private void addAirConditionCacheKey(int local_id, ArrayList<RemoteState> States) {

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", getString(R.string.control_temper_up));
		map.put("local_id", local_id);
		map.put("key_id", 24);
		map.put("type", 3);
		map.put("states", States);

		mDataSecond.add(map);

		Map<String, Object> map_1 = new HashMap<String, Object>();
		map_1.put("name", getString(R.string.control_temper_down));
		map_1.put("local_id", local_id);
		map_1.put("key_id", 25);
		map_1.put("type", 3);
		map_1.put("states", States);

		mDataSecond.add(map_1);

		Map<String, Object> map_2 = new HashMap<String, Object>();
		map_2.put("name", getString(R.string.key_on));
		map_2.put("local_id", local_id);
		map_2.put("key_id", 35);
		map_2.put("type", 3);
		map_2.put("states", States);

		mDataSecond.add(map_2);

		Map<String, Object> map_3 = new HashMap<String, Object>();
		map_3.put("name", getString(R.string.key_off));
		map_3.put("local_id", local_id);
		map_3.put("key_id", 34);
		map_3.put("type", 3);
		map_3.put("states", States);

		mDataSecond.add(map_3);

		Map<String, Object> map_4 = new HashMap<String, Object>();
		map_4.put("name", getString(R.string.key_heat));
		map_4.put("local_id", local_id);
		map_4.put("key_id", 32);
		map_4.put("type", 3);
		map_4.put("states", States);

		mDataSecond.add(map_4);

		Map<String, Object> map_5 = new HashMap<String, Object>();
		map_5.put("name", getString(R.string.key_cool));
		map_5.put("local_id", local_id);
		map_5.put("key_id", 33);
		map_5.put("type", 3);
		map_5.put("states", States);

		mDataSecond.add(map_5);

		Map<String, Object> map_6 = new HashMap<String, Object>();
		map_6.put("name", getString(R.string.key_hifan));
		map_6.put("local_id", local_id);
		map_6.put("key_id", 36);
		map_6.put("type", 3);
		map_6.put("states", States);

		mDataSecond.add(map_6);

		Map<String, Object> map_7 = new HashMap<String, Object>();
		map_7.put("name", getString(R.string.key_medfan));
		map_7.put("local_id", local_id);
		map_7.put("key_id", 37);
		map_7.put("type", 3);
		map_7.put("states", States);

		mDataSecond.add(map_7);

		Map<String, Object> map_8 = new HashMap<String, Object>();
		map_8.put("name", getString(R.string.key_lowfan));
		map_8.put("local_id", local_id);
		map_8.put("key_id", 38);
		map_8.put("type", 3);
		map_8.put("states", States);

		mDataSecond.add(map_8);

		Map<String, Object> map_9 = new HashMap<String, Object>();
		map_9.put("name", getString(R.string.key_atuofan));
		map_9.put("local_id", local_id);
		map_9.put("key_id", 39);
		map_9.put("type", 3);
		map_9.put("states", States);

		mDataSecond.add(map_9);

	}

	/**
	 * Rebuilds mDataMain from online plugs and from RemoteList entries with ability bit 2, leaving
	 * out types 134, 135, 136 and 153; shows the bar, or a toast when nothing qualifies.
	 */
	private void showMainPop() {
		if (mDataMain != null) {
			mDataMain.clear();
		}

		// online switch plugs
		for (int i = 0; i < devList.size(); i++) {
			if (devList.get(i).sub_type == 8) {
				if (devList.get(i).status == 2) {
					if (devList.get(i).module_id > 0) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("type", 8);
						map.put("name", devList.get(i).name);
						map.put("sn", devList.get(i).sn);
						mDataMain.add(map);
					}
				}
			}
		}

		for (int i = 0; i < RemoteList.size(); i++) {
			RemoteAttri rAtti = RemoteList.get(i);
			if ((rAtti.ability & 2) != 0) {

				if (rAtti.dev_type != 134
						&& rAtti.dev_type != 135
						&& rAtti.dev_type != 136
						&& rAtti.dev_type != 153) {

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", rAtti.dev_type);
					map.put("factory_id", rAtti.factory_id);
					map.put("name", rAtti.name);
					map.put("local_id", rAtti.local_id);
					map.put("time_stamp_id", rAtti.time_stamp_id);
					
					// Type 150 reads state 12 (the last one if repeated) and treats bit 0 as on,
					// e.g. 3 is on and 2 is off.
					if(rAtti.dev_type == 150){
						int every_lamp_state = 0;
						for(int j = 0;j<rAtti.States.size();j++){
							if(rAtti.States.get(j).state_id == 12){
								every_lamp_state = rAtti.States.get(j).state_value;
							}
						} 
						
						int img_ret = 0;
						int rf_is_on = 0;
						
						if( (every_lamp_state&1)!=0 ){
							img_ret = R.drawable.device_rf_electric_light_on;
							rf_is_on =1;
							
						}else{
							img_ret = R.drawable.device_rf_electric_light_off;
							rf_is_on = 0;
						}
						
						map.put("isOn", rf_is_on);
						map.put("img", img_ret);
					}
					
					mDataMain.add(map);
				}
			}
		}

		if (mDataMain.size() > 0) {
			MainAdapter.notifyDataSetChanged();
			imgPop.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);
		} else {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.info_no_application));
		}
		showArrow(MainHorizontialList);
	}

	/**
	 * Picks the arrow pair that belongs to the given list and mirrors its edge state.
	 */
	public void showArrow(HorizontialListView horizontialList) {
		ImageButton arrow_left = (horizontialList == SecondHorizontialList) ? imgbtn_Second_arrow_left
				: imgbtn_controll_arrow_left;
		ImageButton arrow_right = (horizontialList == SecondHorizontialList) ? imgbtn_Second_arrow_right
				: imgbtn_controll_arrow_right;
		if (horizontialList.showLeftArrow()) {
			arrow_left.setVisibility(View.VISIBLE);
		} else {
			arrow_left.setVisibility(View.GONE);
		}
		if (horizontialList.showRightArrow()) {
			arrow_right.setVisibility(View.VISIBLE);
		} else {
			arrow_right.setVisibility(View.GONE);
		}
	}

	public void onClickBk(View v) {
		finish();
	}

	public void onClickShare(View v) {
	}

	/**
	 * The arrows are hints only; tapping one shows a toast asking the user to slide.
	 */
	public void onClickArrowLeft(View v) {
		AlertToast.showAlert(context, getString(R.string.info_vedio_slide));
	}

	public void onClickArrowRight(View v) {
		AlertToast.showAlert(context, getString(R.string.info_vedio_slide));
	}

	/**
	 * Landscape only: the first tap shows title and toolbar, the second hides the title and the
	 * talk bar while keeping the toolbar.
	 */
	public void OnClickImage(View v) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (click_count == 1) {
				rel_title.setVisibility(View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);
				click_count++;
			} else if (click_count == 2) {
				rel_title.setVisibility(View.GONE);
				toolbar.setVisibility(View.VISIBLE);
				view_record.setVisibility(View.GONE);
				click_count = 1;
			}
		}
	}

	/**
	 * Flips isMute and tells the camera; the icon is chosen from the old state, so turning mute on
	 * shows icon_voice_mute_cancel.
	 */
	public void onClickMute(View v) {
		if (camera != null) {
			if (isMute) {
				btn_mute.setBackgroundResource(R.drawable.icon_voice_mute_cancel);
			} else {
				btn_mute.setBackgroundResource(R.drawable.icon_voice_mute);
			}
			isMute = !isMute;
			camera.setMute(isMute);
		}
	}

	/**
	 * Lays out for the current orientation: fullscreen on black with bars hidden in landscape,
	 * normal window on grey with the title in portrait. A showing popup is dismissed and shown
	 * again to fit the new size, checking controller, appliance and key bar in that order, and an
	 * active recording is stopped.
	 */
	private void changeOrientation() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int height = metric.heightPixels; // 屏幕高度（像素）
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int toolbar_height = toolbar.getHeight();

		int click_y = camera_content.getHeight() + rel_title.getHeight()
				+ toolbar.getHeight();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			if (mPop != null && mPop.isShowing()) {
				mPop.dismiss();
				mPop = new PopupWindow(root, LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				mPop.setOutsideTouchable(true);
				mPop.showAtLocation(rel_title, Gravity.CENTER, 0, 0);
			} else if (imgPop != null && imgPop.isShowing()) {

				imgPop.dismiss();
				MainAdapter.notifyDataSetChanged();
				imgPop.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);
			} else if (mPopSecond != null && mPopSecond.isShowing()) {

				mPopSecond.dismiss();
				SecondAdapter.notifyDataSetChanged();
				mPopSecond.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);
			}
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			camera_page.setBackgroundColor(Color.BLACK);
			rel_title.setVisibility(View.GONE);
			toolbar.setVisibility(View.GONE);
			view_record.setVisibility(View.GONE);

			if (mPopupRecord.isShowing()) {
				mPopupRecord.dismiss();
				Recorder.stopRecording();
				text_record_bar.setText(getString(R.string.press_on_talking));
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			// In portrait the toolbar stays hidden while the controller pad is up, as
			// setCameraController left it.
			if (mPop != null && mPop.isShowing()) {
				toolbar.setVisibility(View.GONE);
			} else {
				toolbar.setVisibility(View.VISIBLE);
			}

			if (mPop != null && mPop.isShowing()) {
				mPop.dismiss();
				mPop = new PopupWindow(root, LayoutParams.MATCH_PARENT,
						height - MyUtils.dip2px(getBaseContext(), 68));
				mPop.setOutsideTouchable(true);
				mPop.showAtLocation(rel_title, Gravity.CENTER,
						0, MyUtils.dip2px(getBaseContext(), 33));
			} else if (imgPop != null && imgPop.isShowing()) {
				imgPop.dismiss();
				MainAdapter.notifyDataSetChanged();
				imgPop.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);

			} else if (mPopSecond != null && mPopSecond.isShowing()) {
				mPopSecond.dismiss();
				SecondAdapter.notifyDataSetChanged();
				mPopSecond.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);
			}

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			camera_page.setBackgroundColor(Color.parseColor("#555555"));
			rel_title.setVisibility(View.VISIBLE);

			if (mPopupRecord.isShowing()) {
				mPopupRecord.dismiss();
				Recorder.stopRecording();
				text_record_bar.setText(getString(R.string.video_down_say));
			}
		}
	}

	/**
	 * Opens the pan/tilt pad only for controllable, private cameras with a frame, and hides the
	 * talk bar so the two do not overlap.
	 */
	private void onClickControler() {
		if (controler == false) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.err_no_controller));
		} else if (jpgdata == null) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.cap_no_PTZ));
		} else if (isPublic) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.info_share_cannt_ptz));
		} else {
			setCameraController();
			if (view_record.getVisibility() == View.VISIBLE) {
				view_record.setVisibility(View.GONE);
			}

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				toolbar.setVisibility(View.GONE);
				rel_title.setVisibility(View.GONE);
				click_count = 1;
			}
		}
	}

	/**
	 * Acts as a toggle: closes whichever bar is open, otherwise builds and shows the appliance
	 * bar. It needs video, a private camera and at least one device with module 281 or sub type 8.
	 */
	private void onClickControlAppliance() {
		boolean isRemote = false;
		for (int i = 0; i < devList.size(); i++) {
			if (devList.get(i).module_id == 281
					|| devList.get(i).sub_type == 8) {
				isRemote = true;
				break;
			}
		}

		if (jpgdata == null) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.cap_no_application));
		} else if (isPublic) {
			AlertToast.showAlert(VideoActivity.this,
					getString(R.string.info_share_cannt_appl_control));
		} else {

			if (!isRemote) {
				AlertToast.showAlert(VideoActivity.this,
						getString(R.string.camera_not_appl_control));
			} else {
				if (view_record.getVisibility() == View.VISIBLE) {
					view_record.setVisibility(View.GONE);
				}

				if (imgPop.isShowing()) {
					imgPop.dismiss();
				} else if (mPopSecond.isShowing()) {
					mPopSecond.dismiss();
				} else {
					showMainPop();
				}
			}

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				toolbar.setVisibility(View.VISIBLE);
				rel_title.setVisibility(View.GONE);
				click_count = 1;
			} else {
				if (mDataMain.size() > 0) {
					toolbar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Shows a cyclic number wheel in a dialog; OK refreshes DialogStr and writes it to text_frame,
	 * Cancel does nothing.
	 */
	protected void ShowFrameSelectDialog(final View layout, int min, int max,
			int number) {
		Context context = this;
		wheel = new WheelView(this);
		wheel.setAdapter(new NumericWheelAdapter(min, max, number));
		wheel.setCurrentItem(0);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(context);
		dbuilder.setView(wheel);
		dbuilder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						updateStatus();
						text_frame.setText(DialogStr);
					}
				})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

		dbuilder.show();
	}

	/**
	 * True while the wheel is being dragged, so changes during a drag update DialogStr only once
	 * the drag ends.
	 */
	private boolean wheelScrolled = false;

	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			updateStatus();
		}
	};

	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolled) {
				updateStatus();
			}
		}
	};

	/**
	 * Example: a current wheel value of 3 gives (3 + 1) * 5 = 20.
	 */
	private void updateStatus() {
		DialogStr = String.valueOf((Integer.parseInt(wheel.getCurrentItem()) + 1) * 5);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first event of a held key counts, so a long press does not close several levels
		// at once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back closes the frame-rate popup if it is showing, otherwise the controller popup,
			// otherwise it finishes the activity.
			if (pop_frame_rate != null && pop_frame_rate.isShowing()) {
				pop_frame_rate.dismiss();
			} else if (mPop != null) {
				if (mPop.isShowing()) {
					toolbar.setVisibility(View.VISIBLE);
					mPop.dismiss();
				} else {
					finish();
				}
			} else {
				finish();
			}

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
