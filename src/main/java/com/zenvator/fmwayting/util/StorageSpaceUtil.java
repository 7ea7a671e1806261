/*
 * Keeps free-space figures for internal and external storage in static counters and picks folders
 * for downloads. initCount clears the counters, and readMulSdCard and readSystem then fill them.
 * readMulSdCard adds to its counters, so reading again without initCount stacks new figures on the
 * old ones. isEnoughSpace and pathSelector measure space each time they are called and don't use
 * the counters.
 */
package com.zenvator.fmwayting.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloads go and whether there is room for them.
 */
public class StorageSpaceUtil {
	public static final String NO_SPACE = "NO_SPACE";
	/**
	 * Below this many free bytes a volume counts as full.
	 */
	public static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

	/** Mounted external volumes and their free bytes, as last read. */
	public static int sdCardCount = 0;
	/**
	 * Sum of the usable bytes of every volume readMulSdCard counted.
	 */
	public static long sdCardFreeBytes = 0;
	/** Free bytes of the internal storage, as last read. */
	public static long systemFreeBytes = 0;

	public static class NoSpaceException extends Exception {
		public NoSpaceException() {
			super(NO_SPACE);
		}
	}

	/**
	 * Run this before readMulSdCard whenever the figures are read again, since that method only
	 * adds.
	 */
	public static void initCount() {
		sdCardCount = 0;
		sdCardFreeBytes = 0;
		systemFreeBytes = 0;
	}

	public static void readMulSdCard(Context context) {
		// When primary external storage is not mounted, the counters keep whatever they held
		// before.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		for (File dir : context.getExternalCacheDirs()) {
			// getExternalCacheDirs holds null for volumes that are not available at the moment, so
			// those are neither counted nor summed.
			if (dir != null) {
				sdCardCount++;
				sdCardFreeBytes += dir.getUsableSpace();
			}
		}
	}

	public static void readSystem(Context context) {
		systemFreeBytes = context.getFilesDir().getUsableSpace();
	}

	/**
	 * 0 when the external cache has room, 1 when it is full or not mounted.
	 */
	public static int isEnoughSpace(Context context) {
		File dir = _getExternalCacheDir(context);
		return dir != null && dir.getUsableSpace() >= MIN_FREE_BYTES ? 0 : 1;
	}

	/**
	 * The app's external cache folder, or null when external storage is not mounted.
	 */
	public static File _getExternalCacheDir(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return context.getExternalCacheDir();
	}

	/**
	 * The folder under dir for the url's kind of file ("audio" for .mp3, else "files"), or
	 * NO_SPACE when dir's volume is full.
	 */
	public static String pathSelector(String dir, String url) {
		// MIN_FREE_BYTES is 10 * 1024 * 1024 = 10,485,760, so a volume with 10,000,000 free bytes
		// already gives NO_SPACE.
		if (new File(dir).getUsableSpace() < MIN_FREE_BYTES) {
			return NO_SPACE;
		}
		return dir + (url.toLowerCase().contains(".mp3") ? "/audio" : "/files");
	}
}
