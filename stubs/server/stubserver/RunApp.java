// Host stand-in: starts the TMS backend stand-in and hosts the app in Robolectric (no device here),
// launching its start screen, Entry, and printing what the screen shows.
package stubserver;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanleto.tms.Entry;
import com.lanleto.tms.R;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(RunApp.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.web_uri)).getPort();
		StubServer server = StubServer.start(port);
		try {
			Activity entry = Robolectric.buildActivity(Entry.class).setup().get();
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper();
			System.out.println("Screen: " + entry.getTitle());
			print(entry.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog:");
				print(dialog.getWindow().getDecorView());
			}
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
