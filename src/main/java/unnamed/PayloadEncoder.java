package unnamed;

import java.util.Arrays;

/**
 * Builds the bytes of one BLE write.
 */
public class PayloadEncoder {

    /**
     * One ATT write at the default MTU of 23 carries at most 20 bytes.
     */
    public static final int MAX_LENGTH = 20;

    /**
     * Returns a copy of data, cut at MAX_LENGTH bytes.
     */
    public static byte[] encode(byte[] data) {
        return Arrays.copyOf(data, Math.min(data.length, MAX_LENGTH));
    }
}
