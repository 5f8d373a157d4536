/*
 * Turns raw thermometer frames into a temperature in tenths of a degree. The frame layout is
 * chosen by the Bluetooth device name, matched case-insensitively. parser hands each layout to its
 * own private decoder, and getDataLength gives the frame length that layout needs; both return
 * zero for an unknown name. Each decoder returns 0.0 when the frame is too short or its XOR check
 * fails.
 */
package com.velderex.card.utils;

public class BodyTempParser {

    public static final String TYPE_BF4030 = "BF4030";
    public static final String TYPE_BF4030_IPHONE = "bf4030-iphone";
    public static final String TYPE_BF4030_ANDROID = "bf4030-android";
    public static final String TYPE_FSRKB = "FSRKB-EWQ01";
    public static final String TYPE_YNF = "YNF-BT";

    /**
     * A null or unmatched name falls through to 0.0f, because equalsIgnoreCase on a constant
     * accepts null.
     */
    public static float parser(String bluetoothName, byte[] bytes) {
        if (TYPE_BF4030.equalsIgnoreCase(bluetoothName) || TYPE_BF4030_IPHONE.equalsIgnoreCase(bluetoothName) || TYPE_BF4030_ANDROID.equalsIgnoreCase(bluetoothName)) {
            return parseBF4030(bytes);
        } else if (TYPE_FSRKB.equalsIgnoreCase(bluetoothName)) {
            return parseFSRKB(bytes);
        } else if (TYPE_YNF.equalsIgnoreCase(bluetoothName)) {
            return parseYNF(bytes);
        }
        return 0.0f;
    }

    /**
     * These lengths are the same minimums the decoders check: 4, 13 and 10 bytes.
     */
    public static int getDataLength(String bluetoothName) {
        if (TYPE_BF4030.equalsIgnoreCase(bluetoothName) || TYPE_BF4030_IPHONE.equalsIgnoreCase(bluetoothName) || TYPE_BF4030_ANDROID.equalsIgnoreCase(bluetoothName)) {
            return 4;
        } else if (TYPE_FSRKB.equalsIgnoreCase(bluetoothName)) {
            return 13;
        } else if (TYPE_YNF.equalsIgnoreCase(bluetoothName)) {
            return 10;
        }
        return 0;
    }

    private static float parseBF4030(byte[] data) {
        float value = 0.0f;
        if (data.length < 4) {
            return value;
        } else if (data[0] == (byte)0xff && (data[1] ^ data[2]) == data[3]) {
            int temp = VelderexUtils.convertByteToInt(data[2], data[1]);
            value = temp / 10.0f;
        }

        return value;
    }

    private static float parseYNF(byte[] data) {
        float value = 0.0f;

        if (data.length < 10 || data[0] != (byte)0xff) {
            return value;
        }

        byte t1 = data[6];
        byte t2 = data[7];
        byte t3 = data[8];
        byte ck = data[9];
        // Bytes 6 to 8 are covered by the check byte 9, but the value is built from bytes 7 and 6
        // only.
        if ((t1 ^ t2 ^ t3) == ck) {
            int temp = VelderexUtils.convertByteToInt(t2, t1);
            value = temp / 10.0f;
        }

        return value;
    }

    private static float parseFSRKB(byte[] data) {
        float result = 0.0f;

        if (data.length < 13) {
            return result;
        }

        // Byte 12 must equal the XOR of bytes 1 through 11; byte 0 is not part of the check.
        byte check = (byte) (data[1] ^
                data[2] ^
                data[3] ^
                data[4] ^
                data[5] ^
                data[6] ^
                data[7] ^
                data[8] ^
                data[9] ^
                data[10] ^
                data[11]);
        if (check != data[12]) {
            return result;
        }
        // When byte 5 is 0xee the result is 0.0, even if the check byte matched.
        if (data[5] == (byte)0xee) {
            return result;
        }

        int temp = VelderexUtils.convertByteToInt(data[6], data[5]);
        result = temp / 10.0f;

        return result;
    }

}
