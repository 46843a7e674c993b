/*
 * Runs one location listener at a time for the app, choosing between the network and GPS providers
 * and forwarding fixes and errors to a LocationCallBack. init stops the previous instance's
 * updates and timer, stores a new instance in the static field, reports the last known fix, then
 * requests updates from the first enabled provider not yet in the caller's list. A TimeoutHandler
 * started by init calls skipToNextLocationProvider after a minute without a fix, handing back that
 * list so init moves on to the other provider; onLocationChanged stops the timer. Provider
 * disable, enable and status events restart init with an empty list.
 */
package ve.com.sigis.plugin.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ve.com.sigis.plugin.applicationPlugin.App;

public class SLocation implements LocationListener{

	private LocationManager locationManager;
	private Activity activity;
	/**
	 * Package-visible so SignalStrengthListener can forward cell changes to the same callback that
	 * receives fixes.
	 */
	LocationCallBack locationCallBack;
	/**
	 * Set by the constructor, so it points to the object from the latest init; TimeoutHandler and
	 * SignalStrengthListener reach the current listener through getInstance.
	 */
	private static SLocation instance;
	/**
	 * Provider whose updates are currently requested; onProviderDisabled and onStatusChanged
	 * compare against it to decide whether to restart.
	 */
	private String locationProvider = null;
	public static final int TWO_MINUTES = 1000 * 60 * 2;
	private static AlertDialog.Builder alertDialog;
	private static final String TAG = "SLocation";
	/**
	 * Non-null only while a timeout is pending; stopTimer clears it and sets it back to null.
	 */
	private TimeoutHandler timeoutHandler = null;
	private locationPlugin lPlugin;
	private SLocation( Activity activity, LocationCallBack locationCallBack, locationPlugin lPlugin ){
		// Store instance for later use
		instance = this;
		this.activity = activity;
		this.locationCallBack = locationCallBack;
		this.lPlugin = lPlugin;
		this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// GPS is the default, so getLastKnownLocation in init reads the GPS provider's last fix,
		// whichever provider is chosen afterwards.
		instance.locationProvider = LocationManager.GPS_PROVIDER;
	}

	public static SLocation getInstance(){
		return instance;
	}

	/**
	 * Returns true once a provider has been requested or a dialog chosen, false after an exception
	 * has been reported through locationError. A non-null providersUsed is changed in place and
	 * then shared with the new timer.
	 */
	public static boolean init( Activity activity, LocationCallBack locationCallBack, List<String> providersUsed, locationPlugin lPlugin ){
		Log.i(TAG, "initializing SLocation");
		if( instance != null ){
			Log.d(TAG, "Instances already exists, stopping al listeners!" );
			// The old object stays registered as a LocationListener until removed here; otherwise
			// it would keep receiving updates and its provider events would call init as well.
			instance.locationManager.removeUpdates(instance);
		
			if( instance.timeoutHandler != null){
				instance.stopTimer();
			}
		}
		
		instance = new SLocation( activity, locationCallBack, lPlugin );
		try{
			Location lastLocation = instance.locationManager.getLastKnownLocation( instance.locationProvider  );

			boolean isNetEnabled = instance.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean isGPSEnabled = instance.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// Started before the provider choice, so even when no updates are requested (the
			// offline network branch or a settings dialog) the timeout still fires and init runs
			// again a minute later.
			instance.startTimer();
			if( !SignalStrengthListener.getInstance().isListening() ){
				SignalStrengthListener.getInstance().startListener( instance.activity );
			}
			if( providersUsed == null ){
				providersUsed = new ArrayList<String>();
			}
			// Once every enabled provider has been tried without a fix, the choice starts again.
			if( ( !isNetEnabled || providersUsed.contains( LocationManager.NETWORK_PROVIDER ) ) && ( !isGPSEnabled || providersUsed.contains( LocationManager.GPS_PROVIDER ) ) ){
				// Example: both providers enabled and the list holds network and GPS, so it is
				// emptied and network is tried again; with only GPS enabled, a list holding just
				// GPS is emptied too.
				providersUsed.clear();
			}
			if( lastLocation != null ){
				Log.d(TAG, "lastKnownLocation  " + lastLocation.toString() );
				locationCallBack.locationUpdate( lastLocation );
			}
			// Network is preferred over GPS, and each provider is tried at most once per list.
			// When neither is enabled, the settings dialog is shown instead.
			if ( isNetEnabled && !providersUsed.contains( LocationManager.NETWORK_PROVIDER ) ) {
				Log.d(TAG, "NETWORK_ENABLED adding to providers list!" );
				providersUsed.add(LocationManager.NETWORK_PROVIDER);
				// When offline, network is still added to the list, so the init run by the timeout
				// moves on to GPS.
				if( !App.isOnline() ){
					instance.showConnectionSettingsAlert();
				}else{
					instance.locationProvider = LocationManager.NETWORK_PROVIDER;
					// At least 30000 ms between updates and a minimum distance of 0 m, so movement
					// is not required for an update.
					instance.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000L, 0, instance );
				}
			}else if ( isGPSEnabled && !providersUsed.contains( LocationManager.GPS_PROVIDER )) {
				Log.d(TAG, "GPS_ENABLED adding to providers list!" );
				providersUsed.add(LocationManager.GPS_PROVIDER);
				instance.locationProvider = LocationManager.GPS_PROVIDER;
				instance.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000L, 0, instance );
			}
			else{
				instance.showSettingsAlert();
			}
			// Hands the possibly cleared and extended list to the timer; TimeoutHandler.run passes
			// it back to skipToNextLocationProvider.
			if( instance.timeoutHandler != null ){
				instance.timeoutHandler.setProvidersUsed(providersUsed);
			}
			return true;
		}catch(Exception e){
			// instance is already the new object here, so the error goes to the callback passed to
			// this call.
			instance.locationCallBack.locationError(e);
			return false;
		}
	}

	
	/**
	 * The builder is static and shared with showSettingsAlert, so only one of the two dialogs is
	 * built while it is non-null. Either button, or cancelling the dialog, resets it.
	 */
	public void showConnectionSettingsAlert(){
		if( alertDialog == null ){
	        alertDialog = new AlertDialog.Builder(activity);
	 
	        // Setting Dialog Title
	        alertDialog.setTitle("Configuración");
	 
	        // Setting Dialog Message
	        alertDialog.setMessage("El servicio de ubicación actual requiere de conexión de datos.\nPor favor habilite el GPS de su equipo y asegúrese de estar en un lugar abierto.");
	 
	        // On pressing Settings button
	        alertDialog.setPositiveButton("Habilitar", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which) {
	                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                activity.startActivity(intent);
	                alertDialog = null;
	            }
	        });
	 
	        // on pressing cancel button
	        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	            alertDialog = null;
	            // Declining the settings reports an error through the callback; the positive
	            // button and a plain cancel report nothing.
	            SLocation.this.locationCallBack.locationError( new Exception("No hay servicios de ubicación disponibles.") );
	            }
	        });
	 
	        // Back or a touch outside cancels the dialog without a button, and resets it too.
	        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            alertDialog = null;
	            }
	        });
	 
	        // Showing Alert Message
	        alertDialog.show();
		}
    }
    
	/**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     * */
    public void showSettingsAlert(){
		// Shares the static builder with showConnectionSettingsAlert.
		if( alertDialog == null ){
        	alertDialog = new AlertDialog.Builder(activity);


	
	        // Setting Dialog Title
	        alertDialog.setTitle("Configuración");
	 
	        // Setting Dialog Message
	        alertDialog.setMessage("Los servicios de ubicación estan deshabilitados. Si se encuentra en un lugar  abierto habilite GPS (Presición alta), de lo contrario habilite ubicación por red.\n¿Desea habilitar los servicios de ubicación?");
	 
	        // On pressing Settings button
	        alertDialog.setPositiveButton("Habilitar", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which) {
	                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                activity.startActivity(intent);
	                alertDialog = null;
	            }
	        });
	 
	        // on pressing cancel button
	        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	            alertDialog = null;
	            SLocation.this.locationCallBack.locationError( new Exception("No hay servicios de ubicación disponibles.") );
	            }
	        });
	 
	        // Back or a touch outside cancels the dialog without a button, and resets it too.
	        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            alertDialog = null;
	            }
	        });
	 
	        // Showing Alert Message
	        alertDialog.show();
        }
    }

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged " + location.toString() );
		// Uses the static instance rather than this; the two match once updates for older objects
		// have been removed by init.
		instance.stopTimer();
		locationCallBack.locationUpdate(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i(TAG, provider + " disabled" );
		if( locationProvider.equals( provider ) ){
			Log.d(TAG, "Provider user for location got disabled, restarting" );
			// A null list makes init start the choice over, so network is preferred again when
			// enabled.
			init( activity, locationCallBack, null, null );	
		}
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i(TAG, provider + " enabled" );
		// Any provider becoming enabled restarts the choice from an empty list, even while a fix
		// from another provider is awaited.
		init( activity, locationCallBack, null, null );
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i(TAG, provider + " status change" );
		// Only an outage of the provider in use restarts; AVAILABLE, or any event for the other
		// provider, is just logged.
		if( locationProvider.equals( provider ) && (status == LocationProvider.TEMPORARILY_UNAVAILABLE || status == LocationProvider.OUT_OF_SERVICE) ){
			init( activity, locationCallBack, null, null );	
		}
		
	}

	/**
	 * Tries using other available providers
	 * not yet in the given list.
	 */
	public void skipToNextLocationProvider( List<String> providersUsed ){
		Log.i(TAG, "skipToNextLocationProvider" );
		// Runs a full init, so the previous registration is removed and the timer is created
		// again.
		init( activity, locationCallBack, providersUsed, null );
	}

	private void stopTimer() {
		Log.i(TAG, "Stopping timer!" );

		// Reads through the static instance, so calling it on an old object stops the current
		// object's timer.
		if( instance.timeoutHandler != null ){
			instance.timeoutHandler.clearTimeout();
			instance.timeoutHandler = null;
		}
	}
	
	private void startTimer(){
		Log.i(TAG, "Starting timer!" );
		instance.timeoutHandler = new TimeoutHandler();
		// Each start creates a new handler; init calls stopTimer first whenever one is pending, so
		// only one timeout is queued from this field.
		instance.timeoutHandler.schedule();
	}
}
