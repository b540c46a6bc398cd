/*
 * Shows a list of wifi points sorted by distance from the user and, on large landscape screens,
 * plots them as markers on a shared WebView map. Points come either from the local "wifipoint"
 * table or from a web service download in GetWifiPoints, which first replaces that table's
 * contents. The usual path is onCreateView showing the shared progress dialog and requesting a
 * location, then onLocationChanged fixing current_lat/current_lng, then building the lists from
 * cached rows or starting a download, and finally setValues sorting, binding and hiding the
 * dialog. listItem and jArrayResult are shared fields that each path recreates and then fills one
 * entry per record, so they must exist before setDataFromCursor or the download loop runs.
 */
package com.fenritec.bwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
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
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wifi extends Fragment implements LocationListener {
	private SharedPreferences preferences;
	private TextView tvCategorie;
	/**
	 * Assigned from the activity's shared title bar button in onCreateView; onResume reads its id,
	 * so onCreateView must have run before onResume.
	 */
	public static Button btnRefresh;
	private ListView lv;
	private LinearLayout layoutNoResult;
	/**
	 * Scratch map that is replaced for every record, both in setDataFromCursor and in the download
	 * loop.
	 */
	private HashMap<String, Object> map;
	/**
	 * Rows for the list adapter, one HashMap per record, each with string values under keys such
	 * as "Distance", "Nom" and "json".
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	/**
	 * Marker objects for the JavaScript map, added in the same step as each listItem entry.
	 */
	private ArrayList<JSONObject> jArrayResult;
	private DBAdapter db;
	private Cursor cursorWifi;
	private Dialog dialog;
	private LocationManager lManager;
	/**
	 * Position that distances are measured from; holds the field default 0 until onLocationChanged
	 * sets it.
	 */
	private double current_lat;
	private double current_lng;
	private WebView webViewWifi;
	/**
	 * In this class only onPause sets it; when true, onCreateView skips the dialog and location
	 * request and calls setValues directly.
	 */
	boolean paused = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		db = new DBAdapter(getActivity());
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		lManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		// The activity's single progress dialog, which this fragment shows before loading and
		// hides in setValues or on errors.
		dialog = BwtActivity.dialog;
		if (Bwt.isBigScreenLandscape()) {
			webViewWifi = BwtActivity.webViewWifiLarge;
			// Si pas de réseau, on vide la map si besoin
			if (!BwtActivity.isConnected()) {
				webViewWifi.setVisibility(View.GONE);
			}
			if (!WebViewControls.wifiMapIsInit && BwtActivity.isConnected()) {
				WebViewControls.wifiMapIsInit = true;
				// The SetMap instance is not kept; constructing it is the whole call, and the
				// static flag keeps it to one map setup while that flag stays set.
				new SetMap(getActivity(), webViewWifi, false, null, 0);
			}
		}
	}
	
	/**
	 * Nothing is saved, so a recreated fragment rebuilds its list from the database or network in
	 * onCreateView.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        View v = inflater.inflate(R.layout.wifi, container, false);
		btnRefresh = BwtActivity.buttonMainRefreshWifiPoints;
		if (BwtActivity.isConnected()) {
			BwtActivity.initTitleBarButtons(0, btnRefresh.getId());
		}
		btnRefresh.setOnClickListener(new View.OnClickListener() { 
			@Override
	   		public void onClick(View v) { 
				refreshWifiPoints();
			}});
		tvCategorie = (TextView)v.findViewById(R.id.textViewCategorie);
		tvCategorie.setText(getString(R.string.wifi_list).toUpperCase());
		lv = (ListView)v.findViewById(R.id.listViewWifiPoints);
		layoutNoResult = (LinearLayout)v.findViewById(R.id.linearLayoutWifiNoResult);
		
    	// Online: cached rows lead to a location request, an empty table to a download
    	// confirmation.
    	if (BwtActivity.isConnected()) {    		
			db.open();			
			cursorWifi = db.recupererWifiPoint();
			// moveToFirst returns false on an empty table, which selects the confirmation branch.
			if (cursorWifi != null && cursorWifi.moveToFirst()) {
				if (!paused) {
					dialog.setCancelable(false);
					// Back only dismisses the dialog; the location request started below keeps
					// running.
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialogInterface, int keyCode,	KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							}
							return false;
						}});
					dialog.show();
					// This fragment is passed as the LocationListener, so a fix arrives in
					// onLocationChanged; the Callable wraps callBackLocationError.
					Bwt.requestLocation(lManager, this, new Callable<Integer>() {
						@Override
						public Integer call() throws Exception {
							return callBackLocationError();
						}});
				} else {	
					setValues();
				}
			} else {
				// With no cached rows the user is asked first; a null negative listener means "no"
				// just closes the alert and nothing is loaded.
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
	            alt_bld.setMessage(getString(R.string.wifi_sync_confirm));
	            alt_bld.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	if (!paused) {
	                		// Wifi.this.dialog is needed because this onClick's parameter named
	                		// dialog shadows the field.
	                		Wifi.this.dialog.setCancelable(false);
	                		Wifi.this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	                			public boolean onKey(DialogInterface dialogInterface, int keyCode,	KeyEvent event) {
	                				if (keyCode == KeyEvent.KEYCODE_BACK) {
	                					Wifi.this.dialog.dismiss();
	                					return true;
	                				}
	                				return false;
	                        	}});
	                		Wifi.this.dialog.show();
	                		Bwt.requestLocation(lManager, Wifi.this, new Callable<Integer>() {
	                			@Override
	                			public Integer call() throws Exception {
	                				return callBackLocationError();
	                			}});
	                	} else {	
	                		setValues();
	                	}
	                }
	            });
	            alt_bld.setNegativeButton(getString(R.string.button_no), null);
	            alt_bld.show();
			}
			// The cursor here only tested whether rows exist; onLocationChanged opens a fresh one
			// to read them.
			cursorWifi.close();
			db.close();
		} else {
			// Offline: cached rows are shown at once, measured from whatever
			// current_lat/current_lng hold, which is 0,0 on a fresh fragment.
			db.open();			
			cursorWifi = db.recupererWifiPoint();
			//Cas où il n'y a pas de réseau et qu'on n'a pas fait de synchronisation : pas de résultats
			if (cursorWifi != null && cursorWifi.moveToFirst()) {
				listItem = new ArrayList<HashMap<String, Object>>();
				jArrayResult = new ArrayList<JSONObject>();
				// moveToFirst already placed the cursor on the first row, so that row is read
				// before the moveToNext loop; otherwise it would be skipped.
				setDataFromCursor(cursorWifi);
				while (cursorWifi.moveToNext()) {
					setDataFromCursor(cursorWifi);
				}
				setValues();
			}
			cursorWifi.close();
			db.close();
		}
        return v;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the title bar buttons hides the refresh button while another screen is in
		// front.
		paused = true;
		BwtActivity.initTitleBarButtons(0, 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Offline, the refresh button is not restored, since a download needs the network.
		if (BwtActivity.isConnected()) {
			BwtActivity.initTitleBarButtons(0, btnRefresh.getId());
		}
		// Shows the wifi map and hides the activity's three other web views so only this map is
		// visible.
		if (Bwt.isBigScreenLandscape()) {
			// map
			if (Bwt.isBigScreenLandscape() && !webViewWifi.isShown()) {
				webViewWifi.setVisibility(View.VISIBLE);
			}
			// autres eventuellement
			if (BwtActivity.webViewMain.isShown()) {
				BwtActivity.webViewMain.setVisibility(View.GONE);
			}
			if (BwtActivity.webViewRoute.isShown()) {
				BwtActivity.webViewRoute.setVisibility(View.GONE);
			}
			if (BwtActivity.webViewCloseToLarge.isShown()) {
				BwtActivity.webViewCloseToLarge.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A new task each time, because an AsyncTask instance can only be executed once.
	 */
	public void refreshWifiPoints() {
		new GetWifiPoints().execute();
	}
	
	/**
	 * Sorts ascending by the "Distance" string read as a double, e.g. "0.8" before "2.5"; every
	 * item must carry "Distance", since Double.parseDouble fails on a missing one during the sort.
	 */
	private void setValues() {
		Comparator<HashMap<String, Object>> mapComparator = new Comparator<HashMap<String, Object>>() {
	        @Override
	        public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
	            return Double.compare(Double.parseDouble((String)m1.get("Distance")), Double.parseDouble((String)m2.get("Distance")));
	        }
		};
		Collections.sort(listItem, mapComparator);
		lv.setAdapter(new MyWifiListAdapter(getActivity(), listItem, current_lat, current_lng));
		//Gestion du clic sur la listView
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks open details only when connected on a large landscape screen; otherwise
				// they do nothing.
				if (BwtActivity.isConnected() && Bwt.isBigScreenLandscape()) {
					// map
					if (Bwt.isBigScreenLandscape() && BwtActivity.webViewWifiLarge.isShown()) {
						BwtActivity.webViewWifiLarge.setVisibility(View.GONE);				
					}
					HashMap<?, ?> map_stackAFragment = (HashMap<?, ?>)lv.getItemAtPosition(position);
					String tempServiceId = (String)map_stackAFragment.get("ServiceId");
					String tempId = (String)map_stackAFragment.get("Id");
					// Missing ids become "0" so parseInt gets a number, e.g. a record without
					// Serviceid opens PrestataireDetails(0, its Id).
					if (tempServiceId == null) {tempServiceId = "0";}
					if (tempId == null) {tempId = "0";}
					Fragment homeFragment = new PrestataireDetails(Integer.parseInt(tempServiceId), Integer.parseInt(tempId)); 
					FragmentManager fm = Wifi.this.getFragmentManager();
	        		FragmentTransaction fT = fm.beginTransaction();
	        		if (Bwt.isBigScreenLandscape()) {
	        			fT.replace(R.id.frameLayoutDetails, homeFragment);
	        		} else {
	        			fT.replace(R.id.frameLayout1, homeFragment);
	        			fT.addToBackStack("stackDetails");
	        		}
	        		fT.addToBackStack("stackWifi");
    				fT.commit();
				}
			}
		});
		// Wraps the markers as {"data":[...],"refreshOnMove":true}; concatenation inserts the
		// JSONObject's toString as a JavaScript literal after resetting markers and placing the
		// user marker.
		if (Bwt.isBigScreenLandscape()) {
			try {
				JSONObject jObjectResult = new JSONObject();
				jObjectResult.put("data", new JSONArray(jArrayResult));
				jObjectResult.put("refreshOnMove", true);
				webViewWifi.loadUrl("javascript:markers=[];fromWifi=true;userMarker("+current_lat+","+current_lng+");initMarkersSingleEvent("+jObjectResult+");ZoomMap(12);centerMap("+current_lat+","+current_lng+");");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// hide rather than dismiss keeps the shared dialog reusable for the next load.
		if (dialog.isShowing()) {
			dialog.hide();
		}
	}
	
	/**
	 * Parses one stored record from the cursor's "json" column and appends one list row and one
	 * marker; a JSONException, including a missing key, skips the record entirely because both
	 * adds come last.
	 */
	private void setDataFromCursor(Cursor c) {
		try {
			map = new HashMap<String, Object>();
			JSONObject jsonResponse = new JSONObject(c.getString(c.getColumnIndex("json")));
			JSONObject object = new JSONObject();
			
			if (jsonResponse.getString("Latitude") != "null") {
                map.put("Latitude", jsonResponse.getString("Latitude"));
                object.put("lat", jsonResponse.getString("Latitude"));
            }
            if (jsonResponse.getString("Longitude") != "null") {
                map.put("Longitude", jsonResponse.getString("Longitude"));
                object.put("lng", jsonResponse.getString("Longitude"));
            }
            if (jsonResponse.getString("Latitude") != "null" && jsonResponse.getString("Longitude") != "null") {
            	// Stored as a string, e.g. 1.25 becomes "1.25", which the comparator in setValues
            	// parses back.
            	double distance = Bwt.getDistance(current_lat, current_lng, Double.parseDouble(jsonResponse.getString("Latitude")), Double.parseDouble(jsonResponse.getString("Longitude")));
            	map.put("Distance", distance + "");
            }
            if (jsonResponse.getString("Id") != "null") {
                map.put("Id", jsonResponse.getString("Id"));
                object.put("id", jsonResponse.getString("Id"));
            }
            if (jsonResponse.getString("Nom") != "null") {
                map.put("Nom", jsonResponse.getString("Nom"));
                // The marker's popup content is built by Bwt from the whole record.
                object.put("bulle", Bwt.createPrestataireBubble(jsonResponse));
            } else {
            	map.put("Nom", "");
            }
			if (jsonResponse.getString("Adresse1") != "null") {
				map.put("Adresse1", jsonResponse.getString("Adresse1"));
			} else {
				map.put("Adresse1", "");
			}
			if (jsonResponse.getString("Codepostal") != "null" && jsonResponse.getString("Ville") != "null") {
				// Postcode and city are joined by a single space; if either check fails the line
				// is empty.
				map.put("Adresse2", jsonResponse.getString("Codepostal")+" "+jsonResponse.getString("Ville"));
			} else {
				map.put("Adresse2", "");
			}
			if (jsonResponse.getString("Serviceid") != "null") {
				// Serviceid is a nested object; its own Id is what the details screen and the
				// marker use.
				JSONObject serviceId = jsonResponse.getJSONObject("Serviceid");
				if (serviceId.getString("Id") != "null") {
					map.put("ServiceId", serviceId.getString("Id"));
					object.put("service_id", serviceId.getString("Id"));
				}
			}
			// The full record is kept as text so the adapter and details screen can read any
			// field.
			map.put("json", jsonResponse.toString());
			listItem.add(map);
			jArrayResult.add(object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads all points, stores them and builds the lists; returns 0 only for an empty array,
	 * and 1 otherwise, including when the request or parsing failed and the lists stay empty.
	 */
	private class GetWifiPoints extends AsyncTask<String, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			// Both lists are recreated on the UI thread before doInBackground fills them.
			listItem = new ArrayList<HashMap<String, Object>>();
			jArrayResult = new ArrayList<JSONObject>();
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialogInterface, int keyCode,	KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
	                	// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute,
	                	// so setValues is not run.
	                	cancel(true);
	                	dialog.dismiss();
	                    return true;
	                }
	                return false;
	        }});
			dialog.show();
		}

	    @Override
	    protected Integer doInBackground(String... params) {
	    	// Stays null if the request throws; the reader below then fails, the error is
	    	// swallowed, and result remains "".
	    	InputStream is = null;
	    	String result = "";
	    	
	    	//http get
			if (!isCancelled()) {
		        try{
		        	HttpClient httpclient = new DefaultHttpClient();
		        	// The URL is the "ws_host" and "ws_url_wifipoint" preferences concatenated;
		        	// both default to empty.
		        	HttpGet httpget = new HttpGet(preferences.getString("ws_host", "")+preferences.getString("ws_url_wifipoint", ""));
		        	HttpResponse response = httpclient.execute(httpget);
		        	HttpEntity entity = response.getEntity();
		        	is = entity.getContent();
		        } catch (Exception e) {
		        }
			}
	            
	        //convert response to string
			if (!isCancelled()) {
				try {
					// Reads the whole UTF-8 body line by line, appending a newline after each
					// line.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch(Exception e) {
				}
			}
				
	        //parse json data
			if (!isCancelled()) {
				try {
					JSONArray jArray = new JSONArray(result);
					//Si aucun résultat, c'est une erreur
					if (jArray.length() == 0) {
						return 0;
					}
					db.open();
					// The table is cleared only after a non-empty array parsed, so a failed
					// download keeps the previously cached rows.
					db.truncate("wifipoint");
					for (int i = 0; i < jArray.length(); i++) {
						map = new HashMap<String, Object>();
						JSONObject jsonResponse = jArray.getJSONObject(i);
						JSONObject object = new JSONObject();
						
						if (jsonResponse.getString("Latitude") != "null") {
			                map.put("Latitude", jsonResponse.getString("Latitude"));
			                object.put("lat", jsonResponse.getString("Latitude"));
			            }
			            if (jsonResponse.getString("Longitude") != "null") {
			                map.put("Longitude", jsonResponse.getString("Longitude"));
			                object.put("lng", jsonResponse.getString("Longitude"));
			            }
			            if (jsonResponse.getString("Latitude") != "null" && jsonResponse.getString("Longitude") != "null") {
			            	double distance = Bwt.getDistance(current_lat, current_lng, Double.parseDouble(jsonResponse.getString("Latitude")), Double.parseDouble(jsonResponse.getString("Longitude")));
			            	map.put("Distance", distance + "");
			            	// Only records with both coordinates are saved, with Id parsed as an
			            	// int; those rows are what onLocationChanged and the offline path
			            	// later reload.
			            	db.sauverBddWifiPoint(Integer.parseInt(jsonResponse.getString("Id")), Double.parseDouble(jsonResponse.getString("Latitude")), Double.parseDouble(jsonResponse.getString("Longitude")), jsonResponse.toString());
			            }
			            if (jsonResponse.getString("Id") != "null") {
			                map.put("Id", jsonResponse.getString("Id"));
			                object.put("id", jsonResponse.getString("Id"));
			            }
			            if (jsonResponse.getString("Nom") != "null") {
			                map.put("Nom", jsonResponse.getString("Nom"));
			                object.put("bulle", Bwt.createPrestataireBubble(jsonResponse));
			            } else {
			            	map.put("Nom", "");
			            }
						if (jsonResponse.getString("Adresse1") != "null") {
							map.put("Adresse1", jsonResponse.getString("Adresse1"));
						} else {
							map.put("Adresse1", "");
						}
						if (jsonResponse.getString("Codepostal") != "null" && jsonResponse.getString("Ville") != "null") {
							map.put("Adresse2", jsonResponse.getString("Codepostal")+" "+jsonResponse.getString("Ville"));
						} else {
							map.put("Adresse2", "");
						}
						if (jsonResponse.getString("Serviceid") != "null") {
							JSONObject serviceId = jsonResponse.getJSONObject("Serviceid");
							if (serviceId.getString("Id") != "null") {
								map.put("ServiceId", serviceId.getString("Id"));
								object.put("service_id", serviceId.getString("Id"));
							}
						}
						map.put("json", jsonResponse.toString());
						listItem.add(map);
						jArrayResult.add(object);
					}
					db.close();
				} catch(JSONException e) {
		            e.printStackTrace();
		        }
			}
			
			return 1;
	    }	    

	    @Override   
	    protected void onPostExecute(Integer result) {	        
	    	// Any non-zero result goes to setValues, which also hides the dialog.
	    	if (result != 0) {	    		
	    		setValues();
	    	} else { // 0, c'est une erreur
	    		lv.setVisibility(View.GONE);
	    		layoutNoResult.setVisibility(View.VISIBLE);
	    	}
	    }
	 
	}
	
	public void updateWifiPoints(double lat, double lng) {
		
	}

	/**
	 * One-shot: updates are removed on the first fix, and the activity's gettingPosition flag is
	 * cleared.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lManager.removeUpdates(this);
		BwtActivity.gettingPosition = false;
		//Si on est à plus de 50 km, on met le point au centre de la map
		if (Bwt.getDistance(Double.parseDouble(preferences.getString("map_center_lat", "")), Double.parseDouble(preferences.getString("map_center_lon", "")), location.getLatitude(), location.getLongitude()) > 50) {
    		if (dialog.isShowing()) {
    			dialog.hide();
    		}
    		// The static flag limits the out-of-bounds toast to the first far fix while it stays
    		// set.
    		if (!BwtActivity.isOutSideBordeaux) {
    			BwtActivity.isOutSideBordeaux = true;
    			Toast.makeText(MyApplication.getAppContext(), getString(R.string.map_out_of_bounds), Toast.LENGTH_LONG).show();
    		}
    		current_lat = Double.parseDouble(preferences.getString("map_center_lat", ""));
        	current_lng = Double.parseDouble(preferences.getString("map_center_lon", ""));
    	} else {
    		current_lat = location.getLatitude();
    		current_lng = location.getLongitude();
    	}
		db.open();			
		cursorWifi = db.recupererWifiPoint();
		// Points déjà en base : on les affiche, sinon on les télécharge
		if (cursorWifi != null && cursorWifi.moveToFirst()) {	    		
			listItem = new ArrayList<HashMap<String, Object>>();
			jArrayResult = new ArrayList<JSONObject>();			
			setDataFromCursor(cursorWifi);
			while (cursorWifi.moveToNext()) {
				setDataFromCursor(cursorWifi);
			}	
			setValues();
			cursorWifi.close();
			db.close();
		} else {
			// The download's task opens this same database on its own thread, so it is closed first.
			cursorWifi.close();
			db.close();
			refreshWifiPoints();
		}
	}

	/**
	 * Passed to Bwt.requestLocation through a Callable; hides the dialog, re-enables the
	 * activity's home control and returns the constant 0.
	 */
	public Integer callBackLocationError() {
		if (dialog.isShowing()) {
			dialog.hide();
		}
		BwtActivity.enableHome();
		return 0;
	}

	/**
	 * Required by LocationListener; provider and status changes are ignored.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
}
