/*
 * Shows a system date picker preset to the day from DateCache and, when the user confirms, records
 * whether the chosen day differs from that day. It then pushes the chosen Calendar to both the
 * gesture listener and the Horacal activity. The host and the callback have no defaults:
 * setHostActivity and setCalendarCallback must run before the dialog is created and confirmed, and
 * the host must be a Horacal.
 */
package net.welnotix.horacal;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

import net.welnotix.horacal.hora.ClockGestureListener;
import net.welnotix.horacal.hora.DateCache;
import net.welnotix.horacal.util.AppHelper;
import net.welnotix.horacal.util.PrefsStore;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {


    private FragmentActivity host;
    private ClockGestureListener calendarCallback;
    private AppHelper appUtils;
    private PrefsStore prefHelper;
    private SharedPreferences prefs;
    private Horacal horacalActivity;
    private Calendar selectedDate;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A null host fails when preferences are read below, and a host that is not a Horacal
        // throws ClassCastException here.
        horacalActivity = (Horacal) getHostActivity();
        appUtils = AppHelper.getInstance();
        prefs = horacalActivity.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
        prefHelper = PrefsStore.getInstance(prefs);

        // Kept as the reference day that onDateSet compares the picked date against.
        selectedDate = DateCache.getInstance(horacalActivity).getToday();

        return new DatePickerDialog(getHostActivity(),
                this, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH));
    }

    public FragmentActivity getHostActivity() {
        return host;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        // DatePickerDialog passes a zero-based month, as Calendar.MONTH expects, so picking 5
        // March arrives as monthOfYear 2 and is set unchanged.
        Calendar selected = DateCache.getInstance(horacalActivity).getToday();

        selected.set(Calendar.YEAR, year);
        selected.set(Calendar.MONTH, monthOfYear);
        selected.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        String todayDate = appUtils.formatDate(selectedDate);
        String selectedDateText = appUtils.formatDate(selected);

        // Compared as formatted text, so only the fields formatDate prints matter; any other day,
        // earlier or later, stores 1.
        if(todayDate.equals(selectedDateText)){
            // date is set to "Today" by user
            // so set to not future
            prefHelper.putInt("FUTURE_DATE", 0);
        }else{
            // date set by user differs from today
            prefHelper.putInt("FUTURE_DATE", 1);
        }

        getCalendarCallback().setSelectedDate(selected);
        horacalActivity.setCalendar(selected);
    }

    public ClockGestureListener getCalendarCallback() {
        return calendarCallback;
    }

    public void setHostActivity(FragmentActivity host) {
        this.host = host;
    }

    public void setCalendarCallback(ClockGestureListener calendarCallback) {
        this.calendarCallback = calendarCallback;
    }
}
