package com.fenritec.bwt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over the item maps. drawableMap is passed to MyPictureLoader as its URL-keyed image
 * cache.
 */
public class MyListAdapter extends BaseAdapter {
	/** Permet de charger les images */
	private MyPictureLoader myPictureLoader;
	/** Permet de faire une liste customisée avec images*/
	private LayoutInflater mInflater;
	/** Les informations des prestas à charger */
    private ArrayList<HashMap<String, Object>> listItem;
    /** Le context */
    private Context context;

    
	// Pour savoir si on est ou non en HI-RES
    private boolean hiRes = false;
   
	
	/**
	 * Constructeur de MyListAdapter
	 * @param c Contexte principal (Android)
	 * @param ListItem Les données
	 * @param drawableMap Les images
	 */
    @SuppressWarnings("unused")
	public MyListAdapter(Context c, ArrayList<HashMap<String, Object>> ListItem, Map<String, Drawable> drawableMap, int categorie_id, boolean hiQ){
    	listItem= ListItem;
    	// The inflater and context come from the application context, not from c.
    	mInflater = LayoutInflater.from(MyApplication.getAppContext());
    	context = MyApplication.getAppContext();
    	myPictureLoader = new MyPictureLoader(MyApplication.getAppContext(), drawableMap);
    	hiRes = hiQ;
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
		return position;
	}
	
    /*class for managing rows of list view */
    class ViewHolder
    {
        TextView nom,adresse1,adresse2,adresse3, avisText, distance;
        RatingBar avis;
        ImageView image;
        RelativeLayout relativeLayoutLocateOnMap;
    } 
    
	/**
	 * List View Items
	 * Retourne un clone d'onepresta.xml avec les valeurs associées
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a row keeps whatever the previous item left. Any view changed
        // conditionally must be set for every item.
        ViewHolder holder;
        //Pour le recycling 
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.onepresta, null);
            holder = new ViewHolder();
            holder.nom = (TextView) convertView.findViewById(R.id.textViewPrestaNom);
            holder.adresse1 = (TextView) convertView.findViewById(R.id.textViewPrestaAdresse1);
            holder.adresse2 = (TextView) convertView.findViewById(R.id.textViewPrestaAdresse2);
            holder.adresse3 = (TextView) convertView.findViewById(R.id.textViewPrestaAdresse3);
            holder.image = (ImageView)convertView.findViewById(R.id.imageViewPrestaImg);
            holder.avis = (RatingBar)convertView.findViewById(R.id.ratingBarPrestaAvis);
            holder.avisText = (TextView) convertView.findViewById(R.id.textViewPrestaAvis);
            holder.distance = (TextView) convertView.findViewById(R.id.textViewPrestaDistance);
            holder.relativeLayoutLocateOnMap = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutLocateOnMap);
            
            convertView.setTag(holder);  
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
		
        
		holder.nom.setText((String)listItem.get(position).get("Nom"));
		
		// The locate button appears only on a large landscape screen. The click shows the target
		// WebView if it is hidden: webViewCloseToLarge when Prestataires.closeTo, otherwise
		// webViewMain.
		if (Bwt.isBigScreenLandscape()) {
			// Clic : localise le presta sur la carte
			holder.relativeLayoutLocateOnMap.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	        	   try {
		        		JSONObject tmpJson = new JSONObject();
						tmpJson.put("id", listItem.get(position).get("Id"));
		        		if(Prestataires.closeTo) {
		        			// Affiche le marker du presta sur la carte
		    	        	if(!BwtActivity.webViewCloseToLarge.isShown()) {
		    	        		BwtActivity.webViewCloseToLarge.setVisibility(View.VISIBLE);
		    	        	} 
		        			// tmpJson is inserted as its JSON text, e.g.
		        			// getAndDisplayMarker({"id":"42"});
		        			BwtActivity.webViewCloseToLarge.loadUrl("javascript:getAndDisplayMarker(" + tmpJson + ");");
		        		} else {
		        			// Affiche le marker du presta sur la carte
		    	        	if(!BwtActivity.webViewMain.isShown()) {
		    	        		BwtActivity.webViewMain.setVisibility(View.VISIBLE);
		    	        	}
		        			BwtActivity.webViewMain.loadUrl("javascript:getAndDisplayMarker(" + tmpJson + ");");
		        		}
	        	  } catch (JSONException e) { e.printStackTrace(); }
	           }
			});
		} else {
			// On affiche pas le bouton
			holder.relativeLayoutLocateOnMap.setVisibility(View.GONE);
		}
		
		// On place automatiquement la bonne icone
		holder.image.setImageDrawable(Bwt.getDrawableFromString("service" + listItem.get(position).get("ServiceId")));
		// On définit le tag pour l'affichage parallele des Images
		holder.image.setTag(listItem.get(position).get("Photographie"));
		
		
		if ("".equals(listItem.get(position).get("Adresse1"))) { // Si l'adresse1 n'existe pas
			// On cache la correspondance de l'adressee1
			holder.adresse1.setVisibility(View.GONE);
		} else {
			// On affiche et on rempli l'adresse1
			holder.adresse1.setVisibility(View.VISIBLE);
			holder.adresse1.setText((String)listItem.get(position).get("Adresse1"));
		}
		if ("".equals(listItem.get(position).get("Adresse2"))) { // Si l'adresse2 n'existe pas
			// On cache la correspondance de l'adresse2
			holder.adresse2.setVisibility(View.GONE);
		} else {
			// On affiche et on rempli l'adresse2
			holder.adresse2.setVisibility(View.VISIBLE);
			holder.adresse2.setText((String)listItem.get(position).get("Adresse2"));
		}
		if ("".equals(listItem.get(position).get("Adresse3"))) { // Si l'adresse3 n'existe pas
			// On cache la correspondance de l'adresse3
			holder.adresse3.setVisibility(View.GONE);
		} else {
			// On affiche et on rempli l'adresse3
			holder.adresse3.setVisibility(View.VISIBLE);
			holder.adresse3.setText((String)listItem.get(position).get("Adresse3"));
		}
		
		
		
		// AVIS
		if(listItem.get(position).get("AverageRating").equals("-1") || listItem.get(position).get("NbAvisList").equals("0")) {
			holder.avis.setVisibility(View.GONE);
			holder.avisText.setVisibility(View.GONE);
		} else {
			holder.avis.setVisibility(View.VISIBLE);
			holder.avis.setRating(Float.parseFloat((String)listItem.get(position).get("AverageRating")));
			holder.avisText.setVisibility(View.VISIBLE);
			holder.avisText.setText(listItem.get(position).get("NbAvisList") + " " + context.getString(R.string.presta_reviews));
		}
		
		/// DISTANCE
		if (!"".equals(listItem.get(position).get("Distance")) &&  BwtActivity.canGetPosition && !BwtActivity.isOutSideBordeaux) {
			holder.distance.setVisibility(View.VISIBLE);
			if (Float.parseFloat((String)listItem.get(position).get("Distance")) < 1) {
	    		holder.distance.setText((Float.parseFloat((String)listItem.get(position).get("Distance"))*1000) + " m");
	    	} else {
	    		holder.distance.setText(listItem.get(position).get("Distance") + " km");
	    	}
		} else {
			holder.distance.setVisibility(View.GONE);
		}
		
		
		// PHOTO
    	if (!"".equals(listItem.get(position).get("Photographie"))) {
    		holder.image.setVisibility(View.VISIBLE);
    		holder.image.setTag(listItem.get(position).get("Photographie"));
    		// On potialise les Images
    		myPictureLoader.fetchDrawableOnThread((String)listItem.get(position).get("Photographie"), holder.image, null, hiRes);
		} 

		return convertView;
	}
}
