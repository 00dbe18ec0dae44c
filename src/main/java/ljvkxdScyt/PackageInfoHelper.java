package ljvkxdScyt;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageInfoHelper
{
	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException
	{
		return pm.getPackageInfo(packageName, flags);
	}
}
