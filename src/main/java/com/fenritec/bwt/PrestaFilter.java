/*
 * Builds a filter screen for one service category and keeps the user's choices in the static JSON
 * array jArrayResult. onCreate loads any saved "filters" preference into that array. onCreateView
 * adds a row for each allowed filter type of the category, then a language row (10001) and a date
 * row (10002). Each row's view id is its filter id and its separator's id is that id plus 1000,
 * which lets later code find rows through the activity. Tapping a row opens PrestaFilterChoice or
 * the date fragment; onActivityResult merges the returned choice into jArrayResult, and the
 * see-all button saves the array and pops the back stack. Accommodation sub-filter rows start
 * hidden, and only the pair that matches the choice on row 30 is shown.
 */
package com.fenritec.bwt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrestaFilter extends Fragment {
	private String labelSaved;
	/**
	 * The category id; onCreateView uses it to choose which filter type ids get a row, and it is
	 * passed to PrestaFilterChoice.
	 */
	private int serviceIdSaved;
	private SharedPreferences preferences;
	/**
	 * Built from hebergementArray in onCreate; setRow indents the rows with these ids and starts
	 * them hidden.
	 */
	private Set<Integer> hebergementList;
	/**
	 * The two sub-filter ids for a saved choice on row 30. It stays null until setRow builds row
	 * 30 with such a choice, so it can unhide only rows built after row 30.
	 */
	private Set<Integer> hebergementChoixList;
	/**
	 * Ids of the accommodation sub-filter rows; setHebergementVisibility hides each of them and
	 * each matching separator (id + 1000).
	 */
	private Integer[] hebergementArray = {9,10,31,32,33,34,35,36};
	/**
	 * Request code for PrestaFilterChoice results, checked in onActivityResult.
	 */
	private static final int FILTERSCHOICEID = 4321;
	/**
	 * Static, so every instance shares it. It is loaded from preferences in onCreate, and setRow
	 * shows it again when the view is rebuilt.
	 */
	public static JSONArray jArrayResult;
	/**
	 * The two-element array behind hebergementChoixList.
	 */
	private Integer[] hebergementChoix;
	
	private TextView tvCategorie;
	private TableLayout tableLayoutFilters;
	private Button seeAllResults;
	
	/**
	 * The framework needs a public no-argument constructor to recreate a fragment; on that path
	 * labelSaved stays null and serviceIdSaved stays 0.
	 */
	public PrestaFilter(){}
	
	public PrestaFilter(String label, int serviceId){this.labelSaved = label; this.serviceIdSaved=serviceId;}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        //évite l'ouverture du clavier au lancement
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        //préférences
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
        
        // The array is reset first, so a missing preference or one that fails to parse leaves an
        // empty array.
        jArrayResult = new JSONArray();
        try {
            if(preferences.contains("filters")) jArrayResult = new JSONArray(preferences.getString("filters", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        hebergementList = new HashSet<Integer>(Arrays.asList(hebergementArray));
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.filters, container, false);
		
		tvCategorie = (TextView)v.findViewById(R.id.textViewCategorie);
		tableLayoutFilters = (TableLayout)v.findViewById(R.id.tableLayoutFilters);
		seeAllResults = (Button)v.findViewById(R.id.buttonFiltersSeeAll);
		
		//Titre
		tvCategorie.setText(labelSaved);
		
		//btnSeeAll
		seeAllResults.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("test", "jArrayResult : "+jArrayResult.toString());
				
				SharedPreferences.Editor editor = preferences.edit();
				
				// An empty array removes the key instead of storing "[]", so onCreate's contains
				// check then finds no filters.
				if(jArrayResult.length()>0) {
					editor.putString("filters", jArrayResult.toString());
					editor.commit();
				} else {
					if(preferences.contains("filters")) {
						editor.remove("filters");
						editor.commit();
					}
				}
				
				// Returns to the fragment below this one on the back stack.
				getActivity().getSupportFragmentManager().popBackStack();
				
			}});
		
		//Crée dynamiquement le choix des filtres
		try {
			// Only the entry whose "Id" matches serviceIdSaved is used; its "TypeListList" is
			// parsed again from its string form.
			JSONArray specificsFilters = new JSONArray(ConfigurationSpecificFilters.getJsonServices());
			for (int i = 0; i < specificsFilters.length(); i++) {
				JSONObject categoryFilter = specificsFilters.getJSONObject(i);
				if(Integer.parseInt(categoryFilter.getString("Id"))==serviceIdSaved){
					JSONArray typeListList = new JSONArray(categoryFilter.getString("TypeListList"));					
					for (int j = 0; j < typeListList.length(); j++) {
						JSONObject typeListFilter = typeListList.getJSONObject(j);
						
						// Each category has its own set of allowed type ids; an unlisted category
						// gets only type 42. For example, service 6 shows only type 22, and
						// service 3 adds the accommodation types.
						if(serviceIdSaved==1) {
							if(typeListFilter.getString("Id").equals("45") || typeListFilter.getString("Id").equals("42") || typeListFilter.getString("Id").equals("46")) 
								setRow(typeListFilter.getString("Libelle"), Integer.parseInt(typeListFilter.getString("Id")));
						}else if(serviceIdSaved==2) {
							if(typeListFilter.getString("Id").equals("20") || typeListFilter.getString("Id").equals("21") || typeListFilter.getString("Id").equals("42")) 
								setRow(typeListFilter.getString("Libelle"), Integer.parseInt(typeListFilter.getString("Id")));
						}else if(serviceIdSaved==3) {
							if(typeListFilter.getString("Id").equals("30") || typeListFilter.getString("Id").equals("9") || 
									typeListFilter.getString("Id").equals("10") || typeListFilter.getString("Id").equals("31") || 
									typeListFilter.getString("Id").equals("32") || typeListFilter.getString("Id").equals("33") || 
									typeListFilter.getString("Id").equals("34") || typeListFilter.getString("Id").equals("35") ||
									typeListFilter.getString("Id").equals("36") || typeListFilter.getString("Id").equals("42"))
								setRow(typeListFilter.getString("Libelle"), Integer.parseInt(typeListFilter.getString("Id")));
						}else if(serviceIdSaved==4) {
							if(typeListFilter.getString("Id").equals("43") || typeListFilter.getString("Id").equals("42"))
								setRow(typeListFilter.getString("Libelle"), Integer.parseInt(typeListFilter.getString("Id")));
						}else if(serviceIdSaved==6) {
							if(typeListFilter.getString("Id").equals("22"))
								setRow(typeListFilter.getString("Libelle"), Integer.parseInt(typeListFilter.getString("Id")));
						}else if(serviceIdSaved==41) {
							if(typeListFilter.getString("Id").equals("37"))
								setRow(typeListFilter.getString("Libelle"), Integer.parseInt(typeListFilter.getString("Id")));
						}else {
							if(typeListFilter.getString("Id").equals("42"))
								setRow(typeListFilter.getString("Libelle"), Integer.parseInt(typeListFilter.getString("Id")));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//Choix langues
		setRow(getString(R.string.presta_language_label), 10001);
		
		//Choix date
		setRow(getString(R.string.presta_choose_date), 10002);
				
		return v;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		//Si une date a été choisie, alors le current fragment vient d'être bindé
		if(preferences.contains("dateStartSaved") && preferences.contains("dateEndSaved")) {
			View vRow = getActivity().findViewById(10002);
			TextView tvValue = (TextView)vRow.findViewById(R.id.textViewFilterValue);
			tvValue.setText(new StringBuilder().append(getString(R.string.from1)).append(" ").append(preferences.getString("dateStartSaved", "")).append(" ").append(getString(R.string.to1)).append(" ").append(preferences.getString("dateEndSaved", "")).toString());
		} else if(preferences.contains("dateStartSaved")) {
			View vRow = getActivity().findViewById(10002);
			TextView tvValue = (TextView)vRow.findViewById(R.id.textViewFilterValue);
			tvValue.setText(new StringBuilder().append(getString(R.string.from1)).append(" ").append(preferences.getString("dateStartSaved", "")).toString());
		}
	}
	
	/**
	 * Set the line filter
	 * @param name the label
	 * @param id the id  of the line (category)
	 */
	public void setRow(String name, final int id) {
		
		//Première ligne
		View vRow = LayoutInflater.from(getActivity()).inflate(R.layout.filtersrow, tableLayoutFilters, false);
		// The filter id becomes the view id so that onResume, onActivityResult and
		// setHebergementVisibility can reach the row through getActivity().findViewById.
		vRow.setId(id);
		TextView tvLabel = (TextView)vRow.findViewById(R.id.textViewFilterLabel);
		tvLabel.setText(name);
		vRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The language row and the common filter rows launch the same activity with the
				// row id and category. Only the date row differs: it replaces frameLayout1 with
				// the date fragment and adds it to the back stack, so Back returns here.
				if(id==10001) {
					//Si c'est la ligne des langues on charge la class PrestaFilterChoice
					Intent intent = new Intent(getActivity(), PrestaFilterChoice.class);
					intent.putExtra("id", view.getId());
					intent.putExtra("categoryId", serviceIdSaved);
					startActivityForResult(intent, FILTERSCHOICEID);
					
				} else if(id==10002) {
					//Si c'est la ligne des filtres pour dates
					Fragment homeFragment = new PrestaFilterOpenDate();
					FragmentManager fm = getFragmentManager();
					FragmentTransaction fT = fm.beginTransaction();
					fT.replace(R.id.frameLayout1, homeFragment);
					fT.addToBackStack("stackServices");
					fT.commit();
					
				} else {
					//Load common filters (intent)
					Intent intent = new Intent(getActivity(), PrestaFilterChoice.class);
					intent.putExtra("id", view.getId());
					intent.putExtra("categoryId", serviceIdSaved);
					startActivityForResult(intent, FILTERSCHOICEID);
				}
			}});
		
		//Ligne de séparation
		View vRowSeparator = LayoutInflater.from(getActivity()).inflate(R.layout.filtersrowseparator, tableLayoutFilters, false);
		// For example, row 9 gets separator 1009; setHebergementVisibility relies on this offset.
		vRowSeparator.setId(id+1000);
			
		//Find Hebergements
		if(hebergementList.contains(id)) {
			tvLabel.setText("    "+name);
			vRow.setVisibility(View.GONE);
			vRowSeparator.setVisibility(View.GONE);
		}
		//Set visibility if there's a sub filter choice on hebergement
		if(hebergementChoixList!=null && hebergementChoixList.size()>0) {
			if(hebergementChoixList.contains(id)) {
				vRow.setVisibility(View.VISIBLE);
				vRowSeparator.setVisibility(View.VISIBLE);
			}
		}
		
		tableLayoutFilters.addView(vRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
		tableLayoutFilters.addView(vRowSeparator, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
		
		//Manage Hebergements sub filters
		if(id==30 && jArrayResult.length()>0) {
			try {
				JSONArray filersArray = jArrayResult;
				for (int i = 0; i < filersArray.length(); i++) {
					JSONObject filter = filersArray.getJSONObject(i);

					if(filter.getInt("idFilter")==id) {
						hebergementChoix = new Integer[2];

						switch (filter.getInt("id")) {
							case 201: //5 étoiles
								hebergementChoix[0] = 9;
								hebergementChoix[1] = 10;
								break;
							case 202: //4 étoiles
								hebergementChoix[0] = 31;
								hebergementChoix[1] = 32;
								break;
							case 203: //3 étoiles
								hebergementChoix[0] = 36;
								hebergementChoix[1] = 33;
								break;
							case 204: //1-2 étoiles
								hebergementChoix[0] = 34;
								hebergementChoix[1] = 35;
								break;
						}
						hebergementChoixList = new HashSet<Integer>(Arrays.asList(hebergementChoix));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		//Manage sharedPreferences (jArrayResult)
		if(jArrayResult.length()>0) {
			try {
				JSONArray filersArray = jArrayResult;
				for (int i = 0; i < filersArray.length(); i++) {
					JSONObject filter = filersArray.getJSONObject(i);

					if(filter.getInt("idFilter")==id) {
						if(id!=10001) {
							TextView tvValue = (TextView)vRow.findViewById(R.id.textViewFilterValue);
							tvValue.setText(filter.getString("label"));
						} else {
							ImageView imageViewFilterValue = (ImageView)vRow.findViewById(R.id.imageViewFilterValue);
							imageViewFilterValue.setImageDrawable(getActivity().getResources().getDrawable(filter.getInt("label")));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		
	}
	
	/**
	 * Set Filters Hebergements Visibility depending on choice from user
	 * @param choiceId the choiceId (201 => 5 étoiles, 202 => 4 étoiles...)
	 */
	private void setHebergementVisibility(int choiceId) {
		int id1 = 0;
		int id2 = 0;
		// Uses the same mapping from choice to pair as setRow; any other choiceId leaves both ids
		// at 0.
		switch (choiceId) {
			case 201: //5 étoiles
				id1 = 9;
				id2 = 10;
				break;
			case 202: //4 étoiles
				id1 = 31;
				id2 = 32;
				break;
			case 203: //3 étoiles
				id1 = 36;
				id2 = 33;
				break;
			case 204: //1-2 étoiles
				id1 = 34;
				id2 = 35;
				break;
		}
		
		//Hidden everything
		for (int i = 0; i < hebergementArray.length; i++) {
			getActivity().findViewById(hebergementArray[i]).setVisibility(View.GONE);
			getActivity().findViewById(hebergementArray[i]+1000).setVisibility(View.GONE);
		}
		
		//Visible hebergements
		getActivity().findViewById(id1).setVisibility(View.VISIBLE);
		// The value text of each row that is shown gets three spaces added in front.
		TextView tv1 = (TextView)getActivity().findViewById(id1).findViewById(R.id.textViewFilterValue);
		tv1.setText("   "+tv1.getText());
		getActivity().findViewById(id2).setVisibility(View.VISIBLE);
		TextView tv2 = (TextView)getActivity().findViewById(id2).findViewById(R.id.textViewFilterValue);
		tv2.setText("   "+tv2.getText());
		getActivity().findViewById(id1+1000).setVisibility(View.VISIBLE);
		getActivity().findViewById(id2+1000).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case FILTERSCHOICEID:
				//RESULT_OK means that there's been a choice of filter
				if(resultCode==Activity.RESULT_OK && data.getExtras().containsKey("json")){
					try {
						JSONObject filterChoice = new JSONObject(data.getExtras().get("json").toString());
						int id = filterChoice.getInt("idFilter");
						// The row is found by its idFilter because setRow gave each row its filter
						// id as view id.
						View vRow = getActivity().findViewById(id);
						TextView tvValue = (TextView)vRow.findViewById(R.id.textViewFilterValue);
						ImageView imageViewFilterValue = (ImageView)vRow.findViewById(R.id.imageViewFilterValue);
						// A result with "id" sets or replaces a filter. Without "id" it clears this
						// row's filter.
						if(filterChoice.has("id")) {
							int choiceId = filterChoice.getInt("id");
							
							//Si la valeur du filtre n'est pas une langue, alors c'est un filtre normal
							if(id!=10001) {
								//Case #1 Hebergement
								if(id==30) {
									//Reset jArrayResult
									jArrayResult = new JSONArray();
									//Set Hebergement Visibility depending on user's choice
									setHebergementVisibility(choiceId);
								}
								
								//On set la valeur du filtre
								tvValue.setText(filterChoice.getString("label"));
								
								//Gestion jArrayResult
								if(jArrayResult.length()>0) {
									JSONArray jArrayTmp = new JSONArray();
									for (int i = 0; i < jArrayResult.length(); i++) {
										JSONObject filter = jArrayResult.getJSONObject(i);
										//S'il ne s'agit pas du champ que l'on update, alors on l'ajoute
										if(!filter.getString("idFilter").equals(id+"")) {
											jArrayTmp.put(filter);
										}
									}
									jArrayTmp.put(filterChoice);
									jArrayResult = jArrayTmp;
								} else {
									jArrayResult.put(filterChoice);
								}
							//Case #2 Language
							} else {
								//On recherche dans la liste des langues correspondant à notre filtre
								JSONArray languagesFilter = new JSONArray(ConfigurationBwt.languages_list);
								for (int i = 0; i < languagesFilter.length(); i++) {
									JSONObject language = languagesFilter.getJSONObject(i);
									if(Integer.valueOf(language.getString("Id"))==choiceId) {
										//On définit le drapeau représentant la langue choisie
										imageViewFilterValue.setImageDrawable(Bwt.getDrawableFromString(language.getString("IconName").toLowerCase()));
									}
								}
								
								//Gestion jArrayResult
								if(jArrayResult.length()>0) {
									JSONArray jArrayTmp = new JSONArray();
									for (int i = 0; i < jArrayResult.length(); i++) {
										JSONObject filter = jArrayResult.getJSONObject(i);
										//S'il ne s'agit pas du champ que l'on update, alors on l'ajoute
										if(!filter.getString("idFilter").equals(id+"")) {
											jArrayTmp.put(filter);
										}
									}
									jArrayTmp.put(filterChoice);
									jArrayResult = jArrayTmp;
								} else {
									jArrayResult.put(filterChoice);
								}	
							}
						} else {
							//Remove filter on textview
							tvValue.setText("");
							
							//jArrayTemp is the array without the filter
							JSONArray jArrayTemp = new JSONArray();
							// Removal matches on idFilter, so only this row's filter is dropped.
							for (int i = 0; i < jArrayResult.length(); i++) {
								JSONObject filter = jArrayResult.getJSONObject(i);
								//S'il ne s'agit pas du champ que l'on remove, alors on l'ajoute
								if(!filter.getString("idFilter").equals(id+"")) {jArrayTemp.put(filter);}
							}
							// Changes live only in the static array until the see-all button
							// writes it to preferences.
							jArrayResult = jArrayTemp;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}
}
