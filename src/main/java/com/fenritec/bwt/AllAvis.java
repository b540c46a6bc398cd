/*
 * Shows a list of reviews taken from a JSON array. The array comes from the constructor, from
 * saved state, or from the activity's intent extra "AllAvis", which is read last and so overrides
 * the others. onCreateView flattens each review into a map of comment (with replies appended),
 * date, note and pseudonym, and the inner adapter binds those maps to oneavis rows, reusing
 * recycled views through a tag-held holder. onSaveInstanceState writes the array back as a string
 * so that a re-created fragment can parse it again.
 */
package com.fenritec.bwt;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllAvis extends Fragment
{
	private JSONArray allAvis;
	private ListView lv;
	private TextView tvCategorie;
	public AllAvis(JSONArray jsonArrayAvis)
	{
		this.allAvis = jsonArrayAvis;
	}
	
	/**
	 * Leaves allAvis null; onCreate must then fill it from saved state or the intent before
	 * onCreateView reads its length.
	 */
	public AllAvis()
	{

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A fragment re-created by the system gets back the array it saved.
		if (null != savedInstanceState && savedInstanceState.containsKey("AllAvis"))
		{
			try
			{
				allAvis = new JSONArray(savedInstanceState.getString("AllAvis"));
			}
			catch (JSONException e)
			{e.printStackTrace();}
		}
		// Checked after saved state, so an intent extra replaces any restored array.
		if (null != getActivity().getIntent().getExtras() && getActivity().getIntent().getExtras().containsKey("AllAvis"))
		{
			Bundle extras = getActivity().getIntent().getExtras();
			try
			{
				allAvis = new JSONArray(extras.getString("AllAvis"));
			} 
			catch (JSONException e)
			{e.printStackTrace();}
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString("AllAvis", allAvis.toString());
	}
	@Override
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.allavis, container, false);
		lv = (ListView) v.findViewById(R.id.listViewAvisAll);
		tvCategorie = (TextView) v.findViewById(R.id.textViewCategorie);
		// The header is shown in upper case.
		tvCategorie.setText(getString(R.string.presta_read_reviews).toUpperCase());
		
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		JSONObject json_data;
		for(int i=0; i<allAvis.length(); i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			try
			{
				String comm = "";
				json_data = allAvis.getJSONObject(i);
				
				// Replies are appended only when the review itself has a comment; "Great" with one
				// reply "Thanks" becomes "Great\r\n\r\n\r\n" + Answer text + "\r\n\r\nThanks".
				if (json_data.has("Commentaire") && json_data.getString("Commentaire") != null)
				{
					comm = json_data.getString("Commentaire");
					
					if (json_data.has("ReponseList") && json_data.getString("ReponseList") != null)
					{
						// ReponseList is read as a string and parsed again into an array.
						JSONArray reponse = new JSONArray(json_data.getString("ReponseList"));
						for (int j = 0; j < reponse.length(); j++)
						{
							JSONObject rep = reponse.getJSONObject(j);
							if (rep.has("Commentaire") && rep.getString("Commentaire") != null)
							{
								comm += "\r\n\r\n\r\n" + getString(R.string.Answer) + "\r\n\r\n" + rep.getString("Commentaire");
							}
						}
					}
					map.put("Commentaire", comm);
				}
				if (json_data.has("Date_Created_Formated") && json_data.getString("Date_Created_Formated") != null)
				{
					map.put("Date_Created", json_data.getString("Date_Created_Formated"));
				}
				if (json_data.has("Note") && json_data.getString("Note") != null)
				{
					// Note is kept as an Integer, which getView casts back to set the stars.
					map.put("Note", Integer.parseInt(json_data.getString("Note")));
				}
				if (json_data.has("Utilisateurid") && json_data.getString("Utilisateurid") != null)
				{
					// Utilisateurid holds a nested object, parsed from its string form to reach
					// Pseudo.
					JSONObject utilisateur = new JSONObject(json_data.getString("Utilisateurid"));
					if (utilisateur.has("Pseudo") && utilisateur.getString("Pseudo") != null)
					{
						map.put("Pseudo", utilisateur.getString("Pseudo"));
					}
					
				}
				// Because the add sits inside the try, a review that throws JSONException is left
				// out of the list entirely.
				listItem.add(map);
				
			}
			catch (JSONException e) 
			{e.printStackTrace();}
		}
		
		// The adapter inflates rows with the application context.
		lv.setAdapter(new myListAdapter(listItem, getActivity().getApplicationContext()));
		return v;
	}
	
	private class myListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> listItem;

		public myListAdapter(ArrayList<HashMap<String, Object>> ListItem, Context c) 
		{
			listItem = ListItem;
			mInflater = LayoutInflater.from(c);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// A row is inflated and its views looked up only when no recycled view is offered; the
			// holder rides in the view's tag for reuse.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.oneavis, null);

				holder = new ViewHolder();
				holder.date = (TextView) convertView.findViewById(R.id.textViewAvisDate);
				holder.comm = (TextView) convertView.findViewById(R.id.textViewAvisText);
				holder.pseudo = (TextView) convertView.findViewById(R.id.textViewAvisPseudo);
				holder.rating = (RatingBar) convertView.findViewById(R.id.ratingBarAvisRatingBar);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// String concatenation turns a missing Date_Created into "null :".
			holder.date.setText(listItem.get(position).get("Date_Created") + " :");
			holder.pseudo.setText((String)listItem.get(position).get("Pseudo"));
			holder.comm.setText((String) listItem.get(position).get("Commentaire"));
			// A map without Note shows no stars.
			Integer note = (Integer) listItem.get(position).get("Note");
			holder.rating.setRating(note == null ? 0 : note.intValue());

			return convertView;
		}

		/**
		 * Caches the four row views so that recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView date;
			TextView pseudo;
			TextView comm;
			RatingBar rating;
		}

	}
}
