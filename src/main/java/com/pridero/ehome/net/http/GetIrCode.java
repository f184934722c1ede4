/*
 * Requests the model codes for one infrared class and brand, then walks the reply's classes,
 * brands and models to build a list of name and code maps. A JSON error does not propagate: it is
 * printed and replaced with an empty ModelList, so callers get an empty list instead of an
 * exception.
 */
package com.pridero.ehome.net.http;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取红外设备型号编码列表
 */
public class GetIrCode extends HttpPacket {

	Map<String, String> PinYinMap = new HashMap<String, String>();

	@Override
	public int makeSendBuffer(Bundle bundle) {
		// A missing key reads as 0 through Bundle.getInt and is still sent, as the string 0.
		int class_id = bundle.getInt("class_id");
		int brand_id = bundle.getInt("brand_id");
		params.add("class_id", class_id + "");
		params.add("brand_id", brand_id + "");
		url = "http://www.service-host.example/cgi-bin/ircode";
		return 0;
	}

	/**
	 * 解析型号列表，解析失败时返回空列表
	 * */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException {
		try {

			JSONArray jsonArray = new JSONArray(json);
			ArrayList<Map<String, Object>> ModelList = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				String brand_list = jsonObj.getString("brand_list");
				JSONArray jsonArray_brand = new JSONArray(brand_list);
				for (int m = 0; m < jsonArray_brand.length(); m++) {
					JSONObject jsonObj_brand = jsonArray_brand
							.getJSONObject(m);
					String model_list = jsonObj_brand.getString("model");
					ModelList = new ArrayList<Map<String, Object>>();
					JSONArray jsonArray_model = new JSONArray(model_list);
					for (int k = 0; k < jsonArray_model.length(); k++) {
						Map<String, Object> Modelmap = new HashMap<String, Object>();
						// Each model entry is read as text and parsed into its own object before
						// its name and code are taken.
						JSONObject json_mode = new JSONObject(
								jsonArray_model.getString(k));
						Modelmap.put("name", json_mode.getString("name"));
						Modelmap.put("code", json_mode.getInt("code"));
						ModelList.add(Modelmap);
					}
				}
			}

			data.putSerializable("ModelList", ModelList);
			data.putString("json", json);
		} catch (JSONException e) {
			// Only JSON errors land here. The raw json is not stored on this path, so data holds
			// just the empty list.
			data.putSerializable("ModelList", new ArrayList<Map<String, Object>>());
			e.printStackTrace();
		}
		Log.v("PROTO:(GetIrCode) OK");
	}
}
