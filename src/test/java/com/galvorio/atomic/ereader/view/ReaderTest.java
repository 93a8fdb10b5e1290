/*
 * Drives the reader activity, NavigationActivity, under Robolectric in the environment
 * TestEnv.device prepares. It checks page turns by button, fling and tapped link, the button
 * states each page sets, zoom, back handling and the serialized reading history. Most tests build
 * an Intent the way CoverActivity or Local would (online, local) and open it with reader or open,
 * then drive the page with link, click or fling. Each of those idles the main looper, so posted
 * work has settled before an assertion. page() cuts the WebView's URL to its last segment, so
 * assertions compare bare file names such as v2.html.
 */
package com.galvorio.atomic.ereader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.TestEnv;
import com.galvorio.atomic.ereader.util.CacheManager;
import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.util.ReadHistoryItem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The reader online and local, its page turns and buttons, and the reading history.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * Issue folders on the example server; tests append page names, so both end in a slash.
	 */
	private static final String MAG = "http://wireless.reader.example/magazine/21/20240301/h/";
	private static final String PAPER = "http://wireless.reader.example/newspaper/11/20240302/h/";

	@Before
	public void setUp() {
		TestEnv.device();
		// Removes the serialized history so entries from an earlier test cannot upset the
		// newest-first order and the counts asserted here.
		RuntimeEnvironment.getApplication().getFileStreamPath("history.obj").delete();
	}

	// The cover's read-now opens the first page; data.json's counts end the pages.
	@Test
	public void readsAnIssueOnlineFromItsCover() {
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, new Intent()
				.putExtra("rtype", "magazine").putExtra("rid", "2101")).setup().get();
		cover.findViewById(R.id.btn_readnow).performClick();
		// The intent CoverActivity started is retargeted by open() and run, so the reader sees
		// exactly the extras the cover produced.
		NavigationActivity a = reader(shadowOf(cover).getNextStartedActivity());

		assertTrue(TestEnv.requested("/magazine/21/20240301/h/data.json"));
		assertEquals(MAG + "index.html", web(a).getUrl());
		// Each of the three v-pages is reached only while next is still clickable; after the
		// third, next stops being clickable, so the page count comes from data.json.
		for (String page : new String[] { "v1.html", "v2.html", "v3.html" }) {
			assertTrue(page, a.findViewById(R.id.page_vread_next).isClickable());
			click(a, R.id.page_vread_next);
			assertEquals(page, page(a));
		}
		assertFalse(a.findViewById(R.id.page_vread_next).isClickable());
		// The history keeps the issue's index address even though the reader has paged on to v3.
		assertEquals(MAG + "index.html", history(a).get(0).mUrl);
	}

	// A downloaded issue, tapped on the local shelf, opens from disk with the shelf's counts.
	@Test
	public void readsADownloadedIssueFromDisk() throws IOException {
		// Copies the whole issue, since skip "-" leaves out only names starting with a dash.
		File h = unpack("-");
		Local local = Robolectric.buildActivity(Local.class).setup().visible().get();
		GridView grid = (GridView) local.findViewById(R.id.gv_main);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		NavigationActivity a = reader(shadowOf(local).getNextStartedActivity());

		assertEquals("file:///" + new File(h, "index.html").getPath(), web(a).getUrl());
		// Jumping to v2 and pressing next reaches v3, where next stops being clickable: the
		// shelf's count of three v-pages ends the series.
		link(a, "v2.html");
		click(a, R.id.page_vread_next);
		assertEquals("v3.html", page(a));
		assertFalse(a.findViewById(R.id.page_vread_next).isClickable());
	}

	// The footer's history tab opens the shelf of what the reader read, newest first;
	// a tap reopens an issue.
	@Test
	public void historyShelfReopensAnIssue() throws IOException {
		File h = unpack("-");
		// Two readings in order, local first, so the newest-first shelf puts the paper at 0 and
		// the local issue at 1.
		reader(local(h, 2, 3));
		reader(online("paper", PAPER));
		Local local = Robolectric.buildActivity(Local.class).setup().get();
		TestEnv.tap(local, R.id.page_main_navigation_icon_history);
		Intent opened = shadowOf(local).getNextStartedActivity();
		assertEquals(ReadHistory.class.getName(), opened.getComponent().getClassName());
		ReadHistory shelf = Robolectric.buildActivity(ReadHistory.class, opened).setup().visible().get();
		GridView grid = (GridView) shelf.findViewById(R.id.gv_main);
		assertEquals(PAPER + "index.html", ((Map<?, ?>) grid.getItemAtPosition(0)).get("index"));
		assertEquals("file:///" + new File(h, "index.html").getPath(), ((Map<?, ?>) grid.getItemAtPosition(1)).get("index"));
		// Cells past the history carry an empty index: the grid is padded with blank cells.
		assertEquals("", ((Map<?, ?>) grid.getItemAtPosition(2)).get("index"));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		NavigationActivity a = reader(shadowOf(shelf).getNextStartedActivity());

		assertEquals(PAPER + "index.html", web(a).getUrl());
	}

	// MyWebView: a fling to the left turns forward, to the right back, and preloads the page after
	// next from the UI thread; papers go back to the index from v2.
	@Test
	public void flingTurnsPages() throws ReflectiveOperationException {
		NavigationActivity a = reader(online("magazine", MAG));
		List<Thread> preloads = new ArrayList<Thread>();
		Field background = MyWebView.class.getDeclaredField("mBackground");
		background.setAccessible(true);
		// Replaces the private preloading WebView with one whose loadUrl only records the calling
		// thread, so the test can see which thread the preload ran on without loading anything.
		background.set(web(a), new WebView(a) {
			@Override
			public void loadUrl(String url) {
				preloads.add(Thread.currentThread());
			}
		});
		// Direction -1 swipes leftward, which turns forward.
		fling(a, -1);
		assertEquals("v1.html", page(a));
		// The preload may be posted rather than run inline, so the test polls for it before
		// checking that it ran on the main looper's thread.
		TestEnv.waitFor("the preload", () -> !preloads.isEmpty());
		assertEquals(Looper.getMainLooper().getThread(), preloads.get(0));
		fling(a, -1);
		assertEquals("v2.html", page(a));
		fling(a, 1);
		assertEquals("v1.html", page(a));

		NavigationActivity p = reader(online("paper", PAPER));
		link(p, "v2.html");
		// A paper turning back from v2 goes to its index, not to v1.
		fling(p, 1);
		assertEquals("index.html", page(p));

		// a followed link to a page whose name has no .html
		link(p, "about");
		fling(p, -1);
		assertEquals("v1.html", page(p));
	}

	// A corrupt history file gives way to a new history.
	@Test
	public void corruptHistoryIsStartedAgain() throws IOException {
		// A single byte is no valid serialized object, so reading the history fails and the reader
		// starts a new one holding only this issue.
		Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("history.obj").toPath(), new byte[] { 1 });
		assertEquals(MAG + "index.html", history(reader(online("magazine", MAG))).get(0).mUrl);
	}

	// Coming back to the reader keeps the page read; a secure address is read online.
	@Test
	public void comingBackKeepsThePageAndSecureAddressesAreOnline() {
		// Keeps the controller, not just the activity, so the test can drive the lifecycle
		// afterwards.
		ActivityController<NavigationActivity> c = open(online("magazine", MAG));
		click(c.get(), R.id.page_vread_next);
		// A full pause, stop, restart and resume must leave the WebView on v1, the page the reader
		// had turned to.
		c.pause().stop().restart().resume();
		idle();
		assertEquals(MAG + "v1.html", web(c.get()).getUrl());

		String secure = MAG.replace("http:", "https:") + "index.html";
		// The rid is already a full https address, and the reader loads it unchanged.
		NavigationActivity s = reader(online("magazine", MAG).putExtra("rid", secure).putExtra("nMaxPage", 2));
		assertEquals(secure, web(s).getUrl());
	}

	// Next and previous addresses come from the file name's letter and number, by type; a paper's
	// counts are data.json's versionNumber and newsNumber.
	@Test
	public void nextAndPreviousFollowTheFileNames() {
		NavigationActivity p = reader(online("paper", PAPER));
		// One next from the opening page reaches v2.html, the paper's last v-page, so next then
		// stops being clickable.
		click(p, R.id.page_vread_next);
		assertEquals("v2.html", page(p));
		assertFalse(p.findViewById(R.id.page_vread_next).isClickable());
		// The n-series keeps its letter: next from n1 is n2, and previous walks back through n1 to
		// the index.
		link(p, "n1.html");
		click(p, R.id.page_vread_next);
		assertEquals("n2.html", page(p));
		assertFalse(p.findViewById(R.id.page_vread_next).isClickable());
		click(p, R.id.page_vread_last);
		assertEquals("n1.html", page(p));
		click(p, R.id.page_vread_last);
		assertEquals("index.html", page(p));

		NavigationActivity m = reader(online("magazine", MAG));
		click(m, R.id.page_vread_next);
		assertEquals("v1.html", page(m));
		// The number is read from the name whatever its width, so previous from v12 gives v11.
		link(m, "v12.html");
		click(m, R.id.page_vread_last);
		assertEquals("v11.html", page(m));
		// The map button always goes to v1 and the title's catalogue button to the index, from any
		// page.
		click(m, R.id.bg_btn_map);
		assertEquals("v1.html", page(m));
		click(m, R.id.page_vread_title_catalog);
		assertEquals("index.html", page(m));
	}

	// checkLastPage: the index, the first and last pages of each series; past the end, a
	// missing page steps back with a toast.
	@Test
	public void buttonsFollowThePage() {
		NavigationActivity a = reader(online("magazine", MAG));
		// On the index the bottom bar is gone, the map shows, the catalogue is hidden and previous
		// shows its greyed drawable.
		assertEquals(View.GONE, a.findViewById(R.id.page_vread_bottom).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.bg_btn_map).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.page_vread_title_catalog).getVisibility());
		assertEquals(R.drawable.page_read_bottom_invalid_last, image(a, R.id.page_vread_last));

		// On v1, the first v-page, previous is disabled and next enabled, and the catalogue and
		// map swap visibility.
		link(a, "v1.html");
		assertFalse(a.findViewById(R.id.page_vread_last).isClickable());
		assertTrue(a.findViewById(R.id.page_vread_next).isClickable());
		assertEquals(View.VISIBLE, a.findViewById(R.id.page_vread_title_catalog).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.bg_btn_map).getVisibility());

		// n1 is the first n-page, so previous is disabled there too, and list_map is hidden.
		link(a, "n1.html");
		assertFalse(a.findViewById(R.id.page_vread_last).isClickable());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.list_map).getVisibility());
		// n2 is the last n-page of this magazine: previous returns and next is disabled with its
		// greyed drawable.
		link(a, "n2.html");
		assertTrue(a.findViewById(R.id.page_vread_last).isClickable());
		assertFalse(a.findViewById(R.id.page_vread_next).isClickable());
		assertEquals(R.drawable.page_read_bottom_invalid_next, image(a, R.id.page_vread_next));

		link(a, "v3.html");
		assertFalse(a.findViewById(R.id.page_vread_next).isClickable());
		// Flinging past v3 still asks for v4.
		fling(a, -1);
		// The client's onReceivedError for the missing v4 makes the reader step back to v3 and
		// show the last-page toast asserted below.
		client(a).onReceivedError(web(a), WebViewClient.ERROR_FILE_NOT_FOUND, "", MAG + "v4.html");
		idle();
		assertEquals("v3.html", page(a));
		assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
	}

	// A local issue without n-pages has no index: it starts at v1.html with no catalogue.
	@Test
	public void localIssueWithoutArticlesStartsAtFirstPage() throws IOException {
		// unpack("n") leaves out the n-pages and local(…, 0, 3) passes an n-count of 0, so the
		// reader starts at v1.html.
		NavigationActivity a = reader(local(unpack("n"), 0, 3));
		assertEquals("v1.html", page(a));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.page_vread_title_catalog).getVisibility());
	}

	// Zoom steps by 50 from 98 up to 298 and back, greying the button at each end.
	@Test
	public void zoomStepsBetweenItsBounds() {
		NavigationActivity a = reader(online("magazine", MAG));
		link(a, "v1.html");
		assertEquals(R.drawable.page_vread_bottom_small_disable, image(a, R.id.page_vread_small));
		// Four steps of 50 take the zoom from 98 to 298. The fifth click comes at the upper bound,
		// so the big button shows its disabled drawable.
		for (int i = 0; i < 5; i++) {
			click(a, R.id.page_vread_big);
		}
		assertEquals(R.drawable.page_vread_bottom_big_disable, image(a, R.id.page_vread_big));
		assertEquals(R.drawable.page_vread_bottom_small, image(a, R.id.page_vread_small));
		// One step down re-enables big; three more bring the zoom back to 98, where small shows
		// its disabled drawable again.
		click(a, R.id.page_vread_small);
		assertEquals(R.drawable.page_vread_bottom_big, image(a, R.id.page_vread_big));
		for (int i = 0; i < 3; i++) {
			click(a, R.id.page_vread_small);
		}
		assertEquals(R.drawable.page_vread_bottom_small_disable, image(a, R.id.page_vread_small));
	}

	// Back walks the page history, then closes; the title's back leaves an article for the
	// last page before it.
	@Test
	public void backWalksThePagesThenCloses() {
		NavigationActivity a = reader(online("magazine", MAG));
		link(a, "v2.html");
		link(a, "n1.html");
		// From an article, the title's back returns to the v-page read before it, v2 here, not to
		// the previous history entry.
		click(a, R.id.page_vread_title_back);
		assertEquals("v2.html", page(a));

		ShadowWebView wv = shadowOf(web(a));
		// Seeds the shadow WebView's history so back has an entry to return to.
		wv.pushEntryToHistory(MAG + "index.html");
		wv.pushEntryToHistory(MAG + "v1.html");
		// The first back walks the WebView history to index.html and keeps the activity open; the
		// second, with nothing left to go back to, finishes it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("index.html", page(a));
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	// Each opening puts the issue first, once; the shelf drops a local one whose cover is gone,
	// and offline a tap only warns.
	@Test
	public void historyIsNewestFirstWithoutDuplicates() throws IOException {
		File h = unpack("-");
		reader(local(h, 2, 3));
		reader(online("magazine", MAG));
		reader(online("paper", PAPER));
		// The magazine is opened a second time: it moves to the front rather than being added
		// again, leaving three entries.
		NavigationActivity a = reader(online("magazine", MAG));
		List<ReadHistoryItem> items = history(a);
		assertEquals(3, items.size());
		assertEquals(MAG + "index.html", items.get(0).mUrl);
		assertEquals(PAPER + "index.html", items.get(1).mUrl);

		// Deleting the local issue's cover makes the shelf drop that entry, so the shelf shows the
		// two online issues and then a blank cell.
		new File(h.getParentFile(), "cover.jpg").delete();
		ReadHistory shelf = Robolectric.buildActivity(ReadHistory.class).setup().visible().get();
		GridView grid = (GridView) shelf.findViewById(R.id.gv_main);
		List<Object> shown = new ArrayList<Object>();
		for (int i = 0; i < 3; i++) {
			shown.add(((Map<?, ?>) grid.getItemAtPosition(i)).get("index"));
		}
		assertEquals(List.of(MAG + "index.html", PAPER + "index.html", ""), shown);
		// The grid holds nine cells in all, those past the history blank, with the blank cover
		// drawable.
		assertEquals(9, grid.getCount());
		assertEquals(R.drawable.bg_local_blank, image(grid.getChildAt(2), R.id.iv_cover));

		TestEnv.offline();
		// Offline, tapping a history cell starts no activity and only shows the network toast.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertNull(shadowOf(shelf).getNextStartedActivity());
		assertEquals("无法连接服务，请检查您的网络", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the reader; its WebView runs the client's callbacks on each load, as a real one does. */
	private static NavigationActivity reader(Intent intent) {
		return open(intent).get();
	}

	private static ActivityController<NavigationActivity> open(Intent intent) {
		// setClassName pins the intent to NavigationActivity, so intents captured from other
		// activities can be passed in as they are.
		ActivityController<NavigationActivity> c = Robolectric.buildActivity(NavigationActivity.class,
				intent.setClassName("com.galvorio.atomic.ereader", NavigationActivity.class.getName()));
		// The client callbacks are fired after create but before start, so the first page load is
		// seen as finished when the activity starts.
		shadowOf(web(c.create().get())).performSuccessfulPageLoadClientCallbacks();
		c.start().resume().visible();
		idle();
		return c;
	}

	/** As CoverActivity opens an issue online. */
	private static Intent online(String rtype, String folder) {
		// The cover sits one level above the "h" folder that holds the pages.
		return new Intent().putExtra("rid", folder + "index.html").putExtra("rtype", rtype)
				.putExtra("maxPage", -1).putExtra("rcover", folder + "../cover.jpg");
	}

	/** As Local opens a downloaded magazine. */
	private static Intent local(File h, int n, int v) {
		// maxPage is the sum of the counts, e.g. local(h, 2, 3) passes 5, 2 and 3; the cover sits
		// beside the h folder.
		return new Intent().putExtra("rid", new File(h, "index.html").getPath()).putExtra("rtype", "magazine")
				.putExtra("maxPage", n + v).putExtra("nMaxPage", n).putExtra("vMaxPage", v)
				.putExtra("rcover", new File(h.getParentFile(), "cover.jpg").getPath());
	}

	/** Puts the stand-in's magazine issue where a download unpacks it, without names starting with skip. */
	private static File unpack(String skip) throws IOException {
		Path src = Paths.get("stubs/data/wireless.reader.example/magazine/21/20240301");
		Path dst = Paths.get(CacheManager.CACHE_DIRECTORY + "local/magazine/21/20240301");
		// Files.walk lists a directory before its contents, so each folder is created before files
		// are copied into it.
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else if (!p.getFileName().toString().startsWith(skip)) {
					// Files.copy is given no replace option and fails if the target already
					// exists.
					Files.copy(p, to);
				}
			}
		}
		// Returns the issue's "h" folder, where index.html and the v- and n-pages lie.
		return dst.resolve("h").toFile();
	}

	@SuppressWarnings("unchecked")
	private static List<ReadHistoryItem> history(Activity a) {
		// The history file holds one serialized list of ReadHistoryItem, newest first.
		return (List<ReadHistoryItem>) IOUtils.readObject(a.getFileStreamPath("history.obj").getPath());
	}

	/** A tapped link on the page, as the WebView hands it to its client. */
	private static void link(NavigationActivity a, String name) {
		String url = web(a).getUrl();
		// Resolves name against the current page's folder, e.g. MAG + "index.html" with "v2.html"
		// gives MAG + "v2.html", and hands it to shouldOverrideUrlLoading as a tapped link would.
		client(a).shouldOverrideUrlLoading(web(a), url.substring(0, url.lastIndexOf('/') + 1) + name);
		idle();
	}

	private static void fling(NavigationActivity a, int direction) {
		WebView wv = web(a);
		long t = SystemClock.uptimeMillis();
		// Direction -1 starts at x 400 and moves left to 100, +1 starts at 100 and moves right to
		// 400: 300 px in 40 ms, with y fixed at 200.
		float x = direction < 0 ? 400 : 100;
		wv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		for (int i = 1; i <= 3; i++) {
			wv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					x + direction * 100 * i, 200, 0));
		}
		wv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + direction * 300, 200, 0));
		idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static int image(Activity a, int id) {
		return image(a.getWindow().getDecorView(), id);
	}

	/**
	 * Returns the resource id the ImageView's drawable was made from, so tests compare against
	 * R.drawable ids.
	 */
	private static int image(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.wv_main);
	}

	private static WebViewClient client(NavigationActivity a) {
		return shadowOf(web(a)).getWebViewClient();
	}

	private static String page(NavigationActivity a) {
		String url = web(a).getUrl();
		// E.g. MAG + "v2.html" gives "v2.html".
		return url.substring(url.lastIndexOf('/') + 1);
	}

	private static void idle() {
		// Runs everything queued on the main looper, including work posted by clicks and WebView
		// callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
