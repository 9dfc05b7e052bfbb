/*
 * Tests TerminalConfigurationDetails for three ways in: menu entry 15 with a search, the
 * overview's "Configuration" option, and a view intent whose path ends in the terminal id. A
 * Triton terminal shows its own section and hides the TCP/IP one. For Pike Market Deli it is the
 * reverse. A terminal with no bound keys says so in the key field. A terminal with no
 * configuration closes the screen with a toast. Recreating the screen after loading keeps the
 * data, and interrupting it while loading still ends with the data shown.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TerminalConfigurationDetailsTest extends AppTestBase {

	/** The screen started by a view intent whose data ends in this segment. */
	private static ActivityController<TerminalConfigurationDetails> view(String segment) {
		// setup() runs the screen to resumed, so the load has begun by the time this returns.
		return Robolectric.buildActivity(TerminalConfigurationDetails.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://termconfig/terminal/" + Uri.encode(segment)))).setup();
	}

	@Test
	public void showsTheConfigurationOfTheTerminalPickedInTheConfigurationSearch() throws Exception {
		TerminalConfigurationDetails conf = menuEntry(mainMenu("operator", "operator1"), 15);
		search(conf, "union");
		// The make field exists only once the configuration has loaded.
		waitFor(() -> conf.findViewById(R.id.terminal_make) != null);
		assertEquals("NW100002", text(conf, R.id.terminal_id));
		assertEquals("Union Station Kiosk", text(conf, R.id.location_name));
		assertEquals("Triton", text(conf, R.id.terminal_make));
		assertEquals("RL5000", text(conf, R.id.terminal_model));
		assertEquals("$2.50", text(conf, R.id.terminal_surcharge_fee));
		assertEquals("$2.00", text(conf, R.id.terminal_credit_card_surcharge_markup));
		assertEquals("$20.00", text(conf, R.id.cassette1));
		assertEquals("$0.00", text(conf, R.id.cassette2));
		assertEquals("31007", text(conf, R.id.key_part1));
		// The make is Triton, so the Triton section is visible and the TCP/IP section hidden.
		assertEquals(View.VISIBLE, conf.findViewById(R.id.triton).getVisibility());
		assertEquals("800-555-0143", text(conf, R.id.phone2_triton));
		assertEquals("Visa II", text(conf, R.id.comms_header_triton));
		assertEquals("Key part 2 of 2", text(conf, R.id.master_keys_entry2_triton));
		assertEquals(View.GONE, conf.findViewById(R.id.nh_tcpip).getVisibility());
	}

	@Test
	public void theOverviewOptionShowsTheKeysAndTheTcpIpSettings() throws Exception {
		TerminalConfigurationDetails conf = overviewOption(overview("operator", "pike"), "Configuration");
		waitFor(() -> conf.findViewById(R.id.terminal_make) != null);
		assertEquals("Pike Market Deli", text(conf, R.id.location_name));
		assertEquals("$20.00", text(conf, R.id.cassette2));
		assertEquals("10452", text(conf, R.id.key_part1));
		assertEquals("96B895", text(conf, R.id.check_digit));
		// Pike's terminal uses the TCP/IP section instead, with its host and key entry mode.
		assertEquals(View.VISIBLE, conf.findViewById(R.id.nh_tcpip).getVisibility());
		assertEquals(View.GONE, conf.findViewById(R.id.triton).getVisibility());
		assertEquals("tms.northwind.example", text(conf, R.id.host_url_nh_tcpip));
		assertEquals("Dual", text(conf, R.id.master_keys_entry_nh_tcpip));
	}

	@Test
	public void aTerminalWithoutKeysSaysSo() throws Exception {
		TerminalConfigurationDetails conf = overviewOption(overview("operator", "grocery"), "Configuration");
		waitFor(() -> conf.findViewById(R.id.terminal_make) != null);
		// Without bound keys, the first key part field shows this text instead of a number.
		assertEquals("NO KEYS BOUND", text(conf, R.id.key_part1));
	}

	@Test
	public void aTerminalWithoutConfigurationSaysSo() throws Exception {
		TerminalConfigurationDetails conf = overviewOption(overview("operator", "seatac"), "Configuration");
		// With no configuration to show, the screen closes and explains why in a toast.
		waitFor(conf::isFinishing);
		assertEquals("No data to display", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotatedAfterLoadingStillShowsTheConfiguration() throws Exception {
		mainMenu("operator", "operator1");
		ActivityController<TerminalConfigurationDetails> c = view("NW100002");
		waitFor(() -> c.get().findViewById(R.id.terminal_make) != null);
		c.recreate();
		// No wait follows the recreate, so the recreated screen must show the loaded values at
		// once.
		assertEquals("Triton", text(c.get(), R.id.terminal_make));
		assertEquals("Visa II", text(c.get(), R.id.comms_header_triton));
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		// Each interruption of the load must still end with the Triton configuration displayed.
		TerminalConfigurationDetails d = whileLoading(() -> view("NW100002"), true, true, a -> a.findViewById(R.id.terminal_make) != null);
		assertEquals("Triton", text(d, R.id.terminal_make));
	}
}
