/*
 * Drives MainActivity's player controls and PlayerService2 through Host. Each test starts from a
 * screen already showing the three rows the server returns. Taps go through click or tapRow, which
 * sleep past the screen's tap filter and then run one Host round, so the resulting service start
 * is delivered. The tests then check the service's private MediaPlayer by reflection, the static
 * PlayerService2.PlayStatu fields, and the screen's widgets. Host.setUp must run before
 * ScreenTest.start, and Host.tearDown ends the service and screens after each test.
 */
package com.zenvator.fmwayting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.fmwayting.activities.MainActivity;
import com.zenvator.fmwayting.download.SimpleDownloader;
import com.zenvator.fmwayting.player.PlayerService2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private MainActivity a;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		a = ScreenTest.start();
		// The list this test taps and reads; its adapter builds a fresh row view on each getView
		// call.
		list = a.findViewById(R.id.listen_ur_travel_content_listview);
	}

	@After
	public void tearDown() throws Exception {
		Host.tearDown();
	}

	/** Taps as a user does: the screen drops taps within 350 ms of the last one. */
	private void click(int viewId) throws Exception {
		Thread.sleep(360);
		a.findViewById(viewId).performClick();
		// One Host round delivers the service start the click produced.
		Host.idleUntil(() -> true);
	}

	private void tapRow(int position) throws Exception {
		Thread.sleep(360);
		// The row view, position and id passed here are what a real tap on that row would give the
		// list's listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.idleUntil(() -> true);
	}

	private String url(int row) {
		return ((MainActivity.Content) list.getAdapter().getItem(row)).url;
	}

	private MediaPlayer mediaPlayer() throws Exception {
		// Needs a running service. Host.player is null once the service has stopped, and this line
		// then throws.
		return (MediaPlayer) Host.getField(Host.player.get(), "player");
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int knob() {
		// The knob's left margin in pixels is its position along the progress bar.
		return ((ViewGroup.MarginLayoutParams) a.findViewById(R.id.listen_ur_travel_progess_scroller)
				.getLayoutParams()).leftMargin;
	}

	private int playIcon() {
		return shadowOf(((ImageView) a.findViewById(R.id.listen_ur_travel_play)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Rows build their views on demand, so the colour is read from a fresh view. A colour of 0
	 * means the row has no highlight.
	 */
	private int rowColor(int row) {
		View v = list.getAdapter().getView(row, null, list);
		return ((ColorDrawable) v.findViewById(R.id.on_the_way_item_top_father).getBackground()).getColor();
	}

	private void playRow(int row) throws Exception {
		tapRow(row);
		Host.idleUntil(() -> PlayerService2.PlayStatu.isPlaying);
		// Two looper seconds let the progress tick twice. Of the 20 s programme, 18 s remain,
		// which shows as "0:18".
		Host.seconds(2);
	}

	/**
	 * The idle screen: knob at the start, zero time, the play icon, and the first row not
	 * highlighted.
	 */
	private void assertReset() {
		assertEquals(0, knob());
		assertEquals("00:00", text(R.id.listen_ur_travel_time_tv));
		assertEquals(R.drawable.on_the_way_play_play, playIcon());
		assertEquals(0, rowColor(0));
	}

	@Test
	public void tapOnWifiStreamsTheRowAndTheScreenFollowsTheProgress() throws Exception {
		playRow(0);
		assertEquals(DataSource.toDataSource(url(0)), shadowOf(mediaPlayer()).getDataSource());
		assertTrue(mediaPlayer().isPlaying());
		assertEquals("早间新闻", text(R.id.listen_ur_travel_play_name));
		assertEquals("0:18", text(R.id.listen_ur_travel_time_tv));
		assertTrue(knob() > 0);
		assertEquals(R.drawable.on_the_way_play_pause, playIcon());
		// The playing row gets the highlight colour and the others keep 0.
		assertEquals(0x40D5AB71, rowColor(0));
		assertEquals(0, rowColor(1));
	}

	@Test
	public void onMobileDataTheRowPlaysOnlyAfterTheDataCostDialog() throws Exception {
		Host.network(ConnectivityManager.TYPE_MOBILE);
		tapRow(1);
		// No service starts until the data-cost dialog is confirmed.
		assertNull(Host.player);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.using_3_4g_will_cost_your_data_flow), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> PlayerService2.PlayStatu.isPlaying);
		assertEquals("天气预报", PlayerService2.PlayStatu.playItemName);
	}

	@Test
	public void offlineAnUncachedRowOnlyToasts() throws Exception {
		Host.network(-1);
		tapRow(0);
		assertNull(Host.player);
		assertEquals(a.getString(R.string.network_is_not_geilivable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playButtonWithNothingPlayingStartsTheFirstRow() throws Exception {
		click(R.id.listen_ur_travel_play);
		Host.idleUntil(() -> PlayerService2.PlayStatu.isPlaying);
		assertEquals(url(0), PlayerService2.PlayStatu.playItem.url);
	}

	@Test
	public void playButtonAndPlayingRowPauseAndContinue() throws Exception {
		playRow(0);
		// The play button toggles pause and continue. Tapping the row that is already playing
		// toggles the same way.
		click(R.id.listen_ur_travel_play);
		assertFalse(mediaPlayer().isPlaying());
		assertTrue(PlayerService2.PlayStatu.isPaused);
		assertEquals(R.drawable.on_the_way_play_play, playIcon());
		click(R.id.listen_ur_travel_play);
		assertTrue(mediaPlayer().isPlaying());
		tapRow(0);
		assertFalse(mediaPlayer().isPlaying());
		tapRow(0);
		assertTrue(mediaPlayer().isPlaying());
		assertEquals(R.drawable.on_the_way_play_pause, playIcon());
	}

	@Test
	public void tapsWithin350msCountAsOne() throws Exception {
		playRow(0);
		// Only the button tap passes the 350 ms filter. The row tap right after it is dropped, so
		// playback stays paused instead of resuming.
		Thread.sleep(360);
		a.findViewById(R.id.listen_ur_travel_play).performClick();
		list.performItemClick(null, 0, 0);
		Host.idleUntil(() -> true);
		assertFalse(mediaPlayer().isPlaying());
	}

	@Test
	public void rewindStopsAndResetsTheScreen() throws Exception {
		playRow(1);
		click(R.id.listen_ur_travel_rewind);
		// Rewind stops the service outright and clears its owner, rather than seeking to the
		// start.
		assertNull(Host.player);
		assertFalse(PlayerService2.isPlayedByMe(PlayerService2.PlayOwner.ON_THE_WAY));
		assertReset();
		assertEquals("", text(R.id.listen_ur_travel_play_name));
	}

	/** From the second of three rows, forward plays the third, and forward again stops. */
	private void forwardPastTheLastRow() throws Exception {
		playRow(1);
		// Forward from row 1 plays row 2. Forward from row 2, the last of three rows, stops the
		// service.
		click(R.id.listen_ur_travel_forward);
		Host.idleUntil(() -> PlayerService2.PlayStatu.isPlaying);
		assertEquals(url(2), PlayerService2.PlayStatu.playItem.url);
		click(R.id.listen_ur_travel_forward);
		assertNull(Host.player);
	}

	@Test
	public void forwardInSingleModeStartsTheNextRowAndStopsAfterTheLast() throws Exception {
		forwardPastTheLastRow();
		assertReset();
	}

	@Test
	public void forwardInSequentialModeGoesThroughTheServiceList() throws Exception {
		// Switches on the play-all mode first; forward must behave the same in it.
		click(R.id.listen_ur_travel_content_if_play_all);
		forwardPastTheLastRow();
	}

	@Test
	public void draggingTheKnobShowsTheTimeLeftAndReleaseSeeks() throws Exception {
		playRow(0);
		View scroller = a.findViewById(R.id.listen_ur_travel_progess_scroller);
		// The knob's travel is the screen width less 52 dp, and its centre is 26 dp from its left
		// edge. A touch at x therefore puts the knob at x minus half.
		int max = a.getResources().getDisplayMetrics().widthPixels - Math.round(52 * a.getResources().getDisplayMetrics().density);
		int half = 26 * (int) a.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, half, 5, 0));
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, max / 4 + half, 5, 0));
		// A quarter of the 20 s programme is 5 s, which leaves 15 s shown while dragging. Nothing
		// is sought until release.
		assertEquals(max / 4, knob());
		assertEquals("0:15", text(R.id.listen_ur_travel_time_tv));
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, max / 2 + half, 5, 0));
		Host.idleUntil(() -> true);
		// Release at half the travel seeks to 10000 ms, so 10 s remain.
		assertEquals("0:10", text(R.id.listen_ur_travel_time_tv));
		assertEquals(Host.DURATION_MS / 2, mediaPlayer().getCurrentPosition());

		// Past either end the knob stops at the edge: 0 %, and 100 %, which ends the programme.
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -50, 5, 0));
		assertEquals(0, knob());
		Host.idleUntil(() -> true);
		assertEquals(0, mediaPlayer().getCurrentPosition());
		scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 * max, 5, 0));
		assertEquals(max, knob());
		// Reaching the end finishes the programme, so the service stops on its own.
		Host.idleUntil(() -> Host.player == null);
	}

	@Test
	public void playAllSwitchKeepsTheModeAndUpdatesTheServiceList() throws Exception {
		playRow(0);
		click(R.id.listen_ur_travel_content_if_play_all_tv);
		ImageView icon = a.findViewById(R.id.listen_ur_travel_content_if_play_all);
		assertEquals(R.drawable.on_the_way_play_all_2, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(a.getResources().getColor(R.color.text_pink),
				((TextView) a.findViewById(R.id.listen_ur_travel_content_if_play_all_tv)).getCurrentTextColor());
		// The same list object is kept and read again after the mode changes. Its size falling
		// from 3 to 1 shows that the service changes this list in place.
		java.util.List<?> playing = (java.util.List<?>) Host.getField(Host.player.get(), "playList");
		assertEquals(3, playing.size());

		// A second screen shows the mode chosen on the first, so the mode is stored outside that
		// screen.
		MainActivity again = ScreenTest.start();
		ImageView icon2 = again.findViewById(R.id.listen_ur_travel_content_if_play_all);
		assertEquals(R.drawable.on_the_way_play_all_2, shadowOf(icon2.getDrawable()).getCreatedFromResId());

		click(R.id.listen_ur_travel_content_if_play_all);
		assertEquals(R.drawable.on_the_way_play_all_1, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// With play-all off, the service's list holds only the playing row.
		assertEquals(1, playing.size());
		assertEquals(url(0), ((PlayerService2.PlayItem) playing.get(0)).url);
	}

	@Test
	public void cacheAllDownloadsEveryProgrammeThenOnePlaysOffline() throws Exception {
		TextView label = a.findViewById(R.id.listen_ur_travel_content_cache);
		click(R.id.listen_ur_travel_content_cache);
		// The label switches to the caching text and later back, which marks the end of caching
		// all three rows.
		Host.idleUntil(() -> label.getText().toString().equals(a.getString(R.string.in_cacheing)));
		Host.idleUntil(() -> label.getText().toString().equals(a.getString(R.string.on_click_cache_all)));
		for (int i = 0; i < 3; i++) {
			assertNotNull(SimpleDownloader.peekDownloadedFile(a, url(i)));
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(100, ((android.widget.ProgressBar) row.findViewById(R.id.sub_caching_progress)).getProgress());
		}

		Host.network(-1);
		tapRow(2);
		Host.idleUntil(() -> PlayerService2.PlayStatu.isPlaying);
		// Offline, the cached row is played from its local file path, not from its URL.
		assertEquals(DataSource.toDataSource(a, Uri.parse(SimpleDownloader.peekDownloadedFile(a, url(2)).getAbsolutePath())),
				shadowOf(mediaPlayer()).getDataSource());
	}

	@Test
	public void cacheAllAsksOnMobileDataAndToastsOffline() throws Exception {
		Host.network(-1);
		click(R.id.listen_ur_travel_content_cache);
		assertEquals(a.getString(R.string.network_is_not_geilivable), ShadowToast.getTextOfLatestToast());

		Host.network(ConnectivityManager.TYPE_MOBILE);
		click(R.id.listen_ur_travel_content_cache);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.network_mobile_ask1), shadowOf(d).getMessage().toString());
		// Nothing is downloaded until the mobile-data prompt is accepted.
		assertNull(SimpleDownloader.peekDownloadedFile(a, url(0)));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Row 2's file is the last one expected.
		Host.idleUntil(() -> SimpleDownloader.peekDownloadedFile(a, url(2)) != null);
	}

	@Test
	public void shareHandsThePlayingProgrammeToOtherApps() throws Exception {
		playRow(1);
		click(R.id.listen_ur_travel_share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url(1)));
		assertEquals("天气预报", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void aCallPausesAndItsEndResumes() throws Exception {
		playRow(0);
		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Call-state changes reach the service through the looper, so one round must run before
		// checking.
		Host.idleUntil(() -> true);
		assertFalse(mediaPlayer().isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.idleUntil(() -> true);
		assertTrue(mediaPlayer().isPlaying());
	}

	@Test
	public void aTransientFocusLossPausesAndTheGainResumes() throws Exception {
		playRow(0);
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener l = shadowOf(am).getLastAudioFocusRequest().listener;
		l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(mediaPlayer().isPlaying());
		l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(mediaPlayer().isPlaying());
		// A permanent focus loss, unlike a transient one, ends the service.
		l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		Host.idleUntil(() -> Host.player == null);
	}

	@Test
	public void aStreamThatNeverBuffersIsGivenUp() throws Exception {
		// A negative preparation delay means ShadowMediaPlayer never completes the prepare, so the
		// stream never starts.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, -1));
		tapRow(0);
		Host.idleUntil(() -> url(0).equals(PlayerService2.PlayStatu.playItem.url));
		// After 59 s, the service is still waiting. By 62 s it has given up and stopped, so the
		// limit lies between the two.
		Host.seconds(59);
		assertNotNull(Host.player);
		// The reference is kept so its handler can be checked after the controller is gone.
		PlayerService2 service = Host.player.get();
		Host.seconds(3);
		assertNull(Host.player);
		assertReset();
		Handler ticks = (Handler) Host.getField(service, "handler");
		// No counting message may remain queued after the service stops.
		assertFalse(ticks.hasMessages((Integer) Host.getField(service, "MSG_PLAY_COUNTING")));
	}

	/** Sends a player action the way MainActivity does: an implicit intent. */
	private void sendAction(String action) throws Exception {
		// Goes through Host's handling of implicit intents and is delivered in the next Host
		// round.
		a.startService(new Intent(action));
		Host.idleUntil(() -> true);
	}

	@Test
	public void sleepPausesForSleepMaxTicksAndItsCancelResumesAtOnce() throws Exception {
		playRow(0);
		sendAction(PlayerService2.ACTION_SLEEP);
		assertFalse(mediaPlayer().isPlaying());
		// The pause lasts SLEEP_MAX ticks of one second each. One tick short it is still paused,
		// and the next tick resumes playback.
		Host.seconds(PlayerService2.SLEEP_MAX - 1);
		assertFalse(mediaPlayer().isPlaying());
		Host.seconds(1);
		assertTrue(mediaPlayer().isPlaying());

		sendAction(PlayerService2.ACTION_SLEEP);
		assertFalse(mediaPlayer().isPlaying());
		sendAction(PlayerService2.ACTION_SLEEP_CANCEL);
		assertTrue(mediaPlayer().isPlaying());
	}

	@Test
	public void atTheEndOfItsListTheServiceStopsAndTheScreenResets() throws Exception {
		playRow(2);
		// playRow already used 2 of the 20 s, so 20 more seconds end the last row. The list then
		// ends and the service stops.
		Host.seconds(Host.DURATION_MS / 1000);
		assertNull(Host.player);
		assertReset();
	}
}
