/*
 * Drives GameActivity through Robolectric and checks what reaches the native engine, read from the
 * call log TestSupport.engine keeps as strings such as touchDown(7, 30, 40). start builds the
 * activity with a SourcePath extra, and surface fakes creation and resizing of the view's surface.
 * Tests that need an initialised engine must therefore call start and then surface, in that order.
 * count and last read the same log, which TestSupport.reset empties before each test.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	private ActivityController<GameActivity> controller;
	private GameActivity game;

	@Before
	public void setUp()
	{
		TestSupport.reset();
	}

	private void start()
	{
		controller = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("SourcePath", "/data/app/game.apk")).setup();
		game = controller.get();
	}

	private void surface(int width, int height)
	{
		// Robolectric's fake holder does not call surfaceCreated on its own, so each registered
		// callback gets it before the size change is emitted.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game.mView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
	}

	private static int count(String call)
	{
		return Collections.frequency(TestSupport.engine(), call);
	}

	private static String last()
	{
		List<String> calls = TestSupport.engine();
		return calls.get(calls.size() - 1);
	}

	@Test
	public void displayDiagonalAndAspectRatioReachTheEngineWithTheLongSideFirst()
	{
		Display display = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		shadowOf(display).setRealWidth(1080);
		shadowOf(display).setRealHeight(2400);
		shadowOf(display).setXdpi(400);
		shadowOf(display).setYdpi(400);
		start();
		// 1080 by 2400 pixels at 400 dpi is 2.7 by 6 inches, whose diagonal sqrt(7.29 + 36) is
		// about 6.58, sent as 6.6; the ratio is long side over short, 2400 / 1080 = 2.22222.
		assertTrue(TestSupport.engine().contains("setDisplaySizeInInches(6.6)"));
		assertTrue(TestSupport.engine().contains("setAspectRatio(2.22222)"));
	}

	@Test
	public void firstSurfaceInitialisesTheEngineOnceAndLaterSurfacesResume()
	{
		start();
		surface(1920, 1080);
		String filesDir = game.getApplication().getFilesDir().toString();
		// The first surface passes the SourcePath extra, the files directory, an empty string, the
		// surface size and SDK level 35 to init.
		assertEquals("init(/data/app/game.apk, " + filesDir + ", , 1920, 1080, 35)", last());

		// A second landscape size only changes the resolution, while a portrait size is answered
		// by dropping the native surface.
		surface(2340, 1080);
		assertEquals("changeScreenResolution(2340, 1080)", last());
		surface(1080, 1920);
		assertEquals("nativeSetSurface(null)", last());

		shadowOf(game.mView).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceDestroyed(shadowOf(game.mView).getFakeSurfaceHolder());
		assertTrue(TestSupport.engine().contains("pause(true)"));
		// After the surface is destroyed the engine is paused with true. A new activity instance
		// then resumes it instead of initialising again, so init stays at one call across
		// instances.
		controller.pause().stop().destroy();
		start();
		surface(1920, 1080);
		assertEquals(1, TestSupport.engine().stream().filter(c -> c.startsWith("init(")).count());
		assertEquals("resume()", last());
	}

	@Test
	public void touchesReachTheEngineWithTheirPointerIds()
	{
		start();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 5;
		ids[1].id = 7;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10;
		at[0].y = 20;
		at[1].x = 30;
		at[1].y = 40;
		// The pointer index sits above ACTION_POINTER_INDEX_SHIFT in the action, so this selects
		// the second pointer, id 7 at (30, 40); the engine gets pointer ids, not indices.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int action : new int[] { MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second })
			assertTrue(game.mView.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0)));
		game.mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		game.mView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));

		List<String> calls = TestSupport.engine();
		// A move reports every pointer, while pointer down and up report only the indexed one;
		// plain down and up with one pointer report pointer 0, id 5.
		assertEquals(List.of("touchDown(7, 30, 40)", "touchMove(5, 10, 20)", "touchMove(7, 30, 40)", "touchUp(7, 30, 40)",
				"touchDown(5, 10, 20)", "touchUp(5, 10, 20)"), calls.subList(calls.size() - 6, calls.size()));
	}

	@Test
	public void keysReachTheEngineButRepeatsDoNot()
	{
		start();
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals("keyEvent(96, true) = false", last());
		// A down event with repeat count 1 is not forwarded, so only the first press and the
		// release reach keyEvent; 96 is KEYCODE_BUTTON_A.
		game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals("keyEvent(96, false) = false", last());
		assertEquals(2, TestSupport.engine().stream().filter(c -> c.startsWith("keyEvent(")).count());
	}

	@Test
	public void joystickAxesLoseTheDeadZoneAndTriggersTakeTheLargerAxis()
	{
		int source = InputDevice.SOURCE_JOYSTICK;
		InputDeviceBuilder pad = InputDeviceBuilder.newBuilder().setId(3).setName("pad").setSources(source);
		// Stick and hat axes get a flat of 0.1, and the trigger axes get none.
		for (int axis : new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y })
			pad.addMotionRange(axis, source, -1, 1, 0.1f, 0, 0);
		for (int axis : new int[] { MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS })
			pad.addMotionRange(axis, source, 0, 1, 0, 0, 0);
		start();

		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] axes = { new MotionEvent.PointerCoords() };
		axes[0].setAxisValue(MotionEvent.AXIS_X, 0.55f);
		axes[0].setAxisValue(MotionEvent.AXIS_Y, -0.55f);
		axes[0].setAxisValue(MotionEvent.AXIS_Z, 0.05f);
		axes[0].setAxisValue(MotionEvent.AXIS_LTRIGGER, 0.3f);
		axes[0].setAxisValue(MotionEvent.AXIS_BRAKE, 0.8f);
		axes[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.6f);
		axes[0].setAxisValue(MotionEvent.AXIS_GAS, 0.2f);
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, ids, axes, 0, 0, 1, 1, 3, 0, source, 0);
		shadowOf(event).setDevice(pad.build());
		assertTrue(game.onGenericMotionEvent(event));
		// 0.55 on a stick axis with flat 0.1 arrives as 0.5, matching (0.55 - 0.1) / (1 - 0.1),
		// and Z at 0.05 lies inside the flat and arrives as 0. Each trigger takes the larger of
		// its pair: left trigger 0.3 against brake 0.8 gives 0.8, and right trigger 0.6 against
		// gas 0.2 gives 0.6.
		assertEquals("joystickEvent(0.5, -0.5, 0, 0, 0, 0, 0.8, 0.6)", last());
	}

	@Test
	public void rotationSensorReachesTheEngineAsXyzwOnceEnabled()
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(rotation);
		start();
		GLHelper.EnableDeviceMotionInput(true);
		// Enabling twice still registers a single listener.
		GLHelper.EnableDeviceMotionInput(true);
		assertEquals(1, shadowOf(sensors).getListeners().size());

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] { 0.1f, 0.2f, 0.3f }).build());
		// Only x, y and z are given, so w is expected as sqrt(1 - 0.01 - 0.04 - 0.09) =
		// sqrt(0.86), about 0.927362.
		assertEquals("injectDeviceRotation(0.1, 0.2, 0.3, 0.927362)", last());
	}

	@Test
	public void pauseAndResumeFollowTheSurfaceAndWindowFocus()
	{
		start();
		controller.pause();
		// Pausing before any surface exists sends no pause to the engine.
		assertFalse(TestSupport.engine().contains("pause(false)"));
		controller.resume();
		surface(1920, 1080);

		controller.pause();
		assertEquals("pause(false)", last());
		game.onWindowFocusChanged(false);
		int resumes = count("resume()");
		// After focus is lost, onResume alone does not resume the engine; regaining window focus
		// does, adding exactly one resume().
		controller.resume();
		assertEquals(resumes, count("resume()"));
		game.onWindowFocusChanged(true);
		assertEquals(resumes + 1, count("resume()"));
	}

	@Test
	public void backNotConsumedByTheEngineMovesTheTaskBackAndFinishes()
	{
		start();
		surface(1920, 1080);
		game.onBackPressed();
		// The engine returns false for back, so the activity moves its task to the back and
		// finishes.
		assertTrue(TestSupport.engine().contains("onBackPressed() = false"));
		assertTrue(shadowOf(game).isTaskMovedToBack());
		assertTrue(game.isFinishing());
	}

	@Test
	public void quitFinishesTheGameWithAQuitRequest()
	{
		start();
		GLHelper.Quit();
		assertTrue(game.isFinishing());
		// Quit sets BaseActivity's QuitRequest flag as well as finishing the activity.
		assertTrue((Boolean) TestSupport.getStatic(BaseActivity.class, "QuitRequest"));
	}

	@Test
	public void withoutANetworkTheGameSaysSo()
	{
		start();
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, isNetworkAvailable both returns false and shows a toast.
		assertFalse(game.isNetworkAvailable());
		assertEquals("no internet connection", ShadowToast.getTextOfLatestToast());
	}
}
