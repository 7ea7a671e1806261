package com.zenvator.fmwayting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.fmwayting.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
		Host.idleUntil(() -> ((ListView) a.findViewById(R.id.listen_ur_travel_content_listview)).getCount() > 0);
		return a;
	}

	static String rowText(MainActivity a, int row, int id) {
		ListView lv = a.findViewById(R.id.listen_ur_travel_content_listview);
		View v = lv.getAdapter().getView(row, null, lv);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void job1_listsTodaysProgrammesAndReusesThemTheSameDay() throws Exception {
		MainActivity a = start();
		ListView lv = a.findViewById(R.id.listen_ur_travel_content_listview);
		assertEquals(3, lv.getCount());
		assertEquals("早间新闻", rowText(a, 0, R.id.on_the_way_list_content_name));
		assertEquals("今天的要闻速递", rowText(a, 0, R.id.on_the_way_list_content_name2));
		assertEquals("2:05", rowText(a, 0, R.id.on_the_way_list_content_time));
		assertEquals("轻松音乐", rowText(a, 2, R.id.on_the_way_list_content_name));

		Host.network(-1);
		MainActivity again = start();
		assertEquals(3, ((ListView) again.findViewById(R.id.listen_ur_travel_content_listview)).getCount());
		assertEquals("早间新闻", rowText(again, 0, R.id.on_the_way_list_content_name));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}
}
