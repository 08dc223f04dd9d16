/*
 * Shows a portrait list screen for picking a hora: once the themed, custom-titled window and its
 * header image are set up, seven localized planet names are put into an array and handed, with the
 * row layout, to a HoraListAdapter that backs the list view.
 */
package net.welnotix.horacal;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import net.welnotix.horacal.util.HoraListAdapter;

public class ChooseHora extends ListActivity {

    private ImageView headerImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	setTheme(R.style.HoracalTheme);
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(R.layout.activity_choose_hora);
	
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
	headerImage = findViewById(R.id.header_middle);
	headerImage.setImageResource(R.drawable.set_hora);

	// planet array
	String[] planetArray = { getString(R.string.txt_ravi_hora), getString(R.string.txt_chandhra_hora),
		getString(R.string.txt_kuja_hora), getString(R.string.txt_budha_hora), getString(R.string.txt_guru_hora),
		getString(R.string.txt_shukra_hora), getString(R.string.txt_shani_hora), };

	// The adapter gets the names in this fixed order, ravi through shani, so each row position
	// follows that order.
	HoraListAdapter horaListAdapter = new HoraListAdapter(this, R.layout.choose_hora_list_row, planetArray);

	getListView().setAdapter(horaListAdapter);
    }
}
