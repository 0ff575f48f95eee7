/*
 * Sends the four message fields through a parcel and rebuilds the message from them. The request
 * id, url, content type and data are written and read in that same fixed order, and both sides
 * must keep it.
 */
package com.solrelio.mcs.approuter.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.mcs.approuter.AppMessage;

/**
 * An AppMessage that crosses binder calls.
 */
public class AppMessage_Android extends AppMessage implements Parcelable {
	public static final Creator<AppMessage_Android> CREATOR = new Creator<AppMessage_Android>() {
		@Override
		public AppMessage_Android createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so these reads follow the order of the
			// writes; createByteArray gives back null for a null array.
			return new AppMessage_Android(new AppMessage(in.readInt(), in.readString(), in.readString(), in.createByteArray()));
		}

		@Override
		public AppMessage_Android[] newArray(int size) {
			return new AppMessage_Android[size];
		}
	};

	public AppMessage_Android(AppMessage message) {
		super(message);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match the reads in createFromParcel: int, string, string, byte array.
		out.writeInt(m_requestID);
		out.writeString(m_url);
		out.writeString(m_contentType);
		out.writeByteArray(m_data);
	}
}
