/*
 * Drives DeviceActivity under Robolectric for each instrument family against StandInInstrument,
 * checking the information, statistic download, reset and settings jobs and their errors. open
 * saves a Device, connects the instrument the way its type is reached and launches the screen.
 * click presses a button, runs the started services, then idles until the read-information button
 * is enabled again, which is how the tests detect the end of an operation. Rows are read straight
 * from the list adapters without any layout. Tests change the instrument's memory arrays before
 * clicking and afterwards check the rows, toasts, dialogs, stored points and the instrument's
 * memory.
 */
package ru.taltenor.eksisandroidlab;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;

import ru.taltenor.eksisandroidlab.stubs.AndroidHost;
import ru.taltenor.eksisandroidlab.stubs.InstrumentMemories;
import ru.taltenor.eksisandroidlab.stubs.StandInInstrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The instrument screen (jobs 9 to 14) through DeviceActivity, DeviceIntentService, the
 * downloaders and the exchange threads, against the instrument stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InstrumentScreenTest {

    /**
     * One serial used for every instrument opened here.
     */
    private static final String SERIAL = "24011234";

    private Application mApp;
    private StandInInstrument mInstrument;
    private Device mDevice;
    private DeviceActivity mActivity;
    private ActivityController<DeviceActivity> mController;

    /**
     * Bluetooth is switched on for every test; one test turns it off again to check the enable
     * request.
     */
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    // Saves an instrument of the type, attaches its stand-in as the family is reached, opens its screen
    private void open(int type) {
        open(type, true, true);
    }

    /**
     * Types 5 to 11 go over USB, and the UsbDevice is put in the intent with or without
     * permission. Type 14 and above is bonded over LE. Any other type is classic, bonded or only
     * discovered, depending on bonded. For example, type 12 bonded gives RFCOMM with the bonded
     * address as MAC. The device is saved before the screen is built.
     */
    private void open(int type, boolean usbPermission, boolean bonded) {
        mInstrument = new StandInInstrument(type, SERIAL);
        mDevice = DeviceFactory.CreateDevice(mApp, type);
        mDevice.mSerial = SERIAL;
        Intent intent = new Intent(mApp, DeviceActivity.class);
        if (type >= 5 && type <= 11) {
            mDevice.mExchangeInterface = Device.ExchangeInterface.eiUSB;
            intent.putExtra(UsbDevice.class.getName(), mInstrument.attachUsb(usbPermission));
        }
        else {
            BluetoothDevice bluetoothDevice = type >= 14 ? mInstrument.bondLe() : bonded ? mInstrument.bondClassic() : mInstrument.discoverClassic();
            mDevice.mMAC = bluetoothDevice.getAddress();
            mDevice.mExchangeInterface = type >= 14 ? Device.ExchangeInterface.eiGATT : Device.ExchangeInterface.eiRFCOMM;
        }
        DeviceFactory.SaveDevice(mApp, mDevice);
        intent.putExtra(Device.class.getName(), mDevice);
        mController = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
        mActivity = mController.get();
    }

    // Clicks a button of the screen and runs the service until the screen is idle again
    private void click(int buttonId) {
        mActivity.findViewById(buttonId).performClick();
        runService();
    }

    /**
     * IdleUntil's check is the read-information button being enabled again; the assert fails if
     * that does not happen within 20000 units.
     */
    private void runService() {
        AndroidHost.RunStartedServices();
        assertTrue(AndroidHost.IdleUntil(() -> mActivity.findViewById(R.id.btReadInformation).isEnabled(), 20000));
    }

    /**
     * Asks the adapter for a fresh view with no convertView, so it works without laying out the
     * list, and reads its tvValue text.
     */
    private String row(int listId, int position) {
        ListView list = mActivity.findViewById(listId);
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.tvValue)).getText().toString();
    }

    private int count(int listId) {
        return ((ListView) mActivity.findViewById(listId)).getAdapter().getCount();
    }

    /**
     * Clicks with a freshly built view, as row does.
     */
    private void clickRow(int listId, int position) {
        ListView list = mActivity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    // Answers yes to the reset prompt and runs the reset
    private void confirmReset() {
        // The idle lets the dialog's click handler start the reset before the service is run.
        assertTrue(AndroidHost.LatestDialogText().contains(mApp.getString(R.string.confirmation_statistic_reset)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.Idle();
        runService();
        assertToast(R.string.statistic_reset_success);
    }

    // The screen's toast (the service's own progress toasts may be shown after it)
    private void assertToast(int stringId) {
        assertTrue(ShadowToast.showedToast(mApp.getString(stringId)));
    }

    /**
     * Reloads the device by GUID so the points stored by the service are seen, taking the first
     * channel's points over the whole time range in ascending order.
     */
    private ArrayList<StatisticPoint> points() {
        Device device = DeviceFactory.LoadDevice(mApp, mDevice.mGUID);
        return device.mChannels.get(0).getPoints(mApp, 0, Long.MAX_VALUE, "ASC");
    }

    // Job 9: measures, status, battery and memory usage, as the stand-in holds them
    @Test
    public void readInformationShowsMeasuresStatusBatteryAndMemory() {
        open(9);
        // The 0x42 flag and a clock one hour behind are expected to appear as the two status lines
        // below.
        ByteBuffer r = ByteBuffer.wrap(mInstrument.mMemoryR).order(ByteOrder.LITTLE_ENDIAN);
        r.putShort(0x42, (short) 0x0001);
        r.position(0x1E);
        r.put(InstrumentMemories.Clock(Calendar.getInstance().getTimeInMillis() - 3600000));
        // The pointer kept at 0x18 drives the memory usage row: 100 * pointer / RING_BUFFER_SIZE,
        // so a pointer at a quarter of the buffer reads "25.0 %".
        int pointer = r.getInt(0x18);

        click(R.id.btReadInformation);

        String measures = row(R.id.lvInformation, InformationBaseAdapter.INDEX_MEASURES);
        assertTrue(measures, measures.startsWith("T 23.5") && measures.contains(", H 45"));
        assertEquals(mApp.getString(R.string.temperature_fail) + "\n" + mApp.getString(R.string.datetime_fail),
                row(R.id.lvInformation, InformationBaseAdapter.INDEX_STATUS));
        assertEquals("87 %", row(R.id.lvInformation, InformationBaseAdapter.INDEX_BATTERY));
        assertEquals(String.format("%.1f %%", 100.0 * pointer / InstrumentMemories.RING_BUFFER_SIZE), row(R.id.lvInformation, InformationBaseAdapter.INDEX_MEMORY_USAGE));
        assertTrue(mActivity.findViewById(R.id.btDownloadStatistic).isEnabled());
    }

    // Job 10 and reset after a download (job 11): progress, points stored, reset prompt
    @Test
    public void downloadStatisticStoresPointsAndOffersReset() {
        open(1);
        click(R.id.btReadInformation);
        // Toasts are counted before the download, so at least three new ones must appear during
        // it.
        int shown = ShadowToast.shownToastCount();

        click(R.id.btDownloadStatistic);

        assertTrue(ShadowToast.shownToastCount() - shown >= 3);
        assertToast(R.string.statistic_downloaded);
        ArrayList<StatisticPoint> points = points();
        // Every record is stored. Temperatures of 20.0 and 22.0 are expected for points 0 and 2,
        // and timestamps are PERIOD seconds apart, compared in milliseconds.
        assertEquals(InstrumentMemories.POINTS, points.size());
        Parameter temperature = mDevice.getParameter(0);
        assertEquals(20.0f, points.get(0).mMeasures.get(temperature.mGUID), 0.01f);
        assertEquals(22.0f, points.get(2).mMeasures.get(temperature.mGUID), 0.01f);
        assertEquals(InstrumentMemories.PERIOD * 1000L, points.get(1).mTimestamp - points.get(0).mTimestamp);

        confirmReset();
        // After the reset, the pointer at 0x18 is zero and the row reads "0.0 %".
        assertEquals(0, ByteBuffer.wrap(mInstrument.mMemoryR).order(ByteOrder.LITTLE_ENDIAN).getInt(0x18));
        assertEquals("0.0 %", row(R.id.lvInformation, InformationBaseAdapter.INDEX_MEMORY_USAGE));
    }

    // Job 10 with the screen left while the download runs: its answer still reaches the screen
    @Test
    public void downloadAnswerReachesTheScreenLeftWhileItRan() {
        open(1);
        click(R.id.btReadInformation);
        // performClick without runService, so the service only runs after the screen has been
        // stopped.
        mActivity.findViewById(R.id.btDownloadStatistic).performClick();
        mController.pause().stop();

        runService();
        // The answer produced while the screen was stopped must still show its toast and the reset
        // prompt when the screen returns.
        mController.restart().start().resume();
        assertToast(R.string.statistic_downloaded);
        assertTrue(AndroidHost.LatestDialogText().contains(mApp.getString(R.string.confirmation_statistic_reset)));
    }

    // Job 10, types 12 to 15: a record stamped at the epoch (clock not set) is skipped whole
    @Test
    public void recordStampedAtTheEpochIsSkippedWhole() {
        open(12);
        // Stamps the first record at the epoch in memory F, so one point fewer is stored and the
        // first point stored carries the second record's values of 21 and 41.
        ByteBuffer.wrap(mInstrument.mMemoryF).order(ByteOrder.LITTLE_ENDIAN).putInt(0, InstrumentMemories.LocalSeconds(0));
        click(R.id.btReadInformation);

        click(R.id.btDownloadStatistic);
        ArrayList<StatisticPoint> points = points();
        assertEquals(InstrumentMemories.POINTS - 1, points.size());
        assertEquals(21.0f, points.get(0).mMeasures.get(mDevice.getParameter(0).mGUID), 0.01f);
        assertEquals(41.0f, points.get(0).mMeasures.get(mDevice.getParameter(1).mGUID), 0.01f);
    }

    // Job 11 from the memory usage row and from the statistic tab's last row
    @Test
    public void resetFromMemoryUsageRowAndStatisticTab() {
        open(5);
        click(R.id.btReadInformation);
        clickRow(R.id.lvInformation, InformationBaseAdapter.INDEX_MEMORY_USAGE);
        confirmReset();
        // For type 5, the reset zeroes the value at 0x14.
        assertEquals(0, ByteBuffer.wrap(mInstrument.mMemoryR).order(ByteOrder.LITTLE_ENDIAN).getInt(0x14));

        // Setting a byte at 0x14 makes the usage nonzero again, so the second reset can be seen on
        // the settings tab.
        mInstrument.mMemoryR[0x14] = 0x40;
        click(R.id.btReadStatisticParameters);
        assertFalse(row(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_MEMORY_USAGE).equals("0.0 %"));
        clickRow(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_MEMORY_USAGE);
        confirmReset();
        assertEquals(0, mInstrument.mMemoryR[0x14]);
        assertEquals("0.0 %", row(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_MEMORY_USAGE));
    }

    // Job 12: the six rows, a value the family lacks shown as absent
    @Test
    public void readSettingsShowsEveryRowTheFamilyHas() {
        open(12);
        // The settings list is empty until settings are read.
        assertEquals(0, count(R.id.lvStatisticParameters));

        click(R.id.btReadStatisticParameters);

        // Six rows; write-on is absent for this family, so its row shows the absent value.
        assertEquals(6, count(R.id.lvStatisticParameters));
        assertEquals("300 s", row(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_PERIOD));
        assertEquals(mApp.getString(R.string.statistic_type_cyclic), row(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_STATISTIC_TYPE));
        assertEquals(mApp.getString(R.string.absent_value), row(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_WRITE_ON));
        assertEquals(mApp.getString(R.string.yes), row(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_WRITE_IN_SLEEP_MODE));
        assertTrue(mActivity.findViewById(R.id.btWriteStatisticParameters).isEnabled());
    }

    // Job 13: period clamped, toggles, written and read back (types 12 to 15 keep them in bits 13 and 12)
    @Test
    public void changedSettingsAreWrittenAndReadBack() {
        open(13);
        click(R.id.btReadStatisticParameters);

        setPeriod("99999");
        clickRow(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_STATISTIC_TYPE);
        clickRow(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_WRITE_IN_SLEEP_MODE);
        click(R.id.btWriteStatisticParameters);
        assertToast(R.string.statistic_settings_written);

        click(R.id.btReadStatisticParameters);

        // The 99999 entered is read back as 64799, and both toggled rows come back flipped.
        assertEquals("64799 s", row(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_PERIOD));
        assertEquals(mApp.getString(R.string.statistic_type_linear), row(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_STATISTIC_TYPE));
        assertEquals(mApp.getString(R.string.no), row(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_WRITE_IN_SLEEP_MODE));
    }

    // Enters a period in the period row's dialog
    private void setPeriod(String text) {
        clickRow(R.id.lvStatisticParameters, StatisticBaseAdapter.INDEX_PERIOD);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.Idle();
    }

    /**
     * Depth-first search of the view tree, returning the first EditText or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    // Job 14: Bluetooth off asks to enable it
    @Test
    public void bluetoothOffAsksToEnableIt() {
        open(3);
        // With the adapter off, clicking a button starts the system's enable request for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.btReadInformation);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());
    }

    // Job 14: an instrument that is not bonded gives the hint
    @Test
    public void unbondedInstrumentGivesTheHint() {
        // bonded false leaves the classic instrument discovered but not bonded.
        open(1, true, false);
        click(R.id.btReadStatisticParameters);
        assertToast(R.string.not_paired_hint);
    }

    // Job 14: missing USB permission is asked for again
    @Test
    public void missingUsbPermissionIsAskedAgain() {
        // Type 11 over USB without permission; the click must make the instrument see a new
        // permission request.
        open(11, false, true);
        click(R.id.btReadInformation);
        assertTrue(mInstrument.mPermissionRequested);
    }

    // Job 14: an instrument that does not answer gives the connection error
    @Test
    public void silentInstrumentGivesConnectionError() {
        open(7);
        // The instrument stops answering, so the read ends with the connection error toast.
        mInstrument.mSilent = true;
        click(R.id.btReadInformation);
        assertToast(R.string.device_connection_error);
    }

    // Job 14: records holding pressure on an instrument without a pressure parameter can't be parsed
    @Test
    public void statisticThatCannotBeParsedGivesParseError() {
        open(3);
        mInstrument.mMemoryI[0x1001] |= 0x08;
        click(R.id.btReadInformation);
        click(R.id.btDownloadStatistic);
        assertToast(R.string.error_parsing_statistic);
        // A failed parse stores no points at all.
        assertEquals(0, points().size());
    }

    // Each family's register layout once: information, download and parse, reset, settings written and read back
    @Test
    public void everyFamilyReadsDownloadsResetsAndWritesSettings() {
        // One type from each family, each opened afresh with its own device and instrument.
        for (int type : new int[] { 1, 3, 5, 9, 11, 12, 14 }) {
            String family = "type " + type;
            open(type);

            click(R.id.btReadInformation);
            // Reading information leaves the device with two parameters; type 11 shows a CH4
            // measure first, the others temperature.
            assertEquals(family, 2, DeviceFactory.LoadDevice(mApp, mDevice.mGUID).getParameters().size());
            String measures = row(R.id.lvInformation, InformationBaseAdapter.INDEX_MEASURES);
            assertTrue(family + ": " + measures, measures.startsWith(type == 11 ? "CH4 1.2" : "T 23.5"));
            assertEquals(family, "OK", row(R.id.lvInformation, InformationBaseAdapter.INDEX_STATUS));

            click(R.id.btDownloadStatistic);
            assertToast(R.string.statistic_downloaded);
            assertEquals(family, InstrumentMemories.POINTS, points().size());
            confirmReset();
            click(R.id.btReadInformation);
            assertEquals(family, "0.0 %", row(R.id.lvInformation, InformationBaseAdapter.INDEX_MEMORY_USAGE));

            click(R.id.btReadStatisticParameters);
            String[] before = settingsRows();
            assertEquals(family, "300 s", before[StatisticBaseAdapter.INDEX_PERIOD]);
            setPeriod("600");
            // Clicks every row from the statistic type row to the write-in-sleep-mode row,
            // toggling each value the family has.
            for (int position = StatisticBaseAdapter.INDEX_STATISTIC_TYPE; position <= StatisticBaseAdapter.INDEX_WRITE_IN_SLEEP_MODE; position++)
                clickRow(R.id.lvStatisticParameters, position);
            click(R.id.btWriteStatisticParameters);
            click(R.id.btReadStatisticParameters);
            String[] after = settingsRows();
            assertEquals(family, "600 s", after[StatisticBaseAdapter.INDEX_PERIOD]);
            for (int position = StatisticBaseAdapter.INDEX_STATISTIC_TYPE; position <= StatisticBaseAdapter.INDEX_WRITE_IN_SLEEP_MODE; position++)
                assertEquals(family + " row " + position, before[position].equals(mApp.getString(R.string.absent_value)), before[position].equals(after[position]));

            // The screen is destroyed and the instrument detached, so the next type's open
            // attaches only its own instrument.
            mController.pause().stop().destroy();
            mInstrument.detach();
        }
    }

    /**
     * Reads the six settings rows by position 0 to 5, matching the INDEX_ constants used above.
     */
    private String[] settingsRows() {
        String[] rows = new String[6];
        for (int i = 0; i < rows.length; i++)
            rows[i] = row(R.id.lvStatisticParameters, i);
        return rows;
    }
}
