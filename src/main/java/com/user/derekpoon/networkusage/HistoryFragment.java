/*
 * Shows past mobile and Wi-Fi data usage as a table with one row per reporting period.
 * onCreateView measures the header labels with a measuring TextView to size the columns, wires two
 * buttons that pick a report kind, and starts the kind last chosen; that choice survives
 * recreation through the saved state. Each report runs in a ReportTask. Its background step
 * queries NetworkStatsManager period by period into row labels and four usage strings. Its
 * post-execute step measures those strings, widens the columns, installs a new table adapter and
 * swaps the loading indicator for the table.
 */
package com.user.derekpoon.networkusage;

import android.app.Activity;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * History fragment
 */
public class HistoryFragment extends Fragment
{
    private static final String ROW_HEADER = "Date";
    /**
     * Column order for the whole table: each contents row is built in this order, and HEADERS[i]
     * owns width slot i + 1.
     */
    private static final List<String> HEADERS = Arrays.asList("Mobile", "Local", "Roaming", "Wifi");
    private static final String bundle_lastReportType = "bundle_lastReportType";
    /**
     * Shared by every fragment instance and every ReportTask. Slot 0 is the date column and slot i
     * + 1 is HEADERS[i]. Every write takes the max with the old value, so these widths only ever
     * grow.
     */
    private static int[] defaultViewWidth = new int[HEADERS.size() + 1];
    private static int defaultViewHeight;
    /**
     * The ordinal is what goes into the saved Bundle, so reordering these constants changes what a
     * saved state restores to.
     */
    private enum REPORT_TYPE
    {
        DEFAULT, BILLING
    }
    /**
     * Set before each report starts and saved with the state, so a recreated screen reruns the
     * same kind of report.
     */
    private REPORT_TYPE mLastReportType;
    private int measureWidth;
    private int measureHeight;
    /**
     * Used only for measuring. getViewDimension leaves its results in measureWidth and
     * measureHeight, and callers read them right after each call.
     */
    private TextView measureView;

    public static HistoryFragment newInstance()
    {
        return new HistoryFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored as an index into REPORT_TYPE.values(), which onCreate reads back.
        outState.putInt(bundle_lastReportType, this.mLastReportType.ordinal());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
        {
            mLastReportType = REPORT_TYPE.DEFAULT;
        }
        else
        {
            REPORT_TYPE[] reportType = REPORT_TYPE.values();
            // For example, a saved 1 restores values()[1], which is BILLING.
            mLastReportType = reportType[savedInstanceState.getInt(bundle_lastReportType)];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_history, container, false);
        final AVLoadingIndicatorView loadingIcon = view.findViewById(R.id.loading);
        // Shown at once because the switch below always starts a report whose onPostExecute hides
        // it again.
        loadingIcon.setVisibility(View.VISIBLE);

        /*set up content*/
        measureView = view.findViewById(R.id.measure);
        // measureView must already be assigned here, because getViewDimension reads it.
        getViewDimension(ROW_HEADER);
        // For example, if "Date" measures 80 px and an earlier instance already stored 95, slot 0
        // stays 95.
        defaultViewWidth[0] = Math.max(defaultViewWidth[0], measureWidth);
        defaultViewHeight = Math.max(defaultViewHeight, measureHeight);

        for (int i = 0; i < HEADERS.size(); i++)
        {
            getViewDimension(HEADERS.get(i));
            defaultViewWidth[i + 1] = Math.max(defaultViewWidth[i + 1], measureWidth);
            defaultViewHeight = Math.max(defaultViewHeight, measureHeight);
        }

        view.findViewById(R.id.scrollViewHistory).setBackgroundColor(Helper.getPreferenceBackgroundColor(getActivity()));
        final TableFixHeaders tableFixHeaders = view.findViewById(R.id.tableFixHeaders);
        tableFixHeaders.setBackgroundColor(Helper.getPreferenceBackgroundColor(getActivity()));

        // Holds headers only, so the header row shows while the first report loads; ReportTask
        // later replaces this adapter.
        final BasicTableFixHeaderAdapter basicTableFixHeaderAdapter = new BasicTableFixHeaderAdapter(getActivity(),
                defaultViewWidth, defaultViewHeight, defaultViewHeight);
        basicTableFixHeaderAdapter.setFirstHeader(ROW_HEADER);
        basicTableFixHeaderAdapter.setHeader(HEADERS);
        tableFixHeaders.setAdapter(basicTableFixHeaderAdapter);


        view.findViewById(R.id.buttonReport).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showLoading(tableFixHeaders, loadingIcon);

                // The kind is recorded before the task starts, so a recreation during loading
                // reruns the same report.
                mLastReportType = REPORT_TYPE.DEFAULT;
                new ReportTask(getActivity()).execute();
            }
        });

        view.findViewById(R.id.buttonBillingCycle).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showLoading(tableFixHeaders, loadingIcon);
                mLastReportType = REPORT_TYPE.BILLING;
                doBillingReport();
            }
        });

        // On a first creation this is DEFAULT; after recreation it is whichever report was last
        // chosen.
        switch(this.mLastReportType)
        {
            case DEFAULT:
                new ReportTask(getActivity()).execute();
                break;
            case BILLING:
                doBillingReport();
                break;
            default:
                break;
        }

        return view;
    }

    private void doBillingReport()
    {
        // The billing report runs from the billing start up to now, always one row per day.
        Calendar calendarStart = Helper.getBillingStartDate(getActivity());
        Calendar calendarEnd = Calendar.getInstance();
        new ReportTask(getActivity(),
                calendarStart, calendarEnd, Helper.ReportType.DAILY).execute();
    }

    private void showLoading(TableFixHeaders tableFixHeaders,
                             AVLoadingIndicatorView loadingIcon)
    {
        tableFixHeaders.setVisibility(View.INVISIBLE);
        loadingIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Returns nothing; the size lands in measureWidth and measureHeight, which the next caller
     * read overwrites.
     */
    private void getViewDimension(String view)
    {
        measureView.setText(view);
        measureView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        measureWidth = measureView.getMeasuredWidth();
        measureHeight = measureView.getMeasuredHeight();
    }

    /**
     * As a static nested class it holds no implicit reference to the fragment, and it reaches the
     * activity only through a weak reference.
     */
    private static class ReportTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * One list of four formatted usages per period, in HEADERS order. It is filled in the
         * background and read in onPostExecute.
         */
        List<List<String>> contents;
        /**
         * One single-element list per period holding the period's start date, matching contents
         * row for row.
         */
        List<List<String>> rowHead;
        private WeakReference<Activity> mContext;
        private int measureWidth;
        private int measureHeight;
        /**
         * True only for the explicit-range constructor; then the stored range and type replace the
         * preference values in getContent.
         */
        private boolean special;
        private Calendar mCalendarStart;
        private Calendar mCalendarEnd;
        private Helper.ReportType mReportType;

        ReportTask(Activity context)
        {
            this.mContext = new WeakReference<>(context);
            this.special = false;
        }

        ReportTask(Activity context,
                   Calendar calendarStart,
                   Calendar calendarEnd,
                   Helper.ReportType reportType)
        {
            this.mContext = new WeakReference<>(context);
            // The task keeps its own copies, so later changes to the caller's calendars do not
            // move the range.
            this.mCalendarStart = (Calendar) calendarStart.clone();
            this.mCalendarEnd = (Calendar) calendarEnd.clone();
            this.mReportType = reportType;
            this.special = true;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            getContent();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // A screen closed or recreated while the queries ran no longer holds these views. The
            // new one runs its own report.
            Activity activity = mContext.get();
            if (activity == null || activity.isDestroyed())
                return;
            // The local strong reference keeps the activity reachable, so the mContext.get() calls
            // inside getData return this same activity.
            getData();

            activity.findViewById(R.id.tableFixHeaders).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
        }

        private void getData()
        {
            TextView textView = mContext.get().findViewById(R.id.measure);
            // A per-report copy: widening it for long usage strings never changes the static
            // defaults that later reports start from.
            int[] viewWidth = Arrays.copyOf(defaultViewWidth, defaultViewWidth.length);
            int viewHeight = defaultViewHeight;

            for (List<String> s : rowHead)
            {
                // Each row header holds exactly one string, the date.
                getViewDimension(textView, s.get(0));
                viewWidth[0] = Math.max(viewWidth[0], measureWidth);
                viewHeight = Math.max(viewHeight, measureHeight);
            }

            for (List<String> list : contents)
            {
                for (int i = 0; i < HEADERS.size(); i++)
                {
                    getViewDimension(textView, list.get(i));
                    viewWidth[i + 1] = Math.max(viewWidth[i + 1], measureWidth);
                    viewHeight = Math.max(viewHeight, measureHeight);
                }
            }

            /*set up content*/
            BasicTableFixHeaderAdapter basicTableFixHeaderAdapter = new BasicTableFixHeaderAdapter(mContext.get(),
                    viewWidth, viewHeight, viewHeight);
            basicTableFixHeaderAdapter.setFirstHeader(ROW_HEADER);
            basicTableFixHeaderAdapter.setHeader(HEADERS);
            basicTableFixHeaderAdapter.setBody(contents);
            basicTableFixHeaderAdapter.setFirstBody(rowHead);
            basicTableFixHeaderAdapter.setSection(contents);

            final TableFixHeaders tableFixHeaders = mContext.get().
                    findViewById(R.id.tableFixHeaders);
            tableFixHeaders.setAdapter(basicTableFixHeaderAdapter);
        }

        /**
         * Writes this task's own measureWidth and measureHeight, not the fragment's fields of the
         * same names.
         */
        private void getViewDimension(TextView textView, String view)
        {
            textView.setText(view);
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            measureWidth = textView.getMeasuredWidth();
            measureHeight = textView.getMeasuredHeight();
        }

        private void getContent()
        {
            // Held for the whole run, so a screen closed meanwhile is not collected halfway.
            Activity context = this.mContext.get();
            // rowHead and contents stay null here. A cleared weak reference stays cleared, so
            // onPostExecute also sees null and returns before getData reads them.
            if (context == null)
                return;

            Calendar calendarStart;
            if (this.special)
                calendarStart = this.mCalendarStart;
            else
            {
                calendarStart = Calendar.getInstance();
                calendarStart.setTimeInMillis(Helper.getPreferenceStartDate(context));
            }

            Calendar calendarEnd;
            if (this.special)
                calendarEnd = this.mCalendarEnd;
            else
            {
                calendarEnd = Calendar.getInstance();

                // The end is now unless the preferences hold a custom end date.
                if (!Helper.getPreferenceEndDateDefault(context))
                    calendarEnd.setTimeInMillis(Helper.getPreferenceEndDate(context));
            }

            Helper.ReportType reportType;
            if (this.special)
                reportType = this.mReportType;
            else
                reportType = Helper.getPreferenceReportType(context);

            String IMSI = Helper.getPreferenceIMSI(context);
            int cutOffDay = Helper.getPreferenceCutoff(context);

            rowHead = new ArrayList<>();
            contents = new ArrayList<>();
            // Below API 23 or without usage access, both lists stay empty and the table shows
            // headers only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Helper.isAccessGranted(context))
            {
                NetworkStatsManager networkStatsManager = context.
                        getSystemService(NetworkStatsManager.class);
                // The start of period 0. The switch aligns it for weekly and monthly reports and
                // leaves it unchanged for daily ones.
                Calendar calendarReference = (Calendar) calendarStart.clone();

                switch (reportType)
                {
                    case WEEKLY:
                        // DAY_OF_WEEK is 1 for Sunday, so this moves back to Sunday. For example,
                        // a Wednesday (4) goes back 3 days, and the time of day is kept.
                        calendarReference.add(Calendar.DAY_OF_WEEK, - (calendarReference.get(Calendar.DAY_OF_WEEK) - 1));
                        break;
                    case MONTHLY:
                        calendarReference.set(Calendar.DAY_OF_MONTH, cutOffDay);
                        // With cut-off 15, a start on the 10th gives the 15th of the previous
                        // month, and a start on the 20th gives the 15th of the same month.
                        if (cutOffDay > calendarStart.get(Calendar.DAY_OF_MONTH))
                            calendarReference.add(Calendar.MONTH, -1);
                        break;
                }

                // There is no loop bound. The only exit is the break at the end, so at least one
                // row is always added.
                for (int i = 0; ; i++)
                {
                    long rx_mobile = 0,
                            tx_mobile = 0,
                            rx_mobile_local = 0,
                            tx_mobile_local = 0,
                            rx_mobile_roaming = 0,
                            tx_mobile_roaming = 0,
                            rx_wifi = 0,
                            tx_wifi = 0;
                    // Period i spans reference plus i units up to reference plus i + 1 units.
                    // Daily periods therefore begin at the start's time of day.
                    Calendar queryStartTime = (Calendar) calendarReference.clone();
                    Calendar queryEndTime = (Calendar) calendarReference.clone();
                    switch (reportType)
                    {
                        case DAILY:
                            queryStartTime.add(Calendar.DAY_OF_MONTH, i);
                            queryEndTime.add(Calendar.DAY_OF_MONTH, i + 1);
                            break;
                        case WEEKLY:
                            queryStartTime.add(Calendar.DAY_OF_MONTH, i * 7);
                            queryEndTime.add(Calendar.DAY_OF_MONTH, (i + 1) * 7);
                            break;
                        case MONTHLY:
                            queryStartTime.add(Calendar.MONTH, i);
                            queryEndTime.add(Calendar.MONTH, i + 1);
                            break;
                    }

                    boolean ongoing;
                    // Daily example from Monday 00:00 to an end of Wednesday 10:00: the Monday and
                    // Tuesday periods end before the end time, and the Wednesday period ends
                    // Thursday 00:00, so it is the third and last row.
                    if (queryEndTime.getTimeInMillis() < calendarEnd.getTimeInMillis())
                        ongoing = true;
                    else
                        ongoing = false;

                    try
                    {
                        // If the manager is null, the row is still added in finally with all
                        // counts at zero.
                        if (networkStatsManager != null)
                        {
                            NetworkStats networkStats;
                            networkStats = networkStatsManager.querySummary(
                                    ConnectivityManager.TYPE_MOBILE,
                                    IMSI,
                                    queryStartTime.getTimeInMillis(),
                                    queryEndTime.getTimeInMillis());

                            // The do-while reads one bucket before it first checks hasNextBucket.
                            do
                            {
                                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                                networkStats.getNextBucket(bucket);
                                // getRoaming exists only from API 24. A bucket with any other
                                // roaming state counts only toward the mobile total.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    switch (bucket.getRoaming())
                                    {
                                        case NetworkStats.Bucket.ROAMING_NO:
                                            rx_mobile_local += bucket.getRxBytes();
                                            tx_mobile_local += bucket.getTxBytes();
                                            break;
                                        case NetworkStats.Bucket.ROAMING_YES:
                                            rx_mobile_roaming += bucket.getRxBytes();
                                            tx_mobile_roaming += bucket.getTxBytes();
                                            break;
                                        default:
                                            break;
                                    }
                                // The total counts every bucket whatever its roaming state.
                                rx_mobile += bucket.getRxBytes();
                                tx_mobile += bucket.getTxBytes();
                            } while (networkStats.hasNextBucket());
                            networkStats.close();

                            // Only API 23 gets here, since the outer branch needs at least API 23.
                            // Each value becomes -1, so the local and roaming columns are given
                            // -2, a negative sum no real byte count can produce.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                                rx_mobile_local = tx_mobile_local = rx_mobile_roaming = tx_mobile_roaming = -1;

                            // Wi-Fi is queried over the same interval and with the same subscriber
                            // argument as mobile.
                            networkStats = networkStatsManager.querySummary(
                                    ConnectivityManager.TYPE_WIFI,
                                    IMSI,
                                    queryStartTime.getTimeInMillis(),
                                    queryEndTime.getTimeInMillis());

                            do
                            {
                                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                                networkStats.getNextBucket(bucket);
                                rx_wifi += bucket.getRxBytes();
                                tx_wifi += bucket.getTxBytes();
                            } while (networkStats.hasNextBucket());
                            networkStats.close();
                        }
                    }
                    catch (RemoteException e)
                    {
                        // After a failed query, finally still adds the row with the counts reached
                        // so far, so every period keeps its row.
                        e.printStackTrace();
                    }
                    finally
                    {
                        rowHead.add(Collections.singletonList(
                                    DateFormat.getDateInstance().format(queryStartTime.getTimeInMillis())));
                        contents.add(Arrays.asList(
                                Helper.getFormattedUsage(rx_mobile + tx_mobile, context),
                                Helper.getFormattedUsage(rx_mobile_local + tx_mobile_local, context),
                                Helper.getFormattedUsage(rx_mobile_roaming + tx_mobile_roaming, context),
                                Helper.getFormattedUsage(rx_wifi + tx_wifi, context)
                        ));
                    }

                    // When the period ends at or after calendarEnd it contains the end of the
                    // range, so it is the final row.
                    if (!ongoing)
                        break;
                }
            }
        }
    }
}
