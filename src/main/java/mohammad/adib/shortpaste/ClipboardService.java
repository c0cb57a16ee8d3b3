package mohammad.adib.shortpaste;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Watches the primary clip and hands each new text to a ClipboardRunnable on a thread of its own.
 */
public class ClipboardService extends Service {

	ClipboardManager clipboardManager;
	ClipboardManager.OnPrimaryClipChangedListener listener;
	Notification notif;
	SharedPreferences prefs;
	// The short link that this service last put on the clipboard.
	String shortUrl;

	/**
	 * Turns a clip item into text by trying its text, then its URI content, then its intent, and
	 * returns an empty string when none is set.
	 */
	@SuppressLint("NewApi")
	public static CharSequence coerceToText(Context context, ClipData.Item item) {
		// If this Item has an explicit textual value, simply return that.
		CharSequence text = item.getText();
		if (text != null) {
			return text;
		}
		// If this Item has a URI value, try using that.
		Uri uri = item.getUri();
		if (uri != null) {
			FileInputStream stream = null;
			try {
				// from URI, try getting text or file
				AssetFileDescriptor assetFileDescriptor = context
						.getContentResolver().openTypedAssetFileDescriptor(uri,
								"text/*", null);
				// The stream is held outside the try so the finally block can close it on every
				// path.
				stream = assetFileDescriptor.createInputStream();
				InputStreamReader reader = new InputStreamReader(stream,
						"UTF-8");
				StringBuilder builder = new StringBuilder(128);
				char[] buffer = new char[8192];
				int len;
				// The loop stops on end of stream (-1) and also on a zero-length read.
				while ((len = reader.read(buffer)) > 0) {
					builder.append(buffer, 0, len);
				}
				return builder.toString();
			} catch (FileNotFoundException e) {
				// Unable to open content URI as text... not really an error, just
				// means we will use the raw URI as text.
			} catch (IOException e) {
				Log.w("ClippedData", "Failure loading text", e);
				// A read failure returns the exception's text, not the raw URI.
				return e.toString();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			// Reached only when the URI cannot be opened as text.
			return uri.toString();
		}
		// If this Item has an Intent value, convert that to text.
		Intent intent = item.getIntent();
		if (intent != null) {
			return intent.toUri(Intent.URI_INTENT_SCHEME).toString();
		}
		return "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resetClipboard();

		running = true;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing "enabled" preference counts as enabled.
		if (!prefs.getBoolean("enabled", true)) {
			stopSelf();
		} else {
			notif = getPersistentNotification(getResources().getString(
					R.string.defaultnotif));
			notif.flags |= Notification.FLAG_NO_CLEAR
					| Notification.FLAG_FOREGROUND_SERVICE;

			// Notification id 1 ties this notification to the foreground state until
			// stopForeground.
			super.startForeground(1, notif);
		}
	}

	final void resetClipboard() {
		clipboardManager = (ClipboardManager) this
				.getSystemService(Context.CLIPBOARD_SERVICE);
		listener = new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				ClipData clipData = clipboardManager.getPrimaryClip();
				// A cleared clipboard holds no clip or no item.
				if (clipData == null || clipData.getItemCount() == 0) {
					return;
				}
				// find out what is in the clipboard
				ClipData.Item clipItem = clipData.getItemAt(0);
				// Only the first item of the clip is read. coerceToText never returns null, so
				// toString does not throw here.
				String longUrl = coerceToText(ClipboardService.this, clipItem)
						.toString();
				// Do work with the current clipboard item
				onClipboardChanged(longUrl);
			}
		};
		clipboardManager.addPrimaryClipChangedListener(listener);
	}

	private void onClipboardChanged(String longUrl) {
		// A new thread per change lets the callback return at once.
		new Thread(new ClipboardRunnable(longUrl)).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;
		clipboardManager.removePrimaryClipChangedListener(listener);
		
		// stop this being in foreground
		super.stopForeground(true);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Handle when service was created already but stopped to restart it
		super.onStart(intent, startId);
		// onStart runs for every start request, while onCreate runs once per instance.
		running = true;
	}

	protected static boolean running = false;

	/**
	 * Swaps a copied web link on the clipboard for a short one from the shortener.
	 */
	class ClipboardRunnable implements Runnable {

		String longUrl;

		ClipboardRunnable(String longUrl) {
			this.longUrl = longUrl;
		}

		@Override
		public void run() {
			// A thread may outlive onDestroy, and setting the short link calls the listener again.
			if (!running || !longUrl.matches("(?i)https?://\\S+")
					|| longUrl.equals(shortUrl)) {
				return;
			}
			try {
				// The shortener replies with the short link as the whole body.
				URL url = new URL(prefs.getString("shortener",
						"https://is.gd/create.php?format=simple&url=")
						+ URLEncoder.encode(longUrl, "UTF-8"));
				// An error status throws here.
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						url.openStream(), "UTF-8"));
				shortUrl = reader.readLine();
				reader.close();
				clipboardManager.setPrimaryClip(ClipData.newPlainText(
						getString(R.string.app_name), shortUrl));
			} catch (IOException e) {
				Log.w("ClipboardRunnable", "Failure shortening " + longUrl, e);
			}
		}
	}

	@SuppressLint("NewApi")
	public Notification getPersistentNotification(String notificationText) {

		int icon = R.drawable.clip;
		long when = System.currentTimeMillis();
		Context context = getApplicationContext();
		String appName = getResources().getString(R.string.app_name);
		Notification notification = null;

		// define the intent to show when touched
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// setPriority and build need API 16; older versions use the Notification constructor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Only executed if API level 16 or higher
			Notification.Builder builder = new Notification.Builder(this);
			builder.setSmallIcon(icon).setContentTitle(appName)
					.setContentText(notificationText)
					.setPriority(Notification.PRIORITY_MIN)
					.setContentIntent(contentIntent);
			notification = builder.build();

		} else {
			// Only executed if API level is lower than 16
			String notificationTitle = String.format("%s: %s", appName,
					notificationText);

			notification = new Notification(icon, notificationTitle, when);
			notification.setLatestEventInfo(context, appName,
					notificationText, contentIntent);
		}

		return notification;
	}

}
