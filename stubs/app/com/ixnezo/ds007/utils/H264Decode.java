// Stand-in for the maker's native library, which is not available.
package com.ixnezo.ds007.utils;

import java.security.MessageDigest;
import java.util.Arrays;

public class H264Decode {
	private static boolean ready;

	public static void Init() {
		ready = true;
	}

	/**
	 * No H264 decoder here: a frame is returned as it came, so a stand-in camera sends still images
	 * (JPEG) in the H264 modes too. Null before Init or after Destory.
	 */
	public static byte[] Decode(byte[] frame) {
		return ready ? frame : null;
	}

	public static void Destory() {
		ready = false;
	}

	/**
	 * Fills key[] with MD5 of the first len seed bytes, the 16 digest bytes repeated to key.length.
	 */
	public static void GetKey(byte[] seed, int len, byte[] key) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(Arrays.copyOf(seed, len));
			for (int i = 0; i < key.length; i++)
				key[i] = md5[i % md5.length];
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
