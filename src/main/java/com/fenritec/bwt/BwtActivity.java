/*
 * Runs the app's main screen: five navigation buttons swap fragments into one frame, while
 * embedded web views show maps. Nearly all views and flags are static and are assigned in
 * onCreate, so every static helper here assumes onCreate has already run. Other classes call these
 * helpers and read the flags to move between screens. Big landscape screens show the map beside a
 * fixed-width fragment frame, and on small screens fragments fill the frame and use the back
 * stack. Saving a map is a chain of calls: the save bar asks the page for its center, then for its
 * zoom, and the two answers are merged with saved filters before a snapshot is passed to saveMap.
 */
package com.fenritec.bwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are static so that fragments and the web view bridge can reach the latest instance's
 * views. Each new onCreate overwrites them.
 */
public class BwtActivity extends FragmentActivity implements View.OnClickListener, DialogInterface.OnKeyListener {
		
	// Condition to know if we are running on Galaxy S3
	public final static boolean isGalaxyS3 = (Build.MODEL.equals("GT-I9300") && !Build.VERSION.INCREMENTAL.equals("I9300XXBLFB"));	
	
	// Variable to record if the application is automatically looking for location
	public static boolean gettingPosition = false;
	
	// Variable to know if it is possible to get the user position (almost "receiving position")
	public static boolean canGetPosition = true;
	
	// Variable to know if the user is inside Bordeaux or not
	public static boolean isOutSideBordeaux = false;

	// Activity used in others modules
	public static FragmentActivity activitySaved;
	/**
	 * Base context, captured after the locale has been applied, so resources loaded through it use
	 * the chosen language.
	 */
	public static Context mainContext;
	/**
	 * Reset to empty on each create. When the save bridge runs, an empty value is sent as the
	 * literal string "null" under "search".
	 */
	public static String searchString;
	/**
	 * Loading dialog. It is shown while the main map loads and while a save is in progress, and it
	 * is dismissed by onPause, by the back key or by fromWebViewGetZoom.
	 */
	public static Dialog dialog;
	public static Bwt bwt;
	
	// Controls on general interface
	private static Button btn_home;
	public static Button btn_closeto;
	public static Button btn_itineraire;
	private static Button btn_portfolio;
	public static Button btn_wifi;
	public static Button buttonMainPortfolioEdit;
	public static Button buttonMainPortfolioSave;
	public static Button buttonMainPortfolioAddFolder;
	public static Button buttonMainServicesShowMap;
	public static Button buttonMainServicesShowList;
	public static Button buttonMainShowMap;
	public static Button buttonMainShowList;
	public static Button buttonMainShowFilters;
	public static Button buttonMainRefreshWifiPoints;
	public static ImageButton imageButtonParametersPad;
	public static LinearLayout linearLayoutSaveWebView;
	public static WebView webViewMain;
	public static WebView webViewRoute;
	public static WebView webViewCloseToLarge;
	public static WebView webViewWifiLarge;
	/**
	 * The web view that the save bar and the bridge act on. It starts as webViewMain, and onClick
	 * and enableHome switch it when the matching tab is chosen.
	 */
	private static WebView currentWebView;
	private static FrameLayout frameLayoutMain;
	
	// Other
	public static boolean isHomeScreen = true;
	public static boolean isCloseToScreen = false;
	public static boolean isPrestaScreen = false;
	private static SharedPreferences preferences;
	/**
	 * Time of the last home press, used to detect a double press; 0 means no press is pending.
	 */
	private static long btn_home_millis = 0;
	/**
	 * Alpha out of 255 for inactive navigation buttons; the selected button is raised to 255.
	 */
	private static int alphaForPicture = 60;
	/**
	 * 400 dp converted to pixels, for example 800 px at density 2.0. initScreen applies it as the
	 * frame width on big screens.
	 */
	private static int width;
	
	/**
	 * Filled in two steps: fromWebViewGetCenter creates it and fromWebViewGetZoom adds the zoom,
	 * filters and search.
	 */
	static JSONObject jsonMapValues;
	public static Bitmap bitmapMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, because window features cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Set first because static helpers such as isConnected and redirectIfOffline reach the
		// system and fragment manager through it.
		BwtActivity.activitySaved = this;
		
		BwtActivity.searchString = "";
		
		// Dialog to show a map loading
		dialog = new Dialog(this, R.style.NewDialog);
		dialog.setContentView(R.layout.customdialog);
		
		// Created before the first isBigScreenLandscape call below.
		bwt = new Bwt(getBaseContext(), this);
		
		// For big screen in landscape, we force the screen to be horizontal, 
		// in other case we force the screen to be vertical
		if(Bwt.isBigScreenLandscape()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// We need to access to some variables
		new ConfigurationBwt(getApplicationContext());
		
		// Language management
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The saved language code is used, or the device language if none is saved; a saved "fr"
		// gives Locale("fr"). It is applied before setContentView so the inflated layout picks up
		// the matching strings.
		Locale locale = new Locale(preferences.getString("savedLanguage", Locale.getDefault().getLanguage()));
	    Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.main);
		mainContext = getBaseContext();

		// Buttons initialization
		btn_home = (Button)findViewById(R.id.button1);
		btn_closeto = (Button)findViewById(R.id.button6);
		btn_itineraire = (Button)findViewById(R.id.button7);
		btn_portfolio = (Button)findViewById(R.id.button3);
		btn_wifi = (Button)findViewById(R.id.button5);
		
		linearLayoutSaveWebView = (LinearLayout)findViewById(R.id.linearLayoutSaveWebView);
		// The save bar works only for a logged-in user, detected by a non-empty "savedId". It
		// shows the dialog and asks the page for its center, which starts the two-step bridge
		// exchange below.
		linearLayoutSaveWebView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// User must need to be connected
				if(!"".equals(BwtActivity.preferences.getString("savedId", ""))) {
					dialog.show();
					
					currentWebView.loadUrl("javascript:GetCenterEvent()");		
				}
				else {
					// Not logged in: the login button opens parameters as a separate activity on
					// big screens, or as a fragment pushed on the back stack otherwise.
					new AlertDialog.Builder(BwtActivity.activitySaved)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.connexion_mandatory))
					.setNegativeButton(getString(R.string.button_cancel), null)
					.setPositiveButton(getString(R.string.button_login), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(Bwt.isBigScreenLandscape()) {
								// Go to the parameters page
								Intent intent = new Intent(activitySaved, ParametersActivity.class);
								startActivity(intent);						
							}
							else {
								Fragment homeFragment = new Parameters();
							    FragmentManager fm = getSupportFragmentManager();
							    FragmentTransaction fT = fm.beginTransaction();
							    fT.replace(R.id.frameLayout1, homeFragment);
							    fT.addToBackStack("stackServices");
							    fT.commit();
							}
						}
					}).show();
				}				
			}
		});
		
		// Other controls initialization
		buttonMainPortfolioAddFolder = (Button)findViewById(R.id.buttonMainPortfolioAddFolder);
		buttonMainPortfolioEdit = (Button)findViewById(R.id.buttonMainPortfolioEdit);
		buttonMainPortfolioSave = (Button)findViewById(R.id.buttonMainPortfolioSave);
		buttonMainServicesShowMap = (Button)findViewById(R.id.buttonMainServicesShowMap);
		buttonMainServicesShowList = (Button)findViewById(R.id.buttonMainServicesShowList);
		buttonMainShowMap = (Button)findViewById(R.id.buttonMainShowMap);
		buttonMainShowList = (Button)findViewById(R.id.buttonMainShowList);
		buttonMainShowFilters = (Button)findViewById(R.id.buttonMainShowFilters);
		buttonMainRefreshWifiPoints = (Button)findViewById(R.id.buttonMainRefreshWifiPoints);
		imageButtonParametersPad = (ImageButton)findViewById(R.id.imageButtonParametersPad);
		
		// Each layout exposes its own main web view id, so the id is chosen by screen mode.
		if(!Bwt.isBigScreenLandscape()) {
			webViewMain = (WebView)findViewById(R.id.webViewMain);
		}
		else {
			webViewMain = (WebView)findViewById(R.id.webViewMainLarge);
		}
		currentWebView = webViewMain;
		
		webViewRoute = (WebView)findViewById(R.id.webViewRouteLarge);
		webViewCloseToLarge = (WebView)findViewById(R.id.webViewCloseToLarge);
		webViewWifiLarge = (WebView)findViewById(R.id.webViewWifiLarge);
		
		width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, this.getResources().getDisplayMetrics());
		
		// Events for buttons
		btn_home.setOnClickListener(this);
		btn_closeto.setOnClickListener(this);
		btn_itineraire.setOnClickListener(this);
		btn_portfolio.setOnClickListener(this);
		btn_wifi.setOnClickListener(this);

		// Dims all five buttons, then highlights home as the starting selection.
		initButtons();
		btn_home.getBackground().setAlpha(255);
		
		// Must be assigned before redirectIfOffline, which resizes this frame on big screens.
		frameLayoutMain = (FrameLayout)findViewById(R.id.frameLayout1);

		// Home is shown if connected to internet
		if(!isConnected()) {
			// Offline start opens the portfolio instead of the services list.
			BwtActivity.redirectIfOffline();
		}
		else {
			Fragment homeFragment = new Services();
		    FragmentManager fm = getSupportFragmentManager();
		    FragmentTransaction fT = fm.beginTransaction();
		    fT.replace(R.id.frameLayout1, homeFragment);
		    fT.commit();
		}
		
		// We check if we have as argument an external call from the webview
		Bundle extras = getIntent().getExtras();
		
		// Set when the activity is opened from the web view with an external call. On big screens
		// the map is made visible first, but it is hidden again below if a "bwt_id" is present.
		if(extras != null && extras.containsKey("external_call") && extras.getBoolean("external_call")) {
			// Show webViewMain if display is large
	    	if(Bwt.isBigScreenLandscape()) {
	    		webViewMain.setVisibility(View.VISIBLE);
				linearLayoutSaveWebView.setVisibility(View.VISIBLE);
	    	}
			
			if(extras.containsKey("bwt_id")) {
				if(webViewMain.getVisibility() == View.VISIBLE) {
					webViewMain.setVisibility(View.GONE);
				}
				
				if(linearLayoutSaveWebView.getVisibility() == View.VISIBLE) {
					linearLayoutSaveWebView.setVisibility(View.GONE);
				}
				
				// "bwt_id" arrives as a string and is parsed to int; a non-numeric value throws
				// NumberFormatException here.
				Fragment prestaFragment = new PrestataireDetails(true, Integer.parseInt(extras.getString("bwt_id")));
			    FragmentManager fmPresta = getSupportFragmentManager();
			    FragmentTransaction fTPresta = fmPresta.beginTransaction();

			    // On big screens the details fragment goes into its own side frame with no back
			    // stack. On small screens it replaces the main frame and can be popped with back.
			    if(Bwt.isBigScreenLandscape()) {
			    	fTPresta.replace(R.id.frameLayoutDetails, prestaFragment);					    	
			    }
			    else {
			    	fTPresta.replace(R.id.frameLayout1, prestaFragment);
			    	fTPresta.addToBackStack("stackDetails");
			    }
			    
			    fTPresta.commit();
			}
		}
		else {
			// Load first main webview if screen is large
			if(Bwt.isBigScreenLandscape() && isConnected()) {
				webViewMain.setVisibility(View.VISIBLE);
				linearLayoutSaveWebView.setVisibility(View.VISIBLE);
				
				// The static init flag stops a re-created activity from loading the main map
				// again. It is set before SetMap starts, and onStop and the double-press on home
				// clear it.
				if(!WebViewControls.mainMapIsInit) {
					// Touches outside the dialog cannot dismiss it during the map load; only the
					// back key can, through the listener below.
					dialog.setCancelable(false);
					
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							boolean result = false;
							
							if(keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								result = true;
							}
							
							return result;
						}
					});
					dialog.show();
					WebViewControls.mainMapIsInit = true;
					
					new SetMap(this, webViewMain, false, null, 0);				
				}		
			}
		}
	}

	// Hide the user account button
	public static void hideAccountButton() {
		// Static, so it relies on the view stored by the latest onCreate.
		imageButtonParametersPad.setVisibility(View.GONE);
	}

	// Show the user account button
	public static void showAccountButton() {
		imageButtonParametersPad.setVisibility(View.VISIBLE);
	}

	// Redirect in case of offline mode
	public static void redirectIfOffline() {
		// Clears every highlight, then disables home, close-to and route. Portfolio and wifi stay
		// usable, and portfolio is highlighted.
		initButtons();
		btn_home.setEnabled(false);
		btn_closeto.setEnabled(false);
		btn_itineraire.setEnabled(false);
		
		btn_portfolio.getBackground().setAlpha(255);
		
		isHomeScreen = false;
		isCloseToScreen = false;
		
		// Full width, because on big screens the portfolio has no map beside it.
		if(Bwt.isBigScreenLandscape()) {
			// Full width
			frameLayoutMain.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		}
		
		// Passes the saved account id, or an empty string when nobody is logged in.
		Fragment homeFragment = new CarnetV(preferences.getString("savedId", ""));
	    FragmentManager fm = activitySaved.getSupportFragmentManager();
	    FragmentTransaction fT = fm.beginTransaction();
	    fT.replace(R.id.frameLayout1, homeFragment);
	    fT.commit();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(dialog != null) {
			// The loading dialog is closed whenever the activity leaves the foreground, so it is
			// not left attached to a paused window.
			dialog.dismiss();
		}
	}
	
	// Reshow the save button if the main map is shown
	@Override
	public void onResume() {
		super.onResume();
		
		// Assumes onCreate assigned webViewMain.
		if(BwtActivity.webViewMain.isShown()) {
			BwtActivity.linearLayoutSaveWebView.setVisibility(View.VISIBLE);
		}
	}
	
	// We init visibility for title menu pad
	public static void initTitleBarButtons(int idLeft, int idRight) {		
		// Each title-bar button is made visible only if its id equals idLeft or idRight, and
		// hidden otherwise. The account button is handled only on big screens. For example,
		// passing R.id.buttonMainShowMap and R.id.buttonMainShowFilters shows those two and hides
		// the other seven buttons; passing two unmatched ids hides all nine.
		if(Bwt.isBigScreenLandscape()) {
			if(imageButtonParametersPad.getId() == idLeft || imageButtonParametersPad.getId() == idRight) {
				showAccountButton();
			}
			else {
				hideAccountButton();
			}
		}
		
		if(buttonMainServicesShowMap.getId() == idLeft || buttonMainServicesShowMap.getId() == idRight) {
			buttonMainServicesShowMap.setVisibility(View.VISIBLE);
		}
		else {
			buttonMainServicesShowMap.setVisibility(View.GONE);
		}
		
		if(buttonMainServicesShowList.getId() == idLeft || buttonMainServicesShowList.getId() == idRight) {
			buttonMainServicesShowList.setVisibility(View.VISIBLE);
		}
		else {
			buttonMainServicesShowList.setVisibility(View.GONE);
		}
		
		if(buttonMainShowMap.getId() == idLeft || buttonMainShowMap.getId() == idRight) {
			buttonMainShowMap.setVisibility(View.VISIBLE);
		}
		else {
			buttonMainShowMap.setVisibility(View.GONE);
		}
		
		if(buttonMainShowList.getId() == idLeft || buttonMainShowList.getId() == idRight) {
			buttonMainShowList.setVisibility(View.VISIBLE);
		}
		else {
			buttonMainShowList.setVisibility(View.GONE);
		}
		
		if(buttonMainShowFilters.getId() == idLeft || buttonMainShowFilters.getId() == idRight) {
			buttonMainShowFilters.setVisibility(View.VISIBLE);
		}
		else {
			buttonMainShowFilters.setVisibility(View.GONE);
		}
		
		if(buttonMainRefreshWifiPoints.getId() == idLeft || buttonMainRefreshWifiPoints.getId() == idRight) {
			buttonMainRefreshWifiPoints.setVisibility(View.VISIBLE);
		}
		else {
			buttonMainRefreshWifiPoints.setVisibility(View.GONE);
		}
		
		if(buttonMainPortfolioEdit.getId() == idLeft || buttonMainPortfolioEdit.getId() == idRight) {
			buttonMainPortfolioEdit.setVisibility(View.VISIBLE);
		}
		else {
			buttonMainPortfolioEdit.setVisibility(View.GONE);
		}
		
		if(buttonMainPortfolioSave.getId() == idLeft || buttonMainPortfolioSave.getId() == idRight) {
			buttonMainPortfolioSave.setVisibility(View.VISIBLE);
		}
		else {
			buttonMainPortfolioSave.setVisibility(View.GONE);
		}
		
		if(buttonMainPortfolioAddFolder.getId() == idLeft || buttonMainPortfolioAddFolder.getId() == idRight) {
			buttonMainPortfolioAddFolder.setVisibility(View.VISIBLE);
		}
		else {
			buttonMainPortfolioAddFolder.setVisibility(View.GONE);
		}
	}

	// Reset the transparency of the navigation buttons
	public static void initButtons() {
		// Every caller follows this by setting the selected button back to 255.
		btn_home.getBackground().setAlpha(alphaForPicture);
		btn_closeto.getBackground().setAlpha(alphaForPicture);
		btn_itineraire.getBackground().setAlpha(alphaForPicture);
		btn_portfolio.getBackground().setAlpha(alphaForPicture);
		btn_wifi.getBackground().setAlpha(alphaForPicture);
	}
	
	// Initialisation of the screen
	public static void initScreen() {
		// Restores the fixed side width after the portfolio or offline screens set the frame to
		// MATCH_PARENT.
		frameLayoutMain.getLayoutParams().width = width;
	}

	@Override
	public void onClick(View v) {
		// Clears every highlight; each branch below re-highlights only the pressed button.
		initButtons();
		
		// Hide mainMap if it is shown and screen is large
		if(Bwt.isBigScreenLandscape()) {
			initScreen();
		}
		else if(webViewMain.getVisibility() == View.VISIBLE) {
			webViewMain.setVisibility(View.GONE);
		}
		
		// Runs in both modes, so on big screens the map is hidden too. Only the home branch shows
		// it again.
		if(webViewMain.getVisibility() == View.VISIBLE) {
			webViewMain.setVisibility(View.GONE);
		}

		Fragment homeFragment = null;

		// Two home presses less than 1000 ms apart reset all four map-init flags and, on big
		// screens, reload the main map. With presses at 10,000 and 10,600 ms the gap of 600
		// triggers the reset and zeroes the timestamp, so a third press starts a new pair. With
		// presses at 10,000 and 12,000 the gap of 2,000 only stores 12,000.
		if(btn_home.getId() == v.getId()) {
			Calendar c = Calendar.getInstance(); 
			
			if(btn_home_millis == 0) {
				btn_home_millis = c.getTimeInMillis();
			}
			else {
				Calendar cdiff = Calendar.getInstance();
				// The Calendar only holds the millisecond difference; getTimeInMillis below
				// returns that difference unchanged.
				cdiff.setTimeInMillis(c.getTimeInMillis() - btn_home_millis);
	
				btn_home_millis = c.getTimeInMillis();
				
				if(cdiff.getTimeInMillis() < 1000) {
					btn_home_millis = 0;

					WebViewControls.mainMapIsInit = false;
					WebViewControls.closeToMapIsInit = false;
					WebViewControls.routeMapIsInit = false;
					WebViewControls.wifiMapIsInit = false;
					
					if(Bwt.isBigScreenLandscape()) {
						WebViewControls.mainMapIsInit = true;
						
						new SetMap(this, webViewMain, false, null, 0);
					}
				}
			}
				
			isPrestaScreen = false;
			CarnetV.isCarnetV = false;
			CarnetV.isCarnetVShown = false;
			
			btn_home.getBackground().setAlpha(255);
			
			isHomeScreen = true;
			isCloseToScreen = false;
			
			// The map was just hidden above, so on big screens this shows it again. On small
			// screens the account button is shown instead.
			if(Bwt.isBigScreenLandscape() && webViewMain.getVisibility() == View.GONE) {
				webViewMain.setVisibility(View.VISIBLE);
			}
			else {
				showAccountButton();
			}
			
			currentWebView = webViewMain;
			
			homeFragment = new Services();
		}
		else if(btn_closeto.getId() == v.getId()) {
			isPrestaScreen = false;
			CarnetV.isCarnetV = false;
			CarnetV.isCarnetVShown = false;
			
			btn_closeto.getBackground().setAlpha(255);
			
			isHomeScreen = false;
			isCloseToScreen = true;
			
			// From here on the save bar and the bridge snapshot the close-to map.
			currentWebView = webViewCloseToLarge;
			
			if(!Bwt.isBigScreenLandscape()) {
				hideAccountButton();
			}
			
			homeFragment = new Prestataires();
		}
		else if(btn_itineraire.getId() == v.getId()) {
			isPrestaScreen = false;
			CarnetV.isCarnetV = false;
			CarnetV.isCarnetVShown = false;
			
			btn_itineraire.getBackground().setAlpha(255);
			
			isHomeScreen = false;
			isCloseToScreen = false;
			
			if(!Bwt.isBigScreenLandscape()) {
				hideAccountButton();
			}

			homeFragment = new Itineraire();
		}
		else if(btn_portfolio.getId() == v.getId()) {
			isPrestaScreen = false;
			CarnetV.isCarnetV = true;
			CarnetV.isCarnetVShown = true;
			
			btn_portfolio.getBackground().setAlpha(255);
			
			isHomeScreen = false;
			isCloseToScreen = false;
			
			// The portfolio takes the whole width on big screens.
			if(Bwt.isBigScreenLandscape()) {
				// Full width
				frameLayoutMain.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			}
			else {
				hideAccountButton();
			}

			homeFragment = new CarnetV(preferences.getString("savedId", ""));
		}
		else if(btn_wifi.getId() == v.getId()) {
			isPrestaScreen = false;
			CarnetV.isCarnetV = false;
			CarnetV.isCarnetVShown = false;
			
			btn_wifi.getBackground().setAlpha(255);
			
			isHomeScreen = false;
			isCloseToScreen = false;
			
			// From here on the save bar and the bridge snapshot the wifi map.
			currentWebView = webViewWifiLarge;
			
			// The account button stays visible only on a big screen while offline, where the frame
			// also expands to full width.
			if(!Bwt.isBigScreenLandscape() || isConnected()) {
				hideAccountButton();				
			}
			else {
				// Full width
				frameLayoutMain.getLayoutParams().width = LayoutParams.MATCH_PARENT;				
			}
			
			homeFragment = new Wifi();
		}
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fT = fm.beginTransaction();
		fT.replace(R.id.frameLayout1, homeFragment);
		
		// The entry count does not shrink until queued operations run, so one pop request is
		// queued for each existing entry. They are queued before the commit below, so the back
		// stack is emptied before the new fragment is shown.
		for(int i = 0; i < fm.getBackStackEntryCount(); ++i) { 
			fm.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE); 
		} 
		
		fT.commit();
	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
	    inflater.inflate(R.menu.menu, menu);
	    
	    return true;
	}

	// Menu events
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment homeFragment;
		 
		// Parameters opens as an activity on big screens, and the break skips the fragment path.
		// On small screens it is pushed on the back stack. The method returns true even for items
		// it does not handle.
		switch(item.getItemId()) {
			case R.id.menuParameters:
				if(Bwt.isBigScreenLandscape()) {
					startActivity(new Intent(activitySaved, ParametersActivity.class));
					break;
				}
				homeFragment = new Parameters();
		 
			    FragmentManager fm = getSupportFragmentManager();
			    FragmentTransaction fT = fm.beginTransaction();
			    fT.replace(R.id.frameLayout1, homeFragment);
			    fT.addToBackStack("stackServices");
			    fT.commit();
			    break;
		}
		
		return true;
	}
	
	// Back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On small screens the default back handling applies. On big screens non-back keys return
		// false so they are not consumed.
		boolean result = true;
		
		if(Bwt.isBigScreenLandscape()) {
			if(keyCode == KeyEvent.KEYCODE_BACK && Bwt.isBigScreenLandscape()) {
				// The branches are tried in order; the first that matches wins. A hidden close-to
				// map is shown again. A visible home map exits the app after clearing the map-init
				// flags. The offline portfolio also exits. A hidden map on the home or details
				// screen is shown again. The logged-in portfolio state uses the default back
				// handling. Anything else returns to home.
				if(!isHomeScreen && isCloseToScreen && !webViewCloseToLarge.isShown()) {
					webViewCloseToLarge.setVisibility(View.VISIBLE);
					linearLayoutSaveWebView.setVisibility(View.VISIBLE);
				}
				else if(isHomeScreen && !isPrestaScreen && webViewMain.isShown()) {
					WebViewControls.mainMapIsInit = false;
					WebViewControls.closeToMapIsInit = false;
					WebViewControls.routeMapIsInit = false;
					WebViewControls.wifiMapIsInit = false;
					
					finish();
				}	
				// If we are offline, touching button "back" stop the application
				else if(!isConnected() && CarnetV.isCarnetV && CarnetV.isCarnetVShown) {
					WebViewControls.mainMapIsInit = false;
					WebViewControls.closeToMapIsInit = false;
					WebViewControls.routeMapIsInit = false;
					WebViewControls.wifiMapIsInit = false;
					
					finish();
				}
				else if(isHomeScreen && !isPrestaScreen && !webViewMain.isShown()) {
					webViewMain.setVisibility(View.VISIBLE);
					linearLayoutSaveWebView.setVisibility(View.VISIBLE);
				}
				else if(!isHomeScreen && isPrestaScreen && !webViewMain.isShown()) {
					webViewMain.setVisibility(View.VISIBLE);
					linearLayoutSaveWebView.setVisibility(View.VISIBLE);
				}
				// Used for vitrine, if user is login
				else if(CarnetV.isCarnetV && !CarnetV.isCarnetVShown) {
					result = super.onKeyDown(keyCode, event);					
				}
				else {
					enableHome();
				}
			}
			else {
				result = false;
			}
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * Static so other classes can return to the start screen. When connected it selects home with
	 * the services list; offline it falls back to the portfolio. Like onClick, it clears the back
	 * stack before committing.
	 */
	public static void enableHome() {
		Fragment homeFragment;
	    FragmentManager fm;
	    
		initButtons();

		if(isConnected()) {
			btn_home.getBackground().setAlpha(255);
			
			isHomeScreen = true;
			isPrestaScreen = false;
			
			currentWebView = webViewMain;
			
			// On big screens the side width is restored and the map shown; on small screens the
			// map is hidden because the fragment fills the screen.
			if(Bwt.isBigScreenLandscape()) {
				initScreen();
				
				if(webViewMain.getVisibility() == View.GONE) {
					webViewMain.setVisibility(View.VISIBLE);
					linearLayoutSaveWebView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(webViewMain.getVisibility() == View.VISIBLE) {
					webViewMain.setVisibility(View.GONE);
					linearLayoutSaveWebView.setVisibility(View.GONE);
				}
				
				showAccountButton();
			}
			
			homeFragment = new Services();				
		}
		// If we are not connected, we show the carnet V
		else {
			CarnetV.isCarnetV = true;
			CarnetV.isCarnetVShown = true;
			btn_portfolio.getBackground().setAlpha(255);
			
			isHomeScreen = false;
			isCloseToScreen = false;
			
			if(Bwt.isBigScreenLandscape()) {
				// Full width
				frameLayoutMain.getLayoutParams().width = LayoutParams.MATCH_PARENT;				
			}
			else {
				showAccountButton();
			}
			
			homeFragment = new CarnetV(preferences.getString("savedId", ""));
		}
	    
	    fm = activitySaved.getSupportFragmentManager();
	    FragmentTransaction fT = fm.beginTransaction();
	    fT.replace(R.id.frameLayout1, homeFragment);
	    
		for(int i = 0; i < fm.getBackStackEntryCount(); ++i) { 
			fm.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE); 
		} 		    

	    fT.commit();
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Returning false leaves dialog key handling to the default behaviour.
		return false;
	}
	
	// Save a custom map
	public static void saveMap(JSONObject json, Bitmap bitmap) {		
		// On big screens only the JSON is passed, as a string extra, and the bitmap is not sent.
		// The activity is started from the application context, which requires
		// FLAG_ACTIVITY_NEW_TASK.
		if(Bwt.isBigScreenLandscape()) {
			// Launch activity
			Intent intent = new Intent(activitySaved, SaveMapActivity.class);
			Bundle extras = new Bundle();
			extras.putString("json", json.toString());
			intent.putExtras(extras);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MyApplication.getAppContext().startActivity(intent);			
		}
		else {
			// On small screens the map and save bar are hidden so the save fragment can take the
			// frame, and back returns to the map.
			if(currentWebView.isShown()) {
				currentWebView.setVisibility(View.GONE);
				linearLayoutSaveWebView.setVisibility(View.GONE);
			}
			
			Fragment homeFragment = new SaveMap(json, bitmap);
			FragmentManager fm = activitySaved.getSupportFragmentManager();
			FragmentTransaction fT = fm.beginTransaction();
			fT.replace(R.id.frameLayout1, homeFragment);		
			fT.addToBackStack("stackServices");
			fT.commit();				
		}
	}
	
	public static boolean isConnected() {
        // Needs activitySaved, so it can be called only after onCreate.
        ConnectivityManager conMgr = (ConnectivityManager)activitySaved.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

		// False when there is no active network, or when the active one is not connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The init flags are static and outlive the activity, so they are cleared before
		// finishing. This makes the next launch load every map again.
		WebViewControls.mainMapIsInit = false;
		WebViewControls.closeToMapIsInit = false;
		WebViewControls.routeMapIsInit = false;
		WebViewControls.wifiMapIsInit = false;		
		
		finish();
	}
	
	// WebView events
	public static class eventListenersPrestaList {
		public void fromWebViewGetCenter(String message) {
			try {
				// Each save starts a fresh object holding the center. If the message does not
				// parse, the zoom is never requested and the chain stops here.
				jsonMapValues = new JSONObject(message);
				
				// Bridge calls arrive off the UI thread, so the web view is called from it.
				BwtActivity.activitySaved.runOnUiThread(new Runnable() {
					public void run() {
						currentWebView.loadUrl("javascript:GetZoomEvent()");
					}
				});
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public void fromWebViewGetZoom(String message) {
			try {
				JSONObject result = new JSONObject(message);
				// Adds the zoom to the object built by fromWebViewGetCenter, which must have run
				// first.
				jsonMapValues.put("zoom", result.get("zoom"));
				
				dialog.dismiss();
				
				try {
					// If filters exists in preferences, we add it in JSON params (we make sure to don't take null arrays)
					JSONObject json = new JSONObject(preferences.getString("user_filter", ""));

					if(json.has("Categorie")) {
						jsonMapValues.put("Categorie", json.getString("Categorie"));
					}
					if(json.has("NbElemPage")) {
						jsonMapValues.put("NbElemPage", json.getString("NbElemPage"));
					}
					if(json.has("SortField")) {
						jsonMapValues.put("SortField", json.getString("SortField"));
					}
					if(json.has("SortOrder")) {
						jsonMapValues.put("SortOrder", json.getString("SortOrder"));
					}
					if(json.has("Rayon")) {
						jsonMapValues.put("Rayon", json.getString("Rayon"));
					}
					// A missing or empty list is sent as the literal string "null", not as JSON
					// null.
					if(json.has("FiltreTypeList") && json.getString("FiltreTypeList").length() > 0) {
						jsonMapValues.put("FiltreTypeList", json.getString("FiltreTypeList"));			        					
					}
					else {
						jsonMapValues.put("FiltreTypeList", "null");			        										        					
					}
					
					if(json.has("Langues") && json.getString("Langues").length() > 0) {
						jsonMapValues.put("Langues", json.getString("Langues"));			        										        					
					}
					else {
						jsonMapValues.put("Langues", "null");			        										        					
					}
				}
				catch (JSONException e) {
					// The preferences has no filters
					e.printStackTrace();
				}
				
				if(searchString.length() > 0) {
					jsonMapValues.put("search", searchString);
				}
				else {
					jsonMapValues.put("search", "null");
				}
				
				// The map is drawn and saveMap changes views and commits fragment transactions, so
				// they are posted to the UI thread.
				BwtActivity.activitySaved.runOnUiThread(new Runnable() {
		            public void run() {
						// Get WebView bitmap
						bitmapMap = Bitmap.createBitmap(currentWebView.getWidth(), currentWebView.getHeight(), Bitmap.Config.ARGB_8888);
						
						Canvas canvas = new Canvas(bitmapMap);
						currentWebView.draw(canvas);
						
						// Launch activity
						saveMap(jsonMapValues, bitmapMap);		            		            	
		            }
		        });
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
