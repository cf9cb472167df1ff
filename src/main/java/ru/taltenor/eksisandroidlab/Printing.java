/*
 * Adds printing to a host activity. The host forwards its menu creation, item selection and
 * activity results here. print loads the last printer from PrintPreferences; if there is none, it
 * asks for a printer type and starts that scan screen for a result. onActivityResult then saves
 * the chosen device as the last printer. Printing sends the content's text, or else its bitmap
 * after scaling, optional rotation and conversion to an ESCPOS image. The job runs off the UI
 * thread over USB or Bluetooth, and the result is shown as a toast on the UI thread.
 */
package ru.taltenor.eksisandroidlab;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * The print actions of an activity: prints its text or bitmap on the last chosen ESC/POS printer
 * (Bluetooth or USB), chooses the printer through the scan screens, opens the print settings.
 */
public class Printing {
    /**
     * These request codes tell the two scan results apart in onActivityResult, so they must differ
     * from any other request code the host uses.
     */
    private static final int REQUEST_CHOOSE_BLUETOOTH_PRINTER = 7001;
    private static final int REQUEST_CHOOSE_USB_PRINTER = 7002;

    /**
     * A non-null getPrintText selects text printing; getPrintBitmap is only called when the text
     * is null.
     */
    public interface Content {
        String getPrintText();
        Bitmap getPrintBitmap();
    }

    private AppCompatActivity mActivity;
    private Content mContent;

    public Printing(AppCompatActivity activity, Content content) {
        mActivity = activity;
        mContent = content;
    }

    public void onCreateOptionsMenu(Menu menu) {
        mActivity.getMenuInflater().inflate(R.menu.menu_print, menu);
    }

    /**
     * Returns true only for the four print menu items, so the host handles every other item
     * itself.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_print:
                print();
                return true;
            case R.id.action_choose_bluetooth_printer:
                choosePrinter(BluetoothScanActivity.class, REQUEST_CHOOSE_BLUETOOTH_PRINTER);
                return true;
            case R.id.action_choose_usb_printer:
                choosePrinter(UsbScanActivity.class, REQUEST_CHOOSE_USB_PRINTER);
                return true;
            case R.id.action_print_settings:
                mActivity.startActivity(new Intent(mActivity, PrintSettingsActivity.class));
                return true;
        }
        return false;
    }

    /**
     * Returns true for either scan request even when the user cancelled, which tells the caller
     * the result was handled here. The device comes back as an extra keyed by its class name.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHOOSE_BLUETOOTH_PRINTER) {
            if (resultCode == Activity.RESULT_OK) {
                BluetoothDevice bluetoothDevice = data.getParcelableExtra(BluetoothDevice.class.getName());
                // A Bluetooth printer is saved by its address, which print later passes to
                // getRemoteDevice.
                PrintPreferences.SaveLastPrinter(mActivity, PrintPreferences.PRINTER_TYPE_BLUETOOTH, bluetoothDevice.getAddress());
            }
            return true;
        }
        if (requestCode == REQUEST_CHOOSE_USB_PRINTER) {
            if (resultCode == Activity.RESULT_OK) {
                UsbDevice usbDevice = data.getParcelableExtra(UsbDevice.class.getName());
                // A USB printer is saved by its device name, which print later looks up with
                // UsbProvider.GetDeviceByName.
                PrintPreferences.SaveLastPrinter(mActivity, PrintPreferences.PRINTER_TYPE_USB, usbDevice.getDeviceName());
            }
            return true;
        }
        return false;
    }

    private void choosePrinter(Class<?> scanActivity, int requestCode) {
        Intent intent = new Intent(mActivity, scanActivity);
        intent.putExtra("mTaltenorDevicesOnly", false);
        mActivity.startActivityForResult(intent, requestCode);
    }

    private void askForPrinter() {
        // Item 0 is Bluetooth and item 1 is USB, matching the branch in onClick. Choosing only
        // saves a printer; the user must select print again to print.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.choose_printer)
                .setItems(new String[] { mActivity.getString(R.string.choose_bluetooth_printer),
                        mActivity.getString(R.string.choose_usb_printer) }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            choosePrinter(BluetoothScanActivity.class, REQUEST_CHOOSE_BLUETOOTH_PRINTER);
                        }
                        else {
                            choosePrinter(UsbScanActivity.class, REQUEST_CHOOSE_USB_PRINTER);
                        }
                    }
                })
                .show();
    }

    private void print() {
        PrintPreferences.LastPrinter lastPrinter = PrintPreferences.LoadLastPrinter(mActivity);
        if (lastPrinter == null) {
            askForPrinter();
            return;
        }

        PrintPreferences printPreferences = new PrintPreferences();
        printPreferences.load(mActivity);

        final String text = mContent.getPrintText();
        // The codepage index is stored as an Integer and sent to the printer as a single byte.
        final byte codepage = (byte) printPreferences.mWin1251CodepageIndex.intValue();
        ESCPOS.Image image = null;
        if (text == null) {
            // The bitmap is only built when there is no text. The preferences give the target
            // width and height, and a 90° rotation can be applied before the bitmap is converted
            // to the printer's image format.
            Bitmap bitmap = Utility.ScaleBitmap(mContent.getPrintBitmap(), printPreferences.mGraphicWidth, printPreferences.mGraphicHeight);
            if (printPreferences.mGraphicRotate) {
                bitmap = Utility.RotateBitmap(bitmap, 90);
            }
            image = Utility.DecodeBitmap(bitmap);
        }
        // A final copy is needed so the anonymous thread classes below can capture the image.
        final ESCPOS.Image printImage = image;

        if (lastPrinter.mPrinterType.equals(PrintPreferences.PRINTER_TYPE_USB)) {
            UsbDevice usbDevice = UsbProvider.GetDeviceByName(mActivity, lastPrinter.mPrinterID);
            // The saved USB device may no longer be attached. The lookup then gives null, and the
            // user sees a toast with nothing printed.
            if (usbDevice == null) {
                Toast.makeText(mActivity, R.string.printer_not_found, Toast.LENGTH_SHORT).show();
                return;
            }
            final UsbPrinterExchange usbPrinterExchange = new UsbPrinterExchange(mActivity, usbDevice);
            // The USB exchange runs on its own thread. printText and printImage return success as
            // a boolean, which is passed to showResult.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = (text != null) ? usbPrinterExchange.printText(text, codepage)
                            : usbPrinterExchange.printImage(printImage);
                    showResult(result);
                }
            }).start();
        }
        else {
            BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lastPrinter.mPrinterID);
            BluetoothPrinterExchangeThread thread = new BluetoothPrinterExchangeThread(bluetoothDevice) {
                @Override
                public void onSuccess(byte[] result) {
                    showResult(true);
                }

                @Override
                public void onFail() {
                    showResult(false);
                }
            };
            // The job must be prepared with either text or image before start. Success or failure
            // comes back through onSuccess or onFail.
            if (text != null) {
                thread.prepareText(text, codepage);
            }
            else {
                thread.prepareImage(printImage);
            }
            thread.start();
        }
    }

    /**
     * showResult is called from worker threads. Toasts must be shown on the UI thread, so the
     * toast is posted there.
     */
    private void showResult(final boolean success) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, success ? R.string.print_success : R.string.print_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
