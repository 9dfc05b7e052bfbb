// Stands in for Google Analytics EasyTracker's TrackedListActivity: a plain ListActivity, no tracking
package com.google.android.apps.analytics.easytracking;

import android.app.ListActivity;

public class TrackedListActivity extends ListActivity {}
