package com.android.Game11Bits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Activity base for Play Games: owns the GameHelper that signs in and out, and hands the helper's
 * outcome to the subclass through onSignInSucceeded, onSignInFailed and onSignOutCompleted.
 */
public abstract class BaseGameActivity extends Activity
{
	protected GameHelper mHelper;
	protected int mRequestedClients = GameHelper.CLIENT_GAMES;

	/** Sets the Play Games clients (GameHelper.CLIENT_*) to build; call it before onCreate. */
	protected void setRequestedClients(int requestedClients)
	{
		mRequestedClients = requestedClients;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mHelper = new GameHelper(this, mRequestedClients);
	}

	@Override
	public void onActivityResult(int request, int response, Intent data)
	{
		super.onActivityResult(request, response, data);
		mHelper.onActivityResult(request, response, data);
	}

	public GoogleApiClient getApiClient()
	{
		return mHelper.getApiClient();
	}

	public boolean isSignedIn()
	{
		return mHelper.isSignedIn();
	}

	public void beginUserInitiatedSignIn()
	{
		mHelper.beginUserInitiatedSignIn();
	}

	public void signOut()
	{
		mHelper.signOut();
	}

	public abstract void onSignInSucceeded();

	public abstract void onSignInFailed();

	public abstract void onSignOutCompleted();
}
