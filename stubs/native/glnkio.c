/* Stand-in for libglnkio.so, the Glnk (Goolink) P2P service behind glnk.io.GlnkService. There is
 * no Glnk cloud here: the service keeps the device ids (gids) added to it, and as the stand-in
 * cameras are reachable at once, reports each as online (1) while the phone has a network and
 * offline (0) when it has none, through GlnkService.postEventFromNative. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define DEV_STATE_CHG 1
#define MAX_GIDS 64

typedef struct {
    jobject weak_this;
    char gids[MAX_GIDS][64];
    int count;
    int auto_update;
    int net_type;
} Service;

static char nameserver[256];

static Service *service(JNIEnv *env, jobject thiz) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    jfieldID f = (*env)->GetFieldID(env, c, "mNativeContext", "J");
    (*env)->DeleteLocalRef(env, c);
    return (Service *) (intptr_t) (*env)->GetLongField(env, thiz, f);
}

static void post_state(JNIEnv *env, jobject thiz, Service *s, int i) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    jstring gid = (*env)->NewStringUTF(env, s->gids[i]);
    (*env)->CallStaticVoidMethod(env, c, m, s->weak_this, DEV_STATE_CHG, s->net_type >= 0 ? 1 : 0, 0, gid);
    (*env)->DeleteLocalRef(env, gid);
    (*env)->DeleteLocalRef(env, c);
}

static void post_all(JNIEnv *env, jobject thiz) {
    Service *s = service(env, thiz);
    int i;
    for (i = 0; s != NULL && i < s->count; i++) {
        post_state(env, thiz, s, i);
    }
}

JNIEXPORT jstring JNICALL Java_glnk_io_GlnkService_native_1getGlnkIOVersion(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jstring JNICALL Java_glnk_io_GlnkService_native_1getGlnkBuildDate(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, __DATE__);
}

JNIEXPORT jint JNICALL Java_glnk_io_GlnkService_native_1setNameserver(JNIEnv *env, jclass clazz, jstring host) {
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    strncpy(nameserver, h, sizeof nameserver - 1);
    (*env)->ReleaseStringUTFChars(env, host, h);
    return 0;
}

JNIEXPORT jstring JNICALL Java_glnk_io_GlnkService_native_1getNameserver(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, nameserver);
}

/* The address of the Glnk load balancer in use: none here. */
JNIEXPORT jstring JNICALL Java_glnk_io_GlnkService_native_1getLBSAddr(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_glnk_io_GlnkService_native_1setup(JNIEnv *env, jobject thiz, jobject weak_this) {
    Service *s = calloc(1, sizeof(Service));
    jclass c = (*env)->GetObjectClass(env, thiz);
    s->weak_this = (*env)->NewGlobalRef(env, weak_this);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, c, "mNativeContext", "J"), (jlong) (intptr_t) s);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL Java_glnk_io_GlnkService_native_1release(JNIEnv *env, jobject thiz) {
    Service *s = service(env, thiz);
    jclass c = (*env)->GetObjectClass(env, thiz);
    if (s != NULL) {
        (*env)->DeleteGlobalRef(env, s->weak_this);
        free(s);
        (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, c, "mNativeContext", "J"), 0);
    }
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jint JNICALL Java_glnk_io_GlnkService_native_1init(JNIEnv *env, jobject thiz, jobject context, jstring deviceid,
                                                             jstring version, jstring builddate, jint tcpport, jint httpport) {
    return 0;
}

JNIEXPORT jint JNICALL Java_glnk_io_GlnkService_native_1start(JNIEnv *env, jobject thiz) {
    return 0;
}

/* 0 added, -1 empty gid, -2 gid too long, -3 already added, -4 too many gids. */
JNIEXPORT jint JNICALL Java_glnk_io_GlnkService_native_1addGID(JNIEnv *env, jobject thiz, jstring groupid, jstring dynamic,
                                                               jshort expired, jshort heartseconds) {
    Service *s = service(env, thiz);
    const char *gid;
    int i, ret = 0;
    if (s == NULL || groupid == NULL || (*env)->GetStringUTFLength(env, groupid) == 0) {
        return -1;
    }
    gid = (*env)->GetStringUTFChars(env, groupid, NULL);
    for (i = 0; i < s->count; i++) {
        if (strcmp(s->gids[i], gid) == 0) {
            ret = -3;
        }
    }
    if (ret == 0 && strlen(gid) >= sizeof s->gids[0]) {
        ret = -2;
    } else if (ret == 0 && s->count == MAX_GIDS) {
        ret = -4;
    } else if (ret == 0) {
        strcpy(s->gids[s->count++], gid);
        if (s->auto_update) {
            post_state(env, thiz, s, s->count - 1);
        }
    }
    (*env)->ReleaseStringUTFChars(env, groupid, gid);
    return ret;
}

JNIEXPORT jint JNICALL Java_glnk_io_GlnkService_native_1setStatusAutoUpdate(JNIEnv *env, jobject thiz, jboolean needstate, jint seconds) {
    Service *s = service(env, thiz);
    if (s != NULL) {
        s->auto_update = needstate;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_glnk_io_GlnkService_native_1setNeedKeepHole(JNIEnv *env, jobject thiz, jboolean needHole) {
    return 0;
}

JNIEXPORT jint JNICALL Java_glnk_io_GlnkService_native_1setLocalIP(JNIEnv *env, jobject thiz, jstring ip) {
    return 0;
}

JNIEXPORT void JNICALL Java_glnk_io_GlnkService_native_1setNetworkType(JNIEnv *env, jobject thiz, jint type, jboolean not2G) {
    Service *s = service(env, thiz);
    if (s != NULL) {
        s->net_type = type;
    }
}

/* A network change is seen at once: every gid's state follows it. */
JNIEXPORT void JNICALL Java_glnk_io_GlnkService_native_1networkChangeTo(JNIEnv *env, jobject thiz, jint type, jboolean not2G) {
    Java_glnk_io_GlnkService_native_1setNetworkType(env, thiz, type, not2G);
    post_all(env, thiz);
}

JNIEXPORT jint JNICALL Java_glnk_io_GlnkService_native_1lookUpState(JNIEnv *env, jobject thiz) {
    post_all(env, thiz);
    return 0;
}
