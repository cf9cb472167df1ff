package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Bluetooth twin of UsbScanActivity: lists the bonded devices and those discovery finds, with
 * the same extras and filter rules, and hands the chosen device back under the BluetoothDevice
 * class name. A classic device that is not bonded yet is bonded first.
 */
public class BluetoothScanActivity extends AppCompatActivity {
    /**
     * An instrument's name holds its type at characters 6 to 8 and its serial at 10 to 17, as
     * DevicesActivity.proceedBluetoothDevice reads them.
     */
    private static final Pattern INSTRUMENT_NAME = Pattern.compile("^.{6}(\\d{3}).(\\d{8})");

    private boolean mTaltenorDevicesOnly;
    private String mFilter;
    private String [] mEnlisted;

    private Toast mToast;

    private ArrayList<BluetoothDevice> mBluetoothDevices;
    private ArrayList<String> mSerials;
    private ArrayAdapter mArrayAdapter;
    private BluetoothDevice mBondingDevice;
    private boolean mScanned;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice != null)
                    proceedDevice(bluetoothDevice);
            }
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                findViewById(R.id.pbScanInProcess).setVisibility(View.INVISIBLE);
            }
            // The chosen classic device is handed back once its bonding has completed.
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (mBondingDevice != null && bluetoothDevice != null
                        && mBondingDevice.getAddress().equals(bluetoothDevice.getAddress())
                        && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                    handBack(mBondingDevice);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            BluetoothDevice bluetoothDevice = mBluetoothDevices.get(pos);

            // Every later RFCOMM exchange looks the device up among the bonded ones, so a classic
            // device is bonded before it is handed back. LE devices are reached by address.
            if (bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE
                    && bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                mBondingDevice = bluetoothDevice;
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                bluetoothDevice.createBond();
                return;
            }

            handBack(bluetoothDevice);
        }
    };

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_scan);

        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        mBluetoothDevices = new ArrayList<BluetoothDevice>();
        mSerials = new ArrayList<String>();

        mFilter = getIntent().getStringExtra("mFilter");
        mEnlisted = getIntent().getStringArrayExtra("mEnlisted");
        mTaltenorDevicesOnly = getIntent().getBooleanExtra("mTaltenorDevicesOnly", true);

        ListView lvFoundDevices = (ListView)findViewById(R.id.lvFoundDevices);
        // text1 is the device name, text2 the serial of an instrument or the address of another
        // device.
        mArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, mBluetoothDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView)view.findViewById(android.R.id.text1);
                TextView text2 = (TextView)view.findViewById(android.R.id.text2);
                text1.setText(mBluetoothDevices.get(position).getName());
                text2.setText(mSerials.get(position));
                return view;
            }
        };

        lvFoundDevices.setAdapter(mArrayAdapter);
        lvFoundDevices.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // The first scan starts once the receivers are registered, so no found device is missed.
        if (!mScanned) {
            mScanned = true;
            scan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();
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
        ProgressBar pbInProcess = (ProgressBar) findViewById(R.id.pbScanInProcess);

        // Rescan is enabled only while no discovery runs.
        menu.findItem(R.id.action_rescan).setEnabled(pbInProcess.getVisibility() == View.INVISIBLE);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Lists the bonded devices at once and starts discovery for the others; the progress bar shows
     * until discovery has finished.
     */
    private void scan() {
        mBluetoothDevices.clear();
        mSerials.clear();
        mArrayAdapter.notifyDataSetChanged();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            mToast.setText(getString(R.string.request_bluetooth_and_try_again));
            mToast.show();
            return;
        }

        for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices())
            proceedDevice(bluetoothDevice);

        bluetoothAdapter.cancelDiscovery();
        if (bluetoothAdapter.startDiscovery())
            findViewById(R.id.pbScanInProcess).setVisibility(View.VISIBLE);
    }

    /**
     * Adds a device once, by the same rules as UsbScanActivity: an instrument is matched on its
     * serial, any other device (only when mTaltenorDevicesOnly is false) on its address or name.
     * mEnlisted applies only when mFilter is not set.
     */
    private void proceedDevice(BluetoothDevice bluetoothDevice) {
        for (BluetoothDevice listed : mBluetoothDevices) {
            if (listed.getAddress().equals(bluetoothDevice.getAddress()))
                return;
        }

        String serial = ParseSerial(bluetoothDevice.getName());
        String[] keys;
        if (serial != null) {
            keys = new String[]{serial};
        }
        else if (!mTaltenorDevicesOnly) {
            keys = new String[]{bluetoothDevice.getAddress(), bluetoothDevice.getName()};
        }
        else {
            return;
        }

        if (mFilter != null && !contains(keys, mFilter))
            return;

        if (mEnlisted != null && mFilter == null) {
            for (String filter : mEnlisted) {
                if (filter != null && contains(keys, filter))
                    return;
            }
        }

        mBluetoothDevices.add(bluetoothDevice);
        mSerials.add(serial != null ? serial : bluetoothDevice.getAddress());
        mArrayAdapter.notifyDataSetChanged();
    }

    private static boolean contains(String[] keys, String filter) {
        for (String key : keys) {
            if (key != null && key.contains(filter))
                return true;
        }
        return false;
    }

    /**
     * The serial of an instrument's name, or null when the name is not an instrument's.
     */
    private static String ParseSerial(String name) {
        if (name == null)
            return null;
        Matcher matcher = INSTRUMENT_NAME.matcher(name);
        return matcher.find() ? matcher.group(2) : null;
    }

    private void handBack(BluetoothDevice bluetoothDevice) {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        // As in UsbScanActivity, the launching intent comes back with the chosen device added.
        Intent intent = getIntent();
        intent.putExtra(BluetoothDevice.class.getName(), bluetoothDevice);
        setResult(RESULT_OK, intent);
        finish();
    }
}
