package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Play services' MapsInitializer, which no registry serves: the stand-in map
 * needs no set-up.
 */
public class MapsInitializer {
	public static void initialize(Context context) {
	}
}
