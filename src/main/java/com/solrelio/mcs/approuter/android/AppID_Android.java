/*
 * Writes only the app name to the parcel and reads it back into a new id. Since AppID equality
 * goes by name, the id received compares equal to the one sent.
 */
package com.solrelio.mcs.approuter.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.mcs.approuter.AppID;

/**
 * An AppID that crosses binder calls.
 */
public class AppID_Android extends AppID implements Parcelable {
	public static final Creator<AppID_Android> CREATOR = new Creator<AppID_Android>() {
		@Override
		public AppID_Android createFromParcel(Parcel in) {
			// Reads the single string that writeToParcel wrote and wraps it in a plain AppID for
			// the constructor.
			return new AppID_Android(new AppID(in.readString()));
		}

		@Override
		public AppID_Android[] newArray(int size) {
			return new AppID_Android[size];
		}
	};

	public AppID_Android(AppID appID) {
		super(appID.m_appName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(m_appName);
	}
}
