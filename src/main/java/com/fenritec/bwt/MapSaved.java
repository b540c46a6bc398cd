package com.fenritec.bwt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for one saved map. When online it reruns the saved search and plots the results in the
 * WebView. When offline it shows the stored screenshot in the ImageView. State is static so the
 * static eventListeners class can reach the WebView, zoom, mapId and request.
 */
public class MapSaved extends Fragment  {

	/** Le Dialog Loading */
	private static Dialog dialog;
	/** La liste des prestas */
	private ArrayList<HashMap<String, Object>> listItem;
	/** Les préférences */
	private static SharedPreferences preferences;
	/** Le webview de la carte */
	static WebView webViewMapSaved;
	/** Le current JsonArray */
	private static ArrayList<JSONObject> jArrayResult;
	/** l'ID de la carte */
	static Integer mapId;
	/** la Bdd */
	static DBAdapter db;
	/** la requête de la carte */
	static String request;
	
	private static int zoom;

	private ImageView imageViewOfflineMap;

	
	public MapSaved() {}
	
	public MapSaved(Integer id, String json) { 
		mapId = id;
		request = json; 
	}
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        
        // Initialise la BDD
		db = new DBAdapter(getActivity());
        // Récupérer données passées (requête et id de la carte)
		Bundle extras = getActivity().getIntent().getExtras();
        // Intent extras override the values given to the constructor. Without extras, the statics
        // keep whatever was last set.
        if (extras != null) {
            if (extras.containsKey("json")) {
            	request = extras
                        .getString("json");
            }
            if (extras.containsKey("id")) {
            	mapId = extras
                        .getInt("id");
            }
        }
        
        // Les préférences
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        
		// Préparation du LOADING
		dialog = new Dialog(getActivity(), R.style.NewDialog);
		dialog.setContentView(R.layout.customdialog);

    }
	
	
	@Override
    public void onPause() {
		super.onPause();
    }
	
	@Override
    public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mapsaved, container, false);
		
		// WebView
		webViewMapSaved = (WebView) v.findViewById(R.id.webViewMapSaved);
		imageViewOfflineMap = (ImageView) v.findViewById(R.id.imageViewOfflineMap);
		
		// Si c'est le Web
		if(BwtActivity.isConnected()) {
			try {
				// request must be a JSON object with Zoom, Latitude and Longitude. A missing field
				// throws JSONException, which is printed, and no search starts.
				JSONObject json = new JSONObject(request);
				JSONObject data = new JSONObject();
				
				// Zoom
				zoom = Integer.parseInt(json.getString("Zoom"));
				
				data.put("Latitude",json.getString("Latitude"));
				data.put("Longitude",json.getString("Longitude"));
				// Defaults come from preferences. This Rayon is replaced below when the saved
				// request carries its own.
				data.put("Rayon", preferences.getString("default_radius", "") );
				data.put("Langue", preferences.getString("savedLanguage", Locale.getDefault().getLanguage()));
				data.put("Page", preferences.getString("defaultPage", "") );
				data.put("NbElemPage", preferences.getString("presta_max", "") );
				
				// Optional filters are copied only when present and neither the text "null" nor
				// JSON null. With org.json, JSONObject.NULL.equals(null) is true.
				if (json.has("SortField") && !json.get("SortField").equals("null") && !json.get("SortField").equals(null)) {
					data.put("SortField", json.get("SortField"));
				}
				if (json.has("SortOrder") && !json.get("SortOrder").equals("null") && !json.get("SortOrder").equals(null)) {
					data.put("SortOrder", json.get("SortOrder"));
				}
				if (json.has("Rayon") && !json.get("Rayon").equals("null") && !json.get("Rayon").equals(null)) {
					data.put("Rayon", json.get("Rayon"));
				}
				// An Integer 0 category is also left out. A string "0" does not match equals(0)
				// and is still sent.
				if (json.has("Categorie") && !json.get("Categorie").equals("null") && !json.get("Categorie").equals(null) && !json.get("Categorie").equals(0)) {
					data.put("Categorie", json.get("Categorie"));
				}
				if (json.has("Animaux") && !json.get("Animaux").equals("null") && !json.get("Animaux").equals(null)) {
					data.put("Animaux", json.get("Animaux"));
				}
				if (json.has("FiltreTypeList") && !json.get("FiltreTypeList").equals("null") && !json.get("FiltreTypeList").equals(null)) {
					data.put("FiltreTypeList", json.get("FiltreTypeList"));
				}
				
				String jsonrequest = data.toString();
				
				// Lancement recherche
				if (dialog.isShowing()) { dialog.hide(); }
				new GetPrestas().execute(jsonrequest);
			} catch (JSONException e) { e.printStackTrace(); }
		} else {
			// Offline: the WebView is hidden only when the stored row has a non-empty picture64.
			db.open();
	        Cursor c = db.recupererCarte(mapId);
	        // Si la carte existe déjà
	        if (c != null && c.moveToFirst()) {
	        	// On récupère son image si celle-ci a déjà été créee
	        	if(c.getString(c.getColumnIndex("picture64")) != null && c.getString(c.getColumnIndex("picture64")).length()>0) {
					webViewMapSaved.setVisibility(View.GONE);
					imageViewOfflineMap.setVisibility(View.VISIBLE);
					// picture64 holds the Base64 JPEG written by isLoaded.
					byte[] imageAsBytes = Base64.decode(c.getString(c.getColumnIndex("picture64")).getBytes(), Base64.DEFAULT);
					imageViewOfflineMap.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
		        }
	        }
	        c.close();
	    	db.close();
		}
		
		return v;
	}
	
	
	// Demande au JS de mettre à jour la map avec les prestas
	public void updateMap() {
		// Appel de la fonction JS de mise à jour des prestas
		new SetMap(getActivity(), webViewMapSaved, false, jArrayResult, zoom );
	}
	
	

	/** SOUS CLASSES **/
	/**
	 * Récupération des prestataires depuis le WebService
	 *
	 */
	
	
	private class GetPrestas extends AsyncTask<String, Void, Integer> {		
		
		/**
		 * Posts the JSON request and fills listItem and jArrayResult. Returns 0 only for an empty
		 * array. Otherwise it returns 1, including after a network or parse failure, and updateMap
		 * then runs on whatever was collected.
		 */
		private HashMap<String, Object> map;
		
		@Override
		protected void onPreExecute() {
			// Both lists are recreated before each run so results from an earlier search are not
			// mixed in.
			listItem = new ArrayList<HashMap<String, Object>>();
			
			// Outside touches do not close the dialog. Back cancels the task and dismisses the
			// dialog.
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface _dialog, int keyCode, KeyEvent event) {
                	boolean consumed = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                    	GetPrestas.this.cancel(true);
                    	_dialog.dismiss();
                    	consumed = true;
                    }
                    return consumed;
                }
            });
			
			dialog.show();
			
			jArrayResult = new ArrayList<JSONObject>();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			InputStream is = null;
			String result = "";
			JSONObject jObject;
			JSONObject marker;
			// Each stage runs only if the task is not cancelled. After cancel(true), AsyncTask
			// calls onCancelled instead of onPostExecute.
			if(!isCancelled())
		    try{
		            HttpClient httpclient = new DefaultHttpClient();
		            HttpPost httppost = new HttpPost(preferences.getString("ws_host", "") + preferences.getString("ws_url_presta_search", ""));
		            
		            httppost.setEntity(new StringEntity(params[0]));
		            httppost.setHeader("Content-Type","application/json; charset=UTF-8");
		            HttpResponse response = httpclient.execute(httppost);
		            HttpEntity entity = response.getEntity();
		            is = entity.getContent();
		    }catch(Exception e){}
		    
			// When the request failed, the exception is swallowed and result stays "".
			if(!isCancelled())
		    try{
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                    sb.append(line + "\n");
		            }
		            result=sb.toString();
		    }catch(Exception e){}
		    // Closed even when the read failed or was skipped, which releases the connection
		    try{ if (is != null) is.close(); }catch(Exception e){}
		    // A failed request leaves result empty; -1 has onPostExecute report it.
		    if (result.length() == 0) {
		    	return -1;
		    }
      
			if(!isCancelled())
		    // Parse les données en JSON
		    try{
		            // An invalid body throws JSONException here. It is printed and the
		            // method still returns 1.
		            JSONArray jArray = new JSONArray(result);
		            if (jArray.length() == 0) {
		            	// Fin de la requete
		            	return 0;
		            } else {
		            	
		            	// Dans jArray, on a maintenant les résultats de requete
		            	for(int i=0; i < jArray.length(); i++){
		            		// Each item produces two records: map for the list (Id, Nom,
		            		// Adresse1-3, Photographie, ServiceId, ...) and marker for the map
		            		// (lat, lng, id, bulle, service_id).
		            		map = new HashMap<String, Object>();

		            		jObject = jArray.getJSONObject(i);
		            		marker = new JSONObject();
		            		
		            		// On va récupérer les coordonnées pour les placer sur la carte
		            		if (jObject.getString("Latitude")!="null") {
		            			marker.put("lat", jObject.getString("Latitude"));
		            		}
		            		if (jObject.getString("Longitude")!="null") {
		            			marker.put("lng", jObject.getString("Longitude"));
		            		}
		            		
		            		// On récupère l'ID pour pouvoir afficher les autres informations
		            		if (jObject.getString("Id")!="null") {
		            			map.put("Id", jObject.getString("Id"));
		            			marker.put("id", jObject.getString("Id"));
		            		}
		            		// On récupère le NOM
		            		if (jObject.getString("Nom")!="null") {
		            			map.put("Nom", jObject.getString("Nom"));
				            	marker.put("bulle", Bwt.createPrestataireBubble(jObject));
		            		} else {
		            			map.put("Nom", "");
		            		}
		            		
		            		// On récupère ADRESSE1
		            		if (jObject.getString("Adresse1")!="null") {
		            			map.put("Adresse1", jObject.getString("Adresse1"));
		            		} else {
		            			map.put("Adresse1", "");
		            		}
		            		
		            		// On récupère ADRESSE2 qui est facultattive
		            		if (jObject.getString("Adresse2")!="null") {
		            			map.put("Adresse2", jObject.getString("Adresse2"));
		            		} else {
		            			map.put("Adresse2", "");
		            		}
		            		
		            		// On récupère VILLE & CP
		            		if (jObject.getString("Codepostal")!="null" && jObject.getString("Ville")!="null") {
		            			// Combines postcode and city, e.g. "33000" and "Bordeaux" give
		            			// "33000 Bordeaux".
		            			map.put("Adresse3", jObject.getString("Codepostal") + " "
			            				+ jObject.getString("Ville"));
		            		} else {
		            			map.put("Adresse3", "");
		            		}
		            		
		            		// On récupère les PHOTOGRAPHIES qui est facultattive
		            		if (jObject.getString("Miniature")!="null") {
		            			map.put("Photographie", jObject.getString("Miniature"));
		            		}
		            		
		            		// On récupère les le service_id qui est facultattive
		            		if (jObject.getString("Serviceid")!="null") {
		            			JSONObject objService = jObject.getJSONObject("Serviceid");
		            			if (objService.getString("Id")!="null") {
			            			map.put("ServiceId", objService.getString("Id"));
			            			marker.put("service_id", objService.getString("Id"));
			            		}
		            		}
		            		
		            		// On récupère les la distance qui est facultattive
		            		if (jObject.getString("Distance")!="null") {
		            			map.put("Distance", jObject.getString("Distance"));
		            		}
		            		
		            		// On récupère les la note qui est facultattive
		            		if (!jObject.getString("AverageRating").equals("-1")) {
		            			map.put("AverageRating", jObject.getString("AverageRating"));
		            		}
		            		
		            		// On récupère les le nombre d'avis qui est facultattive
		            		if (!jObject.getString("NbAvisList").equals("0")) {
		            			map.put("NbAvisList", jObject.getString("NbAvisList"));
		            		}
		            		
		            		// On ajoute les éléments au tableau de données
		            		listItem.add(map);
		            		
		            		// On ajoute les éléments au tableau de données pour la carte
		            		jArrayResult.add(marker);
		            	}
		            }
				} catch(JSONException e){e.printStackTrace();}
		
		    return 1;        
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Si on a des données
			if (result == -1) {
				Toast.makeText(MyApplication.getAppContext(), MyApplication.getAppContext().getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
			} else if (result != 0) {
				// Appel de la fonction JS de pour mettre des markers
				updateMap();
			}
			// The dialog is hidden in every case. Markers are updated only when results came back.
			if (dialog.isShowing()) { dialog.hide(); }
		}
	}

	
	 
	public static class eventListeners { 
		@SuppressWarnings("unused")
		public void info(String msg) {
			return;
		}
		
		@SuppressWarnings("unused")
		public void voirFiche(String msg) {
			JSONObject jObject;
			try {
				// msg must be a JSON object with "id". Otherwise the exception is printed and
				// nothing is opened.
				jObject = new JSONObject(msg);
				// si c'est une tablette et que l'on est en mode paysage
				if(Bwt.isBigScreenLandscape()) {
					// The last argument is true only on a large screen in landscape.
					SetMap.bwt.ouvreFiche("0", jObject.getString("id"), true);
				} else {
					SetMap.bwt.ouvreFiche("0", jObject.getString("id"), false);
				}
			} catch (JSONException e) { e.printStackTrace(); }
	    }
		
		@SuppressWarnings("unused")
		public void displayAppellation(String msg) {
			JSONObject jObject;
			try {
				jObject = new JSONObject(msg);
				// on affiche le nom de l'appelation
				SetMap.bwt.displayName(jObject.getString("name"));
			} catch (JSONException e) { e.printStackTrace(); }
	    }
		
		@SuppressWarnings("unused")
		public void isLoaded() {
			
			// 1. Affichage de la carte
        	webViewMapSaved.loadUrl("javascript:fromWifi=false;initMarkersSingle(true);ZoomMap("+zoom+")");
        	
        	// 2. Ajout des événéments permettant de prendre un screenshot
        	Handler mHandler = new Handler();	
        	// The capture runs 3000 ms after the calls above. Whatever the WebView has drawn by
        	// then is what gets stored as the offline image.
        	mHandler.postDelayed(new Runnable() {
    			public void run() {
    				// The bitmap is sized to the WebView at 4 bytes per pixel. For example,
    				// 1080x1500 takes about 6.5 MB before compression.
    				Bitmap b = Bitmap.createBitmap(webViewMapSaved.getWidth(), webViewMapSaved.getHeight(), Bitmap.Config.ARGB_8888);
    				Canvas c = new Canvas(b);
    				webViewMapSaved.draw(c);
    				
    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
    				// JPEG at quality 100, then Base64 with DEFAULT flags, which wraps lines and
    				// makes the text about a third larger than the bytes.
    				b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    				String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    				
    				
    				// Ouvre la db
    				db.open();
    				// The map is rewritten only if a row already exists for mapId: delete, then
    				// save with the same id, request and new image. CarnetV.needRefresh is set
    				// only when the delete removed at least one row.
    				Cursor cursor = db.recupererCarte(mapId);
    				// Si trouvee, on remplace la carte avec son image
    				if (cursor != null && cursor.moveToFirst()) {
    					if (db.supprimerCarte(mapId) > 0) {
    						db.sauverBddCarte(mapId, request, encodedImage);
    						CarnetV.needRefresh = true;
    					}
    				}
    				cursor.close();
    				db.close();
    			}
        	}, 3000);
			
			return;
		}
		

	}

   
}
