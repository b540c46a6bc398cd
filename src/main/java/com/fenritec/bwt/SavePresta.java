/*
 * Lets the user pick a folder from a list fetched from a web service and post the current item's
 * id into it, then stores the item's JSON locally when the server accepts. onCreate takes the item
 * id and JSON from the host activity's intent extras and builds the progress dialog. onCreateView
 * builds the form and starts the folder task, whose result fills the spinner; choosing an entry
 * records its id and enables the save button. The save button builds a JSON body and runs the add
 * task, which posts it and, on a reply of true, writes the record through DBAdapter and leaves the
 * screen. Both tasks share the static dialog and read the server address from default shared
 * preferences.
 */
package com.fenritec.bwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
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

public class SavePresta extends Fragment {

	// DB + User Preferences
	private DBAdapter db;
	private SharedPreferences preferences;
	/**
	 * Defaults to empty, and onPostExecute writes to the database only when it is non-empty, so a
	 * screen opened without JSON still posts to the server but stores nothing locally.
	 */
	private String jsonSaved = "";

	// UI Elements
	private TextView tvCategorie;
	private Spinner spinnerChooseFolder;
	private Button buttonSave;
	/**
	 * Static, so it is shared by both tasks and by every instance; each onCreate replaces it, and
	 * the tasks show and dismiss whichever dialog the latest instance created.
	 */
	private static Dialog dialog;

	// Workflow
	private int idPresta;
	/**
	 * Set only by the spinner listener and stays null until a folder is chosen; the save button is
	 * enabled only in that same listener, so a click always sends a chosen id.
	 */
	private String IdDossier;
	private ArrayList<String> FolderListToDisplay;
	/**
	 * The spinner shows FolderListToDisplay but its position is used to index FolderList, so the
	 * two line up only while every returned entry has a Nom field.
	 */
	private ArrayList<HashMap<String, Object>> FolderList;


	// Empty Constructor
	public SavePresta() {}

	// Constructor
	public SavePresta(int id, String json) {
		// These values can still be replaced in onCreate by intent extras named Id and Json.
		this.idPresta = id;
		this.jsonSaved = json;
	}


	// OnCreate
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Init
		db = new DBAdapter(getActivity());
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// Params
		Bundle extras = getActivity().getIntent().getExtras();
		// Extras override the constructor arguments key by key; a missing key keeps the earlier
		// value, for example the constructor's id when only Json is passed.
		if(extras != null) {    	
			if(extras.containsKey("Id")) {
				this.idPresta = extras.getInt("Id");
			}

			if(extras.containsKey("Json")) {
				this.jsonSaved = extras.getString("Json");
			}
		}

		// Dialog
		dialog = new Dialog(getActivity(), R.style.NewDialog);
		// The dialog is only built here; each task configures, shows and dismisses it.
		dialog.setContentView(R.layout.customdialog);

	}


	/*
	 * (SUB) CLASS - Add To Favorite
	 */

	private class PrestaFavoriteAdd extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// Touches outside cannot close the dialog, but the back key cancels this task and
			// dismisses it; returning true consumes the key so the fragment is not popped as well.
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					boolean returnValue = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						PrestaFavoriteAdd.this.cancel(true);
						dialogInterface.dismiss();
						returnValue = true;
					}
					return returnValue;
				}
			});
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			InputStream is = null;
			String result =""; 

			boolean ok = false;

			// http post para
			if(!isCancelled()) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					// The URL joins two preferences that default to empty; if both are unset the
					// URL is empty, execute throws, the catch leaves ok false, and the task
					// returns 0.
					HttpPost httppost = new HttpPost(preferences.getString("ws_host", "") + preferences.getString("ws_url_portfolio_addpresta", ""));
					// params[0] is the JSON body built by the save button.
					httppost.setEntity(new StringEntity(params[0]));
					httppost.setHeader("Content-Type","application/json; charset=UTF-8");
					HttpResponse response = httpclient.execute(httppost);  
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					// ok marks that a stream was obtained, so the read step below runs only when
					// is is non-null.
					ok = true;
				} catch(Exception e){}
			}


			// Convert response to string
			if(!isCancelled()) {
				if (ok) {
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						is.close();
						result = sb.toString();
					} catch (Exception e) {}
				}
			}


			// Only a body whose trimmed text parses as true (case-insensitive) counts as success:
			// "true\n" trims to "true" and gives 1, while "1", "OK" or an empty result give 0.
			return Boolean.parseBoolean(result.trim()) ? 1 : 0;
		}

		@Override
		protected void onPostExecute(Integer resultat) {

			// Dialog
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// A failed add stores nothing and leaves the form open.
			if (resultat == 0) {
				new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.presta_favorite_ko)).setPositiveButton(getString(R.string.button_ok), null).show();
				return;
			}

			// Add Fiche in Database
			if (jsonSaved != null && jsonSaved.length() > 0){
				// The database is opened and closed around this single write.
				db.open();
				db.sauverBddFiche(idPresta, jsonSaved);
				db.close();
			}

			// Alert
			new AlertDialog.Builder(getActivity())
			.setMessage(getString(R.string.presta_favorite_ok))
			.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// On a large landscape screen the whole host activity is finished; otherwise
					// only the top back-stack entry is popped, returning to the previous fragment.
					if(Bwt.isBigScreenLandscape()) {
						getActivity().finish();
					} else {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
			}).show();

		}
	}



	/*
	 * (SUB) CLASS - GetPortfolioFolders
	 */

	public class getPortfolioFoldersTask extends AsyncTask<Void, Void, Integer> {

		private HashMap<String, Object> map;
		/**
		 * Kept as a field so onPostExecute can see whether any reply text arrived.
		 */
		private String result = "";

		// User Preferences
		private SharedPreferences preferences;
		/**
		 * This task reads its own preferences from the activity rather than the outer field; the
		 * saved id is appended as a path segment, so host "h", list URL "/f" and id "42" give
		 * "h/f/42".
		 */
		private String Uid;

		// Before Execution
		@Override
		protected void onPreExecute() {
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			Uid = preferences.getString("savedId", "");

			// Reset
			FolderList = new ArrayList<HashMap<String, Object>>();
			FolderListToDisplay = new ArrayList<String>();

			// Dialog
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					boolean returnValue = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						getPortfolioFoldersTask.this.cancel(true);
						dialogInterface.dismiss();
						returnValue = true;
					}
					return returnValue;
				}
			});
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... value) {
			InputStream is = null;

			// http get
			boolean ok = false;
			if(!isCancelled()) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(preferences.getString("ws_host", "") + preferences.getString("ws_url_list_folder", "") + "/" + Uid);
					HttpResponse response = httpclient.execute(httpget);  
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					ok = true;
				} catch(Exception e){}
			}


			// Convert response to string
			if(!isCancelled()) {
				if (ok) {
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						is.close();
						result = sb.toString();
					} catch (Exception e) {}
				}
			}


			// Build Hashmap
			if(!isCancelled()) {
				try {
					// An empty result makes this constructor throw a JSONException, which is
					// caught, so both lists stay empty after a failed fetch.
					JSONArray jArrayResult = new JSONArray(result);
					if(jArrayResult != null) {
						if(jArrayResult.length() > 0) {
							for (int i = 0; i < jArrayResult.length();i++){
								// A new map for each entry keeps entries from sharing one map;
								// every element is added to FolderList even if it has neither
								// field.
								map = new HashMap<String, Object>();

								// Get Foldername
								if(jArrayResult.getJSONObject(i).has("Nom")) {
									map.put("dossier_name", jArrayResult.getJSONObject(i).getString("Nom"));
									FolderListToDisplay.add(jArrayResult.getJSONObject(i).getString("Nom"));
								}

								// Get FolderId
								if(jArrayResult.getJSONObject(i).has("Id")) {
									map.put("dossier_id", jArrayResult.getJSONObject(i).getString("Id"));
								}

								// Add to list
								FolderList.add(map);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


			// The return value is always 1; onPostExecute decides from result and the lists
			// instead.
			return 1;
		}


		@Override
		protected void onPostExecute(Integer resultat) {

			// Dialog
			if (dialog.isShowing()) {
				dialog.dismiss();
			}


			// An empty answer means the folders could not be fetched.
			if (result.length() == 0) {
				new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.alert_no_network)).setPositiveButton(getString(R.string.button_ok), null).show();
			}

			// Update GUI
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, FolderListToDisplay);
			spinnerChooseFolder.setAdapter(adapter);
			spinnerChooseFolder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					// The selected position indexes FolderList directly, relying on the alignment
					// noted on the list fields.
					HashMap<String, Object> folder = FolderList.get(position);
					IdDossier = folder.get("dossier_id").toString();
					buttonSave.setEnabled(true);
				}
				public void onNothingSelected(AdapterView<?> parent) {}
			});

		}
	}


	// On Save
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}


	// View Creation
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.savepresta, container, false);

		/*
		 *  Text Views
		 */

		tvCategorie = (TextView) v.findViewById(R.id.textViewCategorie);
		tvCategorie.setText(getString(R.string.add_to_portfolio).toUpperCase());

		/*
		 * Spinner ChooseFolder
		 */
		spinnerChooseFolder = (Spinner) v.findViewById(R.id.spinnerChooseFolder);

		/*
		 * Save Button
		 */
		buttonSave = (Button) v.findViewById(R.id.buttonSave);
		// Disabled until the spinner reports a selection, so no body is sent without a folder id.
		buttonSave.setEnabled(false);
		buttonSave.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				JSONObject entry = new JSONObject();
				try {
					// The body carries the saved user id, the item id from onCreate, and the
					// folder id from the spinner.
					entry.put("Uid", preferences.getString("savedId", ""));
					entry.put("IdFiche", idPresta);
					entry.put("SousDossierId", IdDossier);

					// A new task is created on each click because an AsyncTask instance can be
					// executed only once.
					new PrestaFavoriteAdd().execute(entry.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});


		// Load the folder list
		new getPortfolioFoldersTask().execute();


		return v;
	}
}
