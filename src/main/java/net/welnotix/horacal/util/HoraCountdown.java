/*
 * Counts down with Android's CountDownTimer and, on each tick, writes the time left into a
 * TextView after a prefix. When the timer ends, a phase of "BEGIN" hands the same view, context
 * and HoraCalculator to a new RaahuKaalaTimer and starts its end countdown; any other phase blanks
 * the view. Ticking begins only when the caller calls start().
 */
package net.welnotix.horacal.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import net.welnotix.horacal.hora.HoraCalculator;
import net.welnotix.horacal.hora.RaahuKaalaTimer;

public class HoraCountdown extends CountDownTimer {

    private Context context;
    private TextView countdownView;
    /**
     * Kept in a field so the chained timer stays referenced after onFinish returns.
     */
    private RaahuKaalaTimer raahuTimer;
    private HoraCalculator horaCalculator;
    private String prefix;
    private String phase;

    public HoraCountdown(long millisInFuture, long countDownInterval, Context context, TextView countdownView, String prefix, String cue) {
        super(millisInFuture, countDownInterval);
        this.context = context;
        this.countdownView = countdownView;
        this.prefix = prefix;
        this.phase = cue;
    }

    public HoraCountdown(long millisInFuture, long countDownInterval, HoraCalculator horaCalculator, Context context, TextView countdownView, String prefix, String cue) {
        super(millisInFuture, countDownInterval);
        this.horaCalculator = horaCalculator;
        this.context = context;
        this.countdownView = countdownView;
        this.prefix = prefix;
        this.phase = cue;
    }

    public void onFinish() {
        // phase must not be null. Only "BEGIN" chains into the end countdown, which receives
        // horaCalculator, and the first constructor leaves horaCalculator null.
        if (phase.equals("BEGIN")) {
            raahuTimer = new RaahuKaalaTimer(context, horaCalculator, countdownView);
            raahuTimer.startEndCountdown();
        } else {
            countdownView.setText("");
        }

    }

    public void onTick(long millisUntilFinished) {
        // Splits the remaining time into days, hours, minutes and seconds, but days are left out
        // of the text and minutes and seconds are zero-padded. For 3,723,500 ms: 3723 s gives d=0,
        // h=1, m=2, s=3, shown as "prefix 1:02:03"; 90,000 s gives d=1, h=1 and shows 1:00:00.
        long seconds = millisUntilFinished / 1000;
        int d = (int)(seconds / (24 * 60 * 60));
        int h = (int)((seconds - (d * 24 * 60 * 60)) / (60 * 60));
        int m = (int)((seconds - (d * 24 * 60 * 60) - (h * 60 * 60)) / 60);
        int s = (int)(seconds % 60);
        String time_str = String.format("%02d:%02d", m, s);
        countdownView.setText(prefix + " " + h + ":" + time_str);
    }

}
