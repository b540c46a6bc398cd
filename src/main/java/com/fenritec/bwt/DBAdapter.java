/*
 * Wraps a local SQLite database of four tables, each keyed by a caller-supplied integer id and
 * holding JSON text, with picture64 added for carte and coordinates added for wifipoint. open must
 * be called before any other method, because every insert, query, delete and truncate uses the db
 * field it sets. close ends that connection, and the returned Cursors read through it.
 */
package com.fenritec.bwt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class DBAdapter {

	DatabaseHelper DBHelper;
	SQLiteDatabase db;
	Context context;

	public DBAdapter(Context ctx)
	{
		context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	public class DatabaseHelper extends SQLiteOpenHelper
	{
		Context context;

		public DatabaseHelper(Context context)
		{
			// Database BwtBDD at version 1; onCreate runs only when no database with this name
			// exists yet.
			super(context, "BwtBDD", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{

			// id is the primary key and every insert below sets it explicitly, so ids come from
			// callers.
			db.execSQL("CREATE TABLE fiche (id integer primary key, json text not null);");
			db.execSQL("CREATE TABLE carte (id integer primary key, json text not null, picture64 text not null);");
			db.execSQL("CREATE TABLE recherche (id integer primary key, json text not null);");
			db.execSQL("CREATE TABLE wifipoint (id integer primary key, latitude double, longitude double, json text not null);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Toast.makeText(context,"Mise a jour de la Base de donnee version "+oldVersion+" vers "+ newVersion,Toast.LENGTH_SHORT);
		}
	}

	//ouvre la bdd
	public DBAdapter open() 
	{
		// Opens the database, creating it through onCreate on first use; the same instance is
		// returned so calls can be chained.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	//ferme la bdd
	public void close()
	{
		db.close();
	}

	public void truncate(String table)
	{
		// Removes all rows but keeps the table; table must name one of the tables created in
		// onCreate.
		db.execSQL("DELETE FROM "+table);
	}

	//sauver une fiche en base
	public long sauverBddFiche(Integer id, String json)
	{
		ContentValues cv = new ContentValues();

		cv.put("id",id);
		cv.put("json", json);
		// insert returns the new row id, or -1 if the row is rejected, for example when a row with
		// the same primary-key id already exists.
		return db.insert("fiche", null, cv);

	}
	
	//sauver une carte en base
	public long sauverBddCarte(Integer id, String json, String picture64)
	{
		ContentValues cv = new ContentValues();

		cv.put("id",id);
		cv.put("json", json);
		cv.put("picture64", picture64);
		return db.insert("carte", null, cv);

	}
	
	//sauver une recherche en base
		public long sauverBddRecherche(Integer id, String json)
		{
			ContentValues cv = new ContentValues();

			cv.put("id",id);
			cv.put("json", json);
			return db.insert("recherche", null, cv);

		}

	//sauver un point wifi en base
		public long sauverBddWifiPoint(Integer id, double latitude, double longitude, String json)
		{
			ContentValues cv = new ContentValues();

			cv.put("id",id);
			cv.put("latitude", latitude);
			cv.put("longitude", longitude);
			cv.put("json", json);
			return db.insert("wifipoint", null, cv);

		}
	
	//recuperer une fiche en base	
	public Cursor recupererFiche(Integer id)
	{		
		String[] colonnes = {"id","json"};

		// Matches at most one row because id is the primary key. The cursor is empty when the id
		// is absent, and the caller must close it.
		return db.query("fiche", colonnes, "id="+id, null,null,null,null);
	}
	
	//recuperer une carte en base	
		public Cursor recupererCarte(Integer id)
		{		
			String[] colonnes = {"id", "json", "picture64"};

			return db.query("carte", colonnes, "id="+id, null,null,null,null);
		}
	
	public int supprimerCarte(Integer id)
	{
		// Returns the number of deleted rows: 1 if that card existed, otherwise 0.
		return db.delete("carte", "id="+id, null);
	}
	

		
	//recuperer les recherches en base	
    public Cursor recupererRecherche()
	{		
			String[] colonnes = {"id", "json"};

			// With no selection and no ordering, this returns every stored search in the order
			// SQLite yields.
			return db.query("recherche", colonnes, null, null,null,null,null);
	}
    
    public Cursor recupererWifiPoint()
   	{		
   			String[] colonnes = {"id", "latitude", "longitude","json"};

   			return db.query("wifipoint", colonnes, null, null,null,null,null);
   	}
}
