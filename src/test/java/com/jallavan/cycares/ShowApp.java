/*
 * Runs the app for someone to look at rather than to assert anything, using the real launcher and
 * a running ApiServer. Each run relaunches the app and follows up to show.steps screens, using
 * AppDriver.next with a 4 s wait. On the welcome screen it jumps to the last page and taps start
 * when no screen follows by itself. shot() optionally switches the main screen to the show.tab tab
 * and lets the app settle. It then prints the visible view tree through dump() and name() and
 * writes a PNG of the window.
 */
package com.jallavan.cycares;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import apistub.ApiServer;

/**
 * Not a test (surefire's default includes skip the name): the app's start, for a person to see.
 *   mvn test -Dtest=ShowApp [-Dshow.steps=2] [-Dshow.runs=2] [-Dshow.tab=news|bbs|service|profile]
 * Starts the API stand-in, opens the launcher activity, then follows up to show.steps screens the
 * app goes to (on the welcome pages it goes to the last page and taps the start button). Each run
 * after the first starts the app again with what the earlier run kept. Every screen's view tree
 * is printed and drawn to target/screen-RUN-STEP.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {

    @Test
    public void show() throws Exception {
        ApiServer server = AppDriver.startServer();
        try {
            // show.steps defaults to 0, so only the launcher screen is captured. show.runs
            // defaults to 1 and is read again on every pass of the loop.
            int steps = Integer.getInteger("show.steps", 0);
            for (int run = 1; run <= Integer.getInteger("show.runs", 1); run++) {
                // The server and the app's stored state are not reset between runs, so a later run
                // starts from what the earlier one kept.
                Activity activity = AppDriver.launch();
                shot(activity, run, 0);
                for (int step = 1; step <= steps; step++) {
                    Activity next = AppDriver.next(activity, 4000);
                    // On the welcome screen, the last page is shown without animation so the start
                    // button can be tapped. If no screen follows even then, the run stops early.
                    if (next == null && activity instanceof WelcomeActivity) {
                        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_welcome_page);
                        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                        AppDriver.click(activity, R.id.iv_welcome_startup);
                        next = AppDriver.next(activity, 1000);
                    }
                    if (next == null) {
                        break;
                    }
                    activity = next;
                    shot(activity, run, step);
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void shot(final Activity activity, int run, int step) throws Exception {
        String tab = System.getProperty("show.tab");
        if (tab != null && activity instanceof MainActivity) {
            // The tab's view id is looked up by name, so show.tab=news resolves
            // ll_main_tabitem_news.
            AppDriver.click(activity, activity.getResources().getIdentifier("ll_main_tabitem_" + tab, "id", activity.getPackageName()));
        }
        // A condition that is never true just gives the app 3 s to finish its requests and lay out
        // before the screen is captured.
        AppDriver.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, 3000);
        View decor = activity.getWindow().getDecorView();
        System.out.println("Run " + run + ", screen " + step + ": " + activity.getClass().getName());
        dump(decor, "");
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The first run's launcher screen is saved as target/screen-1-0.png.
        File out = new File("target/screen-" + run + "-" + step + ".png");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id, such as View.NO_ID (-1), print no name.
        String id = view.getId() > 0 ? " #" + name(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // An id with no resource entry prints in hex, e.g. 255 prints as 0xff.
            return "0x" + Integer.toHexString(view.getId());
        }
    }
}
