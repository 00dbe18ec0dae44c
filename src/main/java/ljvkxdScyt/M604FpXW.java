package ljvkxdScyt;

import java.io.File;

public class M604FpXW
{
	/** The file's length in bytes, 0 when it does not exist. */
	public static long lTnK6FRUdmy2Ary8GN(File f)
	{
		return f.length();
	}
}
