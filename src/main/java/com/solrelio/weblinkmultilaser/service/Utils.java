package com.solrelio.weblinkmultilaser.service;

import android.os.RemoteCallbackList;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service helpers. Broadcasts over a RemoteCallbackList may start on several binder threads at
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
}
