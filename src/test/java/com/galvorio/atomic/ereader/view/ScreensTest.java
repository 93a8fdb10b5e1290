package com.galvorio.atomic.ereader.view;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.TestEnv;
import com.galvorio.atomic.ereader.view.download.DownloadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every screen opens as its caller opens it, with the views its code looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		TestEnv.device();
	}

	private static void open(Class<? extends Activity> screen, Intent extras, int... ids) {
		Intent intent = extras == null ? new Intent() : extras;
		Activity activity = Robolectric.buildActivity(screen,
				intent.setClassName("com.galvorio.atomic.ereader", screen.getName())).setup().get();
		for (int id : ids) {
			assertNotNull(screen.getSimpleName() + " " + id, activity.findViewById(id));
		}
	}

	@Test
	public void everyScreenOpensWithItsViews() {
		open(Slash.class, null, R.id.tv_slash);
		open(MainActivity.class, null, R.id.ad_view_flipper, R.id.vfMain, R.id.main_paper,
				R.id.main_mag, R.id.btn_last, R.id.btn_local, R.id.et_searchname);
		open(ListActivity.class, new Intent().putExtra("rtype", "paper"), R.id.ll_list_content);
		open(AreaMoreActivity.class, new Intent().putExtra("rtype", "magazine")
				.putExtra("rid", "1").putExtra("category", "科技"), R.id.gv_main, R.id.tv_category);
		open(HistoryActivity.class, new Intent().putExtra("rtype", "paper").putExtra("rid", "11"),
				R.id.gv_main);
		open(Search.class, new Intent().putExtra("key", "科技"), R.id.gv_main, R.id.gv_main2);
		open(CoverActivity.class, new Intent().putExtra("rtype", "magazine").putExtra("rid", "2101"),
				R.id.iv_big_cover, R.id.btn_readnow, R.id.btn_past, R.id.btn_download);
		open(NavigationActivity.class, new Intent().putExtra("rtype", "magazine")
				.putExtra("rid", "http://wireless.reader.example/magazine/21/20240301/h/index.html"),
				R.id.wv_main, R.id.page_vread_next, R.id.page_vread_last);
		open(Local.class, null, R.id.gv_main, R.id.rl_main);
		open(LocalMag.class, null, R.id.gv_main);
		open(ReadHistory.class, null, R.id.gv_main);
		open(DownloadView.class, null, R.id.download_list_view);
		open(AboutActivity.class, null, R.id.tv_about);
	}
}
