package com.solrelio.wlhostlib;

import android.annotation.SuppressLint;

import java.util.Date;
import java.util.Objects;

/**
 * Stores information about a message which needs to be diaplayed by the app
 */
public class WLMessage implements Comparable<WLMessage>{
    /**
     * Possible types of the message
     */
    public enum WLMessageType
    {
        /**
         * The ordinals of these constants feed getHashString() and compareTo(), so reordering them
         * changes stored hash strings and sort order.
         */
        WLMessageTypeOneTime, // message that is displayed once only
        WLMessageTypeRepeating, // message that can be displayed multiple times
    }

    /**
     * Possible locations at which the message can be displayed
     */
    public enum WLMessageDisplayLocation
    {
        /**
         * The ordinal is part of getHashString(), so reordering these constants changes stored
         * hash strings.
         */
        WLMessageDisplayLocationHomeScreen, // show message in the WebLink home screen
        WLMessageDisplayLocationPhone, // show message when phone is active
    }


    /**
     * The WLMessageCallback interface definies 2 callbacks that are used by the Messages Manager
     */
    public interface WLMessageCallback
    {
        /**
         * Method to evaluate activation rules
         */
        boolean activationRuleCheck();

        /**
         * Method is called when message is dismissed
         **/
        void dismissed();
    }

    // The message identifier
    public String m_identifier;

    // The start message display date
    public Date m_startDate;

    // The end message display date
    public Date m_endDate;

    // The type of the message
    public WLMessageType m_type;

    // The display location of the message
    public WLMessageDisplayLocation m_displayLocation;

    // The message title
    public String m_title;

    // The text of the message
    public String m_text;

    // The message callback
    public WLMessageCallback m_callback;

    // The ID of the app that created the message
    public String m_appID;

    // The name of the app that created the message
    public String m_appName;

    // Default constructor
    public WLMessage()
    {
        m_identifier = null;
        m_startDate = null;
        m_endDate = null;
        m_type = WLMessageType.WLMessageTypeOneTime;
        // The defaults are one-time and phone location. m_appName starts as "" while the other
        // references start as null.
        m_displayLocation = WLMessageDisplayLocation.WLMessageDisplayLocationPhone;
        m_title = null;
        m_text = null;
        m_callback = null;
        m_appID = null;
        m_appName = "";
    }

    // Construction using an existing message object
    public WLMessage(WLMessage source)
    {
        // This is a shallow copy: the mutable Date objects and the callback are shared with
        // source.
        m_identifier = source.m_identifier;
        m_startDate = source.m_startDate;
        m_endDate = source.m_endDate;
        m_type = source.m_type;
        m_displayLocation = source.m_displayLocation;
        m_title = source.m_title;
        m_text = source.m_text;
        m_callback = source.m_callback;
        m_appID = source.m_appID;
        m_appName = source.m_appName;
    }

    // Constructor with parameters
    public WLMessage(String identifier,
               Date startDate,
               Date endDate,
               WLMessageType wlMessageType,
               WLMessageDisplayLocation displayLocation,
               String title,
               String text,
               WLMessageCallback callback,
               String appID,
               String appName)
    {
        m_identifier = identifier;
        m_startDate = startDate;
        m_endDate = endDate;
        m_type = wlMessageType;
        m_displayLocation = displayLocation;
        m_title = title;
        m_text = text;
        m_callback = callback;
        m_appID = appID;
        m_appName = appName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WLMessage message = (WLMessage) o;
        return Objects.equals(m_identifier, message.m_identifier) &&
                Objects.equals(m_startDate, message.m_startDate) &&
                Objects.equals(m_endDate, message.m_endDate) &&
                m_type == message.m_type &&
                m_displayLocation == message.m_displayLocation &&
                Objects.equals(m_title, message.m_title) &&
                Objects.equals(m_text, message.m_text) &&
                Objects.equals(m_callback, message.m_callback) &&
                Objects.equals(m_appID, message.m_appID) &&
                Objects.equals(m_appName, message.m_appName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_identifier, m_startDate, m_endDate, m_type, m_displayLocation,
                m_title, m_text, m_callback, m_appID, m_appName);
    }

    /**
     * Title, text, app fields and callback are left out, so editing only those keeps the hash.
     * Example: id "m1", start at 1000 ms, no end, one-time, phone gives "m1|1000|0|0|1". A null
     * m_type or m_displayLocation throws NullPointerException.
     */
    @SuppressLint("DefaultLocale")
    public String getHashString()
    {
        // Hash value is time sensitive. If the values don't change the hash will be the same.
        // This will make it easier to store information about the messages that are shown to the
        // user
        return String.format("%s|%d|%d|%d|%d", this.m_identifier, this.m_startDate != null ? this.m_startDate.getTime() : 0, this.m_endDate != null ? this.m_endDate.getTime() : 0, this.m_type.ordinal(), this.m_displayLocation.ordinal());
    }

    /**
     * Utility function comparing a pair of possibly null object
     * @param obj1 object 1
     * @param obj2 object 2
     * @return the compare result
     * @param <T> the type of object that needs to be compared
     */
    private static <T extends Comparable<T>> int safeCompareTo(T obj1, T obj2)
    {
        if(obj1 == null && obj2 != null)
        {
            return -1;
        }
        else if(obj1 != null && obj2 == null)
        {
            return 1;
        }
        else if(obj1 != null)
        {
            return obj1.compareTo(obj2);
        }
        return 0;
    }

    /**
     * Order is start date descending (nulls last), then end date ascending (nulls first), then
     * type ordinal, title, text, appID and appName. Identifier, display location and callback are
     * not compared, so 0 does not imply equals(). A null m_type throws NullPointerException.
     */
    @Override
    public int compareTo(WLMessage message)
    {
        // If we are comparing 2 objects, the start date is considered the most importand qualifier
        // so the compare operation starts from the start date.
        // If we are comparing against null, assume that the current object is smaller than message
        // (that way null objects will always be at the end of a collection)
        if(message == null)
        {
            return -1;
        }
        // The start date it is compared in reverse order because the message is smaller that
        // other messages with later start date
        int res = -safeCompareTo(m_startDate, message.m_startDate);
        if(res != 0)
        {
            return res;
        }
        res = safeCompareTo(m_endDate, message.m_endDate);
        if(res != 0)
        {
            return res;
        }
        // wlMessageType
        res = m_type.compareTo(message.m_type);
        if(res != 0)
        {
            return res;
        }
        res = safeCompareTo(m_title, message.m_title);
        if(res != 0)
        {
            return res;
        }
        res = safeCompareTo(m_text, message.m_text);
        if(res != 0)
        {
            return res;
        }

        res = safeCompareTo(m_appID, message.m_appID);
        if(res != 0)
        {
            return res;
        }
        res = safeCompareTo(m_appName, message.m_appName);
        if(res != 0)
        {
            return res;
        }
        return 0;
    }
}
