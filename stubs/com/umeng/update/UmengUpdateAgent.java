/*
 * Stand-in for the Umeng update service (not served): it checks no server and always reports
 * that no newer version exists (status 1), on the main thread as the service does.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    public static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener listener;

    /**
     * Empty in this stub, whereas Umeng's agent uses this setting to limit update checks to Wi-Fi.
     */
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        final UmengUpdateListener current = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    current.onUpdateReturned(STATUS_NO_UPDATE, new UpdateResponse(false));
                }
            }
        });
    }

    /**
     * Shows nothing: there is never a newer version to install.
     */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }
}
