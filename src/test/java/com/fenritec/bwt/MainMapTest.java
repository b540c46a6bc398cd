/*
 * Tests of the main map WebView at phone size (h1500dp). They check the HTML that SetMap loads
 * with its placeholders filled, then call the page-facing bridge objects directly to stand in for
 * page callbacks. The assertions cover the javascript: URLs sent back, the service request made
 * and the fragments shown. recordScripts collects scripts in order, and onBridgeThread runs calls
 * off the main looper as a WebView bridge would.
 */
package com.fenritec.bwt;

import static com.fenritec.bwt.TestSupport.fix;
import static com.fenritec.bwt.TestSupport.recordScripts;
import static com.fenritec.bwt.TestSupport.request;
import static com.fenritec.bwt.TestSupport.showHomeMap;
import static com.fenritec.bwt.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The main map on a phone: map.html through SetMap, and the page's calls into eventListeners. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class MainMapTest {

	@Before
	@After
	public void resetStatics() {
		// Runs before and after each test so static state from one test cannot reach the next.
		TestSupport.resetStatics();
	}

	@Test
	public void homeMapButtonShowsTheMapPageWithItsPlaceholdersFilled() {
		BwtActivity activity = TestSupport.startApp().get();
		WebView map = activity.findViewById(R.id.webViewMain);
		assertFalse(map.isShown());

		activity.findViewById(R.id.buttonMainServicesShowMap).performClick();
		TestSupport.idle();

		assertTrue(map.isShown());
		assertFalse(activity.findViewById(R.id.relativeLayoutListServices).isShown());
		assertTrue(activity.findViewById(R.id.buttonMainServicesShowList).isShown());
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(map).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		// No "[#" marker may remain, meaning every template placeholder was replaced.
		assertFalse(page.data.contains("[#"));
		assertTrue(page.data.trim().endsWith("</html>"));
		assertTrue(page.data.contains("var center = { lat: parseFloat(\"44.843\"), lng: parseFloat(\"-0.575\") };"));
		assertTrue(page.data.contains("var zoom = parseInt(\"8\", 10) || 8;var infobulle = true;"));
		assertTrue(page.data.contains("var data = [];"));
		assertTrue(page.data.contains("kml: \"http://kml.host.example/data/map.kmz\""));
		// The map is shown only by loading data; no script has been sent before the page reports
		// it loaded.
		assertNull(shadowOf(map).getLastLoadedUrl());
	}

	@Test
	public void resultsMapButtonShowsTheMapWithTheResultsAsMarkers() {
		BwtActivity activity = TestSupport.startApp().get();
		TestSupport.openCategory(activity, R.id.id_1);

		activity.findViewById(R.id.buttonMainShowMap).performClick();
		TestSupport.idle();

		WebView map = activity.findViewById(R.id.webViewMain);
		assertTrue(map.isShown());
		assertFalse(activity.findViewById(R.id.relativeLayoutPrestaControls).isShown());
		assertTrue(activity.findViewById(R.id.buttonMainShowList).isShown());
		String page = shadowOf(map).getLastLoadDataWithBaseURL().data;
		assertFalse(page.contains("[#"));
		assertTrue(page.contains("var center = { lat: parseFloat(\"44.8445\"), lng: parseFloat(\"-0.57\") };"));
		assertTrue(page.contains("\"id\":\"103\"") && page.contains("\"id\":\"102\""));
		// The slash is escaped because the marker data is JSON text, and org.json escapes '/'.
		assertTrue(page.contains("img\\/iconenb_1.png"));
	}

	@Test
	public void loadedPageReportedFromTheBridgeThreadGetsItsFlagAndTheClusters() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		WebView map = showHomeMap(activity);
		List<String> scripts = recordScripts(map);

		TestSupport.onBridgeThread(() -> page(map).isLoaded());
		// Nothing is sent synchronously from the bridge thread; the four scripts arrive only once
		// the UI thread runs the posted work.
		assertTrue(scripts.isEmpty());
		TestSupport.waitFor(() -> scripts.size() == 4);

		assertEquals("javascript:refreshOnMove=true;", scripts.get(0));
		assertEquals("javascript:centerMap(44.843,-0.575);", scripts.get(1));
		assertEquals("javascript:map.setZoom(8);", scripts.get(2));
		String clusters = scripts.get(3);
		assertTrue(clusters.startsWith("javascript:initMarkersCantonsEvent("));
		// Takes the JSON argument between the first '(' and the last ')' of the script URL.
		JSONArray cantons = new JSONObject(clusters.substring(clusters.indexOf('(') + 1, clusters.lastIndexOf(')'))).getJSONArray("dataCantons");
		int total = 0;
		for (int i = 0; i < cantons.length(); i++) {
			JSONObject canton = cantons.getJSONObject(i);
			total += canton.getInt("total");
			// The canton near latitude 45.2 holds three providers, one each of services 1, 4 and
			// 6. The totals over all cantons add up to 20.
			if (canton.getDouble("lat") > 45.19 && canton.getDouble("lat") < 45.21) {
				assertEquals(3, canton.getInt("total"));
				assertEquals("[1, 1, 1]", "[" + canton.getInt("service_1") + ", " + canton.getInt("service_4") + ", " + canton.getInt("service_6") + "]");
			}
		}
		assertEquals(20, total);
	}

	@Test
	public void moveReportedByThePageBringsTheProvidersThere() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		WebView map = showHomeMap(activity);

		// The position report comes first; markerDetails with refreshOnMove then searches around
		// that stored position.
		page(map).refreshPositionForPortfolio("{\"current_latitude\":45.2,\"current_longitude\":-0.75,\"current_zoom\":12}");
		page(map).markerDetails("{\"refreshOnMove\":true}");
		TestSupport.waitFor(() -> String.valueOf(shadowOf(map).getLastLoadedUrl()).contains("displayResultsEvent"));

		String shown = shadowOf(map).getLastLoadedUrl();
		// The cut stops at ");initMarkers" because the URL chains a second call after
		// displayResultsEvent.
		JSONObject results = new JSONObject(shown.substring(shown.indexOf('(') + 1, shown.lastIndexOf(");initMarkers")));
		JSONArray markers = results.getJSONArray("data");
		assertEquals(3, markers.length());
		assertEquals("402", markers.getJSONObject(0).getString("id"));
		assertTrue(markers.getJSONObject(0).getString("bulle").contains("Point Info Pauillac"));
		assertEquals("101", markers.getJSONObject(2).getString("id"));
		// request() returns the last body sent to the service: the reported latitude and zoom,
		// with a radius of 10.
		JSONObject sent = request();
		assertEquals("45.2", sent.getString("Latitude"));
		assertEquals("12", sent.getString("Zoom"));
		assertEquals(10, sent.getInt("Rayon"));
	}

	@Test
	public void moveWithTheServiceUnreachableSaysSoAndLeavesTheMap() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		WebView map = showHomeMap(activity);
		List<String> scripts = recordScripts(map);
		TestSupport.serviceUnreachable();

		page(map).refreshPositionForPortfolio("{\"current_latitude\":45.2,\"current_longitude\":-0.75,\"current_zoom\":12}");
		page(map).markerDetails("{\"refreshOnMove\":true}");
		TestSupport.waitFor(() -> !BwtActivity.dialog.isShowing());

		assertEquals(activity.getString(R.string.alert_no_network), ShadowToast.getTextOfLatestToast());
		// The failure path sends no script, so the map is left as it was.
		assertTrue(scripts.isEmpty());
	}

	@Test
	public void zoomReportedFromTheBridgeThreadDrawsTheMapOnTheUiThread() throws Exception {
		TestSupport.logIn();
		BwtActivity activity = TestSupport.startApp().get();
		WebView map = showHomeMap(activity);
		TestSupport.giveSize(map);
		// Cleared so the width check below proves the bitmap was made by this flow.
		BwtActivity.bitmapMap = null;
		BwtActivity.eventListenersPrestaList page = (BwtActivity.eventListenersPrestaList) shadowOf(map).getJavascriptInterface("eventListenersPrestaList");

		TestSupport.onBridgeThread(() -> page.fromWebViewGetCenter("{\"lat\":44.85,\"lng\":-0.57}"));
		TestSupport.onBridgeThread(() -> page.fromWebViewGetZoom("{\"zoom\":12}"));
		// Still null because the bridge-thread calls only post work; idle runs it on the UI
		// thread.
		assertNull(BwtActivity.bitmapMap);
		TestSupport.idle();

		assertEquals("javascript:GetZoomEvent()", shadowOf(map).getLastLoadedUrl());
		// After the center, the page is asked for its zoom; the zoom reply then draws the map
		// bitmap and shows SaveMap.
		assertEquals(320, BwtActivity.bitmapMap.getWidth());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof SaveMap);
	}

	@Test
	public void moveOnTheResultsMapKeepsTheCategoryAndRefreshesTheList() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		TestSupport.openCategory(activity, R.id.id_1);
		activity.findViewById(R.id.buttonMainShowMap).performClick();
		TestSupport.idle();
		WebView map = activity.findViewById(R.id.webViewMain);

		page(map).refreshPositionForPortfolio("{\"current_latitude\":45.2,\"current_longitude\":-0.75,\"current_zoom\":12}");
		page(map).markerDetails("{\"refreshOnMove\":true}");
		// The title's count of one shows the moved search kept category 1.
		TestSupport.waitFor(() -> title(activity).equals("CASTLES AND CELLARS (1)"));

		activity.findViewById(R.id.buttonMainShowList).performClick();
		TestSupport.idle();
		ListView list = activity.findViewById(R.id.listViewPrestaAll);
		assertEquals("Château Lamarque-Sérignac", ((TextView) list.getChildAt(0).findViewById(R.id.textViewPrestaNom)).getText().toString());
		assertEquals(1, request().getInt("Categorie"));
		assertEquals("-0.75", request().getString("Longitude"));
	}

	@Test
	public void bubbleVoirFicheOpensThatProvidersSheet() {
		BwtActivity activity = TestSupport.startApp().get();
		WebView map = showHomeMap(activity);

		// A bubble's voirFiche call opens the sheet in frameLayout1 in place of the map.
		page(map).voirFiche("{\"id\":\"101\"}");
		TestSupport.idle();

		assertFalse(map.isShown());
		PrestataireDetails sheet = (PrestataireDetails) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1);
		TextView name = sheet.getView().findViewById(R.id.textViewPrestaNom);
		TestSupport.waitFor(() -> name.isShown());
		assertEquals("Château Lamarque-Sérignac", name.getText().toString());
	}

	/** The Java object the page calls as eventListeners. */
	private static SetMap.eventListeners page(WebView map) {
		return (SetMap.eventListeners) shadowOf(map).getJavascriptInterface("eventListeners");
	}
}
