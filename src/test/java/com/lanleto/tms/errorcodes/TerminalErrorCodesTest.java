/*
 * Robolectric tests of the error-code lookup reached from the entry screen's tools without logging
 * in: a make list, then a model list, then the paged code list for that model. The choose helper
 * taps rows by their first-line text. The codes helper selects the last row and reports the loaded
 * codes only once no pending row remains, returning null until then. The tests cover the filter
 * field and display button, a recreate that keeps the filter and make/model label, lists left
 * while requests are held, and a recreated model list that shows its own make's models.
 */
package com.lanleto.tms.errorcodes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.Entry;
import com.lanleto.tms.R;
import com.lanleto.tms.Tools;
import com.lanleto.tms.common.TMSTerminalErrorCodesData;
import com.lanleto.tms.controls.EndlessAdapter;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class TerminalErrorCodesTest extends AppTestBase {

	/** Clicks the row whose first line has this text. */
	private void choose(ListActivity screen, String text) {
		waitFor(() -> screen.getListAdapter() != null);
		ListView list = screen.getListView();
		// Only children that are laid out are searched, so the wanted row must be among the
		// visible ones, and every matching row is clicked.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().equals(text))
				shadowOf(list).performItemClick(i);
	}

	/** Scrolls to the end of the list; the codes it shows once no more pages are pending. */
	private static String codes(TerminalErrorCodes screen) {
		ListView list = screen.getListView();
		// Selecting the last row is how the helper reaches the end of the list on each poll.
		list.setSelection(list.getCount() - 1);
		EndlessAdapter a = (EndlessAdapter) screen.getListAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; a != null && i < a.superGetCount(); i++)
			b.append(((TMSTerminalErrorCodesData) a.getItem(i)).errorCode).append(' ');
		// Null means not ready: either no adapter yet or a pending row still counted beyond the
		// loaded items. With no matches the result is the empty string, which the filter test
		// waits for.
		return a == null || a.getCount() > a.superGetCount() ? null : b.toString().trim();
	}

	@Test
	public void looksUpAModelsErrorCodesWithoutLoggingIn() throws Exception {
		// At two results per page, the five codes span three pages.
		PreferenceManager.getDefaultSharedPreferences(global).edit().putString("pref_results_load", "2").commit();
		Entry entry = entry();
		entry.findViewById(R.id.entry_tools).performClick();
		Tools tools = next(entry);
		tools.findViewById(R.id.entry_error_codes).performClick();
		TerminalErrorCodes_Make makes = next(tools);
		choose(makes, "Hyosung");
		TerminalErrorCodes_Model models = next(makes);
		choose(models, "HALO II");
		TerminalErrorCodes codes = next(models);
		assertEquals("Hyosung/HALO II", ((TextView) codes.findViewById(R.id.make_model)).getText().toString());
		waitFor(() -> "1010 1020 1030 2010 2020".equals(codes(codes)));
		assertEquals("Dispenser jam", ((TMSTerminalErrorCodesData) codes.getListAdapter().getItem(0)).description);

		((EditText) codes.findViewById(R.id.filter_by)).setText("2");
		codes.findViewById(R.id.display).performClick();
		waitFor(() -> "2010 2020".equals(codes(codes)));
		((EditText) codes.findViewById(R.id.filter_by)).setText("9");
		codes.findViewById(R.id.display).performClick();
		waitFor(() -> "".equals(codes(codes)));
	}

	/**
	 * Builds the code list directly with the extras the model list would pass. The screen's label
	 * joins makeName and modelName with a slash.
	 */
	private ActivityController<TerminalErrorCodes> halo() {
		PreferenceManager.getDefaultSharedPreferences(global).edit().putString("pref_results_load", "2").commit();
		return Robolectric.buildActivity(TerminalErrorCodes.class, new Intent(Intent.ACTION_VIEW).setClass(global, TerminalErrorCodes.class)
				.putExtra("makeID", 1).putExtra("modelID", 11).putExtra("makeName", "Hyosung").putExtra("modelName", "HALO II")).setup();
	}

	/**
	 * Builds the model list for a make id passed as the makeID extra.
	 */
	private ActivityController<TerminalErrorCodes_Model> models(int make) {
		return Robolectric.buildActivity(TerminalErrorCodes_Model.class, new Intent(Intent.ACTION_VIEW)
				.setClass(global, TerminalErrorCodes_Model.class).putExtra("makeID", make)).setup();
	}

	@Test
	public void aRotatedListKeepsItsFilterAndLabel() throws Exception {
		ActivityController<TerminalErrorCodes> c = halo();
		waitFor(() -> codes(c.get()) != null);
		((EditText) c.get().findViewById(R.id.filter_by)).setText("1");
		c.get().findViewById(R.id.display).performClick();
		waitFor(() -> "1010 1020 1030".equals(codes(c.get())));
		c.recreate();
		waitFor(() -> codes(c.get()) != null);
		assertEquals("1010 1020 1030", codes(c.get()));
		assertEquals("Hyosung/HALO II", text(c.get(), R.id.make_model));
	}

	@Test
	public void eachListLeftWhileLoadingLoadsOnReturn() throws Exception {
		// The make and model lists keep their adapters in static fields. Clearing those fields
		// makes each screen load again instead of reusing a list left by an earlier test.
		ReflectionHelpers.setStaticField(TerminalErrorCodes_Make.class, "adapterMakes", null);
		ReflectionHelpers.setStaticField(TerminalErrorCodes_Model.class, "adapterModels", null);
		// From here until releaseRequests, no screen's request completes, so pause and resume
		// happen in the middle of loading.
		holdRequests();
		ActivityController<TerminalErrorCodes_Make> makes = Robolectric.buildActivity(TerminalErrorCodes_Make.class,
				new Intent(global, TerminalErrorCodes_Make.class)).setup();
		ActivityController<TerminalErrorCodes_Model> models = models(2);
		ActivityController<TerminalErrorCodes> codes = halo();
		for (ActivityController<?> c : List.of(makes, models, codes))
			c.pause().resume();
		releaseRequests();
		waitFor(() -> makes.get().getListAdapter() != null && models.get().getListAdapter() != null && codes(codes.get()) != null);
		assertEquals(3, makes.get().getListAdapter().getCount());
		// Make 2's first model is checked, which shows that the model list loaded for the make it
		// was given.
		assertEquals("{ModelName=ARGO, modelID=22}", models.get().getListAdapter().getItem(0).toString());
		assertEquals("1010 1020 1030 2010 2020", codes(codes.get()));
	}

	@Test
	public void modelsRotatedWhileLoadingAreThoseOfTheirMake() throws Exception {
		// Make 1's models are loaded first, so a list from another make already exists when make
		// 2's screen is recreated in the middle of loading. The assertion requires make 2's
		// models.
		ActivityController<TerminalErrorCodes_Model> hyosung = models(1);
		waitFor(() -> hyosung.get().getListAdapter() != null);
		holdRequests();
		ActivityController<TerminalErrorCodes_Model> triton = models(2);
		triton.recreate();
		releaseRequests();
		waitFor(() -> triton.get().getListAdapter() != null);
		assertEquals("{ModelName=ARGO, modelID=22}", triton.get().getListAdapter().getItem(0).toString());
	}
}
