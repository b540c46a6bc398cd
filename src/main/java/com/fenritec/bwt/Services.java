/*
 * Shows a table of service categories and a search field; on a phone it also toggles between that
 * list and a shared map web view. It borrows title-bar buttons, web views and a save bar held as
 * statics on BwtActivity, wires them in onCreate and resets their visibility in onPause and
 * onResume. On a tablet onResume also replays a stored user_filter position onto the main map once
 * and then clears it. Tapping a row or submitting a search replaces frameLayout1 with a
 * Prestataires fragment, passing a category number or the search text, and pushes "stackServices"
 * onto the back stack.
 */
package com.fenritec.bwt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class Services extends Fragment implements View.OnClickListener {

	// UI Elements
	private WebView webViewServices;
	private ImageButton imageButtonParametersPad;
	private EditText searchText;
	private TableRow service1;
	private TableRow service2;
	private TableRow service3;
	private TableRow service4;
	private TableRow service41;
	private TableRow service5;
	private TableRow service6;
	private Button buttonMainServicesShowMap;
	private Button buttonMainServicesShowList;
	private LinearLayout linearLayoutSaveWebView;
	
    /**
     * Public static and reassigned in every onCreateView, so the phone toggle handlers act on the
     * list of the most recently created view.
     */
    public static RelativeLayout relativeLayoutListServices;
    /**
     * Set to true in onClick on large landscape screens; nothing in this class resets it.
     */
    public static boolean firstCall = false;
    

	private SharedPreferences preferences;
    String[] NameArray;
    String[] IdArray;
    boolean paused = false;
    
    
    /* !!! ON CREATE !!! */
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the window gains focus, even though the search field
		// can take input.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
		// These views belong to BwtActivity, not this fragment, so they must already be assigned
		// there before onCreate runs; a null one fails at the first getId or setOnClickListener
		// call.
		buttonMainServicesShowMap = BwtActivity.buttonMainServicesShowMap;
		buttonMainServicesShowList = BwtActivity.buttonMainServicesShowList;
		linearLayoutSaveWebView = BwtActivity.linearLayoutSaveWebView;

		/* 
		 * Title bar
		 */
		
		webViewServices = BwtActivity.webViewMain;
		imageButtonParametersPad = BwtActivity.imageButtonParametersPad;
		BwtActivity.initTitleBarButtons(imageButtonParametersPad.getId(), 0);
		
		// The listener is set on a shared button, so each new Services instance replaces the one
		// set before it.
		imageButtonParametersPad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ParametersActivity.class);
				startActivity(intent);
			}
		});
		
		
		/* 
		 * Phone: toggle between list and map
		 */
		
		if (!Bwt.isBigScreenLandscape()) {
			
			BwtActivity.initTitleBarButtons(0, buttonMainServicesShowMap.getId());
			
			buttonMainServicesShowMap.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Showing the map hides the list, shows the web view and save bar, swaps the
					// title-bar button to the list button, and only then lets updateMap create the
					// map the first time.
					relativeLayoutListServices.setVisibility(View.GONE);
					webViewServices.setVisibility(View.VISIBLE);
					linearLayoutSaveWebView.setVisibility(View.VISIBLE);
					BwtActivity.initTitleBarButtons(0, buttonMainServicesShowList.getId());
					updateMap();
				}
			});
			
			buttonMainServicesShowList.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The exact reverse of the map handler, so the two buttons alternate in the
					// title bar.
					webViewServices.setVisibility(View.GONE);
					linearLayoutSaveWebView.setVisibility(View.GONE);
					relativeLayoutListServices.setVisibility(View.VISIBLE);
					BwtActivity.initTitleBarButtons(0, buttonMainServicesShowMap.getId());
				}
			});
			
		} else {
			// On a tablet the list and the map appear together, so the save bar stays visible with
			// no toggle.
			linearLayoutSaveWebView.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	
	/* !!! ON PAUSE !!! */
	
	public void onPause() {
		super.onPause();
		paused = true;
		// Clears the title-bar buttons and hides the save bar; onResume sets both again for the
		// current screen size.
		BwtActivity.initTitleBarButtons(0, 0);
		linearLayoutSaveWebView.setVisibility(View.GONE);
	}
	
	

	

    /* !!! ON RESUME !!! */
    
	public void onResume() {
		super.onResume();
		BwtActivity.showAccountButton();
		BwtActivity.isPrestaScreen = false;
		
		/*
		 * Titlebar
		 */
		
		if (!Bwt.isBigScreenLandscape()) {
			BwtActivity.initTitleBarButtons(0, buttonMainServicesShowMap.getId());
		} else {
			BwtActivity.initTitleBarButtons(imageButtonParametersPad.getId(), 0);
		}
		
		/* 
		 * Phone
		 */
		
		if(!Bwt.isBigScreenLandscape()) {
			// On a phone every web view and the save bar are hidden, so returning to this fragment
			// always shows the list, matching the show-map button set above, even if the map was
			// open when the user left.
			if (BwtActivity.webViewMain.isShown()) {
				BwtActivity.webViewMain.setVisibility(View.GONE);
			}
			
			if (BwtActivity.webViewRoute.isShown()) {
				BwtActivity.webViewRoute.setVisibility(View.GONE);
			}
			
			if (BwtActivity.webViewCloseToLarge.isShown()) {
				BwtActivity.webViewCloseToLarge.setVisibility(View.GONE);
			}
			
			if (BwtActivity.webViewWifiLarge.isShown()) {
				BwtActivity.webViewWifiLarge.setVisibility(View.GONE);
			}
			
			if(linearLayoutSaveWebView.isShown()) {
				linearLayoutSaveWebView.setVisibility(View.GONE);
			}
		}
		
		/* 
		 * Tablet
		 */
		else {
			// Tablets keep webViewMain visible beside the list and hide only the other web views.
			// The save bar that onPause hid comes back with the list.
			linearLayoutSaveWebView.setVisibility(View.VISIBLE);
			if (BwtActivity.webViewRoute.isShown()) {
				BwtActivity.webViewRoute.setVisibility(View.GONE);
			}
			
			if (BwtActivity.webViewCloseToLarge.isShown()) {
				BwtActivity.webViewCloseToLarge.setVisibility(View.GONE);
			}
			
			if (BwtActivity.webViewWifiLarge.isShown()) {
				BwtActivity.webViewWifiLarge.setVisibility(View.GONE);
			}
			
			// The length check skips the "{}" written further down, so a stored filter is replayed
			// only once; it is also skipped while Prestataires.closeTo is true.
			if(preferences.contains("user_filter")) {
				if(preferences.getString("user_filter", "").length() > 2 && !Prestataires.closeTo) {
					try {
						// Latitude and Longitude are required: if either is missing, getString
						// throws, the catch skips the clearing step, and the same filter is tried
						// again on the next resume.
						JSONObject jObject = new JSONObject(preferences.getString("user_filter", ""));
						JSONObject entry = new JSONObject();
						
						// Submit And Center Map
						entry.put("Latitude", jObject.getString("Latitude"));
						entry.put("Longitude", jObject.getString("Longitude"));
						
						if(jObject.has("Zoom")) {
							entry.put("Zoom", jObject.getString("Zoom"));
						}
						
						entry.put("Rayon", 10);
						entry.put("refreshOnMove", true);
						
						// The main web view is made visible before the results are sent to it.
						if(!BwtActivity.webViewMain.isShown()) {
							BwtActivity.webViewMain.setVisibility(View.VISIBLE);
						}
						
						BwtActivity.bwt.getResultsFromUserAction(entry, BwtActivity.webViewMain);
						
						// Clean Data !
						SharedPreferences.Editor editor = preferences.edit();
						// The filter is overwritten with "{}" rather than removed, so contains
						// stays true while the length check rejects it.
						editor.putString("user_filter", "{}");
						editor.commit();
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		}

	}
	
	

	/* On Save Instance State */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

    
    /* View Creation */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.services, container, false);
        
        // Assigned to the static field so the phone toggle handlers set in onCreate can reach the
        // list view.
        relativeLayoutListServices = (RelativeLayout) v.findViewById(R.id.relativeLayoutListServices);
        
        // Content Table
        
        service1 = (TableRow) v.findViewById(R.id.id_1);
        // Every row shares this fragment as its listener; onClick maps the clicked view id to a
        // category number.
        service1.setOnClickListener(this);
        
        service2 = (TableRow) v.findViewById(R.id.id_2);
        service2.setOnClickListener(this);
        
        service3 = (TableRow) v.findViewById(R.id.id_3);
        service3.setOnClickListener(this);
        
        service4 = (TableRow) v.findViewById(R.id.id_4);
        service4.setOnClickListener(this);
        
        service5 = (TableRow) v.findViewById(R.id.id_5);
        service5.setOnClickListener(this);
        
        service6 = (TableRow) v.findViewById(R.id.id_6);
        service6.setOnClickListener(this);
        
        service41 = (TableRow) v.findViewById(R.id.id_41);
        service41.setOnClickListener(this);
        
        searchText = (EditText) v.findViewById(R.id.editTextServicesSearch);
        searchText.clearFocus();
        Bwt.setOnFocusListener(searchText);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                
        	// An empty field does nothing; in both cases false is returned, so the editor's
        	// default action handling still runs.
        	if(searchText.getText().toString().length()>0) {
        		// Hide Cursor and Keyboard
        		InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        		in.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        		// Make the query
        		Fragment homeFragment = new Prestataires(0, searchText.getText().toString());
        		FragmentManager fm = getFragmentManager();

        		// Commit
        		FragmentTransaction fT = fm.beginTransaction();
        		fT.replace(R.id.frameLayout1, homeFragment);
        		// Pushing onto the back stack lets back return to this list.
        		fT.addToBackStack("stackServices");
        		fT.commit();
        	}
		
		return false;
            }
        });
        
        return v;
    }

    
    /*
     * Update Map
     */
    
    private void updateMap() {
		if(!Bwt.isBigScreenLandscape()) {
			// Phone only; the static flag is set before SetMap is built, so the main map is
			// created only once per process no matter how often the map button is pressed.
			if(!WebViewControls.mainMapIsInit) {
				WebViewControls.mainMapIsInit = true;
				new SetMap(getActivity(), BwtActivity.webViewMain, false, null, 0);
			}
		}
	}

    
    /* Action Listener for Table/Row Elements */
    public void onClick(View v) {
      
    	/*
    	 * Data Init
    	 */
    	
        int screenId = 1;

    	
    	/*
    	 * On Click
    	 */
    	
        if(v.getId() == service2.getId()) {screenId = 2;}
        else if(v.getId() == service3.getId()) {screenId = 3;}
        else if(v.getId() == service4.getId()) {screenId = 4;}
        else if(v.getId() == service5.getId()) {screenId = 5;}
        else if(v.getId() == service6.getId()) {screenId = 6;}
        else if(v.getId() == service41.getId()) {screenId = 41;}
        
        /*
         * First Call
         */
        
        if(Bwt.isBigScreenLandscape()) {
        	// Only set on large landscape screens and never cleared here.
        	firstCall = true;
        }
        

        /*
         * Filter Methods (SharedPreference)
         */
        
        if(preferences.contains("filters")) {
        	// Clears any stored filters so the new category starts unfiltered; the check just
        	// avoids an edit when the key is absent.
        	SharedPreferences.Editor editor = preferences.edit();
        	editor.remove("filters");
        	editor.commit();
        }

        
        
    	/*
    	 * Action
    	 */

        Fragment homeFragment = new Prestataires(screenId,"");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fT = fm.beginTransaction();
        fT.replace(R.id.frameLayout1, homeFragment);
        fT.addToBackStack("stackServices");
        fT.commit();
    }
}
