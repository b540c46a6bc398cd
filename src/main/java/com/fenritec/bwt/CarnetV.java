/*
 * A portfolio screen fragment that shows a logged-in user's saved folders, each listing saved maps
 * and service-provider sheets. The JSON comes from a web service via GetPortfolio, or from the
 * "currentPortfolio" preference cache when offline, and displayPortfolio turns it into rows of
 * item views. Map entries take their picture from the local DBAdapter store. Provider entries get
 * a service icon and, when online, a thumbnail from MyPictureLoader. Taps open detail screens
 * either as separate activities on big landscape screens or as fragment replacements in
 * frameLayout1, and a route address returned from the provider details activity makes onResume
 * switch to the itinerary screen.
 */
package com.fenritec.bwt;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarnetV extends Fragment {
	private Dialog dialog;
	public static boolean isCarnetV = true;
	/**
	 * Set to false by every navigation handler here just before the screen is left for an edit,
	 * add-folder or detail screen.
	 */
	public static boolean isCarnetVShown = true;
	private RelativeLayout relativeLayoutPortfolioNotLogged;
	private TextView textViewCategorie;
	private LinearLayout linearLayoutPortfolio;
	private LayoutInflater mInflater;
	private String Uid;
	private Button buttonMainPortfolioEdit, buttonMainPortfolioAddFolder;
	/**
	 * Static and shared by all instances, so a pause of any CarnetV is seen by every other one.
	 */
	public static boolean isPaused;
	private SharedPreferences preferences;
	/**
	 * Last portfolio JSON, either fetched or restored from preferences, and read by
	 * displayPortfolio; a failed parse leaves the previous value in place.
	 */
	private JSONObject jObjectResult;
	/**
	 * Side length in pixels for items and folder rows on big landscape screens, computed once in
	 * onCreate.
	 */
	private int padItemSize;
	/**
	 * When set, onResume clears the list and refetches, or redisplays the cached portfolio when
	 * offline.
	 */
	public static boolean needRefresh = false;
	private MyPictureLoader myPictureLoader;
	/**
	 * When set, onResume clears the list and refetches only when online, so offline the list stays
	 * empty.
	 */
	public static boolean needFullRefresh = false;
	private DBAdapter db;
	/**
	 * Passed to the picture loader when it is built.
	 */
	private final Map<String, Drawable> drawableMap;
	/**
	 * Request code for the provider details activity, matched in onActivityResult.
	 */
	private static final int CHANGEROUTEID = 1234;
	/**
	 * Filled from a provider details result; a non-empty value makes onResume switch to the
	 * itinerary screen.
	 */
	private String addressSavedForChangingRoute = "";

	/**
	 * Android needs a public no-argument constructor to recreate fragments; Uid is then null, as
	 * when no user is logged in.
	 */
	public CarnetV() {
		this(null);
	}

	/**
	 * A null Uid means no user is logged in, and the portfolio is then neither fetched nor shown.
	 */
	public CarnetV(String uid) {
		Uid = uid;
		drawableMap = new HashMap<String, Drawable>();
		myPictureLoader = new MyPictureLoader(this.getActivity(), drawableMap);
	}

	/**
	 * Takes the shared progress dialog and the two title-bar buttons from BwtActivity statics and
	 * attaches this fragment's listeners to those buttons. It also keeps the database open for the
	 * fragment's lifetime, until onDestroy closes it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DBAdapter(getActivity());
		db.open();
		isPaused = false;
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		dialog = BwtActivity.dialog;
		mInflater = LayoutInflater.from(getActivity());
		buttonMainPortfolioEdit = BwtActivity.buttonMainPortfolioEdit;
		buttonMainPortfolioEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CarnetV.isCarnetVShown = false;

				// Big landscape screens open edit mode as its own activity with the uid in the
				// extras; other screens swap this fragment out and keep it on the back stack so
				// Back returns here.
				if (Bwt.isBigScreenLandscape()) {
					Intent intent = new Intent(CarnetV.this.getActivity(),
							CarnetVEditModeActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("uid", Uid);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Fragment homeFragment = new CarnetVEditMode(Uid);
					FragmentManager fM = getFragmentManager();
					FragmentTransaction fT = fM.beginTransaction();
					fT.replace(R.id.frameLayout1, homeFragment);
					fT.addToBackStack("stackServices");
					fT.commit();
				}

			}
		});

		buttonMainPortfolioAddFolder = BwtActivity.buttonMainPortfolioAddFolder;
		buttonMainPortfolioAddFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CarnetV.isCarnetVShown = false;
				if (Bwt.isBigScreenLandscape()) {
					Intent intent = new Intent(CarnetV.this.getActivity(),
							CarnetVAddFolderActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("uid", Uid);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Fragment homeFragment = new CarnetVAddFolder(Uid);
					FragmentManager fM = getFragmentManager();
					FragmentTransaction fT = fM.beginTransaction();
					fT.replace(R.id.frameLayout1, homeFragment);
					fT.addToBackStack("stackServices");
					fT.commit();
				}

			}
		});

		// Title-bar buttons are shown only for a logged-in user.
		if (Uid != null && Uid != "") {
			BwtActivity.initTitleBarButtons(buttonMainPortfolioAddFolder.getId(),
					buttonMainPortfolioEdit.getId());
		}

		// Converts 150 dp to pixels for the current density; for example, a density of 2.0 gives
		// 300 px.
		padItemSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150,
				this.getResources().getDisplayMetrics());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Static flag, reset to false in onCreate and onResume. onCreateView sees it when the view
		// is rebuilt after a pause. Title bar buttons are cleared while paused.
		CarnetV.isPaused = true;
		BwtActivity.initTitleBarButtons(0, 0);
	}

	/**
	 * Re-enables the title-bar buttons and handles any pending route change. It then reloads the
	 * list if a static refresh flag was raised while the screen was away.
	 */
	@Override
	public void onResume() {
		super.onResume();
		CarnetV.isPaused = false;

		if (Uid != null && Uid != "") {
			BwtActivity.initTitleBarButtons(buttonMainPortfolioAddFolder.getId(),
					buttonMainPortfolioEdit.getId());
		}

		// A provider details activity returned an address. This replaces the whole screen with an
		// itinerary to that address and hides the main web view on small screens.
		if (addressSavedForChangingRoute.length() > 0) {
			BwtActivity.initButtons();
			BwtActivity.btn_itineraire.getBackground().setAlpha(255);
			if (Bwt.isBigScreenLandscape()) {
				BwtActivity.initScreen();
			} else {
				if (BwtActivity.webViewMain.getVisibility() == View.VISIBLE) {
					BwtActivity.webViewMain.setVisibility(View.GONE);
				}
			}
			Fragment homeFragment = new Itineraire(addressSavedForChangingRoute);
			FragmentManager fM = getFragmentManager();
			FragmentTransaction fT = fM.beginTransaction();
			fT.replace(R.id.frameLayout1, homeFragment);
			// Asks the manager to pop its entries once for each entry counted, so the itinerary is
			// not stacked on the portfolio screens.
			for (int i = 0; i < fM.getBackStackEntryCount(); ++i) {
				fM.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			fT.commit();
		}

		// With no connection, the title-bar buttons are cleared even for a logged-in user.
		if (!BwtActivity.isConnected()) {
			BwtActivity.initTitleBarButtons(0, 0);
		}

		// The flag is reset before reloading, so one request triggers one reload. The list is
		// cleared first because displayPortfolio only appends.
		if (CarnetV.needRefresh) {
			CarnetV.needRefresh = false;
			linearLayoutPortfolio.removeAllViews();
			if (BwtActivity.isConnected() && !CarnetV.isPaused) {
				new GetPortfolio().execute();
			} else {
				// Only when offline is the cached JSON reparsed; otherwise the current
				// jObjectResult is redisplayed as is.
				if (!BwtActivity.isConnected() && preferences.contains("currentPortfolio")) {
					try {
						jObjectResult = new JSONObject(preferences.getString("currentPortfolio",
								"{}"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				displayPortfolio();
			}
		}

		if (CarnetV.needFullRefresh) {
			CarnetV.needFullRefresh = false;
			linearLayoutPortfolio.removeAllViews();
			if (BwtActivity.isConnected()) {
				new GetPortfolio().execute();
			}
		}
	}

	/**
	 * Super is not called, so nothing is added to outState; on recreation the data comes again
	 * from the network or the preference cache.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// do nothing
	}

	/**
	 * Inflates the portfolio layout and keeps references to its parts. For a logged-in user it
	 * hides the not-logged panel and starts loading; otherwise that panel stays visible and the
	 * list stays empty.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.portfolio, container, false);

		relativeLayoutPortfolioNotLogged = (RelativeLayout) v
				.findViewById(R.id.relativeLayoutPortfolioNotLogged);
		textViewCategorie = (TextView) v.findViewById(R.id.textViewCategorie);
		linearLayoutPortfolio = (LinearLayout) v.findViewById(R.id.linearLayoutPortfolio);

		textViewCategorie.setText(getString(R.string.label_your_portfolio).toUpperCase());

		if (Uid != null && Uid != "") {
			relativeLayoutPortfolioNotLogged.setVisibility(View.GONE);

			// Fetches when online and not paused; otherwise it shows the cached portfolio when
			// offline, or whatever jObjectResult already holds.
			if (BwtActivity.isConnected() && !CarnetV.isPaused) {
				new GetPortfolio().execute();
			} else {
				if (!BwtActivity.isConnected() && preferences.contains("currentPortfolio")) {
					try {
						jObjectResult = new JSONObject(preferences.getString("currentPortfolio",
								"{}"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				displayPortfolio();
			}
		}

		return v;
	}

	/**
	 * Appends one folder view per "SousdossierList" entry to linearLayoutPortfolio. Inside each
	 * folder it adds an item per "Carte" (saved map) and per "Fiche" (provider sheet) in its
	 * "Documents". Any JSONException ends the whole pass, keeping the folders added so far.
	 */
	private void displayPortfolio() {
		if (Uid != null && Uid != "") {
			relativeLayoutPortfolioNotLogged.setVisibility(View.GONE);
		}

		// Nothing is drawn when no data has been loaded or the list key is absent, which leaves
		// the list empty.
		if (jObjectResult != null && jObjectResult.has("SousdossierList")) {
			try {
				JSONArray jArraySousDossier = jObjectResult.getJSONArray("SousdossierList");
				if (jArraySousDossier != null && jArraySousDossier.length() > 0) {
					for (int i = 0; i < jArraySousDossier.length(); i++) {
						View viewOneFolder = mInflater.inflate(R.layout.portfolio_onefolder, null);
						LinearLayout linearLayoutPortfolioOneFolder = (LinearLayout) viewOneFolder
								.findViewById(R.id.linearLayoutPortfolioOneFolder);

						TextView textViewPortfolioOneFolderTitle = (TextView) viewOneFolder
								.findViewById(R.id.textViewPortfolioOneFolderTitle);
						TextView textViewPortfolioShowAll = (TextView) viewOneFolder
								.findViewById(R.id.textViewPortfolioShowAll);
						if (Bwt.isBigScreenLandscape()) {
							linearLayoutPortfolioOneFolder.getLayoutParams().height = padItemSize;
						}
						// The folder's JSON rides on the "show all" view's tag, so the click
						// handler can open the zoomed folder without looking it up again.
						textViewPortfolioShowAll.setId(jArraySousDossier.getJSONObject(i).getInt(
								"Id"));
						textViewPortfolioShowAll.setTag(jArraySousDossier.getJSONObject(i));
						textViewPortfolioShowAll.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Fragment homeFragment = new CarnetVZoomFolder(
										(JSONObject) v.getTag());
								FragmentManager fM = getFragmentManager();
								FragmentTransaction fT = fM.beginTransaction();
								fT.replace(R.id.frameLayout1, homeFragment);
								fT.addToBackStack("stackServices");
								fT.commit();
							}
						});

						if (jArraySousDossier.getJSONObject(i).has("Nom")) {
							textViewPortfolioOneFolderTitle.setText(jArraySousDossier
									.getJSONObject(i).getString("Nom"));
						}
						if (jArraySousDossier.getJSONObject(i).has("Documents")) {
							JSONArray jArraySousDossierDocuments = jArraySousDossier.getJSONObject(i)
									.getJSONArray("Documents");
							if (jArraySousDossierDocuments != null
									&& jArraySousDossierDocuments.length() > 0) {
								for (int j = 0; j < jArraySousDossierDocuments.length(); j++) {
									// A document may carry a map, a provider sheet, or both. Each
									// one present becomes its own item in the same folder row.
									if (jArraySousDossierDocuments.getJSONObject(j).has("Carte")
											&& jArraySousDossierDocuments.getJSONObject(j)
													.getString("Carte") != "null") {
										JSONObject jObjectMap = jArraySousDossierDocuments
												.getJSONObject(j).getJSONObject("Carte");
										if (jObjectMap != null) {
											HashMap<String, Object> hmTag = new HashMap<String, Object>();
											View viewOneItem = mInflater.inflate(
													R.layout.portfolio_oneitem, null);
											ImageView imageViewPortfolioImgItem = (ImageView) viewOneItem
													.findViewById(R.id.imageViewPortfolioImgItem);
											TextView textViewPortfolioTextView = (TextView) viewOneItem
													.findViewById(R.id.textViewPortfolioTextView);
											LinearLayout linearLayoutPortfolioTextView = (LinearLayout) viewOneItem
													.findViewById(R.id.linearLayoutPortfolioTextView);
											if (Bwt.isBigScreenLandscape()) {
												imageViewPortfolioImgItem.getLayoutParams().height = padItemSize;
												imageViewPortfolioImgItem.getLayoutParams().width = padItemSize;
												linearLayoutPortfolioTextView.getLayoutParams().width = padItemSize;
											}
											if (jObjectMap.has("Nom")) {
												textViewPortfolioTextView.setText(jObjectMap
														.getString("Nom"));
											}
											// The default map picture is set first, so it stays
											// when no stored picture exists.
											imageViewPortfolioImgItem.setImageBitmap(BitmapFactory
													.decodeResource(getActivity().getResources(),
															R.drawable.cartepardefaut));
											db.open();
											// Looks up the locally stored map by its Id; a stored
											// base64 "picture64" replaces the default image.
											Cursor c = db.recupererCarte(jObjectMap.getInt("Id"));
											if (c != null && c.moveToFirst()) {
												if (c.getString(c.getColumnIndex("picture64"))
														.length() > 0
														&& c.getString(c.getColumnIndex("picture64")) != null) {
													// Decodes twice: first only the bounds, to let
													// Bwt.calculateInSampleSize choose a sample size for
													// a 100 by 100 target, then the scaled bitmap
													// itself. This keeps large stored pictures from
													// being fully loaded.
													byte[] imageAsBytes = Base64.decode(c.getString(
															c.getColumnIndex("picture64")).getBytes(),
															Base64.DEFAULT);
													BitmapFactory.Options options = new BitmapFactory.Options();
													options.inJustDecodeBounds = true;
													BitmapFactory.decodeByteArray(imageAsBytes, 0,
															imageAsBytes.length, options);
													options.inSampleSize = Bwt.calculateInSampleSize(
															options, 100, 100);
													options.inJustDecodeBounds = false;
													imageViewPortfolioImgItem
															.setImageBitmap(BitmapFactory.decodeByteArray(
																	imageAsBytes, 0,
																	imageAsBytes.length, options));
												}
											} else if (BwtActivity.isConnected()) {
												// A map with no local row is stored with its JSON
												// and an empty picture, but only when online.
												db.sauverBddCarte(jObjectMap.getInt("Id"),
														jObjectMap.toString(), "");
											}
											c.close();
											db.close();

											// The map Id and JSON go into the view's tag, and the
											// click handler reads them back to build MapSaved.
											if (jObjectMap.has("Id")) {
												viewOneItem.setId(jObjectMap.getInt("Id"));
												hmTag.put("id", jObjectMap.getInt("Id"));
												hmTag.put("json", jObjectMap);
												viewOneItem.setTag(hmTag);
											}
											linearLayoutPortfolioOneFolder.addView(viewOneItem);
											viewOneItem
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															HashMap<?, ?> hmTag = (HashMap<?, ?>) v
																	.getTag();
															// Big landscape screens show the saved map in
															// MapSavedActivity with the id and JSON as extras;
															// others replace the current fragment.
															if (Bwt.isBigScreenLandscape()) {
																Intent intent = new Intent(
																		CarnetV.this.getActivity(),
																		MapSavedActivity.class);
																Bundle bundle = new Bundle();
																bundle.putInt("id",
																		(Integer) hmTag.get("id"));
																bundle.putString(
																		"json",
																		((JSONObject) hmTag
																				.get("json"))
																				.toString());
																intent.putExtras(bundle);
																startActivity(intent);
															} else {
																Fragment homeFragment = new MapSaved(
																		(Integer) hmTag.get("id"),
																		((JSONObject) hmTag
																				.get("json"))
																				.toString());
																FragmentManager fM = getFragmentManager();
																FragmentTransaction fT = fM
																		.beginTransaction();
																fT.replace(R.id.frameLayout1,
																		homeFragment);
																fT.addToBackStack("stackServices");
																fT.commit();
															}
														}

													});
										}
									}

									// A provider sheet item shows the "Nom" text and an icon
									// chosen by its service. It opens PrestataireDetails with the
									// service and provider ids.
									if (jArraySousDossierDocuments.getJSONObject(j).has("Fiche")
											&& jArraySousDossierDocuments.getJSONObject(j)
													.getString("Fiche") != "null") {
										JSONObject jObjectPresta = jArraySousDossierDocuments
												.getJSONObject(j).getJSONObject("Fiche");
										if (jObjectPresta != null) {
											HashMap<String, Object> hmTag = new HashMap<String, Object>();
											View viewOneItem = mInflater.inflate(
													R.layout.portfolio_oneitem, null);
											ImageView imageViewPortfolioImgItem = (ImageView) viewOneItem
													.findViewById(R.id.imageViewPortfolioImgItem);
											TextView textViewPortfolioTextView = (TextView) viewOneItem
													.findViewById(R.id.textViewPortfolioTextView);
											LinearLayout linearLayoutPortfolioTextView = (LinearLayout) viewOneItem
													.findViewById(R.id.linearLayoutPortfolioTextView);
											if (Bwt.isBigScreenLandscape()) {
												imageViewPortfolioImgItem.getLayoutParams().height = padItemSize;
												imageViewPortfolioImgItem.getLayoutParams().width = padItemSize;
												linearLayoutPortfolioTextView.getLayoutParams().width = padItemSize;
											}
											textViewPortfolioTextView.setText(jObjectPresta
													.getString("Nom"));
											// The tag keys here are "Id" and "ServiceId", unlike
											// the map items' "id" and "json"; each click handler
											// reads its own keys.
											hmTag.put("Id", jObjectPresta.getInt("Id"));
											hmTag.put("ServiceId",
													jObjectPresta.getInt("Service_Id"));
											viewOneItem.setTag(hmTag);
											// The icon resource is chosen by name; for example,
											// Service_Id 7 asks for "service7".
											imageViewPortfolioImgItem
													.setImageDrawable(Bwt
															.getDrawableFromString("service"
																	+ jObjectPresta
																			.getInt("Service_Id")));

											// When online, the provider JSON is stored locally if
											// no row exists yet for its Id.
											if (BwtActivity.isConnected()) {
												db.open();
												Cursor c = db.recupererFiche(jObjectPresta
														.getInt("Id"));
												if (c == null || !c.moveToFirst()) {
													db.sauverBddFiche(jObjectPresta.getInt("Id"),
															jObjectPresta.toString());
												}
												c.close();
												db.close();
											}

											if (BwtActivity.isConnected() && jObjectPresta.has("Miniature") &&
													jObjectPresta.getString("Miniature").length() > 6 &&
													jObjectPresta
															.getString("Miniature")
															.subSequence(0, 7).equals("http://")) {
												imageViewPortfolioImgItem
														.setTag(jObjectPresta
																.getString("Miniature"));
												myPictureLoader
														.fetchDrawableOnThread(
																jObjectPresta
																		.getString("Miniature"),
																imageViewPortfolioImgItem, null, true);
											}
											viewOneItem
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															HashMap<?, ?> hmTag = (HashMap<?, ?>) v.getTag();
															if (Bwt.isBigScreenLandscape()) {
																Intent intent = new Intent(
																		CarnetV.this.getActivity(),
																		PrestataireDetailsActivity.class);
																Bundle bundle = new Bundle();
																bundle.putInt("idService",
																		(Integer) hmTag.get("ServiceId"));
																bundle.putInt("idPresta",
																		(Integer) hmTag.get("Id"));
																intent.putExtras(bundle);
																// Started for a result so that an address chosen
																// there comes back through onActivityResult as a
																// route change.
																startActivityForResult(intent, CHANGEROUTEID);

															} else {
																Fragment homeFragment = new PrestataireDetails(
																		(Integer) hmTag.get("ServiceId"),
																		(Integer) hmTag.get("Id"));

																FragmentManager fM = getFragmentManager();
																FragmentTransaction fT = fM
																		.beginTransaction();
																fT.replace(R.id.frameLayout1,
																		homeFragment);
																fT.addToBackStack("stackServices");
																fT.commit();
															}
														}
													});
											linearLayoutPortfolioOneFolder.addView(viewOneItem);
										}
									}
								}
							}
						}
						// Views are only appended here, so callers that rebuild must call
						// removeAllViews first.
						linearLayoutPortfolio.addView(viewOneFolder);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Downloads the portfolio JSON for Uid while showing the shared dialog. It stores the parsed
	 * result in jObjectResult and, on completion, caches and displays it.
	 */
	private class GetPortfolio extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			// The dialog ignores outside taps, but Back cancels the task and dismisses it; a
			// cancelled AsyncTask skips onPostExecute, so nothing is displayed.
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						GetPortfolio.this.cancel(true);
						dialog.dismiss();
						return true;
					} else {
						return false;
					}
				}
			});
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			InputStream is = null;
			String result = "";

			// http get
			if (!isCancelled()) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					// The URL joins two preference values with "/" and the uid; for example, host
					// "H", path "/portfolio" and uid "42" give "H/portfolio/42".
					HttpGet httpget = new HttpGet(preferences.getString("ws_host", "")
							+ preferences.getString("ws_url_portfolio", "") + "/" + Uid);
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
				} catch (Exception e) {
				}
			}
			// convert response to string
			if (!isCancelled()) {
				try {
					// Network or read failures are swallowed and leave result as the empty string.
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
			// An empty or malformed result fails to parse, so jObjectResult keeps whatever it held
			// before and that is what gets displayed.
			if (!isCancelled()) {
				try {
					jObjectResult = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The return value is constant and onPostExecute does not use it.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// hide rather than dismiss, as the dialog is a shared BwtActivity object shown again
			// by later loads.
			if (dialog.isShowing()) {
				dialog.hide();
			}

			// Saves the portfolio under "currentPortfolio" so it can be shown later while offline.
			if (jObjectResult != null) {
				preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("currentPortfolio", jObjectResult.toString());
				editor.commit();
			}

			displayPortfolio();
		}
	}

	/**
	 * Handles only results from the provider details activity; any other request code is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case (CHANGEROUTEID):
				if (resultCode == Activity.RESULT_OK) {
					// Saves the returned address for onResume, which runs after this and performs
					// the switch to the itinerary.
					if (data.getExtras().containsKey("addressSaved")) {
						addressSavedForChangingRoute = data.getExtras().get("addressSaved")
								.toString();
					}
				}
				break;
			default:
				break;
		}
	}
}
