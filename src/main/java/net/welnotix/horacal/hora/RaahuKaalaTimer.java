package net.welnotix.horacal.hora;

import android.content.Context;
import android.widget.TextView;

import java.util.Calendar;

import net.welnotix.horacal.R;
import net.welnotix.horacal.util.HoraCountdown;

/**
 * 
 * <p>This is for Raahu Kaala only.</p> 
 * 
 * 
 *
 */
public class RaahuKaalaTimer {

	private final String tag = RaahuKaalaTimer.class.getSimpleName();
	
	private Context context;
	
	private HoraCalculator sunCalculator;

	private HoraCountdown timer;

	private TextView countdownView;
	
	private Calendar now;

	/**
	 * 
	 * @param context Context of the activity
	 * @param sunCalculator Java Object containing all information relevant to times incorporated in the calendar
	 * @param countdownView  this is the UI component the countdown is displayed in 
	 */
	public RaahuKaalaTimer(Context context, HoraCalculator sunCalculator, TextView countdownView) {
		
		this.context = context;
		this.sunCalculator = sunCalculator;
		this.countdownView = countdownView;

	}
	
	public void stopCountdown() { 
	
		if (timer != null) { 
			countdownView.setText("");
			timer.cancel();
		}

	}

	public void startEndCountdown() { 
		
		now = Calendar.getInstance();
		Calendar endRahuKaala = Calendar.getInstance();
		endRahuKaala.setTime(sunCalculator.getRahuDayEnd().getTime());
		
		// Remaining milliseconds until Raahu Kaala ends, measured from the time of this call.
		long endMillis = endRahuKaala.getTimeInMillis() - now.getTimeInMillis();

		if (endRahuKaala.getTime().after(now.getTime())) { 

			stopCountdown();
			timer = new HoraCountdown(endMillis, 1000, this.context, countdownView, this.context.getString(R.string.txt_end_raahu_kaala), "END");
	
			// A countdown already running was stopped above, so a second call restarts it.
			timer.start();
			
		} else { 
			countdownView.setText("");
		}

	}

	/**
	 * If the start time has already passed, this falls through to the end countdown.
	 */
	public void startBeginCountdown() { 
		
		now = Calendar.getInstance();
		Calendar startRahuKaala = Calendar.getInstance();
   		startRahuKaala.setTime(sunCalculator.getRahuDayStart().getTime());
		
		long beginMillis = startRahuKaala.getTimeInMillis() - now.getTimeInMillis();

		// Positive only when the start is still ahead of now.
		if (startRahuKaala.getTime().after(now.getTime())) { 
		
			stopCountdown();
			timer = new HoraCountdown(beginMillis, 1000, sunCalculator, this.context, countdownView, this.context.getString(R.string.txt_start_raahu_kaala), "BEGIN");
	
			timer.start();

		} else { 
			startEndCountdown();
		}
		
	}

}
