package com.pridero.ehome.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins Wi-Fi networks through WifiManager: the home network and the cameras' open hotspots.
 */
public class WifiConnect {
	public enum WifiCipherType {
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
	}

	// camera hotspots carry the maker's name at the start of their SSID
	private static final String CAMERA_SSID_PREFIX = "ixnezo";

	private final WifiManager wifiManager;
	private final ConnectivityManager connManager;
	private String targetSsid;

	public WifiConnect(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void openWifi() {
		if (!wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(true);
	}

	/**
	 * One of WifiManager.WIFI_STATE_*.
	 */
	public int checkState() {
		return wifiManager.getWifiState();
	}

	public void startScan() {
		wifiManager.startScan();
	}

	/**
	 * The SSID of the current connection without quotes, "" when there is none.
	 */
	public String getSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID))
			return "";
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	/**
	 * 0 when Wi-Fi is connected to ssid and ssid is the network last passed to addNetwork (if
	 * any), else -1.
	 */
	public int getStatus(String ssid) {
		NetworkInfo net = connManager.getActiveNetworkInfo();
		boolean connected = net != null && net.isConnected() && net.getType() == ConnectivityManager.TYPE_WIFI;
		if (connected && ssid != null && ssid.equals(getSSID()) && (targetSsid == null || targetSsid.equals(ssid)))
			return 0;
		return -1;
	}

	/**
	 * The security of ssid as seen in the last scan; WPA when it is not in the scan.
	 */
	public WifiCipherType getCapabilities(String ssid) {
		List<ScanResult> results = wifiManager.getScanResults();
		if (results != null) {
			for (ScanResult r : results) {
				if (r.SSID == null || !r.SSID.equals(ssid))
					continue;
				String caps = r.capabilities == null ? "" : r.capabilities;
				if (caps.contains("WPA") || caps.contains("PSK") || caps.contains("SAE"))
					return WifiCipherType.WIFICIPHER_WPA;
				if (caps.contains("WEP"))
					return WifiCipherType.WIFICIPHER_WEP;
				return WifiCipherType.WIFICIPHER_NOPASS;
			}
		}
		return WifiCipherType.WIFICIPHER_WPA;
	}

	/**
	 * Camera hotspots in the last scan.
	 */
	public List<ScanResult> getIxnezoWifiList() {
		List<ScanResult> list = new ArrayList<ScanResult>();
		List<ScanResult> results = wifiManager.getScanResults();
		if (results != null) {
			for (ScanResult r : results) {
				if (r.SSID != null && r.SSID.toLowerCase().startsWith(CAMERA_SSID_PREFIX))
					list.add(r);
			}
		}
		return list;
	}

	public WifiConfiguration CreateWifiInfo(String ssid, String password, WifiCipherType type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		switch (type) {
		case WIFICIPHER_WEP:
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case WIFICIPHER_WPA:
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			break;
		default:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		}
		return config;
	}

	/**
	 * Adds the network and switches to it; returns its network id, -1 when it was refused.
	 */
	public int addNetwork(WifiConfiguration config) {
		int id = wifiManager.addNetwork(config);
		if (id != -1) {
			targetSsid = config.SSID.substring(1, config.SSID.length() - 1);
			wifiManager.enableNetwork(id, true);
			wifiManager.reconnect();
		}
		return id;
	}
}
