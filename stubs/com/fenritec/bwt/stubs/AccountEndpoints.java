// Stand-in of the app's web service: AccountService.svc (log-in that creates accounts, deletion, passwords).
package com.fenritec.bwt.stubs;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountEndpoints {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s,/]+@[^@\\s,/]+\\.[A-Za-z]{2,}");
	private final StubData data;

	AccountEndpoints(StubData data) {
		this.data = data;
	}

	/** Authentification/{email},{password}: logs in, or creates the account of a new address. */
	JSONObject authenticate(String arg) throws JSONException {
		int comma = arg.indexOf(',');
		String email = (comma < 0 ? arg : arg.substring(0, comma)).trim();
		String password = comma < 0 ? "" : arg.substring(comma + 1);
		if (!EMAIL.matcher(email).matches()) {
			return code(1006);
		}
		if (password.isEmpty()) {
			return code(1011);
		}
		JSONObject account = data.accountByEmail(email);
		boolean created = account == null;
		if (created) {
			account = new JSONObject().put("Id", data.newAccountId()).put("Email", email).put("Pwd", password)
					.put("Pseudo", email.substring(0, email.indexOf('@')));
			data.accounts.add(account);
			data.folders.add(new JSONObject().put("Id", data.newFolderId()).put("Uid", account.getInt("Id"))
					.put("Nom", data.defaultFolder).put("docs", new JSONArray()));
		} else if (!account.getString("Pwd").equals(password)) {
			return code(1011);
		}
		return new JSONObject().put("Pseudo", account.getString("Pseudo")).put("Email", account.getString("Email"))
				.put("Id", account.getInt("Id")).put("Is_created", created);
	}

	/** DeleteUser/{id}: the account goes with its folders and maps. */
	String deleteUser(String id) {
		JSONObject account = data.accountById(id);
		if (account == null) {
			return "false";
		}
		int uid = account.optInt("Id");
		data.accounts.remove(account);
		for (JSONObject folder : data.foldersOf(uid)) {
			data.folders.remove(folder);
		}
		for (Iterator<JSONObject> it = data.maps.values().iterator(); it.hasNext();) {
			if (it.next().optInt("Uid") == uid) {
				it.remove();
			}
		}
		return "true";
	}

	/** ForgotPwd/{email}: 1006 when no account has that address. */
	JSONObject forgotPassword(String email) throws JSONException {
		return data.accountByEmail(email.trim()) == null ? code(1006) : new JSONObject().put("Isvalid", "1");
	}

	/** AuthChangePwd {Email, AncienMdp, NouveauMdp}. */
	JSONObject changePassword(JSONObject req) throws JSONException {
		String email = StubData.text(req, "Email");
		JSONObject account = email == null ? null : data.accountByEmail(email);
		if (account == null) {
			return code(1006);
		}
		String newPassword = req.optString("NouveauMdp", "");
		if (!account.getString("Pwd").equals(req.optString("AncienMdp", "")) || newPassword.isEmpty()) {
			return code(1011);
		}
		account.put("Pwd", newPassword);
		return new JSONObject().put("Isvalid", "1");
	}

	private static JSONObject code(int code) throws JSONException {
		return new JSONObject().put("Code", code);
	}
}
