/*
 * Robolectric tests that drive the portfolio screens of BwtActivity against the server reached
 * through TestSupport. Each test logs in, seeds folders, maps and sheets with server calls, starts
 * the app and opens the portfolio, then clicks views. It checks the fragment in frameLayout1, the
 * visible texts and the data read back from the server with get. The static refresh flags on
 * CarnetV and the static BwtActivity.dialog are shared across tests, so the flags are reset before
 * each one. Offline checks call goOffline and start a new activity, so they rely on what the
 * earlier online run stored locally.
 */
package com.fenritec.bwt;

import static com.fenritec.bwt.TestSupport.addSheet;
import static com.fenritec.bwt.TestSupport.createMap;
import static com.fenritec.bwt.TestSupport.folderId;
import static com.fenritec.bwt.TestSupport.get;
import static com.fenritec.bwt.TestSupport.giveSize;
import static com.fenritec.bwt.TestSupport.goOffline;
import static com.fenritec.bwt.TestSupport.logIn;
import static com.fenritec.bwt.TestSupport.openPortfolio;
import static com.fenritec.bwt.TestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortfolioTest {

	/**
	 * The title the tests expect to see for the sheet seeded with server id 101.
	 */
	private static final String SHEET = "Château Lamarque-Sérignac";

	/**
	 * The flags are static and outlive a test, so a refresh request left by one test could change
	 * how the next one loads; refusedSavesSayTheyFailedAndKeepTheirScreen asserts needFullRefresh
	 * stays false, which only means something if it starts false.
	 */
	@Before
	public void resetFlags() {
		CarnetV.needRefresh = false;
		CarnetV.needFullRefresh = false;
	}

	/**
	 * Folder 0 is the account's existing folder; the test adds a second folder, a map and a sheet
	 * to the first, so the first card lists its name, the more-details link, then its tiles in the
	 * order they were added.
	 */
	@Test
	public void portfolioShowsEachFolderWithItsTilesOnlineAndTheStoredOnesOffline() throws Exception {
		String uid = logIn().getString("Id");
		int first = folderId(uid, 0);
		addFolder(uid, "Rive droite");
		int map = createMap(uid, first, "Quais");
		addSheet(uid, first, 101);

		BwtActivity activity = openPortfolio(TestSupport.startApp().get());

		ViewGroup folders = activity.findViewById(R.id.linearLayoutPortfolio);
		assertEquals(2, folders.getChildCount());
		assertEquals(List.of("Mon carnet", activity.getString(R.string.more_details), "Quais", SHEET),
				TestSupport.shownTexts(folders.getChildAt(0)));
		assertEquals(List.of("Rive droite", activity.getString(R.string.more_details)),
				TestSupport.shownTexts(folders.getChildAt(1)));
		// Logged in, the not-logged panel is hidden and the add and edit buttons in the title bar
		// are shown.
		assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutPortfolioNotLogged).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonMainPortfolioAddFolder).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonMainPortfolioEdit).getVisibility());

		// A new activity is started after going offline, so the portfolio it shows must come from
		// local storage; the texts are compared with those the online portfolio showed.
		goOffline();
		BwtActivity offline = TestSupport.startApp().get();
		assertTrue(shown(offline) instanceof CarnetV);
		assertEquals(TestSupport.shownTexts(folders), TestSupport.shownTexts(offline.findViewById(R.id.linearLayoutPortfolio)));
		// moveToFirst is true only if the cursor has a row, so both the map and the sheet must
		// have been stored by the online run.
		DBAdapter db = new DBAdapter(offline).open();
		assertTrue(db.recupererCarte(map).moveToFirst() && db.recupererFiche(101).moveToFirst());
		db.close();
	}

	/**
	 * The show-all control of a folder card carries the folder's server id as its view id, which
	 * is why it is found with findViewById(first).
	 */
	@Test
	public void showAllOpensTheFolderGrid() throws Exception {
		String uid = logIn().getString("Id");
		int first = folderId(uid, 0);
		createMap(uid, first, "Quais");
		addSheet(uid, first, 101);
		BwtActivity activity = openPortfolio(TestSupport.startApp().get());

		((ViewGroup) activity.findViewById(R.id.linearLayoutPortfolio)).getChildAt(0).findViewById(first).performClick();
		TestSupport.idle();

		assertTrue(shown(activity) instanceof CarnetVZoomFolder);
		// The zoomed folder shows its name in upper case, followed by its two documents; the grid
		// holds one child per document, hence 2.
		assertEquals(List.of("MON CARNET", "Quais", SHEET), TestSupport.shownTexts(shown(activity).getView()));
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.relativeLayoutPortfolio)).getChildCount());
	}

	/**
	 * Tile 0 is the only document, the saved map; its page is loaded with loadDataWithBaseURL and
	 * the test waits until that happens.
	 */
	@Test
	public void mapTileRerunsTheSavedSearchOnThePageAndOfflineShowsTheStoredPicture() throws Exception {
		String uid = logIn().getString("Id");
		createMap(uid, folderId(uid, 0), "Restaurants");
		BwtActivity activity = openPortfolio(TestSupport.startApp().get());

		tile(activity, 0).performClick();
		TestSupport.idle();
		WebView page = activity.findViewById(R.id.webViewMapSaved);
		TestSupport.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);

		assertTrue(shown(activity) instanceof MapSaved);
		String data = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// The embedded search must carry service_id "2" and must not carry "1".
		assertTrue(data.contains("\"service_id\":\"2\"") && !data.contains("\"service_id\":\"1\""));
		// The view is given a size, then isLoaded is called on the JavaScript interface in place
		// of the page's own load callback; the activity then calls loadUrl with the marker and
		// zoom calls, and the 3 s idle lets the picture be stored for offline use.
		giveSize(page);
		((MapSaved.eventListeners) shadowOf(page).getJavascriptInterface("eventListeners")).isLoaded();
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("initMarkersSingle(true);ZoomMap(13)"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		goOffline();
		BwtActivity offline = TestSupport.startApp().get();
		tile(offline, 0).performClick();
		TestSupport.idle();
		assertTrue(shown(offline) instanceof MapSaved);
		// Offline, the stored picture is shown in place of the web page.
		assertEquals(View.VISIBLE, offline.findViewById(R.id.imageViewOfflineMap).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.webViewMapSaved).getVisibility());
	}

	@Test
	public void sheetTileOpensTheSheet() throws Exception {
		String uid = logIn().getString("Id");
		addSheet(uid, folderId(uid, 0), 101);
		BwtActivity activity = openPortfolio(TestSupport.startApp().get());

		tile(activity, 0).performClick();
		// Opening the sheet loads it asynchronously, so the test waits for both the title and the
		// PrestataireDetails fragment.
		TestSupport.waitFor(() -> TestSupport.shownTexts(activity.getWindow().getDecorView()).contains(SHEET)
				&& shown(activity) instanceof PrestataireDetails);
	}

	@Test
	public void addFolderFromTheTitleBarSendsItAndThePortfolioShowsIt() throws Exception {
		String uid = logIn().getString("Id");
		BwtActivity activity = openPortfolio(TestSupport.startApp().get());

		activity.findViewById(R.id.buttonMainPortfolioAddFolder).performClick();
		TestSupport.idle();
		assertTrue(shown(activity) instanceof CarnetVAddFolder);
		// A first Save with an empty name keeps the form open and sends nothing: the server still
		// lists 1 folder.
		activity.findViewById(R.id.buttonSave).performClick();
		TestSupport.idle();
		assertTrue(shown(activity) instanceof CarnetVAddFolder);
		assertEquals(1, new JSONArray(get("PortecarteService.svc/GetListFolder/" + uid)).length());

		((EditText) activity.findViewById(R.id.editTextPortfolioFolderName)).setText("Médoc");
		activity.findViewById(R.id.buttonSave).performClick();
		awaitPortfolio(activity, 2);

		assertEquals("Médoc", new JSONArray(get("PortecarteService.svc/GetListFolder/" + uid)).getJSONObject(1).getString("Nom"));
		assertTrue(TestSupport.shownTexts(activity.findViewById(R.id.linearLayoutPortfolio)).containsAll(List.of("Mon carnet", "Médoc")));
	}

	/**
	 * Edit-mode rows list each folder followed by its documents: Mon carnet, Quais, SHEET, Rive
	 * droite, Le Comptoir des Chartrons. Down on row 1 swaps Quais and SHEET. Up on row 4 lifts
	 * the Comptoir sheet above the Rive droite header, into the first folder.
	 */
	@Test
	public void editModeMovesDocumentsWithinAndAcrossFoldersAndSaves() throws Exception {
		String uid = logIn().getString("Id");
		int first = folderId(uid, 0);
		int map = createMap(uid, first, "Quais");
		addSheet(uid, first, 101);
		int second = addFolder(uid, "Rive droite");
		addSheet(uid, second, 201);
		BwtActivity activity = openEditMode();
		TableLayout table = activity.findViewById(R.id.tableLayoutPortfolioEditMode);

		row(table, 1).findViewById(R.id.buttonEditModeDown).performClick();
		row(table, 4).findViewById(R.id.buttonEditModeUp).performClick();
		assertEquals(List.of("Mon carnet", SHEET, "Quais", "Le Comptoir des Chartrons", "Rive droite"), names(table));
		// Row 1 is now the first document, so it has no Up button. Row 3 is the last document of
		// the first folder, yet it keeps Down because it can move into the next folder.
		assertEquals(View.GONE, row(table, 1).findViewById(R.id.buttonEditModeUp).getVisibility());
		assertEquals(View.VISIBLE, row(table, 3).findViewById(R.id.buttonEditModeDown).getVisibility());
		activity.findViewById(R.id.buttonMainPortfolioSave).performClick();
		awaitPortfolio(activity, 2);

		ViewGroup folders = activity.findViewById(R.id.linearLayoutPortfolio);
		assertTrue(TestSupport.shownTexts(folders.getChildAt(0)).containsAll(List.of(SHEET, "Quais", "Le Comptoir des Chartrons")));
		assertEquals(List.of("Rive droite", activity.getString(R.string.more_details)), TestSupport.shownTexts(folders.getChildAt(1)));
		JSONArray docs = new JSONObject(get("PortecarteService.svc/GetPortecarte/" + uid)).getJSONArray("SousdossierList")
				.getJSONObject(0).getJSONArray("Documents");
		// After saving, the server order of the first folder is SHEET, Quais, Comptoir, so index 1
		// must be the map.
		assertEquals(map, docs.getJSONObject(1).getJSONObject("Carte").getInt("Id"));
	}

	@Test
	public void editModeDeletesADocumentAndAFolderWithItsDocuments() throws Exception {
		String uid = logIn().getString("Id");
		int first = folderId(uid, 0);
		createMap(uid, first, "Quais");
		addSheet(uid, first, 101);
		int second = addFolder(uid, "Rive droite");
		addSheet(uid, second, 201);
		BwtActivity activity = openEditMode();
		TableLayout table = activity.findViewById(R.id.tableLayoutPortfolioEditMode);

		// Rows are Mon carnet, Quais, SHEET, Rive droite, Comptoir. The first delete removes
		// SHEET, shifting Rive droite to row 2. The second delete removes that folder together
		// with its Comptoir sheet, leaving Mon carnet and Quais.
		delete(table, 2);
		delete(table, 2);
		assertEquals(List.of("Mon carnet", "Quais"), names(table));
		activity.findViewById(R.id.buttonMainPortfolioSave).performClick();
		awaitPortfolio(activity, 1);

		assertEquals(List.of("Mon carnet", activity.getString(R.string.more_details), "Quais"),
				TestSupport.shownTexts(activity.findViewById(R.id.linearLayoutPortfolio)));
		assertEquals(1, new JSONArray(get("PortecarteService.svc/GetListFolder/" + uid)).length());
	}

	@Test
	public void editModeRefusesToDeleteTheLastFolder() throws Exception {
		String uid = logIn().getString("Id");
		int first = folderId(uid, 0);
		addSheet(uid, first, 101);
		BwtActivity activity = openEditMode();

		// Row 0 is the only folder; deleting it shows the error toast and leaves every row in
		// place.
		delete(activity.findViewById(R.id.tableLayoutPortfolioEditMode), 0);

		assertEquals(activity.getString(R.string.portfolio_delete_folder_error), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Mon carnet", SHEET), names(activity.findViewById(R.id.tableLayoutPortfolioEditMode)));
	}

	@Test
	public void aSavedMapsNewPictureReloadsThePortfolioAndRebuildsTheFolderGridFromItsCorner() throws Exception {
		String uid = logIn().getString("Id");
		int first = folderId(uid, 0);
		createMap(uid, first, "Quais");
		addSheet(uid, first, 101);
		BwtActivity activity = openPortfolio(TestSupport.startApp().get());

		// Tile 0 is the map. Sheet 201 is added on the server while the map is open, so seeing it
		// after Back shows the portfolio was reloaded from the server.
		tile(activity, 0).performClick();
		storeMapPicture(activity);
		addSheet(uid, first, 201);
		activity.onBackPressed();
		TestSupport.waitFor(() -> TestSupport.shownTexts(activity.findViewById(R.id.linearLayoutPortfolio)).contains("Le Comptoir des Chartrons"));

		((ViewGroup) activity.findViewById(R.id.linearLayoutPortfolio)).getChildAt(0).findViewById(first).performClick();
		TestSupport.idle();
		((ViewGroup) activity.findViewById(R.id.relativeLayoutPortfolio)).getChildAt(0).performClick();
		storeMapPicture(activity);
		activity.onBackPressed();
		TestSupport.idle();
		ViewGroup grid = activity.findViewById(R.id.relativeLayoutPortfolio);
		assertEquals(3, grid.getChildCount());
		ViewGroup.MarginLayoutParams corner = (ViewGroup.MarginLayoutParams) grid.getChildAt(0).getLayoutParams();
		assertEquals(List.of(0, 0), List.of(corner.leftMargin, corner.topMargin));
	}

	@Test
	public void portfolioScreensAreRecreatedWithTheActivity() throws Exception {
		String uid = logIn().getString("Id");
		int first = folderId(uid, 0);
		addSheet(uid, first, 101);
		ActivityController<BwtActivity> app = TestSupport.startApp();
		openPortfolio(app.get());
		((ViewGroup) app.get().findViewById(R.id.linearLayoutPortfolio)).getChildAt(0).findViewById(first).performClick();
		TestSupport.idle();
		assertTrue(shown(app.get()) instanceof CarnetVZoomFolder);

		// After recreation the zoomed folder is not restored; the Services fragment is shown
		// instead.
		app.recreate();
		TestSupport.idle();
		assertTrue(shown(app.get()) instanceof Services);
	}

	@Test
	public void refusedSavesSayTheyFailedAndKeepTheirScreen() throws Exception {
		String uid = logIn().getString("Id");
		int first = folderId(uid, 0);
		addSheet(uid, first, 101);
		addSheet(uid, first, 201);
		BwtActivity activity = openEditMode();
		get("AccountService.svc/DeleteUser/" + uid);

		row(activity.findViewById(R.id.tableLayoutPortfolioEditMode), 1).findViewById(R.id.buttonEditModeDown).performClick();
		activity.findViewById(R.id.buttonMainPortfolioSave).performClick();
		// The test waits for the progress dialog to close, then expects the no-network toast, edit
		// mode still shown and no full refresh requested.
		TestSupport.waitFor(() -> !BwtActivity.dialog.isShowing());
		assertEquals(activity.getString(R.string.alert_no_network), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(activity) instanceof CarnetVEditMode && !CarnetV.needFullRefresh);

		activity.onBackPressed();
		TestSupport.idle();
		activity.findViewById(R.id.buttonMainPortfolioAddFolder).performClick();
		TestSupport.idle();
		((EditText) activity.findViewById(R.id.editTextPortfolioFolderName)).setText("Médoc");
		// The toast record is cleared so the wait below only ends on a new toast, or when the form
		// closes.
		ShadowToast.reset();
		activity.findViewById(R.id.buttonSave).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || !(shown(activity) instanceof CarnetVAddFolder));
		assertEquals(activity.getString(R.string.alert_no_network), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(activity) instanceof CarnetVAddFolder && !CarnetV.needFullRefresh);
	}

	/** Runs the shown saved map's page as loaded; 3 s later its picture is stored. */
	private static void storeMapPicture(BwtActivity activity) {
		TestSupport.idle();
		WebView page = activity.findViewById(R.id.webViewMapSaved);
		// The page data must be loaded before the size is given and the load callback is run.
		TestSupport.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		giveSize(page);
		((MapSaved.eventListeners) shadowOf(page).getJavascriptInterface("eventListeners")).isLoaded();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/**
	 * The edit table is filled after the click, not at once, so the test waits until it exists and
	 * has rows before checking the fragment and the Save button.
	 */
	private static BwtActivity openEditMode() {
		BwtActivity activity = openPortfolio(TestSupport.startApp().get());
		activity.findViewById(R.id.buttonMainPortfolioEdit).performClick();
		TestSupport.waitFor(() -> activity.findViewById(R.id.tableLayoutPortfolioEditMode) != null
				&& ((ViewGroup) activity.findViewById(R.id.tableLayoutPortfolioEditMode)).getChildCount() > 0);
		assertTrue(shown(activity) instanceof CarnetVEditMode);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonMainPortfolioSave).getVisibility());
		return activity;
	}

	/**
	 * The wait uses >= so it ends once enough folder cards exist and the progress dialog is gone;
	 * the assertion then requires the exact count, so an extra folder fails the test instead of
	 * being waited on.
	 */
	private static void awaitPortfolio(BwtActivity activity, int folders) {
		TestSupport.waitFor(() -> shown(activity) instanceof CarnetV && !BwtActivity.dialog.isShowing()
				&& ((ViewGroup) activity.findViewById(R.id.linearLayoutPortfolio)).getChildCount() >= folders);
		assertEquals(folders, ((ViewGroup) activity.findViewById(R.id.linearLayoutPortfolio)).getChildCount());
	}

	/**
	 * Screens are fragments placed in frameLayout1, so the one found there is the screen on view.
	 */
	private static Fragment shown(BwtActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1);
	}

	/**
	 * The index counts folder rows and document rows together, in the order the table shows them.
	 */
	private static View row(TableLayout table, int index) {
		return table.getChildAt(index);
	}

	/** Clicks the delete area of a row (its id is the document's or folder's server id). */
	private static void delete(TableLayout table, int index) {
		ViewGroup line = row(table, index).findViewById(R.id.linearLayoutEditMode);
		// The last child of the row's line is its delete area.
		line.getChildAt(line.getChildCount() - 1).performClick();
	}

	/** The tile at index in the first folder of the portfolio. */
	private static View tile(BwtActivity activity, int index) {
		View folder = ((ViewGroup) activity.findViewById(R.id.linearLayoutPortfolio)).getChildAt(0);
		return ((ViewGroup) folder.findViewById(R.id.linearLayoutPortfolioOneFolder)).getChildAt(index);
	}

	/**
	 * Collects the name of every row, folders and documents alike, in table order, so one list
	 * captures both order and nesting.
	 */
	private static List<String> names(TableLayout table) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < table.getChildCount(); i++) {
			names.add(((TextView) table.getChildAt(i).findViewById(R.id.textViewEditModeName)).getText().toString());
		}
		return names;
	}

	/**
	 * Posts the owner's Uid and the folder name, and returns the Id the server gives the new
	 * folder.
	 */
	private static int addFolder(String uid, String name) throws Exception {
		return new JSONObject(post("PortecarteService.svc/AddFolder", new JSONObject().put("Uid", uid).put("Nom", name))).getInt("Id");
	}
}
