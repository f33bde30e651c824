/*
 * Fetches a page of notifications.get and converts each item into a NotificationEntry. parse fills
 * three instance maps (names, photos and sex, keyed by id) from the reply's profiles and groups
 * before reading any item, because parseItem's helpers (getUser, setAuthor and parseComment) look
 * people up in them. The maps live on the object and are never cleared, so a second parse on the
 * same instance would still see the first reply's people. parseItem chooses the shape from the
 * type and, when there is a parent, delegates to parsePost, parsePhoto, parseVideo, parseComment
 * or parseTopic.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Attachment;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.NewsEntry;
import com.syvitix.androidnmw5.UserProfile;
import com.syvitix.androidnmw5.VKApplication;
import com.syvitix.androidnmw5.VideoAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of the user's notifications ("replies"). The reply is {count, items, profiles,
 * groups, new_from, new_offset}; each item is {type, date, parent?, feedback, reply?}, and
 * becomes one NotificationEntry in the form NotificationsView shows:
 * <ul>
 * <li>follow, friend_accepted: feedbackType 4, action 3 or 6, users from feedback, no parent;</li>
 * <li>like_*, copy_*: feedbackType 1, action 1 or 2, users from feedback, parent the liked or
 * shared item;</li>
 * <li>wall, mention: feedbackType 2, action 4 or 5, parent the post that feedback holds, no
 * parentType;</li>
 * <li>comment_*, reply_*, mention_comment*: feedbackType 3, the comment in feedback
 * (commentUser, displayableText, commentID, likes), replyID from reply, parent the commented
 * item.</li>
 * </ul>
 * feedback is a list of {owner_id} for the user kinds, a post for wall and mention, and a
 * comment {id, from_id, date, text, likes} for the comment kinds. parentType, from the type's
 * last part, is 1 post, 2 photo, 3 video, 4 comment, 5 topic; the parent NewsEntry has type
 * 0, 1, 2, 5 or 4 to match, the like type WallLike sends. A comment parent keeps the item it
 * belongs to in ppost. Items of other types are left out.
 */
public class NotificationsGet extends APIRequest {

	Callback callback;
	/**
	 * offset is the start of this page. parse uses it to derive the next offset and the count when
	 * the reply lacks them.
	 */
	int offset;
	HashMap<Integer, String> names=new HashMap<Integer, String>();
	HashMap<Integer, String> photos=new HashMap<Integer, String>();
	HashMap<Integer, Boolean> female=new HashMap<Integer, Boolean>();

	/**
	 * firstLoad is true for a first load while nothing is unread; the request is the same
	 * either way.
	 */
	public NotificationsGet(int offset, String from, int count, boolean firstLoad){
		super("notifications.get");
		this.offset=offset;
		param("from", from).param("offset", offset);
		param("count", count);
		param("photo_sizes", 1);
		handler(new APIHandler() {
			@Override
			public void success(JSONObject o) {
				parse(o);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if (callback != null) {
					callback.fail(ecode, emsg);
				}
			}
		});
	}

	@Override
	public Object parse(JSONObject obj) {
		try{
			JSONObject resp=obj.getJSONObject("response");
			JSONArray aitems=resp.optJSONArray("items");
			JSONArray auserProfiles=resp.optJSONArray("profiles");
			JSONArray agroupProfiles=resp.optJSONArray("groups");
			// Names and photos share maps keyed by id: users by uid, groups by negated gid.
			if(auserProfiles!=null){
				for(int i=0;i<auserProfiles.length();i++){
					JSONObject jp=auserProfiles.getJSONObject(i);
					int uid=jp.getInt("uid");
					names.put(uid, jp.getString("first_name")+" "+jp.getString("last_name"));
					photos.put(uid, jp.getString(Global.displayDensity>1f ? "photo_medium_rec" : "photo"));
					female.put(uid, jp.optInt("sex")==1);
				}
			}
			if(agroupProfiles!=null){
				for(int i=0;i<agroupProfiles.length();i++){
					JSONObject jg=agroupProfiles.getJSONObject(i);
					int gid=jg.getInt("gid");
					names.put(-gid, jg.getString("name"));
					photos.put(-gid, jg.getString(Global.displayDensity>1f ? "photo_medium" : "photo"));
				}
			}
			Vector<NotificationEntry> result=new Vector<NotificationEntry>();
			// n counts the raw items, including ones that are dropped, so the fallback offset
			// moves past those too. new_from has no fallback and comes out null when absent.
			int n=0;
			if(aitems!=null){
				// For example, offset 20 with 10 items, and no count or new_offset in the reply,
				// yields 30 for both.
				n=aitems.length();
				for(int i=0;i<aitems.length();i++){
					// One malformed item is left out rather than losing the page.
					try{
						NotificationEntry e=parseItem(aitems.getJSONObject(i));
						if(e!=null)
							result.add(e);
					}catch(Exception x){
						Log.w("vk", x);
					}
				}
			}
			// The order is entries, count, new offset, new from, which invokeCallback relies on.
			// Without paging values the next page starts after this one.
			return new Object[]{result, resp.optInt("count", offset+n), resp.optInt("new_offset", offset+n), resp.optString("new_from", null)};
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	private NotificationEntry parseItem(JSONObject it) throws Exception {
		String type=it.getString("type");
		NotificationEntry e=new NotificationEntry();
		// time is local: the server date plus Global.timeDiff, the same shift used for parents and
		// comments.
		e.time=Global.timeDiff+it.optInt("date");
		if("follow".equals(type) || "friend_accepted".equals(type)){
			e.feedbackType=4;
			e.action="follow".equals(type) ? 3 : 6;
			ArrayList<UserProfile> users=parseUsers(it.opt("feedback"));
			e.users=users;
			// A follow or friend notice with no readable users is dropped rather than shown empty.
			return users.size()>0 ? e : null;
		}
		if("wall".equals(type) || "mention".equals(type)){
			e.feedbackType=2;
			e.action="wall".equals(type) ? 4 : 5;
			// wall and mention need feedback to be an object. Otherwise getJSONObject throws, and
			// the loop in parse skips the item.
			JSONObject post=it.getJSONObject("feedback");
			e.parent=parsePost(post);
			// The post's own like count and like state go onto the entry itself.
			JSONObject likes=post.optJSONObject("likes");
			if(likes!=null){
				e.numLikes=likes.optInt("count");
				e.isLiked=likes.optInt("user_likes")==1;
			}
			return e;
		}
		JSONObject parent=it.optJSONObject("parent");
		int parentType=getParentType(type);
		// This check comes after the user kinds, which have no parent. Every remaining kind needs
		// both a known parent type and a parent object.
		if(parentType==0 || parent==null)
			return null;
		if(type.startsWith("like_") || type.startsWith("copy_")){
			e.feedbackType=1;
			e.action=type.startsWith("like_") ? 1 : 2;
			ArrayList<UserProfile> users=parseUsers(it.opt("feedback"));
			// A like or repost with no users is dropped, in the same way as an empty follow.
			if(users.size()==0)
				return null;
			e.users=users;
		}else if(type.startsWith("comment_") || type.startsWith("reply_") || type.startsWith("mention_comment")){
			e.feedbackType=3;
			JSONObject c=it.getJSONObject("feedback");
			// A comment's id comes as id or cid, and its author as from_id or owner_id. A comment
			// with neither key throws, and the item is skipped.
			e.commentID=c.has("id") ? c.getInt("id") : c.getInt("cid");
			e.commentUser=getUser(c.has("from_id") ? c.getInt("from_id") : c.getInt("owner_id"));
			e.displayableText=plainText(c.optString("text", ""));
			JSONObject likes=c.optJSONObject("likes");
			if(likes!=null){
				e.numLikes=likes.optInt("count");
				e.isLiked=likes.optInt("user_likes")==1;
			}
			// reply is the user's own answer to this comment, if they have given one.
			JSONObject reply=it.optJSONObject("reply");
			if(reply!=null)
				e.replyID=reply.optInt("id");
		}else{
			// Types that end like a parent but are not likes, reposts or comments are left out.
			return null;
		}
		// parentType is set only on this path, so wall and mention entries keep 0.
		e.parentType=parentType;
		switch(parentType){
			case 1:
				e.parent=parsePost(parent);
				break;
			case 2:
				e.parent=parsePhoto(parent);
				break;
			case 3:
				e.parent=parseVideo(parent);
				break;
			case 4:
				e.parent=parseComment(parent, e);
				break;
			case 5:
				e.parent=parseTopic(parent);
				break;
		}
		return e;
	}

	/**
	 * The last part of the type names the parent: like_comment_photo is a like on a comment
	 * under a photo, so its parent is the comment.
	 */
	private static int getParentType(String type){
		// Comment likes and replies are tested first because their names can also end in a parent
		// suffix. Without that, like_comment_photo would be read as a photo.
		if(type.startsWith("like_comment") || type.startsWith("reply_comment"))
			return 4;
		if(type.endsWith("_post") || "mention_comments".equals(type))
			return 1;
		if(type.endsWith("_photo"))
			return 2;
		if(type.endsWith("_video"))
			return 3;
		if(type.endsWith("_topic"))
			return 5;
		return 0;
	}

	/**
	 * Reads the users of a like, repost, follow or friend notification, in reply order. Entries
	 * that are not objects, such as a count in front, are skipped.
	 */
	private ArrayList<UserProfile> parseUsers(Object feedback) throws Exception {
		ArrayList<UserProfile> users=new ArrayList<UserProfile>();
		JSONArray arr=null;
		// feedback may be a bare array or an object whose items array holds the users. Anything
		// else yields an empty list.
		if(feedback instanceof JSONArray)
			arr=(JSONArray)feedback;
		else if(feedback instanceof JSONObject)
			arr=((JSONObject)feedback).optJSONArray("items");
		if(arr!=null){
			for(int i=0;i<arr.length();i++){
				JSONObject ju=arr.optJSONObject(i);
				if(ju==null)
					continue;
				// owner_id is preferred, with from_id as the fallback. An object that has neither
				// key throws.
				users.add(getUser(ju.has("owner_id") ? ju.getInt("owner_id") : ju.getInt("from_id")));
			}
		}
		return users;
	}

	/**
	 * A user, or a community for a negative id, from the reply's profiles and groups. One the
	 * reply does not describe keeps only its id and an empty name.
	 */
	private UserProfile getUser(int id){
		UserProfile p=new UserProfile();
		p.uid=id;
		// For example, id -5 finds the community that was stored from gid 5.
		p.fullName=names.containsKey(id) ? names.get(id) : "";
		p.photo=photos.get(id);
		// Only users can be marked female; communities and unknown ids never are.
		p.f=female.containsKey(id) && female.get(id);
		return p;
	}

	/**
	 * Mentions written as [id123|Name] or [club5|Name] show as the name, and line breaks come as
	 * <br>.
	 */
	private static String plainText(String text){
		// The mention pattern needs lower-case letters, digits, a bar and a name. "[id123|Ann] hi"
		// becomes "Ann hi", while "[Ann]" stays as it is.
		return text.replace("<br>", "\n").replaceAll("\\[[a-z]+\\d+\\|([^\\]]+)\\]", "$1");
	}

	private NewsEntry parsePost(JSONObject p) throws Exception {
		// The wall's owner is in to_id, or in owner_id when the post carries that instead.
		return new NewsEntry(p, names, photos, p.has("to_id") ? "to_id" : "owner_id", "from_id", "id", female);
	}

	private NewsEntry parsePhoto(JSONObject p) throws Exception {
		NewsEntry e=new NewsEntry();
		e.type=1;
		e.ownerID=p.getInt("owner_id");
		// A photo's id comes as pid or id. The owner is also taken as the author, so setAuthor
		// shows the owner's name and photo.
		e.postID=p.has("pid") ? p.getInt("pid") : p.getInt("id");
		e.userID=e.ownerID;
		e.text=plainText(p.optString("text", ""));
		setTime(e, p.optInt("created"));
		setAuthor(e);
		// The photo object is wrapped in {type, photo} form before Attachment.parse. A null result
		// leaves the entry without attachments.
		JSONObject att=new JSONObject();
		att.put("type", "photo");
		att.put("photo", p);
		Attachment a=Attachment.parse(att, e.ownerID);
		if(a!=null)
			e.attachments.add(a);
		return e;
	}

	private NewsEntry parseVideo(JSONObject v) throws Exception {
		NewsEntry e=new NewsEntry();
		e.type=2;
		e.ownerID=v.getInt("owner_id");
		e.postID=v.has("vid") ? v.getInt("vid") : v.getInt("id");
		e.userID=e.ownerID;
		e.text=plainText(v.optString("description", ""));
		setTime(e, v.optInt("date"));
		setAuthor(e);
		// NotificationsView reads the video's title from the first attachment, so it is always
		// there.
		e.attachments.add(new VideoAttachment(v.optString("title"), v.optString("image"), e.ownerID, e.postID, v.optInt("duration"), v.optString("access_key")));
		return e;
	}

	private NewsEntry parseTopic(JSONObject t) throws Exception {
		NewsEntry e=new NewsEntry();
		e.type=4;
		// The owner is the community, as a negative id.
		e.ownerID=t.getInt("owner_id");
		e.postID=t.has("tid") ? t.getInt("tid") : t.getInt("id");
		// The author is created_by, falling back to the owning community.
		e.userID=t.optInt("created_by", e.ownerID);
		e.text=t.optString("title", "");
		setTime(e, t.optInt("created"));
		setAuthor(e);
		return e;
	}

	/**
	 * A comment as a NewsEntry of type 5: postID is the comment's id and ownerID the owner of the
	 * item it is under, which likes.add needs. That item, given as post, photo, video or topic,
	 * goes to the notification's ppost.
	 */
	private NewsEntry parseComment(JSONObject c, NotificationEntry ne) throws Exception {
		NewsEntry pp=null;
		// The item keys are tried in the order post, photo, video, topic. If none is present,
		// ppost stays null.
		if(c.has("post"))
			pp=parsePost(c.getJSONObject("post"));
		else if(c.has("photo"))
			pp=parsePhoto(c.getJSONObject("photo"));
		else if(c.has("video"))
			pp=parseVideo(c.getJSONObject("video"));
		else if(c.has("topic"))
			pp=parseTopic(c.getJSONObject("topic"));
		ne.ppost=pp;
		NewsEntry e=new NewsEntry();
		e.type=5;
		e.postID=c.has("id") ? c.getInt("id") : c.getInt("cid");
		e.userID=c.has("from_id") ? c.getInt("from_id") : c.optInt("owner_id");
		// Without an item, ownerID falls back to the comment's owner_id and then to its author.
		// For example, a comment from user 7 with no owner_id gets ownerID 7.
		e.ownerID=pp!=null ? pp.ownerID : c.optInt("owner_id", e.userID);
		e.text=plainText(c.optString("text", ""));
		setTime(e, c.optInt("date"));
		e.userName=names.get(e.userID);
		e.userPhotoURL=photos.get(e.userID);
		return e;
	}

	private static void setTime(NewsEntry e, int date){
		e.time_l=Global.timeDiff+date;
		// VKApplication.context must already be set, because its resources format the display
		// string. time_l keeps the shifted number, which GetFullPhotoList turns back into server
		// time.
		e.time=Global.langDate(VKApplication.context.getResources(), e.time_l);
	}

	private void setAuthor(NewsEntry e){
		e.userName=names.get(e.userID);
		e.userPhotoURL=photos.get(e.userID);
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else if(result==null){
				callback.fail(-1, "Parse error");
			}else{
				Object[] r=(Object[])result;
				// These casts depend on the element order in parse's array. The Integer unboxing
				// cannot hit null, because optInt always supplies a default.
				callback.success((Vector<NotificationEntry>)r[0], (Integer)r[1], (Integer)r[2], (String)r[3]);
			}
		}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	public static interface Callback{
		public void success(Vector<NotificationEntry> entries, int count, int newOffset, String newFrom);
		public void fail(int ecode, String emsg);
	}
}
