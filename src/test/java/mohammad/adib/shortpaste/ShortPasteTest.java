/*
 * Tests the app's wiring under Robolectric. It covers the application starting ClipboardService at
 * launch, the service's foreground notification and its disabled case, and the defaults on the
 * settings screen. It also checks how ClipboardService.coerceToText turns each kind of clip item
 * into text. Each test works from the application Robolectric created. The last test registers a
 * small content provider that serves cache files, so a content URI item has text to read.
 */
package mohammad.adib.shortpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortPasteTest {

	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void appStartsClipboardService() {
		assertTrue(app instanceof ShortPasteApplication);
		// Launching the application leaves this intent queued, and resolving it through the
		// package manager shows that it names ClipboardService.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ClipboardService.class.getName(), app.getPackageManager()
				.resolveService(intent, 0).serviceInfo.name);
	}

	@Test
	public void serviceIsInForegroundWithNotificationThatOpensSettings() {
		ClipboardService service = Robolectric.buildService(ClipboardService.class,
				shadowOf(app).getNextStartedService()).create().get();
		// The service is expected to run in the foreground under notification id 1.
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		Notification notif = shadowOf(service).getLastForegroundNotification();
		assertEquals("ShortPaste", notif.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.defaultnotif),
				notif.extras.getCharSequence(Notification.EXTRA_TEXT));
		// The icon id must match, and the next line checks that it also resolves to a real
		// drawable.
		assertEquals(R.drawable.clip, notif.getSmallIcon().getResId());
		assertNotNull(app.getDrawable(R.drawable.clip));
		// Tapping the notification must fire a pending intent whose saved intent targets the
		// settings activity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(notif.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void disabledServiceStopsItselfAndPostsNothing() {
		// The setting is committed before the service is created, so onCreate already sees the
		// service turned off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enabled", false)
				.commit();
		ClipboardService service = Robolectric.buildService(ClipboardService.class,
				shadowOf(app).getNextStartedService()).create().get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Neither a foreground notification nor any posted one may remain after the early stop.
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()
				.isEmpty());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsShowEnabledAndShortener() {
		// setup runs the activity through create, start and resume, so the preferences show their
		// XML defaults.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(((CheckBoxPreference) activity.findPreference("enabled")).isChecked());
		assertEquals("https://is.gd/create.php?format=simple&url=",
				((EditTextPreference) activity.findPreference("shortener")).getText());
	}

	@Test
	public void coerceToTextTriesTextThenUriThenIntent() throws Exception {
		// Writes the file that TextProvider will serve for the content URI below.
		Files.writeString(new File(app.getCacheDir(), "clip.txt").toPath(), "text in a file");
		Robolectric.setupContentProvider(TextProvider.class, "mohammad.adib.shortpaste.test");
		assertEquals("plain", coerce(new ClipData.Item("plain")));
		assertEquals("text in a file", coerce(new ClipData.Item(
				Uri.parse("content://mohammad.adib.shortpaste.test/clip.txt"))));
		// No provider has this authority, so the item falls back to the URI's own string.
		assertEquals("content://nobody/clip.txt",
				coerce(new ClipData.Item(Uri.parse("content://nobody/clip.txt"))));
		// An intent item comes out in its intent: URI form.
		assertEquals("intent:#Intent;action=mohammad.adib.shortpaste.ClipboardService;end",
				coerce(new ClipData.Item(new Intent("mohammad.adib.shortpaste.ClipboardService"))));
		// A null text is expected to give an empty string rather than null.
		assertEquals("", coerce(new ClipData.Item((CharSequence) null)));
	}

	String coerce(ClipData.Item item) {
		return ClipboardService.coerceToText(app, item).toString();
	}

	/** Serves the files of the cache folder as text. */
	public static class TextProvider extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the cache file named by the URI's last segment as read-only; a missing file
			// throws FileNotFoundException to the caller.
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(),
					uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) { return "text/plain"; }
		/**
		 * Returns true so the provider counts as loaded; the data methods below do nothing.
		 */
		@Override
		public boolean onCreate() { return true; }
		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}
}
