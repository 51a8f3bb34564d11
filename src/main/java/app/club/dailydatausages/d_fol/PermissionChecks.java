/*
 * Provides the two checks that gate the usage screens: the READ_PHONE_STATE runtime permission and
 * the usage stats app op.
 */
package app.club.dailydatausages.d_fol;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.content.ContextCompat;

/**
 * The two permissions every screen needs before it shows usage.
 */
public class PermissionChecks {

	public static boolean hasPhoneStatePermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Usage access is an app op the user grants in the system settings, not a runtime permission.
	 */
	public static boolean hasUsageAccess(Context context) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		// Only MODE_ALLOWED counts. The default, ignored and errored modes all read as not
		// granted, and checkOpNoThrow reports a mode rather than throwing.
		return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
				== AppOpsManager.MODE_ALLOWED;
	}
}
