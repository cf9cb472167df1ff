/*
 * Drives the device screen's structure tab under Robolectric and checks what its popup menus lead
 * to: renaming a channel, editing a threshold, and opening graph, table and summary screens for a
 * whole channel or a single parameter. setUp saves a device with one channel and two parameters,
 * and store and storeTwoDays write measurements for them at fixed local times built by at. A test
 * opens the tab with openStructure, picks a popup item with channelMenu or parameterMenu, builds
 * the launched screen with started, and can narrow it to chosen days with choosePeriod. Two tests
 * set thresholds and check the summary's counts and durations and the table's red text.
 */
package ru.taltenor.eksisandroidlab;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Jobs 16 to 20: the structure tab's popup menus, thresholds, graph, table and summary
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StructureTabTest {

    private Context mContext;
    private Device mDevice;
    /**
     * The first two parameters of channel 0; tests on a single parameter use mTemperature, the one
     * parameterMenu opens.
     */
    private Parameter mTemperature;
    private Parameter mHumidity;

    /**
     * The device is saved so that it can be loaded again by GUID, which the rename and threshold
     * tests rely on.
     */
    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDevice = DeviceFactory.CreateDevice(mContext, DeviceFactory.IVTM7_M7_1);
        mDevice.mSerial = "00001234";
        DeviceFactory.SaveDevice(mContext, mDevice);
        mTemperature = mDevice.mChannels.get(0).mParameters.get(0);
        mHumidity = mDevice.mChannels.get(0).mParameters.get(1);
    }

    // 10 March 2024 at hh:mm local time, plus a day offset
    private static long at(int day, int hour, int minute) {
        // clear() zeros every field first, so seconds and milliseconds are 0 and each time is an
        // exact minute in the default time zone; day is set as the day of the month.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis();
    }

    private void store(long time, Float temperature, Float humidity) {
        HashMap<String, Float> measures = new HashMap<>();
        // A null value leaves that parameter out of the point; summaryRulesOnStoredPoints counts
        // such a point as an error.
        if (temperature != null) measures.put(mTemperature.mGUID, temperature);
        if (humidity != null) measures.put(mHumidity.mGUID, humidity);
        ArrayList<StatisticPoint> points = new ArrayList<>();
        points.add(new StatisticPoint(time, measures));
        // Each call inserts a one-point list; the required progress callback is ignored.
        SQLProvider.InsertStatisticPoints(mContext, mDevice, points, new SQLCallback() {
            public void onProgress(double progress) {}
        });
    }

    // Three points on 10 March, two on 12 March
    private void storeTwoDays() {
        // Five points in all, 3 on the earlier day and 2 on the later; the lowest humidity is 40
        // and the highest temperature 31, which the summary test looks for.
        store(at(10, 10, 0), 20f, 40f);
        store(at(10, 10, 1), 21f, 41f);
        store(at(10, 10, 2), 22f, 42f);
        store(at(12, 9, 0), 30f, 50f);
        store(at(12, 9, 1), 31f, 51f);
    }

    private DeviceActivity openStructure() {
        Intent intent = new Intent(mContext, DeviceActivity.class).putExtra(Device.class.getName(), mDevice);
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab 1 is the structure tab; idling lets the switch and the list layout finish, so
        // getChildAt finds the rows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void pick(int itemId) {
        // Calls the popup's listener directly with the item found by id, rather than clicking the
        // shown popup.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    // Long press on the channel, then the popup item
    private static void channelMenu(DeviceActivity activity, int itemId) {
        ExpandableListView elv = (ExpandableListView) activity.findViewById(R.id.elvStructure);
        // Position 0 is the channel's group row, and a long press on it opens the channel menu.
        elv.getOnItemLongClickListener().onItemLongClick(elv, elv.getChildAt(0), 0, elv.getItemIdAtPosition(0));
        pick(itemId);
    }

    // Click on the first parameter (temperature), then the popup item
    private static void parameterMenu(DeviceActivity activity, int itemId) {
        ExpandableListView elv = (ExpandableListView) activity.findViewById(R.id.elvStructure);
        // Position 1 is the first row under the channel, the first parameter; a plain click opens
        // the parameter menu.
        elv.performItemClick(elv.getChildAt(1), 1, elv.getItemIdAtPosition(1));
        pick(itemId);
    }

    @SuppressWarnings("unchecked")
    private static <T extends StatisticActivity> T started(Activity from, Class<T> type) {
        // Robolectric only records the launch, so the screen is built here from the recorded
        // intent after its class is checked.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // The period chooser: first day, then last day
    private static void choosePeriod(StatisticActivity activity, int firstDay, int lastDay) {
        shadowOf(activity).clickMenuItem(R.id.action_choose_period);
        for (int day : new int[] { firstDay, lastDay }) {
            // Each confirm leads to the next date step, so the latest dialog is always the one for
            // the current day.
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateDate(2024, Calendar.MARCH, day);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idles after each confirm so the next dialog can show and the screen can reload its
            // points for the new period.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type, or null if there is none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Counts only pixels exactly equal to color, so blended edge pixels do not count; the tests
     * therefore only require more than 100.
     */
    private static int pixels(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color) count++;
        return count;
    }

    @Test
    public void renameChannel() {
        DeviceActivity activity = openStructure();
        channelMenu(activity, R.id.rename);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is found by type anywhere in the dialog's view tree.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Cellar");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Checked both in storage and in the group row's tvCenter text, so the rename must be
        // saved and the list refreshed.
        assertEquals("Cellar", DeviceFactory.LoadDevice(mContext, mDevice.mGUID).mChannels.get(0).mName);
        View group = ((ExpandableListView) activity.findViewById(R.id.elvStructure)).getChildAt(0);
        assertEquals("Cellar", ((TextView) group.findViewById(R.id.tvCenter)).getText().toString());
    }

    @Test
    public void editThresholdIsKeptAfterReload() {
        DeviceActivity activity = openStructure();
        parameterMenu(activity, R.id.thresholds);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the thresholds dialog is expected to edit the first threshold, which is read
        // back below as mThresholds.get(0).
        dialog.getListView().performItemClick(null, 0, 0);

        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ThresholdSettingsActivity.class.getName(), forResult.intent.getComponent().getClassName());
        ThresholdSettingsActivity settings = Robolectric.buildActivity(ThresholdSettingsActivity.class, forResult.intent).setup().get();
        ((android.widget.CheckBox) settings.findViewById(R.id.cbThresholdActive)).setChecked(true);
        ((EditText) settings.findViewById(R.id.etThresholdValue)).setText("25.5");
        ((RadioGroup) settings.findViewById(R.id.rgThresholdType)).check(R.id.rbThresholdHigh);
        // Saving must set RESULT_OK and finish the settings screen, as the next two assertions
        // check.
        settings.findViewById(R.id.btSaveThreshold).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        // The result is passed back with null data; the list below must then show the saved
        // threshold.
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, null);

        ExpandableListView elv = (ExpandableListView) activity.findViewById(R.id.elvStructure);
        // Child 0 of group 0 is the first parameter; its first threshold must hold all three
        // entered values.
        Threshold threshold = ((Parameter) elv.getExpandableListAdapter().getChild(0, 0)).mThresholds.get(0);
        assertTrue(threshold.mActive);
        assertEquals(25.5f, threshold.mValue, 0f);
        assertEquals(Threshold.Type.HIGH, threshold.mType);
    }

    @Test
    public void graphOfChannelAndOfParameter() {
        storeTwoDays();
        DeviceActivity activity = openStructure();

        channelMenu(activity, R.id.graphic);
        GraphicActivity channelGraph = started(activity, GraphicActivity.class);
        // The channel graph holds all 5 stored points.
        assertEquals(5, channelGraph.mPoints.size());
        Bitmap bitmap = ((GraphicView) channelGraph.findViewById(R.id.gvGraphic)).drawBitmap(576, 300);
        // Colors 0 and 1 are the first two series; both drawn means each of the two parameters has
        // a line.
        assertTrue(pixels(bitmap, GraphicView.GetColor(0)) > 100);
        assertTrue(pixels(bitmap, GraphicView.GetColor(1)) > 100);

        parameterMenu(activity, R.id.graphic);
        GraphicActivity parameterGraph = started(activity, GraphicActivity.class);
        choosePeriod(parameterGraph, 12, 12);
        // Only the 2 points of the later day remain once the period is limited to it.
        assertEquals(2, parameterGraph.mPoints.size());
        bitmap = ((GraphicView) parameterGraph.findViewById(R.id.gvGraphic)).drawBitmap(576, 300);
        assertTrue(pixels(bitmap, GraphicView.GetColor(0)) > 100);
        // A single-parameter graph has no second series, so color 1 is absent.
        assertEquals(0, pixels(bitmap, GraphicView.GetColor(1)));
    }

    @Test
    public void tableOfChannelAndOfParameter() {
        storeTwoDays();
        DeviceActivity activity = openStructure();

        channelMenu(activity, R.id.table);
        TableActivity channelTable = started(activity, TableActivity.class);
        ListView lvTable = (ListView) channelTable.findViewById(R.id.lvTable);
        assertEquals(5, lvTable.getAdapter().getCount());
        // Row 3 is the fourth point in time order, the first of the later day, hence the 09:00:00
        // time.
        ViewGroup row = (ViewGroup) lvTable.getAdapter().getView(3, null, lvTable);
        assertEquals("09:00:00", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("12.03.2024", ((TextView) row.getChildAt(1)).getText().toString());
        // Cells 2 and 3 hold the two parameters' values, each formatted by its own parameter.
        assertEquals(mTemperature.formatValue(30f), ((TextView) row.getChildAt(2)).getText().toString());
        assertEquals(mHumidity.formatValue(50f), ((TextView) row.getChildAt(3)).getText().toString());

        parameterMenu(activity, R.id.table);
        TableActivity parameterTable = started(activity, TableActivity.class);
        choosePeriod(parameterTable, 10, 11);
        lvTable = (ListView) parameterTable.findViewById(R.id.lvTable);
        // Days 10 to 11 take in only the 3 points of the earlier day.
        assertEquals(3, lvTable.getAdapter().getCount());
        row = (ViewGroup) lvTable.getAdapter().getView(0, null, lvTable);
        // A parameter row has time, date and one value cell, one cell fewer than a channel row.
        assertEquals(3, row.getChildCount());
        assertEquals(mTemperature.formatValue(20f), ((TextView) row.getChildAt(2)).getText().toString());
    }

    @Test
    public void summaryOfChannelAndOfParameter() {
        storeTwoDays();
        DeviceActivity activity = openStructure();

        channelMenu(activity, R.id.summary);
        SummaryActivity channelSummary = started(activity, SummaryActivity.class);
        String text = ((TextView) channelSummary.findViewById(R.id.tvSummary)).getText().toString();
        // The channel summary covers both parameters; 31 is the highest temperature and 40 the
        // lowest humidity stored.
        assertTrue(text.contains(mTemperature.getTitle()));
        assertTrue(text.contains(mHumidity.getTitle()));
        assertTrue(text.contains(mTemperature.formatValue(31f)));
        assertTrue(text.contains(mHumidity.formatValue(40f)));

        parameterMenu(activity, R.id.summary);
        SummaryActivity parameterSummary = started(activity, SummaryActivity.class);
        choosePeriod(parameterSummary, 12, 12);
        text = ((TextView) parameterSummary.findViewById(R.id.tvSummary)).getText().toString();
        // Limited to one parameter and the later day: no humidity section, and the earlier day's
        // 20 is gone.
        assertFalse(text.contains(mHumidity.getTitle()));
        assertTrue(text.contains(mTemperature.formatValue(30f)));
        assertFalse(text.contains(mTemperature.formatValue(20f)));

        choosePeriod(parameterSummary, 11, 11);
        text = ((TextView) parameterSummary.findViewById(R.id.tvSummary)).getText().toString();
        // The middle day has no points, so the summary shows the no-data message.
        assertTrue(text.contains(mContext.getString(R.string.no_data_for_chosen_period)));
    }

    // Low 15 inactive, high 25 active; 20, error, 26, 24, 10 a minute apart
    @Test
    public void summaryRulesOnStoredPoints() {
        // The low threshold gets value 15 but its active flag stays as loaded, and the test
        // expects no line for it.
        Threshold low = mTemperature.mThresholds.get(0);
        low.mValue = 15f;
        ThresholdFactory.SaveThreshold(mContext, low);
        Threshold high = mTemperature.mThresholds.get(1);
        high.mActive = true;
        high.mValue = 25f;
        // High threshold 25 is active, and only the point 26 is above it.
        ThresholdFactory.SaveThreshold(mContext, high);
        store(at(10, 10, 0), 20f, 40f);
        store(at(10, 10, 1), null, 40f);
        store(at(10, 10, 2), 26f, 40f);
        store(at(10, 10, 3), 24f, 40f);
        store(at(10, 10, 4), 10f, 40f);

        // Reloaded from storage so the parameter carries the thresholds saved above.
        Parameter temperature = DeviceFactory.LoadDevice(mContext, mDevice.mGUID).mChannels.get(0).mParameters.get(0);
        // Every point from time 0 to Long.MAX_VALUE in ascending order, including the one with no
        // temperature.
        String text = new StatisticSummary(temperature, temperature.getPoints(mContext, 0, Long.MAX_VALUE, "ASC")).formatSummary(mContext);

        // The times of the first and last points, joined by CRLF, mark the period covered.
        assertTrue(text.contains("10:00:00 10.03.2024\r\n10:04:00 10.03.2024"));
        assertTrue(text.contains(String.format("%-5s: %s", mContext.getString(R.string.min), temperature.formatValue(10f))));
        // Average over the 4 valid values: (20 + 26 + 24 + 10) / 4 = 20; %-5s left-pads each label
        // to five characters.
        assertTrue(text.contains(String.format("%-5s: %s", mContext.getString(R.string.avg), temperature.formatValue(20.0))));
        assertTrue(text.contains(String.format("%-5s: %s", mContext.getString(R.string.max), temperature.formatValue(26f))));
        assertTrue(text.contains(mContext.getString(R.string.measures_count) + ": 4"));
        // The point with no temperature counts as one error lasting 00:01:00, the one-minute
        // spacing of the points.
        assertTrue(text.contains(mContext.getString(R.string.errors_count) + ": 1 (00:01:00)"));
        String threshold = mContext.getString(R.string.threshold);
        // Threshold 2 is the high one: one violation (26) lasting 00:01:00, shown with its value
        // and type letter.
        assertTrue(text.contains(String.format("%s 2 (%s, %s): 1 (00:01:00)", threshold, temperature.formatValue(25f), high.getTypeLetter(mContext))));
        // No line for threshold 1 even though 10 is below its 15.
        assertFalse(text.contains(threshold + " 1 ("));
    }

    @Test
    public void tableShowsViolatedValueInRed() {
        Threshold high = mTemperature.mThresholds.get(1);
        high.mActive = true;
        high.mValue = 25f;
        ThresholdFactory.SaveThreshold(mContext, high);
        store(at(10, 10, 0), 20f, 40f);
        store(at(10, 10, 1), 26f, 40f);
        // Reloaded so that the intent built by openStructure carries the saved threshold.
        mDevice = DeviceFactory.LoadDevice(mContext, mDevice.mGUID);

        DeviceActivity activity = openStructure();
        parameterMenu(activity, R.id.table);
        TableActivity table = started(activity, TableActivity.class);
        ListView lvTable = (ListView) table.findViewById(R.id.lvTable);
        TextView normal = (TextView) ((ViewGroup) lvTable.getAdapter().getView(0, null, lvTable)).getChildAt(2);
        TextView violated = (TextView) ((ViewGroup) lvTable.getAdapter().getView(1, null, lvTable)).getChildAt(2);
        // 26 is above the active high threshold 25, so its value cell is red, while the cell for
        // 20 is not.
        assertEquals(Color.RED, violated.getCurrentTextColor());
        assertNotEquals(Color.RED, normal.getCurrentTextColor());
    }
}
