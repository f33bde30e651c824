/*
 * Parses a feed or wall item from API JSON into flat fields and sets the bit flags from
 * permissions and user state. Attachments are gathered from the attachments array, photo lists,
 * the item's own photo or video, and its geo point. Texts are unescaped on the way in, and copies
 * without mentions are kept for display. The Parcel constructor and writeToParcel carry every
 * field in one order, while equals and hashCode identify an entry by type, owner and id only.
 */
package com.syvitix.androidnmw5;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of a feed or a wall.
 * type: 0 post, 1 photo, 2 video, 3 note, 4 board topic, 5 comment (the likes types), 6 new
 * photos, 7 new photo tags, 9 new wall photos; for 6, 7 and 9 postID is the number of photos.
 * flags: 2 can comment, 4 reposted by the user, 8 liked by the user, 16 grey text, 32 repost,
 * 64 can delete, 128 can edit, 512 friends only, 1024 pinned.
 */
public class NewsEntry implements Parcelable{
	public int type, ownerID, postID, userID;
	public int numComments, numLikes, numRetweets;
	/** unix seconds, server time shifted by Global.timeDiff */
	public int time_l;
	/** time_l as a date text */
	public String time;
	public String text, userName, userPhotoURL;
	public CharSequence displayablePreviewText, displayableRetweetText;
	/** The original post of a repost: its owner, id and time (-1 a photo, -2 a video). */
	public int retweetUID, retweetOrigId, retweetOrigTime;
	/** retweetText is the comment the reposting user added. */
	public String retweetText, retweetUserName, retweetUserPhoto;
	public String lastComment, lastCommentUserName, lastCommentUserPhoto;
	public int lastCommentTime;
	public ArrayList<Attachment> attachments=new ArrayList<Attachment>();
	public int flags;

	/**
	 * Matches lowercase letters, then digits, before the bar, as in "[club12|Team]", and keeps
	 * only the text after the bar.
	 */
	private static final Pattern MENTION=Pattern.compile("\\[[a-z]+\\d+\\|([^\\]]+)\\]");
	private static final Pattern NUM_ENTITY=Pattern.compile("&#(\\d+);");

	public NewsEntry(){
	}

	/**
	 * Reads a feed or wall item. The keys name the fields that hold the owner, the author and the
	 * item id; names and photos are keyed by user id, groups by -gid.
	 */
	public NewsEntry(JSONObject o, HashMap<Integer, String> names, HashMap<Integer, String> photos, String ownerKey, String authorKey, String idKey) throws JSONException{
		ownerID=o.optInt(ownerKey);
		userID=o.optInt(authorKey);
		postID=o.optInt(idKey);
		// Unknown types leave type at 0, the same as a post.
		String t=o.optString("type", "post");
		if("photo".equals(t))
			type=o.has("photos") ? 6 : 1;
		else if("photo_tag".equals(t))
			type=7;
		else if("wall_photo".equals(t))
			type=9;
		else if("video".equals(t))
			type=2;
		else if("note".equals(t))
			type=3;
		else if("topic".equals(t))
			type=4;
		time_l=Global.timeDiff+o.optInt("date");
		// Without an application context, the date text stays null.
		if(VKApplication.context!=null)
			time=Global.langDate(VKApplication.context.getResources(), time_l);
		text=unescape(o.optString("text", ""));
		// names and photos must not be null here; an author missing from them gives a null name or
		// photo.
		userName=names.get(userID);
		userPhotoURL=photos.get(userID);

		JSONObject c=o.optJSONObject("comments");
		if(c!=null){
			numComments=c.optInt("count");
			flag(2, c.optInt("can_post")==1);
		}
		JSONObject l=o.optJSONObject("likes");
		if(l!=null){
			numLikes=l.optInt("count");
			flag(8, l.optInt("user_likes")==1);
		}
		JSONObject r=o.optJSONObject("reposts");
		if(r!=null){
			numRetweets=r.optInt("count");
			flag(4, r.optInt("user_reposted")==1);
		}
		if(o.optInt("copy_owner_id")!=0){
			flag(32, true);
			retweetUID=o.optInt("copy_owner_id");
			retweetOrigId=o.optInt("copy_post_id");
			retweetUserName=names.get(retweetUID);
			retweetUserPhoto=photos.get(retweetUID);
			retweetText=unescape(o.optString("copy_text", ""));
			String ct=o.optString("copy_post_type");
			if("photo".equals(ct))
				retweetOrigTime=-1;
			else if("video".equals(ct))
				retweetOrigTime=-2;
			else if(o.optInt("copy_post_date")>0)
				retweetOrigTime=Global.timeDiff+o.optInt("copy_post_date");
		}
		flag(64, o.optInt("can_delete")==1);
		// A post the user wrote counts as editable even without can_edit.
		flag(128, o.optInt("can_edit")==1 || (type==0 && userID==Global.uid));
		flag(512, o.optInt("friends_only")==1);
		flag(1024, o.optInt("is_pinned")==1);

		JSONArray atts=o.optJSONArray("attachments");
		if(atts!=null){
			for(int i=0;i<atts.length();i++)
				addAttachment(Attachment.parse(atts.getJSONObject(i), ownerID));
		}
		// new photos and tags: [count, photo...]
		JSONArray ph=o.optJSONArray(type==7 ? "photo_tags" : "photos");
		if(type>=6 && ph!=null){
			// The first element is the count, which goes into postID, and each following object is
			// wrapped like an attachment entry. For example, [3, p1, p2] gives postID 3 and two
			// photo attachments.
			postID=ph.optInt(0);
			for(int i=1;i<ph.length();i++){
				JSONObject w=new JSONObject();
				w.put("type", "photo");
				w.put("photo", ph.getJSONObject(i));
				addAttachment(Attachment.parse(w, ownerID));
			}
		}
		// a single photo or video item holds its object under its type
		if((type==1 || type==2) && o.optJSONObject(t)!=null)
			addAttachment(Attachment.parse(o, ownerID));
		if(o.optJSONObject("geo")!=null){
			JSONObject w=new JSONObject();
			w.put("type", "geo");
			w.put("geo", o.getJSONObject("geo"));
			addAttachment(Attachment.parse(w, ownerID));
		}
		// Sorting comes after all sources are added, so geo and photo-list items take their sorted
		// places.
		Attachment.sort(attachments);
		makeDisplayable();
	}

	/**
	 * The same as the constructor above; no field here depends on the authors' sex.
	 */
	public NewsEntry(JSONObject o, HashMap<Integer, String> names, HashMap<Integer, String> photos, String ownerKey, String authorKey, String idKey, HashMap<Integer, Boolean> female) throws JSONException{
		this(o, names, photos, ownerKey, authorKey, idKey);
	}

	public NewsEntry(Parcel in){
		// Reads in exactly writeToParcel's order; a new field must be added at the same place in
		// both.
		type=in.readInt();
		ownerID=in.readInt();
		postID=in.readInt();
		userID=in.readInt();
		numComments=in.readInt();
		numLikes=in.readInt();
		numRetweets=in.readInt();
		time_l=in.readInt();
		time=in.readString();
		text=in.readString();
		userName=in.readString();
		userPhotoURL=in.readString();
		displayablePreviewText=TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
		displayableRetweetText=TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
		retweetUID=in.readInt();
		retweetOrigId=in.readInt();
		retweetOrigTime=in.readInt();
		retweetText=in.readString();
		retweetUserName=in.readString();
		retweetUserPhoto=in.readString();
		lastComment=in.readString();
		lastCommentUserName=in.readString();
		lastCommentUserPhoto=in.readString();
		lastCommentTime=in.readInt();
		in.readList(attachments, Attachment.class.getClassLoader());
		flags=in.readInt();
		// entries built by hand set only text
		if(displayablePreviewText==null || displayableRetweetText==null)
			makeDisplayable();
	}

	private void addAttachment(Attachment a){
		if(a!=null)
			attachments.add(a);
	}

	private void makeDisplayable(){
		if(displayablePreviewText==null && text!=null)
			displayablePreviewText=replaceMentions(text);
		if(displayableRetweetText==null && retweetText!=null)
			displayableRetweetText=replaceMentions(retweetText);
	}

	/** "[id1|Name]" becomes "Name". */
	static String replaceMentions(String s){
		return MENTION.matcher(s).replaceAll("$1");
	}

	/**
	 * The API sends texts HTML-escaped, with <br> for line breaks.
	 */
	static String unescape(String s){
		if(s==null)
			return null;
		// "a<br/>b" and "a<br >b" both become "a\nb".
		s=s.replaceAll("<br\\s*/?>", "\n");
		Matcher m=NUM_ENTITY.matcher(s);
		StringBuffer sb=new StringBuffer();
		while(m.find()){
			String ch;
			try{
				// A number too large for an int, or outside the Unicode range, keeps the entity
				// text as it was.
				ch=new String(Character.toChars(Integer.parseInt(m.group(1))));
			}catch(Exception x){
				ch=m.group();
			}
			// quoteReplacement stops a decoded '$' or '\' from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(ch));
		}
		m.appendTail(sb);
		// &amp; goes last, so "&amp;lt;" ends as "&lt;" rather than "<".
		return sb.toString().replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	public boolean flag(int f){
		return (flags & f)!=0;
	}

	public void flag(int f, boolean set){
		if(set)
			flags|=f;
		else
			flags&=~f;
	}

	/**
	 * The same item: same type, owner and id.
	 */
	@Override
	public boolean equals(Object o){
		if(!(o instanceof NewsEntry))
			return false;
		NewsEntry e=(NewsEntry)o;
		// Counters, text and flags take no part, so a refreshed copy of an item equals the old
		// one.
		return e.type==type && e.ownerID==ownerID && e.postID==postID;
	}

	@Override
	public int hashCode(){
		// Built from the same three fields as equals, so equal entries hash alike.
		return (type*31+ownerID)*31+postID;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int fl){
		dest.writeInt(type);
		dest.writeInt(ownerID);
		dest.writeInt(postID);
		dest.writeInt(userID);
		dest.writeInt(numComments);
		dest.writeInt(numLikes);
		dest.writeInt(numRetweets);
		dest.writeInt(time_l);
		dest.writeString(time);
		dest.writeString(text);
		dest.writeString(userName);
		dest.writeString(userPhotoURL);
		TextUtils.writeToParcel(displayablePreviewText, dest, fl);
		TextUtils.writeToParcel(displayableRetweetText, dest, fl);
		dest.writeInt(retweetUID);
		dest.writeInt(retweetOrigId);
		dest.writeInt(retweetOrigTime);
		dest.writeString(retweetText);
		dest.writeString(retweetUserName);
		dest.writeString(retweetUserPhoto);
		dest.writeString(lastComment);
		dest.writeString(lastCommentUserName);
		dest.writeString(lastCommentUserPhoto);
		dest.writeInt(lastCommentTime);
		dest.writeList(attachments);
		dest.writeInt(flags);
	}

	public static final Parcelable.Creator<NewsEntry> CREATOR=new Parcelable.Creator<NewsEntry>(){
		@Override
		public NewsEntry createFromParcel(Parcel in){
			return new NewsEntry(in);
		}

		@Override
		public NewsEntry[] newArray(int size){
			return new NewsEntry[size];
		}
	};
}
