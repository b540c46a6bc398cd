/*
 * Shows a route between two coordinate pairs in two web views: a map and a directions panel. The
 * bundled itineraire.html page is read, placeholders are filled from preferences, and the page is
 * loaded with a JavaScript bridge. When the page calls isLoaded, the route is requested, and 2000
 * ms later getRoad. The page hands the directions HTML back through getRoad(String) for the second
 * view. With a saved address, a button returns to the search form: on small screens as a fragment
 * swap, otherwise by finishing the activity with that address as its result.
 */
package com.fenritec.bwt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class ItineraireMap extends Fragment {
	private WebView wb;
	private SharedPreferences preferences;
	private WebView wbRoad;
	private LinearLayout linearLayoutMiddle;
	private Button buttonChangeStartPoint;
	private String addressSaved;
	private double startLat;
	private double startLng;
	private double endLat;
	private double endLng;

	public ItineraireMap() {}

	public ItineraireMap(String addressSaved, double startLat, double startLng,  double endLat, double endLng) {
		this.addressSaved = addressSaved;
		this.startLat = startLat;
		this.startLng = startLng;
		this.endLat = endLat;
		this.endLng = endLng;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Intent extras override the constructor values key by key; keys that are absent keep what
		// the constructor set.
		Bundle bundle = this.getActivity().getIntent().getExtras();
		if(bundle != null) {
			if(bundle.containsKey("addressSaved")) {
				this.addressSaved = bundle.getString("addressSaved");
			}
			if(bundle.containsKey("startLat")) {
				this.startLat = bundle.getDouble("startLat");
			}
			if(bundle.containsKey("startLng")) {
				this.startLng = bundle.getDouble("startLng");
			}
			if(bundle.containsKey("endLat")) {
				this.endLat = bundle.getDouble("endLat");
			}
			if(bundle.containsKey("endLng")) {
				this.endLng = bundle.getDouble("endLng");
			}
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.itinerairemap, container, false);

		this.wb = (WebView)v.findViewById(R.id.webViewItineraire);
		this.wbRoad = (WebView)v.findViewById(R.id.webViewItineraireDetails);
		this.linearLayoutMiddle = (LinearLayout)v.findViewById(R.id.linearLayoutMiddle);
		this.buttonChangeStartPoint = (Button)v.findViewById(R.id.buttonChangeStartPoint);

		// Without a saved address the button is hidden, and the map and the details are stretched
		// to fill the space above and below the middle layout.
		if(this.addressSaved == null || this.addressSaved.length() == 0) {
			this.buttonChangeStartPoint.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE, this.linearLayoutMiddle.getId());
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.BELOW, this.linearLayoutMiddle.getId());
			lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			this.wb.setLayoutParams(lp);
			this.wbRoad.setLayoutParams(lp2);
		} else {
			this.buttonChangeStartPoint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!Bwt.isBigScreenLandscape()) {
						// The new search screen gets the saved address, so its end field is
						// prefilled.
						Fragment homeFragment = new Itineraire(addressSaved);
						FragmentManager fm = getFragmentManager();
						FragmentTransaction fT = fm.beginTransaction();
						fT.replace(R.id.frameLayout1, homeFragment);
						for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
							fm.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
						fT.commit();
					} else {
						// On big landscape screens the address goes back to the calling activity
						// as a result extra, and this activity finishes.
						Intent resultIntent = new Intent();
						resultIntent.putExtra("addressSaved", addressSaved);
						getActivity().setResult(Activity.RESULT_OK, resultIntent);
						getActivity().finish();
					}
				}
			});
        }

		this.setMap();
        return v;
    }
		
	private void setMap() {
		// If the asset cannot be read, the content stays empty and an empty page is loaded.
		String mapContent = "";
		try {
			InputStream fStream = getActivity().getResources().getAssets().open("itineraire.html");

			// Read local html file to string
			BufferedReader in = new BufferedReader(
					new InputStreamReader(fStream));
			while (in.ready())
				mapContent += in.readLine();
			in.close();

		} catch (IOException e) {
		}

		// Language is the saved preference or else the device language; center and zoom fall back
		// to empty text.
		mapContent = mapContent.replace("[#language#]", preferences.getString("savedLanguage", Locale.getDefault().getLanguage()));
		mapContent = mapContent.replace("[#centerLat#]", preferences.getString("map_center_lat",""));
		mapContent = mapContent.replace("[#centerLon#]", preferences.getString("map_center_lon",""));
		mapContent = mapContent.replace("[#map_default_zoom#]", preferences.getString("map_default_zoom",""));
		this.wb.getSettings().setJavaScriptEnabled(true);
		// The page reaches the bridge under this name; coordinates are supplied later, in
		// isLoaded.
		this.wb.addJavascriptInterface(new eventListenersItineraire(), "eventListenersItineraire");
		this.wbRoad.getSettings().setJavaScriptEnabled(true);
		// The asset base URL lets relative references in the page resolve inside the app's assets.
		this.wb.loadDataWithBaseURL("file:///android_asset/", mapContent, "text/html", "utf-8", null);
	}

	public class eventListenersItineraire {
		public void isLoaded() {
			// Bridge calls arrive off the UI thread, so the web view is driven from it.
			wb.post(new Runnable() {
				public void run() {
					// Runs only after the page has reported itself loaded, so the map script
					// exists when itineraireGoTo is called.
					wb.loadUrl("javascript:itineraireGoTo("+startLat+","+startLng+","+endLat+","+endLng+");");
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						public void run() {
							wb.loadUrl("javascript:getRoad();");
						}
					}, 2000);
				}
			});
		}
		public void getRoad(String road) {
			// The road HTML goes verbatim into the body of a page whose inline stylesheet formats
			// the directions markup.
			final String details = "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\" /><style type=\"text/css\">.adp-warnbox{margin:5px 0 3px}.warnbox-content{background:#fff1a8;padding:5px 6px}.warnbox-c1,.warnbox-c2{background:#fff1a8;font-size:1px;height:1px;overflow:hidden}.warnbox-c1{margin:0 2px}.warnbox-c2{margin:0 1px}.adp-list{background:#fff;border:1px solid #cdcdcd;cursor:pointer;padding:4px}.adp-fullwidth{width:100%}.adp-listsel{background:#eee;text-decoration:none}.adp-listheader{padding:4px}.adp-placemark{background:#eee;border:1px solid silver;color:#000;cursor:pointer;margin:10px 0;vertical-align:middle}.adp-legal{color:#676767}.adp-summary{padding:0 3px 3px}.adp-step,.adp-substep{border-top:1px solid #cdcdcd;margin:0;padding:.3em 3px;vertical-align:top}.adp-distance{white-space:nowrap}.adp-step,.adp-text{width:100%}.adp-directions{cursor:pointer;border-collapse:collapse}</style><style type=\"text/css\">@media print {  .gmnoprint {    display:none  }}@media screen {  .gmnoscreen {    display:none  }}</style></head><body>"
					+ road
					+ "</body></html>";
			// Posted to the web view because bridge calls do not run on the UI thread.
			wbRoad.post(new Runnable() {
				public void run() {
					wbRoad.loadDataWithBaseURL("file:///android_asset/", details, "text/html", "utf-8", null);
				}
			});
		}
	}

}
