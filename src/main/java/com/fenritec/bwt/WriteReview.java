/*
 * Lets the user rate an item with stars and a comment, posts that review as JSON to a web service,
 * then either leaves the screen or asks the user to rate the app. onCreate resolves the item id
 * and builds the progress dialog, and onCreateView wires the buttons. The send button hands a JSON
 * string to the SendReview task, whose onPostExecute reads the server reply on the UI thread. All
 * of these share the default preferences, which hold the remembered nickname, user id, language,
 * service host and path, contest flag, app rating URL and the rateStatus flag that decides what
 * follows a successful review.
 */
package com.fenritec.bwt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every exit from this screen, after a rating choice or an accepted review, finishes the activity
 * when Bwt.isBigScreenLandscape() is true and otherwise pops the fragment back stack.
 */
public class WriteReview extends Fragment {

    /**
     * Plain letters used for accent folding; each index matches the same index in UNICODE, so both
     * strings must keep the same group order and the same length, 60 characters each
     * (10+12+12+6+12+2+2+4).
     */
    private static final String PLAIN_ASCII = "AaEeIiOoUu"    // grave
            + "AaEeIiOoUuYy"  // acute
            + "AaEeIiOoUuYy"  // circumflex
            + "AaOoNn"        // tilde
            + "AaEeIiOoUuYy"  // umlaut
            + "Aa"            // ring
            + "Cc"            // cedilla
            + "OoUu"          // double acute
            +"";

    /**
     * removeAccents finds a char's index here and writes the PLAIN_ASCII char at that index, so
     * adding a char to one string and not the other shifts every later mapping.
     */
    private static final String UNICODE =  "\u00C0\u00E0\u00C8\u00E8\u00CC\u00EC\u00D2\u00F2\u00D9\u00F9" // grave
            + "\u00C1\u00E1\u00C9\u00E9\u00CD\u00ED\u00D3\u00F3\u00DA\u00FA\u00DD\u00FD" // acute
            + "\u00C2\u00E2\u00CA\u00EA\u00CE\u00EE\u00D4\u00F4\u00DB\u00FB\u0176\u0177" // circumflex
            + "\u00C3\u00E3\u00D5\u00F5\u00D1\u00F1" // tilde
            + "\u00C4\u00E4\u00CB\u00EB\u00CF\u00EF\u00D6\u00F6\u00DC\u00FC\u0178\u00FF" // umlaut
            + "\u00C5\u00E5" // ring
            + "\u00C7\u00E7" // cedilla
            + "\u0150\u0151\u0170\u0171"; // double acute

    /**
     * Assigned in onCreate before onCreateView reads it; the click handlers and SendReview read
     * and write it afterwards.
     */
    private SharedPreferences preferences;
    /**
     * Non-cancelable progress dialog for SendReview; it is hidden rather than dismissed after a
     * reply, so the same instance is shown again on the next send.
     */
    private Dialog dialog;
    /**
     * Sent as IdFiche; set by the constructor, then overridden in onCreate by saved state and,
     * last, by the activity's intent extras.
     */
    private String idFiche;
    private Button sendButton;
    private Button rateYes;
    private Button rateNo;
    private Button rateLater;
    private RatingBar ratingBar;
    private EditText editTextNickname;
    private EditText editTextComment;
    /**
     * scrollViewGeneral holds the review form, scrollViewRegle the contest rules and
     * scrollViewRate the app rating prompt; the handlers switch between the form and one of the
     * other two.
     */
    private ScrollView scrollViewGeneral;
    private ScrollView scrollViewRegle;
    private ScrollView scrollViewRate;
    private WebView webViewRegle;
    private TextView textViewRegle;
    private TextView textViewRegleDetail;
    private TextView textViewRate_app;
    private TextView tvCategorie;
    private Button buttonClose;

    /**
     * Leaves idFiche null; onCreate then takes it from saved state or from the intent's "Id"
     * extra.
     */
    public WriteReview() {
        super();
    }

    /**
     * The lint suppression is needed because the framework re-creates fragments through the
     * no-argument constructor, which is why the id is also written to the saved state.
     */
    @SuppressLint("ValidFragment")
    public WriteReview(String id_write) {
        idFiche = id_write;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads preferences even offline; dialog is assigned only on the connected
        // branch, and SendReview reads it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(BwtActivity.isConnected() != true){
            BwtActivity.redirectIfOffline();
        } else {
            Bundle bundle = getActivity().getIntent().getExtras();

            // A fragment re-created by the system gets back the id it saved.
            if(savedInstanceState!=null && savedInstanceState.containsKey("Id")){
                idFiche = savedInstanceState.getString("Id");
            }

            // Checked after the saved state, so an "Id" extra in the activity intent wins over the
            // saved value.
            if(bundle!=null && bundle.containsKey("Id")){
                idFiche = bundle.getString("Id");
            }

            // Built once per fragment with the customdialog layout; SendReview shows and hides
            // this same instance.
            dialog = new Dialog(getActivity(), R.style.NewDialog);
            dialog.setContentView(R.layout.customdialog);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Uses the same "Id" key that onCreate reads back.
        savedInstanceState.putString("Id", idFiche);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.writereview, container, false);

        tvCategorie = (TextView) rootView.findViewById(R.id.textViewCategorie);
        tvCategorie.setText(getString(R.string.presta_write_review).toUpperCase());

        editTextNickname = (EditText) rootView.findViewById(R.id.editTextNickname);
        editTextComment = (EditText) rootView.findViewById(R.id.editTextComment);

        Bwt.setOnFocusListener(editTextNickname);
        Bwt.setOnFocusListener(editTextComment);

        textViewRate_app = (TextView) rootView.findViewById(R.id.textViewRate_app);
        // The rate_app text holds a {STORE} placeholder that is swapped for the store name string.
        String txt = (String) getActivity().getText(R.string.rate_app);
        txt = txt.replace("{STORE}", getActivity().getText(R.string.rate_app_storegoogle));
        textViewRate_app.setText(txt);

        scrollViewGeneral = (ScrollView) rootView.findViewById(R.id.scrollViewGeneral);
        scrollViewRate = (ScrollView) rootView.findViewById(R.id.scrollViewRate);
        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBarRating);
        sendButton = (Button) rootView.findViewById(R.id.buttonReviewSend);
        rateYes = (Button) rootView.findViewById(R.id.buttonReviewAppYes);
        rateLater = (Button) rootView.findViewById(R.id.buttonReviewAppLater);
        rateNo = (Button) rootView.findViewById(R.id.buttonReviewAppNo);

        // Prefills the nickname with the last one used; a saved empty string counts as none.
        if (preferences.contains("savedPseudo") && !preferences.getString("savedPseudo", "").equals("")) {
            editTextNickname.setText(preferences.getString("savedPseudo", ""));
        }

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty comment does nothing and shows no message; a comment with a zero rating
                // shows an alert and sends nothing.
                if (editTextComment.getText().toString().length() > 0) {
                    if (ratingBar.getRating() == 0) {
                        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.presta_alert_review)).setPositiveButton(getString(R.string.button_ok), null).show();
                    } else {
                        // Stores the trimmed nickname whenever it differs from the saved one, so
                        // Pseudo below, read from preferences, matches the trimmed field.
                        if (!preferences.contains("savedPseudo") || preferences.getString("savedPseudo", "").equals("") || !preferences.getString("savedPseudo", "").equals(editTextNickname.getText().toString().trim())) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("savedPseudo", editTextNickname.getText().toString().trim());
                            editor.commit();
                        }

                        // Note takes the RatingBar's float, so 3.5 stars goes out as 3.5; only the
                        // comment has its accents folded, and Langue falls back to the device
                        // language when savedLanguage is absent.
                        JSONObject jsonData = new JSONObject();
                        try {
                            jsonData.put("Uid", preferences.getString("savedId", ""));
                            jsonData.put("IdFiche", idFiche);
                            jsonData.put("Note", ratingBar.getRating());
                            jsonData.put("Commentaire", WriteReview.removeAccents(editTextComment.getText().toString()));
                            jsonData.put("Langue", preferences.getString("savedLanguage", Locale.getDefault().getLanguage()));
                            jsonData.put("Pseudo", preferences.getString("savedPseudo", ""));

                            // The task takes the JSON text as its single parameter; doInBackground
                            // reads it from params[0].
                            new SendReview().execute(jsonData.toString());
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
        });

        webViewRegle = (WebView) rootView.findViewById(R.id.webViewRegle);
        textViewRegle = (TextView) rootView.findViewById(R.id.textViewRegle);
        scrollViewRegle = (ScrollView) rootView.findViewById(R.id.scrollViewRegle);

        textViewRegleDetail = (TextView) rootView.findViewById(R.id.textViewRegleDetail);

        // The rules link shows only when the enable_jeux_concours preference is "1" and the device
        // language is French, matching the French-only rules asset.
        if(preferences.getString("enable_jeux_concours", "0").equals("1") && Locale.getDefault().getLanguage().trim().equals("fr")) {
            textViewRegle.setVisibility(View.VISIBLE);
            textViewRegleDetail.setVisibility(View.VISIBLE);
        } else {
            textViewRegle.setVisibility(View.GONE);
            textViewRegleDetail.setVisibility(View.GONE);
        }

        textViewRegle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //on change de scrollView à afficher
                scrollViewGeneral.setVisibility(View.GONE);
                scrollViewRegle.setVisibility(View.VISIBLE);

                String html = "";
                String strLine;

                //On récupère le flux du fichier
                try {
                    // If the asset cannot be opened the outer catch runs with html still empty,
                    // and a blank page is loaded.
                    InputStream fraw =  BwtActivity.mainContext.getResources().getAssets().open("jeu_concours-fr.html");

                    //On créé un BufferedReader afin de le lire plus simplement
                    BufferedReader brin = new BufferedReader(new InputStreamReader(fraw));

                    try {
                        //On lit le fichier et on l'ajoute à la chaine String
                        while ((brin.ready())) {

                            strLine = brin.readLine();
                            // Lines are joined without newlines. Read errors leave html partial or
                            // empty, and that is what gets shown.
                            html += strLine;
                        }
                        brin.close();
                    } catch (IOException e) {}
                } catch (IOException e){

                }
                // The asset base URL lets relative links and images in the HTML resolve to other
                // files in assets.
                webViewRegle.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
            }
        });

        buttonClose = (Button) rootView.findViewById(R.id.buttonClose);
        // Switches back to the form without clearing anything the user typed.
        buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollViewRegle.setVisibility(View.GONE);
                scrollViewGeneral.setVisibility(View.VISIBLE);
            }
        });

        rateYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                // rateStatus "1" makes later accepted reviews close the screen instead of showing
                // this prompt again.
                editor.putString("rateStatus", "1");
                editor.commit();

                Uri uriUrl = Uri.parse(preferences.getString("url_rate_app", ""));
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);

                if (Bwt.isBigScreenLandscape()) {
                    getActivity().finish();
                } else {
                    FragmentManager fm = getFragmentManager();
                    fm.popBackStack();
                }

                // The screen is closed first, then the browser opens at url_rate_app.
                startActivity(launchBrowser);
            }
        });

        rateNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                // Declining also stores "1", so it is treated like having rated and the prompt
                // does not return.
                editor.putString("rateStatus", "1");
                editor.commit();

                if (Bwt.isBigScreenLandscape()) {
                    getActivity().finish();
                } else {
                    FragmentManager fm = getFragmentManager();
                    fm.popBackStack();
                }
            }
        });

        rateLater.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                // "0" equals the default read in onPostExecute, so the prompt comes back after the
                // next accepted review.
                editor.putString("rateStatus", "0");
                editor.commit();

                if (Bwt.isBigScreenLandscape()) {
                    getActivity().finish();
                } else {
                    FragmentManager fm = getFragmentManager();
                    fm.popBackStack();
                }
            }
        });

        return rootView;
    }

    /**
     * Builds a copy in which each char found in UNICODE is replaced by the PLAIN_ASCII char at the
     * same index; other chars, including accented ones outside the table, are kept. Example: a
     * char at UNICODE index 12 becomes PLAIN_ASCII.charAt(12), which is 'E'. Null gives null.
     */
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean found = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // plain ASCII characters are never looked up
            int pos = c <= '~' ? -1 : UNICODE.indexOf(c);
            if (pos > -1) {
                found = true;
                sb.append(PLAIN_ASCII.charAt(pos));
            } else {
                sb.append(c);
            }
        }
        // When nothing was replaced the input instance itself is returned, skipping the copy.
        return found ? sb.toString() : text;
    }

    /**
     * Posts the review JSON on a background thread, reads the whole reply into result, and lets
     * onPostExecute decide whether to leave, prompt for an app rating or alert. It uses the
     * fragment's dialog and preferences, so it depends on onCreate having taken the connected
     * branch.
     */
    private class SendReview extends AsyncTask<String, Void, Integer> {
        /**
         * Stays empty unless the reply is read in full; onPostExecute then fails to parse it and
         * shows the invalid-comment alert.
         */
        private String result = "";

        @Override
        protected void onPreExecute() {
            // Back is the only way out of the dialog: it cancels the task with interruption and
            // dismisses the dialog.
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode==KeyEvent.KEYCODE_BACK) {
                        cancel(true);
                        dialogInterface.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
        }

        /**
         * Always returns 1 and onPostExecute ignores it; the outcome travels only through result.
         */
        @Override
        protected Integer doInBackground(String... params) {
            InputStream is = null;

            // Cancellation is checked before the request and again before reading, so a Back press
            // in between skips the read; exceptions are swallowed here and in the read step, so on
            // any error is stays null or result stays empty.
            if(!isCancelled()) {
                try{
                    HttpClient httpclient = new DefaultHttpClient();
                    // The endpoint is ws_host followed directly by ws_url_addavis, with no
                    // separator added, so the stored values must supply any slash.
                    HttpPost httppost = new HttpPost(preferences.getString("ws_host", "") + preferences.getString("ws_url_addavis", ""));
                    StringEntity se = new StringEntity(params[0], "UTF-8");
                    httppost.setEntity(se);
                    httppost.setHeader("Content-Type", "application/json; charset=UTF-8");
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    is = entity.getContent();
                } catch(Exception e) {}
            }

            if(!isCancelled()) {
                try {
                    //Contenu de la page
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // The trailing newline on each line does not affect JSON parsing.
                        sb.append(line + "\n");
                    }

                    is.close();
                    result = sb.toString();
                } catch (Exception e) {}
            }

            return 1;
        }

        /**
         * After cancel(true) AsyncTask calls onCancelled instead of this method, so a Back press
         * shows no alert and leaves the form as it was.
         */
        @Override
        protected void onPostExecute(Integer resultat) {
            if (dialog.isShowing()){
                dialog.hide();
            }

            try {
                // An empty or non-JSON result (the request failed) throws here and shows the same
                // alert as a refused review.
                JSONObject jsonServer = new JSONObject(result);

                // Accepted only when Isvalid reads as "1"; a missing key or any other value shows
                // the invalid-comment alert.
                if (jsonServer.has("Isvalid") && jsonServer.getString("Isvalid").equals("1")) {
                    // rateStatus "1", meaning the user already rated or declined, closes the
                    // screen; otherwise the form is swapped for the app rating prompt.
                    if(preferences.getString("rateStatus", "0").equals("1")) {
                        if (Bwt.isBigScreenLandscape()) {
                            getActivity().finish();
                        } else {
                            FragmentManager fm = getFragmentManager();
                            fm.popBackStack();
                        }
                    } else {
                        scrollViewGeneral.setVisibility(View.GONE);
                        scrollViewRate.setVisibility(View.VISIBLE);
                    }
                } else {
                    new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.comment_invalid)).setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.comment_invalid)).setPositiveButton(getString(R.string.button_ok), null).show();
            }
        }
    }
}
