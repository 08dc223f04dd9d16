/*
 * Lazily created singleton that works out the app's current day again on every getToday() call.
 * Before today's sunrise at the stored location, the previous date is used and BUG_ZONE is set to
 * 1.
 */
package net.welnotix.horacal.hora;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import net.welnotix.horacal.services.LocationStore;
import net.welnotix.horacal.util.PrefsStore;

public class DateCache {

	private Context context;
	private static DateCache instance = null;

	private Calendar today;

	private LocationStore locationData;

	private SharedPreferences prefs;
	private PrefsStore prefStore;


	private DateCache(Context context) {
	
		this.context = context;

		prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
		prefStore = PrefsStore.getInstance(prefs);

	}
	
	private void refreshToday() {
		
		locationData = LocationStore.getInstance(this.context);
		
		today = Calendar.getInstance();	

		prefStore.putInt("BUG_ZONE", 0);
		
		// Calendar.MONTH is zero-based, hence the + 1.
		HoraCalculator sunCalculator = new HoraCalculator(context, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE), 
				locationData.getLatitude(), locationData.getLongitude());
		
		sunCalculator.calculateTimes();
		
		if (today.getTime().before(sunCalculator.getSunrise())) {
			// Only the date moves back; on the 1st this sets day 0, which a lenient Calendar rolls
			// to the previous month's last day.
			today.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DATE)-1);
			// before sunrise the previous day still counts
			prefStore.putInt("BUG_ZONE", 1);
		}
		
	}
	
	public static synchronized DateCache getInstance(Context context) {
		
		if (instance == null) {
			instance = new DateCache(context);
		}
		
		return instance;
	}
	
	/**
	 * Returns the field itself; a later call replaces it with a new Calendar rather than changing
	 * this one.
	 */
	public Calendar getToday() {
		
		refreshToday();

		return today;
	}
	
}
