/*
 * Robolectric tests of the screen the app opens on. Online it shows the Services fragment with its
 * seven category rows, the search field and the home tab lit; offline it shows CarnetV's
 * not-logged panel with the online-only tabs disabled. Each test launches through
 * TestSupport.startApp.
 */
package com.fenritec.bwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void onlineStartShowsHomeWithCategoriesSearchAndHomeHighlighted() {
		BwtActivity activity = TestSupport.startApp().get();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof Services);
		List<String> texts = TestSupport.shownTexts(activity.getWindow().getDecorView());
		for (int name : new int[] {R.string.service_chateaux_et_caves, R.string.service_restaurants_bars,
				R.string.service_hebergement, R.string.service_points_information, R.string.service_visiter,
				R.string.service_evenements, R.string.service_experiences}) {
			assertTrue(texts.contains(activity.getString(name)));
		}
		assertTrue(activity.findViewById(R.id.editTextServicesSearch).isShown());
		// The lit tab shows in its background alpha: 255 for the current tab, 60 for each dimmed
		// one.
		assertEquals(255, activity.findViewById(R.id.button1).getBackground().getAlpha());
		for (int other : new int[] {R.id.button3, R.id.button5, R.id.button6, R.id.button7}) {
			assertEquals(60, activity.findViewById(other).getBackground().getAlpha());
		}
	}

	@Test
	public void offlineStartShowsThePortfolioNotLoggedAndDisablesOnlineSections() {
		// This must come before the launch, since the opening screen follows the network state at
		// start.
		TestSupport.goOffline();

		BwtActivity activity = TestSupport.startApp().get();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout1) instanceof CarnetV);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayoutPortfolioNotLogged).getVisibility());
		assertFalse(activity.findViewById(R.id.button1).isEnabled());
		assertFalse(activity.findViewById(R.id.button6).isEnabled());
		assertFalse(activity.findViewById(R.id.button7).isEnabled());
		// The wifi tab stays enabled offline; WifiTest shows it then lists the points already
		// stored.
		assertTrue(activity.findViewById(R.id.button5).isEnabled());
		assertEquals(255, activity.findViewById(R.id.button3).getBackground().getAlpha());
	}
}
