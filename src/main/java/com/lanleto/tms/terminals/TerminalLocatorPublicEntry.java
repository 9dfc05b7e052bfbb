/*
 * Shows one located terminal chosen on the list screen: it reads the object that
 * TerminalLocatorPublicList put in the application's second holder, fills in the location name,
 * and builds a two-line address whose whole text is a tappable geo: link. All of the work happens
 * once, in onCreate after the layout is set, so the views it looks up already exist.
 */
package com.lanleto.tms.terminals;

import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.widget.TextView;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSTerminalLocatedPublicData;
import com.lanleto.tms.controls.TMSActivity;

public class TerminalLocatorPublicEntry extends TMSActivity {
	private Global global;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		global = (Global) getApplication();
		currentClass = global.setCurrentClass(TerminalLocatorPublicEntry.class);
		
		setContentView(R.layout.terminal_locator_public_entry);
		
		
		displayTerminal();
	}
	
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		getActionBarHelper().setHomeButtonState(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without calling the superclass, so any items TMSActivity would add here are
		// not added.
		return true;
	}
	
	private void displayTerminal() {
		TMSTerminalLocatedPublicData terminal;
		// The platform line separator is what splits the address into a street line and a city
		// line.
		String lineSep = System.getProperty("line.separator");
		
		Object held = global.getObjectHolder2();
		if(held != null) {
			// A holder of the wrong type, or a terminal with null address fields, throws into the
			// catch below; the trace is printed and the views keep their layout defaults.
			try {
				terminal = (TMSTerminalLocatedPublicData) held;
				
				TextView termLocation = (TextView) findViewById(R.id.terminal_location_name);
				termLocation.setText(terminal.terminalLocation);
				TextView addrSnippet = (TextView) findViewById(R.id.terminal_address);
				
				StringBuilder b = new StringBuilder();
				StringBuilder l = new StringBuilder();
				
				// Map link as a geo URI with the address as query
				l.append("geo:0,0?q=");
				
				// An empty street line is left out of both the display text and the query, so the
				// link starts at the city.
				if(terminal.addressLine1.length() > 0) {
					b.append(terminal.addressLine1).append(lineSep);
					l.append(Uri.encode(terminal.addressLine1)).append('+');
				}
				
				// Example: street "1 Elm St", city "Town", state "ST", postal "00000" give the
				// text "1 Elm St" newline "Town, ST 00000" and the link
				// "geo:0,0?q=1%20Elm%20St+Town,ST 00000", since Uri.encode turns spaces into %20.
				b.append(terminal.city).append(", ").append(terminal.stateCode).append(' ').append(terminal.postalCode);
				l.append(Uri.encode(terminal.city)).append(',').append(Uri.encode(terminal.stateCode)).append(' ').append(Uri.encode(terminal.postalCode));
				
				String addrString = b.toString();
				String link = l.toString();
				
				SpannableString spa = new SpannableString(addrString);
				// The span covers the full text, so a tap anywhere on the address opens the geo
				// URI.
				spa.setSpan(new URLSpan(link), 0, addrString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				addrSnippet.setText(spa);
				// Without LinkMovementMethod the TextView does not pass taps to the URLSpan and
				// the link does nothing.
				addrSnippet.setMovementMethod(LinkMovementMethod.getInstance());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

}
