/*
 * Runs the app's screens under Robolectric the way a user would. startServer starts an ApiServer
 * on a free port and publishes its url in the cycares.api system property. launch and start build
 * activities and record each one's controller in a shared map. next, returnTo, click and the text
 * helpers then move between screens and act on them. Because next and returnTo look controllers up
 * in that map, every activity they handle must have come from start or launch. Waiting works by
 * stepping the main looper's clock in waitFor, since queued and delayed work only runs when the
 * looper is idled.
 */
package com.jallavan.cycares;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

import apistub.ApiServer;

/**
 * Drives the app as a person does, against the API stand-in: starts it from the launcher, lets
 * the main looper run while answers come in, and follows the screens it opens.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** The stand-in on a free port, with the app pointed at it. */
    public static ApiServer startServer() throws Exception {
        // Port 0 lets the server choose a free port, so url() is only known after start returns;
        // the property is set from it afterwards.
        ApiServer server = ApiServer.start(0);
        System.setProperty("cycares.api", server.url());
        return server;
    }

    /**
     * Resolves the package's launcher activity through the package manager, as a home screen
     * would, and hands it to start; found.get(0) throws when no launcher activity is declared, and
     * with several the first returned is used.
     */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        return start(main.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name));
    }

    /**
     * Maps each started activity to the controller that drives its lifecycle; entries are added by
     * start and removed only by returnTo, so screens that are never returned from stay in this
     * static map.
     */
    private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers =
            new java.util.HashMap<Activity, ActivityController<? extends Activity>>();

    /**
     * Starts the screen with a copy of the intent that went through a Parcel, as the system hands
     * it on, so the new screen shares no extra's object with the one that started it.
     */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        // The intent must name a component: getComponent() is null for an action-only intent and
        // this line would throw.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start of what was just written so createFromParcel reads the whole
        // intent.
        parcel.setDataPosition(0);
        Intent handedOn = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // setup carries the activity through create, start, postCreate and resume before visible
        // attaches its window, which isShown and clicks depend on.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, handedOn).setup().visible();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Back from the child to the screen that opened it: the child's result, then resume. */
    public static void returnTo(Activity parent, Activity child) {
        // remove returns null for a child not started through start, and the chained pause then
        // throws a NullPointerException.
        controllers.remove(child).pause().stop().destroy();
        try {
            // Robolectric throws when the parent did not start this child for a result, and the
            // catch lets such children return as well.
            shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        } catch (RuntimeException notForResult) {
            // opened with startActivity
        }
        // Resuming and then idling lets the parent's onResume and anything it posted run before
        // the caller inspects it.
        controllers.get(parent).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock, for posted delays) until the condition holds. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline is wall clock, but each round moves the looper clock 100 ms: with 20 ms
        // sleeps a 10000 ms wait makes at most about 500 rounds, so up to about 50 seconds of
        // posted delays can run.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            // The real sleep gives other threads time to finish work and post their answers to the
            // looper.
            Thread.sleep(20);
        }
        // Returns false on timeout, so callers assert on the result.
        return false;
    }

    /** The screen the activity opens next, started, or null when it opens none in time. */
    public static Activity next(final Activity activity, long millis) throws Exception {
        // A one-element array lets the anonymous Callable hand the found intent back out.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns from the shadow's queue, so
                // a start that has been found is not reported again.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        }, millis);
        if (started[0] == null) {
            return null;
        }
        // The current screen is only paused, not stopped, and returnTo later resumes it.
        controllers.get(activity).pause();
        return start(started[0]);
    }

    public static void click(Activity activity, int id) {
        // A missing id makes findViewById return null and this throws a NullPointerException.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the gallery entry of the photo dialog just opened, and the gallery answers with the picture. */
    public static void pickFromGallery(Activity screen, android.net.Uri picked) {
        // Assumes the latest dialog is the photo menu the caller has just opened.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_photo_pick_gallery).performClick();
        // Takes the picker intent off the for-result queue and delivers a RESULT_OK answer
        // carrying the uri straight to the screen, so no gallery activity is ever built.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The texts of the shown TextViews with that id, anywhere on the activity's window. */
    public static List<String> texts(Activity activity, int id) {
        List<android.widget.TextView> views = new java.util.ArrayList<android.widget.TextView>();
        // Walks the whole decor view instead of using findViewById, which stops at the first
        // match, so every list row that repeats the id is seen.
        collect(activity.getWindow().getDecorView(), android.widget.TextView.class, views);
        List<String> texts = new java.util.ArrayList<String>();
        for (android.widget.TextView view : views) {
            // isShown drops views that are hidden themselves or that sit under a hidden or
            // detached parent.
            if (view.getId() == id && view.isShown()) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** Waits until a shown TextView with that id holds the text. */
    public static boolean waitForText(final Activity activity, final int id, final String text) throws Exception {
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A substring test: waiting for "3" succeeds on any shown text that contains it.
                for (String shown : texts(activity, id)) {
                    if (shown.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
    }

    /** Taps the row of the list that shows the text. */
    public static void clickRow(android.widget.AbsListView list, String text) {
        List<android.widget.TextView> views = new java.util.ArrayList<android.widget.TextView>();
        collect(list, android.widget.TextView.class, views);
        for (android.widget.TextView view : views) {
            if (view.getText().toString().contains(text)) {
                View row = view;
                // Climbs to the list's direct child, because getPositionForView and
                // performItemClick work on row views, not on labels nested inside them.
                while (row.getParent() != list) {
                    row = (View) row.getParent();
                }
                int position = list.getPositionForView(row);
                // Calls the list's item click listener with the same position and id that a tap
                // would deliver.
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Only the first matching row in tree order is tapped, and the test fails when no row
        // matches.
        throw new AssertionError("no row shows " + text);
    }

    /** Every view under root whose class is the given one. */
    public static <T extends View> void collect(View root, Class<T> type, List<T> into) {
        // The root itself is tested, and subclasses match too, so collecting TextView also gathers
        // Button and EditText.
        if (type.isInstance(root)) {
            into.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, into);
            }
        }
    }

    /** Taps the shown text, or the clickable view around it. */
    public static void clickText(Activity activity, int text) {
        List<android.widget.TextView> views = new java.util.ArrayList<android.widget.TextView>();
        collect(activity.getWindow().getDecorView(), android.widget.TextView.class, views);
        for (android.widget.TextView view : views) {
            // Needs the whole text to be equal, unlike texts and clickRow, and the resource id is
            // resolved to its string first.
            if (view.getText().toString().equals(activity.getString(text))) {
                View target = view;
                // Climbs to the nearest clickable ancestor, such as a row layout around a label
                // that has no listener of its own.
                while (!target.isClickable()) {
                    target = (View) target.getParent();
                }
                target.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(text));
    }

    /** The list inside a pull-to-refresh list. */
    public static android.widget.AbsListView list(Activity activity, int id) {
        // The id names the PullToRefreshListView wrapper, and getRefreshableView returns the list
        // inside it, which clickRow needs.
        return ((com.handmark.pulltorefresh.library.PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** Whether a shown TextView says exactly the text. */
    public static boolean shows(Activity activity, String text) {
        List<android.widget.TextView> views = new java.util.ArrayList<android.widget.TextView>();
        collect(activity.getWindow().getDecorView(), android.widget.TextView.class, views);
        for (android.widget.TextView view : views) {
            if (view.isShown() && view.getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** Every view with that id on the activity's window. */
    public static List<View> views(Activity activity, int id) {
        List<View> all = new java.util.ArrayList<View>();
        collect(activity.getWindow().getDecorView(), View.class, all);
        List<View> found = new java.util.ArrayList<View>();
        for (View view : all) {
            // There is no isShown check here, unlike in texts, so hidden views are returned too.
            if (view.getId() == id) {
                found.add(view);
            }
        }
        return found;
    }
}
