package com.syvitix.androidnmw5;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Both view methods return null, and neither serialize nor writeToParcel writes anything.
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
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
