/*
 * Tests the History screen's report table. The table has a row per day, week or month between the
 * stored start and end dates, each row holding mobile, local, roaming and wifi totals from
 * mDevice's records. reportRange writes the settings before start or before a button press, and
 * rows are read back as cell texts. One test holds the AsyncTask in a list to see the loading
 * state; another recreates the activity while a billing-cycle report is pending.
 */
package com.user.derekpoon.networkusage;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class HistoryScreenTest extends AppFixture {

    private List<String> row(int row) {
        // Child 0 is the header row, so data rows are numbered from 1.
        ViewGroup line = (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.tableFixHeaders)).getChildAt(row);
        List<String> cells = new ArrayList<>();
        for (int column = 0; column < line.getChildCount(); column++)
            cells.add(((BasicCellViewGroup) line.getChildAt(column)).mTextView.getText().toString());
        return cells;
    }

    private int rows() {
        return ((ViewGroup) mActivity.findViewById(R.id.tableFixHeaders)).getChildCount() - 1;
    }

    private static String date(Calendar calendar) {
        // Uses the same default-locale date format as the table's first column.
        return DateFormat.getDateInstance().format(calendar.getTime());
    }

    private void reportRange(Helper.ReportType type, Calendar start, Calendar end) {
        // A null end stores the default-end flag as true and an end date of 0; otherwise the flag
        // is false and the end's time is stored.
        setting(R.string.pref_key_report_type, type.ordinal())
                .putLong(mApplication.getString(R.string.pref_key_start_date), start.getTimeInMillis())
                .putBoolean(mApplication.getString(R.string.pref_key_end_date_default), end == null)
                .putLong(mApplication.getString(R.string.pref_key_end_date), end == null ? 0 : end.getTimeInMillis()).commit();
    }

    @Test
    public void reportShowsOneRowPerDayUntilNowWhileTheIndicatorRuns() {
        reportRange(Helper.ReportType.DAILY, midnight(-2), null);
        // Yesterday gets 1 KB local and 2 KB roaming, so its row shows 3 KB mobile.
        mobile(midnight(-1).getTimeInMillis(), 1024, false);
        mobile(midnight(-1).getTimeInMillis(), 2048, true);
        wifi(midnight(0).getTimeInMillis(), 3072);
        start(true);
        showPage(1);
        List<Runnable> running = new ArrayList<>();
        // From here AsyncTasks are queued instead of run, so the screen can be checked while the
        // report is pending.
        ShadowPausedAsyncTask.overrideExecutor(running::add);

        mActivity.findViewById(R.id.buttonReport).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.tableFixHeaders).getVisibility());
        // Runs the queued report; idle then delivers its result on the main thread.
        running.get(0).run();
        idle();

        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tableFixHeaders).getVisibility());
        assertEquals(Arrays.asList("Date", "Mobile", "Local", "Roaming", "Wifi"), row(0));
        // Two days ago through today makes three daily rows, and a day with no records still gets
        // a row.
        assertEquals(3, rows());
        assertEquals(Arrays.asList(date(midnight(-2)), "0.00 B", "0.00 B", "0.00 B", "0.00 B"), row(1));
        assertEquals(Arrays.asList(date(midnight(-1)), "3.00 KB", "1.00 KB", "2.00 KB", "0.00 B"), row(2));
        assertEquals(Arrays.asList(date(midnight(0)), "0.00 B", "0.00 B", "0.00 B", "3.00 KB"), row(3));
    }

    @Test
    public void reportTypeSetsTheRowsAndAnUncheckedDefaultEndsAtTheEndDate() {
        // a Wednesday start goes back to Sunday, and rows run until the one holding the end
        reportRange(Helper.ReportType.WEEKLY, new GregorianCalendar(2025, Calendar.MARCH, 12),
                new GregorianCalendar(2025, Calendar.MARCH, 22));
        start(true);
        showPage(1);
        // The start's week and the following one, which holds the end, make two rows.
        assertEquals(2, rows());
        assertEquals(date(new GregorianCalendar(2025, Calendar.MARCH, 9)), row(1).get(0));
        assertEquals(date(new GregorianCalendar(2025, Calendar.MARCH, 16)), row(2).get(0));

        // months start on the cut-off day, the first before the start date
        reportRange(Helper.ReportType.MONTHLY, new GregorianCalendar(2025, Calendar.MARCH, 10),
                new GregorianCalendar(2025, Calendar.MAY, 20));
        // The cut-off is stored after the range but before the button press, so the new report
        // reads it.
        setting(R.string.pref_key_cut_off, 15).commit();
        mActivity.findViewById(R.id.buttonReport).performClick();
        idle();
        // A start on the 10th comes before that month's cut-off on the 15th, so the first row
        // starts on the 15th of the month before. Monthly rows then run to the one holding the
        // end, four in all.
        assertEquals(4, rows());
        assertEquals(date(new GregorianCalendar(2025, Calendar.FEBRUARY, 15)), row(1).get(0));
        assertEquals(date(new GregorianCalendar(2025, Calendar.MAY, 15)), row(4).get(0));
    }

    @Test
    public void billingCycleShowsEachDaySinceTheBillingStartAndComesBack() {
        Calendar billingStart = midnight(-3);
        // The cut-off is the day of the month three days ago, so the billing period began then.
        setting(R.string.pref_key_cut_off, billingStart.get(Calendar.DAY_OF_MONTH)).commit();
        mobile(midnight(0).getTimeInMillis(), 5 * MB, false);
        start(true);
        showPage(1);

        mActivity.findViewById(R.id.buttonBillingCycle).performClick();
        idle();
        // Three days ago through today gives four daily rows, and today's 5 MB local record fills
        // the last one.
        assertEquals(4, rows());
        assertEquals(date(billingStart), row(1).get(0));
        assertEquals(Arrays.asList(date(midnight(0)), "5.00 MB", "5.00 MB", "0.00 B", "0.00 B"), row(4));

        // recreated while the report still runs, the closed screen's report is dropped
        List<Runnable> running = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        // The click queues a report for the old activity, and recreate replaces that activity
        // before the report runs.
        mActivity.findViewById(R.id.buttonBillingCycle).performClick();
        mController.recreate();
        // The fixture's reference moves to the new activity, so later lookups read its views.
        mActivity = mController.get();
        running.forEach(Runnable::run);
        idle();
        assertEquals(4, rows());
        assertEquals(date(billingStart), row(1).get(0));
    }
}
