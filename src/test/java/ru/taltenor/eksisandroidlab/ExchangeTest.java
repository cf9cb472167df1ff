/*
 * Drives the app's activities under Robolectric against StandInInstrument to check adding
 * instruments through the scan screens, the list's and the instrument screen's answers to USB plug
 * events, the scan filters and block exchanges over USB, RFCOMM and GATT. The helpers lay out list
 * views and read each row's second text line, click rows, broadcast USB intents and save devices
 * straight through DeviceFactory. Each step that posts work is followed by AndroidHost.Idle, so
 * the assertions see a settled UI. A scan flow runs from a DevicesActivity menu item to the scan
 * activity it started, which is built from the captured intent; a row is then picked and the
 * scan's result is fed back to the list with receiveResult, as the system would deliver it.
 */
package ru.taltenor.eksisandroidlab;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.taltenor.eksisandroidlab.stubs.AndroidHost;
import ru.taltenor.eksisandroidlab.stubs.StandInInstrument;
import ru.taltenor.eksisandroidlab.stubs.StandInPorts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding instruments through the scan screens, USB plug events, and the exchanges over USB, RFCOMM
 * and GATT with the instrument stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    /**
     * Application context shared by every helper and test here, for the device store and for
     * building intents.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * A ListView creates no child views until it is measured and laid out, so this forces a 480 by
     * 1600 pixel layout first. Only rows that fit in that height become children and are returned.
     * A row without a text2 view gives an empty string, so indices still match positions.
     */
    private static List<String> rows(Activity activity, int listId) {
        ListView listView = activity.findViewById(listId);
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 1600);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView text2 = listView.getChildAt(i).findViewById(android.R.id.text2);
            rows.add(text2 != null ? text2.getText().toString() : "");
        }
        return rows;
    }

    /**
     * Calls rows first so that the child at position exists; a list that was never laid out has no
     * children to click. The position also serves as the item id. The idle afterwards runs
     * whatever the click handler posted.
     */
    private static void click(Activity activity, int listId, int position) {
        ListView listView = activity.findViewById(listId);
        rows(activity, listId);
        listView.performItemClick(listView.getChildAt(position), position, position);
        AndroidHost.Idle();
    }

    /**
     * The device travels in EXTRA_DEVICE, the extra that USB attach and detach receivers read.
     * Idling afterwards lets the registered receivers run before the caller asserts.
     */
    private static void sendUsb(String action, UsbDevice usbDevice) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        AndroidHost.Idle();
    }

    /**
     * The MAC is null for USB instruments. The saved object is returned so a test can also pass it
     * to a screen in an intent.
     */
    private Device saveDevice(int type, String serial, Device.ExchangeInterface exchangeInterface, String mac) {
        Device device = DeviceFactory.CreateDevice(mContext, type);
        device.mSerial = serial;
        device.mMAC = mac;
        device.mExchangeInterface = exchangeInterface;
        DeviceFactory.SaveDevice(mContext, device);
        return device;
    }

    /** Opens the scan activity the list started, picks the row showing serial and hands its result back. */
    private void scanAndPick(ActivityController<DevicesActivity> list, Class<? extends Activity> scanClass, String serial) {
        // Consumes the next started-for-result intent, so each call must follow exactly one menu
        // selection or list tap that started a scan.
        Intent request = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        assertEquals(scanClass.getName(), request.getComponent().getClassName());
        // The scan is built with the very intent the list sent, so extras such as mFilter and
        // mEnlisted reach it.
        Activity scan = Robolectric.buildActivity(scanClass, request).setup().get();
        AndroidHost.Idle();
        // The row is found by serial rather than by a fixed index, because the scan's row order is
        // not fixed.
        assertTrue(rows(scan, R.id.lvFoundDevices).contains(serial));
        click(scan, R.id.lvFoundDevices, rows(scan, R.id.lvFoundDevices).indexOf(serial));
        ShadowActivity shadowScan = shadowOf(scan);
        // Picking a row must finish the scan; its result code and result intent are then handed to
        // the list by the next line.
        assertTrue(scan.isFinishing());
        shadowOf(list.get()).receiveResult(request, shadowScan.getResultCode(), shadowScan.getResultIntent());
        AndroidHost.Idle();
    }

    // jobs

    @Test
    public void addUsbInstrumentThroughScan() {
        new StandInInstrument(5, "10203040").attachUsb(false); // access asked for and allowed on the scan screen
        ActivityController<DevicesActivity> list = Robolectric.buildActivity(DevicesActivity.class).setup();
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_add_usb_device));

        scanAndPick(list, UsbScanActivity.class, "10203040");
        // The expected text holds the dialog's title and its message on two lines.
        assertEquals("New instrument\nAdd the instrument with serial 10203040?", AndroidHost.LatestDialogText());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.Idle();

        // Confirming the dialog stores exactly one device, with the type reported by the
        // instrument and the USB interface; the rename dialog follows.
        ArrayList<Device> devices = DevicesFactory.LoadDevices(mContext);
        assertEquals(1, devices.size());
        assertEquals(5, devices.get(0).mType);
        assertEquals("10203040", devices.get(0).mSerial);
        assertEquals(Device.ExchangeInterface.eiUSB, devices.get(0).mExchangeInterface);
        assertTrue(AndroidHost.LatestDialogText().startsWith("Rename instrument"));
    }

    @Test
    public void unknownUsbTypeGivesErrorBoxAndSavesNothing() {
        // Type 0 is one the app does not support; permission is already granted, so the flow goes
        // straight to the add prompt.
        new StandInInstrument(0, "10203041").attachUsb(true);
        ActivityController<DevicesActivity> list = Robolectric.buildActivity(DevicesActivity.class).setup();
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_add_usb_device));

        scanAndPick(list, UsbScanActivity.class, "10203041");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.Idle();

        // Accepting the prompt for an unsupported type leaves an error box instead of a stored
        // device.
        assertEquals("Error\nThis instrument type is not supported.", AndroidHost.LatestDialogText());
        assertTrue(DevicesFactory.LoadDevices(mContext).isEmpty());
    }

    @Test
    public void addBluetoothInstrumentsThroughScan() {
        // The classic instrument is only discovered, not bonded, while the LE one is bonded before
        // the list opens.
        StandInInstrument classic = new StandInInstrument(12, "11223344");
        classic.discoverClassic();
        StandInInstrument le = new StandInInstrument(14, "55667788");
        le.bondLe();
        ActivityController<DevicesActivity> list = Robolectric.buildActivity(DevicesActivity.class).setup();

        // Picking the discovered classic one bonds it before it is handed back.
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_add_bluetooth_device));
        scanAndPick(list, BluetoothScanActivity.class, "11223344");
        // After the pick, the classic instrument's address is found among the bonded devices.
        assertNotNull(BluetoothProvider.SearchForBondedDevice(classic.mBluetoothDevice.getAddress()));
        assertTrue(AndroidHost.LatestDialogText().startsWith("Rename instrument"));

        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_add_bluetooth_device));
        scanAndPick(list, BluetoothScanActivity.class, "55667788");

        ArrayList<Device> devices = DevicesFactory.LoadDevices(mContext);
        assertEquals(2, devices.size());
        // The stored order is not fixed, so each device is matched by its serial and checked for
        // type, MAC and interface.
        for (Device device : devices) {
            boolean isClassic = device.mSerial.equals("11223344");
            assertEquals(isClassic ? 12 : 14, device.mType);
            assertEquals(isClassic ? classic.mBluetoothDevice.getAddress() : le.mBluetoothDevice.getAddress(), device.mMAC);
            assertEquals(isClassic ? Device.ExchangeInterface.eiRFCOMM : Device.ExchangeInterface.eiGATT, device.mExchangeInterface);
        }
    }

    @Test
    public void usbAttachOnTheList() {
        saveDevice(7, "12121212", Device.ExchangeInterface.eiUSB, null);
        ActivityController<DevicesActivity> list = Robolectric.buildActivity(DevicesActivity.class).setup();

        // A saved serial plugged in with permission opens DeviceActivity, which gets the Device as
        // a serializable extra keyed by the class name.
        sendUsb(UsbManager.ACTION_USB_DEVICE_ATTACHED, new StandInInstrument(7, "12121212").attachUsb(true));
        Intent opened = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("12121212", ((Device) opened.getSerializableExtra(Device.class.getName())).mSerial);

        // Permission is asked for first, then the new serial is offered.
        sendUsb(UsbManager.ACTION_USB_DEVICE_ATTACHED, new StandInInstrument(8, "34343434").attachUsb(false));
        assertEquals("New instrument\nAdd the instrument with serial 34343434?", AndroidHost.LatestDialogText());

        // From here on the USB permission request is refused, so the list shows a toast instead of
        // a prompt.
        StandInPorts.sGrantUsbPermission = false;
        sendUsb(UsbManager.ACTION_USB_DEVICE_ATTACHED, new StandInInstrument(9, "56565656").attachUsb(false));
        assertEquals("Allow access to the USB instrument and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnUnbondedInstrumentScansForItsSerial() {
        StandInInstrument instrument = new StandInInstrument(12, "77889900");
        // Bonding first gives the instrument a known address for the saved device; detaching and
        // rediscovering it then leaves it visible to a scan but not bonded.
        instrument.bondClassic();
        saveDevice(12, "77889900", Device.ExchangeInterface.eiRFCOMM, instrument.mBluetoothDevice.getAddress());
        // A second saved device gives the list two rows.
        saveDevice(1, "99999999", Device.ExchangeInterface.eiRFCOMM, "00:99:99:99:99:01");
        instrument.detach();
        instrument.discoverClassic();
        ActivityController<DevicesActivity> list = Robolectric.buildActivity(DevicesActivity.class).setup();

        // The row is taken to follow the LoadDevices order.
        int position = DevicesFactory.LoadDevices(mContext).get(0).mSerial.equals("77889900") ? 0 : 1;
        click(list.get(), R.id.lvDevices, position);
        // Peeks rather than consumes, so scanAndPick can still take this intent.
        Intent scan = shadowOf(list.get()).peekNextStartedActivityForResult().intent;
        assertEquals("77889900", scan.getStringExtra("mFilter"));

        // The scan finds it again; picking it bonds it, and the list then opens its screen.
        scanAndPick(list, BluetoothScanActivity.class, "77889900");
        assertEquals(DeviceActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usbInstrumentPluggedWhileItsScreenShows() {
        // The screen is opened without a UsbDevice extra, so reading starts disabled.
        Device device = saveDevice(10, "24682468", Device.ExchangeInterface.eiUSB, null);
        Intent intent = new Intent(mContext, DeviceActivity.class).putExtra(Device.class.getName(), device);
        DeviceActivity screen = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        View read = screen.findViewById(R.id.btReadInformation);
        assertFalse(read.isEnabled());

        StandInInstrument instrument = new StandInInstrument(10, "24682468");
        // A plugged instrument whose serial matches the screen's enables reading; its detach
        // disables it again.
        sendUsb(UsbManager.ACTION_USB_DEVICE_ATTACHED, instrument.attachUsb(true));
        assertTrue(read.isEnabled());

        instrument.detach();
        sendUsb(UsbManager.ACTION_USB_DEVICE_DETACHED, instrument.mUsbDevice);
        assertFalse(read.isEnabled());

        // An instrument with another serial leaves reading disabled, and the toast names both
        // serials.
        sendUsb(UsbManager.ACTION_USB_DEVICE_ATTACHED, new StandInInstrument(10, "13571357").attachUsb(true));
        assertFalse(read.isEnabled());
        assertEquals("Wrong instrument: expected serial 24682468, connected 13571357", ShadowToast.getTextOfLatestToast());
    }

    // rules

    private List<String> bluetoothScan(String filter, String[] enlisted, boolean instrumentsOnly) {
        // mEnlisted holds serials to hide, and the boolean restricts the list to instruments.
        // Returns the scan's row texts after idling.
        Intent intent = new Intent(mContext, BluetoothScanActivity.class).putExtra("mFilter", filter)
                .putExtra("mEnlisted", enlisted).putExtra("mTaltenorDevicesOnly", instrumentsOnly);
        Activity scan = Robolectric.buildActivity(BluetoothScanActivity.class, intent).setup().get();
        AndroidHost.Idle();
        return rows(scan, R.id.lvFoundDevices);
    }

    @Test
    public void bluetoothScanFilters() {
        // Four devices: one bonded instrument, one discovered instrument, a headset and a device
        // whose name is too short to carry a serial.
        new StandInInstrument(1, "11111111").bondClassic();
        new StandInInstrument(13, "22222222").discoverClassic();
        StandInPorts.NewBluetoothDevice("00:AA:BB:CC:DD:EE", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC, true);
        // A name too short to hold a serial is not an instrument's.
        StandInPorts.NewBluetoothDevice("00:AA:BB:CC:DD:EF", "EKSIS-002-1234", BluetoothDevice.DEVICE_TYPE_CLASSIC, true);

        // Results are sorted where several rows are expected, because the scan's order is not
        // fixed.
        assertEquals(Arrays.asList("11111111", "22222222"), sorted(bluetoothScan(null, null, true)));
        // The enlisted serial is hidden, leaving only the discovered instrument.
        assertEquals(Arrays.asList("22222222"), bluetoothScan(null, new String[]{"11111111"}, true));
        // mFilter wins over mEnlisted.
        assertEquals(Arrays.asList("11111111"), bluetoothScan("1111", new String[]{"11111111"}, true));
        // Other devices, by address or name, only when not restricted to instruments.
        assertEquals(Arrays.asList("00:AA:BB:CC:DD:EE"), bluetoothScan("Headset", null, false));
        // Unrestricted, the non-instruments are listed by address and the instruments by serial.
        assertEquals(Arrays.asList("00:AA:BB:CC:DD:EE", "00:AA:BB:CC:DD:EF", "11111111", "22222222"),
                sorted(bluetoothScan(null, null, false)));
    }

    @Test
    public void usbScanListsInstrumentsOnlyAndFiltersBySerial() {
        // Two instruments and a plain USB device, all with permission granted.
        new StandInInstrument(11, "31313131").attachUsb(true);
        new StandInInstrument(6, "42424242").attachUsb(true);
        StandInPorts.AttachUsb(StandInPorts.NewUsbDevice(0x1A86, 0x7523), true);

        // The enlisted serial is hidden and the plain device is never listed, so one row remains.
        Intent intent = new Intent(mContext, UsbScanActivity.class).putExtra("mEnlisted", new String[]{"31313131"});
        Activity scan = Robolectric.buildActivity(UsbScanActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("42424242"), rows(scan, R.id.lvFoundDevices));
    }

    // Leaving the scan screen with an instrument listed: its saved state is parcelled, as the system keeps it
    @Test
    public void usbScanScreenLeftAndRestored() {
        new StandInInstrument(6, "42424242").attachUsb(true);
        Intent intent = new Intent(mContext, UsbScanActivity.class);
        Bundle state = new Bundle();
        // The screen is paused and stopped before its state is saved, the order the system uses
        // when a screen is left.
        Robolectric.buildActivity(UsbScanActivity.class, intent).setup().pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a Parcel and reading it back with the activity's class loader
        // means anything in the state that cannot be parcelled fails here. setDataPosition(0)
        // rewinds the parcel before the read.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(UsbScanActivity.class.getClassLoader());

        Activity scan = Robolectric.buildActivity(UsbScanActivity.class, intent).setup(restored).get();
        // The restored screen still lists the instrument.
        assertEquals(Arrays.asList("42424242"), rows(scan, R.id.lvFoundDevices));
    }

    /**
     * Sorts the list in place and returns the same list, so calls can be nested in assertions.
     */
    private static List<String> sorted(List<String> list) {
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void bluetoothNameGivesTypeAndSerial() {
        // No scan activity is run; results are fed to the list directly with receiveResult.
        ActivityController<DevicesActivity> list = Robolectric.buildActivity(DevicesActivity.class).setup();
        BluetoothDevice known = StandInPorts.NewBluetoothDevice("00:01:02:03:04:05", "EKSIS-007-87654321", BluetoothDevice.DEVICE_TYPE_CLASSIC, true);
        BluetoothDevice unknown = StandInPorts.NewBluetoothDevice("00:01:02:03:04:06", "EKSIS-001-87654322", BluetoothDevice.DEVICE_TYPE_CLASSIC, true);
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_add_bluetooth_device));
        Intent request = shadowOf(list.get()).peekNextStartedActivityForResult().intent;

        // The name ending in 87654321 is expected to give type 13 and that serial.
        shadowOf(list.get()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(BluetoothDevice.class.getName(), known));
        Device device = DevicesFactory.LoadDevices(mContext).get(0);
        assertEquals(13, device.mType);
        assertEquals("87654321", device.mSerial);

        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_add_bluetooth_device));
        // The first request intent is reused. An unsupported type in the name gives the error box,
        // and the count of stored devices stays at one.
        shadowOf(list.get()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(BluetoothDevice.class.getName(), unknown));
        assertEquals("Error\nThis instrument type is not supported.", AndroidHost.LatestDialogText());
        assertEquals(1, DevicesFactory.LoadDevices(mContext).size());
    }

    // exchanges: a write then a read of the same bytes, each split into several blocks

    private byte[][] mReports;
    /**
     * These fields are set by the exchange thread's callbacks and read by the test thread after
     * join. mReports stays null unless the exchange succeeds.
     */
    private boolean mFailed;
    private double mProgress;

    /**
     * Writes size bytes at 0x0101 in memory F and then reads the same range back in a single
     * request list. Each byte is i * 7 + 3 cast to a byte: 3 for i = 0, 10 for i = 1, and 27 for i
     * = 40, since 283 wraps by 256. The exchange thread class is chosen by the transport's type.
     */
    private void exchange(StandInInstrument instrument, Object transport, int size) throws InterruptedException {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 7 + 3);
        ExchangeRequest[] requests = {
                new WriteExchangeRequest(ExchangeRequest.MEMORY_F, 0x0101, data),
                new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0x0101, size)};
        Thread thread;
        if (transport instanceof UsbDevice) {
            thread = new UsbTaltenorExchangeThread(mContext, (UsbDevice) transport, requests) {
                public void onSuccess(byte[][] reports) { mReports = reports; }
                public void onFail() { mFailed = true; }
                public void onProgress(double progress) { mProgress = progress; }
            };
        } else {
            thread = new BluetoothTaltenorExchangeThread(mContext, (BluetoothDevice) transport, requests) {
                public void onSuccess(byte[][] reports) { mReports = reports; }
                public void onFail() { mFailed = true; }
                public void onProgress(double progress) { mProgress = progress; }
            };
        }
        thread.start();
        // Waits at most 30000 ms; a thread still running after that leaves the fields unset, and
        // the assertions below fail.
        thread.join(30000);
        if (!instrument.mBadChecksum) {
            assertFalse(mFailed);
            // The second report is the read's answer. The instrument's memory must hold the same
            // bytes, and progress must end at 1.0.
            assertArrayEquals(data, mReports[1]);
            assertArrayEquals(data, Arrays.copyOfRange(instrument.mMemoryF, 0x0101, 0x0101 + size));
            assertEquals(1.0, mProgress, 1e-9);
        } else {
            // With a bad checksum, onFail is called and onSuccess never is.
            assertTrue(mFailed);
            assertNull(mReports);
        }
    }

    @Test
    public void usbExchangeInBlocks() throws InterruptedException {
        StandInInstrument instrument = new StandInInstrument(5, "10000001");
        // 150 bytes over USB, more than one block.
        exchange(instrument, instrument.attachUsb(true), 150);
    }

    @Test
    public void usbExchangeFailsOnBadChecksum() throws InterruptedException {
        StandInInstrument instrument = new StandInInstrument(5, "10000002");
        instrument.mBadChecksum = true;
        exchange(instrument, instrument.attachUsb(true), 150);
    }

    @Test
    public void rfcommExchangeInBlocks() throws InterruptedException {
        StandInInstrument instrument = new StandInInstrument(12, "10000003");
        // 300 bytes over RFCOMM to a bonded classic instrument.
        exchange(instrument, instrument.bondClassic(), 300);
    }

    @Test
    public void rfcommExchangeFailsOnBadChecksum() throws InterruptedException {
        StandInInstrument instrument = new StandInInstrument(12, "10000004");
        instrument.mBadChecksum = true;
        exchange(instrument, instrument.bondClassic(), 300);
    }

    @Test
    public void gattExchangeInBlocks() throws InterruptedException {
        StandInInstrument instrument = new StandInInstrument(14, "10000005");
        // 600 bytes over GATT to a bonded LE instrument.
        exchange(instrument, instrument.bondLe(), 600);
    }

    @Test
    public void gattExchangeFailsOnBadChecksum() throws InterruptedException {
        StandInInstrument instrument = new StandInInstrument(15, "10000006");
        instrument.mBadChecksum = true;
        exchange(instrument, instrument.bondLe(), 600);
    }
}
