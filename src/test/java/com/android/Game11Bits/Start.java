package com.android.Game11Bits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the program on Robolectric, playing the Android system's part and no more: it starts the
 * launcher activity (or -Dactivity=<class>, as am start would), grants a runtime permission
 * request, starts each activity that the running one asks for with the intent it passed, hands a
 * result back to a startActivityForResult caller, gives the game screen a landscape surface, and
 * prints the app's log as it goes. It stops when the program quits or waits for input.
 * Run: mvn test -Dtest=Start [-Dactivity=com.android.Game11Bits.GameActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/** An activity on the task's stack, and what its starter waits for. */
	private static class Running
	{
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
	}

	private final Deque<Running> stack = new ArrayDeque<Running>();

	@Test
	public void run()
	{
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity");
		Intent intent = name == null
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent().setClassName(context, name);
		start(intent, -1);
		boolean surface = false;
		for (int step = 0; step < 100 && !stack.isEmpty(); step++)
		{
			Running top = stack.peek();
			Activity activity = top.controller.get();
			ShadowActivity shadow = shadowOf(activity);
			ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
			if (activity.isFinishing())
			{
				finish(top);
			}
			else if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()))
			{
				System.out.println("[system] granting " + String.join(", ", shadow.getLastRequestedPermission().requestedPermissions));
				TestSupport.answerPermissions(activity, next.intent, PackageManager.PERMISSION_GRANTED);
			}
			else if (next != null && next.intent.getComponent() != null)
			{
				top.controller.pause().stop();
				start(next.intent, next.requestCode);
			}
			else if (next != null)
			{
				System.out.println("[system] no activity here for " + next.intent);
			}
			else if (activity instanceof GameActivity && !surface)
			{
				surface = true;
				SurfaceView view = ((GameActivity) activity).mView;
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
				System.out.println("[system] game surface created, 1920x1080");
				for (SurfaceHolder.Callback callback : holder.getCallbacks())
					callback.surfaceCreated(holder);
				holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1920, 1080);
			}
			else
			{
				System.out.println("[system] " + activity.getClass().getSimpleName() + " waits for input");
				return;
			}
		}
		System.out.println("[system] the program has quit");
	}

	private void start(Intent intent, int requestCode)
	{
		System.out.println("[system] starting " + intent.getComponent().getClassName());
		Running running = new Running();
		running.intent = intent;
		running.requestCode = requestCode;
		try
		{
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			running.controller = Robolectric.buildActivity(cls, intent);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("no such activity: " + intent.getComponent().getClassName(), e);
		}
		stack.push(running);
		running.controller.setup();
	}

	private void finish(Running top)
	{
		Activity activity = top.controller.get();
		System.out.println("[system] " + activity.getClass().getSimpleName() + " finished");
		stack.pop();
		top.controller.pause().stop().destroy();
		if (stack.isEmpty())
			return;
		Running caller = stack.peek();
		if (top.requestCode >= 0)
		{
			ShadowActivity shadow = shadowOf(activity);
			shadowOf(caller.controller.get()).receiveResult(top.intent, shadow.getResultCode(), shadow.getResultIntent());
		}
		caller.controller.restart().resume();
	}
}
