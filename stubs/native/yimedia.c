/* Stand-in for libyimedia.so (com.syvolin.media.Hls2Mp4): converts an HLS playlist to MP4 with
 * Debian's ffmpeg program on a thread of its own, and reports start, progress (from the time
 * converted against the playlist's duration), bytes written, completion, cancellation or error
 * through Hls2Mp4.notifyFromNative. */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "ffmpeg_run.h"

#define ERR_UNKNOWN (-100)
#define ERR_PREVIOUS_TASK_IN_PROGRESS (-101)
#define ERR_THREAD (-103)
#define ERR_THREAD_NOT_RUNNING (-107)
#define INFO_CONVERT_START 100
#define INFO_CONVERT_CANCELLED 101
#define INFO_CONVERT_COMPLETE 102
#define INFO_CONVERT_PROGRESS 201
#define INFO_CONVERT_SIZE 202

typedef struct {
    JavaVM *vm;
    jobject self;
    char *in, *out, *genre;
    pid_t pid;
    int cancelled;
} Convert;

/* Guards each Hls2Mp4's mNativeContext, which points at its running Convert. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID context_field(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "mNativeContext", "J");
    (*env)->DeleteLocalRef(env, c);
    return f;
}

static void notify(JNIEnv *env, jobject self, int msg, int arg) {
    jclass c = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, c, "notifyFromNative", "(II)V");
    (*env)->CallVoidMethod(env, self, m, msg, arg);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, c);
}

static char *copy(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Reads ffmpeg's log and -progress lines: "Duration: h:m:s.cs", "out_time_us=", "total_size=". */
static void follow(JNIEnv *env, Convert *cv, FILE *log) {
    char line[1024];
    long long total_us = 0, v;
    int h, m, s, cs, percent = -1;
    while (fgets(line, sizeof line, log)) {
        char *d = strstr(line, "Duration: ");
        if (d && total_us == 0 && sscanf(d, "Duration: %d:%d:%d.%d", &h, &m, &s, &cs) == 4) {
            total_us = ((h * 3600LL + m * 60 + s) * 100 + cs) * 10000;
        } else if (sscanf(line, "out_time_us=%lld", &v) == 1 && total_us > 0) {
            int p = (int) (v * 100 / total_us);
            if (p != percent && p >= 0 && p < 100) {
                notify(env, cv->self, INFO_CONVERT_PROGRESS, percent = p);
            }
        } else if (sscanf(line, "total_size=%lld", &v) == 1) {
            notify(env, cv->self, INFO_CONVERT_SIZE, (int) v);
        }
    }
}

static void *run(void *arg) {
    Convert *cv = arg;
    JavaVM *vm = cv->vm;
    JNIEnv *env;
    int fds[2], status = -1, cancelled;
    FILE *log;
    char *argv[] = {"ffmpeg", "-nostdin", "-hide_banner", "-nostats", "-y", "-i", cv->in, "-c", "copy",
                    "-metadata", cv->genre, "-progress", "pipe:2", cv->out, NULL};
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    notify(env, cv->self, INFO_CONVERT_START, 0);
    if (pipe2(fds, O_CLOEXEC) == 0) {
        pthread_mutex_lock(&lock);
        cv->pid = cv->cancelled ? -1 : ffmpeg_spawn(argv, fds[1]);
        pthread_mutex_unlock(&lock);
        close(fds[1]);
        log = fdopen(fds[0], "r");
        follow(env, cv, log);
        fclose(log);
        if (cv->pid > 0) {
            status = ffmpeg_wait(cv->pid);
        }
    }
    pthread_mutex_lock(&lock);
    cancelled = cv->cancelled;
    (*env)->SetLongField(env, cv->self, context_field(env, cv->self), 0);
    pthread_mutex_unlock(&lock);
    if (cancelled) {
        notify(env, cv->self, INFO_CONVERT_CANCELLED, 0);
    } else if (status == 0) {
        notify(env, cv->self, INFO_CONVERT_PROGRESS, 100);
        notify(env, cv->self, INFO_CONVERT_COMPLETE, 0);
    } else {
        notify(env, cv->self, ERR_UNKNOWN, 0);
    }
    (*env)->DeleteGlobalRef(env, cv->self);
    free(cv->in);
    free(cv->out);
    free(cv->genre);
    free(cv);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_syvolin_media_Hls2Mp4_startConvertNative(JNIEnv *env, jobject self, jstring in, jstring out, jstring type) {
    jfieldID field = context_field(env, self);
    Convert *cv;
    pthread_t thread;
    const char *t;
    pthread_mutex_lock(&lock);
    if ((*env)->GetLongField(env, self, field) != 0) {
        pthread_mutex_unlock(&lock);
        return ERR_PREVIOUS_TASK_IN_PROGRESS;
    }
    cv = calloc(1, sizeof(Convert));
    (*env)->GetJavaVM(env, &cv->vm);
    cv->self = (*env)->NewGlobalRef(env, self);
    cv->in = copy(env, in);
    cv->out = copy(env, out);
    t = (*env)->GetStringUTFChars(env, type, NULL);
    cv->genre = malloc(strlen(t) + 7);
    sprintf(cv->genre, "genre=%s", t);
    (*env)->ReleaseStringUTFChars(env, type, t);
    (*env)->SetLongField(env, self, field, (jlong) (intptr_t) cv);
    pthread_mutex_unlock(&lock);
    if (pthread_create(&thread, NULL, run, cv) != 0) {
        (*env)->SetLongField(env, self, field, 0);
        return ERR_THREAD;
    }
    pthread_detach(thread);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvolin_media_Hls2Mp4_cancelConvertNative(JNIEnv *env, jobject self) {
    Convert *cv;
    pthread_mutex_lock(&lock);
    cv = (Convert *) (intptr_t) (*env)->GetLongField(env, self, context_field(env, self));
    if (cv != NULL) {
        cv->cancelled = 1;
        if (cv->pid > 0) {
            kill(cv->pid, SIGTERM);
        }
    }
    pthread_mutex_unlock(&lock);
    return cv != NULL ? 0 : ERR_THREAD_NOT_RUNNING;
}
