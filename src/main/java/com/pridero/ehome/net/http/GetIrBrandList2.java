/*
 * Requests the infrared device classes with each class's brands, and turns the JSON array reply
 * into a list of class maps whose brands are sorted by initial letter. makeSendBuffer fills the
 * shared PinYinMap and sets up the request. processResult later reads that map to find the letter
 * for each Chinese brand name, so the request method must run first on the same instance. The
 * class list and the raw reply both end up in data.
 */
package com.pridero.ehome.net.http;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取红外设备品牌信息
 */
public class GetIrBrandList2 extends HttpPacket {

	/**
	 * Maps a Chinese name to its initials, and only the first letter is read as the sort key.
	 * iniPinYinMap fills it on every makeSendBuffer call; repeated puts just overwrite the same
	 * values.
	 */
	Map<String, String> PinYinMap = new HashMap<String, String>();

	@Override
	public int makeSendBuffer(Bundle bundle) {
		// The map is filled here so that processResult, which runs once the reply arrives, can
		// find the initials. Without this call every lookup misses, and Chinese sorting falls back
		// to English initials.
		iniPinYinMap();
		params.add("version", "0");
		url = "http://www.service-host.example/cgi-bin/ircode";
		return 0;
	}

	/**
	 * 解析设备分类及其品牌列表，品牌按首字母排序
	 * */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void processResult(String json) throws IOException,
			DsProtocolException, JSONException {
		ArrayList<Map<String, Object>> ClassList = new ArrayList<Map<String, Object>>();
		JSONArray jsonArray = new JSONArray(json);
		// The locale language code is read once per reply. It decides whether brands are keyed by
		// Chinese initials or English initials, or are left out.
		String language = Locale.getDefault().getLanguage();
		for (int i = 0; i < jsonArray.length(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			// The brand list is read as a string and then parsed again as its own JSON array
			// below.
			String brand_list = jsonObj.getString("brand_list");
			map.put("class_id", jsonObj.getInt("class_id"));
			map.put("name_cn", jsonObj.getString("cn"));
			map.put("name_en", jsonObj.getString("en"));
			ArrayList<Map<String, Object>> BrandList = new ArrayList<Map<String, Object>>();
			JSONArray jsonArray_brand = new JSONArray(brand_list);
			int j;
			for (int m = 0; m < jsonArray_brand.length(); m++) {
				Map<String, Object> BrandMap = new HashMap<String, Object>();
				JSONObject jsonObj_brand = jsonArray_brand.getJSONObject(m);
				BrandMap.put("id", jsonObj_brand.getInt("id"));

				String name_cn = jsonObj_brand.getString("cn");
				BrandMap.put("name_cn", name_cn);

				String name_en = jsonObj_brand.getString("en");
				BrandMap.put("name_en", name_en);

				// 按首字母插入到已排序的列表中；其他语言不加入列表
				if (language.equals("zh")) {
					char name_c;
					// A name that is not in the map uses the upper-cased first character of its
					// English name. An empty English name then makes charAt(0) throw.
					if (PinYinMap.get(name_cn) != null) {
						name_c = PinYinMap.get(name_cn).charAt(0);
					} else {
						name_c = name_en.toUpperCase().charAt(0);
					}
					// The loop finds the first placed brand whose letter is strictly greater and
					// inserts the new brand before it, so brands with equal letters keep their
					// reply order. Example: with letters C, H, S already placed, a new H stops at
					// index 2 and the list becomes C, H, H, S. A letter past all the others is
					// appended at the end.
					for (j = 0; j < BrandList.size(); j++) {
						String name_compared = (String) BrandList.get(j).get(
								"name_cn");
						char name_compared_c;
						if (PinYinMap.get(name_compared) != null) {
							name_compared_c = PinYinMap.get(name_compared)
									.charAt(0);
						} else {
							name_compared_c = ((String) BrandList.get(j).get(
									"name_en")).toUpperCase().charAt(0);
						}
						if (name_compared_c > name_c) {
							break;
						}
					}
					// The one-letter key that decided the placement is stored as a string in the
					// brand map.
					BrandMap.put("name_py",name_c + "");
					BrandList.add(j, BrandMap);
				} else if (language.equals("en")) {
					char name_c = (name_en.toUpperCase()).charAt(0);
					for (j = 0; j < BrandList.size(); j++) {
						String name_compared = (String) BrandList.get(j).get(
								"name_en");
						char name_compared_c = (name_compared.toUpperCase())
								.charAt(0);
						if (name_compared_c > name_c) {
							break;
						}
					}
					BrandMap.put("name_py",name_c + "");
					BrandList.add(j, BrandMap);
				}
			}
			map.put("brand_list", BrandList);
			ClassList.add(map);
		}

		// Each class map carries class_id, both names and its sorted brand_list. The raw reply
		// text is kept alongside under json.
		data.putSerializable("BrandList", ClassList);
		data.putString("json", json);
		Log.v("PROTO:(Get_Ir_Brand_List2) OK");
	}

	private void iniPinYinMap () {
		PinYinMap.put("长虹","CH");
		PinYinMap.put("创维","CW");
		PinYinMap.put("东芝","DZ");
		PinYinMap.put("飞利浦","FLP");
		PinYinMap.put("海信","HX");
		PinYinMap.put("海尔","HE");
		PinYinMap.put("金星","JX");
		PinYinMap.put("康佳","KJ");
		PinYinMap.put("LG","LG");
		PinYinMap.put("清华同方","QHTF");
		PinYinMap.put("日立","RL");
		PinYinMap.put("三星","SX");
		PinYinMap.put("索尼","SN");
		PinYinMap.put("松下","SX");
		PinYinMap.put("三菱","SL");
		PinYinMap.put("TCL","TCL");
		PinYinMap.put("厦华","XH");
		PinYinMap.put("熊猫","XM");
		PinYinMap.put("夏普","XP");
		PinYinMap.put("澳柯玛","AKM");
		PinYinMap.put("春兰","CL");
		PinYinMap.put("格力","GL");

		PinYinMap.put("奥克斯","AKS");

		PinYinMap.put("北京","BJ");
		PinYinMap.put("天津","TJ");
		PinYinMap.put("上海","SH");
		PinYinMap.put("重庆","CQ");
		PinYinMap.put("河北","HB");
		PinYinMap.put("河南","HN");
		PinYinMap.put("云南","YN");
		PinYinMap.put("辽宁","LN");
		PinYinMap.put("黑龙江","HLJ");
		PinYinMap.put("湖南","HN");
		PinYinMap.put("安徽","AH");
		PinYinMap.put("新疆","XJ");
		PinYinMap.put("江苏","JS");
		PinYinMap.put("浙江","ZJ");
		PinYinMap.put("江西","JX");
		PinYinMap.put("湖北","HB");
		PinYinMap.put("山东","SD");
		PinYinMap.put("广西","GX");
		PinYinMap.put("甘肃","GS");
		PinYinMap.put("山西","SX");
		PinYinMap.put("内蒙古","NMG");
		PinYinMap.put("陕西","SX");
		PinYinMap.put("吉林","JL");
		PinYinMap.put("福建","FJ");
		PinYinMap.put("贵州","GZ");
		PinYinMap.put("广东","GD");
		PinYinMap.put("青海","QH");
		PinYinMap.put("西藏","XZ");
		PinYinMap.put("四川","SC");
		PinYinMap.put("宁夏","NX");
		PinYinMap.put("海南","HN");
		PinYinMap.put("香港","XG");
		PinYinMap.put("澳门","AM");
		PinYinMap.put("台湾","TW");
		PinYinMap.put("钓鱼岛","DYD");
		PinYinMap.put("其他","QT");
	}
}
