package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationClient, which no registry serves: the app only
 * declares a field of this type.
 */
public class LocationClient {
}
