package com.veltavo.android.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.veltavo.android.MySeatApplication;
import com.veltavo.android.util.PrefsStore;

/**
 * Started service that writes one location fix to static fields and preferences, then stops
 * itself, or after 30 seconds if no fix comes.
 */
public class LocationService extends Service {
	
	// An instance of the latitude/longitude set by the LocationListener (if it's available)
	private static volatile double latitude = 0.0;
	private static volatile double longitude = 0.0;
	
	private static final String TAG = LocationService.class.getSimpleName();
	
	private Looper serviceLooper;
	private LocationHandler serviceHandler;
	
	private LocationManager locationManager;
	private LocationUpdateListener locationListener;
	
	/**
	 * Reads need no service instance, so they can be called while the service is stopped and then
	 * return the last loaded or saved value.
	 */
	public static synchronized double getLatitude() {
		return latitude;
	}
	
	public static synchronized double getLongitude() {
		return longitude;
	}

	@Override
	public void onCreate() {
		// Load last known location from preferences
		latitude = PrefsStore.getFloat(this, "latitude", 0.0f);
	    longitude = PrefsStore.getFloat(this, "longitude", 0.0f);
	    
		// Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        // Start commands are handled in arrival order on this background looper.
        serviceHandler = new LocationHandler(serviceLooper);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "Stopped location service.");
		serviceLooper.quitSafely();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each call queues one request on the handler thread, keyed by startId, so a later call
		// cannot stop the service while newer work is running.
		Log.v(TAG, "Starting location service...");
		
		// Send the command to the background thread
        Message msg = serviceHandler.obtainMessage();
        // handleMessage passes this id to stopSelf(int), which stops the service only if no newer
        // start has arrived.
        msg.arg1 = startId;
        serviceHandler.sendMessage(msg);
        
		// If we get killed after returning from here, restart
        return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}
	
	/**
	 * Holds the message of the start request it serves so it stops only that request once a fix
	 * arrives.
	 */
	private class LocationUpdateListener implements LocationListener {
		
		private Message pendingMessage;
		
		
		public LocationUpdateListener(Message msg) {
			pendingMessage = Message.obtain(msg);
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// GPS and network providers can both deliver fixes, so each fix updates both
			// coordinates and saves them as one step.
			synchronized (this) {
				// Update last known location
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				
				Log.v(TAG, "Location changed: (" + latitude + ", " + longitude + "), stopping service");
				
				// Narrowed to float to match the float preferences read back in onCreate.
				PrefsStore.putFloat(LocationService.this, "latitude", (float) LocationService.latitude);
				PrefsStore.putFloat(LocationService.this, "longitude", (float) LocationService.longitude);
				
				try {
					// Unregistering from both providers here means only the first fix is taken.
					locationManager.removeUpdates(this);
				} catch (SecurityException e){
					android.util.Log.d("LocationService", "removing updates failed");
				}
				LocationService.this.stopSelf(pendingMessage.arg1);

				// Sent after the static fields are updated, so receivers that call
				// getLatitude/getLongitude see the new values.
				MySeatApplication.getAppContext().sendBroadcast(new Intent("com.veltavo.android.latitude_longitude_updated"));
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.v(TAG, "Provider disabled: " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.v(TAG, "Provider enabled: " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			String statusString = "unknown";
			switch (status) {
			case LocationProvider.AVAILABLE:
				statusString = "available";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				statusString = "temporarily unavailable";
				break;
			case LocationProvider.OUT_OF_SERVICE:
				statusString = "out of service";
				break;
			}
			Log.v(TAG, "Status changed: " + provider + ", status: " + statusString);
		}
		
	}
	
	// Handler to receive messages on the HandlerThread.
	private final class LocationHandler extends Handler {

		public LocationHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			
			// Each request replaces the field, so the timeout below and the fix handler only ever
			// unregister the newest listener.
			locationListener = new LocationUpdateListener(msg);

			boolean gpsEnabled = false;
			boolean networkEnabled = false;

			// Request location updates from the fine provider (GPS or equivalent)
			try {
				// Zero interval and distance ask for fixes as often as possible, because the first
				// fix ends the request.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener);
				// A missing provider throws IllegalArgumentException and a missing permission
				// throws SecurityException; either leaves this flag false.
				gpsEnabled = true;
			} catch (IllegalArgumentException e) {}
			 catch (SecurityException e){
			}

			// Request location updates from the coarse provider (WiFi/Cell tower equivalent)
			try {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener);
				networkEnabled = true;
			} catch (IllegalArgumentException e) {
			}
			catch (SecurityException e){
			}

			if (!gpsEnabled && !networkEnabled) {
				// No location services of any kind are available
				Log.w(TAG, "No location service available!");
				// The timeout below is still posted, so the service also stops when no provider is
				// on.
				Toast.makeText(getApplicationContext(), "Please turn on location services to get customized results in location search.", Toast.LENGTH_LONG).show();
			}

			// After 30 seconds, send self destruct
			final int startId = msg.arg1;
			postDelayed(() -> {
                Log.v(TAG, "Timeout self destruct.");
                try {
                    locationManager.removeUpdates(locationListener);
                } catch (SecurityException e){
                    android.util.Log.d("LocationService", "removing updates failed");
                }
                // Runs even after a fix has already stopped the service; stopSelf with an old id
                // then has no effect.
                LocationService.this.stopSelf(startId);
            }, 30000); // 30 sec
		}
		
	}
}
