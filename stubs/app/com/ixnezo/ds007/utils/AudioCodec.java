// Stand-in for the maker's native library, which is not available.
package com.ixnezo.ds007.utils;

/**
 * G.711 mu-law: one coded byte per 16-bit sample. decode gives 16-bit little-endian PCM (what
 * AudioTrack takes), encode is its inverse.
 */
public class AudioCodec {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	/**
	 * mu-law keeps no state; frameMs is accepted for the native signature only.
	 */
	public static void init(int frameMs) {
	}

	public static int decode(byte[] in, int inOff, int len, byte[] out, int outOff) {
		int n = Math.min(len, (out.length - outOff) / 2);
		for (int i = 0; i < n; i++) {
			int u = ~in[inOff + i] & 0xff;
			int t = (((u & 0x0f) << 3) + BIAS) << ((u & 0x70) >> 4);
			int s = (u & 0x80) != 0 ? BIAS - t : t - BIAS;
			out[outOff + 2 * i] = (byte) s;
			out[outOff + 2 * i + 1] = (byte) (s >> 8);
		}
		return n * 2;
	}

	public static int encode(byte[] in, int inOff, int len, byte[] out, int outOff) {
		int n = Math.min(len / 2, out.length - outOff);
		for (int i = 0; i < n; i++) {
			int s = (short) ((in[inOff + 2 * i] & 0xff) | (in[inOff + 2 * i + 1] << 8));
			int sign = s < 0 ? 0x80 : 0;
			s = Math.min(Math.abs(s), CLIP) + BIAS;
			int exp = 7;
			for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1)
				exp--;
			out[outOff + i] = (byte) ~(sign | (exp << 4) | ((s >> (exp + 3)) & 0x0f));
		}
		return n;
	}
}
