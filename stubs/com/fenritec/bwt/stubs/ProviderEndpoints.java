// Stand-in of the app's web service: PrestataireService.svc (search, clusters, sheets, wifi points) and AvisService.svc.
package com.fenritec.bwt.stubs;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProviderEndpoints {

	private final StubData data;

	ProviderEndpoints(StubData data) {
		this.data = data;
	}

	/** A provider that passed the filters, with its distance from the request's point. */
	private static final class Hit {
		final JSONObject p;
		final double distance;

		Hit(JSONObject p, double distance) {
			this.p = p;
			this.distance = distance;
		}
	}

	/** SearchFiche: filtered, sorted and paged providers. */
	JSONArray search(JSONObject req) throws JSONException {
		List<Hit> hits = page(req, sorted(req, filtered(req)));
		JSONArray out = new JSONArray();
		for (Hit h : hits) {
			JSONObject p = h.p;
			JSONObject row = new JSONObject();
			row.put("Id", p.getInt("Id"));
			row.put("Nom", p.getString("Nom"));
			row.put("Adresse1", p.optString("Adresse1"));
			row.put("Adresse2", p.has("Adresse2") ? p.get("Adresse2") : JSONObject.NULL);
			row.put("Codepostal", p.optString("Codepostal"));
			row.put("Ville", p.optString("Ville"));
			row.put("Latitude", p.getDouble("Latitude"));
			row.put("Longitude", p.getDouble("Longitude"));
			row.put("Miniature", image(p));
			row.put("Serviceid", service(p));
			row.put("Distance", round(h.distance, 2));
			row.put("AverageRating", rating(p));
			row.put("NbAvisList", p.getJSONArray("avis").length());
			out.put(row);
		}
		return out;
	}

	/** ClusterSearch: the providers in reach grouped by town (nearest first), counted per category. */
	JSONArray cluster(JSONObject req) throws JSONException {
		Map<String, List<Hit>> towns = new LinkedHashMap<String, List<Hit>>();
		for (Hit h : sorted(new JSONObject(), filtered(req))) {
			String town = h.p.optString("Ville");
			if (!towns.containsKey(town)) {
				towns.put(town, new ArrayList<Hit>());
			}
			towns.get(town).add(h);
		}
		List<JSONObject> groups = new ArrayList<JSONObject>();
		for (Map.Entry<String, List<Hit>> town : towns.entrySet()) {
			double lat = 0, lng = 0;
			Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
			for (Hit h : town.getValue()) {
				lat += h.p.getDouble("Latitude");
				lng += h.p.getDouble("Longitude");
				int s = h.p.getInt("service");
				counts.put(s, counts.containsKey(s) ? counts.get(s) + 1 : 1);
			}
			JSONArray countService = new JSONArray();
			for (Map.Entry<Integer, Integer> c : counts.entrySet()) {
				countService.put(new JSONObject().put("Count", c.getValue()).put("Service", new JSONObject().put("Id", c.getKey())));
			}
			int n = town.getValue().size();
			groups.add(new JSONObject().put("Nom", town.getKey()).put("Latitude", round(lat / n, 4))
					.put("Longitude", round(lng / n, 4)).put("Count", n).put("CountService", countService));
		}
		int[] window = window(req, groups.size());
		return new JSONArray(groups.subList(window[0], window[1]));
	}

	/** GetFicheI18N/{id}/{lang}: [sheet], or [] for an unknown id. */
	JSONArray ficheI18n(String id, String lang) throws JSONException {
		JSONObject p = data.provider(id);
		return p == null ? new JSONArray() : new JSONArray().put(sheet(p, lang));
	}

	/** GetFicheByIdSmart/{idSmart}: [sheet] in French, or []. */
	JSONArray ficheBySmartId(String idSmart) throws JSONException {
		Integer n = StubData.toInt(idSmart);
		JSONArray out = new JSONArray();
		for (JSONObject p : data.providers) {
			if (n != null && n > 0 && p.optInt("IdSmart") == n) {
				out.put(sheet(p, "fr"));
			}
		}
		return out;
	}

	/** GetBorneWifi: the providers that offer a wifi point. */
	JSONArray wifi() throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject p : data.providers) {
			if ("1".equals(p.optString("Bornewifi"))) {
				out.put(new JSONObject().put("Id", p.getInt("Id")).put("Nom", p.getString("Nom"))
						.put("Adresse1", p.optString("Adresse1")).put("Codepostal", p.optString("Codepostal"))
						.put("Ville", p.optString("Ville")).put("Latitude", p.getDouble("Latitude"))
						.put("Longitude", p.getDouble("Longitude")).put("Serviceid", service(p)));
			}
		}
		return out;
	}

	/** AvisService.svc/AddAvis: {Isvalid:"1"} once stored, {Isvalid:"0"} when refused. */
	JSONObject addAvis(JSONObject req) throws JSONException {
		JSONObject account = data.accountById(StubData.text(req, "Uid"));
		JSONObject p = data.provider(StubData.text(req, "IdFiche"));
		Integer note = StubData.toInt(StubData.text(req, "Note"));
		String comment = StubData.text(req, "Commentaire");
		if (account == null || p == null || note == null || note < 1 || note > 5 || comment == null) {
			return new JSONObject().put("Isvalid", "0");
		}
		String pseudo = StubData.text(req, "Pseudo");
		String lang = StubData.text(req, "Langue");
		p.getJSONArray("avis").put(new JSONObject().put("Id", data.newReviewId()).put("u", account.getInt("Id"))
				.put("p", pseudo != null ? pseudo : account.optString("Pseudo")).put("n", note)
				.put("d", LocalDate.now().toString()).put("l", lang != null ? lang : "fr").put("c", comment));
		return new JSONObject().put("Isvalid", "1");
	}

	/** The provider's full sheet in lang (falling back to English, then French). */
	JSONObject sheet(JSONObject p, String lang) throws JSONException {
		lang = lang == null ? "fr" : lang.toLowerCase(Locale.ROOT).split("[-_]")[0];
		JSONObject s = new JSONObject();
		s.put("Id", p.getInt("Id"));
		s.put("IdSmart", p.optInt("IdSmart"));
		s.put("Nom", p.getString("Nom"));
		for (String key : new String[] {"Adresse1", "Adresse2", "Codepostal", "Ville", "Telephone", "Mail", "Liensite"}) {
			s.put(key, p.has(key) ? p.get(key) : JSONObject.NULL);
		}
		s.put("PhotoUrl", image(p));
		s.put("Miniature", image(p));
		s.put("Serviceid", service(p));
		JSONObject desc = p.getJSONObject("desc");
		s.put("DescriptifMusee", StubData.inLang(desc, lang));
		s.put("DescriptifCentreInterpretation", p.has("interp") ? StubData.inLang(p.getJSONObject("interp"), lang) : JSONObject.NULL);
		JSONArray translations = new JSONArray();
		for (java.util.Iterator<String> it = desc.keys(); it.hasNext();) {
			translations.put(new JSONObject().put("Code", it.next()));
		}
		s.put("TranslationLanguesList", translations);
		s.put("TarifList", tariffs(p, lang));
		s.put("PeriodeList", periods(p, lang));
		JSONArray awards = new JSONArray();
		JSONArray list = p.getJSONArray("awards");
		for (int i = 0; i < list.length(); i++) {
			JSONArray a = list.getJSONArray(i);
			awards.put(new JSONObject().put("Labelid", libelle(a.getString(0))).put("Anneeid", libelle(a.getString(1)))
					.put("Categorieid", libelle(a.getString(2))));
		}
		s.put("RecompenseList", awards);
		JSONArray langues = new JSONArray();
		list = p.getJSONArray("langs");
		for (int i = 0; i < list.length(); i++) {
			String icon = data.languages.get(list.getInt(i));
			if (icon != null) {
				langues.put(new JSONObject().put("Id", list.getInt(i)).put("Code", icon));
			}
		}
		s.put("LangueList", langues);
		s.put("Bornewifi", p.optString("Bornewifi", "0"));
		s.put("AverageRating", rating(p));
		s.put("NbAvisList", p.getJSONArray("avis").length());
		s.put("AvisList", reviews(p));
		s.put("Latitude", p.getDouble("Latitude"));
		s.put("Longitude", p.getDouble("Longitude"));
		s.put("Latitude_dms", dms(p.getDouble("Latitude"), 'N', 'S'));
		s.put("Longitude_dms", dms(p.getDouble("Longitude"), 'E', 'W'));
		return s;
	}

	private JSONArray tariffs(JSONObject p, String lang) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray list = p.optJSONArray("tarifs");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject t = list.getJSONObject(i);
			out.put(new JSONObject().put("Listitemid", libelle(data.label(t.getString("l"), lang)))
					.put("Min", t.has("min") ? t.get("min") : JSONObject.NULL)
					.put("Max", t.has("max") ? t.get("max") : JSONObject.NULL));
		}
		return out;
	}

	/** Dates go out as yyyy/dd/MM: the app shows parts 1 and 2, day first, month first in English. */
	private JSONArray periods(JSONObject p, String lang) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray list = p.optJSONArray("periodes");
		int year = LocalDate.now().getYear();
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject in = list.getJSONObject(i);
			String from = in.getString("from"), to = in.getString("to");
			JSONObject o = new JSONObject();
			o.put("DateDebut_Formated", formatted(year, from));
			o.put("DateFin_Formated", formatted(to.compareTo(from) < 0 ? year + 1 : year, to));
			o.put("Horaire1id", hours(in.optJSONArray("h1")));
			o.put("Horaire2id", hours(in.optJSONArray("h2")));
			JSONArray days = in.optJSONArray("days");
			JSONArray jours = new JSONArray();
			for (int j = 0; days != null && j < days.length(); j++) {
				jours.put(new JSONObject().put("Id", days.getInt(j)).put("Libelle", data.label("d" + days.getInt(j), lang)));
			}
			o.put("JourList", days == null ? JSONObject.NULL : jours);
			out.put(o);
		}
		return out;
	}

	private static String formatted(int year, String monthDay) {
		String[] md = monthDay.split("-");
		return year + "/" + md[1] + "/" + md[0];
	}

	private static Object hours(JSONArray h) throws JSONException {
		return h == null ? JSONObject.NULL : new JSONObject().put("Debut", h.getInt(0)).put("Fin", h.getInt(1));
	}

	/** Newest first, in the shapes PrestataireDetails and AllAvis read. */
	private JSONArray reviews(JSONObject p) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray avis = p.getJSONArray("avis");
		for (int i = 0; i < avis.length(); i++) {
			list.add(avis.getJSONObject(i));
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c = b.optString("d").compareTo(a.optString("d"));
				return c != 0 ? c : Integer.compare(b.optInt("Id"), a.optInt("Id"));
			}
		});
		DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		JSONArray out = new JSONArray();
		for (JSONObject a : list) {
			JSONArray answers = new JSONArray();
			if (a.has("r")) {
				answers.put(new JSONObject().put("Commentaire", a.getString("r")));
			}
			out.put(new JSONObject().put("Id", a.getInt("Id")).put("Note", String.valueOf(a.getInt("n")))
					.put("Commentaire", a.getString("c")).put("Pseudo", a.getString("p")).put("Langue", a.optString("l"))
					.put("Date_Created_Formated", LocalDate.parse(a.getString("d")).format(format))
					.put("Utilisateurid", new JSONObject().put("Id", a.optInt("u")).put("Pseudo", a.getString("p")))
					.put("ReponseList", answers));
		}
		return out;
	}

	private List<Hit> filtered(JSONObject req) throws JSONException {
		Double lat = StubData.toDouble(StubData.text(req, "Latitude"));
		Double lng = StubData.toDouble(StubData.text(req, "Longitude"));
		if (lat == null || lng == null) {
			lat = data.centreLat;
			lng = data.centreLng;
		}
		Double radius = StubData.toDouble(StubData.text(req, "Rayon"));
		Integer category = StubData.toInt(StubData.text(req, "Categorie"));
		String search = StubData.text(req, "Recherche");
		List<Integer> items = ids(StubData.text(req, "FiltreTypeList"));
		List<Integer> languages = ids(StubData.text(req, "Langues"));
		List<Hit> hits = new ArrayList<Hit>();
		for (JSONObject p : data.providers) {
			double d = distance(lat, lng, p.getDouble("Latitude"), p.getDouble("Longitude"));
			if (radius != null && d > radius) continue;
			if (category != null && category != 0 && p.getInt("service") != category) continue;
			if (search != null && !matchesText(p, search)) continue;
			if (!hasItems(p, items)) continue;
			if (!languages.isEmpty() && !speaksAny(p, languages)) continue;
			hits.add(new Hit(p, d));
		}
		return hits;
	}

	private static boolean matchesText(JSONObject p, String search) {
		String wanted = plain(search);
		for (String key : new String[] {"Nom", "Ville", "Adresse1", "Adresse2"}) {
			if (plain(p.optString(key)).contains(wanted)) {
				return true;
			}
		}
		return false;
	}

	/** Every listed item id must be held, an id of a group being matched by any id of that group. */
	private boolean hasItems(JSONObject p, List<Integer> wanted) throws JSONException {
		JSONArray held = p.getJSONArray("items");
		for (int id : wanted) {
			List<Integer> accepted = Collections.singletonList(id);
			for (List<Integer> group : data.itemGroups) {
				if (group.contains(id)) {
					accepted = group;
				}
			}
			boolean found = false;
			for (int i = 0; i < held.length() && !found; i++) {
				found = accepted.contains(held.getInt(i));
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/** The app sends one language id; with several, speaking any of them is enough. */
	private static boolean speaksAny(JSONObject p, List<Integer> wanted) throws JSONException {
		JSONArray langs = p.getJSONArray("langs");
		for (int i = 0; i < langs.length(); i++) {
			if (wanted.contains(langs.getInt(i))) {
				return true;
			}
		}
		return false;
	}

	private List<Hit> sorted(JSONObject req, List<Hit> hits) {
		final String field = StubData.text(req, "SortField") == null ? "distance" : StubData.text(req, "SortField").toLowerCase(Locale.ROOT);
		final boolean desc = "desc".equalsIgnoreCase(StubData.text(req, "SortOrder"));
		Collections.sort(hits, new Comparator<Hit>() {
			@Override
			public int compare(Hit a, Hit b) {
				int c = 0;
				if (field.equals("avis") || field.equals("prix")) {
					Double va = field.equals("avis") ? ratingOrNull(a.p) : price(a.p);
					Double vb = field.equals("avis") ? ratingOrNull(b.p) : price(b.p);
					// providers with no rating or no price come last either way
					if (va == null || vb == null) {
						c = va == null ? (vb == null ? 0 : 1) : -1;
					} else {
						c = desc ? Double.compare(vb, va) : Double.compare(va, vb);
					}
				} else {
					c = desc ? Double.compare(b.distance, a.distance) : Double.compare(a.distance, b.distance);
				}
				if (c == 0) c = Double.compare(a.distance, b.distance);
				return c != 0 ? c : Integer.compare(a.p.optInt("Id"), b.p.optInt("Id"));
			}
		});
		return hits;
	}

	private static List<Hit> page(JSONObject req, List<Hit> hits) {
		int[] window = window(req, hits.size());
		return hits.subList(window[0], window[1]);
	}

	/** From and to indexes of the requested page (Page is 1-based; no NbElemPage: everything). */
	private static int[] window(JSONObject req, int size) {
		Integer page = StubData.toInt(StubData.text(req, "Page"));
		Integer perPage = StubData.toInt(StubData.text(req, "NbElemPage"));
		if (perPage == null || perPage <= 0) {
			return new int[] {0, size};
		}
		long from = (long) (page == null || page < 1 ? 0 : page - 1) * perPage;
		int start = (int) Math.min(from, size);
		return new int[] {start, (int) Math.min((long) start + perPage, size)};
	}

	private static List<Integer> ids(String list) {
		List<Integer> ids = new ArrayList<Integer>();
		if (list != null) {
			for (String part : list.split("[,;\\s]+")) {
				Integer n = StubData.toInt(part);
				if (n != null) {
					ids.add(n);
				}
			}
		}
		return ids;
	}

	private static Double ratingOrNull(JSONObject p) {
		JSONArray avis = p.optJSONArray("avis");
		if (avis == null || avis.length() == 0) {
			return null;
		}
		double sum = 0;
		for (int i = 0; i < avis.length(); i++) {
			sum += avis.optJSONObject(i).optInt("n");
		}
		return round(sum / avis.length(), 1);
	}

	/** The average note to one decimal, or the integer -1 when there is no review. */
	private static Object rating(JSONObject p) {
		Double r = ratingOrNull(p);
		return r == null ? (Object) Integer.valueOf(-1) : r;
	}

	/** The lowest tariff, or null when the provider has none. */
	private static Double price(JSONObject p) {
		JSONArray tarifs = p.optJSONArray("tarifs");
		Double min = null;
		for (int i = 0; tarifs != null && i < tarifs.length(); i++) {
			JSONObject t = tarifs.optJSONObject(i);
			if (t.has("min") && (min == null || t.optDouble("min") < min)) {
				min = t.optDouble("min");
			}
		}
		return min;
	}

	private String image(JSONObject p) {
		return data.imageBase + p.optInt("img") + ".png";
	}

	private static JSONObject service(JSONObject p) throws JSONException {
		return new JSONObject().put("Id", p.getInt("service"));
	}

	private static JSONObject libelle(String text) throws JSONException {
		return new JSONObject().put("Libelle", text);
	}

	private static String plain(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	private static double round(double v, int decimals) {
		double f = Math.pow(10, decimals);
		return Math.round(v * f) / f;
	}

	private static String dms(double v, char positive, char negative) {
		char hemisphere = v < 0 ? negative : positive;
		long tenths = Math.round(Math.abs(v) * 36000);
		return String.format(Locale.ROOT, "%d°%02d'%04.1f\"%c", tenths / 36000, tenths / 600 % 60, tenths % 600 / 10.0, hemisphere);
	}
}
