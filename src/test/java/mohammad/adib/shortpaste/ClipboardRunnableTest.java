/*
 * Tests the clipboard listener against a local shortener. Each test points the "shortener"
 * preference at a server on a free loopback port and builds the service from the intent the
 * application started. It then copies text and reads the clipboard back. A copied link must become
 * a short link that redirects to the original. Plain text, an unreachable shortener or a destroyed
 * service must leave the copy as it was.
 */
package mohammad.adib.shortpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.Shortener;

@RunWith(RobolectricTestRunner.class)
public class ClipboardRunnableTest {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
	HttpServer shortener;
	ServiceController<ClipboardService> controller;

	@Before
	public void startShortenerAndService() throws Exception {
		// Port 0 lets the system pick a free port, and useShortener reads the chosen one back from
		// the server's address.
		shortener = Shortener.start(0);
		useShortener(shortener);
		// The service starts as the application starts it.
		controller = Robolectric.buildService(ClipboardService.class,
				shadowOf(app).getNextStartedService()).create();
	}

	@After
	public void stopShortener() {
		shortener.stop(0);
	}

	@Test
	public void copiedLinksAreShortened() throws Exception {
		// A service that stopped leaves no listener to shorten the next one's links again.
		controller.destroy();
		controller = Robolectric.buildService(ClipboardService.class).create();
		for (String link : new String[] { "https://example.com/a/long/path?q=1&r=two",
				"http://example.org/other" }) {
			clipboard.setPrimaryClip(ClipData.newPlainText("copy", link));
			// The listener works on its own thread, so the test polls every 20 ms for up to ten
			// seconds until the clip changes.
			long deadline = System.currentTimeMillis() + 10000;
			while (clip().equals(link) && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			String shortLink = clip();
			assertNotEquals(link, shortLink);
			HttpURLConnection connection = (HttpURLConnection) new URL(shortLink).openConnection();
			// Redirects are not followed, so the 301 and its Location header can be compared with
			// the copied link.
			connection.setInstanceFollowRedirects(false);
			assertEquals(301, connection.getResponseCode());
			assertEquals(link, connection.getHeaderField("Location"));
			// The listener hands the short link on too, and it stays.
			controller.get().new ClipboardRunnable(shortLink).run();
			// Gives any listener thread time to rewrite the clip before checking that the short
			// link is still there.
			Thread.sleep(200);
			assertEquals(shortLink, clip());
		}
	}

	@Test
	public void otherCopiesStay() throws Exception {
		assertStays("just some words");
		clipboard.clearPrimaryClip();

		// Starting a server and stopping it at once leaves a port that nothing listens on, so
		// shortening against it fails.
		HttpServer gone = Shortener.start(0);
		gone.stop(0);
		useShortener(gone);
		assertStays("https://example.com/");

		useShortener(shortener);
		controller.destroy();
		assertStays("https://example.com/");
	}

	void useShortener(HttpServer server) {
		// The copied text is appended after url=, the same query shape as the default shortener
		// setting.
		prefs.edit().putString("shortener", "http://127.0.0.1:" + server.getAddress().getPort()
				+ "/create.php?format=simple&url=").commit();
	}

	/** Copies the text and shortens it at once, beside the listener's own thread. */
	void assertStays(String text) {
		clipboard.setPrimaryClip(ClipData.newPlainText("copy", text));
		controller.get().new ClipboardRunnable(text).run();
		assertEquals(text, clip());
	}

	String clip() {
		// Expects a primary clip whose first item has text.
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}
}
