/*
 * Shows the documents of one folder as a grid of tiles, one for each saved map ("Carte") and each
 * saved provider sheet ("Fiche") in its "Documents" array. setPortfolioZoom builds the tiles into
 * relativeLayoutPortfolio and places each one with margins worked out from the shared counters cpt
 * (column) and cpt_vert (row), which onPause and the refresh path in onResume reset. While online,
 * each tile also writes its JSON to the local DBAdapter cache, and a cached map picture replaces
 * the default image. On large landscape screens a tap opens the map or sheet as a new activity,
 * and otherwise as a fragment on the back stack; an address returned by the sheet activity makes
 * onResume switch to the route screen.
 */
package com.fenritec.bwt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarnetVZoomFolder extends Fragment {
	
	private TextView textViewCategorie;
	private RelativeLayout relativeLayoutPortfolio;
	private LayoutInflater mInflater;
	private SharedPreferences preferences;
	private DBAdapter db;
	private JSONObject jsonFolder;
	/**
	 * Screen width in pixels. Tile positions are converted from dp to pixels and compared against
	 * it to decide when a row is full.
	 */
	private int width;
	/**
	 * Tile step in dp before the margin: 100, or 150 on a large landscape screen, set in onCreate.
	 */
	private int padItemSize;
	/**
	 * Column index of the next tile in its row, while cpt_vert is the row index. Both carry over
	 * between calls of setPortfolioZoom, so they must be reset before the grid is rebuilt.
	 */
	private int cpt = 0;
	private int cpt_vert = 0;
	private int item_margin = 20;
	private final Map<String, Drawable> drawableMap;
	private MyPictureLoader myPictureLoader;
	/**
	 * Request code for the provider sheet activity, matched in onActivityResult.
	 */
	private static final int CHANGEROUTEID = 1234;
	/**
	 * Address returned by the sheet activity. When it is non-empty, onResume opens the route
	 * screen with it.
	 */
	private String addressSavedForChangingRoute = "";
	
	/**
	 * Android needs a public no-argument constructor to recreate fragments; the folder is then
	 * empty and shows no tiles.
	 */
	public CarnetVZoomFolder() {
		this(new JSONObject());
	}

	public CarnetVZoomFolder(JSONObject oneFolder) {
		super();
		this.jsonFolder = oneFolder;        
        this.drawableMap = new HashMap<String, Drawable>();
        this.myPictureLoader = new MyPictureLoader(getActivity(), drawableMap);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		db = new DBAdapter(getActivity());
		// Opened here and closed in onDestroy; setPortfolioZoom also opens and closes it around
		// each tile's query.
		db.open();
		
		getActivity().getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
				
		mInflater = LayoutInflater.from(getActivity());
		
		CarnetV.isCarnetVShown = false;
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		
		padItemSize = 100;

		if (Bwt.isBigScreenLandscape())
			padItemSize = 150;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Resets the grid position so that a later onCreateView, which rebuilds the tiles, starts
		// at the top left.
		cpt = 0;
		cpt_vert = 0;
	}

	@Override
	public void onResume() {
        super.onResume();

        // Set only by onActivityResult, which runs before onResume when the sheet activity
        // returns.
        if (addressSavedForChangingRoute.length() > 0) {
        	 // Set connected button selected color alpha
            BwtActivity.initButtons();
            BwtActivity.btn_itineraire.getBackground().setAlpha(255);

            if(Bwt.isBigScreenLandscape()) {
				// Layout preparation
				BwtActivity.initScreen();
			} else {
				// Make webview for map not visible
				if(BwtActivity.webViewMain.getVisibility()==View.VISIBLE)
					BwtActivity.webViewMain.setVisibility(View.GONE);
			}

			Fragment homeFragment = new Itineraire(addressSavedForChangingRoute);

			// Then replace fragments
			FragmentManager fm = getFragmentManager();
			FragmentTransaction fT = fm.beginTransaction();
			fT.replace(R.id.frameLayout1, homeFragment);

			// Clear backstack
	        for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
	            fm.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	        }

	        // Effectively commit transaction
	        fT.commit();
			
		}
        
        // The refresh flag is used once. Old tiles are removed and cpt and cpt_vert reset before
        // rebuilding, as onCreateView may have placed tiles since onPause reset them.
        if (CarnetV.needRefresh) {
        	CarnetV.needRefresh = false;
			this.relativeLayoutPortfolio.removeAllViews();
			cpt = 0;
			cpt_vert = 0;
			setPortfolioZoom();
		}

    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// No call for super()
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.portfolio_zoomfolder, container, false);
		
		this.textViewCategorie = (TextView) v.findViewById(R.id.textViewCategorie);
		this.relativeLayoutPortfolio = (RelativeLayout) v.findViewById(R.id.relativeLayoutPortfolio);

		setPortfolioZoom();

		return v;
	}
	
	public void setPortfolioZoom() {

		try {
			// Any JSONException, such as a missing "Nom", "Id" or "Service_Id", ends the whole
			// loop, and the tiles already added stay in place.
			textViewCategorie.setText(jsonFolder.getString("Nom").toUpperCase());
			JSONArray jArraySousDossierDocuments;
			if (jsonFolder.has("Documents")) { // Has one document or more below

				jArraySousDossierDocuments = jsonFolder.getJSONArray("Documents");
				if (jArraySousDossierDocuments != null
						&& jArraySousDossierDocuments.length() > 0) {
					for (int j = 0; j < jArraySousDossierDocuments.length(); j++) {
						
						// Display map saved view
						if (jArraySousDossierDocuments.getJSONObject(j).has("Carte")
								&& jArraySousDossierDocuments.getJSONObject(j).getString("Carte") != "null") {
							
							final JSONObject jObjectMap = jArraySousDossierDocuments.getJSONObject(j)
									.getJSONObject("Carte");
							if (jObjectMap != null) {
								
								HashMap<String, Object> map = new HashMap<String, Object>();
								View carte = mInflater.inflate(R.layout.portfolio_oneitem, null);
								ImageView imageViewPortfolioImgItem = (ImageView) carte.findViewById(R.id.imageViewPortfolioImgItem);
								TextView textViewPortfolioTextView = (TextView) carte.findViewById(R.id.textViewPortfolioTextView);

								// Name
								if (jObjectMap.has("Nom"))
									textViewPortfolioTextView.setText(jObjectMap.getString("Nom"));

								// Image
								imageViewPortfolioImgItem.setImageBitmap(BitmapFactory.decodeResource(
										getActivity().getResources(), R.drawable.cartepardefaut));
								
								db.open();
							    // A row for this map id means the cache exists, and a non-empty
							    // picture64 column replaces the default image. With no cached row
							    // and while online, the map JSON is stored with an empty picture.
							    Cursor c = db.recupererCarte(jObjectMap.getInt("Id"));
							    if (c != null	&& c.moveToFirst()) { // CACHE EXISTS
							    	
							    	if (c.getString(c.getColumnIndex("picture64"))!=null
							    			&& c.getString(c.getColumnIndex("picture64")).length() > 0) {
								    	byte[] imageAsBytes = Base64.decode(c.getString(c.getColumnIndex("picture64")).getBytes(), Base64.DEFAULT);
								    	
								    	// Decodes in two passes. The first pass reads only the
								    	// bounds, Bwt.calculateInSampleSize picks a sample size
								    	// from them for a 100 by 100 target, and the second pass
								    	// decodes the reduced bitmap.
								    	BitmapFactory.Options options = new BitmapFactory.Options();
								    	options.inJustDecodeBounds = true;
								    	BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length, options);
								    	options.inSampleSize = Bwt.calculateInSampleSize(options, 100, 100);	
								    	options.inJustDecodeBounds = false;
								        imageViewPortfolioImgItem.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length, options));
							    	}
							    } else if (BwtActivity.isConnected()) // SAVE CACHE IF ONLINE 
							    	db.sauverBddCarte(jObjectMap.getInt("Id"), jObjectMap.toString(), "");

							    c.close();
							    db.close();

								// JSON
								if (jObjectMap.has("Id")) {
									// The view id and the tag map both carry the map id; the click
									// handler reads "id" and "json" back from the tag.
									carte.setId(jObjectMap.getInt("Id"));
									map.put("id", jObjectMap.getInt("Id"));
									map.put("json", jObjectMap); // For map
									carte.setTag(map);
								}
								
								// OnClick
								carte.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										HashMap<?, ?> map_stackAFragment = (HashMap<?, ?>) v.getTag();

										// Large landscape screens open the map in
										// MapSavedActivity. Other screens replace frameLayout1
										// with MapSaved and push it on the "stackServices" back
										// stack.
										if (Bwt.isBigScreenLandscape()) {
											// Intent for parametrizing new fragment instance (live of the activity)
											Intent intent = new Intent (getActivity(), MapSavedActivity.class);
											// We pass only one big JSON
											Bundle extras = new Bundle();
											extras.putInt("id", (Integer) map_stackAFragment.get("id"));
											extras.putString("json", ((JSONObject) map_stackAFragment.get("json")).toString());
											intent.putExtras(extras);
											
											startActivity(intent);
										} else {
											// We pass only one big JSON
											Fragment homeFragment = new MapSaved((Integer) map_stackAFragment.get("id"), ((JSONObject) map_stackAFragment.get("json")).toString());
											FragmentManager fm = getFragmentManager();
											FragmentTransaction fT = fm.beginTransaction();
											fT.replace(R.id.frameLayout1,homeFragment);
											fT.addToBackStack("stackServices");
											fT.commit();
										}
									}
								});
								
								// Layout row cols review
								if ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((cpt+1)*(padItemSize+item_margin)),
	                                    getResources().getDisplayMetrics()) > width) {
	                                // Wraps to a new row when the tile after this one would pass
	                                // the screen width. With padItemSize 100 and item_margin 20
	                                // the step is 120 dp, so at density 2 on a 720 px screen
	                                // (cpt+1)*240 exceeds 720 once cpt reaches 3, which gives
	                                // three tiles per row.
	                                cpt = 0;
	                                cpt_vert++;
	                            }

	                            // RelativeLayout params
	                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
	                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
	                            // Margins measured from the top left of the layout: at density 2,
	                            // cpt 2 and cpt_vert 1 give 480 px left and 240 px top.
	                            int value_h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cpt*(padItemSize+item_margin),
	                                    getResources().getDisplayMetrics());
	                            int value_v = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                            		(cpt_vert*(padItemSize+item_margin)), getResources().getDisplayMetrics());
	                            lp.setMargins(value_h, value_v, 0, 0);
	                            // Advances the column for the next tile. The Fiche branch below
	                            // uses the same counters, so maps and sheets fill one grid in
	                            // document order.
	                            cpt++;
									
								relativeLayoutPortfolio.addView(carte, lp);
							}
						}

						// Display saved presta view
						if (jArraySousDossierDocuments.getJSONObject(j).has("Fiche") 
								&& jArraySousDossierDocuments.getJSONObject(j).getString("Fiche") != "null") {
							
							JSONObject jObjectPresta = jArraySousDossierDocuments
									.getJSONObject(j).getJSONObject("Fiche");
							if (jObjectPresta != null) {
								
								HashMap<String, Object> map = new HashMap<String, Object>();
								View presta = mInflater.inflate(R.layout.portfolio_oneitem, null);
								
								ImageView imageViewPortfolioImgItem = (ImageView) presta.findViewById(R.id.imageViewPortfolioImgItem);
								TextView textViewPortfolioTextView = (TextView) presta.findViewById(R.id.textViewPortfolioTextView);

								// Name
								textViewPortfolioTextView.setText(jObjectPresta.getString("Nom"));

								// Json
								map.put("Id", jObjectPresta.getInt("Id"));
								// The click handler reads "Id" and "ServiceId" back from this tag.
								map.put("ServiceId", jObjectPresta.getInt("Service_Id"));
								presta.setTag(map);

								// Default images. Custom images if needed
								imageViewPortfolioImgItem.setImageDrawable(Bwt.getDrawableFromString("service" + jObjectPresta.getInt("Service_Id")));

								// SAVE CACHE IF ONLINE
								if (BwtActivity.isConnected()){
									db.open();
								    Cursor c = db.recupererFiche(jObjectPresta.getInt("Id"));
								    // Writes only a sheet id that has no cached row, so an
								    // existing cache entry is kept.
								    if (c == null || !c.moveToFirst()) {
								    	db.sauverBddFiche(jObjectPresta.getInt("Id"), jObjectPresta.toString());
							    	}
								    c.close();
								    db.close();
								}
								
								// Overriding old image if a new one is coming
								if (BwtActivity.isConnected() && jObjectPresta.has("Miniature")
										&& jObjectPresta.getString("Miniature").length() > 6) {
									if (jObjectPresta.getString("Miniature").subSequence(0,7).equals("http://")) {
										// The URL is stored as the image view's tag before the
										// fetch starts on myPictureLoader.
										imageViewPortfolioImgItem.setTag(jObjectPresta.getString("Miniature"));
										myPictureLoader.fetchDrawableOnThread(jObjectPresta.getString("Miniature"), 
												imageViewPortfolioImgItem, null, true
										);
									}
								}
								
								// OnClick
								presta.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										HashMap<?, ?> map_stackAFragment = (HashMap<?, ?>) v.getTag();
										
										if (Bwt.isBigScreenLandscape()) {
											// Intent for parametrizing new fragment instance (live of the activity)
											Intent intent = new Intent(getActivity(), PrestataireDetailsActivity.class);
											Bundle extras = new Bundle();
									        extras.putInt("idService", (Integer) map_stackAFragment.get("ServiceId"));
									        extras.putInt("idPresta", (Integer) map_stackAFragment.get("Id"));
									        intent.putExtras(extras);
											
											// Started for a result so that an "addressSaved" extra
											// can come back through onActivityResult under
											// CHANGEROUTEID.
											startActivityForResult(intent, CHANGEROUTEID);
										} else {
											// Then replace fragments
											Fragment homeFragment = new PrestataireDetails((Integer) map_stackAFragment.get("ServiceId"), (Integer) map_stackAFragment.get("Id"));
											FragmentManager fm = getFragmentManager();
											FragmentTransaction fT = fm.beginTransaction();
											fT.replace(R.id.frameLayout1, homeFragment);
											fT.addToBackStack("stackServices");
											fT.commit();
										}
									}
								});
								
								// Layout
								if ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((cpt+1)*(padItemSize+item_margin)),
	                                    getResources().getDisplayMetrics()) > width) {
	                                cpt = 0;
	                                cpt_vert++;
	                            }
	                            // RelativeLayout params
	                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
	                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
	                            int value_h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cpt*(padItemSize+item_margin),
	                                    getResources().getDisplayMetrics());
	                            int value_v = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                            		(cpt_vert*(padItemSize+item_margin)), getResources().getDisplayMetrics());
	                            lp.setMargins(value_h, value_v, 0, 0);
	                            cpt++;
	                            
								relativeLayoutPortfolio.addView(presta, lp);
							}
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the address returned by the details screen to change the route
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    switch(requestCode) {
	        case (CHANGEROUTEID) : {
	            // Other result codes and request codes leave the saved address unchanged.
	            if (resultCode == Activity.RESULT_OK) {
	            	// Any value stored under "addressSaved" is kept through its toString().
	            	if(data.getExtras().containsKey("addressSaved"))
	            		addressSavedForChangingRoute = data.getExtras().get("addressSaved").toString();
	            }
	            break;
	        }
	    }
	}

}
