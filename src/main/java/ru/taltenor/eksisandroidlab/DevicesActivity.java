/*
 * Shows the saved list of devices and adds, opens, renames and deletes its entries. USB devices
 * come from a broadcast receiver (attach and permission intents) or from UsbScanActivity, and
 * Bluetooth devices come from BluetoothScanActivity. Both paths reach proceedUsbDevice or
 * proceedBluetoothDevice. These either open DeviceActivity for a serial already in mDevices or
 * create, save and name a new entry. Every change is written through DeviceFactory, after which
 * mDevices is reloaded from DevicesFactory and updateList rebuilds the adapter, so the list always
 * mirrors what was stored.
 */
package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class DevicesActivity
        extends AppCompatActivity
{
    // request codes

    public static final int BLUETOOTH_SCAN = 1;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * which scan returned.
     */
    public static final int USB_SCAN = 2;

    // attributes

    private ArrayList<Device> mDevices;
    /**
     * One Toast is reused via setText, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast mToast;

    /**
     * Handles two actions, a USB attach and the answer to a USB permission request, and both lead
     * to proceedUsbDevice once access is available.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // Only devices accepted by UsbProvider.IsTaltenorDevice are handled; other attached
                // USB devices are ignored without feedback.
                if (device != null && UsbProvider.IsTaltenorDevice(device))
                {
                    // Without permission the device cannot be read yet, so a request is sent and
                    // the device is handled later when the permission broadcast arrives.
                    if (UsbProvider.CheckUsbPermission(DevicesActivity.this, device))
                    {
                        proceedUsbDevice(device);
                    } else
                    {
                        UsbProvider.RequestUsbPermission(DevicesActivity.this, device);
                    }
                }
            }

            // Must match the action that UsbProvider.RequestUsbPermission puts in its pending
            // intent, or the answer never reaches this receiver.
            if (action.equals("com.android.example.USB_PERMISSION"))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A denied request or a missing device both end with the same toast asking for
                // permissions.
                if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                {
                    proceedUsbDevice(device);
                } else
                {
                    mToast.setText(getString(R.string.request_usb_permissions));
                    mToast.show();
                }
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // The same receiver is registered once per action, and the single unregisterReceiver in
        // onPause removes both registrations, so events are only handled while the activity is in
        // the foreground.
        registerReceiver(mBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.android.example.USB_PERMISSION"));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);

        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reloaded on every start so that changes made in other activities appear when the user
        // returns here.
        mDevices = DevicesFactory.LoadDevices(this);
        updateList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_devices, menu);

        MenuItem entry = menu.findItem(R.id.action_add_usb_device);
        // Menu entries are disabled, not hidden, when the matching hardware is absent.
        entry.setEnabled(UsbProvider.CheckUsbPresent(this));

        entry = menu.findItem(R.id.action_add_bluetooth_device);
        entry.setEnabled(BluetoothProvider.CheckBluetoothPresent());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        if (id == R.id.action_add_usb_device)
        {
            // Null filter and null enlisted list start an unrestricted scan for adding a new
            // device.
            scanUsb(null, null);
            return true;
        }

        if (id == R.id.action_add_bluetooth_device)
        {
            scanBluetooth(null, null);
            return true;
        }

        if (id == R.id.action_about)
        {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Creates a new adapter over the current mDevices each time, so callers must reassign mDevices
     * before calling it for the list to show fresh data.
     */
    public void updateList()
    {
        final ListView listView = (ListView) findViewById(R.id.lvDevices);

        listView.setEmptyView(findViewById(R.id.tvDevicesListViewEmpty));
        listView.setAdapter(new DevicesBaseAdapter(this, mDevices));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Device device = mDevices.get(position);

                // A classic Bluetooth entry whose MAC is no longer among the bonded devices cannot
                // be opened directly. A scan is started, filtered by its serial, with all known
                // serials passed as the enlisted list.
                if (device.mExchangeInterface == Device.ExchangeInterface.eiRFCOMM && device.mMAC != null)
                {
                    if (BluetoothProvider.SearchForBondedDevice(device.mMAC) == null)
                    {
                        scanBluetooth(device.mSerial, createTechNumbersArray());
                        return;
                    }
                }

                Intent intent = new Intent(getApplicationContext(), DeviceActivity.class);
                intent.putExtra(Device.class.getName(), device);
                // Needed because the intent is started with the application context's component,
                // which has no task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id)
            {
                PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
                popupMenu.inflate(R.menu.popupmenu_device_long);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        switch (item.getItemId())
                        {
                            case R.id.delete_device:
                            {
                                // position is captured when the popup opens; the device is looked
                                // up only when the menu item is chosen.
                                deleteDeviceDialog(mDevices.get(position));
                                return true;
                            }
                        }
                        return false;
                    }
                });

                popupMenu.show();
                return true;
            }
        });
    }

    // add device

    private void addDeviceDialog(BluetoothDevice btDevice, String serial, String type)
    {
        // Maps the three-character type code cut from the Bluetooth name to a DeviceFactory model.
        // Any code not listed shows an error and nothing is saved.
        Device device;

        switch (type)
        {
            case "002":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_M7_1);
                break;

            case "003":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_M7D_1);
                break;

            case "004":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_M7);
                break;

            case "005":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_M7D);
                break;

            case "006":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_M7_mUSB);
                break;

            case "007":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_M7D_mUSB);
                break;

            case "008":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_M7_LE);
                break;

            case "009":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_M7D_LE);
                break;

            default:
                device = null;
                break;
        }

        if (device == null)
        {
            Utility.MessageBox(this, getString(R.string.error), getString(R.string.unsupported_device_hint));
            return;
        }

        device.mSerial = serial;
        device.mMAC = btDevice.getAddress();
        // Only a pure LE device uses GATT; classic, dual-mode and unknown types all fall to
        // RFCOMM.
        if (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE)
        {
            device.mExchangeInterface = Device.ExchangeInterface.eiGATT;
        } else
        {
            device.mExchangeInterface = Device.ExchangeInterface.eiRFCOMM;
        }
        // Saved before the rename dialog, so the device stays in the list even if the user cancels
        // the rename.
        DeviceFactory.SaveDevice(this, device);

        mDevices = DevicesFactory.LoadDevices(this);
        updateList();

        renameDeviceDialog(device);
    }

    /**
     * USB counterpart of the Bluetooth variant: maps a four-character type code read from the
     * device itself, keeps no MAC and always uses the USB interface.
     */
    private void addDeviceDialog(UsbDevice usbDevice, String serial, String type)
    {
        Device device;

        switch (type)
        {
            case "0000":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_R03);
                break;

            case "0001":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_R03D);
                break;

            case "0002":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_R02);
                break;

            case "0003":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_R02D);
                break;

            case "0004":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_M2V);
                break;

            case "0005":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.IVTM7_M2DV);
                break;

            case "000E":
                device = DeviceFactory.CreateDevice(this, DeviceFactory.MAG6_PD);
                break;

            default:
                device = null;
                break;
        }

        if (device == null)
        {
            Utility.MessageBox(this, getString(R.string.error), getString(R.string.unsupported_device_hint));
            return;
        }

        device.mSerial = serial;
        device.mMAC = null;
        device.mExchangeInterface = Device.ExchangeInterface.eiUSB;
        DeviceFactory.SaveDevice(this, device);

        mDevices = DevicesFactory.LoadDevices(this);
        updateList();

        renameDeviceDialog(device);
    }

    /**
     * Public because DevicesBaseAdapter calls it from each row's rename button. The edit box
     * starts with the current name; confirming saves whatever text is entered, an empty string
     * included.
     */
    public void renameDeviceDialog(final Device device)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText editText = new EditText(this);

        alert.setTitle(R.string.rename_device);
        alert.setMessage(R.string.rename_device_hint);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setHint(R.string.rename_device_hint);
        editText.setText(device.mName);
        alert.setView(editText);

        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                device.mName = editText.getText().toString();
                DeviceFactory.SaveDevice(DevicesActivity.this, device);
                mDevices = DevicesFactory.LoadDevices(DevicesActivity.this);
                updateList();
            }
        });

        alert.setNegativeButton(android.R.string.no, null);

        // The keyboard is forced open so the user can type at once; setSoftInputMode needs the
        // window that exists only after show().
        alert.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void deleteDeviceDialog(final Device device)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.confirmation);
        alert.setMessage(String.format(getString(R.string.confirmation_delete_device), device.mName));
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The application context is enough here because only storage is touched; the list
                // is reloaded afterwards so the deleted entry disappears.
                DeviceFactory.DestroyDevice(getApplicationContext(), device);
                mDevices = DevicesFactory.LoadDevices(getApplicationContext());
                updateList();
            }
        });

        alert.setNegativeButton(android.R.string.no, null);

        alert.show();
    }

    /**
     * The extra keys are the contract with the scan activity, so renaming one breaks the filter,
     * the enlisted list or the vendor-only flag there.
     */
    private void scanBluetooth(String filter, String[] enlisted)
    {
        Intent intent = new Intent(this, BluetoothScanActivity.class);
        intent.putExtra("mFilter", filter);
        intent.putExtra("mEnlisted", enlisted);
        intent.putExtra("mTaltenorDevicesOnly", true);
        startActivityForResult(intent, BLUETOOTH_SCAN);
    }

    private void scanUsb(String filter, String[] enlisted)
    {
        Intent intent = new Intent(this, UsbScanActivity.class);
        intent.putExtra("mFilter", filter);
        intent.putExtra("mEnlisted", enlisted);
        intent.putExtra("mTaltenorDevicesOnly", true);
        startActivityForResult(intent, USB_SCAN);
    }

    /**
     * Returns the serials of mDevices in list order, so index i matches mDevices.get(i); an empty
     * list gives an empty array.
     */
    private String[] createTechNumbersArray()
    {
        String[] techNumbers = new String[mDevices.size()];
        for (int index = 0; index < mDevices.size(); index++)
        {
            techNumbers[index] = mDevices.get(index).mSerial;

        }
        return techNumbers;
    }

    private void proceedUsbDevice(UsbDevice usbDevice)
    {
        // Index 0 is the serial and index 1 the type code; a null result means the device could
        // not be read and only a toast is shown.
        String[] serialAndType = UsbTaltenorExchangeThread.ReadSerialNumberAndType(this, usbDevice);

        if (serialAndType != null)
        {
            if (Arrays.asList(createTechNumbersArray()).contains(serialAndType[0]))
            {
                proceedExistingUsbDevice(usbDevice, serialAndType[0]);
            } else
            {
                proceedNewUsbDevice(usbDevice, serialAndType[0], serialAndType[1]);
            }
        } else
        {
            mToast.setText(getString(R.string.failed_to_read_serial_usb));
            mToast.show();
        }
    }

    /**
     * Unlike the Bluetooth path, a new USB device is only added after the user confirms the prompt
     * showing its serial.
     */
    private void proceedNewUsbDevice(final UsbDevice usbDevice, final String serial, final String type)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.new_device);
        alert.setMessage(String.format(getString(R.string.add_new_device_prompt), serial));

        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                addDeviceDialog(usbDevice, serial, type);
            }
        });

        alert.setNegativeButton(android.R.string.no, null);

        alert.show();
    }

    private void proceedExistingUsbDevice(UsbDevice usbDevice, String serial)
    {
        // Every entry whose serial matches starts its own DeviceActivity, so duplicate serials
        // would open it more than once.
        for (Device device : mDevices)
        {
            if (serial.equals(device.mSerial))
            {
                Intent intent = new Intent(getApplicationContext(), DeviceActivity.class);
                intent.putExtra(Device.class.getName(), device);
                // The UsbDevice is passed along with the saved entry so the opened activity
                // receives the connected device as well.
                intent.putExtra(UsbDevice.class.getName(), usbDevice);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    private void proceedBluetoothDevice(BluetoothDevice btDevice)
    {
        // type and serial number are taken from the device name

        String name = btDevice.getName();
        // Type is characters 6 to 8 and serial characters 10 to 17 of the name, so the name must
        // be at least 18 characters long. For example, in a name of 18 characters, index 9 is a
        // separator skipped between the two fields.
        String type = String.copyValueOf(name.toCharArray(), 6, 3);
        String serial = String.copyValueOf(name.toCharArray(), 10, 8);

        // A known serial opens the stored entry; otherwise the device is added at once, with no
        // confirmation prompt.
        if (Arrays.asList(createTechNumbersArray()).contains(serial))
        {
            proceedExistingBluetoothDevice(btDevice, serial);
        } else
        {
            proceedNewBluetoothDevice(btDevice, serial, type);
        }
    }

    private void proceedNewBluetoothDevice(final BluetoothDevice btDevice, final String serial, final String type)
    {
        addDeviceDialog(btDevice, serial, type);
    }

    private void proceedExistingBluetoothDevice(BluetoothDevice btDevice, String serial)
    {
        for (Device device : mDevices)
        {
            if (serial.equals(device.mSerial))
            {
                Intent intent = new Intent(getApplicationContext(), DeviceActivity.class);
                intent.putExtra(Device.class.getName(), device);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a cancelled scan, are ignored; the chosen device
        // comes back under its class name as the extra key.
        if ((requestCode == BLUETOOTH_SCAN) && (resultCode == RESULT_OK))
        {
            BluetoothDevice btDevice = data.getParcelableExtra(BluetoothDevice.class.getName());
            if (btDevice != null)
            {
                proceedBluetoothDevice(btDevice);
            }
        }

        if ((requestCode == USB_SCAN) && (resultCode == RESULT_OK))
        {
            UsbDevice usbDevice = data.getParcelableExtra(UsbDevice.class.getName());
            if (usbDevice != null)
            {
                proceedUsbDevice(usbDevice);
            }
        }
    }
}
