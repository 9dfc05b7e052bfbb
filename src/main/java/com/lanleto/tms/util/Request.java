package com.lanleto.tms.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Messages to the user in an alert: notification (dismissed with OK) and confirmation (OK goes on with the listener).
 */
public class Request {

	public static void notification(Context context, String title, String message) {
		notification(context, title, 0, message);
	}

	public static void notification(Context context, String title, int icon, String message) {
		new AlertDialog.Builder(context)
		.setIcon(icon)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	public static void confirmation(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, listener)
		.show();
	}
}
