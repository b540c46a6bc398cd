/*
 * Builds the filter catalogue as one JSON array string, in the shape given in the class comment.
 * getJsonServices creates each category through service(), and service() holds type objects that
 * type() makes from Id/label pairs. Labels come from string resources through
 * MyApplication.getAppContext(), so the application must have started first. Prices and star
 * labels are fixed literals.
 */
package com.fenritec.bwt;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter types of each category: per category Id, its TypeListList (Id, Libelle, ListItemList of
 * Id, Libelle), as PrestaFilter and PrestaFilterChoice read them. Type 30 holds the star levels
 * 201 to 204, each revealing a pair of the types 9, 10, 31 to 36.
 */
public class ConfigurationSpecificFilters {

	/**
	 * Seven categories are produced: 1 to 6 and 41. FilterTest expects exactly seven ticked rows
	 * on the map filter screen.
	 */
	public static String getJsonServices() {
		// This is null until MyApplication.onCreate has run, and getString would then fail.
		Context context = MyApplication.getAppContext();
		JSONArray services = new JSONArray();
		try {
			// One accessibility object is put into categories 1 to 5, so editing it changes all of
			// them. Categories 6 and 41 have no accessibility filter.
			JSONObject handicap = type(42, context.getString(R.string.Labels_handicap),
					380, context.getString(R.string.Handicap_auditif), 387, context.getString(R.string.Handicap_mental),
					389, context.getString(R.string.Handicap_moteur), 390, context.getString(R.string.Handicap_visuel));

			// For example, type 45 becomes {"Id":"45","Libelle":<max
			// price>,"ListItemList":[{"Id":"501","Libelle":"10
			// €"},{"Id":"502",…},{"Id":"503",…}]}.
			services.put(service(1, handicap,
					type(45, context.getString(R.string.presta_max_price), 501, "10 €", 502, "20 €", 503, "50 €"),
					type(46, context.getString(R.string.filters_pets_allowed), 511, context.getString(R.string.button_yes))));
			services.put(service(2, handicap,
					type(20, context.getString(R.string.presta_max_price), 521, "15 €", 522, "30 €", 523, "60 €"),
					type(21, context.getString(R.string.filters_pets_allowed), 531, context.getString(R.string.button_yes))));
			services.put(service(3, handicap,
					type(30, "Stars", 201, "5 *", 202, "4 *", 203, "3 *", 204, "1-2 *"),
					type(9, "Hotel 5 *", 541, context.getString(R.string.presta_wheelchair_access)),
					type(10, context.getString(R.string.presta_max_price) + " 5 *", 542, "300 €", 543, "500 €"),
					type(31, "Hotel 4 *", 544, context.getString(R.string.presta_wheelchair_access)),
					type(32, context.getString(R.string.presta_max_price) + " 4 *", 545, "150 €", 546, "250 €"),
					type(33, context.getString(R.string.presta_max_price) + " 3 *", 547, "80 €", 548, "120 €"),
					type(34, "Hotel 1-2 *", 549, context.getString(R.string.presta_wheelchair_access)),
					type(35, context.getString(R.string.presta_max_price) + " 1-2 *", 550, "50 €", 551, "70 €"),
					type(36, "Hotel 3 *", 552, context.getString(R.string.presta_wheelchair_access))));
			services.put(service(4, handicap,
					type(43, context.getString(R.string.presta_wifi), 561, context.getString(R.string.button_yes))));
			// Category 5 offers only the accessibility filter.
			services.put(service(5, handicap));
			services.put(service(6,
					type(22, context.getString(R.string.price), 571, "0 €", 572, "20 €")));
			services.put(service(41,
					type(37, context.getString(R.string.price), 581, "30 €", 582, "80 €")));
		} catch (JSONException e) {
			// On a JSONException the categories already put are still returned, so the list can
			// come back short rather than empty.
			e.printStackTrace();
		}
		return services.toString();
	}

	/**
	 * Ids are written as strings, not numbers. With no types, TypeListList is an empty array.
	 */
	private static JSONObject service(int id, JSONObject... types) throws JSONException {
		JSONObject service = new JSONObject();
		service.put("Id", String.valueOf(id));
		service.put("TypeListList", new JSONArray(java.util.Arrays.asList(types)));
		return service;
	}

	// items: list-item Id then Libelle, pair after pair
	private static JSONObject type(int id, String libelle, Object... items) throws JSONException {
		// Items must come in Id/label pairs. An odd count makes items[i + 1] read past the end,
		// and the loop then throws an ArrayIndexOutOfBoundsException.
		JSONArray listItemList = new JSONArray();
		for (int i = 0; i < items.length; i += 2) {
			JSONObject item = new JSONObject();
			item.put("Id", String.valueOf(items[i]));
			item.put("Libelle", items[i + 1]);
			listItemList.put(item);
		}
		JSONObject type = new JSONObject();
		type.put("Id", String.valueOf(id));
		type.put("Libelle", libelle);
		type.put("ListItemList", listItemList);
		return type;
	}
}
