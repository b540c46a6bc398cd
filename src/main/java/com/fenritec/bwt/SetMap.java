/*
 * Builds map pages for WebViews by reading an HTML template from the app assets, replacing its
 * [#...#] placeholders with preference values or passed data, and loading the result. It also
 * registers Java objects that the page's JavaScript calls back. The first constructor prepares the
 * route map and the second prepares the main or detail map. Both overwrite the static fields (ctx,
 * wb, wbRoute, preferences, bwt) that the listener classes and static methods read, so a
 * constructor must run before any callback arrives. Positions the page reports through
 * refreshPositionForPortfolio are kept in static fields and later written into the search filter
 * by gomarkerDetails.
 */
package com.fenritec.bwt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetMap {

	private Context contextSaved;
	/**
	 * Activity used to post work to the UI thread and to show dialogs; each constructor replaces
	 * it.
	 */
	public static FragmentActivity ctx;
	public static WebView wb;
	public static WebView wbRoute;
	/**
	 * The last map position reported by the page; these stay null until
	 * refreshPositionForPortfolio first succeeds.
	 */
	public static String current_latitude;
	public static String current_longitude;
	private static String current_zoom;
	
	public static boolean isDisplayed = false;
	public static SharedPreferences preferences;
	public static Bwt bwt;
	
	/**
	 * Target for route directions on big landscape screens; it must be assigned before getRoad
	 * runs.
	 */
	public static WebView webViewRouteLarge;
	public static FragmentManager fragManagCarte;
	
	/**
	 * Handed to the page through webViewClass.readData.
	 */
	ArrayList<JSONObject> jArrayResult;
	
	// Route map constructor
	public SetMap(FragmentActivity context, WebView webView)
	{
		bwt = new Bwt(BwtActivity.mainContext);
		preferences = PreferenceManager.getDefaultSharedPreferences(BwtActivity.mainContext.getApplicationContext());
		ctx = context;
				
		// readLine drops the line breaks, so the template lines are joined without newlines. On an
		// IOException, whatever was read so far is kept and any placeholders that were not read
		// stay absent.
		String mapContent = "";
		InputStream fStream;
		try {
			fStream = ctx.getResources().getAssets().open("itineraire.html");
			BufferedReader in  = new BufferedReader(new InputStreamReader(fStream));
	        
	        while(in.ready()) {
	        	mapContent += in.readLine();
	        }
	        in.close();
		} catch (IOException e) {}
		
		// The language falls back to the device locale's language, while missing center and zoom
		// preferences become empty strings in the page.
		mapContent = mapContent.replace("[#language#]", preferences.getString("savedLanguage", Locale.getDefault().getLanguage()));
		mapContent = mapContent.replace("[#centerLat#]", preferences.getString("map_center_lat", ""));
		mapContent = mapContent.replace("[#centerLon#]", preferences.getString("map_center_lon", ""));
		mapContent = mapContent.replace("[#map_default_zoom#]", preferences.getString("map_default_zoom", ""));
		
		wbRoute = webView;
		
		// Activate Javascript on wb
		wbRoute.getSettings().setJavaScriptEnabled(true);
		wbRoute.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wbRoute.getSettings().setUseWideViewPort(true);
		wbRoute.setInitialScale(1);
				
		// The page calls back through this exact name, so it must match the name used in the
		// template's script.
		wbRoute.addJavascriptInterface(new eventListenersItineraire(), "eventListenersItineraire");
		// The asset base URL lets relative references in the template resolve to files in the app
		// assets.
		wbRoute.loadDataWithBaseURL("file:///android_asset/", mapContent, "text/html", "utf-8", null);
		
	}
	
	// Main map constructor
	public SetMap(FragmentActivity context, WebView webView, boolean fichePresta, ArrayList<JSONObject> jArray, int zoom)
	{	
		bwt = new Bwt(BwtActivity.mainContext);
		preferences = PreferenceManager.getDefaultSharedPreferences(BwtActivity.mainContext.getApplicationContext());
		ctx = context;
		String map = "";
		
		InputStream fStream;
		try {
			fStream = BwtActivity.mainContext.getResources().getAssets().open("map.html");
			BufferedReader in  = new BufferedReader(new InputStreamReader(fStream));
	        
	        while(in.ready()) {
	        	map += in.readLine();
	        }
	        in.close();
		} catch (IOException e) {}
		
		map = map.replace("[#kml_wine_url#]", preferences.getString("kml_wine_url", ""));
		
		// Each replace changes every occurrence, so the first element that has a lat fixes the
		// latitude and the first that has a lng fixes the longitude; later elements then find no
		// placeholder left. For example, [{lat:46.5,lng:6.6},{lat:47,lng:7}] centres the map on
		// 46.5, 6.6.
		if(jArray == null){
			map = map.replace("[#map_center_lat#]", preferences.getString("map_center_lat", ""));
			map = map.replace("[#map_center_lon#]", preferences.getString("map_center_lon", ""));
		}else{
			try {
				JSONArray jSonArray = new JSONArray(jArray);
				for(int i=0;i<jSonArray.length();i++){
					JSONObject jsonResponse = jSonArray.getJSONObject(i);
					try {
						map = map.replace("[#map_center_lat#]", jsonResponse.getString("lat"));
						map = map.replace("[#map_center_lon#]", jsonResponse.getString("lng"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		map = map.replace("[#map_bottom_left_corner_lat#]", preferences.getString("map_bottom_left_corner_lat", ""));
		map = map.replace("[#map_bottom_left_corner_lon#]", preferences.getString("map_bottom_left_corner_lon", ""));
		map = map.replace("[#map_top_right_corner_lat#]", preferences.getString("map_top_right_corner_lat", ""));
		map = map.replace("[#map_top_right_corner_lon#]", preferences.getString("map_top_right_corner_lon", ""));
		// Zoom choice: a normal map with zoom 0 uses the saved default, any positive zoom such as
		// 5 gives "5", and every other case (a detail map with zoom 0, or a negative zoom) gives
		// "13".
		if(!fichePresta && zoom == 0){
			map = map.replace("[#map_default_zoom#]", preferences.getString("map_default_zoom", ""));
		}else{
			if(zoom > 0){
				map = map.replace("[#map_default_zoom#]", zoom+"");
			}else{
				map = map.replace("[#map_default_zoom#]", "13");
			}
		}
		map = map.replace("[#map_id#]", "1");
		// Info bubbles are enabled exactly when this is not a detail map.
		map = map.replace("[#infobulle#]", (!fichePresta) + "");
		map = map.replace("[#fichepresta#]", fichePresta + "");
		map = map.replace("[#isgalaxys3#]", BwtActivity.isGalaxyS3 + "");
		
		if(jArray != null){
			// ArrayList.toString joins each element's JSON text as "[a, b]", which the page reads
			// as a JSON array literal.
			map = map.replace("[#data#]", jArray.toString());
		}else{
			map = map.replace("[#data#]", "[]");
		}

		wb = webView;
		
		wb.setWebChromeClient( new WebChromeClient() {
			@Override
				public void onProgressChanged(WebView view, int progress) {
						// WebView reports progress from 0 to 100, while Activity.setProgress
						// expects 0 to 10000, hence the factor of 100.
						ctx.setProgress(progress * 100);
				}
			// Swallows console messages from the page
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				return true;
			}
					});
		
		// Activate Javascript on wb
		wb.getSettings().setJavaScriptEnabled(true);

		wb.addJavascriptInterface(new webViewClass(), "webViewClass");
		
		// This follows the same three cases as the zoom choice above. Each case binds a different
		// class under the single name "eventListeners", so the template calls the same methods
		// whichever map it is.
		if(!fichePresta && zoom == 0){
			wb.addJavascriptInterface(new eventListeners(), "eventListeners");
			wb.addJavascriptInterface(new BwtActivity.eventListenersPrestaList(), "eventListenersPrestaList");
		}else{
			if(zoom > 0){
				wb.addJavascriptInterface(new MapSaved.eventListeners(), "eventListeners");
			}else{
				wb.addJavascriptInterface(new eventListenersFichePresta(), "eventListeners");
			}
		}

		wb.loadDataWithBaseURL("file:///android_asset/", map, "text/html", "utf-8", null);
	}
	
	public class webViewClass{
		public ArrayList<JSONObject> readData(){
			return jArrayResult;
		}
	}
	
	static public class eventListeners{
		/**
		 * Zoom depends on which large panel is visible: 17 for close-to, 15 for wifi, otherwise 9
		 * or 8 by screen. Only this last case loads the canton markers. The page is loaded now, so
		 * it takes the refreshOnMove flag.
		 */
		public void isLoaded(){
			// Bridge calls arrive off the UI thread, so the page and views are called from it.
			ctx.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					wb.loadUrl("javascript:refreshOnMove=true;");
					wb.loadUrl("javascript:centerMap(" + preferences.getString("map_center_lat", "") + "," + preferences.getString("map_center_lon", "") + ");");
					
					if(BwtActivity.webViewCloseToLarge.isShown()){
						wb.loadUrl("javascript:map.setZoom(17);");
					}else if(BwtActivity.webViewWifiLarge.isShown()){
						wb.loadUrl("javascript:map.setZoom(15);");
					}else{
						if(Bwt.isBigScreenLandscape()){
							wb.loadUrl("javascript:map.setZoom(9);");
						}else{
							wb.loadUrl("javascript:map.setZoom(8);");
						}
						// Canton markers are requested only for the wide overview zooms, and the
						// request uses wb, which the main constructor must already have set.
						goInitMarkersCantons();
					}
				}
			});
		}
		
		public void info(String info){
		}
		
		/**
		 * coords must be JSON text holding current_longitude, current_latitude and current_zoom.
		 * The fields are set in that order, so if current_zoom is missing, the longitude and
		 * latitude are updated but the zoom keeps its old value.
		 */
		public void refreshPositionForPortfolio(String coords){
			JSONObject jObject;
			try {
				jObject = new JSONObject(coords);
				current_longitude = jObject.getString("current_longitude");
				current_latitude = jObject.getString("current_latitude");
				current_zoom = jObject.getString("current_zoom");
			}catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		/**
		 * The argument is JSON text with an "id" key, not a bare id.
		 */
		public void voirFiche(String id_presta){
			try {
				JSONObject jObject = new JSONObject(id_presta);
				bwt.ouvreFiche("0", jObject.getString("id"), false);
			}catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		public void displayAppellation(String name){
			try {
				JSONObject jObject = new JSONObject(name);
				bwt.displayName(jObject.getString("name"));
			}catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		/**
		 * The marker handling touches views and preferences, so it is posted to the UI thread.
		 */
		public void markerDetails(final String message){
			ctx.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					gomarkerDetails(message);
				}
			});
		}
		
		/**
		 * message is HTML whose img src values are looked up as drawable resource names in this
		 * app's package, so src="pin" resolves to the drawable named pin. The positive button
		 * opens the detail view for id.
		 */
		public void showGalaxy3Alert(final String id, String message){
			new AlertDialog.Builder(ctx)
			.setMessage(
					Html.fromHtml(message, new Html.ImageGetter() {
	
						@Override
						public Drawable getDrawable(String src) {
							return MyApplication
									.getAppContext()
									.getResources()
									.getDrawable(
											MyApplication
													.getAppContext()
													.getResources()
													.getIdentifier(
															src,
															"drawable",
															MyApplication
																	.getAppContext()
																	.getPackageName()));
							}}, null))
			.setPositiveButton(MyApplication.getAppContext().getString(R.string.show_details),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							bwt.ouvreFiche("0", id, false);
						}
					})
			.setNegativeButton(MyApplication.getAppContext().getString(R.string.button_cancel), null)
			.show();
		}
		
		public void updateWifiPoints(String id_presta){
			// Do nothing here
		}

	}
	
	/**
	 * Bound when a detail map is built with a zoom that is not positive.
	 */
	public class eventListenersFichePresta{
		public void isLoaded(){
			// Posted to the UI thread for the same reason as in eventListeners.isLoaded.
			ctx.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					// The page shows only the single place passed in as data.
					wb.loadUrl("javascript:fromWifi=false;initMarkersSingle(false);");
				}
			});
		}
		
		public void info(String info){
		}
				
	}
	
	/**
	 * Bound by the route constructor; it centres on the stored map center once the page is ready.
	 */
	public class eventListenersItineraire{
		public void isLoaded(){
			// Posted to the UI thread for the same reason as in eventListeners.isLoaded.
			ctx.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					wbRoute.loadUrl("javascript:fromWifi=false;centerMap(" + preferences.getString("map_center_lat", "") + "," + preferences.getString("map_center_lon", "") + ")");
				}
			});
		}
		
		/**
		 * Wraps the directions HTML fragment sent by the page into a full document, with a fixed
		 * viewport and styles for the adp-* direction classes. The result is loaded only on big
		 * landscape screens; on other screens nothing is loaded.
		 */
		public void getRoad(String road){
			String htmlResult = "";
			
			htmlResult += "<html><head>";
			
			htmlResult += "<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\" />";
			htmlResult += "<style type=\"text/css\">.adp-warnbox{margin:5px 0 3px}.warnbox-content{background:#fff1a8;padding:5px 6px}.warnbox-c1,.warnbox-c2{background:#fff1a8;font-size:1px;height:1px;overflow:hidden}.warnbox-c1{margin:0 2px}.warnbox-c2{margin:0 1px}.adp-list{background:#fff;border:1px solid #cdcdcd;cursor:pointer;padding:4px}.adp-fullwidth{width:100%}.adp-listsel{background:#eee;text-decoration:none}.adp-listheader{padding:4px}.adp-placemark{background:#eee;border:1px solid silver;color:#000;cursor:pointer;margin:10px 0;vertical-align:middle}.adp-legal{color:#676767}.adp-summary{padding:0 3px 3px}.adp-step,.adp-substep{border-top:1px solid #cdcdcd;margin:0;padding:.3em 3px;vertical-align:top}.adp-distance{white-space:nowrap}.adp-step,.adp-text{width:100%}.adp-directions{cursor:pointer;border-collapse:collapse}</style>";
			htmlResult += "<style type=\"text/css\">@media print {  .gmnoprint {    display:none  }}@media screen {  .gmnoscreen {    display:none  }}</style>";

			htmlResult += "</head><body>";

			htmlResult += road;

			htmlResult += "</body></html>";

			if(Bwt.isBigScreenLandscape()){
				// A final copy is needed so the Runnable can capture the page.
				final String page = htmlResult;
				// Posted to the UI thread for the same reason as in eventListeners.isLoaded.
				ctx.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						webViewRouteLarge.loadDataWithBaseURL("file:///android_asset/", page, "text/html", "utf-8", null);
					}
				});
			}

		}
	}

	/**
	 * Requests canton markers around the stored map center within radius 300, with up to 2000
	 * items per page and the saved paging and sort settings, and has bwt draw them into wb.
	 */
	public static void goInitMarkersCantons() {
		try {
			// JSON object containing map filter clauses
			JSONObject filter = new JSONObject();
			filter.put("Latitude", preferences.getString("map_center_lat", ""));
			filter.put("Longitude", preferences.getString("map_center_lon", ""));
			filter.put("Rayon", 300);
			filter.put("Page", preferences.getString("defaultPage", ""));
			filter.put("NbElemPage", 2000);
			filter.put("SortField", preferences.getString("defaultSortField", ""));
			filter.put("SortOrder", preferences.getString("defaultSortOrder", ""));
			
			bwt.initMarkersCantons(wb, filter.toString());
		}catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * With a saved user filter longer than 2 characters (so not empty and not "{}") on the presta
	 * screen, the current position is merged into that filter, which is saved and used to reload
	 * the presta list. Otherwise a new filter is built with radius 10 and the refreshOnMove value
	 * from message, and it replaces any saved one. The preference is committed before the results
	 * are requested. If no position has been reported yet, JSONObject.put with a null value drops
	 * those keys. Invalid JSON in either path saves nothing.
	 */
	public static void gomarkerDetails(String message) {
		
		JSONObject jObject;
		if(preferences.contains("user_filter") && preferences.getString("user_filter", "").length() > 2 && BwtActivity.isPrestaScreen){
			try {
				jObject = new JSONObject(preferences.getString("user_filter", ""));
				jObject.put("Latitude", current_latitude);
				jObject.put("Longitude", current_longitude);
				jObject.put("Zoom", current_zoom);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("user_filter", jObject.toString());
				editor.commit();
				Prestataires.PrestaFragSaved.getPrestaGo(jObject.toString());
			}catch (JSONException e1) {
				e1.printStackTrace();
			}
		}else{
			try {
				jObject = new JSONObject(message);
				
				JSONObject filter = new JSONObject();
				filter.put("Latitude", current_latitude);
				filter.put("Longitude", current_longitude);
				filter.put("Zoom", current_zoom);
				filter.put("Rayon", 10);
				filter.put("refreshOnMove", jObject.getString("refreshOnMove"));
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("user_filter", filter.toString());
				editor.commit();
				bwt.getResultsFromUserAction(filter, BwtActivity.webViewMain);
			}catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

}
