package com.velsalio.ecardkeyb.libs;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ComUtils {
	/**
	 * 把\\uXXXX转义的文字还原成字符，其他文字原样保留
	 */
	public static String unicodeToString(String str) {
		StringBuilder sb = new StringBuilder();
		int ii = 0;
		while (ii < str.length()) {
			if (str.startsWith("\\u", ii) && ii + 6 <= str.length()) {
				try {
					sb.append((char) Integer.parseInt(str.substring(ii + 2, ii + 6), 16));
					ii += 6;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			sb.append(str.charAt(ii));
			ii++;
		}
		return sb.toString();
	}

	public static boolean StrIsEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 秒数转为日期 */
	public static Date intToDate(int second) {
		// Multiplying by 1000L keeps the product a long, so 3,000,000 seconds gives 3,000,000,000
		// ms without int overflow.
		return new Date(second * 1000L);
	}

	public static String dateToStr(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return formatter.format(date);
	}
}
