/*
 * Loads the OpenAL and AndroidGame native libraries once, when the class is first initialized, and
 * declares the native entry points. Through them the Java side passes the game its startup
 * settings, touch, key and joystick input, lifecycle events, OBB lookups, sign-in and multiplayer
 * events and cloud-save data. It also asks the game for answers such as back-button handling and
 * merged save data.
 */
package com.android.Game11Bits;

import android.util.Log;

public class GameLib
{
    //--------------------------------------------------------
    static
    {
        Log.w("GameLib", "load OpenAL");
        // A missing library makes loadLibrary throw, which fails class initialization, so every
        // later use of GameLib then throws as well.
        System.loadLibrary("openal");

        Log.w("GameLib", "load AndroidGame");
        System.loadLibrary("AndroidGame");
    }

    public static native void init(String path, String OBBPath, String language, int width, int height, int dpi);
    public static native void initAnalytics();
    public static native void setAspectRatio(float aRatio);
    public static native void setDisplaySizeInInches(float aInches);
    public static native void touchDown(int finger, float x, float y);
    public static native void touchMove(int finger, float x, float y);
    public static native void touchUp(int finger, float x, float y);
    public static native void changeScreenResolution(int width, int height);
    public static native void setLanguage(String aStr);
    public static native boolean initOBBFile(String aObbFile, int aExpectedSize);
    public static native int getOBBIndex(String aFileName);
    public static native int getOBBOffset(int aIndex);
    public static native int getOBBSize(int aIndex);
    public static native void onDataReceived(int aSrcParticipantId, byte[] aTmpBuffer, int aSize);
    public static native void resume();
    public static native void pause(boolean aLosingFocus);
    public static native boolean keyEvent(int key, boolean down);
    public static native boolean onBackPressed();
    public static native boolean isFinalBuild();
    public static native boolean crcCheck(String aPath, long aCrc);
    public static native int getCampaignCompletionPercent();
    public static native void joystickEvent(float aLeftStickX, float aLeftStickY, float aRightStickX, float aRightStickY, float aDPadX, float aDPadY, float aLeftTrigger, float aRightTrigger);
    public static native void enableJoystick(boolean aEnabled);
    public static native void setAmazonGameCircleEnabled(boolean aEnabled);
    public static native void initNativeInterface();
    /**
     * GoogleMainActivity.onCreate calls this before super.onCreate.
     */
    public static native void requestRenderingFeatures(boolean aQueueHighPriorityEvents, boolean aImmersiveMode, boolean aHideAndroidNavigation);
    public static native void injectDeviceRotation(float aX, float aY, float aZ, float aW);
    public static native void addItemToInAppValidationQueue(String aReceipt, String aItemID, boolean aIsConsumable);
    public static native void onRoomConnected(boolean aSuccess);
    public static native void onGoogleServicesSignedIn(boolean aQuick);
    public static native void onGoogleServicesSignedOut();
    public static native void onMultiplayerRoomCreated();
    public static native void onPeerLeft();
    /**
     * Receives a snapshot's full contents; GoogleCloud.MT_requestReadFromCloud calls it on the UI
     * thread after a successful read, and MT_readFromCloudFailed calls onReadFailed after two
     * failed attempts.
     */
    public static native void onReadCompleted(byte[] aData);
    /**
     * GoogleCloud.openSnapshot passes the local and conflicting snapshot bytes here on a save
     * conflict, and writes the returned array into the conflicting snapshot before resolving.
     */
    public static native byte[] resolveCloudConflict(byte[] aLocalBytes, byte[] aRemoteBytes);
    public static native void onReadFailed();
}
