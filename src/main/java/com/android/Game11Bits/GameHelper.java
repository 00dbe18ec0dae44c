/*
 * Wraps one GoogleApiClient, built once in the constructor with the Games API and games scope, the
 * Drive API and app-folder scope, or both, depending on bits of the clients mask. The client calls
 * back into onConnected and onConnectionFailed, which forward to the activity's onSignInSucceeded
 * and onSignInFailed. signOut, and a reconnect-required activity result while connected, forward
 * to onSignOutCompleted. Signed-in state is not stored here: it is read from the client's
 * connection each time.
 */
package com.android.Game11Bits;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;

/**
 * Builds the Play Games client for the requested clients, connects it when the user asks to sign
 * in, and reports the outcome to its BaseGameActivity.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Bit flags for the constructor's clients mask; they can be OR-ed together, so 9 asks for both
	 * the games and the snapshot APIs.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_SNAPSHOT = 8;
	/** Result of a Play Games screen after the user signed out there (GamesActivityResultCodes). */
	public static final int RESULT_RECONNECT_REQUIRED = 10001;

	private final BaseGameActivity mActivity;
	private final GoogleApiClient mClient;
	private boolean mDebugLog = false;
	private String mDebugTag = "GameHelper";

	public GameHelper(BaseGameActivity activity, int clients)
	{
		mActivity = activity;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
		// A mask with neither bit set builds a client with no API added.
		if ((clients & CLIENT_GAMES) != 0)
			builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
		if ((clients & CLIENT_SNAPSHOT) != 0)
			builder.addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER);
		mClient = builder.build();
	}

	public void enableDebugLog(boolean enabled, String tag)
	{
		mDebugLog = enabled;
		mDebugTag = tag;
	}

	private void debugLog(String message)
	{
		if (mDebugLog)
			Log.d(mDebugTag, "GameHelper: " + message);
	}

	public GoogleApiClient getApiClient()
	{
		return mClient;
	}

	public boolean isSignedIn()
	{
		return mClient.isConnected();
	}

	public void beginUserInitiatedSignIn()
	{
		debugLog("beginUserInitiatedSignIn");
		// An already connected client reports success straight away instead of connecting again.
		if (mClient.isConnected())
			mActivity.onSignInSucceeded();
		else
			mClient.connect();
	}

	public void signOut()
	{
		debugLog("signOut");
		if (mClient.isConnected())
		{
			Games.signOut(mClient);
			mClient.disconnect();
		}
		// onSignOutCompleted is called even when nothing was connected, so callers get the
		// callback either way.
		mActivity.onSignOutCompleted();
	}

	public void onActivityResult(int request, int response, Intent data)
	{
		debugLog("onActivityResult " + request + " " + response);
		// Other result codes are ignored, and a reconnect-required result while already
		// disconnected reports nothing.
		if (response == RESULT_RECONNECT_REQUIRED && mClient.isConnected())
		{
			mClient.disconnect();
			mActivity.onSignOutCompleted();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("onConnected");
		mActivity.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		debugLog("onConnectionFailed " + result.getErrorCode());
		mActivity.onSignInFailed();
	}
}
