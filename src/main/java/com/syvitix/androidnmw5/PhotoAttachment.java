/*
 * Models a photo attached to a post: an array of lettered sizes plus owner, album and photo ids,
 * text and access key. It has four ways in: the full constructor, a Photo, a Parcel and a
 * DataInputStream. The last two read back what writeToParcel and writeFields wrote. Every
 * constructor ends in the full one, which also picks srcThumb. setViewSize and setPaddingAfter
 * store layout state that getFlowLayoutParams, the view size and getThumbURL read when they are
 * called, so those setters take effect only if they run first.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.syvitix.androidnmw5.ui.FlowLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo with its sizes. Its list view is a FixedSizeImageView from the "photo" pool, sized by
 * setViewSize or, without it, Global.scale(130) wide at the photo's ratio; the list loads the
 * image from getThumbURL into it.
 */
public class PhotoAttachment extends Attachment implements ThumbAttachment{
	public Image[] images;
	public int oid, pid, aid, uid, date;
	public String descr, accessKey;
	/** The small size ('m', else 's', else the first one), for little previews. */
	public String srcThumb;
	/**
	 * These layout fields are not written by writeToParcel or writeFields. A copy therefore starts
	 * at the default 130-unit width with no padding, break or floating.
	 */
	private transient boolean paddingAfter, breakAfter, floating;
	private transient int displayW, displayH;

	public PhotoAttachment(Image[] sizes, int ownerId, int pid, int aid, String text, int userId, int date, String accessKey){
		images=sizes;
		oid=ownerId;
		this.pid=pid;
		this.aid=aid;
		descr=text;
		uid=userId;
		this.date=date;
		this.accessKey=accessKey;
		// Example: with sizes s and x only, 'm' is missing, so srcThumb is the 's' URL. With only
		// x it is the x URL, and with no sizes it is null.
		Image thumb=getImage('m');
		if(thumb==null)
			thumb=getImage('s');
		if(thumb==null && images.length>0)
			thumb=images[0];
		srcThumb=thumb!=null ? thumb.url : null;
	}

	public PhotoAttachment(Photo photo){
		this(imagesOf(photo), photo.ownerID, photo.id, photo.albumID, photo.descr, photo.userID, photo.date, photo.accessKey);
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	protected PhotoAttachment(Parcel in){
		// Java evaluates arguments left to right, so the sizes are read first and the remaining
		// fields in the order writeToParcel wrote them.
		this(readImages(in), in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readString());
	}

	/**
	 * Reads the fields that writeFields wrote, after the type tag.
	 */
	protected PhotoAttachment(DataInputStream in) throws IOException{
		// The same left-to-right reading matches writeFields. Texts that were written as "" come
		// back as "", not null.
		this(readImages(in), in.readInt(), in.readInt(), in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readUTF());
	}

	private static Image[] imagesOf(Photo photo){
		ArrayList<Image> list=new ArrayList<Image>();
		for(Photo.Image im:photo.sizes)
			list.add(new Image(im.type, im.url, im.width, im.height));
		return list.toArray(new Image[list.size()]);
	}

	private static Image[] readImages(Parcel in){
		Image[] list=new Image[in.readInt()];
		// The letter goes in as an int and comes back through a char cast.
		for(int i=0;i<list.length;i++)
			list[i]=new Image((char)in.readInt(), in.readString(), in.readInt(), in.readInt());
		return list;
	}

	private static Image[] readImages(DataInputStream in) throws IOException{
		Image[] list=new Image[in.readInt()];
		// readChar pairs with the writeChar in writeFields.
		for(int i=0;i<list.length;i++)
			list[i]=new Image(in.readChar(), in.readUTF(), in.readInt(), in.readInt());
		return list;
	}

	/**
	 * Reads an API photo object: its "sizes" array when it was asked with photo_sizes=1, else the
	 * src_* addresses, which carry no dimensions.
	 */
	static PhotoAttachment parsePhoto(JSONObject p, int owner) throws JSONException{
		ArrayList<Image> list=new ArrayList<Image>();
		JSONArray sizes=p.optJSONArray("sizes");
		if(sizes!=null){
			for(int i=0;i<sizes.length();i++){
				// Here getJSONObject and getString throw on a malformed entry, so one bad size
				// fails the whole photo.
				JSONObject s=sizes.getJSONObject(i);
				list.add(new Image(s.optString("type", "?").charAt(0), s.getString("src"), s.optInt("width"), s.optInt("height")));
			}
		}else{
			// keys and types are parallel arrays: src_big becomes an 'x' size, and so on down the
			// line; absent keys are skipped.
			String[] keys={"src_small", "src", "src_big", "src_xbig", "src_xxbig", "src_xxxbig"};
			char[] types={'s', 'm', 'x', 'y', 'z', 'w'};
			for(int i=0;i<keys.length;i++){
				if(p.has(keys[i]))
					list.add(new Image(types[i], p.getString(keys[i]), 0, 0));
			}
		}
		// The owner passed in is used only when the object has no owner_id. optString gives ""
		// rather than null for a missing text or access key.
		return new PhotoAttachment(list.toArray(new Image[list.size()]), p.optInt("owner_id", owner), p.optInt("pid"), p.optInt("aid"), p.optString("text"), p.optInt("user_id"), p.optInt("created"), p.optString("access_key"));
	}

	public Image getImage(char type){
		for(Image im:images){
			if(im.type==type)
				return im;
		}
		return null;
	}

	/**
	 * The biggest of the uncropped sizes, or null when there is none.
	 */
	private Image getBiggest(){
		Image big=null;
		for(Image im:images){
			// Ties keep the earlier size, since only a strictly wider one replaces it. Widths come
			// from getNominalWidth, so sizes without dimensions still compare.
			if(!im.isCropped() && (big==null || im.getNominalWidth()>big.getNominalWidth()))
				big=im;
		}
		return big;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(images.length);
		for(Image im:images){
			dest.writeInt(im.type);
			dest.writeString(im.url);
			dest.writeInt(im.width);
			dest.writeInt(im.height);
		}
		dest.writeInt(oid);
		dest.writeInt(pid);
		dest.writeInt(aid);
		dest.writeString(descr);
		dest.writeInt(uid);
		dest.writeInt(date);
		dest.writeString(accessKey);
	}

	public static final Parcelable.Creator<PhotoAttachment> CREATOR=new Parcelable.Creator<PhotoAttachment>(){
		@Override
		public PhotoAttachment createFromParcel(Parcel in){
			return new PhotoAttachment(in);
		}

		@Override
		public PhotoAttachment[] newArray(int size){
			return new PhotoAttachment[size];
		}
	};

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		// The leading 1 tags the type; the DataInputStream constructor expects the caller to have
		// consumed it already.
		os.writeInt(1);
		writeFields(os);
	}

	/**
	 * Writes the fields without the type tag; null texts are written as "".
	 */
	protected void writeFields(DataOutputStream os) throws IOException{
		os.writeInt(images.length);
		for(Image im:images){
			os.writeChar(im.type);
			os.writeUTF(im.url);
			os.writeInt(im.width);
			os.writeInt(im.height);
		}
		os.writeInt(oid);
		os.writeInt(pid);
		os.writeInt(aid);
		os.writeUTF(descr==null ? "" : descr);
		os.writeInt(uid);
		os.writeInt(date);
		os.writeUTF(accessKey==null ? "" : accessKey);
	}

	@Override
	public View getViewForList(Context context){
		FixedSizeImageView iv=(FixedSizeImageView) getReusableView(context, "photo");
		// A pooled view may come back with the FIT_START that NewsItemView gives a lone photo.
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setLayoutParams(getFlowLayoutParams());
		return iv;
	}

	@Override
	public View getFullView(Context context){
		return getViewForList(context);
	}

	protected FlowLayout.LayoutParams getFlowLayoutParams(){
		// paddingAfter raises the second scaled argument from 2 to 10.
		FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams(Global.scale(2), Global.scale(paddingAfter ? 10 : 2));
		lp.breakAfter=breakAfter;
		lp.floating=floating;
		lp.width=getViewWidth();
		lp.height=getViewHeight();
		return lp;
	}

	private int getViewWidth(){
		// Both stored sizes must be positive. If either is 0, the view falls back to the default
		// width and the ratio-based height.
		return displayW>0 && displayH>0 ? displayW : Global.scale(130);
	}

	private int getViewHeight(){
		// Example: taking Global.scale(130) as 130 and a biggest size of 800×400, the ratio is 2
		// and the height is 65.
		return displayW>0 && displayH>0 ? displayH : Math.round(Global.scale(130)/getRatio());
	}

	/**
	 * The smallest uncropped size at least as wide as the view, else the biggest one.
	 */
	@Override
	public String getThumbURL(){
		// Example: for a view 260 wide with sizes m, x and y, the uncropped ones at least 260 wide
		// are x (604) and y (807), so x is chosen. For a view 1000 wide none qualifies, and y, the
		// biggest, is used instead.
		int w=getViewWidth();
		Image best=null;
		for(Image im:images){
			if(im.isCropped() || im.getNominalWidth()<w)
				continue;
			if(best==null || im.getNominalWidth()<best.getNominalWidth())
				best=im;
		}
		if(best==null)
			best=getBiggest();
		// srcThumb is reached only when no uncropped size exists at all.
		return best!=null ? best.url : srcThumb;
	}

	@Override
	public int getWidth(){
		Image big=getBiggest();
		// Returns 0 when every size is cropped or there are no sizes.
		return big!=null ? big.width : 0;
	}

	@Override
	public int getWidth(char size){
		Image im=getImage(size);
		return im!=null ? im.width : 0;
	}

	@Override
	public int getHeight(){
		Image big=getBiggest();
		return big!=null ? big.height : 0;
	}

	/**
	 * Width over height of the biggest size; 1 when the sizes carry no dimensions.
	 */
	@Override
	public float getRatio(){
		Image big=getBiggest();
		if(big==null || big.width<=0 || big.height<=0)
			return 1f;
		return (float) big.width/big.height;
	}

	@Override
	public void setViewSize(float w, float h, boolean breakAfter, boolean floating){
		// Rounded to whole pixels here, so getFlowLayoutParams and getThumbURL work with ints.
		displayW=Math.round(w);
		displayH=Math.round(h);
		this.breakAfter=breakAfter;
		this.floating=floating;
	}

	@Override
	public void setPaddingAfter(boolean padding){
		paddingAfter=padding;
	}

	/**
	 * One size of a photo. type is the API's size letter: s, m, x, y, z, w from small to big, and
	 * o, p, q, r for the cropped ones.
	 */
	public static class Image implements Serializable{
		public char type;
		public String url;
		public int width, height;

		public Image(char type, String url, int w, int h){
			this.type=type;
			this.url=url;
			width=w;
			height=h;
		}

		boolean isCropped(){
			// Sizes with these letters are skipped by getBiggest and getThumbURL.
			return type=='o' || type=='p' || type=='q' || type=='r';
		}

		/**
		 * The width, or for a size that came without one, the usual width of its letter.
		 */
		int getNominalWidth(){
			if(width>0)
				return width;
			// Example: an 'x' size parsed from src_big has width 0 and so counts as 604.
			switch(type){
				case 's': return 75;
				case 'm': return 130;
				case 'x': return 604;
				case 'y': return 807;
				case 'z': return 1280;
				case 'w': return 2560;
			}
			// Any other letter, including the cropped ones and '?', counts as 0.
			return 0;
		}
	}

	/**
	 * An ImageView whose size comes from its layout parameters alone, so a new image does not lay
	 * the list out again. The list fades loaded images in with animateAlpha and sets images it
	 * already had with dontAnimate.
	 */
	public static class FixedSizeImageView extends ImageView{
		private boolean settingImage;

		public FixedSizeImageView(Context context){
			super(context);
		}

		public FixedSizeImageView(Context context, AttributeSet attrs){
			super(context, attrs);
		}

		@Override
		public void setImageDrawable(Drawable d){
			// The flag is set only while the drawable is swapped. requestLayout calls made during
			// that swap are dropped, and all others go through.
			settingImage=true;
			super.setImageDrawable(d);
			settingImage=false;
		}

		@Override
		public void requestLayout(){
			if(!settingImage)
				super.requestLayout();
		}

		public void animateAlpha(){
			AlphaAnimation anim=new AlphaAnimation(0f, 1f);
			// A 200 ms fade from invisible to fully opaque.
			anim.setDuration(200);
			startAnimation(anim);
		}

		public void dontAnimate(){
			// Stops a fade still running on a reused view.
			clearAnimation();
		}
	}
}
