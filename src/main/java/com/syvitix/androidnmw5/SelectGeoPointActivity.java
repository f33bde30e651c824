/*
 * Lets the user pick a point on a map and returns it as a GeoAttachment, with a street address
 * looked up from its coordinates. If the maps app is missing, a dialog offers the store page or
 * closes the screen. Otherwise the done button in the action bar starts disabled. The first
 * location fix from GPS or network, or a tap on the map, places a draggable marker and enables the
 * button. selectedPoint is shared by the fix, tap and drag handlers and read by the done click,
 * while the lifecycle methods pass events on to the MapView.
 */
package com.syvitix.androidnmw5;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;

public class SelectGeoPointActivity extends SherlockActivity {

	private MapView mapView;
	private GoogleMap map;
	private View okBtn;
	/**
	 * Null until the first fix or tap. Once set, later fixes are ignored and taps move this marker
	 * instead of adding one.
	 */
	private Marker marker;
	/**
	 * Set by the first fix, by each tap and at the end of each drag. The done button is enabled in
	 * the same call that sets it.
	 */
	private LatLng selectedPoint;
	private LocationClient locationClient;
	/**
	 * Kept in a field so onDestroy can unregister it when no fix ever arrived.
	 */
	private LocationListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Inflated before the maps check because onCreateOptionsMenu and onDestroy use it in both
		// branches.
		okBtn = View.inflate(this, R.layout.ab_done_right, null);
		((TextView) okBtn.findViewById(R.id.ab_done_text)).setText(R.string.select);

		if (!Global.isAppInstalled(this, "com.google.android.apps.maps")) {
			new VKAlertDialog.Builder(this).setTitle(R.string.maps_not_available)
					.setMessage(R.string.maps_not_available_descr)
					.setPositiveButton(R.string.open_google_play, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							finish();
						}
					}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							finish();
						}
					}).show();
		} else {
			// Starts disabled so the click handler below cannot run before a point is chosen.
			enableBtn(false);

			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The coordinates are copied before the thread starts, so later taps or drags
					// do not change the result.
					final GeoAttachment att = new GeoAttachment();
					att.lat = selectedPoint.latitude;
					att.lon = selectedPoint.longitude;

					final ProgressDialog pdlg = new ProgressDialog(SelectGeoPointActivity.this);
					pdlg.setMessage(getResources().getString(R.string.loading));
					pdlg.setCancelable(false);
					pdlg.show();

					// Geocoder.getFromLocation blocks on I/O, so it runs off the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
								// Asks for at most one result. An empty list makes get(0) throw,
								// the catch logs it, and the point is still returned with no
								// address.
								Address addr = geocoder.getFromLocation(att.lat, att.lon, 1).get(0);

								// Joins the first non-null of locality, admin area and sub-admin
								// area with street, house number and feature name. Example:
								// locality "Paris", street "Rue X", number "5", feature "5" gives
								// "Paris, Rue X, 5", because a feature equal to the house number
								// is skipped.
								ArrayList<String> t = new ArrayList<String>();
								if (addr.getLocality() != null) {
									t.add(addr.getLocality());
								} else if (addr.getAdminArea() != null) {
									t.add(addr.getAdminArea());
								} else if (addr.getSubAdminArea() != null) {
									t.add(addr.getSubAdminArea());
								}

								if (addr.getThoroughfare() != null)
									t.add(addr.getThoroughfare());

								if (addr.getSubThoroughfare() != null)
									t.add(addr.getSubThoroughfare());

								if (addr.getFeatureName() != null && !addr.getFeatureName().equals(addr.getSubThoroughfare()))
									t.add(addr.getFeatureName());

								String a = TextUtils.join(", ", t);
								Log.i("vk", a);

								att.address = a;
							} catch (Exception x) {
								Log.w("vk", x);
							}

							// Reached after success and after failure, so a result is always set
							// once the lookup ends.
							pdlg.dismiss();

							Intent intent = new Intent();
							intent.putExtra("point", (android.os.Parcelable) att);
							setResult(RESULT_OK, intent);
							finish();
						}
					}).start();
				}
			});

			mapView = new MapView(this);
			setContentView(mapView);
			mapView.onCreate(savedInstanceState);
			// getMap can return null, for example when map services are unavailable. The screen
			// then shows an error toast and closes.
			map = mapView.getMap();
			if (map == null) {
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			map.setMyLocationEnabled(true);

			try {
				// Any failure here is ignored and the map screen stays open.
				MapsInitializer.initialize(this);
			} catch (Exception x) {
			}

			final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			listener = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					// One fix is enough. This call drops the listener from both providers it was
					// registered with.
					lm.removeUpdates(this);
					// A point the user has tapped already is kept.
					if (marker != null)
						return;
					enableBtn(true);
					// Moves the camera to zoom level 15 around the fix and stores the fix as the
					// selected point.
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(
							selectedPoint = new LatLng(location.getLatitude(), location.getLongitude()), 15));
					initMarker(location.getLatitude(), location.getLongitude());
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
			};

			// The same listener is registered on both providers with a 100 ms and 1 m minimum, so
			// whichever provider reports first decides the starting point.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, listener);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 1, listener);

			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					if (marker != null)
						marker.setPosition(latLng);
					else {
						initMarker(latLng.latitude, latLng.longitude);
						enableBtn(true);
					}
					selectedPoint = latLng;
				}
			});
		}
	}

	/**
	 * From API 11 the label fades with view alpha, 1 or 0.5. Older versions instead dim the left
	 * drawable to 128 of 255 and set the text to half-alpha white.
	 */
	private void enableBtn(boolean enable) {
		okBtn.setEnabled(enable);
		if (Build.VERSION.SDK_INT >= 11) {
			okBtn.findViewById(R.id.ab_done_text).setAlpha(enable ? 1 : .5f);
		} else {
			((TextView) okBtn.findViewById(R.id.ab_done_text)).getCompoundDrawables()[0].setAlpha(enable ? 255 : 128);
			((TextView) okBtn.findViewById(R.id.ab_done_text)).setTextColor(enable ? 0xFFFFFFFF : 0x80FFFFFF);
		}
	}

	/**
	 * Runs only while marker is null, because both callers check that first. When a drag ends, its
	 * listener copies the marker position into selectedPoint.
	 */
	private void initMarker(double lat, double lon) {
		marker = map.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).draggable(true));
		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker marker) {
			}

			@Override
			public void onMarkerDragEnd(Marker marker) {
				selectedPoint = marker.getPosition();
			}

			@Override
			public void onMarkerDrag(Marker marker) {

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(R.string.send);
		// The button is the item's action view and handles clicks itself, so onOptionsItemSelected
		// only sees the Up button.
		item.setActionView(okBtn);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// mapView stays null when the maps app is missing, hence the check.
		if (mapView != null)
			mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null)
			mapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Puts back the full drawable alpha that enableBtn lowers on older versions.
		if (Build.VERSION.SDK_INT < 11)
			((TextView) okBtn.findViewById(R.id.ab_done_text)).getCompoundDrawables()[0].setAlpha(255);
		if (mapView != null)
			mapView.onDestroy();
		// Stops the updates when no fix came before the screen closed.
		if (listener != null)
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
	}
}
