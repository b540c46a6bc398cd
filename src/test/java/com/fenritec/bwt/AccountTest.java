/*
 * Robolectric tests of the account screen, the Parameters fragment inside BwtActivity. They cover
 * log-in with account creation, log-out, forgotten and changed passwords, Wi-Fi point sync and the
 * legal notices. Each test launches the app anew, and openAccountScreen reaches the screen through
 * the options menu. Actions go through sendAndWait, which clicks and waits for a dialog or toast.
 * Results are read from the default SharedPreferences keys savedMail, savedPseudo and savedId.
 * newMail yields a fresh address per call, so accounts made by earlier tests never collide.
 */
package com.fenritec.bwt;

import static com.fenritec.bwt.TestSupport.fix;
import static com.fenritec.bwt.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The counter keeps two addresses distinct even when nanoTime returns the same value.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger();
	private BwtActivity activity;

	@Before
	public void start() {
		activity = TestSupport.startApp().get();
	}

	@Test
	public void menuItemAndHomeAccountButtonOpenTheAccountScreen() {
		// The menu route shows Parameters in frameLayout1 with the log-in form visible.
		openAccountScreen();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Parameters);
		assertTrue(activity.findViewById(R.id.linearLayoutLogin).isShown());

		// Back on home, the pad button does not swap fragments: it starts ParametersActivity.
		// Robolectric only records the intent, so the test builds that activity from it.
		activity.getSupportFragmentManager().popBackStack();
		TestSupport.idle();
		activity.findViewById(R.id.imageButtonParametersPad).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ParametersActivity.class.getName(), intent.getComponent().getClassName());
		ParametersActivity screen = Robolectric.buildActivity(ParametersActivity.class, intent).setup().get();
		assertTrue(screen.findViewById(R.id.editTextMail).isShown());
		assertTrue(screen.findViewById(R.id.buttonSaveMail).isShown());
	}

	@Test
	public void newAddressYesKeepsTheAccountThenPasswordsAndAddressesAreChecked() {
		String mail = newMail();
		openAccountScreen();
		// The first log-in of an unknown address asks whether to keep the new account; the message
		// has {MAIL} replaced by the address.
		AlertDialog question = logIn(mail, "secret");
		assertEquals(activity.getString(R.string.new_mail_created).replace("{MAIL}", mail), message(question));
		click(question.getButton(AlertDialog.BUTTON_POSITIVE));
		SharedPreferences prefs = prefs();
		assertEquals(mail, prefs.getString("savedMail", ""));
		// The pseudo is the part before '@'; for acc123-1@… it is acc123-1.
		assertEquals(mail.substring(0, mail.indexOf('@')), prefs.getString("savedPseudo", ""));
		assertTrue(prefs.getString("savedId", "").matches("\\d+"));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Services);
		openAccountScreen();
		assertEquals(activity.getString(R.string.connected_with) + " " + mail, text(activity, R.id.connected_with));

		// The id is kept to check that logging in again returns the same account.
		String id = prefs.getString("savedId", "");
		logOut();
		// A wrong password gives the identifiant_incorrect dialog; the right one gives
		// parameters_email_saved and restores the same id.
		assertEquals(activity.getString(R.string.identifiant_incorrect), message(logIn(mail, "wrong")));
		assertEquals(activity.getString(R.string.parameters_email_saved), message(logIn(mail, "secret")));
		assertEquals(mail, prefs.getString("savedMail", ""));
		assertEquals(id, prefs.getString("savedId", ""));
		assertTrue(activity.findViewById(R.id.linearLayoutDisconnect).isShown());

		logOut();
		// With no '@', a toast wraps the typed text between the two error strings, each joined
		// with a space.
		logIn("not-an-address", "secret");
		assertEquals(activity.getString(R.string.parameters_error_1006_1) + " not-an-address "
				+ activity.getString(R.string.parameters_error_1006_2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newAddressNoDeletesTheAccount() {
		String mail = newMail();
		openAccountScreen();
		// "No" deletes the account: nothing is saved, and the next log-in with another password is
		// again treated as a new address.
		click(logIn(mail, "secret").getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("", prefs().getString("savedMail", ""));
		// the deleted account is made anew on the next log-in
		assertEquals(activity.getString(R.string.new_mail_created).replace("{MAIL}", mail), message(logIn(mail, "other")));
	}

	@Test
	public void aPasswordWithSpacesAndPercentReachesTheServerIntact() throws Exception {
		String mail = newMail();
		openAccountScreen();
		AlertDialog question = logIn(mail, "my 100% secret");
		assertEquals(activity.getString(R.string.new_mail_created).replace("{MAIL}", mail), message(question));
		click(question.getButton(AlertDialog.BUTTON_POSITIVE));
		// The password must be percent-encoded into the path: space becomes %20 and % becomes %25,
		// so "my 100% secret" becomes my%20100%25%20secret. "Is_created":false shows the account
		// already exists under that exact password.
		assertTrue(TestSupport.get("AccountService.svc/Authentification/" + mail + ",my%20100%25%20secret").contains("\"Is_created\":false"));
	}

	@Test
	public void withTheServerUnreachableLogInAndForgotPasswordSayNoNetworkAndSaveNothing() {
		openAccountScreen();
		// The server is cut only after the screen is open, so the failure comes from the log-in
		// call itself.
		TestSupport.serviceUnreachable();
		logIn(newMail(), "secret");
		assertEquals(activity.getString(R.string.alert_no_network), ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("savedId", ""));
		assertTrue(activity.findViewById(R.id.linearLayoutLogin).isShown());

		activity.findViewById(R.id.buttonForgotPassword).performClick();
		setText(R.id.editTextForgotMail, newMail());
		// The dialog seen before the send is kept, and assertSame then shows that no new dialog
		// opened.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		sendAndWait(R.id.buttonSendForgotPassword);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.alert_no_network), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.scrollViewForgotPassword).isShown());
	}

	@Test
	public void logOutClearsTheAccountAndShowsTheLogInForm() {
		// createAccount leaves the app on home, so the account screen is opened again.
		createAccount(newMail(), "secret");
		openAccountScreen();
		logOut();
		assertTrue(activity.findViewById(R.id.linearLayoutLogin).isShown());
		assertTrue(!activity.findViewById(R.id.linearLayoutDisconnect).isShown());
		// The default "x" makes "" prove the keys were written as empty strings, not merely
		// absent.
		assertEquals("", prefs().getString("savedId", "x"));
		assertEquals("", prefs().getString("savedMail", "x"));
		assertEquals("", prefs().getString("savedPseudo", "x"));
	}

	@Test
	public void forgotPasswordConfirmsAKnownAddressAndRejectsAnUnknownOne() {
		String mail = newMail();
		createAccount(mail, "secret");
		openAccountScreen();
		// Logging out, in and out again brings back the log-in form, which holds the
		// forgot-password button.
		logOut();
		logIn(mail, "secret");
		logOut();
		activity.findViewById(R.id.buttonForgotPassword).performClick();
		assertTrue(activity.findViewById(R.id.scrollViewForgotPassword).isShown());

		String unknown = newMail();
		setText(R.id.editTextForgotMail, unknown);
		sendAndWait(R.id.buttonSendForgotPassword);
		assertEquals(activity.getString(R.string.parameters_error_1006_1) + " " + unknown + " "
				+ activity.getString(R.string.parameters_error_1006_2), ShadowToast.getTextOfLatestToast());

		setText(R.id.editTextForgotMail, mail);
		AlertDialog done = sendAndWait(R.id.buttonSendForgotPassword);
		assertEquals(activity.getString(R.string.confirm_forgot_password_confirm_mail), message(done));
		click(done.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(activity.findViewById(R.id.scrollViewGeneral).isShown());
		assertTrue(!activity.findViewById(R.id.scrollViewForgotPassword).isShown());
		// After the confirmation the general view is back and the user is still logged out.
		assertEquals("", prefs().getString("savedId", ""));
	}

	@Test
	public void changePasswordWithTheRightOldOneThenLogsInWithTheNewOne() {
		String mail = newMail();
		createAccount(mail, "secret");
		openAccountScreen();
		activity.findViewById(R.id.buttonChangePassword).performClick();
		assertTrue(activity.findViewById(R.id.scrollViewChangePassword).isShown());
		// The change-password form is pre-filled with the logged-in address.
		assertEquals(mail, text(activity, R.id.editTextMail1));
		setText(R.id.editOldTextPassword, "secret");
		setText(R.id.editNewTextPassword, "changed");
		assertEquals(activity.getString(R.string.confirm_change_password), message(sendAndWait(R.id.buttonSendNewPassword)));
		assertTrue(activity.findViewById(R.id.scrollViewGeneral).isShown());

		logOut();
		// Once the change succeeds the old password is refused.
		assertEquals(activity.getString(R.string.identifiant_incorrect), message(logIn(mail, "secret")));
		assertEquals(activity.getString(R.string.parameters_email_saved), message(logIn(mail, "changed")));
	}

	@Test
	public void changePasswordRejectsAWrongOldPasswordAndAnUnknownAddress() {
		String mail = newMail();
		createAccount(mail, "secret");
		openAccountScreen();
		activity.findViewById(R.id.buttonChangePassword).performClick();
		setText(R.id.editOldTextPassword, "wrong");
		setText(R.id.editNewTextPassword, "changed");
		assertEquals(activity.getString(R.string.identifiant_incorrect), message(sendAndWait(R.id.buttonSendNewPassword)));
		assertTrue(activity.findViewById(R.id.scrollViewGeneral).isShown());

		activity.findViewById(R.id.buttonChangePassword).performClick();
		String unknown = newMail();
		setText(R.id.editTextMail1, unknown);
		setText(R.id.editOldTextPassword, "secret");
		setText(R.id.editNewTextPassword, "changed");
		sendAndWait(R.id.buttonSendNewPassword);
		assertEquals(activity.getString(R.string.parameters_error_1006_1) + " " + unknown + " "
				+ activity.getString(R.string.parameters_error_1006_2), ShadowToast.getTextOfLatestToast());
		logOut();
		assertEquals(activity.getString(R.string.parameters_email_saved), message(logIn(mail, "secret")));
	}

	@Test
	public void syncWifiPointsStoresThemAndConfirms() {
		openAccountScreen();
		activity.findViewById(R.id.buttonSyncWifi).performClick();
		// fix is called with coordinates after the tap, and the wait polls until the success toast
		// appears.
		fix(activity, 44.84, -0.57);
		TestSupport.waitFor(() -> activity.getString(R.string.wifi_sync_ok).equals(ShadowToast.getTextOfLatestToast()));

		DBAdapter db = new DBAdapter(activity);
		db.open();
		Cursor stored = db.recupererWifiPoint();
		// The json column of every stored row is concatenated so place names can be searched
		// across all rows.
		StringBuilder json = new StringBuilder();
		while (stored.moveToNext()) {
			json.append(stored.getString(stored.getColumnIndex("json")));
		}
		int count = stored.getCount();
		stored.close();
		db.close();
		assertTrue(count >= 8);
		assertTrue(json.toString().contains("Cave du Vieux Port"));
		assertTrue(json.toString().contains("Point Info Pauillac"));
	}

	@Test
	public void legalNoticesOpenAndClose() {
		openAccountScreen();
		assertEquals(activity.getString(R.string.mentions_legales), text(activity, R.id.textViewMentions));
		activity.findViewById(R.id.textViewMentions).performClick();
		assertTrue(activity.findViewById(R.id.scrollViewMentions).isShown());
		assertTrue(!activity.findViewById(R.id.scrollViewGeneral).isShown());
		// The notices are loaded as HTML data with a base URL, so the page text keeps its HTML
		// entities.
		String page = shadowOf((WebView) activity.findViewById(R.id.webViewMentions)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Mentions l&eacute;gales"));

		activity.findViewById(R.id.buttonClose).performClick();
		assertTrue(activity.findViewById(R.id.scrollViewGeneral).isShown());
		assertTrue(!activity.findViewById(R.id.scrollViewMentions).isShown());
	}

	/**
	 * A RoboMenu is inflated from the real menu resource, and its item is passed straight to
	 * onOptionsItemSelected. idle then lets the fragment transaction run.
	 */
	private void openAccountScreen() {
		Menu menu = new RoboMenu(activity);
		activity.getMenuInflater().inflate(R.menu.menu, menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.menuParameters));
		TestSupport.idle();
	}

	/** Makes the account of a new address through the account screen and keeps it (Yes). */
	private void createAccount(String mail, String password) {
		openAccountScreen();
		// The positive button ("Yes") keeps the new account.
		click(logIn(mail, password).getButton(AlertDialog.BUTTON_POSITIVE));
	}

	private AlertDialog logIn(String mail, String password) {
		setText(R.id.editTextMail, mail);
		setText(R.id.editTextPassword, password);
		return sendAndWait(R.id.buttonSaveMail);
	}

	private void logOut() {
		activity.findViewById(R.id.buttonDisconnect).performClick();
	}

	/** Clicks the button and waits for the answer: a new alert dialog or a new toast. */
	private AlertDialog sendAndWait(int button) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Toast toast = ShadowToast.getLatestToast();
		activity.findViewById(button).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before || ShadowToast.getLatestToast() != toast);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(View button) {
		button.performClick();
		// idle lets work posted by the click finish before the next step.
		TestSupport.idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private void setText(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private static String newMail() {
		// The address is built from nanoTime and the counter, e.g. acc<nanos>-3 followed by the
		// domain.
		return "acc" + System.nanoTime() + "-" + COUNT.incrementAndGet() + "@mail.example";
	}
}
