// Stand-in for Play Games' SnapshotContents (not served by any registry): the bytes of an open
// saved game.
package com.google.android.gms.games.snapshot;

public class SnapshotContents
{
	byte[] mBytes;

	SnapshotContents(byte[] bytes)
	{
		mBytes = bytes.clone();
	}

	public boolean writeBytes(byte[] content)
	{
		mBytes = content.clone();
		return true;
	}

	public byte[] readFully()
	{
		return mBytes.clone();
	}
}
