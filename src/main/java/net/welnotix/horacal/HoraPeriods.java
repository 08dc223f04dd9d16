/*
 * Lists hora periods passed in by the caller: after the usual themed, portrait, custom-titled
 * window setup, it reads two serializable ArrayList extras, the planet names and their periods,
 * and hands both with the row layout to a HoraPeriodListAdapter for the list view.
 */
package net.welnotix.horacal;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import java.util.ArrayList;

import net.welnotix.horacal.util.HoraPeriodListAdapter;

public class HoraPeriods extends ListActivity {


	private ImageView headerImage;
	private HoraPeriodListAdapter periodAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.HoracalTheme);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_hora_periods);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		headerImage = findViewById(R.id.header_middle);
		headerImage.setImageResource(R.drawable.planetary_hours);

		// get names arraylist and periods arraylist passed via intent
		ArrayList planetOrder = (ArrayList) getIntent().getSerializableExtra("HORA_NAMES");
		// Both extras are cast to a raw ArrayList, so any other type stored under these keys
		// throws ClassCastException; a missing key gives null, which is passed on to the adapter
		// unchanged.
		ArrayList periodMuhurtas = (ArrayList) getIntent().getSerializableExtra("HORA_PERIODS");

		periodAdapter = new HoraPeriodListAdapter(this, R.layout.hora_period_list_row, planetOrder, periodMuhurtas);

		getListView().setAdapter(periodAdapter);
	}
}
