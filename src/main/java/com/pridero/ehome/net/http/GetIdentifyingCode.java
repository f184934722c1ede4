/*
 * Requests an SMS code for a phone number. The reply carries only a result code, which is copied
 * into errNo before the throw so HttpPacket can keep it as the handler's errno.
 */
package com.pridero.ehome.net.http;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求短信验证码, isRegister 为 false 时用于找回密码
 */
public class GetIdentifyingCode extends HttpPacket {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		params.add("phone", bundle.getString("phone"));
		// A missing "isRegister" reads as false and is sent as "0".
		params.add("isRegister", bundle.getBoolean("isRegister") ? "1" : "0");
		url = "http://www.service-host.example/cgi-bin/idcode";
		return 0;
	}

	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		JSONObject json_main = new JSONObject(json);
		errNo = json_main.getInt("result");
		if (errNo != 0)
			throw new DsProtocolException(json_main.optString("errordesc"));
		Log.v("PROTO:(GetIdentifyingCode) OK");
	}
}
