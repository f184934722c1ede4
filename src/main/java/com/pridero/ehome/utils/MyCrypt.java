package com.pridero.ehome.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5, hex and AES-128-ECB helpers. The AES calls use no padding: callers pad to 16 bytes and
 * strip the pad themselves.
 */
public class MyCrypt {
	private static byte[] sessionKey;

	public static byte[] encodeByMd5(byte[] data, int len) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(data, 0, Math.min(len, data.length));
		return md.digest();
	}

	/**
	 * Upper-case hex.
	 */
	public static String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	/**
	 * Accepts either case; an odd last digit is ignored.
	 */
	public static byte[] hex2byte(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static byte[] aes_ecb_encrypt(byte[] key, byte[] data) throws IOException {
		return aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, data);
	}

	public static byte[] aes_ecb_decrypt(byte[] key, byte[] data) throws IOException {
		return aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", key, data);
	}

	/**
	 * Sets the session key used by aes_ecb_decrypt(byte[]).
	 */
	public static void aes_ecb_init(byte[] key) {
		sessionKey = key;
	}

	public static byte[] aes_ecb_decrypt(byte[] data) throws IOException {
		return aes_ecb_decrypt(sessionKey, data);
	}

	/**
	 * A remembered password is stored as hex of AES(key = MD5 of the 8-byte serial, UTF-8 text).
	 */
	public static String encrypt_passwd(long sn, String passwd) {
		try {
			return byte2hex(aes(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", snKey(sn), passwd.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reverses encrypt_passwd; anything that does not decrypt gives "".
	 */
	public static String decrypt_passwd(long sn, String passwd) {
		try {
			return new String(aes(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", snKey(sn), hex2byte(passwd)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	private static byte[] snKey(long sn) throws NoSuchAlgorithmException {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (sn >>> (56 - 8 * i));
		return encodeByMd5(b, b.length);
	}

	private static byte[] aes(int mode, String transformation, byte[] key, byte[] data) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
