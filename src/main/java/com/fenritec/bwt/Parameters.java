/*
 * A settings screen that lets the user log in with an email and password, log out, ask for a
 * password reset, change the password, read legal notices from a bundled HTML asset and resync the
 * local table of WiFi points. Each network action is an AsyncTask: onPreExecute shows the one
 * shared dialog built in onCreate, doInBackground builds a URL from the "ws_host" preference plus
 * a per-action path preference, fetches JSON and reduces it to an integer code, and onPostExecute
 * hides the dialog and shows a toast or alert for that code. The account lives in the
 * SharedPreferences keys savedPseudo, savedMail, savedId and isCreated, mirrored by fields of the
 * same names. Panels are swapped only by toggling the visibility of the inflated scroll views and
 * layouts.
 */
package com.fenritec.bwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
 * Implements LocationListener so the fragment itself is handed to Bwt.requestLocation and gets the
 * position fix in onLocationChanged.
 */
public class Parameters extends Fragment implements LocationListener {
	private SharedPreferences preferences;
	private LinearLayout linearLayoutDisconnect;
	private LinearLayout linearLayoutLogin;
	private DBAdapter db;
	private TextView forgotPassword;
	private ScrollView scrollViewGeneral;
	private ScrollView scrollViewForgotPassword;
	private ScrollView scrollViewMentions;
	private ScrollView scrollViewChangePassword;
	private Button disconnectButton;
	private Button sendForgotPassword;
	private TextView mailLabel;
	private TextView wifiLabel;
	private EditText mail;
	private EditText mail_change;
	private EditText old_pass;
	private EditText new_pass;
	private EditText passw;
	private EditText mail_forgot;
	private Button buttonSaveMail;
	private Button refreshWifi;
	private LocationManager lManager;
	/**
	 * These four hold the account fields parsed by saveMail until the outcome is known; saveMail
	 * and forgotMail both copy them into preferences, so they must be kept in step with the stored
	 * keys.
	 */
	private String savedPseudo;
	private String savedMail;
	private String savedId;
	private String isCreated;
	/**
	 * One dialog serves the location wait and every task; each onPreExecute installs its own key
	 * listener before show, so Back cancels whichever task set the listener last.
	 */
	private Dialog dialog;
	private Button buttonClose;
	private TextView textViewMentions;
	private WebView webViewMentions;
	private TextView textViewAppVersion;
	/**
	 * Stays empty if the package lookup fails, in which case the version label keeps only its
	 * fixed text.
	 */
	private String app_ver = "";
	
	/**
	 * Runs before onCreateView, so preferences, db, lManager and dialog already exist when the
	 * view's listeners and tasks use them.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		db = new DBAdapter(this.getActivity());
		lManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		dialog = new Dialog(getActivity(),R.style.NewDialog);
		dialog.setContentView(R.layout.customdialog);

		 /**
        *  Get the version of the application
        */
		try {
			// versionName from this app's own package info; the empty catch leaves app_ver at "".
			app_ver = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
	}
	
	/**
	 * Inflates the layout, binds the widgets, picks the login or logged-in panel from the stored
	 * keys and wires every button; nothing here contacts the network until a button is pressed.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.parameters, container, false);
		forgotPassword = (TextView) v.findViewById(R.id.buttonForgotPassword);
		scrollViewGeneral = (ScrollView) v.findViewById(R.id.scrollViewGeneral);
		scrollViewForgotPassword = (ScrollView) v.findViewById(R.id.scrollViewForgotPassword);
		scrollViewChangePassword = (ScrollView) v.findViewById(R.id.scrollViewChangePassword);
		linearLayoutDisconnect = (LinearLayout) v.findViewById(R.id.linearLayoutDisconnect);
		linearLayoutLogin = (LinearLayout) v.findViewById(R.id.linearLayoutLogin);
		mailLabel = (TextView) v.findViewById(R.id.textViewParametersEmailLabel);
		wifiLabel = (TextView) v.findViewById(R.id.textViewParametersWifiLabel);
		
		mailLabel.setText(getString(R.string.label_your_account).toUpperCase());
		wifiLabel.setText(getString(R.string.wifi_sync).toUpperCase());
		mail = (EditText) v.findViewById(R.id.editTextMail);
		// Prefills the stored email so a returning user only has to type a password.
		mail.setText(preferences.getString("savedMail", ""));
		passw = (EditText) v.findViewById(R.id.editTextPassword);
		// The password field always starts blank; no code in this fragment writes a password to
		// preferences.
		passw.setText("");
		buttonSaveMail = (Button) v.findViewById(R.id.buttonSaveMail);
		// Logged out means both savedMail and savedId are empty strings; if either holds a value
		// the disconnect panel and the connected-with label are shown instead.
		if(preferences.getString("savedMail", "").equals("") && preferences.getString("savedId", "").equals("")) {
			linearLayoutDisconnect.setVisibility(View.GONE);
			linearLayoutLogin.setVisibility(View.VISIBLE);
		}
		else {
			linearLayoutLogin.setVisibility(View.GONE);
			linearLayoutDisconnect.setVisibility(View.VISIBLE);
			TextView connected_with = (TextView) v.findViewById(R.id.connected_with);
			// Format string connected_with
			connected_with.setText(getString(R.string.connected_with)+" "+preferences.getString("savedMail",""));
		}
		Bwt.setOnFocusListener(mail);

		buttonSaveMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a non-empty email starts a login; an empty password is still sent as an
				// empty segment.
				if (mail.getText().toString().length() > 0)
				{
					// The order email, password must match urls[0] and urls[1] in
					// saveMail.doInBackground.
					new saveMail().execute(mail.getText().toString(),passw.getText().toString());			
				}			
			}
		});
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scrollViewGeneral.setVisibility(View.GONE);
				scrollViewForgotPassword.setVisibility(View.VISIBLE);
				scrollViewChangePassword.setVisibility(View.GONE);
				
			}
		});
		refreshWifi = (Button) v.findViewById(R.id.buttonSyncWifi);
		refreshWifi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike the task dialogs, Back here only dismisses the dialog, because no task
				// exists yet to cancel while the position is awaited.
				dialog.setCancelable(false);
				dialog.setOnKeyListener(new Dialog.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode,KeyEvent event) {
						if (keyCode== KeyEvent.KEYCODE_BACK)
			            {
							dialog.dismiss();
							return true;
			            }
						return false;
					}
				});
				// The dialog stays up until onLocationChanged or callBackLocationError hides it,
				// or Back dismisses it.
				dialog.show();
		        // Loading of coordinates
				Bwt.requestLocation(lManager, Parameters.this,new Callable<Integer>(){
					public Integer call()
					{
						// Delegates to the fragment method so the Callable has exactly the effect
						// of callBackLocationError.
						return callBackLocationError();
					}
				});
			}
		});
		// Legal notices
		webViewMentions = (WebView) v.findViewById(R.id.webViewMentions);
		textViewAppVersion = (TextView) v.findViewById(R.id.textViewAppVersion);
		// The label is "v " followed by app_ver and fixed text; an empty app_ver leaves only the
		// fixed parts.
		textViewAppVersion.setText("v "+app_ver+" - Example Studio");
		textViewMentions = (TextView) v.findViewById(R.id.textViewMentions);
		textViewMentions.setText(R.string.mentions_legales);
		scrollViewMentions = (ScrollView) v.findViewById(R.id.scrollViewMentions);
		textViewMentions.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Switches to the legal-notice panel and rereads the asset on every tap, so html
				// starts empty each time.
				scrollViewGeneral.setVisibility(View.GONE);
				scrollViewMentions.setVisibility(View.VISIBLE);
				String html="";

				try { 
					// Opens the French asset through BwtActivity's static context; readLine drops
					// line endings and the lines are concatenated without a separator.
					InputStream fStream = BwtActivity.mainContext.getResources().getAssets().open("mentions_legales-fr.html");
					BufferedReader in = new BufferedReader(new InputStreamReader(fStream));
					while(in.ready()){
						html = html+in.readLine();
					}
					in.close();
				}
				catch (IOException e){}
				webViewMentions.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
			}
		});
		buttonClose = (Button) v.findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns from the legal notices to the general panel.
				scrollViewMentions.setVisibility(View.GONE);
				scrollViewGeneral.setVisibility(View.VISIBLE);
				
			}
		});
		mail_forgot = (EditText) v.findViewById(R.id.editTextForgotMail);
		sendForgotPassword = (Button) v.findViewById(R.id.buttonSendForgotPassword);
		sendForgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a non-empty address starts the reset request.
				if (mail_forgot.getText().toString().length() > 0)
				{
					new forgotMail().execute(mail_forgot.getText().toString());
				}
			}
		});
		disconnectButton = (Button) v.findViewById(R.id.buttonDisconnect);
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resets to the logged-out layout from whichever panel is open and clears the
				// account keys plus savedLanguage by writing empty strings, which is what the test
				// in onCreateView treats as logged out.
				scrollViewForgotPassword.setVisibility(View.GONE);
				scrollViewChangePassword.setVisibility(View.GONE);
				linearLayoutDisconnect.setVisibility(View.GONE);
				scrollViewGeneral.setVisibility(View.VISIBLE);
				linearLayoutLogin.setVisibility(View.VISIBLE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("savedPseudo","");
				editor.putString("savedMail","");
				editor.putString("savedId","");
				editor.putString("isCreated","");
				editor.putString("savedLanguage","");
				// commit writes synchronously, so the keys are already empty when any later task
				// reads them.
				editor.commit();
				// The screen forgets the account too, so a later write of it (forgot password) keeps the user logged out
				savedPseudo = savedMail = savedId = isCreated = "";
			}
		});
		mail_change = (EditText) v.findViewById(R.id.editTextMail1);
		old_pass = (EditText) v.findViewById(R.id.editOldTextPassword);
		new_pass = (EditText) v.findViewById(R.id.editNewTextPassword);
		Button changePassord = (Button) v.findViewById(R.id.buttonChangePassword);
		changePassord.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The change-password form is refilled from the stored email and its password
				// fields cleared every time it opens.
				mail_change.setText(preferences.getString("savedMail",""));
				old_pass.setText("");
				new_pass.setText("");
				scrollViewForgotPassword.setVisibility(View.GONE);
				scrollViewGeneral.setVisibility(View.GONE);
				scrollViewChangePassword.setVisibility(View.VISIBLE);	
			}
		});
		Button sendChangePassword = (Button) v.findViewById(R.id.buttonSendNewPassword);
		sendChangePassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the email must be non-empty; the email, old and new passwords are passed in
				// the order changePassword reads them as urls[0], urls[1] and urls[2].
				if (mail_change.getText().toString().equals("") == false)
				{
					new changePassword().execute(mail_change.getText().toString(),old_pass.getText().toString(),new_pass.getText().toString());
				}
			}
		});
		
		Button cancelForgotPassword = (Button) v.findViewById(R.id.buttonCancelForgotPassword);
		cancelForgotPassword.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Both cancel buttons return to the general panel without touching preferences.
				scrollViewForgotPassword.setVisibility(View.GONE);
				scrollViewChangePassword.setVisibility(View.GONE);
				scrollViewGeneral.setVisibility(View.VISIBLE);
			}
		});
		Button cancelChangePassword = (Button) v.findViewById(R.id.buttonCancelChangePassword);
		cancelChangePassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scrollViewForgotPassword.setVisibility(View.GONE);
				scrollViewChangePassword.setVisibility(View.GONE);
				scrollViewGeneral.setVisibility(View.VISIBLE);
			}
		});
		return v;
	}
	/**
	 * The first fix ends the wait: updates are removed so later fixes start no further downloads,
	 * the static gettingPosition flag on BwtActivity is cleared, and GetWifiPoints is started; the
	 * Location value itself is not passed to the task.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
        // No new location detection
        lManager.removeUpdates(this);
        BwtActivity.gettingPosition = false;
        // hide keeps the dialog for reuse; GetWifiPoints.onPreExecute shows it again, since
        // execute calls onPreExecute on this thread before returning.
        if (dialog.isShowing()) dialog.hide();
		// Download WiFi Point web details
        new GetWifiPoints().execute();
    	
	
	}
    /**
     * Provider and status changes are ignored; only onLocationChanged and the error callable end
     * the wait.
     */
    public void onProviderDisabled(String provider)
    {
    
    }
    public void onProviderEnabled(String provider)
    {
    
    }
    public void onStatusChanged(String provider, int status, Bundle extras) 
    {
    
    }
    /**
     * Hides the dialog on the location error path; the 0 only satisfies the Callable<Integer>
     * signature and is not read by any code in this fragment.
     */
    public Integer callBackLocationError()
    {
    	if (dialog.isShowing()) dialog.hide();
    	return 0;
    }
    /**
     * Downloads the WiFi point list and replaces the local wifipoint table, returning 1 on success
     * and 0 for an empty list, a network or parse failure or a cancelled phase; after a Back press
     * AsyncTask calls onCancelled instead of onPostExecute, so no toast appears.
     */
    private class GetWifiPoints extends AsyncTask<String, Void, Integer>
    {
    	@Override
		protected void onPreExecute(){
	    	dialog.setCancelable(false);
	        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,KeyEvent event) {
					if (keyCode== KeyEvent.KEYCODE_BACK)
		            {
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
    	protected Integer doInBackground(String... urls)
    	{
    		// Each phase checks isCancelled, so a Back press stops work between phases; a failed
    		// phase leaves is null or result empty, the next phase's exception is caught, and the
    		// task ends with 0.
    		InputStream is = null;
    		String result = "";
			
    		//http get
    		if(!isCancelled()) {
				try{
					HttpClient httpclient = new DefaultHttpClient();
					// The URL is the ws_host preference followed by the ws_url_wifipoint path,
					// read at run time so changed preferences take effect on the next sync.
					HttpGet httpget = new HttpGet(preferences.getString("ws_host","")+preferences.getString("ws_url_wifipoint",""));
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();

				}catch(Exception e){}
			}
    			
			//transform to string
			if(!isCancelled()) {
				try{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Appending "\n" restores the line breaks readLine removed; the JSON
						// parser treats them as whitespace.
						sb.append(line + "\n");
					}
					is.close();
					result=sb.toString();

				}catch(Exception e){}
			}
			//parse json data
			
			if(!isCancelled()) {
				try{
					JSONArray jArray = new JSONArray(result);
					// An empty array returns before the truncate, so an empty reply keeps the
					// points already stored.
					if (jArray.length() == 0) return 0;
					db.open();
					// Truncating first makes the table hold only the latest download; the database
					// is opened just before and closed after the loop.
					db.truncate("wifipoint");
					for(int i=0;i<jArray.length();i++)
					{
						JSONObject jsonResponse = jArray.getJSONObject(i);
						// getString reads a JSON null as the text "null", so points without
						// coordinates are skipped; for example
						// {"Id":7,"Latitude":48.85,"Longitude":2.35} is stored as id 7 at 48.85,
						// 2.35 with the whole object kept as text.
						if(jsonResponse.getString("Latitude").equals("null") == false && jsonResponse.getString("Longitude").equals("null") == false) {
							db.sauverBddWifiPoint(Integer.parseInt(jsonResponse.getString("Id")),Double.parseDouble(jsonResponse.getString("Latitude")),Double.parseDouble(jsonResponse.getString("Longitude")),jsonResponse.toString());
						}
					}
					db.close();
					return 1;
			    	
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}
    		return 0;

    	}
    	/**
    	 * Any nonzero code gives the success toast; 0 gives the no-network toast, which therefore
    	 * also covers an empty list or unparsable reply.
    	 */
    	protected void onPostExecute(Integer result) 
    	{
    		if (dialog.isShowing()) dialog.hide();
    		if (result != 0) 
    		{
    			Toast.makeText(Parameters.this.getActivity(),getString(R.string.wifi_sync_ok), Toast.LENGTH_LONG).show();
        	}
    		else
    		{
    			Toast.makeText(Parameters.this.getActivity(),getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
        	}
        }
    }
	
    /**
     * Posts the email, old and new password as one JSON body and maps the reply: no "Code" key
     * gives 1, Code 1006 or 1011 is passed through, any other Code or any failure gives 0.
     */
    private class changePassword extends AsyncTask<String, Void, Integer>
    {
    	@Override
		protected void onPreExecute()
	    {
	    	dialog.setCancelable(false);
	        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,KeyEvent event) {
					if (keyCode== KeyEvent.KEYCODE_BACK)
		            {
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
    	protected Integer doInBackground(String... urls)
		{
			InputStream is = null;
			String result = "";
			
			//http post
			if(!isCancelled()) {
				try{
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(preferences.getString("ws_host","")+preferences.getString("ws_url_changepassword",""));

					JSONObject jsonObj = new JSONObject();
			        jsonObj.put("Email", urls[0]);
			        jsonObj.put("AncienMdp", urls[1]);
			        jsonObj.put("NouveauMdp", urls[2]);
			        StringEntity entity = new StringEntity(jsonObj.toString());
			        httppost.setEntity(entity);
			        // The header declares a JSON body to the web service.
			        httppost.setHeader("Content-Type", "application/json; charset=UTF-8");
			       	HttpResponse response = httpclient.execute(httppost);
					HttpEntity responseEntity = response.getEntity();
					is = responseEntity.getContent();

				}catch(Exception e){}
			}
			//transform to string
			if(!isCancelled()) {
				try{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result=sb.toString();

				}catch(Exception e){}
			}
			//parse json data

			if(!isCancelled()) {
				try{
					// A reply that is not a JSON object, including the empty result left by a
					// failed request, throws JSONException and ends with 0.
					JSONObject jsonResponse = new JSONObject(result);
					// Error codes returned by the Web Service
					if (jsonResponse.has("Code")) {
						if (jsonResponse.getInt("Code") == 1006) {
							return 1006;
						} else if (jsonResponse.getInt("Code") == 1011) {
							return 1011;
						}
						return 0;
					}
					return 1;
			      
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}
			return 0;
		}
		protected void onPostExecute(Integer result) 
		{
			// 1006 shows a toast built around the email typed in the change form; 1011 and 1 both
			// leave the form for the general panel before showing their alert, and 0 shows the
			// no-network toast.
			if (dialog.isShowing()) dialog.hide();
			if (result == 1006) {
				Toast.makeText(Parameters.this.getActivity(),getString(R.string.parameters_error_1006_1)+" "+mail_change.getText().toString()+" "+getString(R.string.parameters_error_1006_2), Toast.LENGTH_LONG).show();
			} else if (result==1011) {
				scrollViewForgotPassword.setVisibility(View.GONE);
				scrollViewChangePassword.setVisibility(View.GONE);
				scrollViewGeneral.setVisibility(View.VISIBLE);
				new AlertDialog.Builder(Parameters.this.getActivity())
			    .setMessage(getString(R.string.identifiant_incorrect))
			    .setPositiveButton(getString(R.string.button_ok),new DialogInterface.OnClickListener(){
					// Do nothing when click on OK, anyway
					public void onClick(DialogInterface dialog, int which) {
					}                   
				}).show();
			} else if (result==1) {
				scrollViewForgotPassword.setVisibility(View.GONE);
				scrollViewChangePassword.setVisibility(View.GONE);
				scrollViewGeneral.setVisibility(View.VISIBLE);
				new AlertDialog.Builder(Parameters.this.getActivity())
			    .setMessage(getString(R.string.confirm_change_password))
			    .setPositiveButton(getString(R.string.button_ok),new DialogInterface.OnClickListener(){
					// Do nothing when click on OK, anyway
					public void onClick(DialogInterface dialog, int which) {
					}                   
				}).show();
			} else if (result==0) {
				Toast.makeText(Parameters.this.getActivity(),getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
			}
		}
	}	
	/**
	 * Delete the account created for the entered email when the user declines it
	 *
	 */
	private class deleteAccount extends AsyncTask<String, Void, Integer>
	{
		
		/**
		 * Sends a GET to ws_host, the ws_url_delete_user path, "/" and the account id; the task
		 * has no onPostExecute, so its 1 or 0 is never read and the user sees nothing either way.
		 */
		@Override
		protected Integer doInBackground(String... urls)
		{
		      try{
			        HttpClient httpclient = new DefaultHttpClient();
			        HttpGet httpget = new HttpGet(preferences.getString("ws_host","")+preferences.getString("ws_url_delete_user","")+"/"+urls[0]);
			        // The response is not read, so 1 means only that execute returned without
			        // throwing, whatever the HTTP status.
			        httpclient.execute(httpget);
			        Log.d("test","send "+preferences.getString("ws_host","")+preferences.getString("ws_url_delete_user","")+"/"+urls[0]);
			        return 1;
		        }
		        catch(Exception e){
		        	Log.e("log_tag", "Error in http connection "+e.toString());
		        	return 0;
		        }
		}
	}
	// AsyncTask for logging in with the given email and password
	private class saveMail extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected void onPreExecute() 
		{
	    	dialog.setCancelable(false);
	        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,KeyEvent event) {
					if (keyCode== KeyEvent.KEYCODE_BACK)
		            {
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
		protected Integer doInBackground(String... urls)
		{
			InputStream is = null;
			String result = "";

			// HTTP get
			if(!isCancelled()) {
				try{
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(preferences.getString("ws_host","")+preferences.getString("ws_url_mailparameters","")+"/"+Uri.encode(urls[0])+","+Uri.encode(urls[1]));
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
				}catch(Exception e){}
			}

			// Transform to string
			if(!isCancelled()) {
				try{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				}catch(Exception e){}
			}

			// Parse json data
			if(!isCancelled()) {
				try {
					JSONObject jsonResponse = new JSONObject(result);
					// A reply without "Code" is the account object; each field that is not JSON
					// null overwrites its member, and a null one leaves the member as it was,
					// while a missing key makes getString throw and the task returns 0.
					if (!jsonResponse.has("Code")) {
						if(jsonResponse.getString("Pseudo").equals("null") == false) {
							savedPseudo = jsonResponse.getString("Pseudo");
						}
						if (jsonResponse.getString("Email").equals("null") == false) {
							savedMail = jsonResponse.getString("Email");
						}

						if(jsonResponse.getString("Id").equals("null") == false) {
							savedId = jsonResponse.getString("Id");
						}

						if(jsonResponse.getString("Is_created").equals("null") == false) {
							isCreated = jsonResponse.getString("Is_created");
						}

						// Only an Is_created of exactly "true" gives 2, a newly created account; a
						// JSON null or any other text gives 1, a plain login.
						if(jsonResponse.getString("Is_created").equals("null")) {
							return 1;
						} else {
							if(jsonResponse.getString("Is_created").equals("true")) {
								return 2;
							} else {
								return 1;
							}
						}
					}
					// Codes 1006 and 1011 are passed through; any other Code falls through to
					// return 0.
					if (jsonResponse.getInt("Code") == 1006) {
						return 1006;
					} else if (jsonResponse.getInt("Code") == 1011) {
						return 1011;
					}

				} catch (JSONException e){
					e.printStackTrace();
				}
			}
			return 0;
		}
		protected void onPostExecute(Integer result) 
		{
			// For 2 nothing is stored until the user answers the dialog; for 1 the account is
			// stored at once; 1006, 1011 and 0 store nothing.
			if (dialog.isShowing()) dialog.hide();

			if (result == 1006) {
				Toast.makeText(Parameters.this.getActivity(),getString(R.string.parameters_error_1006_1)+" "+mail.getText().toString()+" "+getString(R.string.parameters_error_1006_2), Toast.LENGTH_LONG).show();
			} else if (result==1011) {
				new AlertDialog.Builder(Parameters.this.getActivity())
			    .setMessage(getString(R.string.identifiant_incorrect))
			    .setPositiveButton(getString(R.string.button_ok),new DialogInterface.OnClickListener(){
					// Do nothing when click on OK, anyway
					public void onClick(DialogInterface dialog, int which) { }
				}).show();
			} else if (result==2) {
				// Write the result message with the saved mail
				String msg = getString(R.string.new_mail_created);
				// The placeholder {MAIL} in the resource text is replaced with the email returned
				// by the server, not the one typed.
				msg = msg.replace("{MAIL}", savedMail);
				// Add a dialog popup to inform user about its new account
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    switch (which){
					    case DialogInterface.BUTTON_POSITIVE:
					    	Log.d("test","positive ");
					        // Yes stores the parsed account exactly as a plain login would, then
					        // leaves the screen the same way as the OK button below.
					        SharedPreferences.Editor editor = preferences.edit();
							editor.putString("savedPseudo",savedPseudo);
							editor.putString("savedMail",savedMail);
							editor.putString("savedId",savedId);
							editor.putString("isCreated",isCreated);
							editor.commit();
							if (Bwt.isBigScreenLandscape())
							{
								Parameters.this.getActivity().finish();
							}
							else
							{
								getActivity().getSupportFragmentManager().popBackStack();
							}
					        break;
					    case DialogInterface.BUTTON_NEGATIVE:
					    	// Delete the newly created account
					    	new deleteAccount().execute(savedId);
					    	// Blanking the members matters because forgotMail copies them into
					    	// preferences; without this a declined account could be stored later.
					    	savedPseudo = savedMail = savedId = isCreated = "";
					        break;
					    }
					}
				};

				// Show asking if it is your new account ?
				AlertDialog.Builder builder = new AlertDialog.Builder(Parameters.this.getActivity());
				builder.setMessage(msg).setPositiveButton(getString(R.string.button_yes), dialogClickListener)
				    .setNegativeButton(getString(R.string.button_no), dialogClickListener).show();
			} else if (result==1) {
				// The account is written before the alert appears, so it stays saved even if the
				// user never taps OK.
				linearLayoutLogin.setVisibility(View.GONE);
				linearLayoutDisconnect.setVisibility(View.VISIBLE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("savedPseudo",savedPseudo);
				editor.putString("savedMail",savedMail);
				editor.putString("savedId",savedId);
				editor.putString("isCreated",isCreated);
				editor.commit();
				new AlertDialog.Builder(Parameters.this.getActivity())
				    .setMessage(getString(R.string.parameters_email_saved)).setPositiveButton(getString(R.string.button_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Leaves the screen by finishing the activity when
						// Bwt.isBigScreenLandscape() is true and by popping the fragment back
						// stack otherwise.
						if (Bwt.isBigScreenLandscape())
						{
							Parameters.this.getActivity().finish();
						}
						else
						{
							getActivity().getSupportFragmentManager().popBackStack();
						}
				    }
				}).show();
			} else if (result==0) {
				Toast.makeText(Parameters.this.getActivity(),getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Requests a password reset by GET with the Uri-encoded address; no "Code" key gives 1, Code
	 * 1006 gives 1006, and any other Code or failure gives 0.
	 */
	private class forgotMail extends AsyncTask<String, Void, Integer>
	{	
		@Override
		protected void onPreExecute()
		{
	    	dialog.setCancelable(false);
	        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,KeyEvent event) {
					if (keyCode== KeyEvent.KEYCODE_BACK)
		            {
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
		protected Integer doInBackground(String... urls)
		{
			InputStream is = null;
			String result = "";
			
			//http get
			if(!isCancelled()) {
				try{
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(preferences.getString("ws_host","")+preferences.getString("ws_url_forgotpassword","")+"/"+Uri.encode(urls[0]));
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
				}catch(Exception e){}
			}
			//transform to string
			if(!isCancelled()) {
				try{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result=sb.toString();
		      
				}catch(Exception e){}
			}
			//parse json data
			if(!isCancelled()) {
				try{
					JSONObject jsonResponse = new JSONObject(result);
					// Error code returned by the Web Service
					if(jsonResponse.has("Code") == true) {
						if (jsonResponse.getInt("Code") == 1006) {
							return 1006;
						}
						return 0;
					}
					return 1;
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}
			return 0;
		}
		protected void onPostExecute(Integer result) 
		{
			if (dialog.isShowing()) dialog.hide();
			if (result == 1006) {
				Toast.makeText(Parameters.this.getActivity(),getString(R.string.parameters_error_1006_1)+" "+mail_forgot.getText().toString()+" "+getString(R.string.parameters_error_1006_2), Toast.LENGTH_LONG).show();
			}else if (result==1) {
				// On success it copies the account members held in this fragment into preferences,
				// not anything from the reset reply; after a disconnect or a declined new account
				// those members are empty strings.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("savedPseudo",savedPseudo);
				editor.putString("savedMail",savedMail);
				editor.putString("savedId",savedId);
				editor.putString("isCreated",isCreated);
				editor.commit();
				new AlertDialog.Builder(Parameters.this.getActivity())
			    .setMessage(getString(R.string.confirm_forgot_password_confirm_mail))
			    .setPositiveButton(getString(R.string.button_ok),new DialogInterface.OnClickListener(){
			    
					public void onClick(DialogInterface dialog, int which) {
						// OK returns from the reset form to the general panel.
						scrollViewForgotPassword.setVisibility(View.GONE);
						scrollViewChangePassword.setVisibility(View.GONE);
						scrollViewGeneral.setVisibility(View.VISIBLE);
					}
					
				}).show();
			} else if (result==0) {
				Toast.makeText(Parameters.this.getActivity(),getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
			}
		}
	}
}
