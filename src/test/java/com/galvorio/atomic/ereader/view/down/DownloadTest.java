/*
 * Exercises downloading issues: TaskDriver stores Task records, ControlScheduler runs
 * TaskControllers under a cap, DownloadView shows a row per stored task, and the DownloadManager,
 * TaskSchedule and DownloadTask path restores downloads saved by stop() when Slash starts.
 * freshStart nulls the singletons' static fields by reflection so each test gets new instances,
 * then builds a new App.taskQueryView; tests that store tasks build another view afterwards so it
 * picks them up. slowServer serves a zip in two parts with a latch between them, so a test can
 * pause or cut a download at a known byte count. Results are read back from rows, the task store,
 * the schedulers and the files on disk.
 */
package com.galvorio.atomic.ereader.view.down;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.TestEnv;
import com.galvorio.atomic.ereader.config.App;
import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.util.URLUtils;
import com.galvorio.atomic.ereader.view.CoverActivity;
import com.galvorio.atomic.ereader.view.Slash;
import com.galvorio.atomic.ereader.view.download.DownloadManager;
import com.galvorio.atomic.ereader.view.download.DownloadTask;
import com.galvorio.atomic.ereader.view.download.DownloadView;
import com.galvorio.atomic.ereader.view.download.TaskSchedule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A download from the cover, the download manager's rows, the downloads resumed at
 * the start; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Zip and cover addresses of one paper and one magazine issue; the zip's last path segment
	 * gives the .temp and .zip names.
	 */
	static final String PAPER_ZIP = "http://wireless.reader.example/newspaper/11/20240302.zip";
	static final String PAPER_COVER = "http://wireless.reader.example/newspaper/11/20240302/cover.jpg";
	static final String MAG_ZIP = "http://wireless.reader.example/magazine/21/20240301.zip";
	static final String MAG_COVER = "http://wireless.reader.example/magazine/21/20240301/cover.jpg";

	private static void clear(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// A null target sets a static field.
		field.set(null, null);
	}

	/** The download singletons as a new process has them, and the task view Slash builds. */
	public static void freshStart() throws Exception {
		clear(TaskDriver.class, "driver");
		clear(ControlScheduler.class, "instance");
		clear(TaskSchedule.class, "instance");
		clear(DownloadManager.class, "downloadManager");
		App.taskQueryView = new TaskQueryView(RuntimeEnvironment.getApplication());
	}

	@Before
	public void setUp() throws Exception {
		TestEnv.device();
		freshStart();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static byte[] fetch(String url) throws Exception {
		return new URL(url).openStream().readAllBytes();
	}

	/**
	 * Reads a file from the folder holding the path buildLocalUrlPrefix builds for the issue.
	 */
	private static byte[] page(String type, String uid, String date, String name) throws Exception {
		return Files.readAllBytes(new File(IOUtils.buildLocalUrlPrefix(type, uid, date)).getParentFile()
				.toPath().resolve(name));
	}

	/** A task as the cover's download button stores it, its first bytes already on disk. */
	private static Task stored(String name, String type, String uid, String date, String url, byte[] onDisk)
			throws Exception {
		Task t = new Task();
		t.setName(name);
		t.setContentType(type);
		// The id is uid and date joined, e.g. "21" and "2024-03-01" give "212024-03-01", the id
		// the cover test looks up.
		t.setId(uid + date);
		t.setUrl(url);
		t.setIssueDate(date);
		t.setCatalog(DownloadManager.getDownloadFileSaveCatalog(type, uid));
		t.setFileName(DownloadManager.getDownloadingFileName(url));
		new File(t.getCatalog()).mkdirs();
		// Writes onDisk as the partial download file, so the store and the disk agree on what was
		// already fetched.
		Files.write(new File(t.getCatalog(), t.getFileName()).toPath(), onDisk);
		TaskDriver.getInstance(app()).deleteAndAdd(t);
		return t;
	}

	private static List<DownTaskView> rows(DownloadView view) {
		LinearLayout list = (LinearLayout) view.findViewById(R.id.download_list_view);
		List<DownTaskView> rows = new java.util.ArrayList<DownTaskView>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only DownTaskView children count as rows; any other child of the list is skipped.
			if (list.getChildAt(i) instanceof DownTaskView) {
				rows.add((DownTaskView) list.getChildAt(i));
			}
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A server on localhost that sends body from the requested Range start: the bytes up to
	 * split at once, the rest once gate opens. from gets the Range start it was asked for.
	 */
	private static int slowServer(byte[] body, int split, CountDownLatch gate, AtomicInteger from)
			throws Exception {
		// Port 0 picks a free port. The server accepts a single connection and then closes, so
		// each download needs a new server.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
		Thread thread = new Thread(() -> {
			try (ServerSocket s = server; Socket c = s.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(),
						StandardCharsets.ISO_8859_1));
				// Reads headers up to the blank line. "range: bytes=" is 13 characters, so "Range:
				// bytes=500-" gives 500; with no Range header, from keeps its initial value.
				for (String line; !(line = in.readLine()).isEmpty();) {
					if (line.toLowerCase().startsWith("range: bytes=")) {
						from.set(Integer.parseInt(line.substring(13, line.indexOf('-'))));
					}
				}
				OutputStream out = c.getOutputStream();
				// Answers 200 with a Content-Length of the bytes left after the range start. It
				// writes up to split at once and the rest after the gate opens, so callers keep
				// the start at or below split.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (body.length - from.get())
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body, from.get(), split - from.get());
				out.flush();
				gate.await();
				out.write(body, split, body.length - split);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so a server still waiting on its gate does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	// The cover's download button stores the task, runs it to the end and unpacks it; a
	// task stored unfinished before stays listed for the download manager, unstarted.
	@Test
	public void coverDownloadStoresRunsUnpacksAndFinishes() throws Exception {
		// Stored with an empty partial file; the new task view below loads it, unstarted.
		Task before = stored("城市晨报", "paper", "11", "2024-03-02", PAPER_ZIP, new byte[0]);
		App.taskQueryView = new TaskQueryView(app());
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, new Intent(app(), CoverActivity.class)
				.putExtra("rtype", "magazine").putExtra("rid", "2101")).setup().get();
		// The button stores a task, shows the added toast and hides itself.
		cover.findViewById(R.id.btn_download).performClick();
		assertEquals("《科技月刊》已经加入下载列表", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, cover.findViewById(R.id.btn_download).getVisibility());
		Task stored = TaskDriver.getInstance(app()).findById("212024-03-01");
		String catalog = DownloadManager.getDownloadFileSaveCatalog("magazine", "21");
		assertEquals(catalog + " 20240301.temp " + MAG_ZIP, stored.getCatalog() + " " + stored.getFileName()
				+ " " + stored.getUrl());

		ControlScheduler scheduler = ControlScheduler.getInstance();
		// Waits until the stored task is FINISHED and no controller is still running, so the files
		// below are final.
		TestEnv.waitFor("the task finished", () -> TaskDriver.getInstance(app()).findById("212024-03-01")
				.getStatus() == Task.FINISHED && scheduler.getRuningTasks().isEmpty());
		assertTrue(IOUtils.hasLocalCopy("magazine", "21", "20240301"));
		// Only the unpacked date folder is left in the catalog: the downloaded and partial files
		// are gone.
		assertEquals(asList("20240301"), asList(new File(catalog).list()));
		assertTrue(App.taskQueryView.isFinished("212024-03-01"));

		List<DownTaskView> rows = rows(Robolectric.buildActivity(DownloadView.class).setup().get());
		assertEquals(1, rows.size());
		assertEquals("城市晨报", text(rows.get(0), R.id.download_item_name));
		// The earlier task is listed but never ran, so its empty partial file is untouched.
		assertEquals(0, new File(before.getCatalog(), before.getFileName()).length());
	}

	// A stored task cut off part way is listed and waits; play resumes it from the bytes on disk,
	// pause pauses it, and play on the manager opened again finishes it, and its toast shows.
	@Test
	public void downloadManagerPlaysPausesAndFinishesAStoredTask() throws Exception {
		byte[] zip = fetch(PAPER_ZIP);
		CountDownLatch gate = new CountDownLatch(1);
		AtomicInteger from = new AtomicInteger(-1);
		String url = "http://localhost:" + slowServer(zip, 700, gate, from) + "/newspaper/11/20240302.zip";
		Task task = stored("城市晨报", "paper", "11", "2024-03-02", url, Arrays.copyOf(zip, 500));
		// Sizes of 2000 and 500 make the row show 25.0% and a total of 0M.
		task.setTotalSize(2000);
		task.setFinishedSize(500);
		TaskDriver.getInstance(app()).update(task);
		App.taskQueryView = new TaskQueryView(app());

		DownloadView view = Robolectric.buildActivity(DownloadView.class).setup().get();
		DownTaskView row = rows(view).get(0);
		assertEquals("城市晨报|2024-03-02|0M|25.0%", text(row, R.id.download_item_name) + "|"
				+ text(row, R.id.tv_added_date) + "|" + text(row, R.id.page_download_file_size) + "|"
				+ text(row, R.id.download_item_value));
		File temp = new File(task.getCatalog(), task.getFileName());
		// -1 shows the server has not been asked yet: listing a task does not start it.
		assertEquals(-1, from.get());

		// Play resumes with a Range from the 500 bytes on disk; the server sends up to 700 at once
		// and then blocks.
		row.findViewById(R.id.page_download_pause).performClick();
		TestEnv.waitFor("the first bytes", () -> temp.length() == 700);
		assertEquals(500, from.get());
		// The second click pauses; opening the gate only lets the blocked server write finish.
		row.findViewById(R.id.page_download_pause).performClick();
		gate.countDown();
		ControlScheduler scheduler = ControlScheduler.getInstance();
		TestEnv.waitFor("the pause", () -> scheduler.getPauseTasks().size() == 1);
		assertTrue(scheduler.getRuningTasks().isEmpty());
		assertTrue(temp.length() < zip.length);
		assertFalse(IOUtils.hasLocalCopy("paper", "11", "20240302"));

		DownloadView again = Robolectric.buildActivity(DownloadView.class).setup().get();
		row = rows(again).get(0);
		// The reopened manager takes the percentage from the bytes on disk over the zip's length,
		// kept to one digit by getValidDigit.
		assertEquals(DownloadTask.getValidDigit((float) temp.length() / (float) zip.length * 100, 1) + "%",
				text(row, R.id.download_item_value));
		row.findViewById(R.id.page_download_pause).performClick();
		TestEnv.waitFor("the toast", () -> "《城市晨报》下载完成".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(rows(again).isEmpty());
		assertFalse(temp.exists());
		assertArrayEquals(fetch("http://wireless.reader.example/newspaper/11/20240302/h/v2.html"),
				page("paper", "11", "20240302", "v2.html"));
		assertEquals(Task.FINISHED, TaskDriver.getInstance(app()).findById(task.getId()).getStatus());
		// The task view lets go of the finished task asynchronously, so the test polls for it.
		TestEnv.waitFor("the row's task let go", () -> App.taskQueryView.find(task.getId()) == null);
	}

	// Delete asks first, then removes the task, its row and its files; a task whose
	// download fails leaves the list too.
	@Test
	public void deleteAsksFirstAndAFailedTaskLeavesTheList() throws Exception {
		// One task with 100 bytes on disk, and one whose zip the server does not have.
		Task kept = stored("科技月刊", "magazine", "21", "2024-03-01", MAG_ZIP, new byte[100]);
		Task failing = stored("城市晨报", "paper", "11", "2024-03-02",
				"http://wireless.reader.example/newspaper/11/20991231.zip", new byte[0]);
		App.taskQueryView = new TaskQueryView(app());
		// A second DownloadView over the same store lists the same two rows.
		assertEquals(2, rows(Robolectric.buildActivity(DownloadView.class).setup().get()).size());
		DownloadView view = Robolectric.buildActivity(DownloadView.class).setup().get(); // opened again
		assertEquals(2, rows(view).size());
		// The row order is not fixed, so the kept task's row is chosen by id.
		DownTaskView row = rows(view).get(rows(view).get(0).getDataSource().getId().equals(kept.getId()) ? 0 : 1);

		row.findViewById(R.id.page_download_delete).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// While the dialog is open nothing has been removed yet.
		assertTrue(new File(kept.getCatalog()).exists());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, rows(view).size());
		// Confirming removes the row at once; the task and its files go asynchronously, so the
		// test polls.
		TestEnv.waitFor("the task and its files gone", () -> App.taskQueryView.find(kept.getId()) == null);
		assertNull(TaskDriver.getInstance(app()).findById(kept.getId()));
		assertFalse(new File(kept.getCatalog()).exists());

		// Playing the failing task ends with the failure toast, its row and stored task removed,
		// and the scheduler idle.
		rows(view).get(0).findViewById(R.id.page_download_pause).performClick();
		TestEnv.waitFor("the failed row gone", () -> rows(view).isEmpty());
		assertEquals("加载期刊内容失败", ShadowToast.getTextOfLatestToast());
		TestEnv.waitFor("the failed task gone", () -> App.taskQueryView.find(failing.getId()) == null);
		assertNull(TaskDriver.getInstance(app()).findById(failing.getId()));
		TestEnv.waitFor("the scheduler emptied", () -> ControlScheduler.getInstance().isIdle());
	}

	/** A DownloadTask saved by stop() while it ran, with the first half of its zip on disk. */
	private static DownloadTask saved(String name, String zip, String type, String uid, String cover, int state)
			throws Exception {
		DownloadTask task = new DownloadTask(name, zip, type, uid, cover);
		byte[] bytes = fetch(zip);
		new File(task.getDownloadCatalog()).mkdirs();
		// Writes the first half of the zip under the downloading name, as a download cut off
		// mid-way would leave it.
		Files.write(new File(task.getDownloadCatalog(), task.getDownloadingFileName()).toPath(),
				Arrays.copyOf(bytes, bytes.length / 2));
		task.setCurrentTaskState(state);
		// stop() saves the task with the given state, for DownloadManager to restore.
		task.stop();
		return task;
	}

	// At the start a saved task runs to the end; a task saved while paused stays paused.
	@Test
	public void savedDownloadResumesAtTheStart() throws Exception {
		DownloadTask paper = saved("城市晨报", PAPER_ZIP, "paper", "11", PAPER_COVER, DownloadManager.TASK_FLAG_RUNING);
		saved("科技月刊", MAG_ZIP, "magazine", "21", MAG_COVER, DownloadManager.TASK_FLAG_PAUSE);

		// Starting Slash restores the saved downloads.
		Robolectric.buildActivity(Slash.class).setup();
		// The running task resumes from half, is unpacked, and its zip and partial files are
		// deleted.
		TestEnv.waitFor("the zip unpacked and deleted, the task done", () -> IOUtils.hasLocalCopy("paper", "11", "20240302")
				&& !new File(paper.getDownloadCatalog(), paper.getDownloadedFileName()).exists()
				&& !DownloadManager.getInstance().isDownloading(PAPER_ZIP));
		assertFalse(new File(paper.getDownloadCatalog(), paper.getDownloadingFileName()).exists());
		// The cover is fetched into the download catalog too.
		assertArrayEquals(fetch(PAPER_COVER), Files.readAllBytes(new File(paper.getDownloadCatalog(), "cover.jpg").toPath()));
		assertArrayEquals(fetch("http://wireless.reader.example/newspaper/11/20240302/h/index.html"),
				page("paper", "11", "20240302", "index.html"));

		// The task saved while paused is restored into the pause list and still counts as
		// downloading.
		assertEquals(1, scheduled("pauseTasks").size());
		assertTrue(DownloadManager.getInstance().isDownloading(MAG_ZIP));
	}

	private static List<?> scheduled(String list) throws Exception {
		// The schedule's lists are private, so they are read by reflection from the download
		// instance.
		Field field = TaskSchedule.class.getDeclaredField(list);
		field.setAccessible(true);
		return (List<?>) field.get(TaskSchedule.getDownloadInstance());
	}

	// The resumed task's cover fetch tells whether it got the file, and a failed one leaves none.
	@Test
	public void coverFetchTellsWhetherItGotTheFile() throws Exception {
		File cover = new File(app().getCacheDir(), "cover.jpg");
		// Returns true when the file was fetched; a missing address returns false and leaves no
		// file behind.
		assertTrue(URLUtils.loadDataToFile(cover, PAPER_COVER));
		assertFalse(URLUtils.loadDataToFile(cover, PAPER_COVER + ".none"));
		assertFalse(cover.exists());
	}

	// The names and folders DownloadManager derives for a download.
	@Test
	public void downloadManagerDerivesNamesAndFolders() {
		String root = DownloadManager.DOWNLOAD_ROOT_CATALOG;
		assertEquals(root + "paper/11/", DownloadManager.getDownloadFileSaveCatalog("paper", "11"));
		// The prefix is the zip's last segment without .zip; a segment without .zip still gets
		// .temp.
		assertEquals("20121201", DownloadManager.getDownloadFilePrefixName("http://h.example/p/20121201.zip"));
		assertEquals("20121201.temp", DownloadManager.getDownloadingFileName("http://h.example/p/20121201.zip"));
		assertEquals("20121201.zip", DownloadManager.getDownloadedFileName("http://h.example/p/20121201.zip"));
		assertEquals("20121201.temp", DownloadManager.getDownloadingFileName("http://h.example/p/20121201"));
		assertEquals(TaskUtils.getDownloadingFileName(MAG_ZIP), DownloadManager.getDownloadingFileName(MAG_ZIP));
		// An unknown type or an empty uid throws instead of giving a folder.
		for (String[] bad : new String[][] { { "book", "11" }, { "paper", "" } }) {
			try {
				DownloadManager.getDownloadFileSaveCatalog(bad[0], bad[1]);
				throw new AssertionError("no folder for " + bad[0] + "/" + bad[1]);
			} catch (RuntimeException expected) {
			}
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ControlScheduler: its cap, and the moves between running, waiting and paused on the
	// signals its controllers send.
	@Test
	public void controlSchedulerKeepsItsCapAndMovesTasks() {
		ControlScheduler s = ControlScheduler.getInstance();
		s.setMaxRuningSize(2);
		TaskController a = new TaskController(), b = new TaskController(), c = new TaskController();
		s.start(a);
		s.start(b);
		s.start(c);
		// Starting a task already running or waiting is ignored, so c waits only once.
		s.start(c);
		assertEquals(asList(a, b), s.getRuningTasks());
		assertEquals(asList(c), s.getWaitTasks());

		// Status signals take effect on the main looper, so each one is followed by idle().
		a.notifySchedule(ControlScheduler.PAUSED);
		idle();
		// Pausing a frees a slot, and the waiting c is moved up to running.
		assertEquals(asList(b, c), s.getRuningTasks());
		assertEquals(asList(a), s.getPauseTasks());
		assertTrue(s.getWaitTasks().isEmpty());
		s.start(a); // at the cap a paused task stays paused
		assertEquals(asList(a), s.getPauseTasks());
		assertTrue(s.getWaitTasks().isEmpty());

		// An error frees b's slot; a paused task started again now runs, after c.
		b.notifySchedule(ControlScheduler.ERROR);
		idle();
		s.start(a);
		assertEquals(asList(c, a), s.getRuningTasks());
		assertTrue(s.getPauseTasks().isEmpty());
		c.notifySchedule(ControlScheduler.SUCCESS);
		a.notifySchedule(ControlScheduler.STOPPED);
		idle();
		// Success and stop each remove their task, leaving no task running, waiting or paused.
		assertTrue(s.isIdle());
	}

	// TaskSchedule: at its cap a restored task waits, and starts when the running one succeeds.
	@Test
	public void taskScheduleRunsTheWaitingTaskAfterTheRunningOne() throws Exception {
		saved("城市晨报", PAPER_ZIP, "paper", "11", PAPER_COVER, DownloadManager.TASK_FLAG_WAIT);
		saved("科技月刊", MAG_ZIP, "magazine", "21", MAG_COVER, DownloadManager.TASK_FLAG_RUNING);
		TaskSchedule schedule = TaskSchedule.getDownloadInstance();
		schedule.setMaxRuningSize(1);
		// With a cap of 1, open runs one restored task and puts the other in the waiting list.
		schedule.open();
		assertEquals(1, scheduled("waitTasks").size());
		TestEnv.waitFor("both unpacked", () -> IOUtils.hasLocalCopy("paper", "11", "20240302")
				&& IOUtils.hasLocalCopy("magazine", "21", "20240301") && schedule.isIdle());
		// Pause and cancel for a finished download find nothing and leave the schedule idle.
		schedule.pause(PAPER_ZIP); // finished: nothing to pause or cancel
		schedule.cancel(PAPER_ZIP);
		assertTrue(schedule.isIdle());
	}

	// A download stopped while it ran, or paused on its open stream, runs again to the end with
	// every byte.
	@Test
	public void stoppedOrPausedDownloadRunsAgainToTheEnd() throws Exception {
		// Runs on the test thread, resuming from half the zip, and returns once the issue is
		// unpacked.
		saved("城市晨报", PAPER_ZIP, "paper", "11", PAPER_COVER, DownloadManager.TASK_FLAG_RUNING).run();
		assertTrue(IOUtils.hasLocalCopy("paper", "11", "20240302"));

		CountDownLatch gate = new CountDownLatch(1);
		DownloadTask mag = new DownloadTask("科技月刊", "http://localhost:" + slowServer(fetch(MAG_ZIP), 700, gate,
				new AtomicInteger()) + "/magazine/21/20240301.zip", "magazine", "21", MAG_COVER);
		// The paused run is cut at 700 bytes; once the gate opens and the thread ends, a second
		// run must fetch the rest and unpack every page intact.
		mag.setCurrentTaskState(DownloadManager.TASK_FLAG_PREPARING);
		Thread first = new Thread(mag);
		first.start();
		TestEnv.waitFor("the first bytes", () -> new File(mag.getDownloadCatalog(), "20240301.temp").length() == 700);
		mag.pause();
		gate.countDown();
		first.join();
		mag.run();
		assertArrayEquals(fetch("http://wireless.reader.example/magazine/21/20240301/h/v3.html"),
				page("magazine", "21", "20240301", "v3.html"));
	}

	private static String cutZip() throws Exception {
		byte[] cut = Arrays.copyOf(fetch(PAPER_ZIP), 1000);
		// A latch of 0 lets the server send all 1000 bytes at once: a complete transfer of a cut
		// archive.
		return "http://localhost:" + slowServer(cut, cut.length, new CountDownLatch(0), new AtomicInteger())
				+ "/newspaper/11/20240302.zip";
	}

	// A zip that won't unpack fails its download, and the row says so, instead of passing as done.
	@Test
	public void aZipThatWontUnpackFailsTheDownload() throws Exception {
		DownloadTask task = new DownloadTask("城市晨报", cutZip(), "paper", "11", PAPER_COVER);
		task.setCurrentTaskState(DownloadManager.TASK_FLAG_PREPARING);
		// The download succeeds but the unpacking fails, so the task ends in TASK_RESULT_ERROR.
		task.run();
		assertEquals(DownloadManager.TASK_RESULT_ERROR, task.getCurrentTaskState());

		Task stored = stored("城市晨报", "paper", "11", "2024-03-02", cutZip(), new byte[0]);
		App.taskQueryView = new TaskQueryView(app());
		DownloadView view = Robolectric.buildActivity(DownloadView.class).setup().get();
		// Through the manager, the same cut zip removes the row, shows the failure toast and
		// deletes the stored task.
		rows(view).get(0).findViewById(R.id.page_download_pause).performClick();
		TestEnv.waitFor("the row gone", () -> rows(view).isEmpty());
		assertEquals("加载期刊内容失败", ShadowToast.getTextOfLatestToast());
		TestEnv.waitFor("the task gone", () -> TaskDriver.getInstance(app()).findById(stored.getId()) == null);
	}

	// A controller set anew after its finished download runs the next one to the end too.
	@Test
	public void aControllerRunsAnotherDownloadAfterItsFirst() throws Exception {
		TaskController controller = new TaskController();
		controller.setDataSource(stored("城市晨报", "paper", "11", "2024-03-02", PAPER_ZIP, new byte[0]));
		controller.run();
		Task mag = stored("科技月刊", "magazine", "21", "2024-03-01", MAG_ZIP, new byte[0]);
		// The same controller is given a second task after its first finished and runs it to
		// FINISHED.
		controller.setDataSource(mag);
		controller.run();
		assertEquals(Task.FINISHED, TaskDriver.getInstance(app()).findById(mag.getId()).getStatus());
	}

	// A running task listed while the network is down keeps play clickable, for later.
	@Test
	public void aRunningTaskListedOfflineCanBePlayedLater() throws Exception {
		TaskController running = new TaskController();
		running.setDataSource(stored("城市晨报", "paper", "11", "2024-03-02", PAPER_ZIP, new byte[0]));
		// The controller is put straight into the running list and the scheduler is marked as
		// having loaded its tasks.
		ControlScheduler.getInstance().setLoadedTasks(true);
		ControlScheduler.getInstance().getRuningTasks().add(running);
		TestEnv.offline();
		DownloadView view = Robolectric.buildActivity(DownloadView.class).setup().get();
		assertEquals("无法连接服务，请检查您的网络", ShadowToast.getTextOfLatestToast());
		// Offline, the view shows the network toast but leaves play clickable, so the task can be
		// started once the network returns.
		assertTrue(rows(view).get(0).findViewById(R.id.page_download_pause).isClickable());
	}
}
