/*
 * Lets the user name a new appliance and register it with the master device through the packet
 * protocol. onCreate reads the appliance type and its settings from the launching intent and
 * proposes a default name. onClickNext then picks one of three dialogs by type code, and each
 * dialog button fills the shared ctrldev record from those fields. The 001E dialog sends its
 * request itself through RemoteConfigNew; the IR and wireless dialogs start myTask, and getData
 * sends ctrldev through RemoteConfig. Each request has its own reply handler, which uses isSave,
 * is001Etype and isFirstSave to choose between finishing and opening a control page built from the
 * reply.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddDeviceActivity extends MyActivity {
	private EditText edt_name; //电器的名字
	private Bundle params;
	private int type;
	private int ways;
	/**
	 * Count used for the suggested name, which ends with max + 1; 1 is assumed when the extra is
	 * absent.
	 */
	private int max;
	private int count; //红外学习的码的个数
	/**
	 * Set by every dialog button before a request goes out; both reply handlers read it to choose
	 * between finishing and going to the control page.
	 */
	private boolean isSave = false;
	/**
	 * Set only by the positive button of startBind001E; RemoteConfigHandlernew opens the control
	 * page when it is true and otherwise finishes.
	 */
	private boolean is001Etype = false;
	private String name;
	private boolean MultiMode;
	private int alarm_type;
	private int factory_id;
	private String factory_name;
	private String model_name;
	private int model_code;
	private long bind_sn;
	private boolean isSkip;
	/**
	 * Built fresh by each dialog button and null until one runs, so getData and RemoteConfig need
	 * a button to have run first.
	 */
	private DsProtocol.RemoteAttri ctrldev;
	/**
	 * Learned codes passed in under the key code; only its size is read here, into count.
	 */
	private ArrayList<Integer> CodeList;
	/**
	 * Send gate for RemoteConfigNew: true means a 001E request may be sent now.
	 */
	private boolean isFirstSave = true;
	private int area_id;
	private String area_name;
	private int local_id;
	private PopupWindow mPopupWindow;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adddevice);
		getViews();
		count = 0;
		Intent intent = getIntent();
		params = intent.getExtras();
		// Every setting comes from the launching intent's extras; with no extras the fields keep
		// Java defaults, so type is 0 and the name switch below clears the field.
		if (params != null) {
			type = params.getInt("type", 0);
			ways = params.getInt("ways", 0);
			name = params.getString("name");
			MultiMode = params.getBoolean("MultiMode", false);
			max = params.getInt("max", 1);
			alarm_type = params.getInt("alarm_type", 0);
			bind_sn = params.getLong("sn", 0);
			factory_id = params.getInt("factory_id", 0);
			factory_name = params.getString("factory_name");
			model_name = params.getString("model_name");
			model_code = params.getInt("model_code", 0);
			isSkip = params.getBoolean("isSkip", false);
			area_id = params.getInt("area_id", 0);
			area_name = params.getString("area_name");
			// Unchecked cast; a missing key leaves CodeList null and count at 0.
			CodeList = (ArrayList<Integer>) params.getSerializable("code");
			if (CodeList != null)
				count = CodeList.size();
		}
		// Picks one of two alarm-type name arrays by the language field; alarm_types is only read
		// in the type 134 branch.
		String[] alarm_types;
		if (language == "en"){
			alarm_types = getResources().getStringArray(
				R.array.alarm_type);
		}else{
			alarm_types = getResources().getStringArray(
				R.array.alarm_type1);
		}
		String[] infr_types = getResources().getStringArray(
				R.array.infr_type);
	
		// A non-empty area name gets a dash so it can prefix the default name; null or empty
		// becomes an empty string so the concatenations never print null. Example: area Kitchen,
		// type 3, max 2 gives Kitchen- then the device_remote_air string then 3.
		if (area_name != null&&!area_name.equals("")) {
			area_name += "-";
		} else {
			area_name = "";
		}
		// Each type code maps to a name resource plus max + 1; any code not listed clears the
		// field.
		switch (type) {
		case 3:
			edt_name.setText(area_name+getString(R.string.device_remote_air) + (max + 1));
			break;
		case 2:
			edt_name.setText(area_name+getString(R.string.device_remote_tvbox)
					+ (max + 1));
			break;
		case 254:
			// For type 254, alarm_type 0 and 4 use fixed strings; any other value indexes
			// infr_types at alarm_type - 1, so alarm_type 2 reads infr_types[1].
			if(alarm_type==0){
				edt_name.setText(area_name+getString(R.string.adddevice_wifi_diy)
						+ (max + 1));
			}else if (alarm_type == 4) {
				edt_name.setText(area_name+getString(R.string.device_remote_others)
						+ (max + 1));
			} else {
				edt_name.setText(area_name+infr_types[alarm_type - 1] + (max + 1));
			}
			break;
		case 12:
			edt_name.setText(area_name+getString(R.string.device_remote_air) + (max + 1));
			break;
		case 11:
			edt_name.setText(area_name+getString(R.string.device_remote_tvbox)
					+ (max + 1));
			break;
		case 10:
			edt_name.setText(area_name+getString(R.string.device_remote_tv)
					+ (max + 1));
			break;
		case 1:
			edt_name.setText(area_name+getString(R.string.device_remote_tv) + (max + 1));
			break;
		case 13:
			edt_name.setText(area_name+getString(R.string.device_remote_others)
					+ (max + 1));
			break;
		case 133:
			edt_name.setText(area_name+getString(R.string.device_remote_light) + (max + 1));
			break;
		case 132:
			edt_name.setText(area_name+getString(R.string.device_remote_plug) + (max + 1));
			break;
		case 129:
			edt_name.setText(area_name+getString(R.string.device_remote_curtain) + (max + 1));
			break;
		case 130:
			edt_name.setText(area_name+getString(R.string.device_remote_door) + (max + 1));
			break;
		case 131:
			edt_name.setText(area_name+getString(R.string.device_remote_window) + (max + 1));
			break;
		case 134:
			if(language=="en"){
			String tem = alarm_types[alarm_type - 1];
			tem = tem.replace(" ", "_");
			}
			// The entry index is not always alarm_type - 1: 1 to 3 read entries 0 to 2, 4 reads
			// entry 4, 5 reads entry 3, 7 reads entry 5, and a value with no case leaves the
			// field's text as it was.
			switch (alarm_type) {
			case 1:
				edt_name.setText(area_name+alarm_types[0]+ (max + 1));
				break;
			case 2:
				edt_name.setText(area_name+alarm_types[1]+ (max + 1));
				break;
			case 3:
				edt_name.setText(area_name+alarm_types[2]+ (max + 1));
				break;
			case 4:
				edt_name.setText(area_name+alarm_types[4]+ (max + 1));
				break;
			case 5:
				edt_name.setText(area_name+alarm_types[3]+ (max + 1));
				break;
			case 7:
				edt_name.setText(area_name+alarm_types[5]+ (max + 1));
				break;
			}
			break;
		case 135:
			edt_name.setText(area_name+getString(R.string.device_remote_soundlight) + (max + 1));
			break;
		default:
			edt_name.setText("");
		}
		// Puts the cursor after the proposed name so typing appends to it.
		edt_name.setSelection(edt_name.getText().length());
	}

	/**
	 * Must run before the rest of onCreate, which writes the default name into edt_name. The enter
	 * filter receives the field's text as it is at this point, before any default name is set.
	 */
	private void getViews() {
		edt_name = ((EditText) findViewById(R.id.editText_adddevice_name));
		edt_name.addTextChangedListener(new DeviceNameTextWatcher());
		edt_name.setFilters(new InputFilter[]{new EditTextEnterFilter(this.getBaseContext(), edt_name.getText().toString())});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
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
	public void onClickBk(View v) {
		finish();
	}

	/**
	 * Closes the screen without sending anything; registration only happens through onClickNext.
	 */
	public void onClickSave(View v) {
		finish();
	}
	
	//学习
	public void onClickNext(View v) {
		// Only zero-length raw text is rejected, with no trimming. Types 1 to 3 go to the IR
		// dialog, 10 to 13 to startBind001E, the wireless codes to showWirelessDialog, and any
		// other type does nothing.
		if (edt_name.getText().toString().length() <= 0) {
			AlertToast.showAlert(this,getString(
							R.string.adddevice_input_desp));
		} else {
			switch (type) {
			case 1:
			case 2:
			case 3:
				showIrDialog(v);
				break;
			case 10:
			case 11:
			case 12:
			case 13:
				startBind001E();
				break;
			case 254:
			case 133:
			case 132:
			case 129:
			case 130:
			case 131:
			case 134:
			case 135:
				showWirelessDialog(v);
				break;
			}
		}
	}

	@Override
	protected void getData() {
		// Sends ctrldev with action 1 and version 0 through RemoteConfig, so the reply lands in
		// RemoteConfigHandler; ctrldev must already be filled by a dialog button.
		RemoteConfig(1,0, ctrldev);
	}

	@Override
	protected void doTaskError(int ErrNo) {
		// Shows the error text for ErrNo, falling back to err_operate, then closes the screen.
		AlertToast.showAlert(this,
				getErrStr(ErrNo,getString(R.string.err_operate)));
		finish();
	}
	
	/**
	 * Builds and queues the 001E request. Unlike RemoteConfig it takes model_name and bind_sn from
	 * the record rather than the activity fields, fixes version at 1 and also sends ir_addr and
	 * alarm_flag. The handle is registered under RemoteConfig once and is shared with
	 * RemoteConfig.
	 */
	protected void RemoteConfigNew(int action,DsProtocol.RemoteAttri ctrldev){
		if (getHandle("RemoteConfig") == null)
			pushHandle("RemoteConfig", getHandle());
		Packet pkt = Packet.clone("CmdRemoteConfig",
				getHandle("RemoteConfig"),
				RemoteConfigHandlernew);
		// A null packet sends nothing and leaves isFirstSave as the caller set it.
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("area_id", ctrldev.area_id);
			sData.putInt("local_id", ctrldev.local_id);
			sData.putInt("dev_type", ctrldev.dev_type);
			sData.putInt("area_id", ctrldev.area_id);
			sData.putInt("ability", ctrldev.ability);
			sData.putInt("ir_id", ctrldev.ir_id);
			sData.putInt("factory_id", ctrldev.factory_id);
			sData.putInt("time_stamp_id",ctrldev.time_stamp_id);
			sData.putString("name", ctrldev.name);
			sData.putInt("ir_addr", ctrldev.ir_addr);
			sData.putInt("version", 1);
			// A null module name goes out as an empty string, so the bundle never holds a null
			// model_name.
			if (ctrldev.module_name==null){
				sData.putString("model_name", "");
			}else{
				sData.putString("model_name", ctrldev.module_name);
			}
			sData.putLong("bind_sn", ctrldev.bind_sn);
			sData.putInt("alarm_flag",ctrldev.alarm_flag);
			sData.putSerializable("State", (Serializable)ctrldev.States);
			// A nonzero result means the buffer could not be built: the error is shown and
			// isFirstSave is reset so the dialog can send again. Only on success is the packet
			// handed to rsThread.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),
						getString(R.string.info_getusrerr)));
				isFirstSave = true;
			} else
				rsThread.add(pkt);
		}
	}
	
	/**
	 * Reply handler for RemoteConfigNew. On error it reopens the send gate, shows a dedicated
	 * message for errNo 13 and the generic one otherwise, and cancels myTask. On success an action
	 * 2 reply finishes; with isSave set, which both 001E buttons do, it closes myTask and then
	 * opens the control page after the positive button or finishes after the negative one.
	 */
	private Handler RemoteConfigHandlernew = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				isFirstSave = true;
				if (errNo == 13) {
					AlertToast.showAlert(AddDeviceActivity.this,
							getString(R.string.info_is_geting_code_from_cloud));
				} else {
					AlertToast.showAlert(AddDeviceActivity.this,
							getErrStr(errNo, getString(R.string.info_getusrerr)));
				}
				if (!myTask.isCancelled()) //对话框的销毁
					myTask.setCancel(true);
			} else {
				if (rData.getInt("action", 0) == 2)
					finish();
				if (isSave == true) {
					if (!myTask.isCancelled()) //对话框的销毁
						myTask.setCancel(true);
					if(is001Etype==true)
					toDeviceControlPage();
					else
						finish();
				}
			}
		}
	};
	/**
	 * Reply handler for requests from RemoteConfig. Any error shows a message, cancels myTask and
	 * finishes. On success a save (isSave true, set by the cancel buttons) shows the success
	 * message and finishes, while a try (isSave false) goes on to the control page.
	 */
	private Handler RemoteConfigHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(AddDeviceActivity.this,
						getErrStr(errNo, getString(R.string.info_getusrerr)));
				if (!myTask.isCancelled()) //对话框的销毁
					myTask.setCancel(true);
				finish();
			} else {
				if (isSave == true) {
					AlertToast.showAlert(AddDeviceActivity.this,
							getString(R.string.adddevice_add_sucess));
					if (!myTask.isCancelled()) //对话框的销毁
						myTask.setCancel(true);
					finish();
				} else {
					if (!myTask.isCancelled()) //对话框的销毁
						myTask.setCancel(true);
					toDeviceControlPage();
				}
			}
		}
	};
	
	/**
	 * Dialog for types 10 to 13. model_code 0 offers to learn codes now or later; any other
	 * model_code offers to fetch codes from the cloud or just save. Both buttons build the same
	 * record and send it with action 1 through RemoteConfigNew; only the positive one sets
	 * is001Etype and trims the name.
	 */
	public void startBind001E(){
		String title;
		String msg;
		String btn_ok;
		String btn_cancel;
		if(model_code==0){
			title = getString(R.string.is_learn_immediately);
			msg = getString(R.string.info_key_learn_infrared_code);
			btn_ok = getString(R.string.learn_immediately);
			btn_cancel = getString(R.string.learn_later);
		}
		else{
			title = getString(R.string.tips);
			msg = getString(R.string.info_get_code_from_cloud);
			btn_ok = getString(R.string.action_immediately);
			btn_cancel = getString(R.string.save_appliance);
		}
		new AlertDialog.Builder(AddDeviceActivity.this)
		.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 此时进行学习
						isSave = true;
						is001Etype = true;
						// ir_id carries model_code and factory_id the intent value; local_id and
						// time_stamp_id start at 0.
						ctrldev = proto.newRemoteAttri();
						ctrldev.local_id = 0;
						ctrldev.dev_type = type;
						ctrldev.area_id = area_id;
						ctrldev.ability = 0;
						ctrldev.ir_id = model_code;
						ctrldev.factory_id = factory_id;
						ctrldev.time_stamp_id = 0;
						ctrldev.name = edt_name.getText().toString().trim();
						ctrldev.bind_sn = bind_sn;
						ctrldev.module_name = model_name;
						// Type 12 gets four preset state pairs added to the new record's States
						// list before sending.
						if(type==12){
							ctrldev.States.add(proto.newRemoteState(16, 21));
							ctrldev.States.add(proto.newRemoteState(15,33));
							ctrldev.States.add(proto.newRemoteState(14, 39));
							ctrldev.States.add(proto.newRemoteState(13, 34));
						}
						// Only one request is sent at a time; isFirstSave stays cleared until an
						// error reply or a failed send sets it again, so a press meanwhile
						// rebuilds ctrldev but sends nothing.
						if(isFirstSave){
							isFirstSave = false;
							RemoteConfigNew(1,ctrldev);
						}
					}
				})
		.setNegativeButton(btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 此时进行保存
						isSave = true;
						// Same record as the positive button, except the name is not trimmed and
						// is001Etype keeps its current value.
						ctrldev = proto.newRemoteAttri();
						ctrldev.local_id = 0;
						ctrldev.dev_type = type;
						ctrldev.area_id = area_id;
						ctrldev.ability = 0;
						ctrldev.ir_id = model_code;
						ctrldev.factory_id = factory_id;
						ctrldev.time_stamp_id = 0;
						ctrldev.name = edt_name.getText().toString();
						ctrldev.bind_sn = bind_sn;
						ctrldev.module_name = model_name;
						if(type==12){
							ctrldev.States.add(proto.newRemoteState(16, 21));
							ctrldev.States.add(proto.newRemoteState(15,33));
							ctrldev.States.add(proto.newRemoteState(14, 39));
							ctrldev.States.add(proto.newRemoteState(13, 34));
						}
						if(isFirstSave){
							isFirstSave = false;
							RemoteConfigNew(1,ctrldev);
						}
					}
				}).show();
	}
	
	/**
	 * Dialog for IR types 1 to 3. Both buttons build a record with ir_id and factory_id 0 and
	 * start myTask with getkey; the positive button clears isSave so a successful reply opens the
	 * control page, the negative sets it so the reply only confirms and finishes.
	 */
	private void showIrDialog(View v) {
		new AlertDialog.Builder(AddDeviceActivity.this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.adddevice_ir_try_desp))
				.setPositiveButton(getString(R.string.adddevice_ir_try_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 此时进行学习
								isSave = false;
								ctrldev = proto.newRemoteAttri();
								ctrldev.local_id = 0;
								ctrldev.dev_type = type;
								ctrldev.area_id = area_id;
								ctrldev.ability = 0;
								ctrldev.ir_id = 0;
								ctrldev.factory_id = 0;
								ctrldev.time_stamp_id = 0;
								ctrldev.name = edt_name.getText().toString();
								// Type 3 gets the same four preset states that type 12 gets in
								// startBind001E.
								if(type == 3){
									ctrldev.States.add(proto.newRemoteState(16, 21));
									ctrldev.States.add(proto.newRemoteState(15,33));
									ctrldev.States.add(proto.newRemoteState(14, 39));
									ctrldev.States.add(proto.newRemoteState(13, 34));
								}
								myTask = new MyTask(AddDeviceActivity.this,getString(R.string.adddevice_ir_adding));
								myTask.execute("getkey");
							}
						})
				.setNegativeButton(getString(R.string.adddevice_ir_try_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isSave = true;
								ctrldev = proto.newRemoteAttri();
								ctrldev.local_id = 0;
								ctrldev.dev_type = type;
								ctrldev.area_id = area_id;
								ctrldev.ability = 0;
								ctrldev.ir_id = 0;
								ctrldev.factory_id = 0;
								ctrldev.time_stamp_id = 0;
								ctrldev.name = edt_name.getText().toString();
								if(type == 3){
									ctrldev.States.add(proto.newRemoteState(16, 21));
									ctrldev.States.add(proto.newRemoteState(15,33));
									ctrldev.States.add(proto.newRemoteState(14, 39));
									ctrldev.States.add(proto.newRemoteState(13, 34));
								}
								//保存数据
								myTask = new MyTask(AddDeviceActivity.this,getString(R.string.adddevice_ir_adding));
								myTask.execute("getkey");
							}
						}).show();
	}

	/**
	 * Dialog for the wireless types; as in showIrDialog, the two buttons differ only in the isSave
	 * value they set.
	 */
	private void showWirelessDialog(View v) {
		new AlertDialog.Builder(AddDeviceActivity.this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.adddevice_wifi_try_desp))
				.setPositiveButton(getString(R.string.adddevice_wifi_try_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 此时进行学习
								isSave = false;
								ctrldev = proto.newRemoteAttri();
								ctrldev.local_id = 0;
								ctrldev.dev_type = type;
								ctrldev.area_id = area_id;
								ctrldev.ability = 0;
								ctrldev.ir_id = 0;
								ctrldev.factory_id = factory_id;
								ctrldev.time_stamp_id = 0;
								ctrldev.name = edt_name.getText().toString();
								// Per-type adjustments: 132 and 133 carry ways under state 16 and
								// a mode under 15 that is 2 when MultiMode is set and 0 otherwise;
								// 129 carries 1 under 16; 254, 134 and 135 overwrite factory_id
								// with alarm_type, and 134 also sets alarm_flag 2. Example: a plug
								// with ways 3 and MultiMode true gets states (16,3) and (15,2).
								switch (type) {
								case 132:
									int module = 0;
									if(MultiMode == true)
										module = 2;
									ctrldev.States.add(proto.newRemoteState(16, ways));
									ctrldev.States.add(proto.newRemoteState(15,module));
									break;
								case 133:
									module = 0;
									if(MultiMode == true)
										module = 2;
									ctrldev.States.add(proto.newRemoteState(16, ways));
									ctrldev.States.add(proto.newRemoteState(15,module));
									break;
								case 129:
									ctrldev.States.add(proto.newRemoteState(16, 1));
									break;
								case 254:
									// For type 254 the reply's factory_id later selects the
									// control screen in toDeviceControlPage.
									ctrldev.factory_id = alarm_type; 
									break;
								case 134:
									ctrldev.factory_id = alarm_type;
									ctrldev.alarm_flag = 2;
									break;
								case 135:
									ctrldev.factory_id = alarm_type;
									break;
								}
								myTask = new MyTask(AddDeviceActivity.this,getString(R.string.adddevice_ir_adding));
								myTask.execute("getkey");
							}
						})
				.setNegativeButton(getString(R.string.adddevice_ir_try_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isSave = true;
								ctrldev = proto.newRemoteAttri();
								ctrldev.local_id = 0;
								ctrldev.dev_type = type;
								ctrldev.area_id = area_id;
								ctrldev.ability = 0;
								ctrldev.ir_id = 0;
								ctrldev.factory_id = factory_id;
								ctrldev.time_stamp_id = 0;
								ctrldev.name = edt_name.getText().toString();
								// Same per-type adjustments as the try button, so both buttons
								// register an identical record.
								switch (type) {
								case 132:
									int module = 0;
									if(MultiMode == true)
										module = 2;
									ctrldev.States.add(proto.newRemoteState(16, ways));
									ctrldev.States.add(proto.newRemoteState(15,module));
									break;
								case 133:
									module = 0;
									if(MultiMode == true)
										module = 2;
									ctrldev.States.add(proto.newRemoteState(16, ways));
									ctrldev.States.add(proto.newRemoteState(15,module));
									break;
								case 129:
									ctrldev.States.add(proto.newRemoteState(16, 1));
									break;
								case 254:
									ctrldev.factory_id = alarm_type; 
									break;
								case 134:
									ctrldev.factory_id = alarm_type;
									ctrldev.alarm_flag = 2;
									break;
								case 135:
									ctrldev.factory_id = alarm_type;
									break;	
								}
								// 保存数据
								myTask = new MyTask(AddDeviceActivity.this,getString(R.string.adddevice_ir_adding));
								myTask.execute("getkey");
							}
						}).show();
	}
	
	
	/**
	 * Builds and queues the request sent by getData, answered through RemoteConfigHandler.
	 * model_name and bind_sn come from the activity fields rather than ctrldev, and ir_addr and
	 * alarm_flag are not sent.
	 */
	private void RemoteConfig(int action,int version, DsProtocol.RemoteAttri ctrldev) {
		if (getHandle("RemoteConfig") == null)
			pushHandle("RemoteConfig", getHandle());
		Packet pkt = Packet.clone("CmdRemoteConfig",
				getHandle("RemoteConfig"),
				RemoteConfigHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("version", version);
			sData.putInt("local_id", ctrldev.local_id);
			sData.putInt("dev_type", ctrldev.dev_type);
			sData.putInt("area_id", ctrldev.area_id);
			sData.putInt("ability", ctrldev.ability);
			sData.putInt("ir_id", ctrldev.ir_id);
			sData.putInt("factory_id", ctrldev.factory_id);
			sData.putInt("time_stamp_id",ctrldev.time_stamp_id);
			sData.putString("name", ctrldev.name);
			if (model_name==null){
				sData.putString("model_name", "");
			}else{
				sData.putString("model_name", model_name);
			}
			sData.putLong("bind_sn", bind_sn);
			sData.putSerializable("State", (Serializable)ctrldev.States);
			// On a build failure only an alert is shown; no packet is queued, so
			// RemoteConfigHandler never runs for it.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),
						getString(R.string.info_getusrerr)));
			} else
				rsThread.add(pkt);
		}
	}

	/**
	 * Opens the control screen for the new appliance and closes this one. It reads the ctrldev
	 * list from the latest reply in rData and uses its first entry, so the reply must hold a
	 * non-empty list. Every route carries masterSn, bind_sn, name, local_id, LearnPage true and
	 * type, then adds per-type extras.
	 */
	private void toDeviceControlPage() {
		if (!myTask.isCancelled()) //对话框的销毁
			myTask.setCancel(true);
		ArrayList<DsProtocol.RemoteAttri> ctrldevs = (ArrayList<DsProtocol.RemoteAttri>) rData.getSerializable("ctrldev");
		int local_id =  ctrldevs.get(0).local_id;
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLong("masterSn", dispatchServer.serialNumber);
		bundle.putLong("bind_sn", bind_sn);
		bundle.putString("name", ctrldevs.get(0).name);
		bundle.putInt("local_id", local_id);
		bundle.putBoolean("LearnPage", true);
		bundle.putInt("type", type);
		// Light and plug get the same state map the wireless dialog built: ways under 16, and 2 or
		// 0 under 15 depending on MultiMode.
		if (type == 133) {
			Map<Integer, Integer> state = new HashMap<Integer, Integer>();
			int module = 0;
			if(MultiMode == true)
				module = 2;
			state.put(16, ways);
			state.put(15, module);
			bundle.putInt("factory_id",ctrldevs.get(0).factory_id);
			bundle.putSerializable("state",(Serializable) state);
			intent.setClass(AddDeviceActivity.this,
					DeviceRFLightControlActivity.class);
		}
		else if (type == 132) {
			Map<Integer, Integer> state = new HashMap<Integer, Integer>();
			int module = 0;
			if(MultiMode == true)
				module = 2;
			state.put(16, ways);
			bundle.putInt("factory_id",ctrldevs.get(0).factory_id);
			state.put(15, module);
			bundle.putSerializable("state",(Serializable) state);
			intent.setClass(AddDeviceActivity.this,
					DevicePlugControlActivity.class);
		} 
		else if (type==129) {
			Map<Integer, Integer> state = new HashMap<Integer, Integer>();
			state.put(16, 1);
			bundle.putSerializable("state",(Serializable) state);
			bundle.putInt("factory_id",ctrldevs.get(0).factory_id);
			intent.setClass(AddDeviceActivity.this,
					DeviceCurtainControlActivity.class);
		} else if (type == 254) {
			// The reply's factory_id, set from alarm_type when sent, picks the screen: 1, 2, 3 and
			// 4 each map to one screen, and any other value falls back to the DIY screen that 4
			// also uses.
			bundle.putInt("factory_id",ctrldevs.get(0).factory_id);
			bundle.putSerializable("state",(Serializable) new HashMap<Integer, Integer>());
			if(ctrldevs.get(0).factory_id == 1)
				intent.setClass(AddDeviceActivity.this,
					DeviceInfraredTV2Activity.class);
			else if(ctrldevs.get(0).factory_id == 2)
				intent.setClass(AddDeviceActivity.this, DeviceInfraredTVBoxActivity.class);
			else if(ctrldevs.get(0).factory_id == 3)
				intent.setClass(AddDeviceActivity.this, DeviceInfraredAir2Activity.class);
			else if(ctrldevs.get(0).factory_id == 4)
				intent.setClass(AddDeviceActivity.this, DeviceDIY2ControlActivity.class);
			else
				intent.setClass(AddDeviceActivity.this,
					DeviceDIY2ControlActivity.class);
		} else if (type==134) {
			// Security devices get the reply record's fields as extras instead of a state map.
			bundle.putInt("ir_id", ctrldevs.get(0).ir_id);
			bundle.putInt("factory_id",ctrldevs.get(0).factory_id);
			bundle.putInt("ability", ctrldevs.get(0).ability);
			bundle.putInt("area_id", ctrldevs.get(0).area_id);
			bundle.putInt("time_stamp_id",ctrldevs.get(0).time_stamp_id);
			bundle.putInt("ir_addr", ctrldevs.get(0).ir_addr);
			bundle.putInt("alarm_flag", ctrldevs.get(0).alarm_flag);
			intent.setClass(AddDeviceActivity.this,
					DeviceSecurityActivity.class);
		}  else if (type == 1) {
			// IR types 1 to 3 and type 135 open their screens with only the common extras.
			intent.setClass(AddDeviceActivity.this, DeviceInfraredTV2Activity.class);
		}else if (type == 2) {
			intent.setClass(AddDeviceActivity.this,
					DeviceInfraredTVBoxActivity.class);
		}else if (type == 3) {
			intent.setClass(AddDeviceActivity.this,
					DeviceInfraredAir2Activity.class);
		}else if (type == 10) {
			// Types 10 to 13 rewrite the common keys from the reply record, so name and local_id
			// are the reply's and type becomes the reply's dev_type.
			bundle.putLong("masterSn", dispatchServer.serialNumber);
			bundle.putString("name", ctrldevs.get(0).name);
			bundle.putInt("local_id", ctrldevs.get(0).local_id);
			bundle.putInt("ir_id", ctrldevs.get(0).ir_id);
			bundle.putInt("factory_id",ctrldevs.get(0).factory_id);
			bundle.putInt("ability", ctrldevs.get(0).ability);
			bundle.putInt("area_id", ctrldevs.get(0).area_id);
			bundle.putInt("time_stamp_id",ctrldevs.get(0).time_stamp_id);
			bundle.putInt("ir_addr", ctrldevs.get(0).ir_addr);
			bundle.putInt("alarm_flag", ctrldevs.get(0).alarm_flag);
			bundle.putInt("type", ctrldevs.get(0).dev_type);
			intent.setClass(AddDeviceActivity.this,
					DeviceInfraredTV2Activity.class);
		}
		else if (type == 11) {
			bundle.putLong("masterSn", dispatchServer.serialNumber);
			bundle.putString("name", ctrldevs.get(0).name);
			bundle.putInt("local_id", ctrldevs.get(0).local_id);
			bundle.putInt("ir_id", ctrldevs.get(0).ir_id);
			bundle.putInt("factory_id",ctrldevs.get(0).factory_id);
			bundle.putInt("ability", ctrldevs.get(0).ability);
			bundle.putInt("area_id", ctrldevs.get(0).area_id);
			bundle.putInt("time_stamp_id",ctrldevs.get(0).time_stamp_id);
			bundle.putInt("ir_addr", ctrldevs.get(0).ir_addr);
			bundle.putInt("alarm_flag", ctrldevs.get(0).alarm_flag);
			bundle.putInt("type", ctrldevs.get(0).dev_type);
			intent.setClass(AddDeviceActivity.this,
					DeviceInfraredTVBoxActivity.class);
		}else if (type == 12) {
			bundle.putLong("masterSn", dispatchServer.serialNumber);
			bundle.putString("name", ctrldevs.get(0).name);
			bundle.putInt("local_id", ctrldevs.get(0).local_id);
			bundle.putInt("ir_id", ctrldevs.get(0).ir_id);
			bundle.putInt("factory_id",ctrldevs.get(0).factory_id);
			bundle.putInt("ability", ctrldevs.get(0).ability);
			bundle.putInt("area_id", ctrldevs.get(0).area_id);
			bundle.putInt("time_stamp_id",ctrldevs.get(0).time_stamp_id);
			bundle.putInt("ir_addr", ctrldevs.get(0).ir_addr);
			bundle.putInt("alarm_flag", ctrldevs.get(0).alarm_flag);
			bundle.putInt("type", ctrldevs.get(0).dev_type);
			intent.setClass(AddDeviceActivity.this,
					DeviceInfraredAir2Activity.class);
		}else if (type == 13) {
			bundle.putLong("masterSn", dispatchServer.serialNumber);
			bundle.putString("name", ctrldevs.get(0).name);
			bundle.putInt("local_id", ctrldevs.get(0).local_id);
			bundle.putInt("ir_id", ctrldevs.get(0).ir_id);
			bundle.putInt("factory_id",ctrldevs.get(0).factory_id);
			bundle.putInt("ability", ctrldevs.get(0).ability);
			bundle.putInt("area_id", ctrldevs.get(0).area_id);
			bundle.putInt("time_stamp_id",ctrldevs.get(0).time_stamp_id);
			bundle.putInt("ir_addr", ctrldevs.get(0).ir_addr);
			bundle.putInt("alarm_flag", ctrldevs.get(0).alarm_flag);
			bundle.putInt("type", ctrldevs.get(0).dev_type);
			intent.setClass(AddDeviceActivity.this,
					DeviceDIY2ControlActivity.class);
		}
		else if (type == 135) {
			intent.setClass(AddDeviceActivity.this,
					DeviceDIY2ControlActivity.class);
		}
		else{
			// Any other type goes to manufacturer selection, with type replaced by the reply's
			// dev_type.
			bundle.putInt("type", ctrldevs.get(0).dev_type);
			intent.setClass(AddDeviceActivity.this,
					SelectManufacturerActivity.class);
		}
		// Calling finish after startActivity removes this screen, so Back from the control screen
		// does not return to it.
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
}
