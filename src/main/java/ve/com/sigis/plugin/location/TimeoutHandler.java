/*
 * One-shot timer: one minute after schedule (TWO_MINUTES/2 = 60000 ms) it asks the current
 * SLocation to try the next provider, passing back the list init stored.
 */
package ve.com.sigis.plugin.location;

import android.os.Handler;

import java.util.List;

public class TimeoutHandler implements Runnable {
	
	private Handler handler;
	private List<String> providersUsed;
	public TimeoutHandler(){
		// new Handler() binds to the constructing thread's Looper, so run executes on that thread.
		handler = new Handler();
	}

	public void schedule(){
		handler.postDelayed( this, SLocation.TWO_MINUTES/2 );
	}
	
	public void clearTimeout(){
		handler.removeCallbacks( this );
	}

	@Override
	public void run() {
		System.out.println("El tiempo se acabo");
		// location not found in time, trying the next provider
		SLocation.getInstance().skipToNextLocationProvider( providersUsed );
	}

	public List<String> getProvidersUsed() {
		return providersUsed;
	}

	public void setProvidersUsed(List<String> providersUsed) {
		this.providersUsed = providersUsed;
	}
	
	
}
