package com.lanleto.tms.errorcodes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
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

import org.junit.Test;

public class TerminalErrorCodesTest extends AppTestBase {

	/** Clicks the row whose first line has this text. */
	private void choose(ListActivity screen, String text) {
		waitFor(() -> screen.getListAdapter() != null);
		ListView list = screen.getListView();
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().equals(text))
				shadowOf(list).performItemClick(i);
	}

	/** Scrolls to the end of the list; the codes it shows once no more pages are pending. */
	private static String codes(TerminalErrorCodes screen) {
		ListView list = screen.getListView();
		list.setSelection(list.getCount() - 1);
		EndlessAdapter a = (EndlessAdapter) screen.getListAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; a != null && i < a.superGetCount(); i++)
			b.append(((TMSTerminalErrorCodesData) a.getItem(i)).errorCode).append(' ');
		return a == null || a.getCount() > a.superGetCount() ? null : b.toString().trim();
	}

	@Test
	public void looksUpAModelsErrorCodesWithoutLoggingIn() throws Exception {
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
}
