/*
 * Robolectric tests of the route feature, run from a provider sheet and from the route planner.
 * The sheet case covers a location fix leading to the route map and its directions, and a fix far
 * from the region leading to a refusal. The planner case covers geocoding typed start and end
 * points, with a choice when several places match, and the locate-me button filling the start from
 * a reverse-geocoded fix. A shadow Geocoder answers from two static fields that each test fills
 * before starting the app, and reset clears them so no test sees another's addresses. Map pages
 * are driven by calling their JavaScript bridge objects directly, then idling the main looper,
 * because a bridge call only posts its work.
 */
package com.fenritec.bwt;

import static com.fenritec.bwt.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering the shadow here makes every Geocoder in these tests answer from
 * ShadowNamedGeocoder's fields rather than the stock shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RouteTest.ShadowNamedGeocoder.class)
public class RouteTest {

	/** Robolectric 4.18's ShadowGeocoder leaves the blocking getFromLocationName (Itineraire's) to time out on SDK 35. */
	@Implements(Geocoder.class)
	public static class ShadowNamedGeocoder {
		/**
		 * Exact query string to the addresses returned for it; static so a test can fill it before
		 * the activity creates its Geocoder, and shared across tests, hence cleared in reset.
		 */
		static final Map<String, List<Address>> byName = new HashMap<String, List<Address>>();
		/**
		 * The one answer given to every reverse lookup, whatever the coordinates.
		 */
		static List<Address> fromLocation = Collections.emptyList();

		/**
		 * Ignores maxResults, so a test gets its whole list back; the key must match the query
		 * exactly and case for case, and any miss yields an empty list rather than null.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			return byName.containsKey(name) ? byName.get(name) : Collections.<Address>emptyList();
		}

		/**
		 * Coordinates and maxResults are ignored: the fix in a test only has to arrive, not match
		 * the stored address.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return fromLocation;
		}
	}

	/**
	 * Also puts the static isOutSideBordeaux flag back to false, so each test starts as if the
	 * last fix was inside the region.
	 */
	@Before
	public void reset() {
		ShadowNamedGeocoder.byName.clear();
		ShadowNamedGeocoder.fromLocation = Collections.emptyList();
		BwtActivity.isOutSideBordeaux = false;
	}

	/**
	 * Provider 101 sits at (45.208, -0.756) and the fix is (44.84, -0.57); the route script takes
	 * the start first, so the fix comes before the provider in itineraireGoTo.
	 */
	@Test
	public void routeToTheProviderOpensTheRouteMapFromTheFixAndShowsTheDirections() throws InterruptedException {
		BwtActivity activity = TestSupport.startApp().get();
		SheetSteps.openSheet(activity, R.id.id_1, 45.208, -0.756, "101");

		activity.findViewById(R.id.linearLayoutRoute).performClick();
		TestSupport.fix(activity, 44.84, -0.57);

		assertTrue(SheetSteps.current(activity) instanceof ItineraireMap);
		ShadowWebView map = shadowOf((WebView) activity.findViewById(R.id.webViewItineraire));
		assertTrue(map.getLastLoadDataWithBaseURL().data.contains("function itineraireGoTo("));
		ItineraireMap.eventListenersItineraire page = (ItineraireMap.eventListenersItineraire) map.getJavascriptInterface("eventListenersItineraire");
		// Runs isLoaded off the main thread as a real WebView would; the assertion after it shows
		// the call only posts, and the script appears once the main looper is idled.
		TestSupport.onBridgeThread(page::isLoaded);
		assertNull("the bridge thread loads nothing itself", map.getLastLoadedUrl());
		TestSupport.idle();
		assertEquals("javascript:itineraireGoTo(44.84,-0.57,45.208,-0.756);", map.getLastLoadedUrl());
		// Advancing the main looper's clock by 2000 ms is what makes the map ask the page for its
		// directions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("javascript:getRoad();", map.getLastLoadedUrl());
		ShadowWebView road = shadowOf((WebView) activity.findViewById(R.id.webViewItineraireDetails));
		// The page hands back an HTML fragment; the details view must wrap it in a body before
		// loading it, which only happens after the next idle.
		TestSupport.onBridgeThread(() -> page.getRoad("<div class=\"adp-summary\"><b>Distance : 41.9 km</b></div>"));
		assertNull("the bridge thread loads nothing itself", road.getLastLoadDataWithBaseURL());
		TestSupport.idle();
		String details = road.getLastLoadDataWithBaseURL().data;
		assertTrue(details.contains("<body><div class=\"adp-summary\"><b>Distance : 41.9 km</b></div></body>"));

		// Changing the start point goes back to the planner with the end already set to the
		// provider's address and the start left blank for the user.
		activity.findViewById(R.id.buttonChangeStartPoint).performClick();
		assertTrue(SheetSteps.current(activity) instanceof Itineraire);
		assertEquals("Route des Grands Crus, 33250 Pauillac", text(activity, R.id.editTextItineraireEnd));
		assertEquals("", text(activity, R.id.editTextItineraireStart));
	}

	/**
	 * (48.85, 2.35) is far outside the region, so the route never opens: the sheet stays on screen
	 * and the out-of-bounds toast is shown.
	 */
	@Test
	public void aFixFarFromBordeauxOpensNoRouteAndSaysSo() {
		BwtActivity activity = TestSupport.startApp().get();
		SheetSteps.openSheet(activity, R.id.id_1, 45.208, -0.756, "101");

		activity.findViewById(R.id.linearLayoutRoute).performClick();
		TestSupport.fix(activity, 48.85, 2.35);

		assertTrue(SheetSteps.current(activity) instanceof PrestataireDetails);
		assertEquals(activity.getString(R.string.map_out_of_bounds), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void routePlannerGeocodesStartAndEndPickingOneOfSeveralMatches() {
		// The typed "Bordeaux" is looked up under this longer key, and two matches make the
		// planner show a choice list instead of going straight to the map.
		ShadowNamedGeocoder.byName.put("Bordeaux, France", Arrays.asList(
				address("Place de la Bourse, 33000 Bordeaux, France", null, 44.8414, -0.5699),
				address("Bordeaux-Saint-Clair", "76790 Bordeaux-Saint-Clair", 49.7, 0.23)));
		// A lookup of the picked row's text finds this single match, so the chosen place resolves
		// without a second choice.
		ShadowNamedGeocoder.byName.put("Place de la Bourse, 33000 Bordeaux, France", Arrays.asList(
				address("Place de la Bourse, 33000 Bordeaux, France", null, 44.8414, -0.5699)));
		// One match for the end, so no list is shown for it.
		ShadowNamedGeocoder.byName.put("Saint-Emilion, France", Arrays.asList(
				address("Place du Marché", "33330 Saint-Émilion", 44.8943, -0.1557)));
		BwtActivity activity = TestSupport.startApp().get();
		activity.findViewById(R.id.button7).performClick();
		assertTrue(SheetSteps.current(activity) instanceof Itineraire);

		((EditText) activity.findViewById(R.id.editTextItineraireStart)).setText("Bordeaux");
		((EditText) activity.findViewById(R.id.editTextItineraireEnd)).setText("Saint-Emilion");
		activity.findViewById(R.id.buttonItineraireGo).performClick();
		TestSupport.idle();
		ListView choices = activity.findViewById(R.id.listViewStartChoice);
		assertTrue(choices.isShown());
		assertEquals(2, choices.getAdapter().getCount());
		assertEquals("Place de la Bourse, 33000 Bordeaux, France", choices.getAdapter().getItem(0));
		assertEquals("Bordeaux-Saint-Clair, 76790 Bordeaux-Saint-Clair", choices.getAdapter().getItem(1));
		choices.performItemClick(choices.getChildAt(0), 0, 0);

		assertTrue(SheetSteps.current(activity) instanceof ItineraireMap);
		// A route planned by hand hides the change-start button that the sheet route shows.
		assertEquals(View.GONE, activity.findViewById(R.id.buttonChangeStartPoint).getVisibility());
		ShadowWebView map = shadowOf((WebView) activity.findViewById(R.id.webViewItineraire));
		((ItineraireMap.eventListenersItineraire) map.getJavascriptInterface("eventListenersItineraire")).isLoaded();
		TestSupport.idle();
		// Start from the first Bordeaux match (44.8414, -0.5699), end from the Saint-Emilion entry
		// (44.8943, -0.1557).
		assertEquals("javascript:itineraireGoTo(44.8414,-0.5699,44.8943,-0.1557);", map.getLastLoadedUrl());
	}

	@Test
	public void locateMeFillsTheStartFromALocationFix() {
		Address here = address("12 cours de l'Intendance", null, 44.8425, -0.5757);
		here.setLocality("Bordeaux");
		ShadowNamedGeocoder.fromLocation = Arrays.asList(here);
		BwtActivity activity = TestSupport.startApp().get();
		activity.findViewById(R.id.button7).performClick();
		// Lets the planner finish opening before its locate-me button is clicked.
		TestSupport.idle();

		activity.findViewById(R.id.buttonItineraireGeolocMe).performClick();
		TestSupport.fix(activity, 44.8425, -0.5757);

		assertEquals("12 cours de l'Intendance, Bordeaux", text(activity, R.id.editTextItineraireStart));
		// The progress dialog shown while locating must be gone once the start is filled.
		assertFalse(BwtActivity.dialog.isShowing());
	}

	/**
	 * Builds a French-locale address; a null line1 leaves a one-line address, which the
	 * choice-list and locate-me tests use to check how lines are joined.
	 */
	private static Address address(String line0, String line1, double lat, double lng) {
		Address a = new Address(Locale.FRANCE);
		a.setAddressLine(0, line0);
		if (line1 != null) {
			a.setAddressLine(1, line1);
		}
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}
}
