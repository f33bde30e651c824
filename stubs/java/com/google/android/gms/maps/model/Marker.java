package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps Marker, which no registry serves: a marker's position.
 */
public class Marker {
	private LatLng position;

	/**
	 * Drops the options' draggable flag, which Play services keeps and reports through
	 * isDraggable().
	 */
	public Marker(MarkerOptions options) {
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}
}
