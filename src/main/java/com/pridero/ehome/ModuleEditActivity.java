/*
 * Shows one module's name, taken from the "sn", "moduleid" and "name" extras, and lets the user
 * rename it. onClickChangeNickname opens a dialog filled with the current name, and its modify
 * button validates the input before calling setName. setName sends CmdSetName with the dispatch
 * server's serial number, the device sn and the module id. setNameHandler toasts any error; on
 * success it confirms the change and finishes the activity.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;

/**
 * Renames one module of a device (CmdSetName with the module id).
 */
public class ModuleEditActivity extends MyActivity {
	private long sn;
	private int moduleid;
	private String name;
	private TextView text_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.module_edit);

		Bundle params = getIntent().getExtras();
		// Without extras, sn and moduleid stay 0 and name stays null, which leaves both text views
		// empty.
		if (params != null) {
			sn = params.getLong("sn");
			moduleid = params.getInt("moduleid");
			name = params.getString("name");
		}
		((TextView) findViewById(R.id.text_title_module_edit)).setText(name);
		text_name = (TextView) findViewById(R.id.text_module_name);
		text_name.setText(name);
	}

	public void onClickChangeNickname(View v) {
		// When checkLoginType returns false, no dialog is shown.
		if (!checkLoginType())
			return;
		View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.changenick, null);
		((TextView) layout.findViewById(R.id.text_device_chgnick)).setText(getString(R.string.changenick_input_title));
		final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
		edt_nickname.setText(text_name.getText());
		edt_nickname.setSelection(edt_nickname.getText().length());
		// The filter is created with the starting text, here the current name.
		edt_nickname.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(),
				edt_nickname.getText().toString()) });
		edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
		new AlertDialog.Builder(this).setView(layout).setCancelable(false)
				.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String input = edt_nickname.getText().toString();
						// Rejected in this order: empty input, input equal to the shown name, and
						// input that is exactly 12 digits once spaces are removed. For example,
						// "1234 5678 9012" is refused, but "1234 5678 901" is sent.
						if (input.equals(""))
							AlertToast.showAlert(ModuleEditActivity.this, getString(R.string.device_no_name));
						else if (input.equals(text_name.getText().toString()))
							AlertToast.showAlert(ModuleEditActivity.this, getString(R.string.info_samenick));
						else if (input.replaceAll(" ", "").length() == 12 && input.replaceAll(" ", "").matches("[0-9]+"))
							AlertToast.showAlert(ModuleEditActivity.this, getString(R.string.info_illegal_nick));
						else
							setName(input);
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	private void setName(String input) {
		// The "set_name" handle is registered once and reused for later renames.
		if (getHandle("set_name") == null)
			pushHandle("set_name", getHandle());
		Packet pkt = Packet.clone("CmdSetName", getHandle("set_name"), setNameHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putLong("devicesn", sn);
			sData.putInt("module", moduleid);
			sData.putString("name", input);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler setNameHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(ModuleEditActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				return;
			}
			// The shown name is not updated here, because the activity closes right after the
			// toast.
			AlertToast.showAlert(ModuleEditActivity.this, getString(R.string.setname_ok));
			finish();
		}
	};
}
