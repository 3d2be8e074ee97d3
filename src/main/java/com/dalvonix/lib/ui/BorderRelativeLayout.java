/*
 * Paints a rounded, shadowed background rectangle under the children of a RelativeLayout, using
 * colors, radius and shadow offsets fixed by the constructor.
 */
package com.dalvonix.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RelativeLayout;

public class BorderRelativeLayout extends RelativeLayout {

	/**
	 * The default of 6 is always replaced by the constructor argument.
	 */
	int round = 6;

	Paint paint = new Paint();

	int shadow_blur;
	int dx;
	int dy;
	int color;
	int backgroundcolor;

	public BorderRelativeLayout(Context context, int round, int backgroundColor,
			int shadow_blur, int dx, int dy, int color) {
		super(context);
		paint.setAntiAlias(true);
		this.round = round;
		this.backgroundcolor = backgroundColor;
		this.shadow_blur = shadow_blur;
		this.dx = dx;
		this.dy = dy;
		this.color = color;
	}

	protected void dispatchDraw(Canvas canvas) {
		paint.setColor(backgroundcolor);
		paint.setShadowLayer(shadow_blur, dx, dy, color);
		// The rectangle is inset by 1 px and shrunk by the shadow offset so the shadow stays
		// inside the view. For example, a width of 200 with dx 4 puts the right edge at 195.
		RectF rect = new RectF(1, 1, getWidth() - dx - 1, getHeight() - dy - 1);
		canvas.drawRoundRect(rect, round, round, paint);

		// Children are drawn after the background so they appear on top of it.
		super.dispatchDraw(canvas);

	}

}
