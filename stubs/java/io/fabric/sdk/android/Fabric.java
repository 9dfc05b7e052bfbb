// Stands in for io.fabric.sdk.android.Fabric, which starts the crash reporting kits: nothing to start here
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static void with(Context context, Object... kits) {}
}
