/*
 * Hides and restores a six-hex-digit number using a key-derived bit mask. encode and decode run
 * sixteen rounds, each pairing a character permutation from swapBox6 with an XOR of each half
 * against bits of the mask string, then rotate the mask one place. decode replays the rounds in
 * reverse order with inverse operations. decodeAppId splits an id string into key, check value and
 * encoded digits, decodes them, and returns the id only if it passes a modular check.
 */
package cn.ixvivex.util;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.util.Random;

public class FixLengthCrypter {
	static final int SHIFT_RIGHT = 1;
	static final int SHIFT_LEFT = -1;
	public static final int ENCODE_TIMES = 16;
	static Random random = new Random();

	/**
	 * 六位置换表
	 */
	static int[][] swapBox6 = { { 2, 3, 5, 4, 1, 0 }, { 3, 4, 5, 1, 0, 2 },
			{ 0, 5, 2, 1, 3, 4 }, { 5, 4, 3, 2, 0, 1 }, { 5, 3, 1, 4, 0, 2 },
			{ 2, 4, 0, 3, 5, 1 }, { 4, 2, 0, 3, 1, 5 }, { 4, 0, 2, 5, 1, 3 } };

	/**
	 * 根据置换表对数字串作字符置换<br>
	 * 
	 * @param origStr
	 *            待替换的字符串
	 * @return String 替换后的字符串
	 */
	private static String swapChar(String origStr, int boxID) {
		String result = new String();
		// Box ids wrap around the table length, so encode's rounds 1 to 16 reuse the rows twice.
		int i = boxID % swapBox6.length;
		// Only indices 0 to 5 are read, so the input needs at least six characters and the output
		// always has exactly six.
		for (int j = 0; j < swapBox6[i].length; j++) {
			result += origStr.charAt(swapBox6[i][j]);
		}
		return result;
	}

	/**
	 * 置换逆运算<br>
	 * 根据置换表对数字串做逆置换<br>
	 * 
	 * @param origStr
	 *            置换后的字符串
	 * @return String 返回置换前得字符串
	 */
	private static String unSwapChar(String origStr, int boxID) {
		String result = new String();
		int i = boxID % swapBox6.length;
		char[] temp = origStr.toCharArray();
		for (int j = 0; j < swapBox6[i].length; j++) {
			// Inverts swapChar: swapChar placed input[box[j]] at position j, so this puts input[j]
			// back at box[j].
			temp[swapBox6[i][j]] = origStr.charAt(j);
		}
		for (int j = 0; j < swapBox6[i].length; j++) {
			result += temp[j];
		}
		return result;
	}

	/**
	 * 根据key和keyMask生成二进制掩码串
	 * 
	 * @return String 返回二进制掩码串
	 * @throws IOException
	 */
	private static String getKeyBinString(String key, String keyMask)
			throws IOException {
		// Eight hex digits give at most 0xFFFFFFFF, which fits in a long, so the abs call never
		// changes the value.
		long k = Math
				.abs(Long.parseLong(DigestUtils.md5Hex(key).substring(0, 8), 16));
		long km = Math.abs(Long.parseLong(DigestUtils.md5Hex(keyMask)
				.substring(0, 8), 16));
		long x = (k ^ km);
		String r;
		// Zero-pads both values to ten digits, enough for 4294967295, so the hashed text has a
		// fixed length.
		String k1 = String.format("%010d", k);
		String k2 = String.format("%010d", km);
		String tempkey = DigestUtils.md5Hex(k1 + k2);
		for (int j = 0; j < ENCODE_TIMES; j++) {

			// Even rounds mix a hash character with shifting, km and a modulo below 10^9; odd
			// rounds XOR only the character code.
			if ((j % 2) == 0) {
				x = Math.abs(((((int) tempkey.charAt(j) ^ x) << 2) ^ km)
						% (1000000000));
			} else {
				x = (tempkey.charAt(j)) ^ x;
			}
		}
		// toBinaryString drops leading zeros, so the mask length depends on the final value of x.
		r = Long.toBinaryString(x);
		if (r.length() > 56) {
			r.substring(0, 55);
		}
		return r;
	}

	/**
	 * 循环移位运算,left << right >>
	 */
	private static String strCycleShift(String s, int mode, int step) {
		String result = s;
		// The step wraps around the string length, so a rotation by the full length leaves the
		// string unchanged.
		step = step % s.length();
		if (step > 0) {
			switch (mode) {
			case SHIFT_RIGHT:
				result = result.substring(
						result.length() - step > 0 ? result.length() - step
								: 0, result.length())
						+ result.substring(
								0,
								result.length() - step > 0 ? result.length()
										- step : 0);
				break;
			case SHIFT_LEFT:
				// Left rotation by step: "abcd" rotated left by 1 becomes "bcda", while right by 1
				// gives "dabc".
				step += 1;
				result = result.substring(step - 1, result.length())
						+ result.substring(0, step - 1);
				break;
			}
			s = result;
		}
		return s;
	}

	/**
	 * 对数字进行变换
	 * 
	 * @param origNumber
	 *            String 原始数字，长度为奇数时前补0
	 * @param key
	 *            String 密钥，用于产生掩码
	 * @param keyMask
	 *            String 密钥掩码，用于产生掩码
	 * @return String 返回扰得码
	 */
	private static String encode(String origNumber, String key, String keyMask) {
		String result = origNumber;
		int splitPos = origNumber.length() / 2;
		int origLen = origNumber.length();
		// An odd-length input gets a leading zero, so "12345" becomes "012345" with splitPos 3.
		if (origLen % 2 == 1) {
			origLen += 1;
			splitPos = origLen / 2;
			result = "0" + origNumber;
		}

		try {
			String k = getKeyBinString(key, keyMask);
			for (int i = 1; i <= ENCODE_TIMES; i++) {
				result = swapChar(result, i);
				int r1 = Integer.parseInt(result.substring(0, splitPos), 16);
				int r2 = Integer.parseInt(
						result.substring(splitPos, origLen), 16);

				// The first and last splitPos bits of the mask are read as small integers, below 8
				// when splitPos is 3.
				int k1 = Integer.valueOf(k.substring(0, splitPos), 2);
				int k2 = Integer.valueOf(k.substring(k.length() - splitPos,
						k.length()), 2);

				// Each half is below 0x1000 and the mask part below 8, so the XOR still fits in
				// three hex digits and the result keeps six.
				String m1 = String.format("%03x", r1 ^ k1);
				String m2 = String.format("%03x", r2 ^ k2);
				result = m1 + m2;
				// Rotating the mask right once per round means round i uses the mask rotated i - 1
				// places.
				k = strCycleShift(k, SHIFT_RIGHT, 1);
			}

		} catch (IOException e) {
			e.printStackTrace();
			result = "";
		}

		return result;
	}

	/**
	 * 对数字进行逆变换
	 * 
	 * @param codeNumber
	 *            String 扰得码
	 * @param key
	 *            String 密钥，用于产生掩码
	 * @param keyMask
	 *            String 密钥掩码，用于产生掩码
	 * @return String 返回原始值
	 * @throws IOException
	 */
	private static String decode(String codeNumber, String key, String keyMask)
			throws IOException {
		String code = codeNumber;
		int splitPos = codeNumber.length() / 2;
		int origLen = codeNumber.length();

		String k = getKeyBinString(key, keyMask);
		// Starting fifteen places to the right reproduces the mask used in encode's last round,
		// and each left rotation steps back one round.
		k = strCycleShift(k, SHIFT_RIGHT, ENCODE_TIMES - 1);

		for (int i = ENCODE_TIMES - 1; i >= 0; i--) {
			int m1 = (int) Long.parseLong(code.substring(0, splitPos), 16);
			int m2 = (int) Long.parseLong(code.substring(splitPos, origLen), 16);

			int k1 = Integer.valueOf(k.substring(0, splitPos), 2);
			int k2 = Integer.valueOf(k.substring(k.length() - splitPos,
					k.length()), 2);

			String r1 = String.format("%03x", m1 ^ k1);
			String r2 = String.format("%03x", m2 ^ k2);

			code = r1 + r2;
			k = strCycleShift(k, SHIFT_LEFT, 1);
			// The XOR is undone before the permutation, reversing encode's order, with box ids i +
			// 1 running from 16 down to 1.
			code = unSwapChar(code, i + 1);
		}

		return code;
	}

	public static String decodeAppId(String resId) {
		String ret = null;
		if (resId != null && resId.length() >= 10) {
			try {
				// The first two hex digits are the modulus of the check, and the first eight
				// characters are the decoding key.
				int vNum = Integer.parseInt(resId.substring(0, 2), 16);
				String key = resId.substring(0, 8);
				int remainder = Integer.parseInt(resId
						.substring(resId.length() - 2), 16);
				// Characters length-8 to length-2 hold the encoded id, XORed with the last two hex
				// digits before decoding.
				int appId = Integer.parseInt(resId.substring(
						resId.length() - 8, resId.length() - 2), 16)
						^ remainder;
				String encoded = String.format("%06x", appId);
				String mask = DigestUtils.md5Hex(key);
				appId = Integer.parseInt(decode(encoded, key, mask), 16);
				// The decoded id is accepted only if id * 997 mod vNum equals the last two hex
				// digits; a vNum of 0 throws and ends in null.
				if ((appId * 997) % vNum == remainder) {
					ret = String.valueOf(appId);
				}
			} catch (Exception ex) {

			}
		}
		// Null when the input is null, shorter than ten characters, fails to parse or decode, or
		// fails the check.
		return ret;
	}
}
