/*
 * Walks the app's first start through the intro to the speakers list, then restarts and checks
 * that a later start skips the intro. It uses StandInTestBase's helpers: startApp, view,
 * swipeLeft, next, waitFor, visibleTexts, stopAll and startStandIns.
 */
package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.CheckBox;

import com.obrafen.philips.speakerset.intro.IntroActivity;
import com.obrafen.philips.speakerset.intro.IntroNewOrExistingActivity;

import org.junit.Test;

/**
 * The first start goes through the intro to the privacy page, accepting it leads to
 * the new-or-existing choice and the speakers list; a later start goes straight to MainActivity.
 */
public class AppStartTest extends StandInTestBase {

	@Test
	public void firstStartGoesThroughIntroAndLaterStartsGoStraightToMain() throws Exception {
		Activity intro = startApp();
		assertTrue(intro instanceof IntroActivity);
		ViewPager pager = view(intro, R.id.fragment_viewpager);
		// The pager starts on page 0 and each swipe moves it one page, so four swipes reach the
		// last page, index 4.
		assertEquals(5, pager.getAdapter().getCount());
		for (int page = 1; page < 5; page++) {
			swipeLeft(pager);
			assertEquals(page, pager.getCurrentItem());
		}
		Button getStarted = view(intro, R.id.btnGetStarted);
		// Get Started stays disabled until the privacy checkbox is ticked, so the assertion fails
		// if the button can be pressed too early.
		assertFalse(getStarted.isEnabled());
		((CheckBox) view(intro, R.id.checkbox_PrivacyPolicyUserAccept)).performClick();
		assertTrue(getStarted.performClick());

		Activity choice = next(2000);
		assertTrue(choice instanceof IntroNewOrExistingActivity);
		assertTrue(view(choice, R.id.fragment_wifisetupexistingspeaker_bn).performClick());
		MainActivity main = (MainActivity) next(2000);
		assertTrue(waitFor(() -> visibleTexts(main).contains("Kitchen"), 20000));

		stopAll();
		startStandIns();
		assertTrue(startApp() instanceof MainActivity);
	}
}
