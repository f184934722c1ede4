/*
 * Lets the user pick one phone number from the device's contacts. After the READ_CONTACTS check,
 * loadContacts reads every name and number once into all. filter copies the entries that match the
 * search box into shown. Both the adapter and the item click index shown, so a tap returns the
 * number of the row that was touched.
 */
package com.pridero.ehome;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Picks a phone number from the phone book; the result carries it as "phone".
 */
public class DeviceSecurityContactsActivity extends MyActivity {
	/**
	 * Each entry is {display name, number keeping only digits and '+'}, in ascending name order;
	 * it is filled once and then only read.
	 */
	private ArrayList<String[]> all = new ArrayList<String[]>();
	/**
	 * The subset on screen; list positions are positions in this list, so it is rebuilt before the
	 * adapter is notified.
	 */
	private ArrayList<String[]> shown = new ArrayList<String[]>();
	private EditText edit_search;
	private ContactAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_contacts);
		edit_search = (EditText) findViewById(R.id.editText_select_contacts_search);
		ListView list = (ListView) findViewById(R.id.ListView_select_contacts_list);
		adapter = new ContactAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("phone", shown.get(position)[1]));
				finish();
			}
		});
		edit_search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				filter();
			}
		});
		// Below API 23 the permission comes with install, so contacts load at once; otherwise
		// loading waits for onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 1);
		else
			loadContacts();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array counts as a denial, as does a refusal; the list then stays empty.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			loadContacts();
		else
			AlertToast.showAlert(this, getString(R.string.contacts_none));
	}

	private void loadContacts() {
		Cursor c = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME + " ASC");
		if (c != null) {
			while (c.moveToNext()) {
				// For example "+86 138-0000-0000" becomes "+8613800000000"; a null number or one
				// with no digit or '+' is dropped, and a null name becomes an empty string.
				String num = c.getString(1) == null ? "" : c.getString(1).replaceAll("[^0-9+]", "");
				if (num.length() > 0)
					all.add(new String[] { c.getString(0) == null ? "" : c.getString(0), num });
			}
			c.close();
		}
		if (all.isEmpty())
			AlertToast.showAlert(this, getString(R.string.contacts_none));
		// Runs even when nothing was read, so the list redraws for whatever the search box already
		// holds.
		filter();
	}

	private void filter() {
		// An empty key matches every entry because contains("") is true; names match
		// case-insensitively, numbers as a plain substring.
		String key = edit_search.getText().toString().trim().toLowerCase();
		shown.clear();
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i)[0].toLowerCase().contains(key) || all.get(i)[1].contains(key))
				shown.add(all.get(i));
		}
		adapter.notifyDataSetChanged();
	}

	private class ContactAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ContactAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return shown.size();
		}

		public Object getItem(int position) {
			// Rows and clicks read shown by position instead of this method.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.select_contacts_t9_list_item, null);
			((TextView) convertView.findViewById(R.id.text_select_contacts_t9_list_item_name)).setText(shown.get(position)[0]);
			((TextView) convertView.findViewById(R.id.text_select_contacts_t9_list_item_number)).setText(shown.get(position)[1]);
			return convertView;
		}
	}
}
