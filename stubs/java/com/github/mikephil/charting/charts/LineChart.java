// Stand-in for MPAndroidChart's LineChart: draws each data set as a line within the left axis's
// range, showing the newest entries that fit the visible x range, with the left axis's labels
// and grid lines and the x axis as a base line. It takes no touch input.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;

public class LineChart extends View {
    /**
     * This stub always draws nine labels and grid lines evenly from the axis minimum to maximum,
     * while MPAndroidChart works out rounded label positions from the axis's label count.
     */
    private static final int Y_STEPS = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private Description description = new Description();
    private LineData data;
    private float visibleXRange = Float.MAX_VALUE;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Null once setDescription(null) is called. */
    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /**
     * No grid background is drawn in this stub, while MPAndroidChart fills one behind the grid
     * when this is set true.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** Not drawn: every data set is drawn against the left axis. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Redraws; may be called from any thread, like the other calls that change the data. */
    public void notifyDataSetChanged() {
        postInvalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRange = maxXRange;
    }

    /** The view always ends at the newest entry, so this only redraws. */
    public void moveViewToX(float xValue) {
        postInvalidate();
    }

    /** Removes all data sets with their entries. */
    public void clearValues() {
        data.getDataSets().clear();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        float left = 32 * dp;
        float top = 8 * dp;
        float right = getWidth() - 8 * dp;
        float bottom = getHeight() - 8 * dp;
        // The range is used as stored, 0 to 100 unless set, while MPAndroidChart fits a range that
        // was not set to the data.
        float min = axisLeft.getAxisMinimum();
        float max = axisLeft.getAxisMaximum();
        paint.setStrokeWidth(dp);
        paint.setTextSize(10 * dp);
        for (int i = 0; axisLeft.isEnabled() && i <= Y_STEPS; i++) {
            float y = bottom - (bottom - top) * i / Y_STEPS;
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            paint.setColor(axisLeft.getTextColor());
            if (axisLeft.isDrawLabelsEnabled()) {
                canvas.drawText(new DecimalFormat("#.#").format(min + (max - min) * i / Y_STEPS), 2 * dp,
                        y + 4 * dp, paint);
            }
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                paint.setPathEffect(axisLeft.getGridDashPathEffect());
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        paint.setPathEffect(null);
        if (xAxis.isEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        if (data == null) {
            return;
        }
        canvas.clipRect(left, top, right, bottom);
        for (ILineDataSet set : data.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            // Each data set is scaled to its own x span here, whereas MPAndroidChart places all
            // data sets on one shared x axis.
            float lastX = set.getEntryForIndex(count - 1).getX();
            float firstX = Math.max(set.getEntryForIndex(0).getX(), lastX - visibleXRange);
            float xSpan = Math.max(lastX - firstX, 1f);
            float[] points = new float[2 * count];
            int n = 0;
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry entry = set.getEntryForIndex(i);
                if (entry.getX() >= firstX) {
                    points[n] = left + (entry.getX() - firstX) / xSpan * (right - left);
                    points[n + 1] = bottom - (entry.getY() - min) / (max - min) * (bottom - top);
                    if (n == 0) {
                        line.moveTo(points[0], points[1]);
                    } else {
                        line.lineTo(points[n], points[n + 1]);
                    }
                    n += 2;
                }
            }
            Drawable fill = set.getFillDrawable();
            if (set.isDrawFilledEnabled() && fill != null) {
                Path area = new Path(line);
                area.lineTo(points[n - 2], bottom);
                area.lineTo(points[0], bottom);
                area.close();
                canvas.save();
                canvas.clipPath(area);
                fill.setBounds((int) left, (int) top, (int) right, (int) bottom);
                fill.draw(canvas);
                canvas.restore();
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * dp);
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getCircleColor());
            for (int i = 0; i < n; i += 2) {
                canvas.drawCircle(points[i], points[i + 1], set.getCircleRadius() * dp, paint);
            }
        }
    }
}
