/*
 * Robolectric tests of the search screens against the web service stub. They cover home categories
 * and text search, result rows and their contents, sort and radius controls, and the no-network
 * and no-result cases. They also cover the close-to map with its scripts, the fallbacks when the
 * fix is outside the region or never arrives, and a row opening its provider's sheet. The tall
 * h1500dp screen lays out every result row at once, which row() and the rating loop rely on when
 * they read list children by index. TestSupport.request() gives the last request body sent to the
 * service, so a test can check the sort field, radius, category or centre the app asked for.
 */
package com.fenritec.bwt;

import static com.fenritec.bwt.TestSupport.fix;
import static com.fenritec.bwt.TestSupport.names;
import static com.fenritec.bwt.TestSupport.openCategory;
import static com.fenritec.bwt.TestSupport.recordScripts;
import static com.fenritec.bwt.TestSupport.request;
import static com.fenritec.bwt.TestSupport.results;
import static com.fenritec.bwt.TestSupport.text;
import static com.fenritec.bwt.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Home's categories and text search, the results list and its controls, close-to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class SearchTest {

	/**
	 * Run both before and after each test, so statics set here do not carry into other test
	 * classes either.
	 */
	@Before
	@After
	public void resetStatics() {
		TestSupport.resetStatics();
	}

	@Test
	public void categoryOpensListTitledWithCountAndFullRows() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		openCategory(activity, R.id.id_2);

		assertEquals("RESTAURANTS AND BARS (2)", title(activity));
		View rated = row(activity, "Le Comptoir des Chartrons");
		List<String> texts = TestSupport.shownTexts(rated);
		assertEquals(Arrays.asList("Le Comptoir des Chartrons", "27 rue des Négociants", "33000 Bordeaux"), texts.subList(0, 3));
		assertTrue(texts.get(3).matches("\\d+ reviews"));
		// Distances of a kilometre or more show in km with two decimals, such as "1.37 km";
		// shorter ones show in metres with one decimal, such as "450.0 m".
		assertEquals("1.37 km", texts.get(4));
		RatingBar rating = rated.findViewById(R.id.ratingBarPrestaAvis);
		assertTrue(rating.isShown() && rating.getRating() >= 1 && rating.getRating() <= 5);
		assertTrue(TestSupport.shownTexts(row(activity, "Le Tire-Bouchon")).contains("450.0 m"));
		ImageView picture = rated.findViewById(R.id.imageViewPrestaImg);
		TestSupport.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		// The row picture is decoded at full size, 160 pixels wide here.
		assertEquals(160, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		// A category search sorts by review rating unless the user picks another order.
		assertEquals("Avis", request().getString("SortField"));
	}

	@Test
	public void rowWhoseDistanceAndPhotoAreEmptyHidesTheDistanceAndFetchesNothing() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		ListView list = openCategory(activity, R.id.id_2);
		// A fresh String instance rather than the literal, so the row must recognise an empty
		// value by its content, not by reference.
		String empty = new String();
		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>) list.getAdapter().getItem(0);
		item.put("Distance", empty);
		item.put("Photographie", empty);
		// Crashes on any thread, including picture-loading threads, are gathered in a thread-safe
		// list instead of being lost.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
			TestSupport.idle();
			// Gives any background picture fetch time to fail before the handler is put back.
			Thread.sleep(500);
		} finally {
			// Restored in finally so later tests keep the normal handler even if this block
			// throws.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}

		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.textViewPrestaDistance).getVisibility());
		// An empty list shows that no thread crashed while the row was redrawn.
		assertEquals(Arrays.asList(), crashes);
	}

	@Test
	public void lowQualityPictureIsDecodedAtAFifthOfItsSize() {
		BwtActivity activity = TestSupport.startApp().get();
		String url = "http://ws.vineyard-guide.example/img/3.png";

		// Passing false asks for the low-quality decode.
		Drawable picture = new MyPictureLoader(activity, new HashMap<String, Drawable>()).fetchDrawable(url, false);

		// A fifth of the width: the picture comes out 32 pixels wide.
		assertEquals(32, ((BitmapDrawable) picture).getBitmap().getWidth());
	}

	@Test
	public void homeTextSearchListsMatchesAndIgnoresEmptyText() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		EditText search = activity.findViewById(R.id.editTextServicesSearch);
		// Searching with no text only shows the home Services screen and sends nothing.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestSupport.idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Services);

		search.setText("Pauillac");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		results(activity);

		assertEquals("SEARCH RESULTS (3)", title(activity));
		assertEquals(Arrays.asList("Marathon des Vignes", "Point Info Pauillac", "Château Lamarque-Sérignac"), names(activity));
		assertFalse(activity.findViewById(R.id.tableLayout1).isShown());
		assertEquals("Pauillac", request().getString("Recherche"));
		// A search from the home screen asks for a 150 km radius.
		assertEquals("150", request().getString("Rayon"));
	}

	@Test
	public void categoryIconSwitchesTheListToThatCategory() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		openCategory(activity, R.id.id_1);

		// The category icon on the results screen reruns the search for category 41 without going
		// back home.
		activity.findViewById(R.id.imageViewId41).performClick();
		results(activity);

		assertEquals("EXPERIENCES (1)", title(activity));
		assertEquals(Arrays.asList("Atelier d'assemblage du Chai des Sens"), names(activity));
		assertEquals(41, request().getInt("Categorie"));
	}

	@Test
	public void sortByPriceDistanceAndRatingReordersTheList() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		ListView list = openCategory(activity, R.id.id_5);
		ListView sort = activity.findViewById(R.id.listViewSortBy);
		// Position 3 in the radius list is 40 km, widened first so the sort checks have both
		// museums to reorder.
		activity.findViewById(R.id.buttonRadius).performClick();
		((ListView) activity.findViewById(R.id.listViewRadius)).performItemClick(null, 3, 3);
		results(activity);

		activity.findViewById(R.id.buttonSortBy).performClick();
		assertTrue(sort.isShown());
		// Sort list positions: 0 is price, 1 is distance, 2 is rating; each pick closes the list
		// and relabels the button.
		sort.performItemClick(null, 0, 0);
		results(activity);
		assertFalse(sort.isShown());
		assertEquals("Sort by Price", text(activity, R.id.buttonSortBy));
		assertEquals(Arrays.asList("Musée de la Vigne et des Métiers", "Musée du Tonneau"), names(activity));

		activity.findViewById(R.id.buttonSortBy).performClick();
		sort.performItemClick(null, 1, 1);
		results(activity);
		assertEquals("Sort by Distance", text(activity, R.id.buttonSortBy));
		assertEquals(Arrays.asList("Musée du Tonneau", "Musée de la Vigne et des Métiers"), names(activity));

		activity.findViewById(R.id.buttonSortBy).performClick();
		sort.performItemClick(null, 2, 2);
		results(activity);
		assertEquals("Sort by Rating", text(activity, R.id.buttonSortBy));
		assertEquals("DESC", request().getString("SortOrder"));
		// Ratings must not rise down the list; a hidden rating bar counts as 0, and the first row
		// is compared with 5, the top rating.
		float previous = 5;
		for (int i = 0; i < list.getChildCount(); i++) {
			RatingBar rating = list.getChildAt(i).findViewById(R.id.ratingBarPrestaAvis);
			float value = rating.isShown() ? rating.getRating() : 0;
			assertTrue(value <= previous);
			previous = value;
		}
	}

	@Test
	public void radiusWidensTheSearchFrom10To40Km() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		openCategory(activity, R.id.id_1);
		// A category search starts at 10 km.
		assertEquals("Radius 10 km", text(activity, R.id.buttonRadius));

		activity.findViewById(R.id.buttonRadius).performClick();
		ListView radius = activity.findViewById(R.id.listViewRadius);
		assertTrue(radius.isShown());
		// Position 3 gives 40 km, and the request then carries "40" as its radius.
		radius.performItemClick(null, 3, 3);
		results(activity);

		assertEquals("Radius 40 km", text(activity, R.id.buttonRadius));
		assertEquals("CASTLES AND CELLARS (4)", title(activity));
		assertFalse(names(activity).contains("Château Lamarque-Sérignac"));
		assertEquals("40", request().getString("Rayon"));
	}

	@Test
	public void searchWithTheServiceUnreachableSaysSoInsteadOfNoResult() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		openCategory(activity, R.id.id_1);
		// The service is cut after the first results are shown, so the next search is the one that
		// fails.
		TestSupport.serviceUnreachable();

		activity.findViewById(R.id.buttonRadius).performClick();
		((ListView) activity.findViewById(R.id.listViewRadius)).performItemClick(null, 3, 3);
		// The progress dialog closing marks the end of the failed search.
		TestSupport.waitFor(() -> !BwtActivity.dialog.isShowing());

		assertEquals(activity.getString(R.string.alert_no_network), ShadowToast.getTextOfLatestToast());
		// A failed search keeps the earlier title rather than showing zero results.
		assertFalse(title(activity).endsWith("(0)"));
	}

	@Test
	public void listTextSearchShowsMatchesOrTheNoResultPanel() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		ListView list = openCategory(activity, R.id.id_1);
		EditText search = activity.findViewById(R.id.editTextPrestaSearch);

		search.setText("Margalis");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		results(activity);
		assertEquals("SEARCH RESULTS (1)", title(activity));
		assertEquals(Arrays.asList("Château Margalis"), names(activity));
		assertFalse(activity.findViewById(R.id.tableLayout1).isShown());

		search.setText("Nowhere at all");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// No match shows the no-result panel and hides the list, with the title counting 0.
		TestSupport.waitFor(() -> activity.findViewById(R.id.linearLayoutPrestaNoResult).isShown());
		assertFalse(list.isShown());
		assertEquals("SEARCH RESULTS (0)", title(activity));
		assertTrue(TestSupport.shownTexts(activity.getWindow().getDecorView()).contains("No result."));
	}

	@Test
	public void closeToListsProvidersAroundTheFixNearestFirst() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		activity.findViewById(R.id.button6).performClick();
		TestSupport.idle();
		WebView map = activity.findViewById(R.id.webViewCloseToLarge);
		// Records every script loaded into the close-to map, so the order of calls can be checked.
		List<String> scripts = recordScripts(map);
		// Provider 402 lies 260 m from the fix (45.2, -0.75), which puts it first when sorted by
		// distance.
		fix(activity, 45.2, -0.75);
		ListView list = results(activity);

		assertEquals("SEARCH RESULTS (3)", title(activity));
		assertEquals(Arrays.asList("Point Info Pauillac", "Marathon des Vignes", "Château Lamarque-Sérignac"), names(activity));
		assertTrue(TestSupport.shownTexts(list.getChildAt(0)).contains("260.0 m"));
		assertEquals("Distance", request().getString("SortField"));
		// Close-to searches every category, so the request sends none.
		assertFalse(request().has("Categorie"));
		assertTrue(map.isShown());
		// The last script marks the user, centres on the fix and zooms to 16.
		assertEquals("javascript:userMarker(45.2,-0.75);centerMap(45.2,-0.75);ZoomMap(16);", scripts.get(scripts.size() - 1));
		// The results script comes third from last and lists the providers in the same
		// nearest-first order: 402, then 602, then 101.
		String shown = scripts.get(scripts.size() - 3);
		assertTrue(shown.startsWith("javascript:fromWifi=false;displayResultsEvent("));
		assertTrue(shown.indexOf("\"id\":\"402\"") < shown.indexOf("\"id\":\"602\"") && shown.indexOf("\"id\":\"602\"") < shown.indexOf("\"id\":\"101\""));
	}

	@Test
	public void closeToFixOutsideTheRegionWarnsAndGoesHome() {
		BwtActivity activity = TestSupport.startApp().get();
		activity.findViewById(R.id.button6).performClick();
		TestSupport.idle();
		fix(activity, 48.85, 2.35);

		assertEquals(activity.getString(R.string.map_out_of_bounds), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Services);
		// After an out-of-region fix the close-to button stays disabled on the home screen.
		assertFalse(activity.findViewById(R.id.button6).isEnabled());
	}

	@Test
	public void categoryWithFixOutsideTheRegionSearchesAroundTheMapCentre() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		activity.findViewById(R.id.id_1).performClick();
		TestSupport.idle();
		// The fix is outside the region, so the search runs around the map centre instead, as the
		// request's latitude shows.
		fix(activity, 48.85, 2.35);
		results(activity);

		assertEquals(activity.getString(R.string.map_out_of_bounds), ShadowToast.getTextOfLatestToast());
		assertEquals("CASTLES AND CELLARS (2)", title(activity));
		assertEquals("44.843", request().getString("Latitude"));
	}

	@Test
	public void categoryWithoutFixInTimeSearchesAroundTheMapCentre() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		activity.findViewById(R.id.id_2).performClick();
		TestSupport.idle();
		// No fix arrives, and 30 s of looper time lets the location wait expire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		results(activity);

		assertEquals(activity.getString(R.string.cannot_get_your_current_location), ShadowToast.getTextOfLatestToast());
		assertEquals("RESTAURANTS AND BARS (2)", title(activity));
		// The search falls back to the map centre's longitude.
		assertEquals("-0.575", request().getString("Longitude"));
	}

	@Test
	public void closeToWithoutFixGoesBackHome() {
		BwtActivity activity = TestSupport.startApp().get();
		activity.findViewById(R.id.button6).performClick();
		TestSupport.idle();
		// Same expiry as above; close-to cannot work without a fix, so it goes back home.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

		assertEquals(activity.getString(R.string.cannot_get_your_current_location), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Services);
	}

	@Test
	public void resultRowOpensThatProvidersSheet() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		ListView list = openCategory(activity, R.id.id_1);
		int position = names(activity).indexOf("Château des Graves Hautes");

		// Child index equals result index because every row is laid out from the top of the list.
		list.performItemClick(list.getChildAt(position), position, position);
		TestSupport.idle();

		PrestataireDetails sheet = (PrestataireDetails) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1);
		TextView name = sheet.getView().findViewById(R.id.textViewPrestaNom);
		// The sheet fills in after its data arrives, so the name is awaited rather than read at
		// once.
		TestSupport.waitFor(() -> name.isShown());
		assertEquals("Château des Graves Hautes", name.getText().toString());
	}

	private static View row(BwtActivity activity, String name) {
		// Assumes the list is scrolled to the top, since the name's index is used as a child index
		// directly.
		return ((ListView) activity.findViewById(R.id.listViewPrestaAll)).getChildAt(names(activity).indexOf(name));
	}
}
