/*
 * Base for the server-backed tests. Before each test it resets the app's static state through
 * TestApp and starts a fresh ApiServer through AppDriver; after each test it stops the server and
 * clears the cycares.api system property so it cannot carry over. Subclasses get helpers to open a
 * screen, type into a field, read a raw GET reply from the server and log the seeded user in
 * through the real login screen.
 */
package com.jallavan.cycares;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.jallavan.cycares.common.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import apistub.ApiServer;

/**
 * A fresh app against a fresh API stand-in, on a tall screen so that lists show several rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public abstract class ServerTest {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        TestApp.reset();
        server = AppDriver.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("cycares.api");
    }

    /** Every request the app made carries the session token, so each one goes over TLS. */
    @After
    public void everyRequestWentOverTls() {
        for (ShadowLog.LogItem request : ShadowLog.getLogsForTag("http request url")) {
            assertTrue(request.msg, request.msg.startsWith("https://"));
        }
    }

    protected static Activity open(Class<? extends Activity> screen) throws Exception {
        return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** What the stand-in answers to a GET of the path. */
    protected String get(String path) throws Exception {
        // The "\\A" delimiter makes next() return the whole stream as one token. An empty reply
        // makes Scanner throw NoSuchElementException.
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(server.url() + path).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** Logs the seeded user in through the login screen. */
    protected static void logIn() throws Exception {
        // Uses the seeded user's phone number and password. The waitFor result is not asserted, so
        // a failed login surfaces later in the calling test rather than here.
        Activity login = open(LoginActivity.class);
        type(login, R.id.et_login_username, "13800000000");
        type(login, R.id.et_login_password, "123456");
        AppDriver.click(login, R.id.et_login_tologin);
        AppDriver.waitFor(() -> AppSession.isLoggedIn(), 10000);
    }
}
