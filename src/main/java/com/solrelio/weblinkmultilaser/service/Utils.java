package com.solrelio.weblinkmultilaser.service;

import android.content.Context;
import android.os.RemoteCallbackList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service helpers, also used by the host: hashes, asset and URL contents. Broadcasts over a RemoteCallbackList may start on several binder threads at
 * once, and a list allows only one at a time: begin takes the list's lock, which finish releases.
 */
public class Utils
{
    private static final Map<RemoteCallbackList<?>, ReentrantLock> s_broadcastLocks =
            new WeakHashMap<RemoteCallbackList<?>, ReentrantLock>();

    private static ReentrantLock getBroadcastLock(RemoteCallbackList<?> list)
    {
        synchronized (s_broadcastLocks)
        {
            ReentrantLock lock = s_broadcastLocks.get(list);
            if (lock == null)
            {
                lock = new ReentrantLock();
                s_broadcastLocks.put(list, lock);
            }
            return lock;
        }
    }

    /**
     * Starts a broadcast and returns the number of callbacks in it. For a count above 0 the caller
     * must call finishBroadcastoRemoteCallbackList; for 0 there is nothing to finish and the lock
     * is already released.
     */
    public static int beginBroadcastoRemoteCallbackList(RemoteCallbackList<?> list)
    {
        ReentrantLock lock = getBroadcastLock(list);
        lock.lock();
        int count = list.beginBroadcast();
        if (count <= 0)
        {
            lock.unlock();
        }
        return count;
    }

    public static void finishBroadcastoRemoteCallbackList(RemoteCallbackList<?> list)
    {
        list.finishBroadcast();
        getBroadcastLock(list).unlock();
    }

    /** The SHA-256 of the string's UTF-8 bytes, as lower-case hex. */
    public static String getSHA256HashString(String text)
    {
        return getSHA256HashString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String getSHA256HashString(byte[] data)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
            {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The whole asset, or null when it is missing. */
    public static byte[] getAssetFileBytes(Context context, String path)
    {
        try
        {
            return readAll(context.getAssets().open(path));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** The body at the URL, or null when it cannot be read. */
    public static byte[] downloadUrl(String url)
    {
        try
        {
            return readAll(new URL(url).openStream());
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }
}
