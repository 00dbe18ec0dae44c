package com.android.Game11Bits;

/**
 * A data file the loader expects: its name, its size in bytes and its CRC.
 */
public class RemoteFile
{
	public String fileName;
	public long byteSize;
	public long crc;

	public RemoteFile(String fileName, long byteSize, long crc)
	{
		this.fileName = fileName;
		this.byteSize = byteSize;
		this.crc = crc;
	}
}
