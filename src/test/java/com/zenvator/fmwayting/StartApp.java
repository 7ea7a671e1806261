/*
 * Launches MainActivity against the local content server. It waits until the rows and every
 * non-empty icon are cached, prints each row's three texts, and draws the whole window into
 * target/screenshot.png. Host.setUp runs inside the test, and Host.tearDown ends the screen and
 * player afterwards.
 */
package com.zenvator.fmwayting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.fmwayting.activities.MainActivity;
import com.zenvator.fmwayting.download.SimpleDownloader;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the launcher activity against the content server stand-in the way its host
 * would, prints the rows it shows and saves target/screenshot.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	@Test
	public void start() throws Exception {
		// startServer returns its cached address, so the later call in setUp reuses this process.
		System.out.println("content server stand-in: " + Host.startServer());
		Host.setUp();
		MainActivity a = Host.launch();
		ListView lv = a.findViewById(R.id.listen_ur_travel_content_listview);
		Host.idleUntil(() -> lv.getCount() > 0 && allIconsCached(a, lv));
		for (int i = 0; i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			System.out.println("row " + i + ": " + text(row, R.id.on_the_way_list_content_name) + " | "
					+ text(row, R.id.on_the_way_list_content_name2) + " | "
					+ text(row, R.id.on_the_way_list_content_time));
		}
		View root = a.getWindow().getDecorView();
		// The decor view must already be laid out, since its width and height set the bitmap size.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}

	private static boolean allIconsCached(MainActivity a, ListView lv) {
		for (int i = 0; i < lv.getCount(); i++) {
			String icon = ((MainActivity.Content) lv.getAdapter().getItem(i)).icon;
			// A row with an empty icon has nothing to download, so it counts as cached.
			if (!icon.isEmpty() && SimpleDownloader.peekDownloadedFile(a, icon) == null) {
				return false;
			}
		}
		return true;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
