/*
 * Edits the phone numbers bound to one alarm sensor and saves them to the device. The list starts
 * from the "phone_num" extra and grows through typed numbers or numbers picked in
 * DeviceSecurityContactsActivity. Each row can change or remove its number, and onClickSave sends
 * the whole list in one CmdAlarmBindPhone packet. Additions and edits pass isNumber, and the page
 * closes only once the device accepts.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The numbers that get the alarm SMS of sensor local_id; saved with CmdAlarmBindPhone.
 */
public class DeviceSecurityContactsListActivity extends MyActivity {
	private int local_id;
	/**
	 * Order is kept and duplicates are allowed; the adapter reads it directly by position.
	 */
	private ArrayList<String> phones = new ArrayList<String>();
	private EditText edit_number;
	private PhoneAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_contacts_set);
		Bundle params = getIntent().getExtras();
		if (params != null) {
			local_id = params.getInt("local_id");
			if (params.getStringArray("phone_num") != null)
				phones.addAll(Arrays.asList(params.getStringArray("phone_num")));
		}
		edit_number = (EditText) findViewById(R.id.editText_contacts_number);
		adapter = new PhoneAdapter(this);
		((ListView) findViewById(R.id.listview_pagestyleContacts_list)).setAdapter(adapter);
	}

	private boolean isNumber(String num) {
		// An optional '+' then 1 to 14 digits: "+8613800000000" (13 digits) passes, while 15
		// digits, a space or a dash fails with a toast.
		if (!num.matches("\\+?[0-9]{1,14}")) {
			AlertToast.showAlert(this, getString(R.string.contacts_number_invalid));
			return false;
		}
		return true;
	}

	private boolean addPhone(String num) {
		if (!isNumber(num))
			return false;
		phones.add(num);
		adapter.notifyDataSetChanged();
		return true;
	}

	public void onClickAdd(View v) {
		// The field is cleared only when the number was accepted, so a rejected entry stays for
		// correction.
		if (addPhone(edit_number.getText().toString().trim()))
			edit_number.setText("");
	}

	public void onClickContacts(View v) {
		Intent intent = new Intent();
		intent.setClass(this, DeviceSecurityContactsActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picked numbers hold only digits and '+' but still go through isNumber, which rejects
		// more than 14 digits or a '+' that is not first.
		if (resultCode == RESULT_OK && data != null && data.getStringExtra("phone") != null)
			addPhone(data.getStringExtra("phone"));
	}

	public void onClickSave(View v) {
		// The "BindPhone" handle is registered on the first save and reused by later ones.
		if (getHandle("BindPhone") == null)
			pushHandle("BindPhone", getHandle());
		Packet pkt = Packet.clone("CmdAlarmBindPhone", getHandle("BindPhone"), BindPhoneHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", 1);
			sData.putInt("local_id", local_id);
			// The full current list is sent, even when empty, with action 1 and this sensor's
			// local_id under the master serial number.
			sData.putStringArray("phoneNum", phones.toArray(new String[0]));
			// A non-zero result means the packet could not be built, so nothing is queued;
			// otherwise rsThread sends it and BindPhoneHandler gets the reply.
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler BindPhoneHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// On error the page stays open with the edits intact, so the save can be retried.
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceSecurityContactsListActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			} else {
				AlertToast.showAlert(DeviceSecurityContactsListActivity.this, getString(R.string.safepage_device_save));
				finish();
			}
		}
	};

	private void editPhone(final int position) {
		final EditText edit = new EditText(this);
		edit.setInputType(InputType.TYPE_CLASS_PHONE);
		// 15 characters leave room for '+' and 14 digits, the most isNumber accepts.
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
		edit.setText(phones.get(position));
		new AlertDialog.Builder(this).setTitle(getString(R.string.modify)).setView(edit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String num = edit.getText().toString().trim();
						if (isNumber(num)) {
							phones.set(position, num);
							adapter.notifyDataSetChanged();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private class PhoneAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public PhoneAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return phones.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Listeners are set on every bind because rows are recycled; each captures this call's
		 * position, which the redraw after any change keeps current.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.liststyle_contacts, null);
			((TextView) convertView.findViewById(R.id.text_contacts_number)).setText(phones.get(position));
			convertView.findViewById(R.id.Button_contacts_edit).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					editPhone(position);
				}
			});
			convertView.findViewById(R.id.Button_contacts_delete).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Removing shifts later numbers down one index; the redraw rebinds their
					// buttons to the new positions.
					phones.remove(position);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
}
