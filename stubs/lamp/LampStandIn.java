/*
 * Stand-in for the Bluetooth LE lamps (a device is not rebuilt). It runs on Robolectric's
 * Bluetooth shadows: each lamp advertises its name, MAC and the lamp service 0000ffe0, accepts a
 * GATT connection, offers the service with its write/notify characteristic 0000ffe1 and the 2902
 * descriptor, keeps every command line it receives and answers reads from its own state.
 */
package lamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Each lamp keeps every newline-ended line written to its characteristic and answers only two of
 * them: Gd gets a notification with mDmxAddress as three digits, posted to the main looper, and an
 * eight-character Sd000 line sets mDmxAddress from its last three digits; all other lines get no
 * reply. Every scan result it adds carries a fixed RSSI of -50 and a timestamp of 0, unlike a real
 * scan, which reports the signal it measured.
 */
public class LampStandIn {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String[] SERVICES = {"BluetoothService1", "BluetoothService2", "BluetoothService3",
            "BluetoothService4", "BluetoothService5", "BluetoothService6", "BluetoothService7", "BluetoothService8",
            "BluetoothService9", "BluetoothService10", "BluetoothService11", "BluetoothService12", "BluetoothService13",
            "BluetoothService14", "BluetoothService15", "BluetoothService16", "BluetoothService17", "BluetoothService18",
            "BluetoothService19", "BluetoothService20", "BluetoothLeService"};

    /**
     * Turns Bluetooth LE on and lets the app's bound services bind as the real ones do.
     */
    public static void install(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter(app)).setEnabled(true);
        // Robolectric by default calls onServiceDisconnected when a service is unbound, unlike
        // Android, which does not; this turns that off.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (String name : SERVICES) {
            try {
                Class<? extends android.app.Service> type = Class.forName("com.valvito.luxiumApp.bluetooth." + name)
                        .asSubclass(android.app.Service.class);
                Intent intent = new Intent(app, type);
                android.app.Service service = Robolectric.buildService(type, intent).create().get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A lamp that advertises from now on.
     */
    public static Lamp advertise(Application app, String name, String mac) {
        BluetoothAdapter adapter = adapter(app);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        Lamp lamp = new Lamp(device);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(lamp::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -50, 0));
        return lamp;
    }

    /**
     * Flags, the complete list of 16-bit service UUIDs (ffe0) and the complete local name.
     */
    private static byte[] advertisement(String name) {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xe0, (byte) 0xff, (byte) (text.length + 1), 0x09});
        out.writeBytes(text);
        return out.toByteArray();
    }

    public static class Lamp {
        private final BluetoothDevice mDevice;
        private final List<String> mCommands = new ArrayList<>();
        private final StringBuilder mPending = new StringBuilder();
        private final Handler mMain = new Handler(Looper.getMainLooper());
        private BluetoothGatt mGatt;
        private BluetoothGattCallback mApp;
        private int mDmxAddress = 1;

        Lamp(BluetoothDevice device) {
            mDevice = device;
        }

        public String getAddress() {
            return mDevice.getAddress();
        }

        /** Every command line received, in order, each with its line end. */
        public List<String> getCommands() {
            return mCommands;
        }

        public boolean isConnected() {
            return mGatt != null && shadowOf(mGatt).isConnected();
        }

        private void accept(BluetoothGatt gatt) {
            mGatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            mApp = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(characteristic);
            shadow.setGattCallback(new Link());
            // The app stores the returned handle first, then the link comes up.
            mMain.post(gatt::connect);
        }

        /** The lamp goes out of reach: its link drops. */
        public void dropOut() {
            mGatt.disconnect();
        }

        private void receive(BluetoothGattCharacteristic characteristic, byte[] value) {
            mPending.append(new String(value, StandardCharsets.US_ASCII));
            int end;
            while ((end = mPending.indexOf("\n")) >= 0) {
                String line = mPending.substring(0, end + 1);
                mPending.delete(0, end + 1);
                mCommands.add(line);
                String reply = answer(line.trim());
                if (reply != null) {
                    mMain.post(() -> {
                        characteristic.setValue(reply.getBytes(StandardCharsets.US_ASCII));
                        mApp.onCharacteristicChanged(mGatt, characteristic);
                    });
                }
            }
        }

        private String answer(String command) {
            if (command.startsWith("Sd000") && command.length() == 8) {
                mDmxAddress = Integer.parseInt(command.substring(5));
            } else if (command.equals("Gd")) {
                return String.format("d%03d\r\n", mDmxAddress);
            }
            return null;
        }

        /** Passes the GATT events on to the app and reads every written command on the way. */
        private class Link extends BluetoothGattCallback {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                mApp.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mApp.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                receive(characteristic, characteristic.getValue());
                mApp.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                mApp.onDescriptorWrite(gatt, descriptor, status);
            }
        }
    }
}
