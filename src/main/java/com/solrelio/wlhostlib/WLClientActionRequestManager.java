/*
 * Forwards "can launch" checks and launch requests for URIs to a private service supplied through
 * setService. The service's status callbacks are converted into EClientResponse values for the
 * caller's callback. setService stores the service and the SDK's context together under the
 * object's lock. The overloads without a package name look up the app's own package from the
 * stored context and delegate to the overloads that take one. Each call returns the service's
 * integer result, or -1 when no service is set, the package lookup fails or the remote call throws
 * RemoteException.
 */
package com.solrelio.wlhostlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.clientactions.EClientResponse;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblinkmultilaser.service.IClientActionStatusNotification;

public class WLClientActionRequestManager {

    private Context m_context;

    private static final String TAG = "WLClientActionRequestManager";



    private IWLServicePrivate m_servicePrivate = null;

    /**
     * Context and service are set together under the lock, so the synchronized calls see a
     * matching pair.
     */
    public void setService(IWLServicePrivate p_servicePrivate) {
        synchronized (this) {
            m_context = WEBLINK.getInstance().getContext();
            m_servicePrivate = p_servicePrivate;
        }
    }

    /**
     * Not synchronized, and it reads m_context directly, so setService must have run first, since
     * m_context starts null.
     */
    public int canLaunchURI(String p_strURI,
                            final IClientActionStatusNotification p_resultCallback)
    {
        try {
            final Context context = m_context;

            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            return canLaunchURI(info.packageName, p_strURI, p_resultCallback);
        } catch (final PackageManager.NameNotFoundException e) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "canLaunchURI raised an exception!", e);
        }
        return -1;
    }

    public synchronized int canLaunchURI(String p_strMirrorLinkPackageName, String p_strURI,
                            final IClientActionStatusNotification p_resultCallback) {
        if (m_servicePrivate != null) {
            try {
                return m_servicePrivate.getClientActionRequestManager()
                        .canLaunchURI(p_strMirrorLinkPackageName, p_strURI,
                                new com.solrelio.weblink.service.interfaces.IClientActionStatusNotification.Stub() {

                                    @Override
                                    public void onClientActionStatus(int p_nRequestId, int p_nResponse)
                                            throws RemoteException {

                                        if (p_resultCallback != null) {
                                            // The status arrives as an int and is narrowed to
                                            // short for EClientResponse.valueOf; when the caller
                                            // passed no callback, the status is dropped.
                                            p_resultCallback.onClientActionStatus(p_nRequestId,
                                                    EClientResponse.valueOf((short) p_nResponse));
                                        }

                                    }
                                });
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.ELogType.eError, TAG, "canLaunchURI raised an exception!", e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * Resolves the app's own package name and passes it to the package-taking overload, which then
     * runs while this same lock is held.
     */
    public synchronized int requestLaunch(String p_strURI,
                             final IClientActionStatusNotification p_resultCallback) {

        if (m_servicePrivate != null) {
            try {

                final Context context = m_context;
                final PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);

                return requestLaunch(info.packageName, p_strURI, p_resultCallback);
            } catch (final PackageManager.NameNotFoundException e) {
                MCSLogger.log(MCSLogger.ELogType.eError, TAG, "canLaunchURI raised an exception!", e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * Package-private counterpart that asks the service to launch the URI for the given package,
     * with the same callback conversion and -1 results as canLaunchURI.
     */
    int requestLaunch(String p_strMirrorLinkPackageName, String p_strURI,
                             final IClientActionStatusNotification p_resultCallback) {
        if (m_servicePrivate != null) {
            try {
                return m_servicePrivate.getClientActionRequestManager()
                        .requestLaunch(p_strMirrorLinkPackageName, p_strURI,
                                new com.solrelio.weblink.service.interfaces.IClientActionStatusNotification.Stub() {

                                    @Override
                                    public void onClientActionStatus(int p_nRequestId, int p_nResponse)
                                            throws RemoteException {

                                        if (p_resultCallback != null) {
                                            p_resultCallback.onClientActionStatus(p_nRequestId,
                                                    EClientResponse.valueOf((short) p_nResponse));
                                        }
                                    }
                                });
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.ELogType.eError, TAG, "canLaunchURI raised an exception!", e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * A plain, case-sensitive prefix test; a null URI throws NullPointerException.
     */
    public boolean isClientActionURI(String p_strUri){
        return  p_strUri.startsWith("wlexit://") || p_strUri.startsWith("wlclient://");
    }
}
