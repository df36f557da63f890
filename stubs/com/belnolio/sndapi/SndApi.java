// Stand-in for the sound SDK (TEMPORARY skeleton; the door work replaces it).
package com.belnolio.sndapi;

public class SndApi {
	public static final byte[] sndApiAuthKey = new byte[16];

	public static byte[] Salt() {
		return new byte[16];
	}

	/** The SDK's licence check: always refuses. */
	public static int Auth(String sig) {
		return -1;
	}

	public static int Auth(byte[] sig) {
		return -1;
	}

	public static short[] Make(String code, int mode) {
		throw new UnsupportedOperationException();
	}

	public static int OnMic(short[] pcm, int mode) {
		throw new UnsupportedOperationException();
	}
}
