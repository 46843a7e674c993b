/*
 * Checks App's start: a started activity runs inside App with both Cordova plugins registered and
 * the upload notification channel created. It also checks that App.onCreate empties the cache on a
 * first start or on a version change, and leaves it alone when the stored version already matches.
 */
package ve.com.sigis.plugin.applicationPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;

import net.prilenix.app.Page;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ve.com.sigis.plugin.bridge.Bridge;
import ve.com.sigis.plugin.location.locationPlugin;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startCreatesAppBothPluginsAndTheUploadChannel() {
		Page page = new Page();

		assertTrue(page.activity.getApplication() instanceof App);
		// Cordova keeps plugins in PluginManager's private pluginMap, keyed by service name, so
		// the test reads it by reflection to see that both were created at start.
		PluginManager pluginManager = ((CordovaWebView) Page.get(CordovaActivity.class, page.activity, "appView")).getPluginManager();
		Map<?, ?> plugins = (Map<?, ?>) Page.get(PluginManager.class, pluginManager, "pluginMap");
		assertTrue(plugins.get("Bridge") instanceof Bridge);
		assertTrue(plugins.get("locationPlugin") instanceof locationPlugin);
		// A channel that was never created gives null here, so non-null proves App made
		// Bridge-Sigis.
		assertNotNull(App.getContext().getSystemService(NotificationManager.class).getNotificationChannel("Bridge-Sigis"));
	}

	@Test
	public void firstStartAndNewVersionEmptyTheCacheButTopLevelLib() throws Exception {
		App app = (App) App.getContext();
		SharedPreferences preferences = app.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		File cache = app.getCacheDir();
		// Null stands for a first start, since putString with null removes the key; 2.58.0 stands
		// for an older version. Both runs must end with the cache emptied and 2.59.0 stored.
		for (String stored : new String[]{null, "2.58.0"}) {
			preferences.edit().putString("nameVersion", stored).commit();
			// Only lib directly under the cache must survive; the lib nested inside old does not
			// keep its parent, so old must go.
			new File(cache, "lib").mkdirs();
			new File(cache, "old/lib").mkdirs();
			assertTrue(new File(cache, "old/lib/page.js").createNewFile());
			assertTrue(new File(cache, "data.tmp").createNewFile());

			// Robolectric has already created App before the test, so calling onCreate again
			// replays a start against the preferences and cache prepared above.
			app.onCreate();

			assertFalse(new File(cache, "old").exists());
			assertFalse(new File(cache, "data.tmp").exists());
			assertTrue(new File(cache, "lib").exists());
			assertEquals("2.59.0", preferences.getString("nameVersion", null));
		}
	}

	@Test
	public void sameVersionDeletesNothing() throws Exception {
		App app = (App) App.getContext();
		// Storing the version the app already expects makes the start skip the cleanup, so
		// data.tmp must stay.
		app.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString("nameVersion", "2.59.0").commit();
		File kept = new File(app.getCacheDir(), "data.tmp");
		assertTrue(kept.createNewFile());

		app.onCreate();

		assertTrue(kept.exists());
	}
}
