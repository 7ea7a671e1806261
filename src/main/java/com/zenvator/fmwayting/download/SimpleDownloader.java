/*
 * Downloads a URL to a temporary file and then copies it to its final path, using one shared
 * instance that tracks active downloads by URL. startDownload drops repeat requests for a URL
 * already in progress: it merges their listener and Wi-Fi flag into the existing entry. Otherwise
 * it runs download on one of three thread pools or on the calling thread. download registers the
 * URL's state and loads or creates its DownloadItem record. It then streams the body in 20480-byte
 * chunks, reporting prepare, start and progress to listeners, saves the record and reports success
 * or failure. mDownloadingSet and every DownloadState are guarded by the instance's monitor, which
 * the synchronized notify methods also hold.
 */
package com.zenvator.fmwayting.download;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenvator.fmwayting.reciver.DownExceptionReciver;
import com.zenvator.fmwayting.util.StorageSpaceUtil;
import com.zenvator.fmwayting.util.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 简单的文件下载器单例;多级线程池处理。
 * 
 * 
 */
public final class SimpleDownloader {

	/** 下载任务队列类型 */
	public enum DownloadType {
		/**
		 * Chooses the executor in startDownload: PLAY uses the unbounded pool, CACHE the
		 * lowest-priority pool, and anything else the default pool.
		 */
		DEFAULT, CACHE, PLAY
	}

	/**
	 * Passed as mimeType, either value becomes the request's accept header.
	 */
	public static final String AUDIO_MIME_TYPE = "audio/*";
	public static final String IMG_MIME_TYPE = "image/*";
	/**
	 * The reply that confirms a Range request was honoured.
	 */
	private static final int CODE_CONTINUE_DOWNLOAD = HttpURLConnection.HTTP_PARTIAL;

	/**
	 * Volatile so the unlocked null check in getInstance sees a fully built instance.
	 */
	private static volatile SimpleDownloader sInstance;
	private static Object sLock = new Object();

	/**
	 * One counter shared by all three thread factories, so every worker thread name is unique
	 * across pools.
	 */
	private final AtomicInteger mCount = new AtomicInteger(0);
	/**
	 * Maps each URL being downloaded to its state; an entry lives from the start of download until
	 * its finally block reports the outcome.
	 */
	private final Hashtable<URL, DownloadState> mDownloadingSet = new Hashtable<URL, DownloadState>();
	
	/**
	 * At most three concurrent default downloads; extra tasks queue.
	 */
	private ExecutorService mDefaultExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("SimpleDownloaderThread" + mCount.getAndIncrement());
			t.setPriority(2);
			return t;
		}
	});
	/**
	 * Also three threads, but at priority 1, so cache downloads yield to the default pool's
	 * priority-2 threads.
	 */
	private ExecutorService mCacheExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("SimpleDownloaderThread" + mCount.getAndIncrement());
			t.setPriority(1);
			return t;
		}
	});
	
	/**
	 * Creates threads on demand with no limit; each keeps the priority it inherits from the thread
	 * that creates it.
	 */
	private ExecutorService mPlayExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("SimpleDownloaderThread" + mCount.getAndIncrement());
			return t;
		}
	});

	private SimpleDownloader() {
	}

	/**
	 * Double-checked locking: the lock is taken only while no instance exists yet.
	 */
	public static SimpleDownloader getInstance() {
		if (sInstance == null) {
			synchronized (sLock) {
				if (sInstance == null) {
					sInstance = new SimpleDownloader();
				}
			}
		}
		return sInstance;
	}

	/** 查询文件是否在磁盘，如果下载了，返回文件地址，否则返回 null **/
	public static File peekDownloadedFile(Context ctx, String url) {
		// Returns the file only when a record exists, its path is non-empty and the file is on
		// disk.
		DownloadItem i = DownloadControl.queryLastDownload(ctx, url);
		if (i != null) {
			if (!TextUtils.isEmpty(i.path)) {
				File file = new File(i.path);
				if (file.exists()) {
					return file;
				}
			}
		}
		return null;
	}

	/** 查询临时文件是否在磁盘，如果下载了，返回文件地址，否则返回 null **/
	public static File peekDownloadTempFile(Context ctx, String url) {
		// Same checks against the temp path, so it finds a partial download left for a later
		// resume.
		DownloadItem i = DownloadControl.queryLastDownload(ctx, url);
		if (i != null) {
			if (!TextUtils.isEmpty(i.tempPath)) {
				File file = new File(i.tempPath);
				if (file.exists()) {
					return file;
				}
			}
		}
		return null;
	}

	/** 下载文件（不断点续传），自动保存到默认路径 **/
	public void startDownload(Context context, String url,
			String mimeType, boolean isCache, DownloadListener l,
			boolean async, boolean wifiOnly,
			DownloadType type) {
		// Always starts from the beginning of the file because resuming is passed as false.
		startDownload(context, url, mimeType, isCache, l, async,
				wifiOnly, type, false);
	}

	/**
	 * 下载文件，监听下载事件
	 * 
	 * @param url
	 *            下载地址
	 * @param mimeType
	 *            文件类型,可为null
	 * @param l
	 *            下载监听
	 * @param async
	 *            是否异步
	 * @param wifiOnly
	 *            是否仅wifi才下载
	 * @param type
	 *            下载队列类型
	 * @param continuingDownload
	 *            是否断点续传
	 */
	public void startDownload(final Context context,
			String url, final String mimeType, final boolean isCache,
			final DownloadListener l, boolean async,
			final boolean wifiOnly, final DownloadType type,
			final boolean continuingDownload) {
		final URL downloadURL;
		// Uses the same monitor as download and the notify methods, so the check and the listener
		// add cannot interleave with a download finishing.
		synchronized (SimpleDownloader.this) {
			try {
				downloadURL = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if (l != null) {
					l.onFail(url);
				}
				return;
			}
			// A repeat request only joins the running download. For wifiOnly, true &= false gives
			// false, so the Wi-Fi limit stays only while every requester asked for it.
			if (mDownloadingSet.containsKey(downloadURL)) {
				DownloadState ds = mDownloadingSet.get(downloadURL);
				ds.wifiOnly &= wifiOnly;
				if (l != null) {
					ds.listeners.add(l);
					// A late listener still receives onStart with the already known total, because
					// notifyStart has fired before it joined.
					if (ds.started) {
						l.onStart(url, ds.total);
					}
				}
				return;
			}
		}

		final Context appContext = context.getApplicationContext();
		
		// A second caller can pass the check above before the first task registers; download
		// checks again under the lock, and the second one joins there.
		if (async) {
			ExecutorService es;
			final int level;
			switch (type) {
            	case PLAY:
            		level = 1;
            		es = mPlayExecutor;
            		break;
            	case CACHE:
            		level = 0;
            		es = mCacheExecutor;
            		break;
            	default:
            		level = 2;
            		es = mDefaultExecutor;
            		break;
			}
			es.execute(new Runnable() {
				public void run() {
					download(appContext, downloadURL, mimeType, isCache, wifiOnly, continuingDownload, l, level);
				}
			});
		} else {
			// Runs and blocks on the caller's thread; all listener callbacks then arrive on that
			// thread.
			download(appContext, downloadURL, mimeType, isCache, wifiOnly, continuingDownload, l, 100);
		}
	}

	private void download(final Context context, final URL downloadURL,
			final String mimeType, boolean isCache, final boolean wifiOnly, boolean continuingDownload,
			DownloadListener l, final int level) {
		DownloadState ds;
		// Registers the state before any I/O so that later requests for the URL join this download
		// instead of starting another.
		synchronized (this) { // 再次检查
			if (mDownloadingSet.containsKey(downloadURL)) {
				if (mDownloadingSet.get(downloadURL) != null) {
					DownloadState existing = mDownloadingSet.get(downloadURL);
					existing.wifiOnly &= wifiOnly;
					if (l != null) {
						existing.listeners.add(l);
					}
					return;
				}
			}
			ds = new DownloadState();
			ds.wifiOnly = wifiOnly;
			if (l != null) {
				ds.listeners.add(l);
			}
			mDownloadingSet.put(downloadURL, ds);
		}
		
		boolean ret = false;
		URLConnection conn = null;
		InputStream bis = null;
		FileOutputStream fos = null;
		boolean selfBreak = false;
		DownloadItem di = null;
		File tempFile = null;
		try {
			di = DownloadControl.queryLastDownload(context, downloadURL.toString());
			if (di == null) {
				di = createNewDownload(context, mimeType, downloadURL.toString(), isCache);
			}
			// A null record means no storage path could be chosen; that is treated as a self
			// break, so the record is neither deleted nor updated.
			if (di == null) {
				selfBreak = true;
				throw new IOException("self break");
			}
			tempFile = new File(di.tempPath);
			boolean isContinue = false;
			File parent = tempFile.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}

			// Checked before connecting and again after every chunk. A joiner without the Wi-Fi
			// limit can clear ds.wifiOnly midway, which lifts the limit for the rest of the
			// transfer.
			if (ds.wifiOnly && !Utility.isWiFiActive(context)) {
				selfBreak = true;
				throw new IOException("self break");
			}
			notifyPrepare(downloadURL);
			conn = downloadURL.openConnection();
			// Both connect and read wait up to 7000 ms before the request fails with an
			// IOException.
			conn.setConnectTimeout(7000);
			conn.setReadTimeout(7000);
			conn.setDoInput(true);
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection http_conn = (HttpURLConnection) conn;
				http_conn.setRequestMethod("GET");
			}
			if (!TextUtils.isEmpty(mimeType)) {
				conn.setRequestProperty("accept", mimeType);
			}
			if (continuingDownload) {
				// Asks only for the bytes after what the temp file holds; for example, a 5000-byte
				// temp file sends "bytes=5000-".
				long len = tempFile.length();
				// Create a partial get
				conn.setRequestProperty("Range", "bytes=" + len + "-");
			}
			conn.connect();

			String etag = conn.getHeaderField("ETag");
			di.etag = etag;

			// getContentLength is -1 when unknown; for a 206 reply it is the size of the remaining
			// range, not of the whole file.
			int lenghtOfFile = conn.getContentLength();
			di.length = lenghtOfFile;
			notifyStart(downloadURL, lenghtOfFile);
			if (conn instanceof HttpURLConnection) {
				int responseCode = ((HttpURLConnection) conn).getResponseCode();
				if (continuingDownload && responseCode == CODE_CONTINUE_DOWNLOAD) {
					isContinue = true;
				}
			}
			bis = new BufferedInputStream(conn.getInputStream());
			// Appends only when a resume was requested and honoured. A 200 reply to a Range
			// request truncates the file and rewrites the full body.
			fos = new FileOutputStream(tempFile, isContinue);
			byte data[] = new byte[20480];
			int count = 0;
			int thisRead = 0;
			long current = 0L;
			// Reads keep filling the same buffer until it is full, so listeners get whole
			// 20480-byte chunks. For example, a 50000-byte body gives two 20480-byte writes in the
			// loop and a 9040-byte remainder after it.
			while ((thisRead = bis.read(data, count, 20480 - count)) != -1) {
				count += thisRead;
				if (count == 20480) {
					fos.write(data, 0, count);
					// Counts only bytes from this connection; appended bytes from an earlier
					// attempt are not included.
					current += count;
					if (ds.wifiOnly && !Utility.isWiFiActive(context)) {
						selfBreak = true;
						throw new IOException("self break");
					}

					// A true result, meaning every listener returned true, stops the download as a
					// self break, keeping the temp file and record untouched.
					if (notifyProgressChanged(downloadURL, current,
							lenghtOfFile, data, count)) {
						selfBreak = true;
						throw new IOException("self break");
					}
					count = 0;
				}
			}
			
			// Flushes the last partial buffer, with the same Wi-Fi and stop checks as a full
			// chunk.
			if (count != 0) {
				fos.write(data, 0, count);
				current += count;

				if (ds.wifiOnly && !Utility.isWiFiActive(context)) {
					selfBreak = true;
					throw new IOException("self break");
				}

				if (notifyProgressChanged(downloadURL, current, lenghtOfFile, data, count)) {
					selfBreak = true;
					throw new IOException("self break");
				}
			}
			
			// 当全部下载完成，将临时文件copy到目文件
			File file = new File(di.path);
			Utility.copyFile(tempFile, file);
			ret = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Only real failures, not self breaks, reach here. The clean-up broadcast is sent when
			// StorageSpaceUtil.isEnoughSpace returns 1, and the record is deleted in either case.
			if(!TextUtils.equals(e.getMessage(), "self break")){
			if(StorageSpaceUtil.isEnoughSpace(context)==1){
				Intent intent=new Intent(context,DownExceptionReciver.class);
				intent.putExtra(DownExceptionReciver.OPEN_CLEAN_ACTIVITY, true);
				intent.putExtra(DownExceptionReciver.AUTO_CLEAN, false);
				context.sendBroadcast(intent);
				}
			DownloadControl.delete(context, di, selfBreak);
			}
		} finally {
			Utility.close(fos);
			Utility.close(bis);
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
			// 更新已下载数据库
			if (!selfBreak) {
				try {
					if (di != null && tempFile != null) {
						// The temp file's length records the bytes actually written.
						di.current = tempFile.length();
						di.hasDownload = ret;
						di.downloadTime = System.currentTimeMillis();
						DownloadControl.update(context, di);
					}
				} catch (Exception e) {
				}
			}
			//finish! A stopped or failed download keeps its temp file for a resume.
			if (ret && tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
			// Listeners are told the outcome, then cleared and the URL removed, all under the
			// lock. A later request for the URL therefore starts a new download.
			if (downloadURL != null) {
				synchronized (this) {
					Set<DownloadListener> listeners = ds.listeners;
					for (DownloadListener l2 : listeners) {
						if (ret) {
							l2.onSuccess(downloadURL.toString(), new File(di.path));
						} else {
							l2.onFail(downloadURL.toString());
						}
					}
					listeners.clear();
					mDownloadingSet.remove(downloadURL);
				}
			}
		}
	}

		
	/**
	 * Returns null when no path can be found; a warning broadcast goes out, except for URLs
	 * containing .png or .PNG.
	 */
	private DownloadItem createNewDownload(Context context, String mimeType, String url, boolean isCache) {
		DownloadItem ret = null;
		String filePath=null;
		String tempFilePath=null;
		// Runs StorageSpaceUtil's initialisation and read steps before any path is chosen.
		StorageSpaceUtil.initCount();
		StorageSpaceUtil.readMulSdCard(context);
		StorageSpaceUtil.readSystem(context);
		try{
		     if(getFileFromUrl(context, url, isCache)==null){
				if(url.contains(".PNG")|| url.contains(".png")){
					
				}else{			
				    Intent intent=new Intent(context,DownExceptionReciver.class);
				    intent.putExtra(DownExceptionReciver.ONLY_NO_SDCARD_WARN, true);
				    context.sendBroadcast(intent);	
				}
				return ret;
				
		      }
		      filePath  = getFileFromUrl(context, url, isCache).getAbsolutePath();//生成文件
	          tempFilePath  = getTempFileFromUrl(context, url, isCache).getAbsolutePath();		
		}catch(Exception e){
		      Intent intent=new Intent(context,DownExceptionReciver.class);
			  intent.putExtra(DownExceptionReciver.NEED_NO_SPACE_WARN, true);
			  intent.putExtra(DownExceptionReciver.OPEN_CLEAN_ACTIVITY, true);
			  intent.putExtra(DownExceptionReciver.AUTO_CLEAN, true);
			  context.sendBroadcast(intent);
		}
		
		if (filePath != null && tempFilePath != null) {
			ret = new DownloadItem();
			ret.mimeType = mimeType;
			ret.url = url;
			ret.path = filePath;
			ret.tempPath = tempFilePath;
			ret.createTime = System.currentTimeMillis();
			ret.isCache = isCache;
			DownloadControl.insert(context, ret);

			// Returns the record as stored by DownloadControl, falling back to the in-memory item
			// if the query finds nothing.
			DownloadItem current = DownloadControl.queryLastDownload(context, url);
			if (current != null) {
				ret = current;
			}
		}
		return ret;
	}
	private synchronized void notifyPrepare(URL url) {
		DownloadState ds = mDownloadingSet.get(url);
		Set<DownloadListener> listeners = ds.listeners;
		for (DownloadListener l : listeners) {
			l.prepare(url.toString());
		}
	}

	private synchronized void notifyStart(URL url, long total) {
		DownloadState ds = mDownloadingSet.get(url);
		ds.total = total;
		ds.started = true;
		Set<DownloadListener> listeners = ds.listeners;
		for (DownloadListener l : listeners) {
			l.onStart(url.toString(), total);
		}
	}

	/**
	 * Returns true only when there is at least one listener and every listener returns true. With
	 * no listeners, or any listener returning false, the download continues.
	 */
	private synchronized boolean notifyProgressChanged(final URL url,
			long current, long total, byte[] data, int dataLen) {
		boolean ret = true;
		DownloadState ds = mDownloadingSet.get(url);
		ds.current = current;
		ds.total = total;
		Set<DownloadListener> listeners = ds.listeners;
		if (listeners.size() == 0) {
			ret = false;
		} else {
			for (DownloadListener l : listeners) {
				ret &= l.onProgressChanged(url.toString(), current, total,
						data, dataLen);
			}
		}
		return ret;
	}

	/**
	 * Builds external cache dir, then the subdirectory from pathSelector, then the file name from
	 * the URL; null when the cache dir is unavailable.
	 */
	private static File getFileFromUrl(Context context, String url,boolean isCache) throws StorageSpaceUtil.NoSpaceException {
		String sub=null;
	
		    File storage = StorageSpaceUtil._getExternalCacheDir(context);
		    if(storage!=null){
		    	sub = StorageSpaceUtil.pathSelector(storage.getAbsolutePath(),  url);
		    	   if(sub.equalsIgnoreCase(StorageSpaceUtil.NO_SPACE)){
		    		   throw new  StorageSpaceUtil.NoSpaceException();
		    	   }
		      }
		
		File path = (sub != null) ? (new File(sub, Helpers.chooseFileNameFromUrl(url)))
				: null;
		return path;
	}
	/**
	 * Places the temp file in a temp subdirectory of the selected directory, named after the URL's
	 * file name plus .tmp, and creates the directory if needed.
	 */
	private static File getTempFileFromUrl(Context context, String url,boolean isCache) {
		String dirPath = getDownloadExternalTempPath(context,isCache,url);
		File path=null;
		if (dirPath == null) {
			return null;
		}
		File dir = new File(dirPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
		path = (dirPath != null) ? (new File(dirPath,Helpers.chooseFileNameFromUrl(url) + ".tmp"))
				: null;
		return path;
	}
	private static String getDownloadExternalTempPath(Context context, boolean isCache,String url) {
		File dir = null;
		if (isCache) {
			dir = StorageSpaceUtil._getExternalCacheDir(context);
		} else {
			dir = StorageSpaceUtil._getExternalCacheDir(context);
		}
		String dirPath = null;
		if (dir != null) {
			dirPath= StorageSpaceUtil.pathSelector(dir.getAbsolutePath(), url);
		}
		
		return (dirPath != null) ? dirPath + "/temp" : null;
	}

	/**
	 * Per-URL progress shared between the downloading thread and requesters; all fields are read
	 * and written under the downloader's monitor.
	 */
	private static class DownloadState {
		long current;
		long total;
		boolean wifiOnly;
		/**
		 * Set by notifyStart so that listeners joining later get an immediate onStart with total.
		 */
		boolean started;
		final Set<DownloadListener> listeners = new HashSet<DownloadListener>();
	}

	/**
	 * Callbacks come from the downloading thread while the downloader's lock is held.
	 */
	public interface DownloadListener {

		public void prepare(String url);

		public void onStart(String url, long size);

		public void onSuccess(String url, File path);

		public void onFail(String url);

		/** 需要在里面做数据处理,data等不进行复制，直接添加到其他功能中 **/
		public boolean onProgressChanged(String url, long current, long total,
				byte[] data, int dataLen);
	}

}
