package com.fenritec.bwt;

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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for adding a folder: posts the entered name with the user id to the web service, then
 * closes once the folder is added, or says that it failed and stays.
 */
public class CarnetVAddFolder extends Fragment {

	private TextView tvCategorie;
	private Button buttonSave;
	private EditText editTextPortfolioFolderName;
	private SharedPreferences preferences;
	private String Uid;
	private Dialog dialog;

	public CarnetVAddFolder() {
		super();
	}

	public CarnetVAddFolder(String idUser) {
		this.Uid = idUser;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActivity().getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
		// Set dialog (progressbar) from BwtActivity
		dialog = BwtActivity.dialog;

		// An "uid" extra on the activity intent takes precedence over the id given to the
		// constructor; with no such extra the constructor value is kept.
		if (getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("uid"))
			Uid = getActivity().getIntent().getExtras().getString("uid");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// No call for super()
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.portfolio_addfolder, container, false);

		tvCategorie = (TextView) v.findViewById(R.id.textViewCategorie);
		tvCategorie.setText(getString(R.string.portfolio_add_folder).toUpperCase());
		buttonSave = (Button) v.findViewById(R.id.buttonSave);
		editTextPortfolioFolderName = (EditText) v
				.findViewById(R.id.editTextPortfolioFolderName);

		Bwt.setOnFocusListener(editTextPortfolioFolderName);
		
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send to Ws once a folder name has been entered
				if (editTextPortfolioFolderName.getText().toString().length() > 0) {
					JSONObject jObject = new JSONObject();
					try {
						jObject.put("Uid", Uid);
						jObject.put("Nom", editTextPortfolioFolderName.getText().toString());
						new FolderAdd().execute(jObject.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		return v;
	}
	
	/**
	 * Shows the shared progress dialog, posts the JSON body, then leaves the screen when the
	 * folder was added (1), or says that it failed (0).
	 */
	private class FolderAdd extends AsyncTask<String, Void, Integer> {
			@Override
			protected void onPreExecute() {
				dialog.setCancelable(false);
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Back cancels the task and closes the dialog. Any other key returns
						// false, so normal handling goes on.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							cancel(true);
							dialog.dismiss();
							return true;
						}
						return false;
					}
				});
				dialog.show();
			}
	   
			@Override
			protected Integer doInBackground(String... params ) {
				
		        InputStream is = null;
		        String result = "";
		        
				try { 
			    	HttpClient httpclient = new DefaultHttpClient();
			        // The URL is the "ws_host" preference followed by
			        // "ws_url_portfolio_add_folder", and each defaults to an empty string.
			        HttpPost httppost = new HttpPost(preferences.getString("ws_host", "") + preferences.getString("ws_url_portfolio_add_folder", ""));
		            // Passing data
			        httppost.setEntity(new StringEntity(params[0]));
			        // Setting charset
			        httppost.setHeader(HTTP.CONTENT_TYPE, "application/json; charset=UTF-8");
		            // Getting inputstream
			        HttpResponse response = httpclient.execute(httppost);
		            HttpEntity entity = response.getEntity();
		            is = entity.getContent();
				} catch(Exception e) {}								
				
				// If the request failed, is is still null here, so this read throws and the
				// exception is swallowed, leaving result empty.
				try {
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		            	sb.append(line + "\n");
		            }
		            result = sb.toString();
				} catch(Exception e) {}
				// Closed even when the read failed, which releases the connection
				try { if (is != null) is.close(); } catch(Exception e) {}
				// 1 only for the new folder: an empty result (failed request or read) does not
				// parse, and a refused one carries a "FaultType".
				try {
					return new JSONObject(result).has("FaultType") ? 0 : 1;
				} catch(JSONException e) {
					return 0;
				}
			}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Close modal (progressbar)
			if (dialog.isShowing())
				dialog.hide();
			
			// Nothing was added: say so and stay on this screen
			if (result == 0) {
				Toast.makeText(getActivity(), getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
				return;
			}
			
			// Refresh Layout
			CarnetV.needFullRefresh = true;
			
			// Leave this screen
			if (Bwt.isBigScreenLandscape())
				getActivity().finish();
			else
				getActivity().getSupportFragmentManager().popBackStack();
		}
	}

}
