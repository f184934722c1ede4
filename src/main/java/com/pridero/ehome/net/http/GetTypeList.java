/*
 * Fetches a list from a URL supplied by the caller and stores the JSON array found under a
 * caller-named key, as text, in resulteList.
 */
package com.pridero.ehome.net.http;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTypeList extends HttpPacket {
	String TYPE = "";

	@Override
	public int makeSendBuffer(Bundle bundle) {

		url = bundle.getString("url");
		TYPE = bundle.getString("type");
		return 0;
	}

	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		JSONObject json_main = new JSONObject(json);
		String result = "";
		// A missing result, or any value other than 0, leaves data empty without raising an error.
		// A missing array key throws JSONException.
		if (json_main.has("result")) {
			result = json_main.getString("result");
		}
		System.out.println(result);
		if (result.equals("0")) {
			JSONArray categoryArray = json_main.getJSONArray(TYPE);
			data.putString("resulteList", categoryArray.toString());
			Log.v("PROTO:(Get_List) OK");
		}
	}
}
