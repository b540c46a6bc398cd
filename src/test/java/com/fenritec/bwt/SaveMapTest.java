/*
 * Robolectric tests of saving the home map view to the user's portfolio through the web service
 * stub. They cover the save form's preview, default name and folder, the server record and local
 * picture a save leaves, and refusal of the same name again. They also cover the login prompt with
 * no saved account, the no-network message, and the task that lists portfolio folders. openSaveMap
 * plays the page's part: the save bar click asks the page for its centre, the test answers through
 * the bridge, the app then asks for the zoom, and the zoom answer opens SaveMap. Tests that log in
 * read the user's portfolio back from the server by account id to see what was stored.
 */
package com.fenritec.bwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveMapTest {

	/**
	 * mainMapIsInit is static, so without this reset a later test's app would skip setting up its
	 * home map.
	 */
	@Before
	public void resetFlags() {
		WebViewControls.mainMapIsInit = false;
	}

	@Test
	public void saveBarSavesTheCurrentMapInAFolderAndTheSameNameAgainIsRefused() throws Exception {
		String uid = TestSupport.logIn().getString("Id");
		BwtActivity activity = TestSupport.startApp().get();
		openSaveMap(activity);
		TestSupport.waitFor(() -> activity.findViewById(R.id.buttonSave) != null && activity.findViewById(R.id.buttonSave).isEnabled());

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof SaveMap);
		// The preview taken from the map is 320 pixels wide.
		assertEquals(320, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewMapPreview)).getDrawable()).getBitmap().getWidth());
		String name = TestSupport.text(activity, R.id.editTextMapName);
		// The default name is the localized word for map followed by an underscore and a suffix;
		// the test keeps it to compare with the server and the duplicate message.
		assertTrue(name.startsWith(activity.getString(R.string.map) + "_"));
		assertEquals("Mon carnet", ((Spinner) activity.findViewById(R.id.spinnerChooseFolder)).getSelectedItem());

		activity.findViewById(R.id.buttonSave).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.search_map_saved), message());
		JSONObject saved = new JSONObject(TestSupport.get("PortecarteService.svc/GetPortecarte/" + uid))
				.getJSONArray("SousdossierList").getJSONObject(0).getJSONArray("Documents").getJSONObject(0).getJSONObject("Carte");
		assertEquals(name, saved.getString("Nom"));
		// The centre answer 44.85123 is stored as "44.851", three decimals; -0.56987 becomes
		// -0.570 and is stored as "-0.57" without the trailing zero.
		assertEquals("44.851", saved.getString("Latitude"));
		assertEquals("-0.57", saved.getString("Longitude"));
		assertEquals("12", saved.getString("Zoom"));
		// The saved map's server id is also the key of a local row holding the picture as a
		// non-empty picture64 text.
		DBAdapter db = new DBAdapter(activity).open();
		Cursor row = db.recupererCarte(saved.getInt("Id"));
		assertTrue(row.moveToFirst() && row.getString(row.getColumnIndex("picture64")).length() > 0);
		db.close();

		// The first dialog is kept so the wait below ends only when a new one appears after the
		// second save.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.buttonSave).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		assertTrue(message().contains(name));
		// Saving the same name again shows a message naming it and leaves a single document in the
		// folder.
		assertEquals(1, new JSONObject(TestSupport.get("PortecarteService.svc/GetPortecarte/" + uid))
				.getJSONArray("SousdossierList").getJSONObject(0).getJSONArray("Documents").length());
	}

	@Test
	public void saveBarWhenNotLoggedInAsksToLogIn() {
		// With no saved account id the save bar must not query the page for its centre and must
		// ask the user to log in.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("savedId", "").commit();
		BwtActivity activity = TestSupport.startApp().get();
		WebView map = showMap(activity);

		activity.findViewById(R.id.linearLayoutSaveWebView).performClick();

		assertEquals(activity.getString(R.string.connexion_mandatory), message());
		assertTrue(shadowOf(map).getLastLoadedUrl() == null || !shadowOf(map).getLastLoadedUrl().contains("GetCenterEvent"));
		// Accepting the login prompt opens the Parameters screen in the main frame.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Parameters);
	}

	@Test
	public void saveMapSaysSoWhenTheServiceCannotBeReachedAndSavesNothing() throws Exception {
		String uid = TestSupport.logIn().getString("Id");
		BwtActivity activity = TestSupport.startApp().get();
		openSaveMap(activity);
		TestSupport.waitFor(() -> activity.findViewById(R.id.buttonSave) != null && activity.findViewById(R.id.buttonSave).isEnabled());
		// The service is cut only after the form has its folders, so the failure hits the save
		// request itself.
		TestSupport.serviceUnreachable();

		activity.findViewById(R.id.buttonSave).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.alert_no_network), message());
		// The folder stays empty: a failed save stores nothing on the server.
		assertEquals(0, new JSONObject(TestSupport.get("PortecarteService.svc/GetPortecarte/" + uid))
				.getJSONArray("SousdossierList").getJSONObject(0).getJSONArray("Documents").length());

		// Reset as in resetFlags before starting a second app in the same test, so its home map is
		// set up again.
		WebViewControls.mainMapIsInit = false;
		BwtActivity again = TestSupport.startApp().get();
		TestSupport.serviceUnreachable();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		openSaveMap(again);
		// With the service cut before the form opens, asking for the folders fails and shows the
		// no-network alert.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		assertEquals(again.getString(R.string.alert_no_network), message());
	}

	@Test
	public void portfolioFoldersTaskShowsFolderNamesAndNoneWhenTheServiceCannotBeReached() throws Exception {
		TestSupport.logIn();
		BwtActivity activity = TestSupport.startApp().get();
		Spinner folders = new Spinner(activity);
		// The task is asynchronous; the wait below ends when it sets an adapter on the spinner.
		new Bwt.getPortfolioFoldersTask(folders).execute();
		TestSupport.waitFor(() -> folders.getAdapter() != null);
		assertEquals("Mon carnet", ((TextView) folders.getAdapter().getView(0, null, folders)).getText().toString());

		TestSupport.serviceUnreachable();
		Spinner none = new Spinner(activity);
		new Bwt.getPortfolioFoldersTask(none).execute();
		TestSupport.waitFor(() -> none.getAdapter() != null);
		// When the service cannot be reached the task still sets an adapter, but with no folders
		// in it.
		assertEquals(0, none.getAdapter().getCount());
	}

	/** The save bar over the home map, with the page's answers: SaveMap opens and asks for the folders. */
	private static void openSaveMap(BwtActivity activity) {
		// showMap checks the map and save bar are shown before the click.
		WebView map = showMap(activity);

		activity.findViewById(R.id.linearLayoutSaveWebView).performClick();
		// The click only asks the page for its centre; nothing opens until the bridge answers.
		assertEquals("javascript:GetCenterEvent()", shadowOf(map).getLastLoadedUrl());
		BwtActivity.eventListenersPrestaList page = (BwtActivity.eventListenersPrestaList) shadowOf(map)
				.getJavascriptInterface("eventListenersPrestaList");
		// The centre comes back as JSON with lat and lng, and the app then asks for the zoom.
		page.fromWebViewGetCenter("{\"lat\":44.85123,\"lng\":-0.56987}");
		assertEquals("javascript:GetZoomEvent()", shadowOf(map).getLastLoadedUrl());
		// The zoom answer completes what SaveMap needs to open and fetch the folders.
		page.fromWebViewGetZoom("{\"zoom\":12}");
	}

	private static WebView showMap(BwtActivity activity) {
		WebView map = TestSupport.showHomeMap(activity);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutSaveWebView).getVisibility());
		// The map is given a size before any save bar click.
		TestSupport.giveSize(map);
		return map;
	}

	private static String message() {
		// Reads the latest dialog's message; callers wait for a dialog first, since there is none
		// to read otherwise.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
