/*
 * Shows one device on a three-tab screen: an information list, a tree of channels and their
 * parameters, and the statistic settings. Each device command marks the screen busy, disables the
 * controls and starts DeviceIntentService with the Device and the adopted UsbDevice. The service's
 * broadcast answers come back to mBroadcastReceiver, which stores any returned data, clears the
 * busy flag, rebuilds or refreshes the lists and enables the controls again. USB attach,
 * permission and detach broadcasts reach the same handler through a second receiver, and a USB
 * device is adopted only after the serial number read from it matches the device's serial. The
 * busy flag, the device, the USB device, the read data and the current tab are saved and restored
 * when the screen is recreated.
 */
package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothAdapter;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.Calendar;

public class DeviceActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the threshold
     * editor's result from the answer to the Bluetooth enable request.
     */
    private static final int PARAMETER_THRESHOLD_SETTINGS = 1;
    private static final int BLUETOOTH_ADAPTER_ACTION_REQUEST_ENABLE = 2;

    /**
     * Device shown on this screen, taken from the launching intent or from saved state. onCreate
     * dereferences it at once, so it must be present. After a threshold edit it is replaced by a
     * fresh copy loaded by its GUID.
     */
    private Device mDevice;
    /**
     * Stays null until a read-information answer arrives. While it is null, the download-statistic
     * button stays disabled.
     */
    private DeviceInformation mDeviceInformation;
    /**
     * Stays null until a read-statistic-parameters answer arrives. While it is null, the write
     * button stays disabled, so a write is only started with parameters that were read first.
     */
    private StatisticParameters mStatisticParameters;
    /**
     * True from the moment a command is sent until the service broadcasts an answer or an error.
     * While it is true, every command control is disabled.
     */
    private boolean mBusy;
    /**
     * Set from the intent or saved state, or when the serial check succeeds. It is cleared when a
     * device with the same name is detached. Together with mDevice.mMAC it decides whether the
     * device counts as connected.
     */
    private UsbDevice mUsbDevice;

    /**
     * A single toast is reused for every message, so each message replaces the text of this one
     * toast.
     */
    private Toast mToast;

    private TabHost thTabHost;
    private ListView lvInformation;
    private InformationBaseAdapter baInformation;
    private ExpandableListView elvStructure;
    private DeviceBaseExpandableListAdapter beaDeviceStructure;
    private ListView lvStatisticParameters;
    private StatisticBaseAdapter baStatisticParameters;
    private Button btReadInformation;
    private Button btDownloadStatistic;
    private Button btReadStatisticParameters;
    private Button btWriteStatisticParameters;

    /**
     * One handler for all service answers and USB events. Each action is tested by its own if, and
     * every service answer clears mBusy before calling setControlsEnabled, so the controls come
     * back whatever the outcome.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context pContext, Intent pIntent) {
            String action = pIntent.getAction();
            // A newly attached device is passed on only if UsbProvider recognises it. It then goes
            // through the permission check before its serial is read.
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                UsbDevice usbDevice = pIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null && UsbProvider.IsTaltenorDevice(usbDevice))
                    proceedUsbDevice(usbDevice);
            }
            // Answer to a USB permission request. If permission is granted, the device's serial is
            // checked; otherwise the user is asked to grant permission.
            if (action.equals("com.android.example.USB_PERMISSION")) {
                UsbDevice usbDevice = pIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null && pIntent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    usbCheckAndAssignSerialNumber(usbDevice);
                else {
                    mToast.setText(getString(R.string.request_usb_permissions));
                    mToast.show();
                }
            }
            // Devices are compared by name. Only detaching the device adopted on this screen
            // clears mUsbDevice, and if mDevice has no MAC the controls then show it as not
            // connected.
            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                UsbDevice usbDevice = pIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (mUsbDevice != null && mUsbDevice.getDeviceName().equals(usbDevice.getDeviceName())) {
                    mUsbDevice = null;
                    setControlsEnabled();
                }
            }

            // On the first information answer for a device that is not yet initialized,
            // DeviceFactory builds its structure from that information and the structure tree is
            // rebuilt. The information list always gets a new adapter, because the old adapter was
            // built over the previous object.
            if (action.equals("DEVICE_INTENT_SERVICE_ACTION_READ_INFORMATION")) {
                mBusy = false;
                mDeviceInformation = (DeviceInformation) pIntent.getSerializableExtra( DeviceInformation.class.getName() );
                if (!mDevice.mInitialized) {
                    DeviceFactory.InitializeDevice(DeviceActivity.this, mDevice, mDeviceInformation);
                    initializeStructureList();
                }
                initializeInformationList();
                setControlsEnabled();
            }
            // A reset is reflected locally without reading again. The statistic datetime is set to
            // now, memory usage is set to 0 in both objects, and the information is marked as no
            // longer out of sync. Only the lists that already have data are redrawn.
            if (action.equals("DEVICE_INTENT_SERVICE_ACTION_RESET_STATISTIC")) {
                mBusy = false;
                if (mStatisticParameters != null) {
                    mStatisticParameters.mDatetime = Calendar.getInstance().getTime();
                    mStatisticParameters.mMemoryUsage = 0d;
                    baStatisticParameters.notifyDataSetChanged();
                }
                if (mDeviceInformation != null) {
                    mDeviceInformation.mDatetimeAsync = false;
                    mDeviceInformation.mMemoryUsage = 0d;
                    baInformation.notifyDataSetChanged();
                }
                setControlsEnabled();
                mToast.setText( getString(R.string.statistic_reset_success) );
                mToast.show();
            }
            // Once the statistic has been downloaded, the user is asked at once whether the
            // device's statistic should be reset.
            if (action.equals("DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC")) {
                mBusy = false;
                setControlsEnabled();
                mToast.setText( getString(R.string.statistic_downloaded) );
                mToast.show();
                promptStatisticReset();
            }

            // The service sends a new parameters object, so the statistic list gets a new adapter
            // over it instead of a plain refresh.
            if (action.equals("DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC_PARAMETERS")) {
                mBusy = false;
                mStatisticParameters = (StatisticParameters) pIntent.getSerializableExtra( StatisticParameters.class.getName() );
                initializeStatisticList();
                setControlsEnabled();
            }
            // A write can only be started while the parameters are non-null, since the write
            // button depends on them. After a write, the local datetime is set to now and the
            // information is marked as not out of sync.
            if (action.equals("DEVICE_INTENT_SERVICE_ACTION_WRITE_STATISTIC_PARAMETERS")) {
                mBusy = false;
                setControlsEnabled();
                mStatisticParameters.mDatetime = Calendar.getInstance().getTime();
                baStatisticParameters.notifyDataSetChanged();
                if (mDeviceInformation != null) {
                    mDeviceInformation.mDatetimeAsync = false;
                    baInformation.notifyDataSetChanged();
                }
                mToast.setText( getString(R.string.statistic_settings_written) );
                mToast.show();
            }

            // Error answers only end the busy state and report the error. Any data already shown
            // is left as it was.
            if (action.equals("DEVICE_INTENT_SERVICE_ERROR_PARSING_STATISTIC")) {
                mBusy = false;
                setControlsEnabled();
                mToast.setText( getString(R.string.error_parsing_statistic) );
                mToast.show();
            }

            if (action.equals("DEVICE_INTENT_SERVICE_ERROR_CONNECTION_DEVICE")) {
                mBusy = false;
                setControlsEnabled();
                mToast.setText( getString(R.string.device_connection_error) );
                mToast.show();
            }

            // The system is asked to turn Bluetooth on. onActivityResult reports the outcome, and
            // the user has to repeat the command.
            if (action.equals("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED")) {
                mBusy = false;
                setControlsEnabled();
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, BLUETOOTH_ADAPTER_ACTION_REQUEST_ENABLE);
            }

            if (action.equals("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED")) {
                mBusy = false;
                setControlsEnabled();
                mToast.setText( getString(R.string.not_paired_hint) );
                mToast.show();
            }

            // If the service reports that USB access was denied, the first recognised attached
            // device goes through the permission and serial path again.
            if (action.equals("DEVICE_INTENT_SERVICE_USB_DENIED")) {
                mBusy = false;
                setControlsEnabled();
                UsbDevice usbDevice = UsbProvider.GetFirstTaltenorDevice(DeviceActivity.this);
                if (usbDevice != null) proceedUsbDevice(usbDevice);
            }

        }
    };
    /**
     * A separate receiver object that forwards to the same handler. Android unregisters receivers
     * by object, so onPause can remove only the USB registrations while the service-answer ones
     * stay.
     */
    private BroadcastReceiver mUsbBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context pContext, Intent pIntent) {
            mBroadcastReceiver.onReceive(pContext, pIntent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // Created before anything else, because later steps in onCreate can already show messages
        // through it.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // The tabs must exist before setCurrentTab is called below.
        initializeTabHost();

        // After recreation, every field comes from the saved bundle under the keys written in
        // onSaveInstanceState. On a first start, the device and an optional USB device come from
        // the launching intent and nothing has been read yet.
        if (savedInstanceState != null) {
            mBusy = savedInstanceState.getBoolean("mBusy");
            mDevice = (Device) savedInstanceState.getSerializable( Device.class.getName() );
            mUsbDevice = (UsbDevice) savedInstanceState.getParcelable( UsbDevice.class.getName() );
            mDeviceInformation = (DeviceInformation) savedInstanceState.getSerializable( DeviceInformation.class.getName() );
            mStatisticParameters = (StatisticParameters) savedInstanceState.getSerializable( StatisticParameters.class.getName() );
            thTabHost.setCurrentTab( savedInstanceState.getInt("thTabHostCurrentTab") );
        }
        else {
            mBusy = false;
            mDevice = (Device) getIntent().getSerializableExtra( Device.class.getName() );
            mUsbDevice = getIntent().getParcelableExtra( UsbDevice.class.getName() );
            mDeviceInformation = null;
            mStatisticParameters = null;
            thTabHost.setCurrentTab(0);
        }

        // For example, a device named "Logger" with serial "123" gives the title "Logger (123)".
        setTitle( String.format("%s (%s)", mDevice.mName, mDevice.mSerial) );

        // The three lists must be set up before setControlsEnabled, because it uses the buttons
        // and lists these methods look up.
        initializeInformationList();
        initializeStructureList();
        initializeStatisticList();

        // A USB device opened without an adopted USB device tries the first recognised attached
        // device. It is adopted later, once permission and the serial check succeed.
        if (mDevice.isUsb() && mUsbDevice == null) {
            UsbDevice usbDevice = UsbProvider.GetFirstTaltenorDevice(this);
            if (usbDevice != null)
                proceedUsbDevice(usbDevice);
        }

        setControlsEnabled();
    }


    // The service's answers are received for the screen's whole life, also while another screen
    // is in front; USB events only while this one is.
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Each action is registered separately with the same receiver. The single
        // unregisterReceiver call in onDestroy removes all of these registrations together.
        registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ACTION_READ_INFORMATION"));
        registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC"));
        registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ACTION_RESET_STATISTIC"));

        registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC_PARAMETERS"));
        registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ACTION_WRITE_STATISTIC_PARAMETERS"));

        registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_PARSING_STATISTIC"));
        registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_CONNECTION_DEVICE"));
        registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED"));
        registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED"));
        registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_USB_DENIED"));
    }
    public void onDestroy() {
        super.onDestroy();
        // Only the service-answer receiver is registered at this point; the USB receiver was
        // already removed in onPause.
        unregisterReceiver(mBroadcastReceiver);
    }

    public void onResume() {
        super.onResume();
        // The USB receiver is registered on every resume and unregistered on every pause, so the
        // registrations stay paired.
        registerReceiver(mUsbBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        registerReceiver(mUsbBroadcastReceiver, new IntentFilter("com.android.example.USB_PERMISSION"));
        registerReceiver(mUsbBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }
    public void onPause() {
        super.onPause();
        unregisterReceiver(mUsbBroadcastReceiver);
    }

    protected void onSaveInstanceState(Bundle pSavedInstanceState) {
        super.onSaveInstanceState(pSavedInstanceState);
        // The keys must match the ones read back in onCreate. The tab is stored as an index, which
        // relies on the order in which initializeTabHost adds the tabs.
        pSavedInstanceState.putBoolean("mBusy", mBusy);
        pSavedInstanceState.putSerializable( Device.class.getName(), mDevice );
        pSavedInstanceState.putParcelable( UsbDevice.class.getName(), mUsbDevice );
        pSavedInstanceState.putSerializable( DeviceInformation.class.getName(), mDeviceInformation );
        pSavedInstanceState.putSerializable( StatisticParameters.class.getName(), mStatisticParameters );
        pSavedInstanceState.putInt("thTabHostCurrentTab", thTabHost.getCurrentTab());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        // Returns true without inflating anything, so the action bar shows no menu items. Only the
        // home button is handled below.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem pItem) {
        if (pItem.getItemId() == android.R.id.home) {
            // The home button closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(pItem);
    }


    /**
     * Adds the tabs in the order main, structure, statistic. Tab indexes restored from saved state
     * depend on this order.
     */
    private void initializeTabHost() {

        thTabHost = (TabHost) findViewById(android.R.id.tabhost);
        thTabHost.setup();

        String tabMainTitle = getString(R.string.tab_main);
        TabHost.TabSpec tabMainTS = thTabHost.newTabSpec("tabMain");
        tabMainTS.setContent(R.id.tabMain);
        tabMainTS.setIndicator(tabMainTitle);
        thTabHost.addTab(tabMainTS);

        TabHost.TabSpec tabStructureTS = thTabHost.newTabSpec("tabStructure");
        tabStructureTS.setContent(R.id.tabStructure);
        tabStructureTS.setIndicator( getResources().getString(R.string.tab_structure) );
        thTabHost.addTab(tabStructureTS);

        TabHost.TabSpec tabStatisticTS = thTabHost.newTabSpec("tabStatistic");
        tabStatisticTS.setContent(R.id.tabStatistic);
        tabStatisticTS.setIndicator( getResources().getString(R.string.tab_statistic) );
        thTabHost.addTab(tabStatisticTS);
    }

    /**
     * Looks up the views again and builds a new adapter over the current mDeviceInformation, which
     * may be null, in which case the empty view is shown. It is called again every time the
     * information object is replaced.
     */
    private void initializeInformationList() {

        lvInformation = (ListView) findViewById(R.id.lvInformation);
        btReadInformation = (Button) findViewById(R.id.btReadInformation);
        btDownloadStatistic = (Button) findViewById(R.id.btDownloadStatistic);
        View vEmpty = findViewById(R.id.tvInformationEmpty);
        lvInformation.setEmptyView(vEmpty);

        baInformation = new InformationBaseAdapter(this, mDeviceInformation, mDevice);
        lvInformation.setAdapter(baInformation);

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
                // Tapping the memory-usage row offers a statistic reset, the same prompt the
                // statistic tab offers.
                if (pPosition == InformationBaseAdapter.INDEX_MEMORY_USAGE) promptStatisticReset();
            }
        };
        lvInformation.setOnItemClickListener(listener);
    }

    /**
     * Builds the channel and parameter tree for mDevice. A long press on a channel opens the
     * channel menu, and a tap on a parameter opens the parameter menu. It is called again after
     * the device is initialized or reloaded.
     */
    private void initializeStructureList() {

        elvStructure = (ExpandableListView) findViewById(R.id.elvStructure);
        View vEmpty = findViewById(R.id.tvStructureEmpty);
        elvStructure.setEmptyView(vEmpty);

        beaDeviceStructure = new DeviceBaseExpandableListAdapter(this, mDevice);
        elvStructure.setAdapter( beaDeviceStructure );

        ExpandableListView.OnItemLongClickListener longClickListener = new ExpandableListView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> pParent, View pView, int pPosition, final long pId) {
                // The packed id encodes whether a group or a child was pressed. The group position
                // is used directly as an index into mDevice.mChannels, so the adapter must list
                // the channels in that order.
                int type = ExpandableListView.getPackedPositionType(pId);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    final int groupPosition = ExpandableListView.getPackedPositionGroup(pId);
                    PopupMenu popup = new PopupMenu(pView.getContext(), pView);
                    popup.inflate( R.menu.popupmenu_channel_long );
                    PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // The channel is looked up when the menu item is chosen, so a rename
                            // acts on the object that the tree shows.
                            Channel channel = mDevice.mChannels.get(groupPosition);
                            Intent intent;
                            switch (item.getItemId()) {
                                case R.id.rename:
                                    renameChannelDialog(channel);
                                    return true;
                                case R.id.graphic:
                                    // The graph, table and summary screens all receive the item
                                    // under the Statisticable key, whether it is a channel or a
                                    // parameter.
                                    intent = new Intent(getApplicationContext(), GraphicActivity.class);
                                    intent.putExtra(Statisticable.class.getName(), channel);
                                    startActivity(intent);
                                    return true;
                                case R.id.table:
                                    intent = new Intent(getApplicationContext(), TableActivity.class);
                                    intent.putExtra(Statisticable.class.getName(), channel);
                                    startActivity(intent);
                                    return true;
                                case R.id.summary:
                                    intent = new Intent(getApplicationContext(), SummaryActivity.class);
                                    intent.putExtra(Statisticable.class.getName(), channel);
                                    startActivity(intent);
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    };
                    popup.setOnMenuItemClickListener(listener);
                    popup.show();
                    return true;
                }
                // A long press on a parameter is consumed but does nothing; parameters are handled
                // by short taps.
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    return true;
                }
                return false;
            }
        };
        elvStructure.setOnItemLongClickListener(longClickListener);

        ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView elv, View pView, final int pGroupPosition, final int pChildPosition, long id) {
                PopupMenu popup = new PopupMenu(getApplicationContext(), pView);
                popup.inflate( R.menu.popupmenu_parameter_short );
                PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Group and child positions index mDevice.mChannels and each channel's
                        // mParameters, in the same order the adapter shows them.
                        Parameter parameter = mDevice.mChannels.get(pGroupPosition).mParameters.get(pChildPosition);
                        Intent intent;
                        switch(item.getItemId()) {
                            case R.id.thresholds:
                                thresholdsDialog(parameter);
                                return true;
                            case R.id.graphic:
                                intent = new Intent(getApplicationContext(), GraphicActivity.class);
                                intent.putExtra(Statisticable.class.getName(), parameter);
                                startActivity(intent);
                                return true;
                            case R.id.table:
                                intent = new Intent(getApplicationContext(), TableActivity.class);
                                intent.putExtra(Statisticable.class.getName(), parameter);
                                startActivity(intent);
                                return true;
                            case R.id.summary:
                                intent = new Intent(getApplicationContext(), SummaryActivity.class);
                                intent.putExtra(Statisticable.class.getName(), parameter);
                                startActivity(intent);
                                return true;
                            default:
                                return false;
                        }
                    }
                };
                popup.setOnMenuItemClickListener(listener);
                popup.show();
                return true;
            }
        };
        elvStructure.setOnChildClickListener(childClickListener);


        // Every channel is expanded each time the tree is rebuilt, so its parameters are visible
        // at once.
        for (int i=0; i < beaDeviceStructure.getGroupCount(); i++)
            elvStructure.expandGroup(i);
    }

    /**
     * Builds the statistic-settings list over the current mStatisticParameters, which may be null.
     * Taps edit that object only locally; the device is unchanged until the write button sends the
     * object.
     */
    private void initializeStatisticList() {

        lvStatisticParameters = (ListView) findViewById(R.id.lvStatisticParameters);
        btReadStatisticParameters = (Button) findViewById(R.id.btReadStatisticParameters);
        btWriteStatisticParameters = (Button) findViewById(R.id.btWriteStatisticParameters);
        View vEmpty = findViewById(R.id.tvStatisticParametersEmpty);
        lvStatisticParameters.setEmptyView(vEmpty);

        baStatisticParameters = new StatisticBaseAdapter(this, mStatisticParameters);
        lvStatisticParameters.setAdapter(baStatisticParameters);

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
                final AlertDialog.Builder builder;
                final EditText editText;
                // The row positions are the index constants defined by StatisticBaseAdapter.
                switch (pPosition) {
                    case StatisticBaseAdapter.INDEX_DATETIME:
                        mToast.setText(getString(R.string.datetime_sync_hint));
                        mToast.show();
                    break;
                    case StatisticBaseAdapter.INDEX_PERIOD:
                        builder = new AlertDialog.Builder(DeviceActivity.this);
                        builder.setTitle(R.string.device_period);
                        builder.setMessage(R.string.device_period_hint);
                        editText = new EditText(DeviceActivity.this);
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // The dialog starts with the current period, shown as a decimal integer.
                        editText.setText( String.format("%d", mStatisticParameters.mPeriod) );
                        builder.setView(editText);

                        DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface pDialog, int pWhich) {
                                // Whatever Utility.ParseInteger returns for the typed text with
                                // these arguments becomes the new period, and the list is redrawn.
                                int value = Utility.ParseInteger(editText.getText().toString(), 60, 64799, 300);
                                mStatisticParameters.mPeriod = value;
                                baStatisticParameters.notifyDataSetChanged();
                            }
                        };
                        builder.setPositiveButton(android.R.string.ok, onOkClick);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        AlertDialog ad = builder.show();
                        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    break;
                    case StatisticBaseAdapter.INDEX_STATISTIC_TYPE:
                        // Switches between the two types: CYCLIC becomes LINEAR, and any other
                        // value becomes CYCLIC.
                        if (mStatisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC)
                            mStatisticParameters.mStatisticType = StatisticParameters.StatisticType.LINEAR;
                        else
                            mStatisticParameters.mStatisticType = StatisticParameters.StatisticType.CYCLIC;
                        baStatisticParameters.notifyDataSetChanged();
                    break;
                    case StatisticBaseAdapter.INDEX_WRITE_ON:
                        // A null value is left unchanged, so this row does not toggle. Otherwise
                        // the value is inverted.
                        if (mStatisticParameters.mWriteOn != null) {
                            mStatisticParameters.mWriteOn = !mStatisticParameters.mWriteOn;
                            baStatisticParameters.notifyDataSetChanged();
                        }
                    break;
                    case StatisticBaseAdapter.INDEX_WRITE_IN_SLEEP_MODE:
                        if (mStatisticParameters.mWriteInSleepMode != null) {
                            mStatisticParameters.mWriteInSleepMode = !mStatisticParameters.mWriteInSleepMode;
                            baStatisticParameters.notifyDataSetChanged();
                        }
                    break;
                    case StatisticBaseAdapter.INDEX_MEMORY_USAGE:
                        promptStatisticReset();
                    break;
                }
            }
        };
        lvStatisticParameters.setOnItemClickListener(listener);

    }

    /**
     * Renames a channel. The typed text, which may be empty, is stored on the channel, saved
     * through ChannelFactory, and shown in the redrawn tree.
     */
    private void renameChannelDialog(final Channel pChannel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( String.format("%s", getString(R.string.rename_channel)) );
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setHint(R.string.rename_channel_hint);
        editText.setText(pChannel.mName);
        builder.setView(editText);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface pDialog, int pWhich) {
                pChannel.mName = editText.getText().toString();
                ChannelFactory.SaveChannel(getApplicationContext(), pChannel);
                beaDeviceStructure.notifyDataSetChanged();
            }
        };
        builder.setPositiveButton(android.R.string.yes, listener);
        builder.setNegativeButton(android.R.string.no, null);
        AlertDialog ad = builder.show();
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Lists a parameter's threshold names. The index the user picks is used in mThresholds, so the
     * name array must follow the same order. A RESULT_OK from the settings screen makes
     * onActivityResult reload the device.
     */
    private void thresholdsDialog(final Parameter pParameter)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( String.format("%s", getString(R.string.thresholds)) );
        String[] thresholdsNames = pParameter.getThresholdsStringArray(this);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface pDialog, int pWhich) {
                Intent intent = new Intent(getApplicationContext(), ThresholdSettingsActivity.class);
                intent.putExtra(Threshold.class.getName(), pParameter.mThresholds.get(pWhich));
                startActivityForResult(intent, PARAMETER_THRESHOLD_SETTINGS);
            }
        };
        builder.setItems(thresholdsNames, listener);
        builder.show();
    }


    /**
     * Asks the user to confirm a statistic reset. Only "yes" marks the screen busy and sends the
     * reset command; the answer arrives as the reset broadcast.
     */
    private void promptStatisticReset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirmation);
        builder.setMessage(R.string.confirmation_statistic_reset);

        DialogInterface.OnClickListener onYesClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface pDialog, int pWhich) {
                mBusy = true;
                setControlsEnabled();
                Intent intent = new Intent(DeviceActivity.this, DeviceIntentService.class);
                intent.setAction("DEVICE_INTENT_SERVICE_ACTION_RESET_STATISTIC");
                intent.putExtra( Device.class.getName(), mDevice );
                intent.putExtra( UsbDevice.class.getName(), mUsbDevice );
                startService(intent);
            }
        };
        builder.setPositiveButton(android.R.string.yes, onYesClick);
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    private void setControlsEnabled() {
        // The device counts as connected if it has a MAC or an adopted USB device. For example,
        // with mBusy false, a null MAC, an adopted USB device and no information yet, reading is
        // enabled but downloading is not. Writing also needs parameters that were read first.
        boolean connected = (mDevice.mMAC != null || mUsbDevice != null);

        lvInformation.setEnabled(!mBusy && connected);
        btReadInformation.setEnabled(!mBusy && connected);
        btDownloadStatistic.setEnabled(!mBusy && connected && mDeviceInformation != null);

        boolean statisticParametersControlsDisabled = (mBusy || mStatisticParameters == null || !connected);
        lvStatisticParameters.setEnabled(!mBusy && connected);
        btReadStatisticParameters.setEnabled(!mBusy && connected);
        btWriteStatisticParameters.setEnabled(!statisticParametersControlsDisabled);
    }


    /**
     * Действия когда обнаружено действие USB
     * @param pUsbDevice Подключаемое устройство
     */
    public void proceedUsbDevice(UsbDevice pUsbDevice) {
        // With permission, the serial is checked at once. Otherwise a permission request is made,
        // and its answer comes back as the permission broadcast handled above.
        boolean hasPermission = UsbProvider.CheckUsbPermission(this, pUsbDevice);
        if (hasPermission)
            usbCheckAndAssignSerialNumber(pUsbDevice);
        else
            UsbProvider.RequestUsbPermission(this, pUsbDevice);
    }

    /**
     * Reads the serial and type from the USB device and compares element 0 with mDevice.mSerial.
     * Only a match adopts the device. A mismatch shows both serials, and a null result reports
     * that the read failed.
     */
    private void usbCheckAndAssignSerialNumber(UsbDevice pUsbDevice) {
        String[] serialAndType = UsbTaltenorExchangeThread.ReadSerialNumberAndType(this, pUsbDevice);
        if (serialAndType != null) {
            if ( serialAndType[0].equals(mDevice.mSerial) ) {
                mUsbDevice = pUsbDevice;
                setControlsEnabled();
            }
            else {
                mToast.setText( String.format(getString(R.string.inappropriate_serial), mDevice.mSerial, serialAndType[0]) );
                mToast.show();
            }
        }
        else {
            mToast.setText( getString(R.string.failed_to_read_serial_usb) );
            mToast.show();
        }
    }

    /**
     * mBusy is set first, so the controls are disabled before the service starts. mUsbDevice may
     * be null when the device is reached through its MAC.
     */
    public void onReadInformationClick(View pView) {
        mBusy = true;
        setControlsEnabled();
        Intent intent = new Intent(this, DeviceIntentService.class);
        intent.setAction("DEVICE_INTENT_SERVICE_ACTION_READ_INFORMATION");
        intent.putExtra( Device.class.getName(), mDevice );
        intent.putExtra( UsbDevice.class.getName(), mUsbDevice );
        startService(intent);
    }

    /**
     * The current information is sent along with the device to the service for the download.
     */
    public void onDownloadStatisticClick(View pView) {
        mBusy = true;
        setControlsEnabled();
        Intent intent = new Intent(this, DeviceIntentService.class);
        intent.setAction("DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC");
        intent.putExtra( Device.class.getName(), mDevice );
        intent.putExtra( UsbDevice.class.getName(), mUsbDevice );
        intent.putExtra( DeviceInformation.class.getName(), mDeviceInformation );
        startService(intent);
    }

    public void onReadStatisticParametersClick(View pView) {
        mBusy = true;
        setControlsEnabled();
        Intent intent = new Intent(this, DeviceIntentService.class);
        intent.setAction("DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC_PARAMETERS");
        intent.putExtra( Device.class.getName(), mDevice );
        intent.putExtra( UsbDevice.class.getName(), mUsbDevice );
        startService(intent);
    }

    /**
     * Sends the locally edited parameters, including the changes made by taps on the statistic
     * list.
     */
    public void onWriteStatisticParametersClick(View pView) {
        mBusy = true;
        setControlsEnabled();
        Intent intent = new Intent(this, DeviceIntentService.class);
        intent.setAction("DEVICE_INTENT_SERVICE_ACTION_WRITE_STATISTIC_PARAMETERS");
        intent.putExtra( Device.class.getName(), mDevice );
        intent.putExtra( UsbDevice.class.getName(), mUsbDevice );
        intent.putExtra( StatisticParameters.class.getName(), mStatisticParameters );
        startService(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A saved threshold edit reloads the device by its GUID and rebuilds the tree, so the new
        // thresholds are shown.
        if (requestCode == PARAMETER_THRESHOLD_SETTINGS && resultCode == RESULT_OK) {
            mDevice = DeviceFactory.LoadDevice(this, mDevice.mGUID);
            initializeStructureList();
        }
        // Reports whether Bluetooth was turned on. The failed command is not retried
        // automatically.
        if (requestCode == BLUETOOTH_ADAPTER_ACTION_REQUEST_ENABLE) {
            if (resultCode == RESULT_OK) {
                mToast.setText( getString(R.string.bluetooth_enabled_hint) );
                mToast.show();
            }
            else {
                mToast.setText( getString(R.string.request_bluetooth_and_try_again) );
                mToast.show();
            }
        }
    }


}
