/*
 * Checks the integral-wall statistics: what StatsReporter sends for a transfer and for a
 * score-list query, how BaseRequest joins GET params, which headers a request carries, and that
 * nothing is sent without a network. The report tests split the recorded query string on '&' and
 * sort it, so the checks do not depend on parameter order, which a Hashtable does not fix.
 */
package com.fenrelia.appcenter.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fenrelia.appcenter.SdkTestSupport;
import com.fenrelia.appcenter.common.BaseRequest;
import com.fenrelia.appcenter.stats.request.IntegralQueryRequest;
import com.fenrelia.appcenter.stats.request.IntegralTransferRequest;

import org.apache.http.HttpEntity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Hashtable;

public class StatsReporterTest extends SdkTestSupport {

    @Test
    public void aTransferIsReportedWithItsGamesAndType() throws Exception {
        init();
        // The last three arguments become fromgameid, togameid and type, and a transfer is sent as
        // cmd=2.
        StatsReporter.sendIntegralTransfer(host, "100", "101", "1");
        waitForRequest("stat/IntegralWall", "cmd=2");
        String[] params = requests("stat/IntegralWall").get(0).split("&");
        Arrays.sort(params);
        assertEquals("[cmd=2, fromgameid=100, r=stat/IntegralWall, togameid=101, type=1]", Arrays.toString(params));
    }

    @Test
    public void aScoreListQueryIsReportedWithItsGame() throws Exception {
        init();
        // A query carries only fromgameid, and it is sent as cmd=1.
        StatsReporter.sendIntegralQuery(host, "100");
        waitForRequest("stat/IntegralWall", "cmd=1");
        String[] params = requests("stat/IntegralWall").get(0).split("&");
        Arrays.sort(params);
        assertEquals("[cmd=1, fromgameid=100, r=stat/IntegralWall]", Arrays.toString(params));
    }

    @Test
    public void queriesJoinTheirParamsAfterTheUrlAndNoneAddNothing() {
        // A minimal anonymous request, enough to reach getGetRequestParams without touching the
        // network.
        BaseRequest request = new BaseRequest() {
            public String getUrl() {
                return "http://sdk.example/index.php?r=x";
            }

            public int getRequestType() {
                return 1;
            }

            public HttpEntity getPostRequestEntity() {
                return null;
            }
        };
        // Unset params and an empty table both give an empty string.
        assertEquals("", request.getGetRequestParams());
        request.setParams(new Hashtable<String, Object>());
        assertEquals("", request.getGetRequestParams());
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("Start", 1);
        request.setParams(params);
        // Each param is written as '&name=value' to follow the URL's own query, so one entry gives
        // '&Start=1'.
        assertEquals("&Start=1", request.getGetRequestParams());
    }

    @Test
    public void headersNameTheDeviceGameAndChannelEvenWithoutADeviceId() {
        init();
        // The target game is null here, yet all seven headers are present, and with no device id
        // the imei header is an empty string.
        Hashtable<String, String> headers = new IntegralTransferRequest(host, "100", null, "1").getRequestHeaders();
        assertEquals("100", headers.get("KYSDK-gameId"));
        assertEquals("1", headers.get("KYSDK-channelId"));
        assertEquals("30", headers.get("KYSDK-sdkVersion"));
        assertEquals("", headers.get("KYSDK-imei"));
        assertEquals(7, headers.size());
    }

    @Test
    public void nothingIsSentWithoutANetwork() throws Exception {
        init();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A one-element array lets the anonymous subclass hand the error string back to the test.
        final String[] error = {null};
        // Overriding onError captures the failure. With no active network, send has reported
        // 'network error' by the time it returns, and no request reaches the server.
        new IntegralQueryRequest(host, "100") {
            @Override
            public void onError(String e) {
                error[0] = e;
            }
        }.send();
        assertEquals("network error", error[0]);
        assertTrue(requests("stat/IntegralWall").isEmpty());
    }
}
