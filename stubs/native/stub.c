/*
 * Stand-in for the engine's native libraries (vfs, yuv, openssl, boundscheck, opus, unitrans,
 * rtsaControl, rtsap2p, acsdk-framework, acsdk-consumer, acsdk-shared, acsplayer): the part the
 * other stand-in files share (stub.h), and the native side of BSLog's log level.
 *
 * The state all copies of the library share is found through one system property that the first
 * copy loaded sets to the address of its registry.
 */
#include "stub.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define REGISTRY_KEY "acs.stub.registry"

struct entry {
    char name[32];
    void *block;
};

struct registry {
    JavaVM *vm;
    pthread_mutex_t lock;
    pthread_key_t detach;
    int count;
    struct entry entries[32];
    jclass bslog;
    jmethodID jnilog;
    int level;
};

static struct registry *reg;

static void detach_thread(void *vm) {
    (*(JavaVM *) vm)->DetachCurrentThread((JavaVM *) vm);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    char buf[32];
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, REGISTRY_KEY);
    jstring value = (*env)->CallStaticObjectMethod(env, sys, get, key);
    if (value != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        reg = (struct registry *) (uintptr_t) strtoull(s, NULL, 16);
        (*env)->ReleaseStringUTFChars(env, value, s);
    } else {
        reg = calloc(1, sizeof(*reg));
        reg->vm = vm;
        reg->level = STUB_DEBUG;
        pthread_mutex_init(&reg->lock, NULL);
        pthread_key_create(&reg->detach, detach_thread);
        snprintf(buf, sizeof(buf), "%llx", (unsigned long long) (uintptr_t) reg);
        (*env)->CallStaticObjectMethod(env, sys, set, key, (*env)->NewStringUTF(env, buf));
    }
    return JNI_VERSION_1_6;
}

void *stub_shared(const char *name, size_t size) {
    void *block = NULL;
    pthread_mutex_lock(&reg->lock);
    for (int i = 0; i < reg->count && block == NULL; i++) {
        if (strcmp(reg->entries[i].name, name) == 0)
            block = reg->entries[i].block;
    }
    if (block == NULL && reg->count < 32) {
        block = calloc(1, size);
        snprintf(reg->entries[reg->count].name, sizeof(reg->entries[0].name), "%s", name);
        reg->entries[reg->count++].block = block;
    }
    pthread_mutex_unlock(&reg->lock);
    return block;
}

JNIEnv *stub_env(void) {
    JNIEnv *env = NULL;
    JavaVM *vm = reg->vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
        pthread_setspecific(reg->detach, vm);
    }
    return env;
}

void stub_log(int prio, const char *tag, const char *fmt, ...) {
    char msg[1024];
    va_list ap;
    if (prio < reg->level)
        return;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof(msg), fmt, ap);
    va_end(ap);
    if (reg->bslog == NULL) {
        fprintf(stderr, "[bs-jni][%s] %s\n", tag, msg);
        return;
    }
    JNIEnv *env = stub_env();
    jobject tagBuf = (*env)->NewDirectByteBuffer(env, (void *) tag, (jlong) strlen(tag));
    jobject msgBuf = (*env)->NewDirectByteBuffer(env, msg, (jlong) strlen(msg));
    (*env)->CallStaticVoidMethod(env, reg->bslog, reg->jnilog, prio, tagBuf, msgBuf);
    (*env)->DeleteLocalRef(env, tagBuf);
    (*env)->DeleteLocalRef(env, msgBuf);
}

/* Native lines below the level are dropped; the sink is BSLog.jnilog from then on. */
JNIEXPORT void JNICALL Java_com_cylara_utils_BSLog_nativeSetLevel(JNIEnv *env, jclass clazz, jint level) {
    if (reg->bslog == NULL) {
        reg->jnilog = (*env)->GetStaticMethodID(env, clazz, "jnilog", "(ILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;)V");
        reg->bslog = (*env)->NewGlobalRef(env, clazz);
    }
    reg->level = level;
}
