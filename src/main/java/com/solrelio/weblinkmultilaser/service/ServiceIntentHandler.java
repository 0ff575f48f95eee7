package com.solrelio.weblinkmultilaser.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Tells WL apps where the service is, so their ServiceHandler can bind it: a broadcast to all
 * when a client connects, and an answer to each app that announces its activation while one is
 * connected.
 */
class ServiceIntentHandler extends BroadcastReceiver {

    private static final String ACTION_CONNECTED = "com.solrelio.weblinkconstant.NAME_CONNECTED";
    private static final String ACTION_APP_ACTIVATED = "com.solrelio.weblinkconstant.NAME_APP_ACTIVATED";
    private static final String EXTRA_PACKAGE_NAME = "com.solrelio.weblinkconstant.EXTRA_PACKAGE_NAME";
    private static final String EXTRA_CLASS_NAME = "com.solrelio.weblinkconstant.EXTRA_CLASS_NAME";
    private static final String EXTRA_CALLEE_NAME = "com.solrelio.weblinkconstant.EXTRA_CALLEE_NAME";

    private Context m_context;
    private volatile boolean m_isConnected;

    void init(Context context) {
        m_context = context;
        IntentFilter filter = new IntentFilter(ACTION_APP_ACTIVATED);
        // Other apps send the activation, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    void onWLClientConnected() {
        m_isConnected = true;
        sendConnected(ACTION_CONNECTED);
    }

    void onWLClientDisconnected() {
        m_isConnected = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String callee = intent.getStringExtra(EXTRA_CALLEE_NAME);
        if (m_isConnected && callee != null) {
            sendConnected(ACTION_CONNECTED + "." + callee);
        }
    }

    private void sendConnected(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_PACKAGE_NAME, m_context.getPackageName());
        intent.putExtra(EXTRA_CLASS_NAME, WLService.class.getName());
        m_context.sendBroadcast(intent);
    }
}
