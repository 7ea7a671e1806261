/*
 * Caches background images and their blurred versions under the app's files folder, through one
 * instance for the whole process that holds the application context. Callers look up a saved file
 * with hitBackgroundImage1 or hitBackgroundImage2, where "" means a miss. They write blurred
 * output to the path from getfuzzyFilePath and get the blurred bitmap from fuzzyRendering, which
 * shrinks, box-blurs and rescales. Both folders use the same url-derived names, so an url's
 * original and its blurred copy pair up by file name.
 */
package com.zenvator.fmwayting.util.ontheway;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvator.fmwayting.download.Helpers;

import java.io.File;

/**
 * Keeps the downloaded background images (folder 1) and their blurred copies (folder 2) in the
 * app's files folder, each under a name made from its url.
 */
public class BackgroudImgTool {
	private static BackgroudImgTool sInstance;
	private final Context context;

	private BackgroudImgTool(Context context) {
		// Keeping the application context, not the caller's, means the lasting singleton never
		// holds on to an activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * synchronized, so two threads can't each create an instance; later calls ignore their context
	 * argument.
	 */
	public static synchronized BackgroudImgTool getInstantce(Context context) {
		if (sInstance == null) {
			sInstance = new BackgroudImgTool(context);
		}
		return sInstance;
	}

	public File getFolder1() {
		return folder("bgi");
	}

	private File getFolder2() {
		return folder("bgi_fuzzy");
	}

	private File folder(String name) {
		File dir = new File(context.getFilesDir(), name);
		// mkdirs runs on every lookup, so a deleted folder is made again; its boolean result is
		// not checked.
		dir.mkdirs();
		return dir;
	}

	public String getSaveName(String url) {
		return Helpers.chooseFileNameFromUrl(url);
	}

	/** The saved original for url, or "" when there is none. */
	public String hitBackgroundImage1(Context ctx, String url) {
		return existing(new File(getFolder1(), getSaveName(url)));
	}

	/** The saved blurred copy for url, or "" when there is none. */
	public String hitBackgroundImage2(Context ctx, String url) {
		return existing(new File(getFolder2(), getSaveName(url)));
	}

	private static String existing(File f) {
		return f.exists() ? f.getAbsolutePath() : "";
	}

	/** Where the blurred copy for url is written. */
	public String getfuzzyFilePath(Context ctx, String url) {
		return new File(getFolder2(), getSaveName(url)).getAbsolutePath();
	}

	public Bitmap fuzzyRendering(Context ctx, int resId) {
		return blur(BitmapFactory.decodeResource(ctx.getResources(), resId));
	}

	public Bitmap fuzzyRendering(Context ctx, String path) {
		return blur(BitmapFactory.decodeFile(path));
	}

	/**
	 * A box blur of radius 6 over a quarter-size copy, run twice each way, scaled back up.
	 */
	private static Bitmap blur(Bitmap src) {
		// Works at a quarter of each side: 1080x1920 becomes 270x480, about 1/16 of the pixels,
		// and a radius of 6 there spreads roughly like 24 at full size. The max(1) keeps an image
		// narrower than 4 pixels at least 1 wide.
		int w = Math.max(1, src.getWidth() / 4);
		int h = Math.max(1, src.getHeight() / 4);
		// copy with true gives a mutable ARGB_8888 bitmap, which setPixels below needs.
		Bitmap small = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
		int[] px = new int[w * h];
		small.getPixels(px, 0, w, 0, 0, w, h);
		// Two box-blur rounds in each direction give a smoother falloff than one.
		for (int pass = 0; pass < 2; pass++) {
			px = boxBlur(px, w, h, 6, true);
			px = boxBlur(px, w, h, 6, false);
		}
		small.setPixels(px, 0, w, 0, 0, w, h);
		return Bitmap.createScaledBitmap(small, src.getWidth(), src.getHeight(), true);
	}

	private static int[] boxBlur(int[] in, int w, int h, int r, boolean horizontal) {
		int[] out = new int[in.length];
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < len; i++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges and n counts the pixels actually read, so
				// edge pixels average fewer neighbours instead of reading outside: i=0 with r=6
				// averages 7 pixels, and a middle pixel averages 13.
				for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
					int c = in[horizontal ? line * w + k : k * w + line];
					// The unsigned shift keeps alpha from going negative for opaque pixels; the
					// masks do the same for the other channels.
					a += c >>> 24;
					red += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				// Integer division truncates each channel's average, and the four averages are
				// packed back into one ARGB int.
				out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (red / n) << 16
						| (g / n) << 8 | (b / n);
			}
		}
		return out;
	}
}
