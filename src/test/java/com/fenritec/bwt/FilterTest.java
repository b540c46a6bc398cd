/*
 * Robolectric tests of the result filter screens and the close-to map category filter. Filter rows
 * are found by view ids equal to their type ids from ConfigurationSpecificFilters (30, 42, 45…).
 * The languages row is 10001 and the opening dates row is 10002. Tapping a row starts
 * PrestaFilterChoice, which the test builds from the recorded intent; choose then feeds its result
 * back to BwtActivity. Outcomes are checked on screen, in the default SharedPreferences (filters,
 * dateStartSaved, dateEndSaved, mapFilters) and in TestSupport.request(). The tall h1500dp screen
 * is meant to lay out every list row reached through getChildAt.
 */
package com.fenritec.bwt;

import static com.fenritec.bwt.TestSupport.fix;
import static com.fenritec.bwt.TestSupport.names;
import static com.fenritec.bwt.TestSupport.openCategory;
import static com.fenritec.bwt.TestSupport.request;
import static com.fenritec.bwt.TestSupport.results;
import static com.fenritec.bwt.TestSupport.text;
import static com.fenritec.bwt.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The results' filter screens (PrestaFilter, PrestaFilterChoice, PrestaFilterOpenDate) and close-to's CarteFiltres. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class FilterTest {

	/**
	 * The map filter intent is kept between openMapFilters and returnResult so the result is
	 * matched to the right request.
	 */
	private Intent mapFiltersIntent;

	@Before
	@After
	public void resetStatics() {
		// Static state is reset both before and after each test, so chosen filters do not carry
		// over.
		TestSupport.resetStatics();
	}

	@Test
	public void filterScreenListsTheCategoryTypes() {
		BwtActivity activity = TestSupport.startApp().get();
		openCategory(activity, R.id.id_1);

		activity.findViewById(R.id.buttonFilters).performClick();
		TestSupport.idle();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof PrestaFilter);
		assertEquals("CASTLES AND CELLARS", title(activity));
		// The first three rows are category 1's types 42, 45 and 46. Languages and dates are added
		// rows not listed in the configuration.
		assertEquals(Arrays.asList("Accessibility labels", "Maximum price", "Pets allowed", "Spoken languages", "Opening dates"),
				TestSupport.shownTexts(activity.findViewById(R.id.tableLayoutFilters)));
	}

	@Test
	public void starLevelAndLanguageShowOnTheirRowsAndSeeAllSearchesWithThem() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		openCategory(activity, R.id.id_3);
		// The radius list's item at position 3 is chosen first so that the category starts with
		// four results.
		activity.findViewById(R.id.buttonRadius).performClick();
		((ListView) activity.findViewById(R.id.listViewRadius)).performItemClick(null, 3, 3);
		results(activity);
		assertEquals("ACCOMMODATION (4)", title(activity));
		activity.findViewById(R.id.buttonFilters).performClick();
		TestSupport.idle();

		// Position 1 of type 30 is "4 *" (id 202). It reveals types 31 and 32, whose value rows
		// are still blank ("   ").
		choose(activity, 30, 1);
		assertEquals(Arrays.asList("Accessibility labels", "Stars", "4 *", "    Hotel 4 *", "   ", "    Maximum price 4 *", "   ",
				"Spoken languages", "Opening dates"), TestSupport.shownTexts(activity.findViewById(R.id.tableLayoutFilters)));
		choose(activity, 10001, 9);
		assertEquals(R.drawable.en_gb, flagOnLanguageRow(activity));

		activity.findViewById(R.id.buttonFiltersSeeAll).performClick();
		results(activity);
		assertEquals("ACCOMMODATION (1)", title(activity));
		assertEquals(Arrays.asList("Hôtel Les Quais Dorés"), names(activity));
		// The request carries the star item id 202 as the type filter, and the chosen language
		// under Langues.
		assertEquals("202", request().getString("FiltreTypeList"));
		assertEquals("189", request().getString("Langues"));

		activity.findViewById(R.id.buttonFilters).performClick();
		TestSupport.idle();
		// Reopened, the screen restores the chosen level and its two rows, while the 5 * row (type
		// 9) stays hidden.
		assertEquals("4 *", ((TextView) activity.findViewById(30).findViewById(R.id.textViewFilterValue)).getText().toString());
		assertTrue(activity.findViewById(31).isShown() && activity.findViewById(32).isShown());
		assertFalse(activity.findViewById(9).isShown());
		assertEquals(R.drawable.en_gb, flagOnLanguageRow(activity));
	}

	@Test
	public void starLevelDiscardsTheValuesChosenBeforeIt() throws Exception {
		BwtActivity activity = openFilters(R.id.id_3);

		// The language chosen before the star level is dropped: only the star entry is saved and
		// Langues is sent empty.
		choose(activity, 10001, 9);
		choose(activity, 30, 1);
		activity.findViewById(R.id.buttonFiltersSeeAll).performClick();
		results(activity);

		assertEquals("[{\"idFilter\":\"30\",\"id\":\"202\",\"label\":\"4 *\"}]", pref("filters"));
		assertEquals("", request().getString("Langues"));
	}

	@Test
	public void accessibilityLabelSendsItsWholeGroupOfIds() throws Exception {
		BwtActivity activity = openFilters(R.id.id_1);

		// Position 0 of type 42 is item 380; the request sends several ids for that one choice.
		choose(activity, 42, 0);
		assertEquals("Hearing impairment", ((TextView) activity.findViewById(42).findViewById(R.id.textViewFilterValue)).getText().toString());
		activity.findViewById(R.id.buttonFiltersSeeAll).performClick();
		results(activity);

		assertEquals("380,397,398,400,410", request().getString("FiltreTypeList"));
		assertEquals(Arrays.asList("Cave du Vieux Port"), names(activity));
	}

	@Test
	public void chosenValueTappedAgainIsClearedAndNotSent() throws Exception {
		BwtActivity activity = openFilters(R.id.id_1);
		choose(activity, 45, 0);
		TextView value = activity.findViewById(45).findViewById(R.id.textViewFilterValue);
		assertEquals("10 €", value.getText().toString());

		// Tapping the row again opens the chooser with the current value checked at position 0.
		// Tapping that value clears it, and here the result is delivered explicitly as RESULT_OK.
		activity.findViewById(45).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Activity chooser = Robolectric.buildActivity(PrestaFilterChoice.class, intent).setup().get();
		ListView values = chooser.findViewById(R.id.listViewFiltersList);
		assertEquals(0, values.getCheckedItemPosition());
		values.performItemClick(values.getChildAt(0), 0, 0);
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		TestSupport.idle();
		assertEquals("", value.getText().toString());

		activity.findViewById(R.id.buttonFiltersSeeAll).performClick();
		results(activity);
		// null here means the filters key is absent, and the request has no FiltreTypeList key at
		// all.
		assertNull(pref("filters"));
		assertFalse(request().has("FiltreTypeList"));
		assertEquals("CASTLES AND CELLARS (2)", title(activity));
	}

	@Test
	public void datesScreenTakesStartAndEndAndRefusesAnEndBeforeTheStart() {
		BwtActivity activity = openDatesScreen();

		DatePickerDialog start = pickDate(activity, R.id.buttonStartAt);
		// The picker titles come from start_at and end_at, the resources the date screen passes
		// in.
		assertEquals(activity.getString(R.string.start_at), shadowOf(start).getTitle().toString());
		set(start, 2030, 5, 10);
		// Month 5 is June, so 2030, 5, 10 displays as 06/10/2030 (month/day/year).
		assertEquals("06/10/2030", text(activity, R.id.textViewStartAt));

		DatePickerDialog end = pickDate(activity, R.id.buttonEndAt);
		assertEquals(activity.getString(R.string.end_at), shadowOf(end).getTitle().toString());
		set(end, 2030, 5, 1);
		// An end before the start gives the end_date_error toast, leaves the end blank and saves
		// no dateEndSaved.
		assertEquals(activity.getString(R.string.end_date_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(activity, R.id.textViewEndAt));
		assertNull(pref("dateEndSaved"));

		set(pickDate(activity, R.id.buttonEndAt), 2030, 5, 20);
		assertEquals("06/20/2030", text(activity, R.id.textViewEndAt));
		activity.findViewById(R.id.buttonDateValidate).performClick();
		TestSupport.idle();
		// After validation the dates row summarises the range under its label.
		assertEquals(Arrays.asList("Opening dates", "From 06/10/2030 to 06/20/2030"), TestSupport.shownTexts(activity.findViewById(10002)));
	}

	@Test
	public void bothDatesScreensRefuseAStartAfterTheSavedEnd() {
		BwtActivity activity = openDatesScreen();
		set(pickDate(activity, R.id.buttonStartAt), 2030, 5, 10);
		set(pickDate(activity, R.id.buttonEndAt), 2030, 5, 20);
		activity.findViewById(R.id.buttonDateValidate).performClick();
		TestSupport.idle();
		// With the saved range 06/10 to 06/20, the dates screen is opened again from row 10002.
		activity.findViewById(10002).performClick();
		TestSupport.idle();

		startAfterTheEndIsRefused(activity);
		set(pickDate(activity, R.id.buttonStartAt), 2030, 5, 20);
		// A start equal to the saved end is accepted and saved.
		assertEquals("06/20/2030", pref("dateStartSaved"));
		// The same refusal is checked after frameLayout1 is switched to PrestaFilterLanguages.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout1, new PrestaFilterLanguages()).commit();
		TestSupport.idle();
		startAfterTheEndIsRefused(activity);
	}

	@Test
	public void choicesPendingWhenTheDatesScreenOpensAreKept() throws Exception {
		BwtActivity activity = openFilters(R.id.id_1);
		choose(activity, 45, 0);
		activity.findViewById(R.id.buttonFiltersSeeAll).performClick();
		results(activity);
		activity.findViewById(R.id.buttonFilters).performClick();
		TestSupport.idle();

		// Type 42 is chosen but not yet applied. The visit to the dates screen must keep it next
		// to the already applied 45, and both end up in the saved filters.
		choose(activity, 42, 0);
		activity.findViewById(10002).performClick();
		TestSupport.idle();
		activity.findViewById(R.id.buttonDateValidate).performClick();
		TestSupport.idle();
		assertEquals("Hearing impairment", ((TextView) activity.findViewById(42).findViewById(R.id.textViewFilterValue)).getText().toString());
		activity.findViewById(R.id.buttonFiltersSeeAll).performClick();
		results(activity);
		assertTrue(pref("filters").contains("\"idFilter\":\"42\"") && pref("filters").contains("\"idFilter\":\"45\""));
	}

	@Test
	public void activityRecreatedOnTheFilterScreenStartsAgainAtHome() {
		ActivityController<BwtActivity> controller = TestSupport.startApp();
		openCategory(controller.get(), R.id.id_1);
		controller.get().findViewById(R.id.buttonFilters).performClick();
		TestSupport.idle();

		// Recreating the activity on the filter screen brings back the home Services fragment.
		controller.recreate();
		TestSupport.idle();
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Services);
	}

	@Test
	public void closeToMapFilterSendsTheTickedCategoriesToThePage() throws Exception {
		BwtActivity activity = TestSupport.startApp().get();
		activity.findViewById(R.id.button6).performClick();
		TestSupport.idle();
		// Coordinates are fixed before results so the close-to page can load its map.
		fix(activity, 44.843, -0.575);
		results(activity);
		assertTrue(activity.findViewById(R.id.buttonMainShowFilters).isShown());

		ListView categories = openMapFilters(activity);
		// All seven categories start ticked.
		assertEquals(7, categories.getCheckedItemCount());
		// List positions follow the category order 1, 2, 3, 4, 5, 6, 41, so unticking positions 1
		// and 6 turns ids 2 and 41 false in the sent map.
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		categories.performItemClick(categories.getChildAt(6), 6, 6);
		((Activity) categories.getContext()).findViewById(R.id.buttonCarteFiltreSend).performClick();
		returnResult(activity, categories);

		String sent = "{\"1\":true,\"2\":false,\"3\":true,\"4\":true,\"5\":true,\"6\":true,\"41\":false}";
		WebView map = activity.findViewById(R.id.webViewCloseToLarge);
		assertTrue(map.isShown());
		// The choice reaches the page as a javascript: URL calling displayMarkerCategory, and the
		// same map is saved under mapFilters.
		assertEquals("javascript:displayMarkerCategory(" + sent + ")", shadowOf(map).getLastLoadedUrl());
		assertEquals(sent, pref("mapFilters"));

		// Reopened, the list shows the saved state with five ticked rows. Cancel then discards the
		// new tick and leaves mapFilters as it was.
		categories = openMapFilters(activity);
		assertFalse(categories.isItemChecked(1) || categories.isItemChecked(6));
		assertEquals(5, categories.getCheckedItemCount());
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		((Activity) categories.getContext()).findViewById(R.id.buttonCarteFiltreCancel).performClick();
		returnResult(activity, categories);
		assertEquals(sent, pref("mapFilters"));
	}

	private ListView openMapFilters(BwtActivity activity) {
		activity.findViewById(R.id.buttonMainShowFilters).performClick();
		mapFiltersIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CarteFiltres.class.getName(), mapFiltersIntent.getComponent().getClassName());
		return Robolectric.buildActivity(CarteFiltres.class, mapFiltersIntent).setup().get().findViewById(R.id.listViewCarteFiltres);
	}

	private void returnResult(BwtActivity activity, ListView categories) {
		Activity filters = (Activity) categories.getContext();
		// The send and cancel buttons must finish CarteFiltres before its result is handed back.
		assertTrue(filters.isFinishing());
		shadowOf(activity).receiveResult(mapFiltersIntent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
		TestSupport.idle();
	}

	/** Opens the filter row, taps the value at position in PrestaFilterChoice and hands its result back. */
	private static void choose(BwtActivity activity, int row, int position) {
		activity.findViewById(row).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The chooser gets the row's type id as its "id" extra.
		assertEquals(row, intent.getIntExtra("id", 0));
		Activity chooser = Robolectric.buildActivity(PrestaFilterChoice.class, intent).setup().get();
		ListView values = chooser.findViewById(R.id.listViewFiltersList);
		values.performItemClick(values.getChildAt(position), position, position);
		assertTrue(chooser.isFinishing());
		shadowOf(activity).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		TestSupport.idle();
	}

	private static int flagOnLanguageRow(BwtActivity activity) {
		ImageView flag = activity.findViewById(10001).findViewById(R.id.imageViewFilterValue);
		// getCreatedFromResId gives the drawable resource the flag was made from.
		return shadowOf(flag.getDrawable()).getCreatedFromResId();
	}

	/** The app's start, a home category row, then its filters. */
	private static BwtActivity openFilters(int category) {
		BwtActivity activity = TestSupport.startApp().get();
		openCategory(activity, category);
		activity.findViewById(R.id.buttonFilters).performClick();
		TestSupport.idle();
		return activity;
	}

	/** Home's first category, its filters, then the opening dates row. */
	private static BwtActivity openDatesScreen() {
		BwtActivity activity = openFilters(R.id.id_1);
		activity.findViewById(10002).performClick();
		TestSupport.idle();
		return activity;
	}

	/** On the dates screen shown, a start after the saved end shows the error and keeps the saved start. */
	private static void startAfterTheEndIsRefused(BwtActivity activity) {
		String start = text(activity, R.id.textViewStartAt);
		// Toasts are cleared so that the error toast found next must come from this pick.
		ShadowToast.reset();
		set(pickDate(activity, R.id.buttonStartAt), 2030, 5, 25);
		assertEquals(activity.getString(R.string.end_date_error), ShadowToast.getTextOfLatestToast());
		assertEquals(start, text(activity, R.id.textViewStartAt));
		assertEquals(start, pref("dateStartSaved"));
	}

	private static DatePickerDialog pickDate(BwtActivity activity, int button) {
		activity.findViewById(button).performClick();
		TestSupport.idle();
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	private static void set(DatePickerDialog dialog, int year, int month, int day) {
		// updateDate followed by the positive button fires onDateSet just as a user confirmation
		// does.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	private static String pref(String key) {
		// The null default lets tests tell an absent key from an empty value.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}
}
