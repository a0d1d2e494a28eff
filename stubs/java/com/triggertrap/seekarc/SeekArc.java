// Stand-in for the SeekArc widget: an arc of 240 degrees, open at the bottom, with a min and a
// max thumb that bound the chosen range and a mark for the current value. Values are in units
// from app:min to app:max; angles run from 0 at the arc's start to 240 at its end.
package com.triggertrap.seekarc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {
    private static final float SWEEP = 240f;
    /** Canvas angle of the arc's start, clockwise from 3 o'clock, so the gap is centred below. */
    private static final float START = 150f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float min;
    private final float max;
    private float minAngle;
    private float maxAngle = SWEEP;
    private float current = Float.NaN;
    private boolean draggingMin;
    private OnSeekArcChangeListener listener;
    private final Runnable report = () -> {
        if (listener != null) {
            listener.onProgressChanged(this, units(minAngle), units(maxAngle), false);
        }
    };

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, float minprogress, float maxprogress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc, float minprogress, float maxprogress);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekArc);
        min = a.getFloat(R.styleable.SeekArc_min, 0f);
        max = a.getFloat(R.styleable.SeekArc_max, 100f);
        a.recycle();
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Places the min thumb. The listener hears of it (fromUser false) after the current UI-thread
     * work, with both thumbs as placed: a report at once would carry the max thumb's old place.
     */
    public void setMinInitAngle(float angle) {
        minAngle = angle;
        placed();
    }

    /** Places the max thumb; reported like {@link #setMinInitAngle}. */
    public void setMaxInitAngle(float angle) {
        maxAngle = angle;
        placed();
    }

    /** Moves the current-value mark; may be called from any thread. */
    public void setCurrentValue(float value) {
        current = value;
        postInvalidate();
    }

    private void placed() {
        invalidate();
        removeCallbacks(report);
        post(report);
    }

    private float units(float angle) {
        return min + angle / SWEEP * (max - min);
    }

    private float radius() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float centerX() {
        return (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private void dot(Canvas canvas, float angle, float size, int color) {
        double rad = Math.toRadians(START + angle);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(centerX() + radius() * (float) Math.cos(rad),
                centerY() + radius() * (float) Math.sin(rad), size, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        float r = radius();
        RectF oval = new RectF(centerX() - r, centerY() - r, centerX() + r, centerY() + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * dp);
        paint.setColor(0xFFDDDDDD);
        canvas.drawArc(oval, START, SWEEP, false, paint);
        paint.setColor(0xFF4CAF93);
        canvas.drawArc(oval, START + minAngle, maxAngle - minAngle, false, paint);
        dot(canvas, minAngle, 10 * dp, 0xFF2E7D64);
        dot(canvas, maxAngle, 10 * dp, 0xFF2E7D64);
        if (!Float.isNaN(current)) {
            dot(canvas, Math.max(0f, Math.min(SWEEP, (current - min) / (max - min) * SWEEP)), 5 * dp, 0xFFE53935);
        }
    }

    /** The thumb nearer the touch-down follows the finger, never past the other thumb. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - centerY(), event.getX() - centerX()));
        angle = (angle - START + 720f) % 360f;
        if (angle > SWEEP) {
            // in the gap: the nearer end of the arc
            angle = angle > SWEEP + (360f - SWEEP) / 2 ? 0f : SWEEP;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                draggingMin = Math.abs(angle - minAngle) < Math.abs(angle - maxAngle)
                        || (minAngle == maxAngle && angle < minAngle);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // fall through: the thumb moves to the touch-down point
            case MotionEvent.ACTION_MOVE:
                if (draggingMin) {
                    minAngle = Math.min(angle, maxAngle);
                } else {
                    maxAngle = Math.max(angle, minAngle);
                }
                invalidate();
                if (listener != null) {
                    listener.onProgressChanged(this, units(minAngle), units(maxAngle), true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onStopTrackingTouch(this, units(minAngle), units(maxAngle));
                }
                break;
        }
        return true;
    }
}
