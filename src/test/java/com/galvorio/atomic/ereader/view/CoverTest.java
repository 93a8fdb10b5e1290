/*
 * Drives CoverActivity under Robolectric for a newspaper issue read over the network and for a
 * magazine issue already unpacked on disk. It checks the text fields, the cover image, the
 * visibility of the download button, and the intents the buttons start. Each test builds the
 * activity through cover(), which passes the type and issue id as the "rtype" and "rid" extras.
 * click() then presses a button and reads back the intent that the press started. setUp resets the
 * device environment and the download state first, so the on-disk and already-queued checks start
 * from nothing left by another test.
 */
package com.galvorio.atomic.ereader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.TestEnv;
import com.galvorio.atomic.ereader.config.App;
import com.galvorio.atomic.ereader.util.CacheManager;
import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.util.XPlusUrlHelper;
import com.galvorio.atomic.ereader.util.ZipUtils;
import com.galvorio.atomic.ereader.view.down.DownloadTest;
import com.galvorio.atomic.ereader.view.down.TaskDriver;
import com.galvorio.atomic.ereader.view.down.TaskQueryView;
import com.galvorio.atomic.ereader.view.download.DownloadManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An issue's cover page, for a paper online and for a magazine already on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.device();
		// This runs before every test, so an issue unpacked or a task queued by an earlier test
		// cannot change what this test's download button shows.
		DownloadTest.freshStart();
	}

	private static CoverActivity cover(String rtype, String rid) {
		// setup() carries the activity through create, start and resume, so its views are filled
		// in before a test reads them.
		return Robolectric.buildActivity(CoverActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CoverActivity.class).putExtra("rtype", rtype).putExtra("rid", rid)).setup().get();
	}

	private static String text(CoverActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent click(CoverActivity activity, int id) {
		activity.findViewById(id).performClick();
		// This is null when the press started no activity, and then the callers' getComponent()
		// throws.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void paperCoverShowsTheIssueAndOpensItOnline() {
		CoverActivity paper = cover("paper", "1101");
		// The five fields are joined with "|" so that a single failure message shows all of them
		// at once.
		assertEquals("城市晨报|本地|日报|城市报业集团|2024-03-02", text(paper, R.id.tv_name) + "|"
				+ text(paper, R.id.tv_category) + "|" + text(paper, R.id.tv_period) + "|"
				+ text(paper, R.id.tv_publisher) + "|" + text(paper, R.id.tv_added_date));
		ImageView big = (ImageView) paper.findViewById(R.id.iv_big_cover);
		// The big cover starts as the default placeholder drawable, and the image arrives
		// asynchronously, so the test polls until the placeholder is replaced.
		TestEnv.waitFor("the big cover", () -> shadowOf(big.getDrawable()).getCreatedFromResId()
				!= R.drawable.img_default_big_mag_cover);
		// The cover path carries the publication id 11 and the issue's date folder, both derived
		// from rid 1101.
		assertTrue(TestEnv.requested("/newspaper/11/20240302/cover.jpg"));
		assertEquals(View.VISIBLE, paper.findViewById(R.id.btn_download).getVisibility());

		Intent read = click(paper, R.id.btn_readnow);
		assertEquals(NavigationActivity.class.getName(), read.getComponent().getClassName());
		// An online issue opens at the index page in the issue's "h" folder on the server, not at
		// a local URL as the magazine on disk does.
		assertEquals("http://wireless.reader.example/newspaper/11/20240302/h/index.html",
				read.getStringExtra("rid"));
		// "p3" carries the publication id and "p4" the issue id, whatever the source of the issue.
		assertEquals("paper|11|1101", read.getStringExtra("rtype") + "|" + read.getStringExtra("p3") + "|"
				+ read.getStringExtra("p4"));
		Intent past = click(paper, R.id.btn_past);
		assertEquals(HistoryActivity.class.getName(), past.getComponent().getClassName());
		assertEquals("paper 11", past.getStringExtra("rtype") + " " + past.getStringExtra("rid"));

		// already queued: the button goes, and nothing is queued again
		App.taskQueryView.add("112024-03-02", TaskQueryView.DownloadStatus.UNFINISHED);
		paper.findViewById(R.id.btn_download).performClick();
		assertEquals(View.INVISIBLE, paper.findViewById(R.id.btn_download).getVisibility());
		// TaskDriver holds no task under that key afterwards, which shows the press only hid the
		// button and queued nothing.
		assertNull(TaskDriver.getInstance(paper).findById("112024-03-02"));
	}

	@Test
	public void magazineOnDiskHidesDownloadAndReadsTheLocalCopy() throws Exception {
		// This unpacks the issue into the same folder a download would save it to, so
		// CoverActivity finds the issue on disk.
		ZipUtils.unZipStream(new URL("http://wireless.reader.example/magazine/21/20240301.zip").openStream(),
				DownloadManager.getDownloadFileSaveCatalog("magazine", "21"));
		CoverActivity magazine = cover("magazine", "2101");
		assertEquals("科技月刊", text(magazine, R.id.tv_name));
		// Because the issue was found on disk, the button is hidden from the start, without any
		// press.
		assertEquals(View.INVISIBLE, magazine.findViewById(R.id.btn_download).getVisibility());

		Intent read = click(magazine, R.id.btn_readnow);
		assertEquals(NavigationActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(IOUtils.buildLocalUrlPrefix("magazine", "21", "20240301"), read.getStringExtra("rid"));
		// The vertical and horizontal page counts come from the unpacked files, not from the
		// server.
		assertEquals("v3 n2", "v" + read.getIntExtra("vMaxPage", 0) + " n" + read.getIntExtra("nMaxPage", 0));
		// "rcover" is a path to the cover image on disk.
		assertTrue(new File(read.getStringExtra("rcover")).isFile());
		assertEquals("magazine|21|2101", read.getStringExtra("rtype") + "|" + read.getStringExtra("p3") + "|"
				+ read.getStringExtra("p4"));
		Intent past = click(magazine, R.id.btn_past);
		assertEquals("magazine 21", past.getStringExtra("rtype") + " " + past.getStringExtra("rid"));
	}

	// Cover data without frame data, here from the disk cache offline, still shows the issue.
	@Test
	public void coverWithoutFrameDataShows() throws Exception {
		String url = XPlusUrlHelper.getInstance().magzineCover("2101");
		String json = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
		// The lazy ".*?" stops at the first "]", so only the frameData array and its leading comma
		// are cut from the cached JSON.
		CacheManager.writeToDiskCache(url, new ByteArrayInputStream(
				json.replaceAll(",\"frameData\":\\[.*?\\]", "").getBytes("UTF-8")), "");
		// Once offline, the activity can only get the cover data from the disk cache written
		// above.
		TestEnv.offline();
		assertEquals("科技月刊", text(cover("magazine", "2101"), R.id.tv_name));
	}
}
