package com.alleren.base.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Follows the device location through the GPS and network providers. Updates start on creation
 * and again on getLocation after stopUsingGPS; they run on the creating thread's looper.
 */
public class GPSTracker implements LocationListener {
    private static final String TAG = GPSTracker.class.getName();
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager _locationManager;
    private Location _location;
    private boolean _listening;

    public GPSTracker(Context context) {
        _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        startUpdates();
    }

    private boolean isEnabled(String provider) {
        return _locationManager.isProviderEnabled(provider);
    }

    /**
     * True when the GPS or the network provider is enabled.
     */
    public boolean canGetLocation() {
        return isEnabled(LocationManager.GPS_PROVIDER) || isEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void startUpdates() {
        if (_listening) return;
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (!isEnabled(provider)) continue;
            try {
                _locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                _listening = true;
                Location last = _locationManager.getLastKnownLocation(provider);
                if (last != null && (_location == null || last.getTime() > _location.getTime())) {
                    _location = last;
                }
            } catch (SecurityException e) {
                Log.e(TAG, "No permission for location provider " + provider, e);
            }
        }
    }

    /**
     * The newest fix reported or last known, or null when there is none yet.
     */
    public Location getLocation() {
        startUpdates();
        return _location;
    }

    public void stopUsingGPS() {
        _locationManager.removeUpdates(this);
        _listening = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        _location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
