package com.solrelio.wlappservices;

import android.os.Binder;

/**
 * What WLService binds for "com.solrelio.weblink.service.interfaces.IWLAppsServiceManager". Every
 * user of app services lives in the host process and reaches the ServiceManager there, so no call
 * crosses over this binder and it carries no interface.
 */
public class WLAppsServiceManagerImpl extends Binder
{
}
