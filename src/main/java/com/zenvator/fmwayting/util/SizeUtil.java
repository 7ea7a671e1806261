/*
 * Converts density-independent sizes to pixels for layout code.
 */
package com.zenvator.fmwayting.util;

import android.content.Context;

public class SizeUtil {
	/**
	 * dp to pixels at the screen's density, rounded: 52 dp at density 3 gives 156.
	 */
	public static int new_dip2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds positive values to the nearest integer instead of
		// down.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
