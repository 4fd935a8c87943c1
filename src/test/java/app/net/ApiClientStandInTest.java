/*
 * Sends requests through ApiClient to the test backend and checks both the reply and what the
 * backend received. Each test seeds the backend with keys made of host and path ending in .json,
 * while the requests it records are looked up by their .do path.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import api.ApiUrls;
import testsupport.StandIn;

/** The app's own ApiClient reaches the backend stand-in through the hosts file and trust store of surefire's argLine. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientStandInTest {

    /** Sends through ApiClient without a login and waits on the main looper for the handler's answer. */
    private static String send(String url, String body) throws Exception {
        // A one-slot array lets the anonymous callback hand its result out. A failure also fills
        // the slot, with text starting "failure:", so it ends the wait too.
        String[] answer = new String[1];
        ApiClient.send(url, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                answer[0] = data;
            }

            @Override
            public void onFailure(Throwable e, String message) {
                answer[0] = "failure: " + message;
            }
        }, body, false);
        StandIn.await(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void seededEndpointAnswersThroughHttps() throws Exception {
        // The seeded object should come back as the data of a reply whose success flag is true.
        StandIn.seed(Map.of("api.example/monitor/common/queryPlatConfig.json", "{\"privacy_policy\":\"<p>policy</p>\"}"));

        JSONObject reply = new LenientJsonObject(send(ApiUrls.platConfigUrl, new RequestParams().toString()));

        assertTrue(reply.optBoolean("success"));
        assertEquals("<p>policy</p>", reply.getJSONObject("data").getString("privacy_policy"));
        // The backend's record of the request body shows ApiClient sent app_type "user".
        assertEquals("user", StandIn.body("queryPlatConfig.do").getString("app_type"));
    }

    @Test
    public void createdRecordIsReturnedByTheQuery() throws Exception {
        // Nothing is seeded, so the created feedback has to come back from the later page query
        // through the backend's own state; one record on page 1 is expected.
        StandIn.seed(Map.of());

        send(ApiUrls.feedbackCreateUrl, new RequestParams(new HttpParam("content", "the app is slow")).toString());
        JSONObject reply = new LenientJsonObject(send(ApiUrls.feedbackPageUrl,
                new RequestParams(new HttpParam("page", 1), new HttpParam("pageSize", 10)).toString()));

        JSONArray records = reply.getJSONObject("data").getJSONArray("records");
        assertEquals(1, records.length());
        assertEquals("the app is slow", records.getJSONObject(0).getString("content"));
    }
}
