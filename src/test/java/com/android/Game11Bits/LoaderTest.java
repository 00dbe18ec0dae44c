package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest
{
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
		LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return loader;
	}

	private static boolean quitRequested()
	{
		return (Boolean) TestSupport.getStatic(BaseActivity.class, "QuitRequest");
	}

	@Test
	public void containersInAssetsEndTheLoaderAndMoveToVideo() throws Exception
	{
		String[] assets = CONTAINERS.clone();
		for (int i = 1; i < assets.length; i += 2)
			assets[i] += ".jet";
		TestSupport.assets(assets);

		LoaderActivity loader = runLoader();

		assertTrue(loader.isFinishing());
		assertTrue(BaseActivity.FindContainersInAssets);
		assertEquals(BaseActivity.BaseActivityState.Video, BaseActivity.state);
		assertFalse(quitRequested());
	}

	@Test
	public void missingContainerFallsThroughToTheLicenceWhichRefusesAndQuits() throws Exception
	{
		TestSupport.assets(java.util.Arrays.copyOfRange(CONTAINERS, 1, CONTAINERS.length));

		LoaderActivity loader = runLoader();

		assertFalse(BaseActivity.FindContainersInAssets);
		assertTrue(loader.isFinishing());
		assertTrue(quitRequested());
		assertEquals(BaseActivity.BaseActivityState.Loading, BaseActivity.state);
	}

	@Test
	public void mainObbIsFoundOnlyWithTheObbSizeLength() throws Exception
	{
		TestSupport.obb(1048576);
		LoaderActivity loader = runLoader();
		assertTrue(loader.isFinishing());
		assertFalse(quitRequested());

		TestSupport.reset();
		TestSupport.obb(1048575);
		runLoader();
		assertTrue(quitRequested());
	}

	@Test
	public void licenceRefusalMakesTheLauncherFinish()
	{
		BaseActivity.state = BaseActivity.BaseActivityState.Loading;
		runLoader();
		GoogleMainActivity launcher = Robolectric.buildActivity(GoogleMainActivity.class).setup().get();
		TestSupport.answerPermissions(launcher, shadowOf(launcher).getNextStartedActivity(), android.content.pm.PackageManager.PERMISSION_GRANTED);

		assertTrue(launcher.isFinishing());
		assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void initialisedLoadingWithAValidObbGoesToVideo() throws Exception
	{
		TestSupport.obb(1048576);
		LoaderActivity.IsInitialized = true;
		BaseActivity.state = BaseActivity.BaseActivityState.Loading;
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		GoogleMainActivity launcher = Robolectric.buildActivity(GoogleMainActivity.class).create().get();

		assertTrue(TestSupport.engine().get(TestSupport.engine().size() - 1).endsWith(", 1048576) = true"));
		assertEquals(BaseActivity.BaseActivityState.Video, BaseActivity.state);
		assertEquals(VideoActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void childActivitiesMoveTheStateMachine()
	{
		BaseActivity.state = BaseActivity.BaseActivityState.Video;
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
		assertNull(base.getActivityForState(BaseActivity.BaseActivityState.None));
	}
}
