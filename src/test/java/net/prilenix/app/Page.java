package net.prilenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import ve.com.sigis.plugin.applicationPlugin.App;
import ve.com.sigis.plugin.location.SLocation;
import ve.com.sigis.plugin.location.SignalStrengthListener;

/**
 * Starts MainActivity as Android does and plays the page's part as cordova.js does: sets Cordova's
 * bridge up (polling mode), sends calls through it and keeps every message that the page receives.
 */
public class Page {

	public final MainActivity activity;
	public final StringBuilder received = new StringBuilder();
	private final CordovaBridge bridge;
	private final int secret;
	private int calls;
	private PermissionsRequest answered;

	public Page() {
		// A new process starts without the singletons that a former start left in the sandbox.
		set(SLocation.class, null, "instance", null);
		set(SLocation.class, null, "alertDialog", null);
		set(SignalStrengthListener.class, null, "instance", null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CordovaWebView appView = (CordovaWebView) get(CordovaActivity.class, activity, "appView");
		bridge = (CordovaBridge) get(SystemWebViewEngine.class, appView.getEngine(), "bridge");
		secret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/index.html", "", "gap_init:0"));
	}

	/** Sends one call as cordova.exec does; returns its callback id. */
	public String exec(String service, String action, String argsJson) throws Exception {
		String callbackId = service + ++calls;
		receive(bridge.jsExec(secret, service, action, callbackId, argsJson));
		return callbackId;
	}

	/** Lets the app run and collects what reaches the page. */
	public String poll() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		receive(bridge.jsRetrieveJsMessages(secret, false));
		return received.toString();
	}

	/** Polls until the page has received the text, for at most ten seconds. */
	public String await(String text) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !poll().contains(text) && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		return received.toString();
	}

	/** Answers the app's last permission request as the user would, if it is not answered yet. */
	public void answerPermissions(boolean allow) {
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || request == answered) {
			return;
		}
		answered = request;
		int[] results = new int[request.requestedPermissions.length];
		if (allow) {
			shadowOf((Application) App.getContext()).grantPermissions(request.requestedPermissions);
		} else {
			Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	private void receive(String messages) {
		if (messages != null) {
			System.out.println("page receives: " + messages);
			received.append(messages).append('\n');
		}
	}

	public static Object get(Class<?> type, Object target, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Class<?> type, Object target, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
