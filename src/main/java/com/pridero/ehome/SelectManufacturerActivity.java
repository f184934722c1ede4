/*
 * Runs on one screen whose page field (0 brands, 1 models, 2 code matching) decides what a list
 * click and the back key do. Brands come from cached JSON and, in the add flow, from a server
 * refresh. Models come from a GetIrCode reply. On the matching page, code_index walks the chosen
 * brand's codes, and remote takes the current code before each CmdRemoteConfig. Replies drive the
 * next step: a config reply either sends a test key or opens the control page, depending on
 * isMatched.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pridero.ehome.net.http.HttpPacket;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brand and model of an IR appliance; class 1 TV, 2 set-top box, 3 air conditioner (type 1..3, or
 * 10..12 on a 001E repeater).
 * Add flow ("001E"): brands of Ir_Model_List (refreshed by GetIrBrandList2), models by GetIrCode,
 * then AddDeviceActivity. Existing remote: brands of Ir_List, whose codes are tried one by one
 * on the irmatch page (CmdRemoteConfig action 2 plus a test key); the matching one opens the
 * cloud-code control page.
 */
public class SelectManufacturerActivity extends MyActivity {
	private Bundle params;
	private boolean is001E, isEn, isMatched;
	/**
	 * page is 0 for brands, 1 for models and 2 for the matching screen; code_index is the position
	 * in codes of the code being tried.
	 */
	private int type, class_id, page, code_index;
	private TextView text_title, text_code;
	private ListView list;
	/**
	 * Every brand map carries "name", the key the list adapter shows.
	 */
	private List<Map<String, Object>> brands = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> models = new ArrayList<Map<String, Object>>();
	/**
	 * The last brand clicked; it is read for the model page title, for matching and for the add
	 * bundle.
	 */
	private Map<String, Object> brand;
	private ArrayList<Integer> codes;
	/**
	 * Built only for an existing remote; each config request rewrites its ir_id and factory_id and
	 * sets a bit in ability.
	 */
	private DsProtocol.RemoteAttri remote;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		params = getIntent().getExtras();
		if (params == null)
			params = new Bundle();
		type = params.getInt("type", 0);
		// For example, type 10 gives class 1, type 12 gives class 3, and type 2 stays 2.
		class_id = type > 9 ? type - 9 : type;
		is001E = params.getBoolean("001E", false);
		// Only an English locale uses the "en" names; every other language uses "cn".
		isEn = Locale.getDefault().getLanguage().equals("en");
		String json = is001E ? proto.ir_model_json : proto.ir_json;
		// JSON already held by proto wins; otherwise the stored copy is used, and with nothing
		// stored "[]" leaves the brand list empty.
		if (json == null)
			json = ihomePref.getString(is001E ? "Ir_Model_List" : "Ir_List", "[]");
		parseBrands(json);
		if (!is001E)
			initRemote();
		showBrands();
		// The add flow shows the cached brands first and then asks the server for a fresh list.
		if (is001E)
			getBrandList();
	}

	/**
	 * Expects an array of class objects whose brand_list is a JSON array held inside a string;
	 * only the class equal to class_id is read.
	 */
	private void parseBrands(String json) {
		try {
			JSONArray classes = new JSONArray(json);
			for (int i = 0; i < classes.length(); i++) {
				JSONObject c = classes.getJSONObject(i);
				if (c.getInt("class_id") != class_id)
					continue;
				JSONArray bl = new JSONArray(c.getString("brand_list"));
				for (int j = 0; j < bl.length(); j++) {
					JSONObject b = bl.getJSONObject(j);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", b.getInt("id"));
					map.put("name", b.getString(isEn ? "en" : "cn"));
					ArrayList<Integer> code = new ArrayList<Integer>();
					JSONArray ca = b.optJSONArray("code");
					// A brand without "code" gets an empty list, which clickBrand then ignores.
					for (int k = 0; ca != null && k < ca.length(); k++)
						code.add(ca.getInt(k));
					map.put("code", code);
					brands.add(map);
				}
			}
		} catch (JSONException e) {
			// A parse error stops reading, and brands parsed before it stay in the list.
			Log.e("ir list: " + e.getMessage());
		}
	}

	/**
	 * The remote being matched, from the caller's remote bundle; bind_sn and the model name come
	 * from the stored remote list when it has this local_id.
	 */
	private void initRemote() {
		remote = proto.newRemoteAttri();
		remote.local_id = params.getInt("local_id", 0);
		remote.dev_type = type;
		remote.area_id = params.getInt("area_id", 0);
		remote.ability = params.getInt("ability", 0);
		remote.ir_id = params.getInt("ir_id", 0);
		remote.factory_id = params.getInt("factory_id", 0);
		remote.time_stamp_id = params.getInt("time_stamp_id", 0);
		remote.name = params.getString("name");
		remote.ir_addr = params.getInt("ir_addr", 0);
		remote.alarm_flag = params.getInt("alarm_flag", 0);
		remote.bind_sn = params.getLong("bind_sn", 0);
		// Each entry of the optional "state" map becomes one RemoteState of the remote.
		Map<Integer, Integer> state = (Map<Integer, Integer>) params.getSerializable("state");
		if (state != null) {
			for (Map.Entry<Integer, Integer> e : state.entrySet())
				remote.States.add(proto.newRemoteState(e.getKey(), e.getValue()));
		}
		ArrayList<DsProtocol.RemoteAttri> remotes = (ArrayList<DsProtocol.RemoteAttri>) gcfg.get("RemoteList");
		for (int i = 0; remotes != null && i < remotes.size(); i++) {
			// The first stored remote with the same local_id replaces bind_sn and supplies
			// module_name; with no match, the extras' bind_sn is kept.
			if (remotes.get(i).local_id == remote.local_id) {
				remote.bind_sn = remotes.get(i).bind_sn;
				remote.module_name = remotes.get(i).module_name;
				break;
			}
		}
	}

	/**
	 * Also used to leave the matching page, which replaced the layout. It finds text_title and
	 * list again and resets page to 0 through setList.
	 */
	private void showBrands() {
		setContentView(R.layout.selectmanufacturer);
		text_title = (TextView) findViewById(R.id.text_selectmanufacturer_title);
		list = (ListView) findViewById(R.id.listview_selectmanufacturer);
		// The skip button appears only in the add flow.
		findViewById(R.id.button_selectmanufacturer_skip).setVisibility(is001E ? View.VISIBLE : View.GONE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are routed by page: brand rows on page 0 and model rows on page 1.
				if (page == 0)
					clickBrand(brands.get(position));
				else
					toAddDevice(models.get(position));
			}
		});
		setList(0, brands, getString(R.string.selectfactory_title));
	}

	/**
	 * Installs a new SimpleAdapter on every call, showing each map's "name".
	 */
	private void setList(int p, List<Map<String, Object>> data, String title) {
		page = p;
		text_title.setText(title);
		list.setAdapter(new SimpleAdapter(this, data, R.layout.liststyle_lassify,
				new String[] { "name" }, new int[] { R.id.list_style8_title1 }));
	}

	private void clickBrand(Map<String, Object> b) {
		brand = b;
		// In the add flow a brand leads to a model query, and the page changes only when that
		// reply succeeds.
		if (is001E) {
			getIrCode((Integer) b.get("id"));
			return;
		}
		codes = (ArrayList<Integer>) b.get("code");
		// A brand with no codes does nothing.
		if (codes == null || codes.size() == 0)
			return;
		// page 2 makes back return to the brand list through showBrands.
		page = 2;
		setContentView(R.layout.irmatch);
		((TextView) findViewById(R.id.text_irmatch_title)).setText(params.getString("device_name", remote.name));
		text_code = (TextView) findViewById(R.id.text_irmatch_code);
		code_index = 0;
		showCode();
	}

	private void showCode() {
		// For example, the second of five codes passes 2 and 5 to the sc_irmatch_code string.
		text_code.setText(brand.get("name") + " " + getString(R.string.sc_irmatch_code, code_index + 1, codes.size()));
	}

	@Override
	public void onClickBk(View v) {
		// Back steps one page at a time: models to brands, the matching page to brands, and brands
		// to closing the screen.
		if (page == 1)
			setList(0, brands, getString(R.string.selectfactory_title));
		else if (page == 2)
			showBrands();
		else
			finish();
	}

	@Override
	public void onBackPressed() {
		// The system back key takes the same steps.
		onClickBk(null);
	}

	private void getBrandList() {
		HttpPacket pkt = HttpPacket.clone(this, "GetIrBrandList2", BrandListHandler);
		if (pkt != null) {
			// The request carries an empty bundle; on error the handler returns and the cached
			// list stays.
			pkt.makeSendBuffer(new Bundle());
			pkt.SendRequest("GET");
		}
	}

	/**
	 * A fresh list replaces the stored Ir_Model_List and, already sorted by initial, the brands.
	 */
	private Handler BrandListHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0)
				return;
			String json = rData.getString("json");
			proto.ir_model_json = json;
			ihomePref.edit().putString("Ir_Model_List", json).commit();
			ArrayList<Map<String, Object>> classes = (ArrayList<Map<String, Object>>) rData.getSerializable("BrandList");
			for (int i = 0; i < classes.size(); i++) {
				if ((Integer) classes.get(i).get("class_id") != class_id)
					continue;
				// brands are replaced only when the reply contains this class; otherwise the
				// cached brands stay.
				brands.clear();
				ArrayList<Map<String, Object>> bl = (ArrayList<Map<String, Object>>) classes.get(i).get("brand_list");
				for (int j = 0; j < bl.size(); j++) {
					// The localized name is copied under "name" because the list adapter reads
					// only that key.
					bl.get(j).put("name", bl.get(j).get(isEn ? "name_en" : "name_cn"));
					brands.add(bl.get(j));
				}
			}
			// The list is redrawn only on the brand page, so a model list already on screen is not
			// replaced.
			if (page == 0)
				setList(0, brands, getString(R.string.selectfactory_title));
		}
	};

	private void getIrCode(int brand_id) {
		HttpPacket pkt = HttpPacket.clone(this, "GetIrCode", IrCodeHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("class_id", class_id);
			sData.putInt("brand_id", brand_id);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	private Handler IrCodeHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(SelectManufacturerActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				return;
			}
			ArrayList<Map<String, Object>> ml = (ArrayList<Map<String, Object>>) rData.getSerializable("ModelList");
			// With no models, the brand page stays.
			if (ml == null || ml.size() == 0) {
				AlertToast.showAlert(SelectManufacturerActivity.this, getString(R.string.sc_selectmanufacturer_no_model));
				return;
			}
			models.clear();
			models.addAll(ml);
			// Shows the models as page 1, with the brand's name as the title.
			setList(1, models, (String) brand.get("name"));
		}
	};

	/**
	 * model null is the skip: the keys are learned later (AddDeviceActivity's isSkip form).
	 */
	private void toAddDevice(Map<String, Object> model) {
		// Starts from a copy of the caller's extras, so everything passed in also reaches
		// AddDeviceActivity.
		Bundle bundle = new Bundle(params);
		ArrayList<Integer> code = new ArrayList<Integer>();
		int model_code = 0;
		if (model != null) {
			// The code list holds only the chosen model's code; a skip leaves it empty and
			// model_code 0.
			model_code = (Integer) model.get("code");
			code.add(model_code);
		}
		// The brand counts only on the model page. A skip from the brand page therefore sends
		// factory 0 and an empty name, even if a brand was clicked earlier.
		boolean hasBrand = brand != null && page == 1;
		bundle.putInt("factory_id", hasBrand ? (Integer) brand.get("id") : 0);
		bundle.putString("factory_name", hasBrand ? (String) brand.get("name") : "");
		bundle.putString("model_name", model != null ? (String) model.get("name") : "");
		bundle.putInt("model_code", model_code);
		bundle.putSerializable("code", code);
		bundle.putBoolean("isSkip", model == null);
		Intent intent = new Intent();
		intent.setClass(this, AddDeviceActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		// finish removes this screen, so back from AddDeviceActivity does not return here.
		finish();
	}

	public void onClickSkip(View v) {
		toAddDevice(null);
	}

	public void onClickTest(View v) {
		// Test and matched send the same config; isMatched decides what RemoteConfigHandler does
		// next.
		isMatched = false;
		RemoteConfig();
	}

	public void onClickNext(View v) {
		// Wraps around; for example, index 4 of 5 codes becomes 0.
		code_index = (code_index + 1) % codes.size();
		showCode();
	}

	public void onClickMatched(View v) {
		isMatched = true;
		RemoteConfig();
	}

	/**
	 * Sets the remote to the current code as a cloud-library remote (ability bit 0x02).
	 */
	private void RemoteConfig() {
		// The current code and brand are written into remote itself, so toControlPage passes the
		// same values on.
		remote.ir_id = codes.get(code_index);
		remote.factory_id = (Integer) brand.get("id");
		remote.ability |= 0x02;
		if (getHandle("RemoteConfig") == null)
			pushHandle("RemoteConfig", getHandle());
		Packet pkt = Packet.clone("CmdRemoteConfig", getHandle("RemoteConfig").intValue(), RemoteConfigHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", 2);
			// Only a remote bound to a repeater carries the version-1 fields.
			sData.putInt("version", remote.bind_sn != 0 ? 1 : 0);
			sData.putInt("local_id", remote.local_id);
			sData.putInt("dev_type", remote.dev_type);
			sData.putInt("area_id", remote.area_id);
			sData.putInt("ability", remote.ability);
			sData.putInt("ir_id", remote.ir_id);
			sData.putInt("factory_id", remote.factory_id);
			sData.putInt("time_stamp_id", remote.time_stamp_id);
			sData.putString("name", remote.name);
			sData.putInt("ir_addr", remote.ir_addr);
			sData.putInt("alarm_flag", remote.alarm_flag);
			sData.putLong("bind_sn", remote.bind_sn);
			sData.putString("model_name", remote.module_name == null ? "" : remote.module_name);
			sData.putSerializable("State", remote.States);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler RemoteConfigHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				// Error 13 gets its own message; other errors use the generic text.
				AlertToast.showAlert(SelectManufacturerActivity.this, errNo == 13 ? getString(R.string.info_is_geting_code_from_cloud)
						: getErrStr(errNo, getString(R.string.info_getusrerr)));
				return;
			}
			// After a successful config, a match opens the control page; otherwise one test key is
			// sent: 35 for class 3 and 38 for the others.
			if (isMatched)
				toControlPage();
			else
				RemoteCtrl(class_id == 3 ? 35 : 38);
		}
	};

	/**
	 * The test key: power for the TV and box, "on" for the air conditioner.
	 */
	private void RemoteCtrl(int key_id) {
		if (getHandle("RemoteCtrl") == null)
			pushHandle("RemoteCtrl", getHandle());
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl").intValue(), RemoteCtrlHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("local_id", remote.local_id);
			sData.putInt("key_id", key_id);
			// Sent once with repeat 0, along with the remote's current States.
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", remote.States);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler RemoteCtrlHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// Only failures are reported; a successful key press shows nothing.
			if (getError(msg) != 0)
				AlertToast.showAlert(SelectManufacturerActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
		}
	};

	private void toControlPage() {
		// The caller's extras plus the matched ir_id, factory_id and ability.
		Bundle bundle = new Bundle(params);
		bundle.putInt("ir_id", remote.ir_id);
		bundle.putInt("factory_id", remote.factory_id);
		bundle.putInt("ability", remote.ability);
		Intent intent = new Intent();
		// Class 3 opens the air-conditioner page; classes 1 and 2 open the TV page.
		intent.setClass(this, class_id == 3 ? DeviceInfraredAir1Activity.class : DeviceInfraredTVActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
}
