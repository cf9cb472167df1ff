/*
 * Reduces a list of statistic points to a summary for one parameter and renders it as
 * CRLF-separated text. The constructor sizes the per-threshold duration and count lists to the
 * parameter's thresholds and runs createSummary straight away, so all figures are computed during
 * construction. formatSummary only reads them, taking labels from the Context's string resources
 * and time and date formats from TableActivity.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

public class StatisticSummary implements Serializable {

    private Parameter mParameter;

    private Long mStartDatetime;
    private Long mEndDatetime;

    private Float mMin;
    private Double mAvg;
    private Float mMax;

    /**
     * Index-aligned with mParameter.mThresholds: total ms spent in violation, and the number of
     * violating points.
     */
    private ArrayList<Long> mThresholdTime;
    private ArrayList<Integer> mThresholdPointsCount;

    /**
     * Counts points that have a value for this parameter; points without one are counted in
     * mErrorPointsCount, and their durations add up in mErrorTime.
     */
    int mValidPointsCount;

    private Long mErrorTime;
    int mErrorPointsCount;

    public StatisticSummary(Parameter statisticParameter, ArrayList<StatisticPoint> statisticPoints) {
        mParameter = statisticParameter;

        mStartDatetime = null;
        mEndDatetime = null;
        mMin = null;
        mAvg = null;
        mMax = null;

        mThresholdTime = new ArrayList<>();
        for (int i = 0; i < mParameter.mThresholds.size(); i++) {
            mThresholdTime.add((long) 0);
        }

        mThresholdPointsCount = new ArrayList<>();
        for (int i = 0; i < mParameter.mThresholds.size(); i++) {
            mThresholdPointsCount.add(0);
        }

        mErrorTime = (long) 0;

        createSummary(statisticPoints);
    }

    /**
     * Assumes the points are in time order, since start and end come from the first and last
     * element. Durations are credited forward: a violating or valueless point opens an interval
     * that the next point closes. For example, points at 1000, 61000 and 121000 ms with only the
     * first over a threshold add 60000 ms. A flagged last point adds no time, and a point at
     * timestamp 0 opens none, since 0 means no open interval.
     */
    private void createSummary(ArrayList<StatisticPoint> statisticPoints)
    {
        // Empty input leaves start, end, min, avg and max null, which formatSummary reports as no
        // data.
        if(statisticPoints.size() == 0) return;

        //********************* Datetime
        mStartDatetime = statisticPoints.get(0).mTimestamp;
        mEndDatetime = statisticPoints.get(statisticPoints.size() - 1).mTimestamp;

        //********************* Values

        mMin = Float.MAX_VALUE;
        // If every point lacks the value, these starting extremes remain as min and max, and avg
        // stays 0.
        mMax = -Float.MAX_VALUE;
        mAvg = 0d;

        //********************* Thresholds summary

        // Start datetimes for every threshold (if 0 then point is not over the threshold)
        ArrayList<Long> thresholdValuesDetected = new ArrayList<>();
        for (int i = 0; i < mThresholdTime.size(); i++) {
            thresholdValuesDetected.add((long) 0);
        }

        //********************* Errors summary

        // Start datetime of error
        long errorValueDetected = 0;

        //********************* Parse statistic

        mValidPointsCount = 0;
        mErrorPointsCount = 0;
        for (int i = 0; i < statisticPoints.size(); i++) {

            long pointTime = statisticPoints.get(i).mTimestamp;
            Float pointValue = statisticPoints.get(i).mMeasures.get(mParameter.mGUID);

            // Consolidation threshold detected before
            for (int j = 0; j < thresholdValuesDetected.size(); j++) {
                // Open intervals are closed before the current point is checked, so consecutive
                // violations each add their own gap.
                if(thresholdValuesDetected.get(j) != 0){
                    mThresholdTime.set(j, mThresholdTime.get(j) + (pointTime - thresholdValuesDetected.get(j)));
                    thresholdValuesDetected.set(j, (long) 0);
                    // Reset start datetime
                }
            }

            // Consolidation error value detected before
            if(errorValueDetected != 0){
                mErrorTime += pointTime - errorValueDetected;
                errorValueDetected = 0;
            }

            // Check current point value
            if(pointValue == null) {
                // Error point
                mErrorPointsCount += 1;
                errorValueDetected = pointTime;
                continue;
            }

            // Min and max
            if(pointValue < mMin){
                mMin = pointValue;
            }

            if(pointValue > mMax){
                mMax = pointValue;
            }

            // Current threshold detection
            for (int j = 0; j < mParameter.mThresholds.size(); j++) {
                // Current parameter value and threshold
                Threshold curThreshold = mParameter.mThresholds.get(j);

                if(curThreshold.isThresholdViolated(pointValue)){
                    thresholdValuesDetected.set(j, pointTime);
                    mThresholdPointsCount.set(j, mThresholdPointsCount.get(j) + 1);
                }
            }

            // Avg
            mAvg = mAvg + pointValue;
            mValidPointsCount++;
        }

        // The average is a plain mean over valid points, not weighted by the time between them.
        if(mValidPointsCount>0) mAvg = mAvg / mValidPointsCount;
    }

    // Return text based statistic parameter summary
    public String formatSummary(Context context){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mParameter.getTitle()).append("\r\n");
        stringBuilder.append("===").append("\r\n");

        // If datetime for report not defined
        if(mStartDatetime == null || mEndDatetime == null){
            stringBuilder.append(context.getResources().getString(R.string.no_data_for_chosen_period)).append("\r\n");
            stringBuilder.append("\r\n");
            return stringBuilder.toString();
        }

        // Times are epoch ms formatted through TableActivity's shared formats, with time before
        // date.
        stringBuilder.append(String.format("%s %s", TableActivity.mTimeFormat.format(mStartDatetime), TableActivity.mDateFormat.format(mStartDatetime))).append("\r\n");
        stringBuilder.append(String.format("%s %s", TableActivity.mTimeFormat.format(mEndDatetime), TableActivity.mDateFormat.format(mEndDatetime))).append("\r\n");
        stringBuilder.append("---").append("\r\n");
        stringBuilder.append(String.format("%-5s: %s", context.getResources().getString(R.string.min), mParameter.formatValue(mMin.floatValue()))).append("\r\n");
        stringBuilder.append(String.format("%-5s: %s", context.getResources().getString(R.string.avg), mParameter.formatValue(mAvg.doubleValue()))).append("\r\n");
        stringBuilder.append(String.format("%-5s: %s", context.getResources().getString(R.string.max), mParameter.formatValue(mMax.floatValue()))).append("\r\n");

        stringBuilder.append("---").append("\r\n");

        stringBuilder.append(String.format("%s: %s", context.getResources().getString(R.string.measures_count), mValidPointsCount)).append("\r\n");
        if(mErrorPointsCount > 0) {
            // Error time is shown as whole seconds; the integer division by 1000 drops the
            // millisecond part.
            stringBuilder.append(String.format("%s: %d (%s)", context.getResources().getString(R.string.errors_count), mErrorPointsCount, Utility.SecondsToTime(mErrorTime / 1000))).append("\r\n");
        }

        if(mParameter.IsAnyThresholdActive()) {
            stringBuilder.append("---").append("\r\n");

            for (int i = 0; i < mThresholdTime.size(); i++) {
                Threshold curThreshold = mParameter.mThresholds.get(i);
                if (curThreshold.mActive) {
                    String thresholdTypeAndValueString = String.format("%s, %s", mParameter.formatValue(curThreshold.mValue), curThreshold.getTypeLetter(context));
                    // Only active thresholds are listed, numbered from 1 by their position among
                    // all thresholds, so the numbering skips inactive ones.
                    stringBuilder.append(String.format("%s %d (%s): %d (%s)", context.getResources().getString(R.string.threshold), i + 1, thresholdTypeAndValueString, mThresholdPointsCount.get(i), Utility.SecondsToTime(mThresholdTime.get(i) / 1000))).append("\r\n");
                }
            }
        }

        stringBuilder.append("===").append("\r\n");
        stringBuilder.append("\r\n");

        return stringBuilder.toString();
    }

}
