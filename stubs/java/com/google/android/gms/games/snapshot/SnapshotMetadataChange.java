// Stand-in for Play Games' SnapshotMetadataChange (not served by any registry).
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange
{
	final String mDescription;
	final Bitmap mCoverImage;

	private SnapshotMetadataChange(String description, Bitmap coverImage)
	{
		mDescription = description;
		mCoverImage = coverImage;
	}

	/**
	 * Sets only description and cover; Play Games' builder also sets played time.
	 */
	public static class Builder
	{
		private String mDescription;
		private Bitmap mCoverImage;

		public Builder setDescription(String description)
		{
			mDescription = description;
			return this;
		}

		public Builder setCoverImage(Bitmap coverImage)
		{
			mCoverImage = coverImage;
			return this;
		}

		public SnapshotMetadataChange build()
		{
			return new SnapshotMetadataChange(mDescription, mCoverImage);
		}
	}
}
