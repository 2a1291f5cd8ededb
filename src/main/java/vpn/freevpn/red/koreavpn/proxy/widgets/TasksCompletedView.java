/*
 * Draws a faint full ring and, over it, a round-capped arc whose sweep is the progress share of
 * 360 degrees; setProgress clamps the value and requests a redraw, and stroke and bounds are
 * worked out again from the view size on every draw.
 */
package vpn.freevpn.red.koreavpn.proxy.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 连接进度圆环，进度 0-100
 */
public class TasksCompletedView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public TasksCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#33FFFFFF"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#3BC7A5"));
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped, e.g. 130 draws as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twentieth of the shorter side, e.g. 10 px for a 200x300 view, and the
        // oval is inset by that much so the stroke stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 20f;
        ringPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // The arc's sweep is 360 * progress / 100, e.g. 25 gives a 90 degree quarter turn.
        canvas.drawOval(oval, ringPaint);
        // 从顶部顺时针画进度
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
    }
}
