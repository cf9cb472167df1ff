/*
 * Runs under Robolectric against the app's real database and activities. The first tests drive
 * DevicesActivity as a user would: they save USB devices through DeviceFactory, build the activity
 * and lay out its list. They then tap, long-press, or click row buttons and menu items, and check
 * the list, the started intents and the stored data. The later tests call SQLProvider and the
 * factories directly to cover saving and loading whole device trees, destroying a device,
 * threshold violation, and storing and selecting statistic points. The helpers share the
 * application context, the main looper, and the latest dialog or popup menu.
 */
package ru.taltenor.eksisandroidlab;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device list's jobs through DevicesActivity, then the storage rules of SQLProvider and the
 * factories.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesListTest
{
    /**
     * All devices are saved and loaded through this application context; the first test expects
     * the store to be empty at its start.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Creates a device of the given type, gives it a serial and the USB interface, and saves it.
     * It returns the same object that tests later compare with what loads back.
     */
    private Device saveUsbDevice(int type, String serial)
    {
        Device d = DeviceFactory.CreateDevice(mContext, type);
        d.mSerial = serial;
        d.mExchangeInterface = Device.ExchangeInterface.eiUSB;
        DeviceFactory.SaveDevice(mContext, d);
        return d;
    }

    /**
     * Runs queued main-looper tasks so that dialog clicks and list updates posted there take
     * effect before the asserts.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(DevicesActivity activity)
    {
        // Without measure and layout the ListView has no child row views and getChildAt would
        // return null; 480 by 800 pixels gives room for the few rows these tests save.
        ListView listView = activity.findViewById(R.id.lvDevices);
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
        return listView;
    }

    /** A finger on the row, beside its button: down, held for holdMs, then up. */
    private static void touch(ListView listView, int position, long holdMs)
    {
        View row = listView.getChildAt(position);
        // The touch point is 10 pixels in from the row's left edge and halfway down it.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper clock by the hold time lets the list's pending tap or long-press
        // checks fire between down and up; the final second lets any click posted after up run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        listView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String rowText(ListView listView, int position, int id)
    {
        return ((TextView) listView.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of a view tree for the first EditText, returning null if there is none;
     * used to reach the rename dialog's input.
     */
    private static EditText findEditText(View view)
    {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                EditText e = findEditText(((ViewGroup) view).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    private static void confirmLatestDialog()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<String> tableNames()
    {
        List<String> names = new ArrayList<>();
        SQLProvider sql = new SQLProvider(mContext);
        // Collects the name of each table in the database so a test can compare the tables before
        // and after a change.
        Cursor c = sql.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext())
            names.add(c.getString(0));
        c.close();
        sql.close();
        return names;
    }

    // job 1

    @Test
    public void listShowsSavedInstrumentsOrEmptyHint()
    {
        // With nothing saved, the list is empty and the empty hint is visible.
        DevicesActivity empty = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        assertEquals(0, list(empty).getCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvDevicesListViewEmpty).getVisibility());

        saveUsbDevice(DeviceFactory.IVTM7_R02, "00000007");
        saveUsbDevice(DeviceFactory.IVTM7_M2DV, "00000003");

        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        ListView listView = list(activity);
        assertEquals(2, listView.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tvDevicesListViewEmpty).getVisibility());
        // Rows follow save order: row 0 is the first saved device, its corner shows the serial and
        // its centre the name, and row 1's description is its type in brackets.
        assertEquals("00000007", rowText(listView, 0, R.id.tvCorner));
        assertEquals("IVTM-7 R-02", rowText(listView, 0, R.id.tvCenter));
        assertEquals("[IVTM-7 M2-D-V]", rowText(listView, 1, R.id.tvDescription));
    }

    // job 5

    @Test
    public void renameThroughRowButtonIsSaved()
    {
        Device d = saveUsbDevice(DeviceFactory.IVTM7_R03, "00000011");
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();

        // The rename button is pressed directly, and the dialog's EditText is then filled and
        // confirmed; both the row and the stored device must show the new name.
        list(activity).getChildAt(0).findViewById(R.id.ibRenameDevice).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Warehouse");
        confirmLatestDialog();

        assertEquals("Warehouse", rowText(list(activity), 0, R.id.tvCenter));
        assertEquals("Warehouse", DeviceFactory.LoadDevice(mContext, d.mGUID).mName);
    }

    // job 6

    @Test
    public void deleteThroughLongPressRemovesInstrument()
    {
        Device d = saveUsbDevice(DeviceFactory.IVTM7_R03D, "00000012");
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        ListView listView = list(activity);

        // Holding past the long-press and tap timeouts plus 100 ms makes a long press, which opens
        // the popup menu. Its delete item is then invoked through its listener and the confirm
        // dialog accepted.
        touch(listView, 0, ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(R.id.delete_device));
        confirmLatestDialog();

        assertEquals(0, list(activity).getCount());
        assertNull(DeviceFactory.LoadDevice(mContext, d.mGUID));
    }

    // job 7

    @Test
    public void tapOpensInstrumentScreen()
    {
        saveUsbDevice(DeviceFactory.IVTM7_R02, "00000014");
        Device d = saveUsbDevice(DeviceFactory.IVTM7_R02D, "00000013");
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();

        // A 50 ms hold counts as a tap on row 1, the second saved device. The started intent must
        // target DeviceActivity and carry that device with its three parameters.
        touch(list(activity), 1, 50);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        Device opened = (Device) intent.getSerializableExtra(Device.class.getName());
        assertEquals(d.mGUID, opened.mGUID);
        assertEquals(3, opened.getParameters().size());
    }

    // job 8

    @Test
    public void aboutFromMenuShowsNameAndVersion()
    {
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        // The About menu item must start AboutActivity, which is then built from that same intent
        // to check its name and version texts.
        shadowOf(activity).clickMenuItem(R.id.action_about);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.app_name), ((TextView) about.findViewById(R.id.tvAboutName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tvAboutVersion)).getText().toString());
    }

    // storage rules

    // Walks the tree, checking each owner link, and lists what is stored, in order
    private static String describe(Device d)
    {
        // Each GUID, name, field and threshold value goes into one string, so equal strings mean
        // equal trees in the same order; %f prints each threshold value with six decimals.
        StringBuilder s = new StringBuilder(String.format("%s %d %s %s %s %s %b", d.mGUID, d.mType, d.mName, d.mSerial,
                d.mMAC, d.mExchangeInterface, d.mInitialized));
        for (Channel c : d.mChannels)
        {
            // assertSame fails unless the child points back to this exact parent object, not
            // merely an equal one.
            assertSame(d, c.mOwner);
            s.append("|C ").append(c.mGUID).append(' ').append(c.mName);
            for (Parameter p : c.mParameters)
            {
                assertSame(c, p.mOwner);
                s.append("|P ").append(String.format("%s %s %s %s %d", p.mGUID, p.mName, p.mSymbol, p.mUnit, p.mDecimal));
                for (Threshold t : p.mThresholds)
                {
                    assertSame(p, t.mOwner);
                    s.append("|T ").append(String.format("%s %s %b %f", t.mGUID, t.mType, t.mActive, t.mValue));
                }
            }
        }
        return s.toString();
    }

    @Test
    public void savedDevicesLoadBackEqual()
    {
        // d1 goes over RFCOMM with a MAC. d11 stays uninitialized until InitializeDevice runs with
        // a config word, after which the second threshold of its second parameter is activated and
        // saved.
        Device d1 = DeviceFactory.CreateDevice(mContext, DeviceFactory.IVTM7_M7_1);
        d1.mSerial = "00000021";
        d1.mMAC = "00:11:22:33:44:55";
        d1.mExchangeInterface = Device.ExchangeInterface.eiRFCOMM;
        DeviceFactory.SaveDevice(mContext, d1);

        Device d11 = saveUsbDevice(DeviceFactory.MAG6_PD, "00000022");
        assertFalse(DeviceFactory.LoadDevice(mContext, d11.mGUID).mInitialized);
        DeviceInformation information = new DeviceInformation();
        information.mConfigWord = BigInteger.valueOf(0x0500); // bits 8 and 10: methane, carbon dioxide
        DeviceFactory.InitializeDevice(mContext, d11, information);
        Threshold threshold = d11.getParameter(1).mThresholds.get(1);
        threshold.mActive = true;
        threshold.mValue = 2.5f;
        ThresholdFactory.SaveThreshold(mContext, threshold);

        // The load must return both devices in save order, each matching what was saved field by
        // field, including the changed threshold; loading d11 alone must give the same tree.
        ArrayList<Device> loaded = DevicesFactory.LoadDevices(mContext);
        assertEquals(2, loaded.size());
        assertEquals(describe(d1), describe(loaded.get(0)));
        assertEquals(describe(d11), describe(loaded.get(1)));
        assertEquals(2, loaded.get(0).getParameters().size());
        assertEquals(d11.getParameter(1).mName, loaded.get(1).getParameter(1).mName);
        assertTrue(loaded.get(1).getParameter(1).mThresholds.get(1).mActive);
        assertEquals(describe(d11), describe(DeviceFactory.LoadDevice(mContext, d11.mGUID)));
    }

    @Test
    public void destroyLeavesNothingOfTheDevice()
    {
        // The table list is taken after the kept device exists but before the gone device and its
        // statistic points are saved, so destroying the gone device must remove any table those
        // steps added.
        Device kept = saveUsbDevice(DeviceFactory.IVTM7_R02, "00000041");
        List<String> tablesBefore = tableNames();
        Device gone = saveUsbDevice(DeviceFactory.IVTM7_R02D, "00000042");
        HashMap<String, Float> measures = new HashMap<>();
        measures.put(gone.getParameter(0).mGUID, 21f);
        ArrayList<StatisticPoint> points = new ArrayList<>();
        points.add(new StatisticPoint(1000, measures));
        SQLProvider.InsertStatisticPoints(mContext, gone, points, new SQLCallback()
        {
            @Override
            public void onProgress(double progress)
            {
            }
        });

        // The device is destroyed as loaded back from storage, not as the object saved above.
        DeviceFactory.DestroyDevice(mContext, DeviceFactory.LoadDevice(mContext, gone.mGUID));

        assertEquals(tablesBefore, tableNames());
        ArrayList<Device> left = DevicesFactory.LoadDevices(mContext);
        assertEquals(1, left.size());
        assertEquals(kept.mGUID, left.get(0).mGUID);
    }

    @Test
    public void thresholdViolatedOnlyWhenActiveAndBeyondItsValue()
    {
        Threshold low = new Threshold();
        low.mType = Threshold.Type.LOW;
        low.mValue = 10f;
        low.mActive = true;
        Threshold high = new Threshold();
        high.mType = Threshold.Type.HIGH;
        high.mValue = 10f;
        high.mActive = true;

        // Both limits are 10 and the comparisons are strict: 9.9 breaks LOW and 10.1 breaks HIGH,
        // while 10 breaks neither. Once LOW is inactive, even -100 no longer breaks it.
        assertTrue(low.isThresholdViolated(9.9f));
        assertFalse(low.isThresholdViolated(10f));
        assertTrue(high.isThresholdViolated(10.1f));
        assertFalse(high.isThresholdViolated(10f));

        low.mActive = false;
        assertFalse(low.isThresholdViolated(-100f));
    }

    @Test
    public void statisticPointsKeptOnceAndSelectedByPeriodAndOrder()
    {
        // Builds four points a minute apart, at 60000 to 240000 ms. Each has temperature 20+i,
        // humidity 40+i except point 3, and a third parameter fixed at 750.
        Device d = saveUsbDevice(DeviceFactory.IVTM7_R02D, "00000051");
        Channel channel = d.mChannels.get(0);
        Parameter temperature = channel.mParameters.get(0);
        Parameter humidity = channel.mParameters.get(1);
        ArrayList<StatisticPoint> points = new ArrayList<>();
        for (int i = 1; i <= 4; i++)
        {
            HashMap<String, Float> measures = new HashMap<>();
            measures.put(temperature.mGUID, 20f + i);
            if (i != 3)
                measures.put(humidity.mGUID, 40f + i); // point 3 has a humidity error
            measures.put(channel.mParameters.get(2).mGUID, 750f);
            points.add(new StatisticPoint(i * 60000L, measures));
        }
        final ArrayList<Double> progress = new ArrayList<>();
        SQLCallback callback = new SQLCallback()
        {
            @Override
            public void onProgress(double fraction)
            {
                progress.add(fraction);
            }
        };

        SQLProvider.InsertStatisticPoints(mContext, d, points, callback);
        // Inserting the same points twice must still leave four stored, and the last progress
        // reported must be 1.0.
        SQLProvider.InsertStatisticPoints(mContext, d, points, callback);

        assertEquals(1.0, progress.get(progress.size() - 1), 0);
        assertEquals(4, channel.getPoints(mContext, 0, Long.MAX_VALUE, "ASC").size());

        // Both bounds are inclusive, so 120000 to 180000 selects points 2 and 3. DESC puts point 3
        // first, with temperature 23 and no humidity key; point 2 keeps all three measures.
        ArrayList<StatisticPoint> period = channel.getPoints(mContext, 120000, 180000, "DESC");
        assertEquals(2, period.size());
        assertEquals(180000, period.get(0).mTimestamp);
        assertEquals(23f, period.get(0).mMeasures.get(temperature.mGUID), 0);
        assertFalse(period.get(0).mMeasures.containsKey(humidity.mGUID));
        assertEquals(120000, period.get(1).mTimestamp);
        assertEquals(3, period.get(1).mMeasures.size());

        // Points read through one parameter carry only that parameter's measure: there are four
        // points, the first holds 41, and the third, the humidity error, has an empty map.
        ArrayList<StatisticPoint> own = humidity.getPoints(mContext, 0, Long.MAX_VALUE, "ASC");
        assertEquals(4, own.size());
        assertEquals(60000, own.get(0).mTimestamp);
        assertEquals(41f, own.get(0).mMeasures.get(humidity.mGUID), 0);
        assertEquals(1, own.get(0).mMeasures.size());
        assertTrue(own.get(2).mMeasures.isEmpty());
    }
}
