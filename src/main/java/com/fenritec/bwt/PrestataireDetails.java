/*
 * Shows the detail sheet of one place in a Fragment: name, descriptions, address, contact buttons,
 * hours, prices, languages, award, coordinates, reviews and map. onCreateView picks the data
 * source. It rebinds fields already parsed after a pause, fetches from the web service through
 * GetPresta, or, offline, reads stored JSON from the local database. Every path ends in setValues,
 * which parses jsonResponse into fields and binds them to views, with setHoraires building the
 * hours text. The route row asks for a location fix, onLocationChanged opens a route screen, and a
 * changed address returned in onActivityResult is acted on in the next onResume.
 */
package com.fenritec.bwt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so the route row can hand this fragment to Bwt.requestLocation and
 * get the fix back in onLocationChanged.
 */
public class PrestataireDetails extends Fragment implements LocationListener {
	private LinearLayout linearLayout9;
	private LinearLayout linearLayoutActionButtons;
	private TableLayout tableLayout1;
	private TextView NomTV;
	private TextView DescriptifMuseeTV;
	private TextView DescriptifCentreInterpretationTV;
	private TextView Adresse1TV;
	private TextView Adresse2TV;
	private TextView Adresse3TV;
	private ImageView EtiquetteIV;
	private LinearLayout DescriptifMuseeLL;
	private TextView TarifsTV;
	private LinearLayout TarifsLL;
	private LinearLayout WifiLL;
	private ScrollView scrollView1;
	private TextView HorairesTV;
	private LinearLayout HorairesLL;
	private LinearLayout LanguesLL;
	private TextView CoordonneesTV;
	private LinearLayout CoordonneesLL;
	private TextView RecompenseTV;
	private LinearLayout RecompenseLL;
	
	private ImageButton flagFr;
	private ImageButton flagEn;
	private ImageButton flagEs;
	private ImageButton flagDe;
	
	private RelativeLayout relativeLayoutButtonView;
	
	/**
	 * Sheet object read by setValues. GetPresta sets it to the last element of the server array,
	 * and the offline path sets it from the database row. setValues runs only while it is
	 * non-null.
	 */
	private JSONObject jsonResponse;
	/**
	 * Marker objects built by setValues (service_id, bulle, id, lat, lng) and passed to SetMap and
	 * ZoomMap. Each setValues call appends one more object, so the list grows when a language
	 * switch reloads the sheet.
	 */
	ArrayList<JSONObject> jArrayResult = new ArrayList<JSONObject>();
  private WebView wb;   
  private Button buttonwww;
  private Button buttonmail;
  private Button buttontel;
  /**
   * Set in onPause. When the view is recreated afterwards, onCreateView rebinds from fields that
   * are already parsed instead of loading again, unless writenReview is set.
   */
  boolean paused = false;
  /**
   * Set when the user leaves to write a review, so the next onCreateView resets the counters and
   * reloads the sheet.
   */
  boolean writenReview = false;
  
  String DescriptifMusee = "";
  String DescriptifCentreInterpretation = "";
  String Adresse1 = "";
  String Adresse2 = "";
  String Codepostal = "";
  String Ville = "";
  String Id = "";
  String Nom = "";
  String Prenom = "";
  String Mail = "";
  String Telephone = "";
  String Liensite = "";
  String Etiquette = "";
  JSONArray PeriodeList = null;
  JSONArray Langues;
  String Tarifs = "";
  String Recompense = "";
  /**
   * Stays true unless the sheet's Bornewifi value is the string "0". False hides the wifi row.
   */
  boolean Bornewifi = true;
  String Latitude = "";
  String Longitude = "";
  String LatitudeDms = "";
  String LongitudeDms = "";
  JSONArray AllAvis = null;
  JSONArray TranslationLanguesList = null;
  
  /**
   * Server mean rating. Stars are set only when it is above zero and at least one review was
   * counted.
   */
  double AverageRating;
  
  private LinearLayout MapLL;
  private LinearLayout RouteLL;
  private LinearLayout FavoriteLL;
  
  private RatingBar rating_avis_first;
  private TextView AvisNombreTVFirst;
  private RatingBar rating_avis;
  private TextView AvisNombreTV;
  /**
   * Review total and one counter per note, from 5 (Excellent) down to 1 (Epouvantable). setValues
   * fills them, and they give the max and progress of the five bars.
   */
  Integer AvisNbr;
  Integer AvisExcellent;
  Integer AvisBien;
  Integer AvisMoyen;
  Integer AvisMauvais;
  Integer AvisEpouvantable;
  private ProgressBar AvisExcellentPB;
  private TextView AvisExcellentTV;
  private ProgressBar AvisBienPB;
  private TextView AvisBienTV;
  private ProgressBar AvisMoyenPB;
  private TextView AvisMoyenTV;
  private ProgressBar AvisMauvaisPB;
  private TextView AvisMauvaisTV;
  private ProgressBar AvisEpouvantablePB;
  private TextView AvisEpouvantableTV;
  private Button EcrireAvis;
  private Button VoirAvis;
  private Button buttonResizeMap;
  private LocationManager lManager;
  private Dialog dialog;
  private DBAdapter db;
  private SharedPreferences preferences;
  /**
   * Raw body of the last server response, handed to SavePresta and ZoomMapActivity. It stays empty
   * when the sheet came from the database.
   */
  String jsonSaved = "";
  /**
   * Address returned by ItineraireMapActivity. When it is non-empty, onResume leaves this sheet
   * for a route screen.
   */
  private String addressSavedForChangingRoute = "";
  /**
   * Request code linking startActivityForResult in onLocationChanged to onActivityResult.
   */
  private static final int CHANGEROUTEID = 1234;
  /**
   * Service category of the place. It picks the icon drawable "service" plus this id, and the
   * server value in Serviceid overrides it.
   */
  int idService;
  /**
   * Place id used to fetch the sheet online and to find its database row offline.
   */
  int idPresta;
  private RelativeLayout smartLayout;
  /**
   * Id of this sheet in the external wine app. When it is above 0 the link block is shown. When
   * isExternalCall is set, the sheet is also fetched by this id.
   */
  private int smartId = 0;
  private boolean isExternalCall = false;
  /**
   * True when the host activity's intent has any extras. A route change then returns a result and
   * finishes the activity instead of swapping fragments.
   */
  private boolean isPopup = false;
  
  private final Map<String, Drawable> drawableMap = new HashMap<String, Drawable>();
  /**
   * Loads the place photo into EtiquetteIV, sharing drawableMap with this fragment.
   */
  private final MyPictureLoader myPictureLoader = new MyPictureLoader(PrestataireDetails.this
  		.getActivity(), drawableMap);
  
  /**
   * No-argument form used when the framework re-creates the fragment. Ids then come from the
   * intent extras in onCreate, or stay 0.
   */
  public PrestataireDetails() {}
  
  /**
   * Opens the sheet of place id within service service_id.
   */
  public PrestataireDetails(int service_id, int id) {
  	idService = service_id;
  	idPresta = id;
  }
  
  /**
   * Opens the sheet by its external wine app id. external true makes GetPresta use the IdSmart
   * URL.
   */
  public PrestataireDetails(boolean external, int smart_id) {
  	smartId = smart_id;
  	isExternalCall = external;
  }
  
  /**
   * Sets up the database adapter, preferences, location manager and the shared wait dialog before
   * any view exists.
   */
  @Override
  public void onCreate(Bundle saved) {
   super.onCreate(saved);
   db = new DBAdapter(getActivity());
   
   // Intent extras override the constructor ids. Extras being present at all switches on popup
   // mode, even when neither key is there.
   Bundle extras = getActivity().getIntent().getExtras();
   if (extras != null) {
   	if (extras.containsKey("idService")) {
   		idService = extras.getInt("idService");
   	}
   	if (extras.containsKey("idPresta")) {
   		idPresta = extras.getInt("idPresta");
   	}
   	isPopup = true;
   }
  
   // Hides BwtActivity's shared web views so none of them covers this sheet.
   if (BwtActivity.webViewMain.isShown())
  	 BwtActivity.webViewMain.setVisibility(View.GONE);
   if (BwtActivity.webViewCloseToLarge.isShown())
  	 BwtActivity.webViewCloseToLarge.setVisibility(View.GONE);
   if (BwtActivity.webViewRoute.isShown())
  	 BwtActivity.webViewRoute.setVisibility(View.GONE);
   if (BwtActivity.webViewWifiLarge.isShown())
  	 BwtActivity.webViewWifiLarge.setVisibility(View.GONE);
   preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
   lManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
   
   // One dialog serves both as the load indicator in GetPresta and as the wait indicator for a
   // location fix.
   dialog = new Dialog(PrestataireDetails.this.getActivity(), R.style.NewDialog);
   dialog.setContentView(R.layout.customdialog);
  
   BwtActivity.initTitleBarButtons(0, 0);
  }

  @Override
  public void onPause() {
  	super.onPause();
  	// Marks that the next onCreateView may reuse already parsed fields.
  	paused = true;
  }
  
  @Override
  public void onResume() {
  	super.onResume();
  	// Offline, BwtActivity handles redirection and nothing else in this method runs.
  	if (!BwtActivity.isConnected()) {
  		BwtActivity.redirectIfOffline();
  	} else {
	  	if (BwtActivity.linearLayoutSaveWebView.getVisibility() == View.VISIBLE) {
	  		BwtActivity.linearLayoutSaveWebView.setVisibility(View.GONE);
	  	}
	  	
	  	// onActivityResult runs before onResume, so an address stored there is acted on here.
	  	if (addressSavedForChangingRoute.length() > 0) {
	  		if (!isPopup) {
		  		// Replaces the content with an Itineraire for the returned address and pops the
		  		// back stack to its first entry, so Back does not lead to this sheet.
		  		Fragment homeFragment = new Itineraire(addressSavedForChangingRoute);
		  		FragmentManager fm = getFragmentManager();
		  		FragmentTransaction fT = fm.beginTransaction();
		  		fT.replace(R.id.frameLayout1, homeFragment);
		  		for (int i = 0; i < fm.getBackStackEntryCount(); i++)
		  			fm.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		  		fT.commit();
	  		} else {
	  			// In popup mode the address goes back to the caller as extra addressSaved, and the
	  			// activity closes.
	  			Intent resultIntent = new Intent();
	  			resultIntent.putExtra("addressSaved", addressSavedForChangingRoute);
	      	getActivity().setResult(Activity.RESULT_OK, resultIntent);
	      	getActivity().finish();
	  		}
	  	}
  	}
  }
    
  /**
   * Only the default fragment state is saved. Parsed sheet data lives in fields and survives only
   * while this instance does.
   */
  @Override
  public void onSaveInstanceState(Bundle toSave) {
  	super.onSaveInstanceState(toSave);
  }
  
  /**
   * Binds views and listeners, then picks the data source: fields from an earlier load, the web
   * service, or the local database.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
  	View v = inflater.inflate(R.layout.fichepresta, container, false);
  	
  	linearLayout9 = (LinearLayout)v.findViewById(R.id.linearLayout9);
  	linearLayoutActionButtons = (LinearLayout)v.findViewById(R.id.linearLayoutActionButtons);
  	tableLayout1 = (TableLayout)v.findViewById(R.id.tableLayout1);
  	scrollView1 = (ScrollView)v.findViewById(R.id.scrollView1);
  	// The sheet stays hidden until setValues has filled it, and setValues makes it visible again.
  	scrollView1.setVisibility(View.GONE);
  	smartLayout = (RelativeLayout)v.findViewById(R.id.smartLayout);
  	
  	// buttonResizeMap is looked up only off big-screen landscape. Each later use is guarded by the
  	// same test.
  	if (!Bwt.isBigScreenLandscape())
    	buttonResizeMap = (Button)v.findViewById(R.id.buttonResizeMap);
  	smartLayout.setVisibility(View.GONE);
  	// Opens the external wine app through an explicit component, with the sheet name and smartId
  	// as a string. If that app is not installed, a dialog offers to search for it in the store.
  	smartLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("biz.kasual.smartbordeaux", "biz.kasual.smartbordeaux.WineSheetActivity"));
				Bundle bundle = new Bundle();
				bundle.putString("title", Nom);
				bundle.putString("wine_id", ""+smartId);
				bundle.putBoolean("external_call", true);
				intent.putExtras(bundle);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					AlertDialog.Builder downloadDialog = new AlertDialog.Builder(PrestataireDetails.this.getActivity());
          downloadDialog.setTitle(getString(R.string.download_smart) + " Smart Bordeaux");
          downloadDialog.setMessage("Smart Bordeaux " + getString(R.string.question_smart));
          downloadDialog.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
              // A market: URI is handled by the store app and searches by package name.
              Uri uri = Uri.parse("market://search?q=pname:biz.kasual.smartbordeaux");
              Intent intent = new Intent(Intent.ACTION_VIEW, uri);
              startActivity(intent);
            }
          });
          downloadDialog.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {}
          });
          downloadDialog.show();
				}
			}
		});
  	
  	NomTV = (TextView)v.findViewById(R.id.textViewPrestaNom);
  	
  	DescriptifMuseeTV = (TextView)v.findViewById(R.id.textViewDescriptifMusee);
  	DescriptifCentreInterpretationTV = (TextView)v.findViewById(R.id.textViewDescriptifCentreInterpretation);
  	
  	Adresse1TV = (TextView)v.findViewById(R.id.textViewPrestaAdresse1);
  	Adresse2TV = (TextView)v.findViewById(R.id.textViewPrestaAdresse2);
  	Adresse3TV = (TextView)v.findViewById(R.id.textViewPrestaAdresse3);
  	
  	EtiquetteIV = (ImageView)v.findViewById(R.id.imageViewEtiquette);
  	
  	DescriptifMuseeLL = (LinearLayout)v.findViewById(R.id.linearLayoutDescriptifMusee);
  	
  	TarifsTV = (TextView)v.findViewById(R.id.textViewPrestaTarifs);
  	TarifsLL = (LinearLayout)v.findViewById(R.id.linearLayoutPrestaTarifs);
  	RecompenseTV = (TextView)v.findViewById(R.id.textViewRecompense);
  	RecompenseLL = (LinearLayout)v.findViewById(R.id.linearLayoutRecompense);
  	HorairesTV = (TextView)v.findViewById(R.id.textViewPrestaHoraires);
  	HorairesLL = (LinearLayout)v.findViewById(R.id.linearLayoutPrestaHoraires);
  	linearLayoutPrestaLanguageFlags = (LinearLayout)v.findViewById(R.id.linearLayoutPrestaLanguageFlags);
  	LanguesLL = (LinearLayout)v.findViewById(R.id.linearLayoutPrestaLangues);
  	WifiLL = (LinearLayout)v.findViewById(R.id.linearLayoutPrestaWifi);
  	CoordonneesTV = (TextView)v.findViewById(R.id.textViewPrestaCoordonnees);
  	CoordonneesLL = (LinearLayout)v.findViewById(R.id.linearLayoutPrestaCoordonnees);
  	
  	flagFr = (ImageButton)v.findViewById(R.id.flag_fr);
  	flagEn = (ImageButton)v.findViewById(R.id.flag_en);
  	flagEs = (ImageButton)v.findViewById(R.id.flag_es);
  	flagDe = (ImageButton)v.findViewById(R.id.flag_de);
  	
  	// Each flag saves its language and reloads the sheet in it through setI18nPage. setValues
  	// shows a flag only if the sheet lists a translation for that code.
  	flagFr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { setI18nPage("fr"); }
		});
  	flagEn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { setI18nPage("en"); }
		});
  	flagEs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { setI18nPage("es"); }
		});
  	flagDe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { setI18nPage("de"); }
		});
  	
  	relativeLayoutButtonView = (RelativeLayout)v.findViewById(R.id.relativeLayoutButtonView);
  	
  	wb = (WebView)v.findViewById(R.id.webView1);
  	
  	buttonwww = (Button)v.findViewById(R.id.buttonwww);
  	buttonmail = (Button)v.findViewById(R.id.buttonmail);
  	buttontel = (Button)v.findViewById(R.id.buttontel);
  	
  	MapLL = (LinearLayout)v.findViewById(R.id.linearLayoutMap);
   	// Tapping the map row scrolls the sheet to its end.
   	MapLL.setOnClickListener(new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			scrollView1.fullScroll(View.FOCUS_DOWN); 
  		}
  	});
   	        
    RouteLL = (LinearLayout)v.findViewById(R.id.linearLayoutRoute);
    // Shows the wait dialog and asks Bwt.requestLocation for a fix, with this fragment as
    // listener. onLocationChanged or callBackLocationError later hides the dialog.
    RouteLL.setOnClickListener(new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
				dialog.setCancelable(false);
				// The dialog cannot be cancelled by touch, so Back, caught here, is the only way
				// for the user to dismiss it.
				dialog.setOnKeyListener(new Dialog.OnKeyListener() {
		      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        boolean consumed = false;
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		          dialog.dismiss();
		          consumed = true;
		        }
		          
		        return consumed;
		      }
		    });
				
				dialog.show();
				Bwt.requestLocation(lManager, PrestataireDetails.this, new Callable<Integer>() {
					public Integer call() { return callBackLocationError(); }
				});
  		}
  	});            
    
  	FavoriteLL = (LinearLayout)v.findViewById(R.id.linearLayoutFavorite);
  	
  	rating_avis_first = (RatingBar)v.findViewById(R.id.rating_avis_first);
  	AvisNombreTVFirst = (TextView)v.findViewById(R.id.textViewAvisNombreFirst);
  	rating_avis = (RatingBar)v.findViewById(R.id.rating_avis);
  	AvisNombreTV = (TextView)v.findViewById(R.id.textViewAvisNombre);
		
  	// Bars start empty. setValues later sets their max to the review total and their progress to
  	// each count.
  	AvisExcellentPB = (ProgressBar)v.findViewById(R.id.progressBarAvisExcellent);
  	AvisExcellentPB.setProgress(0);
  	AvisExcellentTV = (TextView)v.findViewById(R.id.textViewAvisExcellent);
  	
  	AvisBienPB = (ProgressBar)v.findViewById(R.id.progressBarAvisBien);
  	AvisBienPB.setProgress(0);
  	AvisBienTV = (TextView)v.findViewById(R.id.textViewAvisBien);
  	
  	AvisMoyenPB = (ProgressBar)v.findViewById(R.id.progressBarAvisMoyen);
  	AvisMoyenPB.setProgress(0);
  	AvisMoyenTV = (TextView)v.findViewById(R.id.textViewAvisMoyen);
  	
  	AvisMauvaisPB = (ProgressBar)v.findViewById(R.id.progressBarAvisMauvais);
  	AvisMauvaisPB.setProgress(0);
  	AvisMauvaisTV = (TextView)v.findViewById(R.id.textViewAvisMauvais);
  	
  	AvisEpouvantablePB = (ProgressBar)v.findViewById(R.id.progressBarAvisEpouvantable);
  	AvisEpouvantablePB.setProgress(0);
  	AvisEpouvantableTV = (TextView)v.findViewById(R.id.textViewAvisEpouvantable);
  	
  	EcrireAvis = (Button)v.findViewById(R.id.buttonEcrireAvis);
  	// Writing a review needs a non-empty savedId in preferences. Without one, a dialog offers to
  	// open the Parameters screen.
  	EcrireAvis.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	  		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	  		if (!preferences.getString("savedId", "").equals("")) {
	  			// Makes the next onCreateView reload, so the new review shows up in the counts.
	  			writenReview = true;
	  			// Big-screen landscape uses separate activities. Other layouts swap fragments in
	  			// frameLayout1 and keep this sheet on the back stack under "stackServices".
	  			if (Bwt.isBigScreenLandscape()) {
	  				Intent intent = new Intent(getActivity(), WriteReviewActivity.class);
	  				Bundle extras = new Bundle();
					  extras.putString("Id", Id);
					  intent.putExtras(extras);
					  startActivity(intent);
	  			} else {
	  				Fragment homeFragment = new WriteReview(Id);
		  			FragmentManager fm = getFragmentManager();
		  			FragmentTransaction fT = fm.beginTransaction();
		  			fT.replace(R.id.frameLayout1, homeFragment);
		  			fT.addToBackStack("stackServices");
		  			fT.commit();
	  			}
	  		} else {
	  			new AlertDialog.Builder(getActivity())
	  		    .setIcon(android.R.drawable.ic_dialog_alert)
	  		    .setTitle(getString(R.string.app_name))
	  		    .setMessage(getString(R.string.connexion_mandatory))
	  		    .setNegativeButton(getString(R.string.button_cancel), null)
	  		    .setPositiveButton(getString(R.string.button_login), new DialogInterface.OnClickListener() {
	  		        public void onClick(DialogInterface dialog, int which) { 
	  		        	if (Bwt.isBigScreenLandscape()) {
	  		        		Intent intent = new Intent(getActivity(), ParametersActivity.class);
			  	  			startActivity(intent);
	  		        	} else {
		  		        	  Fragment homeFragment = new Parameters();
			        			FragmentManager fm = getFragmentManager();
			        			FragmentTransaction fT = fm.beginTransaction();
			        			fT.replace(R.id.frameLayout1, homeFragment);
			        			fT.addToBackStack("stackServices");
			        			fT.commit(); 
	  		        	}
	  		        }
	  		    })
	  		    .show();
	  		}
			}
  	});
  	VoirAvis = (Button)v.findViewById(R.id.buttonVoirAvis);
  	
    // After a pause the view is rebuilt while the fields still hold the parsed sheet, so only
    // binding runs.
    if (paused && !writenReview) {
  		setValues();
  	} else {
  		// Review counters are reset before a fresh load.
  		writenReview = false;
      AverageRating = 0;
      AvisNbr = 0;
      AvisExcellent = 0;
      AvisBien = 0;
      AvisMoyen = 0;
      AvisMauvais = 0;
      AvisEpouvantable = 0;
      
      // Online, GetPresta fetches by smartId for external calls and by idPresta otherwise.
      // setValues then runs in its onPostExecute.
      if (BwtActivity.isConnected()) {
      	if (isExternalCall)
      		new GetPresta().execute(""+smartId);
      	else
      		new GetPresta().execute(""+idPresta);
      } else {
      	// Offline, the sheet comes from the local database row for idPresta. Its "json" column holds
      	// either a server response (an array, stored by SavePresta, whose last object is kept) or one
      	// sheet object.
      	db.open();
      	Cursor c = db.recupererFiche(idPresta);
  	  	if (c != null && c.moveToFirst()) {
  		  	// An empty json column leaves jsonResponse unset, so nothing is bound.
  		  	if (c.getString(c.getColumnIndex("json")).length() > 0 && c.getString(c.getColumnIndex("json")) != null) {
  	  			try {
  						String json = c.getString(c.getColumnIndex("json")).trim();
  						if (json.startsWith("[")) {
  							JSONArray jArray = new JSONArray(json);
  							jsonResponse = jArray.getJSONObject(jArray.length() - 1);
  						} else
  							jsonResponse = new JSONObject(json);
  					} catch (JSONException e) {
  						e.printStackTrace();
  					}
  		  	}
  	  	}
  	  	c.close();
      	db.close();
      	
      	// If nothing could be parsed, the sheet stays hidden because scrollView1 is still GONE.
      	if (jsonResponse != null)
      		setValues();
      }
  	}
    
  	return v;
  }
  
  /**
   * Parses jsonResponse into fields and one marker object, then shows each block or hides it when
   * its data is empty. Keys missing from the JSON leave earlier field values in place, so a reload
   * in another language keeps values the new response lacks. A JSONException stops parsing at the
   * failing key, but binding below still runs with whatever was read.
   */
  private void setValues() {
		try {
			JSONObject object = new JSONObject();
			// Language for the price and hours words: the stored prefLanguageFiche, or else the
			// device language.
			String lang = preferences.getString("prefLanguageFiche", Locale.getDefault().getLanguage());
				
			// Counts notes 1 to 5 into the five counters, resetting them first so a reload does
			// not add to earlier counts. Reviews with no Note or a note outside 1–5 count only
			// toward AvisNbr.
			if (jsonResponse.has("AvisList") && jsonResponse.getString("AvisList") != "null") {
	  		AllAvis = jsonResponse.getJSONArray("AvisList");
	  		AvisNbr = AllAvis.length();
	  		AvisExcellent = AvisBien = AvisMoyen = AvisMauvais = AvisEpouvantable = 0;
	  		for(int j = 0; j < AvisNbr; j++) {
	  			JSONObject json_data = AllAvis.getJSONObject(j);
	  			// Commentaire and Id are read only for their effect. getString throws when either
	  			// key is missing, which ends parsing of the whole sheet.
	  			json_data.getString("Commentaire");
          json_data.getString("Id");
          if (json_data.has("Note")) {
          	if (Integer.parseInt(json_data.getString("Note")) == 1) {
          		AvisEpouvantable++;
          	} else if (Integer.parseInt(json_data.getString("Note")) == 2) {
          		AvisMauvais++;
          	} else if (Integer.parseInt(json_data.getString("Note")) == 3) {
          		AvisMoyen++;
          	} else if (Integer.parseInt(json_data.getString("Note")) == 4) {
          		AvisBien++;
          	} else if (Integer.parseInt(json_data.getString("Note")) == 5) {
          		AvisExcellent++;
          	}
          }
	  		}
	  	}
	  	// The service id picks the category icon, for example service 3 gives drawable "service3",
	  	// and it also tags the map marker.
	  	if (jsonResponse.has("Serviceid") && jsonResponse.getString("Serviceid") != "null") {
	  		JSONObject service = jsonResponse.getJSONObject("Serviceid");
	  		idService = service.getInt("Id");
	  		object.put("service_id", idService);
	  	}
	  	if (jsonResponse.has("IdSmart") && jsonResponse.getString("IdSmart") != "null") {
	  		smartId = jsonResponse.getInt("IdSmart");
	  	}
	  	if (jsonResponse.has("DescriptifMusee") && jsonResponse.getString("DescriptifMusee") != "null") {
	  		DescriptifMusee = jsonResponse.getString("DescriptifMusee");
	  	}
	  	// Only the first award is shown, built as label, year and category. For example, labels A,
	  	// B and C give "A B / C".
	  	if (jsonResponse.has("RecompenseList") && jsonResponse.getString("RecompenseList") != "null") {
	  		JSONArray RecompenseList = jsonResponse.getJSONArray("RecompenseList");
	  		if (RecompenseList.length() > 0) {
	  			JSONObject RecompenseListObj = RecompenseList.getJSONObject(0);
	  			Recompense = RecompenseListObj.getJSONObject("Labelid").getString("Libelle") + " ";
		  		Recompense += RecompenseListObj.getJSONObject("Anneeid").getString("Libelle") + " / ";
		  		Recompense += RecompenseListObj.getJSONObject("Categorieid").getString("Libelle");
	  		}
	  	}
	  	if (jsonResponse.has("DescriptifCentreInterpretation") && jsonResponse.getString("DescriptifCentreInterpretation") != "null") {
	  		DescriptifCentreInterpretation = jsonResponse.getString("DescriptifCentreInterpretation");
	  	}
	  	if (jsonResponse.has("Adresse1") && jsonResponse.getString("Adresse1") != "null") {
	  		Adresse1 = jsonResponse.getString("Adresse1");
	  	}
	  	if (jsonResponse.has("Adresse2") && jsonResponse.getString("Adresse2") != "null") {
	  		Adresse2 = jsonResponse.getString("Adresse2");
	  	}
	  	if (jsonResponse.has("Codepostal") && jsonResponse.getString("Codepostal") != "null") {
	  		Codepostal = jsonResponse.getString("Codepostal");
	  	}
	  	if (jsonResponse.has("Ville") && jsonResponse.getString("Ville") != "null") {
	  		Ville = jsonResponse.getString("Ville");
	  	}
	  	if (jsonResponse.has("Telephone") && jsonResponse.getString("Telephone") != "null") {
	  		Telephone = jsonResponse.getString("Telephone");
	  	}
	  	if (jsonResponse.has("Mail") && jsonResponse.getString("Mail") != "null") {
	  		Mail = jsonResponse.getString("Mail");
	  	}
	  	if (jsonResponse.has("Nom") && jsonResponse.getString("Nom") != "null") {
	  		Nom = jsonResponse.getString("Nom");
	  		object.put("bulle", Nom);
	  	}
	  	if (jsonResponse.has("Prenom") && jsonResponse.getString("Prenom") != "null") {
	  		Prenom = jsonResponse.getString("Prenom");
	  	}
	  	if (jsonResponse.has("Id") && jsonResponse.getString("Id") != "null") {
	  		Id = jsonResponse.getString("Id");
	  		object.put("id", Id);
	  	}
	  	if (jsonResponse.has("Liensite") && jsonResponse.getString("Liensite") != "null") {
	  		Liensite = jsonResponse.getString("Liensite");
	  	}
	  	if (jsonResponse.has("PhotoUrl") && jsonResponse.getString("PhotoUrl") != "null") {
	  		Etiquette = jsonResponse.getString("PhotoUrl");
	  	}
	  	if (jsonResponse.has("TranslationLanguesList") && jsonResponse.getString("TranslationLanguesList") != "null") {
	  		TranslationLanguesList = jsonResponse.getJSONArray("TranslationLanguesList");
	  	}
	  	
	  	// Flags are only ever made visible here, never hidden, so a flag shown once stays shown
	  	// after a reload.
	  	if (hasTranslationLangues("en")) { flagEn.setVisibility(View.VISIBLE); }
	  	if (hasTranslationLangues("fr")) { flagFr.setVisibility(View.VISIBLE); }
	  	if (hasTranslationLangues("de")) { flagDe.setVisibility(View.VISIBLE); }
	  	if (hasTranslationLangues("es")) { flagEs.setVisibility(View.VISIBLE); }
	  	
	  	// Each price item becomes one line: its label, then the translated "de" and the Min value
	  	// with €, then the translated "à" and the Max value with €. For example, label Adulte, Min
	  	// 5 and Max 8 give "Adulte de 5€ à 8€ " in French.
	  	if (jsonResponse.has("TarifList") && jsonResponse.getString("TarifList") != "null") {
	  		JSONArray jArrayTarifs = jsonResponse.getJSONArray("TarifList");
	  		Tarifs = "";
	      for(int j = 0; j < jArrayTarifs.length(); j++) {
	        JSONObject json_data = jArrayTarifs.getJSONObject(j);
	        
	        // The newline goes in front of every item after the first, even one that then adds no
	        // text.
	        if (Tarifs.length() > 0)
	        	Tarifs += "\n";
	        if (json_data.has("Listitemid") && json_data.getString("Listitemid") != "null") {
		        JSONObject json_listitem = json_data.getJSONObject("Listitemid");
		        if (json_listitem.has("Libelle") && json_listitem.getString("Libelle") != "null") {
		        	Tarifs += json_listitem.getString("Libelle") + " ";
		        }
	        }
	        
	        if (json_data.has("Min") && json_data.getString("Min") != "null") {
	        	Tarifs += FichePrestaI18n.getTrad(lang, "de") + " " + json_data.getString("Min") + "€ ";
	        }
	        if (json_data.has("Max") && json_data.getString("Max") != "null") {
	        	Tarifs += FichePrestaI18n.getTrad(lang, "à") + " " + json_data.getString("Max") + "€ ";
	        }
	      }
	  	}
	  	if (jsonResponse.has("PeriodeList") && jsonResponse.getString("PeriodeList") != "null") {
	  		PeriodeList = jsonResponse.getJSONArray("PeriodeList");
	  	}
	  	if (jsonResponse.has("Bornewifi") && jsonResponse.getString("Bornewifi") != "null") {
	  		if ("0".equals(jsonResponse.getString("Bornewifi")))
	  			Bornewifi = false;
	  	}
	  	if (jsonResponse.has("AverageRating") && jsonResponse.getString("AverageRating") != "null") {
	  		// trim lets a padded number such as " 4.5 " parse.
	  		AverageRating = Double.valueOf(jsonResponse.getString("AverageRating").trim());
	  	}
	  	if (jsonResponse.has("Latitude") && jsonResponse.getString("Latitude") != "null") {
	  		Latitude = jsonResponse.getString("Latitude");
	  		object.put("lat", Latitude);
	  	}
	  	if (jsonResponse.has("Longitude") && jsonResponse.getString("Longitude") != "null") {
	  		Longitude = jsonResponse.getString("Longitude");
	  		object.put("lng", Longitude);
	  	}
	  	if (jsonResponse.has("Latitude_dms") && jsonResponse.getString("Latitude_dms") != "null") {
	  		LatitudeDms = jsonResponse.getString("Latitude_dms");
	  	}
	  	if (jsonResponse.has("Longitude_dms") && jsonResponse.getString("Longitude_dms") != "null") {
	  		LongitudeDms = jsonResponse.getString("Longitude_dms");
	  	}
	  	// The marker object is added even when it has no coordinates.
	  	jArrayResult.add(object);
	  	if (jsonResponse.has("LangueList") && jsonResponse.getString("LangueList") != "null") {
	  		Langues = jsonResponse.getJSONArray("LangueList");
	  	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
  	// Binding starts here. Empty strings hide their rows, and non-empty ones set text or
  	// listeners.
  	if (smartId > 0)
  		smartLayout.setVisibility(View.VISIBLE);
  	// The service icon is set first. It stays if there is no photo URL or the device is offline.
  	EtiquetteIV.setImageDrawable(
				Bwt.getDrawableFromString("service"+idService));
  	if (Nom.equals(""))
  		NomTV.setVisibility(View.GONE);
  	else
  		NomTV.setText(Nom);
  	if (DescriptifMusee.equals(""))
  		DescriptifMuseeTV.setVisibility(View.GONE);
  	else
  		DescriptifMuseeTV.setText(DescriptifMusee);
  	if (DescriptifCentreInterpretation.equals(""))
  		DescriptifCentreInterpretationTV.setVisibility(View.GONE);
  	else
  		DescriptifCentreInterpretationTV.setText(DescriptifCentreInterpretation);
  	
  	if (DescriptifMusee.equals("") && DescriptifCentreInterpretation.equals(""))
  		DescriptifMuseeLL.setVisibility(View.GONE);
  	else
  		DescriptifMuseeLL.setVisibility(View.VISIBLE);
  	
  	if (Adresse1.equals(""))
  		Adresse1TV.setVisibility(View.GONE);
  	else
  		Adresse1TV.setText(Adresse1);
  	if (Adresse2.equals(""))
  		Adresse2TV.setVisibility(View.GONE);
  	else
  		Adresse2TV.setText(Adresse2);
  	// The third address line joins postcode and city, for example "75001" and "Paris" give "75001
  	// Paris". It is hidden only when both are empty.
  	if (Codepostal.equals("") && Ville.equals(""))
  		Adresse3TV.setVisibility(View.GONE);
  	else
  		Adresse3TV.setText(Codepostal+" "+Ville);
  	if (Telephone.equals("")) {
  		buttontel.setVisibility(View.GONE);
  	} else {
  		// ACTION_CALL dials the number straight away. If no activity handles it, the tap does
  		// nothing.
  		buttontel.setOnClickListener(new View.OnClickListener() {
  		  public void onClick(View v) {
  		  	try {
  			  	Intent callIntent = new Intent(Intent.ACTION_CALL);
  	        callIntent.setData(Uri.parse("tel:"+Telephone));
  	        startActivity(callIntent);
  		  	} catch (android.content.ActivityNotFoundException ex){
  	      }
  		  	
  		  }
  		});
  	}
  	if (Mail.equals("")) {
  		buttonmail.setVisibility(View.GONE);
  	} else {
  		buttonmail.setOnClickListener(new View.OnClickListener() {
  		  public void onClick(View v) {
  		  	// The message/rfc822 type limits the chooser to e-mail apps, and the address goes in
  		  	// EXTRA_EMAIL.
  		  	Intent email = new Intent(Intent.ACTION_SEND);
  	      email.putExtra(Intent.EXTRA_EMAIL, new String[]{Mail});
  	  
  	      email.setType("message/rfc822");
  	  
  	      startActivity(Intent.createChooser(email, getString(R.string.choose_email_client)+" :"));
  		  }
  		});
  	}
  	if (Liensite.equals("")) {
  		buttonwww.setVisibility(View.GONE);
  	} else {
  		buttonwww.setOnClickListener(new View.OnClickListener() {
  		  public void onClick(View v) {
  		  	Uri uriUrl = Uri.parse(Liensite);
  	      Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
  	      startActivity(launchBrowser);
  		  }
  		});
  	}

  	// The photo is downloaded only when online, and the loader replaces the service icon set
  	// above.
  	if (!Etiquette.equals("") && BwtActivity.isConnected()) {
  		EtiquetteIV.setTag(Etiquette);
  		myPictureLoader.fetchDrawableOnThread(Etiquette, EtiquetteIV, relativeLayoutButtonView, true);
  	}
  	
  	// With no PeriodeList the hours block is hidden. Otherwise setHoraires fills it in the sheet
  	// language.
  	if (PeriodeList == null) {
  		HorairesLL.setVisibility(View.GONE);
  	} else {
  		setHoraires(PeriodeList, HorairesTV, HorairesLL, preferences.getString("prefLanguageFiche", Locale.getDefault().getLanguage()));
  	}
  	
  	if (Tarifs.length() == 0) {
  		TarifsLL.setVisibility(View.GONE);
  	} else {
  		TarifsTV.setText(Tarifs);
  	}
  	
  	if (Langues == null || Langues.length() <= 0) {
  		LanguesLL.setVisibility(View.GONE);
  	} else {
  		// Flags are cleared first so that a reload does not add them twice.
  		linearLayoutPrestaLanguageFlags.removeAllViews();
  		
  		for(int j = 0; j < Langues.length(); j++) {
        try {
  				JSONObject json_data = Langues.getJSONObject(j);
  				
  				// getString throws when Code is missing, and the catch then skips that entry. The
  				// null test itself never fails.
  				if (json_data.getString("Code") != null) {
	  				ImageView iv = new ImageView(getActivity());
	          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
	                   (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	          // Code maps to a drawable name. "pt-BR" gives "pt_br", "en_US" gives "en_us", "en"
	          // gives "en_gb", and any other code is doubled, so "fr" gives "fr_fr".
	          if (json_data.getString("Code").contains("-"))
	        	  iv.setImageDrawable(
	  						Bwt.getDrawableFromString(json_data.getString("Code").replace("-", "_").toLowerCase()));
	          else if (json_data.getString("Code").contains("_"))
	        	  iv.setImageDrawable(
	  						Bwt.getDrawableFromString(json_data.getString("Code").toLowerCase()));
	          else if (json_data.getString("Code").equals("en"))
	        	  iv.setImageDrawable(
	  						Bwt.getDrawableFromString(json_data.getString("Code").toLowerCase()+"_gb"));
	          else
	        	  iv.setImageDrawable(
	  						Bwt.getDrawableFromString(json_data.getString("Code").toLowerCase()+"_"+json_data.getString("Code").toLowerCase()));
	          linearLayoutPrestaLanguageFlags.addView(iv, lp);
  				}
  			} catch (JSONException e) {
  				e.printStackTrace();
  			}
      }
  	}
  	// Logs the award text under tag "bwt", including when it is empty.
  	Log.d("bwt", Recompense);
  	if (Recompense == null || Recompense.equals(""))
  		RecompenseLL.setVisibility(View.GONE);
  	else
  		RecompenseTV.setText(Recompense);
  	
  	if (!Bornewifi)
  		WifiLL.setVisibility(View.GONE);
  	
  	if (Latitude.equals("") || Longitude.equals("")) {
  		CoordonneesLL.setVisibility(View.GONE);
  		// No route can be drawn to a place without coordinates.
  		RouteLL.setVisibility(View.GONE);
  	} else {
  		// Shows decimal coordinates, for example "44.84 / -0.57", plus a second line in
  		// parentheses when both DMS strings are present.
  		String coord = Latitude+" / "+Longitude;
  		if (!LatitudeDms.equals("") && !LongitudeDms.equals(""))
  			coord += "\n("+LatitudeDms+" / "+LongitudeDms+")";
  		CoordonneesTV.setText(coord);
  	}
  	
  	// Without an Id the favourite row gets no listener. Saving needs a login, as writing a review
  	// does, and passes the numeric Id with the raw jsonSaved.
  	if (!Id.equals("")) {
  		FavoriteLL.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    	  		if (!preferences.getString("savedId", "").equals("")) {
    	  			if (Bwt.isBigScreenLandscape()) {
    	  				Intent intent = new Intent(getActivity(), SavePrestaActivity.class);
    	  				Bundle extras = new Bundle();
    					  extras.putInt("Id", Integer.parseInt(Id));
    					  extras.putString("Json", jsonSaved);
    					  intent.putExtras(extras);
    	      	    	startActivity(intent);
    	  			} else {
    	  		  	Fragment homeFragment = new SavePresta(Integer.parseInt(Id), jsonSaved);
    	    			FragmentManager fm = getFragmentManager();
    	    			FragmentTransaction fT = fm.beginTransaction();
    	    			fT.replace(R.id.frameLayout1, homeFragment);
    	    			fT.addToBackStack("stackServices");
    	    			fT.commit();
    	  			}
    	  		} else {
    	  			new AlertDialog.Builder(getActivity())
    	  		    .setIcon(android.R.drawable.ic_dialog_alert)
    	  		    .setTitle(getString(R.string.app_name))
    	  		    .setMessage(getString(R.string.connexion_mandatory))
    	  		    .setNegativeButton(getString(R.string.button_cancel), null)
    	  		    .setPositiveButton(getString(R.string.button_login), new DialogInterface.OnClickListener() {
    	  		        public void onClick(DialogInterface dialog, int which) { 
    	  		        	if (Bwt.isBigScreenLandscape()) {
    	  		        		Intent intent = new Intent(getActivity(), ParametersActivity.class);
    			  	  			startActivity(intent);
    	  		        	} else {
			  		        	  Fragment homeFragment = new Parameters();
    	    	        			FragmentManager fm = getFragmentManager();
    	    	        			FragmentTransaction fT = fm.beginTransaction();
    	    	        			fT.replace(R.id.frameLayout1, homeFragment);
    	    	        			fT.addToBackStack("stackServices");
    	    	        			fT.commit(); 
    	  		        	}
    	  		        }
    	  		    })
    	  		    .show();
    	  		}
    			}
      	});
  	}
  	// With no reviews the stars are left as the layout set them, even if the server sent an
  	// average.
  	if (AverageRating > 0 && AvisNbr > 0) {
  		rating_avis_first.setRating((float)AverageRating);
  		rating_avis.setRating((float)AverageRating);
  	}
  	// The singular text is used for 0 or 1 review and the plural above that. With no reviews the
  	// see-all button is hidden.
  	if (AvisNbr > 1) {
  		AvisNombreTVFirst.setText(AvisNbr + " " + getString(R.string.presta_reviews));
  		AvisNombreTV.setText(AvisNbr + " " + getString(R.string.presta_reviews));
  	} else if (AvisNbr == 1) {
  		AvisNombreTVFirst.setText(AvisNbr + " " + getString(R.string.presta_review));
  		AvisNombreTV.setText(AvisNbr + " " + getString(R.string.presta_review));
  	} else {
  		VoirAvis.setVisibility(View.GONE);
  		AvisNombreTVFirst.setText("0" + " " + getString(R.string.presta_review));
  		AvisNombreTV.setText("0" + " " + getString(R.string.presta_review));
  	}
  	AvisExcellentTV.setText(""+AvisExcellent);
  	AvisBienTV.setText(""+AvisBien);
  	AvisMoyenTV.setText(""+AvisMoyen);
  	AvisMauvaisTV.setText(""+AvisMauvais);
  	AvisEpouvantableTV.setText(""+AvisEpouvantable);
  	
  	// Each bar shows its note's share of all reviews. With 10 reviews, 4 of them excellent, the
  	// Excellent bar has max 10 and progress 4.
  	AvisExcellentPB.setMax(AvisNbr);
  	AvisExcellentPB.setProgress(AvisExcellent);
  	AvisBienPB.setMax(AvisNbr);
  	AvisBienPB.setProgress(AvisBien);
  	AvisMoyenPB.setMax(AvisNbr);
  	AvisMoyenPB.setProgress(AvisMoyen);
  	AvisMauvaisPB.setMax(AvisNbr);
  	AvisMauvaisPB.setProgress(AvisMauvais);
  	AvisEpouvantablePB.setMax(AvisNbr);
  	AvisEpouvantablePB.setProgress(AvisEpouvantable);
  	
  	// AllAvis is set only when the sheet had an AvisList, and this button is hidden when the
  	// review count is 0.
  	VoirAvis.setOnClickListener(new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			if (Bwt.isBigScreenLandscape()) {
  				Intent intent = new Intent(getActivity(), AllAvisActivity.class);
  				Bundle extras = new Bundle();
			  	extras.putString("AllAvis", AllAvis.toString());
  				intent.putExtras(extras);
    	    	startActivity(intent);
  			} else {
  				Fragment homeFragment = new AllAvis(AllAvis);
  	  		FragmentManager fm = getFragmentManager();
  	  		FragmentTransaction fT = fm.beginTransaction();
  	  		fT.replace(R.id.frameLayout1, homeFragment);
  	  	  fm.saveFragmentInstanceState(PrestataireDetails.this);
  	  	  fT.addToBackStack("stackServices");
  	  		fT.commit();
  			}
  		}
  	});
  	
  	// On big-screen landscape the sheet scrolls back to the top, which matters when a language
  	// reload refills it.
  	if (Bwt.isBigScreenLandscape())
  		scrollView1.fullScroll(View.FOCUS_UP);
  	scrollView1.setVisibility(View.VISIBLE);
  	
  	// Off big-screen landscape, the resize button opens ZoomMap with the marker objects.
  	if (!Bwt.isBigScreenLandscape()) {
	  	buttonResizeMap.setOnClickListener(new View.OnClickListener() {
	  		@Override
	  		public void onClick(View v) {
	  			if (Bwt.isBigScreenLandscape()) {
	  				Intent intent = new Intent(getActivity(), ZoomMapActivity.class);
	  				Bundle extras = new Bundle();
				  	extras.putInt("Id", Integer.parseInt(Id));
				  	extras.putString("Json", jsonSaved);
				  	intent.putExtras(extras);
	    	    	startActivity(intent);
	  			} else {
	  	  		Fragment homeFragment = new ZoomMap(jArrayResult);
	  	  		FragmentManager fm = getFragmentManager();
	  	  		FragmentTransaction fT = fm.beginTransaction();
	  	  		fT.replace(R.id.frameLayout1, homeFragment);
	  	  		fT.addToBackStack("stackServices");
	  	  		fT.commit();
	  			}
	  		}
	  	});
  	}
  	
  	// Online, SetMap draws jArrayResult in the web view. Offline, the map, action buttons, review
  	// writing and related blocks are hidden.
  	if (BwtActivity.isConnected()) {
  		new SetMap(getActivity(), wb, true, jArrayResult, 0);
  	} else {
  		linearLayout9.setVisibility(View.GONE);
  		linearLayoutActionButtons.setVisibility(View.GONE);
  		tableLayout1.setVisibility(View.GONE);
  		EcrireAvis.setVisibility(View.GONE);
  		wb.setVisibility(View.GONE);
  		if (!Bwt.isBigScreenLandscape())
  			buttonResizeMap.setVisibility(View.GONE);
  	}
  }
  
  /**
   * Works in two passes. First each period becomes an object with seven string fields (two dates,
   * two time ranges, open days), all starting empty. Then these objects are joined into one text
   * entry per period, which is shown in textView, or HorairesLL is hidden when nothing came out. A
   * JSONException drops only the period being read.
   */
  private void setHoraires(JSONArray jArray, TextView textView, LinearLayout linearLayout, String lang) {
  	JSONArray liste = new JSONArray();
  	String date_debut;
    String date_fin;
    String horaire_debut;
    String horaire_fin;
    String jours_ouverts = "";
    String[] debut;
    String[] fin;
    
    for (int i = 0; i < jArray.length(); i++) {
	    try{
	    	JSONObject horaires = new JSONObject();
	    	horaires.put("datedebut","");
	    	horaires.put("datefin","");
	    	horaires.put("horaire1debut","");
	    	horaires.put("horaire1fin","");
	    	horaires.put("horaire2debut","");
	    	horaires.put("horaire2fin","");
	    	horaires.put("joursouvres","");
	    	
		    JSONObject jsonHoraire = jArray.getJSONObject(i);
		    // The date is split on "/". In English, parts 2 and 1 are joined; otherwise parts 1
		    // and 2 are. For example, "a/b/c" gives "c/b" in English and "b/c" otherwise.
		    if (jsonHoraire.has("DateDebut_Formated") && jsonHoraire.getString("DateDebut_Formated") != "null") {
		    	date_debut = jsonHoraire.getString("DateDebut_Formated");
		    	debut = date_debut.split("/");
		    	// English order is chosen if either the sheet language or the device language is
		    	// English.
		    	if (lang.equals("en") || Locale.getDefault().getLanguage().equals("en"))
		    		date_debut = debut[2]+'/'+debut[1]; 
		    	else 
		    		date_debut = debut[1]+'/'+debut[2];
		    	horaires.put("datedebut", date_debut);
		    }
		    
		    if (jsonHoraire.has("DateFin_Formated") && jsonHoraire.getString("DateFin_Formated") != "null") {
		    	date_fin = jsonHoraire.getString("DateFin_Formated");
		    	fin = date_fin.split("/");
		    	if (lang.equals("en") || Locale.getDefault().getLanguage().equals("en"))
		    		date_fin = fin[2]+'/'+fin[1]; 
		    	else 
		    		date_fin = fin[1]+'/'+fin[2];
		    	horaires.put("datefin", date_fin);
		    }
		    
		    // Debut and Fin are given in seconds, formatted here as HH:mm
		    if (jsonHoraire.has("Horaire1id") && jsonHoraire.getString("Horaire1id") != "null") {
		    	JSONObject Horaire1id = jsonHoraire.getJSONObject("Horaire1id");
		    	if (Horaire1id.has("Debut") && !Horaire1id.getString("Debut").equals("") && !Horaire1id.getString("Debut").equals("null")) {
			    	horaire_debut = Horaire1id.getString("Debut");
			    	
			    	// Seconds are turned into HH:mm. For example, 34200 / 3600 = 9 hours and
			    	// (34200 / 60) % 60 = 570 % 60 = 30 minutes, giving "09:30". Hours wrap at 24,
			    	// so 86400 gives "00:00".
			    	int heures_debut_int = ((Integer.parseInt(horaire_debut) / 3600) % 24);
			    	String heures_debut = String.valueOf(heures_debut_int);
					if (heures_debut_int < 10)
						heures_debut = "0" + heures_debut;
					int minutes_debut_int = ((Integer.parseInt(horaire_debut) / 60) % 60);
					String minutes_debut = String.valueOf(minutes_debut_int);
					if (minutes_debut_int < 10)
			    	minutes_debut = "0" + minutes_debut;
					horaire_debut = heures_debut+":"+minutes_debut;
			    horaires.put("horaire1debut", horaire_debut);
		    	} else {
		    		// A range that is present but missing a bound shows "00:00". Without
		    		// Horaire1id both fields stay empty, and the range is left out of the text.
		    		horaires.put("horaire1debut", "00:00");
		    	}
				
		    	if (Horaire1id.has("Fin") && !Horaire1id.getString("Fin").equals("") && !Horaire1id.getString("Fin").equals("null")) {
			    	horaire_fin = Horaire1id.getString("Fin");
			    	int heures_fin_int = ((Integer.parseInt(horaire_fin) / 3600) % 24);
			    	String heures_fin = String.valueOf(heures_fin_int);
					if (heures_fin_int < 10)
						heures_fin = "0" + heures_fin;
					int minutes_fin_int =  ((Integer.parseInt(horaire_fin) / 60) % 60);
					String minutes_fin = String.valueOf(minutes_fin_int);
					if (minutes_fin_int < 10)
			    	minutes_fin = "0" + minutes_fin;
					horaire_fin = heures_fin+":"+minutes_fin;
					horaires.put("horaire1fin", horaire_fin);
		    	} else {
		    		horaires.put("horaire1fin", "00:00");
		    	}
		    }
		    
		    if (jsonHoraire.has("Horaire2id") && jsonHoraire.getString("Horaire2id") != "null") {
		    	JSONObject Horaire2id = jsonHoraire.getJSONObject("Horaire2id");
		    	if (Horaire2id.has("Debut") && !Horaire2id.getString("Debut").equals("") && !Horaire2id.getString("Debut").equals("null")) {
			    	horaire_debut = Horaire2id.getString("Debut");
			    	int heures_debut_int = ((Integer.parseInt(horaire_debut) / 3600) % 24);
			    	String heures_debut = String.valueOf(heures_debut_int);
					if (heures_debut_int < 10)
						heures_debut = "0" + heures_debut;
					int minutes_debut_int = ((Integer.parseInt(horaire_debut) / 60) % 60);
					String minutes_debut = String.valueOf(minutes_debut_int);
					if (minutes_debut_int < 10)
			    	minutes_debut = "0" + minutes_debut;
					horaire_debut = heures_debut+":"+minutes_debut;
					horaires.put("horaire2debut", horaire_debut);
		    	} else {
		    		horaires.put("horaire2debut", "00:00");
		    	}
				
		    	if (Horaire2id.has("Fin") && !Horaire2id.getString("Fin").equals("") && !Horaire2id.getString("Fin").equals("null")) {
			    	horaire_fin = Horaire2id.getString("Fin");
			    	int heures_fin_int = ((Integer.parseInt(horaire_fin) / 3600) % 24);
			    	String heures_fin = String.valueOf(heures_fin_int);
					if (heures_fin_int < 10)
						heures_fin = "0" + heures_fin;
					int minutes_fin_int =  ((Integer.parseInt(horaire_fin) / 60) % 60);
					String minutes_fin = String.valueOf(minutes_fin_int);
					if (minutes_fin_int < 10)
			    	minutes_fin = "0" + minutes_fin;
					horaire_fin = heures_fin+":"+minutes_fin;
					horaires.put("horaire2fin", horaire_fin);
		    	} else {
		    		horaires.put("horaire2fin", "00:00");
		    	}
		    }
		    
		    if (jsonHoraire.has("JourList") && jsonHoraire.getString("JourList") != "null") {
		    	// Cleared so that days from an earlier period do not carry over into this one.
		    	jours_ouverts = "";
	  		  JSONArray jsonJours;
        	JSONObject testObject = jsonHoraire.optJSONObject("JourList");
        	jsonJours = new JSONArray("[]");
        	// only a JSON array of days is read, a single object is ignored
        	if (testObject == null)
        			jsonJours = jsonHoraire.getJSONArray("JourList");
        		
	  		  String jour = "";
		    	FichePrestaI18n.getTrad(lang, "ouvert les");

			    // Day names (Libelle) are joined with ", ", so Lundi and Mardi give "Lundi,
			    // Mardi". A day without Id or Libelle throws and drops the period.
			    for(int x = 0; x < jsonJours.length(); x++) { 
		    	  JSONObject j = jsonJours.getJSONObject(x);
			    	j.getString("Id");
			    	jour=j.getString("Libelle");
		    	  
				  if (x > 0)
					  jours_ouverts += ", ";
				  jours_ouverts += jour;
			    }
			    horaires.put("joursouvres", jours_ouverts);
		    }
	      
		    liste.put(horaires);
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
    }
		
    // For example, dates "b/c" and "e/f", range 09:30 to 12:00, no second range and day Lundi give
    // "du b/c au e/f, de 09:30 à 12:00 ouvert les Lundi " in French. Each period ends with a
    // newline, and the next starts with one, so periods are separated by an empty line.
    String horaires = "";
    for (int k = 0; k < liste.length(); k++) {
	    try{
	    	JSONObject listeItem = liste.getJSONObject(k);
	    
	    	if (horaires.length() > 0)
		    	horaires += "\n";
	    	if (listeItem.getString("datedebut").length() > 0)
	    		horaires += FichePrestaI18n.getTrad(lang, "du") + " " + listeItem.getString("datedebut");
	      if (listeItem.getString("datefin").length() > 0) {
	    	  if (horaires.length() > 0)
	  		  	horaires += " ";
	      	horaires += FichePrestaI18n.getTrad(lang, "au") + " " + listeItem.getString("datefin");
	      }
	      if (listeItem.getString("horaire1debut").length() > 0) {
	      	// A comma separates the dates from the first time range only when some date was
	      	// written.
	      	if (listeItem.getString("datedebut").length() > 0 || listeItem.getString("datefin").length() > 0)
	      		horaires += ",";
	      	if (horaires.length() > 0)
	    	  	horaires += " ";
	      	horaires += FichePrestaI18n.getTrad(lang, "de") + " " + listeItem.getString("horaire1debut");
	      }
	      if (listeItem.getString("horaire1fin").length() > 0) {
	      	if (horaires.length() > 0)
	      		horaires += " ";
	      	horaires += FichePrestaI18n.getTrad(lang, "à") + " " + listeItem.getString("horaire1fin");
	      }
	      if (listeItem.getString("horaire2debut").length() > 0) {
	      	if (horaires.length() > 0)
	      		horaires += " ";
			  // The word for "et" joins the second range only when the first range produced text.
			  if (listeItem.getString("horaire1debut").length() > 0 || listeItem.getString("horaire1fin").length() > 0)
				  horaires += FichePrestaI18n.getTrad(lang, "et") + " ";
	      	horaires += FichePrestaI18n.getTrad(lang, "de") + " " + listeItem.getString("horaire2debut");
	      }
	      if (listeItem.getString("horaire2fin").length() > 0) {
	      	if (horaires.length() > 0)
	      		horaires += " ";
	      	horaires += FichePrestaI18n.getTrad(lang, "à") + " " + listeItem.getString("horaire2fin");
	      }
	      if (listeItem.getString("joursouvres").length() > 0) {
		      if (horaires.length() > 0)
	      		horaires += " ";
	      	horaires += FichePrestaI18n.getTrad(lang, "ouvert les") + " " + listeItem.getString("joursouvres");
	      } else {
	      	if (horaires.length() > 0)
	      		horaires += " ";
	      }
	      
		    if (horaires.length() > 0)
		    	horaires += "\n";
	    } catch (JSONException e) {
    	e.printStackTrace();
    }
    }
		// The text is empty only when no period produced any output. HorairesLL is hidden in that
		// case.
		if (horaires.length() > 0)
	    textView.setText(horaires);
		else
			HorairesLL.setVisibility(View.GONE);
  }
  
  /**
   * Fetches the sheet in the background while the shared dialog is shown, and Back cancels the
   * task. The URL comes from preferences. It is ws_host followed either by the IdSmart path and
   * id, or by the i18n details path, id and sheet language. The body must be a JSON array, whose
   * last object becomes jsonResponse for setValues in onPostExecute.
   */
  private class GetPresta extends AsyncTask<String, Void, Integer> {
    protected void onPreExecute() {
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        boolean consumed = false;
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	          // cancel(true) interrupts the task. Each stage of doInBackground checks isCancelled
	          // before it runs.
	          cancel(true);
	          dialog.dismiss();
	          consumed = true;
	        }
	          
	        return consumed;
	      }
	    });
			dialog.show();
    }

    /**
     * Network and read failures are swallowed, which leaves result empty, so the JSON parse fails
     * and jsonResponse keeps its earlier value.
     */
    protected Integer doInBackground(String... params) {
      InputStream is = null;
      String result = "";
      if (!isCancelled()) {
	      try{
		      HttpClient httpclient = new DefaultHttpClient();
		      HttpGet httpget;
		      if (isExternalCall) {
		      	// For example, host "h", path "/p" and id 12 give "h/p/12" here, and the i18n
		      	// branch appends the language, giving "h/p/12/fr".
		      	httpget = new HttpGet(preferences.getString("ws_host", "")+preferences.getString("ws_url_fiche_by_IdSmart", "")+"/"+params[0]);
		      } else {
		      	httpget = new HttpGet(preferences.getString("ws_host", "")+preferences.getString("ws_url_presta_details_i18n", "")+"/"+params[0]+"/"+preferences.getString("prefLanguageFiche", Locale.getDefault().getLanguage()));
		      }
		      HttpResponse response = httpclient.execute(httpget);
		      HttpEntity entity = response.getEntity();
		      is = entity.getContent();
	      }catch(Exception e){
	      }
      }
    	
      if (!isCancelled()) {
		    try{
	        // Lines are joined again with "\n". If the request failed, is is null, and the
	        // exception is caught without effect.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	        }
	        is.close();
	        result=sb.toString();
		    }catch(Exception e){
		    }
      }
      
      if (!isCancelled()) {
      	// jsonSaved keeps the raw body even when it does not parse.
      	jsonSaved = result;
			  try{
			  	JSONArray jArray = new JSONArray(result);
			  	// An empty array returns 0 and keeps any earlier jsonResponse. Parse failures
			  	// still return 1. The loop leaves jsonResponse on the last element.
			  	if (jArray.length() == 0) {
		     		return 0;
			  	} else {
			  		for(int i = 0; i < jArray.length(); i++){
			  			jsonResponse = jArray.getJSONObject(i);
			  		}
			  	}
			  }catch(JSONException e){
			  }
      }
      return 1;
    }

    protected void onPostExecute(Integer result) {
      // onPostExecute does not run for a cancelled task, so after Back the dialog was already
      // dismissed by the key handler.
      if (dialog.isShowing())
        dialog.hide();
      
      // A null jsonResponse, meaning nothing was ever parsed, leaves the sheet hidden.
      if (jsonResponse != null) {
	      setValues();
      }
    }
  }

	/**
	 * Uses a single fix: the listener is removed and BwtActivity.gettingPosition is cleared
	 * straight away. The distance from the map centre stored in preferences (map_center_lat,
	 * map_center_lon) decides the outcome. Above 50, in the unit Bwt.getDistance returns, a
	 * one-time out-of-bounds toast is shown. Otherwise a route screen opens from the fix to this
	 * place.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lManager.removeUpdates(this);
		BwtActivity.gettingPosition = false;
		if (dialog.isShowing()) dialog.hide();
		
		double distance = Bwt.getDistance(Double.parseDouble(preferences.getString("map_center_lat", "")),
																			Double.parseDouble(preferences.getString("map_center_lon", "")),
																			location.getLatitude(), location.getLongitude());
		if (distance > 50) {
  		if (dialog.isShowing()) dialog.hide();
  		// The flag is static, so once it is set, later fixes show no toast.
  		if (!BwtActivity.isOutSideBordeaux) {
  			BwtActivity.isOutSideBordeaux = true;
  			Toast.makeText(MyApplication.getAppContext(), getString(R.string.map_out_of_bounds), Toast.LENGTH_LONG).show();	
  		}
    } else {
    	if (!Bwt.isBigScreenLandscape()) {
	  		// The destination label is "Adresse1, Codepostal Ville". Latitude and Longitude are
	  		// non-empty here because setValues hides the route row when either is empty.
	  		Fragment homeFragment = new ItineraireMap(Adresse1 + ", " + Codepostal + " " + Ville,
	      						location.getLatitude(), location.getLongitude(), Double.parseDouble(Latitude), Double.parseDouble(Longitude));
	  		FragmentManager fm = this.getFragmentManager();
				FragmentTransaction fT = fm.beginTransaction();
				fT.replace(R.id.frameLayout1, homeFragment);
				fT.addToBackStack("stackItineraire");
				fT.commit();
    	} else {
    		Intent intent = new Intent(getActivity(), ItineraireMapActivity.class);
				Bundle extras = new Bundle();
    		extras.putString("addressSaved", Adresse1 + ", " + Codepostal + " " + Ville);
    		extras.putDouble("startLat", location.getLatitude());
    		extras.putDouble("startLng", location.getLongitude());
    		extras.putDouble("endLat", Double.parseDouble(Latitude));
    		extras.putDouble("endLng", Double.parseDouble(Longitude));
			  intent.putExtras(extras);
    		// On big-screen landscape the changed address comes back through onActivityResult
    		// under CHANGEROUTEID.
    		startActivityForResult(intent, CHANGEROUTEID);
    	}
    }
	}

	/**
	 * Provider changes are ignored, since only the location fix matters here.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	/**
	 * Status changes are ignored as well.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * Container for the spoken-language flags built in setValues, bound in onCreateView.
	 */
	private LinearLayout linearLayoutPrestaLanguageFlags;
  /**
   * Saves the chosen language in prefLanguageFiche, which GetPresta uses for its URL and setValues
   * and setHoraires use for translated words. It then reloads the sheet by its Id. commit writes
   * synchronously, so the task reads the new value.
   */
  private void setI18nPage(String flag) {

  	// Cleared so that the reload uses the sheet's Id and the language-specific URL even when the
  	// sheet was first opened by smartId.
  	isExternalCall = false;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("prefLanguageFiche", flag);
		editor.commit();

		new GetPresta().execute(Id);
	}

	/**
	 * False while TranslationLanguesList is not set. Entries whose Code cannot be read are skipped.
	 */
	private boolean hasTranslationLangues(String lang) {
  	// Code must match exactly, so "en" does not match "EN" or "en-GB".
  	for(int i=0;TranslationLanguesList != null && i<TranslationLanguesList.length();i++) {
  		try {
				String code = TranslationLanguesList.getJSONObject(i).getString("Code");
				if (code.equals(lang))
					return true;
			} catch (JSONException e) { }
  	}
			
  	return false;
  }
  
  /**
   * Only CHANGEROUTEID with RESULT_OK is handled. The address is stored here and acted on in
   * onResume, which runs next.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch(requestCode) {
    	case CHANGEROUTEID :
	      if(resultCode == Activity.RESULT_OK){   
	      	if (data.getExtras().containsKey("addressSaved"))
			  		addressSavedForChangingRoute = data.getExtras().get("addressSaved").toString();
	      }
	    break;
    }
  }
	
	/**
	 * Passed to Bwt.requestLocation as a Callable. It only hides the wait dialog and returns 0.
	 */
	public Integer callBackLocationError() {
  	if (dialog.isShowing())
  		dialog.hide();
  	return 0;
  }
}
