/*
 * Contract for fetching app manifests, the home app and raw files from a backend, with download
 * progress callbacks and last-error reporting.
 */
package com.solrelio.plugininterfaceslib.interfaces;

import java.util.List;

public interface IBackendAdapter
{
    interface IDownloadWatcher
    {
        void onSizeRetrieved(int size);
        void onProgress(int receivedSize);
    }
    List<IAppManifest> downloadAppManifests();
    IAppManifest downloadHomeApp();
    byte[] downloadFile(String sURL, IDownloadWatcher watcher);
    EBackendError getLastError();
}
