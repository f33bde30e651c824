package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps MarkerOptions, which no registry serves: the position
 * and draggable flag of a marker to add.
 */
public class MarkerOptions {
	LatLng position;
	boolean draggable;

	/**
	 * Accepts null, where Play services throws IllegalArgumentException for a missing position.
	 */
	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}
}
