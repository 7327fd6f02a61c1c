/*
 * Checks DownloadHelper's static helpers: the save paths and file names built from an app's name
 * and package, and the percent and texts built from a download's bytes read and size. It also
 * checks the guards startDownload applies before anything starts. The guard test weakens the
 * environment one step at a time, so each call stops at a different check and the latest toast
 * shows which one.
 */
package com.fenrelia.appcenter.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.fenrelia.appcenter.SdkTestSupport;
import com.fenrelia.appcenter.entity.AppInfo;
import com.fenrelia.framework.download.DownloadServiceUtil;
import com.kugou.download.DownloadFile;
import com.kugou.download.manager.ParamsWrapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadHelperTest extends SdkTestSupport {

    /**
     * Builds a download record with only the key, bytes read and total size set, which are the
     * fields the percent and text helpers are given here.
     */
    private static DownloadFile file(long haveRead, long fileSize) {
        DownloadFile file = new DownloadFile();
        file.setKey("k");
        file.setHaveRead(haveRead);
        file.setFileSize(fileSize);
        return file;
    }

    @Test
    public void pathsKeepTheNameWithoutForbiddenCharacters() {
        init();
        AppInfo app = new AppInfo();
        app.setAppName("A/B:c?");
        app.setPackageName("com.x");
        String apks = Environment.getExternalStorageDirectory() + "/HostGame/apks/";
        // The characters '/', ':' and '?' are dropped, so 'A/B:c?' becomes 'ABc', and the package
        // follows a hyphen. The temp path is the same path with '.temp' appended.
        assertEquals(apks + "ABc-com.x.apk", DownloadHelper.getApkSavePath(app));
        assertEquals(apks + "ABc-com.x.apk.temp", DownloadHelper.getTempSavePath(app));
        assertEquals("ABc.apk", DownloadHelper.getApkFileName(app));
        app.setAppName("");
        // An empty app name yields 'null.apk', not '.apk'.
        assertEquals("null.apk", DownloadHelper.getApkFileName(app));
    }

    @Test
    public void percentAndTextsFollowTheBytesRead() {
        // Percent is bytes read over size, so 2,500,000 of 10,000,000 gives 25. A zero size gives
        // 0 rather than dividing by zero, and 20 read of 10 is capped at 100.
        assertEquals(25, DownloadHelper.getPercent(file(2500000, 10000000)));
        assertEquals(0, DownloadHelper.getPercent(file(5, 0)));
        assertEquals(100, DownloadHelper.getPercent(file(20, 10)));
        // With the first flag false the sizes are left out, leaving two spaces and the percent.
        // With it true, 1024 of 2048 bytes print as '1.00K/2.00K' before '  50%'.
        assertEquals("  25%", DownloadHelper.getDetailText(file(2500000, 10000000), false, true, true));
        assertEquals("1.00K/2.00K  50%", DownloadHelper.getDetailText(file(1024, 2048), true, false, true));
        // With a zero size the detail text shows 100%, while getPercent gives 0 for the same
        // record.
        assertEquals("  100%", DownloadHelper.getDetailText(file(5, 0), false, false, true));
        // The speed part starts at 0K/S. Sizes under 1K print in bytes, and 5 * 1024 * 1024 prints
        // as 5.00M, so 512 of it reads '512B/5.00M'.
        assertEquals("0K/S     512B/5.00M  ", DownloadHelper.getSpeedText(file(512, 5 * 1024 * 1024)));
    }

    @Test
    public void aDownloadNeedsANetworkAMountedCardAndRoom() {
        init();
        ParamsWrapper params = new ParamsWrapper();
        params.setKey("http://dl.games.example/apk/com.example.game101.apk");
        // A size of Long.MAX_VALUE can never fit, so with a network and a card present the first
        // call stops at the space check.
        params.setFileSize(Long.MAX_VALUE);
        DownloadHelper.startDownload(params, null);
        idle();
        assertEquals("SD卡空间不足", ShadowToast.getTextOfLatestToast());

        // With the card removed, the next call stops at the mount check even though the size is
        // unchanged.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        DownloadHelper.startDownload(params, null);
        idle();
        assertEquals("SD卡未挂载", ShadowToast.getTextOfLatestToast());

        // With no active network the network check comes before both others, and none of the three
        // calls leaves the key downloading.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DownloadHelper.startDownload(params, null);
        idle();
        assertEquals("请检查您的网络连接", ShadowToast.getTextOfLatestToast());
        assertFalse(DownloadServiceUtil.isDownloading(params.getKey()));
    }
}
