/*
 * Drives the SoundApi plug-in through a real PluginManager. A proxy web view records each
 * sendPluginResult, putting the result and its callback id into two parallel lists. Before each
 * test the GalraVexHelper licence flags are cleared, and the plug-in's static AudioManager is
 * reset. Tests that need a licence set the flags themselves. exec sends an action under a fresh
 * callback id, then waits, idling the main looper, until a new result arrives. After each test the
 * play is stopped, the fake microphone source is cleared and the flags are cleared again. The
 * tests cover licence refusal, Play ending when the lock is heard, Stop, BLE command sealing,
 * temporary passwords, the clipboard, app lookup, echo, the microphone permission prompt and PCM
 * saving.
 */
package com.obtatra.cordova.sndapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.galravex.soundapi.GalraVexHelper;
import com.galravex.soundapi.libRC4Util;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the plug-in as Cordova does: its PluginManager loads the "SoundApi" entry and executes
 * actions; only the web view that carries results back to JavaScript is this test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundApiTest {
	/**
	 * A thread-safe list, because results can be added from threads other than the test thread
	 * while waitFor polls it.
	 */
	private final List<PluginResult> results = new CopyOnWriteArrayList<>();
	/**
	 * Parallel to results: index i holds the callback id that result i was sent to.
	 */
	private final List<String> callbackIds = new CopyOnWriteArrayList<>();
	/**
	 * Read by whatever thread pulls samples from the fake microphone. volatile makes the test
	 * thread's changes visible there.
	 */
	private volatile boolean lockSilent;
	private AppCompatActivity activity;
	private CordovaInterfaceImpl cordova;
	private PluginManager plugins;
	/**
	 * Pre-incremented into the callback id, so the first exec uses "SoundApi1", the next
	 * "SoundApi2", and so on.
	 */
	private int calls;

	@Before
	public void startHost() throws Exception {
		setAuthed(false);
		// the plug-in keeps its AudioManager in a static field: each test's app gets its own
		ReflectionHelpers.setStaticField(SoundApi.class, "mAudioManager", null);
		activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		cordova = new CordovaInterfaceImpl(activity);
		// Only sendPluginResult is recorded. Every other call on the proxy returns false for a
		// boolean result and null otherwise.
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
					if (method.getName().equals("sendPluginResult")) {
						// sendPluginResult takes the result first and the callback id second.
						callbackIds.add((String) args[1]);
						results.add((PluginResult) args[0]);
					}
					return method.getReturnType() == boolean.class ? false : null;
				});
		// With onload false, the plug-in is built on the first exec that names "SoundApi".
		plugins = new PluginManager(webView, cordova, Arrays.asList(
				new PluginEntry("SoundApi", "com.obtatra.cordova.sndapi.SoundApi", false)));
		// Microphone access is granted by default. withoutMicrophoneItAsksThenRunsOrRefuses takes
		// it away again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	@After
	public void stopPlaying() throws Exception {
		// Stops any play still running, so it cannot send results into the next test.
		GalraVexHelper.StopPlay();
		ShadowAudioRecord.clearSource();
		setAuthed(false);
	}

	/** What only a test may do: pass the licence check that the stand-ins refuse. */
	private static void setAuthed(boolean authed) throws Exception {
		// Both flags always get the same value.
		for (String flag : new String[] {"mSndApiAuthed", "mSPDApiAuthed"}) {
			java.lang.reflect.Field f = GalraVexHelper.class.getDeclaredField(flag);
			f.setAccessible(true);
			f.set(null, authed);
		}
	}

	/**
	 * Polls for up to 10 s. It idles the main looper every 10 ms so that posted plug-in callbacks
	 * can run, then asserts so a timeout fails with "timed out".
	 */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs the action and gives the first result sent for it. */
	private PluginResult exec(String action, Object... args) throws Exception {
		// The size is taken before the call, so the result returned is the first new one. Later
		// results, such as Play's Result, stay in the list for the caller.
		int before = results.size();
		// The arguments travel as JSON array text. For example, ("a1b2c3d4e5f6", 4, 1) becomes
		// ["a1b2c3d4e5f6",4,1].
		plugins.exec("SoundApi", action, "SoundApi" + ++calls, new JSONArray(Arrays.asList(args)).toString());
		waitFor(() -> results.size() > before);
		return results.get(before);
	}

	private static JSONObject json(PluginResult r) throws Exception {
		// Throws when the message is not a JSON object, so the echo results of coolMethod are read
		// with getStrMessage instead.
		return new JSONObject(r.getStrMessage());
	}

	@Test
	public void licenceCheckRefusesWithTheStandIns() throws Exception {
		// Without the flags, InitLib returns false, and every action, even the echo, answers Error
		// 1000.
		assertFalse(GalraVexHelper.InitLib(RuntimeEnvironment.getApplication()));
		PluginResult r = exec("coolMethod", "hello");
		assertEquals("{\"act\":\"Error\",\"code\":\"1000\"}", r.getStrMessage());
	}

	private void playUntilTheLockAnswers(int ver) throws Exception {
		// the lock answers loudly once the sound is playing
		java.lang.reflect.Field track = GalraVexHelper.class.getDeclaredField("mAudioPlay");
		track.setAccessible(true);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				boolean playing;
				try {
					AudioTrack t = (AudioTrack) track.get(null);
					playing = t != null && t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				// Fills the requested slice with 20000 while the track plays and the lock is not
				// silent, and with 0 otherwise. It always reports the full size as read.
				Arrays.fill(data, offset, offset + size, playing && !lockSilent ? (short) 20000 : 0);
				return size;
			}
		});
		// another call answered while the sound plays leaves the lock's answer to the Play caller
		lockSilent = true;
		PluginResult play = exec("Play", "a1b2c3d4e5f6", 4, ver);
		assertEquals("{\"act\":\"Play\",\"code\":\"1\"}", play.getStrMessage());
		// keepCallback true leaves Play's callback open for the later Result.
		assertTrue(play.getKeepCallback());
		assertEquals("x123", json(exec("getBLECmd", "x123", "")).getString("cmd"));
		lockSilent = false;
		// Results 0 and 1 are the Play and getBLECmd answers, so index 2 is the lock's answer.
		waitFor(() -> results.size() > 2);
		PluginResult heard = results.get(2);
		assertEquals("{\"act\":\"Result\",\"code\":\"1\"}", heard.getStrMessage());
		// The Result goes to Play's callback id (index 0), not to getBLECmd's (index 1).
		assertEquals(callbackIds.get(0), callbackIds.get(2));
		assertFalse(heard.getKeepCallback());
		// Waiting for the play flag to drop means the play has fully ended before the test
		// continues.
		waitFor(() -> !GalraVexHelper.getPlay());
	}

	@Test
	public void playWithSndApiStopsWhenTheLockIsHeard() throws Exception {
		setAuthed(true);
		// Runs the shared play check with version argument 1.
		playUntilTheLockAnswers(1);
	}

	@Test
	public void playWithTheNativeLibraryStopsWhenTheLockIsHeard() throws Exception {
		setAuthed(true);
		// The same check with version argument 3, followed by a run with a microphone that cannot
		// record.
		playUntilTheLockAnswers(3);

		// a microphone that cannot record (as when it is refused) ends the play with 247
		java.lang.reflect.Field recorder = GalraVexHelper.class.getDeclaredField("mAudioRecord");
		recorder.setAccessible(true);
		// A released AudioRecord cannot record. Putting it into the static mAudioRecord makes the
		// next Play read from it.
		AudioRecord refused = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 44100);
		refused.release();
		recorder.set(null, refused);
		int before = results.size();
		exec("Play", "a1b2c3d4e5f6", 4, 3);
		// Two new results are awaited: the Play answer, then the Result with code 247.
		waitFor(() -> results.size() > before + 1);
		assertEquals("{\"act\":\"Result\",\"code\":\"247\"}", results.get(before + 1).getStrMessage());
		waitFor(() -> !GalraVexHelper.getPlay());
	}

	@Test
	public void stopAndShortCommand() throws Exception {
		setAuthed(true);
		// Stop with no play before it leaves the user's volume as it is
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// A volume of 11 is set first, so any change made by Stop would show in the check below.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
		assertEquals("{\"act\":\"Stop\",\"code\":\"1\"}", exec("Stop").getStrMessage());
		assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A four-character code is refused with Error 1001 instead of playing.
		assertEquals("{\"act\":\"Error\",\"code\":\"1001\"}", exec("Play", "a1b2", 1, 1).getStrMessage());
	}

	@Test
	public void bleCommandWithPinIsRc4AndWithoutPinTimeStamped() throws Exception {
		setAuthed(true);
		String data = "a1b2c3d4e5f6g7h8";
		// With pin "k3y9", the sealed command keeps the input's length, differs from it and uses
		// only the characters 0-9 and a-v. Sealing it again gives back the input.
		String sealed = json(exec("getBLECmd", data, "k3y9")).getString("cmd");
		assertEquals(data.length(), sealed.length());
		assertNotEquals(data, sealed);
		assertTrue(sealed.matches("[0-9a-v]+"));
		assertEquals(data, json(exec("getBLECmd", sealed, "k3y9")).getString("cmd"));

		TimeZone zone = TimeZone.getDefault();
		try {
			// west of UTC: the zone's hours are sent as 5 bits, -5 as "r"
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
			String stamped = json(exec("getBLECmd", "a1b2c3", "")).getString("cmd");
			// The pattern expects the input, then "00000", then seven characters from 0-9 and a-v,
			// then "r". In 5-bit two's complement, -5 is 32-5 = 27, and 27 counting 0-9 then a-v
			// is "r".
			assertTrue(stamped, stamped.matches("a1b2c300000[0-9a-v]{7}r"));
		} finally {
			// Restored in finally so a failed assertion does not leave the other tests in the
			// wrong zone.
			TimeZone.setDefault(zone);
		}

		// the 256-entry RC4 reads its box as unsigned bytes and undoes itself
		byte[] plain = new byte[300];
		Arrays.fill(plain, (byte) 'k');
		// clone keeps the bytes of plain for the comparison, whatever crypt256 does with the array
		// it is given.
		byte[] sealedBytes = libRC4Util.crypt256(plain.clone());
		assertFalse(Arrays.equals(plain, sealedBytes));
		// Running crypt256 twice returns the original bytes, so one call both seals and unseals.
		assertArrayEquals(plain, libRC4Util.crypt256(sealedBytes));
		// An 11-character "t" command keeps its first 8 characters and gets 8 characters from 0-9
		// and a-v after them. "x123" comes back unchanged.
		assertTrue(json(exec("getBLECmd", "t1234567890", "")).getString("cmd").matches("t1234567[0-9a-v]{8}"));
		assertEquals("x123", json(exec("getBLECmd", "x123", "")).getString("cmd"));
	}

	/**
	 * Checks the number of levels, that the "level" strings count up from "1", each entry's "no"
	 * in order, and that each "pass" is exactly eight digits.
	 */
	private static void assertLevels(JSONArray pass, int[][] entries) throws Exception {
		assertEquals(entries.length, pass.length());
		for (int level = 0; level < entries.length; level++) {
			JSONObject one = pass.getJSONObject(level);
			assertEquals(String.valueOf(level + 1), one.getString("level"));
			JSONArray data = one.getJSONArray("data");
			assertEquals(entries[level].length, data.length());
			for (int i = 0; i < data.length(); i++) {
				assertEquals(String.valueOf(entries[level][i]), data.getJSONObject(i).getString("no"));
				assertTrue(data.getJSONObject(i).getString("pass").matches("\\d{8}"));
			}
		}
	}

	@Test
	public void temporaryPasswordsForEachMode() throws Exception {
		setAuthed(true);
		// The first argument is a 10-digit code and the second is the mode. With all-zero trailing
		// digits, modes 0, 1 and 2 each give one level holding entry 0.
		assertLevels(json(exec("getTmpPass", "1234500000", 0)).getJSONArray("tmppass"), new int[][] {{0}});
		// bits 0 of "1" and 0,1 of "3" give entries 0, 5, 6; level 2 from "5": bits 0 and 2
		assertLevels(json(exec("getTmpPass", "1234501135", 0)).getJSONArray("tmppass"), new int[][] {{0, 5, 6}, {0, 2}});
		assertLevels(json(exec("getTmpPass", "1234560000", 1)).getJSONArray("tmppass"), new int[][] {{0}});
		// In mode 1, trailing digits "0101" give three levels, each holding entry 0.
		assertLevels(json(exec("getTmpPass", "1234560101", 1)).getJSONArray("tmppass"), new int[][] {{0}, {0}, {0}});
		assertLevels(json(exec("getTmpPass", "1234567890", 2)).getJSONArray("tmppass"), new int[][] {{0}});
		// A code of 9 digits gives an empty "tmppass" array.
		assertEquals(0, json(exec("getTmpPass", "123456789", 0)).getJSONArray("tmppass").length());

		// an Android before 8.0 gets the same kind of password, not 00000000
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is set to N_MR1 to take the branch for Android before 8.0, then restored in
		// finally for the other tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try {
			String pass = json(exec("getTmpPass", "1234567890", 2)).getJSONArray("tmppass")
					.getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("pass");
			assertNotEquals("00000000", pass);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void clipboardInstalledAppsAndEcho() throws Exception {
		setAuthed(true);
		// The act name in the answer is "CopyPasteboard", not the action's name.
		assertEquals("{\"act\":\"CopyPasteboard\",\"code\":\"1\"}", exec("copyToPasteboard", "80061234").getStrMessage());
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("80061234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// "1" for an installed package name and "0" for one that is not installed.
		assertEquals("1", json(exec("checkAppExist", "com.obtatra.spdkeyc")).getString("code"));
		assertEquals("0", json(exec("checkAppExist", "com.example.absent")).getString("code"));
		PluginResult echo = exec("coolMethod", "hello");
		assertEquals(PluginResult.Status.OK.ordinal(), echo.getStatus());
		assertEquals("hello", echo.getStrMessage());
		// An empty echo text gives an ERROR status instead of OK.
		assertEquals(PluginResult.Status.ERROR.ordinal(), exec("coolMethod", "").getStatus());
	}

	@Test
	public void withoutMicrophoneItAsksThenRunsOrRefuses() throws Exception {
		setAuthed(true);
		// With the permission denied, the plug-in asks for it before it runs the action.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		// Called directly with ids "ask1" and "ask2", because exec would wait for a result that
		// only comes after the answer.
		plugins.exec("SoundApi", "coolMethod", "ask1", "[\"granted\"]");
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
		// A granted answer runs the pending action, which echoes "granted".
		cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		waitFor(() -> !results.isEmpty());
		assertEquals("granted", results.get(0).getStrMessage());

		plugins.exec("SoundApi", "coolMethod", "ask2", "[\"denied\"]");
		asked = shadowOf(activity).getLastRequestedPermission();
		// A denied answer sends Error 1002 instead of running the action.
		cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		waitFor(() -> results.size() > 1);
		assertEquals("{\"act\":\"Error\",\"code\":\"1002\"}", results.get(1).getStrMessage());
	}

	@Test
	public void saveFileWritesThePcmBytes() throws Exception {
		// Called without the licence flags, and its return value is ignored.
		GalraVexHelper.InitLib(RuntimeEnvironment.getApplication());
		GalraVexHelper.saveFile(new short[] {1, 0x0203, -1}, "key.pcm");
		File saved = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "sndApi/key.pcm");
		// Each short is written low byte first: 1 gives 01 00, 0x0203 gives 03 02, and -1 gives ff
		// ff.
		assertArrayEquals(new byte[] {1, 0, 3, 2, -1, -1}, Files.readAllBytes(saved.toPath()));
	}
}
