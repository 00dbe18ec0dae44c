/*
 * Static helpers the rest of the program calls for platform services: GL context and surface calls
 * forwarded to GLMainView, asset offsets, device and input detection, analytics events, in-app
 * purchase queries, an HTTP POST carrying a digest in its query string, reflective resource lookup
 * and memory figures. All state lives in static fields filled by setters such as SetResources,
 * setGameActivity, setMainView and setInAppDelegate, and several methods dereference those fields
 * without a null check, so the setters must run first. Analytics events are built in three steps
 * that share eventName and eventInfo: PrepareAnalyticsEvent, any number of Add*Param calls, then
 * SubmitAnalyticsEvent. Purchase calls forward to the delegate and fall back to false or null when
 * none is set.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;

import com.apsalar.sdk.Apsalar;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state; the constructor only logs and every other member is static, so one
 * process-wide set of fields is shared by all callers.
 */
public class GLHelper {

	/**
	 * Console tag
	 */
	private static final String TAG = "GLHelper";
	
	/**
	 * Set through setMainView; only EnableDeviceMotionInput reads it, and it skips the call while
	 * this is null.
	 */
	protected static GLMainView gameView;
	/**
	 * Set through setGameActivity. Quit, openUrl, getAppPackageName and getAppVersionCode test it
	 * for null, but the density, TV, sound-settings and benchmark methods dereference it directly,
	 * so they need it set first.
	 */
	protected static GameActivity gameActivity; // Might be null!
	/**
	 * Every purchase wrapper tests this for null and returns false or null, or does nothing, while
	 * it is unset.
	 */
	protected static PurchaseDelegate inAppDelegate; // Might be null!
	/**
	 * Read only by GetResourceOffset, which needs SetResources to have run before it.
	 */
	protected static Resources resources;
	/**
	 * The event under construction: both are null between events, both are set by
	 * PrepareAnalyticsEvent and both are cleared by SubmitAnalyticsEvent.
	 */
	protected static JSONObject eventInfo;
	protected static String eventName;
	/**
	 * Cache for isBenchmarkBuild: the checked flag makes the package-name comparison run once, and
	 * the build flag holds its answer.
	 */
	protected static boolean sIsBenchmarkChecked;
	protected static boolean sIsBenchmarkBuild;
	
	/**
	 * Main context for application
	 */
	private static Context mMainContext;

	/**
	 * Only logs model and manufacturer; no fields are touched.
	 */
	public GLHelper()
	{
		Log.w("GLHelper", String.format("Device model: %s, manufacturer: %s", Build.MODEL, Build.MANUFACTURER));
	}
	
	/**
	 * These GL methods forward straight to the matching static GLMainView method, with no checks
	 * or state of their own.
	 */
	public static void InitGLContext(){
		GLMainView.initGL();
	}
	
	public static void CloseGLContext(){
		GLMainView.closeGL();
	}
	
	public static void InitGLSurface(){
		Log.w(TAG, "InitGLSurface");
		GLMainView.createGLSurface();
	}
	
	public static void DestroyGLSurface(){
		Log.w(TAG, "DestroyGLSurface");
		GLMainView.destroyGLSurface();
	}

	public static void SwapBuffers(){
		GLMainView.swapBuffers();
	}

	public static void SetGLContext() {
		GLMainView.setGLContext();
	}

	public static void SetNullGLContext() {
		GLMainView.setNullGLContext();
	}

	public static void SetResourceCreationGLContext() {
		GLMainView.setResourceCreationGLContext();
	}

	/**
	 * Opens the asset through an AssetFileDescriptor and returns where its data starts within the
	 * file holding it, closing the descriptor before returning. Any IOException, such as a name
	 * with no matching asset, yields 0. The long offset is narrowed to int by the cast.
	 */
	public static int GetResourceOffset(String resName)
	{
		try
		{
			AssetFileDescriptor fd = resources.getAssets().openFd(resName);
			int ret = (int) fd.getStartOffset();
			fd.close();
			return ret;
		}
		catch(IOException ex)
		{
			return 0;
		}
	}
	
	public static void SetResources(Resources res)
	{
		resources = res;
	}
	
	public static void setGameActivity(GameActivity a) {
		gameActivity = a;
	}
	
	/**
	 * Calls the static GameActivity.Quit only after an activity has been registered; otherwise
	 * nothing happens.
	 */
	public static void Quit() 
	{
		if (gameActivity != null) {
			GameActivity.Quit();
		}
	}
	
	public static void setMainView(GLMainView view) {
		gameView = view;
	}
	
	/**
	 * Starts a view intent for the parsed URI from the registered activity; without one the URL is
	 * ignored. If no installed app handles the intent, startActivity throws
	 * ActivityNotFoundException, which is not caught here.
	 */
	public static void openUrl(String url) {
		if (gameActivity != null) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			gameActivity.startActivity(i);
		}
	}
	
	public static void EnableDeviceMotionInput(boolean enable) {
		if (gameView != null) {
			gameView.EnableDeviceMotionInput(enable);
		}
	}
	
	/**
	 * Joins manufacturer and model with a slash; a manufacturer A and model B give "A / B".
	 */
	public static String GetDeviceString() {
		return Build.MANUFACTURER + " / " + Build.MODEL;
	}
	
	public static String GetOSVersionString() {
		return Build.VERSION.RELEASE;	
	}
	
	/**
	 * Locale.toString joins language and country with an underscore, such as en_US.
	 */
	public static String GetSystemLanguage() {
		return Locale.getDefault().toString();
	}
	
	/**
	 * The manufacturer must match exactly, case included, before the model is compared against
	 * five fixed model strings, also exactly.
	 */
	public static boolean RunsOnKindle() {
		if (Build.MANUFACTURER.equals("Amazon") == false) return false;
		
		return Build.MODEL.equals("Kindle Fire") || Build.MODEL.equals("KFOT") 
			|| Build.MODEL.equals("KFTT") || Build.MODEL.equals("KFJWI") || Build.MODEL.equals("KFJWA");
	}
	
	/**
	 * Treats a device as TV-like when the package manager reports neither telephony nor a
	 * touchscreen; a tablet with touch but no telephony gives false. Needs gameActivity.
	 */
	public static boolean IsAndroidTV() {
		Log.w(TAG, String.format("IsAndroidTV: %s, manufacturer: %s", Build.MODEL, Build.MANUFACTURER));
		// This definition may not catch all devices
		return (gameActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) == false 
				&& gameActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) == false); 
	}
	
	/**
	 * Exact manufacturer match first, then a case-sensitive prefix test on the model.
	 */
	public static boolean IsNvidiaShield() {
		Log.w(TAG, String.format("IsNvidiaShield: %s, manufacturer: %s", Build.MODEL, Build.MANUFACTURER));
		if (Build.MANUFACTURER.equals("NVIDIA") == false) return false;
		
		if (Build.MODEL.startsWith("SHIELD")) return true;
		else return false;
	}
	
	/**
	 * Same pattern as the check above: exact manufacturer, then a model prefix.
	 */
	public static boolean IsFireTV() {
		Log.w(TAG, String.format("IsFireTV: %s, manufacturer: %s", Build.MODEL, Build.MANUFACTURER));
		
		if (Build.MANUFACTURER.equals("Amazon") == false) return false;
		
		if (Build.MODEL.startsWith("AFT")) return true; //Fire TV models start with AFT
		else return false;
	}
	
	/**
	 * ORs the source bits of every input device into one mask and returns true only when all bits
	 * of 0x611 are set in it. Because the bits are pooled, two devices that each carry part of the
	 * mask count together: sources 0x601 on one and 0x010 on another give 0x611.
	 */
	public static boolean IsJoystickPresent() {
		int[] deviceIds = InputDevice.getDeviceIds();
		int joySources = 0;
		for (int i = 0; i < deviceIds.length; i++) {
		    InputDevice dev = InputDevice.getDevice(deviceIds[i]);
		    Log.w(TAG, String.format("DeviceSource: %x", dev.getSources()));
		    joySources = joySources | dev.getSources();

		}
		Log.w(TAG, String.format("JoystickSource: %x", 0x611));
		return (joySources & 0x611) == 0x611;
	}
	
	/**
	 * Pools source bits the same way, then returns true when every bit of either the touchpad or
	 * the touchscreen constant is present; with no input devices the pooled mask is 0 and the
	 * result is false.
	 */
	public static boolean IsTouchPresent() {
		int[] deviceIds = InputDevice.getDeviceIds();
		int touchscreenSources = 0;
		for (int i = 0; i < deviceIds.length; i++) {
		    InputDevice dev = InputDevice.getDevice(deviceIds[i]);
		    Log.w(TAG, String.format("DeviceSource: %x", dev.getSources()));
		    touchscreenSources = touchscreenSources | dev.getSources();
		    
		}
		// Each test needs the whole constant rather than one shared bit, since the source
		// constants also carry class bits.
		if ((touchscreenSources & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
		{
			return true;	
		}
		if ((touchscreenSources & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN)
		{
			return true;	
		}
		return false;
	}
	
	/**
	 * Reads physical pixels per inch along X from the application's display metrics; needs
	 * gameActivity.
	 */
	public static float GetScreenXDensity(){
		DisplayMetrics metrics = gameActivity.getApplicationContext().getResources().getDisplayMetrics();
		Log.w(TAG, String.format("GetScreenXDensity: %f", metrics.xdpi));

		return metrics.xdpi;
	}
	
	/**
	 * Same as the X method, for the vertical axis.
	 */
	public static float GetScreenYDensity(){
		DisplayMetrics metrics = gameActivity.getApplicationContext().getResources().getDisplayMetrics();
		Log.w(TAG, String.format("GetScreenYDensity: %f", metrics.ydpi));

		return metrics.ydpi;
	}

	/**
	 * Sends one named event at once, without touching the pending-event state.
	 */
	public static void AnalyticsEvent(String name) {
		Log.w(TAG, String.format("AnalyticsEvent: %s", name));
		// Send event to analytics tool here
		Apsalar.event(name);
	}
	
	/**
	 * Same immediate send, with one string parameter.
	 */
	public static void AnalyticsEvent(String name, String param) {
		Log.w(TAG, String.format("AnalyticsEvent: %s with param %s", name, param));
		// Send event to analytics tool here
		Apsalar.event(name, param);
	}	
	
	/**
	 * Starts a new event only when none is pending; a second call before SubmitAnalyticsEvent
	 * returns false and keeps the first event's name and data.
	 */
	public static boolean PrepareAnalyticsEvent(String name) {
		// call this method to start preparing data for one analytics event
	    if (eventInfo == null && eventName == null) {
	    	Log.w(TAG, String.format("Report %s created", name));
	    	eventName = name;
	    	eventInfo = new JSONObject();
	    	return true;
	    } else {
	    	Log.w(TAG, String.format("Report %s failed", name));
	    	return false;
	    }
	}
	
	/**
	 * Adds to the pending event's JSON; with no pending event the value is logged and dropped. A
	 * repeated name replaces the earlier value, as JSONObject.put does.
	 */
	public static void AddIntParamToAnalyticsEvent(String name, int param) {
		if (eventInfo != null) {
			// add param of integer type
			try {
				Log.w(TAG, String.format("Report param: %s=%d", name, param));
				eventInfo.put(name, param);
			} catch(JSONException e) {
				Log.w(TAG, String.format("Report param: %s=%d - EXCEPTION!", name, param));
			}
		} else {
			Log.w(TAG, String.format("Report param: %s - eventInfo is null!", name));
		}
	}
	
	/**
	 * The float is widened to double for JSONObject.put, which throws JSONException for NaN or
	 * infinite values; that case is only logged, so the key is not added.
	 */
	public static void AddFloatParamToAnalyticsEvent(String name, float param) {
		if (eventInfo != null) {
			// add param of float type
			try {
				Log.w(TAG, String.format("Report param: %s=%f", name, param));
				eventInfo.put(name, param);
			} catch(JSONException e) {
				Log.w(TAG, String.format("Report param: %s=%f - EXCEPTION!", name, param));
			}
		} else {
			Log.w(TAG, String.format("Report param: %s - eventInfo is null!", name));
		}	
	}
	
	/**
	 * Strings go in as given; a null value removes the name from the JSON instead of storing it.
	 */
	public static void AddStrParamToAnalyticsEvent(String name, String param) {
		if (eventInfo != null) {
			// add param of string type
			try {
				Log.w(TAG, String.format("Report param: %s=%s", name, param));
				eventInfo.put(name, param);
			} catch(JSONException e) {
				Log.w(TAG, String.format("Report param: %s=%s - EXCEPTION!", name, param));
			}
		} else {
			Log.w(TAG, String.format("Report param: %s - eventInfo is null!", name));
		}			
	}
	
	/**
	 * Sends the event only if both name and data exist, then clears both in every case, so the
	 * next PrepareAnalyticsEvent succeeds even after a failed submit.
	 */
	public static void SubmitAnalyticsEvent() {
		// call this method to end preparing data in one event and send it to analytics tool 
		if (eventInfo != null && eventName != null) {
			Apsalar.eventJSON(eventName, eventInfo);
			
			Log.w(TAG, "Report submited!");
		} else {
			Log.w(TAG, "Report not submited - eventInfo or eventName is null!");
		}
		eventName = null;
		eventInfo = null;
	}
	
	/**
	 * Replaces the delegate; passing null turns every purchase wrapper below into its fallback.
	 */
	public static void setInAppDelegate(PurchaseDelegate delegate) {
		if (delegate == null) Log.w(TAG, "purchase delegate set to null");
		else Log.w(TAG, "purchase delegate set to not null");
		inAppDelegate = delegate;
	}
	
	/**
	 * Returns the delegate's answer, or false without a delegate, so false can mean either a
	 * failed request or no delegate.
	 */
	public static boolean requestPurchase(String productId) {
		boolean result = false;

		if (GLHelper.inAppDelegate != null) {
			Log.w(TAG, "requesting purchase...");
			result = GLHelper.inAppDelegate.requestPurchase(productId);
			if (result) Log.w(TAG, "purchase request success");
			else Log.w(TAG, "purchase request failed!");
		} else Log.w(TAG, "trying to send purchase request with null PurchaseDelegate! Ignoring...");
		
		return result;
	}
	
	/**
	 * Same pattern: false when there is no delegate.
	 */
	public static boolean isInAppPurchasePurchased(String productId) {
		boolean result = false;
		
		if (GLHelper.inAppDelegate != null) {
			Log.w(TAG, "isInAppPurchasePurchased requesting purchase...");
			result = GLHelper.inAppDelegate.isInAppPurchasePurchased(productId);
			if (result) Log.w(TAG, "isInAppPurchasePurchased purchase request success");
			else Log.w(TAG, "isInAppPurchasePurchased purchase request failed!");
		} else Log.w(TAG, "isInAppPurchasePurchased trying to send purchase request with null PurchaseDelegate! Ignoring...");
		
		return result;
	}
	
	/**
	 * Returns null when there is no delegate; the title, description and currency getters below
	 * follow the same pattern.
	 */
	public static String getProductPrice(String productId) {
		String result = null;	
		if (GLHelper.inAppDelegate != null) {
			Log.w(TAG, "getting product price...");
			result = GLHelper.inAppDelegate.getProductPrice(productId);
		} else Log.w(TAG, "trying to get product price with null PurchaseDelegate! Ignoring...");
		
		return result;
	}
	
	public static String getProductTitle(String productId) {
		String result = null;	
		if (GLHelper.inAppDelegate != null) {
			Log.w(TAG, "getting product title...");
			result = GLHelper.inAppDelegate.getProductTitle(productId);
		} else Log.w(TAG, "trying to get product title with null PurchaseDelegate! Ignoring...");
		return result;
	}	
	
	public static String getProductDescription(String productId) {
		String result = null;	
		if (GLHelper.inAppDelegate != null) {
			Log.w(TAG, "getting product description...");
			result = GLHelper.inAppDelegate.getProductDescription(productId);
		} else Log.w(TAG, "trying to get product description with null PurchaseDelegate! Ignoring...");
		
		return result;
	}
	
	public static String getDefaultCurrency() {
		String result = null;	
		if (GLHelper.inAppDelegate != null) {
			Log.w(TAG, "getting default currency...");
			result = GLHelper.inAppDelegate.getDefaultCurrency();
		} else Log.w(TAG, "trying to get default currency with null PurchaseDelegate! Ignoring...");
		
		return result;		
	}
	
	private static boolean isNetworkAvailable() {
		if (GLHelper.inAppDelegate != null) {
			Log.w(TAG, "checking internet connection...");
			return GLHelper.inAppDelegate.isNetworkAvailable();
		} else Log.w(TAG, "trying to check internet connection with null PurchaseDelegate! Ignoring...");
		
		return false;		
	}
	
	/**
	 * Passes the array to the delegate unchanged; without a delegate the request is dropped and
	 * isProductInfoReady keeps returning false.
	 */
	public static void downloadProductInfo(String[] products) {
		if (GLHelper.inAppDelegate != null) {
			Log.w(TAG, "downloading product info...");
			GLHelper.inAppDelegate.downloadProductInfo(products);
		} else Log.w(TAG, "trying to download product info with null PurchaseDelegate! Ignoring...");
	}
	
	/**
	 * False when no delegate is set; the success path logs nothing.
	 */
	public static boolean isProductInfoReady() {
		boolean result = false;
		
		if (GLHelper.inAppDelegate != null) { 
			result = GLHelper.inAppDelegate.isProductInfoReady();
		} else Log.w(TAG, "trying to check product info with null PurchaseDelegate! Ignoring...");
			
		return result;
	}
	
	/**
	 * Forwards to the delegate; false when none is set.
	 */
	public static boolean checkError() {
		boolean result = false;
		
		if (GLHelper.inAppDelegate != null) {
			result = GLHelper.inAppDelegate.checkError();
		} else Log.w(TAG, "trying to check error info with null checkError! Ignoring...");
			
		return result;
	}
	
	/**
	 * Without a delegate returns false, the same value the other boolean wrappers give in that
	 * case.
	 */
	public static boolean areInAppPurchasesAvailable() {
		
		boolean result = false;
		
		if (GLHelper.inAppDelegate != null) { 
			Log.w(TAG, "checking purchases availibility...");
			result = GLHelper.inAppDelegate.areInAppPurchasesAvailable();
			if (result) Log.w(TAG, "delegate is present; purchases available!");
			else Log.w(TAG, "delegate is present; purchases unavailable!");
		} else Log.w(TAG, "delegate is null; purchases unavailable!");
		
		return result;		
	}
	
	/**
	 * Forwards silently; without a delegate nothing happens and nothing is logged.
	 */
	public static void restoreTransactions() {
		if (GLHelper.inAppDelegate != null) GLHelper.inAppDelegate.restoreTransactions();
	}
	
	public static void confirmPurchase(String productId) {
		if (GLHelper.inAppDelegate != null) GLHelper.inAppDelegate.confirmPurchase(productId);
	}
	
	/**
	 * First asks the package manager for activities handling the vendor settings action, and any
	 * match returns true. Otherwise falls back to an exact manufacturer match on an SDK level
	 * above ICE_CREAM_SANDWICH_MR1, that is 16 or later. Needs gameActivity.
	 */
	public static boolean IsHtcSoundEnhancerAvailable() {
		Intent intent = new Intent("com.htc.HtcSoundEnhancerSetting.ShowSettingPage");
		List<ResolveInfo> resolveInfos = gameActivity.getPackageManager().queryIntentActivities(intent, 0);
		if (resolveInfos.isEmpty() == false) {
			Log.w(TAG, "IsHtcSoundEnhancerAvailable: TRUE");
		} else {
			Log.w(TAG, "IsHtcSoundEnhancerAvailable: FALSE");
		}
		if (resolveInfos.isEmpty() == false) {
			return true;
		}
		
		boolean isHtcAndNewApi = ("HTC".equals(Build.MANUFACTURER) && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
		Log.w(TAG, "IsHtcSoundEnhancerAvailable: " + Build.MANUFACTURER + "  " + Build.VERSION.SDK_INT);
		return isHtcAndNewApi;
	}
	
	public static boolean IsHtcDevice() {
		boolean isHtc = ("HTC".equals(Build.MANUFACTURER));
		Log.w(TAG, "IsHtcDevice: " + Build.MANUFACTURER);		
		return isHtc;
	}
	
	/**
	 * Mirrors the availability check: launches the vendor settings action when an activity
	 * resolves it, else opens the general system settings under the same manufacturer and SDK
	 * fallback, else does nothing.
	 */
	public static void StartHtcSoundEnhancer() {
		Intent intent = new Intent("com.htc.HtcSoundEnhancerSetting.ShowSettingPage");
		List<ResolveInfo> resolveInfos = gameActivity.getPackageManager().queryIntentActivities(intent, 0);
		if (resolveInfos.isEmpty() == false)
		{
			gameActivity.startActivity(intent);
		}
		else
		{
			boolean isHtcAndNewApi = ("HTC".equals(Build.MANUFACTURER) && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
			if (isHtcAndNewApi)
			{
				intent = new Intent(Settings.ACTION_SETTINGS);
				gameActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Appends a fixed suffix to the JSON, hashes it with MD5, adds the digest as uppercase hex in
	 * an x parameter plus uue=1, then POSTs the original JSON as UTF-8. Returns true only for a
	 * 2xx status; a protocol or I/O error gives false. The request runs synchronously on the
	 * calling thread, and since "?x=" is appended directly the URL must not already carry a query
	 * string.
	 */
	public static boolean sendHttpRequest (String json, String url)
	{
		boolean result = false;
		MessageDigest md = null;
		Log.w("AndroidNetworking", "sendHttpRequest");
		
		try
		{
			// A missing MD5 algorithm aborts before any network work and returns false.
			md = MessageDigest.getInstance("MD5");
		} 
		catch (NoSuchAlgorithmException e1)
		{

			e1.printStackTrace();
			return false;
		}
		
		String jsonForDigest = json + new String("ValidationString");
		// The chars are copied out so each can be narrowed to one byte, so the digest covers those
		// bytes and not a UTF-8 encoding: the char 0x0142 is stored as the single byte 0x42.
		char[] jsonCharArray = new char[jsonForDigest.length()];
		jsonForDigest.getChars(0, jsonForDigest.length(), jsonCharArray, 0);
		byte[] bytes = new byte[jsonForDigest.length()];
		for ( int i = 0; i < jsonForDigest.length(); ++i )
		{
			// char is 16 bit, byte is 8 bit: only the low byte is kept
			bytes[i] = (byte)jsonCharArray[i]; 
		}
		
		// MD5 always yields 16 bytes, which the format below indexes 0 to 15.
		byte[] digest = md.digest(bytes);
	
		// Each Byte argument to %02X prints as unsigned, so a digest byte of -1 becomes FF and 10
		// becomes 0A, giving 32 hex characters.
		url += "?x=" +  String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
				digest[0], digest[1], digest[2], digest[3], digest[4], digest[5], digest[6], digest[7], 
				digest[8], digest[9], digest[10], digest[11], digest[12], digest[13], digest[14], digest[15]);
		url += "&uue=1";
		
		Log.w("AndroidNetworking", "sendHttpRequest: url = " + url);
		Log.w("AndroidNetworking", "sendHttpRequest: json = " + json);
		
		// A new client per call; its connection manager is shut down once the request finishes or
		// a caught protocol or I/O error occurs.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try
		{
			httppost.setEntity(new StringEntity(json, "UTF-8"));
			// Integer division keeps only the status class: 204 / 100 is 2, so true; 302 / 100 is
			// 3, so false. The response body is never read.
			result = httpclient.execute(httppost).getStatusLine().getStatusCode() / 100 == 2;
			
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
			
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		Log.w("AndroidNetworking", "sendHttpRequest: result = " + (result?"ok":"fail") );		
		return result;
		
	}

	public static int getSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Empty string when no activity has been registered.
	 */
	public static String getAppPackageName() { 
		if (gameActivity == null) return "";
		else return gameActivity.getPackageName(); 
	}
	
	/**
	 * 0 when no activity is registered or the package lookup throws; otherwise the versionCode of
	 * this app's own package.
	 */
	public static int getAppVersionCode() {
		int versionCode = 0;
		
		if (gameActivity == null) return 0;
		
		try {
			PackageInfo pInfo = gameActivity.getPackageManager().getPackageInfo(getAppPackageName(), 0);
			if (pInfo != null) {
				versionCode = pInfo.versionCode;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return versionCode;
	}
	
	/**
	 * Reads the named field of the app's R string class, casts its value to Integer as a resource
	 * id and resolves the text through the context. Any failure on the way, such as a missing
	 * field, a non-Integer value or an unknown id, returns null.
	 */
	public static String getStringResource(Context context, String name) {
		
		String result = null;
		
		try {
			Object nameObject = getResource(context, name);
			if (nameObject != null) {
				Log.w(TAG, "getStringResource: cast to integer");
				Integer nameid = (Integer) nameObject;
				Log.w(TAG, "getStringResource: integer object: " + nameid.toString());		
				int nameInt = nameid.intValue();
				Log.w(TAG, "getStringResource: integer value: " + nameInt);
				result = context.getString(nameInt);
				Log.w(TAG, "getStringResource: string value: " + result);
			}
		} catch (Exception ex) {
			// ignore
			Log.w(TAG, "getStringResource: ERROR! Returning null...");
		}
				
		return result;
	}
	
	/**
	 * Same as the two-argument form, but the type picks the R nested class, and getResource
	 * retries a fallback package when the first class or field is missing.
	 */
	public static String getStringResource(Context context, String name, String type) {
		
		String result = null;

		try {
			Object nameObject = getResource(context, name, type);
			if (nameObject != null) {
				Log.w(TAG, "getStringResource: cast to integer");
				Integer nameid = (Integer) nameObject;
				Log.w(TAG, "getStringResource: integer object: " + nameid.toString());		
				int nameInt = nameid.intValue();
				Log.w(TAG, "getStringResource: integer value: " + nameInt);
				result = context.getString(nameInt);
				Log.w(TAG, "getStringResource: string value: " + result);
			}
		} catch (Exception ex) {
			// ignore
			Log.w(TAG, "getStringResource: ERROR! Returning null...");
		}
		
		return result;
	}	
	
	/**
	 * Plain holder, written and read in this class only through these two methods.
	 */
	public static void setMainContext(Context context) { 
		mMainContext = context; 
	}
	
	public static Context getMainContext() { 
		return mMainContext; 
	}

	/**
	 * Defaults to parsing a string resource.
	 */
	public static int getIntResource(Context context, String name) {
		return getIntResource(context, name, false);
	}
	
	/**
	 * With useInteger true it returns the value of the R field itself, which is the resource id,
	 * not a looked-up value. With false it reads the string resource and parses it: "42" gives 42,
	 * while "4.2", " 42" or a missing resource give 0.
	 */
	public static int getIntResource(Context context, String name, boolean useInteger)
	{
		int result = 0;

		if (useInteger) {
			try {
				Object nameObject = getResource(context, name);
				if (nameObject != null) {
					Log.w(TAG, "getIntResource: cast to integer");
					Integer nameid = (Integer) nameObject;
					Log.w(TAG, "getIntResource: integer object: " + nameid.toString());					
					int nameInt = nameid.intValue();
					Log.w(TAG, "getIntResource: integer value: " + nameInt);
					result = nameInt;
				}
			} catch (Exception ex) {
				// ignore
				Log.w(TAG, "getIntResource: ERROR! Returning 0...");
			}
		} else {
			String strResult = getStringResource(context, name);
			if (strResult != null) {
				try {
					result = Integer.parseInt(strResult);
				} catch(Exception ex) {
					Log.w(TAG, "getIntResource: error while parsing \"" + strResult + "\". Returning 0...");
				}
			} else {
				Log.w(TAG, "getIntResource: error - parsing null. Returning 0...");
			}
		}
		
		return result;
	}
	
	/**
	 * Typed variant, again parsing by default.
	 */
	public static int getIntResource(Context context, String name, String type) {
		return getIntResource(context, name, type, false);
	}
	
	/**
	 * Same two paths as the untyped version, using the type-aware lookups so the fallback package
	 * applies to both.
	 */
	public static int getIntResource(Context context, String name, String type, boolean useInteger)
	{
		int result = 0;

		if (useInteger) {
			try {
				Object nameObject = getResource(context, name, type);
				if (nameObject != null) {
					Log.w(TAG, "getIntResource: cast to integer");
					Integer nameid = (Integer) nameObject;
					Log.w(TAG, "getIntResource: integer object: " + nameid.toString());					
					int nameInt = nameid.intValue();
					Log.w(TAG, "getIntResource: integer value: " + nameInt);
					result = nameInt;
				}
			} catch (Exception ex) {
				// ignore
				Log.w(TAG, "getIntResource: ERROR! Returning 0...");
			}
		} else {
			String strResult = getStringResource(context, name, type);
			if (strResult != null) {
				try {
					result = Integer.parseInt(strResult);
				} catch(Exception ex) {
					Log.w(TAG, "getIntResource: error while parsing \"" + strResult + "\". Returning 0...");
				}
			} else {
				Log.w(TAG, "getIntResource: error - parsing null. Returning 0...");
			}
		}
		
		return result;
	}
	
	/**
	 * Builds "<package>.R$string" from the context's package name, loads it by reflection and
	 * reads the named static field with a null receiver; for package a.b and name title it reads
	 * a.b.R$string.title. Any failure is logged with its stack trace and null is returned, with no
	 * fallback.
	 */
	public static Object getResource(Context context, String name) {
		Object result = null;
		String className = context.getPackageName() + ".R$string";
		try {
			Log.w(TAG, "getResource: get class \"" + className + "\"");
			Class<?> clazz = Class.forName(className);
			Log.w(TAG, "getResource: get field \"" + name + "\"");
			Field field = clazz.getDeclaredField(name);
			Log.w(TAG, "getResource: get value object");
			result = field.get(null);
			 
			String resultStr; 
			if (result == null) resultStr = "<<NULL>>";
			else resultStr = result.toString();
			
			Log.w(TAG, "getResource: value object retrieved: " + resultStr);
		} catch (Exception ex) {
			Log.w(TAG, "getResource EXCEPTION: className=" + className + ", name=" + name);
			Log.w(TAG, Log.getStackTraceString(ex)); 
		}
		
		return result;
	} 
	
	/**
	 * The type selects the nested class: type "integer" gives "<package>.R$integer".
	 */
	public static Object getResource(Context context, String name, String type) {
		Object result = null;
		String className = context.getPackageName() + ".R$" + type;
		try {
			Log.w(TAG, "getResource: get class \"" + className + "\"");
			Class<?> clazz = Class.forName(className);
			Log.w(TAG, "getResource: get field \"" + name + "\"");
			Field field = clazz.getDeclaredField(name);
			Log.w(TAG, "getResource: get value object");
			result = field.get(null);

			String resultStr; 
			if (result == null) resultStr = "<<NULL>>";
			else resultStr = result.toString();
			
			Log.w(TAG, "getResource: value object retrieved: " + resultStr);			
		} catch (Exception ex) {
			// On any failure with the context's package, the same type and field are tried in one
			// fixed package; if that also fails the result is null.
			className = "com.elevenbitstudios.twommobile." + "R$" + type;
			try {
				Log.w(TAG, "getResource: get class \"" + className + "\"");
				Class<?> clazz = Class.forName(className);
				Log.w(TAG, "getResource: get field \"" + name + "\"");
				Field field = clazz.getDeclaredField(name);
				Log.w(TAG, "getResource: get value object");
				result = field.get(null);
				
				String resultStr; 
				if (result == null) resultStr = "<<NULL>>";
				else resultStr = result.toString();
				
				Log.w(TAG, "getResource: value object retrieved: " + resultStr);					
			} catch (Exception ex2) {
				Log.w(TAG, "getResource EXCEPTION: className=" + className + ", name=" + name);
				Log.w(TAG, Log.getStackTraceString(ex2)); 
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Native-heap figures from Debug are divided by 1024*1024 to give megabytes as floats, so
	 * 3145728 bytes becomes 3.0.
	 */
	public static float getNativeHeapAllocatedSize() {
		return ((float)android.os.Debug.getNativeHeapAllocatedSize()) / (1024.0f * 1024.0f);
	}
	
	public static float getFreeMemgetNativeHeapFreeSizeorySize() {
		return ((float)android.os.Debug.getNativeHeapFreeSize()) / (1024.0f * 1024.0f);
	}
	
	public static float getNativeHeapSize() {
		return ((float)android.os.Debug.getNativeHeapSize()) / (1024.0f * 1024.0f);
	}
	
	/**
	 * Runtime.totalMemory is the heap the VM currently holds, freeMemory its unused part and
	 * maxMemory the limit it may grow to; each is scaled to megabytes like the native figures.
	 */
	public static float getAllocatedMemory() {
	    long total = Runtime.getRuntime().totalMemory();
	    return ((float)total) / (1024.0f * 1024.0f);
	}

	public static float getFreeMemory() {
	    long free = Runtime.getRuntime().freeMemory();
	    return ((float)free) / (1024.0f * 1024.0f);
	}

	public static float getMaxMemory() {
	    long max = Runtime.getRuntime().maxMemory();
	    return ((float)max) / (1024.0f * 1024.0f);
	}	
	
	/**
	 * On the first call, compares the package name case-insensitively with one fixed benchmark
	 * package and caches the answer in the two static flags. Later calls skip the lookup, so
	 * gameActivity only has to be set by the first call.
	 */
	public static boolean isBenchmarkBuild()
	{
		
		if (sIsBenchmarkChecked == false)
		{
			sIsBenchmarkBuild = gameActivity.getPackageName().equalsIgnoreCase("com.elevenbitstudios.anomaly2Benchmark");
			sIsBenchmarkChecked = true;
		}
		
		return sIsBenchmarkBuild;
		
	}
	

}
