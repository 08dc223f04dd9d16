/*
 * Finds the device position through Android's LocationManager and keeps the latest fix for
 * callers. It takes a Context in its constructor and makes every system call through that context.
 * requestLocation must run first: it records which providers are on, registers this object for
 * updates, seeds latitude and longitude from a last-known location and sets "GETTING_LOCATION" to
 * 0 once one is found. onLocationChanged then keeps the position current, showGpsPrompt uses the
 * provider state recorded earlier, and stopLocationUpdates unregisters.
 */
package net.welnotix.horacal.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import net.welnotix.horacal.R;

public class LocationService extends Service implements LocationListener {

    private final String tag = LocationService.class.getSimpleName();

    private final Context context;

    private double latitude;
    private double longitude;

    protected LocationManager locationManager;

    /**
     * Both flags stay false until requestLocation runs, so showGpsPrompt called earlier always
     * shows the settings dialog.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    /**
     * Set true when a last-known location is found and never set back to false.
     */
    private boolean hasFix = false;

    /**
     * Latest location from a last-known lookup or from onLocationChanged; the getters prefer it
     * over the cached latitude and longitude.
     */
    private Location lastLocation;

    private AppHelper toaster;
    private SharedPreferences prefs;
    private PrefsStore store;

    public LocationService(Context context)
    {
        this.context = context;

        toaster = AppHelper.getInstance();
        prefs = this.context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
        store = PrefsStore.getInstance(prefs);
    }


    public boolean hasFix() {
        return hasFix;
    }


    /**
     * The latest location, from requestLocation or onLocationChanged. Before any location has
     * arrived, this returns 0.0.
     */
    public double getLatitude(){
        if(lastLocation != null)
            latitude = lastLocation.getLatitude();
        return latitude;
    }

    /**
     * Returns the last-known location, network first and GPS only when the network gave none, or
     * null if neither has one. When both providers are off it shows a toast and returns whatever
     * lastLocation already held.
     */
    public Location requestLocation() {

        try {
            locationManager = (LocationManager) context
                    .getSystemService(LOCATION_SERVICE);

            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // The permission check result is not used
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (!gpsEnabled && !networkEnabled) {
                toaster.makeToast(context, context.getString(R.string.no_gps_error),  Toast.LENGTH_LONG).show();
            } else {

              // Cleared so the GPS branch below can tell whether the network provider produced a
              // last-known location.
              lastLocation = null;
              if (networkEnabled) {
                    // Asks for updates no more than every 500 ms and after 10 m of movement,
                    // delivered to onLocationChanged; the registration lasts until
                    // stopLocationUpdates.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            500,
                            10, this);
                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                            hasFix = true;
                            // A fix is in hand, so the flag that showGpsPrompt sets to 1 is set
                            // back to 0.
                            store.putInt("GETTING_LOCATION", 0);
                        }
                    }
                }

                if (gpsEnabled) {
                    // GPS is registered only when the network gave no last-known location; if the
                    // network provider is on but had none, both registrations end up active.
                    if (lastLocation == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                500,
                                10, this);
                        if (locationManager != null) {
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                            if (lastLocation != null) {
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                                hasFix = true;
                                store.putInt("GETTING_LOCATION", 0);
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any failure here, such as a missing location permission, is logged and shown as a
            // toast. The method then returns whatever lastLocation holds by then.
            Log.e(tag, "" + e.getMessage());
            toaster.makeToast(context, context.getString(R.string.app_error), Toast.LENGTH_LONG).show();
        }

        return lastLocation;
    }


    public double getLongitude(){
        if(lastLocation != null)
            longitude = lastLocation.getLongitude();
        return longitude;
    }

    /**
     * With GPS off, shows a dialog whose positive button opens the system location settings; with
     * GPS on, shows an acquiring toast and sets "GETTING_LOCATION" to 1 until requestLocation
     * finds a fix.
     */
    public void showGpsPrompt() {
        if (!gpsEnabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(context.getString(R.string.gps_settings));
            dialog.setMessage(context.getString(R.string.gps_setings));
            dialog.setPositiveButton(context.getString(R.string.action_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(intent);
                }
            });
            dialog.setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
        } else {
            toaster.makeToast(context, context.getString(R.string.gps_location_acquiring), Toast.LENGTH_LONG).show();
            store.putInt("GETTING_LOCATION", 1);
        }
    }


    public void stopLocationUpdates() {
        if(locationManager != null){
            // removeUpdates drops every registration this listener holds, network and GPS alike.
            locationManager.removeUpdates(LocationService.this);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so binding to this service is not supported.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is ignored; a real one replaces all three cached values but leaves
        // hasFix and the shared flag untouched.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            lastLocation = location;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
