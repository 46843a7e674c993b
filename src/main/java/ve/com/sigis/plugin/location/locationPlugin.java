/*
 * Cordova plugin that lets JavaScript start location tracking and receive results as calls to
 * named global functions. The init action checks location permissions on API 23 and above,
 * requesting them if needed, then parses a JSON string of callback names and starts SLocation with
 * this object as its LocationCallBack. Fixes, errors and cell changes are turned into JSON objects
 * and sent to the web view as javascript: calls. args and callbackContext are saved so
 * onRequestPermissionResult can finish init after the user answers.
 */
package ve.com.sigis.plugin.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ve.com.sigis.plugin.applicationPlugin.App;

public class locationPlugin extends CordovaPlugin implements LocationCallBack{
	public static final String INIT_ACTION = "init";
	public static final String CELL_ACTION = "cell";
	public static final String TAG = "LocationPlugin";
	/**
	 * Names of the JavaScript functions for fixes, errors and cell changes. After init each holds
	 * the given name, or an empty string when the key is missing, since optString returns that;
	 * the null checks below skip calls only before init.
	 */
	private String locationUpdateCallback = null;
	private String locationErrorCallback = null;
	protected String cellChangeCallback = null;;
	/**
	 * Saved by execute so onRequestPermissionResult can run init with the same argument and report
	 * to the same JavaScript call.
	 */
	private JSONArray args;
	private CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals(locationPlugin.INIT_ACTION)) {
			if(Build.VERSION.SDK_INT >= 23) {
				try {
					this.args = args;
					this.callbackContext = callbackContext;
					if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// args.get(0) must be the JSON string of callback names; a missing index
						// throws JSONException, which the catch below logs.
						init(args.get(0).toString(), callbackContext);
					} else {
						// The answer arrives in onRequestPermissionResult; execute returns here
						// without sending a result to callbackContext.
						PermissionHelper.requestPermissions(this, 10,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});

					}
				}catch (Exception e){
					Log.e(getClass().getName(), e.getLocalizedMessage());
				}
			}else{
				init(args.get(0).toString(), callbackContext);
			}
		// true marks the action as handled; returning false for any other action lets Cordova
		// report it as invalid.
		return true;
		}

		return false;
	}

	private void init(String data, CallbackContext callbackContext) {
		// A null or empty string is rejected before parsing; malformed JSON is caught below and
		// reported as a parser error.
		if (data != null && data.length() > 0) {
			try {

				JSONObject params = new JSONObject( data );

				locationUpdateCallback = params.optString( "locationUpdate" );
				locationErrorCallback = params.optString( "locationError" );
				cellChangeCallback = params.optString( "cellChange" );

				Log.v(TAG, "execute: data=" + params.toString());

				// A null list starts the provider choice from scratch; this object is passed both
				// as the callback and as the plugin.
				SLocation.init( cordova.getActivity(), this, null, this );

				// Sent whatever SLocation.init returns; failures there reach JavaScript through
				// locationError instead.
				callbackContext.success("location Plugin register");
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage() );
				callbackContext.error("params parser exception. " + e.getMessage());
			}

		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	public void callJavascriptCallback( String jsCallback, JSONObject jsonResult ){
		if (webView != null) {
			// Example: jsCallback onFix and {"latitude":1.5} give
			// javascript:onFix({"latitude":1.5}).
			String str = "javascript:" + jsCallback + "(" + jsonResult.toString() + ")";
			Log.v(TAG, "sendJavascript: " + str);
			webView.sendJavascript(str);
        }
	}



	@Override
	public void locationError(Exception e) {
		JSONObject json = new JSONObject();
		Log.e(TAG, e.getLocalizedMessage() );
		try {

			// putOpt skips a null value, so an exception without a message yields an empty object.
			json.putOpt("error", e.getLocalizedMessage());
			if( null != locationErrorCallback ){
				this.callJavascriptCallback( locationErrorCallback, json);
			}
		} catch (JSONException e1) {
			Log.e(TAG, e1.getLocalizedMessage() );
		}
	}

	@Override
	public void locationUpdate(Location l) {
		JSONObject json = new JSONObject();
		Log.e(TAG, json.toString() );
		try {
			json.putOpt("latitude", l.getLatitude());
			json.putOpt("longitude", l.getLongitude());
			json.putOpt("accuracy", l.getAccuracy());
			json.putOpt("altitude", l.getAltitude());
			if( null != locationUpdateCallback ){
				this.callJavascriptCallback( locationUpdateCallback, json);
			}
		} catch (JSONException e1) {
			Log.e(TAG, e1.getLocalizedMessage() );
		}
	}

	@Override
	public void cellChange(CellLocation cellLocation) {
		try{
			JSONObject json = new JSONObject();
			TelephonyManager telManager = (TelephonyManager)App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String networkOp = telManager.getNetworkOperator();
			if( networkOp != null && networkOp.trim().length() > 0){
				// The operator string is the three-digit country code followed by the network
				// code: 12345 gives mcc 123 and mnc 45. A string shorter than three characters
				// throws, which the catch below logs.
				json.putOpt("mcc", networkOp.substring(0,3));
				json.putOpt("mnc", networkOp.substring(3));
			}

			// The cast follows the phone type; a cell location of another class throws
			// ClassCastException, caught below. Other phone types send only mcc and mnc.
			if( telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ){
				CdmaCellLocation cdmaCell = (CdmaCellLocation)cellLocation;
				json.putOpt("bid", cdmaCell.getBaseStationId() );
				json.putOpt("sid", cdmaCell.getSystemId() );
				json.putOpt("nid", cdmaCell.getNetworkId() );
				// cellid repeats the base station id so JavaScript can read one key for both CDMA
				// and GSM.
				json.putOpt("cellid", cdmaCell.getBaseStationId() );
			}else if( telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ){
				GsmCellLocation gsmCell = (GsmCellLocation)cellLocation;
				json.putOpt("lac", gsmCell.getLac() );
				json.putOpt("cellid", gsmCell.getCid() );
			}

			if( null != cellChangeCallback ){
				this.callJavascriptCallback( cellChangeCallback, json);
			}
		}catch(Exception e){
			Log.e(TAG, e.getLocalizedMessage() );
		}

	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permissionResult = true;

		// Any denial skips init and sends an error to the saved context. An empty grantResults
		// counts as granted.
		for (int r:grantResults) {
			if (r == PackageManager.PERMISSION_DENIED) {
				permissionResult = false;
				break;
			}
		}
		if(permissionResult) {
			try {
				// Uses the args saved by the latest execute call.
				init(args.get(0).toString(), callbackContext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			callbackContext.error("Permission denied");
		}
	}


}
