/*
 * Robolectric tests under the xlarge-land qualifier that drive BwtActivity through category
 * results, provider sheets in frameLayoutDetails, the full-width portfolio and the wifi list. They
 * assert which panes are shown and which scripts the map WebViews receive. A typical test starts
 * the app with TestSupport.startApp and reaches a sheet through the private helpers results,
 * openSheet and details. It then takes the Intent that next pulls from the shadow activity and
 * builds the second activity from it with Robolectric. Static flags in BwtActivity, CarnetV,
 * WebViewControls and TestSupport are reset around every test, and server-side effects are checked
 * by reading service paths with TestSupport.get.
 */
package com.fenritec.bwt;

import static com.fenritec.bwt.SheetSteps.position;
import static com.fenritec.bwt.SheetSteps.row;
import static com.fenritec.bwt.TestSupport.addSheet;
import static com.fenritec.bwt.TestSupport.createMap;
import static com.fenritec.bwt.TestSupport.fix;
import static com.fenritec.bwt.TestSupport.folderId;
import static com.fenritec.bwt.TestSupport.get;
import static com.fenritec.bwt.TestSupport.logIn;
import static com.fenritec.bwt.TestSupport.openPortfolio;
import static com.fenritec.bwt.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Large landscape screen: the list beside the map, sheets in frameLayoutDetails, the portfolio at full width. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class LargeScreenTest {

	/**
	 * Provider name the fixtures give id 101; sheets, portfolio tiles and service responses are
	 * all searched for it, so a change to that fixture must be mirrored here.
	 */
	static final String NAME_101 = "Château Lamarque-Sérignac";

	/**
	 * Runs both before and after each test because these statics live for the whole JVM. Clearing
	 * them on both sides keeps a failed test from leaving state for the next one. The values set
	 * here are the start state the assertions rely on: home screen on, CarnetV enabled and shown
	 * with no refresh pending, map init flags off.
	 */
	@Before
	@After
	public void reset() {
		TestSupport.resetStatics();
		WebViewControls.routeMapIsInit = false;
		WebViewControls.wifiMapIsInit = false;
		BwtActivity.isHomeScreen = true;
		BwtActivity.isPrestaScreen = false;
		BwtActivity.isCloseToScreen = false;
		CarnetV.isCarnetV = true;
		CarnetV.isCarnetVShown = true;
		CarnetV.needRefresh = false;
		CarnetV.needFullRefresh = false;
	}

	@Test
	public void startShowsHomeBesideTheMainMapWithTheDialogUpUntilThePageHasLoaded() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		WebView map = activity.findViewById(R.id.webViewMainLarge);

		assertTrue(Bwt.isBigScreenLandscape());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Services);
		assertTrue(TestSupport.shownTexts(activity.findViewById(R.id.frameLayout1)).contains(activity.getString(R.string.service_chateaux_et_caves)));
		assertTrue(map.isShown() && activity.findViewById(R.id.linearLayoutSaveWebView).isShown());
		assertTrue(activity.findViewById(R.id.imageButtonParametersPad).isShown());
		assertEquals("file:///android_asset/", shadowOf(map).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(map).getLastLoadDataWithBaseURL().data.contains("initMarkersCantonsEvent"));
		assertTrue(BwtActivity.dialog.isShowing());

		// The bridge is fetched as a plain Object, so isLoaded is called by reflection; this
		// stands in for the page's load callback, after which the cluster script arrives
		// asynchronously, hence the waitFor.
		bridge(map, "eventListeners").getClass().getMethod("isLoaded").invoke(bridge(map, "eventListeners"));
		TestSupport.waitFor(() -> shadowOf(map).getLastLoadedUrl().startsWith("javascript:initMarkersCantonsEvent("));

		// The startup dialog must stay up until the page reports it has loaded, and only then
		// close.
		assertFalse(BwtActivity.dialog.isShowing());
		assertTrue(shadowOf(map).getLastLoadedUrl().contains("\"service_1\""));
	}

	@Test
	public void categoryResultsBesideTheMapRowOpensItsSheetInTheDetailsPaneAndLocateAsksThePage() {
		BwtActivity activity = TestSupport.startApp().get();
		ListView list = results(activity);
		WebView map = activity.findViewById(R.id.webViewMainLarge);

		assertTrue(list.isShown() && map.isShown());
		assertTrue(shadowOf(map).getLastLoadedUrl().contains("displayResultsEvent") && shadowOf(map).getLastLoadedUrl().contains("\"id\":\"101\""));
		// The row's locate control sends the page a marker request carrying only the row id as
		// JSON, as the next assertion shows.
		row(list, "101").findViewById(R.id.relativeLayoutLocateOnMap).performClick();
		assertEquals("javascript:getAndDisplayMarker({\"id\":\"101\"});", shadowOf(map).getLastLoadedUrl());

		PrestataireDetails sheet = openSheet(activity, list, "101");

		// The details pane is separate from frameLayout1, so the result list stays in place while
		// the sheet replaces the map.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Prestataires);
		assertTrue(list.isShown());
		assertFalse(map.isShown());
		assertTrue(TestSupport.shownTexts(sheet.getView()).contains(NAME_101));
		// findViewById returns null when no such view exists, so this checks the large-screen
		// sheet has no resize-map button.
		assertEquals(null, sheet.getView().findViewById(R.id.buttonResizeMap));
	}

	@Test
	public void writeReviewOpensItsActivityThatSendsTheReviewAndCloses() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		// Logging in first matters: without it the review button shows the connexion_mandatory
		// dialog instead, as the login test below relies on.
		logIn();
		PrestataireDetails sheet = openSheet(activity, results(activity), "105");

		sheet.getView().findViewById(R.id.buttonEcrireAvis).performClick();
		Intent intent = next(activity, WriteReviewActivity.class);
		// Building the activity from the very Intent that was started gives it the same Id extra
		// the sheet put there.
		WriteReviewActivity review = Robolectric.buildActivity(WriteReviewActivity.class, intent).setup().get();
		((RatingBar) review.findViewById(R.id.ratingBarRating)).setRating(4);
		((EditText) review.findViewById(R.id.editTextComment)).setText("Accueil large et chaleureux");
		review.findViewById(R.id.buttonReviewSend).performClick();
		// After sending, the activity shows the rate-the-app panel; answering No is what makes it
		// finish.
		TestSupport.waitFor(() -> review.findViewById(R.id.scrollViewRate).isShown());
		review.findViewById(R.id.buttonReviewAppNo).performClick();

		assertEquals("105", intent.getStringExtra("Id"));
		assertTrue(review.isFinishing());
		assertTrue(get("PrestataireService.svc/GetFicheI18N/105/en").contains("Accueil large et chaleureux"));
	}

	@Test
	public void allReviewsOpensItsActivityListingTheSheetsReviews() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		PrestataireDetails sheet = openSheet(activity, results(activity), "101");
		// Counts the reviews in the same service response the activity lists, so the adapter count
		// below can be compared to it.
		int reviews = new JSONArray(get("PrestataireService.svc/GetFicheI18N/101/en")).getJSONObject(0).getJSONArray("AvisList").length();

		sheet.getView().findViewById(R.id.buttonVoirAvis).performClick();
		AllAvisActivity all = Robolectric.buildActivity(AllAvisActivity.class, next(activity, AllAvisActivity.class)).setup().get();

		ListView list = all.findViewById(R.id.listViewAvisAll);
		// Guards that the fixture has several reviews, so the check covers a real list and not a
		// single row.
		assertTrue(reviews > 1);
		assertEquals(reviews, list.getAdapter().getCount());
		assertTrue(TestSupport.shownTexts(list).toString().contains("Visite passionnante"));
	}

	@Test
	public void addToPortfolioOpensItsActivityThatSavesTheSheetAndCloses() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		// logIn returns the account JSON; its Id is the user id in the portfolio service paths.
		String uid = logIn().getString("Id");
		PrestataireDetails sheet = openSheet(activity, results(activity), "101");

		sheet.getView().findViewById(R.id.linearLayoutFavorite).performClick();
		SavePrestaActivity save = Robolectric.buildActivity(SavePrestaActivity.class, next(activity, SavePrestaActivity.class)).setup().get();
		// Save is enabled asynchronously after setup, so clicking earlier would do nothing.
		TestSupport.waitFor(() -> save.findViewById(R.id.buttonSave).isEnabled());
		save.findViewById(R.id.buttonSave).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(save.getString(R.string.presta_favorite_ok), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		assertTrue(save.isFinishing());
		assertTrue(get("PortecarteService.svc/GetPortecarte/" + uid).contains(NAME_101));
	}

	@Test
	public void routeOpensItsActivityWhoseChangeOfStartPointOpensThePlannerWithTheAddress() throws Exception {
		ActivityController<BwtActivity> controller = TestSupport.startApp();
		BwtActivity activity = controller.get();
		PrestataireDetails sheet = openSheet(activity, results(activity), "101");

		sheet.getView().findViewById(R.id.linearLayoutRoute).performClick();
		// Supplies a location of 45.2,-0.75. The route page later receives it as the start point,
		// with the sheet's 45.208,-0.756 as the end: itineraireGoTo(45.2,-0.75,45.208,-0.756).
		fix(activity, 45.2, -0.75);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ItineraireMapActivity.class.getName(), started.intent.getComponent().getClassName());
		ItineraireMapActivity route = Robolectric.buildActivity(ItineraireMapActivity.class, started.intent).setup().get();
		WebView page = route.findViewById(R.id.webViewItineraire);
		bridge(page, "eventListenersItineraire").getClass().getMethod("isLoaded").invoke(bridge(page, "eventListenersItineraire"));
		TestSupport.idle();
		assertEquals("javascript:itineraireGoTo(45.2,-0.75,45.208,-0.756);", shadowOf(page).getLastLoadedUrl());
		route.findViewById(R.id.buttonChangeStartPoint).performClick();
		assertTrue(route.isFinishing());

		// Delivering the result between pause and resume follows the Android lifecycle, where
		// onActivityResult runs before onResume. The resume is what lets the activity swap
		// frameLayout1 to Itineraire with the returned address.
		controller.pause();
		shadowOf(activity).receiveResult(started.intent, shadowOf(route).getResultCode(), shadowOf(route).getResultIntent());
		controller.resume();
		TestSupport.idle();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Itineraire);
		assertEquals("Route des Grands Crus, 33250 Pauillac", text(activity, R.id.editTextItineraireEnd));
		assertTrue(BwtActivity.webViewRoute.isShown());
		assertTrue(shadowOf(BwtActivity.webViewRoute).getLastLoadDataWithBaseURL().data.contains("itineraireGoTo"));
	}

	@Test
	public void loginFromTheSheetOpensParametersActivityThatLogsInAndCloses() {
		BwtActivity activity = TestSupport.startApp().get();
		PrestataireDetails sheet = openSheet(activity, results(activity), "101");

		sheet.getView().findViewById(R.id.buttonEcrireAvis).performClick();
		// Without a login, the review button only shows this dialog; its positive button is what
		// starts ParametersActivity.
		assertEquals(activity.getString(R.string.connexion_mandatory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		ParametersActivity login = Robolectric.buildActivity(ParametersActivity.class, next(activity, ParametersActivity.class)).setup().get();
		// nanoTime makes each run use an address not seen before by the shared test service.
		String mail = "large" + System.nanoTime() + "@mail.example";
		((EditText) login.findViewById(R.id.editTextMail)).setText(mail);
		((EditText) login.findViewById(R.id.editTextPassword)).setText("secret");
		// Keeps the current dialog so the wait below can spot the next one by identity. A null
		// check would pass at once, because the earlier dialog is still the latest one recorded.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		login.findViewById(R.id.buttonSaveMail).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		assertTrue(login.isFinishing());
		// A successful login leaves both savedMail and a non-empty savedId in the default
		// preferences.
		assertEquals(mail, PreferenceManager.getDefaultSharedPreferences(activity).getString("savedMail", ""));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getString("savedId", "").isEmpty());
	}

	@Test
	public void optionsMenuOpensParametersActivityOverTheHomeList() {
		BwtActivity activity = TestSupport.startApp().get();

		shadowOf(activity).clickMenuItem(R.id.menuParameters);
		TestSupport.idle();

		assertNotNull(next(activity, ParametersActivity.class));
		// The menu opens a separate activity, so the home list in frameLayout1 is left untouched.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Services);
	}

	@Test
	public void savingTheCurrentMapOpensSaveMapActivityWithTheMapsJsonThatSavesItAndCloses() throws Exception {
		String uid = logIn().getString("Id");
		BwtActivity activity = TestSupport.startApp().get();
		WebView map = activity.findViewById(R.id.webViewMainLarge);
		// Gives the map WebView nonzero bounds of 600 by 500 before the save flow runs.
		map.setRight(600);
		map.setBottom(500);

		activity.findViewById(R.id.linearLayoutSaveWebView).performClick();
		// The click only asks the page for its center. The answers come back through the bridge
		// calls below: center first, then zoom.
		assertEquals("javascript:GetCenterEvent()", shadowOf(map).getLastLoadedUrl());
		BwtActivity.eventListenersPrestaList page = (BwtActivity.eventListenersPrestaList) bridge(map, "eventListenersPrestaList");
		page.fromWebViewGetCenter("{\"lat\":44.85123,\"lng\":-0.56987}");
		page.fromWebViewGetZoom("{\"zoom\":11}");
		TestSupport.idle();
		// SaveMapActivity is started from the application context, not the activity, so next must
		// look on the application's shadow.
		Intent intent = next(RuntimeEnvironment.getApplication(), SaveMapActivity.class);
		JSONObject json = new JSONObject(intent.getStringExtra("json"));
		// The JSON passed along keeps the reported values: lat 44.85123 and zoom 11.
		assertEquals("44.85123", json.getString("lat"));
		assertEquals(11, json.getInt("zoom"));

		SaveMapActivity save = Robolectric.buildActivity(SaveMapActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> save.findViewById(R.id.buttonSave).isEnabled());
		String name = text(save, R.id.editTextMapName);
		save.findViewById(R.id.buttonSave).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		assertTrue(save.isFinishing());
		// With a fresh account, the saved map is the first document of the first subfolder; Zoom
		// comes back from the service as the string "11".
		JSONObject saved = new JSONObject(get("PortecarteService.svc/GetPortecarte/" + uid)).getJSONArray("SousdossierList")
				.getJSONObject(0).getJSONArray("Documents").getJSONObject(0).getJSONObject("Carte");
		assertEquals(name, saved.getString("Nom"));
		assertEquals("11", saved.getString("Zoom"));
	}

	@Test
	public void portfolioAtFullWidthEditOpensItsActivityWithItsOwnSaveButton() throws Exception {
		String uid = logIn().getString("Id");
		addSheet(uid, folderId(uid, 0), 101);
		ActivityController<BwtActivity> controller = TestSupport.startApp();
		BwtActivity activity = openPortfolio(controller.get());

		View frame = activity.findViewById(R.id.frameLayout1);
		// The portfolio frame is MATCH_PARENT and as wide as its parent, with the map hidden
		// beside it.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().width);
		assertEquals(((View) frame.getParent()).getWidth(), frame.getWidth());
		assertFalse(activity.findViewById(R.id.webViewMainLarge).isShown());
		assertTrue(TestSupport.shownTexts(frame).contains(NAME_101));

		activity.findViewById(R.id.buttonMainPortfolioEdit).performClick();
		Intent intent = next(activity, CarnetVEditModeActivity.class);
		CarnetVEditModeActivity edit = Robolectric.buildActivity(CarnetVEditModeActivity.class, intent).setup().get();
		// The edit table is filled asynchronously; the wait holds until it has its two rows.
		TestSupport.waitFor(() -> ((ViewGroup) edit.findViewById(R.id.tableLayoutPortfolioEditMode)).getChildCount() == 2);
		assertTrue(edit.findViewById(R.id.buttonSavePortfolio).isShown());
		// Items in the edit view use the sheet id 101 as their view id. Clicking it and saving
		// removes the sheet from the portfolio, as the service check below confirms.
		edit.findViewById(101).performClick();
		edit.findViewById(R.id.buttonSavePortfolio).performClick();
		TestSupport.waitFor(edit::isFinishing);

		assertFalse(get("PortecarteService.svc/GetPortecarte/" + uid).contains(NAME_101));
		// Pausing and resuming triggers the portfolio reload. The wait holds until the loading
		// dialog is gone and the portfolio has one child.
		controller.pause().resume();
		TestSupport.waitFor(() -> !BwtActivity.dialog.isShowing() && ((ViewGroup) activity.findViewById(R.id.linearLayoutPortfolio)).getChildCount() == 1);
		assertFalse(TestSupport.shownTexts(frame).contains(NAME_101));
	}

	@Test
	public void portfolioAddFolderOpensItsActivityThatAddsTheFolderAndCloses() throws Exception {
		String uid = logIn().getString("Id");
		BwtActivity activity = openPortfolio(TestSupport.startApp().get());

		activity.findViewById(R.id.buttonMainPortfolioAddFolder).performClick();
		CarnetVAddFolderActivity add = Robolectric.buildActivity(CarnetVAddFolderActivity.class, next(activity, CarnetVAddFolderActivity.class)).setup().get();
		((EditText) add.findViewById(R.id.editTextPortfolioFolderName)).setText("Entre-deux-Mers");
		add.findViewById(R.id.buttonSave).performClick();
		TestSupport.waitFor(add::isFinishing);

		JSONArray folders = new JSONArray(get("PortecarteService.svc/GetListFolder/" + uid));
		// A new account already has one folder, so the added folder is the second entry at index
		// 1.
		assertEquals(2, folders.length());
		assertEquals("Entre-deux-Mers", folders.getJSONObject(1).getString("Nom"));
		// The flag tells CarnetV to rebuild the whole portfolio when it is shown again.
		assertTrue(CarnetV.needFullRefresh);
	}

	@Test
	public void portfolioMapTileOpensMapSavedActivityWithTheSavedMap() throws Exception {
		String uid = logIn().getString("Id");
		// createMap returns the new map id, which the portfolio also uses as the tile's view id.
		int map = createMap(uid, folderId(uid, 0), "Quais");
		BwtActivity activity = openPortfolio(TestSupport.startApp().get());

		activity.findViewById(map).performClick();
		Intent intent = next(activity, MapSavedActivity.class);
		MapSavedActivity saved = Robolectric.buildActivity(MapSavedActivity.class, intent).setup().get();
		WebView page = saved.findViewById(R.id.webViewMapSaved);
		TestSupport.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);

		assertEquals(map, intent.getIntExtra("id", 0));
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("\"service_id\":\"2\""));
	}

	@Test
	public void portfolioSheetTileOpensItsActivityForTheRouteAddressThatOpensThePlanner() throws Exception {
		String uid = logIn().getString("Id");
		addSheet(uid, folderId(uid, 0), 101);
		ActivityController<BwtActivity> controller = TestSupport.startApp();
		BwtActivity activity = openPortfolio(controller.get());

		ViewGroup tiles = activity.findViewById(R.id.linearLayoutPortfolioOneFolder);
		// The sheet added above is the last tile in the folder's row.
		tiles.getChildAt(tiles.getChildCount() - 1).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PrestataireDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
		// When a support fragment starts an activity for result, FragmentActivity puts the
		// fragment index in the upper 16 bits. Masking with 0xffff therefore recovers the app's
		// own code, 1234.
		assertEquals(1234, started.requestCode & 0xffff);
		PrestataireDetailsActivity sheet = Robolectric.buildActivity(PrestataireDetailsActivity.class, started.intent).setup().get();
		TestSupport.waitFor(() -> TestSupport.shownTexts(sheet.getWindow().getDecorView()).contains(NAME_101));

		// Stands in for the sheet activity's reply; the addressSaved extra is what opens the route
		// planner.
		Intent address = new Intent().putExtra("addressSaved", "Route des Grands Crus, 33250 Pauillac");
		controller.pause();
		shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, address);
		controller.resume();
		TestSupport.idle();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Itineraire);
		assertEquals("Route des Grands Crus, 33250 Pauillac", text(activity, R.id.editTextItineraireEnd));
	}

	@Test
	public void wifiListBesideTheWifiMapRowOpensItsSheetInTheDetailsPane() {
		BwtActivity activity = TestSupport.startApp().get();
		activity.findViewById(R.id.button5).performClick();
		TestSupport.idle();
		// Accepts the dialog shown when the wifi screen opens, before the list can load.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Supplies a location of 44.843,-0.575, the point the wifi search is made around.
		fix(activity, 44.843, -0.575);
		ListView list = activity.findViewById(R.id.listViewWifiPoints);
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		WebView map = activity.findViewById(R.id.webViewWifiLarge);

		// The fixtures give eight wifi points for this location.
		assertEquals(8, list.getAdapter().getCount());
		assertTrue(list.isShown() && map.isShown());
		assertFalse(activity.findViewById(R.id.webViewMainLarge).isShown());
		assertTrue(shadowOf(map).getLastLoadedUrl().contains("initMarkersSingleEvent"));

		list.performItemClick(list.getChildAt(0), 0, 0);
		// Adapter items are maps, and their Nom value is the name the opened sheet must show.
		String name = (String) ((Map<?, ?>) list.getAdapter().getItem(0)).get("Nom");
		TestSupport.waitFor(() -> details(activity) != null && details(activity).getView() != null
				&& details(activity).getView().findViewById(R.id.scrollView1).isShown());

		assertFalse(map.isShown());
		assertTrue(list.isShown());
		assertTrue(TestSupport.shownTexts(details(activity).getView()).contains(name));
	}

	@Test
	public void backShowsTheHiddenMapAgainAndAtHomeWithTheMapShownEndsTheApp() {
		BwtActivity activity = TestSupport.startApp().get();
		openSheet(activity, results(activity), "101");
		View map = activity.findViewById(R.id.webViewMainLarge);
		assertFalse(map.isShown());

		// The first back only brings back the map that the sheet hid.
		back(activity);
		assertTrue(map.isShown() && activity.findViewById(R.id.linearLayoutSaveWebView).isShown());
		assertFalse(activity.isFinishing());

		// The second back returns frameLayout1 to the Services home.
		back(activity);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Services);
		assertTrue(activity.findViewById(R.id.linearLayoutSaveWebView).isShown());
		assertFalse(activity.isFinishing());

		// The third back, at home with the map shown, finishes the activity.
		back(activity);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Opens category id_1 and supplies a location at provider 101's coordinates, 45.208,-0.756. It
	 * then waits until row 101 is in the adapter, rows are laid out and the loading dialog is
	 * gone; every sheet test depends on this state.
	 */
	private static ListView results(BwtActivity activity) {
		activity.findViewById(R.id.id_1).performClick();
		TestSupport.idle();
		fix(activity, 45.208, -0.756);
		ListView list = activity.findViewById(R.id.listViewPrestaAll);
		TestSupport.waitFor(() -> position(list, "101") >= 0 && list.getChildCount() > 0 && !BwtActivity.dialog.isShowing());
		return list;
	}

	/**
	 * Passes the row's position as both position and id, then waits until the sheet's scrollView1
	 * is shown, meaning its data has been filled in.
	 */
	private static PrestataireDetails openSheet(BwtActivity activity, ListView list, String id) {
		int position = position(list, id);
		list.performItemClick(row(list, id), position, position);
		TestSupport.waitFor(() -> details(activity) != null && details(activity).getView() != null
				&& details(activity).getView().findViewById(R.id.scrollView1).isShown());
		return (PrestataireDetails) details(activity);
	}

	/**
	 * Idles first so pending fragment transactions are committed before frameLayoutDetails is
	 * looked up.
	 */
	private static Fragment details(BwtActivity activity) {
		TestSupport.idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutDetails);
	}

	/**
	 * Calls onKeyDown directly, so the activity's own back-key handling is what gets tested.
	 */
	private static void back(BwtActivity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestSupport.idle();
	}

	/**
	 * Takes the next started Intent from the application's or the activity's shadow, chosen by
	 * identity with the application. Robolectric removes the Intent it returns, so each call
	 * consumes one start.
	 */
	private static Intent next(Context context, Class<?> expected) {
		Intent intent = context == RuntimeEnvironment.getApplication()
				? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				: shadowOf((android.app.Activity) context).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Returns the object the WebView registered under that name with addJavascriptInterface.
	 */
	private static Object bridge(WebView web, String name) {
		return shadowOf(web).getJavascriptInterface(name);
	}
}
