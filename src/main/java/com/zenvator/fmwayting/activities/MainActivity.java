/*
 * Shows a list of audio programmes with playback controls, a seek scroller and a downloaded,
 * blurred background image, and drives PlayerService2 by sending it intents. fetchContents starts
 * a ContentApiThread, which either posts a request to the server or passes on the JSON saved
 * earlier today; the handler's MSG_DOWN_FRESH_CONTENT case then rebuilds contents, sets hasData,
 * saves the JSON with today's date, refreshes ContentAdapter and calls showBg. showBg may start a
 * DownBgiThread, which reports back through MSG_DOWN_BGI_SUC. Two broadcast receivers, registered
 * in onStart and removed in onStop, keep the scroller, time, title and row highlight in step with
 * the player. "Cache all" chains downloads: cacheFirstUncached starts one, and each successful mp3
 * download starts the next until none is left.
 */
package com.zenvator.fmwayting.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.fmwayting.APIsUrl;
import com.zenvator.fmwayting.R;
import com.zenvator.fmwayting.download.SimpleDownloader;
import com.zenvator.fmwayting.player.PlayerService2;
import com.zenvator.fmwayting.region.City;
import com.zenvator.fmwayting.util.BitmapAndDrawableTool;
import com.zenvator.fmwayting.util.Configure;
import com.zenvator.fmwayting.util.JsonToMap;
import com.zenvator.fmwayting.util.NetWorkTester;
import com.zenvator.fmwayting.util.SizeUtil;
import com.zenvator.fmwayting.util.Tools;
import com.zenvator.fmwayting.util.Utility;
import com.zenvator.fmwayting.util.ontheway.BackgroudImgTool;
import com.zenvator.fmwayting.views.ProgessImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for touches, gestures, clicks, list item clicks and
 * SimpleDownloader callbacks, so every callback below reads and writes the same fields.
 */
public class MainActivity extends Activity implements View.OnTouchListener,
		SimpleDownloader.DownloadListener, GestureDetector.OnGestureListener,
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Time of the last accepted tap, shared by onClick and onItemClick, so a tap on any control
	 * within 350 ms of the previous accepted one is dropped.
	 */
	private long clickTime = 0;
	private BackgroudImgTool tool;// 下载背景图工具

	/**
	 * Width of the scroller icon. Subtracting it from the screen width gives maxScrollLeftMargin,
	 * which keeps the icon on screen at 100%.
	 */
	private final int SCROLL_ICON_WIDTH_DP = 52;
	private RelativeLayout mLlTop;
	private RelativeLayout mRlScroller;
	private LinearLayout mLlBtm;
	private RelativeLayout mRlMid;
	private TextView mTvTime;// 剩余时间
	private LinearLayout mLlOptArea;// 选择区域
	private LinearLayout mLlContentArea;// 列表显示区域
	private LinearLayout mLlOtherArea;// 其他区域

	private ListView mLvContent;// 节目列表
	private ImageView mIvPlay;// 播放
	private ImageView mIvRewind;// 倒带
	private ImageView mIvForward;// 快进

	private ProgessImageView mIvProgress;
	private TextView mTvCacheAll;// 缓存全部
	private TextView mTvContent;// 播放内容（显示当前播放的内容标题）
	private TextView mTvBack;
	private TextView mTvShare;
	private ImageView mIvPlayAllSwitcher;
	private TextView mTvPlayAllSwitcher;

	/**
	 * Largest left margin the scroller may take, and the divisor for every percent derived from
	 * it. It must be positive. If SizeUtil.new_dip2px gives 156 px on a 1080 px wide screen, it is
	 * 924.
	 */
	private int maxScrollLeftMargin;

	private GestureDetector gestureDetector;
	/**
	 * Track length in ms from the last progress broadcast. It stays 0 until the first broadcast,
	 * and while it is 0 whenSlideCalRemainingTime leaves the time text unchanged.
	 */
	private int duration;

	/**
	 * Rows shown by ContentAdapter. Only the handler rebuilds it, on the main thread. When nothing
	 * is playable it holds a single placeholder row with an empty url.
	 */
	private List<Content> contents = new ArrayList<Content>();
	/**
	 * Static, so it is shared by every instance of this activity. It stops a second
	 * background-image download from starting while one runs, and DownBgiThread resets it when it
	 * ends.
	 */
	private static boolean isDownloading = false;
	/**
	 * Url of the programme being cached by "cache all". An empty string means no caching run is
	 * active, which the cache button requires before it starts one.
	 */
	private static String currentDownloadUrl = "";

	/**
	 * Used both as the preferences file name and as the key under which the url of the last
	 * downloaded background is stored.
	 */
	private String DOWNLOAD_BGI = "DOWNLOAD_BGI";
	/**
	 * Url of the programme this screen treats as playing. It is empty when stopped, and the
	 * adapter highlight and the share button compare against it.
	 */
	private String playUrl = "";
	private ContentAdapter adapter;
	/**
	 * Set in onDestroy so that onSuccess stops chaining further cache downloads.
	 */
	private boolean notDownNext = false;

	/**
	 * Percent of the current cache download, drawn on the matching row's progress bar.
	 */
	private int progress = 0;
	/**
	 * Time of the last progress refresh, used to limit list redraws during downloads to about
	 * three a second.
	 */
	private long lastUpdateDownProgressTime = System.currentTimeMillis();
	/**
	 * Playback controls, sharing and caching act only when this is 1, and the adapter renders rows
	 * differently for each value.
	 */
	private int hasData = 0;// 0代表无数据；1表示有数据可以听；2表示有数据但没有可播放的节目

	/**
	 * Allows only one ContentApiThread at a time. It is set before a thread starts and cleared
	 * only when the handler processes MSG_DOWN_FRESH_CONTENT.
	 */
	private boolean isConnecting = false;

	/**
	 * ANDROID_ID is stored in Configure before fetchContents runs, because ContentApiThread sends
	 * it as openid in the request. The listeners and the adapter are set before data can arrive.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		notDownNext = false;
		setContentView(R.layout.activity_main);
		gestureDetector = new GestureDetector(this, this);
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// A fling must cover a third of the screen width, for example 360 px on a 1080 px wide
		// screen.
		FLING_MIN_DISTANCE = dm.widthPixels / 3;

		tool = BackgroudImgTool.getInstantce(this);
		Configure.ANDROID_ID = android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		mRlMid = this.findViewById(R.id.listen_ur_travel_mid);
		mRlScroller = this.findViewById(R.id.listen_ur_travel_progess_scroller);
		mLlTop = this.findViewById(R.id.listen_ur_travel_top);
		mLlBtm = this.findViewById(R.id.listen_ur_travel_bottom);

		mTvTime = this.findViewById(R.id.listen_ur_travel_time_tv);
		mIvProgress = this.findViewById(R.id.listen_ur_travel_progessimageview);

		mLlOptArea = this.findViewById(R.id.listen_ur_travel_opt_area);
		mLlContentArea = this.findViewById(R.id.listen_ur_travel_content_area);
		mLlOtherArea = this.findViewById(R.id.listen_ur_travel_other_area);

		mLvContent = this.findViewById(R.id.listen_ur_travel_content_listview);
		mIvPlay = this.findViewById(R.id.listen_ur_travel_play);
		mIvRewind = this.findViewById(R.id.listen_ur_travel_rewind);
		mIvForward = this.findViewById(R.id.listen_ur_travel_forward);
		mTvCacheAll = this.findViewById(R.id.listen_ur_travel_content_cache);
		mIvPlayAllSwitcher = this.findViewById(R.id.listen_ur_travel_content_if_play_all);
		mTvPlayAllSwitcher = this.findViewById(R.id.listen_ur_travel_content_if_play_all_tv);

		mTvContent = this.findViewById(R.id.listen_ur_travel_play_name);

		mTvBack = this.findViewById(R.id.listen_ur_travel_back);
		mTvShare = this.findViewById(R.id.listen_ur_travel_share);

		ColorStateList csl = this.getResources().getColorStateList(
				R.color.text_focus_gray_blur_white);
		mTvCacheAll.setTextColor(csl);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Left margin at which the right edge of the scroller icon meets the right edge of the
		// screen.
		maxScrollLeftMargin = screenWidth
				- SizeUtil.new_dip2px(this, SCROLL_ICON_WIDTH_DP);

		mRlScroller.setOnTouchListener(this);
		mLvContent.setOnTouchListener(this);
		mIvPlay.setOnClickListener(this);
		mIvRewind.setOnClickListener(this);
		mIvForward.setOnClickListener(this);
		mTvCacheAll.setOnClickListener(this);
		mIvPlayAllSwitcher.setOnClickListener(this);
		mTvPlayAllSwitcher.setOnClickListener(this);
		mTvBack.setOnClickListener(this);
		mTvShare.setOnClickListener(this);

		adapter = new ContentAdapter();
		mLvContent.setAdapter(adapter);
		mLvContent.setOnItemClickListener(this);

		// Loading is asynchronous, so the list stays empty until the handler receives the data.
		fetchContents();

		// The switcher shows the stored play-one-by-one preference, which is pink when it is on.
		if (isPlayOneByOne()) {
			mIvPlayAllSwitcher.setImageResource(R.drawable.on_the_way_play_all_2);
			mTvPlayAllSwitcher.setTextColor(getResources().getColor(
					R.color.text_pink));
		} else {
			mIvPlayAllSwitcher.setImageResource(R.drawable.on_the_way_play_all_1);
			mTvPlayAllSwitcher.setTextColor(getResources().getColor(
					R.color.white));
		}

	}

	/**
	 * Each resume recomputes the section sizes from the visible height, then restores the
	 * background and the play state.
	 */
	protected void onResume() {
		super.onResume();

		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame is taken as the status bar height.
		int statusBarHeight = frame.top;

		// Example: 1920 px high with a 60 px status bar gives 1860. The top part gets 30% (558)
		// and the bottom part 70% (1302).
		int height = this.getResources().getDisplayMetrics().heightPixels
				- statusBarHeight;
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mLlTop
				.getLayoutParams();
		// BigDecimal(double).intValue() drops the fraction, so 558.0 becomes 558 and 1302.0
		// becomes 1302.
		mlp.height = new BigDecimal(height * 0.3).intValue();
		mLlTop.setLayoutParams(mlp);

		ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams) mLlBtm
				.getLayoutParams();
		mlp1.height = new BigDecimal(height * 0.7).intValue();
		mLlBtm.setLayoutParams(mlp1);

		ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) mRlMid
				.getLayoutParams();
		// The middle bar starts 13 dp above the top/bottom boundary, so it overlaps both sections.
		mlp2.topMargin = new BigDecimal(height * 0.3).intValue()
				- SizeUtil.new_dip2px(this, 13);
		mRlMid.setLayoutParams(mlp2);

		ViewGroup.MarginLayoutParams mlp3 = (ViewGroup.MarginLayoutParams) mLlOptArea
				.getLayoutParams();
		// The option area is 18% of the bottom height: 1302 * 1.8 / 10 = 234.36, truncated to 234.
		mlp3.height = new BigDecimal((new BigDecimal(height * 0.7).intValue() * 1.8 / 10))
				.intValue();
		mLlOptArea.setLayoutParams(mlp3);

		ViewGroup.MarginLayoutParams mlp4 = (ViewGroup.MarginLayoutParams) mLlContentArea
				.getLayoutParams();
		// Here the arithmetic is integer: 1302 * 8 / 10 = 10416 / 10 = 1041 px for the content
		// area.
		mlp4.height = new BigDecimal(
				(new BigDecimal(height * 0.7).intValue() * 8 / 10)).intValue();
		mLlContentArea.setLayoutParams(mlp4);

		ViewGroup.MarginLayoutParams mlp5 = (ViewGroup.MarginLayoutParams) mLvContent
				.getLayoutParams();
		// The list gets 70% of the bottom part: 1302 * 7 / 10 = 911 px.
		mlp5.height = new BigDecimal(
				(new BigDecimal(height * 0.7).intValue() * 7 / 10))
				.intValue();
		mLvContent.setLayoutParams(mlp5);

		ViewGroup.MarginLayoutParams mlp6 = (ViewGroup.MarginLayoutParams) mLlOtherArea
				.getLayoutParams();
		// The remaining strip is 2% of the bottom part: 1302 * 0.2 / 10 = 26.04, truncated to 26.
		mlp6.height = new BigDecimal(
				(new BigDecimal(height * 0.7).intValue() * 0.2 / 10))
				.intValue();
		mLlOtherArea.setLayoutParams(mlp6);

		ViewGroup.MarginLayoutParams mlp7 = (ViewGroup.MarginLayoutParams) mTvContent
				.getLayoutParams();
		// The title is a third of the screen width, for example 1080 * 0.33 = 356.4, giving 356
		// px.
		mlp7.width = new BigDecimal(
				(getResources().getDisplayMetrics().widthPixels * 0.33))
				.intValue();
		mTvContent.setLayoutParams(mlp7);

		// With an empty url, showBg only shows what is already stored (or the bundled image) and
		// never starts a download.
		showBg("");

		// 如果当前播放的节目是于途电台播放器播放的那么进行播放状态的显示
		if (PlayerService2.isPlayedByMe(PlayerService2.PlayOwner.ON_THE_WAY)) {
			if (PlayerService2.PlayStatu.isPaused) {
				// 播放器处于播放但暂停pause状态
				mIvPlay.setImageResource(R.drawable.on_the_way_play_play);
			} else {
				mIvPlay.setImageResource(R.drawable.on_the_way_play_pause);
			}
		} else {

			// 播放器处于stop状态
			mIvPlay.setImageResource(R.drawable.on_the_way_play_play);
			ViewGroup.MarginLayoutParams mlp8 = (ViewGroup.MarginLayoutParams) mRlScroller
					.getLayoutParams();
			mlp8.leftMargin = 0;
			mRlScroller.setLayoutParams(mlp8);
			mIvProgress.setProgress(0);
			mIvProgress.postInvalidate();
			mTvTime.setText("00:00");
			playUrl = "";
			mTvContent.setText("");
			// The refresh goes through the handler so the row highlight for the old playUrl is
			// cleared.
			handler.sendEmptyMessage(MSG_UPDATE_LISTVIEW);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(progressReceiver, new IntentFilter(
				PlayerService2.BROADCAST_ON_THE_WAY_PROGRESS));
		IntentFilter inttFlt = new IntentFilter();
		inttFlt.addAction(PlayerService2.BROADCAST_SLEEP_BUFFERING);
		inttFlt.addAction(PlayerService2.BROADCAST_SLEEP_NO_BUFFERING);
		inttFlt.addAction(PlayerService2.BROADCAST_SLEEP_PLAY_ITED_CHANGED);
		inttFlt.addAction(PlayerService2.BROADCAST_STOP_PLAY);
		inttFlt.addAction(PlayerService2.BROADCAST_SLEEP_PLAY_COUNTING);
		inttFlt.addAction(PlayerService2.BROADCAST_PAUSE_OR_NOT);
		registerReceiver(playerStatuBroadCastReciver, inttFlt);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(progressReceiver);
		unregisterReceiver(playerStatuBroadCastReciver);
	}

	/**
	 * Message codes handled by handler below.
	 */
	private static final int MSG_DOWN_BGI_SUC = 0;
	private static final int MSG_DOWN_FRESH_CONTENT = 1;
	private static final int MSG_UPDATE_LISTVIEW = 2;
	private static final int MSG_CACHE_STATU = 3;
	/**
	 * The handler is created with the activity on the main thread. The background threads post
	 * their results here, so views, contents and hasData change only on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWN_BGI_SUC: {
				// The url is saved before showBg, so that showBg sees url equal to the stored one
				// and shows the files just downloaded.
				SharedPreferences p = getSharedPreferences(DOWNLOAD_BGI, MODE_PRIVATE);
				SharedPreferences.Editor et = p.edit();
				et.putString(DOWNLOAD_BGI, (String) msg.obj);
				et.commit();

				String url = (String) msg.obj;
				showBg(url);
				break;
			}
			case MSG_DOWN_FRESH_CONTENT: {
				String str = (String) msg.obj;
				// hasData becomes 2 once the response says "success" and becomes 1 at the first
				// item with a non-empty url. An empty or null string leaves it at 0.
				hasData = 0;
				contents.clear();
				String bgi = "";
				if (str != null && !str.equals("")) {
					Map<String, Object> m = new HashMap<String, Object>();
					JsonToMap jtm = new JsonToMap();
					m = jtm.jsonToMapWithArray(str, m);
					if (m.get("bgimage") != null) {
						bgi = (String) m.get("bgimage");
					} else {
						bgi = "";
					}
					if (((String) m.get("status")).equals("success")) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) m
								.get("subjects");

						// The JSON and today's yyyy-MM-dd are saved only on success, and
						// fetchContents reuses them for the rest of the day.
						SharedPreferences sp = getSharedPreferences(
								key_content, MODE_PRIVATE);
						SharedPreferences.Editor et = sp.edit();
						et.putString(key_content, str);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						String todayStr = sdf.format(new Date());
						et.putString(key_date, todayStr);
						et.commit();
						hasData = 2;
						for (int i = 0; i < list.size(); i++) {
							Map<String, Object> entry = list.get(i);
							// Items without a url are skipped, and lid keeps the index in the
							// server's subjects array. With subjects a, b (empty url), c, the rows
							// get lid 0 and 2.
							if (((String) entry.get("url")).equals("")) {
								continue;
							}
							Content ct = new Content();
							ct.icon = (String) entry.get("icon");
							ct.remainTime = (String) entry.get("time");
							ct.subject = (String) entry.get("subject");
							ct.title = (String) entry.get("title");
							ct.lid = i;
							ct.id = (String) entry.get("cid");
							ct.url = (String) entry.get("url");
							contents.add(ct);
							hasData = 1;
						}
					}
				}
				// Each placeholder row has an empty url and a message for the user. Play actions
				// need hasData 1, so a placeholder is never played.
				if (hasData == 0) {
					Content ct = new Content();
					ct.icon = "";
					ct.remainTime = "";
					ct.subject = getString(R.string.on_the_way_net_ungeilivable1);
					ct.title = getString(R.string.on_the_way_net_ungeilivable2);
					ct.lid = 0;
					ct.id = "000";
					ct.url = "";
					contents.add(ct);
				} else if (hasData == 2) {
					Content ct = new Content();
					ct.icon = "";
					ct.remainTime = "";
					ct.subject = getString(R.string.on_the_way_net_on_item_can_play);
					ct.title = "";
					ct.lid = 0;
					ct.id = "000";
					ct.url = "";
					contents.add(ct);
				}
				// The list is refreshed before the background, and an empty bgimage keeps the
				// stored background.
				adapter.notifyDataSetChanged();

				showBg(bgi);
				// Cleared here so that tapping a placeholder row can start a new fetch.
				isConnecting = false;
				break;
			}
			case MSG_UPDATE_LISTVIEW:
				adapter.notifyDataSetChanged();
				break;
			case MSG_CACHE_STATU:
				mTvCacheAll.setText((String) msg.obj);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * There are three cases. A new url that differs from a stored one shows the stored images and
	 * downloads the new one. With nothing stored, the bundled head image is shown, with its
	 * blurred copy below. A url equal to the stored one shows its downloaded files. An empty path
	 * from hitBackgroundImage1/2 means the file is not there yet.
	 */
	@SuppressLint("NewApi")
	private void showBg(String url) {
		SharedPreferences p = getSharedPreferences(DOWNLOAD_BGI, MODE_PRIVATE);
		String lastUrl = p.getString(DOWNLOAD_BGI, "");
		// 如果新旧字串不等并且上一个背景图不是空
		if (!url.equals(lastUrl) && !lastUrl.equals("")) {
			// 先采用原来的上一背景图
			// 异步下载新的背景图保存好
			String path1 = tool.hitBackgroundImage1(MainActivity.this, lastUrl);
			String path2 = tool.hitBackgroundImage2(MainActivity.this, lastUrl);
			Drawable d = Drawable.createFromPath(path1);
			// setBackground exists from API 16 (JELLY_BEAN); older versions need
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mLlTop.setBackground(d);
			} else {
				mLlTop.setBackgroundDrawable(d);
			}

			d = Drawable.createFromPath(path2);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mLlBtm.setBackground(d);
			} else {
				mLlBtm.setBackgroundDrawable(d);
			}

			// A download starts only if none is running, a network exists and the url is not
			// empty. The flag is set on the main thread before the thread starts.
			if (!isDownloading
					&& NetWorkTester.NO_INTERNET != NetWorkTester
							.getNetState(this) && !url.equals("")) {
				isDownloading = true;
				MainActivity.DownBgiThread thread = new MainActivity.DownBgiThread(
						url);
				new Thread(thread).start();
			}

		} else if (lastUrl.equals("")) {// 上一背景图是空
			// 可以先采用本地的背景图，然后下载网络背景图，且模糊处理
			mLlTop.setBackgroundResource(R.drawable.on_the_way_head);// 本地的标题背景
			// The blurred copy of the bundled image is stored under "/on_the_way_head", so the
			// blur is computed only on the first run.
			String path = tool
					.hitBackgroundImage2(this, "/on_the_way_head");// 命名"/on_the_way_head"是为模糊化处理后的图片
			if (!path.equals("")) {// 处理的图已经存在本地，读取它
				Drawable d = Drawable.createFromPath(path);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mLlBtm.setBackground(d);
				} else {
					mLlBtm.setBackgroundDrawable(d);
				}
			} else {
				// 没有处理过的图，先处理，再显示，并保存
				Bitmap bm = tool.fuzzyRendering(this,
						R.drawable.on_the_way_head);
				try {
					OutputStream out = new FileOutputStream(tool.getfuzzyFilePath(this,
							"/on_the_way_head"));
					// The blurred bitmap is written as a JPEG at quality 100 and is also shown
					// directly, without being read back.
					bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
					Utility.close(out);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mLlBtm.setBackground(BitmapAndDrawableTool
							.convertBitmap2Drawable(this, bm));
				} else {
					mLlBtm.setBackgroundDrawable(BitmapAndDrawableTool
							.convertBitmap2Drawable(this, bm));
				}
			}
			// 异步下载后台背景图
			if (!isDownloading
					&& NetWorkTester.NO_INTERNET != NetWorkTester
							.getNetState(this) && !url.equals("")) {
				isDownloading = true;
				MainActivity.DownBgiThread thread = new MainActivity.DownBgiThread(
						url);
				new Thread(thread).start();
			}

		} else if (url.equals(lastUrl)) {// 如果url和旧url相等，表示成功下了url地址的背景图
			// The stored url matches, so both downloaded images (original and blurred) are read
			// from disk.
			String path1 = tool.hitBackgroundImage1(MainActivity.this, url);
			String path2 = tool.hitBackgroundImage2(MainActivity.this, url);
			Drawable d = Drawable.createFromPath(path1);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mLlTop.setBackground(d);
			} else {
				mLlTop.setBackgroundDrawable(d);
			}

			d = Drawable.createFromPath(path2);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mLlBtm.setBackground(d);
			} else {
				mLlBtm.setBackgroundDrawable(d);
			}
		}
	}

	/**
	 * Fetches the background image off the main thread. It downloads the original only if either
	 * processed file is missing, then writes a blurred JPEG copy. It posts MSG_DOWN_BGI_SUC also
	 * when the files already existed.
	 */
	private class DownBgiThread implements Runnable {
		private String bgiUrl;

		public DownBgiThread(String url) {
			this.bgiUrl = url;
		}

		@Override
		public void run() {
			// 背景图已经保存在本地时，就不再需要重新下载该背景图
			try {

				String path1 = tool.hitBackgroundImage1(MainActivity.this,
						bgiUrl);
				String path2 = tool.hitBackgroundImage2(MainActivity.this,
						bgiUrl);
				// An empty path means that file is not on disk yet.
				if (path1.equals("") || path2.equals("")) {
					URL url = new URL(bgiUrl);
					URLConnection connection = url.openConnection();
					InputStream in = new BufferedInputStream(
							connection.getInputStream());
					// 创建同名文件
					File avatar = new File(tool.getFolder1(),
							tool.getSaveName(bgiUrl));
					OutputStream os = null;
					try {
						os = new FileOutputStream(avatar);

						byte[] buf = new byte[1024];
						int count = 0;

						// Copies in 1 KB chunks until read returns -1 at the end of the stream.
						while ((count = in.read(buf, 0, buf.length)) > -1) {
							os.write(buf, 0, count);
						}
						os.flush();
					} finally {
						// Both streams are closed in finally, even if the copy fails part way.
						Utility.close(os);
						Utility.close(in);
					}

					// 图片保存后立刻模糊处理并放入保存路径
					Bitmap bm = tool.fuzzyRendering(MainActivity.this,
							avatar.getAbsolutePath());
					os = new FileOutputStream(tool.getfuzzyFilePath(
							MainActivity.this, bgiUrl));
					bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
					Utility.close(os);
				}
				// Posted only after both files are written. Any exception skips it, so the
				// background does not change.
				handler.obtainMessage(MSG_DOWN_BGI_SUC, bgiUrl).sendToTarget();

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Placed after the try/catch, so a caught failure still allows a later download.
			isDownloading = false;
		};
	}

	/**
	 * Touches on the scroller are handled by hand and always consumed. Touches on the list go to
	 * the gesture detector, and its result is returned so the list still gets the events the
	 * detector does not consume.
	 */
	public boolean onTouch(View v, MotionEvent e) {
		boolean b = true;
		switch (v.getId()) {
		case R.id.listen_ur_travel_progess_scroller:
			scrollerOnTouch(e);
			break;
		case R.id.listen_ur_travel_content_listview:
			b = gestureDetector.onTouchEvent(e);
			break;
		default:
			break;
		}
		return b;
	}

	/**
	 * Last x seen during a drag, so move events without a change in position are ignored.
	 */
	private int initX = 0;

	/**
	 * Raw x minus 26 dp (half the 52 dp icon) is the left margin that centres the icon under the
	 * finger, clamped to [0, maxScrollLeftMargin]. Moves only update the UI; the seek is sent
	 * once, on ACTION_UP.
	 */
	private void scrollerOnTouch(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			initX = (int) e.getRawX()
					- SizeUtil.new_dip2px(MainActivity.this, 26);
			break;
		case MotionEvent.ACTION_MOVE: {
			int rawX = (int) e.getRawX()
					- SizeUtil.new_dip2px(MainActivity.this, 26);
			if (initX != rawX) {
				initX = rawX;
				int x = rawX;
				if (x < 1) {
					x = 0;
				} else if (x > maxScrollLeftMargin) {
					x = maxScrollLeftMargin;// 上限
				}
				if (x >= 0 && x <= maxScrollLeftMargin) {
					// Percent of the track: with a max of 924 and x = 462, n = 50.
					int n = (x * 100) / maxScrollLeftMargin;
					mIvProgress.setProgress(n);
					mIvProgress.postInvalidate();
					whenSlideCalRemainingTime(n);
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRlScroller
							.getLayoutParams();
					lp.leftMargin = x;
					mRlScroller.setLayoutParams(lp);
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			int x = (int) e.getRawX()
					- SizeUtil.new_dip2px(MainActivity.this, 26);
			if (x < 1) {
				x = 0;
			} else if (x > maxScrollLeftMargin) {
				x = maxScrollLeftMargin;// 上限
			}
			if (x >= 0 && x <= maxScrollLeftMargin) {
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRlScroller.getLayoutParams();
				lp.leftMargin = x;
				mRlScroller.setLayoutParams(lp);

			}
			// Computed outside the range check, but x was already clamped, so n stays between 0
			// and 100.
			int n = (x * 100) / maxScrollLeftMargin;
			mIvProgress.setProgress(n);
			mIvProgress.postInvalidate();
			whenSlideCalRemainingTime(n);

			// The service receives a percent from 0 to 100, not milliseconds. The intent is sent
			// whatever the player state.
			Intent intt = new Intent();
			intt.setAction(PlayerService2.ACTION_SEEK_TO);
			intt.putExtra(PlayerService2.KEY_SEEK_TO, n);
			this.startService(intt);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * 当滑块滑动时，计算剩余时间
	 */
	private void whenSlideCalRemainingTime(int progress) {
		if (duration != 0) {
			int c = duration * progress / 100;
			int rt = (duration - c) / 1000;
			int min = rt / 60;
			int sec = rt % 60;
			String secText;
			if (sec < 10) {
				secText = "0" + sec;
			} else {
				secText = sec + "";
			}
			if (PlayerService2.PlayStatu.isPlaying && min >= 0 && min <= 600
					&& sec >= 0 && sec < 60) {
				mTvTime.setText(min + ":" + secText);
			} else {
				mTvTime.setText("00:00");
			}
		}
	}

	/**
	 * Progress broadcasts carry DURATION and CURRENT in ms. Example: d = 200000 and c = 50000 give
	 * 25%, a margin of 231 on a max of 924, and "2:30" remaining. Broadcasts are ignored unless
	 * this screen owns the player.
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intt) {
			if (PlayerService2.isPlayedByMe(PlayerService2.PlayOwner.ON_THE_WAY)) {
				int d = intt.getIntExtra("DURATION", 1);
				duration = d;

				int c = intt.getIntExtra("CURRENT", 1);
				mIvProgress.setProgress(c * 100 / d);
				mIvProgress.postInvalidate();

				// Float arithmetic keeps the margin exact before truncation; integer math would
				// give c / d = 0 for any c below d.
				int f = (int) (1.0f * c / d * maxScrollLeftMargin);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRlScroller.getLayoutParams();
				lp.leftMargin = f;
				mRlScroller.setLayoutParams(lp);
				int remainingTime = (d - c) / 1000;
				int min = remainingTime / 60;
				int sec = remainingTime % 60;
				String secText;
				if (sec < 10) {
					secText = "0" + sec;
				} else {
					secText = sec + "";
				}

				if (PlayerService2.PlayStatu.isPlaying && min >= 0
						&& min <= 600 && sec >= 0 && sec < 60) {
					mTvTime.setText(min + ":" + secText);
				} else {
					mTvTime.setText("00:00");
				}

				if (PlayerService2.PlayStatu.isPaused) {
					// 播放器处于播放但暂停pause状态
					mIvPlay.setImageResource(R.drawable.on_the_way_play_play);
				} else {
					mIvPlay.setImageResource(R.drawable.on_the_way_play_pause);
				}

				// The title and row highlight change only when the playing url changes, not on
				// every tick.
				if (!playUrl.equals(PlayerService2.PlayStatu.playItem.url)) {
					playUrl = PlayerService2.PlayStatu.playItem.url;
					if (PlayerService2.PlayStatu.isPlaying) {
						mTvContent.setText(PlayerService2.PlayStatu.playItemName);
					}
					handler.sendEmptyMessage(MSG_UPDATE_LISTVIEW);
				}
			}
		}
	};

	/**
	 * One programme row. remainTime is a count of seconds as text, and the adapter shows it as
	 * m:ss. lid is the index in the server list and is returned as the item id. Placeholders use
	 * id "000" and an empty url.
	 */
	public static class Content {
		public String icon;
		public String id;
		public String remainTime;
		public String subject;
		public String title;
		public String url;
		public long lid;

		/**
		 * The url is not included in this text.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("id:").append(id).append(",title:").append(title)
					.append(",subject:").append(subject).append(",remainTime:")
					.append(remainTime).append(",lid:").append(lid)
					.append(",icon:").append(icon);
			return sb.toString();
		}
	}

	@Override
	public void onBackPressed() {
		// The activity finishes, then its own slide animation replaces the default exit animation.
		this.finish();
		this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	};

	// ///////////////////////////////////////////////////////在线获取数据线程
	private class ContentApiThread implements Runnable {
		private String str;

		public ContentApiThread(String str) {
			this.str = str;
		}

		@Override
		public void run() {
			City city = Utility.getCurrentChooseCity(MainActivity.this);

			if (str.equals("")
					&& NetWorkTester.NO_INTERNET != NetWorkTester
							.getNetState(MainActivity.this)) {
				String param = null;
				if (city != null) {
					// The request body is JSON built by concatenation. Without a chosen city,
					// provinceid and cityid are "0".
					param = "{\"parameter\":{\"openid\":\""
							+ Configure.ANDROID_ID + "\",\"provinceid\":\""
							+ city.provinceId + "\",\"cityid\":\"" + city.id
							+ "\"},\"interfaceName\":\"ShortcutPlayMenu\"}";
				} else {
					param = "{\"parameter\":{\"openid\":\""
							+ Configure.ANDROID_ID
							+ "\",\"provinceid\":\"0\",\"cityid\":\"0\"},\"interfaceName\":\"ShortcutPlayMenu\"}";
				}
				// The ts query value is the current time in ms, so each request url is different.
				str = Tools.postToServer(APIsUrl.API + "?ts="
						+ System.currentTimeMillis(), param);
			}

			// The handler treats a null or empty string as no data.
			handler.obtainMessage(MSG_DOWN_FRESH_CONTENT, str).sendToTarget();
		}
	}

	/**
	 * Set in onCreate from the screen width. A minimum velocity of 0 lets any non-zero speed pass.
	 */
	public static int FLING_MIN_DISTANCE;
	private int FLING_MIN_VELOCITY = 0;

	/**
	 * Touches not consumed by a child view reach the gesture detector.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling left
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling right
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Displays contents. getItem and getItemId return a new Object and 9999 for positions past the
	 * end instead of throwing.
	 */
	private class ContentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public Object getItem(int position) {
			return position < contents.size() ? contents.get(position)
					: new Object();
		}

		@Override
		public long getItemId(int position) {
			return position < contents.size() ? contents.get(position).lid
					: 9999;
		}

		/**
		 * Recycled rows keep their ViewHolder in the tag. How a row is filled depends on hasData:
		 * real programmes need 1, and the placeholders (0 or 2) show only text and the logo.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.on_the_way_list_content, null);
				vh.subject = convertView.findViewById(R.id.on_the_way_list_content_name);
				vh.title = convertView.findViewById(R.id.on_the_way_list_content_name2);
				vh.time = convertView.findViewById(R.id.on_the_way_list_content_time);
				vh.icon = convertView.findViewById(R.id.on_the_way_list_content_icon);
				vh.progressBar = convertView.findViewById(R.id.sub_caching_progress);
				vh.allFather = convertView.findViewById(R.id.on_the_way_item_top_father);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			if (hasData == 1) {
				Content ct = contents.get(position);

				vh.subject.setText(ct.subject);
				vh.title.setTextColor(Color.parseColor("#99DDDDDD"));
				vh.time.setTextColor(Color.parseColor("#AAEFEFEF"));

				vh.title.setText(ct.title);
				try {
					// Seconds as text: "125" gives 2 minutes and 5 seconds, shown as "2:05". A
					// text that does not parse leaves the time view as the recycled row had it.
					int remainingTime = Integer.parseInt(ct.remainTime);
					int min = remainingTime / 60;
					int sec = remainingTime % 60;
					String s;
					if (sec < 10) {
						s = "0" + sec;
					} else {
						s = "" + sec;
					}
					vh.time.setVisibility(View.VISIBLE);
					vh.time.setText(min + ":" + s);
				} catch (Exception e) {
				}
				// 图标采用缓存
				File iconFile = SimpleDownloader.peekDownloadedFile(
						MainActivity.this, ct.icon);
				if (iconFile == null) {
					vh.icon.setImageResource(R.drawable.rl_logo);
					SimpleDownloader downloader = SimpleDownloader.getInstance();
					downloader.startDownload(MainActivity.this, ct.icon,
							"audio/*", true, MainActivity.this, true, false,
							SimpleDownloader.DownloadType.PLAY);

				} else {
					vh.icon.setImageBitmap(BitmapFactory.decodeFile(iconFile
							.getAbsolutePath()));
				}
				// 节目是否缓存过或正在缓存
				if (SimpleDownloader.peekDownloadedFile(MainActivity.this,
						ct.url) != null) {
					// 已经缓存完毕
					vh.progressBar.setVisibility(View.VISIBLE);
					vh.progressBar.setProgress(100);

				} else if (currentDownloadUrl.equals(ct.url)) {
					vh.progressBar.setVisibility(View.VISIBLE);
					vh.progressBar.setProgress(progress);
				} else {
					vh.progressBar.setVisibility(View.INVISIBLE);
				}

				// The row whose url matches playUrl gets a translucent highlight, and the title is
				// updated while this screen's item plays.
				if (playUrl.equals(ct.url)) {
					if (PlayerService2.PlayStatu.isPlaying
							&& PlayerService2
									.isPlayedByMe(PlayerService2.PlayOwner.ON_THE_WAY)) {
						mTvContent.setText(PlayerService2.PlayStatu.playItemName);
					}
					vh.allFather.setBackgroundColor(Color
							.parseColor("#40D5AB71"));
				} else {

					vh.allFather.setBackgroundColor(Color
							.parseColor("#00000000"));
				}
			} else if (hasData == 2) {
				Content ct = contents.get(position);
				vh.subject.setText(ct.subject);
				vh.title.setTextColor(getResources().getColor(R.color.text_pink));
				vh.title.setText(ct.title);
				vh.time.setVisibility(View.GONE);

				vh.icon.setImageResource(R.drawable.rl_logo);
			} else if (hasData == 0) {
				Content ct = contents.get(position);
				vh.subject.setText(ct.subject);
				vh.title.setTextColor(getResources().getColor(R.color.text_pink));
				vh.title.setText(ct.title);
				vh.time.setVisibility(View.GONE);

				vh.icon.setImageResource(R.drawable.rl_logo);
			}

			return convertView;
		}
	}

	private class ViewHolder {
		public TextView subject;
		public TextView title;
		public TextView time;
		public ImageView share;
		public ImageView icon;
		public ProgressBar progressBar;
		public LinearLayout allFather;
	}

	/**
	 * key_content is both the preferences file and the key for the saved JSON. key_date, in the
	 * same file, holds the yyyy-MM-dd day of the last successful fetch.
	 */
	String key_content = "on_the_way_contents";
	String key_date = "on_the_way_date";

	/**
	 * 获取数据源：当天已保存过则用本地数据，否则在线获取
	 */
	private void fetchContents() {
		boolean fresh = false;
		SharedPreferences sp = getSharedPreferences(key_content, MODE_PRIVATE);
		String dateStr = sp.getString(key_date, "");
		if (dateStr.equals("")) {
			fresh = true;
		} else {
			if (!dateStr.equals("")) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date d1 = sdf.parse(dateStr);
					Date today = new Date();
					String todayStr = sdf.format(today);
					Date d2 = sdf.parse(todayStr);
					if (d2.compareTo(d1) != 0) {
						fresh = true;// 下一天
					}
				} catch (Exception e) {
				}
			}
		}

		if (fresh) {
			if (NetWorkTester.NO_INTERNET != NetWorkTester.getNetState(this)) {
				if (!isConnecting) {
					isConnecting = true;
					new Thread(new ContentApiThread("")).start();
				}
			} else {
				Toast.makeText(this, R.string.network_is_not_geilivable,
						Toast.LENGTH_SHORT).show();
				if (!isConnecting) {
					isConnecting = true;
					new Thread(new ContentApiThread("")).start();
				}
			}
		} else {// 不用更新，用本地保存的json字符串
			// The saved JSON still goes through the thread and handler, so the parsing path is the
			// same as for network data.
			String str = sp.getString(key_content, "");
			if (!isConnecting) {
				isConnecting = true;
				new Thread(new ContentApiThread(str)).start();
			}
		}
	}

	/**
	 * 是否为顺序播放模式
	 */
	private boolean isPlayOneByOne() {
		String key_one_by_one = "ON_THE_WAYPLAY_ONE_BY_ONE";
		SharedPreferences sp = this.getSharedPreferences(key_one_by_one, MODE_PRIVATE);
		return sp.getBoolean(key_one_by_one, false);
	}

	/**
	 * Writes the negation of the current value with commit, so the isPlayOneByOne calls that
	 * follow already see the new value.
	 */
	private void changePlayOneByOne() {
		String key_one_by_one = "ON_THE_WAYPLAY_ONE_BY_ONE";
		SharedPreferences sp = this.getSharedPreferences(key_one_by_one, MODE_PRIVATE);
		sp.edit().putBoolean(key_one_by_one, !isPlayOneByOne()).commit();
	}

	/**
	 * Broadcasts whose PLAY_OWNER extra (default 0) is not ON_THE_WAY are ignored. An item change
	 * updates the icon, title and playUrl from the service state. A stop resets the scroller, time
	 * and title. A pause toggle only redraws the list.
	 */
	private BroadcastReceiver playerStatuBroadCastReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction() != null) {
				String action = intent.getAction();
				int owner = intent.getIntExtra(PlayerService2.PLAY_OWNER, 0);
				if (owner == PlayerService2.PlayOwner.ON_THE_WAY) {
					if (action.equals(PlayerService2.BROADCAST_SLEEP_BUFFERING)) {
						// do nothing

					} else if (action
							.equals(PlayerService2.BROADCAST_SLEEP_PLAY_COUNTING)) {

					} else if (action
							.equals(PlayerService2.BROADCAST_SLEEP_PLAY_ITED_CHANGED)) {
						mIvPlay.setImageResource(R.drawable.on_the_way_play_pause);
						mTvContent.setText(PlayerService2.PlayStatu.playItemName);
						playUrl = PlayerService2.PlayStatu.playItem.url;
						handler.sendEmptyMessage(MSG_UPDATE_LISTVIEW);

					} else if (action
							.equals(PlayerService2.BROADCAST_STOP_PLAY)) {
						mIvPlay.setImageResource(R.drawable.on_the_way_play_play);
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRlScroller
								.getLayoutParams();
						lp.leftMargin = 0;
						mRlScroller.setLayoutParams(lp);
						mIvProgress.setProgress(0);
						mIvProgress.postInvalidate();
						mTvTime.setText("00:00");
						playUrl = "";
						mTvContent.setText("");

						handler.sendEmptyMessage(MSG_UPDATE_LISTVIEW);
					} else if (action
							.equals(PlayerService2.BROADCAST_SLEEP_NO_BUFFERING)) {

						// do nothing
					} else if (action
							.equals(PlayerService2.BROADCAST_PAUSE_OR_NOT)) {
						handler.sendEmptyMessage(MSG_UPDATE_LISTVIEW);
					}
				}
			}

		}
	};

	/**
	 * Same 350 ms debounce as onClick. With real data, a different row starts playback and the
	 * playing row toggles pause and continue. Any tap on a placeholder row retries the fetch.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long id) {

		if (System.currentTimeMillis() - clickTime < 350) {
			return;
		}
		clickTime = System.currentTimeMillis();

		if (hasData == 1) {
			// If this screen owns the player but playItem is null, neither branch runs and only
			// the list is redrawn.
			if (PlayerService2.isPlayedByMe(PlayerService2.PlayOwner.ON_THE_WAY)) {
				// 播放器内有当前节目并且节目正在播放暂停中
				if (PlayerService2.PlayStatu.playItem != null
						&& !PlayerService2.PlayStatu.playItem.url
								.equals(contents.get(position).url)) {

					playOnItemClick(position);

				} else if (PlayerService2.PlayStatu.playItem != null
						&& PlayerService2.PlayStatu.playItem.url
								.equals(contents.get(position).url)) {
					if (!PlayerService2.PlayStatu.isPaused) {
						Intent intt = new Intent();
						intt.setAction(PlayerService2.ACTION_PAUSE);
						this.startService(intt);
						// The icon is changed right away, without waiting for the service to
						// confirm.
						mIvPlay.setImageResource(R.drawable.on_the_way_play_play);
					} else {
						Intent intt = new Intent();
						intt.setAction(PlayerService2.ACTION_CONTINUE);
						this.startService(intt);
						mIvPlay.setImageResource(R.drawable.on_the_way_play_pause);
					}
				}

			} else {
				// 播放器内无当前节目，那么应该开始播放当前列表以此为开头即使播放歌单中存在当前点的对象

				playOnItemClick(position);
			}
			adapter.notifyDataSetChanged();
		} else {// 没有数据，尝试重新在线获得数据！
			if (!isConnecting) {
				isConnecting = true;
				new Thread(new ContentApiThread("")).start();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (System.currentTimeMillis() - clickTime < 350) {
			return;
		}
		clickTime = System.currentTimeMillis();

		switch (v.getId()) {
		case R.id.listen_ur_travel_back:
			this.onBackPressed();
			break;
		case R.id.listen_ur_travel_share:
			// The row playing now is found by url, and its subject plus the url are shared as
			// plain text. Without a match nothing is sent.
			if (hasData == 1 && !playUrl.equals("")) {
				for (int i = 0; i < contents.size(); i++) {
					if (contents.get(i).url.equals(playUrl)) {
						startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
								.putExtra(Intent.EXTRA_SUBJECT, contents.get(i).subject)
								.putExtra(Intent.EXTRA_TEXT, contents.get(i).subject + " " + playUrl), null));
						break;
					}
				}
			}
			break;
		// When this screen owns the player: a stopped player plays from the first row, a paused
		// one continues, and a playing one pauses. When it does not own the player, playback
		// starts from the first row.
		case R.id.listen_ur_travel_play:
			if (hasData == 1) {
				if (PlayerService2
						.isPlayedByMe(PlayerService2.PlayOwner.ON_THE_WAY)) {
					// 播放器内有当前节目
					if (PlayerService2.PlayStatu.isStopped) {
						if (contents.size() != 0) {
							// 执行播放单首歌曲
							playOnTopBottomClick();
						}
					} else {
						if (PlayerService2.PlayStatu.isPaused) {
							// 播放器处于播放但暂停pause状态
							Intent intt = new Intent();
							intt.setAction(PlayerService2.ACTION_CONTINUE);
							this.startService(intt);
							mIvPlay.setImageResource(R.drawable.on_the_way_play_pause);
						} else {
							Intent intt = new Intent();
							intt.setAction(PlayerService2.ACTION_PAUSE);
							this.startService(intt);
							mIvPlay.setImageResource(R.drawable.on_the_way_play_play);
						}
					}
				} else {// 播放器处于stop状态,那么执行的是播放歌单的功能
					if (contents.size() != 0) {
						playOnTopBottomClick();
					}
				}
				adapter.notifyDataSetChanged();
			}
			break;
		// Stops the player and resets the scroller, time and highlight to the start. It acts only
		// when this screen owns the player.
		case R.id.listen_ur_travel_rewind:
			if (hasData == 1
					&& PlayerService2
							.isPlayedByMe(PlayerService2.PlayOwner.ON_THE_WAY)) {
				Intent intt = new Intent();
				intt.setAction(PlayerService2.ACTION_STOP);
				this.startService(intt);
				mIvPlay.setImageResource(R.drawable.on_the_way_play_play);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRlScroller.getLayoutParams();
				lp.leftMargin = 0;
				mRlScroller.setLayoutParams(lp);
				mIvProgress.setProgress(0);
				mIvProgress.postInvalidate();
				mTvTime.setText("00:00");
				playUrl = "";
				adapter.notifyDataSetChanged();
			}
			break;
		// One-by-one mode asks the service for the next item. In single mode the current row is
		// found by the player's url, and only the next row is queued: index 2 of 5 sends min 3 and
		// max 4. The last row, or a url not in the list, stops playback.
		case R.id.listen_ur_travel_forward:
			if (hasData == 1
					&& PlayerService2
							.isPlayedByMe(PlayerService2.PlayOwner.ON_THE_WAY)) {
				// 播放器内有当前节目
				if (isPlayOneByOne()) {
					Intent intt = new Intent();
					intt.setAction(PlayerService2.ACTION_NEXT);
					this.startService(intt);
				} else {
					int index = -1;
					playUrl = PlayerService2.PlayStatu.playItem.url;
					for (int i = 0; i < contents.size(); i++) {
						if (contents.get(i).url.equals(playUrl)) {
							index = i;
							break;
						}
					}
					if (index < contents.size() - 1 && index >= 0) {
						SharedPreferences sp = getSharedPreferences(key_content,
								MODE_PRIVATE);
						String contentStr = sp.getString(key_content, "");// 目前用于限定从在线获得的歌单中获得数据

						Intent intt = new Intent();
						intt.setAction(PlayerService2.ACTION_INIT);
						intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MIN,
								index + 1);
						intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MAX,
								index + 2);
						intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS,
								contentStr);
						intt.putExtra(PlayerService2.IS_ON_THE_WAY, true);
						this.startService(intt);

					} else {
						Intent intt = new Intent();
						intt.setAction(PlayerService2.ACTION_STOP);
						this.startService(intt);
					}
				}
			}
			break;
		// Offline only shows a toast. A new run needs real data and no run in progress. Mobile
		// data asks for confirmation first, while wifi starts at once.
		case R.id.listen_ur_travel_content_cache:
			// 全部缓存
			// 判断是否有网络可用
			if (NetWorkTester.NO_INTERNET == NetWorkTester
					.getNetState(MainActivity.this)) {
				Toast.makeText(this, R.string.network_is_not_geilivable,
						Toast.LENGTH_SHORT).show();
				break;
			}

			if (hasData == 1 && currentDownloadUrl.equals("")) {
				// 使用移动网络时先询问是否缓存
				if (NetWorkTester.NO_INTERNET != NetWorkTester
						.getNetState(MainActivity.this)
						&& NetWorkTester.WIFI != NetWorkTester
								.getNetState(MainActivity.this)) {
					AlertDialog.Builder bd = new AlertDialog.Builder(this);
					bd.setTitle(getString(R.string.system_alert_title));
					bd.setMessage(getString(R.string.network_mobile_ask1));
					bd.setPositiveButton(R.string.btn_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Starts the first uncached programme, and onSuccess continues
									// the chain.
									cacheFirstUncached();
								}
							});

					bd.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							});
					bd.show();
					break;
				}
				cacheFirstUncached();
			}
			break;
		// Flips the preference and restyles the switcher. If this screen owns the player, the
		// service's playlist is then updated to the new mode.
		case R.id.listen_ur_travel_content_if_play_all:
		case R.id.listen_ur_travel_content_if_play_all_tv:
			if (hasData == 1) {
				changePlayOneByOne();
				if (isPlayOneByOne()) {
					mIvPlayAllSwitcher
							.setImageResource(R.drawable.on_the_way_play_all_2);
					mTvPlayAllSwitcher.setTextColor(getResources().getColor(
							R.color.text_pink));
				} else {
					mIvPlayAllSwitcher
							.setImageResource(R.drawable.on_the_way_play_all_1);
					mTvPlayAllSwitcher.setTextColor(getResources().getColor(
							R.color.white));
				}
				if (PlayerService2
						.isPlayedByMe(PlayerService2.PlayOwner.ON_THE_WAY)) {
					// 播放器内有当前节目,并且该节目时于途节目
					if (isPlayOneByOne()) {
						// 当为单曲顺序播放模式时，更新播放器播放表
						int min = -1;
						for (int i = 0; i < contents.size(); i++) {
							if (PlayerService2.PlayStatu.playItem.url
									.equals(contents.get(i).url)) {
								if (i < contents.size() - 1) {
									min = i;
								}
								break;
							}
						}
						if (min != -1) {
							Intent intt = new Intent();
							intt.setAction(PlayerService2.ACTION_UPDATE_PLAYLIST);
							intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MIN,
									min + 1);
							intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MAX,
									contents.size());
							SharedPreferences sp = getSharedPreferences(
									key_content, MODE_PRIVATE);
							String contentStr = sp.getString(key_content, "");// 目前用于限定从在线获得的歌单中获得数据
							intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS,
									contentStr);
							this.startService(intt);
						}

					} else {
						// 由顺序播放转单曲播放，就自动切换到当前播放模式下的单曲播放
						Intent intt = new Intent();
						intt.setAction(PlayerService2.ACTION_UPDATE_PLAYLIST);
						// -1 for both bounds is what this screen sends when leaving one-by-one
						// mode.
						intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MIN, -1);
						intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MAX, -1);
						this.startService(intt);
					}
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * 从列表中点击进入播放音频
	 */
	private void playOnItemClick(final int position) {
		boolean wifi = false;
		byte result = NetWorkTester.getNetState(MainActivity.this);
		if (result == NetWorkTester.WIFI) {
			playFromPosition(position);
		} else if (result == NetWorkTester.MOBILE && !wifi) {
			File f = SimpleDownloader.peekDownloadedFile(MainActivity.this,
					contents.get(position).url);
			if (f == null) {
				AlertDialog.Builder bd = new AlertDialog.Builder(this);
				bd.setTitle(getString(R.string.system_alert_title));
				bd.setMessage(getString(R.string.using_3_4g_will_cost_your_data_flow));
				bd.setPositiveButton(getString(R.string.continue_play),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								playFromPosition(position);
							}
						});
				bd.setNegativeButton(getString(R.string.cancel_play),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						});
				bd.show();
			} else {
				playFromPosition(position);
			}
		} else if (result == NetWorkTester.MOBILE && wifi) {
			File f = SimpleDownloader.peekDownloadedFile(MainActivity.this,
					contents.get(position).url);
			if (f != null) {
				playFromPosition(position);
			} else {
				AlertDialog.Builder bd = new AlertDialog.Builder(this);
				bd.setTitle(getString(R.string.system_alert_title));
				bd.setMessage(getString(R.string.play_content_needs_network_support_please_keep_wifi_connected_or_on_use_3_4g));
				bd.setPositiveButton(
						getString(R.string.go_to_setting_page),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				bd.setNegativeButton(getString(R.string.btn_confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						});
				bd.show();
			}

		} else if (result == NetWorkTester.NO_INTERNET) {
			File f = SimpleDownloader.peekDownloadedFile(MainActivity.this,
					contents.get(position).url);
			if (f != null) {
				playFromPosition(position);
			} else {
				Toast.makeText(this, R.string.network_is_not_geilivable,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Marks the row as playing and shows the pause icon before the service answers, then sends the
	 * saved JSON and a row range. With 6 rows and position 2, one-by-one mode sends min 2 and max
	 * 6, and single mode sends min 2 and max 3.
	 */
	private void playFromPosition(int position) {
		playUrl = contents.get(position).url;
		mIvPlay.setImageResource(R.drawable.on_the_way_play_pause);
		SharedPreferences sp = getSharedPreferences(key_content, MODE_PRIVATE);
		String contentStr = sp.getString(key_content, "");// 目前用于限定从在线获得的歌单中获得数据

		Intent intt = new Intent();
		intt.setAction(PlayerService2.ACTION_INIT);
		intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MIN, position);
		if (isPlayOneByOne()) {
			intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MAX,
					contents.size());
		} else {
			intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MAX,
					position + 1);
		}
		intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS, contentStr);
		intt.putExtra(PlayerService2.IS_ON_THE_WAY, true);
		this.startService(intt);
	}

	/**
	 * 从上面点击进入播放音频
	 */
	private void playOnTopBottomClick() {
		boolean wifi = false;
		byte result = NetWorkTester.getNetState(MainActivity.this);
		if (result == NetWorkTester.WIFI) {
			playFromFirstRow();
		} else if (result == NetWorkTester.MOBILE && !wifi) {
			File f = SimpleDownloader.peekDownloadedFile(MainActivity.this,
					contents.get(0).url);
			if (f == null) {
				AlertDialog.Builder bd = new AlertDialog.Builder(this);
				bd.setTitle(getString(R.string.system_alert_title));
				bd.setMessage(getString(R.string.using_3_4g_will_cost_your_data_flow));
				bd.setPositiveButton(getString(R.string.continue_play),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								playFromFirstRow();
							}
						});
				bd.setNegativeButton(getString(R.string.cancel_play),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						});
				bd.show();
			} else {
				playFromFirstRow();
			}
		} else if (result == NetWorkTester.MOBILE && wifi) {
			File f = SimpleDownloader.peekDownloadedFile(MainActivity.this,
					contents.get(0).url);
			if (f != null) {
				playFromFirstRow();
			} else {
				AlertDialog.Builder bd = new AlertDialog.Builder(this);
				bd.setTitle(getString(R.string.system_alert_title));
				bd.setMessage(getString(R.string.play_content_needs_network_support_please_keep_wifi_connected_or_on_use_3_4g));
				bd.setPositiveButton(R.string.go_to_setting_page,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				bd.setNegativeButton(R.string.btn_confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						});
				bd.show();
			}

		} else if (result == NetWorkTester.NO_INTERNET) {
			File f = SimpleDownloader.peekDownloadedFile(MainActivity.this,
					contents.get(0).url);
			if (f != null) {
				playFromFirstRow();
			} else {
				Toast.makeText(this, R.string.network_is_not_geilivable,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same as playFromPosition, but always starting from the first row.
	 */
	private void playFromFirstRow() {
		playUrl = contents.get(0).url;
		mIvPlay.setImageResource(R.drawable.on_the_way_play_pause);

		SharedPreferences sp = getSharedPreferences(key_content, MODE_PRIVATE);
		String contentStr = sp.getString(key_content, "");// 目前用于限定从在线获得的歌单中获得数据

		Intent intt = new Intent();
		intt.setAction(PlayerService2.ACTION_INIT);
		intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MIN, 0);
		// With 5 rows, one-by-one mode sends min 0 and max 5, and single mode sends min 0 and max
		// 1.
		if (isPlayOneByOne()) {
			intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MAX, contents.size());
		} else {
			intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS_MAX, 1);
		}
		intt.putExtra(PlayerService2.ON_THE_WAY_CONTENTS, contentStr);
		intt.putExtra(PlayerService2.IS_ON_THE_WAY, true);
		this.startService(intt);
	}

	@Override
	public void prepare(String url) {

	}

	/**
	 * Only names containing "mp3" count as programme caching, so icon downloads do not change the
	 * cache button. The text is set through the handler, on the main thread.
	 */
	@Override
	public void onStart(String name, long totalSize) {
		if (name.contains("mp3")) {
			handler.obtainMessage(MSG_CACHE_STATU, getString(R.string.in_cacheing))
					.sendToTarget();
		}
	}

	/**
	 * Updates are limited to one every 333 ms. The percent is 100 * current / total in long math:
	 * 3,000,000 of 12,000,000 gives 25.
	 */
	@Override
	public boolean onProgressChanged(String name, long currentSize,
			long totalSize, byte[] data, int length) {
		if (name.contains("mp3")
				&& System.currentTimeMillis() - lastUpdateDownProgressTime > 333) {
			currentDownloadUrl = name;
			this.progress = new BigDecimal((100 * currentSize) / totalSize)
					.intValue();
			handler.sendEmptyMessage(MSG_UPDATE_LISTVIEW);
			handler.obtainMessage(MSG_CACHE_STATU, getString(R.string.in_cacheing)).sendToTarget();
			lastUpdateDownProgressTime = System.currentTimeMillis();
		}
		return false;
	}

	/**
	 * After an mp3 finishes, the next uncached programme starts unless the activity is being
	 * destroyed. When none are left, or after destroy, the run ends and the button text is reset.
	 * Other finished downloads are icons, so the list is only redrawn.
	 */
	@Override
	public void onSuccess(String name, File downloadedFile) {
		if (name.contains("mp3") && downloadedFile.getAbsolutePath().contains("mp3")) {
			if (!notDownNext) {
				if (cacheFirstUncached()) {
					handler.obtainMessage(MSG_CACHE_STATU,
							getString(R.string.in_cacheing)).sendToTarget();
				} else {
					currentDownloadUrl = "";
					handler.obtainMessage(MSG_CACHE_STATU,
							getString(R.string.on_click_cache_all)).sendToTarget();
				}
			} else {
				currentDownloadUrl = "";
				handler.obtainMessage(MSG_CACHE_STATU, getString(R.string.on_click_cache_all)).sendToTarget();
			}

		} else {
			handler.sendEmptyMessage(MSG_UPDATE_LISTVIEW);
		}
	}

	/**
	 * Starts caching the first programme that is not cached yet and makes it the current
	 * download. Returns false when every programme is cached.
	 */
	private boolean cacheFirstUncached() {
		// The scan runs in list order and restarts from the top on each call. With A cached and B
		// and C not, B starts; after B succeeds, the next call finds C.
		for (int i = 0; i < contents.size(); i++) {
			if (SimpleDownloader.peekDownloadedFile(this, contents.get(i).url) == null) {
				currentDownloadUrl = contents.get(i).url;
				SimpleDownloader.getInstance().startDownload(this, contents.get(i).url,
						"audio/*", true, this, true, false, SimpleDownloader.DownloadType.PLAY);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onFail(String url) {
		// A failed mp3 ends the run and clears currentDownloadUrl, so the cache button can start
		// it again.
		if (url.contains("mp3")) {
			currentDownloadUrl = "";
			handler.obtainMessage(MSG_CACHE_STATU, getString(R.string.on_click_cache_all)).sendToTarget();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the caching chain after the current download, which is left running, and forgets
		// the playing url.
		notDownNext = true;
		this.playUrl = "";
		super.onDestroy();
	}
}
