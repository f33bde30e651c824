/*
 * Holds a sticker attachment: an id, an array of image strings, and a width and height. It writes
 * them to a Parcel and reads them back in the same order, and serialize writes the int 16 followed
 * by the same fields, with the image count before the strings. Both the full view and the list
 * view are the same image view, sized from the sticker dimensions.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import java.io.DataOutputStream;
import java.io.IOException;

public class StickerAttachment extends Attachment
{
	public int id;
	public String[] images;
	public int width, height;
	
	public StickerAttachment() {}
	
	public StickerAttachment(int _id, String[] _images, int _width, int _height)
	{
		id=_id; images=_images; width=_width; height=_height;
	}
	
	/**
	 * Must read in exactly the order writeToParcel writes: id, images, width, height.
	 */
	public StickerAttachment(Parcel in)
	{
		id=in.readInt();
		images=in.createStringArray();
		width=in.readInt();
		height=in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeStringArray(images);
		dest.writeInt(width);
		dest.writeInt(height);
	}
	
	@Override
	public View getFullView(Context context)
	{
		ImageView iv=new ImageView(context){
			@Override
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
				// Ignores the parent's specs. The view is half of Global.scale(width) wide and
				// half of Global.scale(height) plus Global.scale(8f) tall.
				setMeasuredDimension(Global.scale(width)/2, Global.scale(height)/2+Global.scale(8f));
			}
		};
		// FIT_START keeps the image at the top-left, leaving the extra 8 units of height below it.
		iv.setScaleType(ImageView.ScaleType.FIT_START);
		return iv;
	}

	@Override
	public View getViewForList(Context context)
	{
		return getFullView(context);
	}
	
	@Override
	public void serialize(DataOutputStream out) throws IOException
	{
		out.writeInt(16);
		out.writeInt(id);
		// The count goes before the strings so a reader knows how many writeUTF values follow.
		out.writeInt(images.length);
		for(String s:images)
			out.writeUTF(s);
		out.writeInt(width);
		out.writeInt(height);
	}
	
	public static final Parcelable.Creator<StickerAttachment> CREATOR = new Parcelable.Creator<StickerAttachment>()
	{
		@Override
		public StickerAttachment createFromParcel(Parcel in)
		{
			return new StickerAttachment(in);
		}

		@Override
		public StickerAttachment[] newArray(int size)
		{
			return new StickerAttachment[size];
		}
	};

}
