/*
 * Shows a confirmation dialog anchored to the bottom of the screen from a caller's layout, sending
 * both button clicks to one listener that can read the public action code.
 */
package com.lanleto.tms.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanleto.tms.R;

public class TMSConfirmationDialog extends AlertDialog {
	
	public int action;
	public Button okButton;
	public Button cancelButton;
	public TextView message;
	private View.OnClickListener listener;
	
	public static final int DELETE = 2;
	public static final int ADD = 1;
	public static final int REMOVE = 3;
	
	public TMSConfirmationDialog(Context context, final int action, int viewID, View.OnClickListener listener) {
		super(context);
		Window w = getWindow();
		w.setGravity(Gravity.BOTTOM);
		setContentView(viewID);
		this.action = action;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout set in the constructor must contain these ids, or the setOnClickListener
		// calls below fail on null.
		okButton = (Button) findViewById(android.R.id.button1);
		cancelButton = (Button) findViewById(android.R.id.button3);
		message = (TextView) findViewById(R.id.confirmationmessage);
		
		// Both buttons share one listener, which must compare the clicked view to okButton or
		// cancelButton.
		okButton.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);
	}

	
	
}
