// Stands in for Fabric's Crashlytics crash reporting: reported exceptions go to the log
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	public static void logException(Throwable throwable) {
		// Nothing is sent, unlike Crashlytics, which records a non-fatal report for upload.
		Log.e("Crashlytics", "logException", throwable);
	}
}
