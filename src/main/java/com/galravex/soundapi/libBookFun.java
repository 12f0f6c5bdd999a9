/*
 * Maps characters of the base-32 alphabet '0'-'9', 'a'-'v' to values 0..31 and back, and treats
 * such a string as a bit field of five bits per character.
 */
package com.galravex.soundapi;

public class libBookFun {
    private static char BB_UNKNOW_CHAR = '?';

    /**
     * Values outside 0..31, including negative bytes, become '?'.
     */
    public static char intTochr(int value) {
        char retval = BB_UNKNOW_CHAR;
        if (value >= 0 && value <= 31) {
            retval = ((value < 10) ? (char) (value + '0') : (char) ('a' + value - 10));
        }
        return retval;
    }

    public static String byteTo32str(byte[] bb) {
        StringBuffer bbStrBuf = new StringBuffer();
        for (int i = 0; i < bb.length; i++) {
            bbStrBuf.append(intTochr(bb[i]));
        }
        return bbStrBuf.toString();
    }

    public static byte[] strTo32byte(String str) {
        byte[] bbStrBuf = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            bbStrBuf[i] = (byte) chrToint(str.charAt(i));
        }
        return bbStrBuf;
    }

    /**
     * Bit pos lives in character pos/5 at bit pos%5: pos 7 tests value 4 of character 1; positions
     * past the string read as clear.
     */
    public static boolean checkBitPosIn32Char(String str, int pos) {
        int strlen = str.length();
        int bytePos = pos / 5;
        if (strlen <= bytePos) return false;
        byte charBit = (byte) (1 << (pos % 5));
        return (chrToint(str.charAt(bytePos)) & charBit) > 0;
    }

    /**
     * numLen characters, all '0' except the one holding the bit: (7, 2) gives "04".
     */
    public static String bitPosTo32Char(int bitPos, int numLen) {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < numLen; i++)
            if ((bitPos / 5) == i) {
                str.append(intTochr(1 << (bitPos % 5)));
            } else {
                str.append('0');
            }
        return str.toString();
    }

    /**
     * Upper and lower case count alike; any other character reads as 0.
     */
    public static int chrToint(char chr) {
        int retval = 0;
        if ((chr >= '0') && (chr <= '9')) {
            retval = chr - '0';
        } else if (((chr >= 'a') && (chr <= 'v')) || ((chr >= 'A') && (chr <= 'V'))
                ) {
            retval = chr - (chr >= 'a' ? 'a' - 10 : 'A' - 10);
        }
        return retval;
    }
}
