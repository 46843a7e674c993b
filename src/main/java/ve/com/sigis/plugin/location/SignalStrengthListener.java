package ve.com.sigis.plugin.location;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Singleton listener that keeps the last signal strength
 * reported by PhoneStateListener and hands each change of the
 * serving cell to the current SLocation's callback.
 */
public class SignalStrengthListener extends PhoneStateListener {

	private static SignalStrengthListener instance;
	private SignalStrength lastSignalDetected;
	private Boolean isListening = false;

	public static SignalStrengthListener getInstance() {
		if( instance == null ){
			instance = new SignalStrengthListener();
		}
		return instance;
	}
	
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // Keeps only the latest value. It is null until the first callback.
        this.lastSignalDetected = signalStrength;
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        SLocation.getInstance().locationCallBack.cellChange(location);
    }

	public SignalStrength getLastSignalDetected(){
		return this.lastSignalDetected;
	}

	public Boolean isListening() {
		return isListening;
	}

	/**
	 * Registers for signal-strength and cell changes. isListening lets SLocation.init register only once
	 * per process.
	 */
	public void startListener( Context c ){
		TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
		isListening = true;
	}
}
