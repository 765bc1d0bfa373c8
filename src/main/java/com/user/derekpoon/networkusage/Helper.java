/*
 * Static helpers for a data-usage app. getUsage asks NetworkStatsManager for a summary over a time
 * window and the stored subscriber id, and adds up received and sent bytes into a Usage. The other
 * helpers read settings from the private "MySettings" preference file, using resource strings as
 * keys and a fixed default for each, work out the current billing period start from the cutoff
 * day, collect subscriber ids from active subscriptions, check the usage-stats app op, and turn
 * byte counts into readable text.
 */
package com.user.derekpoon.networkusage;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class Helper {


    /**
     * 1024^3 = 1073741824 still fits in an int, but any larger unit would overflow.
     */
    static final int GIGA_BYTE = 1024 * 1024 * 1024;
    static final int MEGA_BYTE = 1024 * 1024;
    private static final int KILO_BYTE = 1024;

    static final String SETTINGS = "MySettings";



    /**
     * start and end are epoch milliseconds. If the manager is missing or the query throws
     * RemoteException, the Usage is returned as constructed, with nothing added.
     */
    static Usage getUsage(Context context, int networkType, long start, long end) {
        Usage u = new Usage();
        NetworkStatsManager networkStatsManager = context.getSystemService(NetworkStatsManager.class);

        try {
            if(networkStatsManager != null) {
                NetworkStats stats = networkStatsManager.querySummary(networkType, Helper.getPreferenceIMSI(context), start, end);
                // A do-while reads the first bucket before checking hasNextBucket, then keeps
                // reading until no bucket is left.
                do {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    stats.getNextBucket(bucket);

                    // Bucket.getRoaming exists from API 24 on. Buckets whose roaming state is
                    // neither NO nor YES fall through the switch and count only toward the plain
                    // totals below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        switch(bucket.getRoaming()) {
                            case NetworkStats.Bucket.ROAMING_NO:
                                u.incRx_local(bucket.getRxBytes());
                                u.incTx_local(bucket.getTxBytes());
                                break;
                            case NetworkStats.Bucket.ROAMING_YES:
                                u.incRx_roaming(bucket.getRxBytes());
                                u.incTx_roaming(bucket.getTxBytes());
                                break;
                        }
                    }

                    // The plain totals get every bucket, whatever its roaming state. On older
                    // versions these are the only figures filled in.
                    u.incRx(bucket.getRxBytes());
                    u.incTx(bucket.getTxBytes());

                } while (stats.hasNextBucket());
                // Closing the NetworkStats releases the query's resources once all buckets have
                // been read.
                stats.close();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return u;
    }


    /**
     * Falls back to the R.string.invalid text when no id is stored. getPreferenceIMSIList strips
     * that same text from its result.
     */
    static String getPreferenceIMSI(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return preferences.getString(context.getResources().getString(R.string.pref_key_IMSI),
                context.getResources().getString(R.string.invalid));
    }

    /**
     * Example with months zero-based: today is 10 March (month 2) and the cutoff is 15. Since 10 <
     * 15, month becomes 1, and January 15 plus 1 month gives 15 Feb 00:00. On 20 March the result
     * is 15 March. On 5 January month becomes -1, and add() rolls back to 15 December of the
     * previous year.
     */
    static Calendar getBillingStartDate(Context context) {

        Calendar date = Calendar.getInstance();
        int month = date.get(Calendar.MONTH);

        // get cutoff day from preference
        int cutoff = getPreferenceCutoff(context);

        // A day before the cutoff means the current period began in the previous month.
        if(date.get(Calendar.DAY_OF_MONTH) < cutoff) {
            month = month - 1;
        }
        // set to the minimum month, then move forward by the month offset
        date.set(Calendar.MONTH, date.getMinimum(Calendar.MONTH));
        // The day is set while the month is January, which has 31 days, so any cutoff up to 31 is
        // valid. add() later clamps it to shorter months, so a cutoff of 31 lands on 28 or 29
        // February.
        date.set(Calendar.DAY_OF_MONTH, cutoff);
        setToMidnight(date);
        date.add(Calendar.MONTH, month);

        return date;
    }

    /**
     * With the default cutoff of 1, a period starts on the first day of each month.
     */
    static int getPreferenceCutoff(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return preferences.getInt(context.getResources().getString(R.string.pref_key_cut_off), 1);
    }

    /**
     * Changes the given Calendar in place. HOUR_OF_DAY is the 24-hour field, so the time becomes
     * 00:00:00.000.
     */
    static void setToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The stored int is used as an index into Weekday.values(), so it must be 0 to 6. The default
     * 0 is SUNDAY.
     */
    static Weekday getPreferenceWeekStart(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        int value = preferences.getInt(
                context.getResources().getString(R.string.pref_key_week_start), Weekday.SUNDAY.ordinal());

        Weekday[] days = Weekday.values();
        return days[value];
    }

    /**
     * The labels are fixed English abbreviations and do not follow the device locale.
     */
    static String getFormattedDayOfWeek(Weekday day) {
        String str;

        switch (day) {
            case MONDAY:
                str = "Mon";
                break;
            case TUESDAY:
                str = "Tue";
                break;
            case WEDNESDAY:
                str = "Wed";
                break;
            case THURSDAY:
                str = "Thu";
                break;
            case FRIDAY:
                str = "Fri";
                break;
            case SATURDAY:
                str = "Sat";
                break;
            case SUNDAY:
                str = "Sun";
                break;
            default:
                str = "--";
        }
        return str;
    }

    // return primary background color
    static int getPreferenceBackgroundColor(Context context) {
        // The default colour is read from resources with a null theme.
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return preferences.getInt(
                context.getResources().getString(R.string.pref_key_background_color), context.getResources().getColor(R.color.mainBackground, null));
    }

    // return primary text color
    static int getPreferenceTextColor(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return preferences.getInt(
                context.getResources().getString(R.string.pref_key_text_color), context.getResources().getColor(R.color.black, null));
    }

    /**
     * With nothing stored, the start defaults to Build.TIME, the time in milliseconds when the
     * system build was made.
     */
    static long getPreferenceStartDate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return preferences.getLong(
                context.getResources().getString(R.string.pref_key_start_date),
                android.os.Build.TIME);
    }

    /**
     * The default is the current time, taken fresh on each call.
     */
    static long getPreferenceEndDate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return preferences.getLong(
                context.getResources().getString(R.string.pref_key_end_date),
                Calendar.getInstance().getTimeInMillis());
    }

    static boolean getPreferenceEndDateDefault(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return preferences.getBoolean(
                context.getResources().getString(R.string.pref_key_end_date_default),
                true);
    }

    /**
     * Unlike the weekday lookup, any stored value that is neither DAILY's nor WEEKLY's ordinal,
     * including out-of-range ones, gives MONTHLY.
     */
    static ReportType getPreferenceReportType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        int value = preferences.getInt(
                context.getResources().getString(R.string.pref_key_report_type),
                ReportType.MONTHLY.ordinal());

        if(value == ReportType.DAILY.ordinal()) {
            return ReportType.DAILY;
        } else {
            if (value == ReportType.WEEKLY.ordinal()) {
                return ReportType.WEEKLY;
            } else {
                return ReportType.MONTHLY;
            }
        }
    }

    /**
     * The default is 75 when nothing is stored.
     */
    static int getPreferenceFirstThreshold(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return preferences.getInt(
                context.getResources().getString(R.string.pref_key_first_threshold),
                75);
    }

    /**
     * The default is 50 when nothing is stored.
     */
    static int getPreferenceSecondThreshold(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return preferences.getInt(
                context.getResources().getString(R.string.pref_key_second_threshold),
                50);
    }

    /**
     * Any value other than GB's ordinal gives MB.
     */
    static Unit getPreferenceQuotaUnit(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        int value = preferences.getInt(
                context.getResources().getString(R.string.pref_key_quota_unit),
                Unit.GB.ordinal());

        if(value == Unit.GB.ordinal()) {
            return Unit.GB;
        } else {
            return Unit.MB;
        }
    }

    /**
     * With the GB default unit, this default of 1 gives a quota of 1 GB.
     */
    static float getPreferenceQuotaValue(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return preferences.getFloat(
                context.getResources().getString(R.string.pref_key_quota),
                1);
    }

    /**
     * Merges the stored id set with ids read from the device. As a HashSet it ignores duplicates.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    static Set<String> getPreferenceIMSIList(Context context) {

        Set<String> set =  new HashSet<>();
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // Copied, because the set that getStringSet returns must not be modified.
        Set<String> pref_set = new HashSet<>(preferences.getStringSet(
                context.getResources().getString(R.string.pref_key_IMSI_list),
                set));

        // Without READ_PHONE_STATE none of the telephony queries run, and only the stored ids,
        // minus the invalid marker, are returned.
        int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (manager != null) {
                SubscriptionManager subscriptionManager = (SubscriptionManager)
                        context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (subscriptionManager != null) {
                    List<SubscriptionInfo> infoList = subscriptionManager.getActiveSubscriptionInfoList();
                    // no active subscriptions gives a null list
                    if (infoList != null) {
                        Object id;
                        for (SubscriptionInfo info : infoList) {
                            try {
                                // look up the per-subscription subscriber id by reflection
                                Class<?> aClass = Class.forName("android.telephony.TelephonyManager");
                                // If the lookup or the call fails for one subscription, the error
                                // is printed and the loop goes on to the next subscription.
                                Method method = aClass.getMethod("getSubscriberId", int.class);
                                // The method takes the subscription id, not the SIM slot. A null
                                // result means no id is known and adds nothing.
                                id = method.invoke(manager, info.getSubscriptionId());
                                if (id != null)
                                    pref_set.add(String.valueOf(id));

                            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Also adds the default subscriber id, which may already be in the set from the
                // loop above.
                if (manager.getSubscriberId() != null) {
                    pref_set.add(manager.getSubscriberId());
                }
            }
        }
        // Removes the invalid marker so that the fallback value of getPreferenceIMSI never appears
        // as a real id.
        if(pref_set.size() > 0) {
            pref_set.remove(context.getResources().getString(R.string.invalid));
        }
        return pref_set;
    }

    /**
     * Checks whether the usage-stats app op is granted to this app's uid and package.
     * checkOpNoThrow returns a mode instead of throwing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static boolean isAccessGranted(Context context) {

        boolean granted = false;

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);

            int mode = 0;
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if(appOpsManager != null) {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
            }
            // Only MODE_ALLOWED counts as granted. Other modes returned by checkOpNoThrow, such as
            // MODE_DEFAULT, give false.
            granted = (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            // If the app cannot find its own package, access is reported as not granted.
            return false;
        }
        return granted;
    }

    /**
     * -1 marks an unknown value and shows the invalid text. Otherwise the largest unit not above
     * the value is used, with two decimals in the default locale. For example, 1536 is at least
     * 1024 and below 1048576, so it shows as 1.50 KB. Exactly 1024 shows as 1.00 KB.
     */
    static String getFormattedUsage(long data_usage, Context context) {
        String str;

        if(data_usage == -1) {
            str = context.getResources().getString(R.string.invalid);
        } else if(data_usage < KILO_BYTE) {
            str = String.format(Locale.getDefault(), "%.2f B", (float) data_usage);
        } else if(data_usage < MEGA_BYTE) {
            str = String.format(Locale.getDefault(), "%.2f KB", (float) data_usage / KILO_BYTE);
        } else if(data_usage < GIGA_BYTE) {
            str = String.format(Locale.getDefault(), "%.2f MB", (float) data_usage / MEGA_BYTE);
        } else {
            str = String.format(Locale.getDefault(), "%.2f GB", (float) data_usage / GIGA_BYTE);
        }
        return str;
    }

    @SuppressWarnings("WeakerAccess")
    public enum Weekday {
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY
    }

    @SuppressWarnings("WeakerAccess")
    public enum ReportType {
        DAILY,
        WEEKLY,
        MONTHLY
    }

    @SuppressWarnings("WeakerAccess")
    public enum Unit {
        GB,
        MB
    }
}
