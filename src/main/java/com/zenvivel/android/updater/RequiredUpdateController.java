package com.zenvivel.android.updater;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The required-update gate: a fresh session may start only when the app's version code is at least
 * the required one that the state provider keeps ("update.requiredVersionCode" in its bootstrap
 * preferences). With none kept, it may.
 */
public final class RequiredUpdateController {
	static final String PREFERENCES = "voidscape.bootstrap";
	static final String REQUIRED_VERSION = "update.requiredVersionCode";

	private RequiredUpdateController() {
	}

	public static boolean meetsRequiredVersion(Context context) {
		long required = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong(REQUIRED_VERSION, 0L);
		if (required <= 0L) {
			return true;
		}
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode >= required;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
