/*
 * Robolectric tests that drive BluetoothLeService as a client would, through the Messenger built
 * from its onBind binder, collecting every reply in a local list. send idles the main looper, so
 * each message and its replies are fully handled before the test asserts. connectDevice puts a
 * GATT service on the shadow GATT that the service opened and reports the connection, which starts
 * discovery. The static connected and paused flags are reset before each test because they outlive
 * service instances.
 */
package com.cydaza.k2safety;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    static final String ADDRESS = "00:11:22:33:AA:BB";
    static final String DATA_AVAILABLE = "com.cydaza.k2safety.bluetooth.le.ACTION_DATA_AVAILABLE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the Looper recycles the original as soon as
            // handleMessage returns.
            replies.add(Message.obtain(msg));
        }
    });
    private ServiceController<BluetoothLeService> controller;
    private Messenger service;

    @Before
    public void setUp() throws RemoteException {
        // These static flags survive from one service instance to the next, so a value from an
        // earlier test would leak in without this reset.
        BluetoothLeService.connected = false;
        BluetoothLeService.paused = false;
        controller = Robolectric.buildService(BluetoothLeService.class).create();
        service = new Messenger(controller.get().onBind(new Intent()));
        // Every test begins with 10002 sent with client as replyTo, the same first message the
        // screen sends after binding.
        send(10002, null, null);
    }

    private void send(int what, String key, String value) throws RemoteException {
        Message msg = Message.obtain(null, what);
        msg.replyTo = client;
        if ( key != null ) {
            Bundle b = new Bundle();
            b.putString(key, value);
            msg.setData(b);
        }
        service.send(msg);
        // Messenger delivery is asynchronous; idling the main looper runs the service's handler
        // and any reply to client before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Message lastReply() {
        // Throws IndexOutOfBoundsException when the service has not replied yet.
        return replies.get(replies.size() - 1);
    }

    /** The GATTs that the service opened to address, as the device sees them. */
    static List<BluetoothGatt> gatts(String address) {
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        // The shadow device records the GATTs opened for it, so counting them shows whether the
        // service reused a GATT or opened another.
        return shadowOf(manager.getAdapter().getRemoteDevice(address)).getBluetoothGatts();
    }

    static BluetoothGatt connectDevice(int characteristics) {
        return connectDevice("ffe0", characteristics);
    }

    /** A device with the given service: ffe1 (writable, with the 0x2902 descriptor) and more characteristics. */
    static BluetoothGatt connectDevice(String service, int characteristics) {
        // Takes the first GATT opened for ADDRESS, so a 50002 connect to ADDRESS must come before
        // this call.
        BluetoothGatt gatt = gatts(ADDRESS).get(0);
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString("0000" + service + "-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ffe1 = new BluetoothGattCharacteristic(
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ffe1.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(ffe1);
        // ffe1 counts as the first characteristic, and the extras start at ffe3. For example,
        // characteristics 4 gives ffe1 plus ffe3, ffe4 and ffe5, all without properties.
        for (int i = 2; i <= characteristics; i++) {
            gattService.addCharacteristic(new BluetoothGattCharacteristic(
                    UUID.fromString("0000ffe" + (i + 1) + "-0000-1000-8000-00805f9b34fb"), 0, 0));
        }
        shadowOf(gatt).addDiscoverableService(gattService);
        // Reporting the connection runs the service's GATT callback, which starts discovery;
        // idling lets discovery and the service's reply finish.
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    @Test
    public void connectRepliesWithTheAddressAndReusesTheGattOfThatAddress() throws RemoteException {
        send(50002, "BT_ADDRESS", ADDRESS);
        assertEquals(20005, lastReply().what);
        assertEquals(ADDRESS, lastReply().getData().getString("BT_ADDRESS"));
        assertEquals(1, gatts(ADDRESS).size());

        // A second connect to the same address keeps the one GATT connected, while a different
        // address gets its own GATT and the old one is closed.
        send(50002, "BT_ADDRESS", ADDRESS);
        assertEquals(20005, lastReply().what);
        assertEquals(1, gatts(ADDRESS).size());
        assertTrue(shadowOf(gatts(ADDRESS).get(0)).isConnected());

        send(50002, "BT_ADDRESS", "66:77:88:99:AA:BB");
        assertEquals(1, gatts("66:77:88:99:AA:BB").size());
        assertTrue(shadowOf(gatts(ADDRESS).get(0)).isClosed());
    }

    @Test
    public void connectWithoutAddressReplies20003() throws RemoteException {
        // Without BT_ADDRESS in the data, the service answers 20003 rather than 20005.
        send(50002, null, null);
        assertEquals(20003, lastReply().what);
    }

    @Test
    public void discoveryEnablesFfe1NotificationsAndRepliesConnected() throws RemoteException {
        send(50002, "BT_ADDRESS", ADDRESS);
        BluetoothGatt gatt = connectDevice(4);

        assertTrue(BluetoothLeService.connected);
        // 0x01, 0x00 is the standard notification-enable value, written here to the 0x2902
        // descriptor of ffe1.
        assertArrayEquals(new byte[] { 0x01, 0x00 }, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(20006, lastReply().what);
        // The reply carries the string resource id as decimal text, which the screen parses back
        // and passes to setTitle.
        assertEquals(String.valueOf(R.string.connected), lastReply().getData().getString("DISCOVERD_RESULT"));
    }

    @Test
    public void discoveryWithoutTheFfe0ServiceStillRepliesConnected() throws RemoteException {
        send(50002, "BT_ADDRESS", ADDRESS);
        // ffd0 replaces ffe0 while the characteristics stay the same, and the connected reply
        // still comes.
        connectDevice("ffd0", 4);

        assertEquals(20006, lastReply().what);
        assertEquals(String.valueOf(R.string.connected), lastReply().getData().getString("DISCOVERD_RESULT"));
    }

    @Test
    public void discoveryWithFewerThanFourCharacteristicsSendsNoResult() throws RemoteException {
        send(50002, "BT_ADDRESS", ADDRESS);
        connectDevice(3);

        assertTrue(BluetoothLeService.connected);
        // The last reply is still the 20005 from connecting, so with three characteristics no
        // 20006 was sent, even though connected is set.
        assertEquals(20005, lastReply().what);
    }

    @Test
    public void sendWritesToFfe1AtMost20BytesAWrite() throws RemoteException {
        send(50002, "BT_ADDRESS", ADDRESS);
        BluetoothGatt gatt = connectDevice(4);

        send(50003, "TX_DATA", "T25");
        assertArrayEquals("T25".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        send(50003, "TX_DATA", "0123456789abcdefghijKLMN");
        // A 24-byte string reaches the GATT as only its first 20 bytes.
        assertArrayEquals("0123456789abcdefghij".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        send(50003, null, null);
        // With no TX_DATA nothing is written, so the latest bytes are still the previous 20.
        assertArrayEquals("0123456789abcdefghij".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
    }

    private String receive(String uuid, int properties, byte[] value) {
        BluetoothGatt gatt = gatts(ADDRESS).get(0);
        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        characteristic.setValue(value);
        // Calls the service's own GATT callback as a device notification would; broadcasts
        // accumulate, so only the last one is checked.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(DATA_AVAILABLE, last.getAction());
        return last.getStringExtra("com.cydaza.k2safety.bluetooth.le.EXTRA_DATA");
    }

    @Test
    public void receiveBroadcastsTheValueAsUppercaseHex() throws RemoteException {
        send(50002, "BT_ADDRESS", ADDRESS);
        // Each byte becomes two uppercase hex digits: 0x0A, 0xFF and 0x30 give 0AFF30.
        assertEquals("0AFF30", receive("0000ffe1-0000-1000-8000-00805f9b34fb", 0, new byte[] { 0x0A, (byte) 0xFF, 0x30 }));
    }

    @Test
    public void receiveBroadcastsHeartRateInDecimalByItsFormatBit() throws RemoteException {
        send(50002, "BT_ADDRESS", ADDRESS);
        String heartRate = "00002a37-0000-1000-8000-00805f9b34fb";
        // Bit 0 of the flags byte picks the width, not the properties argument. Flags 0x00 reads
        // one byte, giving 72. Flags 0x01 reads a little-endian 16-bit value, so 0x2C, 0x01 gives
        // 0x012C = 300.
        assertEquals("72", receive(heartRate, 0x01, new byte[] { 0x00, 72 }));
        assertEquals("300", receive(heartRate, 0, new byte[] { 0x01, 0x2C, 0x01 }));
    }

    @Test
    public void disconnectRepliesAndOnlyClearsConnectedWhileNotPaused() throws RemoteException {
        send(50002, "BT_ADDRESS", ADDRESS);
        BluetoothGatt gatt = connectDevice(4);

        // 50006 disconnects and replies 50007. It keeps the GATT open and the service running, and
        // because paused is false it clears connected.
        send(50006, null, null);

        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(50007, lastReply().what);
        assertFalse(BluetoothLeService.connected);
        assertFalse(shadowOf(gatt).isClosed());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void finishStopsAndDestroyClosesTheGattAndUnregisters() throws RemoteException {
        send(50002, "BT_ADDRESS", ADDRESS);
        BluetoothGatt gatt = connectDevice(4);

        // 50001 makes the service stop itself; destroy then disconnects and closes the GATT and
        // unregisters the service's broadcast receiver.
        send(50001, null, null);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        controller.destroy();
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.cydaza.k2safety.bluetooth.le.ACTION_GATT_CONNECTED")));
    }

    @Test
    public void serviceWithoutClientIsDestroyedWithoutError() {
        // A fresh service that was never connected to a device must still be destroyed without
        // throwing.
        Robolectric.buildService(BluetoothLeService.class).create().destroy();
    }
}
