/*
 * Exercises the push service by handing GCMIntentService11BitBase intents directly, as the GCM
 * client would deliver them, then reading what it posted to the notification manager, what it kept
 * in its static alert fields and what it sent over HTTP. A push carries its options as string
 * extras: text, the bar, alert and run flags, and market or url addresses. setUp clears
 * alertPending because it is static and would otherwise carry over between tests.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private NotificationManager notifications;

	@Before
	public void setUp()
	{
		TestSupport.reset();
		GCMIntentService11BitBase.alertPending = false;
		notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Delivers an intent to the push service through the GCM client, as a push or registration would arrive. */
	private static void deliver(String action, String... extras)
	{
		// Extras come as name-value pairs, so their count must be even or the last name has no
		// value to read.
		Intent intent = new Intent(action);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		// Creates the service and runs handleIntent on this thread, so its effects are in place
		// when this returns.
		Robolectric.buildIntentService(GCMIntentService11BitBase.class, intent).create().handleIntent();
	}

	private static void push(String... extras)
	{
		deliver("com.google.android.c2dm.intent.RECEIVE", extras);
	}

	/** Where tapping the only notification posted so far leads. */
	private Intent opened()
	{
		// Exactly one notification may be posted; the last intent saved in its content intent is
		// the one a tap opens.
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		Intent[] stack = shadowOf(posted.get(0).contentIntent).getSavedIntents();
		return stack[stack.length - 1];
	}

	@Test
	public void messageIsShownInTheBarAndOpensTheGame()
	{
		// Text alone is enough for a status bar message: titled with the app name, shown with the
		// app icon, cancelled on tap, opening GoogleMainActivity, with no alert kept.
		push("text", "Your shelter needs you");
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Game11Bits", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your shelter needs you", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().icon, notification.getSmallIcon().getResId());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(GoogleMainActivity.class.getName(), opened().getComponent().getClassName());
		assertFalse(GCMIntentService11BitBase.alertPending);
	}

	@Test
	public void messageWithoutTextDoesNothing()
	{
		// A missing or empty text posts nothing and keeps no alert, even with bar or alert set.
		push("bar", "1", "alert", "1");
		push("text", "", "bar", "1");
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertFalse(GCMIntentService11BitBase.alertPending);
	}

	@Test
	public void marketAndUrlActionsOpenTheirAddressesWithTheSchemeAdded()
	{
		String[][] cases = { { "market", "details?id=com.example", "market://details?id=com.example" },
				{ "market", "market://details?id=x", "market://details?id=x" },
				{ "url", "example.com/news", "http://example.com/news" },
				{ "url", "https://example.com", "https://example.com" } };
		for (String[] c : cases)
		{
			// Cleared so that opened() sees only this case's notification.
			notifications.cancelAll();
			push("text", "New", "bar", "1", c[0], c[1]);
			assertEquals(Intent.ACTION_VIEW, opened().getAction());
			assertEquals(c[2], opened().getDataString());
		}
	}

	@Test
	public void alertIsKeptForTheGameAndRunWinsOverOtherActions()
	{
		// With alert set and no bar the message is kept for the game instead of posted, with the
		// market address stored after its scheme is added.
		push("text", "Update out", "alert", "1", "market", "details?id=com.example");
		assertTrue(GCMIntentService11BitBase.alertPending);
		assertEquals("Update out", GCMIntentService11BitBase.alertText);
		assertEquals("market://details?id=com.example", GCMIntentService11BitBase.alertUrl);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// Here bar, alert and run are all set: the kept alert url is empty and the posted
		// notification opens the game, not the url.
		push("text", "Come back", "alert", "1", "bar", "1", "run", "1", "url", "example.com");
		assertEquals("", GCMIntentService11BitBase.alertUrl);
		assertEquals(GoogleMainActivity.class.getName(), opened().getComponent().getClassName());
	}

	@Test
	public void registrationSendsTheTokenAndItsDigestToThePushServer() throws Exception
	{
		BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
		// The program sends registrations to this local port and path; the handler records each
		// raw query and answers 200 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/xray/DeviceHandlerServlet", exchange -> {
			requests.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			// A registration sends token1 as the id, token2 as the upper-case hex MD5 of the
			// upper-cased id plus a fixed suffix, then fixed x, gtag and gver fields.
			deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "ab-12");
			assertEquals("token1=ab-12&token2=" + digest("AB-12SALT_PLACEHOLDER") + "&x=3&gtag=com.elevenbitstudios.twommobile&gver=1",
					requests.poll(5, TimeUnit.SECONDS));
			// The async send runs on another thread, so the poll waits up to five seconds for it.
			GCMIntentService11BitBase.asyncSendTokenToServer("cd-34");
			assertTrue(requests.poll(5, TimeUnit.SECONDS).startsWith("token1=cd-34&token2=" + digest("CD-34SALT_PLACEHOLDER")));
		}
		finally
		{
			server.stop(0);
		}

		// With the server stopped the synchronous send logs an error beginning Error 2, and no
		// request is recorded.
		GCMIntentService11BitBase.sendTokenToServer("ef-56");
		assertTrue(ShadowLog.getLogsForTag("GCMIntentService11BitBase").stream().anyMatch(l -> l.msg.startsWith("Error 2")));
		assertNull(requests.poll());
	}

	/**
	 * Upper-case hex MD5 of the text's ISO-8859-1 bytes, two digits per byte, the same form the
	 * program sends as token2.
	 */
	private static String digest(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("ISO-8859-1")))
			hex.append(String.format("%02X", b));
		return hex.toString();
	}
}
