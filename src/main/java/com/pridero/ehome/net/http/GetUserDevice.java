/*
 * Requests the devices owned by the logged-in user, using the protocol's login key, and turns a
 * successful reply into PublicDevice objects stored as DeviceList. A nonzero result raises the
 * server's error text; any other failure is reported as Internal error.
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
 * 获取用户拥有的设备列表
 */
public class GetUserDevice extends HttpPacket {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		params.add("key", proto.get_login_key());
		url = "http://www.service-host.example/cgi-bin/userdev";
		return 0;
	}

	/**
	 * 用户设备列表结果解析
	 * */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		try {
			JSONObject json_main = new JSONObject(json);
			errNo = json_main.getInt("result");
			if (errNo == 0) {
				String DevList = json_main.getString("devlist");
				JSONArray jsonArray = new JSONArray(DevList);
				ArrayList<DsProtocol.PublicDevice> DeviceList = null;
				DeviceList = new ArrayList<DsProtocol.PublicDevice>();
				for (int i = 0; i < jsonArray.length(); i++) {
					DsProtocol.PublicDevice dev = proto.newPublicDevice();
					JSONObject jsonObj_dev = jsonArray.getJSONObject(i);
					dev.sn = jsonObj_dev.getLong("sn");
					String dev_type = jsonObj_dev.getString("devtype");
					// An empty device type is taken as 0 here, unlike 3 in the public device list.
					if (dev_type.equals("")) {
						dev_type = "0";

					}
					dev.master_sn = jsonObj_dev.getLong("mastersn");
					dev.type = Integer.parseInt(dev_type);
					String online = jsonObj_dev.getString("online");
					if (online.equals("")) {
						online = "0";
					}
					// The online field is kept in share_count, with empty text read as 0.
					dev.share_count = Integer.parseInt(online);
					dev.master_pwd = jsonObj_dev.getString("pwd");
					// For type 3 the master serial is replaced by the device's own serial,
					// whatever mastersn held.
					if (dev.type == 3) {
						dev.master_sn = dev.sn;
					}
					DeviceList.add(dev);
				}
				data.putSerializable("DeviceList", DeviceList);
			} else {
				throw new DsProtocolException(json_main.getString("errordesc"));
			}
			Log.v("PROTO:(GetUserDevice) OK");
		} catch (DsProtocolException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DsProtocolException("Internal error");
		}
	}
}
