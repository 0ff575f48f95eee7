/*
 * Runnable that shows a long toast made of a localized manifest-validation failure message
 * followed by the manifest's name, using the context and manifest given to its constructor.
 */
package com.solrelio.wlhostlib;

import android.content.Context;
import android.widget.Toast;

import com.solrelio.plugininterfaceslib.interfaces.IAppManifest;

class ManifestValidationToast implements Runnable
{

    final WLAppManager appManager;
    final Context context;
    final IAppManifest manifest;

    ManifestValidationToast(WLAppManager appManager, Context context, IAppManifest manifest)
    {
        this.appManager = appManager;
        this.context = context;
        this.manifest = manifest;
    }
    
    @Override
    public void run()
    {
        // The text is the resource string, a space, then the manifest name. Android toasts need a
        // thread with a Looper, so run this on one such as the main thread.
        Toast.makeText(context, context.getResources().getString(R.string.manifest_validation_failed) +
                                    " " + manifest.getName(), Toast.LENGTH_LONG).show();
    }
}
