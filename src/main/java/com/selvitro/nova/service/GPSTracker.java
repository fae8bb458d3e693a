/*
 * Keeps the latest position reported by the GPS and network providers. The constructor registers
 * the tracker for updates from each enabled provider, at most every 1000 ms with no minimum
 * distance. It seeds the fix from the first last-known location it finds, GPS first. After that,
 * onLocationChanged replaces the fix from whichever provider reports, and the getters read it,
 * giving 0 until a fix exists. lastLatitude and lastLongitude are only stored and returned for the
 * caller; updates never change them.
 */
package com.selvitro.nova.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device's position from LocationManager. Updates are delivered on the main looper, so the
 * tracker can be created on any thread, the service's timer thread included.
 */
public class GPSTracker implements LocationListener {
    private final LocationManager locationManager;
    private Location location;
    private double lastLatitude = 0;
    private double lastLongitude = 0;
    private int statusProv = 0;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Order matters: a last-known GPS fix is taken before a network one, which is used only
        // when GPS gave none.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(provider);
                    }
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for this provider, or the device has no such provider
            }
        }
    }

    public boolean canGetLocation() {
        // True means a provider is on, not that a fix exists, so getLatitude can still return 0.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    /** Speed in metres per second. */
    public double getSpeed() {
        return location == null ? 0 : location.getSpeed();
    }

    public double getLastLatitude() {
        return lastLatitude;
    }

    public void setLastLatitude(double lastLatitude) {
        this.lastLatitude = lastLatitude;
    }

    public double getLastLongitude() {
        return lastLongitude;
    }

    public void setLastLongitude(double lastLongitude) {
        this.lastLongitude = lastLongitude;
    }

    /** The provider status last reported through onStatusChanged. */
    public int getStatusProv() {
        return statusProv;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any provider's report replaces the fix, so a network update can follow a GPS one.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        statusProv = status;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
