/*
 * Handles push messages and registration callbacks from the GCM library and reports the device
 * token to a push server. onMessage reads the text, alert, bar, run, market and url extras and
 * picks a display mode and an action. It can record an in-app alert in public static fields for
 * other code to read, post a status-bar notification whose tap opens the app, a market link or a
 * web page, or do both. The icon, title, target activity, game tag and version are static fields
 * that must be set before use, as BaseApplication does. Token reporting hashes the token and sends
 * both in a GET request, inline or on a new thread.
 */
package com.android.Game11Bits;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GCMIntentService11BitBase extends GCMBaseIntentService
{	
    @SuppressWarnings("rawtypes")
    public static Class notificationResultActivityClass = null;
    
    /**
     * One fixed id is passed to notify, so each new notification replaces the previous one.
     */
    public static int notificationId = -1;
    public static String notificationTitle = "";
    public static int notificationGameIcon;
	/**
	 * Written by onMessage for other code to read and cleared for every message that has extras,
	 * even one later dropped for lacking text.
	 */
	public static boolean alertPending = false;	
	public static String alertText = "";
	public static String alertUrl = "";

	public static String gameTag;
	public static String gameVersion;
	
    private static final String TAG = "GCMIntentService11BitBase";
    /**
     * Last token passed to asyncSendTokenToServer.
     */
    private static String registrationToken = "";

    protected void onMessage(Context context, Intent intent)
    {
    	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage");
        Bundle extras = intent.getExtras();
        
        if (extras != null)
        {
        	alertPending = false;
        	alertText = "";
        	alertUrl = "";
        	
        	String mTextPhrase = extras.getString("text");
        	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - text=\"" + mTextPhrase + "\"");
        	
        	// A message without text is ignored entirely: it gets no alert and no notification.
        	if ((mTextPhrase == null) || mTextPhrase.equals(""))
        	{
        		return;
        	}
        	
            boolean mAlert = false;
            String mAlertStr = extras.getString("alert");
        	
            // A flag is on only when its value is exactly the string 1; any other value, or none,
            // means off.
            if ((mAlertStr != null) && mAlertStr.equals("1"))
            {
            	mAlert = true;
            }
            
            if (mAlert)
            {
            	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - alert=\"" + mAlertStr + "\"");
            }
            
            boolean mBar = false;
            String mBarStr = extras.getString("bar");
        	
            if ((mBarStr != null) && mBarStr.equals("1"))
            {
            	mBar = true;
            }
            
            if (mBar)
            {
            	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - bar=\"" + mBarStr + "\"");
            }
            
            // If neither alert nor bar is requested, the message is still shown as a status-bar
            // notification.
            if (!mAlert && !mBar)
            {
            	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - no display mode defined - choosing default: 'status bar icon'");
            	mBar = true;
            }
        	
            boolean mRun = false;
            String mRunStr = extras.getString("run");
        	
            if ((mRunStr != null) && mRunStr.equals("1"))
            {
            	mRun = true;
            }
            
            String mMarket = null;
            boolean mIsMarket = false;
            String mBrowser = null;
            boolean mIsBrowser = false;
            
            // run=1 skips market and url. Otherwise market wins over url, and with neither the
            // action falls back to run.
            if (mRun)
            {
            	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - run=\"" + mRunStr + "\"");
            }
            else
            {
            	String mMarketStr = extras.getString("market");
            	
            	if (mMarketStr != null)
            	{
	            	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - market=\"" + mMarketStr + "\"");
	            	
	            	if (!mMarketStr.startsWith("market://"))
	            	{
	            		mMarketStr = "market://" + mMarketStr;
	            	}
	            	
	            	mMarket = mMarketStr;
	            	mIsMarket = true;
            	}
            	else
            	{
            		String mBrowserStr = extras.getString("url");
            		
            		if (mBrowserStr != null)
            		{
    	            	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - browser=\"" + mBrowserStr + "\"");
    	            	
    	            	if (!mBrowserStr.startsWith("http://") && !mBrowserStr.startsWith("https://"))
    	            	{
    	            		mBrowserStr = "http://" + mBrowserStr;
    	            	}
    	            	
    	            	mBrowser = mBrowserStr;
    	            	mIsBrowser = true;            		
            		}
            		else
            		{
            	    	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - no action found - choosing default 'runApp' action");
            	    	mRun = true;
            		}
            	}
            }
             
            // The alert keeps a link only for the market or browser actions; for run, alertUrl
            // stays empty.
            if (mAlert)
            {
            	alertPending = true;
            	alertText = mTextPhrase;
            	
                if (mIsMarket)
                {
                	alertUrl = mMarket;
                }
                else if (mIsBrowser)
                {
                	alertUrl = mBrowser;
                }
            }
            
            if (mBar)
            {
                String title = notificationTitle;
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(notificationGameIcon).setContentTitle(title).setContentText(mTextPhrase);            
                Intent resultIntent = null;
                
                // run opens the app's own activity. The external VIEW intents get
                // FLAG_ACTIVITY_NEW_TASK so that the viewer starts in its own task.
                if (mRun)
                {
                    resultIntent = new Intent(this, notificationResultActivityClass);              
                }
                else if (mIsMarket)
                {
                	resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mMarket));
                	resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                else // type == browser
                {
                	resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mBrowser));
                	resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // The stack holds the declared parents of notificationResultActivityClass,
                // followed by the result intent, for every action.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(notificationResultActivityClass);
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it,
                // in line with the single notification id.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);          
                Notification mNotification = mBuilder.build();
                // AUTO_CANCEL removes the notification once it is tapped.
                mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotificationManager.notify(notificationId, mNotification);
            }
        }
    }

    protected void onRegistered(Context context, final String registrationId)
    {
    	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onRegistered");
        // Sends the token inline; asyncSendTokenToServer is the variant that moves the request to
        // a new thread.
        sendTokenToServer(registrationId);
    }

    protected void onUnregistered(Context context, String registrationId)
    {
    	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onUnregistered");
    }
    
    protected void onError(Context context, String errorId)
    {
    	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onError "+errorId);
    }
    
    protected boolean onRecoverableError(Context context, String errorId)
    {
    	Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onRecoverableError "+errorId);
    	
        // Returning true tells the library to keep retrying.
        return true;
    }
    
    /**
     * Synchronized on the class so that concurrent callers update registrationToken one at a time;
     * the request itself runs on the new thread, outside the lock.
     */
    public static synchronized void asyncSendTokenToServer(String i_registrationToken)
    {
    	registrationToken = i_registrationToken;
    	final String registration = registrationToken;
    	
    	new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// work with a copy, just in case..
				sendTokenToServer(new String(registration));
			}
		}).start();
    }
    
    /**
     * Blocks for the whole request. Every failure is logged and swallowed, so callers cannot tell
     * whether the server received the token.
     */
    public static void sendTokenToServer(String i_registrationId)
    {
        URL url = null;
        
        Log.w(TAG, "sendTokenToServer started");
        
        MessageDigest messagedigest;
        
		try
		{
			messagedigest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e2)
		{
			e2.printStackTrace();
			return;
		}

		// The token is upper-cased before the fixed suffix is appended, so tokens that differ only
		// in case give the same digest.
		String textToDigest = i_registrationId.toUpperCase() + "SALT_PLACEHOLDER";
		
		char charBuff[] = new char[textToDigest.length()];
		textToDigest.getChars(0, textToDigest.length(), charBuff, 0);
		byte[] byteBuffer = new byte[textToDigest.length()];
				
		// Each char is cast to a byte, which keeps only its low eight bits.
		for (int i=0; i< textToDigest.length(); i++)
		{
			byteBuffer[i] = (byte) charBuff[i];
		}
		
		messagedigest.update(byteBuffer);
		byte[] digest = messagedigest.digest();
		
    	// Renders the 16-byte MD5 digest as 32 uppercase hex digits; %02X prints a byte as
    	// unsigned, so -1 prints as FF.
    	String digestString = String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
    			digest[0],
    			digest[1],
    			digest[2],
    			digest[3],
    			digest[4],
    			digest[5],
    			digest[6],
    			digest[7],
    			digest[8],
    			digest[9],
    			digest[10],
    			digest[11],
    			digest[12],
    			digest[13],
    			digest[14],
    			digest[15]);
    	
        // The query carries the raw token as token1 and its digest as token2, with x=3 and the
        // game tag and version set by BaseApplication.
        String urlAddress = "http://push-server.example:8080/xray/DeviceHandlerServlet?" + "token1=" + i_registrationId + "&token2=" + digestString + "&x=3" + "&gtag=" + gameTag + "&gver=" + gameVersion;
        
        // the request carries the registration token and its digest, so they stay out of the log
        Log.w(TAG, "[][][] sending registration request");
        
        try
        {
          url = new URL(urlAddress);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	Log.w(TAG, "Error 1: " + e.getMessage());
        	Log.w(TAG, "Error 1 stack: " + Log.getStackTraceString(e));
        }
        
        try
        {
        	// url stays null if it could not be built, and then no request is made.
        	if (url != null)
        	{
               // Opening and closing the response stream is enough to send the GET; the body is
               // never read.
               url.openConnection().getInputStream().close();
        	}
        }
        catch(Exception e)
        {    	
        	Log.w(TAG, "Error 2: " + e.getMessage());
        	Log.w(TAG, "Error 2 stack: " + Log.getStackTraceString(e));
        }
        
        Log.w(TAG, "sendTokenToServer ended");
    }
}
