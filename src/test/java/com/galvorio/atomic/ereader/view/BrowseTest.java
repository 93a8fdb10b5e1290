/*
 * Drives the browsing screens through Robolectric against ReaderServer, checking what they show
 * and which screen each tap starts. Helpers open a screen from an intent, take the next started
 * intent and check its target and extras, and wait for loading dialogs or grids. They also count
 * the server requests made since setUp. Grids pad an odd number of items with a blank cell that
 * opens nothing. The catalogue checks the server's update time before it fetches its list again.
 */
package com.galvorio.atomic.ereader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.TestEnv;
import com.galvorio.atomic.ereader.util.MyApplication;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Browsing: the catalogue (ListActivity), a category (AreaMoreActivity), past issues
 * (HistoryActivity) and search, against the reader-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	private static final String PAPER_ALL = "/json/newspaper_all.json";

	/**
	 * The size of the server's request log when this test began; requests() counts only the lines
	 * after it.
	 */
	private int start;

	@Before
	public void setUp() {
		TestEnv.device();
		start = TestEnv.server().requests().size();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setClassName with the app's package gives the bare intent a component; setup then runs
		// create, start and resume.
		return Robolectric.buildActivity(screen,
				intent.setClassName("com.galvorio.atomic.ereader", screen.getName())).setup().get();
	}

	/** The screen that from asked to start, checked and built from its intent as the app would. */
	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = started(from, screen);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static Intent started(Activity from, Class<? extends Activity> screen) {
		// getNextStartedActivity removes the intent it returns, so each call checks one start, and
		// a second check needs a second start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void assertCover(Activity from, String rid, String rtype) {
		Intent cover = started(from, CoverActivity.class);
		assertEquals(rid, cover.getStringExtra("rid"));
		assertEquals(rtype, cover.getStringExtra("rtype"));
	}

	/**
	 * Counts exact matches of a "path?query" line, so the list path doesn't also count requests
	 * for the update file.
	 */
	private int requests(String line) {
		List<String> all = TestEnv.server().requests();
		int n = 0;
		for (String l : all.subList(start, all.size())) {
			n += l.equals(line) ? 1 : 0;
		}
		return n;
	}

	private static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	/** Opens the catalogue and waits for its loading dialog to close; gives its rows. */
	private static LinearLayout catalogue(String rtype) {
		ListActivity list = open(ListActivity.class, new Intent().putExtra("rtype", rtype));
		// The latest dialog is the catalogue's loading dialog, shown while the screen is created;
		// once it has closed, the rows are built.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		TestEnv.waitFor("the catalogue", () -> !loading.isShowing());
		return (LinearLayout) list.findViewById(R.id.ll_list_content);
	}

	private static GridView grid(Activity screen, int id) {
		GridView grid = (GridView) screen.findViewById(id);
		// Waits until the adapter has items, because the grid fills only after its data arrive.
		TestEnv.waitFor("the grid", () -> grid.getAdapter().getCount() > 0);
		return grid;
	}

	private static View click(GridView grid, int position) {
		// Builds a fresh cell with getView and no view to reuse; performItemClick then runs the
		// grid's item listener with the id equal to the position.
		View cell = grid.getAdapter().getView(position, null, grid);
		grid.performItemClick(cell, position, position);
		return cell;
	}

	/** The padding cell shows the blank image, and a tap on it opens nothing. */
	private static void assertBlank(GridView grid, int position) {
		Drawable image = ((ImageView) click(grid, position).findViewById(R.id.iv_cover)).getDrawable();
		assertNotNull("no blank image", image);
		assertEquals(R.drawable.bg_local_blank, shadowOf(image).getCreatedFromResId());
		// The padding cell must not start any screen.
		assertNull(shadowOf((Activity) grid.getContext()).getNextStartedActivity());
	}

	@Test
	public void catalogueRowsOpenTheCoverAndTheCategory() {
		LinearLayout rows = catalogue("paper");
		// Two category rows; the first holds three papers, and the third of them is checked.
		assertEquals(2, rows.getChildCount());
		View row = rows.getChildAt(0);
		LinearLayout cells = (LinearLayout) row.findViewById(R.id.ll_list_content_row);
		assertEquals(3, cells.getChildCount());
		View cell = cells.getChildAt(2);
		assertEquals("科技日报 2024-03-02", text(cell, R.id.tv_name) + " " + text(cell, R.id.tv_publish_date));
		// A drawable is there at once while the remote cover is still being fetched, as the
		// request wait below shows.
		assertNotNull(((ImageView) cell.findViewById(R.id.iv_cover)).getDrawable());
		TestEnv.waitFor("the remote cover", () -> requests("/newspaper/13/20240302/cover.jpg") > 0);
		Activity list = (Activity) rows.getContext();
		// Tapping a cell opens CoverActivity with that paper's rid and rtype.
		cell.performClick();
		assertCover(list, "1301", "paper");

		// Tapping the row's title opens AreaMoreActivity for the category, with its rid carried as
		// a string.
		row.findViewById(R.id.tv_category).performClick();
		Intent area = started(list, AreaMoreActivity.class);
		assertEquals("本地", area.getStringExtra("category"));
		assertEquals("1", area.getStringExtra("rid"));
		assertEquals("paper", area.getStringExtra("rtype"));
	}

	@Test
	public void magazineCatalogueRowsAreTheChannels() {
		LinearLayout rows = catalogue("magazine");
		assertEquals(2, rows.getChildCount());
		TextView title = (TextView) rows.getChildAt(1).findViewById(R.id.tv_category);
		assertEquals("生活", title.getText().toString());
		// The title's tag holds the channel's rid as a string.
		assertEquals("2", title.getTag());
		View cell = ((LinearLayout) rows.getChildAt(1).findViewById(R.id.ll_list_content_row)).getChildAt(1);
		assertEquals("旅行家", text(cell, R.id.tv_name));
		cell.performClick();
		assertCover((Activity) rows.getContext(), "2501", "magazine");
	}

	@Test
	public void catalogueIsFetchedAgainOnlyWhenTheServerTimeIsNewer() {
		assertEquals(2, catalogue("paper").getChildCount());
		// The first open fetches the full list once.
		assertEquals(1, requests(PAPER_ALL));
		// same time as stored: the update file is read, the list comes from the disk cache
		assertEquals(2, catalogue("paper").getChildCount());
		// One update-file read per open gives two in total.
		assertEquals(2, requests("/json/newspaper_all_update.json"));
		assertEquals(1, requests(PAPER_ALL));

		// Storing an older time under PAPER_LIST makes the server's time the newer one, so the
		// third open fetches the list again; commit writes it at once.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PAPER_LIST", "20240101000000").commit();
		assertEquals(2, catalogue("paper").getChildCount());
		assertEquals(2, requests(PAPER_ALL));
	}

	@Test
	public void offlineCatalogueComesFromTheDiskCacheOrShowsNothing() {
		// One open while online fills the disk cache.
		catalogue("paper");
		TestEnv.offline();
		// Offline, the rows come from that cache and the server gets no new list request.
		assertEquals(2, catalogue("paper").getChildCount());
		assertEquals(1, requests(PAPER_ALL));

		TestEnv.device(); // the disk cache emptied, still offline
		// With the cache empty and no network, there are no rows and still no new request.
		assertEquals(0, catalogue("paper").getChildCount());
		assertEquals(1, requests(PAPER_ALL));
	}

	@Test
	public void categoryGridIsPaddedToEvenAndItsCellsOpenTheCover() {
		AreaMoreActivity area = open(AreaMoreActivity.class, new Intent().putExtra("category", "本地")
				.putExtra("rid", "1").putExtra("rtype", "paper"));
		assertEquals("本地", ((TextView) area.findViewById(R.id.tv_category)).getText().toString());
		GridView grid = grid(area, R.id.gv_main);
		// Three items are padded to four, so position 3 is the blank cell.
		assertEquals(4, grid.getAdapter().getCount());
		assertBlank(grid, 3);
		assertEquals("城市晨报", text(click(grid, 0), R.id.tv_name));
		assertCover(area, "1101", "paper");
	}

	@Test
	public void aCatalogueCellWithoutCoverShowsTheDefaultImage() throws IOException {
		// For the length of the job, the served list has one paper's cover URL replaced by an
		// empty string.
		TestEnv.serving("wireless.reader.example" + PAPER_ALL, "http://wireless.reader.example/newspaper/12/20240302/cover.jpg", "", () -> {
			View cell = ((LinearLayout) catalogue("paper").getChildAt(0).findViewById(R.id.ll_list_content_row)).getChildAt(1);
			assertEquals("城市晚报", text(cell, R.id.tv_name));
			Drawable image = ((ImageView) cell.findViewById(R.id.iv_cover)).getDrawable();
			// A paper with an empty cover falls back to the default paper image.
			assertEquals(R.drawable.img_default_paper, shadowOf(image).getCreatedFromResId());
		});
	}

	/** A cell the grid reuses for another item shows that item's cover, not a late one of the item before. */
	@Test
	public void aReusedCategoryCellShowsTheCoverOfItsNewItem() throws InterruptedException {
		// not shown, so the grid binds no cell itself
		AreaMoreActivity area = Robolectric.buildActivity(AreaMoreActivity.class, new Intent()
				.putExtra("category", "本地").putExtra("rid", "1").putExtra("rtype", "paper")).create().get();
		GridView grid = grid(area, R.id.gv_main);
		// Loads item 1's cover first through the app's loader, so its Drawable is ready for the
		// comparison below.
		Drawable[] second = new Drawable[1];
		((MyApplication) area.getApplication()).asyncImageLoader.loadDrawable(
				(String) ((Map<?, ?>) grid.getAdapter().getItem(1)).get("cover"), d -> second[0] = d);
		TestEnv.waitFor("the second cover", () -> second[0] != null);
		// Binds a cell to item 0, which starts the load of its cover, then rebinds the same cell
		// to item 1 before that load finishes.
		View cell = grid.getAdapter().getView(0, null, grid);
		grid.getAdapter().getView(1, cell, grid);
		// Once item 0's cover has been requested, the sleep lets its response come back and the
		// idle delivers any late callback.
		TestEnv.waitFor("the first cover", () -> requests("/newspaper/11/20240302/cover.jpg") > 0);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// assertSame relies on the loader giving back the same Drawable for a URL it has already
		// loaded; a late callback for item 0 would have replaced it.
		assertSame(second[0], ((ImageView) cell.findViewById(R.id.iv_cover)).getDrawable());
	}

	@Test
	public void pastIssuesFromTheCoverArePaddedAndOpenTheCover() {
		CoverActivity cover = open(CoverActivity.class,
				new Intent().putExtra("rtype", "paper").putExtra("rid", "1301"));
		// The past-issues button starts HistoryActivity, which is built here from that intent.
		cover.findViewById(R.id.btn_past).performClick();
		HistoryActivity history = next(cover, HistoryActivity.class);
		GridView grid = grid(history, R.id.gv_main);
		// Three past issues are padded to four.
		assertEquals(4, grid.getAdapter().getCount());
		assertBlank(grid, 3);
		assertEquals("2024-02-29", text(click(grid, 2), R.id.tv_publish_date));
		assertCover(history, "1303", "paper");
	}

	private static Search search(Activity header, String keyword) {
		((EditText) header.findViewById(R.id.et_searchname)).setText(keyword);
		// The search starts from the header's button and is finished when the Search screen's
		// pdLoading dialog closes.
		header.findViewById(R.id.ib_search).performClick();
		Search search = next(header, Search.class);
		TestEnv.waitFor("the search", () -> !search.pdLoading.isShowing());
		return search;
	}

	private static Activity header() {
		// AreaMoreActivity is used here only for the search field and button in its header.
		return open(AreaMoreActivity.class, new Intent().putExtra("category", "生活")
				.putExtra("rid", "2").putExtra("rtype", "magazine"));
	}

	@Test
	public void headerSearchShowsMagazinesAndPapersThatOpenTheirCover() {
		Search search = search(header(), "科技");
		GridView magazines = (GridView) search.findViewById(R.id.gv_main);
		GridView papers = (GridView) search.findViewById(R.id.gv_main2);
		// Two magazines fill the first grid with no padding; the one paper found is padded to two,
		// so paper position 1 is the blank cell.
		assertEquals(2, magazines.getAdapter().getCount());
		assertEquals(2, papers.getAdapter().getCount());
		assertBlank(papers, 1);
		assertEquals("科技月刊", text(click(magazines, 0), R.id.tv_name));
		assertCover(search, "2101", "magazine");
		assertEquals("科技日报", text(click(papers, 0), R.id.tv_name));
		assertCover(search, "1301", "paper");
	}

	@Test
	public void emptyKeywordOnlyToastsAndAnUnknownOneFindsNothing() {
		Activity header = header();
		((EditText) header.findViewById(R.id.et_searchname)).setText("  ");
		// A keyword of only spaces shows a toast and starts nothing, so the keyword is checked
		// after trimming.
		header.findViewById(R.id.ib_search).performClick();
		assertEquals("请输入报刊名称", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(header).getNextStartedActivity());

		Search search = search(header, "无此刊");
		// One search request carries the keyword as typed; both grids stay empty, since zero items
		// need no padding.
		assertEquals(1, requests("/EReaderWireless/servlet/Search?key=无此刊"));
		assertEquals(0, ((GridView) search.findViewById(R.id.gv_main)).getAdapter().getCount());
		assertEquals(0, ((GridView) search.findViewById(R.id.gv_main2)).getAdapter().getCount());
	}
}
