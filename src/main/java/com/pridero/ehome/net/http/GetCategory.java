/*
 * Asks the cloud for the share categories of a scid and turns each entry of the reply's "catlist"
 * into a map, stored as "CategoryList" in the result bundle. makeSendBuffer only fills params and
 * url; HttpPacket then runs the request on its own thread and calls processResult with the body.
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
 * 获取分享设备的分类列表
 */
public class GetCategory extends HttpPacket {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		// A bundle without "scid" sends "0".
		params.add("scid", bundle.getInt("scid", 0) + "");
		url = "http://www.service-host.example/cgi-bin/category";
		return 0;
	}

	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		JSONObject json_main = new JSONObject(json);
		int result = json_main.getInt("result");
		// The result code is not copied into errNo, so on failure the server's code does not reach
		// the handler as errno.
		if (result == 0) {
			String CategoryList = json_main.getString("catlist");
			ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			JSONArray jsonArray = new JSONArray(CategoryList);
			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject jsonObj_category = jsonArray.getJSONObject(i);
				map.put("id", jsonObj_category.getInt("id"));
				// The maps rename the reply's "category" to "name" and "onlines" to "number".
				map.put("name", jsonObj_category.getString("category"));
				map.put("number", jsonObj_category.getInt("onlines"));
				list.add(map);
			}
			data.putSerializable("CategoryList", list);
		} else {
			throw new DsProtocolException(json_main.getString("errordesc"));
		}
		Log.v("PROTO:(GetCategory) OK");
	}
}
