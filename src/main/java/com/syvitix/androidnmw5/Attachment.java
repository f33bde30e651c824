/*
 * Base of every attachment kind. It converts attachments from the API's JSON (parse) and from the
 * message cache (deserialize, which switches on the int tag each subclass's serialize writes
 * first). sort orders a post's attachments to match their layout. A static pool of views keyed by
 * type string lets list rows reuse attachment views: getReusableView takes from it or inflates,
 * and reuseView puts views back.
 */
package com.syvitix.androidnmw5;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvitix.androidnmw5.api.VideoFile;
import com.syvitix.androidnmw5.ui.FlowLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One attachment of a post or a message. Parcelable for intents and bundles, Serializable because
 * UploaderService receives a HashMap of them as a Serializable extra, and written to the message
 * cache by serialize, which starts with an int type tag that deserialize dispatches on.
 */
public abstract class Attachment implements Parcelable, Serializable{

	public Attachment(){
	}

	/**
	 * Subclasses return a view from getReusableView with their own layout params set.
	 */
	public abstract View getViewForList(Context context);
	public abstract View getFullView(Context context);
	public abstract void serialize(DataOutputStream os) throws IOException;

	/**
	 * Reads one attachment written by serialize. The tags: 1 photo, 2 video, 3 audio, 4 document,
	 * 5 link, 6 post, 7 geo, 8 album, 9 forwarded messages, 16 sticker.
	 */
	public static Attachment deserialize(DataInputStream is) throws IOException{
		// The tag written first by each subclass's serialize.
		int type=is.readInt();
		switch(type){
			case 1:
				return new PhotoAttachment(is);
			case 2:
				// Video has a sub-tag: 0 means the fields follow inline, anything else a VideoFile
				// record. Java evaluates constructor arguments left to right, so the reads here
				// follow the order serialize wrote them.
				if(is.readInt()==0)
					return new VideoAttachment(is.readUTF(), is.readUTF(), is.readInt(), is.readInt(), is.readInt(), is.readUTF());
				else
					return new VideoAttachment(VideoFile.readFromStream(is));
			case 3:
				return new AudioAttachment(is.readInt(), is.readInt(), is.readUTF(), is.readUTF(), is.readInt());
			case 4:
				return new DocumentAttachment(is.readUTF(), is.readUTF(), is.readInt(), is.readUTF());
			case 5:
				return new LinkAttachment(is.readUTF(), is.readUTF());
			case 6:
				return new PostAttachment(is.readUTF());
			case 7:
				GeoAttachment ga=new GeoAttachment();
				ga.lat=is.readDouble();
				ga.lon=is.readDouble();
				ga.address=is.readUTF();
				return ga;
			case 8:
				return new AlbumAttachment(is);
			case 9:
				ArrayList<Message> msgs=new ArrayList<Message>();
				// A count, then sender, time and text for each message; no other message fields
				// are kept.
				for(int n=is.readInt();n>0;n--){
					Message m=com.syvitix.androidnmw5.data.Messages.blank();
					m.sender=is.readInt();
					m.time=is.readInt();
					m.text=is.readUTF();
					// The cached text is shown as it is, with no further processing.
					m.displayableText=m.text;
					msgs.add(m);
				}
				return new FwdMessagesAttachment(msgs);
			case 16:
				int id=is.readInt();
				// A sticker is its id, a count of image URLs, the URLs, then width and height.
				String[] images=new String[is.readInt()];
				for(int i=0;i<images.length;i++)
					images[i]=is.readUTF();
				return new StickerAttachment(id, images, is.readInt(), is.readInt());
		}
		// An unknown tag means the stream can no longer be read in step, so it throws instead of
		// guessing.
		throw new IOException("Unknown attachment type "+type);
	}

	/**
	 * Builds an attachment from the API's {type: "...", <type>: {...}} object. owner is the owner
	 * of the post or message that holds it, used where the object names no owner_id; -1 when it is
	 * not known. Gives null for a type that has no attachment class, and for a malformed object.
	 */
	public static Attachment parse(JSONObject o, int owner){
		try{
			String type=o.getString("type");
			// The payload sits under a key equal to the type, e.g. {"type":"audio","audio":{...}}.
			JSONObject a=o.optJSONObject(type);
			if(a==null){
				return null;
			}else if("photo".equals(type) || "posted_photo".equals(type)){
				return PhotoAttachment.parsePhoto(a, owner);
			}else if("video".equals(type)){
				// getInt("vid") is required; its absence throws and parse gives null.
				return new VideoAttachment(a.optString("title"), a.optString("image"), a.optInt("owner_id", owner), a.getInt("vid"), a.optInt("duration"), a.optString("access_key"));
			}else if("audio".equals(type)){
				return new AudioAttachment(a.getInt("aid"), a.optInt("owner_id", owner), a.optString("artist"), a.optString("title"), a.optInt("duration"));
			}else if("doc".equals(type)){
				return new DocumentAttachment(a.optString("title"), a.optString("url"), a.optInt("size"), a.optString("thumb"));
			}else if("link".equals(type)){
				return new LinkAttachment(a.optString("url"), a.optString("title"));
			}else if("note".equals(type)){
				// Notes and polls are shown as links; a poll has no URL, only its question as
				// title.
				return new LinkAttachment(a.optString("view_url"), a.optString("title"));
			}else if("poll".equals(type)){
				return new LinkAttachment("", a.optString("question"));
			}else if("album".equals(type)){
				// The album's cover is parsed as a photo from "thumb" and only its sizes are kept.
				PhotoAttachment thumb=PhotoAttachment.parsePhoto(a.getJSONObject("thumb"), owner);
				return new AlbumAttachment(thumb.images, a.optInt("owner_id", owner), a.optInt("aid"), a.optString("title"), a.optInt("size"));
			}else if("wall".equals(type)){
				return new PostAttachment(a.optString("text"));
			}else if("sticker".equals(type)){
				ArrayList<String> images=new ArrayList<String>();
				// Only the sizes present are kept, smallest first.
				for(int size:new int[]{64, 128, 256, 352}){
					if(a.has("photo_"+size))
						images.add(a.getString("photo_"+size));
				}
				return new StickerAttachment(a.getInt("id"), images.toArray(new String[images.size()]), a.optInt("width"), a.optInt("height"));
			}else if("geo".equals(type)){
				// The coordinates are one string: latitude, a space, longitude.
				String[] point=a.getString("coordinates").split(" ");
				GeoAttachment ga=new GeoAttachment();
				// "55.75 37.61" gives lat 55.75 and lon 37.61; a string with no space throws and
				// parse gives null.
				ga.lat=Double.parseDouble(point[0]);
				ga.lon=Double.parseDouble(point[1]);
				JSONObject place=a.optJSONObject("place");
				if(place!=null)
					ga.address=place.optString("address", place.optString("title"));
				return ga;
			}
		}catch(Exception x){
			// Any failure is logged and the attachment is skipped as null.
			Log.w("vk", x);
		}
		return null;
	}

	/**
	 * Orders a post's attachments the way its views are laid out: the plain photos first, in
	 * their order (a photo tap opens the i-th photo from the i-th view), then videos, albums and
	 * documents, the thumbnail block that ends with a line break; then audio, the other kinds, the
	 * place, and links last. The sort is stable and puts nulls at the end.
	 */
	public static void sort(ArrayList<Attachment> atts){
		// Collections.sort is stable, so attachments of equal rank keep their order.
		Collections.sort(atts, new Comparator<Attachment>(){
			@Override
			public int compare(Attachment a, Attachment b){
				// Ranks are 0 to 9, so the subtraction cannot overflow.
				return rank(a)-rank(b);
			}
		});
	}

	private static int rank(Attachment a){
		if(a==null) return 9;
		// Checked before PhotoAttachment because albums are photos; in the other order an album
		// would rank 0.
		if(a instanceof AlbumAttachment) return 2;
		if(a instanceof PhotoAttachment) return 0;
		if(a instanceof VideoAttachment) return 1;
		if(a instanceof DocumentAttachment) return 3;
		if(a instanceof AudioAttachment) return 4;
		if(a instanceof GeoAttachment) return 6;
		if(a instanceof LinkAttachment) return 7;
		// Every other kind, such as posts, stickers and forwarded messages, ranks 5.
		return 5;
	}

	/**
	 * Layout parameters that give the view a whole row of the attachment container.
	 */
	protected static FlowLayout.LayoutParams getRowLayoutParams(){
		FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams(0, Global.scale(2));
		// The width is replaced by MATCH_PARENT so the view fills its row.
		lp.width=ViewGroup.LayoutParams.MATCH_PARENT;
		return lp;
	}

	/**
	 * The pooled "common" view filled with a title and, unless it is empty, a subtitle, as a whole
	 * row. click may be null, for a view that takes no taps.
	 */
	protected static View getCommonView(Context context, CharSequence title, CharSequence subtitle, View.OnClickListener click){
		View v=getReusableView(context, "common");
		((TextView) v.findViewById(R.id.attach_title)).setText(title);
		((TextView) v.findViewById(R.id.attach_subtitle)).setText(subtitle);
		// Hidden when null or empty, so the title stands alone.
		v.findViewById(R.id.attach_subtitle).setVisibility(subtitle!=null && subtitle.length()>0 ? View.VISIBLE : View.GONE);
		v.setOnClickListener(click);
		// Not clickable without a listener, so taps reach the parent.
		v.setClickable(click!=null);
		v.setLayoutParams(getRowLayoutParams());
		return v;
	}

	/**
	 * At most 20 idle views are kept per type; reuseView drops any beyond that.
	 */
	private static final int POOL_SIZE=20;
	private static HashMap<String, ArrayList<View>> viewPool=new HashMap<String, ArrayList<View>>();

	/**
	 * Gives a view for the type from the pool, or a new one. Types: "photo" (a
	 * PhotoAttachment.FixedSizeImageView), "album", "audio", "video" (a VideoAttachView); any other
	 * type, such as "common" or "signature", gets the layout with a title and a subtitle. The view
	 * is tagged with its type, so the list hands it back through reuseView. UI thread only.
	 */
	public static View getReusableView(Context context, String type){
		ArrayList<View> pool=viewPool.get(type);
		while(pool!=null && pool.size()>0){
			// Takes from the end, so removal does not shift the list.
			View v=pool.remove(pool.size()-1);
			// A view made for another activity is dropped rather than shown in this one.
			if(v.getContext()!=context)
				continue;
			// A view cannot have two parents, so it is detached before being handed out.
			if(v.getParent()!=null)
				((ViewGroup)v.getParent()).removeView(v);
			return v;
		}
		View v;
		if("photo".equals(type))
			v=new PhotoAttachment.FixedSizeImageView(context);
		else if("album".equals(type))
			v=View.inflate(context, R.layout.attach_album, null);
		else if("audio".equals(type))
			v=View.inflate(context, R.layout.attach_audio, null);
		else if("video".equals(type))
			v=View.inflate(context, R.layout.attach_video, null);
		else
			v=View.inflate(context, R.layout.attach_common, null);
		// The tag carries the type, so the view can later be returned to the matching pool.
		v.setTag(type);
		return v;
	}

	/**
	 * Hands a view back to the pool of its type. It may still sit in its parent: the list removes
	 * it afterwards, or getReusableView does.
	 */
	public static void reuseView(View v, String type){
		ArrayList<View> pool=viewPool.get(type);
		if(pool==null){
			pool=new ArrayList<View>();
			viewPool.put(type, pool);
		}
		// contains stops the same view from being pooled twice, which would give it to two places
		// at once.
		if(pool.size()<POOL_SIZE && !pool.contains(v))
			pool.add(v);
	}
}
