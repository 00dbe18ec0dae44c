/*
 * Checks how GoogleMainActivity handles the storage permission it requests on start. Granting it
 * starts analytics and the LoaderActivity, and refusing with a rationale shows a dialog. Refusing
 * for good shows a toast and quits after a delay, and a result carrying no grants changes nothing.
 * Robolectric records requestPermissions as a started intent with the REQUEST_PERMISSIONS action,
 * which answer pops and replies to through TestSupport.answerPermissions.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

	private GoogleMainActivity launcher;

	@Before
	public void setUp()
	{
		TestSupport.reset();
		launcher = Robolectric.buildActivity(GoogleMainActivity.class).setup().get();
	}

	/** Answers the storage permission request that the launcher made last. */
	private void answer(int result)
	{
		Intent request = shadowOf(launcher).getNextStartedActivity();
		assertEquals(REQUEST_PERMISSIONS, request.getAction());
		// The request is popped before replying, so later getNextStartedActivity calls see only
		// what the answer causes.
		TestSupport.answerPermissions(launcher, request, result);
	}

	@Test
	public void grantedStoragePermissionInitializesAndStartsLoader()
	{
		assertEquals(STORAGE, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
		// Analytics is not set up until the permission is granted.
		assertFalse(TestSupport.engine().contains("initAnalytics()"));

		answer(PackageManager.PERMISSION_GRANTED);

		assertTrue(TestSupport.engine().contains("initAnalytics()"));
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(LoaderActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.hasExtra("SourcePath"));
	}

	@Test
	public void storagePermissionHeldAlreadyStartsLoaderOnce()
	{
		// The first launcher's request is discarded. With the permission already held, a second
		// launcher starts the loader directly and starts nothing else, not even a permission
		// request.
		shadowOf(launcher).getNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		GoogleMainActivity again = Robolectric.buildActivity(GoogleMainActivity.class).setup().get();

		assertEquals(LoaderActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void refusalWithRationaleShowsDialogWhoseRetryAsksAgainAndWhoseOtherButtonQuits()
	{
		shadowOf(launcher.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		answer(PackageManager.PERMISSION_DENIED);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Permissions Required", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		assertEquals("Without this permission the application is unable to open. Are you sure you want to deny this permission?",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The positive button asks again, so the launcher keeps running and a second request waits
		// for answer.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(launcher.isFinishing());

		answer(PackageManager.PERMISSION_DENIED);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button quits: running the queued work is expected to throw
		// SecurityException, after which the activity is finishing and the process is recorded as
		// killed.
		assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
		assertTrue(launcher.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void refusalForGoodShowsToastThenQuitsWhenTheTimerEnds()
	{
		shadowOf(launcher.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
		answer(PackageManager.PERMISSION_DENIED);

		assertEquals("Please go to settings and enable permissions", ShadowToast.getTextOfLatestToast());
		assertFalse(launcher.isFinishing());
		// The quit waits on a timer, and idling the looper for three seconds runs it.
		assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void resultWithoutGrantsDoesNothing()
	{
		// A cancelled result with no data carries no grants, so no dialog, toast, loader or
		// analytics follow.
		shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);

		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertFalse(launcher.isFinishing());
		assertFalse(TestSupport.engine().contains("initAnalytics()"));
	}
}
