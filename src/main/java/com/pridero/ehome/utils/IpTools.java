package com.pridero.ehome.utils;

/**
 * IPv4 text and the 32-bit int carried in packets, first octet in the high byte.
 */
public class IpTools {
	private static final IpTools instance = new IpTools();
	private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

	public static IpTools getInstance() {
		return instance;
	}

	public boolean isIp(String ip) {
		return ip != null && ip.matches("(" + OCTET + "\\.){3}" + OCTET);
	}

	/**
	 * Text that is not a dotted IPv4 address gives 0.
	 */
	public int ipToInt(String ip) {
		if (!isIp(ip))
			return 0;
		int v = 0;
		for (String part : ip.split("\\."))
			v = (v << 8) | Integer.parseInt(part);
		return v;
	}

	public String intToIp(int ip) {
		return (ip >>> 24) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
	}

	public String byteToMac(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (byte b : mac)
			sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xff));
		return sb.toString();
	}
}
