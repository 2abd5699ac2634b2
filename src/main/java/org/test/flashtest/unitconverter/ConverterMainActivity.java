/*
 * Shows a list of twelve unit-converter categories and opens a detail screen for the tapped one.
 * onCreate inflates the layout and then calls buildUi. buildUi fills two parallel lists, one of
 * localized captions and one of the string resource ids those captions came from, and binds the
 * captions to the list view. A tap at position n sends the nth caption and the nth id to
 * ConverterDetailActivity as intent extras, so both lists must keep the same order and length.
 */
package org.test.flashtest.unitconverter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;

public class ConverterMainActivity extends MyAppCompatActivity {

	private ListView unitListView;
	/**
	 * Captions shown in the list; each entry matches the converterTypeIds entry at the same index.
	 */
	private ArrayList converterNames = new ArrayList<>();
	/**
	 * Resource ids of the captions, boxed as Integer so each can be passed as a Serializable
	 * extra; the id, not the text, names the category.
	 */
	private ArrayList converterTypeIds = new ArrayList<>();

	private void buildUi() {
		unitListView = (ListView) findViewById(R.id.unitListview);

		converterNames.add(getString(R.string.converter_type_distance));
		converterNames.add(getString(R.string.converter_type_area));
		converterNames.add(getString(R.string.converter_type_temperature));
		converterNames.add(getString(R.string.converter_type_mass));
		converterNames.add(getString(R.string.converter_type_capacity));
		converterNames.add(getString(R.string.converter_type_velocity));
		converterNames.add(getString(R.string.converter_type_windSpeed));
		converterNames.add(getString(R.string.converter_type_pressure));
		converterNames.add(getString(R.string.converter_type_power));
		converterNames.add(getString(R.string.converter_type_mileage));
		converterNames.add(getString(R.string.converter_type_computer_data));
		converterNames.add(getString(R.string.converter_type_time));

		converterTypeIds.add(Integer.valueOf(R.string.converter_type_distance));
		converterTypeIds.add(Integer.valueOf(R.string.converter_type_area));
		converterTypeIds.add(Integer.valueOf(R.string.converter_type_temperature));
		converterTypeIds.add(Integer.valueOf(R.string.converter_type_mass));
		converterTypeIds.add(Integer.valueOf(R.string.converter_type_capacity));
		converterTypeIds.add(Integer.valueOf(R.string.converter_type_velocity));
		converterTypeIds.add(Integer.valueOf(R.string.converter_type_windSpeed));
		converterTypeIds.add(Integer.valueOf(R.string.converter_type_pressure));
		converterTypeIds.add(Integer.valueOf(R.string.converter_type_power));
		converterTypeIds.add(Integer.valueOf(R.string.converter_type_mileage));
		converterTypeIds.add(Integer.valueOf(R.string.converter_type_computer_data));
		converterTypeIds.add(Integer.valueOf(R.string.converter_type_time));

		// The adapter reads converterNames directly, so rows appear in the order the captions were
		// added above.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, converterNames);
		unitListView.setAdapter(adapter);
		unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Intent i = new Intent(ConverterMainActivity.this, ConverterDetailActivity.class);
				// position indexes both lists, e.g. tapping the third row (position 2) sends the
				// temperature caption together with R.string.converter_type_temperature.
				i.putExtra("extra_converter_type_caption", (String) converterNames.get(position));
				i.putExtra("extra_converter_type_id", (Serializable) converterTypeIds.get(position));
				startActivity(i);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.converter_main);

		// Must come after setContentView, because buildUi looks up unitListView in the inflated
		// layout.
		buildUi();
	}
}
