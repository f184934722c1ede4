/*
 * Logs in with the phone and the hex-encoded password bytes. On success the returned key is stored
 * in the DsProtocol singleton, where PostDeviceInfo, UserBindDevice and UserChangePwd read it. The
 * key is also put under "key" in the result bundle.
 */
package com.pridero.ehome.net.http;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.MyCrypt;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号登录, 返回后续请求使用的 key
 */
public class UserLogin extends HttpPacket {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		params.add("phone", bundle.getString("phone"));
		params.add("password", MyCrypt.byte2hex(bundle.getByteArray("password")));
		url = "http://www.service-host.example/cgi-bin/login";
		return 0;
	}

	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		JSONObject json_main = new JSONObject(json);
		errNo = json_main.getInt("result");
		if (errNo != 0)
			throw new DsProtocolException(json_main.optString("errordesc"));
		// optString turns a missing key into an empty one instead of failing.
		String key = json_main.optString("key");
		proto.set_login_key(key);
		data.putString("key", key);
		Log.v("PROTO:(UserLogin) OK");
	}
}
