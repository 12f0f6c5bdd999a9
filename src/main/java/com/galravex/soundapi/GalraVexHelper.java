/*
 * Turns a command string into audio samples through native generators and plays them in a loop. At
 * the same time it listens on the microphone for a decoded reply and reports the outcome as a
 * SOUND_CALL_BACK message on the caller's Handler. StartPlay refuses to run until the native Auth
 * in InitLib has matched; it then appends a base-32 time stamp to the command, stores string, tag,
 * version and handler in static fields, and posts PlayCode. PlayCode starts a play thread and a
 * record thread that both loop while the volatile isPlay flag holds, and the record thread clears
 * that flag when it decodes a positive result or a read fails, which ends both loops. Further
 * static helpers build timed pass codes, encode commands and dump samples to a file.
 */
package com.galravex.soundapi;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.key18.sndapi.SndApi;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.TimeZone;

public class GalraVexHelper {

    /**
     * What value of every callback Message; obj carries an Integer code: 254 when sample
     * generation returns null, 247 when recording throws or the loop ends before any read,
     * otherwise the decoder's last result.
     */
    public static final int SOUND_CALL_BACK = 4410010;

    private static final int SAMPLE_RATE = 44100; // The sampling rate
    private static final int SAMPLE_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int TRACK_ENCODING = AudioFormat.CHANNEL_OUT_DEFAULT;
    /**
     * Samples of the current burst; the play thread replaces it after each write pass, so it holds
     * the next burst while the current one plays.
     */
    private static short[] sndBuffer;
    private static AudioTrack mAudioPlay;
    private static AudioRecord mAudioRecord;
    private static Context mContext;
    /**
     * playStr, playTag, playVer and mHandler are written by StartPlay and reread by the running
     * threads on every pass, so a StartPlay call made while playing changes the sound without
     * restarting the threads.
     */
    private static String playStr = "";
    private static int playTag;
    private static int playVer;
    private static Thread recThread;
    private static Thread playThread;
    private static boolean mSndApiAuthed;
    private static boolean mSPDApiAuthed;
    /**
     * Shared by the caller, the play thread and the record thread; volatile so that a clear from
     * any of them is seen by the other loops on their next check.
     */
    private static volatile boolean isPlay;
    private static Handler mHandler;
    /**
     * Five times the recorder's minimum buffer size; the same number also sets how many shorts
     * each read asks for.
     */
    private static int mRecBufSize;
    private static final String TAG = "GalraVexSndapi";

    /**
     * Runs on the Handler's thread; if StopPlay cleared isPlay between the post and this run, no
     * threads are started.
     */
    static Runnable PlayCode = new Runnable() {
        @Override
        public void run() {
            if (!isPlay) return;
            playThread = new Thread() {
                public void run() {
                    // Zero-filled gap written after each burst: 8820 samples is 0.2 s at 44100 per
                    // second.
                    short[] datampl = new short[8820];
                    // Version 1, and any value other than 2 or 3, flips the tag bit before calling
                    // SndApi.Make; version 2 feeds SndApi's tag-0 samples into the native
                    // MakeSuper; version 3 uses the native Make with the tag unchanged.
                    if (playVer == 1) {
                        convertPlayTag();
                        sndBuffer = SndApi.Make(playStr, playTag);
                    } else if (playVer == 2) {
                        short[] sndBuffer2 = SndApi.Make(playStr, 0);
                        sndBuffer = GalraVexSndapi.MakeSuper(playStr, sndBuffer2, 0);
                    } else if (playVer == 3) {
                        sndBuffer = GalraVexSndapi.Make(playStr, playTag);
                    } else {
                        convertPlayTag();
                        sndBuffer = SndApi.Make(playStr, playTag);
                    }
                    // A null burst ends the session with code 254 before any track is made; the
                    // cleared flag also stops the record loop.
                    if (sndBuffer == null) {
                        isPlay = false;
                        sendCBPara(254);
                        return;
                    }
                    AudioTrack.getMinBufferSize(SAMPLE_RATE, TRACK_ENCODING, AudioFormat.ENCODING_DEFAULT);
                    // Created once and sized in bytes for one burst plus the gap, two bytes per
                    // sample: a 44100-sample burst gives (44100 + 8820) * 2 = 105840.
                    if(mAudioPlay == null){
                        mAudioPlay = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                                TRACK_ENCODING,
                                AudioFormat.ENCODING_DEFAULT, (sndBuffer.length + datampl.length)*2, AudioTrack.MODE_STREAM);
                    }

                    // Make sure the track is stopped before starting playback
                    if (mAudioPlay.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                        mAudioPlay.flush();
                        mAudioPlay.stop();
                    }

                    mAudioPlay.play();

                    // Each pass writes the burst and the gap, then builds the next burst, so a
                    // changed string or flipped tag takes effect one burst later; in stream mode
                    // each write blocks until the data is queued, which paces the loop to
                    // playback.
                    while (isPlay) {
                        try {
                            mAudioPlay.write(sndBuffer, 0, sndBuffer.length);
                            mAudioPlay.write(datampl, 0, datampl.length);

                            if (playVer == 1) {
                                convertPlayTag();
                                sndBuffer = SndApi.Make(playStr, playTag);
                            } else if (playVer == 2) {
                                short[] sndBuffer2 = SndApi.Make(playStr, 0);
                                sndBuffer = GalraVexSndapi.MakeSuper(playStr, sndBuffer2, 0);
                            }  else if (playVer == 3) {
                                sndBuffer = GalraVexSndapi.Make(playStr, playTag);
                            }else {
                                convertPlayTag();
                                sndBuffer = SndApi.Make(playStr, playTag);
                            }
                            // Mid-session null: code 254, flag cleared so the record thread exits
                            // on its next check, and the loop breaks to release the track.
                            if (sndBuffer == null) {
                                isPlay = false;
                                sendCBPara(254);
                                break;
                            }
                        } catch (Exception e) {
                            System.out.print(e.toString());
                        }
                    }
                    // the track is stopped and released here, once this thread no longer writes to it
                    mAudioPlay.stop();
                    mAudioPlay.release();
                    mAudioPlay = null;
                    GalraVexHelper.Destroy();
                }
            };
            playThread.start();

            recThread = new Thread() {
                public void run() {
                    try {
                        // Created only when none is held; the size is kept in mRecBufSize for the
                        // reads below.
                        if(mAudioRecord == null){
                            mRecBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);
                            // For example, a minimum of 3584 gives 17920.
                            mRecBufSize = mRecBufSize * 5;
                            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, mRecBufSize );
                        }

                        int bufferRead = 0;
                        int bufnums = mRecBufSize;
                        short[] buffer = new short[bufnums];
                        // Stays 247 if the loop ends before any read returns samples, such as when
                        // isPlay is already clear or the first read fails.
                        int result = 247;

                        if (mAudioRecord.getState() != AudioRecord.RECORDSTATE_RECORDING) {
                            mAudioRecord.startRecording();
                        }

                        while (isPlay) {
                            bufferRead = mAudioRecord.read(buffer, 0, bufnums);
                            if (bufferRead > 0) {
                                // Trimmed copy so the decoder sees only the samples actually read.
                                short[] tmpbuf = Arrays.copyOf(buffer, bufferRead);
                                // Version 2 asks both decoders and keeps SndApi's result when it
                                // is zero or more: SndApi -1 with native 5 gives 5, SndApi 0 with
                                // native 5 gives 0. Version 1 uses SndApi alone; 3 and any other
                                // value use the native decoder.
                                if (playVer == 1) {
                                    result = SndApi.OnMic(tmpbuf, 0);
                                } else if (playVer == 2) {
                                    result = SndApi.OnMic(tmpbuf, 0);
                                    int result2 = GalraVexSndapi.OnMic(tmpbuf, 0);
                                    result = (result>=0)?result:result2;
                                } else {
                                    result = GalraVexSndapi.OnMic(tmpbuf, 0);
                                }
                                Log.i(TAG, "recThread result:" + result);
                                // A positive result is a detection and ends listening; zero or
                                // below keeps reading.
                                if (result > 0) {
                                    break;
                                }
                            } else {
                                // A read of zero samples or an error code ends the session with
                                // the last result.
                                break;
                            }
                        }
                        mAudioRecord.stop();
                        mAudioRecord.release();
                        mAudioRecord = null;
                        // The flag is cleared before the message is sent so a handler reading
                        // getPlay() sees false, and the play thread stops at its next check.
                        isPlay = false;
                        sendCBPara(result);
                    } catch (Exception e) {
                        System.out.print(e.toString());
                        // a recorder that could not start is not kept for the next play
                        if (mAudioRecord != null) {
                            mAudioRecord.release();
                            mAudioRecord = null;
                        }
                        isPlay = false;
                        sendCBPara(247);
                    }
                }
            };
            recThread.start();
        }
    };

    /**
     * Keeps the context for getDownPath, then authorizes SndApi and the native library; each flag
     * stays set once earned, so later calls skip checks already passed. Returns true only when
     * both are set, while StartPlay itself checks only the native one.
     */
    public static boolean InitLib(Context c) {
        mContext = c;
        authSndLib(); //Encode use
        if (!mSPDApiAuthed) {
            // The native Auth returns a package name, and the library counts as authorized only
            // when it equals the fixed name below.
            String packname = GalraVexSndapi.Auth(c, "GALRAVEX_API_KEY_PLACEHOLDER");
            Log.i(TAG, "API Auth packname:" + packname);
            mSPDApiAuthed = packname.equals("com.obtatra.spdkeyc") ? true : false;
        }
        return mSndApiAuthed && mSPDApiAuthed;

    }

    /**
     * Builds 32 bytes from SndApi's salt followed by 16 fixed bytes, hashes them with MD5 and
     * passes the 16-byte digest to SndApi.Auth, where 0 means accepted. A salt longer than 16
     * bytes overflows the buffer and the BufferOverflowException is not caught here; a shorter one
     * leaves zeros at the end, which are hashed too.
     */
    private static boolean authSndLib() {
        if (mSndApiAuthed) return true;
        try {
            byte[] salt = SndApi.Salt();
            ByteBuffer realBuf = ByteBuffer.allocate(32);
            // SndApi auth key (placeholder)
            realBuf.put(salt).put(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
            byte[] digest = MessageDigest.getInstance("MD5").digest(realBuf.array());
            if (0 == SndApi.Auth(digest)) {
                Log.i(TAG, "SndApi.Auth() OK!");
                mSndApiAuthed = true;
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());

        }
        return false;
    }

    /**
     * Returns false without touching any field until the native library is authorized.
     */
    public static boolean StartPlay(String sourPStr, int tag, int ver, Handler handler) {
        if (!mSPDApiAuthed) return false;

        playStr = "";
        // Input starting with "t" is cut or zero-padded to 8 characters and gets the 8-character
        // stamp from get7BTimeStamp; any other input gets 11 characters plus the 4-character
        // minute stamp, so "abc" becomes "abc00000000" followed by four stamp characters.
        if (sourPStr.startsWith("t")) {
            playStr = subString(sourPStr, 8) + get7BTimeStamp();
        } else {
            playStr = subString(sourPStr, 11) + get4BTimeStamp();
        }
        Log.i(TAG, "sourPStr:" + sourPStr + "  newPStr:" + playStr + "  isPlay:" + isPlay + "  tag:" + tag + "  ver:" + ver);

        playTag = tag;
        playVer = ver;
        mHandler = handler;

        // Threads start only when idle; while playing, the fields set above are simply picked up
        // by the running loops. mHandler must be set before Destroy, which calls removeCallbacks
        // on it.
        if (isPlay == false) {
            Destroy();
            isPlay = true;
            // PlayCode then runs on the thread that owns the handler.
            mHandler.post(PlayCode);
        }
        return true;
    }

    /**
     * With a key, both strings are turned into values 0..31 per character, passed to
     * libRC4Util.key32_crypt, and the result mapped back, so any value outside 0..31 comes out as
     * '?'. With no key, commands starting with t are cut or padded to 8 characters and those
     * starting with a, b, v, u, q or s to 11, each followed by the 8-character seconds stamp;
     * anything else is returned unchanged.
     */
    public static String getEnCodeCmd(String sourData, String passKey) {
        String cmdstr = "";
        if (passKey != null && !passKey.equals("")) {
            byte[] pwdbyte = libBookFun.strTo32byte(passKey);

            byte[] enDatabyte = libBookFun.strTo32byte(sourData);

            cmdstr = libBookFun.byteTo32str(libRC4Util.key32_crypt(pwdbyte, enDatabyte));
        } else {
            if (sourData.startsWith("t")) {
                cmdstr = subString(sourData, 8) + getTimeStamp();
            } else if (sourData.startsWith("a") || sourData.startsWith("b") || sourData.startsWith("v") || sourData.startsWith("u") || sourData.startsWith("q") || sourData.startsWith("s")) {
                cmdstr = subString(sourData, 11) + getTimeStamp();
            } else {
                cmdstr = sourData;
            }
        }
        Log.i(TAG, cmdstr);
        return cmdstr;
    }

    /**
     * Returns "" for an empty key. The minute count since the epoch is written in hex on both
     * sides of the key, so the code changes every minute: minute 0x01a2b3c4 and key K give
     * "#01a2b3c4-K-01a2b3c4#".
     */
    private static String createTmpPass(String keyNowStr) {
        byte[] keyorg = {0x00, 0x00, 0x00, 0x00};
        if (keyNowStr == null || keyNowStr.equals("")) return "";
        int minuteNow = (int) (System.currentTimeMillis() / 1000 / 60);
        String rawStr = String.format("#%08x-%s-%08x#", minuteNow, keyNowStr, minuteNow);
        // key32 is read at indexes 0 through 15, so it must hold at least 16 bytes.
        byte[] key32 = libRC4Util.strToMD5(rawStr);
        int protect_addr = 0x04;
        // Folds the 16 bytes into 4: result byte k is the XOR of key32[k], key32[4+k], key32[8+k]
        // and key32[12+k].
        for (int i = 0; i < 4; i++) {
            keyorg[0] ^= key32[protect_addr * i];
            keyorg[1] ^= key32[protect_addr * i + 1];
            keyorg[2] ^= key32[protect_addr * i + 2];
            keyorg[3] ^= key32[protect_addr * i + 3];
        }
        // The long shift keeps codes at 0x80000000 and above positive, so passcode ranges
        // 0..4294967295.
        long passcode = (keyorg[0] & 0xffL) << 24
                | (keyorg[1] & 0xff) << 16
                | (keyorg[2] & 0xff) << 8
                | keyorg[3] & 0xff;

        // Zero-padded to 8 digits and, when longer, cut to the last 8: 0x12345678 = 305419896
        // becomes "05419896", and 4660 becomes "00004660".
        String keyres = String.format("%08d", passcode);
        if (keyres.length() > 8) {
            keyres = keyres.substring(keyres.length() - 8);
        }
        return keyres;
    }

    /**
     * Returns JSON-style text listing pass codes by level; a key under 10 characters or an unknown
     * mode gives "[]". Each code comes from createTmpPass on a prefix of the key with later
     * positions set to '0'.
     */
    public static String getTempPass(String keyNowStr, int mode) {
        String resData = "[]";
        if (keyNowStr == null || keyNowStr.equals("") || keyNowStr.length() < 10) return resData;

        if (mode == 0) {
            // Characters 7-8 form a 10-bit field, five bits per base-32 character; "00" gives a
            // single code for the first 5 characters plus "00000".
            String bVal2 = keyNowStr.substring(7, 9);
            String packval = "";
            if (bVal2.equals("00")) {
                packval = "{\"no\":\"0\",\"pass\":\"" + createTmpPass(keyNowStr.substring(0, 5) + "00000") + "\"}";
            } else {
                // One entry per set bit i, with that bit rewritten alone into positions 7-8: for
                // "01" only bit 5 is set, so the code is for the first 5 characters, "00", "01"
                // and "0".
                for (int i = 0; i < 10; i++) {
                    if (libBookFun.checkBitPosIn32Char(bVal2, i)) {
                        if (!packval.equals("")) packval += ",";
                        packval += "{\"no\":\"" + i + "\",\"pass\":\"" + createTmpPass(keyNowStr.substring(0, 5) + "00" + libBookFun.bitPosTo32Char(i, 2) + "0") + "\"}";
                    }
                }
            }
            resData = "[{\"level\":\"1\",\"data\":[" + packval + "]}";

            // Level 2 is added only when characters 5-6 are not "00"; it uses the five bits of
            // character 9 against the first 7 characters.
            String cVal2 = keyNowStr.substring(5, 7);
            if (!cVal2.equals("00")) {
                String eVal2 = keyNowStr.substring(9, 10);
                String packval2 = "";
                if (eVal2.equals("0")) {
                    packval2 = "{\"no\":\"0\",\"pass\":\"" + createTmpPass(keyNowStr.substring(0, 7) + "000") + "\"}";
                } else {
                    for (int i = 0; i < 5; i++) {
                        if (libBookFun.checkBitPosIn32Char(eVal2, i)) {
                            if (!packval2.equals("")) packval2 += ",";
                            packval2 += "{\"no\":\"" + i + "\",\"pass\":\"" + createTmpPass(keyNowStr.substring(0, 7) + "00" + libBookFun.bitPosTo32Char(i, 1)) + "\"}";
                        }
                    }
                }
                resData += ",{\"level\":\"2\",\"data\":[" + packval2 + "]}";
            }
            resData += "]";

        } else if (mode == 1) {
            // Mode 1 gives level 1 from the first 6 characters, level 2 from the first 8 when
            // characters 6-7 are not "00", and level 3 from the whole key when characters 8-9 are
            // not "00".
            resData = "[{\"level\":\"1\",\"data\":[{\"no\":\"0\",\"pass\":\"" + createTmpPass(keyNowStr.substring(0, 6) + "0000") + "\"}]}";
            String aVal = keyNowStr.substring(6, 8);
            if (!aVal.equals("00")) {
                resData += ",{\"level\":\"2\",\"data\":[{\"no\":\"0\",\"pass\":\"" + createTmpPass(keyNowStr.substring(0, 8) + "00") + "\"}]}";
            }
            aVal = keyNowStr.substring(8, 10);
            if (!aVal.equals("00")) {
                resData += ",{\"level\":\"3\",\"data\":[{\"no\":\"0\",\"pass\":\"" + createTmpPass(keyNowStr) + "\"}]}";
            }
            resData += "]";

        } else if (mode == 2) {
            // Mode 2 uses the whole key, including anything past character 10.
            resData = "[{\"level\":\"1\",\"data\":[{\"no\":\"0\",\"pass\":\"" + createTmpPass(keyNowStr) + "\"}]}]";
        }
        return resData;
    }

    /**
     * Same as the four-argument form with version 3, the native generator and decoder.
     */
    public static boolean StartPlay(String sourPStr, int tag, Handler handler) {
        return StartPlay(sourPStr, tag, 3, handler);
    }

    public static boolean getPlay() {
        return isPlay;
    }

    /**
     * Only clears the flag: each thread stops after its current write or read, and the record
     * thread still sends a callback with its last result, or 247 if nothing was read.
     */
    public static void StopPlay() {
        isPlay = false;
    }

    /**
     * The code is boxed into obj as an Integer; with no handler nothing is sent.
     */
    private static void sendCBPara(int para) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = SOUND_CALL_BACK;
            msg.obj = para;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Drops a pending PlayCode, interrupts and waits for each thread, then forgets them and clears
     * the flag; mHandler must be non-null.
     */
    private static void Destroy() {
        mHandler.removeCallbacks(PlayCode);

        if (recThread != null) {
            try {
                if (recThread.isAlive()) {
                    recThread.interrupt();
                }
                recThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recThread = null;
        }
        if (playThread != null) {
            try {
                if (playThread.isAlive()) {
                    playThread.interrupt();
                }
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playThread = null;
        }
        isPlay = false;
    }

    // Toggle between tag bit 0x04 and 0x08
    private static void convertPlayTag() {
        // The masks also clear bits above 7: 0x05 becomes 0x09, then 0x05 again, and 0 goes to
        // 0x08, then 0x04.
        if ((playTag & 0x08) == 0) {
            playTag &= 0xfb;
            playTag |= 0x08;
        } else {
            playTag &= 0xf7;
            playTag |= 0x04;
        }
    }

    /**
     * An empty name becomes the current milliseconds plus ".dat"; samples are written
     * little-endian under getDownPath, and a failed write is only printed.
     */
    public static void saveFile(short[] pData, String fileName) {
        if (fileName.equals("")) {
            fileName = String.valueOf(System.currentTimeMillis()) + ".dat";
        }
        String saveFilePath = getDownPath() + "/" + fileName;
        byte[] sBuffer = Shorts2Bytes(pData);

        try {

            try (FileOutputStream out = new FileOutputStream(saveFilePath)) {
                out.write(sBuffer);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.i(TAG, "write file :" + saveFilePath + " over....");
    }

    //// short[]转byte[]
    public static byte[] Shorts2Bytes(short[] pData) {
        // Two bytes per sample, low byte first: 0x1234 is stored as 0x34, 0x12.
        byte[] sBuffer = new byte[pData.length * 2];
        for (int i = 0; i < pData.length; i++) {
            byte[] tmpstr = getBytes(pData[i]);
            for (int j = 0; j < 2; j++) sBuffer[i * 2 + j] = tmpstr[j];
        }
        return sBuffer;
    }

    ///// short转byte[]
    public static byte[] getBytes(short s) {
        byte[] buf = new byte[2];
        buf[0] = (byte) (s & 0x00ff);
        // s is widened to int before masking, so negatives work too: -2 gives 0xFE, 0xFF.
        buf[1] = (byte) ((s & 0xff00) >> 8);
        return buf;
    }

    /**
     * Needs the context stored by InitLib; returns the sndApi folder under the app's external
     * cache directory, creating it, or "" when it cannot be made.
     */
    public static String getDownPath() {
        File mypath = new File(mContext.getExternalCacheDir().getAbsoluteFile().toString() + "//sndApi");
        if (!mypath.exists()) {
            if (!mypath.mkdirs()) return "";
        }
        return mypath.getAbsolutePath();

    }

    private static String get4BTimeStamp() {
        return get4BTimeStamp(0);
    }

    /**
     * Counts minutes as ((month * 31 + day) * 24 + hour) * 60 + minute, with month 1-based since
     * Time.month starts at 0, and writes the low 20 bits as 4 base-32 digits, most significant
     * first. 1 January 00:00 gives 46080 = 1*32768 + 13*1024, so "1d00"; the December maximum
     * 581759 fits in 20 bits.
     */
    private static String get4BTimeStamp(int addMin) {
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int tmpVal = ((t.month + 1) * 31 + t.monthDay) * 24;
        tmpVal += t.hour;
        tmpVal *= 60;
        tmpVal += t.minute + addMin;
        char[] tmpchar = {'0', '0', '0', '0'};
        for (int i = 3; i >= 0; i--) {
            tmpchar[i] = SCALE_32TO10[tmpVal & 0x1f];
            tmpVal >>= 5;
        }
        return String.valueOf(tmpchar);
    }

    /**
     * Seconds counted from 2016 with 31-day months, written as 7 base-32 digits, then one digit
     * for the standard UTC offset in whole hours masked to 5 bits, so +8 gives '8' and -5 wraps to
     * 27, 'r'.
     */
    private static String get7BTimeStamp() {
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int tmpVal = (t.year - 2016) * 12 + t.month + 1;
        tmpVal *= 31;
        tmpVal += t.monthDay;
        tmpVal *= 24;
        tmpVal += t.hour;
        tmpVal *= 60;
        tmpVal += t.minute;
        tmpVal *= 60;
        tmpVal += t.second;
        char[] tmpchar = {'0', '0', '0', '0', '0', '0', '0', '0'};
        for (int i = 6; i >= 0; i--) {
            tmpchar[i] = SCALE_32TO10[tmpVal & 0x1f];
            tmpVal >>= 5;
        }
        int tmoffset = TimeZone.getDefault().getRawOffset() / 3600 / 1000;
        tmoffset &= 0x1f;
        tmpchar[7] = SCALE_32TO10[tmoffset];
        return String.valueOf(tmpchar);
    }

    /**
     * Same layout but from the seconds since the epoch: 1000 seconds gives "00000v8" plus the
     * offset digit.
     */
    private static String getTimeStamp() {
        int tmpVal = (int) (System.currentTimeMillis() / 1000);
        char[] tmpchar = {'0', '0', '0', '0', '0', '0', '0', '0'};
        for (int i = 6; i >= 0; i--) {
            tmpchar[i] = SCALE_32TO10[tmpVal & 0x1f];
            tmpVal >>= 5;
        }
        int tmoffset = TimeZone.getDefault().getRawOffset() / 3600 / 1000;
        tmoffset &= 0x1f;
        tmpchar[7] = SCALE_32TO10[tmoffset];
        return String.valueOf(tmpchar);
    }

    /**
     * Digit alphabet for values 0..31, the same mapping libBookFun.intTochr produces.
     */
    private static char[] SCALE_32TO10 =
            new char[]{
                    '0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
                    'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
                    'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
            };

    /**
     * Pads with '0' on the right up to num characters or keeps the first num: ("abc", 5) gives
     * "abc00", ("abcdefgh", 5) gives "abcde".
     */
    public static String subString(String str, int num) {
        int gid = str.length();
        String passstr = str;
        if (gid < num) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < (num - gid); i++) {
                sb.append("0");
            }
            passstr += sb.toString();
        } else {
            passstr = str.substring(0, num);
        }
        return passstr;
    }


}
