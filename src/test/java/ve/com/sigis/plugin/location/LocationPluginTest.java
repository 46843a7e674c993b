/*
 * Drives the location plugin through Page with Robolectric's location and telephony managers. It
 * checks permission handling, argument errors, which fixes reach the page, the switch between
 * network and GPS as main-looper time passes, the settings dialog when no provider is on, and cell
 * changes. init takes one string holding JSON that names the page's functions for fixes, errors
 * and cell changes, and the plugin later calls those functions with a JSON object. Most tests
 * start through started, which enables the chosen providers, grants location up front and checks
 * that init registered.
 */
package ve.com.sigis.plugin.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.time.Duration;

import net.prilenix.app.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {

	/**
	 * A JSON array holding one string that is itself JSON: onLoc gets fixes, onErr gets errors and
	 * onCell gets cell changes.
	 */
	private static final String PARAMS = "[\"{\\\"locationUpdate\\\":\\\"onLoc\\\",\\\"locationError\\\":\\\"onErr\\\",\\\"cellChange\\\":\\\"onCell\\\"}\"]";

	@Test
	public void initAsksForLocationThenRegisters() throws Exception {
		Page page = new Page();

		page.exec("locationPlugin", "init", PARAMS);
		// init asks for fine and coarse location together, in that order.
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
		// Until the user answers, init must not report that it registered.
		assertFalse(page.poll(), page.poll().contains("register"));
		page.answerPermissions(true);

		assertTrue(page.poll(), page.poll().contains("S01 locationPlugin1 slocation Plugin register"));
	}

	@Test
	public void initDeniedAnswersPermissionDenied() throws Exception {
		Page page = new Page();

		page.exec("locationPlugin", "init", PARAMS);
		page.answerPermissions(false);

		assertTrue(page.poll(), page.poll().contains("F09 locationPlugin1 sPermission denied"));
	}

	@Test
	public void initAnswersErrorsForEmptyOrMalformedParams() throws Exception {
		// started already made call 1, so the two bad calls below answer as locationPlugin2 and
		// locationPlugin3.
		Page page = started(false, true);

		// A blank string is refused before any parsing, and unparsable JSON gives the parser
		// error.
		page.exec("locationPlugin", "init", "[\"\"]");
		page.exec("locationPlugin", "init", "[\"{nope\"]");

		String received = page.poll();
		assertTrue(received, received.contains("F09 locationPlugin2 sExpected one non-empty string argument."));
		assertTrue(received, received.contains("F09 locationPlugin3 sparams parser exception. "));
	}

	@Test
	public void lastKnownFixThenEachNetworkFixReachThePage() throws Exception {
		Page page = new Page();
		// A last known GPS fix set before init must reach the page once init runs; the live
		// network fix that follows must arrive too.
		locations(page).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10.25));
		page = started(page, true, true);
		locations(page).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 10.5));

		String received = page.poll();
		// Latitude comes from each fix; longitude -66.875, accuracy 20 and altitude 900 are the
		// values fix() gives every fix.
		assertTrue(received, received.contains("onLoc({\"latitude\":10.25,\"longitude\":-66.875,\"accuracy\":20,\"altitude\":900})"));
		assertTrue(received, received.contains("onLoc({\"latitude\":10.5,\"longitude\":-66.875,\"accuracy\":20,\"altitude\":900})"));
	}

	@Test
	public void noFixWithinAMinuteMovesFromNetworkToGps() throws Exception {
		Page page = started(true, true);
		// With network enabled the plugin listens to network first, so this GPS fix must not reach
		// the page.
		locations(page).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10.75));
		assertFalse(page.poll(), page.poll().contains("onLoc("));

		// A minute of main-looper time with no network fix moves the plugin to GPS, so the next
		// GPS fix arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		locations(page).simulateLocation(fix(LocationManager.GPS_PROVIDER, 11.25));

		assertTrue(page.poll(), page.poll().contains("onLoc({\"latitude\":11.25,"));
	}

	@Test
	public void noFixFromEitherProviderStartsTheChoiceAgain() throws Exception {
		Page page = started(true, true);

		// Two minutes without any fix, one on network and then one on GPS, bring the plugin back
		// to network, so a network fix arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		locations(page).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 11.5));

		assertTrue(page.poll(), page.poll().contains("onLoc({\"latitude\":11.5,"));
	}

	@Test
	public void settingsDialogShowsAgainAfterBackThenCancelarReportsNoLocationServices() throws Exception {
		// With neither provider on, init shows a dialog about location settings.
		Page page = started(false, false);
		AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(first.isShowing());

		// Back dismisses the dialog; a minute later a new dialog must show, not the first one
		// again.
		first.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotSame(first, dialog);
		assertTrue(dialog.isShowing());
		// The negative button sends the missing-services error to onErr.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		assertTrue(page.poll(), page.poll().contains("onErr({\"error\":\"No hay servicios de ubicación disponibles.\"})"));
	}

	@Test
	public void gsmCellChangeReachesThePage() throws Exception {
		Page page = started(false, true);
		// The operator code 310260 gives mcc 310, its first three digits, and mnc 260, the rest;
		// lac 1234 and cid 5678 come from the cell.
		TelephonyManager telephony = telephony(page, TelephonyManager.PHONE_TYPE_GSM);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1234, 5678);

		shadowOf(telephony).setCellLocation(cell);

		assertTrue(page.poll(), page.poll().contains("onCell({\"mcc\":\"310\",\"mnc\":\"260\",\"lac\":1234,\"cellid\":5678})"));
	}

	@Test
	public void cdmaCellChangeReachesThePage() throws Exception {
		Page page = started(false, true);
		TelephonyManager telephony = telephony(page, TelephonyManager.PHONE_TYPE_CDMA);
		CdmaCellLocation cell = new CdmaCellLocation();
		// Arguments in order: base station 77, latitude and longitude 0, system 12, network 3. The
		// page gets bid, sid and nid, and a cellid equal to the base station id.
		cell.setCellLocationData(77, 0, 0, 12, 3);

		shadowOf(telephony).setCellLocation(cell);

		assertTrue(page.poll(), page.poll().contains("onCell({\"mcc\":\"310\",\"mnc\":\"260\",\"bid\":77,\"sid\":12,\"nid\":3,\"cellid\":77})"));
	}

	private static Page started(boolean network, boolean gps) throws Exception {
		return started(new Page(), network, gps);
	}

	/** Sets the providers, then calls init with location already granted. */
	private static Page started(Page page, boolean network, boolean gps) throws Exception {
		locations(page).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		locations(page).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		// Granting before init skips the permission request, so init registers at once.
		shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		page.exec("locationPlugin", "init", PARAMS);
		// Each test built on started sees the register answer before its own steps.
		assertTrue(page.poll(), page.poll().contains("location Plugin register"));
		return page;
	}

	private static ShadowLocationManager locations(Page page) {
		return shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE));
	}

	private static TelephonyManager telephony(Page page, int phoneType) {
		TelephonyManager telephony = (TelephonyManager) page.activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(phoneType);
		shadowOf(telephony).setNetworkOperator("310260");
		return telephony;
	}

	/**
	 * Fixes differ only in provider and latitude, so a test tells them apart by latitude.
	 */
	private static Location fix(String provider, double latitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(-66.875);
		location.setAccuracy(20);
		location.setAltitude(900);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
