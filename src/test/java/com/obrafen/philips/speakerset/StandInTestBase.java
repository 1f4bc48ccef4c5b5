package com.obrafen.philips.speakerset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obrafen.philips.speakerset.intro.IntroActivity;
import com.obrafen.philips.speakerset.intro.IntroNewOrExistingActivity;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirService;
import com.philips.mrslib.Generation2.NetRemoteDiscoveryController;
import com.pritelor.NetRemoteLib.NetRemote;
import com.syriren.alf.core.logging.LoggingManager;
import com.syriren.alf.wifi.CustomWifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.Speaker;
import standin.Speakers;

/**
 * Base of the app-level tests: the stand-in speakers (stubs/) run for each test, the app starts
 * from SplashActivity as a user starts it, the activities it starts are followed, and the
 * library's singletons are reset afterwards. Android's clock moves with real time while waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTestBase.RegisteredReceiver.class)
public abstract class StandInTestBase {

	/**
	 * Android drops a broadcast for a receiver unregistered before it is delivered (a fragment
	 * that has gone); Robolectric delivers it to every receiver registered when it was sent.
	 */
	@Implements(BroadcastReceiver.class)
	public static class RegisteredReceiver extends ShadowBroadcastReceiver {
		@RealObject BroadcastReceiver receiver;

		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
				if (w.broadcastReceiver == receiver) {
					super.onReceive(context, intent, abort);
					return;
				}
		}
	}

	protected static final long STEP_MS = 50;

	protected Speakers speakers;
	protected Application app;
	protected final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();

	/** The stand-ins' data file; a test may use a copy. */
	protected String dataFile() {
		return "stubs/speakers.txt";
	}

	@Before
	public void startStandIns() throws Exception {
		System.setProperty("netremote.ssdp.interface", "lo");
		speakers = Speakers.start(dataFile());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopAll() throws Exception {
		try {
			for (ActivityController<? extends Activity> c : activities) {
				try {
					c.pause().stop().destroy();
				} catch (RuntimeException e) {
					// already past that state
				}
			}
			activities.clear();
			if (AirService.instance() != null) {
				// A speaker playing from the phone polls its renderer, and would go on into the next test's stand-in.
				for (AirDMR d : AirController.instance().getOnlineDMRs())
					if (d.getQueueSize() > 0) d.stop();
				AirController.instance().shutdown();
			}
			NetRemote netRemote = (NetRemote) getStatic(NetRemoteDiscoveryController.class, "mNetRemote");
			if (netRemote != null) netRemote.close();
		} finally {
			speakers.stop();
			Thread.sleep(300);	// requests already under way end (refused) with the old singletons
			resetStatics();
		}
	}

	/** The statics the app and its libraries keep for the process's lifetime (no shutdown path clears them). */
	private static void resetStatics() throws Exception {
		setStatic(AirController.class, "_instance", null);
		setStatic(AirService.class, "_instance", null);
		setStatic(AirService.class, "mDiscoveryController", null);
		setStatic(AirService.class, "mPreferences", null);
		setStatic(AirService.class, "mPreviouslyFoundPhilipsDMR", false);
		setStatic(AirService.class, "mCurrentTrackID", null);
		setStatic(NetRemoteDiscoveryController.class, "mNetRemote", null);
		setStatic(Class.forName("com.philips.mrslib.AirController$PerformGroupRefreshAsynch"), "mRefreshOngoing", false);
		setStatic(CustomWifiManager.class, "mInstance", null);
		setStatic(LoggingManager.class, "_instance", null);
		setStatic(ASApplication.class, "imageLoader", null);
		setStatic(Analytics.class, "sInstance", null);
		setStatic(MainActivity.class, "_instance", null);
		setStatic(MainActivity.class, "gPreferences", null);
		setStatic(MainActivity.class, "mVolumeThread", null);
		setStatic(MainActivity.class, "setWifiSetupRunning", false);
		setStatic(SpeakersListAdapter.class, "mSpeakers", null);
		setStatic(BrowseDeviceSettingsFragment.class, "bPoorSignalWarningShown", false);
		setStatic(AirInformUserPrompt.class, "mPreferences", null);
		setStatic(AirDecisionPrompt.class, "mPreferences", null);
		setStatic(IntroActivity.class, "_instance", null);
		setStatic(IntroActivity.class, "mPreferences", null);
		setStatic(IntroNewOrExistingActivity.class, "_instance", null);
	}

	static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	// Driving the app

	/** Runs what is due on the main looper, after letting Android's clock catch up by one step. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
	}

	/** Waits (real time, Android's clock along) until the condition holds; false on timeout. */
	protected boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			followServices();
			idle();
			if (condition.call()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(STEP_MS);
		}
	}

	/** How many receivers of that class are registered now. */
	protected int registered(Class<? extends BroadcastReceiver> type) {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (type.isInstance(w.broadcastReceiver)) n++;
		return n;
	}

	/** Creates the services the app started, as Android does (Robolectric only records the start). */
	protected void followServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(AirService.class.getName()))
				Robolectric.buildService(AirService.class, i).create().startCommand(0, 1);
		}
	}

	/** Launches the app from its launcher activity, waits for the splash to move on and follows it. */
	protected Activity startApp() throws Exception {
		launch(new Intent(app, SplashActivity.class));
		return next(10000);
	}

	/** Starts an activity for an intent and brings it to the front; the previous one is paused. */
	@SuppressWarnings("unchecked")
	protected Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity top = top();
		if (top != null && !top.isFinishing()) activities.get(activities.size() - 1).pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
		activities.add(c);
		idle();
		cleanUp();
		return c.get();
	}

	/** Waits for the activity the app starts next and brings it up. */
	protected Activity next(long timeoutMs) throws Exception {
		if (!waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, timeoutMs))
			throw new AssertionError("no activity started after " + top());
		return launch(shadowOf(app).getNextStartedActivity());
	}

	/** Stops and destroys the activities that finished. */
	private void cleanUp() {
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			if (c.get().isFinishing() && c != activities.get(activities.size() - 1)) {
				try {
					c.pause().stop().destroy();
				} catch (RuntimeException e) {
					c.stop().destroy();
				}
				activities.remove(c);
			}
		}
	}

	/** The activity on top (the last one brought up). */
	protected Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** Records the privacy policy as accepted, as IntroActivity.userDidAcceptPPolicy stores it. */
	protected void acceptPrivacyPolicy() {
		app.getSharedPreferences("com.philips.airstudio", Context.MODE_PRIVATE).edit()
				.putInt("com.philips.airstudio.NrOfShowIntro", 1).commit();
	}

	/** A start past the intro: MainActivity with every stand-in speaker in its list. */
	protected MainActivity startMain() throws Exception {
		acceptPrivacyPolicy();
		final MainActivity main = (MainActivity) startApp();
		for (final Speaker s : speakers.all())
			if (!s.inSetup() && !waitFor(() -> visibleTexts(main).contains(s.get("sys.info.friendlyName")), 20000))
				throw new AssertionError(s.name + " not in the speakers list: " + visibleTexts(main));
		return main;
	}

	/** Taps the play info of the speaker's row in the speakers list, which opens its music screen. */
	protected void openMusicScreen(MainActivity main, String speakerName) {
		View playInfo = inRow(main, speakerName, R.id.listitem_speaker_playinfo_tv);
		if (playInfo == null || !playInfo.getGlobalVisibleRect(new Rect())) throw new AssertionError(speakerName + "'s play info can't be tapped: " + visibleTexts(main));
		playInfo.performClick();
		idle();
	}

	/** Opens the speaker's music screen and taps a source row of its Music tab ("This device", "Home network", "Internet radio"). */
	protected void openSource(MainActivity main, String speakerName, String source) throws Exception {
		openMusicScreen(main, speakerName);
		if (!waitFor(() -> view(main, R.id.listitem_sources_tv) != null, 5000)) throw new AssertionError("no sources: " + visibleTexts(main));
		clickRow(main, source);
	}

	protected Speaker speaker(String name) {
		return speakers.get(name);
	}

	/** The app's online speaker of that name, or null. */
	protected static AirDMR dmr(String name) {
		for (AirDMR d : AirController.instance().getOnlineDMRs())
			if (name.equals(d.getName())) return d;
		return null;
	}

	// What the screen shows

	/** The texts of the shown TextViews on the screen (buttons included) of the activity and of a showing dialog. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (!v.isShown()) return;
		if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/** The shown view with this id on the activity's screen (pages and fragments may hold hidden ones), or null. */
	@SuppressWarnings("unchecked")
	protected static <V extends View> V view(Activity a, int id) {
		return (V) shown(a.getWindow().getDecorView(), id);
	}

	private static View shown(View v, int id) {
		if (!v.isShown()) return null;
		if (v.getId() == id) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shown(((ViewGroup) v).getChildAt(i), id);
				if (found != null) return found;
			}
		return null;
	}

	/** The shown view with this id in the row (nearest enclosing group) that shows the text, or null. */
	protected static <V extends View> V inRow(Activity a, String text, int id) {
		View t = shownText(a.getWindow().getDecorView(), text, false);
		for (View v = t; v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
			V found = shownIn(v, id);
			if (found != null) return found;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V shownIn(View v, int id) {
		return (V) shown(v, id);
	}

	/** The first shown TextView showing the text (in a list row if inList). */
	private static View shownText(View v, String text, boolean inList) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()) && !inList) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shownText(((ViewGroup) v).getChildAt(i), text, inList && !(v instanceof AbsListView));
				if (found != null) return found;
			}
		return null;
	}

	/** Taps the list row that shows the text, as the list passes a tap on a row to its item-click handling; scrolls a list to it first. */
	protected void clickRow(Activity a, String text) {
		View v = shownText(a.getWindow().getDecorView(), text, true);
		for (AbsListView l : lists(a.getWindow().getDecorView(), new ArrayList<AbsListView>()))
			for (int i = 0; v == null && i < l.getCount(); i++) {
				l.setSelection(i);
				idle();
				v = shownText(l, text, true);
			}
		while (!(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
		AbsListView list = (AbsListView) v.getParent();
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		idle();
	}

	private static List<AbsListView> lists(View v, List<AbsListView> found) {
		if (v.isShown() && v instanceof AbsListView) found.add((AbsListView) v);
		else if (v.isShown() && v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	/** A finger drag from the right edge to the left one, as a user swipes to the next page. */
	protected void swipeLeft(View pager) {
		int w = pager.getWidth(), y = pager.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		for (int i = 0; i < 20; i++) idle();
	}

	/** A tap (finger down and up) at a fraction of the view's width, at half its height. */
	protected void tap(View v, float xFraction) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() * xFraction, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
