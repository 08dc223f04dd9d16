/*
 * Hosts the app settings screen. The activity sets a dark theme, a custom title bar with a
 * settings header image and portrait orientation, then fills its content area with
 * SettingsFragment. The fragment loads preferences from XML and routes each tapped preference by
 * key in onPreferenceTreeClick to one action: choosing the 12/24-hour format, opening the store,
 * share or feedback intents, opening web pages, or toggling notifications, which stores the flag
 * and schedules or cancels alarms. Values go through PrefsStore to the same private
 * shared-preferences file the date picker uses. Back returns to the Horacal activity.
 */
package net.welnotix.horacal;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.TimeZone;

import net.welnotix.horacal.services.NotificationHelper;
import net.welnotix.horacal.util.AppHelper;
import net.welnotix.horacal.util.HoraScheduler;
import net.welnotix.horacal.util.NotificationIds;
import net.welnotix.horacal.util.PrefsStore;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivity extends PreferenceActivity {

    private static final String logTag = SettingsActivity.class.getSimpleName();

    private AppHelper utils;

    private ImageView headerImage;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and the custom-title feature must be set before super.onCreate and before any
        // content exists, or requesting the feature throws.
        setTheme(R.style.HoracalThemeDarkBG);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Only works because FEATURE_CUSTOM_TITLE was requested above.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.window_title);

        // Stretches the preference ListView to fill the window in both directions.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        ListView listView = getListView();
        listView.setLayoutParams(layoutParams);

        headerImage = findViewById(R.id.header_middle);
        headerImage.setImageResource(R.drawable.settings);

        utils = AppHelper.getInstance();

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    /**
     * The click handlers rely on context, appUtils and prefHelper, which are all assigned in
     * onCreate before any preference can be tapped.
     */
    public static class SettingsFragment extends PreferenceFragment {

        private SharedPreferences prefs;
        private PrefsStore prefHelper;
        private Context context;
        private AppHelper appUtils;

        /**
         * Stores the chosen index as TIME_FORMAT: 0 is the 12-hour item and 1 the 24-hour item,
         * matching the order of the dialog items.
         */
        private void saveTimeFormat(int timeFormat) {
            prefHelper.putInt("TIME_FORMAT", timeFormat);
        }

        private void openSocialPage() {
            Uri uri = Uri.parse("http://social.example/page");

            final Intent browser = new Intent(Intent.ACTION_VIEW, uri);

            // A missing handler app raises ActivityNotFoundException, which is shown as a long
            // toast rather than crashing; the same pattern repeats in the other openers.
            try {
                startActivity(browser);
            } catch (ActivityNotFoundException e) {

                appUtils.makeToast(context,
                        getString(R.string.txt_activity_not_found_rate_app), Toast.LENGTH_LONG).show();
            }
        }

        private void openPrivacyPage() {
            Uri uri = Uri.parse("http://www.privacy.example:55555/privacy.html");

            final Intent browser = new Intent(Intent.ACTION_VIEW, uri);

            try {
                startActivity(browser);
            } catch (ActivityNotFoundException e) {

                appUtils.makeToast(context,
                        getString(R.string.txt_activity_not_found_rate_app),
                        Toast.LENGTH_LONG).show();
            }
        }

        private void openMarketPage() {
            // The market: scheme needs a store app to handle it; without one the exception leads
            // to the toast.
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            final Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                startActivity(rateIntent);
            } catch (ActivityNotFoundException e) {
                appUtils.makeToast(context,
                        getString(R.string.txt_activity_not_found_rate_app),
                        Toast.LENGTH_LONG).show();
            }
        }

        @SuppressWarnings("deprecation")
        private void showTimeFormatDialog() {

            CharSequence[] items = {getString(R.string.pref_time_format_12h),
                    getString(R.string.pref_time_format_24h)};

            // The saved index preselects the matching choice; with no value stored, the default -1
            // leaves nothing checked.
            int timeFormat = prefs.getInt("TIME_FORMAT", -1);

            AlertDialog.Builder popDialog = new AlertDialog.Builder(context);

            popDialog.setTitle(getString(R.string.pref_time_format_title));

            popDialog.setSingleChoiceItems(items, timeFormat,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int idx) {
                            // Saved on each tap, so OK only closes the dialog and a choice already
                            // persists even if the user dismisses without OK.
                            saveTimeFormat(idx);
                        }

                    }).setNegativeButton(getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog popAlert = popDialog.create();
            popAlert.show();
        }

        private void sendFeedbackEmail() {

            // SENDTO with a mailto URI limits handlers to mail apps; the subject joins the version
            // label, the app version and the feedback title.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"));
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_version_text) +
                    appUtils.getAppVersion(context) + " " +
                    getString(R.string.pref_feedback_title));

            // Blank lines leave room for the user's message above a separator and the device
            // model, OS release and default time zone ID.
            i.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n------------------------------" +
                    "\nModel:" + Build.MODEL +
                    "\nVersion:" + Build.VERSION.RELEASE +
                    "\nTime Zone:" + TimeZone.getDefault().getID());

            try {
                // The chooser lets the user pick among mail apps each time; with none installed,
                // the toast explains.
                startActivity(Intent.createChooser(i, getString(R.string.txt_send_by)));
            } catch (ActivityNotFoundException e) {
                appUtils.makeToast(context,
                        getString(R.string.txt_activity_not_found_feedback), Toast.LENGTH_LONG).show();
            }
        }

        private void shareApp() {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_subject_share_app));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_msg_share_app));

            try {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.txt_share_by)));
            } catch (ActivityNotFoundException e) {
                appUtils.makeToast(context,
                        getString(R.string.txt_activity_not_found_share_app), Toast.LENGTH_LONG).show();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be inflated here before findPreference can locate prefNotification
            // later.
            addPreferencesFromResource(R.xml.pref_settings);

            // The host activity, reused for toasts, dialogs and the notification helper.
            context = this.getActivity();
            appUtils = AppHelper.getInstance();

            prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
            prefHelper = PrefsStore.getInstance(prefs);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Removes the list's default padding so items reach the screen edges; the guard covers
            // a null view from the superclass.
            if(view!=null) {
                ListView lv = view.findViewById(android.R.id.list);
                lv.setPadding(0, 0, 0, 0);
            }
            return view;
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Keys are matched against the ids in pref_settings; each handled key returns true to
            // consume the click, and anything else returns false for default handling.
            if (preference.getKey().equals("prefTimeFormat")) {
                showTimeFormatDialog();
                return true;
            } else if (preference.getKey().equals("prefRate")) {
                openMarketPage();
                return true;
            } else if (preference.getKey().equals("prefShare")) {
                shareApp();
                return true;
            } else if (preference.getKey().equals("prefFeedback")) {
                sendFeedbackEmail();
                return true;
            } else if (preference.getKey().equals("prefFB")) {
                openSocialPage();
                return true;
            }else if (preference.getKey().equals("prefPrivacy")) {
                openPrivacyPage();
                return true;
            }else if (preference.getKey().equals("prefNotification")){

                // By the time this runs the checkbox has already toggled, so isChecked is the new
                // state the user just chose.
                CheckBoxPreference checkboxPref = (CheckBoxPreference)findPreference("prefNotification");
                if(checkboxPref !=null){
                    prefHelper.putBoolean("NOTIFICATION", checkboxPref.isChecked());

                    NotificationHelper notificationHelper = new NotificationHelper(context);
                    if(checkboxPref.isChecked()){
                        appUtils.logEvent(context, logTag, "CheckBoxPreference : " + checkboxPref.isChecked());
                        // Enabling calls scheduleNotifications with CURRENT and schedules the
                        // daily notification; disabling cancels the helper's alarms.
                        HoraScheduler.getInstance(context).scheduleNotifications("CURRENT");
                        notificationHelper.scheduleDaily(NotificationIds.DAILY_NOTIFICATION);
                    }else {

                        appUtils.logEvent(context, logTag, "CheckBoxPreference : " + checkboxPref.isChecked());
                        notificationHelper.cancelAlarms();
                    }

                }

                return  true;
            }

            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press, not auto-repeats from holding the key, returns to Horacal
        // through the helper and consumes the event; all other keys fall through.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            utils.startActivityAndFinish(SettingsActivity.this, Horacal.class);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
