/*
 * Loads specific wall posts by id through a script sent to the "execute" method, then resolves
 * their authors, copy owners, signers and groups into names and photos before building NewsEntry
 * objects. The constructor joins the ids into the script and installs a handler whose success path
 * runs parse. parse collects group ids from negative owner ids in the posts, fills the name and
 * photo maps from both user lists, fetches group data in a blocking groups.getById call, and only
 * then runs doParse. invokeCallback delivers either the error or the NewsEntry array to the
 * Callback set with setCallback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.NewsEntry;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallGetById extends APIRequest {
	public String gphoto, gtitle;
	Callback callback;
	public WallGetById(String[] posts) {
		super("execute");
		// Ids are joined with a leading comma that substring(1) removes, so {"a","b"} becomes
		// "a,b"; an empty array leaves "" and substring(1) throws.
		String p="";
		for (String s : posts)
			p+=","+s;
		p=p.substring(1);
		// %1$s takes the joined post ids and %2$s the photo field chosen by density; the @.
		// operator gathers a field from every post, so one call resolves all authors, and a second
		// resolves copy owners and signers without photo fields.
		String code=String.format("var w=API.wall.getById({posts:\"%1$s\",photo_sizes:1});var p=API.users.get({fields:\"%2$s\",uids:w@.from_id});var p2=API.users.get({uids:w@.copy_owner_id+w@.signer_id});return {w:w,p:p,p2:p2};", p, Global.displayDensity>1f ? "photo_medium_rec" : "photo_rec");
		param("code", code);
		Log.d("vk", code);
		// Transport failures go straight to the callback, while success runs parse on the reply.
		handler(new APIHandler() {
			@Override
			public void success(JSONObject resp) {
				parse(resp);
			}

			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject resp) {
		try {
			JSONArray wall=resp.getJSONObject("response").optJSONArray("w");;			
			JSONArray users=resp.getJSONObject("response").optJSONArray("p");
			JSONArray users2=resp.getJSONObject("response").optJSONArray("p2");
			if(wall!=null){
				final HashMap<Integer, String> names=new HashMap<Integer, String>();
				final HashMap<Integer, String> photos=new HashMap<Integer, String>();
				Vector<Integer> groupsToGet=new Vector<Integer>();
				for(int i=0; i<wall.length(); i++){
					// A negative owner, copy owner or sender id is taken as a group and stored
					// positive, e.g. -15 adds 15; contains keeps each group id only once.
					if(wall.getJSONObject(i).optInt("copy_owner_id", 0)<0 && !groupsToGet.contains(-wall.getJSONObject(i).optInt("copy_owner_id"))) {
						groupsToGet.add(-wall.getJSONObject(i).optInt("copy_owner_id"));
					}
					if(wall.getJSONObject(i).optInt("owner_id", 0)<0 && !groupsToGet.contains(-wall.getJSONObject(i).optInt("owner_id"))) {
						groupsToGet.add(-wall.getJSONObject(i).optInt("owner_id"));
					}
					if(wall.getJSONObject(i).optInt("from_id", 0)<0 && !groupsToGet.contains(-wall.getJSONObject(i).optInt("from_id"))) {
						groupsToGet.add(-wall.getJSONObject(i).optInt("from_id"));
					}
				}
				if(users!=null)
					for(int i=0; i<users.length(); i++){
						int uid=users.getJSONObject(i).getInt("uid");
						names.put(uid, users.getJSONObject(i).getString("first_name")+" "+users.getJSONObject(i).getString("last_name"));
						photos.put(uid, users.getJSONObject(i).getString(Global.displayDensity>1f ? "photo_medium_rec" : "photo_rec"));
					}
				// The second user list adds names only, and never replaces a name already taken
				// from the author list.
				if(users2!=null)
					for(int i=0; i<users2.length(); i++){
						int uid=users2.getJSONObject(i).getInt("uid");
						if(names.containsKey(uid))
							continue;
						names.put(uid, users2.getJSONObject(i).getString("first_name")+" "+users2.getJSONObject(i).getString("last_name"));
					}
				// The group request runs synchronously so the maps are complete before doParse; if
				// it fails, the error is only logged and entries are built without those group
				// names.
				if(groupsToGet.size()!=0) {
					String g="";
					for(int gg:groupsToGet)
						g+=","+gg;
					g=g.substring(1);
					new APIRequest("groups.getById").param("gids", g).handler(new APIHandler() {
						@Override
						public void success(JSONObject resp) {
							try {
								JSONArray groups=resp.getJSONArray("response");
								for(int i=0; i<groups.length(); i++) {
									// Group data is keyed by the negated gid so it matches the
									// negative ids used in the posts.
									int gid=-groups.getJSONObject(i).getInt("gid");
									String gt=groups.getJSONObject(i).getString("name");
									String gp=groups.getJSONObject(i).getString(Global.displayDensity>1f ? "photo_medium" : "photo");
									names.put(gid, gt);
									photos.put(gid, gp);
								}
							} catch (Exception x) {
								Log.w("vk", x);
							}
						}
					}).execSync();
				}
				return doParse(names, photos, wall);
				
			}
			// A reply without "w" yields an empty array rather than null; null is returned only
			// after an exception.
			return new NewsEntry[0];
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}

	private Object doParse(HashMap<Integer, String> names, HashMap<Integer, String> photos,
			JSONArray wall) throws Exception {
		// Entries keep the order and count of the returned posts.
		NewsEntry[] result=new NewsEntry[wall.length()];
		for(int i=0; i<wall.length(); i++){
			result[i]=new NewsEntry(wall.getJSONObject(i), names, photos, "to_id", "from_id", "id");
		}
		return result;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null) {
			if(result instanceof ErrorResponse) {
				ErrorResponse err=(ErrorResponse) result;
				callback.fail(err.errorCode, err.errorMessage);
			}else {
				// A non-error result is assumed to be the NewsEntry array from parse.
				NewsEntry[] ao=(NewsEntry[])result;
				callback.success(ao);
			}
				
		}
	}

	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}

	public static interface Callback {
		public void success(NewsEntry[] entries);
		public void fail(int ecode, String emsg);
	}

}
