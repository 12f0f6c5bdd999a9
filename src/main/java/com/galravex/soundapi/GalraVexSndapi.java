/*
 * Declares entry points of the GalraVexSndapi_jni native library, loaded when the class is first
 * initialized; the helper calls Auth, Make, MakeSuper and OnMic.
 */
package com.galravex.soundapi;

public class GalraVexSndapi {
    static {
        System.loadLibrary("GalraVexSndapi_jni");
    }

    public native static String Auth(Object object, String DataId);

    public native static short[] Make(String packet, int tag);

    public native static int OnMic(short pcm[], int file);

    public native static int Save(String path, String file, int tag);


    public native static short[] MakeSuper(String packet, short[] file, int tag);

    public native static short[] MakeTest(String packet, int file);

    public native static String getTestFromJni();

}
