// Stands in for the sound SDK (com.belnolio.sndapi.SndApi), which can't be had: its licence check
// and its sound codec. Auth is the licence check: it always refuses, no key is made, nothing passes.
// Make turns a code (up to 18 symbols of 0-9, a-f, A-F) into 44.1 kHz 16-bit mono PCM: a start tone,
// one tone per symbol, an end tone, each 40 ms. OnMic hears PCM across calls (it keeps what it has
// not decoded yet), finds the start tone, reads each symbol by its strongest tone (Goertzel) and,
// at the end tone, returns the value of a whole reply: the symbols read as a hex number (the door
// answers with short frames such as "01", or "ff" = 255 for a wrong passphrase), else 0.
// The mode arguments pick the SDK's channel; this stand-in has one.
package com.belnolio.sndapi;

import java.security.SecureRandom;

public class SndApi {
	/** The licence key is the SDK maker's; none is made here. */
	public static final byte[] sndApiAuthKey = new byte[0];

	private static final String SYMBOLS = "0123456789abcdefABCDEF";
	private static final int START = 22, END = 23, TONES = 24;
	private static final int RATE = 44100, LEN = 1764, WIN = LEN / 2; // 40 ms symbols, 20 ms windows
	private static final int AMP = 12000, MAX_CODE = 18;
	private static final double MIN_ENERGY = WIN * 300.0 * 300.0; // window energy of an RMS of 300

	private static final SecureRandom sRand = new SecureRandom();

	public static byte[] Salt() {
		byte[] salt = new byte[16];
		sRand.nextBytes(salt);
		return salt;
	}

	/** The SDK's licence check: refuses every signature. */
	public static int Auth(String sig) {
		return -1;
	}

	/** The SDK's licence check: refuses every signature. */
	public static int Auth(byte[] sig) {
		return -1;
	}

	// tone i at 1800 + 150 i Hz: a whole number of cycles in every window, so the tones don't leak
	private static double freq(int tone) {
		return 1800 + 150 * tone;
	}

	/** The code as PCM tones, or null when it is empty, too long or has a symbol outside 0-9 a-f A-F. */
	public static short[] Make(String code, int mode) {
		if (code == null || code.isEmpty() || code.length() > MAX_CODE)
			return null;
		short[] pcm = new short[(code.length() + 2) * LEN];
		tone(pcm, 0, START);
		for (int i = 0; i < code.length(); i++) {
			int t = SYMBOLS.indexOf(code.charAt(i));
			if (t < 0)
				return null;
			tone(pcm, i + 1, t);
		}
		tone(pcm, code.length() + 1, END);
		return pcm;
	}

	private static void tone(short[] pcm, int slot, int tone) {
		double w = 2 * Math.PI * freq(tone) / RATE;
		for (int i = 0; i < LEN; i++) {
			double ramp = Math.min(1.0, Math.min(i, LEN - 1 - i) / 64.0); // soft edges, no clicks
			pcm[slot * LEN + i] = (short) Math.round(AMP * ramp * Math.sin(w * i));
		}
	}

	// what has been heard and not yet decoded
	private static short[] sBuf = new short[8 * LEN];
	private static int sCount = 0, sScan = 0, sNext = -1; // sNext: centre of the next symbol, -1 while searching
	private static final StringBuilder sFrame = new StringBuilder();

	/** Hears PCM; returns the value of a reply once its end tone has been heard, else 0. */
	public static synchronized int OnMic(short[] pcm, int mode) {
		if (sCount + pcm.length > sBuf.length) {
			short[] b = new short[Math.max(sBuf.length * 2, sCount + pcm.length)];
			System.arraycopy(sBuf, 0, b, 0, sCount);
			sBuf = b;
		}
		System.arraycopy(pcm, 0, sBuf, sCount, pcm.length);
		sCount += pcm.length;
		int value = 0;
		while (value == 0) {
			if (sNext < 0) {
				if (!findStart())
					break;
			} else if (sNext + WIN / 2 <= sCount) {
				value = readSymbol();
			} else {
				break;
			}
		}
		// drop what is decoded
		int keep = Math.max(0, Math.min(sNext < 0 ? sScan - WIN : sNext - LEN, sCount));
		System.arraycopy(sBuf, keep, sBuf, 0, sCount - keep);
		sCount -= keep;
		sScan -= keep;
		if (sNext >= 0)
			sNext -= keep;
		return value;
	}

	// looks for the start tone; once found, centres on it (middle of the span where it fills the window)
	private static boolean findStart() {
		for (; sScan + WIN <= sCount; sScan += WIN / 4) {
			if (purity(sScan, START) < 0.5)
				continue;
			int from = Math.max(0, sScan - WIN), to = sScan + 2 * WIN;
			if (to + WIN > sCount)
				return false; // wait for the rest of the start tone
			double max = 0;
			double[] mag = new double[(to - from) / (WIN / 8) + 1];
			for (int k = 0; k < mag.length; k++) {
				mag[k] = power(from + k * (WIN / 8), START);
				max = Math.max(max, mag[k]);
			}
			int first = -1, last = -1;
			for (int k = 0; k < mag.length; k++) {
				if (mag[k] >= 0.7 * max) {
					if (first < 0)
						first = k;
					last = k;
				}
			}
			sNext = from + (first + last) * (WIN / 8) / 2 + WIN / 2 + LEN;
			sFrame.setLength(0);
			return true;
		}
		return false;
	}

	private static int readSymbol() {
		int at = sNext - WIN / 2, best = 0;
		double bestPower = -1;
		for (int t = 0; t < TONES; t++) {
			double p = power(at, t);
			if (p > bestPower) {
				bestPower = p;
				best = t;
			}
		}
		double e = energy(at);
		if (e < MIN_ENERGY || bestPower * 2 / (e * WIN) < 0.4 || best == START || sFrame.length() > MAX_CODE) {
			sNext = -1; // not a clean frame: search again from here
			sScan = at;
			return 0;
		}
		sNext += LEN;
		if (best != END) {
			sFrame.append(SYMBOLS.charAt(best));
			return 0;
		}
		sScan = sNext - LEN - WIN / 2;
		sNext = -1;
		// a reply is a short hex number; longer frames (the phone's own commands) are no reply
		if (sFrame.length() == 0 || sFrame.length() > 7)
			return 0;
		return Integer.parseInt(sFrame.toString(), 16);
	}

	private static double energy(int at) {
		double e = 0;
		for (int i = at; i < at + WIN; i++)
			e += (double) sBuf[i] * sBuf[i];
		return e;
	}

	// share of the window's energy in the tone: 1 for a clean tone
	private static double purity(int at, int tone) {
		double e = energy(at);
		return e < MIN_ENERGY ? 0 : power(at, tone) * 2 / (e * WIN);
	}

	// Goertzel: squared magnitude of the tone's DFT bin over one window
	private static double power(int at, int tone) {
		double c = 2 * Math.cos(2 * Math.PI * freq(tone) / RATE), s1 = 0, s2 = 0;
		for (int i = at; i < at + WIN; i++) {
			double s = sBuf[i] + c * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		return s1 * s1 + s2 * s2 - c * s1 * s2;
	}
}
