// Stand-in of the app's web service: the data loaded from data.json and every in-memory change to it.
package com.fenritec.bwt.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubData {

	final double centreLat;
	final double centreLng;
	final String imageBase;
	final String defaultFolder;
	final JSONObject labels;
	/** Language id to icon name, e.g. 79 to fr_FR. */
	final Map<Integer, String> languages = new LinkedHashMap<Integer, String>();
	/** List-item ids that stand for one another in a filter, e.g. 380 and 397. */
	final List<List<Integer>> itemGroups = new ArrayList<List<Integer>>();
	final List<JSONObject> providers = new ArrayList<JSONObject>();
	final List<JSONObject> accounts = new ArrayList<JSONObject>();
	final List<JSONObject> folders = new ArrayList<JSONObject>();
	final Map<Integer, JSONObject> maps = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> providerById = new HashMap<Integer, JSONObject>();
	private int nextAccount, nextFolder, nextMap, nextReview;

	private StubData(JSONObject root) throws JSONException {
		JSONArray centre = root.getJSONArray("centre");
		centreLat = centre.getDouble(0);
		centreLng = centre.getDouble(1);
		imageBase = root.getString("imageBase");
		defaultFolder = root.getString("defaultFolder");
		labels = root.getJSONObject("labels");
		JSONObject langs = root.getJSONObject("languages");
		for (java.util.Iterator<String> it = langs.keys(); it.hasNext();) {
			String id = it.next();
			languages.put(Integer.valueOf(id), langs.getString(id));
		}
		JSONArray groups = root.getJSONArray("itemGroups");
		for (int i = 0; i < groups.length(); i++) {
			List<Integer> group = new ArrayList<Integer>();
			for (int j = 0; j < groups.getJSONArray(i).length(); j++) {
				group.add(groups.getJSONArray(i).getInt(j));
			}
			itemGroups.add(group);
		}
		JSONArray list = root.getJSONArray("providers");
		for (int i = 0; i < list.length(); i++) {
			JSONObject p = list.getJSONObject(i);
			providers.add(p);
			providerById.put(p.getInt("Id"), p);
			JSONArray avis = p.getJSONArray("avis");
			for (int j = 0; j < avis.length(); j++) {
				nextReview = Math.max(nextReview, avis.getJSONObject(j).getInt("Id"));
			}
		}
		list = root.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			accounts.add(list.getJSONObject(i));
			nextAccount = Math.max(nextAccount, list.getJSONObject(i).getInt("Id"));
		}
		list = root.getJSONArray("folders");
		for (int i = 0; i < list.length(); i++) {
			folders.add(list.getJSONObject(i));
			nextFolder = Math.max(nextFolder, list.getJSONObject(i).getInt("Id"));
		}
		list = root.getJSONArray("maps");
		for (int i = 0; i < list.length(); i++) {
			maps.put(list.getJSONObject(i).getInt("Id"), list.getJSONObject(i));
			nextMap = Math.max(nextMap, list.getJSONObject(i).getInt("Id"));
		}
	}

	static StubData load(Path file) throws IOException {
		try {
			return new StubData(new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IOException("bad data file " + file + ": " + e.getMessage(), e);
		}
	}

	int newAccountId() { return ++nextAccount; }
	int newFolderId() { return ++nextFolder; }
	int newMapId() { return ++nextMap; }
	int newReviewId() { return ++nextReview; }

	JSONObject provider(Integer id) {
		return id == null ? null : providerById.get(id);
	}

	JSONObject provider(String id) {
		return provider(toInt(id));
	}

	JSONObject accountById(String id) {
		Integer n = toInt(id);
		for (JSONObject a : accounts) {
			if (n != null && a.optInt("Id") == n) {
				return a;
			}
		}
		return null;
	}

	JSONObject accountByEmail(String email) {
		for (JSONObject a : accounts) {
			if (a.optString("Email").equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	List<JSONObject> foldersOf(int uid) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject f : folders) {
			if (f.optInt("Uid") == uid) {
				list.add(f);
			}
		}
		return list;
	}

	JSONObject folderOf(int uid, String folderId) {
		Integer n = toInt(folderId);
		for (JSONObject f : foldersOf(uid)) {
			if (n != null && f.optInt("Id") == n) {
				return f;
			}
		}
		return null;
	}

	/** The label in lang, else in English, else in French. */
	String label(String key, String lang) {
		JSONObject l = labels.optJSONObject(key);
		return l == null ? key : inLang(l, lang);
	}

	static String inLang(JSONObject texts, String lang) {
		if (texts.has(lang)) {
			return texts.optString(lang);
		}
		return texts.has("en") ? texts.optString("en") : texts.optString("fr", null);
	}

	/** A request value as text: null for absent, JSON null, "" and the text "null". */
	static String text(JSONObject o, String key) {
		if (o == null || !o.has(key) || o.isNull(key)) {
			return null;
		}
		String s = o.optString(key).trim();
		return s.isEmpty() || s.equals("null") ? null : s;
	}

	static Double toDouble(String s) {
		try {
			return s == null ? null : Double.valueOf(s.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static Integer toInt(String s) {
		Double d = toDouble(s);
		return d == null || d.isNaN() || d.isInfinite() ? null : (int) Math.round(d);
	}
}
