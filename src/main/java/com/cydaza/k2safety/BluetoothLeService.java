/*
 * Runs a bound Android service that owns one Bluetooth LE GATT connection and is driven entirely
 * by integer-coded Messages from a client Messenger. Outgoing GATT events are rebroadcast as
 * app-private Intents, and gattReceiver turns them back into work such as enabling notifications,
 * reporting discovery results or shutting down. A client is expected to send 10002 first to
 * register its reply Messenger and the receiver, then 10001 or 50002 to set up the adapter and
 * connect. Pausing moves the service to a persistent notification, and a disconnect or the
 * notification's close button then stops it. The static connected and paused flags carry state
 * between the handler, the receiver and the other members.
 */
package com.cydaza.k2safety;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.RemoteViews;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import unnamed.GattNames;
import unnamed.PayloadEncoder;

public class BluetoothLeService extends Service {

    private final static String logTag = BluetoothLeService.class.getSimpleName()+"DEV ";
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    /**
     * Tick period in milliseconds for the 9999 handler message, read through getHeartbeatInterval.
     */
    private static long heartbeatInterval = 1000;
    private int connectionState;
    private String deviceAddress;

    /**
     * Compared in broadcastCharacteristic to choose heart-rate parsing over a hex dump.
     */
    private static String heartRateUuidString =  "00002a37-0000-1000-8000-00805f9b34fb";
    /**
     * Service UUID used both to find the write characteristic in sendData and the notify
     * characteristic in setNotificationEnabled(true).
     */
    private static String serviceUuidString = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static String characteristicUuidString = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final UUID heartRateUuid = UUID.fromString(heartRateUuidString);

    /**
     * Written only by gattReceiver on the connected and disconnected broadcasts.
     * handleServicesDiscovered reads it to decide between enabling notifications and reporting a
     * disconnect.
     */
    public static boolean connected =false;

    private Notification notification;
    /**
     * Used only below API 26, to post and cancel notification 777.
     */
    private NotificationManager notificationManager;
    private String channelId = "ch_k2safety_cydaza";
    private String channelName = "ch_name_frostline_northgear";
    private NotificationChannel notificationChannel;
    /**
     * Notification manager for API 26 and above, set on client registration (10002) or lazily in
     * showNotification.
     */
    private NotificationManager channelNotificationManager;

    /**
     * Set by 50004 and cleared by 50005. While it is true, a GATT disconnect tells the client
     * 20002 and stops the service instead of waiting for a reconnect.
     */
    public static  boolean paused = false;

    public BluetoothLeService() {
        new LocalBinder();
    }

    public class LocalBinder extends Binder {
    }

    /************************************************************************************************
     *  messaging
     ***********************************************************************************************/
    Messenger clientMessenger = null;

    /**
     * Holds the service only weakly and forwards each Message to processMessage. If the service
     * has been collected, incoming messages are silently dropped.
     */
    static class ServiceHandler extends Handler {
        private final WeakReference<BluetoothLeService> serviceRef;

        public ServiceHandler(BluetoothLeService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BluetoothLeService service = serviceRef.get();
            if (service != null) {
                service.processMessage(msg);
            }
        }
    }
    /**
     * Its binder is what onBind returns, so clients reach this service only through the message
     * codes in processMessage.
     */
    final Messenger messenger = new Messenger(new ServiceHandler(this));

    /**
     * The data Bundle is attached only when both key and value are non-null, so codes such as
     * 20003 arrive with no extras. A null messenger, for example before any client has sent 10002,
     * makes the call a silent no-op. A RemoteException from a dead client is printed and ignored.
     */
    public void sendMessage(Messenger messenger, int what, String key, String value) {
        try {
            Message msg = Message.obtain(null, what);
            if ( key != null && value != null ) {
                Bundle b = new Bundle();
                b.putString(key, value);
                msg.setData(b);
            }
            if ( messenger != null ) {
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies go to clientMessenger: 20005 with the address when a connect attempt starts, 20003
     * when it cannot, 50007 after a disconnect request and 20006 after discovery. Unknown codes
     * are ignored.
     */
    private void processMessage(Message msg) {
        switch ( msg.what ) {
            // Besides saving the reply Messenger, this is the only place gattReceiver is
            // registered. Until a client sends 10002, the service's own GATT broadcasts go
            // unhandled, so connected is never set and discovery never completes.
            case 10002: // register client
                clientMessenger = msg.replyTo;
                channelNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = channelName;
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                    channelNotificationManager.createNotificationChannel(mChannel);
                }
                // From API 33 the receiver is registered as not exported, so only broadcasts from
                // inside the app are delivered to it.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(gattReceiver, createGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(gattReceiver, createGattIntentFilter());
                }
                break;
            case 10001: // initialize
                initialize();
                // This starts the 9999 tick, which the handler re-posts every heartbeatInterval ms
                // (1000). Each 10001 restarts the one chain, and onDestroy ends it.
                handler.removeMessages(9999);
                handler.sendEmptyMessageDelayed(9999, heartbeatInterval);
                break;
            case 20002:
            // 20002 and 50001 both leave foreground mode on API 26 and above and then stop the
            // service. onDestroy then releases the GATT link and the receiver.
            case 50001: // finish the service
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                }
                stopSelf();
                break;
            case 50002: // connect to a device
                // initialize is called here when needed, so a connect works even without a prior
                // 10001. A missing address goes straight to the 20003 failure reply.
                String address = msg.getData().getString("BT_ADDRESS", null);
                if (bluetoothManager == null) {
                    initialize();
                }

                // True only means a connection attempt was started or resumed. The actual link
                // state arrives later through onConnectionStateChange.
                if ((address != null ? connect(address) : false)) {
                    sendMessage(clientMessenger, 20005, "BT_ADDRESS", address);
                } else {
                    sendMessage(clientMessenger, 20003, null, null);
                }

                break;
            case 50003: // send data
                // Messages without a TX_DATA string are ignored, so sendData never sees null from
                // here.
                String data = msg.getData().getString("TX_DATA", null);
                if (data != null) {
                    sendData(data);
                }
                break;
            case 50004: // pause
                // Showing the notification is best effort: any exception is swallowed and the
                // service stays paused regardless.
                paused = true;
                try {
                    showNotification();
                } catch (Exception e) {
                }
                break;
            case 50005: // resume
                // On API 26 and above, stopForeground(true) removes the foreground notification.
                // Older versions cancel notification 777 through clearNotification instead.
                paused = false;
                try {
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopForeground(true);
                    } else {
                        clearNotification();
                    }
                } catch (Exception e) {
                }
                break;
            case 50006: // disconnect
                disconnectGatt();

                // 50007 is sent as soon as the disconnect is requested, before the GATT callback
                // confirms it.
                sendMessage(clientMessenger, 50007, null, null);
                break;
        }
    }
    /**
     * On API 26 and above this deletes the notification channel rather than a single notification.
     * Below that it cancels all of the app's notifications, but only after showNotification has
     * built one.
     */
    private void clearNotification() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ( channelNotificationManager != null ) {
                channelNotificationManager.deleteNotificationChannel(channelId);
                notificationChannel = null;
            }
        } else {
            if ( notification != null && notificationManager != null ) {
                notificationManager.cancelAll();
            }
        }
    }

    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cydaza.k2safety.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.cydaza.k2safety.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.cydaza.k2safety.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.cydaza.k2safety.bluetooth.le.ACTION_SERVICE_NOTIFICATION");
        return intentFilter;
    }

    /**
     * Runs on the main thread and receives the Intents that gattCallback, and the notification's
     * close button, send through sendBroadcast. The paused-disconnect and close-button branches
     * repeat the same shutdown: tell the client 20002, disconnect and close GATT, wait 500 ms,
     * drop the notification, then stopSelf.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydaza.k2safety.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                connected=true;
            } else if ("com.cydaza.k2safety.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                connected = false;
                // When not paused, a disconnect only clears the flag and keeps the service running
                // so the client can reconnect.
                if ( paused ) {
                    sendMessage(clientMessenger, 20002, null, null);

                    disconnectGatt();
                    closeGatt();
                    try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }

                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopForeground(true);
                    } else {
                        clearNotification();
                    }
                    stopSelf();
                }
            } else if ("com.cydaza.k2safety.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                handleServicesDiscovered(getGattServices());
            } else if ("com.cydaza.k2safety.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

            } else if ("com.cydaza.k2safety.bluetooth.le.ACTION_SERVICE_NOTIFICATION".equals(action)) {
                // Sent by the notification's close button through the PendingIntent built in
                // showNotification, and handled whether or not the service is paused.
                sendMessage(clientMessenger, 20002, null, null);

                disconnectGatt();
                closeGatt();
                try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                } else {
                    clearNotification();
                }
                stopSelf();
            }
        }
    };

    /************************************************************************************************
     *  GATT callback
     ***********************************************************************************************/
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Translates link changes into broadcasts, so the follow-up work happens in gattReceiver
        // rather than on the Bluetooth callback thread. Intermediate states such as connecting are
        // ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = "com.cydaza.k2safety.bluetooth.le.ACTION_GATT_CONNECTED";
                // connectionState is only written here; the rest of the code tracks the link
                // through the static connected flag.
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastAction(intentAction);
                // Service discovery starts as soon as the link is up. Success comes back as
                // ACTION_GATT_SERVICES_DISCOVERED, and failure is not reported.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = "com.cydaza.k2safety.bluetooth.le.ACTION_GATT_DISCONNECTED";
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastAction(intentAction);
            }
        }

        // A failed discovery sends nothing, so the client never gets a 20006 result for that
        // connection.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction("com.cydaza.k2safety.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        // Successful reads and unsolicited notifications share one broadcast action and the same
        // formatting in broadcastCharacteristic.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic("com.cydaza.k2safety.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristic("com.cydaza.k2safety.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
    };

    /************************************************************************************************
     *  Service life cycle
     ***********************************************************************************************/
    @Override
    public IBinder onBind(Intent intent) {
        // The same Messenger binder is handed to every client. onUnbind keeps the default
        // behaviour.
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tick is cancelled first so no 9999 message fires after destruction. The GATT link is
        // then disconnected and closed so the Bluetooth stack releases it. Unregistering is
        // wrapped because the receiver is never registered if no 10002 message arrived, and
        // unregisterReceiver throws in that case.
        handler.removeMessages(9999);
        clearNotification();
        disconnectGatt();
        closeGatt();
        try {
            unregisterReceiver(gattReceiver);
        } catch ( Exception e ) {
        }
    }

    /************************************************************************************************
     *  Broadcaster
     ***********************************************************************************************/
    private void broadcastAction(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Formats the characteristic value into the EXTRA_DATA string and broadcasts it. When the
     * value is null or empty, the Intent is sent with no extra.
     */
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // For the heart-rate characteristic, the value is read at offset 1 as UINT16 when bit 0x01
        // of the value's flags byte is set, and as UINT8 otherwise.
        if (heartRateUuid.equals(characteristic.getUuid())) {

            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            // Example: the bytes 00 48 have flag 0, so offset 1 is read as UINT8 and gives "72".
            // The bytes 01 48 00 have flag 1, so offset 1 is read as little-endian UINT16 and also
            // gives "72".
            final int heartRate = characteristic.getIntValue(format, 1);
            intent.putExtra("com.cydaza.k2safety.bluetooth.le.EXTRA_DATA", String.valueOf(heartRate));
        } else {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                // Each byte becomes two uppercase hex digits, with negative bytes taken as
                // unsigned. Example: the bytes 0A, -1 become "0AFF".
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X", byteChar));
                intent.putExtra("com.cydaza.k2safety.bluetooth.le.EXTRA_DATA", new String(stringBuilder));
            }
        }
        sendBroadcast(intent);
    }

    /************************************************************************************************
     *  Service methods
     ***********************************************************************************************/
    public static long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    /**
     * The manager is looked up once and kept, but the adapter is fetched again on every call.
     * Returns false when either is unavailable; processMessage ignores the result, and connect
     * then fails on a null adapter.
     */
    public boolean initialize() {
        if ( bluetoothManager == null ) {
            bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if ( bluetoothManager == null ) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if ( bluetoothAdapter == null ) {
            return false;
        }
        return true;
    }

    /**
     * Returns false without an adapter or an address, which also covers the case where initialize
     * never succeeded.
     */
    public boolean connect(final String address) {
        if ( bluetoothAdapter == null || address == null ) {
            return false;
        }
        // reuse the existing GATT connection for the same device
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
            // Resuming an existing object keeps its callback and discovered services. The return
            // value is whatever BluetoothGatt.connect reports.
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if ( device ==  null ) {
            return false;
        }
        // Another device's GATT is closed before a new one is opened.
        closeGatt();
        // autoConnect is false, so this makes a direct connection attempt. deviceAddress is
        // recorded so a later connect to the same address takes the reuse path above.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        deviceAddress = address;
        return true;
    }

    /**
     * Setting the field to null turns later disconnectGatt, getGattServices, sendData and
     * setNotificationEnabled calls into no-ops or swallowed failures until the next connect.
     * deviceAddress is kept, but with a null GATT the next connect opens a fresh link.
     */
    public void closeGatt() {
        if ( bluetoothGatt == null ) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Keeps the GATT object so connect can resume it. The disconnect is reported asynchronously
     * through gattCallback as ACTION_GATT_DISCONNECTED.
     */
    public void disconnectGatt() {
        if ( bluetoothAdapter == null || bluetoothGatt == null ) {
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Returns null without a GATT object, which handleServicesDiscovered treats as nothing to do.
     */
    public List<BluetoothGattService> getGattServices() {
        if ( bluetoothGatt == null ) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    /**
     * Returns the total number of characteristics across all given services. Example: services
     * with 2 and 3 characteristics give 5. Each UUID is passed to GattNames.lookup along with a
     * string resource, but only the count leaves the method. A null list throws.
     */
    public int countCharacteristics(List<BluetoothGattService> gattServices) {
        String LIST_NAME = "NAME", LIST_UUID = "UUID";
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();

        int cntChars = 0;

        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            String uuid = gattService.getUuid().toString();
            currentServiceData.put( LIST_NAME, GattNames.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =  new ArrayList<BluetoothGattCharacteristic>();

            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                charas.add(gattCharacteristic);

                HashMap<String, String> currentCharaData = new HashMap<String, String>();

                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put( LIST_NAME, GattNames.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                ++cntChars;
            }
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
        return cntChars;
    }

    /**
     * Any failure, such as no GATT, a missing service, characteristic or descriptor, is caught and
     * printed, and nothing is returned to the caller.
     */
    public void setNotificationEnabled(boolean enabled) {
        try {
            if ( enabled ) {
                final BluetoothGattService rxService =
                        bluetoothGatt.getService(UUID.fromString(serviceUuidString));
                BluetoothGattCharacteristic rxChar;
                String testId = "ffe4";
                // With the switch value fixed at 0, the characteristic looked up is ffe1 under
                // service ffe0, the same pair that sendData writes to.
                switch (0) {
                    case 0 : testId = "ffe1"; break;
                    case 1 : testId = "ffe2"; break;
                    case 2 : testId = "ffe3"; break;
                    case 3 : testId = "ffe4"; break;
                    case 4 : testId = "ffe5"; break;
                    case 5 : testId = "ffe6"; break;
                    case 6 : testId = "ffe7"; break;
                    case 7 : testId = "ffe8"; break;
                    case 8 : testId = "ffe9"; break;
                    case 9 : testId = "ffea"; break;
                    case 10 : testId = "ffeb"; break;
                    case 11 : testId = "ffec"; break;
                    default:
                        testId = "ffe1"; break;
                }
                rxChar= rxService.getCharacteristic(
                        UUID.fromString("0000"+testId+"-0000-1000-8000-00805f9b34fb"));

                // setCharacteristicNotification only enables local delivery to
                // onCharacteristicChanged. The remote device starts sending once its configuration
                // descriptor 0x2902 is written.
                bluetoothGatt.setCharacteristicNotification(rxChar, true);

                UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                BluetoothGattDescriptor descriptor = rxChar.getDescriptor(uuid);
                // 01 00 is the little-endian value that turns on notifications in the client
                // characteristic configuration descriptor.
                descriptor.setValue(new byte[] { 0x01, 0x00 });
                bluetoothGatt.writeDescriptor(descriptor);

            } else {
                final BluetoothGattService rxService = bluetoothGatt.getService(
                        UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"));
                BluetoothGattCharacteristic rxChar
                        = rxService.getCharacteristic(UUID.fromString(serviceUuidString));


                bluetoothGatt.setCharacteristicNotification(rxChar,  false);

                UUID uuid = UUID.fromString(characteristicUuidString);
                BluetoothGattDescriptor descriptor = rxChar.getDescriptor(uuid);
                descriptor.setValue(new byte[] { 0x00, 0x00 });
                bluetoothGatt.writeDescriptor(descriptor);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Tick handler: each 9999 message only schedules the next one, heartbeatInterval milliseconds
     * later. Other codes fall through to the default handling.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 9999) {
                super.handleMessage(msg);
                return;
            }
            handler.sendEmptyMessageDelayed(9999, getHeartbeatInterval());
        }
    };

    /**
     * Starts at PayloadEncoder.MAX_LENGTH bytes but is replaced by the array that each sendData
     * call gets back from encode.
     */
    byte[] writeBuffer = new byte[PayloadEncoder.MAX_LENGTH];

    /**
     * Writes the string to characteristic ffe1 of service ffe0. If there is no GATT or the service
     * or characteristic is missing, the exception is swallowed and nothing is sent.
     */
    public void sendData(String data) {
        try {
            data = ""+data;
            // getBytes uses the platform default charset. The encoded array is what goes out, not
            // the raw bytes.
            writeBuffer = PayloadEncoder.encode(data.getBytes());
            final BluetoothGattService txService =
                    bluetoothGatt.getService(UUID.fromString(serviceUuidString));
            final BluetoothGattCharacteristic txChar =
                    txService.getCharacteristic(UUID.fromString(characteristicUuidString));
            txChar.setValue(writeBuffer);
            bluetoothGatt.writeCharacteristic(txChar);

        } catch ( Exception e ) {
        }
    }

    /**
     * Builds the paused-state notification from a custom layout whose close controls fire the
     * ACTION_SERVICE_NOTIFICATION broadcast that gattReceiver handles. On API 26 and above it
     * becomes the foreground notification with id 1; below that it is posted as id 777. Any
     * exception is swallowed.
     */
    private void showNotification() {
        try {
            int pIntentVal = 102;
            Intent nIntent = new Intent(this, CydaZaActivity.class);
            PendingIntent nPIntent =
                    PendingIntent.getActivity(this, pIntentVal, nIntent, PendingIntent.FLAG_IMMUTABLE);

            // Request codes 102 for the activity and 103 for this broadcast keep the two
            // PendingIntents from replacing each other.
            Intent closeIntent = new Intent("com.cydaza.k2safety.bluetooth.le.ACTION_SERVICE_NOTIFICATION");
            PendingIntent nClosePIntent
                    = PendingIntent.getBroadcast(this,103,closeIntent,PendingIntent.FLAG_IMMUTABLE);


            RemoteViews notificationLayout;
            notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_layout);
            notificationLayout.setInt(R.id.iv_noti_icon, "setBackgroundResource", R.color.colorPrimary);
            notificationLayout.setImageViewResource(R.id.iv_noti_icon, R.mipmap.k2_logo_icon_512x512);
            String titleString = getString(R.string.app_name) + " 연결 중";
            notificationLayout.setTextViewText(R.id.tv_noti_title, titleString);
            String contentString = "온도를 조절 하시려면 누르세요.";
            notificationLayout.setTextViewText(R.id.tv_noti_content, contentString);
            notificationLayout.setOnClickPendingIntent(R.id.btn_noti_close, nClosePIntent);
            notificationLayout.setOnClickPendingIntent(R.id.ll_noti_btn_close, nClosePIntent);

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if ( channelNotificationManager == null ) {
                    channelNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                }

                Intent intent = new Intent(this, CydaZaActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                String description = "Frostline 온도조절";
                // createNotificationChannel with the existing channelId updates that channel, so
                // the channel made at registration and this one are the same.
                notificationChannel =
                        new NotificationChannel(channelId, "Frostline", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(description);
                channelNotificationManager.createNotificationChannel(notificationChannel);

                Notification.Builder nBuilder = new Notification.Builder(this, channelId);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The PendingIntent made above keeps its intent without these flags, so it is
                // cancelled and made again from this one.
                PendingIntent pi =
                        PendingIntent.getActivity(this, pIntentVal, intent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                nBuilder.setContentTitle("Frostline");
                nBuilder.setSmallIcon(R.mipmap.k2_logo_icon_512x512);
                nBuilder.setContentText(description);
                nBuilder.setAutoCancel(false);
                nBuilder.setCustomContentView(notificationLayout);
                nBuilder.setContentIntent(pi);
                nBuilder.setOngoing(true);
                Notification n = nBuilder.build();

                // Puts the service in the foreground with this ongoing notification. 50005, 20002
                // and 50001 later undo it with stopForeground(true).
                startForeground(1, n);
            } else {
                notification = new Notification.Builder(getApplicationContext())
                        .setContentTitle(titleString)
                        .setContentText(contentString)
                        .setSmallIcon(R.mipmap.k2_logo_icon_512x512)
                        .setContentIntent(nPIntent)
                        .build();
                // FLAG_NO_CLEAR replaces the builder's flags, so the notification cannot be swiped
                // away. It stays until clearNotification cancels it.
                notification.flags = Notification.FLAG_NO_CLEAR; // not remove notification
                notification.contentView=notificationLayout;
                if ( notificationManager == null ) {
                    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                }
                notificationManager.notify(777, notification);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs after successful discovery. Nothing is reported when the list is null or empty, or
     * holds fewer than four characteristics in total. Example: one service with 3 characteristics
     * is ignored, while 2 plus 2 proceeds.
     */
    private void handleServicesDiscovered(List<BluetoothGattService> gattServices) {
        if ( gattServices == null ) {
            return;
        }

        if (gattServices.size() > 0  &&  (countCharacteristics(gattServices) >= 4)) {

            int resId = R.string.disconnected;
            // If the link dropped before discovery finished, notifications are left alone and the
            // disconnected string id is reported instead.
            if ( connected ) {
                setNotificationEnabled(true);
                // Notifications are enabled twice, 100 ms apart, and this blocks the receiver's
                // main thread for that pause.
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                setNotificationEnabled(true);
                resId = R.string.connected;
            }

            // The value sent is the string resource's integer id as decimal text, not the string
            // itself, so the client must resolve it against the same resources.
            sendDiscoveryResult(String.valueOf(resId));

        }

    }
    /**
     * Replies with code 20006, putting the value under the key exactly as spelled here, which the
     * client must match.
     */
    private void sendDiscoveryResult(String val) {
        sendMessage(clientMessenger, 20006, "DISCOVERD_RESULT", val);
    }
}
