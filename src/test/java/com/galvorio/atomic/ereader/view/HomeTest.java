/*
 * Exercises MainActivity's home screen, along with the header and footer shared by the screens,
 * under Robolectric. home() builds the activity and waits until the ad flipper and both grids have
 * content. Tests then read the "userApp" preferences, where the screen keeps update ids and the
 * fetched JSON, and count logged requests to tell a fresh fetch from a reuse of saved data. The
 * main looper is paused, so idleFor steps virtual time and drives the ad timer to the millisecond.
 * swipe and focusedDot turn a gesture and the dot indicator into values that the assertions can
 * check.
 */
package com.galvorio.atomic.ereader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.TestEnv;
import com.galvorio.atomic.ereader.view.down.ControlScheduler;
import com.galvorio.atomic.ereader.view.down.TaskController;
import com.galvorio.atomic.ereader.view.download.DownloadView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen (ads, lists, offline, quit) and the header and footer of the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() {
		TestEnv.device();
	}

	private static SharedPreferences prefs() {
		// These preferences hold ad_update_id, ad_array, data_update_id and data_json, which the
		// tests read and overwrite.
		return RuntimeEnvironment.getApplication().getSharedPreferences("userApp", Context.MODE_PRIVATE);
	}

	/**
	 * A line counts if the part occurs anywhere in it. Comparing the count before and after an
	 * action gives the number of requests that action made.
	 */
	private static int count(String part) {
		int n = 0;
		for (String line : TestEnv.server().requests()) {
			n += line.contains(part) ? 1 : 0;
		}
		return n;
	}

	private static void idleFor(long ms) {
		// Only tasks due within this much virtual time run, so a timer can be checked just before
		// and just after it fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static ViewFlipper ads(Activity home) {
		return (ViewFlipper) home.findViewById(R.id.ad_view_flipper);
	}

	/**
	 * The order of the pager's pages is not assumed. Each page's grid is identified by whether its
	 * first item's text contains "/magazine/" or "/newspaper/", so every page's grid needs at
	 * least one item.
	 */
	private static GridView grid(Activity home, String type) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.vfMain);
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i).findViewById(R.id.gv_main);
			if (grid.getAdapter().getItem(0).toString().contains("/" + type + "/")) {
				return grid;
			}
		}
		return null;
	}

	/** The home screen once its ads and both grids are shown. */
	private static MainActivity home() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestEnv.waitFor("ads and lists", () -> ads(home).getChildCount() > 0
				&& grid(home, "magazine") != null && grid(home, "newspaper") != null);
		return home;
	}

	/**
	 * This returns the index of the only focused dot, -1 if no dot is focused, and -2 if more than
	 * one is. That way an assertion on a single index also fails when two dots are lit.
	 */
	private static int focusedDot(Activity home) {
		ViewGroup dots = (ViewGroup) home.findViewById(R.id.ad_circle_flow_indicator_ll);
		int focused = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			ImageView dot = (ImageView) dots.getChildAt(i);
			if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.page_indicator_focused) {
				focused = focused == -1 ? i : -2;
			}
		}
		return focused;
	}

	/**
	 * The gesture is a down at x 200 and an up at 200 + dx on the same row 100 ms later, with no
	 * move events between. idleFor(0) then runs whatever the gesture posted.
	 */
	private static void swipe(ViewFlipper ads, float dx) {
		View ad = ads.getCurrentView();
		long t = SystemClock.uptimeMillis();
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + dx, 50, 0));
		idleFor(0);
	}

	private static void assertStarted(Intent intent, Class<?> screen, String rid, String rtype) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(rid, intent.getStringExtra("rid"));
		assertEquals(rtype, intent.getStringExtra("rtype"));
	}

	@Test
	public void adsComeFromTheServerAdvanceEveryThreeSecondsAndOnASwipeAndOpenTheirCover() {
		MainActivity home = home();
		ViewFlipper ads = ads(home);
		assertEquals(2, ads.getChildCount());
		assertEquals(2, ((ViewGroup) home.findViewById(R.id.ad_circle_flow_indicator_ll)).getChildCount());
		assertNotNull(((ImageView) ads.getChildAt(1).findViewById(R.id.ad_img)).getDrawable());
		assertTrue(TestEnv.requested("/ad/ad1.xml") && TestEnv.requested("/ad/ad2.xml"));
		// The update id stored here is the one the server sent with the ad list.
		assertEquals("20240301080000", prefs().getString("ad_update_id", null));
		assertTrue(prefs().getString("ad_array", "").contains(
				"\"adClickUrl\":\"http://wireless.reader.example/json/cover?type=magazine/2101.json\""));
		assertEquals(0, focusedDot(home));

		// At 2900 ms the flipper still shows the first ad, and at 3000 ms it shows the second, so
		// the timer period is 3 s.
		idleFor(2900);
		assertEquals(0, ads.getDisplayedChild());
		idleFor(100);
		assertEquals(1, ads.getDisplayedChild());
		assertEquals(1, focusedDot(home));
		// With two ads, a left move of 100 px from ad 1 wraps to ad 0, and a right move of 72 px
		// goes back to 1. So 72 px already counts as a swipe.
		swipe(ads, -100);
		assertEquals(0, ads.getDisplayedChild());
		assertEquals(0, focusedDot(home));
		swipe(ads, 72);
		assertEquals(1, ads.getDisplayedChild());
		assertEquals(1, focusedDot(home));
		// the timer goes on every 3 s; a swipe starts no second one
		idleFor(2900);
		assertEquals(1, ads.getDisplayedChild());
		idleFor(100);
		assertEquals(0, ads.getDisplayedChild());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// a shorter move is a tap
		swipe(ads, -71);
		assertEquals(0, ads.getDisplayedChild());
		assertStarted(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(),
				CoverActivity.class, "2101", "magazine");
		// an ad whose click URL is a page opens the browser
		swipe(ads, -100);
		swipe(ads, 0);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://data.reader.example/ad/ad2.html", browser.getDataString());
	}

	@Test
	public void anAdWhoseClickElementIsEmptyIsStillShown() throws Exception {
		// TestEnv.serving swaps the first text for the second in the served file while the lambda
		// runs. Here it empties ad 2's click element.
		TestEnv.serving("data.reader.example/ad/ad2.xml", "<click>http://data.reader.example/ad/ad2.html</click>",
				"<click></click>", () -> assertEquals(2, ads(home()).getChildCount()));
		// An empty click element is saved as an empty adClickUrl and does not drop the ad.
		assertTrue(prefs().getString("ad_array", "").contains("\"adClickUrl\":\"\""));
	}

	@Test
	public void listsFillBothGridsAndOpenCoversAndCatalogues() {
		MainActivity home = home();
		assertEquals("20240302080000", prefs().getString("data_update_id", null));
		assertTrue(prefs().getString("data_json", "").contains("\"name\":\"科技月刊\""));
		GridView magazines = grid(home, "magazine");
		GridView papers = grid(home, "newspaper");
		// Each grid holds five issues from the home list.
		assertEquals(5, magazines.getAdapter().getCount());
		assertEquals(5, papers.getAdapter().getCount());
		View cell = papers.getChildAt(0);
		assertEquals("城市晨报", ((TextView) cell.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("2024-03-02", ((TextView) cell.findViewById(R.id.tv_publish_date)).getText().toString());
		// Cell covers load asynchronously, so the test waits for the drawable to appear.
		TestEnv.waitFor("cover", () -> ((ImageView) cell.findViewById(R.id.iv_cover)).getDrawable() != null);

		// a swipe between the grids: the indicator follows the pager's page
		ViewPager pager = (ViewPager) home.findViewById(R.id.vfMain);
		ViewFlipper indicator = (ViewFlipper) home.findViewById(R.id.vf_switch);
		assertEquals(0, indicator.getDisplayedChild());
		// Setting the pager page moves the indicator flipper to the same child index.
		pager.setCurrentItem(1);
		assertEquals(1, indicator.getDisplayedChild());
		pager.setCurrentItem(0);
		assertEquals(0, indicator.getDisplayedChild());
		assertFalse(home.isFinishing());

		papers.performItemClick(cell, 0, 0);
		assertStarted(shadowOf(home).getNextStartedActivity(), CoverActivity.class, "1101", "paper");
		// Position 1 in the magazine grid is issue 2201, and its cover opens with the "magazine"
		// type.
		magazines.performItemClick(magazines.getChildAt(1), 1, 1);
		assertStarted(shadowOf(home).getNextStartedActivity(), CoverActivity.class, "2201", "magazine");
		home.findViewById(R.id.main_paper).performClick();
		// The list tabs pass only a type, with no rid.
		assertStarted(shadowOf(home).getNextStartedActivity(), ListActivity.class, null, "paper");
		home.findViewById(R.id.main_mag).performClick();
		assertStarted(shadowOf(home).getNextStartedActivity(), ListActivity.class, null, "magazine");
	}

	@Test
	public void anUnchangedUpdateTimeReusesTheSavedAdsAndListsAndANewOneFetchesThemAgain() {
		home();
		// These baseline counts come from the first home screen.
		int adLists = count("/json/ad.json");
		int homeLists = count("/json/home.json");
		int adXml = count("/ad/ad1.xml");
		MainActivity again = home();
		assertEquals(2, ads(again).getChildCount());
		assertEquals(5, grid(again, "magazine").getAdapter().getCount());
		assertEquals(adLists, count("/json/ad.json"));
		assertEquals(homeLists, count("/json/home.json"));
		// With the update ids unchanged, neither list is fetched again, but the first ad's XML is
		// requested again on every start.
		assertEquals(adXml + 1, count("/ad/ad1.xml"));

		// Storing older update ids makes the next start fetch both lists again. It then stores the
		// newer ids the server returns.
		prefs().edit().putString("ad_update_id", "20240101000000")
				.putString("data_update_id", "20240101000000").commit();
		MainActivity renewed = home();
		assertEquals(2, ads(renewed).getChildCount());
		assertEquals(adLists + 1, count("/json/ad.json"));
		assertEquals(homeLists + 1, count("/json/home.json"));
		assertEquals("20240301080000", prefs().getString("ad_update_id", null));
		assertEquals("20240302080000", prefs().getString("data_update_id", null));
	}

	@Test
	public void offlineRebuildsAdsAndListsFromThePrefsAndSaysNetworkError() {
		home();
		// Going offline only after one online run leaves the saved ad and list JSON in the
		// preferences.
		TestEnv.offline();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ads(home).getChildCount());
		// The first ad still gets its image although nothing can be fetched.
		assertNotNull(((ImageView) ads(home).getChildAt(0).findViewById(R.id.ad_img)).getDrawable());
		GridView magazines = grid(home, "magazine");
		assertEquals(5, magazines.getAdapter().getCount());
		assertEquals(5, grid(home, "newspaper").getAdapter().getCount());
		ShadowToast.reset();
		// An offline tap on a magazine starts nothing and only shows the network error again.
		magazines.performItemClick(magazines.getChildAt(0), 0, 0);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

		// With the preferences cleared there is nothing to rebuild, so there are no ads and no
		// pager adapter. The two toasts since the reset are the tap's toast and this start's
		// toast.
		prefs().edit().clear().commit();
		MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(0, ads(empty).getChildCount());
		assertNull(((ViewPager) empty.findViewById(R.id.vfMain)).getAdapter());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void backOnHomeAsksAndOkClosesTheSchedulerAndEveryActivity() {
		// Local is built first so the test can show that quitting finishes screens other than home
		// too.
		Activity local = Robolectric.buildActivity(Local.class).setup().get();
		MainActivity home = home();
		ControlScheduler scheduler = ControlScheduler.getInstance();
		TaskController paused = new TaskController();
		// A paused task and the loaded flag give the quit something to clear, so the checks after
		// OK mean something.
		scheduler.getPauseTasks().add(paused);
		scheduler.setLoadedTasks(true);

		// Back only shows the close dialog. The activity finishes after OK, once the main looper
		// runs what OK posted.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.msg_close), shadowOf(dialog).getMessage().toString());
		assertFalse(home.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertTrue(scheduler.getPauseTasks().isEmpty());
		assertFalse(scheduler.isLoadedTasks());
		assertTrue(home.isFinishing());
		assertTrue(local.isFinishing());
	}

	@Test
	public void tappedFooterTabsOpenTheirScreensButNotTheTabTheScreenFocusedItself() {
		// Starting the home screen sends its own p1=1 log request asynchronously, so the count is
		// taken before the start and the test waits for it to grow.
		int ownLogs = count("log?accessid=&p1=1");
		MainActivity home = home();
		TestEnv.waitFor("home's own log", () -> count("log?accessid=&p1=1") > ownLogs);
		// Each screen focuses its own footer tab, and tapping that tab starts nothing.
		assertTrue(home.findViewById(R.id.btn_last).isFocused());
		Local local = Robolectric.buildActivity(Local.class).setup().get();
		assertTrue(local.findViewById(R.id.btn_local).isFocused());
		TestEnv.tap(home, R.id.btn_last);
		TestEnv.tap(local, R.id.btn_local);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNull(shadowOf(local).getNextStartedActivity());

		// The baselines sit in an array so the lambda below can read them, since a lambda needs
		// effectively final locals.
		int[] logs = { count("log?accessid=&p1=1"), count("log?accessid=&p1=a"), count("log?accessid=&p1=c") };
		TestEnv.tap(home, R.id.btn_local);
		assertStarted(shadowOf(home).getNextStartedActivity(), Local.class, null, "paper");
		TestEnv.tap(local, R.id.btn_last);
		assertStarted(shadowOf(local).getNextStartedActivity(), MainActivity.class, null, null);
		TestEnv.tap(local, R.id.btn_read);
		assertStarted(shadowOf(local).getNextStartedActivity(), ListActivity.class, null, "paper");
		TestEnv.tap(local, R.id.btn_book);
		assertStarted(shadowOf(local).getNextStartedActivity(), ListActivity.class, null, "magazine");
		TestEnv.tap(local, R.id.btn_download_manager);
		assertStarted(shadowOf(local).getNextStartedActivity(), DownloadView.class, null, null);
		// The tab taps send their log requests asynchronously. The test waits until every one of
		// the three counts has grown.
		TestEnv.waitFor("tab logs", () -> count("log?accessid=&p1=1") > logs[0]
				&& count("log?accessid=&p1=a") > logs[1] && count("log?accessid=&p1=c") > logs[2]);
	}

	@Test
	public void headerHomeOpensMainAndTheClearButtonEmptiesTheSearchField() {
		Local local = Robolectric.buildActivity(Local.class).setup().get();
		// Pressing the header's home button logs a p1=1 request just as starting home does.
		int logs = count("log?accessid=&p1=1");
		local.findViewById(R.id.btn_home).performClick();
		assertStarted(shadowOf(local).getNextStartedActivity(), MainActivity.class, null, null);
		TestEnv.waitFor("home log", () -> count("log?accessid=&p1=1") > logs);

		EditText search = (EditText) local.findViewById(R.id.et_searchname);
		search.setText("科技");
		local.findViewById(R.id.search_del).performClick();
		assertEquals("", search.getText().toString());

		TestEnv.offline();
		// Offline, the home button still starts MainActivity, and a network error toast shows as
		// well.
		local.findViewById(R.id.btn_home).performClick();
		assertStarted(shadowOf(local).getNextStartedActivity(), MainActivity.class, null, null);
		assertEquals(local.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}
}
