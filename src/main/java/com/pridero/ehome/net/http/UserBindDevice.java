/*
 * Binds or unbinds device sn under the logged-in key, so UserLogin must have stored the key first.
 * bind goes out as "1" or "0", and password is sent exactly as the caller prepared it.
 */
package com.pridero.ehome.net.http;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定(或更新密码)/解绑用户的主控, password 为设备密码 MD5 的十六进制串
 */
public class UserBindDevice extends HttpPacket {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		params.add("key", proto.get_login_key());
		params.add("sn", bundle.getString("sn"));
		params.add("password", bundle.getString("password"));
		params.add("bind", bundle.getBoolean("bind") ? "1" : "0");
		url = "http://www.service-host.example/cgi-bin/binddev";
		return 0;
	}

	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		JSONObject json_main = new JSONObject(json);
		// A nonzero result stays in errNo and becomes the handler's errno.
		errNo = json_main.getInt("result");
		if (errNo != 0)
			throw new DsProtocolException(json_main.optString("errordesc"));
		Log.v("PROTO:(UserBindDevice) OK");
	}
}
