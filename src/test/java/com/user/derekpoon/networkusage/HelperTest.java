/*
 * Checks Helper's calculations against values stored through the fixture: where a billing period
 * starts for a given cut-off day, how byte counts are formatted, and what out-of-range report
 * types and quota units fall back to.
 */
package com.user.derekpoon.networkusage;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class HelperTest extends AppFixture {

    private LocalDate billingStart(int cutOff) {
        setting(R.string.pref_key_cut_off, cutOff).commit();
        Calendar start = Helper.getBillingStartDate(mApplication);
        // The start must be exactly midnight: hours, minutes and seconds must sum to zero.
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) + start.get(Calendar.SECOND));
        // Converted to a LocalDate in the default zone so it can be compared with LocalDate.now().
        return start.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Test
    public void billingStartsOnTheCutOffDayOfThisOrThePreviousMonth() {
        LocalDate today = LocalDate.now();
        // on or after the cut-off day: this month
        assertEquals(today.withDayOfMonth(1), billingStart(1));
        assertEquals(today, billingStart(today.getDayOfMonth()));
        // before it: the previous month (last December in January), its last day for a cut-off past its end
        if (today.getDayOfMonth() < 31) {
            LocalDate previous = today.minusMonths(1);
            // A cut-off past the previous month's end is clamped to its last day; for example, 31
            // in a 30-day month gives the 30th.
            assertEquals(previous.withDayOfMonth(Math.min(31, previous.lengthOfMonth())), billingStart(31));
        }
    }

    @Test
    public void formattedUsageUsesPowersOf1024AndShowsMinusOneAsInvalid() {
        assertEquals("Invalid", Helper.getFormattedUsage(-1, mApplication));
        // Values below 1024 stay in bytes, and 1536 / 1024 gives 1.50 KB.
        assertEquals("1023.00 B", Helper.getFormattedUsage(1023, mApplication));
        assertEquals("1.50 KB", Helper.getFormattedUsage(1536, mApplication));
        assertEquals("1.00 MB", Helper.getFormattedUsage(MB, mApplication));
        assertEquals("3.00 GB", Helper.getFormattedUsage(3 * 1024 * MB, mApplication));
    }

    @Test
    public void unknownReportTypeIsMonthlyAndUnknownQuotaUnitIsMB() {
        // 7 is past the last ReportType, so the result falls back to MONTHLY.
        setting(R.string.pref_key_report_type, 7).commit();
        assertEquals(Helper.ReportType.MONTHLY, Helper.getPreferenceReportType(mApplication));
        setting(R.string.pref_key_report_type, Helper.ReportType.WEEKLY.ordinal()).commit();
        assertEquals(Helper.ReportType.WEEKLY, Helper.getPreferenceReportType(mApplication));
        // With nothing stored the unit is GB, but an out-of-range stored unit falls back to MB
        // instead.
        assertEquals(Helper.Unit.GB, Helper.getPreferenceQuotaUnit(mApplication));
        setting(R.string.pref_key_quota_unit, 7).commit();
        assertEquals(Helper.Unit.MB, Helper.getPreferenceQuotaUnit(mApplication));
    }
}
