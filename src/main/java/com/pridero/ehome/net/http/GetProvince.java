/*
 * Requests the province list for a parent id and turns a successful reply into maps of id, name
 * and online count, stored as ProvinceList. A nonzero result code becomes a DsProtocolException
 * that carries the server's error text.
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
 * 获取省份列表
 */
public class GetProvince extends HttpPacket {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		// pid defaults to 0 when the caller gives none, and the value is always sent.
		int province_id = bundle.getInt("pid", 0);
		params.add("pid", province_id + "");
		url = "http://www.service-host.example/cgi-bin/province";
		return 0;
	}

	/**
	 * 省份列表结果解析
	 * */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {

		JSONObject json_main = new JSONObject(json);
		int result = json_main.getInt("result");
		if (result == 0) {
			String ProvinceList = json_main.getString("pvclist");
			ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			JSONArray jsonArray = new JSONArray(ProvinceList);
			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject jsonObj_province = jsonArray.getJSONObject(i);
				map.put("id", jsonObj_province.getInt("id"));
				map.put("name", jsonObj_province.getString("province"));
				// The online count is stored under the key number.
				map.put("number", jsonObj_province.getInt("onlines"));
				list.add(map);

			}
			data.putSerializable("ProvinceList", list);
		} else {
			// A failure reply that lacks errordesc makes getString throw a JSONException instead.
			throw new DsProtocolException(json_main.getString("errordesc"));
		}
		Log.v("PROTO:(GetProvince) OK");
	}
}
