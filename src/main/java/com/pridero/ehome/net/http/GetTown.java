/*
 * Requests the towns of one province and turns a successful reply into maps of id, name and online
 * count, stored as TownList. The province id and name echoed by the server are stored too. A
 * nonzero result becomes a DsProtocolException with the server's error text.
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
 * 获取省份下的城市列表
 */
public class GetTown extends HttpPacket {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		// Both ids default to 0 when absent and are sent regardless.
		int province_id = bundle.getInt("pid", 0);
		int town_id = bundle.getInt("tid", 0);
		params.add("pid", province_id + "");
		params.add("tid", town_id + "");
		url = "http://www.service-host.example/cgi-bin/town";
		return 0;
	}

	/**
	 * 城市列表结果解析
	 * */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		JSONObject json_main = new JSONObject(json);
		int result = json_main.getInt("result");
		if (result == 0) {
			// pid and province are read only on success. If either is missing, the whole parse
			// fails with a JSONException before anything is put into data.
			int pid = json_main.getInt("pid");
			String province = json_main.getString("province");
			String TownList = json_main.getString("townlist");
			ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			JSONArray jsonArray = new JSONArray(TownList);
			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject jsonObj_Town = jsonArray.getJSONObject(i);
				map.put("id", jsonObj_Town.getInt("id"));
				map.put("name", jsonObj_Town.getString("town"));
				map.put("number", jsonObj_Town.getInt("onlines"));
				list.add(map);

			}
			data.putInt("pid", pid);
			data.putString("province", province);
			data.putSerializable("TownList", list);
		} else {
			throw new DsProtocolException(json_main.getString("errordesc"));
		}
		Log.v("PROTO:(GetTown) OK");
	}
}
