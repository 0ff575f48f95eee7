/*
 * Loads page-injection script text by name. A raw resource in the library's R.raw is used when one
 * exists. Otherwise the class constant whose name matches the upper-cased resource name is
 * resolved through Raw.resolveConstant.
 */
package com.solrelio.wlhostlib.plugins;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zalvanix.androidext.Raw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

class WebViewJSInjections {

    public static final String WEBLINK_INJECT = "";
    public static final String WEBLINK_INJECT_HTTPREQUESTS = "";
    public static final String WEBLINK_INJECT_NOTIFICATIONS = "";
    public static final String WEBLINK_INJECT_SPEECHRECOGNITION = "";
    public static final String WEBLINK_LAST_INJECT = "";

    public static final String AUDIO_INJECT = "";

    public static final String BROWSER_INJECT = "";

    public static final String BROWSER_SCROLL_INJECT = "";

    public static final String CALENDAR_INJECT = "";

    public static final String DRIVER_DISTRACTION_INJECT = "";

    public static final String DYNAMIC_NOTIFICATIONS_INJECT = "";

    public static final String EVENTLIST_INJECT = "";

    public static final String SCALE_INJECT = "";

    public static final String TTS_INJECT = "";

    public static final String VEHICLE_INFO = "";

    public static final String VIDEO_INJECT = "";

    public static final String PROMISCUOUS = "";

    public static final String MEDIA_PLAYER = "";

    /**
     * Reads the whole resource into memory in 4096-byte chunks and decodes it as UTF-8. Both
     * IOException and any other exception give "". For example, "video_inject" with no raw id
     * resolves the constant VIDEO_INJECT. Locale.ROOT keeps the upper-casing independent of the
     * device locale.
     */
    @SuppressLint("DefaultLocale")
    static String getResource(String resourceName, Context context) {
        String result = null;
        InputStream ins = null;
        ByteArrayOutputStream outs = null;
        try {
            int id = Raw.findResourceID(resourceName, "com.solrelio.wlhostlib.R$raw");
            if (id == 0) {
                // No raw resource with that name; fall back to the constant
                // of this class with the upper-cased name.
                return Raw.resolveConstant(resourceName.toUpperCase(Locale.ROOT),
                        WebViewJSInjections.class);
            }
            ins = context.getResources().openRawResource(id);

            int size = 0;

            // Read the entire resource into a local byte buffer.
            byte[] buffer = new byte[4096];
            outs = new ByteArrayOutputStream();
            // The loop ends only when read returns -1. Each chunk writes just the bytes actually
            // read, so a short final read adds no stale buffer data.
            for (; ; ) {

                size = ins.read(buffer, 0, buffer.length);
                if (size == -1) {
                    break;
                }
                outs.write(buffer, 0, size);
            }

            result = new String(outs.toByteArray(), Charset.forName("UTF-8"));
        } catch (IOException e) {
            result = "";
        } catch (Exception e) {
            return "";
        } finally {
            // The finally block also runs on the early constant return, when ins is still null.
            // The exception from that close is swallowed by the second catch, and the returned
            // value is unchanged.
            try {
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
        }

        return result;
    }
}
