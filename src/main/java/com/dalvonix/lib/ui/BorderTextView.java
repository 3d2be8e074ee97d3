/*
 * A TextView that paints its own bold, centred text and, while drawBorder is true, a rounded
 * shadowed box behind it. The border state also switches between the normal and selected text
 * colors. changeStyle and setDrawBorder only store values and do not call invalidate, so changes
 * show on the next draw.
 */
package com.dalvonix.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.TextView;

public class BorderTextView extends TextView {

	public boolean drawBorder;

	int round = 6;

	int shadow_blur;
	int dx;
	int dy;
	int color;
	int backgroundcolor;
	int textColor;
	int textSelectColor;

	/**
	 * This string, not the TextView's own text, is what onDraw paints; changeStyle never changes
	 * it.
	 */
	public String text;

	public BorderTextView(Context context, int round, int backgroundColor,
			int shadow_blur, int dx, int dy, int color, String text,
			int textColor, int textSelectColor) {
		super(context);
		this.round = round;
		this.backgroundcolor = backgroundColor;
		this.shadow_blur = shadow_blur;
		this.dx = dx;
		this.dy = dy;
		this.color = color;
		this.text = text;

		this.textColor = textColor;
		this.textSelectColor = textSelectColor;

	}

	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();

		if (drawBorder) {

			paint.setAntiAlias(true);
			paint.setColor(backgroundcolor);
			paint.setShadowLayer(shadow_blur, dx, dy, color);
			// The box is inset by 10 px at the top and bottom and by 1 px at the sides, and shrunk
			// by dx and dy to leave room for the shadow.
			RectF rect = new RectF(1, 10, getWidth() - dx - 1, getHeight() - dy
					- 10);
			canvas.drawRoundRect(rect, round, round, paint);
		}
		// The reset clears the shadow layer, so the text itself is drawn without a shadow.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(drawBorder ? textSelectColor : textColor);
		// Paint text size is in raw pixels, so it does not scale with screen density.
		paint.setTextSize(14);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.create("", Typeface.BOLD));
		Paint.FontMetrics fm = paint.getFontMetrics();
		float fontHeight = fm.bottom - fm.top;
		// Centres the font box vertically. For example, a height of 40 with top -13 and bottom 4
		// gives a font height of 17 and a baseline of 11.5 + 13 = 24.5.
		float textBaselineY = (getHeight() - fontHeight) / 2 - fm.top;
		canvas.drawText(text, getWidth() / 2, textBaselineY, paint);

		// super.onDraw runs last, so any content set through TextView's own API is painted over
		// the custom drawing.
		super.onDraw(canvas);

	}

	public void changeStyle(int round, int backgroundColor, int shadow_blur,
			int dx, int dy, int color, int textColor, int textSelectColor) {

		this.round = round;
		this.backgroundcolor = backgroundColor;
		this.shadow_blur = shadow_blur;
		this.dx = dx;
		this.dy = dy;
		this.color = color;
		this.textColor = textColor;
		this.textSelectColor = textSelectColor;
	}

	public void setDrawBorder(boolean drawBorder) {
		this.drawBorder = drawBorder;
	}

}
