/*
 * Follows the partner link of the terminal overview that "admin" reaches for "ferry" and starts
 * PartnerHierarchy from the started intent. It checks that the header names Harbor ATM Services
 * and that the list holds two partner maps keyed by BusinessName: Northwind Payments first, then
 * Harbor ATM Services.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import java.util.Map;

import org.junit.Test;

public class PartnerHierarchyTest extends AppTestBase {

	@Test
	public void thePartnerLinkListsThePartners() throws Exception {
		TerminalOverview o = overview("admin", "ferry");
		o.findViewById(R.id.terminal_partner).performClick();
		// The overview only records the intent, so the screen is started from it explicitly.
		PartnerHierarchy p = start(PartnerHierarchy.class, shadowOf(o).getNextStartedActivity());
		waitFor(() -> p.getListAdapter() != null);
		assertEquals("Harbor ATM Services", text(p, R.id.terminal_partner_name_header));
		assertEquals(2, p.getListAdapter().getCount());
		assertEquals("Northwind Payments", ((Map<?, ?>) p.getListAdapter().getItem(0)).get("BusinessName"));
		assertEquals("Harbor ATM Services", ((Map<?, ?>) p.getListAdapter().getItem(1)).get("BusinessName"));
	}
}
