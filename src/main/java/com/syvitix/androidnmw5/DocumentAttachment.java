/*
 * Holds a document's title, address, size and thumbnail address, and writes them to a Parcel and
 * to a DataOutputStream in the same field order. The list view is inflated from attach_doc. With a
 * non-empty thumb, the row turns vertical and the thumbnail view gets a fixed 130 by 100 dp size
 * with no image yet. DocAttachView.setData then receives all four fields. getFullView returns the
 * same view as the list.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvitix.androidnmw5.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A document. Its view is a DocAttachView: an icon and the title in a row, or with a thumbnail,
 * the thumbnail above the title; the list loads thumb into R.id.att_doc_thumb.
 */
public class DocumentAttachment extends Attachment{
	public String title, url;
	public int size;
	/** The thumbnail address; "" when the document has none. */
	public String thumb;

	public DocumentAttachment(String title, String url, int size, String thumb){
		this.title=title;
		this.url=url;
		this.size=size;
		this.thumb=thumb;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeString(title);
		dest.writeString(url);
		dest.writeInt(size);
		dest.writeString(thumb);
	}

	public static final Parcelable.Creator<DocumentAttachment> CREATOR=new Parcelable.Creator<DocumentAttachment>(){
		@Override
		public DocumentAttachment createFromParcel(Parcel in){
			// The reads must follow writeToParcel's order (title, url, size, thumb); changing
			// either method alone mixes up the fields.
			return new DocumentAttachment(in.readString(), in.readString(), in.readInt(), in.readString());
		}

		@Override
		public DocumentAttachment[] newArray(int size){
			return new DocumentAttachment[size];
		}
	};

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		// An int tag goes ahead of the fields. Null strings are written as "" because writeUTF
		// cannot write null. An empty thumb is handled like a null one in getViewForList.
		os.writeInt(4);
		os.writeUTF(title==null ? "" : title);
		os.writeUTF(url==null ? "" : url);
		os.writeInt(size);
		os.writeUTF(thumb==null ? "" : thumb);
	}

	@Override
	public View getViewForList(Context context){
		DocAttachView v=(DocAttachView) View.inflate(context, R.layout.attach_doc, null);
		// Both null and "" mean there is no thumbnail, so the default row layout stays.
		if(thumb!=null && thumb.length()>0){
			v.setOrientation(LinearLayout.VERTICAL);
			ImageView iv=(ImageView) v.findViewById(R.id.att_doc_thumb);
			// Global.scale turns these dp sizes into pixels for the current display density.
			iv.setLayoutParams(new LinearLayout.LayoutParams(Global.scale(130), Global.scale(100)));
			iv.setImageDrawable(null);
		}
		v.setData(title, url, size, thumb);
		v.setLayoutParams(new FlowLayout.LayoutParams(Global.scale(2), Global.scale(2)));
		return v;
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context);
	}
}
