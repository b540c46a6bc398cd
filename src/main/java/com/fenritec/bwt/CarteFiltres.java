/*
 * Lets the user pick which map categories to show, as a checked list built from the
 * "categories_list" JSON in the default preferences, and returns the choice to the caller. The
 * previous choice is restored from the "mapFilters" preference, and every row is checked when none
 * is saved. Valider returns a JSON object that maps category id to checked state, in the "filters"
 * extra with RESULT_OK. Annuler returns RESULT_CANCELED with no extras.
 */
package com.fenritec.bwt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarteFiltres extends Activity {

	private ListView liste;
	private Button btnValider, btnAnnuler;
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cartefiltres);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		liste = (ListView) findViewById(R.id.listViewCarteFiltres);
		btnValider = (Button) findViewById(R.id.buttonCarteFiltreSend);
		btnAnnuler = (Button) findViewById(R.id.buttonCarteFiltreCancel);
				
		// filling list Categories
		ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
		ArrayList<String> listItemToDisplay = new ArrayList<String>();
		HashMap<String, String> map;
		JSONArray categories;
		try {
			// An empty or unparsable preference throws JSONException and leaves the list empty.
			// listItem and listItemToDisplay stay index-aligned, so a list position maps to its
			// category id.
			categories = new JSONArray(preferences.getString("categories_list", ""));
			for(int i = 0; i < categories.length(); i++){
                map = new HashMap<String, String>();
                map.put("id", categories.getJSONObject(i).getString("Id"));
				map.put("nom", categories.getJSONObject(i).getString("Nom"));
				listItem.add(map);
				listItemToDisplay.add(categories.getJSONObject(i).getString("Nom"));
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(CarteFiltres.this, android.R.layout.simple_list_item_checked, listItemToDisplay);
		
		liste.setAdapter(adapter);

		if (preferences.contains("mapFilters")) {
			JSONObject json;
			try {
				json = new JSONObject(preferences.getString("mapFilters", ""));
				Iterator<String> iter = json.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = json.getString(key);
					// Saved keys are category ids, turned into positions as id minus 1, so id 3
					// checks row 2; key 41 is handled as 7, which checks row 6.
					if(Integer.parseInt(key) == 41)
						key = "7";
					liste.setItemChecked(Integer.parseInt(key)-1, Boolean.parseBoolean(value));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			for (int i = 0;i<listItemToDisplay.size();i++) {
				liste.setItemChecked(i, true);
			}
		}
		
		btnValider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SparseBooleanArray checkedItems = liste.getCheckedItemPositions();
				JSONObject json;
				try {
					json = new JSONObject();
					// Holds the positions whose check state was set, true or false, so the result
					// can list unchecked categories as false.
					for (int i = 0; i< checkedItems.size(); i++) {
						json.put(listItem.get(checkedItems.keyAt(i)).get("id"), checkedItems.valueAt(i));
					}
					Intent resultIntent = new Intent();
					resultIntent.putExtra("filters", json.toString());
					setResult(Activity.RESULT_OK, resultIntent);
					CarteFiltres.this.finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		btnAnnuler.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, resultIntent);
				CarteFiltres.this.finish();
			}
		});
	}

}
