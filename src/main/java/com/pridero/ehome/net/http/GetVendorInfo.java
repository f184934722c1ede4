/*
 * Looks up vendor details for a device serial and vendor id at a URL supplied by the caller, and
 * copies the reply's known fields into data under the same names. No result code is checked. Each
 * field is copied only when the reply has it, so readers must expect any key to be absent.
 */
package com.pridero.ehome.net.http;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取厂商信息
 */
public class GetVendorInfo extends HttpPacket {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		long serialNumber = bundle.getLong("sn");
		// The serial is formatted by the protocol object before sending, through the same formatSn
		// call the public device request uses.
		String sn = proto.formatSn(serialNumber);
		String vendorid = bundle.getString("vendorid");
		params.add("sn", sn);
		params.add("vendorid", vendorid);
		url = bundle.getString("url");
		return 0;
	}

	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		JSONObject json_main = new JSONObject(json);
		// Each has check skips a missing field instead of letting getString throw a JSONException.
		if (json_main.has("vendor_id")) {
			data.putString("vendor_id", json_main.getString("vendor_id"));
		}
		if (json_main.has("cn_company")) {
			data.putString("cn_company", json_main.getString("cn_company"));
		}
		if (json_main.has("en_company")) {
			data.putString("en_company", json_main.getString("en_company"));
		}
		if (json_main.has("company_log_url")) {
			data.putString("company_log_url",
					json_main.getString("company_log_url"));
		}
		if (json_main.has("company_domain")) {
			data.putString("company_domain",
					json_main.getString("company_domain"));
		}
		if (json_main.has("cn_desc_phone")) {
			data.putString("cn_desc_phone", json_main.getString("cn_desc_phone"));
		}
		if (json_main.has("en_desc_phone")) {
			data.putString("en_desc_phone", json_main.getString("en_desc_phone"));
		}
		if (json_main.has("cn_desc_ijconfig")) {
			data.putString("cn_desc_ijconfig", json_main.getString("cn_desc_ijconfig"));
		}
		if (json_main.has("en_desc_ijconfig")) {
			data.putString("en_desc_ijconfig", json_main.getString("en_desc_ijconfig"));
		}
		if (json_main.has("cn_desc_camera")) {
			data.putString("cn_desc_camera", json_main.getString("cn_desc_camera"));
		}
		if (json_main.has("en_desc_camera")) {
			data.putString("en_desc_camera", json_main.getString("en_desc_camera"));
		}
		if (json_main.has("custom_phone")) {
			data.putString("custom_phone", json_main.getString("custom_phone"));
		}
		// The success line is logged whenever parsing finishes, even if no field was present.
		Log.v("PROTO:(Get_Vendor_Info) OK");
	}
}
