/*
 * Custom view that draws a 270-degree arc, grey for the remaining share and blue for progress /
 * max, with the rounded-down percentage centred inside. Each setter stores its value and
 * invalidates, so onDraw repaints with the new fraction.
 */
package it.melvaria.tachograph.carddownloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress shown as an open arc: the filled part is progress / max, with the percentage as text.
 */
public class ArcProgress extends View
{
	private static final float ARC_ANGLE = 270f;

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();
	private final float strokeWidth;

	private int max = 100;
	private int progress = 0;

	public ArcProgress(Context context)
	{
		this(context, null);
	}

	public ArcProgress(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		strokeWidth = Util.dp2px(getResources(), 4);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(strokeWidth);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setColor(Color.rgb(0x5A, 0x81, 0xB4));
		textPaint.setTextSize(Util.sp2px(getResources(), 40));
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public int getMax()
	{
		return max;
	}

	public void setMax(int max)
	{
		this.max = max;
		invalidate();
	}

	public int getProgress()
	{
		return progress;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float half = strokeWidth / 2f;
		// Insetting by half the stroke keeps the round-capped stroke inside the view, since a
		// stroke is centred on the oval's edge.
		arcBounds.set(half, half, getWidth() - half, getHeight() - half);
		// Angles run clockwise from three o'clock, so the arc starts at 135 degrees and ends at
		// 405, leaving a 90-degree gap at the bottom; with progress 50 of 100 the blue part spans
		// 135 degrees.
		float startAngle = 270f - ARC_ANGLE / 2f;
		float finishedAngle = ARC_ANGLE * progress / max;

		arcPaint.setColor(Color.LTGRAY);
		canvas.drawArc(arcBounds, startAngle + finishedAngle, ARC_ANGLE - finishedAngle, false, arcPaint);
		arcPaint.setColor(Color.rgb(0x5A, 0x81, 0xB4));
		canvas.drawArc(arcBounds, startAngle, finishedAngle, false, arcPaint);

		float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
		// Integer arithmetic rounds down: progress 2 of max 3 shows 66%.
		canvas.drawText(progress * 100 / max + "%", getWidth() / 2f, baseline, textPaint);
	}
}
