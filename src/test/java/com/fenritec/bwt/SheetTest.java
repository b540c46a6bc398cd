/*
 * Robolectric tests of a provider's sheet, reached through SheetSteps.openSheet as a user would
 * from a category. They cover its contents and what it hides, reloading in another language, and
 * the call, mail and web intents. They also cover adding the sheet to a portfolio, both accepted
 * and refused, and reading stored sheets offline. The last group checks the zoom map, opening a
 * sheet from an external intent, and the row that starts another app or offers its store page.
 * Portfolio tests log in through TestSupport, then check the server's portfolio and the local
 * database for what a save stored.
 */
package com.fenritec.bwt;

import static com.fenritec.bwt.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.fenritec.bwt.stubs.WebServiceStub;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SheetTest {

	/**
	 * Provider 101's name, checked on the sheet, on the server and in the local database.
	 */
	private static final String NAME_101 = "Château Lamarque-Sérignac";

	@Test
	public void sheetFromAResultsRowShowsTheProviderRatingsAndMapMarker() {
		BwtActivity activity = TestSupport.startApp().get();
		SheetSteps.openSheet(activity, R.id.id_1, 45.208, -0.756, "101");

		List<String> texts = TestSupport.shownTexts(activity.findViewById(R.id.frameLayout1));
		assertEquals(NAME_101, text(activity, R.id.textViewPrestaNom));
		assertTrue(text(activity, R.id.textViewDescriptifMusee).startsWith("Family estate of 40 hectares"));
		assertEquals(View.GONE, activity.findViewById(R.id.textViewDescriptifCentreInterpretation).getVisibility());
		assertTrue(texts.contains("Route des Grands Crus"));
		assertTrue(texts.contains("33250 Pauillac"));
		assertEquals("Tour from 12€ to 25€ \nBottle from 18€ to 60€ ", text(activity, R.id.textViewPrestaTarifs));
		assertTrue(text(activity, R.id.textViewPrestaHoraires).contains("from 09:30 to 12:00 and from 14:00 to 18:00 open Monday, Tuesday"));
		assertEquals(3, ((ViewGroup) activity.findViewById(R.id.linearLayoutPrestaLanguageFlags)).getChildCount());
		assertEquals("Concours des Vins de l'Estuaire 2023 / Médaille d'or", text(activity, R.id.textViewRecompense));
		assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutPrestaWifi).getVisibility());
		// Decimal coordinates come first, then degrees, minutes and seconds: 0.208° × 60 = 12.48',
		// so 12' and 0.48 × 60 = 28.8"; the negative longitude -0.756 gives 45' 21.6" W.
		assertEquals("45.208 / -0.756\n(45°12'28.8\"N / 0°45'21.6\"W)", text(activity, R.id.textViewPrestaCoordonnees));
		for (int flag : new int[] {R.id.flag_fr, R.id.flag_en, R.id.flag_de}) {
			assertTrue(activity.findViewById(flag).isShown());
		}
		assertFalse(activity.findViewById(R.id.flag_es).isShown());

		// The average rating is compared within 0.01.
		assertEquals(4.7f, ((RatingBar) activity.findViewById(R.id.rating_avis)).getRating(), 0.01f);
		assertEquals("3 reviews", text(activity, R.id.textViewAvisNombreFirst));
		assertEquals("3 reviews", text(activity, R.id.textViewAvisNombre));
		assertEquals("2", text(activity, R.id.textViewAvisExcellent));
		assertEquals("1", text(activity, R.id.textViewAvisBien));
		assertEquals("0", text(activity, R.id.textViewAvisEpouvantable));
		ProgressBar excellent = activity.findViewById(R.id.progressBarAvisExcellent);
		// Each review bar's maximum is the total review count, 3, and its progress the count at
		// that level, 2 for excellent.
		assertEquals(3, excellent.getMax());
		assertEquals(2, excellent.getProgress());

		ShadowWebView map = shadowOf((WebView) activity.findViewById(R.id.webView1));
		String page = map.getLastLoadDataWithBaseURL().data;
		// The sheet's map page carries the provider as a marker JSON with its id and coordinates.
		assertTrue(page.contains("\"id\":\"101\"") && page.contains("\"lat\":\"45.208\""));
		((SetMap.eventListenersFichePresta) map.getJavascriptInterface("eventListeners")).isLoaded();
		// Only after the page reports loaded does the app call the marker script.
		assertEquals("javascript:fromWifi=false;initMarkersSingle(false);", map.getLastLoadedUrl());
	}

	@Test
	public void sheetHidesWhatItsProviderLacksAndShowsTheWifiRow() {
		BwtActivity activity = TestSupport.startApp().get();
		// Provider 103 has a second address line and wifi, but no award, no link to the other app
		// and no reviews.
		SheetSteps.openSheet(activity, R.id.id_1, 44.8445, -0.57, "103");

		assertEquals("Sous les arcades", text(activity, R.id.textViewPrestaAdresse2));
		assertTrue(activity.findViewById(R.id.linearLayoutPrestaWifi).isShown());
		assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutRecompense).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.smartLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.buttonVoirAvis).getVisibility());
		// A count of zero uses the singular "review".
		assertEquals("0 review", text(activity, R.id.textViewAvisNombre));
		assertEquals(0, ((RatingBar) activity.findViewById(R.id.rating_avis)).getRating(), 0);
	}

	@Test
	public void languageFlagShowsTheSheetAgainInThatLanguage() {
		BwtActivity activity = TestSupport.startApp().get();
		SheetSteps.openSheet(activity, R.id.id_5, 44.833, -0.568, "501");
		assertEquals("Live demonstration every Saturday at 3 pm.", text(activity, R.id.textViewDescriptifCentreInterpretation));
		assertTrue(activity.findViewById(R.id.flag_fr).isShown());
		assertFalse(activity.findViewById(R.id.flag_de).isShown());

		// The French flag reloads the sheet in French; the wait ends when the description changes.
		activity.findViewById(R.id.flag_fr).performClick();
		TestSupport.waitFor(() -> text(activity, R.id.textViewDescriptifMusee).startsWith("Le métier de tonnelier"));

		assertEquals("Atelier de démonstration chaque samedi à 15 h.", text(activity, R.id.textViewDescriptifCentreInterpretation));
		assertEquals("Entrée de 6€ à 9€ ", text(activity, R.id.textViewPrestaTarifs));
		assertTrue(text(activity, R.id.textViewPrestaHoraires).contains("de 10:00 à 18:00 ouvert les Mardi, Mercredi"));
		// The chosen sheet language is kept in preferences as "fr".
		assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(activity).getString("prefLanguageFiche", ""));
	}

	@Test
	public void callMailAndWebButtonsFireIntentsWithTheProvidersContacts() {
		BwtActivity activity = TestSupport.startApp().get();
		SheetSteps.openSheet(activity, R.id.id_1, 45.208, -0.756, "101");

		activity.findViewById(R.id.buttontel).performClick();
		// Calling starts ACTION_CALL with the provider's number as a tel URI.
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:05 56 00 10 01", call.getDataString());

		activity.findViewById(R.id.buttonmail).performClick();
		// Mail goes through a chooser wrapping an ACTION_SEND intent addressed to the provider.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("visites@lamarque-serignac.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		activity.findViewById(R.id.buttonwww).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.lamarque-serignac.example", web.getDataString());
	}

	@Test
	public void addToPortfolioLoggedInSavesTheSheetInTheChosenFolder() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		JSONObject account = TestSupport.logIn();
		openSaveForm(activity);
		Spinner folders = activity.findViewById(R.id.spinnerChooseFolder);
		// The form offers the account's single folder and selects it.
		assertEquals(1, folders.getAdapter().getCount());
		assertEquals("Mon carnet", folders.getSelectedItem());

		activity.findViewById(R.id.buttonSave).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.presta_favorite_ok), shadowOf(dialog).getMessage().toString());
		assertTrue(TestSupport.get("PortecarteService.svc/GetPortecarte/" + account.getString("Id")).contains(NAME_101));
		DBAdapter db = new DBAdapter(activity).open();
		// The stored sheet is found by provider id, and its second column holds the sheet's data
		// with the name in it.
		Cursor row = db.recupererFiche(101);
		assertTrue(row.moveToFirst());
		assertTrue(row.getString(1).contains(NAME_101));
		row.close();
		db.close();

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(SheetSteps.current(activity) instanceof PrestataireDetails);

		String uid = account.getString("Id");
		// A second sheet, provider 201, is added on the server so the portfolio holds two entries
		// before going offline.
		TestSupport.addSheet(uid, TestSupport.folderId(uid, 0), 201);
		TestSupport.openPortfolio(activity);
		TestSupport.goOffline();
		// Offline, the sheets opened from the portfolio must still show what was stored for them.
		assertTrue(offlineSheet(1, 101).containsAll(List.of(NAME_101, "Route des Grands Crus", "Tour from 12€ to 25€ \nBottle from 18€ to 60€ ")));
		assertTrue(offlineSheet(2, 201).contains("Le Comptoir des Chartrons"));
	}

	@Test
	public void addToPortfolioRefusedByTheServerSaysSoAndStoresNothing() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		String uid = TestSupport.logIn().getString("Id");
		openSaveForm(activity);
		// Deleting the account before saving makes the server refuse the save.
		TestSupport.get("AccountService.svc/DeleteUser/" + uid);

		activity.findViewById(R.id.buttonSave).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals(activity.getString(R.string.presta_favorite_ko), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		DBAdapter db = new DBAdapter(activity).open();
		assertFalse(db.recupererFiche(101).moveToFirst());
		db.close();
		// After a refusal the form stays open and nothing is stored locally.
		assertTrue(SheetSteps.current(activity) instanceof SavePresta);
	}

	/** The sheet of provider 101, then its add-to-portfolio form with the folders loaded. */
	private static void openSaveForm(BwtActivity activity) {
		SheetSteps.openSheet(activity, R.id.id_1, 45.208, -0.756, "101");
		activity.findViewById(R.id.linearLayoutFavorite).performClick();
		// The save button becomes enabled once the folders have loaded.
		TestSupport.waitFor(() -> activity.findViewById(R.id.buttonSave) != null && activity.findViewById(R.id.buttonSave).isEnabled());
	}

	/** The texts of a sheet opened in its own activity, as a large screen's portfolio opens it; offline it reads what was stored. */
	private static List<String> offlineSheet(int service, int id) {
		// The sheet activity is chosen by the idService and idPresta extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrestataireDetailsActivity.class)
				.putExtra("idService", service).putExtra("idPresta", id);
		return TestSupport.shownTexts(Robolectric.buildActivity(PrestataireDetailsActivity.class, intent).setup().get().getWindow().getDecorView());
	}

	@Test
	public void resizeMapButtonOpensZoomMapWithTheProvidersMarker() {
		BwtActivity activity = TestSupport.startApp().get();
		SheetSteps.openSheet(activity, R.id.id_1, 45.208, -0.756, "101");

		activity.findViewById(R.id.buttonResizeMap).performClick();

		// The resize button swaps the sheet for the zoom map, whose page carries the same provider
		// marker.
		assertTrue(SheetSteps.current(activity) instanceof ZoomMap);
		String page = shadowOf((WebView) activity.findViewById(R.id.webViewZoomMap)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("\"id\":\"101\"") && page.contains("\"lng\":\"-0.756\""));
	}

	@Test
	public void externalCallWithBwtIdOpensThatProvidersSheetBySmartId() {
		// Started here because this test builds the activity itself instead of going through
		// startApp.
		WebServiceStub.start();
		// An external call with bwt_id "7002" opens that provider's sheet straight away, without
		// the home screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BwtActivity.class)
				.putExtra("external_call", true).putExtra("bwt_id", "7002");
		BwtActivity activity = Robolectric.buildActivity(BwtActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> activity.findViewById(R.id.scrollView1) != null && activity.findViewById(R.id.scrollView1).isShown());

		assertTrue(SheetSteps.current(activity) instanceof PrestataireDetails);
		assertEquals("Château Clos Saint-Martial", text(activity, R.id.textViewPrestaNom));
		assertEquals("Lieu-dit Les Tertres", text(activity, R.id.textViewPrestaAdresse1));
		assertEquals("Caves creusées dans le calcaire, sur le plateau. Visite des carrières et dégustation.",
				text(activity, R.id.textViewDescriptifMusee));

		// The English flag reloads this sheet in English.
		activity.findViewById(R.id.flag_en).performClick();
		TestSupport.waitFor(() -> text(activity, R.id.textViewDescriptifMusee).startsWith("Cellars cut into the limestone"));
	}

	@Test
	public void wineSheetRowStartsTheOtherAppOrOffersTheStoreWhenItIsMissing() {
		BwtActivity activity = TestSupport.startApp().get();
		SheetSteps.openSheet(activity, R.id.id_1, 45.208, -0.756, "101");
		View smart = activity.findViewById(R.id.smartLayout);
		assertTrue(smart.isShown());
		ComponentName wineSheet = new ComponentName("biz.kasual.smartbordeaux", "biz.kasual.smartbordeaux.WineSheetActivity");
		// With checkActivities on, starting an activity that no package declares fails instead of
		// being recorded, so removing the target later sends the click to the store offer.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(wineSheet);
		smart.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(wineSheet, started.getComponent());
		// The other app receives the wine id "7001", the sheet's name as title and external_call
		// set to true.
		assertEquals("7001", started.getStringExtra("wine_id"));
		assertEquals(NAME_101, started.getStringExtra("title"));
		assertTrue(started.getBooleanExtra("external_call", false));

		shadowOf(activity.getPackageManager()).removeActivity(wineSheet);
		smart.performClick();
		AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download Smart Bordeaux", shadowOf(store).getTitle().toString());
		// Turned off so the store intent is recorded even though nothing resolves it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("market://search?q=pname:biz.kasual.smartbordeaux", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
