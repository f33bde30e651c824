/*
 * Builds a VK "execute" request whose server-side script fetches a user's or a group's profile,
 * recent photos and item counts in one call, then turns the JSON reply into the arguments of a
 * Callback. The constructor picks one of three script templates from the sign of the id and
 * whether it equals Global.uid. It also registers a handler that sends a successful response to
 * parse and a failure straight to the callback. parse returns a ten-element Object array, or null,
 * and invokeCallback unpacks that array in the same order into Callback.success, or turns an
 * ErrorResponse into fail. Both methods read the callback field, so setCallback must run before
 * the response is handled.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.Photo;
import com.syvitix.androidnmw5.R;
import com.syvitix.androidnmw5.VKApplication;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWallInfo extends APIRequest {
	
	/**
	 * Indexes into the counter array passed to Callback.success. User results use a 15-slot array
	 * and group results a 14-slot array, so COUNTER_FOLLOWERS (14) is only valid for users.
	 */
	public static final int COUNTER_PHOTOS=0;
	public static final int COUNTER_USER_PHOTOS=1;
	public static final int COUNTER_ALBUMS=2;
	public static final int COUNTER_AUDIOS=3;
	public static final int COUNTER_VIDEOS=4;
	public static final int COUNTER_USER_VIDEOS=5;
	public static final int COUNTER_FRIENDS=6;
	public static final int COUNTER_MUTUAL_FRIENDS=7;
	public static final int COUNTER_GROUPS=8;
	public static final int COUNTER_NOTES=9;
	public static final int COUNTER_GROUP_TOPICS=10;
	public static final int COUNTER_GROUP_MEMBERS=11;
	public static final int COUNTER_DOCS=12;
	public static final int COUNTER_GROUP_WIKI=13;
	public static final int COUNTER_FOLLOWERS=14;
	
	/**
	 * Script template filled by String.format: %1$d is the numeric user id and %2$s the name of
	 * the photo field. The status audio is merged into the user only when it is non-empty. The
	 * user object is extended with the full name, photo, city name, up to 25 photos with sizes,
	 * first names in two extra grammatical cases, and the first element of the extended groups
	 * list as ngroups.
	 */
	private static final String USER_CODE="var u=API.users.get({uids:%1$d,fields:\"%2$s,online,can_post,education,city,counters,relation,sex,bdate,contacts,activity,can_see_all_posts,can_write_private_message,can_call,is_friend\",relation_case:\"def\"})[0];var p=API.photos.getAll({owner_id:%1$d,count:25,photo_sizes:1}); var stat=API.status.get({uid:%1$d}); if(stat.audio+\"\"!=\"\"){u=u+{audio:stat.audio};}return u+{name:u.first_name+\" \"+u.last_name, photo:u.%2$s,city:API.getCities({cids:u.city})[0].name, photos:p, name1:API.users.get({uid:%1$d,name_case:\"ins\"})[0].first_name,name2:API.users.get({uid:%1$d,name_case:\"gen\"})[0].first_name, ngroups:API.groups.get({extended:1,uid:%1$d})[0]};";
	/**
	 * Takes the positive group id; the photo, doc, audio and status calls need the negative owner
	 * id -g. Membership is merged into info, and the first elements of the video, doc and topic
	 * lists are returned as the nvid, ndoc and ntop counts.
	 */
	private static final String GROUP_CODE="var g=%1$d;var gi=API.groups.getById({gid:g,extended:1,fields:\"place,wiki_page,city,country,description,start_date,finish_date,site\"})[0];var ph=API.photos.getAll({owner_id:-g,count:25,photo_sizes:1});return {info: gi+API.isGroupMember({gid:g,extended:1}), photos: ph, nmem: API.groups.getMembers({gid:g,count:0}).count,nvid: API.video.get({gid:g,count:1})[0], nalb: API.photos.getAlbumsCount({gid:g}), ndoc: API.docs.get({oid:-g,count:1})[0], ntop: API.board.getTopics({gid:g,count:1}).topics[0], naud: API.audio.getCount({oid:-g}), city: API.places.getCityById({cids:gi.city})[0].name, country: API.places.getCountryById({cids:gi.country})[0].name, status:API.status.get({uid:-g})};";
	/**
	 * Variant for the logged-in user. It also requests timezone and exports and adds the server
	 * time, but it omits the status audio and the messaging, calling and friendship flags.
	 */
	private static final String USER_SELF_CODE="var u=API.users.get({uids:%1$d,fields:\"%2$s,online,can_post,education,city,counters,relation,sex,bdate,contacts,activity,can_see_all_posts,timezone,exports\",relation_case:\"def\"});var p=API.photos.getAll({owner_id:%1$d,count:25,photo_sizes:1});return u[0]+{name:u[0].first_name+\" \"+u[0].last_name, photo:u[0].%2$s,city:API.getCities({cids:u[0].city})[0].name, photos:p, name1:API.users.get({uid:%1$d,name_case:\"ins\"})[0].first_name,name2:API.users.get({uid:%1$d,name_case:\"gen\"})[0].first_name, ngroups:API.groups.get({extended:1,uid:%1$d})[0], time: API.getServerTime()};";
	
	/**
	 * Keeps its sign: a positive value is parsed as a user, anything else as a group.
	 */
	private int id;
	Callback callback;
	
	/**
	 * Receives the parsed profile of a user or a group.
	 */
	public static interface Callback{
		public void success(String[] names, String photo, String subtitle, String location, boolean online, boolean canPost, boolean isSelf, Photo photos[], int[] statCounters, HashMap<String, String> groupInfo);
		public void fail(int ecode, String emsg);
	}
	
	/**
	 * Example: id 5 that differs from Global.uid formats USER_CODE with 5 and "photo_medium_rec";
	 * id -20 formats GROUP_CODE with 20. An id of 0 also takes the group branch.
	 */
	public GetWallInfo(int userOrGroupID){
		super("execute");
		id=userOrGroupID;
		if(userOrGroupID>0){
			param("code", String.format(userOrGroupID==Global.uid ? USER_SELF_CODE : USER_CODE, userOrGroupID, "photo_medium_rec"));
		}else{
			param("code", String.format(GROUP_CODE, -userOrGroupID));
		}
		Log.d("vk", params.get("code"));
		
		// The value parse returns is discarded here; only network or API failures reach the
		// callback directly through fail.
		handler(new APIHandler() {
			public void success(JSONObject resp) {
				GetWallInfo.this.parse(resp);
			}
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}
	
	/**
	 * Returns the request itself so the call can be chained after construction.
	 */
	public APIRequest setCallback(Callback c){
		callback=c;
		return this;
	}
	
	/**
	 * In the photos.getAll result, element 0 is the total count and the photos start at index 1,
	 * hence length()-1 slots. A null array yields an empty result. Any exception propagates to the
	 * catch in parse, which then returns null.
	 */
	private Photo[] parsePhotos(JSONArray ph) throws Exception{
		Photo[] photos=new Photo[0];
		if(ph==null) return photos;
		photos=new Photo[ph.length()-1];
		for(int i=1; i<ph.length(); i++){
			JSONObject jp=ph.getJSONObject(i);
			Photo photo=new Photo();
			photo.albumID=jp.optInt("aid");
			photo.id=jp.optInt("pid");
			photo.date=Global.timeDiff+jp.optInt("created");
			photo.descr=jp.optString("text", "");
			photo.ownerID=jp.optInt("owner_id");
			//Density calculations:
			JSONArray sizes=jp.getJSONArray("sizes");
			String srcY=null, srcX=null; //For large displays
			for(int j=0; j<sizes.length(); j++){
				JSONObject sz=sizes.getJSONObject(j);
				Photo.Image im=new Photo.Image();
				im.type=sz.getString("type").charAt(0);
				im.url=sz.getString("src");
				im.width=sz.getInt("width");
				im.height=sz.getInt("height");
				photo.sizes.add(im);
				if(im.type=='y')
					srcY=im.url;
				if(im.type=='x')
					srcX=im.url;
				if(im.type=='m')
					photo.thumbURL=im.url;
			}
			// On dense screens or tablets the 'y' size is preferred and 'x' is the fallback.
			// Elsewhere only 'x' is used, so fullURL stays null when no 'x' size came back.
			if((Global.displayDensity>1 || Global.isTablet)){
				//If large display, choose y (full) picture, then x (large) picture (if y is not present)
				photo.fullURL=srcY!=null ? srcY : srcX;
			}else{
				//Otherwise load the x picture
				photo.fullURL=srcX;
			}
			// Relative URLs, those starting with "/", are made absolute with the site host.
			if(photo.thumbURL.startsWith("/")){
				photo.thumbURL="http://vkontakte.ru"+photo.thumbURL;
			}
			if(photo.fullURL.startsWith("/")){
				photo.fullURL="http://vkontakte.ru"+photo.fullURL;
			}
			photos[i-1]=photo;
		}
		return photos;
	}

	/**
	 * Returns null when no callback is set or when any exception occurs; the exception is only
	 * logged. The array order must match the casts in invokeCallback.
	 */
	public Object parse(JSONObject obj) {
		try{
			if(callback!=null){
				JSONObject resp=obj.getJSONObject("response");
				
				if(id>0){
					String subtitle="";
					//Build a subtitle:
					String s="";
					// Example: university "U" and graduation "2012" give "U '12"; the graduation
					// part needs at least two characters for its last-two-character substring.
					if(!resp.isNull("university_name") && resp.optString("university_name")!=null && resp.optString("university_name").length()>0)
						s+=resp.getString("university_name");
					if(!resp.isNull("graduation") && resp.optString("graduation")!=null && resp.optString("graduation").length()>1)
						s+=" '"+resp.getString("graduation").substring(resp.getString("graduation").length()-2);
					subtitle=s;
					//Counters!
					//photo, albums, audio, video, uphotos, uvideos, friends, mutual, groups
					int cnt[]=new int[15];
					JSONArray ph=resp.optJSONArray("photos");
					Photo photos[]=parsePhotos(ph);
					JSONObject counters=resp.optJSONObject("counters");
					if(counters!=null){
						Iterator<String> keys=counters.keys();
						while(keys.hasNext()){
							String k=keys.next();
							if(k.equals("albums"))
								cnt[COUNTER_ALBUMS]=counters.getInt(k);
							if(k.equals("user_photos"))
								cnt[COUNTER_USER_PHOTOS]=counters.getInt(k);
							if(k.equals("videos"))
								cnt[COUNTER_VIDEOS]=counters.getInt(k);
							if(k.equals("user_videos"))
								cnt[COUNTER_USER_VIDEOS]=counters.getInt(k);
							if(k.equals("audios"))
								cnt[COUNTER_AUDIOS]=counters.getInt(k);
							if(k.equals("friends"))
								cnt[COUNTER_FRIENDS]=counters.getInt(k);
							if(k.equals("mutual_friends"))
								cnt[COUNTER_MUTUAL_FRIENDS]=counters.getInt(k);
							if(k.equals("notes"))
								cnt[COUNTER_NOTES]=counters.getInt(k);
							if(k.equals("followers"))
								cnt[COUNTER_FOLLOWERS]=counters.getInt(k);
						}
					}
					// ngroups comes from the script; the photo count is the first element of the
					// photos array.
					cnt[COUNTER_GROUPS]=resp.optInt("ngroups", 0);
					if(ph!=null){
						cnt[COUNTER_PHOTOS]=ph.optInt(0);
					}
					
					//Start to build the info section:
					HashMap<String, String> info=new HashMap<String, String>();
					//1. BDate
					if(resp.has("bdate")){
						// A bdate of "3.7.1990" becomes "3 " plus the seventh entry of months_full
						// plus " 1990". A month outside 1 to 12, or one that does not parse, is
						// appended as it stands, and a date without a year stays "day month".
						String[] bd=resp.getString("bdate").split("\\.");
						String bdate=bd[0];
						try{
							int m=Integer.parseInt(bd[1]);
							if(m>=13 || m<=0)
								bdate+=" "+bd[1];
							else
								bdate+=" "+VKApplication.context.getResources().getStringArray(R.array.months_full)[m-1];
						}catch(Exception x){bdate+=" "+bd[1];}
						if(bd.length>2)
							bdate+=" "+bd[2];
						info.put("bdate", bdate);
					}
					//2. Relation
					if(resp.has("relation") && resp.getInt("relation")>0){
						// The relation code is 1-based into the string arrays. Sex 1 selects the
						// feminine arrays, and 0 or 2 the masculine ones. The partner variants are
						// format strings that take the partner's full name.
						int sx=resp.optInt("sex", 0);
						JSONObject rp=resp.optJSONObject("relation_partner");
						if(rp==null){
							//No partner
							if(sx==0 || sx==2){
								info.put("relation", VKApplication.context.getResources().getStringArray(R.array.profile_relation_m)[resp.getInt("relation")-1]);
							}else{
								info.put("relation", VKApplication.context.getResources().getStringArray(R.array.profile_relation_f)[resp.getInt("relation")-1]);
							}
						}else{
							//Partner
							String rpName=rp.getString("first_name")+" "+rp.getString("last_name");
							if(sx==0 || sx==2)
								info.put("relation", String.format(VKApplication.context.getResources().getStringArray(R.array.profile_relation_pm)[resp.getInt("relation")-1], rpName));
							else
								info.put("relation", String.format(VKApplication.context.getResources().getStringArray(R.array.profile_relation_pf)[resp.getInt("relation")-1], rpName));
							// Keeps the partner's id beside the formatted text.
							info.put("_relation_id", ""+rp.getInt("id"));
						}
					}
					//3. Phones
					if(resp.has("mobile_phone"))
						if(resp.getString("mobile_phone").length()>0)
							info.put("mphone", resp.getString("mobile_phone"));
					if(resp.has("home_phone"))
						if(resp.getString("home_phone").length()>0)
							info.put("hphone", resp.getString("home_phone"));
					//4. Activity
					if(resp.has("activity"))
						if(resp.getString("activity").length()>0)
							info.put("activity", resp.getString("activity"));
					//5.1 Education
					if(subtitle.length()>0)
						info.put("education", subtitle);
					//5.2 Faculty
					if(resp.has("faculty_name"))
						if(resp.getString("faculty_name").length()>0)
							info.put("faculty", resp.getString("faculty_name").replace("\r", "").replace("\n", ""));
					//Extra 1: can_write_private_message
					if(resp.optInt("can_write_private_message")==1)
						info.put("_can_write_msg", "1");
					//Extra 2: can_call
					if(resp.optInt("can_call")==1)
						info.put("_can_call", "1");
					//Extra 3: is_friend
					if(resp.optInt("is_friend")==1)
						info.put("_is_friend", "1");
					//Extra 4: can_see_all_posts
					info.put("_can_see_all_posts", resp.optString("can_see_all_posts"));
					//Extra 5, 6: server time and user timezone
					if(resp.has("time"))
						info.put("_time", resp.getString("time"));
					// timezone, like time and exports, is only requested by the self script.
					if(resp.has("timezone"))
						info.put("_timezone", resp.getString("timezone"));
					//Extra 7, 8: export to Twitter/Facebook
					if(resp.optJSONObject("exports")!=null && resp.getJSONObject("exports").optInt("twitter")==1)
						info.put("export_twi", "1");
					if(resp.optJSONObject("exports")!=null && resp.getJSONObject("exports").optInt("facebook")==1)
						info.put("export_fb", "1");
					//Subtitle: activity, then birth date, then education
					String so;
					// Example: with no activity but a bdate, the bdate becomes the shown subtitle;
					// with neither, the education text is used, which may be empty.
					if(info.containsKey("activity"))
						so=info.get("activity");
					else if(info.containsKey("bdate"))
						so=info.get("bdate");
					else
						so=subtitle;
					
					// getInt throws when sex is missing, which makes the whole parse return null.
					if(resp.getInt("sex")==1)
						info.put("_f", "1");
					//Currently playing audio
					if(resp.has("audio")){
						// Present only when the status audio was merged in by the user script.
						// Each field is read with getString, so a missing one aborts the parse.
						JSONObject a=resp.getJSONObject("audio");
						info.put("_audio_oid", a.getString("owner_id"));
						info.put("_audio_aid", a.getString("aid"));
						info.put("_audio_artist", a.getString("artist"));
						info.put("_audio_title", a.getString("title"));
						info.put("_audio_duration", a.getString("duration"));
						info.put("_audio_url", a.getString("url"));
					}
					// The names are the full name and the two case forms. The location is the city
					// only when there is no activity. The seventh slot is true only when viewing
					// one's own profile.
					return new Object[]{new String[]{resp.getString("name"), resp.getString("name1"), resp.getString("name2")}, resp.getString("photo"), so, !info.containsKey("activity") && !resp.isNull("city") ? resp.getString("city") : "", resp.getInt("online")==1, resp.getInt("can_post")==1, id==Global.uid, photos, cnt, info};
				}else{
					HashMap<String, String> ginfo=new HashMap<String, String>();
					String status="", subtitle="";
					
					JSONObject ri=resp.getJSONObject("info");
					
					// For groups, is_closed 1 means closed and 2 private; for events, any nonzero
					// value means closed.
					boolean isClosed=ri.getInt("is_closed")!=0, canPost=true;
					
					String type=ri.getString("type");
					if(type.equals("group")){
						subtitle=VKApplication.context.getResources().getString(isClosed ? (ri.getInt("is_closed")==2 ? R.string.private_group : R.string.closed_group) : R.string.open_group);
					}
					if(type.equals("event"))
						subtitle=VKApplication.context.getResources().getString(isClosed ? R.string.closed_event : R.string.open_event);
					// Public pages allow posting only to admins and mark all posts as not visible.
					if(type.equals("page")){
						subtitle=VKApplication.context.getResources().getString(R.string.public_page);
						ginfo.put("_can_see_all_posts", "0");
						canPost=ri.getInt("is_admin")==1;
					}
					ginfo.put("type", type);
					ginfo.put("is_closed", ""+ri.getInt("is_closed"));
					
					if(ri.optInt("member")==1)
						ginfo.put("is_member", "1");
					if(ri.optInt("request")==1)
						ginfo.put("request", "1");
					
					JSONArray ph=resp.optJSONArray("photos");
					Photo photos[]=parsePhotos(ph);
					
					// Counts the script did not return default to zero through optInt.
					int[] ncounters=new int[14];
					if(ph!=null)
						ncounters[COUNTER_PHOTOS]=ph.getInt(0);
					ncounters[COUNTER_GROUP_MEMBERS]=resp.optInt("nmem", 0);
					ncounters[COUNTER_AUDIOS]=resp.optInt("naud", 0);
					ncounters[COUNTER_ALBUMS]=resp.optInt("nalb", 0);
					ncounters[COUNTER_VIDEOS]=resp.optInt("nvid", 0);
					ncounters[COUNTER_DOCS]=resp.optInt("ndoc", 0);
					ncounters[COUNTER_GROUP_TOPICS]=resp.optInt("ntop", 0);
					
					if(ri.has("wiki_page") && ri.getString("wiki_page").length()>0){
						ginfo.put("_wiki_page", ri.getString("wiki_page"));
						ncounters[COUNTER_GROUP_WIKI]=-1; //marks that the group has a wiki page
					}
					if(ri.has("description") && ri.getString("description").length()>0){
						ginfo.put("description", ri.getString("description"));
					}
					if(ri.has("site") && ri.getString("site").length()>0){
						ginfo.put("site", ri.getString("site"));
					}
					if(ri.has("start_date") && ri.getInt("start_date")>0){
						ginfo.put("start_date", Global.langDate(VKApplication.context.getResources(), ri.getInt("start_date")));
					}
					if(ri.has("finish_date") && ri.getInt("finish_date")>0){
						ginfo.put("end_date", Global.langDate(VKApplication.context.getResources(), ri.getInt("finish_date")));
					}
					// An address is preferred and shown as "title, address" with "lat,lon"
					// coordinates. Otherwise city and country are joined, e.g. "A, B", or either
					// one alone.
					if(ri.has("place") && ri.getJSONObject("place").has("address")){
						JSONObject place=ri.getJSONObject("place");
						ginfo.put("place", (place.getString("title").length()>0 ? place.getString("title")+", " : "")+place.getString("address"));
						ginfo.put("place_coord", place.getDouble("latitude")+","+place.getDouble("longitude"));
					}else if(!resp.isNull("city") || resp.optString("country", "").length()>0){
						String p="";
						if(!resp.isNull("city"))
							p+=resp.getString("city");
						if(!resp.isNull("city") && resp.optString("country", "").length()>0)
							p+=", ";
						if(resp.optString("country", "").length()>0)
							p+=resp.getString("country");
						ginfo.put("place", p);
					}
					
					// The status text goes into the subtitle slot of the result.
					if(resp.optJSONObject("status")!=null && resp.getJSONObject("status").has("text"))
						status=resp.getJSONObject("status").getString("text");
					
					
					// For groups the subtitle slot carries the status, the location slot carries
					// the group-type text, online is always false, and the self slot carries
					// is_admin.
					return new Object[]{new String[]{ri.getString("name")}, ri.getString("photo_medium"), status, subtitle, false, canPost, ri.getInt("is_admin")==1, photos, ncounters, ginfo};
				}
			}
		}catch(Exception x){Log.w("vk", x);}
		return null;
	}
	
	/**
	 * A null or malformed result fails the cast or unboxing, is caught, and becomes fail(-1, "").
	 */
	public void invokeCallback(Object obj){
		if(callback!=null){
			if(obj instanceof APIRequest.ErrorResponse){
				APIRequest.ErrorResponse e=(ErrorResponse) obj;
				callback.fail(e.errorCode, e.errorMessage);
			}else{
				try{
					Object[] r=(Object[])obj;
					callback.success((String[])r[0], (String) r[1], (String) r[2], (String) r[3], (Boolean) r[4], (Boolean) r[5], (Boolean) r[6], (Photo[]) r[7], (int[]) r[8], (HashMap<String, String>) r[9]);
				}catch(Exception x){
					Log.w("vk", x);
					callback.fail(-1, "");
				}
			}
		}
	}
	
}
