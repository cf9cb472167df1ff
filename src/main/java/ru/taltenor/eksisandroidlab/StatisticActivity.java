/*
 * Base for screens that show the points of a Statisticable over a period. A subclass may set
 * mPrinting, then calls reload, which loads the points and calls its showPoints. The period is
 * kept across recreation through the saved state. The menu and activity results are passed on to
 * Printing when it is set. choosePeriod chains two date dialogs and reloads after the second one.
 */
package ru.taltenor.eksisandroidlab;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Base of the graph, table and summary screens: holds the Statisticable of the intent, the chosen
 * period (all stored points by default) and its points, and lets the user pick the period.
 */
public abstract class StatisticActivity extends AppCompatActivity {

    protected Statisticable mStatisticable;
    protected long mBeginDate;
    protected long mEndDate;
    protected ArrayList<StatisticPoint> mPoints;
    // The print actions of a screen that prints, or null
    protected Printing mPrinting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Statisticable arrives as a Serializable extra keyed by its class name and is needed
        // here for the title.
        mStatisticable = (Statisticable) getIntent().getSerializableExtra(Statisticable.class.getName());
        if (savedInstanceState != null) {
            mBeginDate = savedInstanceState.getLong("mBeginDate");
            mEndDate = savedInstanceState.getLong("mEndDate");
        }
        else {
            // 0 and Long.MAX_VALUE mean no limit. choosePeriod checks for these exact values to
            // fall back to the stored points.
            mBeginDate = 0;
            mEndDate = Long.MAX_VALUE;
        }
        setTitle(mStatisticable.getTitle());
    }

    protected void onSaveInstanceState(Bundle pSavedInstanceState) {
        super.onSaveInstanceState(pSavedInstanceState);
        pSavedInstanceState.putLong("mBeginDate", mBeginDate);
        pSavedInstanceState.putLong("mEndDate", mEndDate);
    }

    // Reads the points of the chosen period and shows them
    protected void reload() {
        // Points are loaded in ascending order because GraphicView takes the first and last points
        // as its time range.
        mPoints = mStatisticable.getPoints(this, mBeginDate, mEndDate, "ASC");
        showPoints();
    }

    protected abstract void showPoints();

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        getMenuInflater().inflate(R.menu.menu_structure_period, pMenu);
        // The print items appear only if the subclass set mPrinting before the menu was created.
        if (mPrinting != null)
            mPrinting.onCreateOptionsMenu(pMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        if (pItem.getItemId() == R.id.action_choose_period) {
            choosePeriod();
            return true;
        }
        if (mPrinting != null && mPrinting.onOptionsItemSelected(pItem))
            return true;
        return super.onOptionsItemSelected(pItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPrinting != null)
            mPrinting.onActivityResult(requestCode, resultCode, data);
    }

    // Asks for the first day, then for the last day of the period; both days are included
    private void choosePeriod() {
        Calendar begin = Calendar.getInstance();
        // The first dialog starts at the current begin date, else at the first loaded point, else
        // at today.
        if (mBeginDate != 0)
            begin.setTimeInMillis(mBeginDate);
        else if (mPoints.size() > 0)
            begin.setTimeInMillis(mPoints.get(0).mTimestamp);

        DatePickerDialog.OnDateSetListener beginListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker pView, int pYear, int pMonth, int pDay) {
                final Calendar chosenBegin = Calendar.getInstance();
                // clear removes the time fields, so the begin is midnight at the start of the
                // chosen day in the default time zone.
                chosenBegin.clear();
                chosenBegin.set(pYear, pMonth, pDay);

                Calendar end = Calendar.getInstance();
                if (mEndDate != Long.MAX_VALUE)
                    end.setTimeInMillis(mEndDate);
                else if (mPoints.size() > 0)
                    end.setTimeInMillis(mPoints.get(mPoints.size() - 1).mTimestamp);

                DatePickerDialog.OnDateSetListener endListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker pView, int pYear, int pMonth, int pDay) {
                        Calendar chosenEnd = Calendar.getInstance();
                        chosenEnd.clear();
                        chosenEnd.set(pYear, pMonth, pDay);
                        // Moving to the next midnight and subtracting 1 ms makes the last day
                        // fully included. For example, choosing the 5th gives the 6th at
                        // 00:00:00.000 minus 1, which is the 5th at 23:59:59.999.
                        chosenEnd.add(Calendar.DAY_OF_MONTH, 1);
                        // Both dates are set only here. Dismissing the end dialog leaves the
                        // earlier period unchanged.
                        mBeginDate = chosenBegin.getTimeInMillis();
                        mEndDate = chosenEnd.getTimeInMillis() - 1;
                        reload();
                    }
                };
                DatePickerDialog endDialog = new DatePickerDialog(StatisticActivity.this, endListener,
                        end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
                endDialog.setTitle(R.string.structure_period_end);
                endDialog.show();
            }
        };
        DatePickerDialog beginDialog = new DatePickerDialog(this, beginListener,
                begin.get(Calendar.YEAR), begin.get(Calendar.MONTH), begin.get(Calendar.DAY_OF_MONTH));
        beginDialog.setTitle(R.string.structure_period_begin);
        beginDialog.show();
    }
}
