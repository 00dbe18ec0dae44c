/*
 * Base game activity that adds the Play Games sign-in flow and, when the games classes are
 * present, creates the multiplayer and cloud helpers and registers them with
 * GoogleMainThreadHelper and GLHelperGoogle. onCreate sets the static GGSAvailable flag, probes
 * the classpath for a realtime multiplayer class and clears the flag if that class cannot be
 * loaded. Sign-in and sign-out requests are ignored while GGSAvailable is false, and sign-in is
 * also ignored while one is pending. The success, sign-out and failure callbacks reset the
 * signed-in and pending flags and report the outcome to GameLib.
 */
package com.android.Game11Bits;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

public class PlatformSpecificBaseActivity
		extends BaseGameActivity
		implements
			OnInvitationReceivedListener {

	/**
	 * Holds only the most recent invitation ID; onInvitationRemoved leaves it unchanged.
	 */
	protected String mIncomingInvitationId; // Set when an invitation is received
	
	protected boolean GGSSignedIn = false;
	protected boolean GGSSignInRequested = false;
	/**
	 * Static, so all instances share it. Every onCreate resets it to true before the class probe
	 * runs.
	 */
	protected static boolean GGSAvailable;
	protected GoogleMultiplayer mMultiplayer;
	protected GoogleCloud mCloud;
	
	
	@Override
	public boolean isSignedIn() {		
		return GGSSignedIn;
	}

	/**
	 * GGSSignInRequested acts as a pending guard: it is set here and cleared only in the three
	 * sign-in callbacks, so repeated requests start one sign-in. The method is synchronized so
	 * that two threads cannot both pass the check before the flag is set.
	 */
	public synchronized void googleServicesSignIn() {
		Log.w("AndroidGame", ">>>>>>>>>>>>>>>>>>>>>>>>>> googleServicesSignIn " + GGSAvailable + " " + GGSSignInRequested);
		if (!GGSAvailable || GGSSignInRequested) return;
		Log.w("AndroidGame", ">>>>>>>>>>>>>>>>>>>>>>>>>> ok 1");
		GGSSignInRequested = true;
		beginUserInitiatedSignIn();
		Log.w("AndroidGame", ">>>>>>>>>>>>>>>>>>>>>>>>>> ok 2");
	}

	public synchronized void googleServicesSignOut() {
		if (!GGSAvailable) return;
		signOut();
	}

	
	@Override
    public void onSignInSucceeded() {
        // notify the game of the signed-in state
        Log.w("PlatformSpecificBaseActivity", "onSignInSucceeded: sign in has succeeded");
        GGSSignedIn = true;
        // Clearing the pending flag lets a later googleServicesSignIn call start a new sign-in.
        GGSSignInRequested = false;
        GameLib.onGoogleServicesSignedIn(true);
    }

    @Override
    public void onSignOutCompleted() {
        Log.w("PlatformSpecificBaseActivity", "onSignInSucceeded: sign out has occurred");
        GGSSignedIn = false;
        GGSSignInRequested = false;
        GameLib.onGoogleServicesSignedOut();
    }

    @Override
    public void onSignInFailed() {
        Log.w("PlatformSpecificBaseActivity", "onSignInFailed: sign in has failed");
    	GGSSignedIn = false;
        GGSSignInRequested = false;
        // Failure is reported through the same GameLib callback as success, with false.
        GameLib.onGoogleServicesSignedIn(false);
    }

	@Override
	public void onInvitationReceived(Invitation invitation) {

		Log.w("PlatformSpecificBaseActivity", "onInvitationReceived");

		mIncomingInvitationId = invitation.getInvitationId();
	}

	@Override
	public void onInvitationRemoved(String invitationId) {

		Log.w("PlatformSpecificBaseActivity", "onInvitationRemoved");

	}

	public void startAutomatch() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w("PlatformSpecificBaseActivity", "onCreate");
        // The client flags are combined with a bitwise OR, so both the games client and the
        // snapshot client are requested.
        setRequestedClients(GameHelper.CLIENT_GAMES | GameHelper.CLIENT_SNAPSHOT);
        
        PlatformSpecificBaseActivity.GGSAvailable = true;
       
        
        super.onCreate(savedInstanceState);
        mHelper.enableDebugLog(true, "PlayDebug");
        
        // Pass the API client to the GL helper.
        GLHelperGoogle.setGoogleApiClient(getApiClient());

        // La intencion es ver que clases hay en el classpath
        // para ver si tenemos los jar de los servicios.
        // se esta usando para sacar de la partida multijugador si no estan los jars.
        if (PlatformSpecificBaseActivity.GGSAvailable)
        {
        	boolean bTest = true;
        	try
        	{
        		// Class.forName throws when the class is absent, so a missing games library lands
        		// in the catch block and clears GGSAvailable.
        		Class cls = Class.forName("com.google.android.gms.games.multiplayer.realtime.RealTimeMessage");
        		if (cls == null)
        			bTest = false;
        	}
        	catch (Exception ex)
        	{
                Log.w("PlatformSpecificBaseActivity", "Class.forName has thrown a controlled exception.");
                bTest = false;
        	}
        	if (!bTest)
                PlatformSpecificBaseActivity.GGSAvailable = false;        		        		
        }
        
        // The helpers are built only when the probe passed; otherwise mMultiplayer and mCloud stay
        // null. The main activity is registered with GoogleMainThreadHelper either way.
        if (PlatformSpecificBaseActivity.GGSAvailable)
        {
        	Log.w("PlatformSpecificBaseActivity", "[][][] GGS AVAILABLE!");
        	mMultiplayer = new GoogleMultiplayer(getApiClient(), this);
        	// initMapping runs right after construction, so achievement names are translated from
        	// the first report on.
        	mMultiplayer.initMapping();
        	GoogleMainThreadHelper.setMultiplayer(mMultiplayer);
            GLHelperGoogle.setGoogleMultiplayer(mMultiplayer);
    		
        	mCloud = new GoogleCloud(getApiClient(), this);
        	GoogleMainThreadHelper.setCloud(mCloud);
            GLHelperGoogle.setGoogleCloud(mCloud);
        }
        else
        	Log.w("PlatformSpecificBaseActivity", "[][][] GGS UNAVAILABLE!");
        
        // Set main activity
        GoogleMainThreadHelper.setMainActivity(this);
	}
	@Override
	protected void onResume() {
		Log.w("PlatformSpecificBaseActivity", "onResume");
		super.onResume();
	}
	
	public boolean acceptPendingInvitation() {
		return false;
	}

	@Override
	public void onActivityResult(int request, int response, Intent data) {
		// The base class handles the result first; this override only logs it.
		super.onActivityResult(request, response, data); 
		Log.w("AndroidGame", "PlatformSpecificBaseActivity - onActivityResult " + request + " " + response);
	}
	
}
