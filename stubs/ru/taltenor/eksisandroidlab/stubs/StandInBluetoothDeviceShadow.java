// Stand-in for the remote end of a Bluetooth link (RFCOMM sockets, GATT connection, bonding): a Robolectric shadow of BluetoothDevice.
package ru.taltenor.eksisandroidlab.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A stand-in for the remote end of a Bluetooth link, over Robolectric's device: the app's writes
 * to an RFCOMM socket go to the device's Port.rfcommWrite, or else to a pump thread running its
 * Port.rfcomm on the socket's pipes; connectGatt offers the
 * Port's service and connects a moment later on another thread, as the stack's callbacks do; and a
 * stand-in accepts createBond, with the broadcasts of ACTION_BOND_STATE_CHANGED.
 */
@Implements(BluetoothDevice.class)
public class StandInBluetoothDeviceShadow extends ShadowBluetoothDevice {
    /** Delay before the GATT connection reports, so connectGatt has returned by then. */
    private static final long GATT_CONNECT_DELAY = 100;

    @RealObject
    private BluetoothDevice mRealDevice;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        final StandInPorts.Port port = StandInPorts.GetBluetooth(mRealDevice.getAddress());
        if (port == null)
            return super.createRfcommSocketToServiceRecord(uuid);
        // A new socket per call: Robolectric's own hands out one shared socket, closed after the
        // first exchange.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        final InputStream fromApp = shadowSocket.getOutputStreamSink();
        final OutputStream toApp = shadowSocket.getInputStreamFeeder();
        shadowSocket.setOutputStream(new PortOutputStream(port, socket.getOutputStream(), toApp));
        Thread pump = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    port.rfcomm(fromApp, toApp);
                } catch (IOException e) {
                    // the app's side has ended
                }
            }
        }, "rfcomm " + mRealDevice.getAddress());
        pump.setDaemon(true);
        pump.start();
        return socket;
    }

    /**
     * The app's side of the socket: each write goes to Port.rfcommWrite, whose answer is ready to
     * read when the write returns (the app polls with SystemClock.sleep, which takes no time here);
     * bytes the Port leaves go on through the pipe to the pump, woken at once.
     */
    private static class PortOutputStream extends PipedOutputStream {
        private final StandInPorts.Port mPort;
        private final OutputStream mPipe;
        private final OutputStream mToApp;

        PortOutputStream(StandInPorts.Port port, OutputStream pipe, OutputStream toApp) {
            mPort = port;
            mPipe = pipe;
            mToApp = toApp;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            byte[] answer = mPort.rfcommWrite(Arrays.copyOfRange(b, off, off + len));
            if (answer == null) {
                mPipe.write(b, off, len);
                mPipe.flush();
            }
            else if (answer.length > 0) {
                mToApp.write(answer);
                mToApp.flush();
            }
        }

        @Override
        public void flush() throws IOException {
            mPipe.flush();
        }

        @Override
        public void close() throws IOException {
            mPipe.close();
        }
    }

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        final BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        StandInPorts.Port port = StandInPorts.GetBluetooth(mRealDevice.getAddress());
        BluetoothGattService service = port == null ? null : port.gattService();
        if (service != null) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).addDiscoverableService(service);
            Thread connection = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A real pause: SystemClock.sleep takes no time under Robolectric.
                    try {
                        Thread.sleep(GATT_CONNECT_DELAY);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Robolectric's connect reports STATE_CONNECTED to the callback.
                    gatt.connect();
                }
            }, "gatt " + mRealDevice.getAddress());
            connection.setDaemon(true);
            connection.start();
        }
        return gatt;
    }

    @Implementation
    protected boolean createBond() {
        if (StandInPorts.GetBluetooth(mRealDevice.getAddress()) == null)
            return super.createBond();
        setBondState(BluetoothDevice.BOND_BONDING);
        sendBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        StandInPorts.Bond(mRealDevice);
        sendBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        return true;
    }

    private void sendBondState(int state, int previousState) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mRealDevice);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previousState);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
