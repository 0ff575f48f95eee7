/*
 * Runs a one-shot Google account sign-in for the YouTube plugin and closes itself once done.
 * onCreate asks for GET_ACCOUNTS when it is not yet granted and otherwise goes straight to the
 * account picker, which opens only after checkPlayServices confirms Play services are available.
 * The chosen account name is stored in the shared YoutubePluginManager, then AccountManager is
 * asked for an OAuth token. OnTokenAcquired either records the token and login state or clears
 * login data. Most paths, whether success or failure, end in terminate, which finishes the
 * activity.
 */
package com.solrelio.youtubeloginplugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.solrelio.mcs.logger.MCSLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class YoutubeActivity extends Activity {
    private static final String AUTH_TOKEN_TYPE = "oauth2:https://gdata.youtube.com";
    /**
     * Request code for the account picker; onActivityResult accepts only an OK result that carries
     * this code.
     */
    private static final int ACCOUNT_CODE = 1601;
    private static final int PERMISSIONS_REQUEST_ALL_PERMISSION = 0;
    private YoutubePluginManager m_pluginManager;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "WLYoutubeActivity";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        m_pluginManager = YoutubePluginManager.getInstance();
        // Without GET_ACCOUNTS, the picker waits for onRequestPermissionsResult; with it, the
        // picker opens at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.GET_ACCOUNTS"}, PERMISSIONS_REQUEST_ALL_PERMISSION);
        } else {
            chooseAccount();
        }
    }

    /**
     * Searches the returned permissions for GET_ACCOUNTS and opens the picker if it was granted or
     * closes the activity if it was denied. An empty result array also closes the activity.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int i;
        int num = permissions.length;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ALL_PERMISSION:
                if (num > 0) {
                    for (i = 0; i < num; i++) {
                        if (permissions[i].equals("android.permission.GET_ACCOUNTS")) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                chooseAccount();
                                return;
                            } else {
                                terminate();
                                return;
                            }
                        }
                    }
                    // A non-empty result that lacks GET_ACCOUNTS returns here without opening the
                    // picker or closing the activity.
                    return;
                }
                terminate();
            default:
                return;
        }
    }

    /**
     * Depends on the account stored by onActivityResult; with none it logs and closes.
     */
    private void requestToken() {
        Account userAccount = m_pluginManager.getAccount();
        if (userAccount == null) {
            Log.e(TAG, "Failed to request token - userAccount is null");
            terminate();
            return;
        }
        // These key/value options are handed to the account authenticator along with the token
        // request.
        Bundle options = new Bundle();
        options.putString("prompt", "consent");
        options.putString("access_type", "offline");
        options.putString("approval_prompt", "force");
        // Passing this activity lets AccountManager show any prompt the authenticator needs. The
        // null handler makes OnTokenAcquired run on the main thread.
        AccountManager.get(this).getAuthToken(userAccount, AUTH_TOKEN_TYPE, options, this, new OnTokenAcquired(), null);
    }

    private void terminate() {
        finish();
    }

    @SuppressLint({"NewApi"})
    private void chooseAccount() {
        if (checkPlayServices()) {
            Intent intent;
            // API 23 and later use the overload with a description string. Older releases use the
            // one with alwaysPromptForAccount set to true. Both limit the picker to the com.google
            // account type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, "", null, null, null);
            } else {
                intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            }
            startActivityForResult(intent, ACCOUNT_CODE);
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-resolvable problem shows the
     * library's error dialog, and cancelling or dismissing it closes the activity. Any other
     * problem logs and finishes at once. In both failure cases the caller opens no picker.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Dialog dialog = apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        YoutubeActivity.this.terminate();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        YoutubeActivity.this.terminate();
                    }
                });
                dialog.show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as the user backing out of the picker, clears stored login data
        // and closes. An OK result with an unknown request code does the same.
        if (resultCode != Activity.RESULT_OK) {
            m_pluginManager.clearLoginData();
            terminate();
        } else if (requestCode == ACCOUNT_CODE) {
            MCSLogger.log(TAG, "Account chosen.");
            // The picker returns the account name in the authAccount extra. It is stored as the
            // user name and passed to setAccount, and requestToken then reads the Account back
            // through getAccount.
            String userName = data.getStringExtra("authAccount");
            m_pluginManager.setUserName(userName);
            m_pluginManager.setAccount(userName);
            requestToken();
        } else {
            m_pluginManager.clearLoginData();
            terminate();
        }
    }

    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        private OnTokenAcquired() {
        }

        /**
         * getResult waits for AccountManager to finish. Any exception it throws, such as a
         * cancelled prompt or an authenticator or I/O error, logs the user out and closes the
         * activity.
         */
        public void run(AccountManagerFuture<Bundle> result) {
            Bundle bundle;
            try {
                bundle = result.getResult();
            } catch (Exception e) {
                MCSLogger.log(YoutubeActivity.TAG, "AccountManagerCallback result fail ");
                m_pluginManager.logOut();
                YoutubeActivity.this.terminate();
                return;
            }
            if (bundle != null) {
                String authToken = bundle.getString("authtoken");
                // A missing or empty authtoken counts as failure and clears login data. A
                // non-empty one is stored and the manager is marked logged in, and the activity
                // closes either way.
                if (authToken == null || authToken.length() <= 0) {
                    MCSLogger.log(YoutubeActivity.TAG, "First token receiving failed.");
                    m_pluginManager.clearLoginData();
                } else {
                    MCSLogger.log(YoutubeActivity.TAG, "First token received.");
                    m_pluginManager.setToken(authToken);
                    m_pluginManager.setLoggedIn();
                }
                YoutubeActivity.this.terminate();
            }
        }
    }
}
