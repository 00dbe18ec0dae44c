/*
 * Reads and writes saved games through the Play Games Snapshots API, whose calls here block on
 * await() and so belong off the main thread. saveToCloud and LoadSnapshotData work synchronously.
 * readFromCloud instead hands its result, or a failure, to GoogleMainThreadHelper, which later
 * calls MT_requestReadFromCloud or MT_readFromCloudFailed on the UI thread to pass it to the
 * native game. Every open goes through openSnapshot, which asks the native code to merge
 * conflicting versions and keeps resolving until an open succeeds or fails. The client and context
 * given to the constructor are shared by all calls.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

public class GoogleCloud
{
    //--------------------------------------------------------
    static final private int[] sStatusCodesToRetry = new int[] { 1, 4, 6 };
    
    private GoogleApiClient mGoogleApiClient = null;
    private Context         mContext         = null;

    //--------------------------------------------------------
    public GoogleCloud(GoogleApiClient aClient, Context aContext)
    {
        mGoogleApiClient = aClient;
        mContext         = aContext;
    }

    //--------------------------------------------------------
    public void saveToCloud(String aFilename, byte[] aData, int aDataLength, String aDescription)
    {
        Log.w("GoogleMultiplayer", "saveToCloud 1 (" + aFilename + ")");

        // The true argument creates the snapshot when none has this name yet, so a first save
        // needs no separate create step.
        Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mGoogleApiClient, aFilename, true).await();
        Snapshot snapshot = openSnapshot(result);
        // A failed open or a failed conflict merge yields null, and the save is then dropped
        // without any report to the caller.
        if (null == snapshot)
            return;

        // Write the new data to the snapshot
        snapshot.getSnapshotContents().writeBytes(aData);
        
        // Save the snapshot
        Bitmap image = BitmapFactory.decodeResource(mContext.getResources(), ((Integer) GLHelper.getResource(mContext, "snapshot_cover", "drawable")).intValue());

        // The cover comes from the drawable named snapshot_cover; decodeResource can return null,
        // which the log line after the commit reports.
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription(aDescription).setCoverImage(image).build();
        // The pending result of the commit is not awaited, so this method can return before the
        // commit has finished.
        Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, metadataChange);

        Log.w("GoogleMultiplayer", "saveToCloud 2 (" + (image == null ? "bitmap is null" : "bitmap w: " + image.getWidth() + " h: " + image.getHeight()) + ")");
    }

    //--------------------------------------------------------
    public void readFromCloud(String aFilename)
    {
        Log.w("GoogleMultiplayer", "readFromCloud 1 (" + aFilename + ")");

        byte[] tmpData = null;
        Snapshot snapshot;
        try
        {
            // If openSnapshot returns null, the getMetadata call throws NullPointerException,
            // which the catch below treats like any other failure and retries.
            snapshot = openSnapshot(Games.Snapshots.open(mGoogleApiClient, aFilename, true).await());
            Uri URIResult = snapshot.getMetadata().getCoverImageUri();
            Log.e("GoogleCloud", "[][][][][][] URI: " + (URIResult == null ? "NONE :<" : URIResult.toString() ));
            tmpData = snapshot.getSnapshotContents().readFully();
            Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
            // Holding the class lock keeps the staged filename and bytes together with the
            // callCloudTask that copies and clears them, against other threads that stage
            // parameters under the same lock.
            synchronized (GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.setTaskParam(aFilename);
                GoogleMainThreadHelper.setTaskParam(tmpData);
                GoogleMainThreadHelper.callCloudTask(GoogleMainThreadHelper.eCloudCallType.PULLDATA);
            }
        }
        catch (Exception e)
        {
            // Any exception in the first attempt, even one raised after the snapshot was closed,
            // leads to exactly one more full open and read.
            Log.e("GoogleCloud", "readFromCloud failed (" + aFilename + ") with controlled exception:");
            e.printStackTrace();
            Log.e("GoogleCloud", "retrying...");
            try
            {
                snapshot = openSnapshot(Games.Snapshots.open(mGoogleApiClient, aFilename, true).await());
                tmpData = snapshot.getSnapshotContents().readFully();
                Uri URIResult = snapshot.getMetadata().getCoverImageUri();
                Log.e("GoogleCloud", "[][][][][][] URI: " + (URIResult == null ? "NONE :<" : URIResult.toString() ));
                Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
                synchronized (GoogleMainThreadHelper.class)
                {
                    GoogleMainThreadHelper.setTaskParam(aFilename);
                    GoogleMainThreadHelper.setTaskParam(tmpData);
                    GoogleMainThreadHelper.callCloudTask(GoogleMainThreadHelper.eCloudCallType.PULLDATA);
                }
            }
            catch (Exception e2)
            {
                Log.e("GoogleCloud", "readFromCloud failed AGAIN (" + aFilename + ") with controlled exception:");
                e2.printStackTrace();
                Log.e("GoogleCloud", "NOT RETRYING");
                synchronized (GoogleMainThreadHelper.class)
                {
                    // No parameters are staged for a failure, so the message passed on to
                    // MT_readFromCloudFailed is whatever sStringParam then holds, null unless
                    // another caller staged one.
                    GoogleMainThreadHelper.callCloudTask(GoogleMainThreadHelper.eCloudCallType.FAILURE);
                }
            }
        }

        Log.w("GoogleMultiplayer", "readFromCloud 2");
    }

    //--------------------------------------------------------
    public void MT_requestReadFromCloud(String aData, byte[] aByteArrData)
    {
        Log.w("GoogleMultiplayer", "MT_requestReadFromCloud (" + aData + ")");
        // Runs on the UI thread from GoogleMainThreadHelper.run; aData is the snapshot name and is
        // only logged, while the bytes go to the native game.
        GameLib.onReadCompleted(aByteArrData);
        Log.w("GoogleMultiplayer", "MT_requestReadFromCloud");
    }

    //--------------------------------------------------------
    public void MT_readFromCloudFailed(String aMessage)
    {
        Log.w("GoogleMultiplayer", "MT_readFromCloudFailed (" + aMessage + ")");
        // Called on the UI thread after readFromCloud has failed twice.
        GameLib.onReadFailed();
        Log.w("GoogleMultiplayer", "MT_readFromCloudFailed");
    }

    //--------------------------------------------------------
    public byte[] LoadSnapshotData(String aSnapID)
    {
        Log.w("GoogleCloud", "LoadSnapshotData (" + aSnapID + ") " + mGoogleApiClient);

        // Blocks the calling thread and returns the snapshot bytes, or null when both attempts
        // fail; nothing is posted to the UI thread.
        byte[] data = null;
        Snapshot snapshot;
        try
        {
            snapshot = openSnapshot(Games.Snapshots.open(mGoogleApiClient, aSnapID, true).await());
            data     = snapshot.getSnapshotContents().readFully();
            Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
        }
        catch (Exception e)
        {
            Log.e("GoogleCloud", "LoadSnapshotData failed (" + aSnapID + ")");
            e.printStackTrace();
            Log.e("GoogleCloud", "retrying...");
            try
            {
                snapshot = openSnapshot(Games.Snapshots.open(mGoogleApiClient, aSnapID, true).await());
                data     = snapshot.getSnapshotContents().readFully();
                Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
            }
            catch (Exception e2)
            {
                Log.e("GoogleCloud", "LoadSnapshotData failed (" + aSnapID + ")");
                e2.printStackTrace();
            }
        }

        return data;
    }

    //--------------------------------------------------------
    /**
     * Conflict resolution for when Snapshots are opened. Blocks on network
     * calls, so it must be run off the main thread. Returns null if the
     * snapshot could not be opened.
     */
    public Snapshot openSnapshot(final Snapshots.OpenSnapshotResult result)
    {
        // For example, a conflict resolved cleanly comes back as STATUS_OK and returns that
        // snapshot on the second call, a new conflict recurses again, and any other status returns
        // null.
        int status = result.getStatus().getStatusCode();

        if (status == GamesStatusCodes.STATUS_OK)
        {
            return result.getSnapshot();
        }

        if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
        {
            Snapshot snapshot         = result.getSnapshot();
            Snapshot conflictSnapshot = result.getConflictingSnapshot();

            // custom end game resolver
            try
            {
                byte[] localBytes  = snapshot.getSnapshotContents().readFully();
                byte[] remoteBytes = conflictSnapshot.getSnapshotContents().readFully();

                byte[] mergedData      = GameLib.resolveCloudConflict(localBytes, remoteBytes);
                // The merged bytes go into the conflicting snapshot because that snapshot object
                // is the one passed to resolveConflict as the chosen version.
                conflictSnapshot.getSnapshotContents().writeBytes(mergedData);

                // Resolve the conflict
                Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots
                    .resolveConflict(mGoogleApiClient, result.getConflictId(), conflictSnapshot).await();

                // Resolution itself can report a newer conflict, so its result is checked by the
                // same rules as a fresh open.
                return openSnapshot(resolveResult); // Recursively attempt again
            }
            catch (Exception e)
            {
                Log.e("GoogleCloud", "openSnapshot failed");
                e.printStackTrace();
                Log.e("GoogleCloud", "NOT RETRYING");
                // If the merge fails, the conflicted snapshot is closed unresolved and, like any
                // snapshot that cannot be opened, reported as null.
                Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
                return null;
            }
        }

        // Fail, return null.
        return null;
    }

    //--------------------------------------------------------
}
