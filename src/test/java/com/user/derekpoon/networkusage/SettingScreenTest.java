/*
 * Tests the Setting screen. Each control is edited through its dialog, spinner or seek bar; Save
 * stores the values for Helper to read and for the other screens to use, and Restore reloads the
 * stored ones. The More IMSI dialog adds and removes subscriber ids. Helpers open the date
 * pickers, the IMSI dialog and the colour dialog and press OK, idling wherever the screen is
 * rebuilt. The IMSI-list test also registers a phone subscriber-info service and two active
 * subscriptions in Robolectric to check which ids Helper gathers.
 */
package com.user.derekpoon.networkusage;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.telephony.IPhoneSubInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingScreenTest extends AppFixture {

    /**
     * Given to the telephony shadow as this device's subscriber id in one test, and stored as the
     * selected id in another.
     */
    private static final String DEVICE_IMSI = "310150000000001";
    /**
     * The id SubscriberIds returns for subscription 7.
     */
    private static final String SUBSCRIPTION_IMSI = "310150000000007";

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private void startSetting() {
        start(true);
        showPage(2);
    }

    private void pickDate(int opener, int year, int month, int day) {
        view(opener).performClick();
        // The picker is the most recent dialog, the one the click just opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are 0-based, as in Calendar.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Enters an id in the "More IMSI" dialog after choosing Create or Remove, and presses OK. */
    private void moreIMSI(int option, String id) {
        view(option).performClick();
        enterIMSI(id);
    }

    private void enterIMSI(String id) {
        // The IMSI text view opens the dialog. The option chosen before it, Create, Remove or
        // none, decides what OK does.
        view(R.id.textViewIMSI1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextIMSI)).setText(id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<String> listedIMSI() {
        Spinner spinner = (Spinner) view(R.id.spinnerIMSI);
        String[] ids = new String[spinner.getCount()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = (String) spinner.getItemAtPosition(i);
        return Arrays.asList(ids);
    }

    /** Picks a hue, then a saturation and value, in the colour dialog that selector opens. */
    private void pickColour(int selector, float hueY, float x, float y) {
        view(selector).performClick();
        // Lets the click open the dialog before the test looks it up.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The hue strip uses only the y coordinate; x and y then set saturation and value in the
        // square.
        touch(dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue), 0, hueY);
        touch(dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri), x, y);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void saveStoresEveryEditAndTheOtherScreensUseThem() {
        startSetting();
        pickDate(R.id.imageViewStartDate, 2025, Calendar.JANUARY, 5);
        // Unchecks the default end date, so the picked end date is stored and
        // getPreferenceEndDateDefault reads false.
        view(R.id.checkBoxDefault).performClick();
        pickDate(R.id.textViewEndDate2, 2025, Calendar.FEBRUARY, 6);
        view(R.id.radioButtonWeekly).performClick();
        ((Spinner) view(R.id.spinnerCutOffDay)).setSelection(14);
        ((EditText) view(R.id.quota_value)).setText("5");
        ((Spinner) view(R.id.quota_unit)).setSelection(1);
        ((Spinner) view(R.id.spinnerWeekStart)).setSelection(1);
        ((SeekBar) view(R.id.seekbarFirstThreshold)).setProgress(80);
        ((SeekBar) view(R.id.seekbarSecondThreshold)).setProgress(30);
        // Spinner selection callbacks are posted, so idle runs them before Save reads the screen.
        idle();
        view(R.id.buttonSave).performClick();

        assertEquals("Preferences are saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(new GregorianCalendar(2025, Calendar.JANUARY, 5).getTimeInMillis(), Helper.getPreferenceStartDate(mActivity));
        assertEquals(new GregorianCalendar(2025, Calendar.FEBRUARY, 6).getTimeInMillis(), Helper.getPreferenceEndDate(mActivity));
        assertFalse(Helper.getPreferenceEndDateDefault(mActivity));
        assertEquals(Helper.ReportType.WEEKLY, Helper.getPreferenceReportType(mActivity));
        // Position 14 of the cut-off spinner is day 15, position 1 of the unit spinner is MB, and
        // position 1 of the week-start spinner is Monday.
        assertEquals(15, Helper.getPreferenceCutoff(mActivity));
        assertEquals(5f, Helper.getPreferenceQuotaValue(mActivity), 0);
        assertEquals(Helper.Unit.MB, Helper.getPreferenceQuotaUnit(mActivity));
        assertEquals(Helper.Weekday.MONDAY, Helper.getPreferenceWeekStart(mActivity));
        assertEquals(80, Helper.getPreferenceFirstThreshold(mActivity));
        assertEquals(30, Helper.getPreferenceSecondThreshold(mActivity));

        showPage(0);
        // The Current screen picks up the new settings only when refreshed, so it is swiped up
        // first; the 5 MB quota shows as 5.0 MB.
        swipe(300, 100);
        assertEquals("5.0 MB", text(R.id.textViewValue2));
        assertEquals("This week (since Mon)", text(R.id.textViewHeading7));
    }

    @Test
    public void firstThresholdNeverFallsBelowTheSecond() {
        startSetting();
        SeekBar first = (SeekBar) view(R.id.seekbarFirstThreshold);
        SeekBar second = (SeekBar) view(R.id.seekbarSecondThreshold);

        // The first bar is held at or above the second, which starts at 50. Setting 40 on the
        // first is raised to 50, and setting 90 on the second is held down to the first's 50.
        first.setProgress(40);
        assertEquals(50, first.getProgress());
        second.setProgress(90);
        assertEquals(50, second.getProgress());
        assertEquals("- 50%", text(R.id.textViewSecondThresholdValue));
        view(R.id.buttonSave).performClick();
        assertEquals(50, Helper.getPreferenceFirstThreshold(mActivity));
        assertEquals(50, Helper.getPreferenceSecondThreshold(mActivity));
    }

    @Test
    public void restoreBringsBackTheStoredValuesAndDropsEdits() {
        // The stored id is the second entry of the stored list.
        settings().putStringSet(mApplication.getString(R.string.pref_key_IMSI_list), new HashSet<>(Arrays.asList(IMSI, DEVICE_IMSI)))
                .putString(mApplication.getString(R.string.pref_key_IMSI), DEVICE_IMSI).commit();
        startSetting();
        ((EditText) view(R.id.quota_value)).setText("9");
        view(R.id.checkBoxDefault).performClick();
        ((Spinner) view(R.id.spinnerCutOffDay)).setSelection(24);
        // Adds a third id, which Restore must drop.
        moreIMSI(R.id.optionCreate, "310150000000002");
        assertEquals(3, listedIMSI().size());

        view(R.id.buttonRestore).performClick();
        idle();
        // No quota was ever saved, so Restore brings back 1.0.
        assertEquals("1.0", text(R.id.quota_value));
        assertTrue(((CheckBox) view(R.id.checkBoxDefault)).isChecked());
        assertEquals(Arrays.asList(IMSI, DEVICE_IMSI), listedIMSI());
        // Position 0 is day 1, as no cut-off is stored.
        assertEquals(0, ((Spinner) view(R.id.spinnerCutOffDay)).getSelectedItemPosition());
        // The stored id is selected again even though it is not first in the list.
        assertEquals(DEVICE_IMSI, ((Spinner) view(R.id.spinnerIMSI)).getSelectedItem());
        view(R.id.buttonSave).performClick();
        assertEquals(DEVICE_IMSI, Helper.getPreferenceIMSI(mActivity));
    }

    @Test
    public void moreIMSICreatesAndRemovesIdsOfFifteenCharactersOrMore() {
        shadowOf((TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(DEVICE_IMSI);
        startSetting();
        // At first the list holds only the device's id; the fixture's stored IMSI is not in it.
        assertEquals(Collections.singletonList(DEVICE_IMSI), listedIMSI());
        // OK before Create or Remove is chosen changes nothing
        enterIMSI(IMSI);
        assertEquals(Collections.singletonList(DEVICE_IMSI), listedIMSI());

        // Fourteen characters, one short of the accepted length.
        moreIMSI(R.id.optionCreate, IMSI.substring(1));
        assertEquals("Too short, please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, listedIMSI().size());

        moreIMSI(R.id.optionCreate, IMSI);
        assertEquals(new HashSet<>(Arrays.asList(DEVICE_IMSI, IMSI)), new HashSet<>(listedIMSI()));
        // the selected id removed, the one left is selected and saved
        moreIMSI(R.id.optionRemove, DEVICE_IMSI);
        assertEquals(Collections.singletonList(IMSI), listedIMSI());
        view(R.id.buttonSave).performClick();
        assertTrue(Helper.getPreferenceIMSIList(mActivity).contains(IMSI));
        assertEquals(IMSI, Helper.getPreferenceIMSI(mActivity));

        // each active subscription's id is asked for by its subscription id, and an unknown one is left out
        ShadowServiceManager.addBinderService("iphonesubinfo", IPhoneSubInfo.class,
                ReflectionHelpers.createDelegatingProxy(IPhoneSubInfo.class, new SubscriberIds()));
        // Two active subscriptions, 7 and 8, in slots 0 and 1; only 7 has a known id.
        shadowOf(mApplication.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(8).setSimSlotIndex(1).buildSubscriptionInfo());
        // The result holds the saved IMSI, the device's own id and subscription 7's id;
        // subscription 8 returns null and adds nothing.
        assertEquals(new HashSet<>(Arrays.asList(IMSI, DEVICE_IMSI, SUBSCRIPTION_IMSI)), Helper.getPreferenceIMSIList(mActivity));
    }

    /** The phone's subscriber-id service, which knows the id of subscription 7 only. */
    public static class SubscriberIds {
        /**
         * The name and parameters match the service method, so the delegating proxy routes calls
         * here; callingPackage and callingFeatureId are not used.
         */
        public String getSubscriberIdForSubscriber(int subId, String callingPackage, String callingFeatureId) {
            return subId == 7 ? SUBSCRIPTION_IMSI : null;
        }

        public IBinder asBinder() {
            return new Binder();
        }
    }

    @Test
    public void savedColoursRebuildEveryScreen() {
        startSetting();
        // The test checks only that the colours changed and reached every screen, not their exact
        // values.
        pickColour(R.id.backgroundColorSelector, 160, 240, 0);
        pickColour(R.id.textColorSelector, 80, 240, 120);
        view(R.id.buttonSave).performClick();
        // Save rebuilds the screens, and idle lets that finish before the checks.
        idle();

        int background = Helper.getPreferenceBackgroundColor(mActivity);
        int textColor = Helper.getPreferenceTextColor(mActivity);
        // The defaults are the mainBackground colour and black, so a difference shows that the
        // picked colours were stored.
        assertNotEquals(mActivity.getColor(R.color.mainBackground), background);
        assertNotEquals(Color.BLACK, textColor);
        assertEquals(background, ((ColorDrawable) view(R.id.scrollViewSetting).getBackground()).getColor());
        assertEquals(textColor, ((TextView) view(R.id.textViewStartDate1)).getCurrentTextColor());
        assertEquals(background, ((ColorDrawable) view(R.id.scrollViewHistory).getBackground()).getColor());
        // The History table's header row takes the text colour too.
        ViewGroup header = (ViewGroup) ((ViewGroup) view(R.id.tableFixHeaders)).getChildAt(0);
        assertEquals(textColor, ((BasicCellViewGroup) header.getChildAt(0)).mTextView.getCurrentTextColor());
        // The Current screen is checked after switching to it.
        showPage(0);
        assertEquals(background, ((ColorDrawable) view(R.id.scrollViewCurrent).getBackground()).getColor());
        assertEquals(textColor, ((TextView) view(R.id.textViewHeading)).getCurrentTextColor());
    }
}
