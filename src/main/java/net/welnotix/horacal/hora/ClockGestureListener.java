/*
 * Turns gestures on the clock into day navigation for the Horacal activity. Horizontal flings step
 * selectedDate a day forward or back, and a double tap returns to today. A downward fling opens
 * the hora periods, and a single tap shows the moments dialog. Every date change also writes
 * FUTURE_DATE to shared preferences, 0 for today and 1 otherwise.
 */
package net.welnotix.horacal.hora;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Calendar;

import net.welnotix.horacal.Horacal;
import net.welnotix.horacal.util.AppHelper;
import net.welnotix.horacal.util.PrefsStore;

public class ClockGestureListener extends GestureDetector.SimpleOnGestureListener {

	private Context context;
	private Horacal activity;

	private Calendar todayCalendar;
	private Calendar selectedDate;
	
	private SharedPreferences prefs;
	private PrefsStore prefStore;

	private AppHelper helper;
	
	public ClockGestureListener(Context context) {
		
		this.context = context;
		
		helper = AppHelper.getInstance();
		
		// The context must be a Horacal, or this cast throws ClassCastException.
		activity = (Horacal)context;
		
		prefs = activity.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
		prefStore = PrefsStore.getInstance(prefs);
		
		todayCalendar = DateCache.getInstance(context).getToday();
		// A clone, so adding days to selectedDate never moves todayCalendar.
		selectedDate = (Calendar)todayCalendar.clone();
	}
	
	public void resetSelectedDate() {
		selectedDate = (Calendar)todayCalendar.clone();
	}
	
	/**
	 * Stored by reference, so later flings change the caller's Calendar with add().
	 */
	public void setSelectedDate(Calendar date) {
		selectedDate = date;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {

		prefStore.putInt("FUTURE_DATE", 0);
		resetSelectedDate();
		activity.resetRahuView();
		activity.setCalendar(DateCache.getInstance(context).getToday());
		return true;

	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true lets the detector receive the rest of the gesture
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Horizontal checks come first, so a diagonal fling past 120 px both ways counts as a day
		// change; e.g. x going from 500 to 340 at 300 px/s is a leftward swipe and shows the next
		// day.
		if ((e1.getX() - e2.getX()) > 120 && Math.abs(velocityX) > 200) {
			
			activity.showNextDay();
			
			selectedDate.add(Calendar.DAY_OF_YEAR, 1);
			
			// Compared as formatted text, so any other day, past or future, sets 1.
			if (helper.formatDate(selectedDate).equals(helper.formatDate(todayCalendar))){
				this.prefStore.putInt("FUTURE_DATE", 0);
			} else {
				this.prefStore.putInt("FUTURE_DATE", 1);
			}
			
			activity.setCalendar(selectedDate);
			return true;
		} else if ((e2.getX() - e1.getX()) > 120 && Math.abs(velocityX) > 200) {
			
			activity.showPreviousDay();
			
			selectedDate.add(Calendar.DAY_OF_YEAR, -1);
			
			if (helper.formatDate(selectedDate).equals(helper.formatDate(todayCalendar))){
				this.prefStore.putInt("FUTURE_DATE", 0);
			} else {
				this.prefStore.putInt("FUTURE_DATE", 1);
			}
			
			activity.setCalendar(selectedDate);
			return true;
		
		} else if ((e1.getY() - e2.getY()) > 120 && Math.abs(velocityY) > 200) {
			// swipe up
			return true;
		} else if ((e2.getY() - e1.getY()) > 120 && Math.abs(velocityY) > 200) {
			// swipe down
			activity.openHoraPeriods();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {

		activity.showMomentsDialog();

		return true;
	}
}
