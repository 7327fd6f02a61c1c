/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service that DownloadServiceUtil binds to keep the downloads' process alive; the downloads
 * themselves run in DownloadServiceUtil.
 */
public class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
