/*
 * Exercises the static GLHelper services against a GameActivity started by Robolectric: resource
 * lookup by name, asset offsets, device and input detection, app and runtime figures, view and
 * settings intents, analytics output and the signed HTTP post. Each test starts from
 * TestSupport.reset and a fresh activity whose earlier started intents are cleared, so
 * getNextStartedActivity sees only what the test triggers. Analytics calls are checked through the
 * messages they log under the analytics tag, not through network traffic.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.InputDevice;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest
{
	private GameActivity game;

	@Before
	public void setUp()
	{
		TestSupport.reset();
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Clears intents the activity started during setup so they cannot be mistaken for ones a
		// test expects.
		shadowOf(game).clearNextStartedActivities();
	}

	/**
	 * Collects, in order, the message of every log line under the analytics tag; each event is one
	 * line such as event level_end [7].
	 */
	private static List<String> analytics()
	{
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Apsalar"))
			events.add(item.msg);
		return events;
	}

	@Test
	public void resourcesAreFoundByNameAndUnknownNamesGiveNothing()
	{
		assertEquals("Game11Bits", GLHelper.getStringResource(game, "product_name"));
		assertEquals(1048576, GLHelper.getIntResource(game, "obb_size"));
		assertEquals(com.elevenbitstudios.twommobile.R.drawable.snapshot_cover, GLHelper.getResource(game, "snapshot_cover", "drawable"));
		assertNull(GLHelper.getStringResource(game, "no_such_name"));
		assertNull(GLHelper.getResource(game, "no_such_name", "drawable"));
		// An unknown name and a name that exists only as a string resource both give 0 from
		// getIntResource, while the string and drawable lookups give null for unknown names.
		assertEquals(0, GLHelper.getIntResource(game, "no_such_name"));
		assertEquals(0, GLHelper.getIntResource(game, "product_name"));
	}

	@Test
	public void resourceOffsetIsWhereTheAssetStartsInTheApk() throws Exception
	{
		TestSupport.assets("sounds.idx");
		long offset;
		try (AssetFileDescriptor fd = game.getAssets().openFd("sounds.idx"))
		{
			offset = fd.getStartOffset();
		}
		// The offset is first read through the platform's AssetFileDescriptor; an asset missing
		// from the APK gives offset 0 rather than an exception.
		assertTrue(offset > 0);
		assertEquals(offset, GLHelper.GetResourceOffset("sounds.idx"));
		assertEquals(0, GLHelper.GetResourceOffset("missing.idx"));
	}

	@Test
	public void deviceKindIsToldFromMakerModelAndFeatures()
	{
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("AFTM");
		// GetDeviceString joins maker and model with a space, slash and space; for the same maker,
		// the model code alone then switches the result between IsFireTV and RunsOnKindle.
		assertEquals("Amazon / AFTM", GLHelper.GetDeviceString());
		assertTrue(GLHelper.IsFireTV());
		assertFalse(GLHelper.RunsOnKindle());
		ShadowBuild.setModel("KFOT");
		assertTrue(GLHelper.RunsOnKindle());
		assertFalse(GLHelper.IsFireTV());
		assertFalse(GLHelper.IsNvidiaShield());
		ShadowBuild.setManufacturer("NVIDIA");
		ShadowBuild.setModel("SHIELD Android TV");
		assertTrue(GLHelper.IsNvidiaShield());

		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		// With telephony absent, the touchscreen feature alone decides IsAndroidTV: present gives
		// false, absent gives true.
		assertFalse(GLHelper.IsAndroidTV());
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		assertTrue(GLHelper.IsAndroidTV());
	}

	@Test
	public void joystickAndTouchAreFoundAmongTheInputDevices()
	{
		InputManager input = game.getSystemService(InputManager.class);
		shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(8).setSources(InputDevice.SOURCE_KEYBOARD).build());
		// A keyboard-only device counts as neither a joystick nor a touch input; adding a
		// gamepad-joystick device and a touchscreen device turns both checks on.
		assertFalse(GLHelper.IsJoystickPresent());
		assertFalse(GLHelper.IsTouchPresent());
		shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(9).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_JOYSTICK).build());
		shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(10).setSources(InputDevice.SOURCE_TOUCHSCREEN).build());
		assertTrue(GLHelper.IsJoystickPresent());
		assertTrue(GLHelper.IsTouchPresent());
	}

	@Test
	public void appAndHostFiguresComeFromThePackageAndTheRuntime()
	{
		assertEquals("com.elevenbitstudios.twommobile", GLHelper.getAppPackageName());
		assertEquals(1, GLHelper.getAppVersionCode());
		assertEquals(35, GLHelper.getSdkVersion());
		assertFalse(GLHelper.isBenchmarkBuild());
		assertEquals(game.getResources().getDisplayMetrics().xdpi, GLHelper.GetScreenXDensity(), 0);
		assertEquals(game.getResources().getDisplayMetrics().ydpi, GLHelper.GetScreenYDensity(), 0);
		// getMaxMemory reports the runtime's maxMemory in mebibytes as a float, for example
		// 268435456 bytes would be 256.0, and the allocated figure must not exceed it.
		assertEquals(Runtime.getRuntime().maxMemory() / (1024f * 1024f), GLHelper.getMaxMemory(), 0.01);
		assertTrue(GLHelper.getAllocatedMemory() <= GLHelper.getMaxMemory());
	}

	@Test
	public void openUrlStartsAViewIntent()
	{
		GLHelper.openUrl("https://example.com/news");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/news"), view.getData());
	}

	@Test
	public void htcSoundEnhancerIsItsSettingPageOrTheSettingsOnHtc()
	{
		String page = "com.htc.HtcSoundEnhancerSetting.ShowSettingPage";
		// With the default maker, IsHtcDevice's check fails, the enhancer is unavailable and
		// starting it launches nothing. Once the maker matches, starting it opens the general
		// settings screen until an activity answering the enhancer's own action is registered,
		// after which that action is started instead.
		assertFalse(GLHelper.IsHtcSoundEnhancerAvailable());
		GLHelper.StartHtcSoundEnhancer();
		assertNull(shadowOf(game).getNextStartedActivity());

		ShadowBuild.setManufacturer("HTC");
		assertTrue(GLHelper.IsHtcDevice());
		assertTrue(GLHelper.IsHtcSoundEnhancerAvailable());
		GLHelper.StartHtcSoundEnhancer();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

		ComponentName enhancer = new ComponentName("com.htc.sound", "com.htc.sound.Enhancer");
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(enhancer);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(enhancer, new IntentFilter(page));
		GLHelper.StartHtcSoundEnhancer();
		assertEquals(page, shadowOf(game).getNextStartedActivity().getAction());
	}

	@Test
	public void analyticsEventsGoOutSingleOrWithAParameter()
	{
		GLHelper.AnalyticsEvent("level_start");
		GLHelper.AnalyticsEvent("level_end", "7");
		assertEquals(List.of("event level_start []", "event level_end [7]"), analytics());
	}

	@Test
	public void preparedEventGoesOutAsOneJsonEventWithItsParameters() throws Exception
	{
		GLHelper.AddIntParamToAnalyticsEvent("dropped", 1);
		// A parameter added while no event is prepared is dropped, which is why the JSON holds
		// three keys and no dropped; a second Prepare while battle is pending returns false and is
		// ignored.
		assertTrue(GLHelper.PrepareAnalyticsEvent("battle"));
		assertFalse(GLHelper.PrepareAnalyticsEvent("other"));
		GLHelper.AddIntParamToAnalyticsEvent("kills", 3);
		GLHelper.AddFloatParamToAnalyticsEvent("time", 1.5f);
		GLHelper.AddStrParamToAnalyticsEvent("map", "city");
		GLHelper.SubmitAnalyticsEvent();

		assertEquals(1, analytics().size());
		String event = analytics().get(0);
		assertTrue(event.startsWith("eventJSON battle "));
		JSONObject params = new JSONObject(event.substring("eventJSON battle ".length()));
		assertEquals(3, params.length());
		assertEquals(3, params.getInt("kills"));
		assertEquals(1.5, params.getDouble("time"), 0);
		assertEquals("city", params.getString("map"));

		// Submitting with nothing prepared logs nothing, and after a submit a new event can be
		// prepared again.
		GLHelper.SubmitAnalyticsEvent();
		assertEquals(1, analytics().size());
		assertTrue(GLHelper.PrepareAnalyticsEvent("next"));
	}

	@Test
	public void signedRequestPostsTheJsonWithItsDigestAndFailsWhenNobodyAnswers() throws Exception
	{
		String json = "{\"score\":12,\"name\":\"Zoë\"}";
		List<String> received = new ArrayList<String>();
		// Port 0 lets the OS pick a free port, read back through getAddress; the handler records
		// the method with the raw query, then the body decoded as UTF-8, and answers 200 with no
		// body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/stats", exchange -> {
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery());
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			assertTrue(GLHelper.sendHttpRequest(json, "http://127.0.0.1:" + server.getAddress().getPort() + "/stats"));
		}
		finally
		{
			server.stop(0);
		}
		// The expected signature is the uppercase hex MD5 of the JSON followed by
		// ValidationString, hashed over the low byte of each char rather than UTF-8, so the
		// non-ASCII character in the name counts as one byte. It travels in the x query parameter
		// beside uue=1, while the body stays the UTF-8 JSON.
		String signed = json + "ValidationString";
		byte[] lowBytes = new byte[signed.length()];
		for (int i = 0; i < lowBytes.length; i++)
			lowBytes[i] = (byte) signed.charAt(i);
		StringBuilder digest = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(lowBytes))
			digest.append(String.format("%02X", b));
		assertEquals(List.of("POST x=" + digest + "&uue=1", json), received);

		int closed;
		// Binding port 0 and closing the socket at once yields a port with no listener, so the
		// second request fails to connect and sendHttpRequest returns false instead of throwing.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		assertFalse(GLHelper.sendHttpRequest(json, "http://127.0.0.1:" + closed + "/stats"));
	}
}
