/*
 * Loads the email reports page, whose address is a string resource, into a web view after
 * registering this screen with Global.
 */
package com.lanleto.tms;

import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanleto.tms.controls.TMSActivity;

/**
 * The email reports form of the TMS web site.
 */
public class EmailReports extends TMSActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentClass = ((Global) getApplication()).setCurrentClass(EmailReports.class);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_basic);

		WebView webView = findViewById(R.id.webview);
		// Without a client of its own, the WebView hands link clicks to an outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getString(R.string.email_reports_uri));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
