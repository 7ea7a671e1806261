/*
 * Checks what the screen shows and keeps: today's rows from the server, reused offline the same
 * day, and the message rows for no network or nothing playable. It also checks icon caching, the
 * top and bottom backgrounds, the back slide and the missing-storage warning. start() is shared
 * with PlayerTest and returns only once the list has at least one row. Tests that seed a stored
 * reply do so through keepReply before the screen starts, so the screen reads it on create.
 */
package com.zenvator.fmwayting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.fmwayting.activities.MainActivity;
import com.zenvator.fmwayting.download.DownloadControl;
import com.zenvator.fmwayting.download.SimpleDownloader;
import com.zenvator.fmwayting.util.Tools;
import com.zenvator.fmwayting.util.ontheway.BackgroudImgTool;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
	}

	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	static MainActivity start() throws Exception {
		MainActivity a = Host.launch();
		// Rows appear after the server reply, which arrives on another thread, so the check waits
		// instead of reading at once.
		Host.idleUntil(() -> ((ListView) a.findViewById(R.id.listen_ur_travel_content_listview)).getCount() > 0);
		return a;
	}

	static String rowText(MainActivity a, int row, int id) {
		ListView lv = a.findViewById(R.id.listen_ur_travel_content_listview);
		View v = lv.getAdapter().getView(row, null, lv);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTodaysProgrammesAndReusesThemTheSameDay() throws Exception {
		MainActivity a = start();
		ListView lv = a.findViewById(R.id.listen_ur_travel_content_listview);
		assertEquals(3, lv.getCount());
		assertEquals("早间新闻", rowText(a, 0, R.id.on_the_way_list_content_name));
		assertEquals("今天的要闻速递", rowText(a, 0, R.id.on_the_way_list_content_name2));
		assertEquals("2:05", rowText(a, 0, R.id.on_the_way_list_content_time));
		assertEquals("轻松音乐", rowText(a, 2, R.id.on_the_way_list_content_name));
		ImageView play = a.findViewById(R.id.listen_ur_travel_play);
		assertEquals(R.drawable.on_the_way_play_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertNotNull(a.findViewById(R.id.listen_ur_travel_forward));

		Host.network(-1);
		// Offline, with no toast, the second screen still lists three rows. It therefore uses the
		// reply stored earlier that day instead of asking the server.
		MainActivity again = start();
		assertEquals(3, ((ListView) again.findViewById(R.id.listen_ur_travel_content_listview)).getCount());
		assertEquals("早间新闻", rowText(again, 0, R.id.on_the_way_list_content_name));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	/** Keeps a reply as the screen keeps a "success" one, dated today. */
	static void keepReply(Application app, String reply) {
		app.getSharedPreferences("on_the_way_contents", 0).edit().putString("on_the_way_contents", reply)
				.putString("on_the_way_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).commit();
	}

	@Test
	public void withNoNetworkTheMessageRowAsksAgainWhenTapped() throws Exception {
		Host.network(-1);
		MainActivity a = start();
		ListView lv = a.findViewById(R.id.listen_ur_travel_content_listview);
		// Offline with nothing stored, the list holds a single message row.
		assertEquals(1, lv.getCount());
		assertEquals(a.getString(R.string.on_the_way_net_ungeilivable1), rowText(a, 0, R.id.on_the_way_list_content_name));
		assertEquals(a.getString(R.string.network_is_not_geilivable), ShadowToast.getTextOfLatestToast());

		Host.network(ConnectivityManager.TYPE_WIFI);
		lv.performItemClick(null, 0, 0);
		Host.idleUntil(() -> lv.getCount() == 3);
		assertEquals("早间新闻", rowText(a, 0, R.id.on_the_way_list_content_name));
	}

	@Test
	public void anUnreachableServerGivesNoReplyAndNothingPlayableGivesItsRow() throws Exception {
		int closedPort;
		// Binding port 0 gets a free loopback port. The socket closes when the block ends, so a
		// connection to that port is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		assertEquals("", Tools.postToServer("http://127.0.0.1:" + closedPort + "/api", "{}"));

		keepReply(app, "{\"status\":\"success\",\"bgimage\":\"\",\"subjects\":[{\"cid\":\"x\",\"subject\":\"s\","
				+ "\"title\":\"t\",\"time\":\"9\",\"url\":\"\",\"icon\":\"\"}]}");
		MainActivity a = start();
		assertEquals(1, ((ListView) a.findViewById(R.id.listen_ur_travel_content_listview)).getCount());
		assertEquals(a.getString(R.string.on_the_way_net_on_item_can_play), rowText(a, 0, R.id.on_the_way_list_content_name));
	}

	@Test
	public void eachIconIsDownloadedOnceIntoTheCacheThenShownFromIt() throws Exception {
		MainActivity a = start();
		ListView lv = a.findViewById(R.id.listen_ur_travel_content_listview);
		// Waits until all three icon downloads are recorded as finished before checking files and
		// views.
		Host.idleUntil(() -> DownloadControl.findAll(a).size() == 3 && DownloadControl.findAll(a).stream().allMatch(d -> d.hasDownload));
		for (int i = 0; i < 3; i++) {
			String icon = ((MainActivity.Content) lv.getAdapter().getItem(i)).icon;
			File f = SimpleDownloader.peekDownloadedFile(a, icon);
			// Icons are stored under the external cache directory.
			assertTrue(f.getPath().startsWith(a.getExternalCacheDir().getPath()));
			ImageView iv = lv.getAdapter().getView(i, null, lv).findViewById(R.id.on_the_way_list_content_icon);
			assertEquals(f.getAbsolutePath(), shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getCreatedFromPath());
		}
		Host.idleUntil(() -> true);
		// Three records remain after another round, so no icon was fetched twice.
		assertEquals(3, DownloadControl.findAll(a).size());
	}

	@Test
	public void anIconThatFailsToDownloadLeavesTheLogo() throws Exception {
		// Built from the server's API address, so the file comes from the same server, on a path
		// the test expects it to lack.
		String missing = Host.startServer().replace("/api", "/files/missing.png");
		keepReply(app, "{\"status\":\"success\",\"subjects\":[{\"cid\":\"x\",\"subject\":\"s\",\"title\":\"t\","
				+ "\"time\":\"9\",\"url\":\"http://127.0.0.1/x.mp3\",\"icon\":\"" + missing + "\"}]}");
		MainActivity a = start();
		Host.idleUntil(() -> DownloadControl.queryLastDownload(a, missing) != null
				&& ((Map<?, ?>) Host.getField(SimpleDownloader.getInstance(), "mDownloadingSet")).isEmpty());
		assertFalse(DownloadControl.queryLastDownload(a, missing).hasDownload);
		assertNull(SimpleDownloader.peekDownloadedFile(a, missing));
		ListView lv = a.findViewById(R.id.listen_ur_travel_content_listview);
		ImageView iv = lv.getAdapter().getView(0, null, lv).findViewById(R.id.on_the_way_list_content_icon);
		assertEquals(R.drawable.rl_logo, shadowOf(iv.getDrawable()).getCreatedFromResId());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theBundledHeadAndItsBlurShowUntilTheReplysImageIsStored() throws Exception {
		Host.network(-1);
		MainActivity a = start();
		BackgroudImgTool tool = BackgroudImgTool.getInstantce(a);
		View top = a.findViewById(R.id.listen_ur_travel_top);
		View bottom = a.findViewById(R.id.listen_ur_travel_bottom);
		assertEquals(R.drawable.on_the_way_head, shadowOf(top.getBackground()).getCreatedFromResId());
		// The bundled head image's blur is stored under its own key, even with no network.
		assertFalse(tool.hitBackgroundImage2(a, "/on_the_way_head").isEmpty());
		assertNotNull(bottom.getBackground());

		Host.network(ConnectivityManager.TYPE_WIFI);
		MainActivity b = start();
		SharedPreferences p = b.getSharedPreferences("DOWNLOAD_BGI", 0);
		// The screen records the reply's background image URL once it is stored.
		Host.idleUntil(() -> !p.getString("DOWNLOAD_BGI", "").isEmpty());
		String url = p.getString("DOWNLOAD_BGI", "");
		assertTrue(url.endsWith("/files/bg.png"));
		String original = tool.hitBackgroundImage1(b, url);
		String blurred = tool.hitBackgroundImage2(b, url);
		assertFalse(blurred.isEmpty());
		// stubs/files/bg.png: an orange disc on purple; its blur mixes the two at the disc's edge.
		Bitmap shown = ((BitmapDrawable) b.findViewById(R.id.listen_ur_travel_top).getBackground()).getBitmap();
		// The top shows the original image and the bottom shows the blurred copy; each stored file
		// is compared at one pixel with what is drawn.
		assertEquals(BitmapFactory.decodeFile(original).getPixel(5, 5), shown.getPixel(5, 5));
		Bitmap below = ((BitmapDrawable) b.findViewById(R.id.listen_ur_travel_bottom).getBackground()).getBitmap();
		assertEquals(BitmapFactory.decodeFile(blurred).getPixel(80, 100), below.getPixel(80, 100));
		int edge = below.getPixel(80, 100);
		assertTrue(Color.red(edge) > 0x3C && Color.red(edge) < 0xE6);
	}

	@Test
	public void backClosesTheScreenWithItsSlide() throws Exception {
		MainActivity a = start();
		a.findViewById(R.id.listen_ur_travel_back).performClick();
		assertTrue(a.isFinishing());
		assertEquals(R.anim.right_in, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.left_out, shadowOf(a).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void aDownloadWithNoExternalStorageWarnsOfTheMissingCard() throws Exception {
		MainActivity a = start();
		// Storage is unmounted only after the screen has loaded, so only the cache tap sees it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		a.findViewById(R.id.listen_ur_travel_content_cache).performClick();
		Host.idleUntil(() -> a.getString(R.string.no_sd_card_warn).equals(ShadowToast.getTextOfLatestToast()));
	}
}
