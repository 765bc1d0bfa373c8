/*
 * Shared Robolectric setup for the screen tests. Before each test it fixes the locale, installs
 * the network-statistics device held in mDevice, runs AsyncTasks inline and stores IMSI as the
 * chosen subscriber. A test then adds traffic with mobile and wifi, sets permissions and settings,
 * calls start to build MainActivity, and drives it with showPage and swipe, reading results with
 * text. Every step that posts work ends with idle, so queued main-looper tasks finish before any
 * assertion runs.
 */
package com.user.derekpoon.networkusage;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the launcher would, on a device whose network statistics are the stand-in
 * and whose permissions each test chooses.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

    /**
     * Fifteen digits, the length the More IMSI dialog accepts. Mobile records carry this id, so
     * they count as the stored subscriber's traffic.
     */
    static final String IMSI = "310150123456789";
    /**
     * One megabyte in powers of 1024, matching Helper.getFormattedUsage, so n * MB prints as "n.00
     * MB".
     */
    static final long MB = 1024 * 1024;

    Application mApplication;
    NetworkStatsStandIn mDevice;
    ActivityController<MainActivity> mController;
    MainActivity mActivity;

    @Before
    public void setUpDevice() {
        // Pins the locale so number and date formats, and the weekday printed in the week heading,
        // match the expected strings.
        Locale.setDefault(Locale.US);
        mApplication = RuntimeEnvironment.getApplication();
        mDevice = NetworkStatsStandIn.install();
        // Runs each AsyncTask on the calling thread, so a report or refresh finishes inside the
        // click that starts it. Tests that watch the loading state replace this with a list that
        // collects the tasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Commits synchronously, so the stored subscriber is in place before any test builds the
        // activity.
        settings().putString(mApplication.getString(R.string.pref_key_IMSI), IMSI).commit();
    }

    void grantPhoneState() {
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    void setUsageAccess(int mode) {
        // Usage-stats access is an app op, not a runtime permission, so it is set in the
        // AppOpsManager shadow for this app's uid and package.
        shadowOf((AppOpsManager) mApplication.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), mApplication.getPackageName(), mode);
    }

    SharedPreferences.Editor settings() {
        return mApplication.getSharedPreferences(Helper.SETTINGS, Context.MODE_PRIVATE).edit();
    }

    /**
     * Returns the editor uncommitted so callers can chain more puts; nothing is stored until
     * commit.
     */
    SharedPreferences.Editor setting(int key, int value) {
        return settings().putInt(mApplication.getString(key), value);
    }

    /**
     * With granted false, the test must set any permissions itself before calling; permissions it
     * leaves unset are not granted.
     */
    void start(boolean granted) {
        if (granted) {
            grantPhoneState();
            setUsageAccess(AppOpsManager.MODE_ALLOWED);
        }
        // setup takes the activity through create, start, resume and visible, so it ends up on
        // screen as it would after a launch.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        idle();
    }

    /**
     * Switches page without smooth scrolling, then idles so the new page's fragment exists before
     * the test looks for its views.
     */
    void showPage(int page) {
        ((ViewPager) mActivity.findViewById(R.id.viewPager)).setCurrentItem(page, false);
        idle();
    }

    String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Swipes over the Current screen from fromY to toY. */
    void swipe(float fromY, float toY) {
        View view = mActivity.findViewById(R.id.scrollViewCurrent);
        // Down and up at x 50, ten milliseconds apart, with no move between them. The direction
        // comes from fromY and toY: swipe(300, 100) moves up by 200, and swipe(100, 300) moves
        // down.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, toY, 0));
        idle();
    }

    /** A mobile record of the stored subscriber, one second long. */
    void mobile(long start, long bytes, boolean roaming) {
        // Splits bytes between received and sent, with the odd byte going to sent. For example, 3
        // bytes gives 1 received and 2 sent, so the record's total is always exactly bytes.
        mDevice.addRecord(ConnectivityManager.TYPE_MOBILE, IMSI, start, start + 1000, bytes / 2, bytes - bytes / 2, roaming);
    }

    void wifi(long start, long bytes) {
        // Wifi records carry no subscriber id and put every byte on the received side.
        mDevice.addRecord(ConnectivityManager.TYPE_WIFI, null, start, start + 1000, bytes, 0, false);
    }

    /** Midnight of today plus days. */
    static Calendar midnight(int days) {
        Calendar calendar = Calendar.getInstance();
        // The time of day is cleared first, so adding days moves in whole days from today's start
        // in the default time zone.
        Helper.setToMidnight(calendar);
        calendar.add(Calendar.DATE, days);
        return calendar;
    }

    static void idle() {
        // Runs everything queued on the main looper, including the results the inline AsyncTasks
        // post back.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
