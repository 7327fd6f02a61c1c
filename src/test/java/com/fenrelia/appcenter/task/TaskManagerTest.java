/*
 * Checks the award request that TaskManager schedules when a stored download record links the
 * starting game to the game it was downloaded through. startGame101 stores that record with a
 * chosen request flag and then starts the SDK. The test runs the timer task by hand instead of
 * waiting for its schedule. The first run moves the flag from 0 to 1, sends the award broadcast
 * and the notice request, the second moves it to 2 with no further broadcast, and exit clears the
 * timer.
 */
package com.fenrelia.appcenter.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;

import com.fenrelia.appcenter.AppCenterSDK;
import com.fenrelia.appcenter.SdkTestSupport;
import com.fenrelia.appcenter.task.storage.DownloadRecord;
import com.fenrelia.appcenter.task.storage.DownloadRecordDao;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Game 101, downloaded through game 100's app center, starts with its own id and asks for the
 * award of game 100's player.
 */
public class TaskManagerTest extends SdkTestSupport {

    private TaskManager startGame101(int isRequested) throws Exception {
        init();
        DownloadRecord record = new DownloadRecord();
        record.setFromGameId("100");
        record.setToGameId("101");
        record.setUserName("player1");
        record.setIsRequested(isRequested);
        // The record is stored before init, so it is already in place when the SDK starts.
        DownloadRecordDao.getInstance(host).insert(record);
        AppCenterSDK.init(host, Environment.getExternalStorageDirectory() + "/HostGame",
                Configuration.ORIENTATION_PORTRAIT, false, 101, 1, 1, 1L, 1, "key", 30, "sign");
        return TaskManager.getInstance(host);
    }

    /**
     * Lists the username extra of every recorded award broadcast, one entry per award sent.
     */
    private static List<String> awards() {
        List<String> users = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.fenrelia.sdk_action100".equals(intent.getAction())) {
                users.add(intent.getStringExtra("username"));
            }
        }
        return users;
    }

    @Test
    public void theAwardIsAskedForOnceAndTheAnswerStored() throws Exception {
        final TaskManager tasks = startGame101(0);
        // The timer task appears only some time after init, so the test waits for it before
        // running it directly.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tasks.timerTask != null;
            }
        });
        assertNotNull(tasks.timer);

        // The first run sets the flag to 1, broadcasts the award for player1 and sends a notice
        // naming both games and the player.
        tasks.timerTask.run();
        assertEquals(1, DownloadRecordDao.getInstance(host).queryByToGameId("101").getIsRequested());
        assertEquals("[player1]", awards().toString());
        String notice = requests("task/AwardNotice").get(0);
        assertEquals(true, notice.contains("FromGameId=100") && notice.contains("ToGameId=101")
                && notice.contains("UserName=player1"));

        // A second run moves the flag on to 2 without a second award broadcast.
        tasks.timerTask.run();
        assertEquals(2, DownloadRecordDao.getInstance(host).queryByToGameId("101").getIsRequested());
        assertEquals(1, awards().size());

        AppCenterSDK.exit();
        assertNull(tasks.timer);
    }

    @Test
    public void aRecordAskedForAlreadyIsNotScheduledAgain() throws Exception {
        TaskManager tasks = startGame101(1);
        // A fixed pause gives the manager time to schedule. A record already at 1 must leave
        // timerTask null.
        Thread.sleep(200);
        assertNull(tasks.timerTask);
    }
}
