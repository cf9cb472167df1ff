/*
 * Lists attached USB devices and returns the one the user taps to the calling activity as an extra
 * keyed by the UsbDevice class name. scan() empties the list, walks UsbManager's device list, asks
 * for permission on devices not yet allowed and hands allowed ones to proceedTaltenorDevice or
 * proceedNonTaltenorDevice. Those two apply the caller's filter and exclusion list, then append to
 * mUsbScannable, the list the adapter shows. The broadcast receiver, registered only between
 * onResume and onPause, rescans on attach or detach and adds devices one at a time as permission
 * replies arrive. The extras mFilter, mEnlisted and mTaltenorDevicesOnly from the launching intent
 * decide which devices appear.
 */
package ru.taltenor.eksisandroidlab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UsbScanActivity extends AppCompatActivity {
    /**
     * When true, devices UsbProvider does not report as Taltenor are left out of the list.
     */
    private boolean mTaltenorDevicesOnly;
    /**
     * Substring a device's serial number (or system device name) must contain to be listed; null
     * turns the check off.
     */
    private String mFilter;
    /**
     * Substrings that exclude a device; consulted only while mFilter is null.
     */
    private String [] mEnlisted;

    /**
     * One toast reused for every message, so a new message replaces the text of the previous one.
     */
    private Toast mToast;

    /**
     * Backing list of the adapter; every change to it is followed by notifyDataSetChanged so the
     * ListView stays in step.
     */
    private ArrayList<UsbScannable> mUsbScannable;
    private ArrayAdapter mArrayAdapter;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Attach and detach rebuild the whole list rather than adding or removing one entry.
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                scan();
            }
            // A reply to a permission request: the device is appended to the current list without
            // a rescan.
            if (action.equals("com.android.example.USB_PERMISSION")) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A granted device goes through the same Taltenor and non-Taltenor checks as in scan().
                // A refusal or a missing device only shows a toast.
                if (usbDevice != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // уже получен доступ
                    if (UsbProvider.IsTaltenorDevice(usbDevice)) {
                        proceedTaltenorDevice(usbDevice);
                    }
                    else if (!mTaltenorDevicesOnly) {
                        proceedNonTaltenorDevice(usbDevice);
                    }
                }
                else {
                    // если доступа нет, и получить его не получится...
                    mToast.setText(getString(R.string.request_usb_permissions));
                    mToast.show();
                }
            }
            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                scan();
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // pos indexes mUsbScannable directly because the adapter is built on that same list.
            UsbDevice usbDevice =  mUsbScannable.get(pos).getUsbDevice();

            // Reuses the launching intent, so the caller's own extras come back together with the
            // chosen device.
            Intent intent = getIntent();
            intent.putExtra(UsbDevice.class.getName(), usbDevice);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        // Cancels with no data, so the caller gets no device.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_scan);

        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (savedInstanceState == null) {
            mUsbScannable = new ArrayList<UsbScannable>();
        }
        else {
            // The restored list is cleared and refilled by scan() at the end of onCreate.
            mUsbScannable = (ArrayList<UsbScannable>)savedInstanceState.getSerializable("mUsbScannable");
        }

        mFilter = getIntent().getStringExtra("mFilter");
        mEnlisted = getIntent().getStringArrayExtra("mEnlisted");
        // Defaults to true, so only Taltenor devices are listed unless the caller passes false.
        mTaltenorDevicesOnly = getIntent().getBooleanExtra("mTaltenorDevicesOnly", true);

        // описание элементов списка устройств
        ListView lvFoundDevices = (ListView)findViewById(R.id.lvFoundDevices);
        // The base adapter first writes each item's toString into text1; getView then overwrites
        // both lines with the UsbScannable texts.
        mArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, mUsbScannable) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView)view.findViewById(android.R.id.text1);
                TextView text2 = (TextView)view.findViewById(android.R.id.text2);
                text1.setText(mUsbScannable.get(position).getText1());
                text2.setText(mUsbScannable.get(position).getText2());
                return view;
            }
        };

        lvFoundDevices.setAdapter(mArrayAdapter);
        lvFoundDevices.setOnItemClickListener(onItemClickListener);

        scan();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Регистрируем ресиверы, чтобы получать intent'ы от USB-системы.
        registerReceiver(mBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // The same receiver is registered under three filters; the single unregisterReceiver in
        // onPause drops all three registrations.
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.android.example.USB_PERMISSION"));
        registerReceiver(mBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Отключаем ресиверы на паузу.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mUsbScannable", mUsbScannable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_devices_scan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_rescan: {
                scan();
                return true;
            }
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ProgressBar pbInProcess = (ProgressBar) UsbScanActivity.this.findViewById(R.id.pbScanInProcess);

        // Rescan is enabled only while the progress bar is invisible, that is, when scan() is not
        // marked as running.
        menu.findItem(R.id.action_rescan).setEnabled(pbInProcess.getVisibility() == View.INVISIBLE);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One list row: the device to return plus the two lines of text shown for it.
     */
    interface UsbScannable
    {
        public UsbDevice getUsbDevice();
        public String getText1();
        public String getText2();

    }

    // The saved state keeps no UsbDevice (not Serializable); scan() in onCreate lists the devices again.
    private static class TaltenorUsbDevice implements UsbScannable, Serializable{
        public transient UsbDevice mUsbDevice = null;
        public String mSerialNumber = "";
        public String mDeviceType = "";
        public String mDeviceName = "";

        @Override
        public UsbDevice getUsbDevice() {
            return mUsbDevice;
        }

        @Override
        public String getText1() {
            return mDeviceName;
        }

        @Override
        public String getText2() {
            return mSerialNumber;
        }
    }

    /**
     * Its rows are built live from the UsbDevice: the system device name, then vendor and product
     * IDs as four-digit lowercase hex, for example vendor 0x403 shows as "VID: 0403".
     */
    private static class NonTaltenorUsbDevice implements UsbScannable, Serializable{
        public transient UsbDevice mUsbDevice = null;

        @Override
        public UsbDevice getUsbDevice() {
            return mUsbDevice;
        }

        @Override
        public String getText1() {
            return mUsbDevice.getDeviceName();
        }

        @Override
        public String getText2() {
            return String.format("VID: %04x, PID: %04x", mUsbDevice.getVendorId(), mUsbDevice.getProductId());
        }
    }

    // сканирует подключённые USB-устройства
    private void scan() {
        ProgressBar pbInProcess = (ProgressBar) UsbScanActivity.this.findViewById(R.id.pbScanInProcess);
        pbInProcess.setVisibility(View.VISIBLE);

        // Clearing first drops entries from the previous scan and those added by permission
        // replies, so each scan lists only what is attached now.
        mUsbScannable.clear();
        mArrayAdapter.notifyDataSetChanged();

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        if (usbManager != null) {
            HashMap deviceList = usbManager.getDeviceList();
            Iterator iterator = deviceList.values().iterator();

            while (iterator.hasNext()) {
                UsbDevice usbDevice = (UsbDevice) iterator.next();

                // A device without permission is not listed here; it appears later through the
                // receiver if the user grants access.
                if (UsbProvider.CheckUsbPermission(this, usbDevice)) {
                    // уже получен доступ
                    if (UsbProvider.IsTaltenorDevice(usbDevice)) {
                        proceedTaltenorDevice(usbDevice);
                    }
                    else if (!mTaltenorDevicesOnly) {
                        proceedNonTaltenorDevice(usbDevice);
                    }
                } else {
                    // получим доступ
                    UsbProvider.RequestUsbPermission(this, usbDevice);
                }
            }
        }
        else {
            mToast.setText(getString(R.string.usb_manager_null));
            mToast.show();
        }

        // scan() runs synchronously, so the bar is hidden again before control returns.
        pbInProcess.setVisibility(View.INVISIBLE);
    }

    private void proceedTaltenorDevice(UsbDevice usbDevice) {
        // Index 0 holds the serial number and index 1 the type code; null means the read failed
        // and only a toast is shown.
        String [] serialNumberAndType = UsbTaltenorExchangeThread.ReadSerialNumberAndType(this, usbDevice);

        if (serialNumberAndType == null) {
            mToast.setText(getString(R.string.failed_to_read_serial_usb));
            mToast.show();
        }
        else {
            // With a filter set, the serial must contain it: filter "123" lets serial "A1234"
            // through but skips "A1299".
            if (mFilter != null && !serialNumberAndType[0].contains(mFilter)) {
                return;
            }

            // Exclusion list applies only without a filter: a serial containing any listed entry
            // is skipped.
            if (mEnlisted != null && mFilter == null) {
                for (String filter : mEnlisted) {
                    if (serialNumberAndType[0].contains(filter)) {
                        return;
                    }
                }
            }

            TaltenorUsbDevice taltenorDevice = new TaltenorUsbDevice();
            taltenorDevice.mUsbDevice = usbDevice;
            taltenorDevice.mSerialNumber = serialNumberAndType[0];
            taltenorDevice.mDeviceType = serialNumberAndType[1];

            // The type code picks a model name resource; an unknown code falls back to the system
            // device name.
            switch (taltenorDevice.mDeviceType) {
                case "0000":
                    taltenorDevice.mDeviceName = getString(R.string.ivtm7r03);
                    break;

                case "0001":
                    taltenorDevice.mDeviceName = getString(R.string.ivtm7r03d);
                    break;

                case "0002":
                    taltenorDevice.mDeviceName = getString(R.string.ivtm7r02);
                    break;

                case "0003":
                    taltenorDevice.mDeviceName = getString(R.string.ivtm7r02d);
                    break;

                case "0004":
                    taltenorDevice.mDeviceName = getString(R.string.ivtm7m2v);
                    break;

                case "0005":
                    taltenorDevice.mDeviceName = getString(R.string.ivtm7m2dv);
                    break;

                case "000E":
                    taltenorDevice.mDeviceName = getString(R.string.mag6pd);
                    break;

                default:
                    taltenorDevice.mDeviceName = usbDevice.getDeviceName();
                    break;
            }

            mUsbScannable.add(taltenorDevice);
            mArrayAdapter.notifyDataSetChanged();
        }
    }

    private void proceedNonTaltenorDevice(UsbDevice usbDevice) {
        NonTaltenorUsbDevice nonTaltenorDevice = new NonTaltenorUsbDevice();

        nonTaltenorDevice.mUsbDevice = usbDevice;

        // For non-Taltenor devices both filters are matched against the system device name, not a
        // serial number.
        if (mFilter != null && !usbDevice.getDeviceName().contains(mFilter)) {
            return;
        }

        // Same exclusion rule as for Taltenor devices, but checked against the system device name.
        if (mEnlisted != null && mFilter == null) {
            for (String filter : mEnlisted) {
                if (usbDevice.getDeviceName().contains(filter)) {
                    return;
                }
            }
        }

        mUsbScannable.add(nonTaltenorDevice);
        mArrayAdapter.notifyDataSetChanged();
    }



}
