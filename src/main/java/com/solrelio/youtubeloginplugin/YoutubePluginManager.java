/*
 * A singleton that tracks a Google account login for a YouTube entry and fetches OAuth2 tokens for
 * it through AccountManager. init must run first: it binds the context, the account manager and a
 * private preferences file, then restores the account by its saved name and derives the logged-in
 * flag. getCachedToken and getToken fetch a token on a background thread, store it under
 * accessToken and pass it to the GetTokenNotification callback, which must already be set.
 * YoutubeUserAccount exposes this state as an IAccountInfo, and the logout paths clear the
 * preferences and tell the LoginStatusNotification listener.
 */
package com.solrelio.youtubeloginplugin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IAccountInfo;
import com.solrelio.weblink.sdk.WEBLINK;

import java.util.ArrayList;
import java.util.List;

public class YoutubePluginManager
{
	private static final String TAG = "WLYoutubePluginManager";
	
    private Context m_appContext = null;

    private Account m_account = null;
    private AccountManager m_accountManager = null;

    private SharedPreferences m_prefs = null;
    private static final String AUTH_TOKEN_TYPE = "oauth2:https://gdata.youtube.com";
    static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    private static YoutubePluginManager m_instance = null;

    interface IRenewStatusCallback
    {
        void onSuccess(String token);
        void onError(String message);
    }

	interface LoginStatusNotification
	{
		public void onLoginStatusChanged(boolean isLoggedIn);
	}
	
	private LoginStatusNotification m_loginStatusNotification;
	
	LoginStatusNotification getLoginStatusNotification()
	{
		return m_loginStatusNotification;
	}
	
    /**
     * Set to true only by setLoggedIn when an account was restored, and cleared by clearLoginData.
     */
    private boolean m_isLoggedIn;
    private YoutubeUserAccount m_wlYoutubeAccount;
    private boolean m_isInitialized = false;

    @SuppressLint("NewApi")
	private YoutubePluginManager()
    {
    }

    /**
     * synchronized keeps two threads calling at once from each creating an instance.
     */
    public static synchronized YoutubePluginManager getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new YoutubePluginManager();
        }
        return m_instance;
    }

	/**
	 * Runs once; later calls, even with another context, are ignored. setLoggedIn fires here, so a
	 * LoginStatusNotification set after init misses that first notification.
	 */
	public void init(Context context)
	{
		if (!m_isInitialized)
		{
			m_appContext = context;
			m_accountManager = AccountManager.get(m_appContext);
			m_prefs = m_appContext.getSharedPreferences("YoutubeOnePrefs", Context.MODE_PRIVATE);
			// The lookup inside setAccount needs m_accountManager, so it must stay after the line
			// above.
			setAccount(m_prefs.getString("accountName", null));
			m_wlYoutubeAccount = new YoutubeUserAccount();

			setLoggedIn();

			m_isInitialized = true;
		}
	}
	
    /**
     * Takes the first Google account on the device whose name equals userName exactly. A null or
     * empty name, or no match, leaves m_account unchanged, so a previously found account stays.
     */
    void setAccount(String userName)
    {
    	if (userName == null || userName.length() <= 0)
    	{
    		return;
    	}
    	
	    Account[] accounts = m_accountManager.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
	    for (Account account : accounts)
	    {
	    	if (account.name.equals(userName))
	    	{
	    		m_account = account;
	    		break;
	    	}
	    }
    }

    public Account getAccount()
    {
        return m_account;
    }

    /**
     * The flag comes only from whether an account was found, and only the true case notifies; this
     * method never sends false.
     */
    void setLoggedIn()
    {
        m_isLoggedIn = false;

        if (m_account != null )
        {
            m_isLoggedIn = true;
            notifyIsLoggedIn(true);
        }
    }

    private GetTokenNotification m_getTokenNotification;

    /**
     * Asks for a token without invalidating first, so AccountManager may return its cached one;
     * passing false means no notification is posted when user consent is needed.
     */
    void getCachedToken()
    {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Starts as empty, so when the call throws, the value kept and passed on is ""
                // rather than null.
                String authToken = "";
                try
                {
                    authToken = m_accountManager.blockingGetAuthToken(m_account, AUTH_TOKEN_TYPE, false);
                }
                catch (Exception e)
                {
                    MCSLogger.log(TAG, "blockingGetAuthToken failed: ", e);
                }

                if (authToken != null)
                {
                    MCSLogger.log(TAG, "getToken() token != null");
                }
                else
                {
                    MCSLogger.log(TAG, "getToken() token == null");
                }

                // setToken skips null and empty values, so after a failure the previously stored
                // token stays in preferences; the callback still receives the failed value.
                setToken(authToken);
                // Runs on the background thread, and m_getTokenNotification must be set
                // beforehand.
                m_getTokenNotification.onGetToken(authToken);
            }
        });
    }

    /**
     * Forces a fresh token: the stored token is invalidated first, so AccountManager cannot hand
     * the same one back from its cache.
     */
    void getToken()
    {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String prevToken = getPrefsToken();
                m_accountManager.invalidateAuthToken(ACCOUNT_TYPE_GOOGLE, prevToken);
                String authToken = "";
                try
                {
                    authToken = m_accountManager.blockingGetAuthToken(m_account, AUTH_TOKEN_TYPE, false);
                }
                catch (Exception e)
                {
                    MCSLogger.log(TAG, "GetAuthToken failed: ", e);
                }

                if (authToken != null)
                {
                    MCSLogger.log(TAG, "getToken() token != null");
                }
                else
                {
                    MCSLogger.log(TAG, "getToken() token == null");
                }

                setToken(authToken);
                m_getTokenNotification.onGetToken(authToken);
            }
        });
    }

    boolean isLoggedIn()
    {
        return m_isLoggedIn;
    }

    /**
     * Returns "" before init, because m_prefs is still null then.
     */
    String getUserName()
    {
        return (m_prefs != null) ? m_prefs.getString("accountName", "") : "";
    }

    String getPrefsToken()
    {
        return (m_prefs != null) ? m_prefs.getString("accessToken", "") : "";
    }

	private void notifyIsLoggedIn(boolean isLoggedIn)
	{
		if (m_loginStatusNotification != null)
		{
			MCSLogger.log(TAG, "notifyIsLoggedIn(" + isLoggedIn + ")");
			m_loginStatusNotification.onLoginStatusChanged(isLoggedIn);
		}
	}

    /**
     * Only stores the name; it does not look up or change m_account, which setAccount does.
     */
    void setUserName(String userName)
    {
        if (m_prefs != null && userName != null && userName.length() > 0)
        {
            final SharedPreferences.Editor editor = m_prefs.edit();
            editor.putString("accountName", userName);
            editor.apply();
        }
    }

    void setToken(String token)
    {
        if (m_prefs != null && token != null && token.length() > 0)
        {
            final SharedPreferences.Editor editor = m_prefs.edit();
            editor.putString("accessToken", token);
            editor.apply();
        }
    }

    public List<IAccountInfo> getSupportedAccounts()
    {
        List<IAccountInfo> list = new ArrayList<IAccountInfo>();
        list.add(m_wlYoutubeAccount);

        return list;
    }

    /**
     * notify is captured before the flag is cleared, so the listener hears false only on a change
     * from logged in. clear() removes both accountName and accessToken, but m_account keeps its
     * value.
     */
    void clearLoginData()
	{
		MCSLogger.log(TAG, "clearLoginData()");
		boolean notify = m_isLoggedIn;
		m_isLoggedIn = false;

		if (m_prefs != null)
		{
			final SharedPreferences.Editor editor = m_prefs.edit();
			editor.clear();
			editor.apply();
		}

		if (notify)
		{
			notifyIsLoggedIn(false);
		}
	}

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when startActivity is called on a context that is not an
     * Activity.
     */
    private void openYoutubeActivity()
    {
        Intent intent = new Intent(m_appContext, YoutubeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        m_appContext.startActivity(intent);
    }

    /**
     * Class, which represent the service account - Youtube
     */
    class YoutubeUserAccount implements IAccountInfo
    {
        public YoutubeUserAccount()
        {
        }

        @Override
        public String getServiceID()
        {
            return "com.youtubeone";
        }

        @Override
        public String getServiceName()
        {
            return "YouTube";
        }

        @Override
        public String getUserName()
        {
            // Reads the same preference as the outer getUserName, so it reflects setUserName and
            // clearLoginData at once.
            return (m_prefs != null) ? m_prefs.getString("accountName", "") : "";
        }

        @Override
        public boolean isLoggedIn()
        {
            return m_isLoggedIn;
        }

        @Override
        public void logIn()
        {
            openYoutubeActivity();
        }

        @Override
        public void logOut()
        {
            // Goes straight to clearLoginData; unlike the outer logOut, it does not invalidate the
            // stored token in AccountManager.
            clearLoginData();
        }

        @Override
        public Integer getImageResourceID()
        {
            return R.drawable.youtube_logo;
        }

        @Override
        public String getImageURL()
        {
            return null;
        }
    }

    /**
     * The token must be invalidated before clearLoginData, because getPrefsToken returns "" once
     * the preferences are cleared.
     */
    void logOut()
    {
        MCSLogger.log(TAG, "logOut()");

        AccountManager am = AccountManager.get(WEBLINK.getInstance().getContext());
        am.invalidateAuthToken(ACCOUNT_TYPE_GOOGLE, getPrefsToken());

        clearLoginData();
    }
    
    void setLoginStatusNotification(LoginStatusNotification notification)
    {
    	m_loginStatusNotification = notification;
    }

    interface GetTokenNotification
    {
        void onGetToken(String token);
    }

    /**
     * Must be called before getToken or getCachedToken, whose background tasks call this callback
     * unconditionally.
     */
    void setGetTokenNotification(GetTokenNotification notification)
    {
        m_getTokenNotification = notification;
    }
}
