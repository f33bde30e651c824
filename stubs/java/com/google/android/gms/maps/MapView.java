/*
 * Draws only a flat background, never tiles or markers, and its onResume, onPause and onDestroy do
 * nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services' MapView, which no registry serves: a plain map area of the
 * whole world (longitude across, latitude down) whose taps its GoogleMap turns into positions.
 */
public class MapView extends View {
	private GoogleMap map;

	public MapView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0xcc, 0xdd, 0xee));
	}

	public void onCreate(Bundle savedInstanceState) {
		map = new GoogleMap();
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP && map != null && getWidth() > 0 && getHeight() > 0) {
			map.click(new LatLng(90 - 180.0 * ev.getY() / getHeight(), 360.0 * ev.getX() / getWidth() - 180));
			performClick();
		}
		return true;
	}
}
