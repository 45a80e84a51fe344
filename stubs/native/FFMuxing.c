/* Stand-in for libFFMuxing.so (com.syvolin.yicamera.ffmuxer.FFMuxing): keeps the recorded video
 * and audio frames as raw streams (video as the camera sends it, audio as ADTS AAC) and has
 * Debian's ffmpeg program put them in the MP4 when recording stops, then reports the file (1001)
 * or a failure (1002) through FFMuxing.notifyFromNative. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "ffmpeg_run.h"

#define INFO_INFO 1001
#define ERROR_UNKNOWN 1002

static jclass muxing_class;
static jobject muxing_ref;
static char path[4096], video_path[4200], audio_path[4200], rate[16];
static FILE *video, *audio;

JNIEXPORT jint JNICALL Java_com_syvolin_yicamera_ffmuxer_FFMuxing_init(JNIEnv *env, jclass clazz, jobject weak) {
    muxing_class = (*env)->NewGlobalRef(env, clazz);
    muxing_ref = (*env)->NewGlobalRef(env, weak);
    return 0;
}

JNIEXPORT void JNICALL Java_com_syvolin_yicamera_ffmuxer_FFMuxing_setVideoInfo(JNIEnv *env, jobject thiz, jint width, jint height, jint frameRate, jstring filePath) {
    const char *p = (*env)->GetStringUTFChars(env, filePath, NULL);
    snprintf(path, sizeof path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, filePath, p);
    snprintf(rate, sizeof rate, "%d", frameRate > 0 ? frameRate : 20);
    snprintf(video_path, sizeof video_path, "%s.video", path);
    snprintf(audio_path, sizeof audio_path, "%s.aac", path);
    if (video == NULL) {
        video = fopen(video_path, "wb");
    }
}

static jint append(JNIEnv *env, FILE *out, jbyteArray data, jint len) {
    jbyte *bytes;
    if (out == NULL) {
        return -1;
    }
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    len = (jint) fwrite(bytes, 1, len, out);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return len;
}

JNIEXPORT jint JNICALL Java_com_syvolin_yicamera_ffmuxer_FFMuxing_writeVideoToFile(JNIEnv *env, jobject thiz, jbyteArray data, jint len, jint needRecombine, jint width, jint height) {
    return append(env, video, data, len);
}

JNIEXPORT void JNICALL Java_com_syvolin_yicamera_ffmuxer_FFMuxing_setAudioInfo(JNIEnv *env, jobject thiz, jint sampleRate) {
    if (audio == NULL && video != NULL) {
        audio = fopen(audio_path, "wb");
    }
}

JNIEXPORT jint JNICALL Java_com_syvolin_yicamera_ffmuxer_FFMuxing_writeAudioToFile(JNIEnv *env, jobject thiz, jbyteArray data, jint len, jint width, jint height) {
    return append(env, audio, data, len);
}

JNIEXPORT void JNICALL Java_com_syvolin_yicamera_ffmuxer_FFMuxing_stop(JNIEnv *env, jobject thiz) {
    char *argv[] = {"ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-r", rate, "-i", video_path,
                    "-f", "aac", "-i", audio_path, "-c", "copy", path, NULL};
    long audio_size;
    int ok;
    pid_t pid;
    jmethodID notify;
    jstring file;
    if (video == NULL) {
        return;
    }
    ok = ftell(video) > 0;
    audio_size = audio != NULL ? ftell(audio) : 0;
    fclose(video);
    if (audio != NULL) {
        fclose(audio);
    }
    video = audio = NULL;
    if (audio_size <= 0) {
        /* video only: drop the audio input */
        argv[9] = "-c";
        argv[10] = "copy";
        argv[11] = path;
        argv[12] = NULL;
    }
    if (ok) {
        pid = ffmpeg_spawn(argv, -1);
        ok = pid > 0 && ffmpeg_wait(pid) == 0;
    }
    remove(video_path);
    remove(audio_path);
    notify = (*env)->GetStaticMethodID(env, muxing_class, "notifyFromNative", "(Ljava/lang/Object;IILjava/lang/String;)V");
    file = (*env)->NewStringUTF(env, path);
    (*env)->CallStaticVoidMethod(env, muxing_class, notify, muxing_ref, ok ? INFO_INFO : ERROR_UNKNOWN, 0, file);
}
