// Stand-in for Play Games' Snapshots (not served by any registry; the saved-games service is not
// rebuilt): saved games are kept in memory by name. A commit made from a version that another
// commit has since replaced is kept as a conflict, which the next open reports and
// resolveConflict settles. A client cannot open a saved game again until it has closed it
// (commitAndClose or discardAndClose).
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Snapshots
{
	public static class OpenSnapshotResult
	{
		private final Status mStatus;
		private final Snapshot mSnapshot;
		private final Snapshot mConflictingSnapshot;

		OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot)
		{
			mStatus = new Status(statusCode);
			mSnapshot = snapshot;
			mConflictingSnapshot = conflictingSnapshot;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public Snapshot getSnapshot()
		{
			return mSnapshot;
		}

		public Snapshot getConflictingSnapshot()
		{
			return mConflictingSnapshot;
		}

		public String getConflictId()
		{
			return mConflictingSnapshot == null ? null : mConflictingSnapshot.getMetadata().mName;
		}
	}

	/** The saved games: the last committed version of each, by name. */
	private final Map<String, Snapshot> mSaved = new HashMap<String, Snapshot>();
	/** Commits that were made from an older version, by name. */
	private final Map<String, Snapshot> mConflicts = new HashMap<String, Snapshot>();
	/** The names each client has open. */
	private final Map<GoogleApiClient, Set<String>> mOpen = new HashMap<GoogleApiClient, Set<String>>();

	private Set<String> opened(GoogleApiClient client)
	{
		return mOpen.computeIfAbsent(client, c -> new HashSet<String>());
	}

	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound)
	{
		client.checkConnected();
		if (opened(client).contains(name))
			return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE, null, null));
		Snapshot saved = mSaved.get(name);
		if (saved == null)
		{
			if (!createIfNotFound)
				return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null));
			saved = new Snapshot(0, new SnapshotMetadata(name, null, null), new byte[0]);
			mSaved.put(name, saved);
		}
		Snapshot opened = copy(saved);
		opened(client).add(name);
		Snapshot conflict = mConflicts.get(name);
		if (conflict != null)
			return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, opened, copy(conflict)));
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, opened, null));
	}

	public synchronized void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change)
	{
		client.checkConnected();
		String name = snapshot.getMetadata().mName;
		opened(client).remove(name);
		SnapshotMetadata metadata = snapshot.getMetadata();
		if (change.mDescription != null)
			metadata.mDescription = change.mDescription;
		if (change.mCoverImage != null)
			metadata.mCoverImage = change.mCoverImage;
		int current = mSaved.get(name).mVersion;
		if (snapshot.mVersion != current)
			mConflicts.put(name, new Snapshot(snapshot.mVersion, metadata, snapshot.mContents.mBytes));
		else
			mSaved.put(name, new Snapshot(current + 1, metadata, snapshot.mContents.mBytes));
	}

	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot)
	{
		client.checkConnected();
		mConflicts.remove(conflictId);
		int current = mSaved.get(conflictId).mVersion;
		Snapshot resolved = new Snapshot(current + 1, snapshot.getMetadata(), snapshot.mContents.mBytes);
		mSaved.put(conflictId, resolved);
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, copy(resolved), null));
	}

	public synchronized void discardAndClose(GoogleApiClient client, Snapshot snapshot)
	{
		opened(client).remove(snapshot.getMetadata().mName);
	}

	private static Snapshot copy(Snapshot snapshot)
	{
		return new Snapshot(snapshot.mVersion, snapshot.mMetadata, snapshot.mContents.mBytes);
	}
}
