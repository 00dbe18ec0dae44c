package com.android.Game11Bits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;

import com.android.vending.billing.util.IabHelper;
import com.google.android.gms.games.Games;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Shared by the tests: the program's static state reset, the engine's log, files the program looks for. */
final class TestSupport
{
	/** Puts back the static state the program keeps, so that no test sees another's; the program's System.exit throws. */
	static void reset()
	{
		if (System.getSecurityManager() == null)
		{
			System.setSecurityManager(new SecurityManager()
			{
				@Override
				public void checkPermission(Permission permission)
				{
				}

				/** The program's own System.exit is stopped; the test runner's is let through. */
				@Override
				public void checkExit(int status)
				{
					for (StackTraceElement frame : new Throwable().getStackTrace())
					{
						if (frame.getClassName().startsWith("com.android.Game11Bits.") && !frame.getClassName().startsWith(TestSupport.class.getName()))
							throw new SecurityException("System.exit(" + status + ")");
					}
				}
			});
		}
		set(BaseActivity.class, "state", BaseActivity.BaseActivityState.None);
		set(BaseActivity.class, "initialState", BaseActivity.BaseActivityState.Video);
		set(BaseActivity.class, "QuitRequest", false);
		BaseActivity.FindContainersInAssets = false;
		BaseActivity.mainOBBPath = null;
		LoaderActivity.IsInitialized = false;
		set(LoaderActivity.class, "cachePath", null);
		set(GLMainView.class, "initialized", false);
		set(GLMainView.class, "surfaceCreated", false);
		set(GLMainView.class, "focus", false);
		GameActivity.mPurchaseDelegate = null;
		GameActivity.mActivity = null;
		GLHelper.gameActivity = null;
		GLHelper.gameView = null;
		GLHelper.inAppDelegate = null;
		GLHelper.eventInfo = null;
		GLHelper.eventName = null;
		GLHelper.sIsBenchmarkChecked = false;
		set(GLHelperGoogle.class, "googleMultiplayer", null);
		set(GLHelperGoogle.class, "googleCloud", null);
		set(GLHelperGoogle.class, "mGoogleApiClient", null);
		GoogleMainThreadHelper.setMainActivity(null);
		GoogleMainThreadHelper.setMultiplayer(null);
		GoogleMainThreadHelper.setCloud(null);
		GoogleMainThreadHelper.resetParams();
		IabHelper.resetStore();
		Games.Achievements.unlocked.clear();
		Games.Achievements.steps.clear();
	}

	/**
	 * Gives the app these assets (a few bytes each), as the APK would hold them: Robolectric reads
	 * assets from the resource APK only, so they come in a test-made APK added to the app's assets.
	 */
	static void assets(String... names) throws Exception
	{
		File apk = File.createTempFile("assets", ".apk", new File("target"));
		apk.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk)))
		{
			byte[] data = "clip".getBytes();
			CRC32 crc = new CRC32();
			crc.update(data);
			for (String name : names)
			{
				ZipEntry entry = new ZipEntry("assets/" + name);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(data);
			}
		}
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(RuntimeEnvironment.getApplication().getAssets(), apk.getAbsolutePath());
	}

	/** Answers an activity's permission request as the system does, every permission with the given result. */
	static void answerPermissions(Activity activity, Intent request, int result)
	{
		String[] names = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		int[] results = new int[names.length];
		Arrays.fill(results, result);
		if (result == PackageManager.PERMISSION_GRANTED)
			shadowOf(activity.getApplication()).grantPermissions(names);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}

	/** What the engine stand-in received, in order. */
	static List<String> engine()
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidGame"))
			calls.add(item.msg);
		return calls;
	}

	/** The main OBB where the program looks for it: <external>/Android/obb/<package>/main.<version>.<package>.obb. */
	static File obb(long length) throws IOException
	{
		String pkg = "com.elevenbitstudios.twommobile";
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
		dir.mkdirs();
		File f = new File(dir, "main.1." + pkg + ".obb");
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
		{
			raf.setLength(length);
		}
		return f;
	}

	static Object get(Object target, String name)
	{
		try
		{
			Field f = field(target.getClass(), name);
			return f.get(target);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static Object getStatic(Class<?> cls, String name)
	{
		try
		{
			return field(cls, name).get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Class<?> cls, String name, Object value)
	{
		try
		{
			field(cls, name).set(null, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException
	{
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}
}
