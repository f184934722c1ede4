/*
 * Builds the about screen as a list of rows: version, company, website, an optional phone and a
 * description. Each vendor field from the "vendor" entry in gcfg is used when it is set and not
 * blank; otherwise the built-in string resource is used. Every row is a map in rows. The
 * SimpleAdapter reads the keys img, title and desp from it, and the click listener reads the extra
 * key intent and starts it when it is set.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pridero.ehome.proto.DsProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Version and vendor details; the vendor (gcfg "vendor") wins over the built-in about_* texts.
 */
public class AboutPageActivity extends MyActivity {

	private ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		DsProtocol.Vendor vendor = (DsProtocol.Vendor) gcfg.get("vendor");
		// Any saved language other than "en" selects the cn_ vendor fields.
		boolean en = ihomePref.getString("language", language).equals("en");
		String company = null, web = null, phone = null, desc = null;
		// 0 stays as the image when there is no vendor logo file. SimpleAdapter takes an Integer
		// as a resource id and a String as an image URI, so both kinds of value fit the same "img"
		// key.
		Object logo = 0;
		if (vendor != null) {
			company = en ? vendor.en_company : vendor.cn_company;
			web = vendor.company_domain;
			phone = vendor.custom_phone;
			desc = en ? vendor.en_desc : vendor.cn_desc;
			// The logo is looked up under the app's files directory as Vendor/<formatted
			// serial>.png. It is used only if that file exists.
			File file = new File(getFilesDir() + "/Vendor/" + proto.formatSn(dispatchServer.serialNumber) + ".png");
			if (file.exists())
				logo = Uri.fromFile(file).toString();
		}
		addRow(R.drawable.ic_launcher, R.string.about_ver_title, String.valueOf(localVersion), null);
		addRow(logo, R.string.about_company_title, empty(company) ? getString(R.string.about_company) : company, null);
		if (empty(web))
			web = getString(R.string.about_web);
		addRow(0, R.string.about_web_title, web, new Intent(Intent.ACTION_VIEW,
				Uri.parse(web.startsWith("http") ? web : "http://" + web)));
		// Unlike the other rows, the phone row has no built-in fallback, so it appears only when
		// the vendor supplies a number.
		if (!empty(phone))
			addRow(0, R.string.about_tel_title, phone, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
		addRow(0, R.string.about_about_title, empty(desc) ? getString(R.string.about_about) : desc, null);

		ListView list = (ListView) findViewById(R.id.listview_about);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.liststyle_about,
				new String[] { "img", "title", "desp" },
				new int[] { R.id.ImageView_icon, R.id.text_list_about_title, R.id.text_list_about_desp }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position indexes rows directly, because the adapter shows that same
				// list in the same order.
				Intent intent = (Intent) rows.get(position).get("intent");
				if (intent != null)
					startActivity(intent);
			}
		});
	}

	/**
	 * Whitespace-only text also counts as empty, so a vendor field made only of blanks falls back
	 * to the resource text.
	 */
	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private void addRow(Object img, int title, String desp, Intent intent) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("img", img);
		map.put("title", getString(title));
		map.put("desp", desp);
		map.put("intent", intent);
		rows.add(map);
	}
}
