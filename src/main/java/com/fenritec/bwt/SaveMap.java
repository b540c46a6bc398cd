/*
 * Lets the user save the current map search as a favourite in a portfolio folder. The map's JSON
 * settings and preview bitmap come either from the two-argument constructor or, in onCreate, from
 * the activity's "json" intent extra plus BwtActivity.bitmapMap. onCreateView fills in a default
 * name and starts getPortfolioFoldersTask, which downloads the user's folders into the spinner.
 * Picking a folder sets IdDossier and enables the save button. A click then builds a request from
 * jsonMapValues and posts it through MapFavoriteAdd, which stores the server's reply and a Base64
 * JPEG of the bitmap in the local database.
 */
package com.fenritec.bwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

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

public class SaveMap extends Fragment {
	private TextView tvCategorie;
	private ImageView imageViewMapPreview;
	private Spinner spinnerChooseFolder;
	private EditText editTextMapName;
	private DBAdapter db;
	private SharedPreferences preferences;
	private Button buttonSave;
	/**
	 * Id of the folder picked in the spinner, sent as SousDossierId; it stays null until
	 * onItemSelected runs, and the save button stays disabled until then.
	 */
	private String IdDossier;
	/**
	 * One map per server entry, holding "dossier_name" and "dossier_id" when present; the spinner
	 * position indexes this list directly.
	 */
	private ArrayList<HashMap<String, Object>> FolderList;
	/**
	 * Folder names shown in the spinner; they line up with FolderList by index only while every
	 * server entry carries a Nom.
	 */
	private ArrayList<String> FolderListToDisplay;
	private JSONObject jsonMapValues;
	private Bitmap bitmapMap;
	/**
	 * Static progress dialog shared by both tasks and rebuilt in each onCreate, so a task shows
	 * whichever fragment instance created it last.
	 */
	private static Dialog dialog;

	/**
	 * Public no-argument constructor used when the framework re-creates the fragment; in that case
	 * the map data can only come from the intent extras read in onCreate.
	 */
	public SaveMap() {

	}

	public SaveMap(JSONObject json, Bitmap viewBitmap) {
		this.jsonMapValues = json;
		this.bitmapMap = viewBitmap;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		db = new DBAdapter(getActivity());
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// When the hosting intent carries "json", it replaces the constructor values, and the
		// bitmap is taken from the static BwtActivity.bitmapMap; bad JSON is only logged, leaving
		// the earlier values in place.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("json")) {
				try {
					jsonMapValues = new JSONObject(extras.getString("json"));
					bitmapMap = BwtActivity.bitmapMap;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		dialog = new Dialog(getActivity(), R.style.NewDialog);
		dialog.setContentView(R.layout.customdialog);
	}

	/**
	 * Writes nothing to the bundle, so a re-created fragment gets its data back only through
	 * onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.savemap, container, false);

		tvCategorie = (TextView) v.findViewById(R.id.textViewCategorie);
		tvCategorie.setText(getString(R.string.add_to_portfolio).toUpperCase());

		spinnerChooseFolder = (Spinner) v.findViewById(R.id.spinnerChooseFolder);
		buttonSave = (Button) v.findViewById(R.id.buttonSave);
		// Stays disabled until the folder spinner reports a selection, which guarantees IdDossier
		// is set before any request is built.
		buttonSave.setEnabled(false);

		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty name the click does nothing.
				if (editTextMapName.getText().toString().length() > 0) {
					JSONObject object = new JSONObject();
					try {
						// Same "savedId" preference that getPortfolioFoldersTask appends to the
						// folder-list URL.
						object.put("Uid", preferences.getString("savedId", ""));
						object.put("Nom", editTextMapName.getText().toString());
						// With org.json, put with a null value removes the key instead of storing
						// JSON null, so every optional field that is missing here is simply left
						// out of the request.
						if (jsonMapValues.has("NbElemPage")) {
							object.put("NbElemPage", jsonMapValues.getString("NbElemPage"));
						} else {
							object.put("NbElemPage", null);
						}
						// Langues, FiltreTypeList, search, lat, lng and zoom must be present; if
						// one is missing, getString throws, the catch logs it and no request is
						// sent.
						object.put("Langues", jsonMapValues.getString("Langues"));
						object.put("FiltreTypeList", jsonMapValues.getString("FiltreTypeList"));
						object.put("StartDate", null);
						object.put("EndDate", null);
						object.put("Recherche", jsonMapValues.getString("search"));
						if (jsonMapValues.has("SortField")) {
							object.put("SortField", jsonMapValues.getString("SortField"));
						} else {
							object.put("SortField", null);
						}
						if (jsonMapValues.has("SortOrder")) {
							object.put("SortOrder", jsonMapValues.getString("SortOrder"));
						} else {
							object.put("SortOrder", null);
						}
						// Each coordinate passes through Bwt.restrictDecimal and is sent twice,
						// once as the map position and once as the search position.
						object.put("Latitude", Bwt.restrictDecimal(jsonMapValues.getString("lat")));
						object.put("LatitudeRech", Bwt.restrictDecimal(jsonMapValues.getString("lat")));
						object.put("LongitudeRech", Bwt.restrictDecimal(jsonMapValues.getString("lng")));
						object.put("Longitude", Bwt.restrictDecimal(jsonMapValues.getString("lng")));
						object.put("Zoom", jsonMapValues.getString("zoom"));
						if (jsonMapValues.has("Rayon")) {
							object.put("Rayon", jsonMapValues.getString("Rayon"));
						} else {
							object.put("Rayon", null);
						}
						object.put("SousDossierId", IdDossier);
						object.put("ItineraireDepart", null);
						object.put("ItineraireArrivee", null);
						if (jsonMapValues.has("Categorie")) {
							object.put("Categorie", jsonMapValues.getString("Categorie"));
						} else {
							object.put("Categorie", null);
						}

						// The JSON text becomes params[0] of doInBackground.
						new MapFavoriteAdd().execute(object.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		imageViewMapPreview = (ImageView) v.findViewById(R.id.imageViewMapPreview);
		imageViewMapPreview.setImageBitmap(bitmapMap);

		editTextMapName = (EditText) v.findViewById(R.id.editTextMapName);
		Bwt.setOnFocusListener(editTextMapName);
		// Default name is the localized "map" string, the current date and the current time,
		// joined by underscores.
		editTextMapName.setText(getString(R.string.map) + "_" + Bwt.changeLocalCurrentDate() + "_" + Bwt.changeLocalCurrentTime());
		new getPortfolioFoldersTask().execute();
		return v;
	}

	/**
	 * Posts the favourite to the portfolio service and, unless the reply carries FaultType, stores
	 * the reply and the preview image locally.
	 */
	private class MapFavoriteAdd extends AsyncTask<String, Void, Integer> {

		/**
		 * Stays "" when the request, the read or both fail, so onPostExecute can tell failure
		 * apart by the parse error.
		 */
		private String resultat = "";

		protected void onPreExecute() {
			dialog.setCancelable(false);
			// Back cancels the task and closes the dialog; doInBackground checks isCancelled
			// between steps, but onPostExecute does not run once a task is cancelled.
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						cancel(true);
						dialogInterface.dismiss();
						return true;
					}
					return false;
				}
			});
			// Show progress dialog
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			InputStream is = null;
			// The endpoint is the "ws_host" preference followed by "ws_url_portfolio_createmap";
			// any network error is swallowed and leaves is null.
			if (!isCancelled()) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(preferences.getString("ws_host", "") + preferences.getString("ws_url_portfolio_createmap", ""));
					httppost.setEntity(new StringEntity(params[0]));
					httppost.setHeader("Content-Type", "application/json; charset=UTF-8");
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
				} catch (Exception e) {
				}
			}

			// Convert response to string using String Builder
			if (!isCancelled()) {
				try {
					// A null stream makes this throw, and the empty catch leaves resultat as "".
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;

					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}

					resultat = sb.toString();
				} catch (Exception e) {
				}
			}
			// Closed even when the read failed or was skipped, which releases the connection
			try { if (is != null) is.close(); } catch (Exception e) {}

			// The returned value is not read by onPostExecute; success or failure is judged from
			// resultat alone.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				// When the request or the read failed, resultat is still "", which fails to parse;
				// the catch below then says so and nothing is stored.
				JSONObject json = new JSONObject(resultat);

				// A FaultType field marks a server-side error, and its text is shown as is.
				if (json.has("FaultType")) {
					new AlertDialog.Builder(getActivity())
							.setMessage(json.getString("FaultType")).setPositiveButton(getString(R.string.button_ok), null).show();
				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// JPEG at quality 100, encoded with Base64 so it can be stored as text next to
					// the raw reply under the server's Id.
					bitmapMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
					db.open();
					// getInt throws when the reply has no Id, which lands in the catch below and
					// shows the network alert.
					db.sauverBddCarte(json.getInt("Id"), resultat, encodedImage);
					db.close();
					new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.search_map_saved))
							.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// On a large landscape screen the fragment has its own
									// activity, so that activity is finished; otherwise the
									// fragment is popped from the back stack.
									if (Bwt.isBigScreenLandscape()) {
										getActivity().finish();
									} else {
										getActivity().getSupportFragmentManager().popBackStack();
									}
								}
							}).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				new AlertDialog.Builder(getActivity())
						.setMessage(getString(R.string.alert_no_network)).setPositiveButton(getString(R.string.button_ok), null).show();
			}

		}
	}

	/**
	 * Downloads the user's portfolio folders and binds them to the spinner; onPreExecute must run
	 * first because it creates the lists that doInBackground fills.
	 */
	public class getPortfolioFoldersTask extends AsyncTask<Void, Void, Integer> {
		private String result;
		/**
		 * Shadows the fragment's field but reads the same default preferences.
		 */
		private SharedPreferences preferences;
		private HashMap<String, Object> map;
		private String Uid;

		protected void onPreExecute() {
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			Uid = preferences.getString("savedId", "");

			// Fresh lists on each run, so a second run does not duplicate entries.
			FolderList = new ArrayList<HashMap<String, Object>>();
			FolderListToDisplay = new ArrayList<String>();

			dialog.setCancelable(false);
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						cancel(true);
						dialogInterface.dismiss();
						return true;
					}
					return false;
				}
			});
			// Show progress dialog
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... arg) {

			InputStream is = null;
			if (!isCancelled()) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					// URL is host, list path, "/", then the user id, for example host + path +
					// "/42" for id 42.
					HttpGet httpget = new HttpGet(preferences.getString("ws_host", "") + preferences.getString("ws_url_list_folder", "") + "/" + Uid);
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
				} catch (Exception e) {
				}
			}

			if (!isCancelled()) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;

					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}

					result = sb.toString();
				} catch (Exception e) {
				}

			}
			// Closed even when the read failed or was skipped, which releases the connection
			try { if (is != null) is.close(); } catch (Exception e) {}

			// result stays null when the request or the read failed
			if (!isCancelled() && result != null) {
				try {
					JSONArray jArrayResult = new JSONArray(result);
					if (jArrayResult != null) {
						if (jArrayResult.length() > 0) {
							for (int i = 0; i < jArrayResult.length(); i++) {
								// An entry without Nom is still added to FolderList but not to the
								// display list, which shifts later indices.
								map = new HashMap<String, Object>();
								if (jArrayResult.getJSONObject(i).has("Nom")) {
									map.put("dossier_name", jArrayResult.getJSONObject(i).getString("Nom"));
									FolderListToDisplay.add(jArrayResult.getJSONObject(i).getString("Nom"));
								}
								if (jArrayResult.getJSONObject(i).has("Id")) {
									map.put("dossier_id", jArrayResult.getJSONObject(i).getString("Id"));
								}
								FolderList.add(map);
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return 1;
		}

		/**
		 * A failed download still reaches the adapter code below, with empty lists and an empty
		 * spinner.
		 */
		protected void onPostExecute(Integer resultat) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// No folder list (failed request or read): say so, as saving needs a folder
			if (result == null) {
				new AlertDialog.Builder(getActivity())
						.setMessage(getString(R.string.alert_no_network)).setPositiveButton(getString(R.string.button_ok), null).show();
			}
			// Binds the names directly; the adapter holds the same list object that doInBackground
			// filled.
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, FolderListToDisplay);
			spinnerChooseFolder.setAdapter(adapter);

			spinnerChooseFolder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					// position du Spinner
					HashMap<String, Object> folder = FolderList.get(position);
					IdDossier = folder.get("dossier_id").toString();
					// A selection is the only place that enables saving.
					buttonSave.setEnabled(true);
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}
}
