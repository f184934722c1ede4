/*
 * Shows and edits one sub-device, picked by the "sn" intent extra. It shows a type code and
 * function label from "devtype", the nickname, the bind status and an on/off switch row. Each user
 * action builds a Packet with Packet.clone under a named handle, fills the shared sData bundle and
 * queues the packet on rsThread. Replies come back to the matching Handler, which checks getError
 * and then updates views or closes the activity. onStart reads the extras and then requests either
 * per-device bind info (Exflag nonzero) or the full slave list.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.ListIterator;

public class DeviceEditActivity extends MyActivity {
	private Bundle params;
	private EditText edt_Bind;
	private EditText edt_ChangeNickname;
	private View layout_chgpaw;
	private View layout_chgnick;
	private EditText edt_ChangePasswd;
	private View switch_layout;
	private Button btn_Bind;
	private CheckBox check_switch;
	private TextView text_DeviceType;
	private TextView text_DeviceFunction;
	private TextView text_DeviceNickname;
	private TextView text_DeviceStatus;
	private View layout_bind;
	private TextView text_device_switch_desp;
	/**
	 * Last status passed to setStatus: 0 unbound, 1 binding, 2 bound with master online, 3 bound
	 * with master offline. onClickBind uses it to choose between binding and unbinding.
	 */
	private int bindstatus;
	/**
	 * Device serial from the "sn" extra, 0 if absent; wherever it equals
	 * dispatchServer.serialNumber the device is the master itself.
	 */
	private long serialNumber;
	/**
	 * Only bit 0 is read, to set the switch's starting state in onStart.
	 */
	private int flag;
	/**
	 * Nonzero makes onStart ask for per-device bind info instead of the slave list.
	 */
	private int Exflag;
	private FileHelper fileHelper;
	/**
	 * Relative directory of cached camera images; onClickBind deletes the stored file under it
	 * when unbinding.
	 */
	public static final String PATH_IMG_LAST_CAMERA = "ihome/camera_last_img/";
	/**
	 * On success the activity is closed and the slave list is then requested; finish only
	 * schedules the close, so getSlaveList still runs.
	 */
	private Handler bindHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if(getError(msg) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				return;
			}
			finish();
			getSlaveList();
		}
	};
	
	private Handler setNameHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if(getError(msg) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				return;
			}
			AlertToast.showAlert(DeviceEditActivity.this, getString(R.string.setname_ok));
			getSlaveList();
			finish();
		}
	};
	
	private Handler slaveListHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if(getError(msg) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				// For message what 142 with errNo 42, the pending request whose id is msg.arg1 is
				// removed from rsThread.
				if(msg.what==142 && errNo==42) {
					rsThread.remove(msg.arg1);
				}
				return;
			}
			// Entries are matched against the "sn" extra; each match overwrites nickname and
			// status, and with no match the values set in onStart stay.
			ArrayList<DsProtocol.SubDevice> devList = (ArrayList<DsProtocol.SubDevice>)rData.getSerializable("subdevices");
			if(devList != null) {
				for(ListIterator<DsProtocol.SubDevice> itr = devList.listIterator(); itr.hasNext();) {
					DsProtocol.SubDevice dev = itr.next();
					if(dev.sn == params.getLong("sn")) {
						text_DeviceNickname.setText(dev.name);
						setStatus(dev.status);
					}
				}
			}
		}
	};
	
	private Handler controlItvHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if(getError(msg) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				return;
			}
			// A false itvHandle shows err_operate, but the checkbox and label already changed in
			// onClickSwitch are left as they are.
			if(rData.getBoolean("itvHandle") != true){
				AlertToast.showAlert(DeviceEditActivity.this, getString(R.string.err_operate));
			}
		}
		
	};
	
	private Handler passwordChangeHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if(getError(msg) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(errNo, getString(R.string.info_chgpwderr)));
				return;
			}
			// After a successful change, the bind command is sent again with the password text
			// still in the field.
			bindDev(edt_ChangePasswd.getText().toString());
			AlertToast.showAlert(DeviceEditActivity.this, getString(R.string.info_chgok));
			finish();
		}
		
	};
	/**
	 * Pass a password to bind, or null to leave out devpwd, as the unbind path of onClickBind
	 * does. The "bind_dev" handle is pushed once and then reused by every later call. If clone
	 * returns null, nothing is sent and no alert is shown.
	 */
	private void bindDev(String devpwd) {
		if(getHandle("bind_dev") == null) {
			pushHandle("bind_dev", getHandle());
		}
		Packet pkt = Packet.clone("CmdBind", getHandle("bind_dev").intValue(), bindHandler);
		if(pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putLong("devicesn", params.getLong("sn"));
			if(devpwd != null) {
				sData.putString("devpwd", devpwd);
			}
			// A nonzero result means the buffer could not be built; the packet is then not queued
			// and the error is shown instead.
			if(pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * moduleId is 0 from onClickChangeNickname; the reply goes to setNameHandler, which refreshes
	 * the slave list and closes the screen.
	 */
	private void setName(int moduleId, String newName) {
		if(getHandle("set_name") == null) {
			pushHandle("set_name", getHandle());
		}
		Packet pkt = Packet.clone("CmdSetName", getHandle("set_name").intValue(), setNameHandler);
		if(pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putLong("devicesn", params.getLong("sn"));
			sData.putInt("module", moduleId);
			sData.putString("name", newName);
			if(pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	
	private void getSlaveList() {
		if(getHandle("getSlaveList") == null) {
			pushHandle("getSlaveList", getHandle());
		}
		// Asks only for MT_SLAVE_LIST, using the clone overload with the extra true and 30
		// arguments; slaveListHandler reads the "subdevices" list from the reply.
		Packet pkt = Packet.clone("GetMisc", getHandle("getSlaveList").intValue(), slaveListHandler, true, 30);
		if(pkt != null) {
			int[] types = new int[1];
			types[0] = proto.MT_SLAVE_LIST;
			sData = new Bundle();
			sData.putIntArray("types", types);
			if(pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	/**
	 * true sends MT_ENABLE_ITV and false MT_DISABLE_ITV, both addressed by serialNumber.
	 */
	private void controlItv(boolean status) {
		if(getHandle("controlitv") == null) {
			pushHandle("controlitv", getHandle());
		}
		Packet pkt = Packet.clone("GetMisc", getHandle("controlitv").intValue(), controlItvHandler);
		if(pkt != null) {
			int[] types = new int[1];
			if(status == true)
				types[0] = proto.MT_ENABLE_ITV;
			else
				types[0] = proto.MT_DISABLE_ITV;
			sData = new Bundle();
			sData.putIntArray("types",types);
			sData.putLong("devicesn",serialNumber);
			if(pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	
	private void changePassword(String newpwd) {
		if(getHandle("change_password") == null) {
			pushHandle("change_password", getHandle());
		}
		Packet pkt = Packet.clone("ChangePassword", getHandle("change_password").intValue(), passwordChangeHandler);
		if(pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putLong("devicesn", params.getLong("sn"));
			sData.putString("pwd", newpwd);
			if(pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_chgpwderr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	/**
	 * Requests bind info for the given serial; getSlaveDevInfoHandler handles the reply and looks
	 * up serialNumber, not the argument.
	 */
	private void getSlaveDevInfo(long sn) {
		if(getHandle("getSlaveDevInfo") == null) {
			pushHandle("getSlaveDevInfo", getHandle());
		}
		Packet pkt = Packet.clone("CmdSlaveBindInfo", getHandle("getSlaveDevInfo").intValue(), getSlaveDevInfoHandler, true, 30);
		if(pkt != null) {
			sData = new Bundle();
			sData.putLong("devSn", sn);
			if(pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_chgpwderr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	private Handler getSlaveDevInfoHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if(getError(msg) != 0) {
				AlertToast.showAlert(DeviceEditActivity.this, getErrStr(errNo, getString(R.string.info_chgpwderr)));
				return;
			}
			// The first entry whose sn equals serialNumber wins. bind_errno 1 and 2 show
			// bind-failure texts, 0 applies the device status, and other values leave the status
			// line unchanged.
			ArrayList<DsProtocol.slaveDev> slaveDev = (ArrayList<DsProtocol.slaveDev>)rData.getSerializable("slaveDev");
			DsProtocol.slaveDev respDev = null;
			for(int i = 0; i < slaveDev.size();i++) {
				if(slaveDev.get(i).sn == serialNumber) {
					respDev = slaveDev.get(i);
					break;
				}
			}
			if(respDev != null) {
				if(respDev.bind_errno == 1) {
					text_DeviceStatus.setText(getString(R.string.bind_fail_pwd));
				} else if(respDev.bind_errno == 2) {
					text_DeviceStatus.setText(getString(R.string.bind_fail_binded));
				} else if(respDev.bind_errno == 0){
					setStatus(respDev.status);
				}
			}
			
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_edit);
		getViews();
		// Starts in the off state; onStart then sets the real state from flag.
		check_switch.setChecked(false);
		text_device_switch_desp.setText(getString(R.string.switch_status)+"<font color='red'>"+getString(R.string.switch_off)+"</font>");
		
	}	
	@Override
	public void onStart() {
		super.onStart();
		Intent intent = this.getIntent();
		params = intent.getExtras();
		// The extras are read on every onStart, so views are refreshed each time the activity
		// comes back into view.
		serialNumber = params.getLong("sn",0);

		// When the device is the master itself, the bind and password rows are hidden.
		if(serialNumber == dispatchServer.serialNumber) {
			layout_bind.setVisibility(View.GONE);
			layout_chgpaw.setVisibility(View.GONE);
		}
		if(serialNumber == dispatchServer.serialNumber) {
			layout_bind.setVisibility(View.GONE);
			layout_chgpaw.setVisibility(View.GONE);
		}
		// Maps devtype to a type code and function label: 1 gives 001E, 6 gives 006, 0 or 9 give
		// 007, 3 gives 003, 8 gives 008; any other value leaves both views as laid out.
		if(params.getInt("devtype")==1) {
			text_DeviceType.setText("001E");
			text_DeviceFunction.setText(getString(R.string.slavelist_sub_type_001e));
		}else if(params.getInt("devtype")==6) {
			text_DeviceType.setText("006");
			text_DeviceFunction.setText(getString(R.string.device_title_intelgateway));
		}else if(params.getInt("devtype")==0 || params.getInt("devtype")==9){
			text_DeviceType.setText("007");
			text_DeviceFunction.setText(getString(R.string.device_title_intelgateway));
		}
		else if(params.getInt("devtype")==3){
			text_DeviceType.setText("003");
			text_DeviceFunction.setText(getString(R.string.device_title_wirelesscam));
		}
		else if(params.getInt("devtype")==8){
			text_DeviceType.setText("008");
			text_DeviceFunction.setText(getString(R.string.device_title_plug));		
		}
		text_DeviceNickname.setText(params.getString("name"));
		setStatus(params.getInt("status"));
		flag = params.getInt("flag");
		Exflag = params.getInt("Exflag", 0);
		// Bit 0 of flag decides the state, for example flag 5 shows the switch on in green and
		// flag 4 shows it off in red.
		if((flag & 1)!=0) {
			check_switch.setChecked(true);
			text_device_switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='#7CFC00'>"+getString(R.string.switch_on)+"</font>"));
		}else {
			check_switch.setChecked(false);
			text_device_switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"+getString(R.string.switch_off)+"</font>"));
		}
		// The switch row stays visible only when status is 2 and the "itv" extra is true.
		if(params.getInt("status")!=2||(params.getBoolean("itv")==false)){
			switch_layout.setVisibility(View.GONE);
		}
		// Exflag picks the refresh request; either reply calls setStatus again with the server's
		// data.
		if(Exflag != 0) {
			getSlaveDevInfo(serialNumber);
		} else {
			getSlaveList();
		}
				
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override 
	public void onClickBk(View v) {
		finish();
	}
	public void onClickSwitch(View v) {
		// By the time this runs the click has already toggled the checkbox, so its new state is
		// sent and the label changes before any reply arrives.
		if(check_switch.isChecked() == true) {
			controlItv(true);
			text_device_switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='#7CFC00'>"+getString(R.string.switch_on)+"</font>"));
		}else {
			controlItv(false);
			text_device_switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"+getString(R.string.switch_off)+"</font>"));
		}		
	}
	/**
	 * Rows are only ever hidden, never shown again, by this code. For the master the bind and
	 * password rows go; for any other device, a status other than 2 hides the password and
	 * nickname rows, so they stay hidden even if the status later becomes 2.
	 */
	private void setStatus(int status) {
		if(serialNumber == dispatchServer.serialNumber) {
			layout_bind.setVisibility(View.GONE);
			layout_chgpaw.setVisibility(View.GONE);
		} else if (status != 2){
			layout_chgpaw.setVisibility(View.GONE);
			layout_chgnick.setVisibility(View.GONE);
		}
		bindstatus = status;
		switch(bindstatus) {
		case 0:
			text_DeviceStatus.setText(getString(R.string.unbind));
			break;
		case 1:/**<bind procedure handling now*/
			text_DeviceStatus.setText(getString(R.string.binding));
			break;
		case 2:/**<bind and master is online*/
			text_DeviceStatus.setText(getString(R.string.bind_online));
			break;
		case 3:/**<bind and master is offline*/
			text_DeviceStatus.setText(getString(R.string.bind_offline));
			break;
		}
		// Status 0 enables the password field for binding; any other value, including ones outside
		// 0 to 3, switches the button to unbind and disables the field.
		if(bindstatus == 0) {
			btn_Bind.setText(getString(R.string.bind));
			edt_Bind.setHint(getString(R.string.hint_bind));
			edt_Bind.setEnabled(true);
		} else {
			btn_Bind.setText(getString(R.string.bind_off));
			if(bindstatus == 1) {
				edt_Bind.setHint(getString(R.string.hint_binding));
			} else {
				edt_Bind.setHint(getString(R.string.hint_binded));
			}
			edt_Bind.setEnabled(false);
		}
	}
	/**
	 * Must run after setContentView, since every field used later is looked up here. The nickname
	 * field also gets a NameTextWatcher and an EditTextEnterFilter built from its starting text.
	 */
	private void getViews() {
		edt_Bind = (EditText)findViewById(R.id.text_edit_devic_bind_passwd);
		edt_ChangeNickname = (EditText)findViewById(R.id.text_edit_device_change_nickname);
		btn_Bind = (Button)findViewById(R.id.btn_edit_devic_bind);
		text_DeviceType = (TextView)findViewById(R.id.text_device_edit_device_type);
		text_DeviceFunction = (TextView)findViewById(R.id.text_device_edit_function);
		text_DeviceNickname = (TextView)findViewById(R.id.text_device_edit_nickname);
		text_DeviceStatus = (TextView)findViewById(R.id.text_device_edit_device_status);
		layout_bind = findViewById(R.id.RelativeLayoute_edit_devic_bind);
		text_device_switch_desp = (TextView)findViewById(R.id.text_device_edit_switch_desp);
		check_switch = (CheckBox)findViewById(R.id.checkbox_deviceedit_slipswitch);
		switch_layout = findViewById(R.id.relativeLayout_switch_device_edit);
		layout_chgpaw = findViewById(R.id.RelativeLayout_edit_device_change_passwd);
		edt_ChangePasswd = (EditText) findViewById(R.id.text_edit_device_change_passwd);
		layout_chgnick = findViewById(R.id.RelativeLayout_edit_device_change_nickname);
		edt_ChangeNickname.addTextChangedListener(new NameTextWatcher());
		edt_ChangeNickname.setFilters(new InputFilter[] {
				 new EditTextEnterFilter(getBaseContext(),edt_ChangeNickname.getText().toString())});
		edt_Bind.setSingleLine();
		edt_ChangePasswd.setSingleLine();
		edt_ChangeNickname.setSingleLine();
	}
	/**
	 * Does nothing unless checkLoginType passes. When unbound with a non-empty password, it sends
	 * bind and shows status 1 at once, without waiting for the reply.
	 */
	public void onClickBind(View v) {
		if(checkLoginType()==true){
			if(bindstatus == 0) {
				if(edt_Bind.getText().length() > 0) {
					bindDev(edt_Bind.getText().toString());
					bindstatus = 1;
					setStatus(bindstatus);
				} else {
					AlertToast.showAlert(DeviceEditActivity.this, getString(R.string.info_bind));
				}
			} else {
				// When bound or binding, the cached camera image record and file for this master
				// and device pair are removed, then an unbind without a password is sent and
				// status 0 is shown at once.
				String path_old_camera_img = sqlite.get_camera_img(context, dispatchServer.serialNumber, serialNumber);
				if(path_old_camera_img != null) {
					fileHelper = new FileHelper(DeviceEditActivity.this);
					String path = PATH_IMG_LAST_CAMERA;
					sqlite.remove_camera_img(context, dispatchServer.serialNumber, serialNumber);
					fileHelper.deleteSDFile(path+"/" + path_old_camera_img);
				}
				bindDev(null);
				bindstatus = 0;
				setStatus(bindstatus);
			}
		}
	}
	/**
	 * Empty text shows the info_nickname prompt and sends nothing.
	 */
	public void onClickChangeNickname(View v) {
		if (checkLoginType()){
			if(edt_ChangeNickname.getText().toString().length()>0){
				setName(0 , edt_ChangeNickname.getText().toString());
			}else{
				AlertToast.showAlert(DeviceEditActivity.this, getString(R.string.info_nickname));
			}
		}
	}
	/**
	 * Empty text shows the info_newpasswd prompt. passwordChangeHandler rebinds with whatever this
	 * field holds when the reply arrives.
	 */
	public void onClickChangePasswd(View v) {
		if (checkLoginType()){
			if(edt_ChangePasswd.getText().toString().length()>0){
				changePassword(edt_ChangePasswd.getText().toString());
			}else{
				AlertToast.showAlert(DeviceEditActivity.this, getString(R.string.info_newpasswd));
			}
		}
	}
}
