/*
 * Registers one shared listener with each of the GPS and network providers that is enabled, with
 * zero minimum time and distance so a fix is passed on as soon as one arrives, and delivers that
 * first fix as a LocationFix holding only latitude and longitude. If neither provider is enabled,
 * nothing is requested and the callback is never called.
 */
package my.com.welrora.smartselangorparking;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Asks the location manager for one fix from the GPS and network providers that are on, and
 * hands the first fix to the callback on the main thread. It then stops listening, since the
 * callers keep no listener of their own to stop. Callers check the provider and the
 * ACCESS_FINE_LOCATION grant first.
 */
public class LocationFinder {

    public interface LocationCallback {
        void onLocationFound(LocationFix locationFix);
    }

    public static class LocationFix {
        public double latitude, longitude;

        LocationFix(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public static void requestLocation(Context context, final LocationCallback callback) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationListener() {
            private boolean delivered = false;

            @Override
            public void onLocationChanged(Location location) {
                // Removing this one listener stops the updates from both providers at once,
                // because the same object was registered with each.
                locationManager.removeUpdates(this);
                // A second fix may already have been posted to the main looper before removal; the
                // flag keeps the callback to a single call.
                if (delivered) return;
                delivered = true;
                callback.onLocationFound(new LocationFix(location));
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
        };
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Updates are delivered on the main looper, so the callback runs on the main
                // thread whatever thread called requestLocation.
                locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            }
        }
    }
}
