package com.velsalio.ecardkeyb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;

import com.velsalio.ecardkeyb.data.UserInfo;
import com.velsalio.ecardkeyb.libs.HttpClient;
import com.velsalio.ecardkeyb.libs.NetInterface;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import server.CardServer;

/**
 * Shared test support: the card server stand-in on the port that the build's ecardkeyb.server
 * setting names, launching through the manifest, and waiting for replies that NetInterface's
 * threads post to the paused main looper.
 */
public final class AppTest {
	private static CardServer server;

	public static synchronized CardServer server() throws Exception {
		if (server == null)
			server = CardServer.start(new URL(System.getProperty("ecardkeyb.server")).getPort());
		return server;
	}

	private static int sPhone = 0;

	/**
	 * Registers a new estate on the server (185, then 186 with the logged SMS code) and holds it
	 * in SysApp and the config as RegisterActivity does. Returns the phone number.
	 */
	public static String newAccount() throws Exception {
		String phone = String.format("139%08d", (System.nanoTime() / 1000 + sPhone++) % 100000000);
		post("code", "185", "phone", phone);
		String sms = server().smsCode(phone);
		JSONObject reply = post("code", "186", "estate_name", "阳光小区", "address", "幸福路1号", "phone", phone, "captcha", sms);
		UserInfo user = SysApp.getMe().getUserInfo();
		user.UID = Integer.parseInt(reply.getString("bid"));
		user.BKey = reply.getString("bkey");
		user.Account = phone;
		user.PassWord = sms;
		user.SSIDTag = reply.getJSONObject("info").getString("ssid_pre");
		user.setInfo(reply.getJSONObject("info"));
		AppConfig config = SysApp.getMe().getConfig();
		config.saveData("UID", user.UID);
		config.saveData("Account", phone);
		config.saveData("PassWord", sms);
		config.saveData("Info", user.getInfoStr());
		return phone;
	}

	/** Posts a form to the server as NetInterface does (with the user's bkey and bid once known). */
	public static JSONObject post(String... keyValues) throws Exception {
		server();
		Map<String, String> para = new HashMap<String, String>();
		para.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		UserInfo user = SysApp.getMe().getUserInfo();
		if (!user.BKey.equals("")) {
			para.put("bkey", user.BKey);
			para.put("bid", String.valueOf(user.UID));
		}
		for (int ii = 0; ii < keyValues.length; ii += 2)
			para.put(keyValues[ii], keyValues[ii + 1]);
		return new JSONObject(HttpClient.postFromHttpClient(NetInterface.ServerUrl, para));
	}

	/** Resolves the manifest's launcher activity and starts it, as the host does. */
	public static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(SysApp.getMe().getPackageName());
		ResolveInfo info = SysApp.getMe().getPackageManager().resolveActivity(main, 0);
		assertNotNull("no launcher in the manifest", info);
		return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main);
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that `from` asked for last, with its intent. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Idles the main looper until the condition holds, for at most 15 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}
}
