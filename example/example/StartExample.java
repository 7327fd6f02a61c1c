/*
 * Runs the app center end to end under Robolectric. It starts a local server from a games JSON
 * file and a files folder, and points the JVM's HTTP proxy at it. It then sets up the SDK from a
 * host activity and enters the app center. The score-list activity that this starts is built, the
 * main looper is pumped until the list fills, and the title and each row's name, size and button
 * text are printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelia.appcenter.AppCenterSDK;
import com.fenrelia.appcenter.activity.ScoreGameListActivity;
import com.fenrelia.appcenter.adapter.ScoreListAdapter;
import com.fenrelia.appcenter.download2.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import stubserver.AppCenterStubServer;

/**
 * The start: a host game enters the app center, with the server stand-in serving the sample, and
 * the score list that opens is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void enterAppCenter() throws Exception {
        AppCenterStubServer server = AppCenterStubServer.start(new File("stubs/server/games.json"),
                new File("target/stub-files"));
        // Plain HTTP connections made through the JVM's URL stack go through this proxy, so the
        // SDK's requests reach the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Reports external storage as mounted, so StorageUtil.hasExternalStorage answers true and
        // the folder passed to init is usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // the host game's part
        Activity host = Robolectric.setupActivity(Activity.class);
        AppCenterSDK.init(host, Environment.getExternalStorageDirectory() + "/HostGame",
                Configuration.ORIENTATION_PORTRAIT, false, 100, 1, 1, 1L, 1, "key", 30, "sign");
        AppCenterSDK.setUserName("player1");
        AppCenterSDK.enterAppCenter(host);

        // Takes the intent that enterAppCenter started on the host and runs that activity through
        // create, start and resume.
        ScoreGameListActivity screen = Robolectric.buildActivity(ScoreGameListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = (ListView) screen.findViewById(ResourceUtil.getId(screen, "ac_app_list"));
        // Waits at most 200 rounds of 50 ms, about ten seconds, for the list to be visible with
        // more than two entries. Each round idles the main looper so results posted to it are
        // delivered.
        for (int i = 0; i < 200 && (list.getVisibility() != View.VISIBLE || list.getCount() <= 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println(((TextView) screen.findViewById(ResourceUtil.getId(screen, "common_tv_title"))).getText());
        // A list with header or footer views wraps its adapter, so the rows are read from the
        // inner ScoreListAdapter and headers are left out.
        ScoreListAdapter rows = (ScoreListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            System.out.println(text(row, "ac_app_title") + "  " + text(row, "ac_app_filesize") + "  [" + text(row, "ac_app_btn") + "]");
        }
        server.stop();
    }

    /**
     * Finds the row's TextView by id name, looked up in the row context's package.
     */
    private static CharSequence text(View row, String id) {
        return ((TextView) row.findViewById(ResourceUtil.getId(row.getContext(), id))).getText();
    }
}
