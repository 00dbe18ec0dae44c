/*
 * Moves Google services and cloud calls from worker threads onto the UI thread. Callers stage
 * arguments in static fields with setTaskParam. callMultiplayerTask or callCloudTask then copies
 * them into a new instance, clears the statics and posts that instance with runOnUiThread on the
 * registered activity. run dispatches to the registered GoogleMultiplayer or GoogleCloud by
 * whichever call type is not NONE. The staging fields are shared by all threads and setTaskParam
 * takes no lock, so GoogleCloud.readFromCloud holds the class lock around its setTaskParam and
 * call sequence.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.util.Log;

public class GoogleMainThreadHelper implements Runnable
{
    //--------------------------------------------------------
    public enum ePlusCallType
    {
        NONE,
        SIGNIN,
        SIGNOUT
    }

    //--------------------------------------------------------
    public enum eMultiplayerCallType
    {
        NONE,
        SIGNIN,
        SIGNOUT,
        STARTAUTOMATCH,
        STOPAUTOMATCH,
        STARTPLAYWITHFRIEND,
        SHOWACHIEVEMENTS,
        SHOWSNAPSHOTS,
        SHOWLEADERBOARDS,
        SHOWALLLEADERBOARDS,
        REPORTSCORE,
        UNLOCKACHIEVEMENT,
        INCREMENTACHIEVEMENT
    }

    //--------------------------------------------------------
    public enum eCloudCallType
    {
        NONE,
        PULLDATA,
        FAILURE
    }


    //--------------------------------------------------------
    static private Activity         sMainActivity       = null;
    /**
     * The call methods need these registered instances, and run uses them; the setters write them
     * under the class lock, and a call made before both the activity and the matching service are
     * set returns false.
     */
    static private GoogleMultiplayer sMultiplayer        = null;
    static private GoogleCloud       sCloud              = null;

    /**
     * Staging slots filled by setTaskParam and read by the next call method; resetParams returns
     * them to -1 or null.
     */
    static private int              sIntParam;
    static private byte[]           sByteArrParam       = null;
    static private long             sLongParam;
    static private String           sStringParam        = null;

    //--------------------------------------------------------
    static public void setMainActivity(Activity aParam)
    {
        synchronized (GoogleMainThreadHelper.class)
        {
            sMainActivity = aParam;
        }
    }

    //--------------------------------------------------------
    static public void setMultiplayer(GoogleMultiplayer aParam)
    {
        synchronized (GoogleMainThreadHelper.class)
        {
            sMultiplayer = aParam;
        }
    }

    //--------------------------------------------------------
    static public void setCloud(GoogleCloud aParam)
    {
        synchronized (GoogleMainThreadHelper.class)
        {
            sCloud = aParam;
        }
    }

    //--------------------------------------------------------
    static public boolean callMultiplayerTask(eMultiplayerCallType aType)
    {
        Log.w("GoogleMultiplayer", "callMultiplayerTask 1");

        // On this early return the staged parameters are not cleared, so they carry over to the
        // next call.
        if (sMainActivity == null || sMultiplayer == null || aType == eMultiplayerCallType.NONE)
            return false;

        Log.w("GoogleMultiplayer", "callMultiplayerTask 2");
        // A multiplayer task takes only the long and string slots; the int and byte-array slots
        // are cleared without being used.
        GoogleMainThreadHelper helper = new GoogleMainThreadHelper(aType, sLongParam, sStringParam);
        resetParams();
        // Posting runs the helper later on the UI thread, or at once when already on it, so a
        // worker thread does not wait for it.
        sMainActivity.runOnUiThread(helper);

        return true;
    }

    //--------------------------------------------------------
    static public boolean callPlusTask(ePlusCallType aType)
    {
        // Always returns false and posts nothing, so plus calls are never run.
        return false;
    }

    //--------------------------------------------------------
    static public boolean callCloudTask(eCloudCallType aType)
    {
        Log.w("GoogleMultiplayer", "callCloudTask 1");
        if (sMainActivity == null || sCloud == null || aType == eCloudCallType.NONE)
            return false;

        Log.w("GoogleMultiplayer", "callCloudTask 2");
        // A cloud task takes the string and byte-array slots; readFromCloud stages the snapshot
        // name and its bytes for PULLDATA.
        GoogleMainThreadHelper helper = new GoogleMainThreadHelper(aType, sStringParam, sByteArrParam);
        resetParams();
        sMainActivity.runOnUiThread(helper);

        return true;
    }

    //--------------------------------------------------------
    static public void setTaskParam(int aParam)
    {
        sIntParam = aParam;
    }

    //--------------------------------------------------------
    static public void setTaskParam(long aParam)
    {
        sLongParam = aParam;
    }

    //--------------------------------------------------------
    static public void setTaskParam(String aParam)
    {
        sStringParam = aParam;
    }

    //--------------------------------------------------------
    static public void setTaskParam(byte[] aParam)
    {
        sByteArrParam = aParam;
    }

    //--------------------------------------------------------
    static public void resetParams()
    {
        // -1 and null match the defaults of the instance fields.
        sIntParam     = -1;
        sLongParam    = -1;
        sByteArrParam = null;
        sStringParam  = null;
    }

    //--------------------------------------------------------
    private eMultiplayerCallType mMultiplayerCallType   = eMultiplayerCallType.NONE;
    /**
     * Each constructor sets exactly one call type and the others stay NONE, which run uses to pick
     * its branch.
     */
    private eCloudCallType       mCloudCallType         = eCloudCallType.NONE;
    private ePlusCallType        mPlusCallType          = ePlusCallType.NONE;

    private int                  mIntParam              = -1;
    private byte[]               mByteArrParam          = null;
    private long                 mLongParam             = -1;
    private String               mStringParam           = null;

    //--------------------------------------------------------
    private GoogleMainThreadHelper(eMultiplayerCallType aType, long aParam1, String aParam2)
    {
        mMultiplayerCallType = aType;
        mLongParam           = aParam1;

        // Reads the static sStringParam, which callMultiplayerTask also passes as aParam2, before
        // resetParams clears it; new String makes a separate String object.
        if (sStringParam != null)
            mStringParam = new String(sStringParam);
    }

    //--------------------------------------------------------
    private GoogleMainThreadHelper(eCloudCallType aType, String aParam1, byte[] aParam2)
    {
        mCloudCallType = aType;
        mStringParam   = aParam1;

        // The array is copied so that later changes to the caller's buffer do not reach the posted
        // task; a null array stays null.
        if (aParam2 != null)
        {
            mByteArrParam = new byte[aParam2.length];
            System.arraycopy(aParam2, 0, mByteArrParam, 0, aParam2.length);
        }
    }

    //--------------------------------------------------------
    private GoogleMainThreadHelper(ePlusCallType aType)
    {
        mPlusCallType = aType;
    }

    //--------------------------------------------------------
    public void run()
    {
        // Multiplayer is checked first, although each constructor sets only one type.
        if (mMultiplayerCallType != eMultiplayerCallType.NONE)
        {
            // multiplayer
            switch (mMultiplayerCallType)
            {
                case SIGNIN:
                {
                    Log.w("GoogleMultiplayer", "MULTI TASK: sign in");
                    sMultiplayer.MT_googleServicesSignIn();
                }
                break;

                case SIGNOUT:
                {
                    Log.w("GoogleMultiplayer", "MULTI TASK: sign out");
                    sMultiplayer.MT_googleServicesSignOut();
                }
                break;

                // These call types are accepted and posted but do nothing here.
                case STARTAUTOMATCH:
                break;

                case STOPAUTOMATCH:
                break;

                case STARTPLAYWITHFRIEND:
                break;

                case SHOWACHIEVEMENTS:
                {
                    Log.w("GoogleMultiplayer", "MULTI TASK: show achievements");
                    sMultiplayer.MT_displayAchievements();
                }
                break;

                case SHOWSNAPSHOTS:
                break;

                case SHOWLEADERBOARDS:
                break;

                case SHOWALLLEADERBOARDS:
                break;

                case REPORTSCORE:
                break;

                case UNLOCKACHIEVEMENT:
                {
                    Log.w("GoogleMultiplayer", "MULTI TASK: unlock achievement (" + mStringParam + ")");
                    // mStringParam is the string staged with setTaskParam(String) before the call,
                    // or null if nothing was staged.
                    sMultiplayer.MT_unlockAchievement(mStringParam);
                }
                break;

                case INCREMENTACHIEVEMENT:
                {
                    Log.w("GoogleMultiplayer", "MULTI TASK: increment achievement (" + mStringParam + ")");
                    sMultiplayer.MT_incrementAchievement(mStringParam);
                }
                break;

                default:
                {
                    Log.w("GoogleMultiplayer", "MULTI TASK: unknown...");
                }
                break;
            }
        }
        else if (mCloudCallType != eCloudCallType.NONE)
        {
            // cloud
            switch (mCloudCallType)
            {
                // For PULLDATA mByteArrParam holds the copied snapshot bytes; for FAILURE no bytes
                // are staged.
                case PULLDATA:
                    Log.w("GoogleMultiplayer", "CLOUD TASK: request data pull " + mStringParam);
                    sCloud.MT_requestReadFromCloud(mStringParam, mByteArrParam);
                    break;
                case FAILURE:
                    Log.w("GoogleMultiplayer", "CLOUD TASK: request data failed " + mStringParam);
                    sCloud.MT_readFromCloudFailed(mStringParam);
                    break;
                default:
                {
                    Log.w("GoogleMultiplayer", "CLOUD TASK: unknown...");
                }
                break;
            }
        }
        Log.w("GoogleMultiplayer", "END OF TASK");
    }

    //--------------------------------------------------------
}
