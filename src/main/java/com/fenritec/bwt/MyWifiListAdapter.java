/*
 * Turns a list of maps, one per wifi spot, into rows of the onewifi layout for a list view.
 * getView inflates a row only when no recycled view is passed in, and stores its child views in a
 * ViewHolder tag. It then fills the name, both address lines and a distance, hiding each address
 * or the distance when it is empty or not applicable. On a big landscape screen with a connection,
 * a row's locate area sends the spot's Id to a map page in BwtActivity's web view.
 */
package com.fenritec.bwt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWifiListAdapter extends BaseAdapter {
	
	/**
	 * One map per row, read by the keys "Nom", "Adresse1", "Adresse2", "Distance" and "Id"; the
	 * adapter keeps the caller's list object itself.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	private LayoutInflater mInflater;
	
	/**
	 * Holds a row's child views so that a recycled row skips the findViewById lookups.
	 */
	class ViewHolder{
		TextView nom;
		TextView adresse1;
		TextView adresse2;
		TextView distance;
		RelativeLayout relativeLayoutLocateOnMap;
	}
	
	public MyWifiListAdapter(Context context, ArrayList<HashMap<String, Object>> ListItem, double lat_orig, double lng_orig)
	{		
		this.listItem = ListItem;
		this.mInflater = LayoutInflater.from(MyApplication.getAppContext()); 
	}
	
	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		return listItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot and not the spot if listItem
		// is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
        if (convertView == null) {          
            convertView = mInflater.inflate(R.layout.onewifi, null);
            holder = new ViewHolder();
            holder.nom = (TextView)convertView.findViewById(R.id.textViewWifiNom);
            holder.adresse1 = (TextView)convertView.findViewById(R.id.textViewWifiAdresse1);
            holder.adresse2 = (TextView)convertView.findViewById(R.id.textViewWifiAdresse2);
            holder.distance = (TextView)convertView.findViewById(R.id.textViewWifiDistance);
            holder.relativeLayoutLocateOnMap = (RelativeLayout)convertView.findViewById(R.id.relativeLayoutLocateOnMap);
            convertView.setTag(holder);
        }else {
            // A recycled view always comes from the branch above, so its tag is already a
            // ViewHolder.
            holder = (ViewHolder)convertView.getTag();
        }
        
		holder.nom.setText((String)listItem.get(position).get("Nom"));
		// The locate area is set to GONE in the other branch so that a recycled row does not keep
		// a visible button from an earlier position.
		if (Bwt.isBigScreenLandscape() && BwtActivity.isConnected()) {
			holder.relativeLayoutLocateOnMap.setVisibility(View.VISIBLE);
			holder.relativeLayoutLocateOnMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JSONObject json = new JSONObject();
						json.put("id", listItem.get(position).get("Id"));
						if(!BwtActivity.webViewWifiLarge.isShown()) {BwtActivity.webViewWifiLarge.setVisibility(View.VISIBLE);}
						BwtActivity.initTitleBarButtons(0, Wifi.btnRefresh.getId());
						// The JSON object is written into the script text, e.g.
						// getAndDisplayMarker({"id":12}); when the map holds 12 under "Id".
						BwtActivity.webViewWifiLarge.loadUrl("javascript:getAndDisplayMarker("+json+");");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}else{
			holder.relativeLayoutLocateOnMap.setVisibility(View.GONE);
		}

		// Only an exact empty string hides a line; any other value is shown.
		if("".equals(listItem.get(position).get("Adresse1"))) {holder.adresse1.setVisibility(View.GONE);}
		else {holder.adresse1.setVisibility(View.VISIBLE);holder.adresse1.setText((String)listItem.get(position).get("Adresse1"));}
		
		if("".equals(listItem.get(position).get("Adresse2"))) {holder.adresse2.setVisibility(View.GONE);}
		else {holder.adresse2.setVisibility(View.VISIBLE);holder.adresse2.setText((String)listItem.get(position).get("Adresse2"));}
		
		// "Distance" holds kilometres as a string and is shown only when it is non-empty, there is
		// a connection, a position is available and isOutSideBordeaux is false.
		if(!"".equals(listItem.get(position).get("Distance")) && BwtActivity.isConnected() && BwtActivity.canGetPosition && !BwtActivity.isOutSideBordeaux) {
			holder.distance.setVisibility(View.VISIBLE);
			double distance = Double.parseDouble((String)listItem.get(position).get("Distance"));
			DecimalFormat df0 = new DecimalFormat("#");
	    	DecimalFormat df1 = new DecimalFormat("#.##");
	    	// Below 1 km the value becomes whole metres, e.g. 0.4567 gives "457 m"; otherwise up
	    	// to two decimals, e.g. 1.256 gives "1.26 km".
	    	if(distance<1){ //en mètres
	    		holder.distance.setText(new StringBuilder().append(df0.format(distance*1000)).append(" m").toString());
	    	}else{ //en kilos
	    		holder.distance.setText(new StringBuilder().append(df1.format(distance)).append(" km").toString());
	    	}
	    	
		}else {holder.distance.setVisibility(View.GONE);}
		
		return convertView;
	}
}
