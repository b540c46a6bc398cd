/*
 * Helpers for a map screen backed by a web service. Two background tasks post a caller-built JSON
 * query to an address taken from shared preferences. They turn the JSON answer into marker objects
 * and hand them to JavaScript in a WebView, or to SetMap when WebViewControls.mainMapIsInit is
 * false. A third task fetches the user's portfolio folders into a Spinner. The static context and
 * activity set by the constructors must be in place before any static helper, task or ouvreFiche
 * runs, and the tasks show and hide the dialog taken from BwtActivity around each request. The
 * class also requests a location with a 30-second timeout, formats dates and times by locale,
 * computes distances and picks a bitmap sample size.
 */
package com.fenritec.bwt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold the WebView and results of their last task; context and activity are static, so
 * the latest constructor call decides which ones every static helper and every instance uses.
 */
public class Bwt {
	
	private WebView webview;
	private static Context context;
	/**
	 * Reset at the start of each initMarkersCantonsTask and filled with one object per canton;
	 * passed to SetMap when the map page is not yet initialised.
	 */
	private ArrayList<JSONObject> jArrayResult;
	/**
	 * Sent as the "bounds" value to displayResultsEvent; no code here assigns it, so it keeps its
	 * default false.
	 */
	private boolean bounds;
	/**
	 * Dialog taken from BwtActivity; the constructors give it the customdialog layout and stop
	 * outside taps from closing it, and the tasks show it before a request and hide it afterwards.
	 */
	private Dialog dialog;
	private static FragmentActivity activity;
	
	/**
	 * Replaced by each getPortfolioFoldersTask before its request and then used as that spinner's
	 * adapter data.
	 */
	private static ArrayList<HashMap<String, Object>> FolderList;
	
	/**
	 * Leaves the static activity as an earlier two-argument call set it; initMarkersCantonsTask
	 * and the fragment path of ouvreFiche read it, so one must have been set before.
	 */
	public Bwt(Context c) {
		context = c;
		dialog = BwtActivity.dialog;
    	dialog.setContentView(R.layout.customdialog);
    	dialog.setCanceledOnTouchOutside(false);
	}
	
	public Bwt(Context c, FragmentActivity activityParam) {
		context = c;
		activity = activityParam;
		dialog = BwtActivity.dialog;
    	dialog.setContentView(R.layout.customdialog);
    	dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * message is the JSON body, posted as it is; the WebView stored here is where the markers are
	 * sent.
	 */
	public void initMarkersCantons(WebView wb, String message) {
		webview = wb;
		new initMarkersCantonsTask().execute(message);
    }
	
	/**
	 * Posts a canton query and sums, per canton, the counts of each service into one marker object
	 * carrying lat, lng, a service_<id> count per service and a total.
	 */
	public class initMarkersCantonsTask extends AsyncTask<String, Void, Integer> {
		
		private String result;
		private HashMap<String, Object> map;
		private SharedPreferences preferences;
		private JSONArray dataCantons;
		
		@Override
        protected void onPreExecute() {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Cleared on the UI thread before each run, so cantons from an earlier run are
			// dropped.
			jArrayResult = new ArrayList<JSONObject>();
			// Showing a dialog over a finishing activity can throw, so it is skipped then.
			if (!activity.isFinishing()) {
	        	dialog.show();
	        }
        }
		
		@Override
		protected Integer doInBackground(String... params) {
			InputStream is = null;
			// Each stage checks cancellation; a cancelled task skips the rest and leaves
			// dataCantons null.
			if (!this.isCancelled()) {
				try {
		            HttpClient httpclient = new DefaultHttpClient();
		            // The URL is the host plus the cluster-search path, both read from preferences
		            // with empty defaults.
		            HttpPost httppost = new HttpPost(preferences.getString("ws_host", "") + preferences.getString("ws_url_presta_cluster_search", ""));
		            StringEntity s = new StringEntity(params[0]); 
		            httppost.setEntity(s);            
		            httppost.setHeader("Content-Type", "application/json; charset=UTF-8");
		    		HttpResponse response = httpclient.execute(httppost);
		    		HttpEntity entity = response.getEntity();
		    		is = entity.getContent();
		     	} catch(Exception e) {
		     		
		     	}
			}
	    	if (!this.isCancelled()) {
		    	try {
		            // If the request failed, is is null and this throws; the catch leaves result
		            // null.
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		            	// Lines are joined back with \n, which the JSON parser treats as
		            	// whitespace.
		            	sb.append(line + "\n");
		            }
		            result=sb.toString();
		     	} catch(Exception e) {
		     		
		     	}
	    	}
	    	// Closed even when the read failed or was skipped, which releases the connection
	    	try { if (is != null) is.close(); } catch(Exception e) {}
	    	if (!this.isCancelled()) {
		    	try {
		            if(result != null) {
		            	// The answer must be a JSON array; if it is not, this throws before
		            	// dataCantons is created, leaving it null, while an error inside the loop
		            	// leaves the cantons already added.
		            	JSONArray jArray = new JSONArray(result);
		            	dataCantons = new JSONArray();
		            	for (int cantonIndex=0; cantonIndex < jArray.length(); cantonIndex++) {
			            	// Entries without CountService yield no marker.
			            	if (jArray.getJSONObject(cantonIndex).has("CountService")) {
			            		JSONArray countServices = jArray.getJSONObject(cantonIndex).getJSONArray("CountService");
			            		JSONObject canton = new JSONObject();
			            		// For example CountService [{Count:3, Service:{Id:2}}, {Count:1,
			            		// Service:{Id:5}}] gives service_2=3, service_5=1 and total=4.
			            		int cpt = 0;
			            		canton.put("lat", jArray.getJSONObject(cantonIndex).get("Latitude"));
			            		canton.put("lng", jArray.getJSONObject(cantonIndex).get("Longitude"));
				            	for (int i=0; i < countServices.length(); i++){
				            		cpt = cpt + countServices.getJSONObject(i).getInt("Count");
				            		canton.put("service_" + countServices.getJSONObject(i).getJSONObject("Service").getString("Id"), countServices.getJSONObject(i).getInt("Count"));
				            	}
				            	canton.put("total", cpt);
				            	dataCantons.put(canton);
				            	// The same object goes into dataCantons for the JavaScript path
				            	// and into jArrayResult for the SetMap path.
				            	jArrayResult.add(canton);
			            	}
		            	}
		            }
		        } catch(JSONException e) {
		        	e.printStackTrace();
		        }
	    	}
			// The return value is always 1; onPostExecute judges the outcome by dataCantons.
			return 1;
		}
		
		@Override
	    protected void onPostExecute(Integer resultat) {
			if (dialog.isShowing()) { dialog.hide(); }
			// A failed request or an answer that is not a list leaves dataCantons null.
			if (dataCantons == null) {
				Toast.makeText(MyApplication.getAppContext(), MyApplication.getAppContext().getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject obj = new JSONObject();
				obj.put("refresh", true);
				obj.put("dataCantons", dataCantons);
				// If the map page is ready, the markers go straight to initMarkersCantonsEvent
				// with refresh true; otherwise a SetMap is built from the Java list.
				if(WebViewControls.mainMapIsInit) {
					// A JSONObject's toString is valid JSON and also a JavaScript object literal,
					// so it is pasted into the call as it is.
					webview.loadUrl("javascript:initMarkersCantonsEvent(" + obj + ");");
				} else {
					new SetMap(activity, webview, false, jArrayResult, 0);
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}	
	    }
	}
	
	public static Drawable getDrawableFromString(String name) {
		@SuppressWarnings("deprecation")
		int imageResource = context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
		return context.getResources().getDrawable(imageResource);
	}
	
	// Great-circle distance in km (haversine formula)
	public static double getDistance(double lati1, double longi1, double lati2, double longi2) {
        double Lati_Rd = Math.PI * lati1 / 180;
        double Late_Rd = Math.PI * lati2 / 180;
        // The differences are taken in degrees and then converted, which equals subtracting the
        // radian values.
        double isDiff_lati = Math.PI * (lati1 - lati2) / 180;
        double isDiff_longi = Math.PI * (longi1 - longi2) / 180;
        // The constant 6371 is the Earth's radius in km. For example, two points on the same
        // meridian one degree of latitude apart give 2 * 6371 * asin(sin(0.5°)), about 111.2 km.
        return 2 * 6371 * Math.asin(Math.sqrt(Math.pow(Math.sin(isDiff_lati / 2), 2) + Math.cos(Lati_Rd) * Math.cos(Late_Rd) * Math.pow(Math.sin(isDiff_longi / 2), 2)));
    }
	
	public void getResultsFromUserAction(JSONObject obj, WebView wb) {
		webview = wb;
		// The object is turned into text here; the task posts that text as the request body.
		new getResultsFromUserActionTask().execute(obj.toString());
	}
	
	public static boolean isBigScreenLandscape() {
	    // Keeps only the size bits of screenLayout, so it is true for large and xlarge layouts
	    // whatever the orientation.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static void setOnFocusListener(final EditText editText) {
		// Replaces any focus listener already on editText with one whose callback has an empty
		// body.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	        @Override
	        public void onFocusChange(android.view.View v, boolean hasFocus) {
	        }
	    });
	}
	
	@SuppressLint("HandlerLeak")
	public static void requestLocation(final LocationManager lManager, final LocationListener listener, final Callable<Integer> callBack) {
		// Marks a fix as pending; unless something sets this back to false within 30 seconds, the
		// timeout below stops the updates.
		BwtActivity.gettingPosition = true;
		try {
		    // Asks the network provider first; with minimum time and distance 0, every update is
		    // delivered.
		    lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		} catch (Exception e1) {
			// If the GPS request also throws, the exception leaves this method before the buttons
			// are enabled and before any timeout is scheduled.
			lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		}
		// The buttons are enabled at once, before any fix arrives, and disabled again only on
		// timeout.
		BwtActivity.canGetPosition = true;
		BwtActivity.btn_closeto.setEnabled(true);
		BwtActivity.btn_wifi.setEnabled(true);
		// A Handler made this way binds to the calling thread's Looper, so this method must run on
		// a thread that has one, such as the UI thread.
		Handler mHandler = new Handler();
	    mHandler.postDelayed(new Runnable() {
	    public void run() {
	    	if (BwtActivity.gettingPosition) {
	    		lManager.removeUpdates(listener);
	    		BwtActivity.canGetPosition = false;
	    		BwtActivity.btn_closeto.setEnabled(false);
	    		BwtActivity.btn_wifi.setEnabled(false);
	    		Toast.makeText(MyApplication.getAppContext(), MyApplication.getAppContext().getString(R.string.cannot_get_your_current_location), Toast.LENGTH_LONG).show();
	    		try {
					// The callback runs only on timeout; any exception it throws is printed and
					// swallowed.
					callBack.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }
	  }, 30000);
	}
	
	/**
	 * Posts a search query and builds one marker per result, with lat, lng, id, service_id and an
	 * HTML bubble, then hands them all to displayResultsEvent.
	 */
	public class getResultsFromUserActionTask extends AsyncTask<String, Void, Integer> {
		
		private String result;
		private HashMap<String, Object> map;
		private ArrayList<JSONObject> markers = null;
		private SharedPreferences preferences;
		
		@Override
        protected void onPreExecute() {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			markers = new ArrayList<JSONObject>();
        	dialog.show();
        }
		
		@Override
		protected Integer doInBackground(String... params) {
			InputStream is = null;
			if (!this.isCancelled()) {
				try {
		            HttpClient httpclient = new DefaultHttpClient();
		            // Same host as the canton task but the ws_url_presta_search path.
		            HttpPost httppost = new HttpPost(preferences.getString("ws_host", "") + preferences.getString("ws_url_presta_search", ""));
		            StringEntity s = new StringEntity(params[0]); 
		            httppost.setEntity(s);            
		            httppost.setHeader("Content-Type", "application/json; charset=UTF-8");
		    		HttpResponse response = httpclient.execute(httppost);
		    		HttpEntity entity = response.getEntity();
		    		is = entity.getContent();
		     	} catch(Exception e) {
		     		
		     	}
			}
	    	if (!this.isCancelled()) {
		    	try {
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                sb.append(line + "\n");
		            }
		            result=sb.toString();
		     	} catch(Exception e) {
		     		
		     	}
	    	}
	    	// Closed even when the read failed or was skipped, which releases the connection
	    	try { if (is != null) is.close(); } catch(Exception e) {}
	    	// A failed request leaves result null; onPostExecute then reports it.
	    	if (!this.isCancelled() && result != null) {
		    	try {
		    		// Each array element becomes one marker; a JSONException inside one element,
		    		// such as a missing key, drops only that element.
		    		JSONArray jArray = new JSONArray(result);
		        	for (int i=0; i < jArray.length(); i++){
		        			JSONObject jsonResponse = jArray.getJSONObject(i);
		        			try {
		        				JSONObject obj = new JSONObject();
		                        if(jsonResponse.getString("Latitude") != "null") {
		                        	// lat and lng are kept as the strings received, not converted
		                        	// to numbers.
		                        	obj.put("lat", jsonResponse.getString("Latitude"));
		                        }
		                        if(jsonResponse.getString("Longitude") != "null") {
		                        	obj.put("lng", jsonResponse.getString("Longitude"));
		                        }
		                        if(jsonResponse.getString("Nom") != "null") {
		                        	// The bubble HTML comes from createPrestataireBubble, built
		                        	// from the same response object.
		                        	obj.put("bulle", createPrestataireBubble(jsonResponse));
		                        }
		                        if(jsonResponse.getString("Id") != "null") {
		                        	obj.put("id", jsonResponse.getString("Id"));
		                        }
		                        if(jsonResponse.getString("Serviceid") != "null") {
			                		// getString gives Serviceid as JSON text, which is parsed
			                		// again to read its Id.
			                		JSONObject jService = new JSONObject(jsonResponse.getString("Serviceid"));
			                		if(jService.getString("Id") != "null") {
			                			obj.put("service_id", jService.getString("Id"));
			                		}
			                	}
			                	markers.add(obj);
		        			} catch (JSONException e) {
		                        e.printStackTrace();
		                    }
		        	}
		        } catch(JSONException e) {
		        	e.printStackTrace();
		        }
	    	}
			return 1;
		}
		
		@Override
	    protected void onPostExecute(Integer resultat) {
			if (dialog.isShowing()) { dialog.hide(); }
			// Null means no answer was read; an answer that does not parse still goes on with an
			// empty marker list.
			if (result == null) {
				Toast.makeText(MyApplication.getAppContext(), MyApplication.getAppContext().getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject jObjectResult = new JSONObject();
	    		jObjectResult.put("data", new JSONArray(markers));
	    		jObjectResult.put("refreshOnMove", true);
				jObjectResult.put("bounds", bounds);
				jObjectResult.put("mapId", 1);
				// The map centre comes from preferences as strings, empty if never saved.
				jObjectResult.put("current_latitude", preferences.getString("map_center_lat", ""));
				jObjectResult.put("current_longitude", preferences.getString("map_center_lon", ""));
	    		// fromWifi is set, displayResultsEvent runs and initMarkers follows, all inside
	    		// one javascript: URL.
	    		webview.loadUrl("javascript:fromWifi=false;displayResultsEvent(" + jObjectResult + ");initMarkers();");
			} catch(JSONException e) {
				e.printStackTrace();
			}	
	    }
	}
	
	/**
	 * Both ids arrive as strings; Integer.parseInt throws NumberFormatException on text that is
	 * not a number.
	 */
	public void ouvreFiche(String idServicePresta, String idPresta, boolean inOwnActivity){
		if (inOwnActivity) {
			Intent intent = new Intent(MyApplication.getAppContext(), PrestataireDetailsActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putInt("idService",Integer.parseInt(idServicePresta));
			mBundle.putInt("idPresta",Integer.parseInt(idPresta));
			intent.putExtras(mBundle);
			// The application context is not an activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MyApplication.getAppContext().startActivity(intent);
		} else {
			Fragment homeFragment = new PrestataireDetails(Integer.parseInt(idServicePresta), Integer.parseInt(idPresta));
	        FragmentManager fm = activity.getSupportFragmentManager();
	        FragmentTransaction fT = fm.beginTransaction();
	        // On large screens the frameLayoutDetails pane is replaced with no back stack entry;
	        // otherwise frameLayout1 is replaced and Back returns to the previous fragment.
	        if (Bwt.isBigScreenLandscape()) {
	        	fT.replace(R.id.frameLayoutDetails, homeFragment);
	        } else {
	        	fT.replace(R.id.frameLayout1, homeFragment);
	        	fT.addToBackStack("stackDetails");
	        }
	        fT.commit();
		}
	}
	
	public void displayName(String nom){
		Toast.makeText(MyApplication.getAppContext(), nom, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Defaults are no postcode or town, an empty name and service 1; a missing key throws
	 * JSONException, which stops the reads there and leaves the later fields at their defaults.
	 */
	public static String createPrestataireBubble(JSONObject jsonResponse) {
		String bulle, codepostal = null, ville = null, nom = "", service_id = "1", adresse;
		
		try {
			if(jsonResponse.getString("Codepostal") != "null") {
				codepostal = jsonResponse.getString("Codepostal");
        	}
			if(jsonResponse.getString("Ville") != "null") {
				ville = jsonResponse.getString("Ville");
        	}
			if(jsonResponse.getString("Nom") != "null") {
				nom = jsonResponse.getString("Nom");
        	}
			if(jsonResponse.getString("Serviceid") != "null") {
        		JSONObject jService = new JSONObject(jsonResponse.getString("Serviceid"));
        		if(jService.getString("Id") != "null") {
        			service_id = jService.getString("Id");
        		}
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Postcode 12345 and town Town give "12345 Town"; no town gives "12345"; no postcode but a
		// town gives " Town" with a leading space.
		adresse = (codepostal != null ? codepostal : "") + (ville != null ? " " + ville : "");
		
		// Escaping makes <, & and quotes in the data show as text instead of acting as markup.
		nom = TextUtils.htmlEncode(nom);
		adresse = TextUtils.htmlEncode(adresse);
		service_id = TextUtils.htmlEncode(service_id);
		
		// When BwtActivity.isGalaxyS3 is set, the bubble is a bare icon followed by the text;
		// otherwise it is a 240px table that calls voirFiche("ouvreFiche") when clicked and loads
		// its icon from img/iconenb_<id>.png.
		if (BwtActivity.isGalaxyS3) {
			bulle = "<img src=\"iconenb_" + service_id + "\" />";
			bulle = bulle + nom + "<br />" + adresse;
		} else {
			bulle = "<table onclick=voirFiche(\"ouvreFiche\"); cellspacing=0 cellpadding=0 style=\"margin:0;padding:5px 8px;color: #FFFFFF;width:240px;height:26px;font-family:Arial;\">";
		    bulle = bulle + "<tr><td style=\"vertical-align:top;width:46px;\"><img src=\"img/iconenb_" + service_id + ".png\" /></td>";
		    bulle = bulle + "<td><div style=\"width:190px;font-size: 14px;white-space:nowrap;overflow:hidden;\">" + nom + "</div>";
		    bulle = bulle + "<div style=\"width:190px;font-size: 12px;white-space:nowrap;overflow:hidden\">" + adresse + "</div></td></table>";
		}
		
		return bulle;
	}
	
	/**
	 * Static, so it reaches only the static context and FolderList; the spinner to fill is passed
	 * to the constructor.
	 */
	public static class getPortfolioFoldersTask extends AsyncTask<Void, Void, Integer> {
		
		// Stays empty when the request or the read fails, which parses as no folders.
		private String result = "";
		private HashMap<String, Object> map;
		private SharedPreferences preferences;
		private String Uid;
		private Spinner spinner;
		
		public getPortfolioFoldersTask(Spinner sp) {
			spinner = sp;
		}
		
		@Override
        protected void onPreExecute() {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// savedId becomes the last path segment of the URL; an empty id leaves the URL ending
			// in "/".
			Uid = preferences.getString("savedId","");
			FolderList = new ArrayList<HashMap<String, Object>>();
        }
		
		@Override
		protected Integer doInBackground(Void... params) {
			InputStream is = null;
			try {
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpGet httpget = new HttpGet(preferences.getString("ws_host", "") + preferences.getString("ws_url_portfolio", "") + "/" + Uid);
	    		HttpResponse response = httpclient.execute(httpget);
	    		HttpEntity entity = response.getEntity();
	    		is = entity.getContent();
	     	} catch(Exception e) {
	     		
	     	}
	    	
	    	try {
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            result=sb.toString();
	     	} catch(Exception e) {
	     		
	     	}
	    	// Closed even when the read failed or was skipped, which releases the connection
	    	try { if (is != null) is.close(); } catch(Exception e) {}
	    	
	    	try {
	            // Expects an object with SousdossierList; an empty result throws here and is
	            // caught, so the spinner gets an empty list.
	            JSONObject jObjectResult = new JSONObject(result);
	            if (jObjectResult.has("SousdossierList")) {
	            	JSONArray jArraySousDossier = jObjectResult.getJSONArray("SousdossierList");
	            	if (jArraySousDossier != null && jArraySousDossier.length() > 0) {
	            		for (int i=0; i < jArraySousDossier.length(); i++){
	        				// A folder without Nom or Id still gets a map, just without that key.
	        				map = new HashMap<String, Object>();
	        				if (jArraySousDossier.getJSONObject(i).has("Nom")) {
	        					map.put("dossier_name", jArraySousDossier.getJSONObject(i).getString("Nom"));
	        				}
	        				if (jArraySousDossier.getJSONObject(i).has("Id")) {
	        					map.put("dossier_id", jArraySousDossier.getJSONObject(i).getString("Id"));
	        				}
	        				FolderList.add(map);
	        			}
	            	}
	            }
	    	}
	    	catch(JSONException e) {
	        	e.printStackTrace();
	        }
			return 1;
		}
		
		@Override
	    protected void onPostExecute(Integer resultat) {
			// Each item stays the folder's map; the spinner shows its "dossier_name".
			SimpleAdapter adapter = new SimpleAdapter(context, FolderList,
                    android.R.layout.simple_spinner_item, new String[] {"dossier_name"}, new int[] {android.R.id.text1});
			spinner.setAdapter(adapter);
	    }
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String changeLocalCurrentDate() {
		Date date = new Date();
		Calendar myCalendar = GregorianCalendar.getInstance();
		myCalendar.setTime(date);
		// The current date is wrapped in a Calendar and formatted by changeLocalDate.
		return changeLocalDate(myCalendar);
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String changeLocalCurrentTime() {
		return changeLocalTime(new Date());
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String changeLocalDate(Calendar myCalendar) {
		String dd = ""+myCalendar.get(Calendar.DATE);
		// Calendar months start at 0, hence +1; day and month are then padded to two digits.
		String mm = ""+(myCalendar.get(Calendar.MONTH)+1);
		String yyyy = ""+myCalendar.get(Calendar.YEAR);
		if (Integer.parseInt(dd) < 10) { dd = "0" + dd; }
		if (Integer.parseInt(mm) < 10) { mm = "0" + mm; }
		String timeToReturn;
		// French gives dd/mm/yyyy; any other language gets mm/dd/yyyy.
		if(Locale.getDefault().getLanguage().trim().equals("fr")) {
			timeToReturn = dd + "/" + mm + "/" + yyyy;
		} else {
			timeToReturn = mm + "/" + dd + "/" + yyyy;
		}
		return timeToReturn;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String changeLocalTime(Date date) {
		// For 14:05 French gives "14h05" and other languages give "02:05pm"; 12:30 gives
		// "12:30pm".
		String hour = ""+date.getHours();
		String minutes = ""+date.getMinutes();
		if (Integer.parseInt(hour) < 10) { hour = "0" + hour; }
		if (Integer.parseInt(minutes) < 10) { minutes = "0" + minutes; }
		String timeToReturn;
		String indic = "am";
		if(Locale.getDefault().getLanguage().trim().equals("fr")) {
			timeToReturn = hour + "h" + minutes;
		} else {
			if (Integer.parseInt(hour) > 12) { 
				hour = ""+(Integer.parseInt(hour)-12);
				if (Integer.parseInt(hour) < 10) { hour = "0" + hour; }
				indic = "pm"; 
			} else if (Integer.parseInt(hour) == 12) {
				indic = "pm";
			}
			timeToReturn = hour + ":" + minutes + indic;
		}
		return timeToReturn;
	}
	
	public static String restrictDecimal(String decimal) {
		// Rounds to three decimals: 1.23456 becomes 1234.56, then 1235, then 1.235; parseFloat
		// throws NumberFormatException on text that is not a number.
		return String.valueOf(Math.round(Float.parseFloat(decimal) * 1000) / 1000f);
	}
	
	/**
	 * options must already hold outWidth and outHeight, as after a decode with inJustDecodeBounds;
	 * an image within both limits gets 1, and a 2000x1000 image with a 500x500 request is wider
	 * than tall, so it gets round(1000/500) = 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		
		return inSampleSize;
	}
}
