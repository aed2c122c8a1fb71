package com.talretra.wifishare.message.util;

/**
 * Big-endian ("High" byte first) conversions between ints and byte arrays.
 */
public class ConvertUtil {

    /** The low byteCount bytes of value, most significant first. */
    public static byte[] intToBytesHigh(int value, int byteCount) {
        byte[] bytes = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            bytes[i] = (byte) (value >>> (8 * (byteCount - 1 - i)));
        }
        return bytes;
    }

    /** Decodes the whole array as an unsigned big-endian number; n is ignored (callers pass 0, 2 or 4). */
    public static int bytesToIntHigh(byte[] src, int n) {
        int value = 0;
        for (byte b : src) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
