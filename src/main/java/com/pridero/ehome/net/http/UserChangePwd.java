/*
 * Changes the account password under the logged-in key, sending phone, name and the password bytes
 * as a hex string; the reply holds only a result code.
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
 * 修改手机用户密码
 */
public class UserChangePwd extends HttpPacket {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		params.add("key", proto.get_login_key());
		params.add("phone", bundle.getString("phone"));
		params.add("name", bundle.getString("name"));
		// The bundle supplies raw bytes under "password"; any hashing is done by the caller, and
		// this step only hex-encodes them.
		params.add("password", MyCrypt.byte2hex(bundle.getByteArray("password")));
		url = "http://www.service-host.example/cgi-bin/chgpwd";
		return 0;
	}

	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		JSONObject json_main = new JSONObject(json);
		errNo = json_main.getInt("result");
		if (errNo != 0)
			throw new DsProtocolException(json_main.optString("errordesc"));
		Log.v("PROTO:(UserChangePwd) OK");
	}
}
