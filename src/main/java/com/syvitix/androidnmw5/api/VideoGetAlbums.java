/*
 * Asks for up to 100 video albums of one owner and delivers them as a list of VideoAlbum. parse
 * builds the vector, and invokeCallback passes it to success unless the result is an
 * ErrorResponse.
 */
package com.syvitix.androidnmw5.api;

import com.syvitix.androidnmw5.APIRequest;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGetAlbums extends APIRequest {
    @Override
    public Object parse(JSONObject res) {
        try {
            Vector<VideoAlbum> albums=new Vector<>();
            JSONArray arr=res.optJSONArray("response");
            if(arr!=null){
                // Element 0 of the response array is skipped; albums are read from index 1 on, and
                // a missing array yields an empty vector.
                for(int i=1;i<arr.length();i++){
                    JSONObject o=arr.getJSONObject(i);
                    VideoAlbum a=new VideoAlbum();
                    a.id=o.getInt("album_id");
                    a.title=o.getString("title");
                    albums.add(a);
                }
            }
            return albums;
        }catch(Exception x){
        }
        return null;
    }

    @Override
    public void invokeCallback(Object result) {
        if(callback!=null){
            if(result instanceof ErrorResponse){
                ErrorResponse er=(ErrorResponse)result;
                callback.fail(er.errorCode, er.errorMessage);
            }else{
                callback.success((Vector<VideoAlbum>)result);
            }
        }
    }

    public interface Callback{
        void success(List<VideoAlbum> albums);
        void fail(int ecode, String emsg);
    }
    Callback callback;
    public APIRequest setCallback(Callback callback){
        this.callback=callback;
        return this;
    }

    public VideoGetAlbums(int uid){
        super("video.getAlbums");
        // The uid is sent as oid unchanged, with a fixed count of 100.
        param("oid", uid).param("count", 100);
    }
}
