/*
 * An ImageView that paints a translucent track across its whole area, then a solid bar over its
 * image on every draw.
 */
package com.zenvator.fmwayting.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that draws a bar of its width filled to the progress set, 0 to 100.
 */
public class ProgessImageView extends ImageView {
	private int progress = 0;
	private final Paint track = new Paint();
	private final Paint done = new Paint();

	public ProgessImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		track.setColor(0x66FFFFFF);
		done.setColor(0xFFFF7FAA);
	}

	public void setProgress(int progress) {
		// Clamped to 0..100: 150 becomes 100 and -5 becomes 0. There is no invalidate call, so the
		// new value shows only at the next redraw.
		this.progress = Math.max(0, Math.min(100, progress));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth(), getHeight(), track);
		// The 100f makes the division floating-point: width 300 at progress 42 fills to 126.
		canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), done);
	}
}
