/*
 * Drives the Play Games glue through the static GLHelperGoogle calls the engine uses, on a
 * Robolectric GameActivity, and checks what reaches the fake Games service and what the engine is
 * told. Each test starts from TestSupport.reset and a freshly set-up activity, and keeps that
 * activity's client so it can open snapshots directly. Sign-in lands only once the main looper is
 * idled, so tests idle it before relying on a connected client. The engine's callbacks are read
 * back as log lines under its tag, and sign-in attempts are counted by their debug log line.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
	private GameActivity game;
	/**
	 * The helper's own client, taken once in setUp; the conflict test disconnects and reconnects
	 * this same instance.
	 */
	private GoogleApiClient client;

	@Before
	public void setUp()
	{
		// Runs first because the program keeps its activity, helpers and client in static fields
		// that would otherwise carry over from the previous test.
		TestSupport.reset();
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		client = game.getApiClient();
	}

	/**
	 * A true answer only means the request was taken; the connection itself completes when the
	 * posted main-thread work is run.
	 */
	private void signIn()
	{
		assertTrue(GLHelperGoogle.googleServicesSignIn());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches whole messages only, so a message that merely starts with or contains the text is
	 * not counted.
	 */
	private static long count(String tag, String message)
	{
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(message)).count();
	}

	/**
	 * Opens synchronously on the kept client; with create false a name never saved yields no
	 * snapshot, which the last conflict check relies on.
	 */
	private Snapshots.OpenSnapshotResult open(String name, boolean create)
	{
		return Games.Snapshots.open(client, name, create).await();
	}

	private static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void signInOnceAtATimeThenSignOut()
	{
		// The second request arrives while the first is pending: it is still answered true, but
		// the debug log shows only one sign-in begun.
		assertTrue(GLHelperGoogle.googleServicesSignIn());
		assertTrue(GLHelperGoogle.googleServicesSignIn());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("PlayDebug", "GameHelper: beginUserInitiatedSignIn"));
		assertTrue(TestSupport.engine().contains("onGoogleServicesSignedIn(true)"));
		assertTrue(GLHelperGoogle.isGoogleAccountLoggedIn());

		// An invitation that arrives while signed in is kept on the activity by its id.
		game.onInvitationReceived(new Invitation("invitation-1"));
		assertEquals("invitation-1", game.mIncomingInvitationId);

		assertTrue(GLHelperGoogle.googleServicesSignOut());
		assertTrue(TestSupport.engine().contains("onGoogleServicesSignedOut()"));
		assertFalse(GLHelperGoogle.isGoogleAccountLoggedIn());
	}

	@Test
	public void failedSignInIsReportedAndLetsTheNextRequestThrough()
	{
		// The first request is left pending and then failed by hand with result code 7; the engine
		// must hear false, and the pending state must clear so the next request starts a second
		// attempt.
		GLHelperGoogle.googleServicesSignIn();
		game.mHelper.onConnectionFailed(new ConnectionResult(7));
		assertTrue(TestSupport.engine().contains("onGoogleServicesSignedIn(false)"));
		GLHelperGoogle.googleServicesSignIn();
		assertEquals(2, count("PlayDebug", "GameHelper: beginUserInitiatedSignIn"));

		// With the program's static references cleared again, sign-in and sign-out both answer
		// false.
		TestSupport.reset();
		assertFalse(GLHelperGoogle.googleServicesSignIn());
		assertFalse(GLHelperGoogle.googleServicesSignOut());
	}

	@Test
	public void achievementsReachTheServiceUnderTheirPlayGamesIdsOnlyWhenSignedInAndTheirScreenCanSignOut()
	{
		// Before sign-in every achievement call answers false and nothing reaches the service.
		assertFalse(GLHelperGoogle.unlockAchievement("SURVIVED_THE_WAR_M"));
		assertFalse(GLHelperGoogle.incrementAchievement("USE_RADIO_3_TIMES_M"));
		assertFalse(GLHelperGoogle.displayAchievements());
		assertTrue(Games.Achievements.unlocked.isEmpty() && Games.Achievements.steps.isEmpty());

		signIn();
		// Known engine names are sent under their Play Games ids and an unmapped name goes through
		// unchanged; the two increments add up to 2 steps under the mapped id.
		assertTrue(GLHelperGoogle.unlockAchievement("SURVIVED_THE_WAR_M"));
		assertTrue(GLHelperGoogle.unlockAchievement("UNMAPPED_ACHIEVEMENT"));
		GLHelperGoogle.incrementAchievement("USE_RADIO_3_TIMES_M");
		GLHelperGoogle.incrementAchievement("USE_RADIO_3_TIMES_M");
		assertEquals(java.util.Set.of("CgkIvqarxrIEEAIQAQ", "UNMAPPED_ACHIEVEMENT"), Games.Achievements.unlocked);
		assertEquals(Map.of("CgkIvqarxrIEEAIQBQ", 2), Games.Achievements.steps);

		// The screen is started for result with REQUEST_ACHIEVEMENTS, so whatever it returns comes
		// back through onActivityResult.
		assertTrue(GLHelperGoogle.displayAchievements());
		ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GoogleMultiplayer.REQUEST_ACHIEVEMENTS, shown.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());

		// RESULT_RECONNECT_REQUIRED from that screen counts as a sign-out, and the engine is told.
		shadowOf(game).receiveResult(shown.intent, GameHelper.RESULT_RECONNECT_REQUIRED, null);
		assertTrue(TestSupport.engine().contains("onGoogleServicesSignedOut()"));
		assertFalse(GLHelperGoogle.isGoogleAccountLoggedIn());
	}

	@Test
	public void savedGameIsReadBackToTheEngine()
	{
		// Cloud save and read refuse with false before sign-in.
		assertFalse(GLHelperGoogle.saveToCloud("slot1", bytes("day 12"), 6, "Day 12"));
		assertFalse(GLHelperGoogle.readFromCloud("slot1"));
		signIn();
		// The save takes the bytes, their length (6 here) and a description; the stored snapshot
		// holds both and gets a cover image.
		assertTrue(GLHelperGoogle.saveToCloud("slot1", bytes("day 12"), 6, "Day 12"));

		Snapshot saved = open("slot1", false).getSnapshot();
		assertArrayEquals(bytes("day 12"), saved.getSnapshotContents().readFully());
		assertEquals("Day 12", saved.getMetadata().getDescription());
		assertNotNull(saved.getMetadata().getCoverImageUri());
		// Closed without committing, so that the program's read below can open the same slot.
		Games.Snapshots.discardAndClose(client, saved);

		// each read closes the saved game, so that the next read or save can open it
		assertTrue(GLHelperGoogle.readFromCloud("slot1"));
		// The engine receives the bytes with their count; readSnapshotData opens the slot again
		// and returns them, and the next save replaces them.
		assertTrue(TestSupport.engine().contains("onReadCompleted(6 bytes: day 12)"));
		assertArrayEquals(bytes("day 12"), GLHelperGoogle.readSnapshotData("slot1"));
		assertTrue(GLHelperGoogle.saveToCloud("slot1", bytes("day 13"), 6, "Day 13"));
		assertArrayEquals(bytes("day 13"), GLHelperGoogle.readSnapshotData("slot1"));
	}

	@Test
	public void readThatCannotOpenIsRetriedOnceThenReportedAsFailed()
	{
		signIn();
		GLHelperGoogle.googleServicesSignOut();
		// Calling the cloud object directly skips the signed-in check, so the open fails on the
		// disconnected client: one retry is logged, then a stop, and the engine hears onReadFailed
		// with no data.
		game.mCloud.readFromCloud("slot1");
		assertEquals(1, count("GoogleCloud", "retrying..."));
		assertEquals(1, count("GoogleCloud", "NOT RETRYING"));
		assertTrue(TestSupport.engine().contains("onReadFailed()"));
		assertFalse(TestSupport.engine().stream().anyMatch(c -> c.startsWith("onReadCompleted")));
	}

	@Test
	public void taskParametersAreCopiedIntoTheTaskAndResetOncePosted() throws Exception
	{
		byte[] data = bytes("abc");
		// Plays the engine thread: holding the GoogleMainThreadHelper class lock keeps the two
		// setters and the post together as one step.
		Thread engine = new Thread(() -> {
			synchronized (GoogleMainThreadHelper.class)
			{
				GoogleMainThreadHelper.setTaskParam("slot1");
				GoogleMainThreadHelper.setTaskParam(data);
				GoogleMainThreadHelper.callCloudTask(GoogleMainThreadHelper.eCloudCallType.PULLDATA);
			}
			// Changing the caller's array after posting must not reach the task, which still
			// delivers abc below.
			data[0] = 'X';
		});
		engine.start();
		engine.join();
		// Posting clears both shared parameters at once, before the task runs, so the next call
		// starts from null.
		assertNull(TestSupport.getStatic(GoogleMainThreadHelper.class, "sStringParam"));
		assertNull(TestSupport.getStatic(GoogleMainThreadHelper.class, "sByteArrParam"));
		// The task runs only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestSupport.engine().contains("onReadCompleted(3 bytes: abc)"));
	}

	@Test
	public void conflictIsMergedByTheEngineAndResolvedWithTheMergedBytes()
	{
		signIn();
		// A second connected client acts as another device, so commits to slot2 from both clients
		// leave a conflict.
		GoogleApiClient otherDevice = new GoogleApiClient.Builder(game, hint -> {}, null).build();
		otherDevice.connect();
		shadowOf(Looper.getMainLooper()).idle();
		Snapshot first = open("slot2", true).getSnapshot();
		Snapshot second = Games.Snapshots.open(otherDevice, "slot2", true).await().getSnapshot();
		SnapshotMetadataChange change = new SnapshotMetadataChange.Builder().setDescription("saved").build();
		first.getSnapshotContents().writeBytes(bytes("local"));
		Games.Snapshots.commitAndClose(client, first, change);
		second.getSnapshotContents().writeBytes(bytes("remote"));
		Games.Snapshots.commitAndClose(otherDevice, second, change);

		// The third open reports STATUS_SNAPSHOT_CONFLICT rather than a plain snapshot.
		Snapshots.OpenSnapshotResult conflict = open("slot2", true);
		assertEquals(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, conflict.getStatus().getStatusCode());
		// a resolve that fails hands back no snapshot and leaves the conflict for the next open
		client.disconnect();
		// With the client disconnected the resolve cannot go through, so openSnapshot returns
		// null.
		assertNull(game.mCloud.openSnapshot(conflict));
		client.connect();
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh open after reconnecting still reports the conflict; openSnapshot hands the
		// engine both versions and resolves with what the engine returns, the local 5 bytes here.
		Snapshot resolved = game.mCloud.openSnapshot(open("slot2", true));

		assertTrue(TestSupport.engine().contains("resolveCloudConflict local(5 bytes: local)"));
		assertTrue(TestSupport.engine().contains("resolveCloudConflict remote(6 bytes: remote)"));
		assertArrayEquals(bytes("local"), resolved.getSnapshotContents().readFully());
		Games.Snapshots.discardAndClose(client, resolved);
		// A later open is plain OK and holds the merged bytes, so the resolve was committed.
		Snapshots.OpenSnapshotResult after = open("slot2", true);
		assertEquals(GamesStatusCodes.STATUS_OK, after.getStatus().getStatusCode());
		assertArrayEquals(bytes("local"), after.getSnapshot().getSnapshotContents().readFully());

		// An open that found no snapshot gives null from openSnapshot too.
		assertNull(game.mCloud.openSnapshot(open("missing", false)));
	}
}
