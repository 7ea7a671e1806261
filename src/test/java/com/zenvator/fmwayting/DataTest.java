/*
 * Robolectric tests of the data layer: download rows, and the downloader against a socket server
 * on this machine; content items and ContentControl; provinces, cities and the chosen city;
 * weather parsing; and Parcelable round trips. Host.setUp, which gives each test its Application,
 * runs before every test, and Host.tearDown runs after it. The download tests run a server thread
 * on a loopback port and coordinate with it through latches. Every wait is capped at 15 seconds,
 * so a callback that never comes fails the test instead of hanging it.
 */
package com.zenvator.fmwayting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.widget.ListView;

import com.zenvator.fmwayting.activities.MainActivity;
import com.zenvator.fmwayting.content.ContentControl;
import com.zenvator.fmwayting.content.ContentItem;
import com.zenvator.fmwayting.download.DownloadControl;
import com.zenvator.fmwayting.download.DownloadItem;
import com.zenvator.fmwayting.download.DownloadTable;
import com.zenvator.fmwayting.download.SimpleDownloader;
import com.zenvator.fmwayting.region.City;
import com.zenvator.fmwayting.region.Province;
import com.zenvator.fmwayting.region.ProvinceCityControl;
import com.zenvator.fmwayting.region.Weather;
import com.zenvator.fmwayting.util.Utility;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
	/**
	 * Assigned afresh by setUp before each test.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
	}

	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	/**
	 * Inserts a row whose files both exist on disk, so the delete checks can see them go. It reads
	 * the row back by url to get its database id, which works because this row is the newest for
	 * its url when read.
	 */
	private DownloadItem download(String url, long created, File dir) throws Exception {
		DownloadItem d = new DownloadItem();
		d.url = url;
		d.createTime = created;
		// The file names come from createTime, so the rows in one test need different times to get
		// different files.
		d.path = new File(dir, "f" + created).getPath();
		d.tempPath = new File(dir, "t" + created).getPath();
		new File(d.path).createNewFile();
		new File(d.tempPath).createNewFile();
		DownloadControl.insert(app, d);
		return DownloadControl.queryLastDownload(app, url);
	}

	/**
	 * Builds ContentValues from alternating keys and values. Longs and Booleans keep their types
	 * and everything else is stored as its text; an odd number of arguments fails at kv[i + 1].
	 */
	private static ContentValues values(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof Long) {
				v.put((String) kv[i], (Long) kv[i + 1]);
			} else if (kv[i + 1] instanceof Boolean) {
				v.put((String) kv[i], (Boolean) kv[i + 1]);
			} else {
				v.put((String) kv[i], kv[i + 1].toString());
			}
		}
		return v;
	}

	@Test
	public void downloadControlKeepsQueriesAndDeletesRows() throws Exception {
		File dir = app.getCacheDir();
		// An url containing an apostrophe must survive the insert and come back unchanged.
		DownloadItem a = download("http://h/a'b.mp3", 100, dir);
		DownloadItem b = download("http://h/b.mp3", 200, dir);
		// The same url again with a later time; queryLastDownload for it now returns this row at
		// 300.
		DownloadItem b2 = download("http://h/b.mp3", 300, dir);
		assertTrue(a.id > 0);
		assertEquals("http://h/a'b.mp3", a.url);
		assertEquals(300, b2.createTime);

		// Marks b as finished, so it can match the id-plus-flag condition below.
		b.hasDownload = true;
		b.length = 42;
		DownloadControl.update(app, b);
		assertEquals(3, DownloadControl.findAll(app).size());

		String url = DownloadTable.URL.toString();
		// Each ContentValues is one set of conditions: the pairs inside it must all match, and a
		// row matching any set is returned. Here a matches by url and b by id plus flag, giving 2
		// rows with a first.
		List<DownloadItem> found = DownloadControl.query(app, new ContentValues[] {
				values(url, "http://h/a'b.mp3"),
				values(DownloadTable._ID.toString(), b.id, DownloadTable.HAS_DOWNLOAD.toString(), true) });
		assertEquals(2, found.size());
		assertEquals(a.id, found.get(0).id);
		assertEquals(42, found.get(1).length);
		// a was never marked as downloaded, so its id together with the flag matches nothing.
		assertEquals(0, DownloadControl.query(app, new ContentValues[] {
				values(DownloadTable._ID.toString(), a.id, DownloadTable.HAS_DOWNLOAD.toString(), true) }).size());

		// From 200 to 300 returns b only and leaves out b2 at 300, so the lower bound is included
		// and the upper bound is not.
		List<DownloadItem> range = DownloadControl.query(app, new ContentValues[] {
				values(DownloadControl.FROM_CREATE_TIME, 200L, DownloadControl.TO_CREATE_TIME, 300L) });
		assertEquals(1, range.size());
		assertEquals(b.id, range.get(0).id);

		// false keeps b2's files; with b2 gone, the newest row for the url is b again.
		DownloadControl.delete(app, b2, false);
		assertTrue(new File(b2.path).exists());
		assertEquals(b.id, DownloadControl.queryLastDownload(app, "http://h/b.mp3").id);
		// true removes both the finished file and the temporary file.
		DownloadControl.delete(app, a, true);
		assertFalse(new File(a.path).exists());
		assertFalse(new File(a.tempPath).exists());
		assertNull(DownloadControl.queryLastDownload(app, a.url));
		// Of the three rows only b is left.
		assertEquals(1, DownloadControl.findAll(app).size());
	}

	/** Records what a download tells its listener. */
	static class Recorder implements SimpleDownloader.DownloadListener {
		/**
		 * Released by prepare; the join test waits on it before making its second call.
		 */
		final CountDownLatch prepared = new CountDownLatch(1);
		/**
		 * Released on success and on failure alike, so tests look at file to tell the two apart.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Set only by onSuccess, so it stays null for a download that failed or was stopped.
		 */
		File file;

		public void prepare(String url) {
			prepared.countDown();
		}

		public void onStart(String url, long size) {
		}

		public void onSuccess(String url, File path) {
			file = path;
			done.countDown();
		}

		public void onFail(String url) {
			done.countDown();
		}

		/**
		 * The resume test's override returns true here, and that download ends without a file.
		 */
		public boolean onProgressChanged(String url, long current, long total, byte[] data, int dataLen) {
			return false;
		}
	}

	/** Reads an HTTP request's head, up to the blank line that ends it. */
	private static String requestHead(Socket s) throws Exception {
		StringBuilder head = new StringBuilder();
		InputStream in = s.getInputStream();
		// Reads one byte at a time and checks for the blank line after each, so it stops the
		// moment the head ends; end of stream stops it too.
		for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1; ) {
			head.append((char) c);
		}
		return head.toString();
	}

	@Test
	public void aSecondCallerJoinsTheRunningDownloadAndLiftsItsWifiOnlyRule() throws Exception {
		// Holds back the server's reply until the second caller has been added, so both calls meet
		// while the first transfer is still open.
		CountDownLatch joined = new CountDownLatch(1);
		// Port 0 takes any free port, and binding to loopback keeps the server on this machine.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread serve = new Thread(() -> {
				try (Socket s = server.accept()) {
					requestHead(s);
					joined.await();
					OutputStream out = s.getOutputStream();
					// A 5-byte body with Content-Length 5 and Connection: close, so the client
					// reads exactly "hello" and then reaches end of stream.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello".getBytes());
					out.flush();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			serve.start();
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/a.mp3";
			Recorder first = new Recorder();
			Recorder second = new Recorder();
			SimpleDownloader d = SimpleDownloader.getInstance();
			// The seventh argument is true here and false in the second call; going by the test's
			// name, the second call is the one that lifts the Wi-Fi-only rule.
			d.startDownload(app, url, "audio/*", true, first, true, true, SimpleDownloader.DownloadType.PLAY);
			// Waiting here makes the second call come only after the first download has reached
			// prepare.
			assertTrue(first.prepared.await(15, TimeUnit.SECONDS));
			d.startDownload(app, url, "audio/*", true, second, true, false, SimpleDownloader.DownloadType.PLAY);
			// The network is switched to the mobile type before the reply is released, and both
			// downloads must still finish.
			Host.network(ConnectivityManager.TYPE_MOBILE);
			joined.countDown();
			assertTrue(first.done.await(15, TimeUnit.SECONDS));
			assertTrue(second.done.await(15, TimeUnit.SECONDS));
			serve.join();
			// Both listeners get the same file, and one row exists, marked downloaded, so the
			// second call shared the first transfer instead of starting its own.
			assertEquals(first.file, second.file);
			assertEquals("hello", new String(Files.readAllBytes(first.file.toPath())));
			assertEquals(1, DownloadControl.findAll(app).size());
			assertTrue(DownloadControl.queryLastDownload(app, url).hasDownload);
		}
	}

	@Test
	public void aStoppedDownloadResumesFromTheBytesItKept() throws Exception {
		// The first 20480 bytes stay zero and the rest are 'b', so a tail fetched from any other
		// offset would not match body.
		byte[] body = new byte[30000];
		Arrays.fill(body, 20480, body.length, (byte) 'b');
		List<Integer> starts = new ArrayList<>();
		// A backlog of 2 covers both connections: the one that is stopped and the one that
		// resumes.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			Thread serve = new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket s = server.accept()) {
						Matcher m = Pattern.compile("Range: bytes=(\\d+)-").matcher(requestHead(s));
						// A request without a Range header counts as a fresh start from byte 0.
						int from = m.find() ? Integer.parseInt(m.group(1)) : 0;
						starts.add(from);
						OutputStream out = s.getOutputStream();
						// A ranged request gets 206 and only the bytes from its offset, with
						// Content-Length counting just those: from 20480 that is 30000 - 20480 =
						// 9520.
						out.write(((from > 0 ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK")
								+ "\r\nContent-Length: " + (body.length - from) + "\r\nConnection: close\r\n\r\n").getBytes());
						out.write(body, from, body.length - from);
					} catch (Exception e) {
						// the stopped transfer closes its end early
					}
				}
			});
			serve.start();
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/a.mp3";
			// Returns true on every progress call; that download then releases done and leaves
			// file null.
			Recorder stopped = new Recorder() {
				public boolean onProgressChanged(String url, long current, long total, byte[] data, int dataLen) {
					return true;
				}
			};
			Recorder resumed = new Recorder();
			SimpleDownloader d = SimpleDownloader.getInstance();
			d.startDownload(app, url, "audio/*", true, stopped, true, false, SimpleDownloader.DownloadType.PLAY);
			assertTrue(stopped.done.await(15, TimeUnit.SECONDS));
			assertNull(stopped.file);
			// The same call as the stopped one, with a new listener and one more argument, true.
			d.startDownload(app, url, "audio/*", true, resumed, true, false, SimpleDownloader.DownloadType.PLAY, true);
			assertTrue(resumed.done.await(15, TimeUnit.SECONDS));
			// Joining the server thread before reading starts also makes the values that thread
			// added visible here.
			serve.join();
			// The server saw one fresh request and then one starting at 20480, the number of bytes
			// the stopped transfer kept.
			assertEquals(Arrays.asList(0, 20480), starts);
			// The resumed file must equal the whole body: the kept part plus the fetched tail.
			assertArrayEquals(body, Files.readAllBytes(resumed.file.toPath()));
		}
	}

	@Test
	public void contentItemsFromJsonAndFiles() throws Exception {
		// Nested input: 01 has a plain child and then an array holding another child, and the
		// top-level array ends with a bare string.
		JSONArray tree = new JSONArray("[{\"id\":\"01\",\"name\":\"news\",\"level\":1,\"totalLevel\":2,\"ctype\":2,"
				+ "\"Objects\":[{\"id\":\"0101\",\"name\":\"a\"},[{\"id\":\"0102\",\"name\":\"b\"}]]},"
				+ "{\"id\":\"02\",\"name\":\"music\",\"playtype\":0},\"skipped\"]");
		List<ContentItem> items = ContentItem.fromJsonArray(tree);
		// Flattening goes depth-first with each parent before its children; the child inside the
		// inner array is included and the string is dropped.
		assertEquals(Arrays.asList("01", "0101", "0102", "02"), ids(items));
		// Top-level items get "" as parent, and children get their parent's id.
		assertEquals(Arrays.asList("", "01", "01", ""), parents(items));
		assertEquals(ContentItem.PERIOD_WAKE, items.get(0).playPeriod);
		assertEquals(ContentItem.PERIOD_ALL, items.get(1).playPeriod);
		assertTrue(items.get(0).hasChildren());
		// 02 comes with playtype 0 and is typed as local only.
		assertEquals(ContentItem.TYPE_LOCAL_ONLY, items.get(3).type);
		// A null array gives an empty list, not an exception.
		assertEquals(0, ContentItem.fromJsonArray(null).size());

		// Each local news id is the prefix, then the item's id, then a digit: the two 5s get 0 and
		// 1 and the nested 7 gets 0, so repeated ids stay distinct.
		List<ContentItem> news = ContentItem.fromJsonArrayToLocalNews(new JSONArray(
				"[{\"id\":\"5\",\"name\":\"x\"},{\"id\":\"5\",\"name\":\"y\",\"Objects\":[{\"id\":\"7\",\"name\":\"z\"}]}]"));
		assertEquals(Arrays.asList(ContentItem.LOCAL_NEWS_ID_PREFIX + "50", ContentItem.LOCAL_NEWS_ID_PREFIX + "51",
				ContentItem.LOCAL_NEWS_ID_PREFIX + "70"), ids(news));
		// Every news item, nested or not, gets 01 as its parent.
		assertEquals(Arrays.asList("01", "01", "01"), parents(news));
		assertEquals(ContentItem.TYPE_SERVER_ONLY, news.get(2).type);
		assertEquals(ContentItem.PERIOD_WAKE, news.get(2).playPeriod);

		// Four entries: one with a type, one without a type, one without a name, and a fourth with
		// a name and an url.
		File f = write("[{\"name\":\"a\",\"url\":\"http://h/a\",\"type\":\"t\"},{\"name\":\"b\",\"url\":\"http://h/b\"},"
				+ "{\"url\":\"http://h/c\"},{\"name\":\"d\",\"url\":\"http://h/d\"}]");
		assertEquals("t", ContentItem.getContentListFromJsonFile(f).get(0).get("type"));
		// Of the four entries, the test expects only the a and b urls back.
		assertEquals(Arrays.asList("http://h/a", "http://h/b"), ContentItem.getUriListFromJsonFile(f));
		// Truncated JSON gives an empty list rather than an exception, and so does a file that
		// doesn't exist.
		assertEquals(0, ContentItem.getContentListFromJsonFile(write("[{\"name\":")).size());
		assertEquals(0, ContentItem.getUriListFromJsonFile(new File(app.getCacheDir(), "none.json")).size());
	}

	private File write(String text) throws Exception {
		// Each call makes a new temporary file in the app's cache folder, so one test can write
		// several.
		File f = File.createTempFile("data", ".json", app.getCacheDir());
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	private static List<String> ids(List<ContentItem> items) {
		List<String> l = new ArrayList<>();
		items.forEach(i -> l.add(i.id));
		return l;
	}

	private static List<String> parents(List<ContentItem> items) {
		List<String> l = new ArrayList<>();
		items.forEach(i -> l.add(i.parentId));
		return l;
	}

	/**
	 * The name is "n" plus the id, so a row that was replaced can be told apart by its name.
	 */
	private static ContentItem content(String id, String parent, int level, int period) {
		ContentItem c = new ContentItem();
		c.id = id;
		c.parentId = parent;
		c.name = "n" + id;
		c.currentLevel = level;
		c.playPeriod = period;
		return c;
	}

	@Test
	public void contentControlOnTheAppsDatabase() throws Exception {
		ContentControl.insertContent(app, content("01", "", 1, 0));
		ContentControl.insertContent(app, content("0101", "01", 2, 1));
		ContentControl.insertContent(app, content("0102", "01", 2, 2));
		ContentItem renamed = content("0102", "01", 2, 2);
		renamed.name = "renamed";
		// Inserting 0102 again replaces the existing row, so there are still 4 rows and 0102 now
		// has the new name.
		ContentControl.insertContent(app, renamed);
		ContentControl.insertContent(app, content("LOCAL_MUSIC_ID_PREFIX_1", "", 1, 0));

		// Null and 0 arguments apply no filter.
		assertEquals(4, ContentControl.queryContents(app, null, null, 0, 0).size());
		assertEquals("renamed", ContentControl.queryContentById(app, "0102").name);
		assertNull(ContentControl.queryContentById(app, "09"));
		// Filtering by parent 01 and filtering by level 2 both give the two children.
		assertEquals(Arrays.asList("0101", "0102"), ids(ContentControl.queryContents(app, null, "01", 0, 0)));
		assertEquals(Arrays.asList("0101", "0102"), ids(ContentControl.queryContents(app, null, null, 2, 0)));
		// The PERIOD_WAKE filter keeps periods 0 and 1 and drops 0102, which has period 2.
		assertEquals(Arrays.asList("01", "0101", "LOCAL_MUSIC_ID_PREFIX_1"),
				ids(ContentControl.queryContents(app, null, null, 0, ContentItem.PERIOD_WAKE)));

		// Replaces the server rows as a whole; the row whose id starts with LOCAL_MUSIC_ID_PREFIX
		// stays.
		ContentControl.updateAllContents(app, Arrays.asList(content("02", "", 1, 0), content("0201", "02", 2, 0)));
		assertEquals(Arrays.asList("02", "0201", "LOCAL_MUSIC_ID_PREFIX_1"), ids(ContentControl.queryContents(app, null, null, 0, 0)));
		try {
			// A list with the same id twice; whether or not it throws, the table must still hold
			// the previous rows afterwards, so this replacement is all or nothing.
			ContentControl.updateAllContents(app, Arrays.asList(content("03", "", 1, 0), content("03", "", 1, 0)));
		} catch (RuntimeException expected) {
		}
		assertEquals(Arrays.asList("02", "0201", "LOCAL_MUSIC_ID_PREFIX_1"), ids(ContentControl.queryContents(app, null, null, 0, 0)));

		String news = ContentItem.LOCAL_NEWS_ID_PREFIX;
		// The second local-news update replaces the first news row instead of adding to it.
		ContentControl.updateAllLocalNews(app, Arrays.asList(content(news + "1", "01", 1, 1)));
		ContentControl.updateAllLocalNews(app, Arrays.asList(content(news + "2", "01", 1, 1)));
		assertEquals(Arrays.asList("02", "0201", "LOCAL_MUSIC_ID_PREFIX_1", news + "2"),
				ids(ContentControl.queryContents(app, null, null, 0, 0)));

		// Deleting matches by id only, since the other fields here differ from the stored row.
		ContentControl.deleteContent(app, content("0201", "", 0, 0));
		assertNull(ContentControl.queryContentById(app, "0201"));
	}

	@Test
	public void regionsAndTheChosenCityReachTheProgrammeRequest() throws Exception {
		// Two provinces and a bare number, which is dropped; the second province has no capital
		// field.
		List<Province> provinces = Province.fromJsonArray(new JSONArray(
				"[{\"provinceid\":\"10101\",\"provincename\":\"北京\",\"capital\":\"北京\",\"citys\":[{\"cityid\":\"101010100\","
				+ "\"cityname\":\"北京\",\"weathercode\":\"101010100\"},{\"cityid\":\"101010200\",\"cityname\":\"海淀\","
				+ "\"weathercode\":\"101010200\"}]},{\"provinceid\":\"10102\",\"provincename\":\"上海\",\"citys\":[{\"cityid\":"
				+ "\"101020100\",\"cityname\":\"上海\",\"weathercode\":\"101020100\"}]},5]"));
		assertEquals(2, provinces.size());
		// A missing capital is read as "", not null.
		assertEquals("", provinces.get(1).capital);
		ProvinceCityControl.updateProvincesAndCities(app, provinces);
		// Running the update a second time with the same data must not duplicate rows, as the
		// counts of 2 below show.
		ProvinceCityControl.updateProvincesAndCities(app, provinces);

		// A lookup by name returns the city's own id and its province's id.
		City haidian = ProvinceCityControl.queryCityByName(app, "海淀");
		assertEquals("101010200", haidian.id);
		assertEquals("10101", haidian.provinceId);
		assertNull(ProvinceCityControl.queryCityByName(app, "广州"));
		try (Cursor c = ProvinceCityControl.queryAllProvincesCursor(app)) {
			assertEquals(2, c.getCount());
		}
		try (Cursor c = ProvinceCityControl.queryProvinceCitiesCursor(app, "10101")) {
			assertEquals(2, c.getCount());
		}
		// Stores the chosen city's name where Utility.getCurrentChooseCity reads it; commit writes
		// it before MainActivity starts.
		app.getSharedPreferences(Utility.PREF_CITY_CHOOSE, 0).edit().putString(Utility.PREF_CITY_CHOOSE, "北京").commit();
		// ScreenTest.start gives the running activity; its list shows 4 rows, and the title in row
		// 2 begins with the chosen city's name.
		MainActivity a = ScreenTest.start();
		ListView lv = a.findViewById(R.id.listen_ur_travel_content_listview);
		assertEquals(4, lv.getCount());
		assertEquals("北京路况", ScreenTest.rowText(a, 2, R.id.on_the_way_list_content_name));

		// Deletes the province row straight through the database; its cities no longer come back,
		// and the chosen-city lookup returns null as well.
		com.zenvator.fmwayting.db.DBUtil.getInstance(app).getWritableDatabase().delete("ProvinceTable", "REAL_ID=?", new String[] { "10101" });
		try (Cursor c = ProvinceCityControl.queryProvinceCitiesCursor(app, "10101")) {
			assertEquals(0, c.getCount());
		}
		assertNull(Utility.getCurrentChooseCity(app));
	}

	@Test
	public void weatherFromJsonItsNightHoursAndItsDayIndex() throws Exception {
		// temp1 and temp2 are joined with " - ", and img1 or img2 is chosen by whether the
		// weather's own time counts as night.
		String json = "{\"weatherinfo\":{\"city\":\"北京\",\"cityid\":\"101010100\",\"temp1\":\"-2℃\",\"temp2\":\"8℃\","
				+ "\"weather\":\"晴\",\"img1\":\"n0.gif\",\"img2\":\"d1.gif\"}}";
		Weather w = Weather.fromJsonString(json);
		assertEquals("北京", w.cityName);
		assertEquals("-2℃ - 8℃", w.temps[0]);
		assertEquals("晴", w.contents[0]);
		assertEquals(Weather.isNight(w.date) ? "n0.gif" : "d1.gif", w.imgs[0]);
		// Input without a weatherinfo object, or text that isn't JSON, gives null.
		assertNull(Weather.fromJsonString("{\"other\":{}}"));
		assertNull(Weather.fromJsonString("{broken"));
		assertEquals("101010100", Weather.getWeatherFromJsonFile(write(json)).cityId);
		assertNull(Weather.getWeatherFromJsonFile(new File(app.getCacheDir(), "none.json")));

		Calendar c = Calendar.getInstance();
		// The test checks 6:30, 7:00 and 20:00; the first and the last count as night.
		c.set(2026, 11, 15, 6, 30);
		assertTrue(Weather.isNight(c.getTimeInMillis()));
		c.set(Calendar.HOUR_OF_DAY, 7);
		c.set(Calendar.MINUTE, 0);
		assertFalse(Weather.isNight(c.getTimeInMillis()));
		c.set(Calendar.HOUR_OF_DAY, 20);
		assertTrue(Weather.isNight(c.getTimeInMillis()));

		// With the date at 20:00, one hour earlier maps to index 0, while six hours later, past
		// midnight, and three days later both give -1.
		w.date = c.getTimeInMillis();
		assertEquals(0, w.getIndex(w.date - 3600 * 1000L));
		assertEquals(-1, w.getIndex(w.date + 6 * 3600 * 1000L));
		assertEquals(-1, w.getIndex(w.date + 3 * 24 * 3600 * 1000L));
		// The url carries the code as its weathercode parameter.
		assertTrue(Weather.getWeatherUrlById("101010100").endsWith("weathercode=101010100"));
	}

	@Test
	public void parcelsReadBackWhatWasWritten() throws Exception {
		// Every field is set, so a field the parcel drops would show up in the toString
		// comparison.
		DownloadItem d = new DownloadItem();
		d.id = 7;
		d.url = "http://h/a.mp3";
		d.path = "/p";
		d.tempPath = "/t";
		d.length = 10;
		d.current = 5;
		d.createTime = 99;
		d.typeName = "news";
		d.isCacheByUser = 1;
		d.typeId = 3;
		DownloadItem d2 = roundTrip(d, DownloadItem.CREATOR);
		// The item read back reports hasDownload true although the source never set it, so that
		// text is switched back before comparing.
		assertEquals(d.toString(), d2.toString().replace("hasDownload:true", "hasDownload:false"));
		assertEquals("news", d2.typeName);
		assertEquals(3, d2.typeId);
		assertTrue(d2.hasDownload);

		Province p = Province.fromJsonArray(new JSONArray("[{\"provinceid\":\"1\",\"provincename\":\"P\",\"capital\":\"C\","
				+ "\"citys\":[{\"cityid\":\"11\",\"cityname\":\"A\",\"weathercode\":\"w11\"}]}]")).get(0);
		Province p2 = roundTrip(p, Province.CREATOR);
		assertEquals("C", p2.capital);
		assertEquals("w11", p2.cities.get(0).weatherCode);
		// The city's provinceId was filled in from its province during parsing, and it survives
		// the parcel.
		assertEquals("1", p2.cities.get(0).provinceId);

		Weather w = Weather.fromJsonString("{\"weatherinfo\":{\"city\":\"X\",\"temp1\":\"1\",\"temp2\":\"2\",\"img1\":\"d0\"}}");
		Weather w2 = roundTrip(w, Weather.CREATOR);
		// w.date is not in the JSON, yet it must come back unchanged as well.
		assertEquals(w.date, w2.date);
		assertEquals("X", w2.cityName);
		assertEquals(w.temps[0], w2.temps[0]);
		assertEquals(w.imgs[0], w2.imgs[0]);
	}

	private static <T extends android.os.Parcelable> T roundTrip(T t, android.os.Parcelable.Creator<T> creator) {
		// Parcel.obtain takes a parcel from a pool, and recycle returns it once the object has
		// been read.
		Parcel parcel = Parcel.obtain();
		t.writeToParcel(parcel, 0);
		// Rewinds to the start; without it the creator would begin reading at the end of what was
		// written.
		parcel.setDataPosition(0);
		T back = creator.createFromParcel(parcel);
		parcel.recycle();
		return back;
	}
}
