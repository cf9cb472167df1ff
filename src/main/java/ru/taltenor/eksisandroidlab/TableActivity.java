/*
 * Shows the statistic points of the chosen channel or parameter as a list with one row per point,
 * under a header row built in onCreate. Header and rows both get their value cells from newCell
 * with equal weight, so each parameter's column lines up after the fixed time and date columns.
 * Whenever points are shown, a fresh TableBaseAdapter is built over the current parameters and
 * mPoints. Each row then paints, per parameter, a value, an error text or a red value.
 */
package ru.taltenor.eksisandroidlab;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The points of a channel or parameter as a table: time, date and the value of each parameter,
 * a value past an active threshold in red.
 */
public class TableActivity extends StatisticActivity {

    /**
     * Both formats are shared by every row and render a point's epoch-millisecond timestamp in the
     * default time zone.
     */
    public static final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy");

    private ListView lvTable;
    private TableBaseAdapter baTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);

        lvTable = (ListView) findViewById(R.id.lvTable);
        // The empty view shows while the adapter has no points.
        lvTable.setEmptyView(findViewById(R.id.tvTableEmpty));

        // Header: the time and date columns, then a column per parameter
        LinearLayout llHeader = (LinearLayout) findViewById(R.id.llTableHeader);
        // Header cells are appended after what the layout already holds, in the order
        // getParameters returns, which is the same order the rows use for their cells.
        for (Parameter parameter : mStatisticable.getParameters())
            llHeader.addView(newCell(String.format("%s, %s", parameter.mSymbol, parameter.mUnit)));

        reload();
    }

    @Override
    protected void showPoints() {
        baTable = new TableBaseAdapter(mStatisticable.getParameters(), mPoints);
        lvTable.setAdapter(baTable);
    }

    private TextView newCell(String text) {
        TextView textView = new TextView(this);
        // Width 0 with weight 1 splits the leftover width equally among all such cells; this is
        // what keeps header and row columns aligned.
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textView.setText(text);
        return textView;
    }

    class TableBaseAdapter extends BaseAdapter {

        private ArrayList<Parameter> mParameters;
        private ArrayList<StatisticPoint> mPoints;

        TableBaseAdapter(ArrayList<Parameter> parameters, ArrayList<StatisticPoint> points) {
            mParameters = parameters;
            mPoints = points;
        }

        @Override
        public int getCount() {
            // One row per point; an empty list brings up the empty view.
            return mPoints.size();
        }

        @Override
        public Object getItem(int position) {
            return mPoints.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder vh;
            if (convertView != null) {
                vh = (RowViewHolder) convertView.getTag();
            } else {
                // The row layout's root is cast to LinearLayout below, so it must be one; value
                // cells are appended after the time and date views.
                convertView = LayoutInflater.from(TableActivity.this).inflate(R.layout.listitem_table_row, parent, false);
                vh = new RowViewHolder();
                vh.mTime = (TextView) convertView.findViewById(R.id.tvTime);
                vh.mDate = (TextView) convertView.findViewById(R.id.tvDate);
                vh.mValues = new ArrayList<>();
                // Cells are created only for a new row. A recycled row already has one cell per
                // parameter, and this adapter's parameter list stays the same.
                for (int i = 0; i < mParameters.size(); i++) {
                    TextView tvValue = newCell("");
                    ((LinearLayout) convertView).addView(tvValue);
                    vh.mValues.add(tvValue);
                }
                convertView.setTag(vh);
            }

            StatisticPoint point = mPoints.get(position);
            vh.mTime.setText(mTimeFormat.format(point.mTimestamp));
            vh.mDate.setText(mDateFormat.format(point.mTimestamp));
            for (int i = 0; i < mParameters.size(); i++) {
                Parameter parameter = mParameters.get(i);
                // Values are keyed by parameter GUID; a point with no key for this parameter
                // yields null.
                Float value = point.mMeasures.get(parameter.mGUID);
                TextView tvValue = vh.mValues.get(i);
                // A missing value is an error point
                if (value == null) {
                    tvValue.setText(R.string.structure_error_value);
                    // The colour is reset in both branches so that a recycled cell that was red
                    // does not stay red.
                    tvValue.setTextColor(vh.mTime.getTextColors());
                } else {
                    tvValue.setText(parameter.formatValue(value.floatValue()));
                    // Red when the parameter reports this value as violating a threshold,
                    // otherwise the time cell's normal colours.
                    if (parameter.isThresholdViolated(value))
                        tvValue.setTextColor(Color.RED);
                    else
                        tvValue.setTextColor(vh.mTime.getTextColors());
                }
            }

            return convertView;
        }
    }

    class RowViewHolder {
        public TextView mTime;
        public TextView mDate;
        public ArrayList<TextView> mValues;
    }
}
