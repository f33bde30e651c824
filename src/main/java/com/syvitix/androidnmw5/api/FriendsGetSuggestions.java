/*
 * Asks in one execute call for friend suggestions filtered to users with mutual friends. The same
 * script turns their city and country ids into names and reads the current user's country. parse
 * builds maps from id to name, then a list of UserProfile where the university field holds either
 * the university with its year or a location line. invokeCallback sends an ErrorResponse, or the
 * null that a parse failure returns, to fail, and a list to success.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;
import com.syvitix.androidnmw5.Global;
import com.syvitix.androidnmw5.Log;
import com.syvitix.androidnmw5.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsGetSuggestions extends APIRequest{

    public FriendsGetSuggestions(){
        super("execute");
        // f@.city and f@.country pass the city and country fields of the suggestions as id lists.
        // Global.uid fills %d so that mc is the current user's own country.
        param("code", String.format("var f=API.friends.getSuggestions({filter:\"mutual\",fields:\"%s,education,city,country\"});"+
                "var cities=API.places.getCityById({cids:f@.city});"+
                "var countries=API.places.getCountryById({cids:f@.country});"+
                "return {f:f,ct:cities,cn:countries,mc:API.getProfiles({uids:%d,fields:\"country\"})[0].country};",
                        (Global.displayDensity  > 1 ? "photo_medium_rec" : "photo_rec"), Global.uid));
        handler(new APIHandler(){
            @Override
            public void success(JSONObject t) {
                parse(t);
            }
            @Override
            public void fail(int ecode, String emsg) {
                if(callback!=null)
                    callback.fail(ecode, emsg);
            }
        });
    }

    @Override
    public Object parse(JSONObject r){
        try{
            HashMap<Integer, String> cities=new HashMap<Integer, String>();
            HashMap<Integer, String> countries=new HashMap<Integer, String>();
            // ct and cn are required here, unlike the optional arrays in FriendsGetRequests; a
            // missing one makes parse return null.
            JSONArray ct=r.getJSONObject("response").getJSONArray("ct");
            for(int i=0; i<ct.length(); i++){
                JSONObject ii=ct.getJSONObject(i);
                cities.put(ii.getInt("cid"), ii.getString("name"));
            }
            JSONArray cn=r.getJSONObject("response").getJSONArray("cn");
            for(int i=0; i<cn.length(); i++){
                JSONObject ii=cn.getJSONObject(i);
                countries.put(ii.getInt("cid"), ii.getString("name"));
            }
            int myCountry=r.getJSONObject("response").getInt("mc");

            ArrayList<UserProfile> list=new ArrayList<UserProfile>();
            JSONArray a=r.getJSONObject("response").getJSONArray("f");
            for(int i=0;i<a.length();i++){
                JSONObject p=a.getJSONObject(i);
                UserProfile profile=new UserProfile();
                profile.firstName=p.getString("first_name");
                profile.lastName=p.getString("last_name");
                profile.fullName=profile.firstName+" "+profile.lastName;
                profile.photo=p.getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec");
                profile.uid=p.getInt("uid");
                // Starting from an empty string lets the else branch add the city alone when the
                // country is 0. Country 0 with city 5 gives only the name for 5.
                profile.university="";
                // The university is shown when the user's country is 0 or matches the suggestion's
                // country, so 2012 gives "'12" and 2005 "'05". Otherwise the location is shown as
                // "Country, City", and a part is left out when its id is 0.
                if((myCountry==0 || myCountry==p.optInt("country")) && p.optString("university_name", "").length()>0){
                    profile.university=p.getString("university_name").replace("\r\n", "");
                    if(p.optInt("graduation", 0)>0)
                        profile.university+=String.format("'%02d", p.getInt("graduation")%100);
                }else{
                    // With country 3 and city 7 the text is "<name of 3>, <name of 7>". If both
                    // are 0 it stays empty.
                    if(p.optInt("country")>0)
                        profile.university=countries.get(p.getInt("country"));
                    if(p.optInt("country")>0 && p.optInt("city")>0)
                        profile.university+=", ";
                    if(p.optInt("city")>0)
                        profile.university+=cities.get(p.getInt("city"));
                }
                list.add(profile);
            }
            return list;
        }catch(Exception x){
            Log.w("vk", x);
            // This null is what invokeCallback turns into fail(-1, "Parse error").
            return null;
        }
    }

    Callback callback;
    @SuppressWarnings("unchecked")
    @Override
    public void invokeCallback(Object result) {
        if(callback!=null){
            if(result instanceof ErrorResponse){
                ErrorResponse er=(ErrorResponse)result;
                callback.fail(er.errorCode, er.errorMessage);
            }else if(result==null){
                callback.fail(-1, "Parse error");
            }else{
                callback.success((ArrayList<UserProfile>)result);
            }
        }
    }

    public APIRequest setCallback(Callback cb){
        this.callback=cb;
        return this;
    }

    public interface Callback{
        void success(ArrayList<UserProfile> result);
        void fail(int errorCode, String errorMessage);
    }
}
