package ru.taltenor.eksisandroidlab;

import android.content.Context;

import java.util.ArrayList;

/**
 * Something whose stored statistic can be shown: a channel or one parameter.
 */
public interface Statisticable
{
    ArrayList<Parameter> getParameters();

    // Points with beginDate <= timestamp <= endDate (epoch ms), sorted "ASC" or "DESC" by timestamp
    ArrayList<StatisticPoint> getPoints(Context context, long beginDate, long endDate, String sort);

    String getTitle();

    String getFilename();
}
