/*
 * Stand-in for Firebase's instance id (part of an analytics service that can't be had here): an
 * id made once per app process from random bits. Only the members the app calls.
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId s_instance;

    private final String m_id = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (s_instance == null) {
            s_instance = new FirebaseInstanceId();
        }
        return s_instance;
    }

    public String getId() {
        return m_id;
    }
}
