/*
 * Robolectric tests of the wifi-points section (button5). Most tests go through downloadAt: the
 * section opens on an empty store, the sync question is answered Yes, a location fix is given, and
 * the test waits for the list's adapter. Later tests then reopen the section with points stored,
 * offline, after a refresh or on a large screen. Results are read back through rows(), which
 * builds every row from the adapter, and storedCount(), which counts the store. Static flags on
 * BwtActivity and WebViewControls are set before each launch and cleared after each test, so one
 * test's position or map state does not leak into the next.
 */
package com.fenritec.bwt;

import static com.fenritec.bwt.TestSupport.fix;
import static com.fenritec.bwt.TestSupport.goOffline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	private BwtActivity activity;

	@Before
	public void start() {
		BwtActivity.isOutSideBordeaux = false;
		// The wifi map's init flag is static, so it is cleared before the launch as well as after.
		WebViewControls.wifiMapIsInit = false;
		activity = TestSupport.startApp().get();
	}

	@After
	public void resetStatics() {
		TestSupport.resetStatics();
		// TestSupport.resetStatics leaves this flag alone, so it is cleared here.
		WebViewControls.wifiMapIsInit = false;
	}

	@Test
	public void onlineWithAnEmptyStoreAsksThenListsTheNearestFirstWithDistances() {
		// At this fix the first point is 0 m away. Distances under a kilometre show in whole
		// metres ("407 m"); longer ones show in km with two decimals ("41.86 km"). The rows run
		// from nearest to farthest.
		List<String[]> rows = downloadAt(44.8425, -0.576);

		assertEquals(storedCount(), rows.size());
		assertEquals("Point Info Vignobles de Bordeaux", rows.get(0)[0]);
		assertEquals("0 m", rows.get(0)[1]);
		assertEquals("407 m", rows.get(1)[1]);
		String[] last = rows.get(rows.size() - 1);
		assertEquals("Point Info Pauillac", last[0]);
		assertEquals("41.86 km", last[1]);
	}

	@Test
	public void titleBarRefreshDownloadsAgain() {
		downloadAt(44.8425, -0.576);
		// The adapter is kept so that the wait below can tell when the refresh has put in a new
		// one.
		ListAdapter before = list().getAdapter();
		View refresh = activity.findViewById(R.id.buttonMainRefreshWifiPoints);
		assertTrue(refresh.isShown());
		DBAdapter db = new DBAdapter(activity);
		db.open();
		// The table is emptied so that a non-empty store after the click can only come from the
		// refresh's own download.
		db.truncate("wifipoint");
		db.close();

		refresh.performClick();
		TestSupport.waitFor(() -> list().getAdapter() != before);
		assertTrue(storedCount() > 0);
		assertEquals(storedCount(), list().getAdapter().getCount());
		// No new fix is given, so the distances still come from the fix given in downloadAt.
		assertEquals("0 m", rows().get(0)[1]);
	}

	@Test
	public void offlineListsTheStoredPointsWithoutDistances() {
		downloadAt(44.8425, -0.576);
		goOffline();
		// The relaunch happens offline over the store filled above, so the section finds points to
		// list.
		activity = TestSupport.startApp().get();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

		activity.findViewById(R.id.button5).performClick();
		TestSupport.idle();
		// With points stored, opening the section asks no sync question: the latest dialog is
		// still the one from before.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		List<String[]> rows = rows();
		assertEquals(storedCount(), rows.size());
		List<String> names = new ArrayList<String>();
		for (String[] row : rows) {
			names.add(row[0]);
			assertEquals(null, row[1]);
		}
		assertTrue(names.contains("Point Info Pauillac"));
		assertTrue(names.contains("Cave du Vieux Port"));
	}

	@Test
	public void aFixMoreThan50KmFromTheMapCentreWarnsAndHidesDistances() {
		// about 60 km west of the centre (37 miles)
		List<String[]> rows = downloadAt(44.843, -1.335);

		assertEquals(activity.getString(R.string.map_out_of_bounds), ShadowToast.getTextOfLatestToast());
		// This flag is static and is set by the launch, which is why resetStatics clears it after
		// each test.
		assertTrue(BwtActivity.isOutSideBordeaux);
		assertEquals(storedCount(), rows.size());
		for (String[] row : rows) {
			assertEquals(null, row[1]);
		}
	}

	@Test
	public void withStoredPointsOnlineTheListIsBuiltFromTheStoreAtTheNewFix() {
		downloadAt(44.8425, -0.576);
		// The test goes home first so that pressing button5 opens the wifi section anew over the
		// stored points.
		activity.findViewById(R.id.button1).performClick();
		TestSupport.idle();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

		activity.findViewById(R.id.button5).performClick();
		TestSupport.idle();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// The progress dialog stays up until a fix arrives; the adapter is rebuilt from the store
		// at that fix, with Cave du Vieux Port then at 0 m.
		assertTrue(BwtActivity.dialog.isShowing());
		ListAdapter old = list().getAdapter();
		fix(activity, 44.8445, -0.57);
		assertNotSame(old, list().getAdapter());
		assertEquals("Cave du Vieux Port", rows().get(0)[0]);
		assertEquals("0 m", rows().get(0)[1]);
		assertTrue(!BwtActivity.dialog.isShowing());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onALargeScreenARecycledRowShowsTheLocateControlAgainOnceBackOnline() {
		downloadAt(44.8425, -0.576);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		goOffline();
		// A fresh row built offline hides the locate control.
		View row = list().getAdapter().getView(0, null, list());
		View locate = row.findViewById(R.id.relativeLayoutLocateOnMap);
		assertEquals(View.GONE, locate.getVisibility());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// The offline row is passed back as convertView. getView hands back the same view and must
		// set the control to VISIBLE again now that the network is back. Clicking it then loads a
		// getAndDisplayMarker script into the large map.
		assertSame(row, list().getAdapter().getView(0, row, list()));
		assertEquals(View.VISIBLE, locate.getVisibility());
		locate.performClick();
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.webViewWifiLarge)).getLastLoadedUrl().startsWith("javascript:getAndDisplayMarker("));
	}

	/** Opens the wifi section with an empty store, answers Yes and gives the fix; returns the rows. */
	private List<String[]> downloadAt(double lat, double lng) {
		activity.findViewById(R.id.button5).performClick();
		TestSupport.idle();
		// The click must show the Wifi fragment in the main frame before the question is checked.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Wifi);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// The question must be the sync confirmation, which shows only when the store is empty.
		assertEquals(activity.getString(R.string.wifi_sync_confirm), shadowOf(question).getMessage().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		fix(activity, lat, lng);
		// The points come over HTTP in the background, so this loop runs the looper until an
		// adapter is set.
		TestSupport.waitFor(() -> list().getAdapter() != null);
		return rows();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listViewWifiPoints);
	}

	/** Each shown row: its name and its distance, null when the distance is hidden. */
	private List<String[]> rows() {
		ListView list = list();
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built with a null convertView, so every position is read, not only the
			// rows the ListView has laid out.
			View row = list.getAdapter().getView(i, null, list);
			TextView distance = (TextView) row.findViewById(R.id.textViewWifiDistance);
			rows.add(new String[] {((TextView) row.findViewById(R.id.textViewWifiNom)).getText().toString(),
					distance.getVisibility() == View.VISIBLE ? distance.getText().toString() : null});
		}
		return rows;
	}

	/**
	 * Counts the points the app has stored, read through the same DBAdapter query the section
	 * uses; the cursor and database are closed before the count is returned.
	 */
	private int storedCount() {
		DBAdapter db = new DBAdapter(activity);
		db.open();
		Cursor stored = db.recupererWifiPoint();
		int count = stored.getCount();
		stored.close();
		db.close();
		return count;
	}
}
