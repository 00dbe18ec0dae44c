// Stand-in for the Apsalar analytics SDK (not served by any registry): there is no analytics
// server here, so each event is written to the log (tag "Apsalar").
package com.apsalar.sdk;

import android.util.Log;

import org.json.JSONObject;

import java.util.Arrays;

public class Apsalar
{
	public static void event(String name, Object... args)
	{
		Log.i("Apsalar", "event " + name + " " + Arrays.toString(args));
	}

	public static void eventJSON(String name, JSONObject args)
	{
		Log.i("Apsalar", "eventJSON " + name + " " + args);
	}
}
