package com.fenritec.bwt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.fenritec.bwt.stubs.WebServiceStub;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does, with the web service's stand-in up, and waits on it; the steps and stand-in calls the tests share. */
final class TestSupport {

	private TestSupport() {}

	static ActivityController<BwtActivity> startApp() {
		WebServiceStub.start();
		ActivityController<BwtActivity> controller = Robolectric.buildActivity(BwtActivity.class).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls a page's bridge method on a thread of its own, as the WebView's JavaBridge thread does, and waits for it. */
	static void onBridgeThread(Runnable call) throws InterruptedException {
		HandlerThread bridge = new HandlerThread("JavaBridge");
		bridge.start();
		new Handler(bridge.getLooper()).post(call);
		bridge.quitSafely();
		bridge.join();
	}

	/** Idles the main looper until the condition holds, letting background tasks (HTTP) finish. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** The texts of the shown text views under root, in order. */
	static List<String> shownTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text.length() > 0) {
				texts.add(text.toString());
			} else if (hint != null && hint.length() > 0) {
				texts.add(hint.toString());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Clears what the search and map screens keep in statics between tests: the last fix, the position flags, the maps' init flags. */
	static void resetStatics() {
		SetMap.current_latitude = null;
		SetMap.current_longitude = null;
		BwtActivity.isOutSideBordeaux = false;
		BwtActivity.canGetPosition = true;
		BwtActivity.gettingPosition = false;
		WebViewControls.mainMapIsInit = false;
		WebViewControls.closeToMapIsInit = false;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A location fix at (lat, lng), given to the LocationManager the app asks. */
	static void fix(Activity activity, double lat, double lng) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	static void goOffline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	/** Points the app at a closed port until its next start: its web-service calls then fail as with no network. */
	static void serviceUnreachable() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ws_host", "http://127.0.0.1:9/").commit();
	}

	/** Home category row, then a fix in the map's centre; waits for the results. */
	static ListView openCategory(BwtActivity activity, int row) {
		activity.findViewById(row).performClick();
		idle();
		fix(activity, 44.843, -0.575);
		return results(activity);
	}

	/** Waits for the running search to end (its dialog hidden) and the list's rows or no-result panel to show. */
	static ListView results(BwtActivity activity) {
		waitFor(() -> {
			ListView list = activity.findViewById(R.id.listViewPrestaAll);
			return !BwtActivity.dialog.isShowing() && list != null
					&& (list.getChildCount() > 0 || activity.findViewById(R.id.linearLayoutPrestaNoResult).isShown());
		});
		return activity.findViewById(R.id.listViewPrestaAll);
	}

	/** The results list's title. */
	static String title(BwtActivity activity) {
		return text(activity, R.id.textViewCategorie);
	}

	/** The providers' names on the results list's rows, in order. */
	static List<String> names(BwtActivity activity) {
		ListView list = activity.findViewById(R.id.listViewPrestaAll);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewPrestaNom)).getText().toString());
		}
		return names;
	}

	/** The request the list last sent, as the app stores it. */
	static JSONObject request() throws Exception {
		return new JSONObject(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("user_filter", ""));
	}

	static WebView showHomeMap(BwtActivity activity) {
		activity.findViewById(R.id.buttonMainServicesShowMap).performClick();
		idle();
		return activity.findViewById(R.id.webViewMain);
	}

	/** Robolectric's WebView never takes its frame from layout; give it the size a screen would. */
	static void giveSize(WebView page) {
		page.setRight(320);
		page.setBottom(400);
	}

	/** Every URL and script the web view loads from now on, in order. */
	static List<String> recordScripts(WebView web) {
		List<String> scripts = new ArrayList<String>();
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				scripts.add(url);
			}
		});
		return scripts;
	}

	/** The portfolio button; waits for the folders. */
	static BwtActivity openPortfolio(BwtActivity activity) {
		activity.findViewById(R.id.button3).performClick();
		waitFor(() -> !BwtActivity.dialog.isShowing()
				&& ((ViewGroup) activity.findViewById(R.id.linearLayoutPortfolio)).getChildCount() > 0);
		return activity;
	}

	/** A new account made through the stand-in, stored as a login stores it; returns {Id, Email, Pseudo}. */
	static JSONObject logIn() throws Exception {
		String mail = "user" + System.nanoTime() + "@mail.example";
		JSONObject account = new JSONObject(get("AccountService.svc/Authentification/" + mail + ",secret"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("savedId", account.getString("Id")).putString("savedMail", account.getString("Email"))
				.putString("savedPseudo", account.getString("Pseudo")).commit();
		return account;
	}

	/** The server id of the account's folder at index. */
	static int folderId(String uid, int index) throws Exception {
		return new JSONArray(get("PortecarteService.svc/GetListFolder/" + uid)).getJSONObject(index).getInt("Id");
	}

	static void addSheet(String uid, int folder, int sheet) throws Exception {
		post("PortecarteService.svc/AddFiche", new JSONObject().put("Uid", uid).put("IdFiche", sheet).put("SousDossierId", folder));
	}

	/** A map of restaurants (category 2) around Bordeaux at zoom 13, as SaveMap sends it; returns its id. */
	static int createMap(String uid, int folder, String name) throws Exception {
		return new JSONObject(post("PortecarteService.svc/CreateCarte", new JSONObject().put("Uid", uid).put("Nom", name).put("SousDossierId", folder)
				.put("Latitude", "44.843").put("Longitude", "-0.575").put("Zoom", "13").put("Rayon", "30")
				.put("Categorie", "2").put("FiltreTypeList", "null").put("Langues", "null").put("Recherche", "null"))).getInt("Id");
	}

	/** GET of a stand-in path, as text. */
	static String get(String path) throws Exception {
		return call(path, null);
	}

	/** POST of a JSON body to a stand-in path; returns the answer as text. */
	static String post(String path, JSONObject body) throws Exception {
		return call(path, body.toString());
	}

	private static String call(String path, String body) throws Exception {
		WebServiceStub.start();
		HttpURLConnection c = (HttpURLConnection) new URL("http://ws.vineyard-guide.example/" + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
