/*
 * Plays a list of audio items in a started Android service, driven by intents and by a one-second
 * countdown tick. ACTION_INIT resets the MediaPlayer and the volume, fills the play list from the
 * JSON "subjects" array in the intent, and then goes through a short thread to the handler, which
 * starts the tick and calls play(). play() uses an already downloaded copy of a network item when
 * one exists and otherwise streams it with prepareAsync. onPrepared, onCompletion,
 * onBufferingUpdate and onInfo then move playback along and feed a stall watchdog that runs in the
 * tick. The tick also runs the pause-for-a-while timer, fades the volume over the last 30 seconds,
 * and then switches to a force-alarm item or stops. State is published through static PlayStatu
 * fields and through broadcasts that carry the current owner; the phone listener, audio focus,
 * Wi-Fi lock and network receiver are registered in onCreate and released in onDestroy.
 */
package com.zenvator.fmwayting.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.zenvator.fmwayting.R;
import com.zenvator.fmwayting.download.SimpleDownloader;
import com.zenvator.fmwayting.download.SimpleDownloader.DownloadListener;
import com.zenvator.fmwayting.download.SimpleDownloader.DownloadType;
import com.zenvator.fmwayting.util.JsonToMap;
import com.zenvator.fmwayting.util.NetWorkTester;
import com.zenvator.fmwayting.util.StorageSpaceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The service is its own listener for audio focus, MediaPlayer and SimpleDownloader callbacks, so
 * all of them read and write the same instance fields as the tick handler.
 */
public class PlayerService2 extends Service implements
		OnAudioFocusChangeListener,
		OnCompletionListener,
		OnBufferingUpdateListener, 
		OnPreparedListener,
		DownloadListener,
		OnErrorListener,
		OnInfoListener{
		
	
	/**
	 * Acquired in registerSystemState and released in unregisterSystemState only if it is held.
	 */
	private WifiLock mWifiLock; // 手机的wifi控制锁，用于在播放时保持wifi连接等
	private TelephonyManager mTelephonyManager; // 电话的管理器，在打电话时暂停播放，电话结束后续播
	private AudioManager mAudioManager;
	private MediaPlayer player;
	public  String currentContentId = "";
	private String ringPath;
	/**
	 * When true, moving past the last item restarts at index 0 instead of stopping; init sets it
	 * back to false.
	 */
	public  boolean	LOOP_ALL = false; // 全部播完是否循环，此种循环指播放列表循环
	private boolean keyOneTimeWifiSwitcher = false;
	private boolean isAlarm = false;
	private boolean isOnTheWay = false;
	
	/**
	 * Counted in ticks of one second, so 300*4 = 1200 is twenty minutes; adjustSleepCounting
	 * copies it into totalCountingTime for the SLEEP owner whenever it differs from
	 * LAST_SLEEP_COUNTING.
	 */
	public static int SLEEP_COUNTING = 300*4;
	public static int LAST_SLEEP_COUNTING = 0;
	
	/**
	 * Owner ids are stored in playOwner, compared by isPlayedByMe, and sent as the PLAY_OWNER
	 * extra so receivers can tell which mode a broadcast came from.
	 */
	public static class PlayOwner {
		public static int ALARM = 1;
		public static int SLEEP = 2;
		public static int CONTENT_TRY = 3;
		public static int ON_THE_WAY = 4;
	}
	public static String PLAY_OWNER = "playOwner";
	
	/**
	 * Static status read from outside the service, which cannot be bound because onBind returns
	 * null; as statics they outlive the service instance, so baseInit and onDestroy reset them
	 * explicitly.
	 */
	public static class PlayStatu {
	    public static boolean isPlaying = false;
	    public static boolean isBuffering = false;
	    public static boolean isPaused = false;
	    public static boolean isStopped = true;
	    public static boolean isWatingForceAlarm = false;
	    public static boolean isNotificationShown = false;
	    public static String playItemName = null;
	    public static String playContentName = null;
	    public static int counting = 0;
	    public static PlayItem playItem = null;
	}
	/**
	 * Static so isPlayedByMe can be called without an instance; onDestroy resets it to 0 only
	 * after the stop broadcast has carried the old value.
	 */
	private static int playOwner = 0;
	public static String KEY_ONE_TIME_WIFI_SWITCHER = "com.zenvator.fmclock.playerservice2.KEY_ONE_TIME_WIFI_SWITCHER";

	public static String EXTRA_PLAY_MINUTES = "player2_extra_play_mins";

	/**
	 * Each ACTION_* string is matched in onStartCommand; the BROADCAST_* strings below are sent by
	 * this service.
	 */
	public static String ACTION_INIT = "com.zenvator.fmwayting.playerservice2.INIT_ACTION";
	public static String ACTION_PAUSE = "com.zenvator.fmwayting.playerservice2.PAUSE_ACTION";
	public static String ACTION_CONTINUE = "com.zenvator.fmwayting.playerservice2.CONTINUE_ACTION";
	public static String ACTION_NEXT = "com.zenvator.fmwayting.playerservice2.NEXT_ACTION";
	public static String ACTION_STOP = "com.zenvator.fmwayting.playerservice2.STOP_ACTION";
	public static String ACTION_SLEEP = "com.zenvator.fmwayting.playerservice2.SLEEP_ACTION";
	public static String ACTION_SLEEP_CANCEL = "com.zenvator.fmwayting.playerservice2.SLEEP_CANCEL_ACTION";
	public static String ACTION_NOTIFICATION_CANCEL = "com.zenvator.fmwayting.playerservice2.NOTIFICATION_CANCEL";
	public static String ACTION_SEEK_TO = "com.zenvator.fmwayting.playerservice2.SEEK_TO";
	public static String ACTION_UPDATE_PLAYLIST = "com.zenvator.fmwayting.playerservice2.UPDATE_PLAYLIST_ACTION";
	public static String BROADCAST_STOP_PLAY = "com.zenvator.fmwayting.playerservice2.STOP_PLAY";
	public static String BROADCAST_SLEEP_CANCEL = "com.zenvator.fmwayting.playerservice2.SLEEP_CANCEL";
	public static String BROADCAST_SLEEP_PLAY_COUNTING = "com.zenvator.fmwayting.playerservice2.SLEEP_PLAY_COUNTING";
	public static String BROADCAST_SLEEP_PLAY_ITED_CHANGED = "com.zenvator.fmwayting.playerservice2.SLEEP_PLAY_ITED_CHANGED";
	public static String BROADCAST_SLEEP_BUFFERING = "com.zenvator.fmwayting.playerservice2.SLEEP_BUFFERING";
	public static String BROADCAST_SLEEP_NO_BUFFERING = "com.zenvator.fmwayting.playerservice2.SLEEP_NO_BUFFERING";
	public static String BROADCAST_PAUSE_OR_NOT = "com.zenvator.fmwayting.playerservice2.PAUSE_OR_NOT";
	public static String BROADCAST_FORCE_ALARM = "com.zenvator.fmwayting.playerservice2.FORCE_ALARM";
	public static String BROADCAST_ON_THE_WAY_PROGRESS = "com.zenvator.fmwayting.playerservice2.ON_THE_WAY_PROGRESS";
	
	public static String KEY_SEEK_TO = "com.zenvator.fmwayting.playerservice2.intent.key.SEEK_TO";
	
	
	public  static int play_counting = 0;
	public static String IS_ALARM = "com.zenvator.fmclock.playerservice2.IS_ALARM";
	public static String IS_ON_THE_WAY = "com.zenvator.fmclock.playerservice2.IS_ON_THE_WAY";

	public static String ON_THE_WAY_CONTENTS = "com.zenvator.fmclock.playerservice2.ON_THE_WAY_CONTENTS";
	public static String ON_THE_WAY_CONTENTS_MIN = "com.zenvator.fmclock.playerservice2.ON_THE_WAY_CONTENTS_MIN";
	public static String ON_THE_WAY_CONTENTS_MAX = "com.zenvator.fmclock.playerservice2.ON_THE_WAY_CONTENTS_MAX";
	public static String ALARM = "com.zenvator.fmclock.playerservice2.ALARM";
	
	/**
	 * Cleared by baseInit, appended to by init and ACTION_UPDATE_PLAYLIST, and indexed by
	 * playIndex everywhere else.
	 */
	private List<PlayItem> playList = new ArrayList<PlayItem>();
	
	public static class PlayItem{
		
		public PlayItem(String u,int k, String t,String n,boolean l){
			url = u;
			kind= k;
			type = t;
			name = n;
			isLoop = l;
		}
		
		public String url;
		public int kind;//取值见PLAY_ITEM_*：1 asset, 2 本地, 3 网络
		public String type;//head_ad, head_date, head_weath, head_record 或 body

		public String name;
		public boolean isLoop = false;
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append("name:").append(name).append(" url:").append(url).append(" type:").append(type).append(" kind:").append(kind).append(" isLoop:").append(isLoop);
			return sb.toString();
		}
		/**
		 * Builds a streamed body item from the entry's "url" and "subject"; isLoop is false, so
		 * onCompletion moves past it instead of repeating it.
		 */
		public static PlayItem parseOnTheWayContent(Map<String,Object> entry){
			return new PlayItem((String)entry.get("url"), PLAY_ITEM_NET, "body", (String)entry.get("subject"), false);
			
		}
	}
	public static final String HEAD_AD = "head_ad";
	public static final String HEAD_DATA = "head_date";
	public static final String HEAD_WEATH = "head_weath";
	public static final String HEAD_RECORD = "head_record";
	public static final String BODY = "body";
	public static final int PLAY_ITEM_ASSET = 1;
	public static final int PLAY_ITEM_LOCAL = 2;
	public static final int PLAY_ITEM_NET = 3;
	public static final int PLAY_ITEM_CUSTOM_RING_BGM = 4;
	public static final int PLAY_ITEM_FORCE_ALARM = 5;
	public static final int PLAY_ITEM_CUSTOM_RING = 6;
	
	/**
	 * Set by ACTION_SLEEP, which also pauses; each tick counts sleepCounting down and at zero
	 * resumes playback and broadcasts BROADCAST_SLEEP_CANCEL, so SLEEP_MAX = 300 is five minutes.
	 */
	public static boolean isSleepAWhile = false;
	public static final int SLEEP_MAX = 5*60;
	public static int sleepCounting = SLEEP_MAX;
	
	private int playIndex = 0;
	
	private int mStreamType = AudioManager.STREAM_MUSIC;
	private boolean mSilentMode;
	
	/**
	 * Remaining ticks before the fade and the force alarm; init sets 99999, about 27.8 hours at
	 * one tick per second.
	 */
	private static int totalCountingTime = 20*60;
	
	/**
	 * baseInit raises the stream to at least this share of its maximum; with a maximum of 10 and a
	 * current level of 5, mVolumnR becomes 7 and the stream is set to 7.
	 */
	private float rate = 0.7f;
	/**
	 * mVolumn is the level read in baseInit and is restored in onDestroy; mVolumnR is the level
	 * restored after a fade or before a force alarm.
	 */
	private int mVolumn = 1;
	private int mVolumnR = 1;
	boolean wifiOnly = false;
	
	/**
	 * Stall watchdog: isPlayerCaching is raised by a streamed prepare or
	 * MEDIA_INFO_BUFFERING_START, and inCache counts playerCachingCounter down once per tick until
	 * it gives up at zero.
	 */
	boolean isPlayerCaching = false;
	static int PLAYER_CACHING_MAX = 60;
	int playerCachingCounter = PLAYER_CACHING_MAX;
	int playerCacheProgress = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Message codes for handler; MSG_PLAY_COUNTING is the self-rescheduling one-second tick.
	 */
	private final int MSG_PLAY_LIST_CATCH_OK = 0;
	private final int MSG_PLAY_LIST_CATCH_ERR = 1;
	private final int MSG_DELAY_START_RING = 3;
	private final int MSG_PLAY_COUNTING = 2;
	private final int MSG_ERROR_BAD_NETWORK=110;
	/**
	 * The listeners, lock and receiver registered here are registered once per service instance;
	 * unregisterSystemState in onDestroy undoes them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		isOnNet = false;
		pauseByAudioFocusChange = false;
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerService2 Lock");
		registerSystemState();
		keyOneTimeWifiSwitcher = false;
	}
	/**
	 * True while the last-30-second fade is active, so the volume is restored once if the
	 * countdown is later raised above 30.
	 */
	private boolean isVolumeMinus = false;
	/**
	 * The Handler is bound to the looper of the thread that constructs the service, so the tick,
	 * the playlist start and the toasts all run there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			
				// Posted by PlayListCatcher after init has filled the play list.
				case MSG_PLAY_LIST_CATCH_OK:
					initOKStartPlay();
					break;
					
				case MSG_PLAY_COUNTING:
					// The tick reschedules itself only from inside this branch; once the count
					// reaches 0, the next tick does nothing and the loop ends.
					if(totalCountingTime > 0){
						
						sendProgressBroadcast();
						
						// The watchdog is checked only while more than 70 ticks remain, which
						// leaves the end of the countdown to the fade and force-alarm path.
						if(isPlayerCaching && totalCountingTime > (PLAYER_CACHING_MAX + 10)){
							inCache();
						}
						if(isPlayedByMe(PlayOwner.SLEEP)){
							adjustSleepCounting();
						}
						
						totalCountingTime--;
						PlayStatu.counting = totalCountingTime;
						
						// With the count starting at 1200, the decrement to 1140 sends the first
						// per-minute broadcast.
						if((totalCountingTime % 60) == 0){//每分钟发广播作提示
							
						    Intent intt = new Intent();
		        			intt.setAction(BROADCAST_SLEEP_PLAY_COUNTING);
		    				intt.putExtra(PLAY_OWNER, playOwner);
		        			sendBroadcast(intt);
						}
						
						
						// The factor runs from 1.0 at 30 ticks left down toward 0; in pickMin
						// mode, with 15 left and a maximum of 15, the limit is 7, and the stream
						// drops to 7 only if it is currently louder.
						if(totalCountingTime > 0 && totalCountingTime<=30){
							isVolumeMinus = true;
							resetVolume((totalCountingTime / 30.0f),true,false,true);
						}else if(totalCountingTime <= 0){
							playForceAlarm();
						}else if(isVolumeMinus){
							isVolumeMinus = false;
							resetVolume2Init(false);
						}
						
						
					
						if(isSleepAWhile && sleepCounting>0){
							sleepCounting--;
							if(sleepCounting == 0){
								isSleepAWhile=false;
								continuePlay();

								Intent intt = new Intent();
			        			intt.setAction(BROADCAST_SLEEP_CANCEL);
			    				intt.putExtra(PLAY_OWNER, playOwner);
			        			sendBroadcast(intt);
							}
						}
						if(!canFetchNetContent() && isOnNet){
							if(isPlayedByMe(PlayOwner.ALARM)){
								if(player != null && player.isPlaying()){
									player.stop();
									playIndex++;
									if(playIndex < playList.size() && playList.get(playIndex).kind != PLAY_ITEM_FORCE_ALARM){
										play();
									}
								}
							}else{
								playIndex++;
								if (playIndex < playList.size()) {
									play();
								} else {
									_stopSelf();
								}
							}
						}
						
						// Delayed rather than immediate, so each pass of this case equals one
						// second of countdown.
						sendEmptyMessageDelayed(MSG_PLAY_COUNTING, 1000);
					}
					break;
					
				case MSG_ERROR_BAD_NETWORK:
					Toast.makeText(PlayerService2.this, R.string.net_conn_fail, Toast.LENGTH_SHORT).show();
					break;
					
				// Marks the current item as a custom ring and plays it again.
				case MSG_DELAY_START_RING:
					playList.get(playIndex).kind = PLAY_ITEM_CUSTOM_RING;
					play();
					break;
			}
		}



		// Runs only for the SLEEP owner: when an outside change sets SLEEP_COUNTING to 600 while
		// LAST_SLEEP_COUNTING is 1200, the remaining time becomes 600. A value of 0 is turned into
		// 5, so the fade and the force alarm still run over five ticks.
		private void adjustSleepCounting() {
			if(PlayerService2.SLEEP_COUNTING != PlayerService2.LAST_SLEEP_COUNTING){
				if(PlayerService2.SLEEP_COUNTING == 0)
					PlayerService2.SLEEP_COUNTING = 5;
				PlayerService2.LAST_SLEEP_COUNTING = PlayerService2.SLEEP_COUNTING;
				totalCountingTime = PlayerService2.LAST_SLEEP_COUNTING;
			}
		}



		// Stops the current item, cancels any pause-for-a-while, restores mVolumnR, then plays the
		// first PLAY_ITEM_FORCE_ALARM item in the list after marking PlayStatu.isWatingForceAlarm
		// and broadcasting BROADCAST_FORCE_ALARM; with no such item the service stops.
		private void playForceAlarm() {
			if(player!=null && player.isPlaying()){//必须停掉才能播强制闹铃
				player.stop();
			}
			isSleepAWhile = false;
			sleepCounting = SLEEP_MAX;

			resetVolume2Init(false);
			boolean needStop = true;
			for(int i=0;i<playList.size();i++){
				if( playList.get(i).kind == PLAY_ITEM_FORCE_ALARM){
					playIndex = i;
					needStop = false;
					PlayStatu.isWatingForceAlarm = true;
					Intent intt = new Intent();
					intt.setAction(BROADCAST_FORCE_ALARM);
					intt.putExtra(PLAY_OWNER, playOwner);
					sendBroadcast(intt);
					
					play();
					break;
				}
			}
			if(needStop){
				_stopSelf();
			}
		}



		// While paused for a while the counter is held at its maximum, so a pause is not counted
		// as a stall. The counter is reduced first and reset only afterwards if progress moved, so
		// the give-up branch is reached on the 61st tick after the last change in
		// bufferingPercent.
		private void inCache() {
				
			if(isSleepAWhile)
				playerCachingCounter = PLAYER_CACHING_MAX;
			if(playerCachingCounter <= 0){
				isPlayerCaching = false;
				playerCachingCounter = PLAYER_CACHING_MAX;
				// Setting bufferingPercent to 100 makes onBufferingUpdate ignore further updates
				// until play() sets it back to 0 for the next stream.
				bufferingPercent = 100;
				
				// The ALARM owner skips the stalled item but does not start a force-alarm item
				// here; every other owner stops the service.
				if(PlayOwner.ALARM == playOwner){
					playIndex++;
					if (playIndex < playList.size()) {
						if(playList.get(playIndex).kind != PLAY_ITEM_FORCE_ALARM)
							play();
					} else if (LOOP_ALL) {
						playIndex = 0;
						play();
					} else {
						_stopSelf();
					}
				}else{
					
					
					PlayStatu.isPaused = true;
					PlayStatu.isBuffering=false;
					PlayStatu.isPlaying = false;
					PlayStatu.isStopped = false;
					PlayStatu.isPaused=false;
					PlayStatu.isWatingForceAlarm =false;
					PlayStatu.counting =0;
					
					_stopSelf();
				}
				
				return;
			}else{
				playerCachingCounter--;
			}
			
			// Any change in the buffered percentage since the last tick counts as progress and
			// restarts the countdown.
			if(playerCacheProgress != bufferingPercent){
				playerCacheProgress = bufferingPercent;
				playerCachingCounter = PLAYER_CACHING_MAX;
			}
		}



		// By Java precedence the condition is (owner is ON_THE_WAY or SLEEP, and the player is
		// playing) or (paused and not stopped). DURATION and CURRENT are MediaPlayer milliseconds;
		// exceptions such as a null player or an IllegalStateException from the player are
		// swallowed, so no progress broadcast is sent.
		private void sendProgressBroadcast() {
			try {
				if (((PlayOwner.ON_THE_WAY == playOwner) || (PlayOwner.SLEEP == playOwner)) && player.isPlaying() || PlayStatu.isPaused && !PlayStatu.isStopped) {
					
					PlayStatu.playItem = playList.get(playIndex);
					Intent intt = new Intent();
					intt.setAction(BROADCAST_ON_THE_WAY_PROGRESS);
					intt.putExtra("DURATION", player.getDuration());
					intt.putExtra("CURRENT", player.getCurrentPosition());
					sendBroadcast(intt);
				}
			} catch (Exception e) {
			}
		}			
	};
	
	/**
	 * Each action is one command; PAUSE and CONTINUE also set PlayStatu.isPaused, which
	 * onCompletion and the focus and phone listeners read. Every path returns START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent.getAction() != null){
			if(intent.getAction().equals(ACTION_INIT)){
				init(intent);
			}else if (intent.getAction().equals(ACTION_PAUSE)) {
	    		pause();
	    		PlayStatu.isPaused = true;
	    	} else if (intent.getAction().equals(ACTION_CONTINUE)) {
	    		continuePlay();
	    		PlayStatu.isPaused = false;
	    	} else if (intent.getAction().equals(ACTION_NEXT)) {
	    		next();
	    	} else if (intent.getAction().equals(ACTION_STOP)) {
	    		_stopSelf();
	    	}else if (intent.getAction().equals(ACTION_SLEEP)) {
	    		isSleepAWhile=true;
	    		sleepCounting = SLEEP_MAX;
	    		pause();

	    	}else if (intent.getAction().equals(ACTION_SLEEP_CANCEL)) {
	    		isSleepAWhile=false;
	    		sleepCounting = SLEEP_MAX;
	    		continuePlay();
	    	}else if (intent.getAction().equals(ACTION_NOTIFICATION_CANCEL)) {
	    		stopForeground(true);
	    		PlayStatu.isNotificationShown = false;
	    	}else if (intent.getAction().equals(ACTION_SEEK_TO)) {
	    		// Seeking is accepted only for the ON_THE_WAY owner; the extra is a percentage and
	    		// defaults to 1.
	    		if(playOwner == PlayOwner.ON_THE_WAY){
	    			int progress = intent.getIntExtra(KEY_SEEK_TO, 1);
	    			seekTo(progress);
	    		}
	    	}else if (intent.getAction().equals(ACTION_UPDATE_PLAYLIST) && (playOwner == PlayOwner.ON_THE_WAY)) {
	    		
	    		int start = intent.getIntExtra(ON_THE_WAY_CONTENTS_MIN, 0);
				int end = intent.getIntExtra(ON_THE_WAY_CONTENTS_MAX, 0);
				// start and end both -1 keep only the current item, which becomes index 0 so
				// playIndex still points at it.
				if(start == -1 && end == -1){//只保留当前播放项
					PlayItem pi = playList.get(playIndex);
					playList.clear();
					playList.add(pi);
					playIndex = 0;
					PlayStatu.playItem = playList.get(playIndex);
					PlayStatu.playItemName = playList.get(playIndex).name;
				}else{
		    		String contentStr = intent.getStringExtra(ON_THE_WAY_CONTENTS);
					Map<String,Object> m = new HashMap<String, Object>();
					JsonToMap jtm = new JsonToMap();
					m  = jtm.jsonToMapWithArray(contentStr,m);
					if(((String)m.get("status")).equals("success")){
						@SuppressWarnings("unchecked")
						List<Map<String,Object>> list = (List<Map<String,Object>>)m.get("subjects");
						List<Map<String,Object>> playable = new ArrayList<Map<String,Object>>();
						
						for(int i=0;i<list.size();i++){
							Map<String,Object> entry = list.get(i);
							if(!((String)(entry.get("url"))).equals("")){
								playable.add(entry);
							}
						}
						// start and end index the filtered list of entries with a non-empty url,
						// not the raw subjects; with urls "a", "", "b", "c" and range 1 to 3, the
						// items b and c are appended.
						for(int i=start;i<end;i++){
							Map<String,Object> entry = playable.get(i);
							PlayItem pi = PlayItem.parseOnTheWayContent(entry);
							playList.add(pi);
						}
						return START_NOT_STICKY;
					}
				}
				
	    	}
		}
		return START_NOT_STICKY;
	}

	/**
	 * baseInit must run first because it clears playList; the items parsed here are then appended,
	 * and the catcher thread starts playback through the handler.
	 */
	private void init( Intent intent) {
		baseInit();
		LOOP_ALL = false;
		totalCountingTime = 99999;
		playOwner = PlayOwner.ON_THE_WAY;
		
		
		String contentStr = intent.getStringExtra(ON_THE_WAY_CONTENTS);
		int start = intent.getIntExtra(ON_THE_WAY_CONTENTS_MIN, 0);
		int end = intent.getIntExtra(ON_THE_WAY_CONTENTS_MAX, 0);
		Map<String,Object> m = new HashMap<String, Object>();
		JsonToMap jtm = new JsonToMap();
		m  = jtm.jsonToMapWithArray(contentStr,m);
		if(((String)m.get("status")).equals("success")){
			@SuppressWarnings("unchecked")
			List<Map<String,Object>> list = (List<Map<String,Object>>)m.get("subjects");
			List<Map<String,Object>> playable = new ArrayList<Map<String,Object>>();
			
			for(int i=0;i<list.size();i++){
				Map<String,Object> entry = list.get(i);
				if(!((String)(entry.get("url"))).equals("")){
					playable.add(entry);
				}
			}
			for(int i=start;i<end;i++){
				Map<String,Object> entry = playable.get(i);
				PlayItem pi = PlayItem.parseOnTheWayContent(entry);
				playList.add(pi);
			}
		}
		new PlayListCatcher().start();
		
	}

	/**
	 * Removing the pending tick first keeps an earlier countdown from running against the new
	 * list. The old player is released and a new one is built with a partial wake lock and this
	 * service as its listener.
	 */
	private void baseInit() {
		handler.removeMessages(MSG_PLAY_COUNTING);
		isOnNet = false;
		PlayStatu.isBuffering = false;
		PlayStatu.isPlaying = false;
		PlayStatu.isStopped = true;
		PlayStatu.isPaused = false;
		PlayStatu.isWatingForceAlarm = false;
		PlayStatu.counting = 0;
		PlayStatu.playContentName = "";
		PlayStatu.playItemName = "";
		PlayStatu.playItem = new PlayItem("", 0, "", "", false);
		keyOneTimeWifiSwitcher = false;
		stopForeground(true);
		if(player != null){
			if(player.isPlaying()){
				player.stop();
			}
			player.release();
			player = null;
		}
		player = new MediaPlayer();
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);// 设置wake级别
		player.setAudioStreamType(mStreamType);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		
		
		mVolumn = mAudioManager.getStreamVolume(mStreamType);
		int maxVolume = mAudioManager.getStreamMaxVolume(mStreamType);
		
		// Below 70% of the maximum, the stream is raised to 70% and that level is kept in
		// mVolumnR. Otherwise mVolumnR keeps the current level and the stream is set to its
		// maximum, because the final branch of resetVolume scales the maximum by 1.0.
		if(mVolumn < maxVolume * rate){
			mVolumnR = Math.round(maxVolume * rate);
			resetVolume(rate,true,false,false);
		}else{
			mVolumnR = mVolumn;
			resetVolume(1.0f,true,false,false);
		}
		
		
		playIndex = 0;
		playList.clear();
	}

	/**
	 * Advances only while a later item exists and a player exists; past the end it loops when
	 * LOOP_ALL is set, and otherwise stops the service only for the ON_THE_WAY owner.
	 */
	private void next() {
		if (playIndex < playList.size() - 1 && player != null) {
			playIndex++;
			play();
		} else if (LOOP_ALL) {
			playIndex = 0;
			play();
		} else {
			if(isPlayedByMe(PlayOwner.ON_THE_WAY)){
				_stopSelf();
			}
		}
	}

	/**
	 * MediaPlayer throws IllegalStateException when start or pause is called in the wrong state;
	 * here that is ignored and the call does nothing.
	 */
	private void continuePlay() {
		try{
			if (player != null) {
				player.start();
			}
		}catch(Exception d){
			
		}
		
	}
	
	private void pause() {
		try{
			if (player != null) {
				player.pause();
			}
		}catch(Exception d){
			
		}
		
	}

	/**
	 * Turns a percentage into milliseconds: with a duration of 200000 and progress 25, the seek
	 * target is 50000.
	 */
	private void seekTo(int progress) {
		try{
			if (player != null) {
				player.seekTo((progress * player.getDuration()) / 100);
			}
		}catch(Exception d){
			
		}
		
	}

	
	
	/**
	 * Restarts the one-second tick before the first play, so a re-init never leaves two tick
	 * chains running.
	 */
	private void initOKStartPlay() {
		handler.removeMessages(MSG_PLAY_COUNTING);
		handler.sendEmptyMessageDelayed(MSG_PLAY_COUNTING, 1000);
		
		play();
	}

	/**
	 * With an empty list it shows a toast and returns without stopping the tick. Only
	 * PLAY_ITEM_NET has a case here; for any other kind the status and item-change broadcast are
	 * updated but nothing is started.
	 */
	private void play() {
		if(playList.size() == 0){
			Toast.makeText(PlayerService2.this, R.string.network_is_not_geilivable, Toast.LENGTH_SHORT).show();
			return;
		}
		isOnNet = false;
		try {
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
			}
		} catch (Exception e) {
		}
		
		isPlayerCaching = false;
		
		PlayStatu.isPaused = false;
		PlayItem pi = playList.get(playIndex);
		PlayStatu.playItemName = pi.name;
		
    	Intent intt = new Intent();
		intt.setAction(BROADCAST_SLEEP_PLAY_ITED_CHANGED);
		PlayStatu.playItem = pi;
		intt.putExtra(PLAY_OWNER, playOwner);
		sendBroadcast(intt);
		
		
		
		
		switch(pi.kind){
		case PLAY_ITEM_NET:
			{
				
				// A cached copy is tried first through its path as a Uri, then through a
				// FileInputStream descriptor; if both fail the item is skipped, and the ALARM
				// owner does not advance onto a force-alarm item.
				File file = SimpleDownloader.peekDownloadedFile(this,pi.url);
				
				if (file != null) {
					try {
						player.reset();
						player.setDataSource(this, Uri.parse(file.getAbsolutePath()));
						player.prepare();
						player.start();
						PlayStatu.isPlaying = true;
						PlayStatu.isStopped = false;
					}catch(Exception r){

						try (FileInputStream fis = new FileInputStream(file)) {
							player.reset();
							player.setDataSource(fis.getFD());
							player.prepare();
							player.start();
							PlayStatu.isPlaying = true;
							PlayStatu.isStopped = false;
						}catch(Exception e){
							
							if(PlayOwner.ALARM == playOwner){
								playIndex++;
								if (playIndex < playList.size()) {
									if(playList.get(playIndex).kind != PLAY_ITEM_FORCE_ALARM)
										play();
								} else if (LOOP_ALL) {
									playIndex = 0;
									play();
								} else {
									_stopSelf();
								}
							}else{
								playIndex++;
								if (playIndex < playList.size()) {
									Toast.makeText(PlayerService2.this, "缓存文件损坏，尝试播放下一首", Toast.LENGTH_SHORT).show();
									play();
								} else if (LOOP_ALL) {
									playIndex = 0;
									play();
								} else {
									_stopSelf();
								}
							}
							
						}
					}
					
					
				} else {
					isOnNet = true;
					//判断网络状态,可以的话从网络去取
			    	try{
			    		// isAsyncPrepare still true means an earlier prepareAsync has not reached
			    		// onPrepared, so that player is released and rebuilt with the same
			    		// listeners instead of being reset.
			    		if(isAsyncPrepare){
			    			player.release();
			    			isAsyncPrepare = false;
			    			player = new MediaPlayer();
			    			player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);// 设置wake级别
			    			player.setAudioStreamType(mStreamType);
			    			player.setOnCompletionListener(this);
			    			player.setOnErrorListener(this);
			    			player.setOnInfoListener(this);
			    		}
			    		if(canFetchNetContent() && ! isAsyncPrepare){
			    			// Streamed prepares start the stall watchdog; onPrepared clears it and
			    			// starts playback.
			    			isPlayerCaching = true;
			    			// bufferingPercent = 0 re-enables buffering broadcasts for this stream.
			    			bufferingPercent = 0;
			    			player.reset();
				    		player.setOnBufferingUpdateListener(this);
				    		player.setDataSource(pi.url);
				    		isAsyncPrepare = true;
				            player.setOnPreparedListener(this);
			                player.prepareAsync();
			    		}else if(PlayOwner.ALARM != playOwner){
    						if(NetWorkTester.NO_INTERNET == NetWorkTester.getNetState(PlayerService2.this)){
    							
    							Toast.makeText(PlayerService2.this, R.string.network_is_not_geilivable, Toast.LENGTH_SHORT).show();
    						}
			    			_stopSelf();
			    		}
			    		
				    }catch(Exception r){
				    	r.printStackTrace();
				    }
					
		    		
				}
				
				//判断当前是否有下一首,如果有下一首则把它下到缓存
				if (playOwner != PlayOwner.ON_THE_WAY && (playIndex + 1 < playList.size())
						&& StorageSpaceUtil.isEnoughSpace(PlayerService2.this) == 0 && canFetchNetContent()) {
					PlayItem nextItem = playList.get(playIndex+1);
					if (nextItem.kind == PLAY_ITEM_NET && nextItem.type.equals(BODY)) {
						File nextFile = SimpleDownloader.peekDownloadedFile(PlayerService2.this,nextItem.url);
						if (nextFile == null && StorageSpaceUtil.isEnoughSpace(PlayerService2.this) == 0) {
							SimpleDownloader downloader = SimpleDownloader.getInstance();
							if(downloadingURL == null){
								downloader.startDownload(PlayerService2.this, nextItem.url, "audio/*", true, PlayerService2.this,true,wifiOnly,DownloadType.PLAY);
							}
						}
					}
				}
				
				
			}
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A natural end while paused does not advance.
		if(!PlayStatu.isPaused){
			try {
				if (playList.get(playIndex).isLoop) {
					play();
				} else {
					playIndex++;
					if (playIndex < playList.size()) {
						if(playList.get(playIndex).kind != PLAY_ITEM_FORCE_ALARM)
							play();
						else{
							Intent intt = new Intent();
		        			intt.setAction(BROADCAST_FORCE_ALARM);
		    				intt.putExtra(PLAY_OWNER, playOwner);
		        			sendBroadcast(intt);
		        			PlayStatu.isWatingForceAlarm = true;

						}
					} else if (LOOP_ALL) {
						playIndex = 0;
						play();
					} else {
						_stopSelf();
					}
	
				}
			} catch (Exception e) {
			}
		}
	}

	private boolean isAsyncPrepare = false;
	/**
	 * Set true when the current item is streamed instead of read from a cached file.
	 */
	private boolean isOnNet = false;
	int bufferingPercent = 0;
	@Override
	public void onPrepared(MediaPlayer mp) {
		isAsyncPrepare = false;
		mp.start();
		isPlayerCaching = false;
		
		Intent intt = new Intent();
		intt.setAction(BROADCAST_SLEEP_NO_BUFFERING);
		intt.putExtra(PLAY_OWNER, playOwner);
		sendBroadcast(intt);
		
		PlayStatu.isPlaying = true;
		PlayStatu.isPaused = false;
		PlayStatu.isStopped = false;
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Repeated percentages, and all updates after bufferingPercent reaches 100, send no
		// broadcast.
		if (bufferingPercent != 100 && percent != bufferingPercent) {
			// The stored value is also what inCache compares each tick to decide whether buffering
			// has progressed.
			bufferingPercent = percent;
			Intent intt = new Intent();
			intt.setAction(BROADCAST_SLEEP_BUFFERING);
			intt.putExtra("progress", percent);
			intt.putExtra(PLAY_OWNER, playOwner);
			sendBroadcast(intt);
			PlayStatu.isBuffering = true;
		} else {
			PlayStatu.isBuffering = false;
		}
	}
	
	
		
	
	/**
	 * run only posts MSG_PLAY_LIST_CATCH_OK, so play() always runs on the handler's thread, not on
	 * this one.
	 */
	private class PlayListCatcher extends Thread {
		private String contentId;
		private String alarmOrContentUrl;
		private boolean isLocal = false;
		public PlayListCatcher(String alarmUrlOrContentUrl,boolean isLocal,String contentId){
			this.alarmOrContentUrl = alarmUrlOrContentUrl;
			this.isLocal = isLocal;
			this.contentId = contentId;
		}
		
		public PlayListCatcher() {
		}
		@Override
		public void run() {
			handler.obtainMessage(MSG_PLAY_LIST_CATCH_OK).sendToTarget();
		}
		
	}
	
	/**
	 * GAIN resumes only playback that a focus loss paused; a permanent loss stops the service;
	 * both transient kinds pause unless the user has already paused.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			mSilentMode = false;
			if(PlayStatu.isPlaying && pauseByAudioFocusChange){
				pauseByAudioFocusChange = false;
				
				continuePlay();
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			mSilentMode = true;
			_stopSelf();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {			
			if(!PlayStatu.isPaused){
				pauseByAudioFocusChange = true;
				mSilentMode = true;
				pause();
			}
			break;
		}
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if(!PlayStatu.isPaused){
				pauseByAudioFocusChange = true;
				mSilentMode = true;
				pause();
			}
			break;
		}
	}
	
	

	/**
	 * Removing the tick and ring messages keeps them from firing after stop; stopSelf leads to
	 * onDestroy, which does the rest of the teardown.
	 */
	private void _stopSelf() {
		
		PlayStatu.isNotificationShown = false;
		PlayStatu.isPaused = true;
		PlayStatu.isPlaying = false;
		
		handler.removeMessages(MSG_PLAY_COUNTING);
		handler.removeMessages(MSG_DELAY_START_RING);
		stopForeground(true);
		stopSelf();
	}
	
	
	public static boolean isPlayedByMe(int owner){
		return  (owner==playOwner);
	}
	
	
	private boolean canFetchNetContent() {
		return true;
	}

	private boolean pauseByAudioFocusChange = false;
	/**
	 * A pause caused by a call does not set PlayStatu.isPaused, so returning to idle can resume
	 * it; pause-for-a-while and a waiting force alarm are left alone in both directions.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		public void onCallStateChanged(int state, String incomingNumber) {
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				mAudioManager.abandonAudioFocus(PlayerService2.this);
				if(!isSleepAWhile && !PlayStatu.isWatingForceAlarm){
					if(!PlayStatu.isPaused){
						pause();
					}
				}
			} else {//任何情况下的空闲都重新要焦点抢信号
				mAudioManager.requestAudioFocus(PlayerService2.this, 
						mStreamType, AudioManager.AUDIOFOCUS_GAIN);
				//没暂停又不睡眠,且不是强制闹铃才继续播放
				if(PlayStatu.isPlaying && !isSleepAWhile && !PlayStatu.isWatingForceAlarm && !PlayStatu.isPaused){
					continuePlay();
				}
			}
		}
	};
	
	private class NetworkConnectChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
		}
		}
	}
	/**
	 * Audio focus is requested only when no call is active. resetVolume with rateWithRecord and
	 * rate 1.0 sets the stream to its current level, raised to at least 1.
	 */
	private void registerSystemState(){
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // 持有wifi锁，播放时保持wifi连接
        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
        if(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE){
    		resetVolume(1.0f,false,true,false);
        	mAudioManager.requestAudioFocus(this, mStreamType,
					AudioManager.AUDIOFOCUS_GAIN);
        }else{
    		resetVolume(1.0f,false,true,false);
        }
    	networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkConnectChangedReceiver, filter); 
	}
	/**
	 * Three modes. rateWithRecord scales the current level, which replaces the saved record
	 * whenever they differ. pickMin takes the lower of the current level and the scaled maximum.
	 * The default scales the maximum. BigDecimal.intValue truncates, so a maximum of 15 at rate
	 * 0.5 gives 7, and any result of 1 or less becomes 1. needRecord saves the result under
	 * SAVE_THE_VOLUME.
	 */
	private void resetVolume(float rate,boolean needRecord,boolean rateWithRecord,boolean pickMin) {
		int maxVolume = mAudioManager.getStreamMaxVolume(mStreamType);
		int resultVolume = -1;
		if(rateWithRecord){
			SharedPreferences sp = getSharedPreferences("SAVE_THE_VOLUME", MODE_PRIVATE);
			int record = sp.getInt("SAVE_THE_VOLUME", maxVolume);
			int currentVolume = mAudioManager.getStreamVolume(mStreamType);
			if(currentVolume != record){
				record = currentVolume;
			}
			resultVolume = new BigDecimal(record * rate).intValue();
			if(resultVolume <= 1)
				resultVolume = 1;
			mAudioManager.setStreamVolume(mStreamType, resultVolume, 0);
			
		}else if(pickMin){
			int maxRes = new BigDecimal(maxVolume * rate).intValue();
			SharedPreferences sp = getSharedPreferences("SAVE_THE_VOLUME", MODE_PRIVATE);
			int record = sp.getInt("SAVE_THE_VOLUME", maxVolume);
			int currentVolume = mAudioManager.getStreamVolume(mStreamType);
			
			if(maxRes <= currentVolume){
				resultVolume = maxRes;
			}else{
				resultVolume = currentVolume;
			}
			if(resultVolume <= 1)
				resultVolume = 1;
			mAudioManager.setStreamVolume(mStreamType, resultVolume, 0);
			
		}else{
			resultVolume = new BigDecimal(maxVolume * rate).intValue();
			if(resultVolume <= 1)
				resultVolume = 1;
			mAudioManager.setStreamVolume(mStreamType, resultVolume, 0);
		}
		if(needRecord){
			SharedPreferences sp = getSharedPreferences("SAVE_THE_VOLUME", MODE_PRIVATE);
			Editor et = sp.edit();
			et.putInt("SAVE_THE_VOLUME", resultVolume);
			et.commit();
		}
	}

	/**
	 * true restores the level read in baseInit, false restores mVolumnR; in both cases mVolumnR is
	 * what is saved in preferences.
	 */
	private void resetVolume2Init(boolean userOrFmc) {
		try{
		if(userOrFmc){
		mAudioManager.setStreamVolume(mStreamType, mVolumn, 0);
		}else{
		mAudioManager.setStreamVolume(mStreamType, mVolumnR, 0);
		}
		SharedPreferences sp = getSharedPreferences("SAVE_THE_VOLUME", MODE_PRIVATE);
		Editor et = sp.edit();
		et.putInt("SAVE_THE_VOLUME", mVolumnR);
		et.commit();
		}catch(Exception e){
		}
	}

	/**
	 * The receiver is unregistered in its own try, so a failure while releasing the phone
	 * listener, lock or focus does not skip it.
	 */
	private void unregisterSystemState() {
		try{
			mTelephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
			if (mWifiLock.isHeld()) {
				mWifiLock.release();
			}
			mAudioManager.abandonAudioFocus(this);
		}catch(Exception f){}
		try{
			unregisterReceiver(networkConnectChangedReceiver);
		}catch(Exception e){
			
		}
	}
	private NetworkConnectChangedReceiver networkConnectChangedReceiver = 
		null;

	/**
	 * All pending handler work is dropped before teardown. The volume goes back to the level read
	 * in baseInit, and the stop broadcast is sent while playOwner still holds the ending owner.
	 */
	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		isOnNet = false;
		keyOneTimeWifiSwitcher = false;
		pauseByAudioFocusChange = false;
		stopForeground(true);
		downloadingURL = null;
		unregisterSystemState();
		if(player!=null){
			if(player.isPlaying()){
				player.stop();
			}
			player.release();
			player = null;
		}
		resetVolume2Init(true);
		PlayStatu.isBuffering=false;
		PlayStatu.isPlaying = false;
		PlayStatu.isStopped = true;
		PlayStatu.isPaused=false;
		PlayStatu.isWatingForceAlarm =false;
		PlayStatu.counting =0;
		
		PlayStatu.playContentName = "";
		PlayStatu.playItemName = "";
		PlayStatu.playItem = new PlayItem("", 0, "", "", false);
		isSleepAWhile = false;
		Intent intt = new Intent();
		intt.setAction(BROADCAST_STOP_PLAY);
		intt.putExtra(PLAY_OWNER, playOwner);
		sendBroadcast(intt);
		playOwner =0;

		super.onDestroy();
	}

	/**
	 * Static and non-null while a prefetch download is active; play() starts a new prefetch only
	 * when it is null.
	 */
	public static String downloadingURL = null;
	@Override
	public void prepare(String url) {
		downloadingURL = url;
	}
	@Override
	public void onStart(String url, long totalSize) {
		downloadingURL = url;
	}
	@Override
	public boolean onProgressChanged(String url, long current, long total,
			byte[] downloadBuffer, int downloadCount) {
		downloadingURL = url;
		return false;
	}
	@Override
	public void onSuccess(String url, File file) {
		downloadingURL = null;
	}
	/**
	 * The toast is shown by posting MSG_ERROR_BAD_NETWORK to handler, so it appears on the
	 * handler's thread.
	 */
	@Override
	public void onFail(String url) {
		downloadingURL = null;
		handler.sendEmptyMessage(MSG_ERROR_BAD_NETWORK);
	}
	/**
	 * Buffering start re-arms the stall watchdog and buffering end disarms it with a full counter;
	 * returning false leaves the info unhandled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int whatInfo, int extra) {
		switch (whatInfo) {  
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:  
        	isPlayerCaching = true;
            break;  
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:  
        	isPlayerCaching = false;
        	playerCachingCounter = PLAYER_CACHING_MAX;
        	break;
		}
		return false;
	}



	/**
	 * Returning false tells MediaPlayer the error was not handled, so it then calls onCompletion,
	 * which moves on to the next item.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int whatError, int extra) {
		return false;
	}
}
