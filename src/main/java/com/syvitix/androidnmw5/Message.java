/*
 * Builds a message from an API JSON object, turning chats, service actions, HTML-escaped bodies,
 * attachments, the geo point and forwarded messages into plain fields. Attachments go through
 * Attachment.parse and are sorted after the geo point is added. Forwarded messages get their
 * sender's name and photo from the maps the caller passes. FwdMessage writes and reads its fields
 * in one fixed order for the message cache.
 */
package com.syvitix.androidnmw5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One private or chat message. peer is the other user, or 2000000000+chat id for a chat. A
 * service message (a chat action) has the text "%act:action:action_mid:action_text".
 */
public class Message{
	public int id, peer, sender;
	/** unix seconds, server time shifted by Global.timeDiff */
	public int time;
	public String text;
	public CharSequence displayableText;
	public ArrayList<Attachment> attachments=new ArrayList<Attachment>();
	public ArrayList<FwdMessage> fwdMessages=new ArrayList<FwdMessage>();
	public boolean out, readState, sendFailed, isServiceMessage;

	public Message(JSONObject o) throws JSONException{
		this(o, null, null);
	}

	/**
	 * names and photos, keyed by user id, give the senders of forwarded messages their name and
	 * photo.
	 */
	public Message(JSONObject o, HashMap<Integer, String> names, HashMap<Integer, String> photos) throws JSONException{
		id=o.optInt("mid");
		out=o.optInt("out")==1;
		// For example, chat_id 5 gives peer 2000000005; without chat_id the peer is uid.
		if(o.has("chat_id"))
			peer=2000000000+o.getInt("chat_id");
		else
			peer=o.optInt("uid");
		// Without from_id, an outgoing message is the user's own and an incoming one comes from
		// the peer uid.
		if(o.has("from_id"))
			sender=o.getInt("from_id");
		else
			sender=out ? Global.uid : o.optInt("uid");
		// A missing date reads as 0, so time becomes Global.timeDiff alone.
		time=Global.timeDiff+o.optInt("date");
		readState=o.optInt("read_state")==1;
		if(o.has("action")){
			isServiceMessage=true;
			// A missing action_mid becomes 0 and a missing action_text an empty string, so all
			// four parts of the text are always present.
			text="%act:"+o.getString("action")+":"+o.optInt("action_mid")+":"+o.optString("action_text");
		}else{
			text=NewsEntry.unescape(o.optString("body", ""));
		}
		displayableText=NewsEntry.replaceMentions(text);
		JSONArray atts=o.optJSONArray("attachments");
		if(atts!=null){
			for(int i=0;i<atts.length();i++){
				// Attachments that parse returns as null are skipped.
				Attachment a=Attachment.parse(atts.getJSONObject(i), sender);
				if(a!=null)
					attachments.add(a);
			}
		}
		if(o.optJSONObject("geo")!=null){
			// The geo object is wrapped as {"type":"geo","geo":...}, the shape of an attachments
			// entry, so Attachment.parse handles it the same way.
			JSONObject w=new JSONObject();
			w.put("type", "geo");
			w.put("geo", o.getJSONObject("geo"));
			Attachment a=Attachment.parse(w, sender);
			if(a!=null)
				attachments.add(a);
		}
		// Sorting comes after the geo point is added, so the point takes its sorted place too.
		Attachment.sort(attachments);
		JSONArray fwd=o.optJSONArray("fwd_messages");
		if(fwd!=null){
			for(int i=0;i<fwd.length();i++){
				JSONObject jf=fwd.getJSONObject(i);
				FwdMessage fm=new FwdMessage();
				fm.sender=jf.optInt("uid");
				fm.time=Global.timeDiff+jf.optInt("date");
				fm.text=NewsEntry.unescape(jf.optString("body", ""));
				// A sender missing from the maps leaves the name or photo null.
				if(names!=null)
					fm.userName=names.get(fm.sender);
				if(photos!=null)
					fm.userPhoto=photos.get(fm.sender);
				fwdMessages.add(fm);
			}
		}
	}

	/**
	 * A forwarded message, as the message cache stores it.
	 */
	public static class FwdMessage{
		public int sender, time;
		public String text, userName, userPhoto;

		public void serialize(DataOutputStream os) throws IOException{
			// deserialize reads the same fields in this order, so the two must change together.
			os.writeInt(sender);
			os.writeInt(time);
			// writeUTF takes no null
			os.writeUTF(text==null ? "" : text);
			os.writeUTF(userName==null ? "" : userName);
			os.writeUTF(userPhoto==null ? "" : userPhoto);
		}

		/**
		 * Reads what serialize wrote; empty names and photos come back as null.
		 */
		public static FwdMessage deserialize(DataInputStream is) throws IOException{
			FwdMessage fm=new FwdMessage();
			fm.sender=is.readInt();
			fm.time=is.readInt();
			// A text written as null comes back as an empty string, unlike names and photos.
			fm.text=is.readUTF();
			fm.userName=is.readUTF();
			fm.userPhoto=is.readUTF();
			if(fm.userName.length()==0)
				fm.userName=null;
			if(fm.userPhoto.length()==0)
				fm.userPhoto=null;
			return fm;
		}
	}
}
