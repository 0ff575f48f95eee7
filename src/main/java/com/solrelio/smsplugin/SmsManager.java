/*
 * Wraps Android's telephony service and SMS and contacts content providers for the plugin. It
 * sends texts with delivery tracking, reads pages of inbox or sent messages for one thread,
 * reports the newest message of each conversation, and looks up a contact by number. Reads return
 * org.json objects and arrays using the same field names as SmsListener's events (phoneNumber,
 * message, date). The delivery intent built when sending is what SmsListener receives as
 * "sms_delivered".
 */
package com.solrelio.smsplugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsManager {

    private final Uri URI_OF_RECEIVED_MESSAGES = Uri.parse("content://sms/inbox");
    private final Uri URI_OF_SENT_MESSAGES = Uri.parse("content://sms/sent");
    private final Uri URI_OF_ALL_MESSAGES = Uri.parse("content://sms");

    /**
     * The column order here defines the *_INDEX constants below, so the two must change together.
     */
    private final String[] PROJECTION = new String[] {"_id",
            "address",
            "body",
            "date",
            "thread_id"};

    private final int ID_INDEX = 0;
    private final int ADDRESS_INDEX = 1;
    private final int BODY_INDEX = 2;
    private final int DATE_INDEX = 3;
    private final int THREAD_ID_INDEX = 4;

    private final String PHONE_NUMBER = "phoneNumber";
    private final String ID = "id";
    private final String THREAD_ID = "threadId";
    private final String DATE = "date";

    private Context m_context;

    public SmsManager(Context context) {
        m_context = context;
    }

    public void sendMessage(String phoneNumber, String message) {

        // SmsListener matches this action and reads the phoneNumber extra back when delivery is
        // reported.
        Intent successfulyDeliveredIntent = new Intent("sms_delivered");
        successfulyDeliveredIntent.putExtra(PHONE_NUMBER, phoneNumber);

        PendingIntent deliveredIntent = PendingIntent.getBroadcast(m_context, 0, successfulyDeliveredIntent, 0);
        PendingIntent sendIntent = PendingIntent.getBroadcast(m_context, 0, new Intent("sms_sent"), 0);

        android.telephony.SmsManager smsManager = android.telephony.SmsManager.getDefault();
        try {
            // A null service center address makes the platform use the device default. Exceptions
            // are logged rather than propagated to the caller.
            smsManager.sendTextMessage(phoneNumber, null, message, sendIntent, deliveredIntent);
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eDebug, "SMS sending", e.getMessage());
        }
    }

    /**
     * getMessages matches this phoneNumber value against the thread_id column.
     */
    public JSONArray getReceivedMessagesFrom(String phoneNumber, int from, int to) {
        return getMessages(phoneNumber, from, to, URI_OF_RECEIVED_MESSAGES);
    }

    public JSONArray getSentMessagesTo(String phoneNumber, int from, int to) {
        return getMessages(phoneNumber, from, to, URI_OF_SENT_MESSAGES);
    }

    /**
     * from is a start offset and to is a page size over the list of conversations.
     */
    public JSONArray getLastConversations(int from, int to) {
        // Rows are sorted by date ascending, so a later row for the same thread overwrites an
        // earlier one. Each entry therefore ends up as that thread's newest message.
        Cursor cursor = m_context.getContentResolver()
                .query(URI_OF_ALL_MESSAGES, PROJECTION, null, null, "date");
        JSONObject conversations = new JSONObject();
        while (cursor.moveToNext()) {
            try {
                String phoneNumber = cursor.getString(ADDRESS_INDEX);
                String threadId = cursor.getString(THREAD_ID_INDEX);
                JSONObject smsJSON = new JSONObject();
                smsJSON.put(DATE, cursor.getString(DATE_INDEX));
                smsJSON.put(PHONE_NUMBER, phoneNumber);
                if (threadId != null) {
                    smsJSON.put(THREAD_ID, threadId);
                    conversations.put(threadId, smsJSON);
                } else {
                    // Rows without a thread id are grouped by address, and the address is reported
                    // as the threadId.
                    smsJSON.put(THREAD_ID, phoneNumber);
                    conversations.put(phoneNumber, smsJSON);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        JSONArray result = new JSONArray();
        Iterator<String> conversationsItr = conversations.keys();
        while (conversationsItr.hasNext()) {
            String key = conversationsItr.next();
            try {
                result.put(conversations.getJSONObject(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A negative offset is clamped to 0, and to then becomes the exclusive end index. With 10
        // conversations, from=2 and to=5 give end 7, so items 2–6 are returned. With 6
        // conversations the end clamps to 6, giving items 2–5. With from=12 the loop never runs
        // and the array is empty.
        if (from < 0) {
            from = 0;
        }
        if (from + to > result.length()) {
            to = result.length();
        } else {
            to = from + to;
        }

        JSONArray resultJSONArray = new JSONArray();
        for (int i = from; i < to; i++) {
            try {
                resultJSONArray.put(result.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultJSONArray;
    }

    /**
     * A null or empty phoneNumber returns an empty array without querying.
     */
    private JSONArray getMessages(String phoneNumber, int from, int to, Uri uri) {

        final String[] selectionArgs = new String[] {phoneNumber};
        JSONArray result = new JSONArray();

        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            Cursor cursor = null;
            try {
                // LIMIT is appended to the sort order as offset,count. For example, from=20 and
                // to=10 return the 21st through 30th matching rows by ascending date.
                String limit = "date ASC LIMIT " + from + "," + to;
                cursor = m_context.getContentResolver().query(uri,
                        PROJECTION,
                        "thread_id = ?",
                        selectionArgs,
                        limit);
            } catch (Exception e) {
                // A failing query leaves cursor null, so the method returns an empty array.
                MCSLogger.log(MCSLogger.eDebug, "", "");
            }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    JSONObject smsJSON = new JSONObject();
                    try {
                        smsJSON.put(ID, cursor.getString(ID_INDEX));
                        smsJSON.put(PHONE_NUMBER, cursor.getString(ADDRESS_INDEX));
                        smsJSON.put("message", cursor.getString(BODY_INDEX));
                        smsJSON.put(DATE, cursor.getString(DATE_INDEX));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A row whose JSON put failed is still added, holding the fields set before
                    // the failure.
                    result.put(smsJSON);
                }
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns null for a null or empty number. Otherwise it returns one object holding phoneNumber
     * and id from the last matching row, or an empty object when no contact matches.
     */
    public JSONObject getContactIdByPhoneNumber(String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER};
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            Cursor cursor = m_context.getContentResolver()
                    .query(uri, projection, null, null, null);
            JSONObject contactsJSON = new JSONObject();
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                // "number" is the value of PhoneLookup.NUMBER, which the projection requests.
                String number = cursor.getString(cursor.getColumnIndex("number"));
                try {
                    contactsJSON.put(PHONE_NUMBER, number);
                    contactsJSON.put(ID, id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
            return contactsJSON;
        }
        return null;
    }

}
