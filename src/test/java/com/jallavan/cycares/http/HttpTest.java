/*
 * Exercises the networking layer from three sides. It checks the text RequestParams builds: the
 * common fields, the token only while one is stored, and percent-encoding. It checks that
 * ApiResponseHandler passes each callback to the handler it wraps, and that ApiClient.resolveUrl
 * rewrites addresses only while the cycares.api system property is set. The last test sends a real
 * GET through ApiClient to the local ApiServer and waits for the answer on the callback.
 */
package com.jallavan.cycares.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jallavan.cycares.AppDriver;
import com.jallavan.cycares.TestApp;
import com.jallavan.cycares.common.AppSession;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    @After
    public void tearDown() {
        // The property is process-wide. Clearing it after every test keeps a value set by one test
        // from redirecting the addresses of the next, and @After runs even when an assertion
        // failed.
        System.clearProperty("cycares.api");
    }

    @Test
    public void everyRequestCarriesTheCommonFieldsAndTheTokenOnlyWhenLoggedIn() {
        String loggedOut = new RequestParams().toString();
        assertTrue(loggedOut, loggedOut.contains("api_version=1.0"));
        assertTrue(loggedOut.contains("platform=android"));
        assertTrue(loggedOut.contains("app_version=1.0.41"));
        assertFalse(loggedOut.contains("token="));

        // The space makes the encoding visible: it must come out as %20, not the + of form
        // encoding.
        AppSession.setAccessToken("a b");
        RequestParams params = new RequestParams();
        // The Chinese characters must become their UTF-8 bytes in %XX form and the & must become
        // %26, so the value cannot split into a second pair.
        params.put("keyword", "头&尾");
        String text = params.toString();
        assertTrue(text, text.contains("token=a%20b"));
        assertTrue(text.contains("keyword=%E5%A4%B4%26%E5%B0%BE"));
        assertFalse(text.endsWith("&"));
    }

    @Test
    public void theHandlerHandsOnEveryCallback() {
        final StringBuilder calls = new StringBuilder();
        ApiResponseHandler handler = new ApiResponseHandler(RuntimeEnvironment.getApplication(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                calls.append("start ");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                calls.append("object ").append(statusCode).append(' ');
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                calls.append("array ");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                calls.append("failure ").append(statusCode).append(' ');
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                calls.append("text-failure ");
            }

            @Override
            public void onFinish() {
                calls.append("finish");
            }
        });
        handler.onStart();
        handler.onSuccess(200, null, new JSONObject());
        handler.onSuccess(200, null, new JSONArray());
        // The cast picks the JSONObject overload of onFailure. A bare null would also fit
        // JsonHttpResponseHandler's overload that takes a JSONArray.
        handler.onFailure(500, null, new RuntimeException(), (JSONObject) null);
        handler.onFailure(502, null, "bad gateway", new RuntimeException());
        handler.onFinish();
        // There is one space-separated entry per call, in call order, so a dropped, doubled or
        // reordered callback changes the string.
        assertEquals("start object 200 array failure 500 text-failure finish", calls.toString());
    }

    @Test
    public void withoutTheSettingAddressesStayAsWritten() {
        String url = "http://api2.example/Api/Android/News/detail?news_id=3";
        assertEquals(url, ApiClient.resolveUrl(url));
        System.setProperty("cycares.api", "http://127.0.0.1:9");
        // Only the scheme, host and port are swapped for the setting's value; the path and query
        // stay as written.
        assertEquals("http://127.0.0.1:9/Api/Android/News/detail?news_id=3", ApiClient.resolveUrl(url));
    }

    @Test
    public void theSettingSendsAPlaceholderHostToTheStandIn() throws Exception {
        ApiServer server = AppDriver.startServer();
        try {
            // A one-element array lets the anonymous handler, which can capture only effectively
            // final locals, hand the response back.
            final JSONObject[] answer = new JSONObject[1];
            RequestParams params = new RequestParams();
            // ApiServer's paging with list_rows 2 and p 1 returns rows 0 and 1 of the channel
            // list. That is why the result below is expected to have length 2, provided the seed
            // holds at least two channels.
            params.put("list_rows", 2);
            params.put("p", 1);
            // The host in this address is not the server's. The request reaches the ApiServer only
            // because resolveUrl rewrites the address under the cycares.api setting.
            ApiClient.get("http://api.placeholder.example/Api/Android/Channel/channels", params,
                    new ApiResponseHandler(RuntimeEnvironment.getApplication(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            answer[0] = response;
                        }
                    }));
            // The response arrives on another thread, so the flag is polled for up to 10000 ms
            // instead of being read straight after get returns.
            assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return answer[0] != null;
                }
            }, 10000));
            assertEquals(0, answer[0].getInt("code"));
            assertEquals(2, answer[0].getJSONArray("result").length());
            assertNotNull(answer[0].getJSONArray("result").getJSONObject(0).getString("name"));
        } finally {
            server.stop();
        }
    }
}
