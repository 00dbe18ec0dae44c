/*
 * Checks LoaderActivity and the static state machine in BaseActivity that moves between Loading,
 * Video and Game. runLoader sets the state to Loading before building the loader, because the
 * loader's outcome depends on it. Containers are supplied either as assets through
 * TestSupport.assets or as an OBB file of a chosen length through TestSupport.obb. In these tests
 * the licence is refused, so the loader finishes and asks to quit while its container checks still
 * take effect.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest
{
	/**
	 * Every container the loader looks for: the intro video, then a .dat and .idx pair per
	 * resource set.
	 */
	private static final String[] CONTAINERS = { "start.mp4", "animations.dat", "animations.idx", "common.dat", "common.idx",
			"scenes.dat", "scenes.idx", "sounds.dat", "sounds.idx", "templates.dat", "templates.idx", "voices.dat", "voices.idx",
			"videos.dat", "videos.idx", "textures.dat", "textures.idx", "textures-pvr.dat", "textures-pvr.idx",
			"textures-ati.dat", "textures-ati.idx", "textures-s3.dat", "textures-s3.idx" };

	@Before
	public void setUp()
	{
		TestSupport.reset();
	}

	private LoaderActivity runLoader()
	{
		BaseActivity.state = BaseActivity.BaseActivityState.Loading;
		return Robolectric.buildActivity(LoaderActivity.class).setup().get();
	}

	private static boolean quitRequested()
	{
		return (Boolean) TestSupport.getStatic(BaseActivity.class, "QuitRequest");
	}

	/** The licence is refused when the loader starts: the checks behind the gate still run in onResume. */
	@Test
	public void containersInAssetsEndTheLoaderAndMoveToVideoWhileTheLicenceGateHolds() throws Exception
	{
		String[] assets = CONTAINERS.clone();
		// Odd indices hold the .dat names, which get a .jet suffix in the assets; the loader still
		// finds the set there and sets the cache path to the empty string.
		for (int i = 1; i < assets.length; i += 2)
			assets[i] += ".jet";
		TestSupport.assets(assets);

		LoaderActivity loader = runLoader();

		assertTrue(loader.isFinishing());
		assertTrue(BaseActivity.FindContainersInAssets);
		assertEquals("", LoaderActivity.getCachePath());
		assertEquals(BaseActivity.BaseActivityState.Video, BaseActivity.state);
		assertTrue(quitRequested());
	}

	@Test
	public void missingContainerFallsThroughToTheObbWhichIsFoundOnlyWithTheObbSizeLength() throws Exception
	{
		// Leaving out start.mp4 is enough for the assets search to fail. An OBB one byte short of
		// obb_size 1048576 is ignored and leaves the cache path null; at exactly that length its
		// directory, with a trailing slash, becomes the cache path and the state stays Loading.
		TestSupport.assets(Arrays.copyOfRange(CONTAINERS, 1, CONTAINERS.length));
		String obbDir = TestSupport.obb(1048575).getParent() + "/";
		runLoader();
		assertFalse(BaseActivity.FindContainersInAssets);
		assertNull(LoaderActivity.getCachePath());

		TestSupport.obb(1048576);
		runLoader();
		assertFalse(BaseActivity.FindContainersInAssets);
		assertEquals(obbDir, LoaderActivity.getCachePath());
		assertEquals(BaseActivity.BaseActivityState.Loading, BaseActivity.state);
	}

	@Test
	public void licenceRefusalMakesAQuitRequestAndTheLauncherFinishes()
	{
		// Only create runs here, yet the refused licence already finishes the loader, requests a
		// quit and leaves IsInitialized false. A launcher then granted storage sees the quit
		// request and finishes, killing the process instead of starting the loader.
		LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).create().get();
		assertTrue(loader.isFinishing());
		assertTrue(quitRequested());
		assertFalse(LoaderActivity.IsInitialized);
		GoogleMainActivity launcher = Robolectric.buildActivity(GoogleMainActivity.class).setup().get();
		TestSupport.answerPermissions(launcher, shadowOf(launcher).getNextStartedActivity(), PackageManager.PERMISSION_GRANTED);

		assertTrue(launcher.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void initialisedLoadingWithAValidObbGoesToVideo() throws Exception
	{
		TestSupport.obb(1048576);
		// Marking the loader initialised lets the launcher skip it: the launcher opens the main
		// OBB with its length, moves to Video and starts VideoActivity.
		LoaderActivity.IsInitialized = true;
		BaseActivity.state = BaseActivity.BaseActivityState.Loading;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		GoogleMainActivity launcher = Robolectric.buildActivity(GoogleMainActivity.class).setup().get();

		assertTrue(TestSupport.engine().contains("initOBBFile(" + BaseActivity.mainOBBPath + ", 1048576) = true"));
		assertEquals(BaseActivity.BaseActivityState.Video, BaseActivity.state);
		assertEquals(VideoActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void childActivitiesMoveTheStateMachine()
	{
		BaseActivity.state = BaseActivity.BaseActivityState.Video;
		// A child finishing successfully advances Video to Game but leaves Loading as it is; a
		// failed finish requests a quit.
		BaseActivity.OnChildActivityFinished(true);
		assertEquals(BaseActivity.BaseActivityState.Game, BaseActivity.state);

		BaseActivity.state = BaseActivity.BaseActivityState.Loading;
		BaseActivity.OnChildActivityFinished(true);
		assertEquals(BaseActivity.BaseActivityState.Loading, BaseActivity.state);
		assertFalse(quitRequested());

		BaseActivity.OnChildActivityFinished(false);
		assertTrue(quitRequested());
	}

	@Test
	public void eachStateStartsItsActivity()
	{
		BaseActivity base = Robolectric.buildActivity(GoogleMainActivity.class).get();
		assertEquals(LoaderActivity.class.getName(), base.getActivityForState(BaseActivity.BaseActivityState.Loading).getComponent().getClassName());
		assertEquals(VideoActivity.class.getName(), base.getActivityForState(BaseActivity.BaseActivityState.Video).getComponent().getClassName());
		assertEquals(GameActivity.class.getName(), base.getActivityForState(BaseActivity.BaseActivityState.Game).getComponent().getClassName());
		// None has no activity and gives null.
		assertNull(base.getActivityForState(BaseActivity.BaseActivityState.None));
	}
}
