/*
 * Sends the login key and phone, and with "sn" also that device's details, then reads back the
 * user's devices. Each "devinfo" entry becomes a DsProtocol.UserDevice in the "DeviceInfoList"
 * bundle entry. The key comes from the DsProtocol singleton, so UserLogin has to succeed first.
 */
package com.pridero.ehome.net.http;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报主控信息 (带 sn 时), 并取回用户各主控的信息
 */
public class PostDeviceInfo extends HttpPacket {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		params.add("key", proto.get_login_key());
		params.add("phone", bundle.getString("phone"));
		// Without "sn", only key and phone are sent.
		if (bundle.getString("sn") != null) {
			params.add("sn", bundle.getString("sn"));
			params.add("vendorid", bundle.getString("vendorid"));
			params.add("master_name", bundle.getString("master_name"));
			// Missing integer fields are sent as "0".
			params.add("master_type", bundle.getInt("master_type") + "");
			params.add("master_moduleid", bundle.getInt("master_moduleid") + "");
			params.add("master_flag", bundle.getInt("master_flag") + "");
		}
		url = "http://www.service-host.example/cgi-bin/devinfo";
		return 0;
	}

	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		JSONObject json_main = new JSONObject(json);
		errNo = json_main.getInt("result");
		if (errNo != 0)
			throw new DsProtocolException(json_main.optString("errordesc"));
		// A success reply without "devinfo" adds no "DeviceInfoList", so readers must allow for
		// its absence.
		if (json_main.has("devinfo")) {
			JSONArray jsonArray = new JSONArray(json_main.getString("devinfo"));
			ArrayList<DsProtocol.UserDevice> DeviceInfoList = new ArrayList<DsProtocol.UserDevice>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj_dev = jsonArray.getJSONObject(i);
				DsProtocol.UserDevice dev = new DsProtocol.UserDevice();
				// Every field is read with getString, so a missing one throws JSONException, which
				// HttpPacket reports as errno 100.
				dev.deviceInfo_sn = jsonObj_dev.getString("sn");
				dev.deviceInfo_master_name = jsonObj_dev.getString("master_name");
				dev.deviceInfo_moduleid = jsonObj_dev.getString("moduleid");
				dev.deviceInfo_flag = jsonObj_dev.getString("flag");
				dev.deviceInfo_vendorid = jsonObj_dev.getString("vendorid");
				DeviceInfoList.add(dev);
			}
			data.putSerializable("DeviceInfoList", DeviceInfoList);
		}
		Log.v("PROTO:(PostDeviceInfo) OK");
	}
}
