/*
 * Sends one execute call whose script first imports the given phone numbers as contacts and then
 * returns friend suggestions with education, city and a photo field chosen by screen density.
 * parse turns the returned array into a vector of UserProfile objects. invokeCallback passes an
 * ErrorResponse to the callback's fail and anything else to success. The callback comes from
 * setCallback, which returns the request for chaining, and with no callback set a result is
 * dropped.
 */
package com.syvitix.androidnmw5.api;

import android.text.TextUtils;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsGetByPhones extends APIRequest
{
    public FriendsGetByPhones(Vector<String> mobilePhones)
    {
        super("execute");
        forceHTTPS(true);
        // The numbers are joined with commas and every double quote becomes a space, so no number
        // can end the quoted string inside the script; for example ["+123", "45\"6"] becomes
        // +123,45 6. A density above 1 asks for photo_medium_rec, otherwise photo_rec.
        String code=String.format("API.account.importContacts({contacts:\"%s\"}); return API.friends.getSuggestions({fields:\"%s\"});",
                TextUtils.join(",", mobilePhones).replace('"', ' '),
                "education,city,"+(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"));
        param("code", code);
        handler(new APIHandler(){
            @Override
            public void success(JSONObject response){
                parse(response);
            }
            @Override
            public void fail(int ecode, String emsg){
                if(callback!=null)
                    callback.fail(ecode, emsg);
            }
        });
    }

    @Override
    public Object parse(JSONObject resp) {
        Vector<UserProfile> result;
        try{
            result=new Vector<>();
            JSONArray rr=resp.optJSONArray("response");
            // A missing or empty response array skips the loop and falls through to the final
            // return, so the caller gets an empty vector.
            if(rr!=null && rr.length()>0){
                for(int i=0; i<rr.length(); i++){
                    JSONObject ae=rr.getJSONObject(i);
                    UserProfile o=new UserProfile();
                    o.uid=ae.getInt("uid");
                    o.firstName=ae.getString("first_name");
                    o.lastName=ae.getString("last_name");
                    o.fullName=o.firstName+" "+o.lastName;
                    // The key must be the same one the constructor asked for, or getString throws
                    // and the whole list is lost.
                    o.photo=ae.getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec");
                    if(ae.has("university_name")){
                        o.university=ae.getString("university_name");
                        // Only the last two characters of graduation are appended, so "2012" gives
                        // " '12", and a value shorter than two characters adds nothing.
                        if(ae.has("graduation") && ae.getString("graduation").length()>=2)
                            o.university+=" '"+ae.getString("graduation").substring(ae.getString("graduation").length()-2, ae.getString("graduation").length());
                    }
                    result.add(o);
                }
                return result;
            }
        }catch (Exception x){
            // A single entry missing uid, a name or the photo discards every parsed profile, and
            // the result is null.
            return null;
        }
        return result;
    }

    @Override
    public void invokeCallback(Object r) {
        if(callback!=null){
            if(r instanceof ErrorResponse){
                ErrorResponse er=(ErrorResponse)r;
                callback.fail(er.errorCode, er.errorMessage);
            }else{
                callback.success((Vector<UserProfile>)r);
            }
        }
    }

    Callback callback;
    public APIRequest setCallback(Callback cb){
        this.callback=cb;
        return this;
    }

    public interface Callback{
        void success(Vector<UserProfile> result);
        void fail(int errorCode, String errorMessage);
    }
}
