/*
 * Drives the main screen: it finds the device location, computes the selected day's sunrise,
 * sunset, rahu, gulika, yamagandam and planetary hour times through HoraCalculator, and draws each
 * period the user enabled in shared preferences as an overlay on the clock view. onCreate wires up
 * the views, preferences, location and gesture handling. onResume and setCalendar discard the
 * cached calculator and rahu timer and call redrawClock, which rebuilds the overlays and the
 * parallel horaPeriods and horaNames lists. Those lists feed openHoraPeriods, while
 * showMomentsDialog only acts after onTouch has flagged a tap near the clock's centre.
 */
package net.welnotix.horacal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import net.welnotix.horacal.hora.ArcDrawer;
import net.welnotix.horacal.hora.ClockGestureListener;
import net.welnotix.horacal.hora.DateCache;
import net.welnotix.horacal.hora.HoraCalculator;
import net.welnotix.horacal.hora.RaahuKaalaTimer;
import net.welnotix.horacal.services.LocationStore;
import net.welnotix.horacal.util.AppHelper;
import net.welnotix.horacal.util.CrashHandler;
import net.welnotix.horacal.util.LocationService;
import net.welnotix.horacal.util.MomentListAdapter;
import net.welnotix.horacal.util.NotificationIds;
import net.welnotix.horacal.util.PrefsStore;

public class Horacal extends FragmentActivity
        implements View.OnTouchListener {

    private static final String TAG = Horacal.class.getSimpleName();

    private Context appContext;
    private SharedPreferences prefs;
    /**
     * Set only when locationHelper reports a position; otherwise they keep their previous values,
     * starting at 0, and are passed as they are to HoraCalculator.
     */
    private double latitude = 0;
    private double longitude = 0;
    private ImageView headerMiddleImage, headerRefreshImage, headerSettingsImage;
    private TextView sunriseText, sunsetText, rahuText, nextDateText, sunriseTitleText, sunsetTitleText;
    private GestureDetector gestureDetector;
    /**
     * Non-null exactly while the options menu from the header button is open; dismissOptionsPopup
     * resets it so the next click builds a fresh popup.
     */
    private PopupWindow optionsPopup;
    /**
     * Day being displayed; replaced by setCalendar and read by redrawClock and updateNextDateView.
     */
    private Calendar calendar;
    /**
     * Cached for the current date; setCalendar and onResume set it to null so that redrawClock
     * builds a new one from the current calendar and coordinates.
     */
    private HoraCalculator horaCalculator;
    private PrefsStore prefHelper;
    private LocationService locationHelper;
    private LocationStore locationStore;
    private RaahuKaalaTimer rahuTimer;
    /**
     * Filled in step with horaNames by addHoraEntry: entry n is a one-key map from the n-th name
     * to its "start - end" text, and a name can occur more than once.
     */
    private ArrayList<HashMap<String, String>> horaPeriods;
    private ArrayList<String> horaNames;
    private AppHelper utils;
    private Location location;
    /**
     * System.nanoTime of the back press that last showed the exit toast; starts at 0.
     */
    private long lastBackPressTime;

    private ArcDrawer arcDrawer;
    private ClockGestureListener gestureListener;

    private ViewFlipper flipper;
    private Animation flipInAnimation, flipOutAnimation, flipInReverseAnimation, flipOutReverseAnimation;

    /**
     * Set by onTouch when a touch lands near the clock centre; showMomentsDialog does nothing
     * unless it is set, and redrawClock, showNextDay and showMomentsDialog clear it.
     */
    private boolean clockTapped = false;

    private void initOnFirstRun() {
        // A default of 1 means the key has never been written, so the block runs only until the
        // flag below is stored as 0.
        int firstTimeLaunch = prefs.getInt("HORACAL_FIRST", 1);
        if (firstTimeLaunch == 1) {
            // set preferences to blank
            prefHelper.clearAll();
            // Written after clearAll so that the clear does not wipe the flag itself.
            prefHelper.putInt("HORACAL_FIRST", 0);
            utils.logEvent(appContext, "device", "Model: " + Build.MODEL +
                    ", Version: " + Build.VERSION.RELEASE + ", Time Zone: " + TimeZone.getDefault().getID());
        }
    }

    private void dismissOptionsPopup() {

        // Does nothing when no popup is open, so callers can invoke it on every touch.
        if (optionsPopup != null) {
            optionsPopup.dismiss();
            optionsPopup = null;
        }
    }

    private void requestLocation() {

        // Without permission nothing changes, and redrawClock treats a still-null location as
        // having no location.
        if (getLocationPermissionState() == PackageManager.PERMISSION_GRANTED) {
            location = locationHelper.requestLocation();
            if (locationHelper.hasFix()) {
                latitude = locationHelper.getLatitude();
                longitude = locationHelper.getLongitude();
                locationStore.setLocation(latitude, longitude);
            } else {
                utils.logEvent(appContext, TAG, "can't get location. Ask user to enable GPS/network in settings");
                // With no position, the coordinates keep their previous values and the user is
                // asked to turn on location providers.
                locationHelper.showGpsPrompt();
            }
        }
    }

    /**
     * Maps a localized hora name to the overlay index passed to HoraClockDrawer: 1 to 7 for the
     * seven known names, and 0 for any other name.
     */
    private int getHoraIndex(String planet) {
        Resources res = getResources();
        if (planet.equals(res.getString(R.string.txt_ravi_hora)))
            return 1;
        else if (planet.equals(res.getString(R.string.txt_chandhra_hora)))
            return 2;
        else if (planet.equals(res.getString(R.string.txt_kuja_hora)))
            return 3;
        else if (planet.equals(res.getString(R.string.txt_budha_hora)))
            return 4;
        else if (planet.equals(res.getString(R.string.txt_guru_hora)))
            return 5;
        else if (planet.equals(res.getString(R.string.txt_shukra_hora)))
            return 6;
        else if (planet.equals(res.getString(R.string.txt_shani_hora)))
            return 7;
        else
            return 0;
    }

    /**
     * Checks each entry of NotificationIds.PERMISSIONS in turn but returns only the result for the
     * last one. An empty array leaves -1, the value of PERMISSION_DENIED.
     */
    private int getLocationPermissionState() {
        int granted = -1;
        for ( String permission : NotificationIds.PERMISSIONS) {
            granted = ContextCompat.checkSelfPermission(this, permission);
        }
        return granted;
    }

    /**
     * Rebuilds the clock for calendar. It recomputes the day's times, refreshes the texts and the
     * date/rahu line, then adds one HoraClockDrawer overlay for the sunrise-sunset arc and one for
     * each enabled moment and planetary hour.
     */
    private void redrawClock() {

        clockTapped = false;

        // Retries the location lookup once. If location is still null, the sunrise and sunset
        // titles are blanked, the message toast is shown and no overlays are added.
        if (location == null) {
            requestLocation();
            if (location == null) {
                sunriseTitleText.setText(""); sunsetTitleText.setText("");
                showLocationMessage();
                return;
            }
        }

        int dayIndex = utils.getDayOfWeek(calendar);
        HoraClock clock = findViewById(R.id.clock);
        clock.setOnTouchListener(this);
        // Overlays accumulate on the view, so the old ones are removed before drawing for a new
        // date.
        clock.clearOverlays();

        // get hora times for selected day
        if (horaCalculator == null) {
            // MONTH is zero-based, so +1 gives 1 to 12: a calendar set to March passes 3.
            horaCalculator = new HoraCalculator(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH), latitude, longitude);
        }
        horaCalculator.calculateTimes();
        sunriseText.setText(horaCalculator.formatSunrise());
        sunsetText.setText(horaCalculator.formatSunset());

        horaCalculator.computeRahuDay(dayIndex); horaCalculator.computeRahuNight(dayIndex);
        horaCalculator.computeGulikaDay(dayIndex); horaCalculator.computeGulikaNight(dayIndex);
        horaCalculator.computeYamagandamDay(dayIndex); horaCalculator.computeYamagandamNight(dayIndex);

        // update view based on selected calendar
        updateNextDateView();

        // Index 8 marks the sunrise-sunset arc. The overlays below use 9 to 11 for the daytime
        // rahu, gulika and yamagandam periods and 12 to 14 for the night ones, while planetary
        // hours use 1 to 7 from getHoraIndex.
        clock.addOverlay(new HoraClockDrawer(this, location, arcDrawer, horaCalculator.getSunrise(), horaCalculator.getSunset(), 8)); // sunrise-sunset

        // do the raahu drawing
        if (prefs.getInt(getString(R.string.pref_moments_rahu) + getString(R.string.pref_moments_day), 0) == 1)
            clock.addOverlay(new HoraClockDrawer(this, location, arcDrawer, horaCalculator.getRahuDayStart().getTime(), horaCalculator.getRahuDayEnd().getTime(), 9));
        // Each moment is drawn only when its preference, keyed by the moment string followed by
        // the day or night string, holds 1. An absent key reads as 0 and is skipped.
        if (prefs.getInt(getString(R.string.pref_moments_rahu) + getString(R.string.pref_moments_night), 0) == 1)
            clock.addOverlay(new HoraClockDrawer(this, location, arcDrawer, horaCalculator.getRahuNightStart().getTime(), horaCalculator.getRahuNightEnd().getTime(), 12));

        // do the gulika drawing
        if (prefs.getInt(getString(R.string.pref_moments_gulika)+getString(R.string.pref_moments_day), 0) == 1)
            clock.addOverlay(new HoraClockDrawer(this, location, arcDrawer, horaCalculator.getGulikaDayStart(), horaCalculator.getGulikaDayEnd(), 10));
        if (prefs.getInt(getString(R.string.pref_moments_gulika)+getString(R.string.pref_moments_night), 0) == 1)
            clock.addOverlay(new HoraClockDrawer(this, location, arcDrawer, horaCalculator.getGulikaNightStart(), horaCalculator.getGulikaNightEnd(), 13));

        // do the yamagandam drawing
        if (prefs.getInt(getString(R.string.pref_moments_yamagandam)+getString(R.string.pref_moments_day), 0) == 1)
            clock.addOverlay(new HoraClockDrawer(this, location, arcDrawer, horaCalculator.getYamagandamDayStart(), horaCalculator.getYamagandamDayEnd(), 11));
        if (prefs.getInt(getString(R.string.pref_moments_yamagandam)+getString(R.string.pref_moments_night), 0) == 1)
            clock.addOverlay(new HoraClockDrawer(this, location, arcDrawer, horaCalculator.getYamagandamNightStart(), horaCalculator.getYamagandamNightEnd(), 14));

        // get list of planetary hours for the day
        horaPeriods = new ArrayList<HashMap<String, String>>();
        // Fresh lists on every redraw, so entries from an earlier date never reach
        // openHoraPeriods.
        horaNames = new ArrayList<String>();
        // One map per planetary hour of the day, keyed by the hora name followed by HoraStartTime
        // or HoraEndTime.
        List<HashMap<String, Date>> hours = horaCalculator.buildHoraList(dayIndex);
        String name;
        int i = 1;
        for (HashMap<String, Date> map : hours) {
            // getHoraName takes a zero-based slot while i starts at 1, so the first map in hours
            // pairs with slot 0.
            name = horaCalculator.getHoraName(dayIndex, i - 1);
            // A planet is shown only if its name, used directly as a preference key, holds 1. Each
            // slot with that name adds its own arc and list entry.
            if (prefs.getInt(name, 0) == 1) {
                clock.addOverlay(new HoraClockDrawer(this, location, arcDrawer, map.get(name + "HoraStartTime"), map.get(name + "HoraEndTime"), getHoraIndex(name)));
                addHoraEntry(name, map);
            }
            i++;
        }
    }

    /**
     * Uses FUTURE_DATE to choose what the line under the clock shows. A value of 0 means today,
     * where a rahu countdown may run; any other value means a chosen date, so the countdown stops
     * and the date is printed instead.
     */
    private void updateNextDateView() {
        int nextDate = prefs.getInt("FUTURE_DATE", 0);
        if (nextDate == 0) {
            nextDateText.setText("");

            int rahuDay = prefs.getInt(getString(R.string.pref_moments_rahu) + getString(R.string.pref_moments_day), 0);
            int rahuNight = prefs.getInt(getString(R.string.pref_moments_rahu) + getString(R.string.pref_moments_night), 0);

            // The countdown starts only when BUG_ZONE is 0, daytime rahu is on and night rahu is
            // off. The timer is created once and reused until setCalendar or onResume drops it.
            if(prefs.getInt("BUG_ZONE", 0) == 0 && rahuDay == 1 && rahuNight == 0) {
                if (rahuTimer == null) {
                    rahuTimer = new RaahuKaalaTimer(this, horaCalculator, rahuText);
                }
                rahuTimer.startBeginCountdown();
            }
        } else {
            if(rahuTimer != null) {
                rahuTimer.stopCountdown();
            }
            rahuText.setText("");
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives a zero-based index,
            // and a Sunday reads WEEKDAY_NAMES[0]. MONTH is already zero-based. The text reads
            // "Weekday, Month day, year".
            nextDateText.setText(NotificationIds.WEEKDAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - 1] + ", " + NotificationIds.MONTH_NAMES[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR));
        }
    }

    private void initPreferenceDefaults() {

        // Read with a default of -1 so that only an absent key gets daytime rahu turned on; a 0
        // the user stored is kept.
        if(prefs.getInt(getString(R.string.pref_moments_rahu) + getString(R.string.pref_moments_day), -1) == -1) {
            prefHelper.putInt(getString(R.string.pref_moments_rahu) + getString(R.string.pref_moments_day), 1);
        }
        if (prefs.getInt("TIME_FORMAT", 0) == 0) {
            prefHelper.putInt("TIME_FORMAT", 0);
        }
        if (prefs.getBoolean("NOTIFICATION", false)) {
            prefHelper.putBoolean("NOTIFICATION", true);
        }
    }

    /**
     * Formats the hora's start and end with the time format from prefs. It then appends a one-key
     * map and the name to the two parallel lists, keeping their indexes aligned.
     */
    private void addHoraEntry(String name, HashMap<String, Date> map) {
        HashMap<String, String> planetDetail = new HashMap<String, String>();

        String startTime = utils.formatDateTime(map.get(name + "HoraStartTime"), prefs);
        String endTime = utils.formatDateTime(map.get(name + "HoraEndTime"), prefs);
        planetDetail.put(name, startTime + " - " + endTime);
        if (!planetDetail.isEmpty()) {
            horaPeriods.add(planetDetail);
            horaNames.add(name);
        }
    }

    private void showLocationMessage() {
        String message;
        // A value of 1 selects the "acquiring" message; any other value, including an absent key,
        // selects "not available".
        int gettingLocation = prefs.getInt("GETTING_LOCATION", 0);
        if (gettingLocation == 1) {
            message = getString(R.string.gps_location_acquiring);
        } else {
            message = getString(R.string.location_not_available);
        }
        Toast toast = utils.makeToast(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Called when the displayed date changes. The cached calculator and rahu timer belong to the
     * old date, so both are dropped before redrawClock rebuilds them for newDate.
     */
    public void setCalendar(Calendar newDate) {

        horaCalculator = null; // refresh hora calculator if date changes!
        if(rahuTimer != null) {
            rahuTimer.stopCountdown();
        }
        rahuTimer = null;
        calendar = newDate;

        redrawClock();
    }

    /**
     * Clears the rahu text and stops any running countdown but keeps the timer object, unlike
     * setCalendar and onResume, which also drop it.
     */
    public void resetRahuView() {
        rahuText.setText("");
        if(rahuTimer != null) {
            rahuTimer.stopCountdown();
        }
    }

    public void showMomentsDialog() {
        
        // Only a touch that onTouch placed on the clock opens the table.
        if (!clockTapped) {
            return;
        }
        
        // With no location the table is not built, and the location toast is shown instead.
        if (location != null) {

            // build table rows & col names
            ArrayList<String> moments = new ArrayList<String>(utils.getMomentLabels(this, prefs));
            ArrayList<HashMap<String, String>> momentsData = utils.buildMomentTable(this, horaCalculator, prefs);

            // There are three outcomes. If both lists have entries, the dialog opens; if there are
            // labels but no data, "no data found" is shown; if there are no labels, the user is
            // asked to select moments first.
            if (!moments.isEmpty() && !momentsData.isEmpty()) {
                MomentListAdapter adapter = new MomentListAdapter(this, R.layout.main_screen_dialog_list_row, moments, momentsData);

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                View dialogView = inflater.inflate(R.layout.main_screen_dialog, null, false);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setView(dialogView);
                dialogBuilder.setTitle(getString(R.string.pref_moments_title));
                // A null listener on the neutral button just closes the dialog.
                dialogBuilder.setNeutralButton(getString(R.string.btn_ok), null);

                dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                     }
                });
                dialogBuilder.show();
            } else if (!moments.isEmpty() && momentsData.isEmpty()) {
                utils.makeToast(this, this.getString(R.string.no_data_found), Toast.LENGTH_LONG).show();
            } else {
                utils.makeToast(this, this.getString(R.string.select_moments_first), Toast.LENGTH_LONG).show();
            }
        }
        else {
            showLocationMessage();
        }
        
        // Cleared after every attempt, so the next dialog needs a new tap on the clock.
        clockTapped = false;
    }

    public void showNextDay() {

        if(flipper != null) {
            flipper.setInAnimation(flipInAnimation);
            flipper.setOutAnimation(flipOutAnimation);
            flipper.showNext();

            // Also clears the tap flag, so a later showMomentsDialog call needs a new tap on the
            // clock.
            clockTapped = false;
        }
    }

    public void showPreviousDay() {

        if(flipper != null) {
            flipper.setInAnimation(flipInReverseAnimation);
            flipper.setOutAnimation(flipOutReverseAnimation);
            flipper.showPrevious();
        }
    }

    public void openHoraPeriods() {

        if (horaNames != null && !horaNames.isEmpty()) {
            // remove duplicated hora names
            LinkedHashSet<String> hs = new LinkedHashSet<String>();
            hs.addAll(horaNames);
            // LinkedHashSet keeps first-seen order: names [A, B, A] become [A, B], while
            // HORA_PERIODS still carries all three entries.
            ArrayList<String> nonDuplicateNames = new ArrayList<String>(hs);

            Intent listIntent = new Intent(this, HoraPeriods.class);
            listIntent.putExtra("HORA_PERIODS", horaPeriods);
            listIntent.putExtra("HORA_NAMES", nonDuplicateNames);
            startActivity(listIntent);

        }
        else  if (horaNames == null) {
            // horaNames stays null until a redrawClock has got past its location check.
            showLocationMessage();
        } else if (horaNames.isEmpty()) {
            // Empty means a redraw ran but no planet preference holds 1.
            utils.makeToast(this, this.getString(R.string.select_planets_first), Toast.LENGTH_LONG).show();
         } else {
            utils.makeToast(this, this.getString(R.string.no_data_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Order matters here. The theme is set before super.onCreate, the custom title is requested
     * before setContentView and its layout applied after it, and prefs is assigned before
     * initOnFirstRun and initPreferenceDefaults read it. Drawing is left to onResume, which runs
     * after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.HoracalTheme);

        super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
        // Becomes the handler for uncaught exceptions on any thread of the process that has no
        // handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.main);

        appContext = getApplicationContext();
        utils = AppHelper.getInstance();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.window_title );
        // add banner ad
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        headerMiddleImage = findViewById(R.id.header_middle);
        headerMiddleImage.setImageResource(R.drawable.header);

        headerSettingsImage = findViewById(R.id.header_right_settings);
        headerSettingsImage.setImageResource(R.drawable.ic_more_vert_white);
        headerSettingsImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The same header button toggles the popup: a click while it is open closes it.
                if (optionsPopup == null) {

                    LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.widget_options, null);

                    RelativeLayout horaView = popupView.findViewById(R.id.planetary_hours);
                    horaView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openHoraPeriods();
                            dismissOptionsPopup();
                        }
                    });

                    RelativeLayout dateView = popupView.findViewById(R.id.event);
                    dateView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DatePickerFragment datePicker = new DatePickerFragment();
                            datePicker.setHostActivity(Horacal.this);
                            datePicker.setCalendarCallback(gestureListener);
                            datePicker.show(getSupportFragmentManager(), "datePicker");

                            dismissOptionsPopup();
                        }
                    });

                    RelativeLayout settingsView = popupView.findViewById(R.id.settings);
                    settingsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            utils.startActivityAndFinish(Horacal.this, SettingsActivity.class);
                            dismissOptionsPopup();
                        }
                    });

                    // create popup
                    optionsPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Anchored below the settings icon and shifted 50 px to the right.
                    optionsPopup.showAsDropDown(headerSettingsImage, 50, 0);
                } else {
                    dismissOptionsPopup();
                }
            }
        });

        headerRefreshImage = findViewById(R.id.header_right);
        headerRefreshImage.setImageResource(R.drawable.ic_action_refresh);

        sunriseText = findViewById(R.id.sunrise);
        sunsetText = findViewById(R.id.sunset);
        rahuText = findViewById(R.id.raahu);
        nextDateText = findViewById(R.id.nextDate);

        sunriseTitleText = findViewById(R.id.sunriseTitle);
        sunsetTitleText = findViewById(R.id.sunsetTitle);

        flipper = findViewById(R.id.flipper);
        flipInAnimation = AnimationUtils.loadAnimation(this, R.anim.flipin);
        flipOutAnimation = AnimationUtils.loadAnimation(this, R.anim.flipout);
        flipInReverseAnimation = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
        flipOutReverseAnimation = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);

        // prefHelper is built from this same SharedPreferences object, so its writes and the reads
        // through prefs use one file.
        prefs = getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
        prefHelper = PrefsStore.getInstance(prefs);
        initOnFirstRun();
        initPreferenceDefaults();

        locationHelper = new LocationService(this);
        locationStore = LocationStore.getInstance(this);

        // On Android 6.0 and later, location permission is requested at runtime with code 123,
        // which onRequestPermissionsResult matches before calling requestLocation on a grant.
        // Older versions go straight to requestLocation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getLocationPermissionState() != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, NotificationIds.PERMISSIONS, 123);
            } else {
                utils.logEvent(appContext, TAG, "has permission");
                requestLocation();
            }
        } else {
            requestLocation();
        }

        // Starts on today's date; onResume draws it.
        calendar = DateCache.getInstance(this).getToday();

        gestureListener = new ClockGestureListener(this);
        gestureDetector = new GestureDetector(this, gestureListener);

        arcDrawer = new ArcDrawer();

        // A value of 0 puts updateNextDateView in today mode, with the countdown rather than a
        // printed date.
        prefHelper.putInt("FUTURE_DATE", 0); // reset future date on load

        headerRefreshImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // force re-calculation of dates/prayers
                resetRahuView();
                prefHelper.putInt("FUTURE_DATE", 0); // reset future date on refresh
                gestureListener.resetSelectedDate();
                // setCalendar drops the cached calculator and timer, then redraws for today.
                setCalendar(DateCache.getInstance(Horacal.this).getToday());
                dismissOptionsPopup();
                utils.logEvent(appContext, TAG, "refresh clicked");
            }
        });
    }

    /**
     * Back takes two presses within five seconds to leave; the first only shows the exit toast and
     * stores its time. Presses at t and t+3 s differ by 3,000,000,000 ns, under the 5,000,000,000
     * ns limit, so the second stops location updates and the rahu countdown and finishes the
     * activity. Held-key repeats are ignored.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        long currentTimeStamp = System.nanoTime();
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            // a second back press within five seconds exits
            if (currentTimeStamp - lastBackPressTime <= 5000000000L) {
                if (locationHelper != null)
                    locationHelper.stopLocationUpdates();

                resetRahuView();
                this.finish();
                return super.onKeyDown(keyCode, event);
            }
            final Toast toast = utils.makeToast(this, getString(R.string.txt_exit), Toast.LENGTH_LONG);
            toast.show();
            lastBackPressTime = currentTimeStamp;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handles the answer to the request made in onCreate, and only the first result decides
        // the outcome.
        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestLocation();

                    utils.logEvent(appContext, TAG, "permission was granted");

                } else {

                    utils.logEvent(appContext, TAG, "permission denied");
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        // ensure recalculation on pause/resume
        super.onResume();
        resetRahuView();
        // Dropping the calculator and timer makes redrawClock rebuild them from the current
        // calendar and coordinates; this is also where the first draw after onCreate happens.
        horaCalculator = null;
        if (rahuTimer != null) {
            rahuTimer.stopCountdown();
        }
        rahuTimer = null;
        redrawClock();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // A tap counts as on the clock when it falls inside a 380 px square centred on the view.
        // For a 1080x1080 view, x and y must each lie strictly between 350 and 730.
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        float tapX = motionEvent.getX();
        float tapY = motionEvent.getY();
        int CLOCK_X_OFFSET = 190;
        int CLOCK_Y_OFFSET = 190;
        if ((viewWidth / 2 - CLOCK_X_OFFSET < tapX && tapX < viewWidth / 2 + CLOCK_X_OFFSET )
                && (viewHeight / 2 - CLOCK_Y_OFFSET < tapY && tapY < viewHeight / 2 + CLOCK_Y_OFFSET)) {
            clockTapped = true;
        }

        dismissOptionsPopup();
        // Returns false, so the event is not consumed here.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        dismissOptionsPopup();
        // Touches that reach the activity close the popup and go to the gesture detector, whose
        // result tells whether the event was handled.
        return gestureDetector.onTouchEvent(event);
    }
}
