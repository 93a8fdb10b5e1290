/*
 * Checks the local shelves, Local for all issues and LocalMag for magazines, along with
 * IOUtils.scanLocal, which both shelves list from. setUp unpacks one paper issue and one magazine
 * issue into the folders a download would use. It gives the magazine folder the later modified
 * time, so newest-first order puts the magazine first. issue() adds further minimal issues for the
 * padding checks. Rows are maps read through row(), tap() stands in for a user's tap, and
 * confirm() and ok() check and accept the dialogs.
 */
package com.galvorio.atomic.ereader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.TestEnv;
import com.galvorio.atomic.ereader.util.CacheManager;
import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.util.ZipUtils;
import com.galvorio.atomic.ereader.view.down.ControlScheduler;
import com.galvorio.atomic.ereader.view.download.DownloadManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The local shelves (Local, LocalMag) over issues unpacked where the download leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalShelvesTest {

	/**
	 * These hold the unpacked issue folders, which tests read, delete or use to find their parent
	 * publication folder.
	 */
	private File paper;
	private File magazine;

	@Before
	public void setUp() throws IOException {
		TestEnv.device();
		// The magazine's later modified time is what puts it at position 0 on the shelf.
		paper = unpack("paper", "11", "http://wireless.reader.example/newspaper/11/20240302.zip", 1000000000000L);
		magazine = unpack("magazine", "21", "http://wireless.reader.example/magazine/21/20240301.zip",
				1100000000000L);
	}

	/** Unpacks the stand-in's zip into the folder the download gives it, as TaskController does. */
	private static File unpack(String type, String uid, String zip, long time) throws IOException {
		String catalog = DownloadManager.getDownloadFileSaveCatalog(type, uid);
		ZipUtils.unZipStream(new URL(zip).openStream(), catalog);
		// The issue folder is named after the zip file: the text between the last "/" and the
		// four-character ".zip" ending.
		File folder = new File(catalog, zip.substring(zip.lastIndexOf('/') + 1, zip.length() - 4));
		// The modified time drives both the shelf order and the "createTime" that scanLocal
		// reports.
		folder.setLastModified(time);
		return folder;
	}

	/** An issue of one page, as small as scanLocal takes it. */
	private static void issue(String type, String uid, String date) throws IOException {
		// A single empty h/index.html under local/<type>/<uid>/<date> is enough for scanLocal to
		// list the issue.
		File h = new File(CacheManager.CACHE_DIRECTORY + "local/" + type + "/" + uid + "/" + date + "/h");
		h.mkdirs();
		new FileWriter(new File(h, "index.html")).close();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> row(GridView grid, int position) {
		return (Map<String, Object>) grid.getAdapter().getItem(position);
	}

	private static void tap(GridView grid, int position) {
		// performItemClick needs the cell view, and here the position doubles as the item id.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	private static AlertDialog confirm(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is checked before the test presses any button, so the wrong dialog fails at
		// once.
		assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The idle runs the work that OK posts, such as the deletion or the quit.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void localListsIssuesNewestFirstAndOpensTheReader() {
		Local local = Robolectric.buildActivity(Local.class).setup().get();
		GridView grid = local.findViewById(R.id.gv_main);
		// Two issues are padded with blank cells up to nine.
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("magazine", row(grid, 0).get("rtype"));

		// Position 1 is the paper, since the newer magazine sits at 0.
		tap(grid, 1);
		Intent reader = shadowOf(local).getNextStartedActivity();
		assertEquals(NavigationActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(IOUtils.buildLocalUrlPrefix("paper", "11", "20240302"), reader.getStringExtra("rid"));
		assertEquals("paper", reader.getStringExtra("rtype"));
		// maxPage is the sum of the two counts: 2 + 2 = 4.
		assertEquals(4, reader.getIntExtra("maxPage", -1));
		assertEquals(2, reader.getIntExtra("nMaxPage", -1));
		assertEquals(2, reader.getIntExtra("vMaxPage", -1));
		assertEquals(new File(paper, "cover.jpg").getAbsolutePath(), reader.getStringExtra("rcover"));
		assertEquals("11", reader.getStringExtra("p3"));
		assertEquals("20240302", reader.getStringExtra("p4"));

		// Position 2 is a blank padding cell, so it starts nothing.
		tap(grid, 2);
		assertNull(shadowOf(local).getNextStartedActivity());
	}

	@Test
	public void localLongPressDeletesAfterAskingButNotOnBlankCells() {
		Local local = Robolectric.buildActivity(Local.class).setup().get();
		GridView grid = local.findViewById(R.id.gv_main);
		// A blank cell ignores a long press, so no dialog appears.
		grid.getChildAt(2).performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		grid.getChildAt(0).performLongClick();
		// A long press first shows a list, and item 0 leads to the delete confirmation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog ask = confirm(R.string.msg_dialog_delete);
		assertTrue(magazine.exists());
		ok(ask);
		assertFalse(magazine.exists());
		assertTrue(paper.exists());
		// With the magazine gone, the paper moves up to 0, and padding keeps the shelf at nine
		// cells.
		assertEquals("paper", row(grid, 0).get("rtype"));
		assertEquals(9, grid.getAdapter().getCount());
	}

	@Test
	public void backOnLocalAsksThenQuits() {
		Local local = Robolectric.buildActivity(Local.class).setup().get();
		// The flag is set so the quit can be seen clearing it.
		ControlScheduler.getInstance().setLoadedTasks(true);
		int quits = quitRequests();
		local.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = confirm(R.string.msg_close);
		assertFalse(local.isFinishing());
		ok(ask);
		assertTrue(local.isFinishing());
		assertFalse(ControlScheduler.getInstance().isLoadedTasks());
		// The quit request is sent asynchronously, so the test polls the request log for it.
		TestEnv.waitFor("quit request", () -> quitRequests() > quits);
	}

	private static int quitRequests() {
		int count = 0;
		for (String line : TestEnv.server().requests()) {
			count += line.startsWith("/ReaderWireless/quit?accessid=") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void localMagShowsMagazinesOnTilesAndFlingsToLocal() {
		LocalMag shelf = Robolectric.buildActivity(LocalMag.class).setup().get();
		GridView grid = shelf.findViewById(R.id.gv_main);
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("", row(grid, 1).get("index"));
		BitmapDrawable background = (BitmapDrawable) shelf.findViewById(R.id.rl_main).getBackground();
		// The shelf background repeats vertically, so it tiles down a grid of any height.
		assertEquals(Shader.TileMode.REPEAT, background.getTileModeY());

		tap(grid, 0);
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals(NavigationActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(IOUtils.buildLocalUrlPrefix("magazine", "21", "20240301"), reader.getStringExtra("rid"));
		assertEquals("magazine", reader.getStringExtra("rtype"));
		// Here maxPage is 3 + 2 = 5, from the magazine's vertical and horizontal counts.
		assertEquals(5, reader.getIntExtra("maxPage", -1));
		assertEquals(new File(magazine, "cover.jpg").getAbsolutePath(), reader.getStringExtra("rcover"));

		long t = SystemClock.uptimeMillis();
		// This is a leftward drag of 240 px over 100 ms. It makes LocalMag start Local and finish
		// itself.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 180, 100, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 100, 0));
		assertEquals(Local.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shelf.isFinishing());
	}

	@Test
	public void scanLocalTakesUnpackedIssuesOfOneTypeOnly() throws IOException {
		// An empty date folder has no h/index.html, so it adds nothing and the paper list stays at
		// one.
		new File(paper.getParentFile(), "20240301").mkdirs();
		// With the issue's own cover removed, scanLocal falls back to a cover.jpg in the
		// publication folder.
		new File(magazine, "cover.jpg").delete();
		File publicationCover = new File(magazine.getParentFile(), "cover.jpg");
		new FileWriter(publicationCover).close();

		List<Map<String, Object>> papers = IOUtils.scanLocal("paper");
		assertEquals(1, papers.size());
		Map<String, Object> row = papers.get(0);
		assertEquals(paper.getAbsolutePath(), row.get("folder"));
		assertEquals("11", row.get("mRid"));
		assertEquals("20240302", row.get("mId"));
		assertEquals(paper.lastModified(), row.get("createTime"));

		List<Map<String, Object>> magazines = IOUtils.scanLocal("magazine");
		assertEquals(1, magazines.size());
		assertEquals("magazine", magazines.get(0).get("rtype"));
		assertEquals(3, magazines.get(0).get("vMaxPage"));
		assertEquals(2, magazines.get(0).get("nMaxPage"));
		assertEquals(publicationCover.getAbsolutePath(), magazines.get(0).get("cover"));

		// With the whole magazine folder deleted, scanLocal returns an empty list.
		IOUtils.deleteFile(new File(CacheManager.CACHE_DIRECTORY + "local/magazine"));
		assertTrue(IOUtils.scanLocal("magazine").isEmpty());
	}

	@Test
	public void shelvesPadToNineCellsThenToAMultipleOfThree() throws IOException {
		// Both shelves are left empty yet still show nine cells.
		IOUtils.deleteFile(paper.getParentFile());
		IOUtils.deleteFile(magazine.getParentFile());
		ActivityController<Local> local = Robolectric.buildActivity(Local.class).setup();
		assertEquals(9, cells(local.get()));
		// Ten magazines give 10 items, which are padded up to 12, the next multiple of three.
		for (int i = 0; i < 10; i++) {
			issue("magazine", "3" + i, "20240101");
		}
		// Local rescans when it restarts, so this cycle picks up the new folders without a new
		// activity.
		local.pause().stop().restart();
		assertEquals(12, cells(local.get()));
		issue("paper", "40", "20240101");
		issue("paper", "41", "20240101");
		// Two papers plus ten magazines make 12 items, already a multiple of three.
		local.pause().stop().restart();
		assertEquals(12, cells(local.get()));

		// LocalMag lists magazines only. Ten magazines pad to 12, and twelve magazines stay at 12.
		assertEquals(12, cells(Robolectric.buildActivity(LocalMag.class).setup().get()));
		issue("magazine", "42", "20240101");
		issue("magazine", "43", "20240101");
		assertEquals(12, cells(Robolectric.buildActivity(LocalMag.class).setup().get()));
	}

	private static int cells(Activity shelf) {
		return ((GridView) shelf.findViewById(R.id.gv_main)).getAdapter().getCount();
	}
}
