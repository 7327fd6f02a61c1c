/*
 * Base class for the SDK's Robolectric tests. Before each test it clears the SDK's static
 * singletons and caches, starts a local AppCenterStubServer from the sample JSON and points the
 * JVM's HTTP proxy properties at it, then mounts external storage and builds a plain host
 * Activity. After each test it stops every download, waits for the download threads to end and
 * stops the server. The helpers share that server and host: init runs the host game's SDK setup,
 * storeDownload seeds the download database, waitFor drives the main looper until a condition
 * holds, and find, text and requests read views and the server's request log.
 */
package com.fenrelia.appcenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenrelia.appcenter.download.DownloadInfoOperator;
import com.fenrelia.appcenter.download2.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.AppCenterStubServer;

/**
 * Each test: the SDK's process-wide state as a new process has it, the server stand-in on the
 * sample behind the proxy settings, mounted storage and a plain host activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {

    /**
     * The sample the server answers from; tests that restart the server read it again to serve the
     * same data.
     */
    protected static final File SAMPLE = new File("stubs/server/games.json");
    /**
     * Directory the server serves files from; tests also read the sizes of served files from it.
     */
    protected static final File FILES = new File("target/stub-files");

    protected AppCenterStubServer server;
    protected Activity host;

    @Before
    public void startServer() throws Exception {
        // Statics are cleared before anything below can touch the SDK, so no instance left by an
        // earlier test carries over.
        resetStatics();
        server = AppCenterStubServer.start(SAMPLE, FILES);
        // The standard http.proxyHost and http.proxyPort properties route plain-HTTP connections
        // through a proxy, here the local server's port, so requests to the hosts in the test URLs
        // reach it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Robolectric.setupActivity(Activity.class);
    }

    /** Serves the given data from now on; null leaves the server stopped. */
    protected void restartServer(String json) throws Exception {
        server.stop();
        // With null the old server is stopped and the proxy port still names its port, so later
        // requests fail; tests use this to make loading fail.
        if (json != null) {
            File data = File.createTempFile("games", ".json");
            java.nio.file.Files.write(data.toPath(), json.getBytes("UTF-8"));
            server = AppCenterStubServer.start(data, FILES);
            // The proxy port is set again to the port the new server listens on.
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
    }

    /** Waits until the server has had a request of r whose query holds the given text. */
    protected void waitForRequest(final String r, final String part) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (String q : requests(r)) {
                    if (q.contains(part)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        // Downloads are stopped and their threads, found by the "download " name prefix, are
        // waited out before the server stops, so no download from this test runs on into the next
        // test's reset statics.
        com.fenrelia.framework.download.DownloadServiceUtil.stopAll();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().startsWith("download ")) {
                        return false;
                    }
                }
                return true;
            }
        });
        // server is still null when setup failed before the server started.
        if (server != null) {
            server.stop();
        }
    }

    /** The host game's init, as game 100 of user player1. */
    protected void init() {
        // Files go under HostGame on external storage, the root where the tests look for the apks,
        // cache and score folders.
        AppCenterSDK.init(host, Environment.getExternalStorageDirectory() + "/HostGame",
                Configuration.ORIENTATION_PORTRAIT, false, 100, 1, 1, 1L, 1, "key", 30, "sign");
        AppCenterSDK.setUserName("player1");
        // Runs the work init queued on the main looper, so tests see its results at once.
        idle();
    }

    /** Stores a download record as an earlier run of the app left it. */
    protected static void storeDownload(String key, int state, String filePath, long haveRead, long fileSize) {
        // Built only for its effect on the database: openDatabase below uses OPEN_READWRITE
        // without CREATE_IF_NECESSARY, so download.db with its download table must already exist.
        new DownloadInfoOperator(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("download.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("resUrl", key);
        row.put("state", state);
        row.put("classid", 1);
        row.put("filePath", filePath);
        // fileName drops a ".temp" suffix, so "/x/paused.apk.temp" gives "paused.apk".
        row.put("fileName", new File(filePath).getName().replace(".temp", ""));
        row.put("haveRead", haveRead);
        row.put("fileSize", fileSize);
        row.put("ext1", "http://img.games.example/icon/1.png");
        row.put("ext2", "com.example.stored");
        db.insert("download", null, row);
        db.close();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run until the condition holds, ten seconds at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any wait. Each retry sleeps 50 ms of real time, for
        // background threads, and advances the main looper's clock by 50 ms, for posted work, so
        // 200 retries give ten seconds of each.
        boolean met = condition.call();
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            met = condition.call();
        }
        assertTrue("timed out", met);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View parent, String id) {
        // Ids are given by resource name and resolved with ResourceUtil. Because of the unchecked
        // cast, a wrong expected view type fails as a ClassCastException at the caller.
        return (T) parent.findViewById(ResourceUtil.getId(parent.getContext(), id));
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(Activity activity, String id) {
        return (T) activity.findViewById(ResourceUtil.getId(activity, id));
    }

    protected static String text(View parent, String id) {
        return ((TextView) find(parent, id)).getText().toString();
    }

    /** The query strings of the server's requests whose r is the given one. */
    protected List<String> requests(final String r) {
        List<String> all = server.getRequests();
        // Keeps a query only when its r parameter is exactly r. For r "game/gamesList",
        // "r=game/gamesList&Start=41" stays and "r=game/gamesListX" goes.
        all.removeIf(q -> !q.startsWith("r=" + r + "&") && !q.equals("r=" + r));
        return all;
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static Object get(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        // Reads a static field of a class given by its full name, private fields included.
        return f.get(null);
    }

    private static void set(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The singletons and caches of a new process. */
    private static void resetStatics() throws Exception {
        // Each name must match a declared static field; if a field is renamed, every test fails in
        // setup with NoSuchFieldException.
        String p = "com.fenrelia.appcenter.";
        set(p + "common.AppCenterManager", "instance", null);
        set(p + "download.DownloadInfoOperator", "instance", null);
        set(p + "task.storage.DownloadRecordDao", "instance", null);
        set(p + "task.TaskManager", "instance", null);
        set(p + "download2.InstallHelper", "instance", null);
        ((Map<?, ?>) get(p + "download2.DownloadHelper", "finishedStates")).clear();
        // The download engine's global listener, listener collection and waiting map are static
        // too, so they are emptied as well.
        String engine = "com.fenrelia.framework.download.DownloadServiceUtil";
        set(engine, "globalListener", null);
        ((Collection<?>) get(engine, "listeners")).clear();
        ((Map<?, ?>) get(engine, "waiting")).clear();
    }
}
