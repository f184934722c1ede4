/*
 * Requests publicly shared devices, optionally filtered by province, town, category and serial
 * numbers, and decodes an encrypted reply into PublicDevice objects. makeSendBuffer keeps the
 * caller's seed in a field, and processResult derives the AES key from that same seed, so both
 * must run on one instance in that order. Server errors keep their message; every other failure
 * inside the parse becomes a generic internal error.
 */
package com.pridero.ehome.net.http;

import android.os.Bundle;

import com.ixnezo.ds007.utils.H264Decode;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.MyCrypt;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取公开分享的设备列表
 */
public class GetPublicDevice extends HttpPacket {

	/**
	 * Set by makeSendBuffer and read by processResult. A null seed fails at seed.length and
	 * surfaces as Internal error.
	 */
	private byte[] seed;

	@Override
	public int makeSendBuffer(Bundle bundle) {
		seed = bundle.getByteArray("id");
		int province_id = bundle.getInt("pid");
		int town_id = bundle.getInt("tid");
		int type = bundle.getInt("cid");
		long[] sns = bundle.getLongArray("sn");
		params.add("id", MyCrypt.byte2hex(seed));
		if (province_id != 0) {
			params.add("pid", province_id + "");
		}
		if (town_id != 0) {
			params.add("tid", town_id + "");
		}
		if (type != 0) {
			params.add("cid", type + "");
		}
		String devs = "";
		if (sns != null) {
			// Serial numbers are joined with commas and no trailing comma, so three numbers give
			// A,B,C. An empty array sends no sn parameter at all.
			for (int m = 0; m < sns.length; m++) {
				devs += proto.formatSn(sns[m])
						+ (m < sns.length - 1 ? "," : "");
			}
			if (sns.length > 0) {
				params.add("sn", devs);
			}
		}
		url = "http://www.service-host.example/cgi-bin/shardev";
		return 0;
	}

	/**
	 * 解析分享设备列表，响应为十六进制的AES密文，密钥由请求的种子生成
	 * */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		try {
			byte[] key = new byte[16];
			H264Decode.GetKey(seed, seed.length, key);
			String response_decrypt = new String(MyCrypt.aes_ecb_decrypt(key, MyCrypt.hex2byte(json)));
			JSONObject json_main = new JSONObject(response_decrypt);
			// The result code is stored in data before it is checked, so callers see it even when
			// an exception follows.
			errNo = json_main.getInt("result");
			data.putInt("errNo", errNo);
			if (errNo == 0) {
				String DevList = json_main.getString("shardev");
				JSONArray jsonArray = new JSONArray(DevList);
				ArrayList<DsProtocol.PublicDevice> SharedDevice = null;
				SharedDevice = new ArrayList<DsProtocol.PublicDevice>();
				for (int i = 0; i < jsonArray.length(); i++) {
					DsProtocol.PublicDevice dev = proto.newPublicDevice();
					JSONObject jsonObj_dev = jsonArray.getJSONObject(i);
					dev.sn = jsonObj_dev.getLong("sn");
					String dev_type = jsonObj_dev.getString("devtype");
					// An empty device type is treated as 3 before integer parsing. Any other
					// non-numeric text throws and ends as Internal error.
					if (dev_type.equals("")) {
						dev_type = "3";
					}
					dev.master_sn = jsonObj_dev.getLong("mastersn");
					dev.type = Integer.parseInt(dev_type);
					dev.name = jsonObj_dev.getString("name");
					dev.desc = jsonObj_dev.getString("desc");
					dev.master_pwd = jsonObj_dev.getString("password");
					dev.share_count = jsonObj_dev.getInt("sharedcnt");
					dev.category = jsonObj_dev.getString("category");
					dev.province = jsonObj_dev.getString("province");
					dev.town = jsonObj_dev.getString("town");
					SharedDevice.add(dev);
				}
				data.putSerializable("SharedDevice", SharedDevice);
			} else {
				throw new DsProtocolException(json_main.getString("errordesc"));
			}
			Log.v("PROTO:(GetPublicDevice) OK");
		} catch (DsProtocolException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DsProtocolException("Internal error");
		}
	}
}
