package com.solrelio.weblink.service.interfaces;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.InputEvent;

/**
 * Carries a touch (MotionEvent) or key (KeyEvent) event from the service to an app. InputEvent
 * writes its own type tag, so the reading side gets back the same subclass.
 */
public class WLInputEventParcelable implements Parcelable {
    public static final Creator<WLInputEventParcelable> CREATOR = new Creator<WLInputEventParcelable>() {
        @Override
        public WLInputEventParcelable createFromParcel(Parcel in) {
            return new WLInputEventParcelable(InputEvent.CREATOR.createFromParcel(in));
        }

        @Override
        public WLInputEventParcelable[] newArray(int size) {
            return new WLInputEventParcelable[size];
        }
    };

    private final InputEvent m_event;

    public WLInputEventParcelable(InputEvent event) {
        m_event = event;
    }

    public InputEvent getInputEvent() {
        return m_event;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        m_event.writeToParcel(dest, flags);
    }
}
