/*
 * Lists service providers fetched from a web service, both as a ListView and as markers in a
 * shared WebView map, and lets the user narrow them by category icon, sort order, radius,
 * free-text search or filter screens. Every search is a JSON request that launchSearch or one of
 * the handlers saves under "user_filter" in the default SharedPreferences and hands to the
 * GetPrestas task, whose onPostExecute fills the list through setValues, which in turn calls the
 * static updateMap. The static closeTo flag picks between a nearby mode (no-argument constructor)
 * centred on the device position and a category mode (id and search constructor). Coordinates,
 * results, the progress dialog and the map view are static and shared with BwtActivity, so the
 * most recently built instance, kept in PrestaFragSaved, drives them. When no position is known,
 * Bwt.requestLocation is called with this fragment as listener, and onLocationChanged or
 * callBackLocationError then starts the search.
 */
package com.fenritec.bwt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prestataires extends Fragment implements
		LocationListener,
		OnClickListener {
	/**
	 * Most recently constructed instance; the static updateMap uses it to reach an Activity when
	 * it has to create a SetMap.
	 */
	public static Prestataires PrestaFragSaved;
	/**
	 * Coordinates kept as strings because they are put into the JSON request and concatenated into
	 * map JavaScript; set from a location fix, a saved filter, SetMap or the map-centre
	 * preferences.
	 */
	public static String currentLatitude;
	public static String currentLongitude;
	private TextView tvCategorie;
	private TableLayout tableButtons;
	/**
	 * Mode flag, true in nearby mode and false in category mode; it is static, so constructing any
	 * new instance switches the mode for all code here.
	 */
	public static boolean closeTo = false;
	/**
	 * Set by a category icon tap in nearby mode so that launchSearch adds "Categorie"; onResume
	 * clears it unless the fragment is returning from CarteFiltres.
	 */
	public static boolean closeToFilter = false;
	/**
	 * Selected category; 1 to 6 and 41 each map to one icon in the switch statements, and
	 * launchSearch sends it only when it is positive.
	 */
	private static int categorie_id;
	/**
	 * Alpha given to unselected category icons by initTopButtons; the selected icon is set to 255.
	 */
	private final int alphaForPicture = 100;
	private static LinearLayout linearLayoutSaveWebView;
	private LinearLayout layoutNoResult;
	/**
	 * Either BwtActivity.webViewMain or BwtActivity.webViewCloseToLarge, chosen in onCreate
	 * according to mode and screen.
	 */
	private static WebView webViewPrestas;
	/**
	 * One marker object per result (lat, lng, id, bulle, service_id), built in step with listItem
	 * and passed to the map by updateMap.
	 */
	private static ArrayList<JSONObject> jArrayResult;
	private static JSONObject jsonMapValues;
	private EditText searchText;
	private ImageView imageViewId1, imageViewId2, imageViewId3, imageViewId4,
			imageViewId5, imageViewId6, imageViewId41;
	private ListView sortChoice, radiusChoice;
	private Button sortBy, setRadius, filter;
	private String labelCategorie;
	private static SharedPreferences preferences;
	private LocationManager lManager;
	/**
	 * Ensures the user marker, centring and zoom JavaScript is sent once after each nearby map is
	 * created; onCreate resets it whenever it creates that map.
	 */
	private static boolean isCloseToInit = false;
	private static Dialog dialog;
	/**
	 * Request code passed to startActivityForResult for CarteFiltres and matched in
	 * onActivityResult.
	 */
	private static final int CARTEFILTRESID = 1234;
	private Button buttonMainShowMap, buttonMainShowList,
			buttonMainShowFilters;
	/**
	 * Set when the filter button opens PrestaFilter; the next onResume then rebuilds the request
	 * from the saved filters and clears it.
	 */
	private boolean isChoosingFilters = false;
	/**
	 * Button captions kept across view recreation so that, after a pause, onCreateView restores
	 * them rather than the defaults.
	 */
	private String labelRadius = "", labelSort = "";
	/**
	 * Set in onPause; onCreateView then reuses the existing results through setValues instead of
	 * starting a new search.
	 */
	boolean paused = false;
	/**
	 * True while CarteFiltres is open, so onPause leaves the map visible and onResume keeps
	 * closeToFilter; cleared on the next resume.
	 */
	private boolean setFilters = false;
	private RelativeLayout relativeLayoutPrestaControls;
	private ListView lv;
	/**
	 * Rows for MyListAdapter, one map per result with keys such as Id, Nom, Adresse1 to Adresse3,
	 * Photographie, ServiceId, Distance, AverageRating and NbAvisList.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	/**
	 * Passed to every MyListAdapter that setValues creates, so the adapters share the same map.
	 */
	private final Map<String, Drawable> drawableMap;

	/**
	 * Nearby-mode constructor: sets closeTo, clears the search text and registers this instance in
	 * PrestaFragSaved; categorie_id keeps whatever static value it had.
	 */
	public Prestataires() {
		BwtActivity.hideAccountButton();
		drawableMap = new HashMap<String, Drawable>();
		PrestaFragSaved = this;
		closeTo = true;
		BwtActivity.searchString = "";
	}

	/**
	 * Category-mode constructor: an empty search string means browsing the given category, while a
	 * non-empty one starts a free-text search in onCreateView.
	 */
	public Prestataires(int id, String search) {
		BwtActivity.hideAccountButton();
		drawableMap = new HashMap<String, Drawable>();
		categorie_id = id;
		BwtActivity.searchString = search;
		PrestaFragSaved = this;
		closeTo = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// on a ramené un filtrage, on le supprime
		if (preferences.contains("citySearched")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("citySearched");
			editor.commit();
		}
		// Saved date bounds are dropped for the same reason as the city above, so this list starts
		// without them.
		if (preferences.contains("dateStartSaved") || preferences.contains("dateEndSaved")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("dateStartSaved");
			editor.remove("dateEndSaved");
			editor.commit();
		}
		
		linearLayoutSaveWebView = BwtActivity.linearLayoutSaveWebView;
		lManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		dialog = BwtActivity.dialog;
		buttonMainShowMap = BwtActivity.buttonMainShowMap;
		buttonMainShowList = BwtActivity.buttonMainShowList;

		// Nearby mode always uses the large close-to WebView; on small screens it also hides the
		// main WebView. The map is created only once, guarded by WebViewControls.closeToMapIsInit,
		// and isCloseToInit is reset so that updateMap places the user marker on the new map.
		if (closeTo && Bwt.isBigScreenLandscape() == true) {
			webViewPrestas = BwtActivity.webViewCloseToLarge;
	
			if (!WebViewControls.closeToMapIsInit) {
				WebViewControls.closeToMapIsInit = true;
				isCloseToInit = false;
				new SetMap(PrestaFragSaved.getActivity(), webViewPrestas, false,
						null, 0);
			}
		}
		else if (closeTo && Bwt.isBigScreenLandscape() == false) {
			BwtActivity.webViewMain.setVisibility(View.GONE);
			BwtActivity.webViewCloseToLarge.setVisibility(View.VISIBLE);
			webViewPrestas = BwtActivity.webViewCloseToLarge;
	
			if (!WebViewControls.closeToMapIsInit) {
				WebViewControls.closeToMapIsInit = true;
				isCloseToInit = false;
				new SetMap(PrestaFragSaved.getActivity(), webViewPrestas, false,
						null, 0);
			}
		}
		else
			webViewPrestas = BwtActivity.webViewMain;		

		// map configuration
		if (!webViewPrestas.isShown()
				&& (closeTo || Bwt.isBigScreenLandscape() == true)) {
			webViewPrestas.setVisibility(View.VISIBLE);
			linearLayoutSaveWebView.setVisibility(View.VISIBLE);
		}

		// On small screens in category mode, the title bar toggles between map and list: showing
		// the map hides the list controls and pushes the current results with updateMap, and
		// showing the list reverses this.
		if (Bwt.isBigScreenLandscape() == false) {
			if (!closeTo) {
				BwtActivity.initTitleBarButtons(0, buttonMainShowMap.getId());
				buttonMainShowMap.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						relativeLayoutPrestaControls.setVisibility(View.GONE);
						webViewPrestas.setVisibility(View.VISIBLE);
						linearLayoutSaveWebView.setVisibility(View.VISIBLE);
						updateMap();
						BwtActivity.initTitleBarButtons(0,
								buttonMainShowList.getId());
					}
				});
				buttonMainShowList.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						webViewPrestas.setVisibility(View.GONE);
						linearLayoutSaveWebView.setVisibility(View.GONE);
						relativeLayoutPrestaControls.setVisibility(View.VISIBLE);
						BwtActivity.initTitleBarButtons(0,
								buttonMainShowMap.getId());
					}
				});
			} else {
				// In nearby mode the title bar opens CarteFiltres; setFilters is raised before
				// leaving so that onPause keeps the map shown.
				buttonMainShowFilters = BwtActivity.buttonMainShowFilters;
				buttonMainShowFilters.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setFilters = true;
						Intent intent = new Intent(getActivity(),
								CarteFiltres.class);
						startActivityForResult(intent, CARTEFILTRESID);
					}
				});
			}
		} else if (closeTo) {
			buttonMainShowFilters = BwtActivity.buttonMainShowFilters;
			buttonMainShowFilters.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setFilters = true;
					Intent intent = new Intent(getActivity(),
							CarteFiltres.class);
					startActivityForResult(intent, CARTEFILTRESID);
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;

		// Clears both title-bar buttons; onResume sets the right one again.
		BwtActivity.initTitleBarButtons(0, 0);
		// On small screens the nearby map is hidden when the fragment leaves, except while
		// CarteFiltres is open on top of it.
		if (Bwt.isBigScreenLandscape() == false && webViewPrestas.isShown()
				&& closeTo && !setFilters)
			webViewPrestas.setVisibility(View.GONE);

		if (linearLayoutSaveWebView.isShown())
			linearLayoutSaveWebView.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// When offline, the rest of the resume logic, including any pending filter search, is
		// skipped.
		if(!BwtActivity.isConnected())
			BwtActivity.redirectIfOffline();
		else
		{
			// closeToFilter survives only a trip to CarteFiltres; any other return to nearby mode
			// drops the category restriction.
			if(closeTo && closeToFilter && !setFilters)
				closeToFilter = false;
			
			if (setFilters)
				setFilters = false;

			if (Bwt.isBigScreenLandscape() == false) {
				if (!webViewPrestas.isShown() && closeTo) {
					webViewPrestas.setVisibility(View.VISIBLE);
					linearLayoutSaveWebView.setVisibility(View.VISIBLE);
				}
			} else if (webViewPrestas.isShown()
					&& !linearLayoutSaveWebView.isShown()) {
				linearLayoutSaveWebView.setVisibility(View.VISIBLE);
			}

			if (closeTo) {
				BwtActivity.initTitleBarButtons(0, buttonMainShowFilters.getId());
				webViewPrestas.setVisibility(View.VISIBLE);
				linearLayoutSaveWebView.setVisibility(View.VISIBLE);
			} 
			else if (Bwt.isBigScreenLandscape() == false)
				BwtActivity.initTitleBarButtons(0, buttonMainShowMap.getId());
			else if (BwtActivity.webViewWifiLarge.isShown())
				BwtActivity.webViewWifiLarge.setVisibility(View.GONE);

			// Icons are clickable only while no free-text search is active; the search field's
			// editor action removes their listeners.
			if (BwtActivity.searchString.length() == 0) {
				imageViewId1.setOnClickListener(this);
				imageViewId2.setOnClickListener(this);
				imageViewId3.setOnClickListener(this);
				imageViewId4.setOnClickListener(this);
				imageViewId5.setOnClickListener(this);
				imageViewId6.setOnClickListener(this);
				imageViewId41.setOnClickListener(this);
			}

			// The header shows the result count once a search has produced a list, e.g.
			// "RESTAURANTS (12)".
			if(listItem != null)
				tvCategorie.setText(labelCategorie + " (" + listItem.size() + ")");
			else
				tvCategorie.setText(labelCategorie);
			
			// Return from PrestaFilter: the saved request is edited with the chosen filters and
			// searched again while the dialog is shown.
			if (isChoosingFilters) {
				try {
					dialog.setCancelable(false);
					dialog.setOnKeyListener(new Dialog.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialogInterface, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							}
							return false;
						}
					});
					dialog.show();

					// An absent or non-JSON user_filter makes this throw JSONException, which is
					// caught below, and no request is sent.
					JSONObject request = new JSONObject(preferences.getString(
							"user_filter", ""));

					// Cleared right after parsing so a later resume does not repeat the search.
					isChoosingFilters = false;

					if (preferences.contains("filters")) {
						JSONArray filtersArray = new JSONArray(
								preferences.getString("filters", ""));

						if (filtersArray.length() > 0) {
							String filtertmp = "";
							String filtertmplanguages = "";

							// Two specific ids replace the whole type list with a fixed list,
							// entries whose idFilter is "10001" set Langues (the last one wins),
							// and all others are appended comma-separated. For ids 12, 380, 15 the
							// loop gives "12", then "380,397,398,400,410", then
							// "380,397,398,400,410, 15".
							for (int i = 0; i < filtersArray.length(); ++i) {
								JSONObject filter = filtersArray
										.getJSONObject(i);

								if (filter.getString("id").equals("380")) {
									filtertmp = "380,397,398,400,410";
								} else if (filter.getString("id").equals("387")) {
									filtertmp = "387,394,399,401,408";
								} else if (!filter.getString("idFilter").equals(
										"10001")) {
									if (filtertmp.length() > 0)
										filtertmp += ", ";
									filtertmp += filter.getString("id");
								} else {
									filtertmplanguages = filter.getString("id");
								}
							}

							if (request.has("FiltreTypeList"))
								request.remove("FiltreTypeList");

							request.put("FiltreTypeList", filtertmp);

							if (request.has("Langues"))
								request.remove("Langues");

							request.put("Langues", filtertmplanguages);
						}
						
						SharedPreferences.Editor editor = preferences
								.edit();
						editor.putString("user_filter", request.toString());
						editor.commit();
					} else {
						request.remove("FiltreTypeList");
						SharedPreferences.Editor editor = preferences
								.edit();
						editor.putString("user_filter", request.toString());
						editor.commit();
					}

					// A city saved under citySearched becomes the Recherche term; without it
					// Recherche is removed. Either way the updated request is committed before it
					// is sent.
					if (preferences.contains("citySearched")) {
						request.put("Recherche",
								preferences.getString("citySearched", ""));
						SharedPreferences.Editor editor = preferences
								.edit();
						editor.putString("user_filter", request.toString());
						editor.commit();
					} else {
						request.remove("Recherche");
						SharedPreferences.Editor editor = preferences
								.edit();
						editor.putString("user_filter", request.toString());
						editor.commit();
					}

					// launching the search request
					new GetPrestas().execute(request.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Records screen state in BwtActivity's static flags.
			if(Bwt.isBigScreenLandscape())
				BwtActivity.isHomeScreen = false;
			
			BwtActivity.isPrestaScreen = true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Builds the list screen and wires its controls. On first creation it also starts the
		// initial search; after a pause it only rebinds the existing results.
		View v = inflater.inflate(R.layout.allpresta, container, false);
		
		relativeLayoutPrestaControls = (RelativeLayout)v.findViewById(R.id.relativeLayoutPrestaControls);
		
		tvCategorie = (TextView) v.findViewById(R.id.textViewCategorie);
		tableButtons = (TableLayout) v.findViewById(R.id.tableLayout1);
		lv = (ListView) v.findViewById(R.id.listViewPrestaAll);
		layoutNoResult = (LinearLayout) v
				.findViewById(R.id.linearLayoutPrestaNoResult);
		filter = (Button) v.findViewById(R.id.buttonFilters);
		sortBy = (Button) v.findViewById(R.id.buttonSortBy);

		imageViewId1 = (ImageView) v.findViewById(R.id.imageViewId1);
		imageViewId2 = (ImageView) v.findViewById(R.id.imageViewId2);
		imageViewId3 = (ImageView) v.findViewById(R.id.imageViewId3);
		imageViewId4 = (ImageView) v.findViewById(R.id.imageViewId4);
		imageViewId5 = (ImageView) v.findViewById(R.id.imageViewId5);
		imageViewId6 = (ImageView) v.findViewById(R.id.imageViewId6);
		imageViewId41 = (ImageView) v.findViewById(R.id.imageViewId41);

		if (BwtActivity.searchString.length() == 0) {
			imageViewId1.setOnClickListener(this);
			imageViewId2.setOnClickListener(this);
			imageViewId3.setOnClickListener(this);
			imageViewId4.setOnClickListener(this);
			imageViewId5.setOnClickListener(this);
			imageViewId6.setOnClickListener(this);
			imageViewId41.setOnClickListener(this);
		}

		// Category mode dims every icon first; the switch below brightens the selected one.
		if (!closeTo)
			initTopButtons();

		searchText = (EditText) v.findViewById(R.id.editTextPrestaSearch);
		searchText.clearFocus();
		// In nearby mode on large landscape screens free-text search is not offered.
		if (Bwt.isBigScreenLandscape() == true && closeTo)
			searchText.setVisibility(View.GONE);
		Bwt.setOnFocusListener(searchText);
		// Submitting non-empty text turns the screen into a free-text search: icons are dimmed and
		// disconnected, the icon table is hidden, the text becomes BwtActivity.searchString and
		// the dialog is shown. Returning false leaves the editor's default handling in place.
		searchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(searchText.getText().toString().length() > 0)
                {
                	initTopButtons();
                	imageViewId1.setOnClickListener(null);
                	imageViewId2.setOnClickListener(null);
                	imageViewId3.setOnClickListener(null);
                	imageViewId4.setOnClickListener(null);
                	imageViewId5.setOnClickListener(null);
                	imageViewId6.setOnClickListener(null);
                	imageViewId41.setOnClickListener(null);
                    // the user is done typing.
                    tableButtons.setVisibility(View.GONE);
                    BwtActivity.searchString = searchText.getText().toString();

    				dialog.setCancelable(false);
    				dialog.setOnKeyListener(new Dialog.OnKeyListener() {
    					@Override
    					public boolean onKey(DialogInterface dialogInterface, int keyCode,
    							KeyEvent event) {
    						if (keyCode == KeyEvent.KEYCODE_BACK) {
    							dialog.dismiss();
    							return true;
    						}
    						return false;
    					}
    				});
    				dialog.show();

    				if(BwtActivity.searchString.length() > 0)
    				{
	    				// Nearby mode searches around the last known device coordinates; category
	    				// mode searches around the map centre stored in preferences.
	    				if(closeTo)
	    					launchSearch(currentLatitude, currentLongitude);
	    				else
	    					launchSearch(preferences.getString("map_center_lat", ""), preferences.getString("map_center_lon", ""));
    				}
    				else
    					Bwt.requestLocation(lManager,Prestataires.this,new Callable<Integer>(){
    	                    @Override
    	                    public Integer call(){
    	                            return callBackLocationError();
    	                    }
    	                });         
    			}
    			return false;
			}
		});
		
		// First creation shows the default sort label (rate); after a pause the label saved in
		// labelSort is restored.
		if(paused == false)
		{
			sortBy.setText(getString(R.string.sort_by) + " " + getString(R.string.rate));
			labelSort = getString(R.string.sort_by) + " " + getString(R.string.rate);
		}
		else
			sortBy.setText(labelSort);
		
		setRadius = (Button) v.findViewById(R.id.buttonRadius);
		
		if(paused == false)
		{
			// Default radius is 20 km on large landscape screens and 10 km otherwise, matching the
			// row checked in radiusChoice below.
			if (Bwt.isBigScreenLandscape() == true) {
				setRadius.setText(getString(R.string.Rayon) + " 20 km");
				labelRadius = getString(R.string.Rayon) + " 20 km";
			} 
			else {
				setRadius.setText(getString(R.string.Rayon) + " 10 km");
				labelRadius = getString(R.string.Rayon) + " 10 km";
			}
		}
		else
			setRadius.setText(labelRadius);

		// si l'on est dans une recherche libre
		if (BwtActivity.searchString.length() > 0) {
			tableButtons.setVisibility(View.GONE);
			tvCategorie.setText(getString(R.string.count_results).toUpperCase());
		} else {
			// Picks the header label and highlights the icon for the current category; any other
			// id leaves labelCategorie unchanged and no icon highlighted.
			switch (categorie_id) {
			case 1:
				labelCategorie = getString(R.string.service_chateaux_et_caves)
						.toUpperCase();
				imageViewId1.setAlpha(255);
				break;
			case 2:
				labelCategorie = getString(R.string.service_restaurants_bars)
						.toUpperCase();
				imageViewId2.setAlpha(255);
				break;
			case 3:
				labelCategorie = getString(R.string.service_hebergement)
						.toUpperCase();
				imageViewId3.setAlpha(255);
				break;
			case 4:
				labelCategorie = getString(R.string.service_points_information)
						.toUpperCase();

				imageViewId4.setAlpha(255);
				break;
			case 5:
				labelCategorie = getString(R.string.service_visiter)
						.toUpperCase();

				imageViewId5.setAlpha(255);
				break;
			case 6:
				labelCategorie = getString(R.string.service_evenements)
						.toUpperCase();

				imageViewId6.setAlpha(255);
				break;
			case 41:
				labelCategorie = getString(R.string.service_experiences)
						.toUpperCase();

				imageViewId41.setAlpha(255);
				break;
			}
			
			tvCategorie.setText(labelCategorie);
		}

		// Opens PrestaFilter in frameLayout1 on the back stack after closing both menus;
		// isChoosingFilters makes onResume apply the chosen filters on return.
		filter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (radiusChoice.getVisibility() == View.VISIBLE)
					radiusChoice.setVisibility(View.GONE);

				if (sortChoice.getVisibility() == View.VISIBLE)
					sortChoice.setVisibility(View.GONE);

				isChoosingFilters = true;

				// Create new fragment and transaction
				Fragment homeFragment = new PrestaFilter(labelCategorie,
						categorie_id);

				// consulting the manager
				FragmentManager fm = getFragmentManager();
				FragmentTransaction fT = fm.beginTransaction();

				fT.replace(R.id.frameLayout1, homeFragment);
				fT.addToBackStack("stackServices");
				fT.commit();
			}
		});

		sortChoice = (ListView) v.findViewById(R.id.listViewSortBy);

		// Order price, distance, rate gives the indices 0, 1 and 2 used by setItemChecked here and
		// in onClick; rate is the default, and distance is used for nearby mode on large landscape
		// screens.
		ArrayList<String> listItemSort = new ArrayList<String>();
		listItemSort.add(getString(R.string.price));
		listItemSort.add(getString(R.string.distance));
		listItemSort.add(getString(R.string.rate));

		ArrayAdapter<String> adapterSort = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_single_choice,
				listItemSort);

		sortChoice.setAdapter(adapterSort);
		sortChoice.setItemChecked(2, true);
		
		if (closeTo && Bwt.isBigScreenLandscape() == true) {
			sortChoice.setItemChecked(1, true);
			sortBy.setText(getString(R.string.sort_by) + " " + getString(R.string.distance));
		}

		sortBy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (radiusChoice.getVisibility() == View.VISIBLE)
					radiusChoice.setVisibility(View.GONE);

				if (sortChoice.getVisibility() == View.VISIBLE)
					sortChoice.setVisibility(View.GONE);
				else
					sortChoice.setVisibility(View.VISIBLE);
			}
		});

		// A sort choice only takes effect when a saved request exists: price and distance sort
		// ascending, and rate falls back to the default sort preferences. The edited request is
		// saved and searched again.
		sortChoice.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				JSONObject json;
				boolean contains = preferences.contains("user_filter");

				try {
					if (contains) {

						json = new JSONObject(preferences.getString(
								"user_filter", ""));
						if ((String) sortChoice.getItemAtPosition(position) == getString(R.string.price)) {
							json.put("SortField", "Prix");
							json.put("SortOrder", "ASC");
							labelSort = getString(R.string.sort_by) + " " + getString(R.string.price);
						} else if ((String) sortChoice.getItemAtPosition(position) == getString(R.string.distance)) {
							json.put("SortField", "Distance");
							json.put("SortOrder", "ASC");
							labelSort = getString(R.string.sort_by) + " " + getString(R.string.distance);
						} else {
							json.put("SortField",
									preferences.getString("defaultSortField",
											""));
							json.put("SortOrder",
									preferences.getString("defaultSortOrder",
											""));
							labelSort = getString(R.string.sort_by) + " " + getString(R.string.rate);
						}
						
						sortBy.setText(labelSort);

						String request = json.toString();
						preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor editor = preferences
								.edit();
						editor.putString("user_filter", request);
						editor.commit();

						// if there is an adapter and an object to change
						if (listItem != null && lv != null
								&& lv.getAdapter() != null) {
							listItem.clear();
							((MyListAdapter) lv.getAdapter())
									.notifyDataSetChanged();
						}

						closeMenu();

						new GetPrestas().execute(request);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		radiusChoice = (ListView) v.findViewById(R.id.listViewRadius);

		// Captions have the form "N km"; the click handler keeps the text before the space as the
		// radius.
		ArrayList<String> listItemRadius = new ArrayList<String>();
		listItemRadius.add("10 km");
		listItemRadius.add("20 km");
		listItemRadius.add("30 km");
		listItemRadius.add("40 km");

		ArrayAdapter<String> adapterRadius = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_single_choice,
				listItemRadius);

		radiusChoice.setAdapter(adapterRadius);
		if (Bwt.isBigScreenLandscape() == true) {
			radiusChoice.setItemChecked(1, true);
		} else {
			radiusChoice.setItemChecked(0, true);
		}

		setRadius.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (sortChoice.getVisibility() == View.VISIBLE)
					sortChoice.setVisibility(View.GONE);

				if (radiusChoice.getVisibility() == View.VISIBLE)
					radiusChoice.setVisibility(View.GONE);
				else
					radiusChoice.setVisibility(View.VISIBLE);
			}
		});

		// A radius choice such as "30 km" splits into "30", which is stored as Rayon and shown as
		// the Rayon caption followed by "30 km"; the request is saved and searched again. Nothing
		// happens without a saved request.
		radiusChoice.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				if (preferences.contains("user_filter")) {
					JSONObject json;
					try {
						json = new JSONObject(preferences.getString(
								"user_filter", ""));
						String[] radiusTmp = ((String) radiusChoice
								.getItemAtPosition(position)).split(" ");
						json.put("Rayon", radiusTmp[0]);

						labelRadius = getString(R.string.Rayon) + " " + radiusTmp[0] + " km";
						setRadius.setText(labelRadius);

						String request = json.toString();
						preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor editor = preferences
								.edit();
						editor.putString("user_filter", request);
						editor.commit();

						// if there is an adapter and an object to change
						if (listItem != null && lv != null
								&& lv.getAdapter() != null) {
							listItem.clear();
							((MyListAdapter) lv.getAdapter())
									.notifyDataSetChanged();
						}

						closeMenu();

						new GetPrestas().execute(request);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Initial search. Free text searches around the map centre. Category mode reuses the
		// coordinates of a saved request if there is one, otherwise SetMap's current position if
		// known. Nearby mode, and category mode with neither, asks for the device location.
		if(paused == false)
		{
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						return true;
					}
					return false;
				}
			});

			dialog.show();
			if(BwtActivity.searchString.length() > 0)
			{
				launchSearch(preferences.getString("map_center_lat", ""), preferences.getString("map_center_lon", ""));
			}
			else
			{
				// The length test skips an empty object: "{}" has length 2.
				if (preferences.contains("user_filter") && preferences.getString("user_filter", "").length() > 2 && !closeTo) {
					JSONObject json;
					try {
						json = new JSONObject(preferences.getString(
								"user_filter", ""));

						currentLatitude = json.getString("Latitude");
						currentLongitude = json.getString("Longitude");

						launchSearch(currentLatitude, currentLongitude);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				/*
				 * otherwise, this is the call from the main screen showing the
				 * map
				 */
				else {
					if (SetMap.current_longitude != null
							&& SetMap.current_latitude != null && !closeTo) {
						currentLatitude = SetMap.current_latitude;
						currentLongitude = SetMap.current_longitude;

						launchSearch(currentLatitude, currentLongitude);
					} else {
						Bwt.requestLocation(lManager,this,new Callable<Integer>(){
		                    @Override
		                    public Integer call(){
		                            return callBackLocationError();
		                    }
		                });         
					}
				}
			}
		}
		else {
			// Returning after a pause rebinds the existing listItem instead of fetching again.
			setValues();
		}

		return v;
	}

	/**
	 * Hides the sort and radius popup lists; called before each new request.
	 */
	private void closeMenu() {
		if (sortChoice.getVisibility() == View.VISIBLE)
			sortChoice
					.setVisibility(View.GONE);

		if (radiusChoice.getVisibility() == View.VISIBLE)
			radiusChoice
					.setVisibility(View.GONE);
	}

	/**
	 * Runs a search for a complete request JSON given by the caller: its Latitude and Longitude
	 * become the current coordinates, and the request is sent without being saved to user_filter.
	 * If either key is missing, JSONException is caught and nothing is sent.
	 */
	public void getPrestaGo(String message) {

		// if there is an adapter and an object to change
		if (listItem != null && lv != null && lv.getAdapter() != null) {
			listItem.clear();
			((MyListAdapter) lv.getAdapter()).notifyDataSetChanged();
		}

		closeMenu();

		try {
			JSONObject json = new JSONObject(message);

			currentLatitude = json.getString("Latitude");
			currentLongitude = json.getString("Longitude");

			// launching the search request
			new GetPrestas().execute(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Pushes the current results to the map. The first call for a map creates it through SetMap
	 * with the results; later calls pass a JSON payload to the page's JavaScript. Free-text
	 * searches set bounds so the map fits all markers, and refreshOnMove is turned off for them.
	 */
	public static void updateMap() {
		boolean bounds = false;

		if (BwtActivity.searchString.length() > 0)
			bounds = true;

		// is there a list of results ?
		// if yes, update map
		// otherwise, create map
		if (Bwt.isBigScreenLandscape() == true) {
			// On large landscape screens each mode creates its own map once, guarded by its own
			// init flag.
			if (closeTo && !WebViewControls.closeToMapIsInit) {
				WebViewControls.closeToMapIsInit = true;
				new SetMap(PrestaFragSaved.getActivity(),
						webViewPrestas, false, jArrayResult, 0);
			} else if (!closeTo && !WebViewControls.mainMapIsInit) {
				WebViewControls.mainMapIsInit = true;
				new SetMap(PrestaFragSaved.getActivity(),
						webViewPrestas, false, jArrayResult, 0);
			} else {
				try {
					JSONObject jObjectResult = new JSONObject();
					// Payload example:
					// {"data":[{"lat":"1.5","lng":"2.5","id":"7",...}],"refreshOnMove":true,"bounds":false,"current_latitude":"1.5","current_longitude":"2.5"}.
					JSONArray jsArray = new JSONArray(jArrayResult);
					jObjectResult.put("data", jsArray);

					if (Services.firstCall == true)
						Services.firstCall = false;

					if (BwtActivity.searchString.length() > 0)
						jObjectResult.put("refreshOnMove", false);
					else {
						jObjectResult.put("refreshOnMove", true);
					}

					// Nearby mode never fits bounds, so the view stays centred on the user as set
					// below.
					if (closeTo) {
						bounds = false;
						Services.firstCall = false;
					}

					jObjectResult.put("bounds", bounds);
					jObjectResult.put("current_latitude", currentLatitude);
					jObjectResult.put("current_longitude", currentLongitude);

					// The JSONObject is concatenated as its JSON text, so it arrives in the page
					// as an object literal argument.
					webViewPrestas.loadUrl("javascript:fromWifi=false;displayResultsEvent("
							+ jObjectResult + ");initMarkers();");

					// Once per nearby map: adds the user marker, centres on it and zooms to 17 on
					// large screens (16 in the small-screen branch).
					if (closeTo && !isCloseToInit) {
						isCloseToInit = true;
						webViewPrestas.loadUrl("javascript:userMarker("
								+ currentLatitude + "," + currentLongitude
								+ ");centerMap(" + currentLatitude + ","
								+ currentLongitude + ");ZoomMap(17);");
					}

					if (bounds) {
						webViewPrestas.loadUrl("javascript:fitBounds();");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// On small screens nearby mode reuses an already created main map instead of creating
			// another.
			if (closeTo && !WebViewControls.closeToMapIsInit
					&& !WebViewControls.mainMapIsInit) {
				WebViewControls.closeToMapIsInit = true;
				new SetMap(PrestaFragSaved.getActivity(),
						webViewPrestas, false, jArrayResult, 0);
			} else if (!closeTo && !WebViewControls.mainMapIsInit) {
				WebViewControls.mainMapIsInit = true;
				new SetMap(PrestaFragSaved.getActivity(),
						webViewPrestas, false, jArrayResult, 0);
			} else {
				try {
					JSONObject jObjectResult = new JSONObject();
					JSONArray jsArray = new JSONArray(jArrayResult);
					jObjectResult.put("data", jsArray);

					if (BwtActivity.searchString.length() > 0)
						jObjectResult.put("refreshOnMove", false);
					else {
						jObjectResult.put("refreshOnMove", true);
					}

					jObjectResult.put("bounds", bounds);
					jObjectResult.put("current_latitude", currentLatitude);
					jObjectResult.put("current_longitude", currentLongitude);

					webViewPrestas.loadUrl("javascript:fromWifi=false;displayResultsEvent("
							+ jObjectResult + ");initMarkers();");

					// Tells the page whether a free-text search is active.
					if(BwtActivity.searchString.length() > 0)
						webViewPrestas.loadUrl("javascript:isSearching=true;");
					else
						webViewPrestas.loadUrl("javascript:isSearching=false;");
					
					if (closeTo && !isCloseToInit) {
						isCloseToInit = true;
						webViewPrestas.loadUrl("javascript:userMarker("
								+ currentLatitude + "," + currentLongitude
								+ ");centerMap(" + currentLatitude + ","
								+ currentLongitude + ");ZoomMap(16);");
					}

					if (bounds) {
						webViewPrestas.loadUrl("javascript:fitBounds();");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Binds listItem to a new MyListAdapter with a header count, refreshes the map if it is
	 * visible or the screen is large, and wires item clicks. Free-text and nearby modes title the
	 * header with the results label instead of the category.
	 */
	private void setValues() {
		if(listItem != null)
		{
			if(BwtActivity.searchString.length() > 0 || closeTo)
			{
				labelCategorie = MyApplication.getAppContext().getString(R.string.count_results).toUpperCase();
				tvCategorie.setText(labelCategorie + " (" + listItem.size() + ")");
			}
			else
				tvCategorie.setText(labelCategorie + " (" + listItem.size() + ")");
			
			lv.setAdapter(new MyListAdapter(getActivity(), listItem, drawableMap,
					categorie_id, true));

			if (Bwt.isBigScreenLandscape() == true
					|| webViewPrestas.isShown()) {
				updateMap();
			}
		}

		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View arg1,
					int position, long arg3) {
				// map is open? close it on click
				if (webViewPrestas.isShown())
					webViewPrestas.setVisibility(View.GONE);

				if (linearLayoutSaveWebView.isShown()) {
					linearLayoutSaveWebView.setVisibility(View.GONE);
				}

				// The current locale language is stored as prefLanguageFiche before the details
				// screen opens.
				SharedPreferences.Editor editor = preferences
						.edit();
				editor.putString("prefLanguageFiche",
						Locale.getDefault().getLanguage());
				editor.commit();

				// on récupère l'item du listview choisi
				HashMap<?, ?> map_stackAFragment = (HashMap<?, ?>) lv
						.getItemAtPosition(position);

				// Create new fragment and transaction
				Fragment homeFragment = new PrestataireDetails(
						Integer.parseInt((String) map_stackAFragment
								.get("ServiceId")),
						Integer.parseInt((String) map_stackAFragment
								.get("Id")));

				// consulting the manager
				FragmentManager fm = getFragmentManager();
				FragmentTransaction fT = fm.beginTransaction();

				// Large landscape screens show details in the side pane with no back stack entry;
				// small screens replace the list and add it to the back stack so Back returns
				// here.
				if (Bwt.isBigScreenLandscape() == true) {
					fT.replace(R.id.frameLayoutDetails, homeFragment);
				} else {
					fT.replace(R.id.frameLayout1, homeFragment);
					fT.addToBackStack("stackDetails");
				}

				fT.commit();
			}
		});
	}

	/**
	 * Builds a fresh request around the given coordinates, saves it as user_filter so the sort,
	 * radius and category handlers can edit it, and runs GetPrestas.
	 */
	public void launchSearch(String lat, String lng)
	{
		try {
			JSONObject object = new JSONObject();
			object.put("Latitude", lat);
			object.put("Longitude", lng);

			// Free text searches a 150 radius with up to 300 results; nearby mode sorts by
			// distance.
			if(BwtActivity.searchString.length() > 0)
			{
				object.put("Recherche",BwtActivity.searchString);
				object.put("Rayon", "150");
				object.put("NbElemPage", "300");
				
				if (closeTo) {
					object.put("SortField", "Distance");
					object.put("SortOrder", "ASC");
				}
			}
			else
			{
				// Category is sent in category mode when positive, or in nearby mode only after an
				// icon tap.
				if(!closeTo && categorie_id > 0)
					object.put("Categorie", categorie_id);
				else 
					if(closeTo && closeToFilter)
						object.put("Categorie", categorie_id);
				
				object.put("NbElemPage", preferences.getString("presta_max", ""));
				
				// default_radius must be an integer string; small screens send half of it as an
				// int, e.g. "20" gives 10 and "15" gives 7 by integer division, while large
				// screens send the string itself.
				if (Bwt.isBigScreenLandscape() == true)
					object.put("Rayon", preferences.getString("default_radius", ""));
				else 
					object.put("Rayon", Integer.parseInt(preferences.getString("default_radius", ""))/2);
					
				
				if (!closeTo) {
					object.put("SortField",	preferences.getString("defaultSortField", ""));
					object.put("SortOrder",	preferences.getString("defaultSortOrder", ""));
				} else {
					object.put("SortField", "Distance");
					object.put("SortOrder", "ASC");
				}
			}

			// Language falls back to the device locale when savedLanguage is not set.
			object.put("Langue", preferences.getString("savedLanguage", Locale.getDefault().getLanguage()));
			object.put("Page", preferences.getString("defaultPage", ""));

			// saving the request as the current filter
			String request = object.toString();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("user_filter", request);
			editor.commit();

			// The dialog is hidden here, and onPreExecute shows it again for the request.
			if (dialog.isShowing())
				dialog.hide();

			// launching the search request
			new GetPrestas().execute(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts one request and turns the JSON array answer into listItem rows and jArrayResult
	 * markers. doInBackground returns -1 for no answer, 0 for an empty array and 1 otherwise;
	 * onPostExecute maps these to a toast, the no-result view or the list.
	 */
	private class GetPrestas extends AsyncTask<String, Void, Integer> {
		private HashMap<String, Object> map;

		@Override
		protected void onPreExecute() {
			// New lists for this request; the adapter keeps showing the old list until setValues
			// binds the new one.
			listItem = new ArrayList<HashMap<String, Object>>();
			dialog.setCancelable(false);
			// Back cancels the task as well as closing the dialog; AsyncTask then calls
			// onCancelled instead of onPostExecute.
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						cancel(true);
						dialog.dismiss();
						return true;
					}
					return false;
				}
			});
			dialog.show();

			jArrayResult = new ArrayList<JSONObject>();
		}

		@Override
		protected Integer doInBackground(String... request) {
			// initialize
			InputStream is = null;
			String result = "";

			// http post
			if (!this.isCancelled()) { // if task was not cancelled,
									// execute the request
				try {
					HttpClient httpclient = new DefaultHttpClient();
					Log.d("com.fenritec.bwt", preferences.getString("ws_host", "")
							+ preferences.getString("ws_url_presta_search", ""));
					// Endpoint is ws_host followed by ws_url_presta_search from preferences; the
					// body is request[0] sent as UTF-8 JSON.
					HttpPost httppost = new HttpPost(
							preferences.getString("ws_host", "")
									+ preferences.getString("ws_url_presta_search", ""));
					httppost.setEntity(new StringEntity(request[0], "UTF-8"));
					httppost.setHeader("Content-Type",
							"application/json; charset=UTF-8");
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
				} catch (Exception e) {
				}
			}

			// If the POST failed, is is still null; reading from it then throws, the exception is
			// caught, and result stays empty.
			if (!this.isCancelled()) {
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch (Exception e) {
				}
			}

			// A failed request leaves result empty; -1 has onPostExecute report it.
			if (result.length() == 0) {
				return -1;
			}

			// parsing data
			if (!this.isCancelled()) {
				try {
					// A body that is not a JSON array throws here; the exception is caught,
					// listItem stays as parsed so far, and 1 is returned, so setValues shows those
					// rows.
					JSONArray jArray = new JSONArray(result);

					if (jArray.length() == 0) {
						return 0;
					} else {
						for (int i = 0; i < jArray.length(); i++) {
							// Each row gets a display map and a marker object; getString throws on
							// a missing key, which ends parsing at that row.
							map = new HashMap<String, Object>();

							JSONObject jsonResponse = jArray
									.getJSONObject(i);
							JSONObject object = new JSONObject();

							if (jsonResponse.getString("Latitude") != "null") {
								object.put("lat",
										jsonResponse.getString("Latitude"));
							}
							if (jsonResponse.getString("Longitude") != "null") {
								object.put("lng",
										jsonResponse.getString("Longitude"));
							}

							if (jsonResponse.getString("Id") != "null") {
								map.put("Id", jsonResponse.getString("Id"));
								object.put("id", jsonResponse.getString("Id"));
							}

							if (jsonResponse.getString("Nom") != "null") {
								map.put("Nom", jsonResponse.getString("Nom"));
								object.put("bulle",
										Bwt.createPrestataireBubble(jsonResponse));
							} else {
								map.put("Nom", "");
							}

							if (jsonResponse.getString("Adresse1") != "null") {
								map.put("Adresse1",
										jsonResponse.getString("Adresse1"));
							} else {
								map.put("Adresse1", "");
							}

							if (jsonResponse.getString("Adresse2") != "null") {
								map.put("Adresse2",
										jsonResponse.getString("Adresse2"));
							} else {
								map.put("Adresse2", "");
							}

							// Adresse3 joins postal code and city, e.g. "12345" and "Town" give
							// "12345 Town".
							if (jsonResponse.getString("Codepostal") != "null"
									&& jsonResponse.getString("Ville") != "null") {
								map.put("Adresse3",
										jsonResponse.getString("Codepostal")
												+ " "
												+ jsonResponse
														.getString("Ville"));
							} else {
								map.put("Adresse3", "");
							}

							if (jsonResponse.getString("Miniature") != "null") {
								map.put("Photographie", jsonResponse
										.getString("Miniature"));
							}

							// Serviceid is a nested object, and its Id becomes ServiceId for the
							// details screen and service_id for the marker.
							if (jsonResponse.getString("Serviceid") != "null") {
								JSONObject serviceId = jsonResponse
										.getJSONObject("Serviceid");
								if (serviceId.getString("Id") != "null") {
									map.put("ServiceId",
											serviceId.getString("Id"));
									object.put("service_id",
											serviceId.getString("Id"));
								}
							}

							if (jsonResponse.getString("Distance") != "null") {
								map.put("Distance",
										jsonResponse.getString("Distance"));
							}

							// These reference tests never match a parsed value, so AverageRating and
							// NbAvisList are always kept: MyListAdapter reads both and hides the
							// rating for "-1" or "0".
							if (jsonResponse.getString("AverageRating") != "-1") {
								map.put("AverageRating",
										jsonResponse
												.getString("AverageRating"));
							}

							if (jsonResponse.getString("NbAvisList") != "0") {
								map.put("NbAvisList",
										jsonResponse.getString("NbAvisList"));
							}

							listItem.add(map);//ajout
							jArrayResult.add(object);//ajout
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Returned after a successful parse and also after a caught parse error.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// -1 shows the no-network toast and leaves the list as it was; 0 hides the list and
			// shows the no-result view with a count of 0.
			if (result == -1) {
				Toast.makeText(MyApplication.getAppContext(), MyApplication.getAppContext().getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
			} else if (result != 0) {
				lv.setVisibility(View.VISIBLE);
				layoutNoResult.setVisibility(View.GONE);
				setValues();
			} else {
				lv.setVisibility(View.GONE);
				layoutNoResult.setVisibility(View.VISIBLE);
				labelCategorie = MyApplication.getAppContext()
						.getString(R.string.count_results).toUpperCase();
				tvCategorie.setText(labelCategorie + " (0)");
			}

			// hide() rather than dismiss() keeps the shared dialog for the next show().
			if (dialog.isShowing()) {
				dialog.hide();
			}
		}
	}

	/**
	 * Single fix: updates are removed at once. A fix farther than 50, as measured by
	 * Bwt.getDistance, from the map-centre preference counts as out of area. Nearby mode then
	 * disables its button and returns home, while category mode searches around the map centre.
	 * Otherwise the search runs at the fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lManager.removeUpdates(this);
		BwtActivity.gettingPosition = false;

		// map_center_lat and map_center_lon must hold numeric strings, or Double.parseDouble
		// throws.
		if (Bwt.getDistance(Double.parseDouble(preferences.getString("map_center_lat", "")), Double.parseDouble(preferences.getString("map_center_lon", "")), location.getLatitude(), location.getLongitude()) > 50) {
			if (dialog.isShowing()) {
				dialog.hide();
			}

			// The out-of-area toast is shown once, guarded by BwtActivity's static flag.
			if (!BwtActivity.isOutSideBordeaux) {
				BwtActivity.isOutSideBordeaux = true;
				Toast.makeText(MyApplication.getAppContext(), getString(R.string.map_out_of_bounds), Toast.LENGTH_LONG).show();
			}
			
			if(closeTo)
			{
				BwtActivity.btn_closeto.setEnabled(false);
				BwtActivity.enableHome();
			}
			else
			{
				currentLatitude = preferences.getString("map_center_lat", "");
				currentLongitude = preferences.getString("map_center_lon", "");
				launchSearch(currentLatitude, currentLongitude);
			}
		} 
		else {
			// Concatenating with "" turns each double into its decimal text, e.g. 1.5 gives "1.5".
			currentLatitude = location.getLatitude() + "";
			currentLongitude = location.getLongitude() + "";
			launchSearch(currentLatitude, currentLongitude);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void openSaveMap() {

	}

	/**
	 * Dims all seven category icons to alphaForPicture out of 255.
	 */
	public void initTopButtons() {
		imageViewId1.setAlpha(alphaForPicture);
		imageViewId2.setAlpha(alphaForPicture);
		imageViewId3.setAlpha(alphaForPicture);
		imageViewId4.setAlpha(alphaForPicture);
		imageViewId5.setAlpha(alphaForPicture);
		imageViewId6.setAlpha(alphaForPicture);
		imageViewId41.setAlpha(alphaForPicture);
	}

	/**
	 * A category icon tap selects that category, highlights its icon, resets the sort and radius
	 * controls to their defaults and runs a new search. Any other view keeps the current
	 * categorie_id.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == imageViewId1.getId()) {
			categorie_id = 1;
		} else if (v.getId() == imageViewId2.getId()) {
			categorie_id = 2;
		} else if (v.getId() == imageViewId3.getId()) {
			categorie_id = 3;
		} else if (v.getId() == imageViewId4.getId()) {
			categorie_id = 4;
		} else if (v.getId() == imageViewId5.getId()) {
			categorie_id = 5;
		} else if (v.getId() == imageViewId6.getId()) {
			categorie_id = 6;
		} else if (v.getId() == imageViewId41.getId()) { 
			categorie_id = 41;
		}

		initTopButtons();

		switch (categorie_id) {
		case 1:
			labelCategorie = getString(R.string.service_chateaux_et_caves)
					.toUpperCase();
			imageViewId1.setAlpha(255);
			break;
		case 2:
			labelCategorie = getString(R.string.service_restaurants_bars).toUpperCase();
			imageViewId2.setAlpha(255);
			break;
		case 3:
			labelCategorie = getString(R.string.service_hebergement).toUpperCase();
			imageViewId3.setAlpha(255);
			break;
		case 4:
			labelCategorie = getString(R.string.service_points_information).toUpperCase();
			imageViewId4.setAlpha(255);
			break;
		case 5:
			labelCategorie = getString(R.string.service_visiter).toUpperCase();
			imageViewId5.setAlpha(255);
			break;
		case 6:
			labelCategorie = getString(R.string.service_evenements).toUpperCase();
			imageViewId6.setAlpha(255);
			break;
		case 41:
			labelCategorie = getString(R.string.service_experiences).toUpperCase();
			imageViewId41.setAlpha(255);
			break;
		}
		
		tvCategorie.setText(labelCategorie);
		
		JSONObject json;
		try {
			// If user_filter is missing or not JSON, parsing throws before the controls are reset,
			// but the search below still runs.
			json = new JSONObject(preferences.getString("user_filter", ""));

			// Defaults are distance sort for nearby mode on large landscape screens and the rate
			// sort otherwise; radius defaults to 20 on large landscape screens and 10 otherwise.
			// These match the rows checked in onCreateView.
			if (closeTo && Bwt.isBigScreenLandscape() == true) {
				sortChoice.setItemChecked(1, true);
				json.put("SortField", "Distance");
				json.put("SortOrder", "ASC");
				labelSort = getString(R.string.sort_by) + " " + getString(R.string.distance);
			} else {
				sortChoice.setItemChecked(2, true);
				json.put("SortField",
						preferences.getString("defaultSortField", ""));
				json.put("SortOrder",
						preferences.getString("defaultSortOrder", ""));
				labelSort = getString(R.string.sort_by) + " " + getString(R.string.rate);
			}
			sortBy.setText(labelSort);

			if (Bwt.isBigScreenLandscape() == true) {
				labelRadius = getString(R.string.Rayon) + " 20 km";
				radiusChoice.setItemChecked(1, true);
				json.put("Rayon", "20");
			} else {
				labelRadius = getString(R.string.Rayon) + " 10 km";
				radiusChoice.setItemChecked(0, true);
				json.put("Rayon", "10");
			}
			setRadius.setText(labelRadius);

			// The edited request is committed, then launchSearch builds and commits its own
			// request from the preferences.
			String request = json.toString();
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("user_filter", request);
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dialog.setCancelable(false);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		dialog.show();

		// In nearby mode this makes launchSearch add the chosen category.
		if(closeTo)
			closeToFilter = true;

		// Free-text searches stay centred on the map centre; others use the current coordinates.
		if(BwtActivity.searchString.length() > 0)
			launchSearch(preferences.getString("map_center_lat", ""), preferences.getString("map_center_lon", ""));
		else
			launchSearch(currentLatitude, currentLongitude);
	}

	/**
	 * Handles the CarteFiltres result: with RESULT_OK and a "filters" extra, the JSON is passed to
	 * the map's displayMarkerCategory and saved under mapFilters. Any other request code or result
	 * is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CARTEFILTRESID:
			if (resultCode == Activity.RESULT_OK) {
				if (data.getExtras().containsKey("filters")) {
					JSONObject filters;
					try {
						filters = new JSONObject(data.getExtras().get("filters")
								.toString());
						webViewPrestas.loadUrl("javascript:displayMarkerCategory("
								+ filters + ")");

						SharedPreferences.Editor editor = preferences
								.edit();
						editor.putString("mapFilters", filters.toString());
						editor.commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}
	
	// callback used when the location cannot be obtained
	public Integer callBackLocationError()
	{
		// Nearby mode has no fallback position, so it closes the dialog and returns home; category
		// mode searches around the map centre from preferences. The 0 return only satisfies
		// Callable<Integer>.
		if(closeTo)
		{
    		if(dialog.isShowing())
    			dialog.hide();
    		
    		BwtActivity.enableHome();
		}
		else
		{
			currentLatitude = preferences.getString("map_center_lat", "");
			currentLongitude = preferences.getString("map_center_lon", "");
			launchSearch(currentLatitude, currentLongitude);
		}	
    	return 0;
	}
}
