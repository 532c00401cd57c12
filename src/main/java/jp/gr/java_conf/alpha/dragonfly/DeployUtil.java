/*
 * Reports whether the running app's own package carries the debuggable flag in its
 * ApplicationInfo. If the package lookup fails, the result is false.
 */
package jp.gr.java_conf.alpha.dragonfly;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class DeployUtil {
    public static boolean isDebuggable(Context context) {
        boolean ret = false;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appinfo;
		try {
			appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return ret;
		}
        // The mask keeps only the FLAG_DEBUGGABLE bit, so the other application flags cannot
        // change the result.
        if ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
            ret = true;
        }
        return ret;
    }
}
