/*
 * A plain holder for a notification's title, image URL and cancel-button flag, written to and read
 * from a Parcel in a fixed field order.
 */
package com.solrelio.weblink.service.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an app is told of one notification drawn on the head unit (IWLDisplayNotificationManager).
 */
public class WLDisplayNotificationDataParcelable implements Parcelable {
    public static final Creator<WLDisplayNotificationDataParcelable> CREATOR = new Creator<WLDisplayNotificationDataParcelable>() {
        @Override
        public WLDisplayNotificationDataParcelable createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them: title, bitmap URL,
            // then the cancel flag. Changing one side without the other misreads every later
            // field.
            WLDisplayNotificationDataParcelable data = new WLDisplayNotificationDataParcelable();
            data.m_title = in.readString();
            data.m_bitmapURL = in.readString();
            // Any nonzero int reads as true; the writer sends 1 or 0.
            data.m_hasCancelButton = in.readInt() != 0;
            return data;
        }

        @Override
        public WLDisplayNotificationDataParcelable[] newArray(int size) {
            return new WLDisplayNotificationDataParcelable[size];
        }
    };

    private String m_title;
    private String m_bitmapURL;
    private boolean m_hasCancelButton;

    public WLDisplayNotificationDataParcelable() {
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getBitmapURL() {
        return m_bitmapURL;
    }

    public void setBitmapURL(String bitmapURL) {
        m_bitmapURL = bitmapURL;
    }

    public boolean getHasCancelButton() {
        return m_hasCancelButton;
    }

    public void setHasCancelButton(boolean hasCancelButton) {
        m_hasCancelButton = hasCancelButton;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed, and readString gives them back as null.
        dest.writeString(m_title);
        dest.writeString(m_bitmapURL);
        dest.writeInt(m_hasCancelButton ? 1 : 0);
    }
}
