package com.obrafen.philips.speakerset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;

import com.obrafen.philips.speakerset.intro.IntroActivity;
import com.obrafen.philips.speakerset.intro.IntroNewOrExistingActivity;

import org.junit.Test;

/**
 * J1, J2, J4: the first start goes through the intro to the privacy page, accepting it leads to
 * the new-or-existing choice and the speakers list; a later start goes straight to MainActivity.
 */
public class AppStartTest extends StandInTestBase {

	@Test
	public void firstStartGoesThroughIntroAndLaterStartsGoStraightToMain() throws Exception {
		Activity intro = startApp();
		assertTrue(intro instanceof IntroActivity);
		ViewPager pager = view(intro, R.id.fragment_viewpager);
		assertEquals(5, pager.getAdapter().getCount());
		for (int page = 1; page < 5; page++) {
			swipeLeft(pager);
			assertEquals(page, pager.getCurrentItem());
		}
		Button getStarted = view(intro, R.id.btnGetStarted);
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

	/** A finger drag from the right edge to the left one, as a user swipes to the next page. */
	private void swipeLeft(ViewPager pager) {
		int w = pager.getWidth(), y = pager.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		for (int i = 0; i < 20; i++) idle();
	}
}
