/*
 * Reads the device's contacts, the user's own profile and SMS conversation ids through the Android
 * content resolver, and shapes them into JSON objects with id, name, imageUrl, threadId and a
 * phones array. getContacts and getContactById pass phone-data rows to
 * mapContactFromCursorToJSONObject, which merges the rows of one contact, while
 * searchContactByPhoneNumber and getProfile build their objects directly. A threadId comes from
 * matching a number against canonical addresses, then matching that address id against
 * conversation recipient ids. The first manager constructed registers a handler on the shared
 * ImageServer and sets the static prefix that every imageUrl is built from, so contact photos are
 * served back over local HTTP by contact id.
 */
package com.solrelio.contactsplugin;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.solrelio.mcs.http.HttpUtils;
import com.solrelio.mcs.http.IHttpLayer;
import com.solrelio.mcs.http.IRequestHandler;
import com.solrelio.mcs.http.Request;
import com.solrelio.mcs.http.Response;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.wlhostlib.plugins.ImageServer;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager {
    private static final String TAG = "ContactManager";

    /**
     * Static, so the image handler is registered once per process however many managers are built.
     * It is set only after initWebServer returns.
     */
    private static boolean ms_isInitWebServer = false;

    /**
     * Static and replaced by every constructor call, so all instances query through the most
     * recently given context.
     */
    private static Context m_context = null;

    private final String ID = "id";
    private final String NAME = "name";
    private final String PHONES = "phones";
    private final String PHONE_NUMBER = "number";
    private final String PHONE_TYPE = "type";
    private final String IMAGE_URL = "imageUrl";
    private final String _ID = "_id";
    private final String ADDRESS = "address";


    // photo URLs carry a key of this run, so that only the pages given them can fetch photos
    private final String m_imageServerKey = "catalogimages" + UUID.randomUUID();


    private final String THREAD_ID = "threadId";
    private final String CANONICAL_ADDRESSES = "content://mms-sms/canonical-addresses";
    private final String THREADS = "content://mms-sms/conversations?simple=true";
    private final String RECIPIENT_IDS = "recipient_ids";
    /**
     * The mapping reads NUMBER and TYPE back under their DATA1 and DATA2 names, which are the same
     * columns, and it looks columns up by name, so their order here does not matter.
     */
    String[] m_contactsProjection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.TYPE};

    /**
     * Set by initWebServer to the loopback URL ending in the key and a slash. A contact id
     * appended to it forms an imageUrl.
     */
    private static String m_httpPrfix = null;

    /**
     * Stores the context and, on the first construction only, registers the photo handler and sets
     * the prefix. The handler and the prefix both keep that first instance's key, so later
     * instances reuse it.
     */
    public ContactManager(Context context)
    {
        m_context = context;
        if (!ms_isInitWebServer)
        {
            initWebServer();
            ms_isInitWebServer = true;
        }
    }


    /**
     * Returns one page of phone rows sorted by display name, merged into contacts. Paging is
     * appended to the sort order as SQL LIMIT/OFFSET, so it counts phone rows, not contacts. With
     * limit 10, a contact with three numbers uses three of the ten rows, and a contact whose rows
     * straddle a page boundary appears on both pages, each time with only part of its numbers.
     */
    public JSONArray getContacts(int offset, int limit, String filter)
    {
        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC "
                + " LIMIT " + limit + " OFFSET " + offset;

        String whereClause = null;
        String[] selectionArgs = null;
        // A null or empty filter leaves the query unfiltered. Otherwise the filter is bound as an
        // argument wrapped in %, so a name containing it anywhere matches: "an" matches "Dana".
        if (null != filter && !filter.isEmpty()) {
            whereClause = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
            selectionArgs = new String[1];
            selectionArgs[0] = "%" + filter + "%";

        }

        JSONArray result = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = m_context.getContentResolver().query(contactUri, m_contactsProjection, whereClause, selectionArgs, sortOrder);
            // result is replaced only once mapping finishes, so any failure in the query or the
            // mapping is logged and an empty array is returned.
            result = mapContactFromCursorToJSONObject(cursor);
        } catch (Exception e) {
            MCSLogger.log(TAG, "error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }


    /**
     * Returns the first merged contact among the rows for this id, with all of its numbers. The id
     * is bound as a LIKE pattern with no wildcards. A null or empty id drops the where clause, so
     * the first contact in the table is returned.
     */
    public JSONObject getContactById(String contactId) {
        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Cursor cursor = null;
        String whereClause = null;
        String[] selectionArgs = null;
        if (null != contactId && !contactId.isEmpty()) {
            whereClause = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " LIKE ?";
            selectionArgs = new String[1];
            selectionArgs[0] = contactId;
        }
        JSONArray result = new JSONArray();
        try {
            cursor = m_context.getContentResolver().query(contactUri, m_contactsProjection, whereClause, selectionArgs, null);
            result = mapContactFromCursorToJSONObject(cursor);
        } catch (Exception e) {
            MCSLogger.log(TAG, "error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        JSONObject contact = null;
        try {
            // When no rows matched, getJSONObject(0) throws JSONException, which is printed, and
            // null is returned.
            contact = result.getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contact;
    }

    /**
     * Looks contacts up through PhoneLookup's filter URI, which does the number matching. When
     * several rows match, each replaces the previous one, so the last row wins, and phones holds
     * only that row's number. A null cursor makes moveToNext throw; the outer catch logs it and
     * null is returned.
     */
    public JSONObject searchContactByPhoneNumber(String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.PHOTO_URI,
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.TYPE,
        };
        Cursor cursor = null;
        JSONObject contact = null;
        // A null or empty number returns null before any query is made.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }
        try {
            cursor = m_context.getContentResolver().query(uri, projection, null, null, null);

            while (cursor.moveToNext()) {
                try {
                    String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    String phoneNumberArea = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
                    String phoneTypeText = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(m_context.getResources(), phoneType, "");
                    String photo_uri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                    // A URL is built only when the row has both an id and a photo; otherwise the
                    // field is "", which callers can test for. With id "42" the URL is the prefix
                    // followed by "42".
                    String imageUrl = !(id == null || id.isEmpty()) && photo_uri != null ? this.m_httpPrfix + id : "";
                    String threadId = null;
                    try {
                        // A failed lookup leaves threadId null, and org.json's put with a null
                        // value removes the key, so the object then has no threadId field.
                        threadId = getThreadIdByAddress(phoneNumberArea);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    contact = new JSONObject();
                    contact.put(ID, id);
                    contact.put(NAME, displayName);
                    contact.put(IMAGE_URL, imageUrl);
                    contact.put(THREAD_ID, threadId);

                    JSONObject phone = new JSONObject();
                    phone.put(PHONE_TYPE, phoneTypeText);
                    phone.put(PHONE_NUMBER, phoneNumberArea);
                    JSONArray phones = new JSONArray();
                    phones.put(phone);
                    contact.put(PHONES, phones);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            MCSLogger.log(TAG, "error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Reads the device owner's profile row into the same shape, but without phones or threadId.
     * The last row wins. Null is returned when there is no profile row or the query fails; such
     * exceptions are printed, not logged through MCSLogger.
     */
    public JSONObject getProfile() {
        Uri profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "");
        String[] projection = {
                ContactsContract.Profile.DISPLAY_NAME,
                ContactsContract.Profile._ID,
                ContactsContract.Profile.PHOTO_URI
        };
        Cursor cursor = null;
        JSONObject contact = null;
        try {
            cursor = m_context.getContentResolver().query(profileUri, projection, null, null, null);

            while (cursor.moveToNext()) {
                try {
                    String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile._ID));
                    String photo_uri = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.PHOTO_URI));
                    String imageUrl = !(id == null || id.isEmpty()) && photo_uri != null ? this.m_httpPrfix + id : "";
                    contact = new JSONObject();
                    contact.put(ID, id);
                    contact.put(NAME, displayName);
                    contact.put(IMAGE_URL, imageUrl);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Scans every canonical address and compares each with PhoneNumberUtils.compare, a loose
     * comparison that tolerates formatting differences. Every matching address triggers a
     * conversation lookup, and the last match's result is kept even when that result is null.
     * Errors are logged and null is returned.
     */
    private String getThreadIdByAddress(String phoneNumber) {
        Cursor cursor = null;

        String threadId = null;
        try {
            cursor = m_context.getContentResolver().query(Uri.parse(CANONICAL_ADDRESSES),
                    new String[]{_ID, ADDRESS},
                    null,
                    null,
                    null);
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex(ADDRESS));
                    if (PhoneNumberUtils.compare(phoneNumber, address)) {
                        threadId = getThreadIdByRecipientId(cursor.getString(cursor.getColumnIndex(_ID)));
                    }
                }
            }
        } catch (Exception e) {
            MCSLogger.log(TAG, "error:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return threadId;
    }

    /**
     * Finds a conversation whose recipient id list, trimmed, equals the given id exactly, so a
     * conversation that also lists other ids never matches. Columns are read by position: 0 is _id
     * and 1 is recipient_ids, in projection order.
     */
    private String getThreadIdByRecipientId(String recipientId) {
        Cursor cursor = null;
        String threadId = null;
        try {
            cursor = m_context.getContentResolver().query(Uri.parse(THREADS),
                    new String[]{_ID, RECIPIENT_IDS}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String ids = cursor.getString(1);
                if (ids != null && ids.trim().equals(recipientId)) {
                    threadId = cursor.getString(0);
                    break;
                }
            }
        } catch (Exception e) {
            MCSLogger.log(TAG, "error:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return threadId;
    }

    /**
     * Walks the cursor once. It creates one object per new contact id, in cursor order, and
     * appends the further rows of that id as extra phones. Rows (7, A), (7, B), (9, C) give two
     * contacts, and contact 7 has phones A and B. The map serves only this lookup; the array keeps
     * output order. A JSONException skips just that row. The cursor must be non-null; callers
     * catch the exception otherwise.
     */
    private JSONArray mapContactFromCursorToJSONObject(Cursor cursor) {
        JSONArray result = new JSONArray();
        Map<String, JSONObject> contactMap = new HashMap<String, JSONObject>();
        while (cursor.moveToNext()) {
            try {
                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2));
                String phoneTypeText = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(m_context.getResources(), phoneType, "");
                String photo_uri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                String imageUrl = !(id == null || id.isEmpty()) && photo_uri != null ? this.m_httpPrfix + id : "";

                String threadId = null;
                try {
                    // This runs for every row, so each row costs two more full-table scans, but
                    // only the threadId from a contact's first row is kept.
                    threadId = getThreadIdByAddress(phoneNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Further numbers of an already seen contact are appended to its phone list
                if (contactMap.containsKey(id)) {
                    JSONObject phone = new JSONObject();
                    phone.put(PHONE_TYPE, phoneTypeText);
                    phone.put(PHONE_NUMBER, phoneNumber);

                    JSONObject contact = contactMap.get(id);
                    contact.getJSONArray(PHONES).put(phone);
                    continue;

                }
                JSONObject contact = new JSONObject();
                contact.put(ID, id);
                contact.put(NAME, displayName);
                contact.put(IMAGE_URL, imageUrl);
                contact.put(THREAD_ID, threadId);

                JSONObject phone = new JSONObject();
                phone.put(PHONE_TYPE, phoneTypeText);
                phone.put(PHONE_NUMBER, phoneNumber);
                JSONArray phones = new JSONArray();
                phones.put(phone);
                contact.put(PHONES, phones);

                contactMap.put(id, contact);
                result.put(contact);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Registers a handler that claims URLs beginning with "/" and the key and returns the
     * contact's photo bytes. The prefix is recorded only after registration.
     */
    private void initWebServer() {
        ImageServer server = ImageServer.getInstance();
        server.init();
        server.addRequestHandler(new IRequestHandler() {

            @Override
            public boolean interruptProcessing() {
                return false;
            }

            @Override
            public void setHttpParams(IHttpLayer httpLayer) {
            }

            @Override
            public Response processRequest(Request request, int responseId) {
                Response result = null;
                Cursor cursor = null;
                try {
                    String path = HttpUtils.extractUrlPath(request.getUrl());
                    String url = URLDecoder.decode(path, "UTF-8");
                    // Strip the leading "/<key>/" segment to get the contact id
                    String contactId = url.split("/")[1];
                    // For "/<key>/42", element 1 of the split is the key, and replacing "/<key>/"
                    // leaves "42". A remainder that is not a number makes parseLong throw; the
                    // exception is printed and null is returned.
                    contactId = url.replace("/" + contactId + "/", "");

                    Uri baseUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                    Uri photoUri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                    // Reads the photo blob from the contact's photo directory. A missing row or a
                    // null blob leaves result null.
                    cursor = m_context.getContentResolver().query(photoUri,
                            new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
                    if (cursor == null) {
                        return null;
                    }

                    byte[] photoBlob = null;
                    if (cursor.moveToFirst()) {
                        photoBlob = cursor.getBlob(0);
                    }

                    if (photoBlob != null) {
                        result = new Response("OK", 200, null, photoBlob, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }

                return result;
            }

            @Override
            public boolean canProcess(Request request) {
                // Returns false for any URL without the key prefix, so photo requests must carry
                // this run's key.
                if (request.getUrl().startsWith("/" + m_imageServerKey))
                {
                    return true;
                }
                return false;
            }

            @Override
            public Response getAdditionalResponseData(int responseId) {
                return null;
            }
        });

        // Uses the loopback address, so the URLs only reach a server on this device.
        m_httpPrfix = "http://127.0.0.1:3357/" + m_imageServerKey + "/";

    }
}
