/*
 * Application subclass whose onCreate installs the crash reporter right after the platform setup.
 */
package com.zenvivel.android;

import android.app.Application;

import app.crash.CrashReporter;

public final class VoidscapeApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CrashReporter.install(this);
	}
}
