package com.fenritec.bwt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class displays the values of a filter in a list and manage
 * different action listener
 */

public class PrestaFilterChoice extends Activity{

	private Button buttonFiltersCancel;
	private ListView liste;
	private SharedPreferences preferences;
	private JSONObject valuesAlreadySet;
	ArrayList<HashMap<String, String>> listItem;
	ArrayList<String> listItemToDisplay;
	ArrayList<String> listItemSaved;
	HashMap<String, String> map = null;
	private int filterId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filterschoice);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		liste = (ListView)findViewById(R.id.listViewFiltersList);
		buttonFiltersCancel = (Button)findViewById(R.id.buttonFiltersCancel);
		listItem = new ArrayList<HashMap<String, String>>();
		listItemToDisplay = new ArrayList<String>();
		listItemSaved = new ArrayList<String>();

		try {
			// This starts as an empty object, so has("position") stays false until a saved filter
			// matches a row.
			valuesAlreadySet = new JSONObject("{}");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The list is built only when the extras hold both "id" and "categoryId". Otherwise the
		// list stays empty, but the click listeners are still attached.
		if(getIntent().getExtras().containsKey("id") && getIntent().getExtras().containsKey("categoryId")) {
			try {
				filterId = getIntent().getExtras().getInt("id");
				//language (10001)
				//add flag images and bind it to an array
				if(getIntent().getExtras().getInt("id") != 10001) {
					// price range - open date
					JSONArray specificsFilters = new JSONArray(ConfigurationSpecificFilters.getJsonServices());
					for (int i=0; i<specificsFilters.length(); i++) {
						JSONObject categoryFilter = specificsFilters.getJSONObject(i);
						// Ids in the configuration are strings, so they are parsed to int before
						// being compared with the extras.
						if (Integer.parseInt(categoryFilter.getString("Id")) == getIntent().getExtras().getInt("categoryId")) {
							JSONArray typeListList = new JSONArray(categoryFilter.getString("TypeListList"));
							for (int j=0; j<typeListList.length(); j++) {
								JSONObject typeListFilter = typeListList.getJSONObject(j);
								if(Integer.parseInt(typeListFilter.getString("Id")) == getIntent().getExtras().getInt("id")) {
									try {
										JSONArray listItemList = new JSONArray(typeListFilter.getString("ListItemList"));
										for (int k=0; k<listItemList.length(); k++) {
											// listItem, listItemToDisplay and listItemSaved are
											// filled in the same order, so one list position
											// indexes all three.
											map = new HashMap<String, String>();
											//we set the Id and label values
											map.put("id", listItemList.getJSONObject(k).getString("Id"));
											map.put("nom", listItemList.getJSONObject(k).getString("Libelle"));
											listItem.add(map);

											// we just display the label
											listItemToDisplay.add(listItemList.getJSONObject(k).getString("Libelle"));
											// we save all the listItem values
											listItemSaved.add(listItemList.getJSONObject(k).getString("Id"));
										}
									} catch (JSONException e) {
										// A malformed ListItemList skips only the rest of that
										// type. Entries already added are kept.
										e.printStackTrace();
									}
								}
							}
						}
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_single_choice,
							listItemToDisplay);
					liste.setAdapter(adapter);
				}
				else {
					JSONArray languagesFilter = new JSONArray(ConfigurationBwt.languages_list);
					for (int i=0; i<languagesFilter.length(); i++) {
						JSONObject language = languagesFilter.getJSONObject(i);
						//we parse the list item in the current list
						map = new HashMap<String, String>();
						// we set here an id for the new flag image as we will display just pictures for languages no value
						map.put("id", language.getString("Id"));
						// For languages, "nom" holds a drawable resource id as text, which
						// SimpleAdapter binds to imageViewFlag. getIdentifier gives 0 when no
						// drawable matches the lowercased IconName, and that flag has no drawable.
						map.put("nom", String.valueOf(getResources().getIdentifier(language.getString("IconName").toLowerCase(), "drawable", getPackageName())));
						listItem.add(map);

						// we save all the listItem values
						listItemSaved.add(language.getString("Id"));
					}

					SimpleAdapter adapter = new SimpleAdapter(this,
							listItem,
							R.layout.filterschoice_item_picture,
							new String[] {"nom"},
							new int[] {R.id.imageViewFlag}
							);
					liste.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					liste.setAdapter(adapter);
				}

				//if there is any filters saved or if the there is a jsonarray with values in the PrestaFilter
				// then we show them by checking the values in the list and draw them differently if they are saved
				if(preferences.contains("filters") || PrestaFilter.jArrayResult.length()>0) {
					//if the filters are already saved
					try {
						JSONArray filersArray = new JSONArray();
						// we first check in the class PrestaFilter if it contains data
						// so maybe we can parse it first
						if(PrestaFilter.jArrayResult.length()>0) {
							filersArray = PrestaFilter.jArrayResult;
						}
						else {
							// otherwise we get filters from preferences
							filersArray = new JSONArray(preferences.getString("filters", ""));
						}
						Log.d("bwt", "filersArray="+filersArray);
						for (int i=0; i<filersArray.length(); i++) {
							JSONObject filter = filersArray.getJSONObject(i);
							//if the filter we wanna display is the language
							if(filterId == 10001) {
								// Only the language entry dims all flags and restores the matching
								// one; the other saved filters leave the flags as they are.
								if(!filter.getString("idFilter").equals("10001")) continue;
								for(int j=0; j<liste.getAdapter().getCount();j++) {
									//set the transparency to 80 (light)
									View myView = liste.getAdapter().getView(j, null, null);
									ImageView iv = (ImageView)myView.findViewById(R.id.imageViewFlag);
									if(iv.getDrawable()!=null) iv.getDrawable().setAlpha(80);

								}
								if(listItemSaved.contains(filter.getString("id"))) {
									// we reset the level of transparency to the visible one
									int position = listItemSaved.indexOf(filter.getString("id"));
									View myView = liste.getAdapter().getView(position, null, null);
									ImageView iv = (ImageView)myView.findViewById(R.id.imageViewFlag);
									if(iv.getDrawable()!=null) iv.getDrawable().setAlpha(255);
								}
							}
							else {
								//otherwise we just check the list so the user identify what he/she might have already choosen
								if(listItemSaved.contains(filter.getString("id"))) {
									// the values part of the filter is included in the current filter
									//we get the position and check the element
									int position = listItemSaved.indexOf(filter.getString("id"));
									// The checked row is also recorded in valuesAlreadySet, so
									// tapping it again unchecks it.
									liste.setItemChecked(position, true);
									//we save it here as anyway we gonna choose one
									valuesAlreadySet.put("position", position);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//we set the action to do when a list item is selected
		liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				//if the filter's type is language
				if(filterId == 10001) {
					// the action to realize here is different as we are dealing with pictures
					// we put them all with a light transparency level and just set the level 255
					// to the clicked item
					for(int j=0; j<liste.getAdapter().getCount();j++) {
						View myView = liste.getAdapter().getView(j, null, null);
						ImageView iv = (ImageView)myView.findViewById(R.id.imageViewFlag);
						//set the transparency to level 80 (light)
						if(iv.getDrawable()!=null) iv.getDrawable().setAlpha(80);
					}
					View myView = liste.getAdapter().getView(position, null, null);
					ImageView iv = (ImageView)myView.findViewById(R.id.imageViewFlag);
					//set the transparency to level 255, maximum level
					if(iv.getDrawable()!=null) iv.getDrawable().setAlpha(255);
				}
				else {
					//check the the current item if it has not been already set, otherwise it is removed
					try {
						// Tapping the preselected row unchecks it. Any other row is checked.
						if(valuesAlreadySet.has("position") && valuesAlreadySet.getInt("position")==position) {
							((ListView)parent).setItemChecked(position, false);
						}
						else {
							((ListView)parent).setItemChecked(position, true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				//we build the result json with the label
				String resultJson = "{\"idFilter\":\""+getIntent().getExtras().getInt("id")+"\", \"label\":"+JSONObject.quote(listItem.get(position).get("nom"))+"}";
				//and get value only if element is checked
				if(liste.isItemChecked(position)) {
					resultJson = "{\"idFilter\":\""+getIntent().getExtras().getInt("id")+"\", \"id\":"+JSONObject.quote(listItem.get(position).get("id"))+", \"label\":"+JSONObject.quote(listItem.get(position).get("nom"))+"}";
				}
				// Any single tap returns RESULT_OK and closes the screen, so only one value is
				// chosen per visit.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("json", resultJson);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		//action when the buttonFiltersCancel is clicked
		buttonFiltersCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns an intent with no extras, so the caller keeps its previous
				// filter.
				Intent resultIntent = new Intent();
				setResult(RESULT_CANCELED, resultIntent);
				finish();
			}
		});
	}
}
