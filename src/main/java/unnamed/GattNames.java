package unnamed;

import java.util.HashMap;

/**
 * Readable names of the GATT UUIDs that this app uses.
 */
public class GattNames {

    private static final HashMap<String, String> names = new HashMap<String, String>();

    static {
        names.put("0000ffe0-0000-1000-8000-00805f9b34fb", "Temperature Controller Service");
        names.put("0000ffe1-0000-1000-8000-00805f9b34fb", "Temperature Controller Data");
        names.put("00002a37-0000-1000-8000-00805f9b34fb", "Heart Rate Measurement");
        names.put("00002902-0000-1000-8000-00805f9b34fb", "Client Characteristic Configuration");
    }

    /**
     * Returns the name of uuid, in the lowercase form that UUID.toString() gives, else fallback.
     */
    public static String lookup(String uuid, String fallback) {
        String name = names.get(uuid);
        return name == null ? fallback : name;
    }
}
