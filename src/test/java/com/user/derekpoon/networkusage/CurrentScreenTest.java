/*
 * Exercises the Current screen: the two switches that ask for phone-state and usage access, the
 * summary figures read from mDevice's records, the swipe that refreshes them, and the colour of
 * the quota bar. Each test writes settings and records before calling start, because the figures
 * are read when the screen is built and afterwards only on an upward swipe. Permission tests start
 * with granted false and answer the request, or return from the settings screen, by hand.
 */
package com.user.derekpoon.networkusage;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CurrentScreenTest extends AppFixture {

    /** Grants or denies the phone-state request that the switch makes, and returns the switch. */
    private Switch answerPhoneStateRequest(int result) {
        // Usage access is granted up front, so only the phone-state switch shows and the test
        // covers that request alone.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        start(false);
        Switch switchReadPhone = mActivity.findViewById(R.id.switchReadPhone);
        assertEquals(View.VISIBLE, switchReadPhone.getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.switchUsage).getVisibility());

        // Checking the switch is what makes the request; the request is then read back from the
        // activity shadow.
        switchReadPhone.setChecked(true);
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // The permission is also granted in the shadow, so any check made during the callback
        // agrees with the result array passed to it.
        if (result == PackageManager.PERMISSION_GRANTED)
            grantPhoneState();
        // Delivers the answer as the system would, using the request's own code.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        idle();
        return switchReadPhone;
    }

    @Test
    public void grantedPhoneStateHidesTheSwitchAndRebuildsTheScreen() {
        Switch switchReadPhone = answerPhoneStateRequest(PackageManager.PERMISSION_GRANTED);

        assertEquals(View.GONE, switchReadPhone.getVisibility());
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        assertNotNull(mActivity.findViewById(R.id.scrollViewCurrent));
    }

    @Test
    public void deniedPhoneStateUnchecksTheSwitchAndKeepsIt() {
        Switch switchReadPhone = answerPhoneStateRequest(PackageManager.PERMISSION_DENIED);

        assertFalse(switchReadPhone.isChecked());
        assertEquals(View.VISIBLE, switchReadPhone.getVisibility());
        // Without the permission the summary is never built, so its scroll view is absent.
        assertNull(mActivity.findViewById(R.id.scrollViewCurrent));
    }

    @Test
    public void usageAccessSwitchOpensTheSystemSettingsAndChecksTheResult() {
        grantPhoneState();
        // MODE_DEFAULT leaves usage access unset, so only the usage-access switch shows.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        start(false);
        Switch switchUsage = mActivity.findViewById(R.id.switchUsage);
        assertEquals(View.GONE, mActivity.findViewById(R.id.switchReadPhone).getVisibility());

        // back without access
        switchUsage.setChecked(true);
        // The switch opens the system usage-access settings for a result; receiveResult then plays
        // the return from that screen.
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.getAction());
        // Result code 0 with no data, the same in both halves of the test, so only the access mode
        // at the moment of return differs.
        shadowOf(mActivity).receiveResult(intent, 0, null);
        idle();
        assertFalse(switchUsage.isChecked());
        assertEquals(View.VISIBLE, switchUsage.getVisibility());

        // back with access
        switchUsage.setChecked(true);
        intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // Access is turned on before the return, as if the user allowed it in the settings screen.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(mActivity).receiveResult(intent, 0, null);
        idle();
        assertEquals(View.GONE, switchUsage.getVisibility());
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        assertNotNull(mActivity.findViewById(R.id.scrollViewCurrent));
    }

    @Test
    public void summaryShowsThePeriodTodayAndWeekFromTheRecords() {
        // The cut-off and week start are both set from today, so the billing period, the week and
        // the day all begin at today's midnight. Calendar counts Sunday as 1, so subtracting one
        // gives the 0-based weekday the setting stores.
        Calendar today = midnight(0);
        setting(R.string.pref_key_cut_off, today.get(Calendar.DAY_OF_MONTH))
                .putInt(mApplication.getString(R.string.pref_key_week_start), today.get(Calendar.DAY_OF_WEEK) - 1).commit();
        long start = today.getTimeInMillis();
        // Counted records: 1 MB local mobile, 3 MB roaming mobile and 5 MB wifi.
        mobile(start + 1000, MB, false);
        mobile(start + 3000, 3 * MB, true);
        wifi(start + 5000, 5 * MB);
        // left out: another subscriber, and a record before the billing period
        mDevice.addRecord(ConnectivityManager.TYPE_MOBILE, "310150999999999", start, start + 1000, 7 * MB, 0, false);
        // Starts two seconds before today's midnight, so it falls outside today, the week and the
        // billing period.
        mobile(start - 2000, 11 * MB, false);
        start(true);

        // The period ends one month after its start, which is today's midnight here.
        Calendar end = midnight(0);
        end.add(Calendar.MONTH, 1);
        assertEquals(DateFormat.getDateInstance().format(start), text(R.id.textViewValue));
        assertEquals(DateFormat.getDateInstance().format(end.getTime()), text(R.id.textViewValue1));
        // Period mobile is 1 MB local + 3 MB roaming = 4 MB. Value views 4 and 5 hold local and
        // roaming, 6 and 7 give 4 MB, and 8, 81, 83 and 89 each show only the 5 MB wifi record.
        assertEquals("4.00 MB", text(R.id.textViewValue3));
        assertEquals("1.00 MB", text(R.id.textViewValue4));
        assertEquals("3.00 MB", text(R.id.textViewValue5));
        assertEquals("4.00 MB", text(R.id.textViewValue6));
        assertEquals("4.00 MB", text(R.id.textViewValue7));
        assertEquals("5.00 MB", text(R.id.textViewValue8));
        assertEquals("5.00 MB", text(R.id.textViewValue81));
        assertEquals("5.00 MB", text(R.id.textViewValue83));
        assertEquals("5.00 MB", text(R.id.textViewValue89));
        // Days left are the milliseconds to the period end rounded up, so any part of a day counts
        // as a whole day. The first progress bar holds the same number.
        int days = (int) Math.ceil((end.getTimeInMillis() - System.currentTimeMillis()) / 86400000f);
        assertEquals(days + " days", text(R.id.textViewValue9));
        assertEquals(days, ((ProgressBar) mActivity.findViewById(R.id.progressBar1)).getProgress());
        // No quota is stored, so 1.0 in the default unit GB applies. 1024 MB minus 4 MB used
        // leaves 1020 MB, and 1020 / 1024 shows as 99 percent.
        assertEquals("1.0 GB", text(R.id.textViewValue2));
        assertEquals("1020.00 MB", text(R.id.textViewValue10));
        assertEquals(99, ((ProgressBar) mActivity.findViewById(R.id.progressBar2)).getProgress());
        assertTrue(text(R.id.textViewInfo).startsWith("Last update at "));
    }

    @Test
    public void onlyASwipeUpReadsTheFiguresAgain() {
        start(true);
        assertEquals("0.00 B", text(R.id.textViewValue6));
        // Added after start, so only a refresh can pick it up.
        mobile(midnight(0).getTimeInMillis(), 2048, false);

        // The finger moves down from 100 to 300, which leaves the figures as they were.
        swipe(100, 300);
        assertEquals("0.00 B", text(R.id.textViewValue6));
        swipe(300, 100);
        // 2048 bytes is 2 KB in powers of 1024.
        assertEquals("2.00 KB", text(R.id.textViewValue6));
    }

    @Test
    public void thisWeekStartsOnTheChosenWeekday() {
        // a week that starts tomorrow's weekday began six days ago
        Calendar weekStart = midnight(-6);
        setting(R.string.pref_key_week_start, weekStart.get(Calendar.DAY_OF_WEEK) - 1).commit();
        mobile(weekStart.getTimeInMillis(), MB, false);
        // Only the 1 MB record at the week's first midnight counts; the 2 MB record two seconds
        // earlier belongs to the week before.
        mobile(weekStart.getTimeInMillis() - 2000, 2 * MB, false);
        start(true);

        assertEquals("1.00 MB", text(R.id.textViewValue7));
        // %ta prints the abbreviated weekday name in the default locale, which is US here.
        assertEquals(String.format("This week (since %ta)", weekStart), text(R.id.textViewHeading7));
    }

    @Test
    public void quotaBarIsGreenYellowOrRedAgainstTheThresholds() {
        // A 10 MB quota makes the remaining share read directly as a percentage.
        settings().putFloat(mApplication.getString(R.string.pref_key_quota), 10)
                .putInt(mApplication.getString(R.string.pref_key_quota_unit), Helper.Unit.MB.ordinal()).commit();
        long today = midnight(0).getTimeInMillis();
        start(true);
        ProgressBar bar = mActivity.findViewById(R.id.progressBar2);
        assertEquals("10.0 MB", text(R.id.textViewValue2));
        // Nothing is used yet, so all 10 MB remain and the bar starts green.
        assertEquals(Color.GREEN, bar.getProgressTintList().getDefaultColor());

        // 6 MB of 10 left: under the first threshold, 75
        mobile(today, 4 * MB, false);
        swipe(300, 100);
        // The bar is looked up again after every refresh, because the refreshed screen may hold a
        // new view.
        bar = mActivity.findViewById(R.id.progressBar2);
        assertEquals(60, bar.getProgress());
        assertEquals(Color.YELLOW, bar.getProgressTintList().getDefaultColor());

        // 4 MB left: under the second, 50
        mobile(today, 2 * MB, false);
        swipe(300, 100);
        bar = mActivity.findViewById(R.id.progressBar2);
        // The second record adds to the first, so 4 + 2 = 6 MB is used. That leaves 4 MB, which is
        // 40 percent, below 50, so the bar is red.
        assertEquals("4.00 MB", text(R.id.textViewValue10));
        assertEquals(Color.RED, bar.getProgressTintList().getDefaultColor());
    }
}
