/*
 * Shows the about screen: it applies the app theme, sets a portrait-only layout under a custom
 * title bar with the about header image, and fills one text view with two line breaks, the version
 * label string and the value of AppHelper's getAppVersion for this activity.
 */
package net.welnotix.horacal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import net.welnotix.horacal.util.AppHelper;

public class AboutHoracal extends Activity {
    private AppHelper appInfo;
    private ImageView headerImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.HoracalTheme);
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, because Android throws
        // once content has been added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_about_horacal);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        headerImage = findViewById(R.id.header_middle);
        headerImage.setImageResource(R.drawable.about_horacal);

        appInfo = AppHelper.getInstance();

        TextView appTitle = findViewById(R.id.app_version_tv);
        String versionWithText = "\n\n" + getString(R.string.app_version_text) + appInfo.getAppVersion(this);
        appTitle.setText(versionWithText);
    }

}
