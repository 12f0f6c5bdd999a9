/*
 * Implements an RC4-style stream cipher over a 32- or 256-entry byte box, plus an MD5 helper.
 * SetKeyFF builds the permuted box from key bytes. Each crypt method rebuilds that box from either
 * the class's fixed key string or a key the caller passes. It then walks the box to produce one
 * keystream byte per data byte and XORs the data in place. Every call starts from a fresh box, so
 * running the same method twice with the same key restores the input.
 */
package com.galravex.soundapi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class libRC4Util {
    private static String TAG = "libRC4Util";
    private static final int char_num_256 = 256;
    private static final int char_num_32 = 32;

    private static final String RC_CRYPT_KEY = "RC4_KEY_PLACEHOLDER";

    /**
     * Starts from the identity box 0..sBoxNum-1 and swaps each slot with one chosen by a running
     * sum of box and key bytes, cycling through the key. An empty keyData throws
     * ArithmeticException from j % 0. Example for 32 entries: key byte 65 at j=0 gives nCnt =
     * (0+65) & 31 = 1, so slots 0 and 1 swap.
     */
    public static byte[] SetKeyFF(byte[] keyData, int sBoxNum) {
        int nLen = keyData.length;
        byte[] szKey = new byte[sBoxNum];
        int nCnt = 0;
        for (int nIndex = 0; nIndex < sBoxNum; nIndex++) {
            szKey[nIndex] = (byte) (nIndex & 0xff);
        }
        for (int j = 0; j < sBoxNum; j++) {
            int keynum = keyData[j % nLen];
            nCnt += szKey[j] + keynum;
            // mask is 0xFF % sBoxNum (31 for a 32-entry box, 255 for a 256-entry box)
            nCnt = nCnt & (0xFF % sBoxNum);
            byte tem = szKey[j];
            szKey[j] = szKey[nCnt];
            szKey[nCnt] = tem;
        }
        return szKey;
    }

    /**
     * Overwrites data in place and returns the same array. i is advanced before use, so the first
     * step reads slot 1, not slot 0.
     */
    public static byte[] crypt32(byte[] data) {
        byte[] str = SetKeyFF(RC_CRYPT_KEY.getBytes(), char_num_32);
        int i = 0;
        int j = 0;
        for (int k = 0; k < data.length; k++) {
            i++;
            i %= char_num_32;
            j = (byte) ((j + str[i]) % char_num_32) & 0xff;
            byte bb = str[i];
            str[i] = str[j];
            str[j] = bb;
            byte t = (byte) ((str[i] + str[j]) % char_num_32);
            t = (byte) (t & 0xFF);
            int u = str[t];
            byte a1 = data[k];
            data[k] = (byte) (u ^ a1);
        }
        return data;
    }

    public static byte[] key32_crypt(byte[] keyData, byte[] data) {
        byte[] str = SetKeyFF(keyData, char_num_32);
        int i = 0;
        int j = 0;
        for (int k = 0; k < data.length; k++) {
            i++;
            i %= char_num_32;
            j = (j + str[i]) % char_num_32;
            j = j & 0xFF;
            byte bb = str[i];
            str[i] = str[j];
            str[j] = bb;
            byte t = (byte) ((str[i] + str[j]) % char_num_32);
            t = (byte) (t & 0xFF);
            int u = str[t];
            byte a1 = data[k];
            data[k] = (byte) (u ^ a1);
        }
        return data;
    }

    public static byte[] crypt256(byte[] data) {
        byte[] str = SetKeyFF(RC_CRYPT_KEY.getBytes(), char_num_256);
        int i = 0;
        int j = 0;
        for (int k = 0; k < data.length; k++) {
            i++;
            i %= char_num_256;
            // Box bytes above 127 read as negative, so the sum can go negative; masking with 0xff
            // yields the true value mod 256. Example: j=10, str[i]=-56 (200) gives -46 % 256 =
            // -46, and -46 & 0xff = 210 = (10+200) % 256.
            j = ((j + str[i]) % char_num_256) & 0xff;
            byte bb = str[i];
            str[i] = str[j];
            str[j] = bb;
            int t = ((str[i] + str[j]) % char_num_256) & 0xff;
            int u = str[t];
            byte a1 = data[k];
            data[k] = (byte) (u ^ a1);
        }
        return data;
    }

    public static byte[] key256_crypt(byte[] keyData, byte[] data) {
        byte[] str = SetKeyFF(keyData, char_num_256);
        int i = 0;
        int j = 0;
        for (int k = 0; k < data.length; k++) {
            i++;
            i %= char_num_256;
            j = (byte) ((j + str[i]) % char_num_256) & 0xff;
            byte bb = str[i];
            str[i] = str[j];
            str[j] = bb;
            int t = (byte) ((str[i] + str[j]) % char_num_256);
            t = t & 0xFF;
            int u = str[t];
            byte a1 = data[k];
            data[k] = (byte) (u ^ a1);
        }
        return data;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the 16-byte digest; a
     * missing MD5 provider becomes an unchecked exception.
     */
    public static byte[] strToMD5(String str) {
        byte[] btInput = str.getBytes();
        try {
            MessageDigest mdInst = MessageDigest.getInstance("md5");
            return mdInst.digest(btInput);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("error");
        }
    }
}
