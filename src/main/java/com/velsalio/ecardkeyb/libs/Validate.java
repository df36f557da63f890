/*
 * Tests one string against an eleven-digit mobile number pattern.
 */
package com.velsalio.ecardkeyb.libs;

public class Validate {
	/** 11位，以1开头的手机号码 */
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
	}
}
