/*
 * Hosts a password change web page in a WebView and reports the outcome to the calling activity.
 * onCreate loads the page URL from a string resource, and a chrome client drives the progress bar
 * from load progress. CustomWebViewClient watches navigations for the cancel and completion URLs,
 * sets RESULT_CANCELED or RESULT_OK, and finishes. The back key and the refresh menu item act on
 * the WebView's own history and page before falling through to the base activity.
 */
package com.lanleto.tms.security;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.controls.TMSActivity;

public class ChangePassword extends TMSActivity {
    private Global global;
    private WebView webView;
    private ProgressBar progressBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Get the application instance
        global = (Global)getApplication();

        // Let Global know which class we're in
        currentClass = global.setCurrentClass(ChangePassword.class);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_basic);

        progressBar = findViewById(R.id.webview_progressbar);

        // Load the webview and show the change password page
        webView = findViewById(R.id.webview);

        String url = getString(R.string.password_change_uri);

        webView.loadUrl(url);
        webView.setWebViewClient(new CustomWebViewClient());
        // The bar is shown only when a load reports under 100 while the bar is hidden, and it is
        // reset to 0 first so it doesn't briefly show the last load's full value; for example,
        // progress of 20, then 60, then 100 shows the bar at 20, moves it to 60 and hides it at
        // 100.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    if (progressBar != null && progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                        progressBar.setProgress(0);
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                    }

                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }

                    if (progressBar != null && progress == 100) {
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first; only when the WebView has no earlier page
        // does the key go to the base activity's default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the home button if we're not logged in
        if (global.isLoggedIn() == false) {
            getActionBarHelper().setHomeButtonState(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview, menu);
        boolean retValue = false;
        // retValue starts false, so the OR makes the method return exactly what the action bar
        // helper returns for the inflated webview menu.
        retValue |= getActionBarHelper().onCreateOptionsMenu(menu);

        return retValue;
    }

    /**
     * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // Refresh reloads the current page in place, keeping the WebView history that the back
            // key uses.
            case R.id.menu_refresh:
                // Reload the webview
                webView.reload();
                return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /******************************************************************************
     * Private class used for handling custom redirects throughout the workflow
     ******************************************************************************/
    private class CustomWebViewClient extends WebViewClient {
        /**
         * Matching is on the whole URL ignoring case, so a URL that differs by a query string or a
         * trailing slash is not treated as cancel or completion and is loaded as an ordinary page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Jump out if the change password was cancelled
            if (url.equalsIgnoreCase(getString(R.string.password_change_canceled))) {
                setResult(RESULT_CANCELED);
                finish();
            }
            else if (url.equalsIgnoreCase(getString(R.string.password_change_completed))) {
                setResult(RESULT_OK);
                finish();
            }
            else {
                // Other links load in this same WebView rather than leaving the app, and returning
                // true tells the WebView not to handle the navigation itself.
                view.loadUrl(url);
            }
            return true;
        }
    }
}
