/*
 * Builds the settings screen: it reads each stored preference through Helper into fields, binds
 * those values to the views, edits the fields in memory as the user changes widgets, and writes
 * every field to the shared preferences file only when Save is pressed. loadPreference must run
 * after all views are found, because it writes into those views and creates the IMSI adapter that
 * later steps use. Restore calls loadPreference again to drop unsaved edits. New colours are not
 * applied in place; after a Save that changed a colour, refreshAllFragments rebuilds every
 * fragment's view so each one reads the saved colours.
 */
package com.user.derekpoon.networkusage;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SettingFragment extends Fragment {

    /**
     * Start of the period in epoch milliseconds; the date picker sets it to local midnight of the
     * chosen day.
     */
    private long mStartDate;
    private long mEndDate;
    /**
     * When true, the end date value view is disabled and greyed through the disabled state of its
     * colour list.
     */
    private boolean mEndDateDefault;//false
    private Helper.Weekday mWeekStart;
    private Helper.Unit mQuotaUnit;
    /**
     * Backed by mIMSIArrayList; getPosition maps mIMSI to its spinner position by equals. A new
     * adapter is created on each loadPreference.
     */
    private ArrayAdapter<String> arrayAdapter;
    private float mQuotaValue;
    /**
     * One-based cutoff day: spinner position 0 stores 1, position 14 stores 15.
     */
    private int mCutoff;
    private String mIMSI;
    /**
     * Set of IMSI strings edited by the IMSI dialog and saved as a string set.
     */
    private Set<String> mIMSIList;
    private Helper.ReportType mReportType;
    /**
     * Percent values; the seek bar listeners keep mFirstThreshold at or above mSecondThreshold.
     */
    private int mFirstThreshold;
    private int mSecondThreshold;
    private int mBackgroundColor;
    private int mTextColor;

    /**
     * Null until Create or Remove is tapped, and kept across dialog openings after that.
     */
    private IMSIOption mIMSIOption;

    /**
     * Set when a colour pick differs from the stored colour; Save refreshes all fragments only if
     * one of the two flags is true.
     */
    private boolean mBackgroundColorChange;
    private boolean mTextColorChange;

    /**
     * Ordered copy of mIMSIList that the adapter displays, in the set's iteration order; it is
     * cleared and refilled in place after each dialog edit.
     */
    private ArrayList<String> mIMSIArrayList;
    /**
     * IMSI input dialog, built once per view and shown again on each tap.
     */
    private AlertDialog dialog;

    private TextView mTextViewStartDate;
    private TextView mTextViewStartDate1;
    private ImageView mImageViewStartDate;
    private TextView mTextViewEndDate;
    private TextView mTextViewEndDate1;
    private ImageView mImageViewEndDate;
    private CheckBox mCheckBoxDefault;
    private RadioButton dailyRadioButton;
    private RadioButton weeklyRadioButton;
    private RadioButton monthlyRadioButton;
    private Spinner mSpinnerIMSI;

    private TextView mTextViewCreate;
    private TextView mTextViewRemove;
    private EditText mEditTextQuotaValue;
    private EditText mEditTextIMSI;

    private SeekBar mSeekBarFirst;
    private SeekBar mSeekBarSecond;
    private TextView mTextViewFirstThresholdValue;
    private TextView mTextViewSecondThresholdValue;

    /**
     * What OK in the IMSI dialog does with the typed id: add it to the set or remove it.
     */
    private enum IMSIOption {
        CREATE,
        REMOVE
    }

    /**
     * Takes no arguments; all state is read from preferences in onCreateView.
     */
    public static Fragment newInstance() {
        return new SettingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Each new view starts from the stored colours, so no colour change is pending yet.
        mBackgroundColorChange = false;
        mTextColorChange = false;

        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        mTextViewStartDate1 = view.findViewById(R.id.textViewStartDate1);
        mTextViewStartDate = view.findViewById(R.id.textViewStartDate2);
        mImageViewStartDate = view.findViewById(R.id.imageViewStartDate);
        mTextViewEndDate1 = view.findViewById(R.id.textViewEndDate1);
        mTextViewEndDate = view.findViewById(R.id.textViewEndDate2);
        mImageViewEndDate = view.findViewById(R.id.imageViewEndDate);
        mCheckBoxDefault = view.findViewById(R.id.checkBoxDefault);
        dailyRadioButton = view.findViewById(R.id.radioButtonDaily);
        weeklyRadioButton = view.findViewById(R.id.radioButtonWeekly);
        monthlyRadioButton = view.findViewById(R.id.radioButtonMonthly);

        final Spinner spinnerCutoff = view.findViewById(R.id.spinnerCutOffDay);
        mSpinnerIMSI = view.findViewById(R.id.spinnerIMSI);
        final Spinner spinnerWeekStart = view.findViewById(R.id.spinnerWeekStart);

        mTextViewCreate = view.findViewById(R.id.optionCreate);
        mTextViewRemove = view.findViewById(R.id.optionRemove);

        Spinner spinnerQuotaUnit = view.findViewById(R.id.quota_unit);
        mEditTextQuotaValue = view.findViewById(R.id.quota_value);

        mSeekBarFirst = view.findViewById(R.id.seekbarFirstThreshold);
        mSeekBarSecond = view.findViewById(R.id.seekbarSecondThreshold);
        mTextViewFirstThresholdValue = view.findViewById(R.id.textViewFirstThresholdValue);
        mTextViewSecondThresholdValue = view.findViewById(R.id.textViewSecondThresholdValue);

        ImageView imageViewBackground = view.findViewById(R.id.backgroundColorSelector);
        ImageView imageViewTextColor = view.findViewById(R.id.textColorSelector);


        ImageView imageViewIMSI = view.findViewById(R.id.imageViewIMSI);
        TextView textViewIMSI = view.findViewById(R.id.textViewIMSI1);

        // Inflated once with no parent, so the IMSI text field keeps its text between openings of
        // the dialog.
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.input_imsi, null);
        mEditTextIMSI = dialogView.findViewById(R.id.editTextIMSI);

        // Must follow every findViewById above, since it writes into those views and creates
        // arrayAdapter, which the IMSI spinner selection below needs; it also loads the colours
        // used next.
        loadPreference();

        //change color
        view.findViewById(R.id.scrollViewSetting).setBackgroundColor(mBackgroundColor);
        view.findViewById(R.id.settingBackground).setBackgroundColor(mBackgroundColor);
        mTextViewStartDate1.setTextColor(mTextColor);
        mTextViewStartDate.setTextColor(mTextColor);
        mTextViewEndDate1.setTextColor(mTextColor);

        // The first matching state set wins: enabled views use the full text colour, disabled ones
        // the same colour with alpha 155 of 255, which fades the end date when the default box is
        // checked.
        ColorStateList colorStateList = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_enabled}, // enabled
                        new int[] {-android.R.attr.state_enabled}, // disabled
                },
                new int[] {
                        mTextColor, // enabled
                        ColorUtils.setAlphaComponent(mTextColor, 155) // disabled
                }
        );

        mTextViewEndDate.setTextColor(colorStateList);
        mCheckBoxDefault.setTextColor(mTextColor);
        dailyRadioButton.setTextColor(mTextColor);
        weeklyRadioButton.setTextColor(mTextColor);
        monthlyRadioButton.setTextColor(mTextColor);
        mEditTextQuotaValue.setTextColor(mTextColor);
        mTextViewFirstThresholdValue.setTextColor(mTextColor);
        mTextViewSecondThresholdValue.setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.textView3)).setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.quota)).setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.textView4)).setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.textViewWeekStart)).setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.textViewBackgroundColor)).setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.textViewTextColor)).setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.textViewFirstThreshold)).setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.textViewSecondThreshold)).setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.textViewAdvance)).setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.textViewAdvanceSubhead)).setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.textView5)).setTextColor(mTextColor);
        ((TextView)view.findViewById(R.id.textViewIMSI1)).setTextColor(mTextColor);

        mCheckBoxDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the end date value view is disabled; the end date label and icon keep their
                // picker listener.
                mEndDateDefault = ((CheckBox) v).isChecked();
                mTextViewEndDate.setEnabled(!mEndDateDefault);
            }
        });

        View.OnClickListener reportTypeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads which button is checked rather than which view was clicked;
                // if none is checked, mReportType keeps its value.
                if (dailyRadioButton.isChecked())
                    mReportType = Helper.ReportType.DAILY;
                else if (weeklyRadioButton.isChecked())
                    mReportType = Helper.ReportType.WEEKLY;
                else if (monthlyRadioButton.isChecked())
                    mReportType = Helper.ReportType.MONTHLY;
            }
        };

        dailyRadioButton.setOnClickListener(reportTypeOnClickListener);
        weeklyRadioButton.setOnClickListener(reportTypeOnClickListener);
        monthlyRadioButton.setOnClickListener(reportTypeOnClickListener);

        spinnerCutoff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions are zero-based while the cutoff day is one-based.
                mCutoff = position + 1;
                // The spinner's item layout does not use mTextColor, so the selected view is
                // recoloured here; the view can be null, hence the check.
                TextView textView = (TextView) view;
                if (textView != null)
                    textView.setTextColor(mTextColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Stored cutoff 15 selects position 14.
        spinnerCutoff.setSelection(mCutoff - 1, true);

        mTextViewCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cyan marks the active choice and white the other; the choice takes effect only
                // when OK is pressed in the dialog.
                mIMSIOption = IMSIOption.CREATE;
                mTextViewCreate.setBackgroundColor(Color.CYAN);
                mTextViewRemove.setBackgroundColor(Color.WHITE);
            }
        });
        mTextViewRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIMSIOption = IMSIOption.REMOVE;
                mTextViewCreate.setBackgroundColor(Color.WHITE);
                mTextViewRemove.setBackgroundColor(Color.CYAN);
            }
        });

        spinnerQuotaUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is GB and 1 is MB; any other position leaves the unit unchanged.
                if (position == 0)
                    mQuotaUnit = Helper.Unit.GB;
                else if (position == 1)
                    mQuotaUnit = Helper.Unit.MB;
                TextView textView = (TextView) view;
                if (textView != null)
                    textView.setTextColor(mTextColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Relies on the unit enum declaring GB at ordinal 0 and MB at 1, to match the listener's
        // mapping.
        spinnerQuotaUnit.setSelection(mQuotaUnit.ordinal(), true);

        mEditTextQuotaValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Input that does not parse, such as an empty field or a lone "-", keeps the
                    // last parsed value and the text as typed.
                    mQuotaValue = Float.parseFloat(s.toString());
                } catch (NumberFormatException e) {
                    // leave empty or partial input as typed
                    return;
                }
                // The watcher is detached while the text is rewritten, since setText would
                // otherwise call afterTextChanged again from inside itself.
                mEditTextQuotaValue.removeTextChangedListener(this);
                int currentSelection = mEditTextQuotaValue.getSelectionStart();
                // Rewrites the text in the float's own form: typing "1" gives "1.0", and "007"
                // gives "7.0".
                mEditTextQuotaValue.setText(String.format("%s", mQuotaValue));
                // Keeps the caret where it was, clamped to the new length: "1.50" with the caret
                // at 4 becomes "1.5", so the caret moves to 3.
                mEditTextQuotaValue.setSelection(Math.min(mEditTextQuotaValue.getText().length(), currentSelection));
                mEditTextQuotaValue.addTextChangedListener(this);
            }
        });

        mSpinnerIMSI.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mIMSIArrayList because that list backs the adapter, so the
                // two always line up.
                mIMSI = mIMSIArrayList.get(position);
                TextView textView = (TextView) view;
                if (textView != null)
                    textView.setTextColor(mTextColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinnerIMSI.setSelection(arrayAdapter.getPosition(mIMSI), true);

        spinnerWeekStart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes the weekday enum's values(), so the spinner entries
                // must follow the enum's declaration order.
                Helper.Weekday[] weekdays = Helper.Weekday.values();
                mWeekStart = weekdays[position];
                // Reads the selected view from the parent instead of the callback argument; it can
                // still be null.
                TextView textView = (TextView) parent.getSelectedView();
                //change the color of text
                if (textView != null)
                    textView.setTextColor(mTextColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerWeekStart.setSelection(mWeekStart.ordinal(), true);

        mSeekBarFirst.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With the second bar at 40, dragging the first bar to 30 snaps it back to 40, so
                // the first threshold never falls below the second.
                if (seekBar.getProgress() < mSeekBarSecond.getProgress())
                    seekBar.setProgress(mSeekBarSecond.getProgress());
                // Read back from the bar, so the field holds the corrected value rather than the
                // dragged one.
                mFirstThreshold = seekBar.getProgress();
                mTextViewFirstThresholdValue.setText(String.format(Locale.getDefault(), "- %d%s", mFirstThreshold, "%"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekBarSecond.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With the first bar at 70, dragging the second bar to 85 clamps it to 70, so the
                // second threshold never rises above the first.
                if (seekBar.getProgress() > mSeekBarFirst.getProgress())
                    seekBar.setProgress(mSeekBarFirst.getProgress());
                mSecondThreshold = seekBar.getProgress();
                mTextViewSecondThresholdValue.setText(String.format(Locale.getDefault(), "- %d%s", mSecondThreshold, "%"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        imageViewBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the in-memory colour, which may be an unsaved earlier pick;
                // Cancel leaves both the colour and the flag as they were.
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(getActivity(), mBackgroundColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // The flag compares the new pick with the stored colour. The new colour is
                        // not shown here until it is saved and the fragments are refreshed.
                        mBackgroundColorChange = (Helper.getPreferenceBackgroundColor(getActivity()) != color);
                        mBackgroundColor = color;
                    }
                });
                dialog.show();
            }
        });

        imageViewTextColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the in-memory text colour, which may be an unsaved earlier pick; Cancel
                // changes nothing.
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(getActivity(), mTextColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {}
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // Same rule as the background colour: the latest pick against the stored
                        // value.
                        mTextColorChange = (Helper.getPreferenceTextColor(getActivity()) != color);
                        mTextColor = color;
                    }
                });

                dialog.show();
            }
        });

        // The dialog is built once per view around the inflated IMSI layout; Cancel with a null
        // listener only dismisses it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("More IMSI");
        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the length is checked: fewer than 15 characters is rejected, and longer or
                // non-digit text is accepted.
                if (mEditTextIMSI.getText().length() < 15)
                    Toast.makeText(getActivity(), "Too short, please try again.", Toast.LENGTH_SHORT).show();
                else if (mIMSIOption != null) {
                    // mIMSIOption is set only by tapping Create or Remove, so without either OK
                    // changes nothing.
                    switch (mIMSIOption) {
                        // Adding an id already in the set leaves the set unchanged; removing an
                        // absent id does nothing. The list is rebuilt in either case.
                        case CREATE:
                            mIMSIList.add(mEditTextIMSI.getText().toString());
                            break;
                        case REMOVE:
                            mIMSIList.remove(mEditTextIMSI.getText().toString());
                            break;
                    }
                    // The list is rebuilt in place because the adapter holds this same list
                    // object; notifyDataSetChanged then redraws the spinner.
                    mIMSIArrayList.clear();
                    mIMSIArrayList.addAll(mIMSIList);
                    arrayAdapter.notifyDataSetChanged();
                    // The spinner reports only a change of position, so the held id is selected
                    // again by its new position. A removed id gives way to the first one left, or to
                    // the placeholder when none is.
                    if (!mIMSIList.contains(mIMSI))
                        mIMSI = mIMSIArrayList.isEmpty() ? getString(R.string.invalid) : mIMSIArrayList.get(0);
                    mSpinnerIMSI.setSelection(arrayAdapter.getPosition(mIMSI), true);
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", null);

        // Created once; each tap on the IMSI icon or label shows this same dialog.
        dialog = alertDialogBuilder.create();

        View.OnClickListener addIMSIonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        };
        // The icon and the label share one listener, so either opens the dialog.
        imageViewIMSI.setOnClickListener(addIMSIonClickListener);
        textViewIMSI.setOnClickListener(addIMSIonClickListener);

        view.findViewById(R.id.buttonRestore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads stored values and rebinds the views that loadPreference fills, then
                // selects the spinners from those values as onCreateView does.
                loadPreference();
                // Reselects each spinner from the reloaded fields, since loadPreference does not
                // select spinner items itself.
                spinnerCutoff.setSelection(mCutoff - 1, true);
                // Uses the adapter that loadPreference just created, because the old one was
                // replaced.
                mSpinnerIMSI.setSelection(arrayAdapter.getPosition(mIMSI), true);
                spinnerQuotaUnit.setSelection(mQuotaUnit.ordinal(), true);
                spinnerWeekStart.setSelection(mWeekStart.ordinal(), true);
            }
        });

        view.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //write into shared preferences
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(Helper.SETTINGS, Context.MODE_PRIVATE).edit();

                // Every value is written under the key named by its string resource; the enums are
                // stored by ordinal.
                editor.putLong(getResources().getString(R.string.pref_key_start_date), mStartDate);
                editor.putLong(getResources().getString(R.string.pref_key_end_date), mEndDate);
                editor.putBoolean(getResources().getString(R.string.pref_key_end_date_default), mEndDateDefault);

                editor.putInt(getResources().getString(R.string.pref_key_cut_off), mCutoff);
                editor.putInt(getResources().getString(R.string.pref_key_report_type), mReportType.ordinal());
                // Stores the same set object that the IMSI dialog keeps editing.
                editor.putStringSet(getResources().getString(R.string.pref_key_IMSI_list), mIMSIList);
                editor.putString(getResources().getString(R.string.pref_key_IMSI), mIMSI);
                editor.putFloat(getResources().getString(R.string.pref_key_quota), mQuotaValue);
                editor.putInt(getResources().getString(R.string.pref_key_quota_unit), mQuotaUnit.ordinal());
                editor.putInt(getResources().getString(R.string.pref_key_week_start), mWeekStart.ordinal());
                editor.putInt(getResources().getString(R.string.pref_key_first_threshold), mFirstThreshold);
                editor.putInt(getResources().getString(R.string.pref_key_second_threshold), mSecondThreshold);
                editor.putInt(getResources().getString(R.string.pref_key_background_color), mBackgroundColor);
                editor.putInt(getResources().getString(R.string.pref_key_text_color), mTextColor);

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the Helper getters read the new values during the refresh below.
                editor.apply();

                Toast.makeText(getActivity(), "Preferences are saved.", Toast.LENGTH_SHORT).show();
                // A refresh runs only when a colour pick differed from the value stored at the
                // time of that pick.
                if (mBackgroundColorChange || mTextColorChange)
                    refreshAllFragments();
            }
        });
        return view;
    }

    /**
     * Reads every setting from Helper, then binds it to the views. It builds fresh start and end
     * date pickers seeded with the stored dates and reattaches their listeners, sets the checkbox
     * and radio state, replaces the IMSI list and adapter, and fills the quota and threshold
     * views. Restore calls it again, so each call replaces the pickers, list and adapter it
     * created before.
     */
    private void loadPreference() {
        mStartDate = Helper.getPreferenceStartDate(getActivity());
        mEndDate = Helper.getPreferenceEndDate(getActivity());
        mEndDateDefault = Helper.getPreferenceEndDateDefault(getActivity());
        mReportType = Helper.getPreferenceReportType(getActivity());
        mCutoff = Helper.getPreferenceCutoff(getActivity());
        mIMSI = Helper.getPreferenceIMSI(getActivity());
        mIMSIList = Helper.getPreferenceIMSIList(getActivity());
        mQuotaValue = Helper.getPreferenceQuotaValue(getActivity());
        mQuotaUnit = Helper.getPreferenceQuotaUnit(getActivity());
        mWeekStart = Helper.getPreferenceWeekStart(getActivity());
        mFirstThreshold = Helper.getPreferenceFirstThreshold(getActivity());
        mSecondThreshold = Helper.getPreferenceSecondThreshold(getActivity());
        mBackgroundColor = Helper.getPreferenceBackgroundColor(getActivity());
        mTextColor = Helper.getPreferenceTextColor(getActivity());

        //load values into ui objects
        Calendar calendar = Calendar.getInstance();
        // Seeds the picker with the stored year, zero-based month and day.
        calendar.setTimeInMillis(mStartDate);
        final DatePickerDialog startDatePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar calendar1 = Calendar.getInstance();
                        // Stores the chosen day at 00:00:00.000 local time; month is zero-based in
                        // both the picker and Calendar, so it passes through unchanged.
                        calendar1.set(year, month, dayOfMonth, 0, 0, 0);
                        calendar1.set(Calendar.MILLISECOND, 0);

                        mStartDate = calendar1.getTimeInMillis();
                        // Formats with the default date style and locale.
                        mTextViewStartDate.setText(DateFormat.getDateInstance().format(mStartDate));
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        View.OnClickListener startDateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDatePickerDialog.show();
            }
        };
        // The label, the value and the icon all open the same picker.
        mTextViewStartDate1.setOnClickListener(startDateListener);
        mTextViewStartDate.setText(DateFormat.getDateInstance().format(mStartDate));
        mTextViewStartDate.setOnClickListener(startDateListener);
        mImageViewStartDate.setOnClickListener(startDateListener);

        Calendar calendar1 = Calendar.getInstance();
        // Seeds the end date picker the same way from the stored end date.
        calendar1.setTimeInMillis(mEndDate);
        final DatePickerDialog endDatePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar calendar2 = Calendar.getInstance();
                        // Like the start date, the end date is stored as local midnight of the
                        // chosen day.
                        calendar2.set(year, month, dayOfMonth, 0, 0, 0);
                        calendar2.set(Calendar.MILLISECOND, 0);

                        mEndDate = calendar2.getTimeInMillis();
                        mTextViewEndDate.setText(DateFormat.getDateInstance().format(mEndDate));
                    }
                },
                calendar1.get(Calendar.YEAR),
                calendar1.get(Calendar.MONTH),
                calendar1.get(Calendar.DAY_OF_MONTH));

        View.OnClickListener endDateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDatePickerDialog.show();
            }
        };
        mTextViewEndDate1.setOnClickListener(endDateListener);
        mTextViewEndDate.setText(DateFormat.getDateInstance().format(mEndDate));
        // Enabled state and checkbox are both set from the stored default flag, so they agree
        // after loading.
        mTextViewEndDate.setEnabled(!mEndDateDefault);
        mTextViewEndDate.setOnClickListener(endDateListener);
        mImageViewEndDate.setOnClickListener(endDateListener);
        mCheckBoxDefault.setChecked(mEndDateDefault);
        // There is no default branch, so any other report type leaves the radio buttons as they
        // were.
        switch (mReportType) {
            case WEEKLY:
                weeklyRadioButton.setChecked(true);
                break;
            case MONTHLY:
                monthlyRadioButton.setChecked(true);
                break;
            case DAILY:
                dailyRadioButton.setChecked(true);
                break;
        }
        // A new list and adapter on each call; the spinner listener and the OK handler read the
        // fields, so they use the new ones.
        mIMSIArrayList = new ArrayList<>();
        mIMSIArrayList.addAll(mIMSIList);

        arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mIMSIArrayList);
        mSpinnerIMSI.setAdapter(arrayAdapter);
        // String.valueOf(5.0f) gives "5.0". On a Restore the quota watcher is already attached and
        // reparses this text.
        mEditTextQuotaValue.setText(String.valueOf(mQuotaValue));
        mTextViewFirstThresholdValue.setText(String.format(Locale.getDefault(), "- %d%s", mFirstThreshold, "%"));
        mTextViewSecondThresholdValue.setText(String.format(Locale.getDefault(), "- %d%s", mSecondThreshold, "%"));
        // During a Restore the threshold listeners are attached, so each setProgress is checked
        // against the other bar's current position, with the first bar set before the second.
        mSeekBarFirst.setProgress(mFirstThreshold);
        mSeekBarSecond.setProgress(mSecondThreshold);
    }

    /**
     * Each fragment is detached and reattached in its own transaction; this destroys and recreates
     * its view, so onCreateView runs again, this one included, and reads the saved colours.
     */
    private void refreshAllFragments() {
        List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();

        for (Fragment fragment : list) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .detach(fragment)
                    .attach(fragment)
                    .commit();
        }
    }
}
