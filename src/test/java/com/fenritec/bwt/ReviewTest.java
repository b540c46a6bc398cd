/*
 * Robolectric tests of reviews on a provider sheet: the all-reviews list and the counts on the
 * sheet, the write-review form, the login question, the app-rating prompt and the contest rules
 * page. Sheets are opened with SheetSteps.openSheet, and the shown screen is read with
 * SheetSteps.current. Results are checked in the views and in the default SharedPreferences, under
 * keys such as rateStatus, savedPseudo and savedMail. send fills and submits the form, then waits
 * for either outcome, and openReviewFormLoggedIn prepares the form for the rating and rules tests.
 * The default Locale is captured per test instance and restored after each test.
 */
package com.fenritec.bwt;

import static com.fenritec.bwt.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

	/**
	 * JUnit builds a new instance for each test, so this holds the default locale as it was when
	 * that test began.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/**
	 * Sheet 101 has three reviews, newest first. The third carries the owner's answer, appended
	 * after CRLF lines under the R.string.Answer heading.
	 */
	@Test
	public void allReviewsListEachReviewAndBackLeavesTheSheetsCountsAsTheyWere() {
		BwtActivity activity = TestSupport.startApp().get();
		SheetSteps.openSheet(activity, R.id.id_1, 45.208, -0.756, "101");

		activity.findViewById(R.id.buttonVoirAvis).performClick();
		assertTrue(SheetSteps.current(activity) instanceof AllAvis);
		ListView list = activity.findViewById(R.id.listViewAvisAll);
		assertEquals(3, list.getAdapter().getCount());
		assertRow(list, 0, "20/08/2024 :", "demo", "Accueil chaleureux, très belle vue sur l'estuaire.", 5);
		assertRow(list, 1, "02/07/2024 :", "Tom B.", "Lovely cellar tour, book ahead in summer.", 4);
		assertRow(list, 2, "14/06/2024 :", "Marie L.", "Visite passionnante et dégustation généreuse.\r\n\r\n\r\n"
				+ activity.getString(R.string.Answer) + "\r\n\r\nMerci Marie, à bientôt au château !", 5);

		activity.onBackPressed();
		assertTrue(SheetSteps.current(activity) instanceof PrestataireDetails);
		// On the sheet, 2 of the 3 reviews count as excellent and 1 as good. The excellent bar
		// therefore has max 3, the total, and progress 2.
		assertEquals("3 reviews", text(activity, R.id.textViewAvisNombre));
		assertEquals("2", text(activity, R.id.textViewAvisExcellent));
		assertEquals("1", text(activity, R.id.textViewAvisBien));
		ProgressBar excellent = activity.findViewById(R.id.progressBarAvisExcellent);
		assertEquals(3, excellent.getMax());
		assertEquals(2, excellent.getProgress());
	}

	@Test
	public void writeReviewLoggedInSendsNicknameCommentAndStarsAndTheSheetCountsIt() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		JSONObject account = TestSupport.logIn();
		SheetSteps.openSheet(activity, R.id.id_1, 45.042, -0.68, "105");
		int reviews = count(activity);
		int good = Integer.parseInt(text(activity, R.id.textViewAvisBien));

		activity.findViewById(R.id.buttonEcrireAvis).performClick();
		assertTrue(SheetSteps.current(activity) instanceof WriteReview);
		assertEquals(account.getString("Pseudo"), text(activity, R.id.editTextNickname));
		assertEquals(View.GONE, activity.findViewById(R.id.textViewRegle).getVisibility());
		// The nanoTime suffix makes the nickname unique, so the new review can be told apart from
		// earlier ones in row 0.
		String nickname = "Cœur de vigne " + System.nanoTime();
		((EditText) activity.findViewById(R.id.editTextNickname)).setText(nickname);
		send(activity, 4, "Très belle visite");
		assertTrue(activity.findViewById(R.id.scrollViewRate).isShown());

		// Later stores rateStatus "0" and the nickname used. The sheet then counts one more
		// review, and one more good one for the 4 stars.
		activity.findViewById(R.id.buttonReviewAppLater).performClick();
		assertEquals("0", preferences(activity).getString("rateStatus", ""));
		assertEquals(nickname, preferences(activity).getString("savedPseudo", ""));
		TestSupport.waitFor(() -> activity.findViewById(R.id.scrollView1).isShown() && count(activity) == reviews + 1);
		assertEquals(String.valueOf(good + 1), text(activity, R.id.textViewAvisBien));
		activity.findViewById(R.id.buttonVoirAvis).performClick();
		TestSupport.idle();
		// The date is skipped because it depends on the day the test runs; the expected comment
		// lacks the accent of the text that was sent.
		assertRow(activity.findViewById(R.id.listViewAvisAll), 0, null, nickname, "Tres belle visite", 4);
	}

	@Test
	public void reviewsListAndReviewFormSurviveTheActivityBeingRecreatedOrTheNetworkDropping() throws Exception {
		ActivityController<BwtActivity> controller = TestSupport.startApp();
		TestSupport.logIn();
		SheetSteps.openSheet(controller.get(), R.id.id_1, 45.208, -0.756, "101");
		controller.get().findViewById(R.id.buttonVoirAvis).performClick();
		TestSupport.idle();
		// Recreating while the review list is open brings back the Services screen, not the list.
		controller.recreate();
		TestSupport.idle();
		assertTrue(SheetSteps.current(controller.get()) instanceof Services);

		SheetSteps.openSheet(controller.get(), R.id.id_1, 45.208, -0.756, "101");
		// Offline, Write review leads to the CarnetV screen instead of the form.
		TestSupport.goOffline();
		controller.get().findViewById(R.id.buttonEcrireAvis).performClick();
		TestSupport.idle();
		assertTrue(SheetSteps.current(controller.get()) instanceof CarnetV);
	}

	@Test
	public void reviewWithoutStarsAsksForARating() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		TestSupport.logIn();
		SheetSteps.openSheet(activity, R.id.id_1, 45.042, -0.68, "105");

		activity.findViewById(R.id.buttonEcrireAvis).performClick();
		TestSupport.idle();
		((EditText) activity.findViewById(R.id.editTextComment)).setText("Pas de note");
		// The form is sent with a comment but no stars.
		activity.findViewById(R.id.buttonReviewSend).performClick();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.presta_alert_review), shadowOf(alert).getMessage().toString());
		assertTrue(SheetSteps.current(activity) instanceof WriteReview);
		assertFalse(activity.findViewById(R.id.scrollViewRate).isShown());
	}

	@Test
	public void loggedOutTheLoginQuestionOpensTheAccountScreenAndLoggingInThereLetsTheUserWrite() {
		BwtActivity activity = TestSupport.startApp().get();
		SheetSteps.openSheet(activity, R.id.id_1, 45.042, -0.68, "105");

		// The favorite control asks the same login question; the negative button dismisses it
		// without leaving the sheet.
		activity.findViewById(R.id.linearLayoutFavorite).performClick();
		assertEquals(activity.getString(R.string.connexion_mandatory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		activity.findViewById(R.id.buttonEcrireAvis).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.connexion_mandatory), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(SheetSteps.current(activity) instanceof Parameters);

		String email = "writer" + System.nanoTime() + "@mail.example";
		((EditText) activity.findViewById(R.id.editTextMail)).setText(email);
		((EditText) activity.findViewById(R.id.editTextPassword)).setText("secret");
		activity.findViewById(R.id.buttonSaveMail).performClick();
		// The test waits for the dialog that follows the login, told apart from the earlier
		// question by identity, and confirms it to return to the sheet.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> activity.findViewById(R.id.scrollView1) != null && activity.findViewById(R.id.scrollView1).isShown());
		assertEquals(email, preferences(activity).getString("savedMail", ""));

		activity.findViewById(R.id.buttonEcrireAvis).performClick();
		assertTrue(SheetSteps.current(activity) instanceof WriteReview);
		assertEquals(email.substring(0, email.indexOf('@')), text(activity, R.id.editTextNickname));
	}

	@Test
	public void ratePromptYesStoresTheAnswerAndOpensTheStorePage() throws Exception {
		BwtActivity activity = openReviewFormLoggedIn();
		send(activity, 5, "Superbe");

		activity.findViewById(R.id.buttonReviewAppYes).performClick();

		// Yes stores rateStatus "1" and starts a VIEW intent at the url_rate_app address before
		// returning to the sheet.
		assertEquals("1", preferences(activity).getString("rateStatus", ""));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(preferences(activity).getString("url_rate_app", null), store.getDataString());
		assertTrue(SheetSteps.current(activity) instanceof PrestataireDetails);
	}

	@Test
	public void ratePromptNoStoresTheAnswerSoTheNextReviewClosesWithoutAsking() throws Exception {
		BwtActivity activity = openReviewFormLoggedIn();
		send(activity, 3, "Correct");

		// No also stores "1". The second send must then end on the sheet, which shows the rating
		// prompt is not offered again.
		activity.findViewById(R.id.buttonReviewAppNo).performClick();
		assertEquals("1", preferences(activity).getString("rateStatus", ""));
		TestSupport.waitFor(() -> activity.findViewById(R.id.scrollView1).isShown());

		activity.findViewById(R.id.buttonEcrireAvis).performClick();
		TestSupport.idle();
		send(activity, 2, "Moins bien cette fois");
		assertTrue(SheetSteps.current(activity) instanceof PrestataireDetails);
	}

	@Test
	public void contestRulesOpenInFrenchAndCloseAgain() throws Exception {
		// The language is written before the app starts, so the form opens with the French rules
		// page.
		preferences(RuntimeEnvironment.getApplication()).edit().putString("savedLanguage", "fr").commit();
		BwtActivity activity = openReviewFormLoggedIn();

		activity.findViewById(R.id.textViewRegle).performClick();
		assertTrue(activity.findViewById(R.id.scrollViewRegle).isShown());
		assertFalse(activity.findViewById(R.id.scrollViewGeneral).isShown());
		// The rules page is loaded from a string against the asset base URL; its French title
		// appears as an HTML entity.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.webViewRegle)).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		assertTrue(page.data.contains("R&egrave;glement du jeu concours"));

		activity.findViewById(R.id.buttonClose).performClick();
		assertTrue(activity.findViewById(R.id.scrollViewGeneral).isShown());
		assertFalse(activity.findViewById(R.id.scrollViewRegle).isShown());
	}

	/** Fills in and sends the open review form; waits until the rating prompt shows or the sheet is back. */
	private static void send(BwtActivity activity, int stars, String comment) {
		((RatingBar) activity.findViewById(R.id.ratingBarRating)).setRating(stars);
		((EditText) activity.findViewById(R.id.editTextComment)).setText(comment);
		activity.findViewById(R.id.buttonReviewSend).performClick();
		// Either end state stops the wait: the rating prompt is shown, or the sheet is back.
		TestSupport.waitFor(() -> SheetSteps.current(activity) instanceof PrestataireDetails
				|| activity.findViewById(R.id.scrollViewRate).isShown());
	}

	private static void assertRow(ListView list, int position, String date, String nickname, String comment, int stars) {
		// ListView children exist only for visible rows, so the adapter position is shifted by the
		// first visible position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (date != null) {
			assertEquals(date, ((TextView) row.findViewById(R.id.textViewAvisDate)).getText().toString());
		}
		assertEquals(nickname, ((TextView) row.findViewById(R.id.textViewAvisPseudo)).getText().toString());
		assertEquals(comment, ((TextView) row.findViewById(R.id.textViewAvisText)).getText().toString());
		// A delta of 0 requires the exact number of stars.
		assertEquals(stars, ((RatingBar) row.findViewById(R.id.ratingBarAvisRatingBar)).getRating(), 0);
	}

	private static int count(BwtActivity activity) {
		// Takes the number before the first space: "3 reviews" gives 3.
		String text = text(activity, R.id.textViewAvisNombre);
		return Integer.parseInt(text.substring(0, text.indexOf(' ')));
	}

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Starts the app, logs a new account in and opens the review form of provider 105. */
	private static BwtActivity openReviewFormLoggedIn() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		TestSupport.logIn();
		SheetSteps.openSheet(activity, R.id.id_1, 45.042, -0.68, "105");
		activity.findViewById(R.id.buttonEcrireAvis).performClick();
		// Idling lets the form finish opening before the caller reads or fills it.
		TestSupport.idle();
		return activity;
	}
}
