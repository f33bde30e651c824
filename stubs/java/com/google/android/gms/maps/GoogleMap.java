/*
 * Draws nothing and never drags markers, so the drag listener is never called; animateCamera keeps
 * the target but drops the zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Stand-in for Google Play services' GoogleMap, which no registry serves: it keeps the markers,
 * the camera target and the listeners, and MapView hands it the taps as positions.
 */
public class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private OnMapClickListener clickListener;
	private OnMarkerDragListener dragListener;
	private LatLng target;
	private boolean myLocation;

	public void setMyLocationEnabled(boolean enabled) {
		myLocation = enabled;
	}

	public void animateCamera(CameraUpdate update) {
		target = update.target;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		dragListener = listener;
	}

	/** A tap on the map at that position. */
	void click(LatLng point) {
		if (clickListener != null)
			clickListener.onMapClick(point);
	}
}
