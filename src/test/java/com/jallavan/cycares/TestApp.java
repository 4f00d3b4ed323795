/*
 * Resets the app's static state between tests. The AppSession fields are nulled, ToastHelper's
 * instance is dropped, and DbHelper's database is closed and dropped, all by reflection because
 * the fields are private. AppSession is then initialised with this test's application. ServerTest
 * calls reset() before starting each test's server.
 */
package com.jallavan.cycares;

import android.database.sqlite.SQLiteDatabase;

import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.common.DbHelper;
import com.jallavan.cycares.helper.ToastHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader for the run, so the app's static state outlives a test:
 * reset() points it at this test's application and database again, as a new process would start.
 */
public final class TestApp {

    private TestApp() {
    }

    public static void reset() throws Exception {
        // These AppSession fields are nulled so that the init call at the end fills them from the
        // new application instead of keeping the previous test's values.
        for (String field : new String[]{"preferences", "context", "deviceId", "versionName"}) {
            setStatic(AppSession.class, field, null);
        }
        setStatic(ToastHelper.class, "instance", null);
        Field database = DbHelper.class.getDeclaredField("database");
        database.setAccessible(true);
        // The previous test's database is closed before its reference is dropped, so the next use
        // opens the current application's database.
        if (database.get(null) != null) {
            ((SQLiteDatabase) database.get(null)).close();
            database.set(null, null);
        }
        AppSession.init(RuntimeEnvironment.getApplication());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the named field no longer exists, which
        // fails every test at setup. setAccessible allows writing private static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
