/*
 * Stand-in for the native library GalraVexSndapi_jni behind com.galravex.soundapi.GalraVexSndapi,
 * which no registry serves. Auth never honours the licence key (it answers an empty package
 * name). Make gives one tone burst per character, OnMic hears a loud signal as the lock's answer,
 * and MakeSuper puts Make's sound after a given buffer.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define SAMPLE_RATE 44100
#define BURST 2205
#define LOUD 16000

static jshortArray make_pcm(JNIEnv *env, jshortArray head, jstring text, jint tag) {
    const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    jsize len = s ? (jsize) strlen(s) : 0;
    jsize headLen = head ? (*env)->GetArrayLength(env, head) : 0;
    if (len == 0 && head == NULL) {
        if (s) (*env)->ReleaseStringUTFChars(env, text, s);
        return NULL;
    }
    jsize total = headLen + len * BURST * 2;
    jshort *pcm = calloc(total > 0 ? total : 1, sizeof(jshort));
    if (headLen > 0) (*env)->GetShortArrayRegion(env, head, 0, headLen, pcm);
    for (jsize c = 0; c < len; c++) {
        double freq = 1000 + 50 * (((unsigned char) s[c]) % 64) + 10 * (tag & 0x0f);
        for (int i = 0; i < BURST; i++)
            pcm[headLen + c * BURST * 2 + i] = (jshort) (8000 * sin(2 * M_PI * freq * i / SAMPLE_RATE));
    }
    if (s) (*env)->ReleaseStringUTFChars(env, text, s);
    jshortArray out = (*env)->NewShortArray(env, total);
    (*env)->SetShortArrayRegion(env, out, 0, total, pcm);
    free(pcm);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_galravex_soundapi_GalraVexSndapi_Auth(JNIEnv *env, jclass cls, jobject ctx, jstring key) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jshortArray JNICALL Java_com_galravex_soundapi_GalraVexSndapi_Make(JNIEnv *env, jclass cls, jstring text, jint tag) {
    return make_pcm(env, NULL, text, tag);
}

JNIEXPORT jshortArray JNICALL Java_com_galravex_soundapi_GalraVexSndapi_MakeSuper(JNIEnv *env, jclass cls, jstring text, jshortArray head, jint tag) {
    return make_pcm(env, head, text, tag);
}

JNIEXPORT jint JNICALL Java_com_galravex_soundapi_GalraVexSndapi_OnMic(JNIEnv *env, jclass cls, jshortArray pcm, jint tag) {
    jsize n = (*env)->GetArrayLength(env, pcm);
    jshort *buf = (*env)->GetShortArrayElements(env, pcm, NULL);
    jint heard = 0;
    for (jsize i = 0; i < n && !heard; i++)
        if (abs(buf[i]) >= LOUD) heard = 1;
    (*env)->ReleaseShortArrayElements(env, pcm, buf, JNI_ABORT);
    return heard;
}
