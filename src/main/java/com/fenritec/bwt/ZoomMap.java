/*
 * Fragment that shows place markers on the zoom map WebView. The list comes from the constructor,
 * or, when the hosting activity's intent carries a "Json" extra, one marker built from the last
 * element of that array is appended. onCreateView hands the list to SetMap.
 */
package com.fenritec.bwt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoomMap extends Fragment {

	private ArrayList<JSONObject> markers = new ArrayList<JSONObject>();

	public ZoomMap() {}

	public ZoomMap(ArrayList<JSONObject> markers) {
		this.markers = markers;
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);

		// In its own activity, the marker comes from the sheet's JSON given as extra
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null && extras.containsKey("Json")) {
			try {
				// The extra must be a JSON array. The last element is used, so an empty array
				// makes getJSONObject(-1) throw and no marker is added.
				JSONArray jArray = new JSONArray(extras.getString("Json"));
				JSONObject presta = jArray.getJSONObject(jArray.length() - 1);
				JSONObject marker = new JSONObject();
				marker.put("service_id", presta.getJSONObject("Serviceid").getInt("Id"));
				marker.put("bulle", presta.getString("Nom"));
				marker.put("id", presta.getString("Id"));
				marker.put("lat", presta.getString("Latitude"));
				marker.put("lng", presta.getString("Longitude"));
				// The marker is added only after every key was read, so a missing field leaves the
				// list unchanged.
				markers.add(marker);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.zoommap, container, false);

		new SetMap(getActivity(), (WebView) v.findViewById(R.id.webViewZoomMap), true, markers, 0);

		return v;
	}
}
