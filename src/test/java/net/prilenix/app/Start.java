package net.prilenix.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (App, then MainActivity) and sends the calls of the JSON file named by -Dcalls,
 * [[service, action, args], …], through Cordova's bridge, allowing each permission that the app asks
 * for; prints what the page receives and the app's log. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
		Page page = new Page();
		for (int i = 0; i < calls.length(); i++) {
			JSONArray call = calls.getJSONArray(i);
			page.exec(call.getString(0), call.getString(1), call.getJSONArray(2).toString());
		}
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			page.answerPermissions(true);
			page.poll();
		}
	}
}
