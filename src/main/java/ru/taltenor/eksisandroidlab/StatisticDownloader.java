/*
 * Reads or clears the statistics memory of several instrument types, choosing between a Bluetooth
 * link and a USB link by device type. getStatistic and resetStatistic load a Device and a
 * UsbDevice from the intent into shared fields, then switch on the device type to a private helper
 * for that family. Each helper first checks that its link is usable; if not, it broadcasts an
 * error intent and returns. Otherwise it builds one read request or three write requests and
 * starts an exchange thread. That thread's callbacks are forwarded to the abstract onFail,
 * onProgress and onSuccess, which a subclass implements to receive the outcome.
 */
package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Subclasses supply the three result callbacks. An instance can be reused, because each public
 * call reloads the device fields from its intent and overwrites the previous ones.
 */
public abstract class StatisticDownloader {
	/**
	 * Device chosen by the caller. Its mType selects the helper, and the Bluetooth helpers get the
	 * peer from its mMAC or from getBluetoothDevice().
	 */
	private Device mDevice;
	/**
	 * USB peer taken from the intent. Only the USB helpers read it, for the permission check and
	 * the exchange; the Bluetooth families ignore it.
	 */
	private UsbDevice mUsbDevice;
	/**
	 * Context given at construction. It is used to send the error broadcasts and is passed to
	 * every exchange thread.
	 */
	private Context mContext;

	/**
	 * Stores only the context; no device is known until getStatistic or resetStatistic is called.
	 */
	public StatisticDownloader(Context context) {
		mContext = context;
	}

	/**
	 * Starts an asynchronous download of the statistics area for the device described in the
	 * intent. The intent must carry a Device extra keyed by Device's class name, because
	 * mDevice.mType is read without a null check. The DeviceInformation extra supplies the error
	 * word and the two sizes that the download helpers choose between. The method returns as soon
	 * as a thread is started or an error is reported.
	 */
	public void getStatistic(Intent intent) {
		mDevice = (Device) intent.getSerializableExtra(Device.class.getName());
		// Only the USB helpers read this value, so Bluetooth types can leave it out.
		mUsbDevice = (UsbDevice) intent.getParcelableExtra(UsbDevice.class.getName());
		// Kept in a local rather than a field, because it is passed straight to the download
		// helper and nothing else reads it.
		DeviceInformation mDeviceInformation = (DeviceInformation) intent.getSerializableExtra(DeviceInformation.class.getName());

		// Device types are grouped into families; two or four type constants map to each helper. A
		// type that is not listed ends in onFail, with no exchange started.
		switch (mDevice.mType) {
			case DeviceFactory.IVTM7_M7_1:
			case DeviceFactory.IVTM7_M7D_1:
				getStatisticIVTM7M71(mDeviceInformation);
				break;
			case DeviceFactory.IVTM7_M7:
			case DeviceFactory.IVTM7_M7D:
				getStatisticIVTM7M7(mDeviceInformation);
				break;
			case DeviceFactory.IVTM7_R02:
			case DeviceFactory.IVTM7_R02D:
			case DeviceFactory.IVTM7_R03:
			case DeviceFactory.IVTM7_R03D:
				getStatisticIVTM7R(mDeviceInformation);
				break;
			case DeviceFactory.IVTM7_M2V:
			case DeviceFactory.IVTM7_M2DV:
				getStatisticIVTM7M2V(mDeviceInformation);
				break;
			case DeviceFactory.MAG6_PD:
				getStatisticMAG6PD(mDeviceInformation);
				break;
			case DeviceFactory.IVTM7_M7_mUSB:
			case DeviceFactory.IVTM7_M7D_mUSB:
			case DeviceFactory.IVTM7_M7_LE:
			case DeviceFactory.IVTM7_M7D_LE:
				getStatisticIVTM7M7mUSB(mDeviceInformation);
				break;
			// Unknown types are reported through onFail, whereas the link errors inside the
			// helpers are only broadcast.
			default:
				onFail();
				break;
		}
	}

	/**
	 * Uses the same dispatch as getStatistic, but reads no DeviceInformation, because a reset
	 * writes zeros and the current clock rather than sizes taken from the device.
	 */
	public void resetStatistic(Intent intent) {
		mDevice = (Device) intent.getSerializableExtra(Device.class.getName());
		mUsbDevice = (UsbDevice) intent.getParcelableExtra(UsbDevice.class.getName());
		switch (mDevice.mType) {
			case DeviceFactory.IVTM7_M7_1:
			case DeviceFactory.IVTM7_M7D_1:
				resetStatisticIVTM7M71();
				break;
			case DeviceFactory.IVTM7_M7:
			case DeviceFactory.IVTM7_M7D:
				resetStatisticIVTM7M7();
				break;
			case DeviceFactory.IVTM7_R02:
			case DeviceFactory.IVTM7_R02D:
			case DeviceFactory.IVTM7_R03:
			case DeviceFactory.IVTM7_R03D:
				resetStatisticIVTM7R();
				break;
			case DeviceFactory.IVTM7_M2V:
			case DeviceFactory.IVTM7_M2DV:
				resetStatisticIVTM7M2V();
				break;
			case DeviceFactory.MAG6_PD:
				resetStatisticMAG6PD();
				break;
			case DeviceFactory.IVTM7_M7_mUSB:
			case DeviceFactory.IVTM7_M7D_mUSB:
			case DeviceFactory.IVTM7_M7_LE:
			case DeviceFactory.IVTM7_M7D_LE:
				resetStatisticIVTM7M7mUSB();
				break;
			default:
				onFail();
				break;
		}
	}

	/**
	 * Bluetooth download for the M7_1 types. The peer is looked up among the bonded devices by the
	 * stored MAC address.
	 */
	private void getStatisticIVTM7M71(final DeviceInformation mDeviceInformation) {
		if (!BluetoothProvider.CheckBluetoothEnabled()) {
			// если BT отключен, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
			mContext.sendBroadcast(intentError);
			// Returning here skips onFail, so a subclass learns of this failure only through the
			// broadcast.
			return;
		}

		// попытка получить BT-устройство
		BluetoothDevice mDeviceBT = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);
		if (mDeviceBT == null) {
			// если устройство не найдено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
			mContext.sendBroadcast(intentError);
			return;
		}

		// Bit 8 of the error word picks the length: when it is set, the whole mStatisticSize is
		// read; when it is clear, only up to mWriteAddr. For example, with mStatisticSize 4096 and
		// mWriteAddr 300, a clear bit 8 reads 300 starting at address 0.
		long mSize = mDeviceInformation.mErrorWord.testBit(8) ? mDeviceInformation.mStatisticSize : mDeviceInformation.mWriteAddr;

		// Sends one read request from address 0 of MEMORY_F. The anonymous subclass forwards each
		// callback to this object and passes on only the first answer buffer, since only one
		// request was sent.
		BluetoothTaltenorExchangeThread mBluetoothTaltenorExchangeThread = new BluetoothTaltenorExchangeThread(mContext, mDeviceBT,
				(new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, mSize))) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {
				StatisticDownloader.this.onProgress(progress);
			}
		};
		// start() returns at once; the results arrive later through the overridden callbacks.
		mBluetoothTaltenorExchangeThread.start();
	}

	/**
	 * Bluetooth download for the M7 types, with the same steps and the same bit 8 length choice as
	 * getStatisticIVTM7M71.
	 */
	private void getStatisticIVTM7M7(final DeviceInformation mDeviceInformation) {
		if (!BluetoothProvider.CheckBluetoothEnabled()) {
			// если BT отключен, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
			mContext.sendBroadcast(intentError);
			return;
		}

		// попытка получить BT-устройство
		BluetoothDevice mDeviceBT = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);
		if (mDeviceBT == null) {
			// если устройство не найдено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
			mContext.sendBroadcast(intentError);
			return;
		}

		long mSize = mDeviceInformation.mErrorWord.testBit(8) ? mDeviceInformation.mStatisticSize : mDeviceInformation.mWriteAddr;

		BluetoothTaltenorExchangeThread mBluetoothTaltenorExchangeThread = new BluetoothTaltenorExchangeThread(mContext, mDeviceBT,
				(new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, mSize))) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {
				StatisticDownloader.this.onProgress(progress);
			}
		};
		mBluetoothTaltenorExchangeThread.start();
	}

	/**
	 * USB download for the R02 and R03 types. It needs USB permission for mUsbDevice rather than
	 * an enabled Bluetooth adapter.
	 */
	private void getStatisticIVTM7R(final DeviceInformation mDeviceInformation) {
		// проверка полученных разрешений
		if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
			// если разрешение не получено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
			mContext.sendBroadcast(intentError);
			return;
		}


		// This family tests bit 4 of the error word, instead of bit 8, to choose between
		// mStatisticSize and mWriteAddr.
		long mSize = mDeviceInformation.mErrorWord.testBit(4) ? mDeviceInformation.mStatisticSize : mDeviceInformation.mWriteAddr;

		// запуск асинхронной операции обмена
		UsbTaltenorExchangeThread mExchangeThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice,
				(new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, mSize))) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {
				StatisticDownloader.this.onProgress(progress);
			}
		};
		mExchangeThread.start();
	}

	/**
	 * USB download for the M2V types. As in the Bluetooth paths, bit 8 chooses the read length.
	 */
	private void getStatisticIVTM7M2V(final DeviceInformation mDeviceInformation) {
		// проверка полученных разрешений
		if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
			// если разрешение не получено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
			mContext.sendBroadcast(intentError);
			return;
		}
		// проверка полученных разрешений
		if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
			// если разрешение не получено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
			mContext.sendBroadcast(intentError);
			return;
		}


		long mSize = mDeviceInformation.mErrorWord.testBit(8) ? mDeviceInformation.mStatisticSize : mDeviceInformation.mWriteAddr;

		// запуск асинхронной операции обмена
		UsbTaltenorExchangeThread mExchangeThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice,
				(new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, mSize))) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {
				StatisticDownloader.this.onProgress(progress);
			}
		};
		mExchangeThread.start();
	}

	/**
	 * USB download for the MAG6_PD type.
	 */
	private void getStatisticMAG6PD(final DeviceInformation mDeviceInformation) {
		// проверка полученных разрешений
		if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
			// если разрешение не получено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
			mContext.sendBroadcast(intentError);
			return;
		}
		// проверка полученных разрешений
		if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
			// если разрешение не получено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
			mContext.sendBroadcast(intentError);
			return;
		}


		// MAG6_PD tests bit 7 of the error word to decide whether the whole mStatisticSize is read
		// or only up to mWriteAddr.
		long mSize = mDeviceInformation.mErrorWord.testBit(7) ? mDeviceInformation.mStatisticSize : mDeviceInformation.mWriteAddr;

		// запуск асинхронной операции обмена
		UsbTaltenorExchangeThread mExchangeThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice,
				(new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, mSize))) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {
				StatisticDownloader.this.onProgress(progress);
			}
		};
		mExchangeThread.start();
	}

	/**
	 * Bluetooth download for the mUSB and LE types. The peer comes from
	 * mDevice.getBluetoothDevice() instead of a bonded-device search by MAC, and a null result is
	 * reported as not paired.
	 */
	private void getStatisticIVTM7M7mUSB(final DeviceInformation mDeviceInformation) {
		if (!BluetoothProvider.CheckBluetoothEnabled()) {
			// если BT отключен, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
			mContext.sendBroadcast(intentError);
			return;
		}

		// попытка получить BT-устройство
		BluetoothDevice mDeviceBT = mDevice.getBluetoothDevice();
		if (mDeviceBT == null) {
			// если устройство не найдено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
			mContext.sendBroadcast(intentError);
			return;
		}

		// Bit 8 again selects the read length, as in the other Bluetooth downloads.
		long mSize = mDeviceInformation.mErrorWord.testBit(8) ? mDeviceInformation.mStatisticSize : mDeviceInformation.mWriteAddr;

		BluetoothTaltenorExchangeThread mBluetoothTaltenorExchangeThread = new BluetoothTaltenorExchangeThread(mContext, mDeviceBT,
				(new ReadExchangeRequest(ExchangeRequest.MEMORY_F, 0, mSize))) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {
				StatisticDownloader.this.onProgress(progress);
			}
		};
		mBluetoothTaltenorExchangeThread.start();
	}

	/**
	 * Clears the statistics on M7_1 types over Bluetooth by sending three writes to MEMORY_R. It
	 * then reports through the same callbacks as a download.
	 */
	private void resetStatisticIVTM7M71() {
		if (!BluetoothProvider.CheckBluetoothEnabled()) {
			// если BT отключен, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
			mContext.sendBroadcast(intentError);
			return;
		}

		// попытка получить BT-устройство
		BluetoothDevice mDeviceBT = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);
		if (mDeviceBT == null) {
			// если устройство не найдено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
			mContext.sendBroadcast(intentError);
			return;
		}

		// The requests run in array order: two zero fields, then the current local time.
		WriteExchangeRequest[] requests = new WriteExchangeRequest[3];

		// Writes two zero bytes at 0x1C.
		byte[] data = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
		requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x1C, data);

		// Writes four zero bytes at 0x18, which fill addresses 0x18 through 0x1B, just below the
		// first field.
		data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
		requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x18, data);

		// Builds six bytes of local time from the default calendar: second, minute, hour from 0 to
		// 23, day of month, month, and year minus 2000 so that it fits in one byte. One is added
		// to the month because Calendar.MONTH counts from zero, so a month field of 0 is sent as
		// 1.
		data = new byte[]{(byte) GregorianCalendar.getInstance().get(Calendar.SECOND),
				(byte) GregorianCalendar.getInstance().get(Calendar.MINUTE),
				(byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY),
				(byte) GregorianCalendar.getInstance().get(Calendar.DATE),
				(byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1),
				(byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000)};
		// The time block goes to 0x1E, directly after the two bytes at 0x1C (0x1C plus 2).
		requests[2] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x1E, data);

		// onProgress is left empty, so a reset gives no progress updates; onSuccess forwards only
		// the answer to the first request.
		BluetoothTaltenorExchangeThread mBluetoothTaltenorExchangeThread = new BluetoothTaltenorExchangeThread(mContext, mDeviceBT, requests) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {

			}
		};
		mBluetoothTaltenorExchangeThread.start();
	}

	/**
	 * Reset for the M7 types. It takes the same steps as resetStatisticIVTM7M71, but with two
	 * 16-bit zero fields and the time block at 0x14.
	 */
	private void resetStatisticIVTM7M7() {
		if (!BluetoothProvider.CheckBluetoothEnabled()) {
			// если BT отключен, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
			mContext.sendBroadcast(intentError);
			return;
		}

		// попытка получить BT-устройство
		BluetoothDevice mDeviceBT = BluetoothProvider.SearchForBondedDevice(mDevice.mMAC);
		if (mDeviceBT == null) {
			// если устройство не найдено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
			mContext.sendBroadcast(intentError);
			return;
		}

		WriteExchangeRequest[] requests = new WriteExchangeRequest[3];

		byte[] data = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
		// The two zero fields are adjacent: 0x0E plus 2 bytes reaches 0x10.
		requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x0E, data);

		data = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
		requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x10, data);

		data = new byte[]{(byte) GregorianCalendar.getInstance().get(Calendar.SECOND),
				(byte) GregorianCalendar.getInstance().get(Calendar.MINUTE),
				(byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY),
				(byte) GregorianCalendar.getInstance().get(Calendar.DATE),
				(byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1),
				(byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000)};
		requests[2] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x14, data);

		BluetoothTaltenorExchangeThread mBluetoothTaltenorExchangeThread = new BluetoothTaltenorExchangeThread(mContext, mDeviceBT, requests) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {

			}
		};
		mBluetoothTaltenorExchangeThread.start();
	}

	/**
	 * Reset for the R02 and R03 types over USB. It needs only USB permission, with no Bluetooth
	 * check.
	 */
	private void resetStatisticIVTM7R() {
		if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
			// если разрешение не получено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
			mContext.sendBroadcast(intentError);
			return;
		}

		WriteExchangeRequest[] requests = new WriteExchangeRequest[3];

		// This family clears a single byte at 0x1E rather than a 16-bit field.
		byte[] data = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).array();
		requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x1E, data);

		data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
		// Writes four zero bytes at 0x14; 0x14 plus 4 is 0x18, where the time block goes.
		requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x14, data);

		data = new byte[]{(byte) GregorianCalendar.getInstance().get(Calendar.SECOND),
				(byte) GregorianCalendar.getInstance().get(Calendar.MINUTE),
				(byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY),
				(byte) GregorianCalendar.getInstance().get(Calendar.DATE),
				(byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1),
				(byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000)};
		requests[2] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x18, data);

		UsbTaltenorExchangeThread mUsbTaltenorExchangeThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice,
				requests) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {
			}
		};
		mUsbTaltenorExchangeThread.start();
	}

	/**
	 * Reset for the M2V types over USB, using the same offsets as the M7_1 Bluetooth reset: 0x1C,
	 * 0x18 and 0x1E.
	 */
	private void resetStatisticIVTM7M2V() {
		if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
			// если разрешение не получено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
			mContext.sendBroadcast(intentError);
			return;
		}

		WriteExchangeRequest[] requests = new WriteExchangeRequest[3];

		byte[] data = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
		requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x1C, data);

		data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
		requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x18, data);

		data = new byte[]{(byte) GregorianCalendar.getInstance().get(Calendar.SECOND),
				(byte) GregorianCalendar.getInstance().get(Calendar.MINUTE),
				(byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY),
				(byte) GregorianCalendar.getInstance().get(Calendar.DATE),
				(byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1),
				(byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000)};
		requests[2] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x1E, data);

		UsbTaltenorExchangeThread mUsbTaltenorExchangeThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice,
				requests) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {
			}
		};
		mUsbTaltenorExchangeThread.start();
	}

	/**
	 * Reset for MAG6_PD. It writes two zero 16-bit fields, at 0x4E first and then at 0x4C, and
	 * places the time block at 0x50, right after 0x4E plus 2.
	 */
	private void resetStatisticMAG6PD() {
		if (!UsbProvider.CheckUsbPermission(mContext, mUsbDevice)) {
			// если разрешение не получено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_USB_DENIED");
			mContext.sendBroadcast(intentError);
			return;
		}

		WriteExchangeRequest[] requests = new WriteExchangeRequest[3];

		byte[] data = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
		requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x4E, data);

		data = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).array();
		requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x4C, data);

		data = new byte[]{(byte) GregorianCalendar.getInstance().get(Calendar.SECOND),
				(byte) GregorianCalendar.getInstance().get(Calendar.MINUTE),
				(byte) GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY),
				(byte) GregorianCalendar.getInstance().get(Calendar.DATE),
				(byte) (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1),
				(byte) (GregorianCalendar.getInstance().get(Calendar.YEAR) - 2000)};
		requests[2] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x50, data);

		UsbTaltenorExchangeThread mUsbTaltenorExchangeThread = new UsbTaltenorExchangeThread(mContext, mUsbDevice,
				requests) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {
			}
		};
		mUsbTaltenorExchangeThread.start();
	}

	/**
	 * Reset for the mUSB and LE types, reaching the peer through mDevice.getBluetoothDevice().
	 * Here the time is sent as a 32-bit count of seconds instead of six calendar bytes.
	 */
	private void resetStatisticIVTM7M7mUSB() {
		if (!BluetoothProvider.CheckBluetoothEnabled()) {
			// если BT отключен, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED");
			mContext.sendBroadcast(intentError);
			return;
		}

		// попытка получить BT-устройство
		BluetoothDevice mDeviceBT = mDevice.getBluetoothDevice();
		if (mDeviceBT == null) {
			// если устройство не найдено, уведомляем об окончании операции с ошибкой
			Intent intentError = new Intent("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED");
			mContext.sendBroadcast(intentError);
			return;
		}

		WriteExchangeRequest[] requests = new WriteExchangeRequest[3];

		// Clearing bit 8 of zero leaves zero, so nm.shortValue() is 0 and both bytes written at
		// 0x1C are zero.
		BigInteger nm = BigInteger.ZERO.clearBit(8);
		byte[] data = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(nm.shortValue()).array();
		requests[0] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x1C, data);

		data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array();
		requests[1] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x18, data);

		// Adding the zone's raw offset to the epoch milliseconds and dividing by 1000 gives local
		// standard-time seconds; the raw offset leaves out daylight saving. For example, a raw
		// offset of 10800000 ms adds 10800 seconds. The cast to int keeps the low 32 bits.
		int unixTime = (int) ((Calendar.getInstance().getTime().getTime() + TimeZone.getDefault().getRawOffset()) / 1000);
		// The seconds are sent as four little-endian bytes, so the lowest byte goes first at 0x20.
		data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(unixTime).array();
		requests[2] = new WriteExchangeRequest(ExchangeRequest.MEMORY_R, 0x20, data);

		BluetoothTaltenorExchangeThread mBluetoothTaltenorExchangeThread = new BluetoothTaltenorExchangeThread(mContext, mDeviceBT, requests) {
			@Override
			public void onFail() {
				StatisticDownloader.this.onFail();
			}

			@Override
			public void onSuccess(byte[][] mAnswer) {
				StatisticDownloader.this.onSuccess(mAnswer[0]);
			}

			@Override
			public void onProgress(double progress) {

			}
		};
		mBluetoothTaltenorExchangeThread.start();
	}

	/**
	 * Called when the device type is unknown or an exchange thread reports failure. Link errors
	 * found before a thread starts are broadcast instead and do not reach this method.
	 */
	public abstract void onFail();

	/**
	 * Receives download progress forwarded from the exchange thread; the reset operations never
	 * call it.
	 */
	public abstract void onProgress(double progress);

	/**
	 * Receives the first answer buffer of the exchange: the memory read for a download, or the
	 * answer to the first write for a reset.
	 */
	public abstract void onSuccess(byte[] data);
}
