/*
 * Loads a named script for web-view injection. It first looks the name up as a raw resource in the
 * host library's raw class and, if found, reads the whole stream into a UTF-8 string. Otherwise it
 * resolves a same-named constant of this class. Thrown exceptions become an empty string instead
 * of propagating.
 */
package com.solrelio.weblink.sdk.webview;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zalvanix.androidext.Raw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

class WebViewJSInjections
{
	public static final String PROMISCUOUS = "";

	public static final String WEBLINK_INJECT_KEYBOARD = "";

	public static final String WEBLINK_INJECT_SPEECHRECOGNITION = "";

	public static final String WEBLINK_INJECT_NOTIFICATIONS = "";

    public static final String WEBLINK_INJECT = "";

	public static final String EVENTLIST_INJECT = "";

    public static final String VEHICLE_INFO = "";

	@SuppressLint("DefaultLocale")
	static String getResource(String resourceName, Context context)
    {
        String resource = null;

        try {
            int id = Raw.findResourceID(resourceName, "com.solrelio.wlhostlib.R$raw");
            // A zero id is treated as no raw resource existing for this name.
            if (id == 0) {
                // No raw resource: fall back to the constant of the same (upper-case) name
                resource = Raw.resolveConstant(resourceName.toUpperCase(Locale.ROOT), WebViewJSInjections.class);
            } else {
                InputStream is = context.getResources().openRawResource(id);
                try {
                    final int BUFFER_SIZE = 4096;
                    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // Reads 4096-byte chunks until read returns -1, so content of any length is
                    // collected; decoding once at the end avoids splitting multi-byte UTF-8
                    // characters across chunk boundaries.
                    for (; ; ) {
                        int read = is.read(buffer, 0, buffer.length);
                        if (read != -1) {
                            byteArray.write(buffer, 0, read);
                        } else {
                            resource = new String(byteArray.toByteArray(), Charset.forName("UTF-8"));
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A read failure discards any partial content and yields an empty string.
                    resource = "";
                } finally {
                    // Closing in finally releases the stream even when reading fails; a close
                    // error is only printed and leaves the result unchanged.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Catches failures from the lookup, the constant fallback or opening the resource.
            resource = "";
        }
        return resource;
    }
}
