/*
 * Stand-in for the native side of the media engine: the natives declared in
 * com.cylara.acsdk.{core,media,codec,gles,libyuv,rtmp}. The product's libraries cannot be had.
 * This answers as a working engine does on its success path: the configuration store, cache
 * and statistics keep what they are given; codecs, the Amlogic player, the EGL
 * renderer and RTMP connections take their input without error but decode, draw and send
 * nothing (no decoding and no network protocol here). LibYUV hands on to Debian's libyuv
 * (libyuv.so.0, loaded at run time), which does the real pixel conversion, rotation and scaling.
 */
#include "stub.h"

#include <dlfcn.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI_FN(cls, name) Java_com_cylara_acsdk_##cls##_##name

/* One entry of the configuration store (section >= 0) or of the cache (section -1). */
typedef struct entry {
    int section;
    char *name;
    char *text;
    int value;
    int has_value;
    struct entry *next;
} entry_t;

#define MAX_CLASSES 8

/* Everything this file keeps, shared by every copy of the library (stub.h). */
struct media_state {
    pthread_mutex_t lock;
    entry_t *entries;
    jlong streaming_ms[32];
    int amlogic_state; /* 0 none, 1 initialized, 2 playing */
    struct { char name[16]; jclass ref; } classes[MAX_CLASSES];
};

static struct media_state *state(void) {
    return stub_shared("media", sizeof(struct media_state));
}

static jstring new_string(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static jint get_int(JNIEnv *env, jobject obj, const char *name) {
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, c, name, "I"));
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint v) {
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, name, "I"), v);
}

static void *get_handle(JNIEnv *env, jobject obj) {
    jclass c = (*env)->GetObjectClass(env, obj);
    return (void *) (intptr_t) (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, c, "mNativeHandle", "J"));
}

/* ---------------------------------------------------------------- core.AcsConfig */

/* Called with the lock held. */
static entry_t *find_entry(int section, const char *name, int create) {
    struct media_state *m = state();
    if (!m->entries) {
        /* the stand-in engine's own version */
        entry_t *v = calloc(2, sizeof(entry_t));
        v[0] = (entry_t) {0, strdup("version"), strdup("1.0.0-standin"), 0, 0, &v[1]};
        v[1] = (entry_t) {0, strdup("buildVersion"), strdup("standin"), 0, 0, NULL};
        m->entries = v;
    }
    for (entry_t *e = m->entries; e; e = e->next)
        if (e->section == section && strcmp(e->name, name) == 0) return e;
    if (!create) return NULL;
    entry_t *e = calloc(1, sizeof(entry_t));
    e->section = section;
    e->name = strdup(name);
    e->next = m->entries;
    m->entries = e;
    return e;
}

void acs_config_set_string(int section, const char *name, const char *value) {
    pthread_mutex_lock(&state()->lock);
    entry_t *e = find_entry(section, name, 1);
    free(e->text);
    e->text = value ? strdup(value) : NULL;
    pthread_mutex_unlock(&state()->lock);
}

void acs_config_set_int(int section, const char *name, int value) {
    pthread_mutex_lock(&state()->lock);
    entry_t *e = find_entry(section, name, 1);
    e->value = value;
    e->has_value = 1;
    pthread_mutex_unlock(&state()->lock);
}

int acs_config_get_int(int section, const char *name, int def) {
    pthread_mutex_lock(&state()->lock);
    entry_t *e = find_entry(section, name, 0);
    int r = e && e->has_value ? e->value : def;
    pthread_mutex_unlock(&state()->lock);
    return r;
}

int acs_config_get_string(int section, const char *name, char *buf, size_t size) {
    pthread_mutex_lock(&state()->lock);
    entry_t *e = find_entry(section, name, 0);
    int set = e && e->text;
    snprintf(buf, size, "%s", set ? e->text : "");
    pthread_mutex_unlock(&state()->lock);
    return set;
}

static jstring read_string(JNIEnv *env, int section, jstring name) {
    char *n = dup_jstring(env, name);
    pthread_mutex_lock(&state()->lock);
    entry_t *e = find_entry(section, n, 0);
    jstring r = new_string(env, e ? e->text : NULL);
    pthread_mutex_unlock(&state()->lock);
    free(n);
    return r;
}

static void write_string(JNIEnv *env, int section, jstring name, jstring value) {
    char *n = dup_jstring(env, name), *v = dup_jstring(env, value);
    acs_config_set_string(section, n, v);
    free(n);
    free(v);
}

JNIEXPORT jint JNICALL JNI_FN(core_AcsConfig, nativeReadInt)(JNIEnv *env, jclass c, jint section, jstring name) {
    char *n = dup_jstring(env, name);
    jint r = acs_config_get_int(section, n, 0);
    free(n);
    return r;
}

JNIEXPORT jstring JNICALL JNI_FN(core_AcsConfig, nativeReadString)(JNIEnv *env, jclass c, jint section, jstring name) {
    return read_string(env, section, name);
}

JNIEXPORT void JNICALL JNI_FN(core_AcsConfig, nativeWriteInt)(JNIEnv *env, jclass c, jint section, jstring name, jint value) {
    char *n = dup_jstring(env, name);
    acs_config_set_int(section, n, value);
    free(n);
}

JNIEXPORT void JNICALL JNI_FN(core_AcsConfig, nativeWriteString)(JNIEnv *env, jclass c, jint section, jstring name, jstring value) {
    write_string(env, section, name, value);
}

JNIEXPORT jstring JNICALL JNI_FN(core_AcsConfig, nativeCacheGet)(JNIEnv *env, jclass c, jstring key) {
    return read_string(env, -1, key);
}

JNIEXPORT void JNICALL JNI_FN(core_AcsConfig, nativeCacheSet)(JNIEnv *env, jclass c, jstring key, jstring value) {
    write_string(env, -1, key, value);
}

/* ---------------------------------------------------------------- core: class binding, status, clock */

/* Global refs of the sample classes, for the stand-in engine to build callback objects from its own
 * threads: "Slot", "MediaInfo", "StreamSample", "FrameSample", "TouchSample", "KeySample". */
jclass acs_class(const char *name) {
    struct media_state *m = state();
    jclass r = NULL;
    pthread_mutex_lock(&m->lock);
    for (int i = 0; i < MAX_CLASSES && !r; i++)
        if (strcmp(m->classes[i].name, name) == 0) r = m->classes[i].ref;
    pthread_mutex_unlock(&m->lock);
    return r;
}

static void keep_class(JNIEnv *env, const char *name, jclass c) {
    struct media_state *m = state();
    pthread_mutex_lock(&m->lock);
    int i = 0;
    while (i < MAX_CLASSES && m->classes[i].ref && strcmp(m->classes[i].name, name) != 0) i++;
    if (i < MAX_CLASSES) {
        if (m->classes[i].ref) (*env)->DeleteGlobalRef(env, m->classes[i].ref);
        snprintf(m->classes[i].name, sizeof(m->classes[i].name), "%s", name);
        m->classes[i].ref = (*env)->NewGlobalRef(env, c);
    }
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL JNI_FN(core_AcsInput, nativeClassInit)(JNIEnv *env, jclass c) {
    keep_class(env, "TouchSample", (*env)->FindClass(env, "com/cylara/acsdk/core/AcsInput$TouchSample"));
    keep_class(env, "KeySample", (*env)->FindClass(env, "com/cylara/acsdk/core/AcsInput$KeySample"));
}
JNIEXPORT void JNICALL JNI_FN(core_AcsStatistic, nativeClassInit)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL JNI_FN(core_FrameSample, nativeClassInit)(JNIEnv *env, jclass c) { keep_class(env, "FrameSample", c); }
JNIEXPORT void JNICALL JNI_FN(core_MediaInfo, nativeClassInit)(JNIEnv *env, jclass c) { keep_class(env, "MediaInfo", c); }
JNIEXPORT void JNICALL JNI_FN(core_Slot, nativeClassInit)(JNIEnv *env, jclass c) { keep_class(env, "Slot", c); }
JNIEXPORT void JNICALL JNI_FN(core_StreamSample, nativeClassInit)(JNIEnv *env, jclass c) { keep_class(env, "StreamSample", c); }

JNIEXPORT jstring JNICALL JNI_FN(core_AcsCore, nativeStatusDesc)(JNIEnv *env, jclass c, jint action) {
    char s[32];
    snprintf(s, sizeof(s), "status %d", action);
    return new_string(env, s);
}

JNIEXPORT void JNICALL JNI_FN(core_Clock, nativeSyncNtpTime)(JNIEnv *env, jclass c, jlong synced) {}

/* ---------------------------------------------------------------- core.AcsStatistic */

JNIEXPORT void JNICALL JNI_FN(core_AcsStatistic, nativeReport)(JNIEnv *env, jclass c, jint streamType, jobject perf) {}

JNIEXPORT void JNICALL JNI_FN(core_AcsStatistic, nativeThreadCheckerUpdate)(JNIEnv *env, jclass c, jstring name, jint mask) {}

JNIEXPORT void JNICALL JNI_FN(core_AcsStatistic, nativeStatsStreaming)(JNIEnv *env, jclass c, jint mask, jlong periodMs) {
    if (mask >= 0 && mask < 32) state()->streaming_ms[mask] = periodMs;
}

JNIEXPORT jlong JNICALL JNI_FN(core_AcsStatistic, nativeStatsStreamingTime)(JNIEnv *env, jclass c, jint mask) {
    return mask >= 0 && mask < 32 ? state()->streaming_ms[mask] : 0;
}

/* ---------------------------------------------------------------- core.FrameSample */

/* MediaCodec color formats: 19 planar (I420), 21 semi-planar (NV12). */
JNIEXPORT void JNICALL JNI_FN(core_FrameSample, nativeTexAdaptColorFormat)(JNIEnv *env, jobject s, jint colorFormat) {
    set_int(env, s, "type", colorFormat == 19 ? 106 : colorFormat == 21 ? 107 : 109);
    int pw = get_int(env, s, "planeWidth"), ph = get_int(env, s, "planeHeight");
    set_int(env, s, "planeSize", pw * ph * 3 / 2);
}

/* ---------------------------------------------------------------- core.MediaInfo */

/* Frame aspects 1..6 by name; any other ratio is packed as width << 8 | height (>= 256). */
static const int aspects[][2] = {{0, 0}, {1, 1}, {4, 3}, {16, 9}, {2, 1}, {20, 9}, {21, 9}};
#define ASPECTS ((int) (sizeof(aspects) / sizeof(aspects[0])))

static int gcd(int a, int b) { return b ? gcd(b, a % b) : a; }

JNIEXPORT jint JNICALL JNI_FN(core_MediaInfo, nativeTranslateFrameAspect)(JNIEnv *env, jclass c, jint w, jint h) {
    if (w <= 0 || h <= 0) return 0;
    if (w < h) { int t = w; w = h; h = t; }
    int g = gcd(w, h);
    w /= g;
    h /= g;
    for (int i = 1; i < ASPECTS; i++)
        if (aspects[i][0] == w && aspects[i][1] == h) return i;
    return (w << 8) | (h & 0xFF);
}

JNIEXPORT jstring JNICALL JNI_FN(core_MediaInfo, nativeTranslateFrameAspect2)(JNIEnv *env, jclass c, jint aspect) {
    char s[32];
    if (aspect > 0 && aspect < ASPECTS) snprintf(s, sizeof(s), "%d:%d", aspects[aspect][0], aspects[aspect][1]);
    else if (aspect >= 256) snprintf(s, sizeof(s), "%d:%d", aspect >> 8, aspect & 0xFF);
    else return NULL;
    return new_string(env, s);
}

static void set_limit(JNIEnv *env, jobject buffer, jint limit) {
    jclass c = (*env)->FindClass(env, "java/nio/Buffer");
    (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, c, "limit", "(I)Ljava/nio/Buffer;"), limit);
}

/* Opus codec-specific data: csd-0 is the OpusHead header, csd-1 the pre-skip in nanoseconds. */
#define OPUS_PRESKIP 312

JNIEXPORT jint JNICALL JNI_FN(core_MediaInfo, nativeOpusCsd0)(JNIEnv *env, jclass c, jobject buffer, jint channels, jint sampleRate) {
    uint8_t *p = (*env)->GetDirectBufferAddress(env, buffer);
    memcpy(p, "OpusHead", 8);
    p[8] = 1;
    p[9] = (uint8_t) channels;
    p[10] = OPUS_PRESKIP & 0xFF;
    p[11] = OPUS_PRESKIP >> 8;
    for (int i = 0; i < 4; i++) p[12 + i] = (uint8_t) (sampleRate >> (8 * i));
    p[16] = p[17] = 0; /* output gain */
    p[18] = 0;         /* channel mapping family */
    set_limit(env, buffer, 19);
    return 19;
}

JNIEXPORT jint JNICALL JNI_FN(core_MediaInfo, nativeOpusCsd1)(JNIEnv *env, jclass c, jobject buffer) {
    uint8_t *p = (*env)->GetDirectBufferAddress(env, buffer);
    uint64_t ns = (uint64_t) OPUS_PRESKIP * 1000000000ULL / 48000;
    for (int i = 0; i < 8; i++) p[i] = (uint8_t) (ns >> (8 * i));
    set_limit(env, buffer, 8);
    return 8;
}

/* ---------------------------------------------------------------- media.MediaHelper */

/* Orientations: 1 portrait, 2 landscape. GL rotation codes: 1 = 90, 2 = 180, 4 = 270 degrees. */
static int rotation_between(int frame, int target) {
    if (frame == 1 && target == 2) return 4;
    if (frame == 2 && target == 1) return 1;
    return 0;
}

JNIEXPORT void JNICALL JNI_FN(media_MediaHelper, nativeClassInit)(JNIEnv *env, jclass c) {}

JNIEXPORT jint JNICALL JNI_FN(media_MediaHelper, nativeGetCodecRotation)(JNIEnv *env, jclass c, jobject info, jint displayRotation, jboolean autoRotate) {
    return rotation_between(get_int(env, info, "frameOrientation"), get_int(env, info, "orientation"));
}

/* ActivityInfo.SCREEN_ORIENTATION_*: 0 landscape, 1 portrait, 8 reverse landscape, 9 reverse portrait. */
JNIEXPORT jint JNICALL JNI_FN(media_MediaHelper, nativeGetActivityOrientation)(JNIEnv *env, jclass c, jint stream, jint screenAngle) {
    if (stream == 1) return screenAngle == 2 ? 9 : 1;
    if (stream == 2) return screenAngle == 3 ? 8 : 0;
    return -1;
}

JNIEXPORT jint JNICALL JNI_FN(media_MediaHelper, nativeGetTexRotation)(JNIEnv *env, jclass c, jobject info, jint rotation, jint target) {
    return rotation_between(get_int(env, info, "frameOrientation"), target);
}

/* Configures the decoder onto the surface; an exception from configure reaches the caller. */
JNIEXPORT void JNICALL JNI_FN(media_MediaHelper, nativeConfigVideoDecoder)(JNIEnv *env, jclass c, jobject codec, jobject format, jobject surface, jint autoRotate) {
    jclass cc = (*env)->GetObjectClass(env, codec);
    jmethodID m = (*env)->GetMethodID(env, cc, "configure",
            "(Landroid/media/MediaFormat;Landroid/view/Surface;Landroid/media/MediaCrypto;I)V");
    (*env)->CallVoidMethod(env, codec, m, format, surface, NULL, 0);
}

/* ---------------------------------------------------------------- codec.JniCodec, codec.Amlogic */

typedef struct { int opened; } codec_t;

JNIEXPORT void JNICALL JNI_FN(codec_JniCodec, nativeClassInit)(JNIEnv *env, jclass c) {}

JNIEXPORT jlong JNICALL JNI_FN(codec_JniCodec, nativeAlloc)(JNIEnv *env, jclass c, jint type, jboolean enc) {
    return (jlong) (intptr_t) calloc(1, sizeof(codec_t));
}

JNIEXPORT void JNICALL JNI_FN(codec_JniCodec, nativeFree)(JNIEnv *env, jobject o) {
    free(get_handle(env, o));
}

static jboolean codec_open(JNIEnv *env, jobject o, jobject in, jobject out) {
    codec_t *k = get_handle(env, o);
    k->opened = in != NULL && out != NULL;
    return (jboolean) k->opened;
}

static jboolean codec_take(JNIEnv *env, jobject o, jobject sample) {
    codec_t *k = get_handle(env, o);
    return (jboolean) (k->opened && sample != NULL);
}

JNIEXPORT jboolean JNICALL JNI_FN(codec_JniCodec, nativeDecOpen)(JNIEnv *env, jobject o, jobject in, jobject out, jint flags) { return codec_open(env, o, in, out); }
JNIEXPORT jboolean JNICALL JNI_FN(codec_JniCodec, nativeEncOpen)(JNIEnv *env, jobject o, jobject in, jobject out, jint flags) { return codec_open(env, o, in, out); }
JNIEXPORT void JNICALL JNI_FN(codec_JniCodec, nativeDecClose)(JNIEnv *env, jobject o) { ((codec_t *) get_handle(env, o))->opened = 0; }
JNIEXPORT void JNICALL JNI_FN(codec_JniCodec, nativeEncClose)(JNIEnv *env, jobject o) { ((codec_t *) get_handle(env, o))->opened = 0; }
JNIEXPORT jboolean JNICALL JNI_FN(codec_JniCodec, nativeDecDecode)(JNIEnv *env, jobject o, jobject s) { return codec_take(env, o, s); }
JNIEXPORT jboolean JNICALL JNI_FN(codec_JniCodec, nativeEncEncode)(JNIEnv *env, jobject o, jobject f) { return codec_take(env, o, f); }

JNIEXPORT jint JNICALL JNI_FN(codec_Amlogic, nativeInit)(JNIEnv *env, jclass c) { state()->amlogic_state = 1; return 0; }
JNIEXPORT jint JNICALL JNI_FN(codec_Amlogic, nativeAudioVideoInit)(JNIEnv *env, jclass c) { state()->amlogic_state = 2; return 0; }
JNIEXPORT jint JNICALL JNI_FN(codec_Amlogic, nativeStop)(JNIEnv *env, jclass c) { state()->amlogic_state = 1; return 0; }
JNIEXPORT jint JNICALL JNI_FN(codec_Amlogic, nativeUninit)(JNIEnv *env, jclass c) { state()->amlogic_state = 0; return 0; }

JNIEXPORT jint JNICALL JNI_FN(codec_Amlogic, nativeInject)(JNIEnv *env, jclass c, jobject sample) {
    return state()->amlogic_state == 2 && sample != NULL ? 0 : -1;
}

/* ---------------------------------------------------------------- gles.EglRender */

typedef struct { int hasOutput; } egl_t;

JNIEXPORT void JNICALL JNI_FN(gles_EglRender, nativeClassInit)(JNIEnv *env, jclass c) {}

JNIEXPORT jlong JNICALL JNI_FN(gles_EglRender, nativeAlloc)(JNIEnv *env, jclass c, jlong shared, jint flags) {
    return (jlong) (intptr_t) calloc(1, sizeof(egl_t));
}

JNIEXPORT void JNICALL JNI_FN(gles_EglRender, nativeFree)(JNIEnv *env, jobject o) { free(get_handle(env, o)); }

JNIEXPORT void JNICALL JNI_FN(gles_EglRender, nativeSetInputFormat)(JNIEnv *env, jobject o, jint format) {}

JNIEXPORT void JNICALL JNI_FN(gles_EglRender, nativeSetOutputSurface)(JNIEnv *env, jobject o, jobject surface, jint w, jint h) {
    ((egl_t *) get_handle(env, o))->hasOutput = surface != NULL;
}

JNIEXPORT void JNICALL JNI_FN(gles_EglRender, nativeReleaseOutputSurface)(JNIEnv *env, jobject o) {
    ((egl_t *) get_handle(env, o))->hasOutput = 0;
}

JNIEXPORT void JNICALL JNI_FN(gles_EglRender, nativeSetTexInfo)(JNIEnv *env, jobject o, jint w, jint h, jint pixelFormat, jint target) {}

static jboolean egl_draw(JNIEnv *env, jobject o) {
    return (jboolean) ((egl_t *) get_handle(env, o))->hasOutput;
}

JNIEXPORT jboolean JNICALL JNI_FN(gles_EglRender, nativeDrawTex)(JNIEnv *env, jobject o, jint target, jint tex, jint rot) { return egl_draw(env, o); }
JNIEXPORT jboolean JNICALL JNI_FN(gles_EglRender, nativeDrawBuffer)(JNIEnv *env, jobject o, jobject buffer, jint rot) { return egl_draw(env, o); }
JNIEXPORT jboolean JNICALL JNI_FN(gles_EglRender, nativeSwapBuffers)(JNIEnv *env, jobject o) {
    return (jboolean) ((egl_t *) get_handle(env, o))->hasOutput;
}

/* ---------------------------------------------------------------- rtmp.RTMP */

typedef struct { int connected; } rtmp_t;

JNIEXPORT void JNICALL JNI_FN(rtmp_RTMP, nativeClassInit)(JNIEnv *env, jclass c) {}

JNIEXPORT jlong JNICALL JNI_FN(rtmp_RTMP, nativeAlloc)(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) calloc(1, sizeof(rtmp_t));
}

JNIEXPORT void JNICALL JNI_FN(rtmp_RTMP, nativeFree)(JNIEnv *env, jobject o) { free(get_handle(env, o)); }

JNIEXPORT void JNICALL JNI_FN(rtmp_RTMP, nativeClose)(JNIEnv *env, jobject o) { ((rtmp_t *) get_handle(env, o))->connected = 0; }

/* 1 means connected. No connection is made: the stand-in speaks no RTMP. */
JNIEXPORT jint JNICALL JNI_FN(rtmp_RTMP, nativeConnect)(JNIEnv *env, jobject o, jstring url, jint timeout, jboolean live) {
    rtmp_t *r = get_handle(env, o);
    char *u = dup_jstring(env, url);
    r->connected = u != NULL && strncmp(u, "rtmp", 4) == 0;
    free(u);
    return r->connected ? 1 : -1;
}

JNIEXPORT jboolean JNICALL JNI_FN(rtmp_RTMP, nativeIsConnected)(JNIEnv *env, jobject o) { return (jboolean) ((rtmp_t *) get_handle(env, o))->connected; }
JNIEXPORT jboolean JNICALL JNI_FN(rtmp_RTMP, nativeIsStreamConnected)(JNIEnv *env, jobject o) { return (jboolean) ((rtmp_t *) get_handle(env, o))->connected; }
JNIEXPORT jint JNICALL JNI_FN(rtmp_RTMP, nativeIsReadable)(JNIEnv *env, jobject o, jint timeout) { return ((rtmp_t *) get_handle(env, o))->connected ? 0 : -1; }
JNIEXPORT jint JNICALL JNI_FN(rtmp_RTMP, nativeReadPacket)(JNIEnv *env, jobject o, jobject packet) { return ((rtmp_t *) get_handle(env, o))->connected ? 0 : -10000; }

JNIEXPORT jint JNICALL JNI_FN(rtmp_RTMP, nativeSendPacket)(JNIEnv *env, jobject o, jobject packet) {
    return ((rtmp_t *) get_handle(env, o))->connected ? 1 : -10000;
}

JNIEXPORT jint JNICALL JNI_FN(rtmp_RTMP, nativeSendMetadata)(JNIEnv *env, jobject o, jobject audio, jobject video) {
    return ((rtmp_t *) get_handle(env, o))->connected ? 0 : -1;
}

static jfieldID body_field(JNIEnv *env, jobject packet) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, packet), "m_body", "Ljava/nio/ByteBuffer;");
}

JNIEXPORT void JNICALL JNI_FN(rtmp_RTMP_00024Packet, nativeFree)(JNIEnv *env, jobject packet) {
    jobject body = (*env)->GetObjectField(env, packet, body_field(env, packet));
    if (body) {
        free((*env)->GetDirectBufferAddress(env, body));
        (*env)->SetObjectField(env, packet, body_field(env, packet), NULL);
    }
}

/* m_body becomes a direct buffer of bufferSize bytes; a previous one is freed. */
JNIEXPORT jboolean JNICALL JNI_FN(rtmp_RTMP_00024Packet, nativeAlloc)(JNIEnv *env, jobject packet, jint size) {
    JNI_FN(rtmp_RTMP_00024Packet, nativeFree)(env, packet);
    void *p = calloc(1, size > 0 ? size : 1);
    if (!p) return JNI_FALSE;
    (*env)->SetObjectField(env, packet, body_field(env, packet), (*env)->NewDirectByteBuffer(env, p, size));
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- libyuv.LibYUV -> Debian's libyuv */

static void *yuv; /* dlopen's handle: each copy may keep its own */

static void *yuv_fn(const char *name) {
    if (!yuv && !(yuv = dlopen("libyuv.so.0", RTLD_NOW))) {
        fprintf(stderr, "libyuv: %s\n", dlerror());
        return NULL;
    }
    return dlsym(yuv, name);
}

/* A buffer's bytes from offset on: direct buffers by address, heap buffers through their array.
 * NULL when the buffer holds fewer than need bytes there. */
typedef struct { jbyteArray array; jbyte *elems; uint8_t *p; } pixels_t;

static uint8_t *pixels(JNIEnv *env, jobject buffer, jint offset, jlong need, pixels_t *px) {
    px->array = NULL;
    px->p = (*env)->GetDirectBufferAddress(env, buffer);
    if (px->p) return (*env)->GetDirectBufferCapacity(env, buffer) >= offset + need ? px->p + offset : NULL;
    jclass c = (*env)->GetObjectClass(env, buffer);
    jbyteArray array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, c, "array", "()[B"));
    jint base = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, c, "arrayOffset", "()I"));
    if ((*env)->GetArrayLength(env, array) < base + offset + need) return NULL;
    px->array = array;
    px->elems = (*env)->GetByteArrayElements(env, array, NULL);
    px->p = (uint8_t *) px->elems + base;
    return px->p + offset;
}

static void release_pixels(JNIEnv *env, pixels_t *px) {
    if (px->array) (*env)->ReleaseByteArrayElements(env, px->array, px->elems, 0);
}

typedef int (*semi_to_planar_fn)(const uint8_t *, int, const uint8_t *, int, uint8_t *, int, uint8_t *, int, uint8_t *, int, int, int);
typedef int (*planar_to_semi_fn)(const uint8_t *, int, const uint8_t *, int, const uint8_t *, int, uint8_t *, int, uint8_t *, int, int, int);

/* Pixel layouts of the frames: I420 (3 planes), NV12/NV21 (2 planes). */
enum { I420, SEMI };

typedef struct { uint8_t *y, *u, *v; int sy, su; } planes_t;

static jlong frame_bytes(int w, int h) {
    return (jlong) w * h + 2L * ((w + 1) / 2) * ((h + 1) / 2);
}

static planes_t layout(uint8_t *p, int kind, int w, int h) {
    planes_t l;
    int hw = (w + 1) / 2, hh = (h + 1) / 2;
    l.y = p;
    l.sy = w;
    l.u = p + w * h;
    l.su = kind == SEMI ? hw * 2 : hw;
    l.v = l.u + hw * hh;
    return l;
}

static jint convert(JNIEnv *env, const char *fn, int from, int to, jobject src, jint so, jobject dst, jint dof, jint w, jint h) {
    void *f = yuv_fn(fn);
    if (!f) return -1;
    pixels_t ps, pd;
    uint8_t *sp = pixels(env, src, so, frame_bytes(w, h), &ps), *dp = pixels(env, dst, dof, frame_bytes(w, h), &pd);
    int r = -1;
    if (!sp || !dp) goto done;
    planes_t s = layout(sp, from, w, h), d = layout(dp, to, w, h);
    if (from == SEMI) r = ((semi_to_planar_fn) f)(s.y, s.sy, s.u, s.su, d.y, d.sy, d.u, d.su, d.v, d.su, w, h);
    else r = ((planar_to_semi_fn) f)(s.y, s.sy, s.u, s.su, s.v, s.su, d.y, d.sy, d.u, d.su, w, h);
done:
    release_pixels(env, &pd);
    release_pixels(env, &ps);
    return r;
}

#define CONVERT(name, from, to) \
    JNIEXPORT jint JNICALL JNI_FN(libyuv_LibYUV, name)(JNIEnv *env, jclass c, jobject src, jint so, jobject dst, jint dof, jint w, jint h) { \
        return convert(env, #name, from, to, src, so, dst, dof, w, h); \
    }

CONVERT(NV12ToI420, SEMI, I420)
CONVERT(NV21ToI420, SEMI, I420)
CONVERT(I420ToNV12, I420, SEMI)
CONVERT(I420ToNV21, I420, SEMI)

JNIEXPORT void JNICALL JNI_FN(libyuv_LibYUV, nativeClassInit)(JNIEnv *env, jclass c) {}

#define FILTER_BILINEAR 2

/* I420 src (sw x sh) into dst (dw x dh): rotated by degree (0, 90, 180 or 270, as libyuv's
 * RotationMode), or scaled when degree is -1. */
static jint i420_transform(JNIEnv *env, jobject src, jint sw, jint sh, jint so, jobject dst, jint dw, jint dh, jint dof, int degree) {
    typedef int (*rotate_fn)(const uint8_t *, int, const uint8_t *, int, const uint8_t *, int,
                             uint8_t *, int, uint8_t *, int, uint8_t *, int, int, int, int);
    typedef int (*scale_fn)(const uint8_t *, int, const uint8_t *, int, const uint8_t *, int, int, int,
                            uint8_t *, int, uint8_t *, int, uint8_t *, int, int, int, int);
    void *f = yuv_fn(degree < 0 ? "I420Scale" : "I420Rotate");
    if (!f) return -1;
    pixels_t ps, pd;
    uint8_t *sp = pixels(env, src, so, frame_bytes(sw, sh), &ps), *dp = pixels(env, dst, dof, frame_bytes(dw, dh), &pd);
    int r = -1;
    if (sp && dp) {
        planes_t s = layout(sp, I420, sw, sh), d = layout(dp, I420, dw, dh);
        if (degree < 0) r = ((scale_fn) f)(s.y, s.sy, s.u, s.su, s.v, s.su, sw, sh, d.y, d.sy, d.u, d.su, d.v, d.su, dw, dh, FILTER_BILINEAR);
        else r = ((rotate_fn) f)(s.y, s.sy, s.u, s.su, s.v, s.su, d.y, d.sy, d.u, d.su, d.v, d.su, sw, sh, degree);
    }
    release_pixels(env, &pd);
    release_pixels(env, &ps);
    return r;
}

JNIEXPORT jint JNICALL JNI_FN(libyuv_LibYUV, I420Rotate)(JNIEnv *env, jclass c, jobject src, jint sw, jint sh, jint so,
                                                         jobject dst, jint dw, jint dh, jint dof, jint degree) {
    return i420_transform(env, src, sw, sh, so, dst, dw, dh, dof, degree);
}

JNIEXPORT jint JNICALL JNI_FN(libyuv_LibYUV, I420Scale)(JNIEnv *env, jclass c, jobject src, jint sw, jint sh, jint so,
                                                        jobject dst, jint dw, jint dh, jint dof) {
    return i420_transform(env, src, sw, sh, so, dst, dw, dh, dof, -1);
}
