/*
 * Starts the local content server, gives each test a fresh app state, sets the network, and hands
 * recorded service starts to PlayerService2. Tests call setUp first, then launch screens, then
 * move time with idleUntil or seconds, and end with tearDown. The static player field is shared by
 * all of these. deliverServices creates the service on the first start it sees and drops it once
 * the service stops itself, so player is null whenever no service runs.
 */
package com.zenvator.fmwayting;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.zenvator.fmwayting.activities.MainActivity;
import com.zenvator.fmwayting.db.DBUtil;
import com.zenvator.fmwayting.download.SimpleDownloader;
import com.zenvator.fmwayting.player.PlayerService2;
import com.zenvator.fmwayting.util.ontheway.BackgroudImgTool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part that Robolectric lacks, shared by the start and the tests: implicit service
 * intents accepted as Android does below target 21, started services delivered to PlayerService2,
 * media info for every data source (the phone's decoder stand-in), and the content server
 * stand-in in stubs/ started once and named to APIsUrl.
 */
public class Host {
	/** Every programme plays this long on the decoder stand-in. */
	public static final int DURATION_MS = 20000;

	/**
	 * The empty validateServiceIntent lets an intent that carries only an action pass. The start
	 * is then recorded for deliverServices to pick up.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class ImplicitServices extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
		}
	}

	public static ServiceController<PlayerService2> player;
	/**
	 * Incremented before each onStartCommand and never reset, so start ids keep growing across
	 * tests in one JVM.
	 */
	private static int startId;

	/** Starts stubs/ContentServer.java once for this JVM; returns its API address. */
	public static synchronized String startServer() throws Exception {
		// The address is cached in a system property, so later calls and later test classes in the
		// same JVM reuse one process. synchronized keeps two callers from starting two.
		String api = System.getProperty("fmwayting.api");
		if (api == null) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/ContentServer.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			api = line.substring(line.indexOf("http"));
			System.setProperty("fmwayting.api", api);
		}
		return api;
	}

	/** A freshly started app process: Wi-Fi, storage mounted, no singletons left over. */
	public static Application setUp() throws Exception {
		startServer();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Every data source reports a 20000 ms duration and a zero preparation delay. PlayerTest
		// replaces this provider where a stream must never prepare.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(ConnectivityManager.TYPE_WIFI);
		// The singletons and MainActivity's download flags are reset by reflection; otherwise
		// values from the previous test would carry into this one.
		setStatic(DBUtil.class, "sInstance", null);
		setStatic(BackgroudImgTool.class, "sInstance", null);
		setStatic(SimpleDownloader.class, "sInstance", null);
		setStatic(MainActivity.class, "isDownloading", false);
		setStatic(MainActivity.class, "currentDownloadUrl", "");
		player = null;
		return app;
	}

	private static final List<ActivityController<MainActivity>> screens = new ArrayList<>();

	/** Starts MainActivity as the launcher does: create, start, resume, visible. */
	public static MainActivity launch() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		screens.add(c);
		return c.get();
	}

	/** Ends the screens, their downloads and the player as the process would end with them. */
	public static void tearDown() throws Exception {
		for (ActivityController<MainActivity> c : screens) {
			c.pause().stop().destroy();
		}
		screens.clear();
		// Waits until SimpleDownloader's in-flight map is empty, so no download is still running
		// when the next test resets the singleton.
		Map<?, ?> downloading = (Map<?, ?>) getField(SimpleDownloader.getInstance(), "mDownloadingSet");
		idleUntil(downloading::isEmpty);
		if (player != null) {
			player.destroy();
			player = null;
		}
	}

	/** TYPE_WIFI, TYPE_MOBILE, or -1 for no network. */
	public static void network(int type) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A negative type leaves no active network, which the tests use as offline. Any other type
		// gives a connected, available network with subtype 0.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Hands each recorded service start to PlayerService2, creating it once; destroys it once it stops itself. */
	public static void deliverServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Each call pops one recorded start, so every intent is handled once. Intents that resolve
		// to no service, or to another service, are dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			if (ri == null || !PlayerService2.class.getName().equals(ri.serviceInfo.name)) {
				continue;
			}
			if (player == null) {
				player = Robolectric.buildService(PlayerService2.class, intent).create();
			}
			player.get().onStartCommand(intent, 0, ++startId);
			// Checked after each start, so a start that follows a stopSelf reaches a newly created
			// service rather than the stopped one.
			stopIfStopped();
		}
		stopIfStopped();
	}

	private static void stopIfStopped() {
		if (player != null && shadowOf(player.get()).isStoppedBySelf()) {
			player.destroy();
			player = null;
		}
	}

	/** Runs the main looper, services and background work until done holds (15 s at most). */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Services are delivered before and after the looper runs. A start recorded earlier is
			// handled first, and one posted while idling is handled before done is checked. With
			// done always true, this makes exactly one round.
			deliverServices();
			shadowOf(Looper.getMainLooper()).idle();
			deliverServices();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// idle runs only tasks already due, so the real sleep is what lets download and server
			// threads progress between rounds.
			Thread.sleep(20);
		}
	}

	/** Lets the given number of seconds pass on the main looper, a second at a time. */
	public static void seconds(int n) {
		// Each step delivers pending starts, then moves the looper clock one second ahead, so a
		// once-a-second tick runs once per step. With n = 0, it only delivers services.
		for (int i = 0; i < n; i++) {
			deliverServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		deliverServices();
	}

	public static Object getField(Object target, String name) {
		try {
			// Only fields declared by the object's own class are found, not inherited ones. A
			// missing field becomes an AssertionError that fails the test there.
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
