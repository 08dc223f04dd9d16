/*
 * Builds the screen for choosing one of three moments: it sets up the themed, portrait,
 * custom-titled window with the moments header image, then gives a ChooseMomentListAdapter the row
 * layout and an array of the rahu, gulika and yamagandam labels to back the list view.
 */
package net.welnotix.horacal;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import net.welnotix.horacal.util.ChooseMomentListAdapter;

public class ChooseMoment extends ListActivity {

    private ImageView headerImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.HoracalTheme);
        super.onCreate(savedInstanceState);
        // This is requested ahead of setContentView because the custom title feature needs that;
        // setFeatureInt below then puts in the title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.activity_choose_moment);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        headerImage = findViewById(R.id.header_middle);
        headerImage.setImageResource(R.drawable.moments);

        // moment array
        String[] momentArray = { getString(R.string.pref_moments_rahu), 
        		      		     getString(R.string.pref_moments_gulika),
        		      		     getString(R.string.pref_moments_yamagandam),};

        ChooseMomentListAdapter momentListAdapter = new ChooseMomentListAdapter(this, R.layout.choose_momnet_list_row, momentArray);

        getListView().setAdapter(momentListAdapter);
    }

}
