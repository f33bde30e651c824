package com.syvitix.androidnmw5;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Both view methods return null, and writeToParcel writes nothing. serialize writes the type tag
 * 9, the count, then each message's sender, time and text.
 */
public class FwdMessagesAttachment extends Attachment{

	public ArrayList<Message> msgs;

	public FwdMessagesAttachment(ArrayList<Message> msgs){
		this.msgs=msgs;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public View getFullView(Context context) {
		return null;
	}

	@Override
	public View getViewForList(Context context) {
		return null;
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException {
		out.writeInt(9);
		out.writeInt(msgs.size());
		for(Message m:msgs){
			out.writeInt(m.sender);
			out.writeInt(m.time);
			out.writeUTF(m.text==null ? "" : m.text);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
