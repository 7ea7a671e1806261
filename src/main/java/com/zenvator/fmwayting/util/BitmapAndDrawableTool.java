/*
 * Wraps a bitmap in a drawable built with the context's resources, so it is scaled for the
 * screen's density.
 */
package com.zenvator.fmwayting.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapAndDrawableTool {
	public static Drawable convertBitmap2Drawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
