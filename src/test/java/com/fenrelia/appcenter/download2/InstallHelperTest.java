/*
 * Exercises the install path, starting with the manifest's receiver, which rebroadcasts system
 * package events under the app center's own actions. It also covers silent installs, which report
 * their progress as install_state_changed broadcasts, and the checks installFile makes before
 * handing a file to the system installer. Broadcasts are read back from the intents that the
 * shadow application recorded as sent. Silent installs run with INSTALL_PACKAGES granted, and the
 * repeat check keeps the install handler busy so that two calls overlap.
 */
package com.fenrelia.appcenter.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;

import com.fenrelia.appcenter.SdkTestSupport;
import com.fenrelia.appcenter.common.AppReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InstallHelperTest extends SdkTestSupport {

    /**
     * Copies the sample game apk into the cache dir as game.apk, replacing any earlier copy, so
     * each install gets a fresh file.
     */
    private File apk() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "game.apk");
        Files.copy(new File(FILES, "apk/com.example.game101.apk").toPath(), apk.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return apk;
    }

    /**
     * Collects, in send order, the named extra of every recorded broadcast with the given action.
     * String.valueOf turns a missing extra into 'null'.
     */
    private static List<String> broadcasts(String action, String extra) {
        List<String> found = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return found;
    }

    @Test
    public void theManifestsReceiverTurnsPackageBroadcastsIntoTheAppCentersOwn() throws Exception {
        init();
        // Each row pairs a system package action with the app center action that the receiver must
        // send for it.
        String[][] mapping = {
            {Intent.ACTION_PACKAGE_ADDED, "com.fenrelia.appcenter.action.app_install"},
            {Intent.ACTION_PACKAGE_REMOVED, "com.fenrelia.appcenter.action.app_remove"},
            {Intent.ACTION_PACKAGE_REPLACED, "com.fenrelia.appcenter.action.app_replace"},
        };
        for (String[] pair : mapping) {
            Intent intent = new Intent(pair[0], Uri.parse("package:com.example.game101"));
            // Exactly one receiver must be declared for each action, and it is instantiated by
            // class name, so the test follows what the manifest declares.
            List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryBroadcastReceivers(intent, 0);
            assertEquals(1, receivers.size());
            ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance())
                    .onReceive(RuntimeEnvironment.getApplication(), intent);
            // The package name comes from the 'package:' data URI, and each action yields exactly
            // one matching broadcast.
            assertEquals("[com.example.game101]", broadcasts(pair[1], "packageName").toString());
        }
        // A package change has no mapping, so after the three rows the total stays at three
        // broadcasts.
        new AppReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_PACKAGE_CHANGED));
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void aSilentInstallReportsAFailedPmInstallAndAnApkWhosePackageIsInstalledAlready() throws Exception {
        init();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INSTALL_PACKAGES");
        // With no pm on this machine, the first install reports state 1 and then 3.
        waitForInstallStates(apk(), "[1, 3]");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game101";
        installed.versionCode = 1;
        // Once a package of the same name is registered, the next install adds states 1 and 2, and
        // the fourth state broadcast carries the package name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        waitForInstallStates(apk(), "[1, 3, 1, 2]");
        assertEquals("com.example.game101", broadcasts("com.fenrelia.appcenter.action.install_state_changed",
                "packageName").get(3));
    }

    /** Installs the apk (pm install fails on this machine, which has no pm) and waits for the states. */
    private void waitForInstallStates(File apk, final String states) throws Exception {
        // Earlier broadcasts stay recorded, so the expected list covers every state sent so far in
        // the test, not only this call's states.
        InstallHelper.getInstance().installFile(apk.getPath());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return broadcasts("com.fenrelia.appcenter.action.install_state_changed", "state").toString()
                        .equals(states);
            }
        });
    }

    @Test
    public void installRefusesOtherFilesBrokenApksAndARepeat() throws Exception {
        init();
        // A non-apk file and an empty apk are both dropped without any toast.
        File gpk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "game.gpk");
        Files.write(gpk.toPath(), new byte[] {1});
        InstallHelper.getInstance().installFile(gpk.getPath());
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.apk");
        empty.createNewFile();
        InstallHelper.getInstance().installFile(empty.getPath());
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.apk");
        Files.write(broken.toPath(), "not an apk".getBytes());
        // Content that is not an apk is refused with the damaged-package toast.
        InstallHelper.getInstance().installFile(broken.getPath());
        idle();
        assertEquals("安装包已损坏", ShadowToast.getTextOfLatestToast());

        // A task posted to the install handler blocks it for up to five seconds, so the two
        // installs below overlap and the second finds the first still pending.
        final CountDownLatch busy = new CountDownLatch(1);
        ((Handler) get(InstallHelper.class.getName(), "installHandler")).post(new Runnable() {
            public void run() {
                try {
                    busy.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        String game = apk().getPath();
        InstallHelper.getInstance().installFile(game);
        // Repeating the same path while the first install waits draws the please-wait toast.
        InstallHelper.getInstance().installFile(game);
        idle();
        assertEquals("正在安装，请稍候..", ShadowToast.getTextOfLatestToast());
        busy.countDown();
        // Once the latch is released, the queued install reaches the system installer with
        // game.apk as its data path.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent installer = nextStarted();
                return installer != null && installer.getData().getPath().endsWith("game.apk");
            }
        });
    }
}
