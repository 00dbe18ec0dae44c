// Stand-in for Play Games' Snapshot (not served by any registry): one opened saved game, with the
// version it was opened at.
package com.google.android.gms.games.snapshot;

public class Snapshot
{
	final int mVersion;
	final SnapshotMetadata mMetadata;
	final SnapshotContents mContents;

	Snapshot(int version, SnapshotMetadata metadata, byte[] bytes)
	{
		mVersion = version;
		mMetadata = new SnapshotMetadata(metadata.mName, metadata.mDescription, metadata.mCoverImage);
		mContents = new SnapshotContents(bytes);
	}

	public SnapshotContents getSnapshotContents()
	{
		return mContents;
	}

	public SnapshotMetadata getMetadata()
	{
		return mMetadata;
	}
}
