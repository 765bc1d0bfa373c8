/*
 * Shows current mobile and Wi-Fi data usage, or, if usage access or the phone-state permission is
 * missing, a screen of switches that ask for them. onCreateView checks both permissions to pick
 * the layout. Each switch starts either a runtime permission request or the system usage-access
 * settings screen, and the matching result callback hides the switch and rebuilds the fragment. On
 * the usage screen it builds the billing, today and week windows, queries Helper for each one, and
 * fills text views and two progress bars. An upward swipe rebuilds the fragment so the figures are
 * read again.
 */
package com.user.derekpoon.networkusage;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CurrentFragment extends Fragment {
	/**
	 * Distinct codes let the two result callbacks tell which request has come back.
	 */
	private static final int REQUEST_CODE_READ_PHONE = 1000;
	private static final int REQUEST_CODE_USAGE = 1100;
	
	/**
	 * Assigned only when the permission layout is inflated; the result callbacks write to them, so
	 * that layout must be the one currently shown.
	 */
	private Switch switchReadPhone;
	private Switch switchUsage;
	
	public static Fragment newInstance() {        
		return new CurrentFragment();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The settings screen does not report a grant, so access is checked again through Helper
		// and resultCode is ignored.
		if (requestCode == REQUEST_CODE_USAGE) {
			if (Helper.isAccessGranted(getActivity())) {
				switchUsage.setChecked(true);
				switchUsage.setVisibility(View.GONE);
				Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.permission_granted), Toast.LENGTH_SHORT).show();
				// Rebuilding reruns onCreateView, which shows the usage screen only once both
				// permissions are held.
				refreshFragment();
			} else {
				switchUsage.setChecked(false);
				switchUsage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		if (requestCode == REQUEST_CODE_READ_PHONE) {
			// An empty grantResults array is treated as a denial, and the switch is unchecked so
			// the user can try again.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				switchReadPhone.setChecked(true);
				switchReadPhone.setVisibility(View.GONE);
				Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.permission_granted), Toast.LENGTH_SHORT).show();
				refreshFragment();
			} else {
				switchReadPhone.setChecked(false);
				switchReadPhone.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {	
		// If either check fails, the permission screen is shown instead of the usage figures.
		boolean permissionUsageGranted = Helper.isAccessGranted(getActivity());
		boolean permissionReadPhoneGranted = ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		
		if (!permissionUsageGranted || !permissionReadPhoneGranted) {
			View view = inflater.inflate(R.layout.fragment_no_permission, container, false);
			
			switchReadPhone = view.findViewById(R.id.switchReadPhone);
			// Only a missing permission gets a visible switch. Checking it fires the request;
			// unchecking it does nothing.
			if (!permissionReadPhoneGranted) {
				switchReadPhone.setVisibility(View.VISIBLE);
				switchReadPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_READ_PHONE);
						}
					}
				});
			} else {
				switchReadPhone.setVisibility(View.GONE);
			}
			
			switchUsage = view.findViewById(R.id.switchUsage);
			if (!permissionUsageGranted) {
				switchUsage.setVisibility(View.VISIBLE);
				switchUsage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// Usage access can only be granted by the user in system settings, so
							// the switch opens that screen and the outcome arrives in
							// onActivityResult.
							Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
							startActivityForResult(intent, REQUEST_CODE_USAGE);
						}
					}
				});
			} else {
				switchUsage.setVisibility(View.GONE);
			}
			
			return view;
		} else {
			final View view = inflater.inflate(R.layout.fragment_current, container, false);
			
			View layout = view.findViewById(R.id.scrollViewCurrent);
			layout.setBackgroundColor(Helper.getPreferenceBackgroundColor(getActivity()));
			// Every heading, section, info and value text view below takes the same preference
			// colour, read once here.
			int textColor = Helper.getPreferenceTextColor(getActivity());
			((TextView) view.findViewById(R.id.textViewHeading)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading1)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading2)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading3)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading4)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading5)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading6)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading7)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading8)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading9)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading10)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading81)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading83)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewHeading89)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewSection1)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewSection2)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewSection3)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewInfo)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue1)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue2)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue3)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue4)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue5)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue6)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue7)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue8)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue81)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue83)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue89)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue9)).setTextColor(textColor);
			((TextView) view.findViewById(R.id.textViewValue10)).setTextColor(textColor);
			
			// The billing window runs one calendar month from Helper's start date. Cloning keeps
			// the start date unchanged when the end is moved forward.
			Calendar billingStartDate = Helper.getBillingStartDate(getActivity());
			Calendar billingEndDate = (Calendar) billingStartDate.clone();
			billingEndDate.add(Calendar.MONTH, 1);
			Calendar nowDate = Calendar.getInstance();
			
			Calendar todayStartDate = Calendar.getInstance();
			Helper.setToMidnight(todayStartDate);
			
			Helper.Weekday weekStart = Helper.getPreferenceWeekStart(getActivity());
			Calendar lastWeekStartDate = Calendar.getInstance();
			// Shifts DAY_OF_WEEK down by one so it can be compared with the Weekday ordinal.
			int today = lastWeekStartDate.get(Calendar.DAY_OF_WEEK) - 1;
			// Steps back to the latest week-start day, today included. With today = 3 and a start
			// ordinal of 1, it moves 1 − 3 = −2 days; with a start ordinal of 5, it moves 5 − 3 −
			// 7 = −5 days.
			if (weekStart.ordinal() <= today) {
				lastWeekStartDate.add(Calendar.DATE, weekStart.ordinal() - today);
			} else {
				lastWeekStartDate.add(Calendar.DATE, weekStart.ordinal() - today - 7);
			}
			Helper.setToMidnight(lastWeekStartDate);
			
			// Mobile and Wi-Fi totals are fetched separately for each window. The billing queries
			// run to the end of the cycle, while the today and week queries stop at the current
			// time.
			Usage billingUsage = Helper.getUsage(getActivity(), ConnectivityManager.TYPE_MOBILE, billingStartDate.getTimeInMillis(), billingEndDate.getTimeInMillis());
			Usage billingWifiUsage = Helper.getUsage(getActivity(), ConnectivityManager.TYPE_WIFI, billingStartDate.getTimeInMillis(), billingEndDate.getTimeInMillis());
			Usage todayUsage = Helper.getUsage(getActivity(), ConnectivityManager.TYPE_MOBILE, todayStartDate.getTimeInMillis(), nowDate.getTimeInMillis());
			Usage todayWifiUsage = Helper.getUsage(getActivity(), ConnectivityManager.TYPE_WIFI, todayStartDate.getTimeInMillis(), nowDate.getTimeInMillis());
			Usage lastWeekUsage = Helper.getUsage(getActivity(), ConnectivityManager.TYPE_MOBILE, lastWeekStartDate.getTimeInMillis(), nowDate.getTimeInMillis());
			Usage lastWeekWifiUsage = Helper.getUsage(getActivity(), ConnectivityManager.TYPE_WIFI, lastWeekStartDate.getTimeInMillis(), nowDate.getTimeInMillis());
			
			TextView textViewValue = view.findViewById(R.id.textViewValue);
			textViewValue.setText(String.format(Locale.getDefault(), "%s", DateFormat.getDateInstance().format(billingStartDate.getTimeInMillis())));
			
			TextView textViewValue1 = view.findViewById(R.id.textViewValue1);
			textViewValue1.setText(String.format(Locale.getDefault(), "%s", DateFormat.getDateInstance().format(billingEndDate.getTimeInMillis())));
			
			TextView textViewValue3 = view.findViewById(R.id.textViewValue3);
			textViewValue3.setText(Helper.getFormattedUsage(billingUsage.getRx() + billingUsage.getTx(), getActivity()));
			
			TextView textViewValue9 = view.findViewById(R.id.textViewValue9);
			// 86400000 ms in a day
			final int dayRemain = (int) Math.ceil((billingEndDate.getTimeInMillis() - nowDate.getTimeInMillis()) / 86400000f);
			// The plural is used only for counts above 1; the singular covers 1 and anything
			// smaller.
			if (dayRemain > 1) {
				textViewValue9.setText(String.format(Locale.getDefault(), "%d days", dayRemain));
			} else {
				textViewValue9.setText(String.format(Locale.getDefault(), "%d day", dayRemain));
			}
			
			TextView textViewValue4 = view.findViewById(R.id.textViewValue4);
			TextView textViewValue5 = view.findViewById(R.id.textViewValue5);
			TextView textViewValue81 = view.findViewById(R.id.textViewValue81);
			// Local and roaming splits are read only on Android N and later. On older versions, -1
			// is handed to the formatter for each of the three fields.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				textViewValue4.setText(Helper.getFormattedUsage(billingUsage.getRx_local() + billingUsage.getTx_local(), getActivity()));
				textViewValue5.setText(Helper.getFormattedUsage(billingUsage.getRx_roaming() + billingUsage.getTx_roaming(), getActivity()));
				textViewValue81.setText(Helper.getFormattedUsage(billingWifiUsage.getRx_local() + billingWifiUsage.getTx_local(), getActivity()));
			} else {
				textViewValue4.setText(Helper.getFormattedUsage(-1L, getActivity()));
				textViewValue5.setText(Helper.getFormattedUsage(-1L, getActivity()));
				textViewValue81.setText(Helper.getFormattedUsage(-1L, getActivity()));
			}
			
			TextView textViewValue8 = view.findViewById(R.id.textViewValue8);
			textViewValue8.setText(Helper.getFormattedUsage(billingWifiUsage.getRx() + billingWifiUsage.getTx(), getActivity()));
			
			TextView textViewValue6 = view.findViewById(R.id.textViewValue6);
			textViewValue6.setText(Helper.getFormattedUsage(todayUsage.getRx() + todayUsage.getTx(), getActivity()));
			
			TextView textViewValue83 = view.findViewById(R.id.textViewValue83);
			textViewValue83.setText(Helper.getFormattedUsage(todayWifiUsage.getRx() + todayWifiUsage.getTx(), getActivity()));
			
			TextView textViewHeading7 = view.findViewById(R.id.textViewHeading7);
			textViewHeading7.setText(String.format(Locale.getDefault(), "This week (since %s)", Helper.getFormattedDayOfWeek(weekStart)));
			
			TextView textViewHeading89 = view.findViewById(R.id.textViewHeading89);
			textViewHeading89.setText(String.format(Locale.getDefault(), "This week (since %s)", Helper.getFormattedDayOfWeek(weekStart)));
			
			TextView textViewValue7 = view.findViewById(R.id.textViewValue7);
			textViewValue7.setText(Helper.getFormattedUsage(lastWeekUsage.getRx() + lastWeekUsage.getTx(), getActivity()));
			
			TextView textViewValue89 = view.findViewById(R.id.textViewValue89);
			textViewValue89.setText(Helper.getFormattedUsage(lastWeekWifiUsage.getRx() + lastWeekWifiUsage.getTx(), getActivity()));
			
			final ProgressBar progressBar1 = view.findViewById(R.id.progressBar1);
			// The maximum is the cycle length in days, rounded up, so the bar shows days remaining
			// out of the whole cycle. For example, a 31-day cycle with 12 days left shows 12/31.
			progressBar1.setMax((int) Math.ceil((billingEndDate.getTimeInMillis() - billingStartDate.getTimeInMillis()) / 86400000f));
			
			// Posting to a Handler created on the main thread defers setProgress until the current
			// pass, including this onCreateView, has finished.
			Handler handler1 = new Handler();
			handler1.post(new Runnable() {
				@Override
				public void run() {
					progressBar1.setProgress(dayRemain);
				}
			});
			
			final ProgressBar progressBar2 = view.findViewById(R.id.progressBar2);
			float totalQuota = Helper.getPreferenceQuotaValue(getActivity());
			StringBuilder stringBuilder = new StringBuilder();
			Helper.Unit unit = Helper.getPreferenceQuotaUnit(getActivity());
			// The label records the quota in the chosen unit before the value is scaled to bytes.
			switch (unit) {
				case GB:
					stringBuilder.append(totalQuota).append(" GB");
					totalQuota *= Helper.GIGA_BYTE;
					break;
				case MB:
					stringBuilder.append(totalQuota).append(" MB");
					totalQuota *= Helper.MEGA_BYTE;
					break;
			}
			// Remaining bytes, held at 0 once usage passes the quota.
			long quota = (long) Math.max(0, totalQuota - billingUsage.getRx() - billingUsage.getTx());
			// The fraction of quota left, scaled to the bar's maximum. A 2 GB quota with 0.5 GB
			// used and a maximum of 100 gives 0.75 × 100 = 75.
			final int progress = (int) (quota / totalQuota * progressBar2.getMax());
			
			// Thresholds are compared with the remaining share, not the used share. Below the
			// second threshold the bar is red, below the first it is yellow, otherwise green, so
			// the second must be lower than the first for yellow to appear.
			if (progress < Helper.getPreferenceSecondThreshold(getActivity())) {
				progressBar2.setProgressTintList(ColorStateList.valueOf(Color.RED));
			} else if (progress < Helper.getPreferenceFirstThreshold(getActivity())) {
				progressBar2.setProgressTintList(ColorStateList.valueOf(Color.YELLOW));
			} else {
				progressBar2.setProgressTintList(ColorStateList.valueOf(Color.GREEN));
			}
			
			Handler handler2 = new Handler();
			handler2.post(new Runnable() {
				@Override
				public void run() {
					progressBar2.setProgress(progress);
				}
			});
			
			TextView textViewValue2 = view.findViewById(R.id.textViewValue2);
			textViewValue2.setText(stringBuilder.toString());
			
			TextView textViewValue10 = view.findViewById(R.id.textViewValue10);
			// Shows the same clamped remaining bytes that drive the bar, so an overrun shows as
			// zero.
			textViewValue10.setText(String.format(Locale.getDefault(), "%s", Helper.getFormattedUsage(quota, getActivity())));
			
			TextView textViewTimestamp = view.findViewById(R.id.textViewInfo);
			textViewTimestamp.setText(String.format(Locale.getDefault(), "Last update at %s.  Swipe up to refresh.", DateFormat.getTimeInstance().format(nowDate.getTimeInMillis())));
		
			// Swiping up refreshes the fragment
			layout.setOnTouchListener(new View.OnTouchListener() {
				// Per-gesture state kept between events: whether a press began here and the y
				// where it began.
				boolean press;
				float pointerY;
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = false;
					v.performClick();
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						press = true;
						pointerY = event.getY();
						ret = true;
						break;
					case MotionEvent.ACTION_UP:
						// A smaller y is higher on screen, so any upward movement, however small,
						// counts as a swipe.
						if (press && event.getY() < pointerY) {
							refreshFragment();
						}
						// The state is reset on every release so the next gesture starts clean.
						press = false;
						pointerY = 0;
						break;
					default:
						break;
					}
	
					return ret;
				}
			});
	
			return view;
		}
	}

	/**
	 * Detaching and re-attaching makes onCreateView run again, so permissions are rechecked and
	 * every figure is recomputed. The exact class comparison skips any subclass instances.
	 */
	private void refreshFragment() {
		List<Fragment> fragmentList = getActivity().getSupportFragmentManager().getFragments();
		for (Fragment frag : fragmentList) {
			if (frag.getClass() == CurrentFragment.class) {
				getActivity().getSupportFragmentManager().beginTransaction().detach(frag).attach(frag).commit();
			}
		}
	}
}
