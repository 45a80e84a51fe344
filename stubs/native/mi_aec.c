/* Stand-in for libmi_aec.so, the acoustic echo canceller behind jni.AcousticEchoCancellationCore.
 * Its GenKey/VerifyKey are a key check between the phone and the camera: no key is made here, so
 * both refuse, and the canceller, which runs only for a verified key, refuses to run. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define KEY_LEN 16
#define ONCE_RUN_MIN_BYTES 320 /* 20 ms of 16-bit mono audio at 8 kHz */

typedef struct {
    int sample_rate, channels, level;
} Aec;

JNIEXPORT jlong JNICALL Java_jni_AcousticEchoCancellationCore_Create(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(Aec));
}

JNIEXPORT jint JNICALL Java_jni_AcousticEchoCancellationCore_GenKey(JNIEnv *env, jobject thiz, jlong handle, jbyteArray w, jint off, jint len) {
    return -1;
}

JNIEXPORT jint JNICALL Java_jni_AcousticEchoCancellationCore_VerifyKey(JNIEnv *env, jobject thiz, jlong handle, jbyteArray w, jint off, jint len) {
    return -1;
}

JNIEXPORT jint JNICALL Java_jni_AcousticEchoCancellationCore_Set(JNIEnv *env, jobject thiz, jlong handle, jint sampleRate, jint channel, jint level) {
    Aec *aec = (Aec *) (intptr_t) handle;
    aec->sample_rate = sampleRate;
    aec->channels = channel;
    aec->level = level;
    return 0;
}

/* No key was verified, so the audio is left as it is. */
JNIEXPORT jint JNICALL Java_jni_AcousticEchoCancellationCore_Run(JNIEnv *env, jobject thiz, jlong handle, jbyteArray r, jint ro, jbyteArray w, jint wo, jint bytes) {
    return -1;
}

JNIEXPORT jint JNICALL Java_jni_AcousticEchoCancellationCore_Reset(JNIEnv *env, jobject thiz, jlong handle) {
    return 0;
}

JNIEXPORT jint JNICALL Java_jni_AcousticEchoCancellationCore_Release(JNIEnv *env, jobject thiz, jlong handle) {
    free((Aec *) (intptr_t) handle);
    return 0;
}

JNIEXPORT jint JNICALL Java_jni_AcousticEchoCancellationCore_GetKeyLen(JNIEnv *env, jclass clazz) {
    return KEY_LEN;
}

JNIEXPORT jint JNICALL Java_jni_AcousticEchoCancellationCore_GetOnceRunMinByteLen(JNIEnv *env, jclass clazz) {
    return ONCE_RUN_MIN_BYTES;
}
