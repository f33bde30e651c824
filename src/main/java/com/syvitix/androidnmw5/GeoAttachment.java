/*
 * Stores a latitude, a longitude and an optional address, and writes them to a Parcel and a
 * DataOutputStream in one field order. The view is built in code. The map ImageView is full width,
 * 130 dp tall and centre-cropped. The address TextView is added only when the address is
 * non-empty, so an empty address leaves just the map. A tap builds a geo: Uri with the point as
 * both location and query and starts an activity for it; if no app handles it, the error is
 * logged.
 */
package com.syvitix.androidnmw5;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * A place: its coordinates and, where known, its address. Its view is a LinearLayout holding the
 * map ImageView with id 1, which the list fills with the static map of the point, and the address
 * under it; a tap opens the point in a maps app.
 */
public class GeoAttachment extends Attachment{
	public double lat, lon;
	public String address;

	public GeoAttachment(){
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeString(address);
	}

	public static final Parcelable.Creator<GeoAttachment> CREATOR=new Parcelable.Creator<GeoAttachment>(){
		@Override
		public GeoAttachment createFromParcel(Parcel in){
			GeoAttachment ga=new GeoAttachment();
			ga.lat=in.readDouble();
			ga.lon=in.readDouble();
			ga.address=in.readString();
			return ga;
		}

		@Override
		public GeoAttachment[] newArray(int size){
			return new GeoAttachment[size];
		}
	};

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		// An int tag goes ahead of the fields. A null address is written as "" because writeUTF
		// cannot write null.
		os.writeInt(7);
		os.writeDouble(lat);
		os.writeDouble(lon);
		os.writeUTF(address==null ? "" : address);
	}

	@Override
	public View getViewForList(Context context){
		LinearLayout ll=new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ImageView map=new ImageView(context);
		// The fixed id 1 is how the list finds this view to put the map in, so changing it breaks
		// that lookup.
		map.setId(1);
		map.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ll.addView(map, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Global.scale(130)));
		if(address!=null && address.length()>0){
			TextView tv=new TextView(context);
			tv.setText(address);
			ll.addView(tv);
		}
		ll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Locale.US keeps the decimal mark a dot, where some default locales would write a
				// comma, which would break the pair. %f prints six decimals; for example, 55.75
				// and 37.6 give "55.750000,37.600000".
				String point=String.format(Locale.US, "%f,%f", lat, lon);
				try{
					v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"+point+"?q="+point)));
				}catch(ActivityNotFoundException x){
					Log.w("vk", x);
				}
			}
		});
		ll.setLayoutParams(getRowLayoutParams());
		return ll;
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context);
	}
}
