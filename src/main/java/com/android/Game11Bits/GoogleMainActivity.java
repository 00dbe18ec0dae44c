/*
 * Starts the Google build of the game by first asking the native side for rendering features and
 * recording the expected main OBB path and the loading state, all before the base activity is
 * created. The game is then initialized once external-storage write access is available. On
 * Android 6.0 and later the permission may be requested at runtime, and initialization then waits
 * for onRequestPermissionsResult. A denial shows a dialog that offers another request or quitting,
 * or, when the system will not ask again, a toast followed by a forced process exit.
 */
package com.android.Game11Bits;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMainActivity extends BaseActivity
{
    //--------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)  { 
        // These inherited fields are set before super.onCreate so they already hold these values
        // while the base onCreate runs.
        mIsGoogleBuild = true;
        Log.w("GoogleMainActivity", "onCreate");
        
        // checking for permissions
        boolean isPmOK = true;

        // request OpenGL features
        GameLib.requestRenderingFeatures(true, true, true);

        // get path to OBB / ANDROID DL
        String packageName = getPackageName();
        // For a package com.example.game whose getVersion() gives 12, this yields <external
        // storage>/Android/obb/com.example.game/main.12.com.example.game.obb.
        mainOBBPath = Environment.getExternalStorageDirectory() + "/Android/obb/" + packageName + "/main." + getVersion() + "." + packageName + ".obb";
        Log.w("GoogleMainActivity", "mainOBBPath: " + mainOBBPath);

        // set init state
        initialState = BaseActivity.BaseActivityState.Loading;

        super.onCreate(savedInstanceState);

        // Below API 23 permissions are granted at install time, so isPmOK stays true and
        // Initialize runs straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Log.w("GoogleMainActivity", "SDK_INT: " + Build.VERSION.SDK_INT);
            isPmOK = checkAndRequestPermissions();
        }

        // When a request is pending, Initialize is left to onRequestPermissionsResult instead.
        if (isPmOK)
            Initialize();
    }

    //--------------------------------------------------------
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument; the
        // dialog cannot be cancelled, so the user must pick one.
        new AlertDialog.Builder(GoogleMainActivity.this).setTitle("Permissions Required").setMessage(message)
            .setPositiveButton("Re-try", okListener).setNegativeButton("I'm sure", okListener).setCancelable(false).create().show();
    }

    //--------------------------------------------------------
    private boolean checkAndRequestPermissions()
    {
        Log.w("GoogleMainActivity", "Check & Request permission");
        // Must match PERMISSION_CODE in onRequestPermissionsResult, or the result falls through
        // its switch and is ignored.
        final int PERMISSION_CODE = 200;

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (writePermission != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty())
        {
            Log.w("GoogleMainActivity", "Check & Request permission FAILED");
            // The request is asynchronous: the answer arrives later in onRequestPermissionsResult,
            // and false tells the caller not to initialize yet.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_CODE);
            return false;
        }

        Log.w("GoogleMainActivity", "Check & Request permission SUCCESS");
        return true;
    }

    //--------------------------------------------------------
    public void ForceQuit()
    {
        // kill the process
        Log.w("GoogleMainActivity", "Force quit app: finish");
        finish();
        Log.w("GoogleMainActivity", "Force quit app: killProcess");
        // finish alone would leave the process and its native code alive, so the process is killed
        // right after, with System.exit as a further exit path.
        Process.killProcess(Process.myPid());
        Log.w("GoogleMainActivity", "Force quit app: System exit");
        System.exit(0);
    }

    //--------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        final int PERMISSION_CODE = 200;
        Log.w("GoogleMainActivity", "onRequestPermissionsResult, request code: " + requestCode);

        switch (requestCode)
        {
            case PERMISSION_CODE:
            {
                // The map starts with the permission marked as granted and is then overwritten
                // with the real results, so the check below only sees a denial the user actually
                // returned.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initialize the map with the requested permission
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0)
                {
                    // An empty grantResults, as when the request is interrupted, skips this whole
                    // block, so the app neither initializes nor quits.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Check the permission
                    if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    {
                        Log.w("GoogleMainActivity", "onRequestPermissionsResult: permission is granted");
                        Initialize();
                    }
                    else
                    {
                        Log.w("GoogleMainActivity", "onRequestPermissionsResult: permission is denied");
                        // This is true when the user denied without choosing never to ask again,
                        // so another request can still show the system prompt.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                            Log.w("GoogleMainActivity", "onRequestPermissionsResult: show permission dialog");
                            showDialogOK("Without this permission the application is unable to open. Are you sure you want to deny this permission?", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            Log.w("GoogleMainActivity", "onRequestPermissionsResult, dialog: POSITIVE");
                                            // Issues a fresh request whose answer comes back to
                                            // this method; the returned flag is not used here.
                                            checkAndRequestPermissions();
                                        }
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        {
                                            Log.w("GoogleMainActivity", "onRequestPermissionsResult, dialog: NEGATIVE");
                                            // Quit the app.
                                            ForceQuit();
                                        }
                                            break;
                                        default:
                                            ForceQuit();
                                            break;
                                    }
                                }
                            });
                        }
                        //permission is denied (and never ask again is  checked)
                        //shouldShowRequestPermissionRationale will return false
                        else
                        {
                            Log.w("GoogleMainActivity", "onRequestPermissionsResult, permission is DENIED, shouldShowRequestPermissionRationale returned FALSE ");
                            final Toast toast = Toast.makeText(getBaseContext(), "Please go to settings and enable permissions", Toast.LENGTH_SHORT);
                            toast.show();

                            // With a 2000 ms total and a 1000 ms interval, onTick fires about
                            // twice, re-showing the short toast so it stays up until onFinish
                            // quits at about 2 seconds.
                            CountDownTimer countDownTimer = new CountDownTimer(2000, 1000)
                            {
                                @Override
                                public void onTick(long millisUntilFinished)
                                {
                                    toast.show();
                                }

                                @Override
                                public void onFinish()
                                {
                                    ForceQuit();
                                }
                            };
                            countDownTimer.start();
                        }
                    }
                }
            }
            break;
        }
    }
}
