/*
 * Finds the device's location through Android's LocationManager and passes it to a
 * Handler.Callback as the obj of a Message, and computes great-circle distances in metres.
 * GetDevicePosition either uses the single best enabled provider or scans every provider. A cached
 * last-known fix is delivered synchronously; otherwise listeners are registered and the callback
 * fires later from the first update. One Message instance is shared by the synchronous path and by
 * all listeners, and after an exception the callback receives null instead of a Message.
 */
package com.galneno.controls.statics;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

public class GPS {

    /**
     * Defaults to updates no more often than every 1000 ms and only after 10 m of movement, using
     * the single best provider.
     */
    public static void GetDevicePosition(final Context context, final Handler.Callback callback) {
        GetDevicePosition(context, callback, 1000, 10.0f);
    }

    public static void GetDevicePosition(final Context context, final Handler.Callback callback, final long min_time, final float min_distance) {
        GetDevicePosition(context, callback, min_time, min_distance, false);
    }

    public static void GetDevicePosition(final Context context, final Handler.Callback callback, final long min_time, final float min_distance, final boolean get_from_all_providers) {

        // Shared by every listener below, so whichever path finds a location sets obj on this same
        // Message.
        final Message msg = new Message();
        try {
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();

            if (!get_from_all_providers) {
                String provider = locationManager.getBestProvider(criteria, true);
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) {
                    // With no cached fix, a listener is registered and the callback runs later
                    // from its first update. Nothing is delivered synchronously on this path
                    // because msg.obj stays null.
                    locationManager.requestLocationUpdates(provider, min_time, min_distance, new LocationListener() {
                        @Override

                        public void onLocationChanged(Location location) {
                            try {
                                // Unregisters itself before delivering, so the callback runs once
                                // per request rather than on every later update.
                                locationManager.removeUpdates(this);
                            } catch (SecurityException se) {
                                ErrorHandler.PrintError(se);
                            }
                            msg.obj = location;
                            if (callback != null) {
                                callback.handleMessage(msg);
                            }
                        }

                        @Override
                        public void onStatusChanged(String s, int i, Bundle bundle) {

                        }

                        @Override
                        public void onProviderEnabled(String s) {

                        }

                        @Override
                        public void onProviderDisabled(String s) {

                        }
                    });

                } else {
                    msg.obj = location;
                }
            } else {

                // getAllProviders includes disabled providers, and each one is checked for a
                // cached fix in list order.
                List<String> list_providers = locationManager.getAllProviders();

                // Slot i holds the listener for provider i and stays null for providers that were
                // never registered.
                final LocationListener[] listeners = new LocationListener[list_providers.size()];
                final Runnable runRemoveListeners = new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < listeners.length; i++) {
                            if (listeners[i] != null) {
                                try {
                                    locationManager.removeUpdates(listeners[i]);
                                } catch (SecurityException se) {
                                    ErrorHandler.PrintError(se);
                                }
                            }
                        }
                    }
                };
                for (int i = 0; i < list_providers.size(); i++) {
                    String provider = list_providers.get(i);
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        // Listeners already registered for earlier providers are removed before
                        // the scan stops at this cached fix.
                        runRemoveListeners.run();
                        msg.obj = location;
                        break;
                    } else {
                        listeners[i] = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // The first update from any provider unregisters every listener in
                                // the array before delivering to the callback.
                                runRemoveListeners.run();
                                msg.obj = location;
                                if (callback != null) {
                                    callback.handleMessage(msg);
                                }
                            }

                            @Override
                            public void onStatusChanged(String s, int i, Bundle bundle) {

                            }

                            @Override
                            public void onProviderEnabled(String s) {

                            }

                            @Override
                            public void onProviderDisabled(String s) {

                            }
                        };
                        locationManager.requestLocationUpdates(provider, min_time, min_distance, listeners[i]);

                    }
                }


            }
            // Only a cached fix is delivered here. When listeners were registered, msg.obj is
            // still null and delivery waits for onLocationChanged.
            if (callback != null && msg.obj != null) {
                callback.handleMessage(msg);
            }
            return;

        } catch (SecurityException se) {
            ErrorHandler.PrintError(se);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        // Reached only after an exception. The callback then gets a null Message rather than one
        // with a null obj, so handlers must check the message itself.
        if (callback != null) {
            callback.handleMessage(null);
        }

    }

    public static float GetDistance(float lat_1, float lon_1, float lat_2, float lon_2) {
        try {

            double dLat = Math.toRadians(lat_2 - lat_1);
            double dLon = Math.toRadians(lon_2 - lon_1);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat_1)) * Math.cos(Math.toRadians(lat_2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            // Haversine result: 3958.75 is the Earth's radius in miles, and multiplying by 1609
            // converts to metres. For (0,0) to (0,1), dLon and c are both about 0.017453 rad,
            // giving about 69.09 miles or roughly 111,170 m.
            double distance = 3958.75 * c;
            return (float) (distance * 1609);

        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return 0;
    }
}
