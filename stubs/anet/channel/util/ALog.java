// Stand-in for the push channel's logger: writes to android.util.Log above a level.
package anet.channel.util;

import android.util.Log;

public class ALog {
	private static final String TAG = "anet.channel";

	public enum Level {
		D, W, E
	}

	private static Level level = Level.D;

	public static boolean isPrintLog(Level l) {
		return l.ordinal() >= level.ordinal();
	}

	public static void d(String msg, String seq, Object... kvs) {
		if (isPrintLog(Level.D))
			Log.d(TAG, format(msg, seq));
	}

	public static void w(String msg, String seq) {
		if (isPrintLog(Level.W))
			Log.w(TAG, format(msg, seq));
	}

	public static void e(String msg, String seq, Throwable t) {
		if (isPrintLog(Level.E))
			Log.e(TAG, format(msg, seq), t);
	}

	private static String format(String msg, String seq) {
		return seq == null ? msg : "[" + seq + "] " + msg;
	}
}
