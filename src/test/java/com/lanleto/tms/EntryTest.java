package com.lanleto.tms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EntryTest extends AppTestBase {

	@Test
	public void logsInToTheMainMenu() throws Exception {
		MainMenu menu = mainMenu("operator", "operator1");
		waitFor(() -> menu.getListAdapter() != null && menu.getListAdapter().getCount() > 10);
		assertEquals(101, global.getUserID());
	}
}
