package com.obrafen.philips.speakerset;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;

import com.obrafen.philips.speakerset.intro.IntroActivity;

import org.junit.Test;

import java.util.List;

/**
 * The README's start command (not a test: Surefire runs it only when named):
 *   mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=60
 * Starts the stand-in speakers and the app from SplashActivity under Robolectric as a user does:
 * the first start goes through the intro (swipes, accepts the privacy policy, "Existing speaker"),
 * then MainActivity's speakers list. It keeps running for start.seconds, printing the visible
 * texts of the screen every few seconds.
 */
public class AppStart extends StandInTestBase {

	@Test
	public void start() throws Exception {
		long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 60);
		Activity a = startApp();
		show(a);
		if (a instanceof IntroActivity) {
			ViewPager pager = view(a, R.id.fragment_viewpager);
			while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
				swipeLeft(pager);
				show(a);
			}
			((CheckBox) view(a, R.id.checkbox_PrivacyPolicyUserAccept)).performClick();
			view(a, R.id.btnGetStarted).performClick();
			a = next(5000);
			show(a);
			view(a, R.id.fragment_wifisetupexistingspeaker_bn).performClick();
			a = next(5000);
		}
		final Activity main = a;
		List<String> last = null;
		while (System.currentTimeMillis() < end) {
			waitFor(() -> false, 3000);
			List<String> now = visibleTexts(main);
			if (!now.equals(last)) show(main);
			last = now;
		}
	}

	private static void show(Activity a) {
		System.out.println("[" + a.getClass().getSimpleName() + "] " + visibleTexts(a));
	}
}
