/*
 * Shows a portfolio's folders and their map and presta documents as an editable table, lets the
 * user reorder documents and delete documents or folders, and posts the changes to a web service.
 * GetPortfolio fetches the portfolio JSON for Uid off the UI thread, and setTable turns it into
 * rows whose tags carry a type and an id. onClick edits the table in place and queues deleted ids;
 * on save it walks the rows to derive the order and hands the move and delete payloads to
 * UpdatePortfolio, which posts the move before the delete and then leaves the screen. The progress
 * dialog, and on small screens the save button, are shared with BwtActivity.
 */
package com.fenritec.bwt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a host activity whose intent may carry a "uid" extra; on small screens
 * BwtActivity.buttonMainPortfolioSave and BwtActivity.dialog must already exist when onCreate
 * runs.
 */
public class CarnetVEditMode extends Fragment implements View.OnClickListener {
	
	private LayoutInflater mInflater;
	/**
	 * Portfolio parsed by the last GET; it stays null when the request, the read or the parse
	 * fails, and setTable then adds nothing.
	 */
	private JSONObject jObjectResult;
	private SharedPreferences preferences;
	
	// Save Modifications Button
	private Button buttonMainPortfolioSave;

	// Buttons Linear Layout
	private LinearLayout linearLayoutButtonSavePortfolio;

	/**
	 * Number of document rows built so far; setTable hides the up arrow only while it is 0, and
	 * each document deletion decrements it.
	 */
	private int cpt = 0;
	/**
	 * Number of folder rows on screen; a folder can be deleted only while more than one remains.
	 */
	private int cpt_folder = 0;
	/**
	 * Portfolio identifier used in the GET path and in both POST payloads; an intent extra "uid"
	 * overrides the constructor value in onCreate.
	 */
	private String Uid;
	
	private TableLayout tableLayoutPortfolioEditMode;
	
	// Tableaux d'éléments à supprimer
	private ArrayList<Integer> dossierSuppr;
	/**
	 * Deleted ids, taken from the delete area's view id, which setTable set to the item's Id; on
	 * save they are sent under "folders", "fiches" and "cartes".
	 */
	private ArrayList<Integer> prestaSuppr;
	private ArrayList<Integer> carteSuppr;
	
	// Les Json Object à renvoyer
	private JSONObject jsonDelete;
	/**
	 * Payloads built on save: jsonMove gets Uid and Order, jsonDelete gets Uid and Deleted. They
	 * are fields so the delete can still be posted after the move post has finished.
	 */
	private JSONObject jsonMove;
	
	/**
	 * movedElements is set by any up or down click; deletedElements is set on save when any id
	 * list is non-empty. Together they decide which payloads are posted.
	 */
	private boolean deletedElements = false;
	private boolean movedElements = false;
	
	
	/**
	 * Progress dialog shared with BwtActivity, shown by both tasks and hidden when they finish.
	 */
	private Dialog dialog;
	/**
	 * The framework recreates fragments through a no-argument constructor, so on that path Uid
	 * comes only from the intent extras.
	 */
	public CarnetVEditMode(){
		
	}
	public CarnetVEditMode(String Uid){
		super();
		this.Uid = Uid;
	}
	 
 
    /**
     * Runs before onCreateView, so the inflater, the id lists, the payloads and, on small screens,
     * the title-bar save button all exist before rows are built or clicks arrive.
     */
    public void onCreate (Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
		getActivity().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	
		// Supplies ws_host and the URL paths that both tasks append to it.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
        Bundle bundleExtras = getActivity().getIntent().getExtras();
		if ((bundleExtras != null)
					&& (bundleExtras.containsKey("uid")))
			Uid = bundleExtras.getString("uid");
        
        // Small screens use the activity's title-bar save button and pass its id to
        // initTitleBarButtons; big landscape screens use the button in this fragment's layout,
        // wired in onCreateView.
        if (!Bwt.isBigScreenLandscape()) {
			
			// Title Bar Button Save Portfolio
			buttonMainPortfolioSave=BwtActivity.buttonMainPortfolioSave;
			BwtActivity.initTitleBarButtons(0,buttonMainPortfolioSave.getId());
			buttonMainPortfolioSave.setOnClickListener(this);
	        
        }
		
        dialog = BwtActivity.dialog;
		
        mInflater = LayoutInflater.from(getActivity());
        
        dossierSuppr = new ArrayList<Integer>();
        prestaSuppr = new ArrayList<Integer>();
        carteSuppr = new ArrayList<Integer>();
        
        jsonDelete = new JSONObject();
        jsonMove = new JSONObject();
	
        
    }
    
	@Override
	public void onPause() {
		
		super.onPause();
		
		// Pairs with onResume: the save button's id is passed to the title bar only while this
		// fragment is resumed.
		BwtActivity.initTitleBarButtons(0,0);
		
	}
    
	@Override
	public void onResume (){
		
		super.onResume();
		
		// On big screens buttonMainPortfolioSave is the layout button found in onCreateView, which
		// has already run by the time onResume is called.
		BwtActivity.initTitleBarButtons(0,buttonMainPortfolioSave.getId());

	}
    
	/**
	 * Stores nothing, so unsaved edits live only in the views and in this object's fields.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState){ 
		
	}

	
	/**
	 * Inflates the layout, binds the big-screen save button, and starts the fetch; rows are added
	 * later, on the UI thread, once GetPortfolio finishes.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.portfolio_editmode, container, false);
		
		tableLayoutPortfolioEditMode = (TableLayout) v.findViewById(R.id.tableLayoutPortfolioEditMode);
		
		if (Bwt.isBigScreenLandscape()){
			
			linearLayoutButtonSavePortfolio = (LinearLayout) v.findViewById(R.id.linearLayoutButtonSavePortfolio);
			linearLayoutButtonSavePortfolio.setVisibility(View.VISIBLE);
			buttonMainPortfolioSave = (Button) v.findViewById(R.id.buttonSavePortfolio);
			buttonMainPortfolioSave.setOnClickListener(this);

		}
		
		// Each new view starts its own fetch, whose rows go into this newly inflated table.
		new GetPortfolio().execute();

		return v;
	}
	
	
	
	/**
	 * Adds an unindented row for each folder in SousdossierList, each followed by indented rows
	 * for its documents' Carte (type map) and Fiche (type presta), so the table reads folder, its
	 * documents, next folder. Each row's tag is {type, id}, which the save walk reads; each
	 * control's tag holds the row plus type, value and, for documents, folderId and direction,
	 * which onClick reads. A null object adds nothing; a JSONException stops building at the
	 * failing item and keeps the rows already added.
	 */
	private void setTable(JSONObject jObject){
		
		if (jObject != null) {
			
			// Sous dossier
			if (jObject.has("SousdossierList")) {
				try {
					JSONArray jArraySousDossier = jObject.getJSONArray("SousdossierList");
					if(null!=jArraySousDossier && jArraySousDossier.length()!=0){
						for (int i=0; i<jArraySousDossier.length(); i++) {
							
							TableRow row = (TableRow) mInflater.inflate(R.layout.portfolio_editmoderow, null);
							
							JSONObject jsonRow = new JSONObject();
							jsonRow.put("type", "folder");
							jsonRow.put("id", jArraySousDossier.getJSONObject(i).getInt("Id"));
							// The save walk casts every child's tag to JSONObject and reads type
							// and id, so every row added to this table must carry such a tag.
							row.setTag(jsonRow);
							
							ImageView imageViewEditModeType = (ImageView) row.findViewById(R.id.imageViewEditModeType);
							TextView textViewNameOfItem = (TextView) row.findViewById(R.id.textViewEditModeName);
							RelativeLayout relativeLayoutEditModeDelete = (RelativeLayout) row.findViewById(R.id.relativeLayoutEditModeDelete);
							Button buttonEditModeUp = (Button) row.findViewById(R.id.buttonEditModeUp);
							Button buttonEditModeDown = (Button) row.findViewById(R.id.buttonEditModeDown);
							
							// On cache les boutons up / down dans le cas d'un dossier.
							buttonEditModeUp.setVisibility(View.GONE);
							buttonEditModeDown.setVisibility(View.GONE);
							
							// The delete area's view id becomes the folder Id; onClick records
							// v.getId() as the deleted folder.
							relativeLayoutEditModeDelete.setId(jArraySousDossier.getJSONObject(i).getInt("Id"));
							
							// This tag has no folderId, which is how onClick recognises a folder
							// deletion.
							JSONObject json = new JSONObject();
							json.put("type", "folder");
							json.put("value", jArraySousDossier.getJSONObject(i));
							json.put("row", row);
							
							relativeLayoutEditModeDelete.setTag(json);
							relativeLayoutEditModeDelete.setOnClickListener(this);
							
							
							
							imageViewEditModeType.setImageResource(R.drawable.portedocs);
							
							if (jArraySousDossier.getJSONObject(i).has("Nom")) {
								textViewNameOfItem.setText(jArraySousDossier.getJSONObject(i).getString("Nom"));
							}
							
							tableLayoutPortfolioEditMode.addView(row);

							cpt_folder++;
							
							if (jArraySousDossier.getJSONObject(i).has("Documents")) {
								
								JSONArray jArraySousDossierDocuments = jArraySousDossier.getJSONObject(i).getJSONArray("Documents");
								if(null!=jArraySousDossierDocuments && jArraySousDossierDocuments.length()!=0){
									for (int j=0; j<jArraySousDossierDocuments.length(); j++){
										
										// One document can yield a map row, a presta row, or both,
										// each built by its own block below.
										if (jArraySousDossierDocuments.getJSONObject(j).has("Carte") && jArraySousDossierDocuments.getJSONObject(j).getString("Carte") != "null"  ) {
											
											JSONObject jObjectMap = jArraySousDossierDocuments.getJSONObject(j).getJSONObject("Carte");
											if (null!=jObjectMap){
											
												// Procédés de création d'une nouvelle row
												TableRow rowMap = (TableRow) mInflater.inflate(R.layout.portfolio_editmoderow, null);
												
												JSONObject jsonRowMap = new JSONObject();
												jsonRowMap.put("type", "map");
												jsonRowMap.put("id", jObjectMap.getInt("Id"));
												rowMap.setTag(jsonRowMap);
												
												// Création des références aux éléments de la vue
												LinearLayout linearLayoutEditModeMap = (LinearLayout) rowMap.findViewById(R.id.linearLayoutEditMode);
												ImageView imageViewEditModeTypeMap = (ImageView) rowMap.findViewById(R.id.imageViewEditModeType);
												TextView textViewNameOfItemMap = (TextView) rowMap.findViewById(R.id.textViewEditModeName);
												RelativeLayout relativeLayoutEditModeDeleteMap = (RelativeLayout) rowMap.findViewById(R.id.relativeLayoutEditModeDelete);
												Button buttonEditModeUpMap = (Button) rowMap.findViewById(R.id.buttonEditModeUp);
												Button buttonEditModeDownMap = (Button) rowMap.findViewById(R.id.buttonEditModeDown);
												
												// On ajoute les onClick listener
												
												// ButtonEditModeUp
						
												JSONObject jsonButtonMapUp = new JSONObject();
												// The up and down tags differ only in direction;
												// onClick moves the row one position either way.
												jsonButtonMapUp.put("type", "map");
												jsonButtonMapUp.put("folderId", jArraySousDossier.getJSONObject(i).getInt("Id"));
												jsonButtonMapUp.put("value", jObjectMap);
												jsonButtonMapUp.put("row", rowMap);
												jsonButtonMapUp.put("id", jObjectMap.getInt("Id"));
												jsonButtonMapUp.put("direction", "up");
												
												buttonEditModeUpMap.setTag(jsonButtonMapUp);											
												buttonEditModeUpMap.setOnClickListener(this);
												
												// ButtonEditModeDown
						
												JSONObject jsonButtonMapDown = new JSONObject();
												jsonButtonMapDown.put("type", "map");
												jsonButtonMapDown.put("folderId", jArraySousDossier.getJSONObject(i).getInt("Id"));
												jsonButtonMapDown.put("value", jObjectMap);
												jsonButtonMapDown.put("row", rowMap);
												jsonButtonMapDown.put("id", jObjectMap.getInt("Id"));
												jsonButtonMapDown.put("direction", "down");
												
												// The down arrow is hidden only when both the
												// document and its folder are the last ones; with 2
												// folders of 3 documents each, only j=2 in i=1 loses
												// it.
												buttonEditModeDownMap.setTag(jsonButtonMapDown);									
												buttonEditModeDownMap.setOnClickListener(this);
												
												// On vérifie que l'on est sur le dernier enfant, si c'est le cas pas de bouton down
												if (j == jArraySousDossierDocuments.length() - 1 && i == jArraySousDossier.length() - 1)
													buttonEditModeDownMap.setVisibility(View.GONE);
												
												// Décalage de la row

												RelativeLayout.LayoutParams paramsMap = (RelativeLayout.LayoutParams) linearLayoutEditModeMap.getLayoutParams();
												// Indents the document row by 40 pixels under its
												// folder row.
												paramsMap.setMargins(40, 0, 0, 0);
												linearLayoutEditModeMap.setLayoutParams(paramsMap); 
												
												// As for folders, this id is what onClick adds to
												// carteSuppr when the row is deleted.
												relativeLayoutEditModeDeleteMap.setId(jObjectMap.getInt("Id"));
												
												// Bouton de suppression
												
												JSONObject jsonMap = new JSONObject();
												// Has folderId but no direction, so onClick treats a
												// click here as a document deletion.
												jsonMap.put("type", "map");
												jsonMap.put("folderId", jArraySousDossier.getJSONObject(i).getInt("Id"));
												jsonMap.put("value", jObjectMap);
												jsonMap.put("row", rowMap);
												
												relativeLayoutEditModeDeleteMap.setTag(jsonMap);
												relativeLayoutEditModeDeleteMap.setOnClickListener(this);
												
												
												// cpt counts documents across all folders, so only
												// the first document of the whole table loses its up
												// arrow; the first document of a later folder keeps
												// it.
												if (cpt == 0){  // premier enfant
													buttonEditModeUpMap.setVisibility(View.GONE); 
												}
												
												imageViewEditModeTypeMap.setImageResource(R.drawable.position);
												
												if (jObjectMap.has("Nom")) {
													textViewNameOfItemMap.setText(jObjectMap.getString("Nom"));
												}
												
												tableLayoutPortfolioEditMode.addView(rowMap);

												
												cpt++;
											}
										}
										
										// Built like the map row above, but with type presta, the
										// presta drawable, and prestaSuppr as the target list on
										// deletion.
										if (jArraySousDossierDocuments.getJSONObject(j).has("Fiche") && jArraySousDossierDocuments.getJSONObject(j).getString("Fiche") != "null"  ) {
											
											JSONObject jObjectPresta= jArraySousDossierDocuments.getJSONObject(j).getJSONObject("Fiche");
											if (null!=jObjectPresta){
											
												// Procédés de création d'une nouvelle row
												TableRow rowPresta = (TableRow) mInflater.inflate(R.layout.portfolio_editmoderow, null);
												JSONObject jsonRowPresta = new JSONObject();
												jsonRowPresta.put("type", "presta");
												jsonRowPresta.put("id", jObjectPresta.getInt("Id"));
												rowPresta.setTag(jsonRowPresta);
												
												// Création des références aux éléments de la vue
												LinearLayout linearLayoutEditModePresta = (LinearLayout) rowPresta.findViewById(R.id.linearLayoutEditMode);
												ImageView imageViewEditModeTypePresta = (ImageView) rowPresta.findViewById(R.id.imageViewEditModeType);
												TextView textViewNameOfItemPresta = (TextView) rowPresta.findViewById(R.id.textViewEditModeName);
												RelativeLayout relativeLayoutEditModeDeletePresta = (RelativeLayout) rowPresta.findViewById(R.id.relativeLayoutEditModeDelete);
												Button buttonEditModeUpPresta = (Button) rowPresta.findViewById(R.id.buttonEditModeUp);
												Button buttonEditModeDownPresta = (Button) rowPresta.findViewById(R.id.buttonEditModeDown);
												
												// On ajoute les onClick listener

												// ButtonEditModeUp
												JSONObject jsonButtonPrestaUp = new JSONObject();
												jsonButtonPrestaUp.put("type", "presta");
												jsonButtonPrestaUp.put("folderId", jArraySousDossier.getJSONObject(i).getInt("Id"));
												jsonButtonPrestaUp.put("value", jObjectPresta);
												jsonButtonPrestaUp.put("row", rowPresta);
												jsonButtonPrestaUp.put("id", jObjectPresta.getInt("Id"));
												jsonButtonPrestaUp.put("direction", "up");
												
												buttonEditModeUpPresta.setTag(jsonButtonPrestaUp);											
												buttonEditModeUpPresta.setOnClickListener(this);

												// ButtonEditModeDown
												JSONObject jsonButtonPrestaDown = new JSONObject();
												jsonButtonPrestaDown.put("type", "presta");
												jsonButtonPrestaDown.put("folderId", jArraySousDossier.getJSONObject(i).getInt("Id"));
												jsonButtonPrestaDown.put("value", jObjectPresta);
												jsonButtonPrestaDown.put("row", rowPresta);
												jsonButtonPrestaDown.put("id", jObjectPresta.getInt("Id"));
												jsonButtonPrestaDown.put("direction", "down");
												
												buttonEditModeDownPresta.setTag(jsonButtonPrestaDown);									
												buttonEditModeDownPresta.setOnClickListener(this);
												
												// On vérifie que l'on est sur le dernier enfant, si c'est le cas pas de bouton down
												if (j == jArraySousDossierDocuments.length() - 1 && i == jArraySousDossier.length() - 1)
													buttonEditModeDownPresta.setVisibility(View.GONE);
												
												// Décalage de la row
												RelativeLayout.LayoutParams paramsPresta = (RelativeLayout.LayoutParams) linearLayoutEditModePresta.getLayoutParams();
												paramsPresta.setMargins(40, 0, 0, 0);
												linearLayoutEditModePresta.setLayoutParams(paramsPresta); 
												relativeLayoutEditModeDeletePresta.setId(jObjectPresta.getInt("Id"));
												
												// Bouton de suppression
												JSONObject jsonPresta = new JSONObject();
												jsonPresta.put("type", "presta");
												jsonPresta.put("folderId", jArraySousDossier.getJSONObject(i).getInt("Id"));
												jsonPresta.put("value", jObjectPresta);
												jsonPresta.put("row", rowPresta);
												
												relativeLayoutEditModeDeletePresta.setTag(jsonPresta);
												relativeLayoutEditModeDeletePresta.setOnClickListener(this);
												
												
												if (cpt == 0){  // premier enfant
													buttonEditModeUpPresta.setVisibility(View.GONE); 
												}
												
												imageViewEditModeTypePresta.setImageResource(R.drawable.presta);
												
												// Unlike the map name, Nom is read here without a
												// has check, so a Fiche lacking Nom throws and ends
												// setTable.
												textViewNameOfItemPresta.setText(jObjectPresta.getString("Nom"));
												tableLayoutPortfolioEditMode.addView(rowPresta);

												cpt++;
											}
										}
									}
								}
							}
							
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}		
		
	}
	
	
	/**
	 * Sorts clicks three ways: the save button by id; document up, down and delete controls, whose
	 * tags hold folderId; and folder delete areas, whose tags lack it. Every other view that
	 * reaches here must carry a JSONObject tag with a "row".
	 */
	public void onClick(View v) {
		
		// Sauvegarde du portefeuille
		if (v.getId() == (buttonMainPortfolioSave.getId())) { 
			
			try {
				
				
				// Sauvegarde des dossiers, cartes et presta supprimés
				JSONObject jsonDeleteTmp = new JSONObject();
				
				// Ajout des cartes supprimés
				if (carteSuppr.size() > 0){
					// new JSONArray(Collection) lists the ids in the order they were deleted.
					jsonDeleteTmp.put("cartes", new JSONArray(carteSuppr));
					deletedElements = true;
				}
				// Ajout des fiches supprimés
				if (prestaSuppr.size() > 0) {
					jsonDeleteTmp.put("fiches", new JSONArray(prestaSuppr));
					deletedElements = true;
				}
				// Ajout des dossiers supprimés
				if (dossierSuppr.size() > 0){
					jsonDeleteTmp.put("folders", new JSONArray(dossierSuppr));
					deletedElements =  true;
				}
				
				
				// Rebuilds the whole order from the rows' current positions, so a document moved
				// past a folder row is saved under that folder.
				JSONArray jsonOrderTmp = new JSONArray();
				
				// Dossier en cours et ses documents
				String folderTmp = "";
				ArrayList<String> documentsTmp = new ArrayList<String>();
				
				// Parcours des éléments du tableLayoutPortfolioEditMode
				for(int i = 0; i < tableLayoutPortfolioEditMode.getChildCount(); i++ ){
					
					// Each row is tagged as folder, map or presta; a folder row closes the open
					// group and starts a new one, and a document row joins the open group.
					String type = ( (JSONObject) tableLayoutPortfolioEditMode.getChildAt(i).getTag()).getString("type");
					String id = ( (JSONObject) tableLayoutPortfolioEditMode.getChildAt(i).getTag()).getString("id");
					
					// Nouveau dossier : on enregistre le dossier précédent
					if(type.equals("folder")){
						
						// An empty folderTmp means no group is open yet, so the first folder only
						// starts one.
						if (folderTmp.length() > 0) { // On a déjà un dossier en mémoire
							
							JSONObject tmp = new JSONObject();
							tmp.put("dossier", folderTmp);
							tmp.put("documents", new JSONArray(documentsTmp));
							jsonOrderTmp.put(tmp);
							
							documentsTmp = new ArrayList<String>();
							folderTmp = id;
							
						} else { // Premier passage
							folderTmp = id;
						}
						
					}
					
					// Si cet element correspond à un document, on l'ajoute au dossier en cours.
					if(type.equals("presta")){
						// Documents are sent as "id|fiche" or "id|carte" strings.
						documentsTmp.add(id+"|fiche");
					}
					if (type.equals("map")){
						documentsTmp.add(id+"|carte");
					}
					
					// On est au dernier passage, il faut enregistrer le dernier element en mémoire
					if (i == tableLayoutPortfolioEditMode.getChildCount()-1 && folderTmp.length() > 0) {
						
						// The last child flushes the open group. Rows folder 5, map 9, presta 3,
						// folder 7 give [{dossier 5, documents [9|carte, 3|fiche]}, {dossier 7,
						// documents []}].
						JSONObject tmp = new JSONObject();
						tmp.put("dossier", folderTmp);
						tmp.put("documents", new JSONArray(documentsTmp));
						jsonOrderTmp.put(tmp);
						
						documentsTmp = new ArrayList<String>();
						folderTmp = type;
						
					}
				}
				
				// Each payload is filled only when its kind of change happened.
				if (deletedElements) {
					jsonDelete.put("Uid", Uid);
					jsonDelete.put("Deleted", jsonDeleteTmp);
				}
				
				if (movedElements) {
					jsonMove.put("Uid", Uid);
					jsonMove.put("Order", jsonOrderTmp);
				}
				
				// With neither flag set, nothing is posted and the screen stays open.
				if (movedElements && deletedElements) {
					
					new UpdatePortfolio().execute(jsonMove.toString());
					
				} else if (movedElements) {
					
					new UpdatePortfolio().execute(jsonMove.toString());
					
				} else if (deletedElements) {
					
					new UpdatePortfolio().execute(jsonDelete.toString());
					
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		// Sur l'un des boutons de suppression ou de déplacement
		} else {
			
			try {
				// The row to move or delete comes from the clicked control's tag, not from its
				// view parent.
				TableRow row = (TableRow) ((JSONObject) v.getTag()).get("row");
				
				// Measured before any removal; the index tests below compare against this count.
				int nSize = tableLayoutPortfolioEditMode.getChildCount();
				
				if ( ( (JSONObject) v.getTag()).has("folderId")) { // Si la row n'est pas un folder :
					
					// Position before removal, used to place the row again.
					int nIndex = tableLayoutPortfolioEditMode.indexOfChild(row);
					
					// Gestion des clicks sur les boutons up & down des rows
					if ( ( (JSONObject) v.getTag()).has("direction")) { // On appuye sur un des boutons up ou down
						
						movedElements = true;
						
						// Removing first shifts the later rows, so inserting at nIndex+1 lands
						// after the next row and at nIndex-1 before the previous one; e.g.
						// [F,A,B,C] with A down: removal gives [F,B,C], insert at 2 gives
						// [F,B,A,C].
						tableLayoutPortfolioEditMode.removeView(row);

						if  (((JSONObject) v.getTag()).getString("direction").equals("up")) { // On appuye sur le bouton up

							tableLayoutPortfolioEditMode.addView(row, nIndex - 1);

							// Cas particuliers
							if (nIndex == 2) { // On se situe au deuxième rang (premier rang après celui d'un dossier)
								// Moving from index 2 to 1 makes the row the first one after the
								// top folder: it loses its up arrow and the row pushed to index 2
								// regains one.
								row.findViewById(R.id.buttonEditModeUp).setVisibility(View.GONE);
								tableLayoutPortfolioEditMode.getChildAt(2).findViewById(R.id.buttonEditModeUp).setVisibility(View.VISIBLE);
								
								// When the row was also last, e.g. [F,A,B] with B up giving
								// [F,B,A], the down arrows swap as well.
								if (nIndex == nSize - 1){ // nSize - 1 : dernier rang, non récupéré dans tableLayoutPortfolioEditMode.getChildCount()
									row.findViewById(R.id.buttonEditModeDown).setVisibility(View.VISIBLE);
									tableLayoutPortfolioEditMode.getChildAt(2).findViewById(R.id.buttonEditModeDown).setVisibility(View.GONE);

								}
							} else if (nIndex > 1 && nIndex == nSize - 1){
								
								// Moving up from the last position elsewhere, the row regains its
								// down arrow and the new last row, at nSize-1, loses it unless
								// that row is a folder.
								row.findViewById(R.id.buttonEditModeDown).setVisibility(View.VISIBLE);
								
								if (tableLayoutPortfolioEditMode.getChildAt(nSize - 1) != null && !( (JSONObject) (tableLayoutPortfolioEditMode.getChildAt(nSize - 1).getTag())).getString("type").equals("folder")) {
									tableLayoutPortfolioEditMode.getChildAt(nSize - 1).findViewById(R.id.buttonEditModeDown).setVisibility(View.GONE);
								}
								
							}

						} else { // On appuye sur le bouton down
							
							tableLayoutPortfolioEditMode.addView(row, nIndex+1);
							
							if (nIndex == 1) { // On se situe au premier rang après celui d'un dossier
								// Moving from index 1 to 2: the row gains an up arrow and the row
								// now at index 1 loses it.
								row.findViewById(R.id.buttonEditModeUp).setVisibility(View.VISIBLE);
								tableLayoutPortfolioEditMode.getChildAt(1).findViewById(R.id.buttonEditModeUp).setVisibility(View.GONE);

								
								// With nSize 3 and nIndex 1, [F,A,B] with A down gives [F,B,A]: A
								// loses its down arrow and B, unless it is a folder, regains one.
								if (nIndex == nSize - 2){ // la row devient le dernier rang
									row.findViewById(R.id.buttonEditModeDown).setVisibility(View.GONE);
									// A folder row's arrows stay hidden.
									if (!( (JSONObject) tableLayoutPortfolioEditMode.getChildAt(1).getTag()).getString("type").equals("folder"))
										tableLayoutPortfolioEditMode.getChildAt(1).findViewById(R.id.buttonEditModeDown).setVisibility(View.VISIBLE);
	
								}
							} else if (nIndex > 1 && nIndex == nSize - 2){
								
								// Moving down from second-to-last elsewhere makes the row last, so
								// it loses its down arrow and the row now at nSize-2 regains one
								// unless it is a folder.
								row.findViewById(R.id.buttonEditModeDown).setVisibility(View.GONE);
								
								if (tableLayoutPortfolioEditMode.getChildAt(nSize - 2) != null && !( (JSONObject) (tableLayoutPortfolioEditMode.getChildAt(nSize - 2).getTag())).getString("type").equals("folder")) {
									tableLayoutPortfolioEditMode.getChildAt(nSize - 2).findViewById(R.id.buttonEditModeDown).setVisibility(View.VISIBLE);									
								}
								
							}
							
						}
						
					} else { // On appuie sur le bouton de suppression
						
						// On enlève l'élément de la table layout
						tableLayoutPortfolioEditMode.removeView(row);
						
						// Keeps the document count in step with the rows on screen.
						cpt --;
						
						// After removal the first row after the top folder loses its up arrow and
						// the last row its down arrow; the null checks cover an emptied table.
						if (tableLayoutPortfolioEditMode.getChildAt(1) != null && tableLayoutPortfolioEditMode.getChildAt(1).findViewById(R.id.buttonEditModeUp) != null) {
							tableLayoutPortfolioEditMode.getChildAt(1).findViewById(R.id.buttonEditModeUp).setVisibility(View.GONE);
						}
						
						if ( tableLayoutPortfolioEditMode.getChildAt(tableLayoutPortfolioEditMode.getChildCount()-1) != null && tableLayoutPortfolioEditMode.getChildAt(tableLayoutPortfolioEditMode.getChildCount()-1).findViewById(R.id.buttonEditModeDown) != null) {
							tableLayoutPortfolioEditMode.getChildAt(tableLayoutPortfolioEditMode.getChildCount()-1).findViewById(R.id.buttonEditModeDown).setVisibility(View.GONE);
						}
						
						
						// On ajoute l'élément dans le tableau des éléments à supprimer
						if ( ( (JSONObject) (v.getTag())).get("type").equals("map")){
							// v.getId() is the item Id that setTable gave the delete area.
							carteSuppr.add(v.getId());
						} else if ( ( (JSONObject) (v.getTag())).get("type").equals("presta")){
							prestaSuppr.add(v.getId());
						}
					}
				} else { // On se situe ici lorsqu'on supprime un folder dans le portfolio
					
					// With one folder left, the delete is refused and the table is left unchanged.
					if (cpt_folder > 1) { // on conserve au moins 1 dossier
						
						// On supprime tous les éléments enfants jusqu'au prochain dossier
						
						int nIndex = tableLayoutPortfolioEditMode.indexOfChild(row)+1;

						
						// Removes each following document row until the next folder row or the end
						// of the table; the index stays fixed because each removal shifts the next
						// row into it.
						while (tableLayoutPortfolioEditMode.getChildAt(nIndex) != null && !( (JSONObject) (tableLayoutPortfolioEditMode.getChildAt(nIndex).getTag())).getString("type").equals("folder")  ) {

							tableLayoutPortfolioEditMode.removeView( tableLayoutPortfolioEditMode.getChildAt(nIndex));
							cpt--;
							
						}

						
						tableLayoutPortfolioEditMode.removeView(row);
						cpt_folder--;
						
						if ( tableLayoutPortfolioEditMode.getChildAt(1) != null && tableLayoutPortfolioEditMode.getChildAt(1).findViewById(R.id.buttonEditModeUp) != null) {
							tableLayoutPortfolioEditMode.getChildAt(1).findViewById(R.id.buttonEditModeUp).setVisibility(View.GONE);
						}
						if ( tableLayoutPortfolioEditMode.getChildAt(tableLayoutPortfolioEditMode.getChildCount()-1) != null && tableLayoutPortfolioEditMode.getChildAt(tableLayoutPortfolioEditMode.getChildCount()-1).findViewById(R.id.buttonEditModeDown) != null) {
							tableLayoutPortfolioEditMode.getChildAt(tableLayoutPortfolioEditMode.getChildCount()-1).findViewById(R.id.buttonEditModeDown).setVisibility(View.GONE);
						}
						// Only the folder's own id is recorded; the ids of the document rows
						// removed with it are not added to carteSuppr or prestaSuppr.
						dossierSuppr.add(v.getId());

					} else { // Sinon c'est le dernier dossier de la liste, on ne peut pas le supprimer
						
						Toast.makeText(getActivity(), getString(R.string.portfolio_delete_folder_error), Toast.LENGTH_SHORT).show();
					}
					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
		}
		
	}
	
	
	/**
	 * Fetches the portfolio with a GET to ws_host + ws_url_portfolio + "/" + Uid, parses it into
	 * jObjectResult on the worker thread, then builds the rows on the UI thread.
	 */
	private class GetPortfolio extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			dialog.setCancelable(false);
			// Back cancels the task and dismisses the dialog; a cancelled AsyncTask calls
			// onCancelled rather than onPostExecute, so in that case no rows are built.
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					boolean result=false;
					
					if (keyCode==KeyEvent.KEYCODE_BACK) {
						cancel(true);
						dialog.dismiss();
						result=true;
					}
					
					return result;
				
				}
			});
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			
			// The isCancelled checks skip the remaining steps once Back has cancelled the task.
			InputStream is=null;
			String result="";
			HttpClient httpclient = new DefaultHttpClient();
			
			// http get
			if (!isCancelled()) {
				try {
					// Any failure here is swallowed and leaves is null, so the read below throws
					// inside its own try and result stays empty.
					HttpGet httpget = new HttpGet(preferences.getString("ws_host", "")+preferences.getString("ws_url_portfolio", "")+"/"+Uid);
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
				}
				catch(Exception e) {
				}
			}
			
			// convert response to string
			if (!isCancelled()) {
				try {
					// Reads the body as UTF-8 line by line, adding a newline after each line.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					result = sb.toString();
				}
				catch(Exception e) {
				}
			}
			// Closed even when the read failed or was skipped, with the client made for this call
			try { if (is != null) is.close(); } catch(Exception e) {}
			httpclient.getConnectionManager().shutdown();
			
			// parse json data
			if (!isCancelled()) {
				try {
					// An empty or non-JSON result throws here and leaves jObjectResult as it was.
					jObjectResult = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			// Always 1; onPostExecute judges success from jObjectResult, not from this value.
			return 1;
		
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (dialog.isShowing())
				dialog.hide();
			
			// Nothing loaded: say so rather than show an empty table
			if (jObjectResult == null)
				Toast.makeText(getActivity(), getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
			
			// afficher les données
			setTable(jObjectResult);	

		}
	}
	
	
	/**
	 * Posts params[0] as a JSON body to ws_host + ws_url_portfolio_gestion_carnet; the reply text
	 * decides success, and a success either chains the delete post or closes the screen.
	 */
	private class UpdatePortfolio extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					boolean result=false;
					
					if (keyCode==KeyEvent.KEYCODE_BACK) {
						// As in GetPortfolio, Back cancels the task and dismisses the dialog, so
						// onPostExecute does not run.
						cancel(true);
						dialog.dismiss();
						result=true;
					}
					
					return result;
				
				}
			});
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			
			InputStream is=null;
			String result="";
			HttpClient httpclient = new DefaultHttpClient();
			
			// http post
			try {
				// The post is sent without an isCancelled check; only the read below is skipped
				// after a cancel.
				HttpPost httppost = new HttpPost(preferences.getString("ws_host","")+preferences.getString("ws_url_portfolio_gestion_carnet","")); 
				httppost.setEntity(new StringEntity(params[0]));
				httppost.setHeader("Content-Type", "application/json; charset=UTF-8");
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e){
				
			}
			
			// convert response to string
			if (!isCancelled()) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					result = sb.toString();
				}
				catch(Exception e) {
				}
			}
			// Closed even when the read failed or was skipped, with the client made for this call
			try { if (is != null) is.close(); } catch(Exception e) {}
			httpclient.getConnectionManager().shutdown();
			
			
			// 1 only when the service answers "true"; "" after a failed request or read gives 0.
			return Boolean.parseBoolean(result.trim()) ? 1 : 0;
		
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (dialog.isShowing()) {
				dialog.hide();
			}
			
			// When both kinds of change exist, the move payload is posted first. Clearing
			// movedElements here means the second run posts jsonDelete and then reaches the else
			// branch, which closes the screen. Moves therefore always reach the server before
			// deletes. A failed post keeps the screen and its edits, so Save can send them again.
			if (result == 0) {
				Toast.makeText(getActivity(), getString(R.string.alert_no_network), Toast.LENGTH_LONG).show();
			}
			else if (movedElements && deletedElements){
				movedElements = false;
				new UpdatePortfolio().execute(jsonDelete.toString());
			}
			else {
				// Marks CarnetV for a full refresh, then closes: the whole activity on big
				// landscape screens, only this fragment's back-stack entry otherwise.
				CarnetV.needFullRefresh = true;
				if (Bwt.isBigScreenLandscape()) {
					getActivity().finish();
				}
				else {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
		}
	}
	
    
}
