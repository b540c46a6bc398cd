// Stand-in of the app's web service: PortecarteService.svc (the travel portfolio: folders, saved maps, saved sheets).
package com.fenritec.bwt.stubs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PortfolioEndpoints {

	private final StubData data;
	private final ProviderEndpoints providers;

	PortfolioEndpoints(StubData data, ProviderEndpoints providers) {
		this.data = data;
		this.providers = providers;
	}

	/** GetListFolder/{uid}: [{Id, Nom}]. */
	JSONArray listFolders(String uid) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject f : folders(uid)) {
			out.put(new JSONObject().put("Id", f.getInt("Id")).put("Nom", f.getString("Nom")));
		}
		return out;
	}

	/** GetPortecarte/{uid}: every folder with its documents, a map as Carte, a sheet as Fiche. */
	JSONObject portfolio(String uid) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject f : folders(uid)) {
			JSONArray documents = new JSONArray();
			JSONArray docs = f.getJSONArray("docs");
			for (int i = 0; i < docs.length(); i++) {
				String[] doc = docs.getString(i).split("\\|");
				Integer id = StubData.toInt(doc[0]);
				if (doc[1].equals("carte") && data.maps.containsKey(id)) {
					documents.put(new JSONObject().put("Carte", map(data.maps.get(id))).put("Fiche", JSONObject.NULL));
				} else if (doc[1].equals("fiche") && data.provider(id) != null) {
					JSONObject p = data.provider(id);
					JSONObject fiche = providers.sheet(p, "fr").put("Service_Id", p.getInt("service"));
					documents.put(new JSONObject().put("Carte", JSONObject.NULL).put("Fiche", fiche));
				}
			}
			list.put(new JSONObject().put("Id", f.getInt("Id")).put("Nom", f.getString("Nom")).put("Documents", documents));
		}
		return new JSONObject().put("SousdossierList", list);
	}

	/** AddFolder {Uid, Nom}: the new folder {Id, Nom}. */
	JSONObject addFolder(JSONObject req) throws JSONException {
		JSONObject account = data.accountById(StubData.text(req, "Uid"));
		String name = StubData.text(req, "Nom");
		if (account == null || name == null) {
			return new JSONObject().put("FaultType", account == null ? "Utilisateur inconnu" : "Nom de dossier manquant");
		}
		JSONObject folder = new JSONObject().put("Id", data.newFolderId()).put("Uid", account.getInt("Id")).put("Nom", name)
				.put("docs", new JSONArray());
		data.folders.add(folder);
		return new JSONObject().put("Id", folder.getInt("Id")).put("Nom", name);
	}

	/** AddFiche {Uid, IdFiche, SousDossierId}: true once the sheet is in the folder. */
	String addFiche(JSONObject req) throws JSONException {
		JSONObject account = data.accountById(StubData.text(req, "Uid"));
		JSONObject p = data.provider(StubData.text(req, "IdFiche"));
		JSONObject folder = account == null ? null : data.folderOf(account.getInt("Id"), StubData.text(req, "SousDossierId"));
		if (p == null || folder == null) {
			return "false";
		}
		String doc = p.getInt("Id") + "|fiche";
		if (!contains(folder.getJSONArray("docs"), doc)) {
			folder.getJSONArray("docs").put(doc);
		}
		return "true";
	}

	/** CreateCarte: stores the map with what the request carries; a name already in the folder is a fault. */
	JSONObject createMap(JSONObject req) throws JSONException {
		JSONObject account = data.accountById(StubData.text(req, "Uid"));
		JSONObject folder = account == null ? null : data.folderOf(account.getInt("Id"), StubData.text(req, "SousDossierId"));
		String name = StubData.text(req, "Nom");
		if (folder == null || name == null) {
			return new JSONObject().put("FaultType", folder == null ? "Dossier inconnu" : "Nom de carte manquant");
		}
		JSONArray docs = folder.getJSONArray("docs");
		for (int i = 0; i < docs.length(); i++) {
			String[] doc = docs.getString(i).split("\\|");
			JSONObject other = doc[1].equals("carte") ? data.maps.get(StubData.toInt(doc[0])) : null;
			if (other != null && other.optString("Nom").equalsIgnoreCase(name)) {
				return new JSONObject().put("FaultType", "Une carte nommée « " + name + " » existe déjà dans ce dossier");
			}
		}
		JSONObject stored = new JSONObject();
		for (Iterator<String> it = req.keys(); it.hasNext();) {
			String key = it.next();
			if (!key.equals("SousDossierId")) {
				stored.put(key, req.get(key));
			}
		}
		int id = data.newMapId();
		stored.put("Id", id).put("Uid", account.getInt("Id")).put("Nom", name);
		data.maps.put(id, stored);
		docs.put(id + "|carte");
		return map(stored);
	}

	/** GestionCarnetvoyage: {Uid, Order:[{dossier, documents:["34|carte","56|fiche"]}]} or {Uid, Deleted:{cartes, fiches, folders}}. */
	String manage(JSONObject req) throws JSONException {
		JSONObject account = data.accountById(StubData.text(req, "Uid"));
		if (account == null) {
			return "false";
		}
		int uid = account.getInt("Id");
		JSONArray order = req.optJSONArray("Order");
		if (order != null) {
			Map<Integer, Integer> placedMaps = new HashMap<Integer, Integer>();
			for (int i = 0; i < order.length(); i++) {
				JSONObject entry = order.getJSONObject(i);
				JSONObject folder = data.folderOf(uid, entry.optString("dossier"));
				JSONArray documents = entry.optJSONArray("documents");
				if (folder == null || documents == null) {
					continue;
				}
				JSONArray docs = new JSONArray();
				for (int j = 0; j < documents.length(); j++) {
					String[] doc = documents.getString(j).split("\\|");
					Integer id = StubData.toInt(doc[0]);
					String type = doc.length > 1 ? doc[1].trim().toLowerCase(Locale.ROOT) : "";
					boolean known = type.equals("carte") ? data.maps.containsKey(id) && data.maps.get(id).optInt("Uid") == uid
							: type.equals("fiche") && data.provider(id) != null;
					if (known && !contains(docs, id + "|" + type)) {
						docs.put(id + "|" + type);
						if (type.equals("carte")) {
							placedMaps.put(id, folder.getInt("Id"));
						}
					}
				}
				folder.put("docs", docs);
			}
			// a map lives in one folder: it leaves the folder it was moved from
			for (JSONObject folder : data.foldersOf(uid)) {
				JSONArray docs = folder.getJSONArray("docs"), kept = new JSONArray();
				for (int i = 0; i < docs.length(); i++) {
					String[] doc = docs.getString(i).split("\\|");
					Integer to = doc[1].equals("carte") ? placedMaps.get(StubData.toInt(doc[0])) : null;
					if (to == null || to == folder.getInt("Id")) {
						kept.put(docs.getString(i));
					}
				}
				folder.put("docs", kept);
			}
		}
		JSONObject deleted = req.optJSONObject("Deleted");
		if (deleted != null) {
			JSONArray folders = deleted.optJSONArray("folders");
			for (int i = 0; folders != null && i < folders.length(); i++) {
				JSONObject folder = data.folderOf(uid, folders.optString(i));
				if (folder != null) {
					JSONArray docs = folder.getJSONArray("docs");
					for (int j = 0; j < docs.length(); j++) {
						String[] doc = docs.getString(j).split("\\|");
						if (doc[1].equals("carte")) {
							data.maps.remove(StubData.toInt(doc[0]));
						}
					}
					data.folders.remove(folder);
				}
			}
			JSONArray maps = deleted.optJSONArray("cartes");
			for (int i = 0; maps != null && i < maps.length(); i++) {
				Integer id = StubData.toInt(maps.optString(i));
				if (data.maps.containsKey(id) && data.maps.get(id).optInt("Uid") == uid) {
					data.maps.remove(id);
					removeEverywhere(uid, id + "|carte");
				}
			}
			JSONArray fiches = deleted.optJSONArray("fiches");
			for (int i = 0; fiches != null && i < fiches.length(); i++) {
				removeEverywhere(uid, StubData.toInt(fiches.optString(i)) + "|fiche");
			}
		}
		return "true";
	}

	private List<JSONObject> folders(String uid) {
		JSONObject account = data.accountById(uid);
		return data.foldersOf(account == null ? Integer.MIN_VALUE : account.optInt("Id"));
	}

	private void removeEverywhere(int uid, String doc) throws JSONException {
		for (JSONObject folder : data.foldersOf(uid)) {
			JSONArray docs = folder.getJSONArray("docs"), kept = new JSONArray();
			for (int i = 0; i < docs.length(); i++) {
				if (!docs.getString(i).equals(doc)) {
					kept.put(docs.getString(i));
				}
			}
			folder.put("docs", kept);
		}
	}

	/** A stored map as the app gets it: everything but the owner. */
	private static JSONObject map(JSONObject stored) throws JSONException {
		JSONObject out = new JSONObject(stored.toString());
		out.remove("Uid");
		return out;
	}

	private static boolean contains(JSONArray docs, String doc) {
		for (int i = 0; i < docs.length(); i++) {
			if (doc.equals(docs.optString(i))) {
				return true;
			}
		}
		return false;
	}
}
