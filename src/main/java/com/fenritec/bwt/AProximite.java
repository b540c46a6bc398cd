/*
 * Finds the device's location once, turns it into a JSON search filter kept in shared preferences,
 * and forwards category filters chosen by the user to a web-view map. onCreate borrows a dialog,
 * web view and filter button from BwtActivity's static fields, and wires the button to open
 * CarteFiltres. onCreateView shows the dialog and hands this fragment to Bwt.requestLocation as
 * the listener. The first fix in onLocationChanged stops updates, writes "user_filter" and
 * "aproximite", and hides the dialog. onActivityResult passes the chosen filters to the page's
 * displayMarkerCategory function and saves them as "mapFilters".
 */
package com.fenritec.bwt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class AProximite extends Fragment implements LocationListener
{
	private WebView wb;
	private Dialog dialog;
	private LocationManager lManager;
	private SharedPreferences preferences;
	ArrayList<JSONObject> jArrayResult = new ArrayList<JSONObject>();
	String map;
	private static final int CARTEFILTRESID = 1234;
	private Button filters;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed while this screen is up.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		lManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		dialog = BwtActivity.dialog;
		wb = BwtActivity.webViewMain;
		filters = BwtActivity.buttonMainShowFilters;
		
		// onPause and onResume repeat this call, with 0 and with the button id, as the fragment
		// leaves and returns to the foreground.
		BwtActivity.initTitleBarButtons(0, filters.getId());
		
		filters.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent screenFiltersIntent = new Intent(getActivity(), CarteFiltres.class);
				// The request code brings the result back to onActivityResult below, where only
				// CARTEFILTRESID is handled.
				startActivityForResult(screenFiltersIntent, CARTEFILTRESID);
			}
		});
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		BwtActivity.initTitleBarButtons(0, 0);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		BwtActivity.initTitleBarButtons(0, filters.getId());
	}
	
	
	
	boolean alreadyGeoloc = false;
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){}
	@Override
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.aproximite, container, false);
		
		// Touches outside cannot close the dialog, but the key listener below still lets the back
		// key dismiss it and reports the key as consumed.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) 
			{
				boolean consumed = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) 
				{
					dialogInterface.dismiss();
					consumed = true;
				}
				return consumed;
			}
		});
		
		dialog.show();
		
		// The error callable only returns 0 through callBackLocationError.
		Bwt.requestLocation(lManager, this, new Callable<Integer>(){
            public Integer call()
            {
            	return callBackLocationError();
            }
		});
		
        return v;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Updates asked for in onCreateView stop with the view, even before the first fix.
		lManager.removeUpdates(this);
	}
	
	public void onLocationChanged(Location location)
	{
		// Updates stop at the first fix, so later fixes never rewrite the filter.
		lManager.removeUpdates(this);
		// If building the JSON throws, this previous stored filter (or "" when none exists) is
		// written back unchanged.
		String mapFilters = preferences.getString("user_filter", "");
		String longitude = String.valueOf(location.getLongitude());
		String latitude = String.valueOf(location.getLatitude());
		try
		{			
			JSONObject mapFiltersObject = new JSONObject();
			// Coordinates go in as strings, while radius and page size go in as numbers; a fix at
			// 48.85, 2.35 gives {"Latitude":"48.85","Longitude":"2.35","Rayon":120,...}.
			mapFiltersObject.put("Latitude", latitude);
			mapFiltersObject.put("Longitude", longitude);
			mapFiltersObject.put("Rayon", 120);
			// The saved language wins, and the device locale's language is the fallback.
			mapFiltersObject.put("Langue", preferences.getString("savedLanguage", Locale.getDefault().getLanguage()));
			mapFiltersObject.put("Page", preferences.getString("defaultPage", ""));
			mapFiltersObject.put("NbElemPage", 1000);
			mapFilters = mapFiltersObject.toString();
		} 
		catch (JSONException e)
		{e.printStackTrace();}	

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("user_filter", mapFilters);
		editor.putString("aproximite", "1");
		// commit writes synchronously, so the values are stored before the dialog hides.
		editor.commit();
		
		// hide keeps the shared dialog alive so that it can be shown again.
		if (dialog.isShowing())
			dialog.hide();
	}

	public void onProviderDisabled(String provider) {}
	public void onProviderEnabled(String provider) {}
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	static public Integer callBackLocationError() 
	{return 0;}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case CARTEFILTRESID : 
				// Filters count only when the screen returned RESULT_OK and its extras carry
				// "filters".
				if (resultCode == Activity.RESULT_OK && data.getExtras().containsKey("filters"))
				{
					try
					{
						// Parsing the extra's string form and serialising it again puts a JSON
						// object literal straight into the javascript: call.
						JSONObject jFilters = new JSONObject(data.getExtras().get("filters").toString());
						wb.loadUrl("javascript:displayMarkerCategory(" + jFilters + ")");
						
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("mapFilters", jFilters.toString());
						editor.commit();
					} 
					catch (JSONException e)	{ e.printStackTrace();	}
					
				}
				
			break;
		}
	}
}
