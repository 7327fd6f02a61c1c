/*
 * Runs the API requests against a canned server answer and checks how each parser handles empty
 * lists and a missing server. In the first test one body serves every request, so each parser
 * meets keys meant for others. The second test stops the server and splits the APIs into those
 * returning a failed response and those returning null.
 */
package com.fenrelia.appcenter.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrelia.appcenter.SdkTestSupport;
import com.fenrelia.appcenter.task.network.AwardNoticeApi;
import com.fenrelia.appcenter.task.network.TaskInstructionApi;

import org.junit.Test;

/**
 * The parsers of the server's answers, on an empty list (the score list's without its hint) and
 * with no server.
 */
public class ApiParsersTest extends SdkTestSupport {

    @Test
    public void emptyListsParseAsEmpty() throws Exception {
        init();
        // This one body, with an empty instruction, an empty history object and an empty games
        // array, answers all the requests below.
        restartServer("{\"instruction\": \"\", \"history\": {}, \"games\": []}");
        GameListApi.GameListResponse games = new GameListApi().requestGameList(1L, 1L, 1, 40);
        assertTrue(games.isOk());
        assertEquals(0, games.getApps().size());
        assertEquals(0, games.getNum());

        com.fenrelia.appcenter.task.network.GameListApi.GameListResponse scoreGames =
                new com.fenrelia.appcenter.task.network.GameListApi().requestGameList(1, 20);
        assertTrue(scoreGames.isOk());
        assertEquals(0, scoreGames.getApps().size());

        // Integer.MAX_VALUE as the count still yields an ok, empty list.
        MyGameApi.MyGameResponse played = new MyGameApi().requestMyGames("player1", Integer.MAX_VALUE);
        assertTrue(played.isOk());
        assertEquals(0, played.getMyGames().size());

        SearchApi.SearchResponse found = new SearchApi().searchGames("三国", 1);
        // Search treats the same empty answer as not ok and leaves its app list null, unlike the
        // other lists.
        assertFalse(found.isOk());
        assertNull(found.getApps());

        GameDetailApi.GameDetailResponse detail = new GameDetailApi().requestGameDetail(101);
        // The detail request is marked as answered but not ok.
        assertTrue(detail.isResponse());
        assertFalse(detail.isOk());
    }

    @Test
    public void noServerGivesFailedOrNoAnswers() throws Exception {
        init();
        restartServer(null);
        // Without a server, the two list requests and the search still return a response marked
        // not ok, while the other four return null.
        assertFalse(new GameListApi().requestGameList(1L, 1L, 1, 40).isOk());
        assertFalse(new com.fenrelia.appcenter.task.network.GameListApi().requestGameList(1, 20).isOk());
        assertFalse(new SearchApi().searchGames("三国", 1).isOk());
        assertNull(new MyGameApi().requestMyGames("player1", 10));
        assertNull(new GameDetailApi().requestGameDetail(101));
        assertNull(new TaskInstructionApi().requestInstruction());
        assertNull(new AwardNoticeApi().requestAwardNotice(1, 1L, 1, "100", 1, "player1", "key"));
    }
}
