package ru.taltenor.eksisandroidlab;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Supplier;

import ru.taltenor.eksisandroidlab.stubs.AndroidHost;
import ru.taltenor.eksisandroidlab.stubs.StandInBluetoothPrinter;
import ru.taltenor.eksisandroidlab.stubs.StandInUsbPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest {
    private static final String PRINTER_MAC = "66:55:44:33:22:11";
    /**
     * Summary text is encoded with this charset both to check the printed bytes and to predict
     * their count, so each Cyrillic letter of the channel name takes one byte.
     */
    private static final Charset WIN1251 = Charset.forName("Windows-1251");

    private Context mContext;
    /**
     * The parameter every opened screen shows; it is set in setUp and passed as the intent extra
     * in open.
     */
    private Parameter mParameter;

    /**
     * Runs before each test, so each test starts from the channel name and the points stored here.
     */
    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Device device = DeviceFactory.CreateDevice(mContext, DeviceFactory.IVTM7_M7_mUSB);
        Channel channel = device.mChannels.get(0);
        // A Cyrillic name makes the printed summary depend on the Windows-1251 encoding;
        // assertSummaryPrinted looks for it in the screen text.
        channel.mName = "Склад";
        // Saved so that screens reading the channel from storage show this name rather than the
        // one CreateDevice gave it.
        ChannelFactory.SaveChannel(mContext, channel);
        mParameter = device.getParameter(0);

        ArrayList<StatisticPoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            HashMap<String, Float> measures = new HashMap<>();
            // Values 20, 22.5 and 25 for i = 0, 1, 2, each 60000 ms (one minute) after the
            // previous one.
            measures.put(mParameter.mGUID, 20f + i * 2.5f);
            points.add(new StatisticPoint(1700000000000L + i * 60000L, measures));
        }
        // The call requires a progress callback, which is ignored here.
        SQLProvider.InsertStatisticPoints(mContext, device, points, new SQLCallback() {
            public void onProgress(double progress) { }
        });
    }

    /**
     * Takes the activity through create, start, resume and visible with the parameter as extra, so
     * its menu and views exist before a test clicks them.
     */
    private <T extends Activity> T open(Class<T> activityClass) {
        Intent intent = new Intent(mContext, activityClass);
        intent.putExtra(Statisticable.class.getName(), mParameter);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    // Clicks the menu item and waits for the print toast and for the printer to hold length bytes
    private void print(Activity activity, Supplier<byte[]> received, int length) {
        shadowOf(activity).clickMenuItem(R.id.action_print);
        // Waits for both the toast and the bytes, since either can come first; the test fails if
        // they are not both seen within 5000 ms.
        assertTrue(AndroidHost.IdleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && received.get().length >= length, 5000));
        assertEquals(mContext.getString(R.string.print_success), ShadowToast.getTextOfLatestToast());
        // The wait stopped at length or more bytes, so this exact check catches anything sent
        // after the expected bytes.
        assertEquals(length, received.get().length);
    }

    // Codepage, then the summary shown on the screen in Windows-1251, then a newline
    private void assertSummaryPrinted(SummaryActivity activity, byte[] bytes) {
        String summary = ((TextView) activity.findViewById(R.id.tvSummary)).getText().toString();
        assertTrue(summary.contains("Склад"));
        assertTrue(summary.contains("---"));
        // ESC t selects the printer's character code table; the third byte is the table number the
        // app sends.
        assertArrayEquals(new byte[] { 0x1B, 0x74, 73 }, Arrays.copyOfRange(bytes, 0, 3));
        // Everything between the three command bytes and the final newline must decode to the
        // screen text exactly.
        assertEquals(summary, new String(bytes, 3, bytes.length - 4, WIN1251));
        assertEquals(0x0A, bytes[bytes.length - 1]);
    }

    /**
     * Bytes a summary print should take: the encoded screen text plus 3 for the ESC t command and
     * 1 for the trailing newline, e.g. a 100-byte text gives 104.
     */
    private static int Summary1251Length(SummaryActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvSummary)).getText().toString().getBytes(WIN1251).length + 4;
    }

    @Test
    public void printsSummaryOnBluetoothPrinter() {
        StandInBluetoothPrinter printer = new StandInBluetoothPrinter(PRINTER_MAC);
        // Saving the printer first lets the print proceed without the chooser dialog that
        // printWithoutPrinterAsksToChooseOneAndRemembersBluetoothChoice sees.
        PrintPreferences.SaveLastPrinter(mContext, PrintPreferences.PRINTER_TYPE_BLUETOOTH, PRINTER_MAC);
        SummaryActivity activity = open(SummaryActivity.class);

        print(activity, printer::received, Summary1251Length(activity));
        assertSummaryPrinted(activity, printer.received());
    }

    @Test
    public void printsSummaryOnUsbPrinter() {
        StandInUsbPrinter printer = new StandInUsbPrinter();
        PrintPreferences.SaveLastPrinter(mContext, PrintPreferences.PRINTER_TYPE_USB, printer.mUsbDevice.getDeviceName());
        SummaryActivity activity = open(SummaryActivity.class);

        print(activity, printer::received, Summary1251Length(activity));
        assertSummaryPrinted(activity, printer.received());
    }

    // Each printer lost in the middle of the graph: the print is reported as failed
    @Test
    public void printerLostWhilePrintingGivesPrintFail() {
        StandInBluetoothPrinter bluetoothPrinter = new StandInBluetoothPrinter(PRINTER_MAC);
        // The limit of 1024 bytes set here is far below the 21609 bytes a default graph needs (8 +
        // 72 * 300 + 1).
        bluetoothPrinter.mSwitchOffAfter = 1024;
        StandInUsbPrinter usbPrinter = new StandInUsbPrinter();
        usbPrinter.mUnpluggedAfter = 1024;
        String[][] printers = { { PrintPreferences.PRINTER_TYPE_BLUETOOTH, PRINTER_MAC },
                { PrintPreferences.PRINTER_TYPE_USB, usbPrinter.mUsbDevice.getDeviceName() } };
        for (String[] printer : printers) {
            PrintPreferences.SaveLastPrinter(mContext, printer[0], printer[1]);
            GraphicActivity activity = open(GraphicActivity.class);
            // Clears the toast left by the previous iteration; otherwise the wait below would end
            // at once on the old one.
            ShadowToast.reset();

            shadowOf(activity).clickMenuItem(R.id.action_print);
            assertTrue(AndroidHost.IdleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
            // The printer type is the assertion message, so a failure names which printer did not
            // report print_fail.
            assertEquals(printer[0], mContext.getString(R.string.print_fail), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void printsGraphAsRasterImageOfTheSetSize() {
        StandInBluetoothPrinter printer = new StandInBluetoothPrinter(PRINTER_MAC);
        PrintPreferences.SaveLastPrinter(mContext, PrintPreferences.PRINTER_TYPE_BLUETOOTH, PRINTER_MAC);
        GraphicActivity activity = open(GraphicActivity.class);

        // Defaults: 576 x 300 dots, not rotated
        print(activity, printer::received, 8 + 72 * 300 + 1);
        byte[] bytes = printer.received();
        // GS v 0 raster header: mode 0, width 72 bytes (576 dots / 8) as low then high byte, then
        // height 300 as 0x2C, 0x01 (0x012C).
        assertArrayEquals(new byte[] { 0x1D, 0x76, 0x30, 0x00, 72, 0, 0x2C, 0x01 }, Arrays.copyOfRange(bytes, 0, 8));
        int black = 0;
        for (int i = 8; i < bytes.length - 1; i++) {
            // bitCount counts set bits, each a printed dot; the loop skips the 8 header bytes and
            // the final newline.
            black += Integer.bitCount(bytes[i] & 0xFF);
        }
        // The graph's lines and labels are black dots on a mostly white page
        assertTrue(black > 100 && black < 576 * 300 / 2);
        assertEquals(0x0A, bytes[bytes.length - 1]);
    }

    /**
     * Clicks the preference row at position, which opens its dialog or flips its switch, then
     * idles so the click is handled.
     */
    private static void ClickPreference(PreferenceActivity activity, int position) {
        ListView listView = activity.getListView();
        listView.performItemClick(null, position, listView.getItemIdAtPosition(position));
        AndroidHost.Idle();
    }

    /**
     * Types value into the EditTextPreference at position and confirms it with the positive
     * button, then idles so the change is stored.
     */
    private static void EnterPreference(PreferenceActivity activity, int position, String value) {
        ClickPreference(activity, position);
        EditTextPreference preference = (EditTextPreference) activity.getListView().getItemAtPosition(position);
        // The dialog exists only after ClickPreference has shown it; below it is cast to the
        // framework AlertDialog, not the support one imported above.
        Dialog dialog = preference.getDialog();
        preference.getEditText().setText(value);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.Idle();
    }

    @Test
    public void printSettingsScreenChangesTheImage() {
        StandInUsbPrinter printer = new StandInUsbPrinter();
        PrintPreferences.SaveLastPrinter(mContext, PrintPreferences.PRINTER_TYPE_USB, printer.mUsbDevice.getDeviceName());
        GraphicActivity activity = open(GraphicActivity.class);

        shadowOf(activity).clickMenuItem(R.id.action_print_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrintSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent without starting it, so the settings screen is
        // built here from that intent.
        PrintSettingsActivity settings = Robolectric.buildActivity(PrintSettingsActivity.class, intent).setup().get();
        AndroidHost.Idle();
        // Positions 0 to 3 are used as width, height, the rotate switch and the codepage; the
        // header and codepage checks below confirm that mapping.
        EnterPreference(settings, 0, "200");
        EnterPreference(settings, 1, "100");
        ClickPreference(settings, 2);
        EnterPreference(settings, 3, "17");

        PrintPreferences preferences = new PrintPreferences();
        preferences.load(mContext);
        // Read back from stored preferences to show that the settings screen saved the codepage
        // entered above.
        assertEquals(17, preferences.mWin1251CodepageIndex.intValue());

        // 200 x 100 turned by 90 degrees: 100 dots (13 bytes) wide, 200 high
        print(activity, printer::received, 8 + 13 * 200 + 1);
        // Header width 13 is 100 dots rounded up to whole bytes, and height 200 fits in the low
        // byte with 0 as the high byte.
        assertArrayEquals(new byte[] { 0x1D, 0x76, 0x30, 0x00, 13, 0, (byte) 200, 0 }, Arrays.copyOfRange(printer.received(), 0, 8));
    }

    @Test
    public void choosesUsbPrinterThroughScanScreen() {
        StandInUsbPrinter printer = new StandInUsbPrinter();
        // No last printer is saved in this test; the menu item below chooses one.
        SummaryActivity activity = open(SummaryActivity.class);

        shadowOf(activity).clickMenuItem(R.id.action_choose_usb_printer);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UsbScanActivity.class.getName(), request.intent.getComponent().getClassName());
        // The boolean extra is read with default true, so getting false shows it was really sent
        // as false.
        assertFalse(request.intent.getBooleanExtra("mTaltenorDevicesOnly", true));

        UsbScanActivity scan = Robolectric.buildActivity(UsbScanActivity.class, request.intent).setup().get();
        ListView lvFoundDevices = (ListView) scan.findViewById(R.id.lvFoundDevices);
        assertEquals(1, lvFoundDevices.getCount());
        lvFoundDevices.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // Delivers the scan's result intent back to the summary screen, whose result handling is
        // expected to save the chosen printer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());

        PrintPreferences.LastPrinter lastPrinter = PrintPreferences.LoadLastPrinter(mContext);
        assertEquals(PrintPreferences.PRINTER_TYPE_USB, lastPrinter.mPrinterType);
        assertEquals(printer.mUsbDevice.getDeviceName(), lastPrinter.mPrinterID);
    }

    @Test
    public void printWithoutPrinterAsksToChooseOneAndRemembersBluetoothChoice() {
        // Only the construction matters here; the scan below must find this printer in the list.
        new StandInBluetoothPrinter(PRINTER_MAC);
        // The shadow adapter is enabled before the summary screen opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SummaryActivity activity = open(SummaryActivity.class);

        shadowOf(activity).clickMenuItem(R.id.action_print);
        AndroidHost.Idle();
        // With no last printer saved, print opens a dialog asking to choose a printer instead of
        // printing.
        assertTrue(AndroidHost.LatestDialogText().contains(mContext.getString(R.string.choose_printer)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of that dialog is the choice that starts the Bluetooth scan, as the next
        // assertions check.
        dialog.getListView().performItemClick(null, 0, 0);

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothScanActivity.class.getName(), request.intent.getComponent().getClassName());
        assertFalse(request.intent.getBooleanExtra("mTaltenorDevicesOnly", true));

        BluetoothScanActivity scan = Robolectric.buildActivity(BluetoothScanActivity.class, request.intent).setup().get();
        ListView lvFoundDevices = (ListView) scan.findViewById(R.id.lvFoundDevices);
        // The found device shows up only after idling, so this waits up to 5000 ms for the single
        // row.
        assertTrue(AndroidHost.IdleUntil(() -> lvFoundDevices.getCount() == 1, 5000));
        lvFoundDevices.performItemClick(null, 0, 0);
        AndroidHost.Idle();
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // After the result is fed back, the last printer must be the Bluetooth one, stored by its
        // address.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());

        PrintPreferences.LastPrinter lastPrinter = PrintPreferences.LoadLastPrinter(mContext);
        assertEquals(PrintPreferences.PRINTER_TYPE_BLUETOOTH, lastPrinter.mPrinterType);
        assertEquals(PRINTER_MAC, lastPrinter.mPrinterID);
    }

    @Test
    public void imageHeaderPadsRowsToWholeBytes() {
        // Width 10 is not a multiple of 8, so each row needs 2 bytes with 6 padding bits.
        Bitmap bitmap = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // The single black dot: row 1 starts at byte 2, x = 9 falls in its second byte (index 3)
        // at bit 9 - 8 = 1 from the top, giving 0x80 >> 1 = 0x40.
        bitmap.setPixel(9, 1, Color.BLACK);

        ESCPOS.Image image = Utility.DecodeBitmap(bitmap);

        // Width 2 bytes and height 3 rows, each given as a low then a high byte.
        assertArrayEquals(new byte[] { 0x1D, 0x76, 0x30, 0x00, 2, 0, 3, 0 }, ESCPOS.ImageHeader(image));
        // All other bytes stay 0, since white pixels give clear bits.
        assertArrayEquals(new byte[] { 0, 0, 0, 0x40, 0, 0 }, image.mData);
    }

    @Test
    public void printPreferencesFallBackToDefaults() {
        // A width that is not a number must make load fall back to 576.
        PrintPreferences.SaveStringPreference(mContext, PrintPreferences.KEY_GRAPHIC_WIDTH, "wide");
        // A valid codepage number is expected back as stored, unlike the bad width.
        PrintPreferences.SaveStringPreference(mContext, PrintPreferences.KEY_WINDOWS1251_CODEPAGE, "46");

        PrintPreferences preferences = new PrintPreferences();
        preferences.load(mContext);

        assertEquals(576, preferences.mGraphicWidth.intValue());
        // Height and rotate were never saved, so their defaults 300 and false must apply.
        assertEquals(300, preferences.mGraphicHeight.intValue());
        assertFalse(preferences.mGraphicRotate);
        assertEquals(46, preferences.mWin1251CodepageIndex.intValue());
    }
}
