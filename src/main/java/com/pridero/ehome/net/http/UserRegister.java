/*
 * Registers the phone account, or resets its password, with the SMS code from GetIdentifyingCode
 * sent as "random" and the password bytes hex-encoded. Only the result code is read; a nonzero one
 * becomes the handler's errno.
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
 * 手机号注册 (或找回密码), random 为短信验证码
 */
public class UserRegister extends HttpPacket {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		params.add("phone", bundle.getString("phone"));
		params.add("password", MyCrypt.byte2hex(bundle.getByteArray("password")));
		params.add("random", bundle.getString("random"));
		url = "http://www.service-host.example/cgi-bin/register";
		return 0;
	}

	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		JSONObject json_main = new JSONObject(json);
		errNo = json_main.getInt("result");
		if (errNo != 0)
			throw new DsProtocolException(json_main.optString("errordesc"));
		Log.v("PROTO:(UserRegister) OK");
	}
}
