/*
 * Drives the app's door screens end to end against a simulated door and the server behind
 * AppTest.post. Every sound the app writes passes through the ear listener into played, and
 * heard() matches a code by building its samples with SndApi.Make and comparing whole writes. A
 * door answer placed in reply is handed once to the next microphone read. The Wi-Fi shadow is
 * driven by scan(), connect() and config() to show the door appearing, being joined and being
 * forgotten. setUp must run before any activity starts so the listener and microphone source are
 * in place, and tearDown stops every helper that started() registered.
 */
package com.velsalio.ecardkeyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import com.belnolio.sndapi.SndApi;
import com.belnolio.sndapi.SndApiHelper;
import com.velsalio.ecardkeyb.dooroperation.ChangedoorActivity;
import com.velsalio.ecardkeyb.dooroperation.DeletedoorActivity;
import com.velsalio.ecardkeyb.dooroperation.SyncActivity;
import com.velsalio.ecardkeyb.libs.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sound and Wi-Fi door jobs. The test plays the door: it hears what the app writes to the
 * AudioTrack, answers through the AudioRecord with frames made by SndApi.Make, shows up in the
 * Wi-Fi scan, is joined (a 192.168.1.x value in the Wi-Fi shadow only) and fetches its cards
 * from the app's HttpServer on 127.0.0.1:8080. Each test starts behind the licence check: the
 * test marks the activity's SndApiHelper authorised.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorSoundTest {
	private static final String HOME = "home";
	/**
	 * Each entry holds the samples of one AudioTrack write, in arrival order. The audio side adds
	 * entries while the test thread reads them, so any iteration must hold the list's own lock, as
	 * heard() does.
	 */
	private final List<short[]> played = Collections.synchronizedList(new ArrayList<short[]>());
	/**
	 * Holds at most one pending door answer. The microphone source takes it with getAndSet(null),
	 * so each answer is read exactly once and later reads fall back to silence.
	 */
	private final AtomicReference<short[]> reply = new AtomicReference<short[]>();
	/**
	 * Every helper that started() marked authorised, kept so tearDown can stop each one.
	 */
	private final List<SndApiHelper> helpers = new ArrayList<SndApiHelper>();
	/**
	 * Turns each written byte buffer back into 16-bit samples in native byte order, the order
	 * PcmAudioTrack packs them in; for example, a 1764-byte write yields 882 samples.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, pcm, format) -> {
		short[] samples = new short[pcm.length / 2];
		ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
		played.add(samples);
	};

	@Before
	public void setUp() throws Exception {
		AppTest.newAccount();
		ShadowAudioTrack.addAudioDataListener(ear);
		// the microphone hears silence, and the door's reply once the test has one
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				short[] pcm = reply.getAndSet(null);
				if (pcm == null) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						// An interrupted sleep ends the read with zero samples instead of
						// throwing.
						return 0;
					}
					// With no answer waiting, the read sleeps 20 ms and then returns 882 zero
					// samples, so the app always reads something while it listens.
					pcm = new short[882];
				}
				// Copies no more than the caller asked for. For example, a size of 512 against 882
				// silent samples copies 512. The rest of an answer is not kept, because reply was
				// already cleared.
				int n = Math.min(size, pcm.length);
				System.arraycopy(pcm, 0, buf, offset, n);
				return n;
			}
		});
	}

	@After
	public void tearDown() {
		for (SndApiHelper helper : helpers)
			helper.stop();
		// The listener and the source are registered statically on the shadows, so they are
		// removed here to keep them out of later tests.
		ShadowAudioTrack.removeAudioDataListener(ear);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void configureSendsSsidJoinsDoorServesCardsAndOpensVerify() throws Exception {
		JSONObject door = door();
		int lid = door.getInt("lid");
		AppTest.post("code", "342", "lid", "" + lid, "b_remark", "101", "card_number", "12345");
		JSONObject info = AppTest.post("code", "282", "lid", "" + lid);
		// The sound code is the passphrase from 282 followed by the door's sort as two lowercase
		// hex digits; for example, passphrase 1a2b3c4d with sort 11 gives 1a2b3c4d0b.
		String ssid = ssid(door), code = info.getString("passphrase") + String.format("%02x", info.getInt("sort"));
		// A saved home network the phone is on at the start, so the test can later check that the
		// app returns to it.
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"" + HOME + "\"";
		wifiManager().addNetwork(home);
		connect(HOME, 2);
		Activity a = started(ChangedoorActivity.class,
				new Intent().putExtra("ID", "" + lid).putExtra("Name", "一号门").putExtra("SSIDEnd", ssid));

		// The SSID code is played first. After the door's "01" answer, the test waits for the app
		// to save a configuration for the door's SSID.
		heard("2A" + ssid);
		reply.set(SndApi.Make("01", 1));
		AppTest.waitFor(() -> config(ssid) != null);
		// The test itself switches the connection info to the door's SSID, as host 1, once the app
		// has saved the network.
		connect(ssid, 1);
		// Advancing the main looper by two seconds runs the delayed tasks the app posted after the
		// join, after which the passphrase code is played.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		heard("6A" + code);
		// The door screens serve the single card added through 342 unpadded, one per line.
		assertEquals("12345\n", fetch("/cardfile.txt"));

		AppTest.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent verify = shadowOf(a).getNextStartedActivity();
		assertEquals(VerifyDoorActivity.class.getName(), verify.getComponent().getClassName());
		assertEquals(info.getString("passphrase"), verify.getStringExtra("passphrase"));
		// Afterwards the door's network has been removed. The last enabled network id resolves to
		// the home configuration.
		assertNull(config(ssid));
		ShadowWifiManager wifi = shadowOf(wifiManager());
		assertEquals(home.SSID, wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first).SSID);
	}

	@Test
	public void configureWrongPassphraseReplyShowsMistake() throws Exception {
		JSONObject door = door();
		Intent intent = new Intent().putExtra("ID", "" + door.getInt("lid")).putExtra("Name", "一号门").putExtra("SSIDEnd", ssid(door));
		// the user backs out just as the door's reply is heard: the reply is dropped
		Activity back = started(ChangedoorActivity.class, intent);
		// The answer is offered only after the app has played something, so it has started
		// listening.
		AppTest.waitFor(() -> !played.isEmpty());
		reply.set(SndApi.Make("01", 1));
		// The back key is pressed while the heard answer still sits unhandled on the main looper;
		// the toast shown then is allocation_mistake_str.
		queued();
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppTest.waitFor(() -> back.isFinishing());
		assertEquals(back.getString(R.string.allocation_mistake_str), ShadowToast.getTextOfLatestToast());

		// Cleared so the next wait sees only the second activity's sounds.
		played.clear();
		Activity a = started(ChangedoorActivity.class, intent);
		AppTest.waitFor(() -> !played.isEmpty());
		// With the "ff" answer, the activity finishes with password_mistake and starts a screen
		// whose source extra is "add".
		reply.set(SndApi.Make("ff", 1));
		AppTest.waitFor(() -> a.isFinishing());
		assertEquals(a.getString(R.string.password_mistake), ShadowToast.getTextOfLatestToast());
		assertEquals("add", shadowOf(a).getNextStartedActivity().getStringExtra("source"));
	}

	@Test
	public void openDoorPlaysPassphraseTogglesLockAndReportsOpening() throws Exception {
		JSONObject door = door();
		int lid = door.getInt("lid");
		AppTest.post("code", "342", "lid", "" + lid, "b_remark", "101", "card_number", "12345");
		String pass = AppTest.post("code", "282", "lid", "" + lid).getString("passphrase");
		connect(HOME, 2); // the phone is on its own Wi-Fi
		VerifyDoorActivity v = started(VerifyDoorActivity.class, new Intent().putExtra("source", "changed")
				.putExtra("passphrase", "").putExtra("ID", lid).putExtra("Name", "一号门").putExtra("SSIDEnd", door.getString("ssid_suf")));
		ImageView lock = v.findViewById(R.id.imageView1);
		// taps do nothing until 282 has brought the passphrase
		AppTest.waitFor(() -> {
			// Each poll clicks the lock and checks its image. Clicks made before the passphrase
			// arrives leave the image unchanged, so the loop ends on the first click that takes
			// effect.
			lock.performClick();
			return shadowOf(lock.getDrawable()).getCreatedFromResId() == R.drawable.voice_start_03;
		});
		// That first effective click plays the passphrase prefixed with "58".
		heard("58" + pass);
		lock.performClick();
		assertEquals(R.drawable.voice_stop_03, shadowOf(lock.getDrawable()).getCreatedFromResId());
		lock.performClick();

		// the phone is not back yet on the saved Wi-Fi it left for a door: the app waits for it without blocking
		ChangedoorActivity.mWifiCon_old = new WifiConfiguration();
		ChangedoorActivity.mWifiCon_old.SSID = "\"" + HOME + "\"";
		connect("door", 1);
		reply.set(SndApi.Make("01", 1));
		queued();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs at most 20 queued tasks. The app's wait must leave the main looper idle within
		// them, with the activity still open.
		for (int i = 0; i < 20 && !main.isIdle(); i++)
			main.runOneTask();
		assertTrue(main.isIdle());
		assertFalse(v.isFinishing());
		// Once the phone is back on home, 200 ms of looper time is enough for the app to notice
		// and finish.
		connect(HOME, 2);
		main.idleFor(Duration.ofMillis(200));
		assertTrue(v.isFinishing());
		TextView countdown = ShadowDialog.getLatestDialog().findViewById(R.id.id_tv_loadingmsg);
		// The loading dialog shows save_the_data with a countdown starting at 10.
		assertEquals(String.format(v.getString(R.string.save_the_data), 10), countdown.getText().toString());
		assertEquals(v.getString(R.string.successful_configuration), ShadowToast.getTextOfLatestToast());
		reported(lid);
	}

	@Test
	public void updateCardsFindsDoorServesCardsAndReports() throws Exception {
		JSONObject door = door();
		int lid = door.getInt("lid");
		AppTest.post("code", "342", "lid", "" + lid, "b_remark", "101", "card_number", "12345");
		String ssid = ssid(door);
		// The door's SSID is the only scan result the activity can find.
		scan(ssid);
		Activity a = started(UpdateCardsActivity.class,
				new Intent().putExtra("ID", lid).putExtra("Name", "一号门").putExtra("SSIDEnd", ssid));
		AppTest.waitFor(() -> config(ssid) != null);
		connect(ssid, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		heard("6812345678");
		assertEquals("12345\n", fetch("/cardfile.txt"));
		AppTest.waitFor(() -> a.isFinishing());
		assertEquals(a.getString(R.string.str_data_apdownover), ShadowToast.getTextOfLatestToast());
		assertNull(config(ssid));
		reported(lid);

		// the door's Wi-Fi never gives the phone an address: after its retries the app gives up and reports nothing
		shadowOf(wifiManager()).setConnectionInfo(ShadowWifiInfo.newInstance());
		UpdateCardsActivity gaveUp = started(UpdateCardsActivity.class, a.getIntent());
		AppTest.waitFor(() -> config(ssid) != null);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs one task at a time, up to 200. The loop stops early if nothing is scheduled or if
		// update_completed has been posted, which the final assertion rejects.
		for (int i = 0; i < 200 && !main.getNextScheduledTaskTime().isZero() && !gaveUp.mHandler.hasCallbacks(gaveUp.update_completed); i++)
			main.runOneTask();
		assertTrue(gaveUp.isFinishing());
		assertEquals(a.getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());
		assertFalse(gaveUp.mHandler.hasCallbacks(gaveUp.update_completed));
	}

	@Test
	public void updateCardsWithoutCardsHasNothingToUpdate() throws Exception {
		JSONObject door = door();
		scan(ssid(door));
		// AppTest.start leaves the helper unauthorised. A door with no cards still ends with
		// str_data_noupdate.
		Activity a = AppTest.start(UpdateCardsActivity.class,
				new Intent().putExtra("ID", door.getInt("lid")).putExtra("Name", "一号门").putExtra("SSIDEnd", ssid(door)));
		AppTest.waitFor(() -> a.isFinishing());
		assertEquals(a.getString(R.string.str_data_noupdate), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncFindsEstateDoorInScanAndServesPaddedNumbers() throws Exception {
		// A first door is made so the estate holds two, matching the DoorNum set below.
		door();
		JSONObject door = door();
		AppTest.post("code", "342", "lid", "" + door.getInt("lid"), "b_remark", "101", "card_number", "12345");
		SysApp.getMe().getUserInfo().DoorNum = 2; // the counts the home screen holds
		String ssid = ssid(door);
		scan(ssid);
		Activity a = started(SyncActivity.class, new Intent());
		AppTest.waitFor(() -> config(ssid) != null);
		connect(ssid, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		heard("6812345678");
		// Sync pads card numbers to ten digits: 12345 gains five leading zeros, unlike the
		// unpadded list the single-door screens serve.
		assertEquals("0000012345\n", fetch("/cardfile.txt"));
		AppTest.waitFor(() -> a.isFinishing());
		assertNull(config(ssid));
		reported(door.getInt("lid"));
	}

	@Test
	public void deletePlaysDeleteCodeFourTimesThenCloses() throws Exception {
		Activity a = AppTest.start(DeletedoorActivity.class, new Intent().putExtra("ID", 1).putExtra("Name", "一号门")
				.putExtra("SSIDEnd", "abc").putExtra("passphrase", "1a2b3c4d").putExtra("sort", "0b"));
		AppTest.waitFor(() -> a.isFinishing());
		// Exactly four writes, each equal sample for sample to "8A" followed by the passphrase and
		// the sort extras.
		assertEquals(4, played.size());
		for (short[] pcm : played)
			assertTrue(Arrays.equals(SndApi.Make("8A1a2b3c4d0b", 1), pcm));
	}

	@Test
	public void httpServerServesCardsLastCardJqueryAndNull() throws Exception {
		HttpServer server = new HttpServer(new Handler(Looper.getMainLooper()));
		server.clearPara();
		server.addPara("0000000001");
		server.addPara("0000000002");
		try {
			server.execute(8080);
		} catch (BindException e) {
			// an earlier test's server still listens on 8080 and serves the same list
		}
		// Cards are served in the order added, each followed by a newline; /getpara returns only
		// the last card added.
		assertEquals("0000000001\n0000000002\n", fetch("/cardfile.txt"));
		assertEquals("0000000002", fetch("/getpara"));
		assertTrue(fetch("/jquery.min.js").startsWith("/*! jQuery v3.7.1"));
		// Any other path yields the text "null".
		assertEquals("null", fetch("/other"));
	}

	/** Starts the activity with its SndApiHelper marked authorised, as the tests begin behind the licence check. */
	private <T extends Activity> T started(Class<T> cls, Intent intent) throws Exception {
		// controller.get() makes the instance without running onCreate. The helper field is
		// already assigned at construction, so it can be marked authorised before setup() runs the
		// lifecycle.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		T a = controller.get();
		Field field = cls.getDeclaredField("mSndApiHelper");
		field.setAccessible(true);
		SndApiHelper helper = (SndApiHelper) field.get(a);
		Field authed = SndApiHelper.class.getDeclaredField("mApiAuthed");
		authed.setAccessible(true);
		authed.setBoolean(helper, true);
		helpers.add(helper);
		return controller.setup().get();
	}

	/** Waits until a reply the app has heard is queued on the main looper, without handling it. */
	private static void queued() throws Exception {
		// Polls every 20 ms for up to 750 tries, about 15 seconds, and returns once the main
		// looper holds a task. After the cap it returns quietly, leaving the caller's checks to
		// fail.
		for (int i = 0; i < 750 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(20);
	}

	/** Waits until the app has played this code. */
	private void heard(String code) throws Exception {
		// A code counts as heard only if one single write equals its whole PCM; a code spread over
		// two writes would not match.
		short[] pcm = SndApi.Make(code, 1);
		AppTest.waitFor(() -> {
			// A synchronized list must be locked by hand while it is iterated, since the audio
			// side may add entries meanwhile.
			synchronized (played) {
				for (short[] p : played) {
					if (Arrays.equals(pcm, p))
						return true;
				}
			}
			return false;
		});
	}

	private static JSONObject door() throws Exception {
		// Creates a door through 246 and returns the server's reply, from which the tests read lid
		// and ssid_suf.
		return AppTest.post("code", "246", "lock_name", "一号门", "ssid_suf", "");
	}

	private static String ssid(JSONObject door) throws Exception {
		// The full SSID is the account's SSIDTag followed by the door's suffix.
		return SysApp.getMe().getUserInfo().SSIDTag + door.getString("ssid_suf");
	}

	/** Waits until 263 has reached the server: the door lists no pending cards. */
	private static void reported(int lid) throws Exception {
		AppTest.waitFor(() -> {
			// Each poll first runs 200 ms of main looper time so the app's report request can
			// proceed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// A door that is not listed gives -1 from pending, which keeps the wait going.
			return pending(lid) == 0;
		});
	}

	private static int pending(int lid) throws Exception {
		// Reads only the first 15 doors of type 0; a door beyond them counts as missing.
		JSONArray doors = AppTest.post("code", "211", "type", "0", "offset", "0", "limit", "15").getJSONArray("infos");
		for (int i = 0; i < doors.length(); i++) {
			if (doors.getJSONObject(i).getInt("lid") == lid)
				return doors.getJSONObject(i).getInt("inactive_card");
		}
		return -1;
	}

	private static WifiManager wifiManager() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	private static WifiConfiguration config(String ssid) {
		for (WifiConfiguration c : wifiManager().getConfiguredNetworks()) {
			// Saved configurations keep the SSID in double quotes, so the comparison adds them.
			if (c.SSID.equals("\"" + ssid + "\""))
				return c;
		}
		return null;
	}

	private static void scan(String ssid) {
		ScanResult door = new ScanResult();
		door.SSID = ssid;
		// Replaces the whole scan result list with this one network.
		shadowOf(wifiManager()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(door)));
	}

	/** The phone is joined to this network; the address is a value in the Wi-Fi shadow only. */
	private static void connect(String ssid, int host) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// The host byte sets the last octet: 2 for the phone on home, 1 on a door's network.
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { (byte) 192, (byte) 168, 1, (byte) host }));
		shadowOf(wifiManager()).setConnectionInfo(info);
	}

	/** The door fetches from the app's HttpServer. */
	private static String fetch(String path) throws Exception {
		// Fetches over loopback on port 8080, where the app's HttpServer listens, and decodes the
		// body as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
