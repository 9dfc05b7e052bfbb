package com.lanleto.tms.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import org.junit.Test;

public class TerminalRecentTransactionsTest extends AppTestBase {

	private ListAdapter recent(String user, String password) throws Exception {
		TerminalRecentTransactions search = open(mainMenu(user, password), 14);
		TerminalRecentTransactions recent = pick(search, "NW100001 - Pike Market Deli");
		waitFor(() -> recent.getListAdapter() != null);
		assertEquals("NW100001 - Pike Market Deli",
				((TextView) recent.getListAdapter().getView(0, null, recent.getListView()).findViewById(R.id.terminal_id_location)).getText().toString());
		return recent.getListAdapter();
	}

	@Test
	public void listsTheLatestTransactionsNewestFirst() throws Exception {
		ListAdapter list = recent("operator", "operator1");
		assertEquals(6, list.getCount());
		assertTrue(((String) list.getItem(1)).startsWith("Tran. Date:\t\t12/10/2026\nTran. Time:\t\t08:05 AM\nType:\t\t\t\t\t\tWithdrawal\n"));
		assertTrue(((String) list.getItem(1)).endsWith("Amount:\t\t\t\t\t$80.00\nInput:\t\tContactless"));
		assertTrue(((String) list.getItem(4)).contains("Seq #:\t\t\t\t\t\t3384\nResponse:\t\t\tApproved"));
		assertTrue(((String) list.getItem(5)).contains("Response:\t\t\tDenied"));
	}

	@Test
	public void showsNoTransactionsOfAnotherPartnersTerminal() throws Exception {
		assertEquals(1, recent("viewer", "viewer1").getCount());
	}
}
