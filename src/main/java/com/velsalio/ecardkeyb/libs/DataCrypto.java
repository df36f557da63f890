/*
 * Hashes bytes, or a string as UTF-8, with MD5 and returns the digest as lower-case hex text. If
 * hashing or encoding fails, it returns an empty string.
 */
package com.velsalio.ecardkeyb.libs;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataCrypto {
	/** 32位小写的MD5值 */
	public static String getMD5(byte[] data) {
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (int ii = 0; ii < md.length; ii++) {
				// The & 0x0f undoes sign extension: byte 0xA5 (-91) >> 4 is -6, which masks to 10,
				// and its low half is 5, so the table entries used are 10 and then 5.
				sb.append(NetInterface.HexEnum[(md[ii] >> 4) & 0x0f]).append(NetInterface.HexEnum[md[ii] & 0x0f]);
			}
			return sb.toString().toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getMD5(String str) {
		try {
			return getMD5(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String MD5Encrypts(String str) {
		return getMD5(str);
	}
}
