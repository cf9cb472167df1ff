/*
 * Draws a time graph of parameter values. setData stores the parameter and point lists and asks
 * for a redraw. onDraw and drawBitmap each clear to white and call drawGraphic with their own
 * size, so the screen and the printed bitmap get the same layout. drawGraphic finds the time and
 * value ranges, sets the margins from the text size, and draws the legend, axes and labels. It
 * then draws one path per parameter. The time range comes from the first and last points, so the
 * points must be in ascending time order.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the values of each parameter over time, one line per parameter on common axes, on the
 * screen or into a bitmap for printing.
 */
public class GraphicView extends View {

    /**
     * Colours are picked by parameter index and repeat after the eighth, so the legend and the
     * lines match.
     */
    private static final int[] COLORS = { Color.RED, Color.BLUE, Color.rgb(0, 128, 0), Color.MAGENTA,
            Color.rgb(255, 128, 0), Color.CYAN, Color.DKGRAY, Color.rgb(128, 0, 128) };

    /**
     * Both lists start empty, so a draw before setData shows the no-data text instead of failing.
     */
    private ArrayList<Parameter> mParameters = new ArrayList<>();
    private ArrayList<StatisticPoint> mPoints = new ArrayList<>();

    public GraphicView(Context context) {
        super(context);
    }

    public GraphicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view keeps the given lists themselves, not copies, so later changes to them appear at
     * the next redraw.
     */
    public void setData(ArrayList<Parameter> parameters, ArrayList<StatisticPoint> points) {
        mParameters = parameters;
        mPoints = points;
        invalidate();
    }

    /**
     * The index wraps around the table: index 9 gives 9 % 8 = 1, so the second colour, blue.
     */
    public static int GetColor(int parameterIndex) {
        return COLORS[parameterIndex % COLORS.length];
    }

    // The same graph on a white bitmap of the given size
    public Bitmap drawBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawGraphic(canvas, width, height);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        drawGraphic(canvas, getWidth(), getHeight());
    }

    private void drawGraphic(Canvas canvas, int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        // Text is at least 8 px, at most 14 dp, and at most a sixteenth of the height. With height
        // 160 and density 2: min(10, 28) = 10, then max(8, 10) = 10 px, so lineHeight is 12.
        textPaint.setTextSize(Math.max(8f, Math.min(height / 16f, 14f * density)));
        float lineHeight = textPaint.getTextSize() * 1.2f;

        if (mPoints.size() == 0) {
            String text = getResources().getString(R.string.no_data_for_chosen_period);
            canvas.drawText(text, (width - textPaint.measureText(text)) / 2, height / 2f, textPaint);
            return;
        }

        // Ranges of time and of all values
        long minTime = mPoints.get(0).mTimestamp;
        // The time range is taken from the ends of the list, not from a scan, which relies on the
        // points being sorted by ascending time.
        long maxTime = mPoints.get(mPoints.size() - 1).mTimestamp;
        float minValue = Float.MAX_VALUE;
        // Starting the range inverted lets the first real value set both ends. -Float.MAX_VALUE is
        // used because Float.MIN_VALUE is the smallest positive float, not the most negative.
        float maxValue = -Float.MAX_VALUE;
        for (StatisticPoint point : mPoints) {
            for (Parameter parameter : mParameters) {
                Float value = point.mMeasures.get(parameter.mGUID);
                if (value == null) continue;
                minValue = Math.min(minValue, value);
                maxValue = Math.max(maxValue, value);
            }
        }
        // Only error points: an empty value axis
        if (minValue > maxValue) {
            minValue = 0;
            maxValue = 1;
        }
        // A single distinct value v is widened to v-1..v+1, so yScale below never divides by zero.
        // For example, all values 5 give an axis from 4 to 6.
        if (minValue == maxValue) {
            minValue -= 1;
            maxValue += 1;
        }
        // With one point, or all points at one time, the range becomes 1 ms wide, so xScale stays
        // finite.
        if (minTime == maxTime) maxTime = minTime + 1;

        String minLabel = String.format("%.1f", minValue);
        String maxLabel = String.format("%.1f", maxValue);
        // The left margin fits the wider of the two value labels plus half a line, so the labels
        // drawn at x = 0 do not cross the axis.
        float left = Math.max(textPaint.measureText(minLabel), textPaint.measureText(maxLabel)) + lineHeight / 2;
        float right = width - lineHeight / 2;
        float top = lineHeight * 1.5f;
        // Below the axis there is room for the time and the date lines.
        float bottom = height - lineHeight * 2.2f;

        // Legend: the name of each parameter in its colour
        float legendX = left;
        for (int i = 0; i < mParameters.size(); i++) {
            Parameter parameter = mParameters.get(i);
            String name = String.format("%s, %s", parameter.mSymbol, parameter.mUnit);
            textPaint.setColor(GetColor(i));
            // All names go on one row at the first baseline. Names past the right edge are not
            // wrapped.
            canvas.drawText(name, legendX, lineHeight, textPaint);
            legendX += textPaint.measureText(name) + lineHeight;
        }
        textPaint.setColor(Color.BLACK);

        // Axes with the value range and the first and last time
        Paint axisPaint = new Paint();
        axisPaint.setColor(Color.BLACK);
        axisPaint.setStrokeWidth(1);
        canvas.drawLine(left, top, left, bottom, axisPaint);
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        // The max label is moved down by half the text size so it sits level with the top of the
        // axis.
        canvas.drawText(maxLabel, 0, top + textPaint.getTextSize() / 2, textPaint);
        canvas.drawText(minLabel, 0, bottom, textPaint);

        String beginTime = TableActivity.mTimeFormat.format(minTime);
        String beginDate = TableActivity.mDateFormat.format(minTime);
        String endTime = TableActivity.mTimeFormat.format(maxTime);
        String endDate = TableActivity.mDateFormat.format(maxTime);
        canvas.drawText(beginTime, left, bottom + lineHeight, textPaint);
        canvas.drawText(beginDate, left, bottom + lineHeight * 2, textPaint);
        canvas.drawText(endTime, right - textPaint.measureText(endTime), bottom + lineHeight, textPaint);
        canvas.drawText(endDate, right - textPaint.measureText(endDate), bottom + lineHeight * 2, textPaint);

        // One line per parameter; an error point breaks it
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Math.max(2f, density * 1.5f));
        // Pixels per millisecond. For example, left 40, right 440 and times 0..1000 give 0.4, so a
        // point at 500 ms lands at x = 240.
        float xScale = (right - left) / (float) (maxTime - minTime);
        float yScale = (bottom - top) / (maxValue - minValue);
        for (int i = 0; i < mParameters.size(); i++) {
            Parameter parameter = mParameters.get(i);
            Path path = new Path();
            boolean lineStarted = false;
            for (StatisticPoint point : mPoints) {
                Float value = point.mMeasures.get(parameter.mGUID);
                // A parameter missing from a point ends the current segment. The next value starts
                // a new one with moveTo, so no line bridges the gap.
                if (value == null) {
                    lineStarted = false;
                    continue;
                }
                float x = left + (point.mTimestamp - minTime) * xScale;
                // Canvas y grows downward, so the offset is subtracted from bottom: maxValue maps
                // to top and minValue to bottom.
                float y = bottom - (value - minValue) * yScale;
                if (lineStarted) {
                    path.lineTo(x, y);
                } else {
                    path.moveTo(x, y);
                    // A lone point still shows as a short mark
                    path.lineTo(x + 1, y);
                    lineStarted = true;
                }
            }
            linePaint.setColor(GetColor(i));
            canvas.drawPath(path, linePaint);
        }
    }
}
