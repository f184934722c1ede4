/*
 * Edits or adds one family member from the intent extras. onCreate fills the fields when editing,
 * and onClickSave checks the name length and each number's range. It then sends CmdFmConfigQ with
 * action 1 for a new member or 2 for an existing one. memberHandler shows the outcome and closes
 * the screen on success.
 */
package com.pridero.ehome;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Adds a family member (no "id" extra) or edits the one given; saved with CmdFmConfigQ
 * (action 1 add, 2 modify).
 */
public class BelterMemberEditActivity extends MyActivity {
	private EditText edit_name, edit_year, edit_month, edit_height, edit_weight;
	private RadioButton radio_female;
	private Bundle params;
	private boolean isAdd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.belter_memberinfo);
		params = getIntent().getExtras();
		if (params == null)
			params = new Bundle();
		// Without an "id" extra this is an add, and the id sent later reads as 0.
		isAdd = !params.containsKey("id");
		edit_name = (EditText) findViewById(R.id.editText_belter_name);
		edit_year = (EditText) findViewById(R.id.editText_belter_year);
		edit_month = (EditText) findViewById(R.id.editText_belter_month);
		edit_height = (EditText) findViewById(R.id.editText_belter_height);
		edit_weight = (EditText) findViewById(R.id.editText_belter_weight);
		radio_female = (RadioButton) findViewById(R.id.radio_belter_female);
		((TextView) findViewById(R.id.text_beltermemberinfo_title))
				.setText(getString(isAdd ? R.string.belter_addmember_title : R.string.belter_info_modify_fm));
		if (!isAdd) {
			edit_name.setText(params.getString("name"));
			// Any non-zero sex value selects female.
			radio_female.setChecked(params.getInt("sex") != 0);
			edit_year.setText("" + params.getInt("bd_year"));
			edit_month.setText("" + params.getInt("bd_month"));
			edit_height.setText("" + params.getInt("height"));
			// weight comes in tenths of a kg
			edit_weight.setText("" + params.getFloat("weight") / 10);
		}
	}

	/** The field's number, or -1 when it is not one. */
	private float number(EditText edit) {
		try {
			return Float.parseFloat(edit.getText().toString().trim());
		} catch (NumberFormatException e) {
			// -1 fails every range check in onClickSave, so an empty or non-numeric field is
			// rejected.
			return -1;
		}
	}

	public void onClickSave(View v) {
		String name = edit_name.getText().toString().trim();
		if (name.length() == 0) {
			AlertToast.showAlert(this, getString(R.string.belter_name_empty));
			return;
		}
		// The member list (CmdFmQ) keeps at most 15 bytes of the 16-byte name field.
		if (name.getBytes(StandardCharsets.UTF_8).length > 15) {
			AlertToast.showAlert(this, getString(R.string.too_long));
			return;
		}
		int year = (int) number(edit_year), month = (int) number(edit_month), height = (int) number(edit_height);
		// Weight is sent in tenths of a kilogram, so 65.4 becomes 654. An invalid field gives -1 *
		// 10 = -10, which the check below rejects.
		int weight = Math.round(number(edit_weight) * 10);
		// The ranges are: year 1900 to the current year, month 1 to 12, height 1 to 255, and
		// weight 1 to 65535 tenths. The other fields are truncated by the int cast, so "170.9"
		// becomes a height of 170.
		if (year < 1900 || year > Calendar.getInstance().get(Calendar.YEAR) || month < 1 || month > 12
				|| height < 1 || height > 255 || weight < 1 || weight > 65535) {
			AlertToast.showAlert(this, getString(R.string.belter_info_invalid));
			return;
		}
		if (getHandle("modify_member") == null)
			pushHandle("modify_member", getHandle());
		Packet pkt = Packet.clone("CmdFmConfigQ", getHandle("modify_member"), memberHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("bd_year", year);
			sData.putFloat("weight", weight);
			sData.putInt("bd_month", month);
			sData.putInt("height", height);
			sData.putInt("sex", radio_female.isChecked() ? 1 : 0);
			sData.putInt("id", params.getInt("id"));
			sData.putInt("action", isAdd ? 1 : 2);
			// is_current is passed through from the extras unchanged.
			sData.putBoolean("is_current", params.getBoolean("is_current"));
			sData.putString("name", name);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler memberHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// On failure the screen stays open so the entries can be corrected.
			if (getError(msg) != 0) {
				AlertToast.showAlert(BelterMemberEditActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else {
				AlertToast.showAlert(BelterMemberEditActivity.this, getString(R.string.belter_info_config_ok));
				finish();
			}
		}
	};
}
