package net.welnotix.horacal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: plays the host's part. Robolectric starts HoracalApplication, the device
 * gets location permission and a fix at -Dlat, -Dlon in time zone -Dtz, and the manifest's
 * MAIN/LAUNCHER activity opens. Prints the main screen's texts and writes a PNG of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHoracal extends HoracalHost {

    @Test
    public void start() throws Exception {
        grantLocation();
        setFix(Double.parseDouble(System.getProperty("lat", "13.08")), Double.parseDouble(System.getProperty("lon", "80.27")));
        Activity activity = launch().get();

        for (int id : new int[] { R.id.sunriseTitle, R.id.sunrise, R.id.sunsetTitle, R.id.sunset, R.id.raahu, R.id.nextDate }) {
            System.out.println(app.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/horacal.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }
}
