/*
 * Drives the Bridge plugin through Page as the web page would, with device data served from
 * DeviceProvider tables and uploads posted to a local HTTP server, then checks what the page
 * receives. Answers are in Cordova's message form: S or F for success or failure, the
 * keep-callback flag, the status number, the callback id, then the payload, where a leading s
 * marks a string. So S01 Bridge1 sOK is a final OK string for the first Bridge call, and F09 is an
 * error. Each test builds a new Page, so callback numbers restart at 1.
 */
package ve.com.sigis.plugin.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CallLog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.prilenix.app.DeviceProvider;
import net.prilenix.app.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import ve.com.sigis.plugin.applicationPlugin.App;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * Two monitored numbers, then the start time in milliseconds, passed as a string.
	 */
	private static final String CALL_LOGS_ARGS = "[[\"04125550001\",\"04125550002\"],\"1700000000000\"]";
	/**
	 * Each request the upload server got, as its Connection header line followed by the raw body.
	 */
	private final List<String> requests = new ArrayList<>();
	private HttpServer server;

	/**
	 * Frees the server's port; server stays null in tests that never call uploadArgs.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void callLogsAsksPermissionThenLogsMonitoredOutgoingCallsSinceTheTime() throws Exception {
		Page page = new Page();
		DeviceProvider callLog = Robolectric.setupContentProvider(DeviceProvider.class, CallLog.AUTHORITY);
		callLog.db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, type INTEGER)");
		// Only the first two rows should match. The third number is not monitored, the fourth row
		// is 1 ms before the start time, and the fifth is incoming. The first row sits exactly at
		// the start time, so that bound is inclusive.
		Object[][] calls = {
				{"04125550001", 1700000000000L, CallLog.Calls.OUTGOING_TYPE},
				{"04125550002", 1700000005000L, CallLog.Calls.OUTGOING_TYPE},
				{"04125550003", 1700000006000L, CallLog.Calls.OUTGOING_TYPE},
				{"04125550001", 1699999999999L, CallLog.Calls.OUTGOING_TYPE},
				{"04125550002", 1700000007000L, CallLog.Calls.INCOMING_TYPE}};
		for (Object[] call : calls) {
			callLog.db.execSQL("INSERT INTO calls (number, date, type) VALUES (?, ?, ?)", call);
		}

		page.exec("Bridge", "call-logs", CALL_LOGS_ARGS);
		// The call must ask for READ_CALL_LOG alone before any log is read.
		assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG}, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
		page.answerPermissions(true);

		// Java evaluates the first poll as the failure message. Because received accumulates, the
		// second poll checks everything the page got so far.
		assertTrue(page.poll(), page.poll().contains("S01 Bridge1 sOK"));
		// The app logs each match under the Bridge-Sigis tag; only lines starting with found call
		// are kept, in query order.
		List<String> found = ShadowLog.getLogsForTag("Bridge-Sigis").stream().map(log -> log.msg)
				.filter(msg -> msg.startsWith("found call")).collect(Collectors.toList());
		assertEquals(List.of("found call for: 04125550001 at time: 1700000000000",
				"found call for: 04125550002 at time: 1700000005000"), found);
	}

	@Test
	public void callLogsDeniedAnswersPermissionDenied() throws Exception {
		Page page = new Page();

		page.exec("Bridge", "call-logs", CALL_LOGS_ARGS);
		page.answerPermissions(false);

		// A denied permission ends the call as an error, F09, with the string Permission denied.
		assertTrue(page.poll(), page.poll().contains("F09 Bridge1 sPermission denied"));
	}

	@Test
	public void fileChooserAnswersOnePickOrSeveral() throws Exception {
		Page page = new Page();
		DeviceProvider media = Robolectric.setupContentProvider(DeviceProvider.class, "media");
		media.db.execSQL("CREATE TABLE picked (_id INTEGER, _data TEXT, _display_name TEXT, _size INTEGER)");
		media.db.execSQL("INSERT INTO picked VALUES (?, ?, ?, ?)", new Object[]{1, "/sdcard/DCIM/a.jpg", "a.jpg", 2048});
		media.db.execSQL("INSERT INTO picked VALUES (?, ?, ?, ?)", new Object[]{2, "/sdcard/Music/b.mp3", "b.mp3", 4096});
		// The expected entry per pick has path from _data, filename from _display_name, and size
		// as a string; org.json on Android writes each slash as \/.
		String a = "{\"path\":\"\\/sdcard\\/DCIM\\/a.jpg\",\"filename\":\"a.jpg\",\"size\":\"2048\"}";
		String b = "{\"path\":\"\\/sdcard\\/Music\\/b.mp3\",\"filename\":\"b.mp3\",\"size\":\"4096\"}";

		page.exec("Bridge", "file-chooser", "[]");
		IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		PackageManager packages = page.activity.getPackageManager();
		// Registering one ACTION_PICK activity per media kind and seeing all three match shows
		// that a single picker intent reaches image, video and audio apps.
		for (String kind : new String[]{"image", "video", "audio"}) {
			ComponentName gallery = new ComponentName("net.prilenix.test", kind);
			IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
			filter.addDataType(kind + "/*");
			shadowOf(packages).addActivityIfNotPresent(gallery);
			shadowOf(packages).addIntentFilterForActivity(gallery, filter);
		}
		assertEquals(3, packages.queryIntentActivities(picker.intent, 0).size());
		assertArrayEquals(new String[]{"image/*", "video/*", "audio/*"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
		assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		// A single pick comes back as the result's data URI and is answered as a one-element JSON
		// array, with no s, so not as a string.
		shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));
		assertTrue(page.poll(), page.poll().contains("Bridge1 [" + a + "]"));

		page.exec("Bridge", "file-chooser", "[]");
		// Several picks come back as ClipData instead; both rows are answered in pick order under
		// the second call's id, Bridge2.
		ClipData several = ClipData.newRawUri("", Uri.parse("content://media/picked/1"));
		several.addItem(new ClipData.Item(Uri.parse("content://media/picked/2")));
		Intent result = new Intent();
		result.setClipData(several);
		shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		assertTrue(page.poll(), page.poll().contains("Bridge2 [" + a + "," + b + "]"));
	}

	@Test
	public void fileChooserCancelledAnswersEmptyList() throws Exception {
		Page page = new Page();

		page.exec("Bridge", "file-chooser", "[]");
		// A cancelled pick carries no data; the answer is the string [] (note the s), not an empty
		// array.
		shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		assertTrue(page.poll(), page.poll().contains("S01 Bridge1 s[]"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fileUploadPostsEveryPartAndReportsProgressThenSuccess() throws Exception {
		Page page = new Page();
		File photo = new File(App.getContext().getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 64 by 48 photo, ratio 4:3; the checks below expect it sent as 1024 by 768, the
			// same ratio.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		byte[] original = Files.readAllBytes(photo.toPath());
		File note = new File(App.getContext().getFilesDir(), "note.txt");
		Files.write(note.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

		page.exec("Bridge", "file-upload", uploadArgs(200, new JSONArray()
				.put(new JSONObject().put("path", "file://" + photo).put("description", "Foto").put("type", "image/jpeg"))
				.put(new JSONObject().put("path", note.getPath()).put("description", "Nota").put("type", "text/plain"))));
		// The upload runs off the main thread, so the test keeps polling for up to ten seconds
		// until the final answer arrives.
		String received = page.await("S01 Bridge1 sOK");

		assertTrue(received, received.contains("{\"progress\":true,\"percent\":"));
		// The success event must reach the page before the call's final OK.
		assertTrue(received, received.indexOf("{\"success\":true}") < received.indexOf("S01 Bridge1 sOK"));
		assertEquals(1, requests.size());
		String request = requests.get(0);
		// The server records the Connection header first, so the app must have asked for
		// Connection: close.
		assertTrue(request, request.startsWith("Connection: close\n"));
		assertTrue(request, request.contains("name=\"filesCount\"\r\n\r\n2\r\n"));
		String photoPart = "name=\"file-1\"; filename=\"Foto\"\r\nContent-Type: image/jpeg\r\n\r\n";
		assertTrue(request, request.contains(photoPart));
		// The server decoded the body as ISO-8859-1, one char per byte, so cutting out the photo
		// part and re-encoding it gives its exact bytes. The part ends at the CRLF before the next
		// boundary.
		int start = request.indexOf(photoPart) + photoPart.length();
		byte[] sent = request.substring(start, request.indexOf("\r\n--", start)).getBytes(StandardCharsets.ISO_8859_1);
		assertTrue(request, request.contains("name=\"file-2\"; filename=\"Nota\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"));
		assertTrue(request, request.contains("name=\"arguments\"\r\n\r\n{\"id\":7}\r\n"));
		assertTrue(request, request.contains("name=\"action\"\r\n\r\nsend\r\n"));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(sent, 0, sent.length, bounds);
		assertEquals(1024, bounds.outWidth);
		assertEquals(768, bounds.outHeight);
		// Scaling the photo for sending must leave the file on disk with its original bytes.
		assertArrayEquals(original, Files.readAllBytes(photo.toPath()));
	}

	@Test
	public void fileUploadRefusedRetriesOnceThenReportsError() throws Exception {
		Page page = new Page();
		File note = new File(App.getContext().getFilesDir(), "note.txt");
		Files.write(note.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

		page.exec("Bridge", "file-upload", uploadArgs(500, new JSONArray()
				.put(new JSONObject().put("path", note.getPath()).put("description", "Nota").put("type", "text/plain"))));
		String received = page.await("S01 Bridge1 sOK");

		// Status 500 fails the first attempt, and two requests mean exactly one retry. The page
		// then gets {"error":true}, yet the call still ends with the OK string.
		assertEquals(2, requests.size());
		assertTrue(received, received.indexOf("{\"error\":true}") < received.indexOf("S01 Bridge1 sOK"));
	}

	@Test
	public void fileUploadWithoutTypeAnswersError() throws Exception {
		Page page = new Page();

		page.exec("Bridge", "file-upload", uploadArgs(200, new JSONArray().put(new JSONObject().put("path", "/sdcard/a.txt").put("description", "A"))));

		// A file entry without type fails the whole call with an error string.
		assertTrue(page.poll(), page.poll().contains("F09 Bridge1 sAn error occurred doing upload request"));
	}

	@Test
	public void unknownActionAnswersActionNotDefined() throws Exception {
		Page page = new Page();

		page.exec("Bridge", "nope", "[]");

		// Any action Bridge does not know answers F09 with Action not defined!.
		assertTrue(page.poll(), page.poll().contains("F09 Bridge1 sAction not defined!"));
	}

	/** Starts a server on 127.0.0.1 that keeps each request's Connection header and body and answers with the status. */
	private String uploadArgs(int status, JSONArray files) throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			requests.add("Connection: " + exchange.getRequestHeaders().getFirst("Connection") + "\n"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
		// Upload arguments in order: server URL, file list, the object sent as the arguments part,
		// and the action sent as the action part.
		return new JSONArray().put(url).put(files).put(new JSONObject().put("id", 7)).put("send").toString();
	}
}
