/*
 * A static bridge from game code to Google Play services. Setters store the activity, the API
 * client and the multiplayer and cloud helpers, and the other methods check these before acting.
 * Sign-in, matchmaking and achievement requests pass a task type to
 * GoogleMainThreadHelper.callMultiplayerTask while holding that class's lock. For achievements a
 * parameter is passed too, so the parameter and its task are set together. Sign-in and matchmaking
 * need only a multiplayer helper, while achievements and cloud saves need a connected client and a
 * non-benchmark build. Return values say whether a request was passed on, not whether it
 * succeeded.
 */
package com.android.Game11Bits;

import android.util.Log;

import com.android.Game11Bits.GoogleMainThreadHelper.eMultiplayerCallType;
import com.google.android.gms.common.api.GoogleApiClient;

public class GLHelperGoogle extends GLHelper
{
	/**
	 * Null until setGoogleApiClient is called; isGoogleAccountLoggedIn treats null as logged out.
	 */
	private static GoogleApiClient mGoogleApiClient;	
	/**
	 * A non-null value is all that sign-in and matchmaking need to pass the request on and return
	 * true.
	 */
	private static GoogleMultiplayer googleMultiplayer = null;
	private static GoogleCloud googleCloud = null;
	
	/**
	 * Writes the gameActivity field inherited from GLHelper.
	 */
	public static void setGameActivity(GameActivity i_gameActivity)
	{
		gameActivity = i_gameActivity;
	};
	
	public static void setGoogleMultiplayer(GoogleMultiplayer i_googleMultiplayer)
	{
		googleMultiplayer = i_googleMultiplayer;
	}

	public static void setGoogleCloud(GoogleCloud i_googleCloud)
	{
		googleCloud = i_googleCloud;
	}
	
	public static void setGoogleApiClient(GoogleApiClient i_mGoogleApiClient)
	{
		mGoogleApiClient = i_mGoogleApiClient;
	}	

	public static boolean googleServicesSignIn()
	{
		Log.w("GoogleMultiplayer", "sign in 1...");
		if (googleMultiplayer != null)
		{
			Log.w("GoogleMultiplayer", "sign in 2... GAMES + CLOUD");
			// The lock is the same monitor that the achievement methods hold around setTaskParam,
			// so this call cannot land between another caller's parameter and its task.
			synchronized (GoogleMainThreadHelper.class)
			{
				GoogleMainThreadHelper.callMultiplayerTask(eMultiplayerCallType.SIGNIN);
			}
			return true;
		}
		return false;
	}
	
	public static boolean googleServicesSignOut()
	{
		Log.w("GoogleMultiplayer", "sign out 1...");
		if (googleMultiplayer != null)
		{
			Log.w("GoogleMultiplayer", "sign out 2... GAMES + CLOUD");
			synchronized (GoogleMainThreadHelper.class)
			{
				GoogleMainThreadHelper.callMultiplayerTask(eMultiplayerCallType.SIGNOUT);
			}
			return true;
		}
		return false;
	}
	
	public static boolean startAutomatch()
	{
		Log.w("GoogleMultiplayer", "start automatch 1");
		if (googleMultiplayer != null)
		{
			Log.w("GoogleMultiplayer", "start automatch 2");
			synchronized (GoogleMainThreadHelper.class)
			{
				GoogleMainThreadHelper.callMultiplayerTask(eMultiplayerCallType.STARTAUTOMATCH);
			}
			return true;
		}
		return false;
	}
	
	public static boolean stopAutomatch()
	{
		Log.w("GoogleMultiplayer", "stop automatch 1");
		if (googleMultiplayer != null)
		{
			Log.w("GoogleMultiplayer", "stop automatch 2");
			synchronized (GoogleMainThreadHelper.class)
			{
				GoogleMainThreadHelper.callMultiplayerTask(eMultiplayerCallType.STOPAUTOMATCH);
			}
			return true;
		}
		return false;
	}

	public static boolean startPlayWithFriend()
	{
		Log.w("GoogleMultiplayer", "start playWithFriend 1");
		if (googleMultiplayer != null)
		{
			Log.w("GoogleMultiplayer", "start playWithFriend 2");
			synchronized (GoogleMainThreadHelper.class)
			{
				GoogleMainThreadHelper.callMultiplayerTask(eMultiplayerCallType.STARTPLAYWITHFRIEND);
			}
			return true;
		}
		return false;
	}

	public static boolean isMultiplayerAvailable()
	{
		return googleMultiplayer != null;
	}
	
	public static boolean isGoogleCloudAvailable()
	{
		return googleCloud != null;
	}
	
	public static boolean isGoogleAccountLoggedIn()
	{
		return ((mGoogleApiClient != null) && mGoogleApiClient.isConnected());
	}
	
	/**
	 * For example, when logged in on a non-benchmark build, the id is stored as the task
	 * parameter, UNLOCKACHIEVEMENT is requested and true is returned; otherwise nothing happens
	 * and false is returned.
	 */
	public static boolean unlockAchievement(String i_achievementId)
	{
    	if (isGoogleAccountLoggedIn() && !isBenchmarkBuild())
    	{
    		synchronized(GoogleMainThreadHelper.class)
    		{
    			GoogleMainThreadHelper.setTaskParam(i_achievementId);
    			GoogleMainThreadHelper.callMultiplayerTask(eMultiplayerCallType.UNLOCKACHIEVEMENT);
    		}
    		return true;
    	}
    	else
    	{
    		return false;
    	}		
	}
	
	/**
	 * Same path as unlockAchievement, but requests INCREMENTACHIEVEMENT with the id as the
	 * parameter.
	 */
	public static boolean incrementAchievement(String i_achievementId)
	{
    	if (isGoogleAccountLoggedIn() && !isBenchmarkBuild())
    	{
    		synchronized(GoogleMainThreadHelper.class)
    		{
    			GoogleMainThreadHelper.setTaskParam(i_achievementId);
    			GoogleMainThreadHelper.callMultiplayerTask(eMultiplayerCallType.INCREMENTACHIEVEMENT);
    		}
    		return true;
    	}
    	else
    	{
    		return false;
    	}		
	}
	
	/**
	 * Leaderboards are not shown through this class; always false.
	 */
	public static boolean displayLeaderboards(String i_leaderboardId)
	{
		return false;
	}
	
	public static boolean displayAllLeaderboards()
	{
		return false;
	}
	
	/**
	 * Needs no parameter, so only the task type is passed under the lock.
	 */
	public static boolean displayAchievements()
	{
    	if (isGoogleAccountLoggedIn() && !isBenchmarkBuild())
    	{
    		synchronized(GoogleMainThreadHelper.class)
    		{
    			GoogleMainThreadHelper.callMultiplayerTask(eMultiplayerCallType.SHOWACHIEVEMENTS);
    		}
    		return true;
    	}
    	else
    	{
    		return false;
    	}		
	}
	
	public static boolean displaySnapshots()
	{
		return false;
	}
		
	/**
	 * Reads straight through googleCloud, without the login or benchmark check made by saveToCloud
	 * and readFromCloud, and returns its data as is.
	 */
	public static byte[] readSnapshotData(String i_snapshotName)
	{
		Log.w("GLHelperGoogle", "readSnapshotData " + googleCloud);
        return googleCloud.LoadSnapshotData(i_snapshotName);        
	}
	
	/**
	 * true means the save was handed to googleCloud, not that it was stored.
	 */
	public static boolean saveToCloud(String i_snapshotName, byte[] i_data, int i_length, String i_description)
	{
		if (isGoogleAccountLoggedIn() && !isBenchmarkBuild())
		{
	        googleCloud.saveToCloud(i_snapshotName, i_data, i_length, i_description);
	        return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * The return value only says that a read was requested; no data comes back through it.
	 */
	public static boolean readFromCloud(String i_snapshotName)
	{
		if (isGoogleAccountLoggedIn() && !isBenchmarkBuild())
		{
	        googleCloud.readFromCloud(i_snapshotName);
	        return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * The avatar, peer and packet methods below report nothing: false, a size of -1 or an empty
	 * name.
	 */
	public static boolean getPlayerAvatar(int i_peerId, byte[] buffer, int i_sizeInBytes, int[] o_sizeW, int[] o_sizeH)
	{
		return false;
	}
	
	public static int getPlayerAvatarSizeInBytes(int i_peerId)
	{
		return -1;
	}

	public static String getPlayerNameByPeerId(int i_peerId)
	{
		return "";
	}	

	public static boolean isGooglePlusAvailable()
	{
		return false;
	}
	
	public static boolean lobbyIsLocalPlayerOwner()
	{
		return false;
	}	

	public static boolean isPlayerConnected(int i_peerId)
	{
		return false;
	}
	public static boolean sendPacket(byte i_channel, int i_peerId, byte[] i_packet, int i_size, boolean i_reliable)
	{
		return false;
	}

	/**
	 * Scores are not reported through this class; always false.
	 */
	public static boolean reportScore(String leaderBoardName, long scoreValue)
	{
		return false;
	}

	public static boolean resetMultiplayer()
	{
		return false;
	}
	
	/**
	 * Always false; no request is sent.
	 */
	public static boolean sendHttpRequestWithUserData(String i_token1, String i_token2)
	{
		return false;
	}
}
