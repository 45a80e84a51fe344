/* Stand-in for libFFmpegUtil.so (com.syvolin.ffmpeg.FFmpegUtil): execute hands the command line
 * on to Debian's ffmpeg program. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "ffmpeg_run.h"

#define ERR_UNKNOWN (-100)

/* argv is a full ffmpeg command line, argv[0] "ffmpeg"; 0 when ffmpeg succeeded. */
JNIEXPORT jint JNICALL Java_com_syvolin_ffmpeg_FFmpegUtil_execute(JNIEnv *env, jobject thiz, jobjectArray args) {
    static char *quiet[] = {"-nostdin", "-hide_banner", "-loglevel", "error"};
    int n = (*env)->GetArrayLength(env, args);
    int extra = sizeof(quiet) / sizeof(quiet[0]);
    char **argv;
    int i, ret;
    pid_t pid;
    if (n < 1) {
        return ERR_UNKNOWN;
    }
    argv = calloc(n + extra + 1, sizeof(char *));
    argv[0] = "ffmpeg";
    for (i = 0; i < extra; i++) {
        argv[1 + i] = quiet[i];
    }
    for (i = 1; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, args, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[extra + i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    pid = ffmpeg_spawn(argv, -1);
    ret = pid < 0 ? ERR_UNKNOWN : (ffmpeg_wait(pid) == 0 ? 0 : ERR_UNKNOWN);
    for (i = 1; i < n; i++) {
        free(argv[extra + i]);
    }
    free(argv);
    return ret;
}
