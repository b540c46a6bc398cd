package com.fenritec.bwt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/** Steps shared by the sheet, review and route tests: reaching a provider's sheet as the app does, logging in. */
final class SheetSteps {

	private SheetSteps() {}

	/** Home category row, a location fix at (lat, lng), then the results row of provider id; waits for the sheet. */
	static PrestataireDetails openSheet(BwtActivity activity, int categoryRow, double lat, double lng, String id) {
		SetMap.current_latitude = null;
		SetMap.current_longitude = null;
		activity.findViewById(categoryRow).performClick();
		TestSupport.idle();
		fix(activity, lat, lng);
		ListView list = activity.findViewById(R.id.listViewPrestaAll);
		TestSupport.waitFor(() -> position(list, id) >= 0);
		int position = position(list, id);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		TestSupport.waitFor(() -> activity.findViewById(R.id.scrollView1) != null && activity.findViewById(R.id.scrollView1).isShown());
		return (PrestataireDetails) current(activity);
	}

	private static int position(ListView list, String id) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (id.equals(((Map<?, ?>) adapter.getItem(i)).get("Id"))) {
				return i;
			}
		}
		return -1;
	}

	static void fix(Activity activity, double lat, double lng) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		TestSupport.idle();
	}

	static Fragment current(BwtActivity activity) {
		TestSupport.idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1);
	}

	/** A new account made through the stand-in, stored as a login stores it; returns {Id, Email, Pseudo}. */
	static JSONObject logIn(Context context) throws Exception {
		String email = "sheet" + System.nanoTime() + "@mail.example";
		JSONObject account;
		try (InputStream in = new URL("http://ws.vineyard-guide.example/AccountService.svc/Authentification/" + email + ",secret").openStream()) {
			account = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("savedId", account.getString("Id"))
				.putString("savedMail", account.getString("Email")).putString("savedPseudo", account.getString("Pseudo")).commit();
		return account;
	}

	/** GET of a stand-in path, as text. */
	static String get(String path) throws Exception {
		try (InputStream in = new URL("http://ws.vineyard-guide.example/" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
