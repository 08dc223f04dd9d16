package net.welnotix.horacal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welnotix.horacal.hora.DateCache;
import net.welnotix.horacal.hora.HoraCalculator;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends HoracalHost {

    private static final double LAT = 13.08, LON = 80.27;

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsTheFixSunriseAndSunset() throws Exception {
        grantLocation();
        setFix(LAT, LON);
        Activity main = launch().get();

        Calendar day = DateCache.getInstance(app).getToday();
        HoraCalculator expected = new HoraCalculator(app, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), LAT, LON);
        expected.calculateTimes();
        assertEquals(expected.formatSunrise(), text(main, R.id.sunrise));
        assertEquals(expected.formatSunset(), text(main, R.id.sunset));
        assertEquals("Sunrise", text(main, R.id.sunriseTitle));
    }
}
