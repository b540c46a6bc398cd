/*
 * Writes fixed default settings into the app's default shared preferences each time an instance is
 * built. These cover the map centre, bounds and zoom, search defaults, the web-service host and
 * endpoint paths, and JSON lists of the seven place categories and their map filters. Every value
 * is stored as a String, so readers must parse numbers and JSON themselves. Each call overwrites
 * these keys, replacing any value other code saved under the same name, and leaves other keys
 * alone. The public static fields hold further settings that are read directly rather than through
 * preferences.
 */
package com.fenritec.bwt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationBwt {

	/**
	 * Obtained once in the constructor; every key below is written through one editor taken from
	 * it.
	 */
	private final SharedPreferences preferences;

	public static int marginForPupop = 80;
	/**
	 * Seven flags, one per position; the first four are true and the last three false.
	 */
	public static boolean[] handicapLabelEnable = {true,true,true,true,false,false,false};
	/**
	 * Kept as a literal JSON array of objects with Id and IconName, not stored in preferences, so
	 * a reader must parse it itself.
	 */
	public static String languages_list = "[{\"Id\" : 79,\"IconName\" : \"fr_FR\"},{\"Id\" : 6, \"IconName\" : \"de_DE\"},{\"Id\" : 46, \"IconName\" : \"zh_CN\"},{\"Id\" : 71, \"IconName\" : \"es_ES\"},{\"Id\" : 114, \"IconName\" : \"it_IT\"},{\"Id\" : 116, \"IconName\" : \"ja_JP\"},{\"Id\" : 165, \"IconName\" : \"no_NO\"},{\"Id\" : 178, \"IconName\" : \"nl_NL\"},{\"Id\" : 185, \"IconName\" : \"pt_PT\"},{\"Id\" : 189, \"IconName\" : \"en_GB\"},{\"Id\" : 190, \"IconName\" : \"ru_RU\"}]";
	
	public ConfigurationBwt(Context context) {

		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Puts are buffered in this single editor and reach storage only at the final commit; an
		// exception escaping the constructor before then leaves the stored preferences unchanged.
		SharedPreferences.Editor editor = preferences.edit();

		//Gere les points jeux concours
		editor.putString("enable_jeux_concours",  "1");

		// Parametrage carte
		editor.putString("kml_wine_url", "http://kml.host.example/data/map.kmz");
		// The centre lies inside the bounding box set below: latitude 44.843 is between 44.3 and
		// 45.5, and longitude -0.575 is between -1.15 and 0.5.
		editor.putString("map_center_lat", "44.843");
		editor.putString("map_center_lon", "-0.575");
		editor.putString("map_default_zoom", "8");

		editor.putString("map_bottom_left_corner_lat", "44.3");
		editor.putString("map_bottom_left_corner_lon", "-1.15");

		editor.putString("map_top_right_corner_lat", "45.5");
		editor.putString("map_top_right_corner_lon", "0.5");

		// Numbers such as zoom "8" and radius "20" are stored as text like every other value here,
		// so readers must convert them.
		editor.putString("default_radius", "20");

		//service des prestataires	
		editor.putString("ws_host", "http://ws.vineyard-guide.example/");

		// These paths are only stored here and are relative to ws_host; callers combine them with
		// the host.
		editor.putString("ws_url_presta_category", "/ConfigurationService.svc/GetServices");
		editor.putString("ws_url_presta_search", "/PrestataireService.svc/SearchFiche");
		editor.putString("ws_url_presta_cluster_search", "/PrestataireService.svc/ClusterSearch");

		editor.putString("ws_url_presta_details", "/PrestataireService.svc/GetFiche");
		editor.putString("ws_url_presta_details_i18n", "/PrestataireService.svc/GetFicheI18N");

		//porte cartes
		editor.putString("ws_url_portfolio_addpresta", "/PortecarteService.svc/AddFiche"); //ajoute une presta dans le porte carte
		editor.putString("ws_url_portfolio", "/PortecarteService.svc/GetPortecarte"); //recupere le porte carte de l'utilisateur
		editor.putString("ws_url_portfolio_createmap", "/PortecarteService.svc/CreateCarte");
		editor.putString("ws_url_portfolio_delete_favorite", "/PortecarteService.svc/DeleteFiche");

		editor.putString("ws_url_portfolio_delete_card", "/PortecarteService.svc/DeleteCarte"); //supprime un porte cartes
		editor.putString("ws_url_portfolio_gestion_carnet", "/PortecarteService.svc/GestionCarnetvoyage");

		editor.putString("ws_url_portfolio_add_folder", "/PortecarteService.svc/AddFolder");
		//utilisateur

		editor.putString("ws_url_delete_user", "/AccountService.svc/DeleteUser");

		editor.putString("ws_url_mailparameters", "/AccountService.svc/Authentification");

		editor.putString("ws_url_addavis", "/AvisService.svc/AddAvis");
		editor.putString("ws_url_wifipoint", "/PrestataireService.svc/GetBorneWifi");
		editor.putString("ws_url_fiche_by_IdSmart", "/PrestataireService.svc/GetFicheByIdSmart");
		editor.putString("ws_url_list_folder", "/PortecarteService.svc/GetListFolder");

		editor.putString("ws_url_changepassword", "/AccountService.svc/AuthChangePwd");
		editor.putString("ws_url_forgotpassword", "/AccountService.svc/ForgotPwd");

		editor.putString("url_rate_app", "https://play.google.com/store/apps/details?id=com.fenritec.bwt&hl=fr");

		//parametrage des moteurs de recherche
		editor.putString("castle_price_max", "250");
		// Paging defaults are also text: the page starts at "1" and presta_max is "150".
		editor.putString("defaultPage", "1");
		editor.putString("presta_max", "150");

		editor.putString("defaultSortField", "Avis");
		editor.putString("defaultSortOrder", "DESC");

		editor.putString("database", "bwtcivb");
		// An empty JSON object, so a reader parsing it gets no filter entries.
		editor.putString("user_filter", "{}");

		editor.putString("aproximite", "0");
		try
		{

			// Each Nom is resolved from a string resource through the passed context, so the
			// stored names are in the locale active when the constructor runs.
			JSONArray categories_list = new JSONArray();
			JSONObject categorie1 = new JSONObject();
			categorie1.put("Id", 1);
			categorie1.put("Nom", context.getString(R.string.service_chateaux_et_caves));

			JSONObject categorie2 = new JSONObject();
			categorie2.put("Id", 2);
			categorie2.put("Nom", context.getString(R.string.service_restaurants_bars));

			JSONObject categorie3 = new JSONObject();
			categorie3.put("Id", 3);
			categorie3.put("Nom", context.getString(R.string.service_hebergement));

			JSONObject categorie4 = new JSONObject();
			categorie4.put("Id", 4);
			categorie4.put("Nom", context.getString(R.string.service_points_information));

			JSONObject categorie5 = new JSONObject();
			categorie5.put("Id", 5);
			categorie5.put("Nom", context.getString(R.string.service_visiter));

			JSONObject categorie6 = new JSONObject();
			categorie6.put("Id", 6);
			categorie6.put("Nom", context.getString(R.string.service_evenements));

			JSONObject categorie41 = new JSONObject();
			categorie41.put("Id", 41);
			categorie41.put("Nom", context.getString(R.string.service_experiences));

			categories_list.put(categorie1);
			categories_list.put(categorie2);
			categories_list.put(categorie3);
			categories_list.put(categorie4);
			categories_list.put(categorie5);
			categories_list.put(categorie6);
			// The insertion order fixes the array order: Ids 1 to 6, then 41.
			categories_list.put(categorie41);

			editor.putString("categories_list", categories_list.toString());

			// One boolean per category Id, keyed by the Id as a string from "1" to "41". All are
			// true, so every category starts enabled.
			JSONObject filters = new JSONObject();
			filters.put("1", true); //CHATEAUX;
			filters.put("2", true);  //RESTAURANTS_BARS;
			filters.put("3", true);  //HEBERGEMENTS;
			filters.put("4", true);  //POINTS_INFORMATION;
			filters.put("5", true);  //VISITES;
			filters.put("6", true);  //EVENEMENTS;
			filters.put("41", true);  //EXPERIENCES;
			editor.putString("mapFilters", filters.toString());
		} catch (JSONException e) {
			// A JSON error skips whichever of categories_list and mapFilters was not yet put;
			// everything put earlier still reaches the commit below.
			e.printStackTrace();
		}
		// commit writes synchronously, so the values can be read as soon as the constructor
		// returns.
		editor.commit();
	}
}
