/*
 * Receives location fixes, location errors and serving-cell changes from SLocation and
 * SignalStrengthListener.
 */
package ve.com.sigis.plugin.location;

import android.location.Location;
import android.telephony.CellLocation;

public interface LocationCallBack {
	public void locationError( Exception e );
	public void locationUpdate( Location l );
	public void cellChange( CellLocation cellLocation );
}
