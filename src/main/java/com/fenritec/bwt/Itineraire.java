/*
 * A route-search screen that turns a start and an end address into coordinates, then shows the
 * route. Go geocodes the start field first, and only a single start match leads on to geocoding
 * the end field. A single end match either swaps in ItineraireMap on small screens or drives the
 * activity's shared route web view on big landscape screens. Several matches fill a pick list, and
 * the picked label is geocoded again by the same method. The locate button fills the start field
 * from a location fix, under the activity's shared dialog, which the Back key, a timer or the fix
 * closes.
 */
package com.fenritec.bwt;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class Itineraire extends Fragment implements View.OnClickListener, LocationListener, View.OnFocusChangeListener {
	/**
	 * Set only by the one-argument constructor; when non-empty, onCreateView puts it in the end
	 * field.
	 */
	private String addressEnd;
	/**
	 * Both web views are assigned only on big landscape screens and stay null elsewhere, so every
	 * use of them sits behind an isBigScreenLandscape check.
	 */
	private WebView wbRoute;
	private WebView webViewRouteLarge;
	private EditText itineraireStart;
	private EditText itineraireEnd;
	private Button itineraireGeolocMe;
    private Button itineraireGo;
    private ListView listChoiceStart;
    private ListView listChoiceEnd;
    private LocationManager lManager;
	private LocationListener locationListener;
    private Dialog dialog;
    /**
     * Filled by getAddress, start before end; they keep their last values between searches.
     */
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;
    private Geocoder geocoder;
    /**
     * A single handler for every timeout, so removeCallbacksAndMessages in timerDelayRemoveDialog
     * can cancel the timer from an earlier tap.
     */
    private Handler timerHandler = new Handler();

    /**
     * The framework recreates fragments through this constructor, so after such a recreation
     * addressEnd is null and no end address is prefilled.
     */
    public Itineraire() {

    }

    public Itineraire(String addressSaved) {
        this.addressEnd = addressSaved;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When online, the activity's three other web views are hidden so they cannot cover this
        // screen.
        if (!BwtActivity.isConnected()) {
            BwtActivity.redirectIfOffline();
        } else {
            if(BwtActivity.webViewCloseToLarge.isShown()) {
                BwtActivity.webViewCloseToLarge.setVisibility(View.GONE);
            }
            if(BwtActivity.webViewWifiLarge.isShown()) {
                BwtActivity.webViewWifiLarge.setVisibility(View.GONE);
            }
            if(BwtActivity.webViewMain.isShown()) {
                BwtActivity.webViewMain.setVisibility(View.GONE);
            }
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        dialog = BwtActivity.dialog;
        this.geocoder = new Geocoder(getActivity(), Locale.getDefault());
        // Kept as a field so the timer and the Back key handler, both inner classes, can remove
        // this fragment's location updates.
        this.locationListener = this;
		BwtActivity.initButtons();
		// Runs after initButtons, so full opacity on the itinerary button is applied last.
		BwtActivity.btn_itineraire.getBackground().setAlpha(255);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.itineraire, container, false);
        this.itineraireStart = (EditText)v.findViewById(R.id.editTextItineraireStart);
        // Any focus change on either field hides both pick lists (see onFocusChange).
        this.itineraireStart.setOnFocusChangeListener(this);
        this.itineraireEnd = (EditText)v.findViewById(R.id.editTextItineraireEnd);
		this.itineraireEnd.setOnFocusChangeListener(this);
        this.listChoiceStart = (ListView)v.findViewById(R.id.listViewStartChoice);
        this.listChoiceEnd = (ListView)v.findViewById(R.id.listViewEndChoice);
		this.itineraireGeolocMe = (Button)v.findViewById(R.id.buttonItineraireGeolocMe);
		this.itineraireGo = (Button)v.findViewById(R.id.buttonItineraireGo);

		this.itineraireGeolocMe.setOnClickListener(this);
		this.itineraireGo.setOnClickListener(this);

		Bwt.setOnFocusListener(itineraireStart);
		Bwt.setOnFocusListener(itineraireEnd);

		// set map only on large screen
		if(Bwt.isBigScreenLandscape()) {
			// This web view belongs to the activity, so the map survives across visits: it is
			// built once through SetMap, and later visits only reset it by script.
			this.wbRoute = BwtActivity.webViewRoute;
			this.webViewRouteLarge = (WebView) v.findViewById(R.id.webViewRouteLarge);

            if(!this.wbRoute.isShown()) {
                this.wbRoute.setVisibility(View.VISIBLE);
            }
            if(this.webViewRouteLarge.isShown()) {
                this.webViewRouteLarge.setVisibility(View.GONE);
            }

            if(!WebViewControls.routeMapIsInit) {
                WebViewControls.routeMapIsInit = true;
                new SetMap(this.getActivity(), wbRoute);
            } else {
                this.wbRoute.loadUrl("javascript:reset();init();");
            }
        }

		// With a prefilled end, the keyboard is hidden and focus moves to the start field, which
		// is the one still to fill.
		if(addressEnd != null && this.addressEnd.length() > 0) {
			this.itineraireEnd.setText(this.addressEnd);
			InputMethodManager in = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			in.hideSoftInputFromWindow(this.itineraireStart.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			this.itineraireStart.requestFocus();
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == itineraireGeolocMe.getId()){
            // Outside touches are ignored. Back stops location updates and closes the dialog. The
            // timer does both 30000 ms after the latest tap, whatever happened meanwhile.
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        lManager.removeUpdates(locationListener);
                        dialogInterface.dismiss();
                        handled = true;
                    }
                    return handled;
                }
            });
            dialog.show();
            // Armed after show; a fix hides the dialog but does not cancel this timer, which still
            // removes updates and dismisses it later.
            timerDelayRemoveDialog(30000, dialog);

            // Fixes reach onLocationChanged, since this fragment is the listener; on error the
            // callback only hides the dialog.
            Bwt.requestLocation(lManager, this, new Callable<Integer>() {
                @Override
                public Integer call() {
                    return callBackLocationError();
                }
            });
		} else if(v.getId() == itineraireGo.getId()) {
            // Hides the previous route before the new search.
            if(Bwt.isBigScreenLandscape() && webViewRouteLarge.isShown()) {
                webViewRouteLarge.setVisibility(View.GONE);
            }

            // An empty start field does nothing.
            String start = itineraireStart.getText().toString();
            if(start.length() > 0) {
                // The suffix narrows the geocoder to France, e.g. "Gare" becomes "Gare, France".
                start += ", France";
                // Only the start is looked up here; the end lookup is chained from getAddress once
                // the start resolves to one match.
                getAddress(false, start, itineraireStart, listChoiceStart);
            }
        }
	}

    /**
     * isEnd is false while resolving the start field and true for the end field. Of up to 10
     * matches, none leaves the screen unchanged, several fill listView for a pick, and exactly one
     * stores the coordinates and moves on. A geocoder IOException shows the no-network toast and the
     * search stops.
     */
    private void getAddress(final boolean isEnd, String address, final EditText editText, final ListView listView) {
        try {
            final List<Address> addresses = this.geocoder.getFromLocationName(address, 10);
            if(addresses.size() > 0) {
                if(addresses.size() != 1) {
                    String[] results = new String[addresses.size()];
                    for(int i = 0; i < addresses.size(); i++) {
                        results[i] = addresses.get(i).getAddressLine(0) + (addresses.get(i).getAddressLine(1) != null ? ", " + addresses.get(i).getAddressLine(1) : "");
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, results);
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.VISIBLE);

                    listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            hideListView();
                            editText.setText(listView.getItemAtPosition(position).toString());
                            // The label is geocoded again without the ", France" suffix; one match
                            // goes on, several refill the list.
                            getAddress(isEnd, editText.getText().toString(), editText, listView);
                        }
                    });
                } else {
                    if (!isEnd) {
                        // start point is ready
                        startLat = addresses.get(0).getLatitude();
                        startLng = addresses.get(0).getLongitude();

                        // let's get the end point
                        String end = itineraireEnd.getText().toString();
                        // An empty end field stops the flow here, with no message.
                        if (end.length() > 0) {
                            end += ", France";
                            getAddress(true, end, itineraireEnd, listChoiceEnd);
                        }
                    } else {
                        // end point is ready
                        endLat = addresses.get(0).getLatitude();
                        endLng = addresses.get(0).getLongitude();

                        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(itineraireStart.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        in.hideSoftInputFromWindow(itineraireEnd.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        // show itineraire map
                        if (!Bwt.isBigScreenLandscape()) {
                            // An empty addressSaved makes ItineraireMap hide its change-start
                            // button; the back-stack entry lets Back return to this form.
                            Fragment homeFragment = new ItineraireMap("", startLat, startLng, endLat, endLng);
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction fT = fm.beginTransaction();
                            fT.replace(R.id.frameLayout1, homeFragment);
                            fT.addToBackStack("stackItineraire");
                            fT.commit();
                        } else {
                            SetMap.webViewRouteLarge = this.webViewRouteLarge;
                            // Coordinates are joined as Java doubles, e.g.
                            // itineraireGoTo(44.84,-0.58,44.86,-0.56).
                            this.wbRoute.loadUrl("javascript:reset();init();itineraireGoTo(" + startLat + "," + startLng + "," + endLat + "," + endLng + ");");
                            Handler mHandler = new Handler();
                            // getRoad is sent 2000 ms after itineraireGoTo, and the large view is
                            // made visible at that same moment.
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    // show map
                                    if (!webViewRouteLarge.isShown()) {
                                        webViewRouteLarge.setVisibility(View.VISIBLE);
                                    }
                                    wbRoute.loadUrl("javascript:getRoad();");
                                }
                            }, 2000);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(MyApplication.getAppContext(), getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
        }


    }

	@Override
	public void onLocationChanged(Location location) {
        // Updates stop at the first fix, so only one position is used per tap.
        this.lManager.removeUpdates(this);
        BwtActivity.gettingPosition = false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // 50, in the unit Bwt.getDistance returns, measured from the map center saved in
        // preferences.
        double radius = 50;
        double distance = Bwt.getDistance(Double.parseDouble(preferences.getString("map_center_lat", "")),
                Double.parseDouble(preferences.getString("map_center_lon", "")),
                location.getLatitude(),
                location.getLongitude());

        if (distance > radius) {
            // outside the radius around the map center
            if(dialog.isShowing()) {
                dialog.hide();
            }
            // The out-of-bounds toast shows once for as long as the activity's flag stays set;
            // this code never clears it.
            if(!BwtActivity.isOutSideBordeaux) {
                BwtActivity.isOutSideBordeaux = true;
                Toast.makeText(MyApplication.getAppContext(), getString(R.string.map_out_of_bounds), Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                List<Address> addresses = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        // maximum number of address to get
                        1);
                if(addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    itineraireStart.setText(address.getAddressLine(0) + (address.getLocality() != null ? ", " + address.getLocality() : ""));
                }
                if(dialog.isShowing()) {
                    dialog.hide();
                }
            } catch (IOException e) {
                // On a reverse-geocode failure the dialog stays up until the timer or Back closes
                // it.
                e.printStackTrace();
            }
        }
	}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Fires on both gaining and losing focus, for either field.
        this.listChoiceStart.setVisibility(View.GONE);
        this.listChoiceEnd.setVisibility(View.GONE);
    }

    /**
     * Called before a picked label is re-geocoded, so a stale list does not stay visible.
     */
    private void hideListView() {
        this.listChoiceStart.setVisibility(View.GONE);
        this.listChoiceEnd.setVisibility(View.GONE);
    }

    /**
     * Fires once after time milliseconds, whether or not a fix or Back already closed the dialog.
     * A newer call drops the pending one, so an older tap cannot end a newer request early.
     */
    public void timerDelayRemoveDialog(long time, final Dialog d) {
        timerHandler.removeCallbacksAndMessages(null);
        timerHandler.postDelayed(new Runnable() {
            public void run() {
                lManager.removeUpdates(locationListener);
                d.dismiss();
            }
        }, time);
    }

	/**
	 * Always returns 0; it hides the dialog but leaves location updates to the timer or Back.
	 */
	public Integer callBackLocationError() {
		if(dialog.isShowing()) {
            dialog.hide();
        }
		return 0;
	}

}
