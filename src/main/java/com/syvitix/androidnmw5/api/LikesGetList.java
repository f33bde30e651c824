/*
 * Lists the users who liked an item by calling execute.getLikesList with the item's type, owner,
 * id and a page window. parse turns the "users" array of the response into profiles with online
 * status and a photo chosen by screen density. It pairs them with the total "count", and
 * invokeCallback unpacks that pair for the callback.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikesGetList extends APIRequest {

    Callback callback;

    /**
     * Maps the constructor's type argument to its API name by index: 0 is "post", 3 is "note" and
     * 5 is "comment". An index outside 0..5 throws ArrayIndexOutOfBoundsException in the
     * constructor.
     */
    private String[] types = new String[]{"post", "photo", "video", "note", "topic", "comment"};

    public LikesGetList(int type, int oid, int itemID, int offset, int count) {
        super("execute.getLikesList");
        param("type", types[type]).param("owner_id", oid).param("item_id", itemID).param("count", count).param("offset", offset);
        // Failures reported to the handler go to the callback when one is set.
        handler(new APIHandler() {
            @Override
            public void success(JSONObject o) {
                parse(o);
            }

            @Override
            public void fail(int ecode, String emsg) {
                if (callback != null)
                    callback.fail(ecode, emsg);
            }
        });
    }

    @Override
    public Object parse(JSONObject o) {
        try {
            Vector<UserProfile> r = new Vector<>();
            JSONArray a = o.getJSONObject("response").optJSONArray("users");
            // A missing "users" array leaves the list empty, but "count" is still required. A
            // missing count or a malformed profile makes parse return null.
            if (a != null) {
                for (int i = 0; i < a.length(); i++) {
                    JSONObject jp = a.getJSONObject(i);
                    UserProfile p = new UserProfile();
                    p.firstName = jp.getString("first_name");
                    p.lastName = jp.getString("last_name");
                    p.fullName = p.firstName + " " + p.lastName;
                    // Screens with displayDensity above 1 get photo_medium_rec; all others get
                    // photo_rec.
                    p.photo = jp.getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec");
                    p.uid = jp.getInt("uid");
                    p.online = Global.getUserOnlineStatus(jp);
                    r.add(p);
                }
            }
            return new Object[]{o.getJSONObject("response").getInt("count"), r};
        } catch (Exception x) {
        }
        return null;
    }

    @Override
    public void invokeCallback(Object result) {
        if (callback == null)
            return;
        if (result instanceof ErrorResponse) {
            ErrorResponse er = (ErrorResponse) result;
            callback.fail(er.errorCode, er.errorMessage);
        } else {
            Object[] r = (Object[]) result;
            callback.success((Integer) r[0], (Vector<UserProfile>) r[1]);
        }
    }

    public APIRequest setCallback(Callback cb) {
        callback = cb;
        return this;
    }

    public static interface Callback {
        public void success(int count, Vector<UserProfile> users);

        public void fail(int ecode, String emsg);
    }
}
