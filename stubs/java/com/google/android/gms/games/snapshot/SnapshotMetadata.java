// Stand-in for Play Games' SnapshotMetadata (not served by any registry): description and cover
// image of a saved game.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;
import android.net.Uri;

public class SnapshotMetadata
{
	final String mName;
	String mDescription;
	Bitmap mCoverImage;

	SnapshotMetadata(String name, String description, Bitmap coverImage)
	{
		mName = name;
		mDescription = description;
		mCoverImage = coverImage;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public Uri getCoverImageUri()
	{
		return mCoverImage == null ? null : Uri.parse("snapshot://" + mName + "/cover.png");
	}
}
