/*
 * Starts the clipboard service by its action name each time the application process is created.
 */
package mohammad.adib.shortpaste;

import android.app.Application;
import android.content.Intent;

public class ShortPasteApplication extends Application {
	@Override
	public void onCreate() {
		Intent intent = new Intent("mohammad.adib.shortpaste.ClipboardService");
		// Limiting the intent to this package keeps it explicit, which newer Android versions
		// require for starting services.
		intent.setPackage(getPackageName());
		startService(intent);
	}
}
