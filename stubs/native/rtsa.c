/*
 * Stand-in for the Huawei RTSA engine (librtsaControl, librtsap2p, libunitrans): the natives of
 * com.huawei.rtsa.RTSABase, IHRTSAEventHandler and HRTSAEngineParam. The engine cannot be had.
 * This answers as a working engine does on its success path, with no network protocol and no
 * decoding:
 * - a join runs the room on the engine's own thread, which reports through the callbacks
 *   RTSABase declares: room joined, the remote user (the cloud phone, "phone_<roomId>") online,
 *   transport ready, and the remote audio and video published (state 1);
 * - a started remote stream is delivered every 40 ms: video as packets (a key frame first and
 *   every 50 packets), audio as packets, or as decoded frames on a p2p
 *   transport; the perf ticks 3 and 4 are the producer's send and the local receive time on the
 *   synced clock (syncTime);
 * - local streams and samples are taken and counted; leaveRoom ends the room and the thread
 *   reports onLeaveRoom.
 * Each RTSABase owns a room (nativeAlloc); what the library copies share is in stub_shared("rtsa").
 */
#include "stub.h"

#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#define TAG "rtsa"
#define FN(cls, name) Java_com_huawei_rtsa_##cls##_##name

#define VIDEO_KEY_LEN 256
#define VIDEO_LEN 128
#define AUDIO_LEN 80
#define PCM_SAMPLES 1920 /* 40 ms at 48 kHz */
#define PCM_LEN (PCM_SAMPLES * 2 * 2)

struct shared {
    jclass stream_cls, frame_cls;
    jmethodID stream_init, frame_init;
    jfieldID handle;
    jmethodID on_join, on_leave, on_online, on_video_state, on_audio_state, on_transport_ready;
    jmethodID on_video_stream, on_audio_stream, on_audio_frame;
    /* sample data the remote "sends": Annex-B key and delta frames, an audio packet, silence */
    unsigned char video_key[VIDEO_KEY_LEN], video[VIDEO_LEN], audio[AUDIO_LEN], pcm[PCM_LEN];
};

struct room {
    pthread_mutex_t lock;
    jobject self;
    int generation;
    int joined, online, transport, cryption;
    long long time_offset;
    char room_id[128], user_id[128], remote_id[160];
    int remote_audio, remote_video, local_audio, local_video;
    int key_pending, video_count, audio_count;
    long long sent_bytes;
};

struct run {
    struct room *room;
    int generation;
};

static struct shared *shared(void) {
    return stub_shared("rtsa", sizeof(struct shared));
}

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static struct room *room_of(JNIEnv *env, jobject thiz) {
    return (struct room *) (intptr_t) (*env)->GetLongField(env, thiz, shared()->handle);
}

static void get_string(JNIEnv *env, jobject obj, const char *field, char *buf, size_t size) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jstring s = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, c, field, "Ljava/lang/String;"));
    buf[0] = 0;
    if (s != NULL) {
        const char *u = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", u);
        (*env)->ReleaseStringUTFChars(env, s, u);
    }
}

static int get_int(JNIEnv *env, jobject obj, const char *field) {
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, c, field, "I"));
}

static void set_int(JNIEnv *env, jobject obj, const char *field, int value) {
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, field, "I"), value);
}

/* 1 when uid is the remote user of an online room */
static int is_remote(JNIEnv *env, struct room *r, jstring uid) {
    int same = 0;
    if (uid != NULL && r->online) {
        const char *u = (*env)->GetStringUTFChars(env, uid, NULL);
        same = strcmp(u, r->remote_id) == 0;
        (*env)->ReleaseStringUTFChars(env, uid, u);
    }
    return same;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* perf ticks 3 (sent by the producer) and 4 (received here) on the synced clock */
static void stamp(JNIEnv *env, jobject sample, long long offset) {
    jclass c = (*env)->GetObjectClass(env, sample);
    jobject perf = (*env)->GetObjectField(env, sample, (*env)->GetFieldID(env, c, "perf",
                                          "Lcom/cylara/acsdk/core/AcsStatistic$AcsPerf;"));
    jclass pc = (*env)->GetObjectClass(env, perf);
    jlongArray ticks = (*env)->GetObjectField(env, perf, (*env)->GetFieldID(env, pc, "ticks", "[J"));
    jlong t[2];
    t[1] = now_ms() + offset;
    t[0] = t[1] - 20;
    (*env)->SetLongArrayRegion(env, ticks, 3, 2, t);
}

static jobject new_stream(JNIEnv *env, int track, int id, int subtype, unsigned char *data, int len, long long offset) {
    struct shared *s = shared();
    jobject sample = (*env)->NewObject(env, s->stream_cls, s->stream_init);
    jobject buf = (*env)->NewDirectByteBuffer(env, data, len);
    jclass c = s->stream_cls;
    (*env)->SetIntField(env, sample, (*env)->GetFieldID(env, c, "trackId", "I"), track);
    (*env)->SetIntField(env, sample, (*env)->GetFieldID(env, c, "id", "I"), id);
    (*env)->SetIntField(env, sample, (*env)->GetFieldID(env, c, "subtype", "I"), subtype);
    (*env)->SetObjectField(env, sample, (*env)->GetFieldID(env, c, "data", "Ljava/nio/ByteBuffer;"), buf);
    stamp(env, sample, offset);
    return sample;
}

static jobject new_frame(JNIEnv *env, long long offset) {
    struct shared *s = shared();
    jobject frame = (*env)->NewObject(env, s->frame_cls, s->frame_init);
    jobject buf = (*env)->NewDirectByteBuffer(env, s->pcm, PCM_LEN);
    set_int(env, frame, "trackId", 1);
    set_int(env, frame, "sampleRate", 48000);
    set_int(env, frame, "channels", 2);
    set_int(env, frame, "samples", PCM_SAMPLES);
    (*env)->SetObjectField(env, frame, (*env)->GetFieldID(env, s->frame_cls, "data", "Ljava/nio/ByteBuffer;"), buf);
    stamp(env, frame, offset);
    return frame;
}

/* The room's thread: the join's callbacks, then the remote streams until leaveRoom. */
static void *room_thread(void *arg) {
    struct run run = *(struct run *) arg;
    struct room *r = run.room;
    struct shared *s = shared();
    JNIEnv *env = stub_env();
    long long joined_at = now_ms();
    free(arg);

    jstring room = (*env)->NewStringUTF(env, r->room_id);
    jstring user = (*env)->NewStringUTF(env, r->user_id);
    jstring remote = (*env)->NewStringUTF(env, r->remote_id);
    pthread_mutex_lock(&r->lock);
    r->online = r->joined && r->generation == run.generation;
    pthread_mutex_unlock(&r->lock);
    if (r->online) {
        (*env)->CallVoidMethod(env, r->self, s->on_join, room, user, (jint) (now_ms() - joined_at));
        check(env);
        (*env)->CallVoidMethod(env, r->self, s->on_online, remote);
        check(env);
        (*env)->CallVoidMethod(env, r->self, s->on_transport_ready);
        check(env);
        (*env)->CallVoidMethod(env, r->self, s->on_audio_state, remote, 1, 0);
        check(env);
        (*env)->CallVoidMethod(env, r->self, s->on_video_state, remote, 1, 1, 0);
        check(env);
    }
    for (;;) {
        usleep(40000);
        pthread_mutex_lock(&r->lock);
        int alive = r->generation == run.generation && r->joined;
        int audio = alive && r->remote_audio, video = alive && r->remote_video;
        int key = video && (r->key_pending || r->video_count % 50 == 0);
        int id = video ? r->video_count++ : 0;
        int aid = audio ? r->audio_count++ : 0;
        if (key)
            r->key_pending = 0;
        long long offset = r->time_offset;
        int p2p = r->transport == 1;
        pthread_mutex_unlock(&r->lock);
        if (!alive)
            break;
        /* the room thread never returns to Java, so each round frees its local references */
        (*env)->PushLocalFrame(env, 32);
        if (video) {
            jobject sample = key ? new_stream(env, 2, id, 1, s->video_key, VIDEO_KEY_LEN, offset)
                                 : new_stream(env, 2, id, 0, s->video, VIDEO_LEN, offset);
            (*env)->CallVoidMethod(env, r->self, s->on_video_stream, remote, 1, sample);
            check(env);
        }
        if (audio) {
            jobject sample = p2p ? new_frame(env, offset) : new_stream(env, 1, aid, 0, s->audio, AUDIO_LEN, offset);
            (*env)->CallVoidMethod(env, r->self, p2p ? s->on_audio_frame : s->on_audio_stream, remote, sample);
            check(env);
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    pthread_mutex_lock(&r->lock);
    int left = r->generation == run.generation;
    pthread_mutex_unlock(&r->lock);
    if (left) {
        (*env)->CallVoidMethod(env, r->self, s->on_leave, 0);
        check(env);
    }
    (*env)->DeleteLocalRef(env, room);
    (*env)->DeleteLocalRef(env, user);
    (*env)->DeleteLocalRef(env, remote);
    return NULL;
}

/* ---- class set-up ---- */

#define CLASS_INIT(cls) \
    JNIEXPORT void JNICALL Java_com_huawei_rtsa_HRTSAEngineParam_00024##cls##_nativeClassInit(JNIEnv *env, jclass c) { \
        (void) env; (void) c; }

CLASS_INIT(HRTSAInitParam)
CLASS_INIT(HRTSAJoinParam)
CLASS_INIT(HRTSAEncryptionConfig)
CLASS_INIT(HRTSAFrameVideoAnalysis)
CLASS_INIT(HRTSAFrameVideoOption)
CLASS_INIT(HRTSAFrameAudioOption)
CLASS_INIT(HRTSAStreamInfo)
CLASS_INIT(HRTSABandwidthDistribution)
CLASS_INIT(UpNetworkVideoStatics)
CLASS_INIT(DownNetworkVideoStatics)
CLASS_INIT(VideoSendStatics)
CLASS_INIT(VideoRecvStatics)
CLASS_INIT(VideoSendStaticsInfo)
CLASS_INIT(VideoRecvStaticsInfo)
CLASS_INIT(AudioSendStaticsInfo)
CLASS_INIT(AudioRecvStaticsInfo)
CLASS_INIT(HRTSAAudioMaxSpeaker)
CLASS_INIT(HRTSAAudioMaxSpeakerInfo)

JNIEXPORT void JNICALL FN(IHRTSAEventHandler, nativeClassInit)(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
}

/* Classes and callbacks are looked up here, on a Java thread that sees the app's class loader. */
JNIEXPORT void JNICALL FN(RTSABase, nativeClassInit)(JNIEnv *env, jclass clazz) {
    struct shared *s = shared();
    jclass stream = (*env)->FindClass(env, "com/cylara/acsdk/core/StreamSample");
    jclass frame = (*env)->FindClass(env, "com/cylara/acsdk/core/FrameSample");
    s->stream_cls = (*env)->NewGlobalRef(env, stream);
    s->frame_cls = (*env)->NewGlobalRef(env, frame);
    s->stream_init = (*env)->GetMethodID(env, stream, "<init>", "()V");
    s->frame_init = (*env)->GetMethodID(env, frame, "<init>", "()V");
    s->handle = (*env)->GetFieldID(env, clazz, "mNativeHandle", "J");
    s->on_join = (*env)->GetMethodID(env, clazz, "onJoinRoomSuccess", "(Ljava/lang/String;Ljava/lang/String;I)V");
    s->on_leave = (*env)->GetMethodID(env, clazz, "onLeaveRoom", "(I)V");
    s->on_online = (*env)->GetMethodID(env, clazz, "onRemoteUserOnline", "(Ljava/lang/String;)V");
    s->on_video_state = (*env)->GetMethodID(env, clazz, "onRemoteVideoStateChangedNotify", "(Ljava/lang/String;III)V");
    s->on_audio_state = (*env)->GetMethodID(env, clazz, "onRemoteAudioStateChangedNotify", "(Ljava/lang/String;II)V");
    s->on_transport_ready = (*env)->GetMethodID(env, clazz, "onTransportReady", "()V");
    s->on_video_stream = (*env)->GetMethodID(env, clazz, "onRemoteVideoStream",
                                             "(Ljava/lang/String;ILcom/cylara/acsdk/core/StreamSample;)V");
    s->on_audio_stream = (*env)->GetMethodID(env, clazz, "onRemoteAudioStream",
                                             "(Ljava/lang/String;Lcom/cylara/acsdk/core/StreamSample;)V");
    s->on_audio_frame = (*env)->GetMethodID(env, clazz, "onRemoteAudioFrame",
                                            "(Ljava/lang/String;Lcom/cylara/acsdk/core/FrameSample;)V");
    static const unsigned char start[] = {0, 0, 0, 1};
    memcpy(s->video_key, start, 4);
    s->video_key[4] = 0x65; /* IDR slice */
    memcpy(s->video, start, 4);
    s->video[4] = 0x41; /* non-IDR slice */
}

JNIEXPORT jlong JNICALL FN(RTSABase, nativeAlloc)(JNIEnv *env, jobject thiz) {
    struct room *r = calloc(1, sizeof(*r));
    pthread_mutex_init(&r->lock, NULL);
    r->self = (*env)->NewGlobalRef(env, thiz);
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL FN(RTSABase, nativeFree)(JNIEnv *env, jobject thiz) {
    struct room *r = room_of(env, thiz);
    if (r == NULL)
        return;
    pthread_mutex_lock(&r->lock);
    int joined = r->joined;
    pthread_mutex_unlock(&r->lock);
    /* a running room thread still uses it */
    if (!joined) {
        (*env)->DeleteGlobalRef(env, r->self);
        free(r);
    }
}

/* ---- room ---- */

JNIEXPORT jint JNICALL FN(RTSABase, joinRoom)(JNIEnv *env, jobject thiz, jobject init, jobject join) {
    struct room *r = room_of(env, thiz);
    char app[128], token[256], country[16];
    pthread_mutex_lock(&r->lock);
    if (r->joined) {
        pthread_mutex_unlock(&r->lock);
        stub_log(STUB_WARN, TAG, "joinRoom: already in room %s", r->room_id);
        return -1;
    }
    get_string(env, join, "appId", app, sizeof(app));
    get_string(env, join, "roomId", r->room_id, sizeof(r->room_id));
    get_string(env, join, "userId", r->user_id, sizeof(r->user_id));
    get_string(env, join, "token", token, sizeof(token));
    get_string(env, init, "countryCode", country, sizeof(country));
    snprintf(r->remote_id, sizeof(r->remote_id), "phone_%s", r->room_id);
    r->transport = get_int(env, init, "transportMode");
    r->cryption = get_int(env, init, "cryptionMode");
    r->joined = 1;
    r->online = r->remote_audio = r->remote_video = r->local_audio = r->local_video = 0;
    r->key_pending = r->video_count = r->audio_count = 0;
    struct run *run = malloc(sizeof(*run));
    run->room = r;
    run->generation = ++r->generation;
    pthread_mutex_unlock(&r->lock);
    stub_log(STUB_INFO, TAG, "joinRoom app=%s room=%s user=%s country=%s transport=%d cryption=%d token=%s",
             app, r->room_id, r->user_id, country, r->transport, r->cryption, token[0] ? "set" : "none");
    pthread_t t;
    pthread_create(&t, NULL, room_thread, run);
    pthread_detach(t);
    return 0;
}

JNIEXPORT void JNICALL FN(RTSABase, leaveRoom)(JNIEnv *env, jobject thiz) {
    struct room *r = room_of(env, thiz);
    pthread_mutex_lock(&r->lock);
    if (r->joined)
        stub_log(STUB_INFO, TAG, "leaveRoom %s: %d video, %d audio packets in, %lld bytes out", r->room_id,
                 r->video_count, r->audio_count, r->sent_bytes);
    r->joined = r->online = 0;
    r->remote_audio = r->remote_video = r->local_audio = r->local_video = 0;
    pthread_mutex_unlock(&r->lock);
}

JNIEXPORT jint JNICALL FN(RTSABase, transportMode)(JNIEnv *env, jobject thiz) {
    return room_of(env, thiz)->transport;
}

JNIEXPORT jboolean JNICALL FN(RTSABase, isOnline)(JNIEnv *env, jobject thiz) {
    return room_of(env, thiz)->online ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(RTSABase, syncTime)(JNIEnv *env, jobject thiz, jlong synced) {
    room_of(env, thiz)->time_offset = synced - now_ms();
}

JNIEXPORT void JNICALL FN(RTSABase, setCommandLimited)(JNIEnv *env, jobject thiz, jint limit) {
    (void) env;
    (void) thiz;
    (void) limit;
}

/* ---- remote streams ---- */

JNIEXPORT jboolean JNICALL FN(RTSABase, canStartRemoteAudioStream)(JNIEnv *env, jobject thiz, jstring uid) {
    return is_remote(env, room_of(env, thiz), uid) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(RTSABase, canStartRemoteVideoStream)(JNIEnv *env, jobject thiz, jstring uid, jint type) {
    return is_remote(env, room_of(env, thiz), uid) && type == 1 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(RTSABase, isRemoteAudioStreamStarted)(JNIEnv *env, jobject thiz, jstring uid) {
    struct room *r = room_of(env, thiz);
    return is_remote(env, r, uid) && r->remote_audio ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(RTSABase, isRemoteVideoStreamStarted)(JNIEnv *env, jobject thiz, jstring uid, jint type) {
    struct room *r = room_of(env, thiz);
    return is_remote(env, r, uid) && type == 1 && r->remote_video ? JNI_TRUE : JNI_FALSE;
}

static jint set_remote(JNIEnv *env, jobject thiz, jstring uid, int video, int on) {
    struct room *r = room_of(env, thiz);
    if (!is_remote(env, r, uid))
        return -1;
    pthread_mutex_lock(&r->lock);
    if (video) {
        if (on && !r->remote_video)
            r->key_pending = 1;
        r->remote_video = on;
    } else {
        r->remote_audio = on;
    }
    pthread_mutex_unlock(&r->lock);
    stub_log(STUB_INFO, TAG, "%s remote %s of %s", on ? "start" : "stop", video ? "video" : "audio", r->remote_id);
    return 0;
}

JNIEXPORT jint JNICALL FN(RTSABase, startRemoteAudioStream)(JNIEnv *env, jobject thiz, jstring uid) {
    return set_remote(env, thiz, uid, 0, 1);
}

JNIEXPORT jint JNICALL FN(RTSABase, stopRemoteAudioStream)(JNIEnv *env, jobject thiz, jstring uid) {
    return set_remote(env, thiz, uid, 0, 0);
}

JNIEXPORT jint JNICALL FN(RTSABase, startRemoteVideoStream)(JNIEnv *env, jobject thiz, jstring uid, jint type) {
    return type == 1 ? set_remote(env, thiz, uid, 1, 1) : -1;
}

JNIEXPORT jint JNICALL FN(RTSABase, stopRemoteVideoStream)(JNIEnv *env, jobject thiz, jstring uid, jint type) {
    return type == 1 ? set_remote(env, thiz, uid, 1, 0) : -1;
}

/* ---- local streams and uplink ---- */

JNIEXPORT jint JNICALL FN(RTSABase, startLocalAudioStream)(JNIEnv *env, jobject thiz) {
    struct room *r = room_of(env, thiz);
    if (!r->online)
        return -1;
    r->local_audio = 1;
    return 0;
}

JNIEXPORT jint JNICALL FN(RTSABase, stopLocalAudioStream)(JNIEnv *env, jobject thiz) {
    room_of(env, thiz)->local_audio = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(RTSABase, startLocalVideoStream)(JNIEnv *env, jobject thiz, jint type) {
    struct room *r = room_of(env, thiz);
    if (!r->online || type != 1)
        return -1;
    r->local_video = 1;
    return 0;
}

JNIEXPORT jint JNICALL FN(RTSABase, stopLocalVideoStream)(JNIEnv *env, jobject thiz, jint type) {
    if (type != 1)
        return -1;
    room_of(env, thiz)->local_video = 0;
    return 0;
}

/* bytes of the sample's data when the stream is up, else -1 */
static int take(JNIEnv *env, struct room *r, jobject sample, int started) {
    if (!started || sample == NULL)
        return -1;
    jclass c = (*env)->GetObjectClass(env, sample);
    jobject data = (*env)->GetObjectField(env, sample, (*env)->GetFieldID(env, c, "data", "Ljava/nio/ByteBuffer;"));
    if (data == NULL)
        return -1;
    jclass bc = (*env)->GetObjectClass(env, data);
    int n = (*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, bc, "remaining", "()I"));
    pthread_mutex_lock(&r->lock);
    r->sent_bytes += n;
    pthread_mutex_unlock(&r->lock);
    return n;
}

JNIEXPORT jint JNICALL FN(RTSABase, sendVideoStream)(JNIEnv *env, jobject thiz, jobject sample, jint w, jint h, jint type) {
    struct room *r = room_of(env, thiz);
    (void) w;
    (void) h;
    return take(env, r, sample, r->local_video && type == 1) < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL FN(RTSABase, sendAudioStream)(JNIEnv *env, jobject thiz, jobject sample) {
    struct room *r = room_of(env, thiz);
    return take(env, r, sample, r->local_audio) < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL FN(RTSABase, sendAudioFrame)(JNIEnv *env, jobject thiz, jobject frame) {
    struct room *r = room_of(env, thiz);
    return take(env, r, frame, r->local_audio) < 0 ? -1 : 0;
}
