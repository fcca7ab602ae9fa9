/*
 * Stand-in for the product's player engine (libacsplayer with libacsdk-framework, -consumer and
 * -shared): the natives of com.cylara.acsdk.adapter (JniNative, AcsPlayer, AcsConfigEx,
 * AcsInputEx). The product's libraries cannot be had. This answers as a working engine does on its
 * success path, with no network protocol and no decoding:
 * - a launch runs the session on the engine's own thread, which reports through AcsPlayer's
 *   callbacks the statuses a session goes through: 13 initialized, 5 connected, media init of
 *   audio (1) and video (2) as the play tracks allow, 2001 profile, 10 display, 15 first frame,
 *   32 first key frame; a launch without an address reports -999 (no network). On connect the
 *   launch's deviceId becomes the config's boxid. Stop or quit ends it with the media deinit of the
 *   open tracks and 14 terminated.
 * - the open play tracks then get their samples through inmediaProcess (the first just before 15):
 *   video (2) at the level's frame rate, a key frame with its parameter sets (a config sample) first,
 *   on requestIframe, on a new profile and every iframeInterval frames; audio (1) an AAC frame per
 *   1024 samples, its AudioSpecificConfig first. Nothing while paused. The samples are well-formed
 *   H.264/HEVC NAL units and AAC frames with filler payloads: nothing is encoded.
 * - the video profile comes from a table of levels that the profile group picks from (groups 0 to
 *   3, as the RTSA player's bitrate adapter picks them); a change is reported as a new 2001/10.
 * - input, samples, files, camera and microphone, and room commands are taken and logged
 *   through BSLog; an opened camera or microphone is started through outmediaStart, and what is
 *   still capturing at the end of the session gets outmediaDeinit.
 * - each launch makes its user a member of its room (roomSession): who starts or opens a share owns
 *   the room, a join does not. On connect the session reports the room's members, as the engine's
 *   extension messages come (status 2106, {"action":"roomUpdateInfo","members":[...]}), and the
 *   slot owns the room unless the launch was a join.
 * - JniNative's key store is the stand-in server's trust store (<stub.dir>/trust.jks) and its
 *   cipher an AES cipher with a key made at random for the process.
 */
#include "stub.h"

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define TAG "acsplayer"
#define FN(cls, name) Java_com_cylara_acsdk_adapter_##cls##_##name

struct level {
    int width, height, fps, bitrate;
};

/* video levels, lowest first */
static const struct level LEVELS[] = {
    {360, 640, 15, 500000}, {480, 854, 20, 800000}, {540, 960, 25, 1200000}, {720, 1280, 30, 2000000},
    {720, 1280, 30, 3000000}, {1080, 1920, 30, 4000000}, {1080, 1920, 30, 6000000}, {1080, 1920, 60, 8000000},
};
#define LEVEL_COUNT ((int) (sizeof(LEVELS) / sizeof(LEVELS[0])))

#define AAC_FRAME 1024 /* samples per AAC frame */
#define VIDEO_KEY_LEN 256
#define VIDEO_LEN 128
#define AUDIO_LEN 80

static const char *SOCK_TYPES[] = {"none", "tcp", "udp", "rudp", "kcp", "quic", "ws"};

#define MEMBER_MAX 8
/* a user of a room, as a launch made it known */
struct member {
    char room[128], uid[128], token[256];
    int admin;
};

struct engine {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    jobject player;         /* the AcsPlayer the callbacks go to (nativeInit) */
    jclass args_class;      /* AcsPlayer.AcsArgs */
    pthread_t thread;
    int thread_alive;       /* a session thread to join */
    int running;            /* from launch to the end of the session */
    int ending;             /* stop or quit asked */
    int stop_code;
    int paused;
    int tracks;             /* media init reported: bit 1 audio, bit 2 video */
    int profile_changed;    /* a profile to report */
    int record_started;     /* outmediaStart to report: bit 1 microphone, bit 2 camera */
    int recording;          /* outmediaStart reported */
    int key_pending;        /* the next video sample is a key frame */
    int frames_since_key, audio_frames, sample_ids[3];
    long long due_us[3];    /* when the next sample of a track is due */
    /* the samples' data (Java reads it through direct buffers) */
    unsigned char video_config[48], video_key[VIDEO_KEY_LEN], video[VIDEO_LEN], audio_config[2], audio[AUDIO_LEN];
    int video_config_len;
    int group, level;
    int wnd_width, wnd_height;
    char address[128], user_id[128], user_phone_id[128], token[256], device_id[128], room[128];
    int visitor;            /* the launch was a join: the slot does not own the room */
    int slot_id;            /* 0 an owner, visitors from 1 in the order they came */
    struct member members[MEMBER_MAX];
    int member_count;
    int aport;
    long long launch_ms;
    long samples[3];
};

static struct engine *engine(void) {
    struct engine *e = stub_shared(TAG, sizeof(struct engine));
    return e;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static long long now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

static void get_string(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static int clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* A core class bound by its nativeClassInit, or found through the caller's class loader. */
static jclass core_class(JNIEnv *env, const char *name, const char *path) {
    jclass c = acs_class(name);
    if (c == NULL) {
        c = (*env)->FindClass(env, path);
        clear_exception(env);
    }
    return c;
}

static jfieldID field_of(JNIEnv *env, jobject obj, const char *field, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, field, sig);
    (*env)->DeleteLocalRef(env, c);
    return f;
}

static void set_int(JNIEnv *env, jobject obj, const char *field, int value) {
    (*env)->SetIntField(env, obj, field_of(env, obj, field, "I"), value);
}

static int get_int(JNIEnv *env, jobject obj, const char *field) {
    return (*env)->GetIntField(env, obj, field_of(env, obj, field, "I"));
}

static void set_string(JNIEnv *env, jobject obj, const char *field, const char *value) {
    jstring s = value[0] ? (*env)->NewStringUTF(env, value) : NULL;
    (*env)->SetObjectField(env, obj, field_of(env, obj, field, "Ljava/lang/String;"), s);
    if (s != NULL)
        (*env)->DeleteLocalRef(env, s);
}

static void get_string_field(JNIEnv *env, jobject obj, const char *field, char *buf, size_t size) {
    jstring s = (*env)->GetObjectField(env, obj, field_of(env, obj, field, "Ljava/lang/String;"));
    get_string(env, s, buf, size);
}

/* group 1 low, 2 middle, 3 top, 0 automatic (three quarters up) */
static int level_of_group(int group) {
    int mid = LEVEL_COUNT / 3;
    int level;
    switch (group) {
    case 1: level = mid - 1; break;
    case 2: level = (mid << 1) - 1; break;
    case 3: level = LEVEL_COUNT - 1; break;
    default: level = LEVEL_COUNT * 3 / 4; break;
    }
    return level < 0 ? 0 : level;
}

/* Fills a MediaInfo with the audio (track 1) or the current video (track 2) profile. */
static void fill_profile(JNIEnv *env, jobject info, int track) {
    struct engine *e = engine();
    if (track == 1) {
        set_int(env, info, "codec", 61);
        set_int(env, info, "bitrate", 128000);
        set_int(env, info, "sampleRate", 48000);
        set_int(env, info, "channels", 2);
        set_int(env, info, "bitsPerSample", 16);
        set_int(env, info, "samples", 1024);
    } else {
        const struct level *l = &LEVELS[e->level];
        set_int(env, info, "codec", acs_config_get_int(1, "vcodec", 31));
        set_int(env, info, "profile", e->level);
        set_int(env, info, "bitrate", l->bitrate);
        set_int(env, info, "width", l->width);
        set_int(env, info, "height", l->height);
        set_int(env, info, "fps", l->fps);
        set_int(env, info, "iframeInterval", l->fps * 2);
        /* a portrait stream (Configuration.ORIENTATION_PORTRAIT) on an unrotated frame */
        set_int(env, info, "orientation", 1);
        set_int(env, info, "frameOrientation", 0);
    }
}

static jobject new_profile(JNIEnv *env, int track) {
    jclass c = core_class(env, "MediaInfo", "com/cylara/acsdk/core/MediaInfo");
    if (c == NULL)
        return NULL;
    jobject info = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    fill_profile(env, info, track);
    return info;
}

static jobject player_ref(JNIEnv *env) {
    struct engine *e = engine();
    jobject player = NULL;
    pthread_mutex_lock(&e->lock);
    if (e->player != NULL)
        player = (*env)->NewLocalRef(env, e->player);
    pthread_mutex_unlock(&e->lock);
    if (player == NULL)
        stub_log(STUB_WARN, TAG, "no player to call back (nativeInit not called)");
    return player;
}

/* AcsPlayer.statusCallback(slotIndex, slotKind, AcsArgs{code, value, msg}) */
static void report_status(JNIEnv *env, int kind, int code, int value, const char *msg) {
    struct engine *e = engine();
    stub_log(STUB_INFO, TAG, "status %d (kind %d, value %d) %s", code, kind, value, msg ? msg : "");
    /* the session thread never returns to Java, so each report frees its local references */
    (*env)->PushLocalFrame(env, 16);
    jobject player = player_ref(env);
    if (player == NULL || e->args_class == NULL) {
        (*env)->PopLocalFrame(env, NULL);
        return;
    }
    jobject args = (*env)->NewObject(env, e->args_class, (*env)->GetMethodID(env, e->args_class, "<init>", "()V"));
    set_int(env, args, "code", code);
    set_int(env, args, "value", value);
    set_string(env, args, "msg", msg ? msg : "");
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, player), "statusCallback",
                                      "(IILcom/cylara/acsdk/adapter/AcsPlayer$AcsArgs;)V");
    (*env)->CallVoidMethod(env, player, m, 0, kind, args);
    clear_exception(env);
    (*env)->PopLocalFrame(env, NULL);
}

/* A callback of AcsPlayer taking (int slotId) or (int slotId, <object>) */
static void report_media(JNIEnv *env, const char *method, const char *sig, int track, jobject arg) {
    stub_log(STUB_INFO, TAG, "%s(%d)", method, track);
    (*env)->PushLocalFrame(env, 16);
    jobject player = player_ref(env);
    if (player == NULL) {
        (*env)->PopLocalFrame(env, NULL);
        return;
    }
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, player), method, sig);
    if (arg != NULL)
        (*env)->CallVoidMethod(env, player, m, track, arg);
    else
        (*env)->CallVoidMethod(env, player, m, track);
    clear_exception(env);
    (*env)->PopLocalFrame(env, NULL);
}

static void report_profile(JNIEnv *env) {
    struct engine *e = engine();
    char json[512];
    const struct level *l = &LEVELS[e->level];
    snprintf(json, sizeof(json),
             "{\"player\":{\"profile\":{\"video\":\"%d,%d,%d,%d,%d,%d\",\"audio\":\"61,48000,2,128000\","
             "\"group\":%d,\"levels\":%d}}}",
             acs_config_get_int(1, "vcodec", 31), l->width, l->height, l->fps, e->level, l->bitrate, e->group,
             LEVEL_COUNT);
    report_status(env, 0, 2001, e->level, json);
    report_status(env, 2, 10, 1, NULL);
}

/* 0 for an owner; a visitor counts from 1 among its room's visitors */
static int member_id(struct engine *e, const struct member *m) {
    int id = 0;
    for (const struct member *x = e->members; !m->admin && x <= m; x++)
        id += !x->admin && strcmp(x->room, m->room) == 0;
    return id;
}

/* Adds or renews the launch's user among its room's members; called with the lock held. */
static void join_room(struct engine *e) {
    struct member *m = NULL;
    for (int i = 0; i < e->member_count && m == NULL; i++)
        if (!strcmp(e->members[i].room, e->room) && !strcmp(e->members[i].uid, e->user_id))
            m = &e->members[i];
    if (m == NULL) {
        if (e->member_count == MEMBER_MAX) {
            e->member_count--;
            memmove(e->members, e->members + 1, sizeof(e->members[0]) * e->member_count);
        }
        m = &e->members[e->member_count++];
        snprintf(m->room, sizeof(m->room), "%s", e->room);
        snprintf(m->uid, sizeof(m->uid), "%s", e->user_id);
    }
    snprintf(m->token, sizeof(m->token), "%s", e->token);
    m->admin = !e->visitor;
    e->slot_id = member_id(e, m);
}

/* The room's members, as the engine's extension messages come (status 2106, by "action"). */
static void report_room(JNIEnv *env, struct engine *e) {
    char json[8192];
    pthread_mutex_lock(&e->lock);
    size_t len = snprintf(json, sizeof(json), "{\"action\":\"roomUpdateInfo\",\"roomSession\":\"%s\",\"members\":[", e->room);
    for (int i = 0, n = 0; i < e->member_count && len < sizeof(json); i++) {
        struct member *m = &e->members[i];
        if (strcmp(m->room, e->room) == 0)
            len += snprintf(json + len, sizeof(json) - len, "%s{\"id\":%d,\"uid\":\"%s\",\"token\":\"%s\","
                            "\"admin\":%s,\"permissions\":{\"control\":%d}}", n++ ? "," : "", member_id(e, m),
                            m->uid, m->token, m->admin ? "true" : "false", m->admin);
    }
    pthread_mutex_unlock(&e->lock);
    if (len < sizeof(json))
        snprintf(json + len, sizeof(json) - len, "]}");
    report_status(env, 0, 2106, 0, json);
}

/* Waits up to ms (forever when ms < 0) or until the session is asked to end or has news. */
static int session_wait(struct engine *e, int ms) {
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += ms / 1000;
    until.tv_nsec += (ms % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&e->lock);
    while (!e->ending && !(ms < 0 && (e->profile_changed || e->record_started))) {
        if (ms < 0)
            pthread_cond_wait(&e->cond, &e->lock);
        else if (pthread_cond_timedwait(&e->cond, &e->lock, &until) == ETIMEDOUT)
            break;
    }
    int going = !e->ending;
    pthread_mutex_unlock(&e->lock);
    return going;
}

static void request_key(struct engine *e) {
    pthread_mutex_lock(&e->lock);
    e->key_pending = 1;
    pthread_mutex_unlock(&e->lock);
}

/* Opens and closes the play tracks so that they follow the play-track bits. */
static void sync_tracks(JNIEnv *env, struct engine *e) {
    int wanted = acs_config_get_int(11, "playTracks", 3) & 3;
    for (int track = 1; track <= 2; track++) {
        if ((wanted & track) && !(e->tracks & track)) {
            jobject info = new_profile(env, track);
            report_media(env, "inmediaInit", "(ILcom/cylara/acsdk/core/MediaInfo;)V", track, info);
            if (info != NULL)
                (*env)->DeleteLocalRef(env, info);
            e->tracks |= track;
            e->sample_ids[track] = 0;
            e->due_us[track] = now_us();
            e->audio_frames = 0;
        } else if (!(wanted & track) && (e->tracks & track)) {
            report_media(env, "inmediaDeinit", "(I)V", track, NULL);
            e->tracks &= ~track;
        }
    }
}

/* One NAL unit of len bytes: start code, the two header bytes, filler. */
static int put_nal(unsigned char *p, const unsigned char *header, int len) {
    static const unsigned char start[] = {0, 0, 0, 1};
    memcpy(p, start, 4);
    memcpy(p + 4, header, 2);
    memset(p + 6, 0x5a, len - 6);
    return len;
}

/* The sample data of the current codecs; a new profile starts the video with a key frame. */
static void fill_samples(struct engine *e) {
    /* H.264 (31): SPS, PPS, IDR slice, slice; HEVC (32): VPS, SPS, PPS, IDR_W_RADL, TRAIL_R */
    static const unsigned char AVC[][2] = {{0x67, 0x42}, {0x68, 0xce}, {0x65, 0x88}, {0x41, 0x9a}};
    static const unsigned char HEVC[][2] = {{0x40, 0x01}, {0x42, 0x01}, {0x44, 0x01}, {0x26, 0x01}, {0x02, 0x01}};
    int hevc = acs_config_get_int(1, "vcodec", 31) == 32, sets = hevc ? 3 : 2;
    const unsigned char (*nal)[2] = hevc ? HEVC : AVC;
    e->video_config_len = 0;
    for (int i = 0; i < sets; i++)
        e->video_config_len += put_nal(e->video_config + e->video_config_len, nal[i], 12);
    put_nal(e->video_key, nal[sets], VIDEO_KEY_LEN);
    put_nal(e->video, nal[sets + 1], VIDEO_LEN);
    /* AudioSpecificConfig: AAC LC (2), 48 kHz (index 3), 2 channels; a frame starts with a channel pair */
    e->audio_config[0] = 2 << 3 | 3 >> 1;
    e->audio_config[1] = (3 & 1) << 7 | 2 << 3;
    e->audio[0] = 0x21;
    memset(e->audio + 1, 0x5a, AUDIO_LEN - 1);
    request_key(e);
}

/* AcsPlayer.inmediaProcess(track, StreamSample) over len bytes of data */
static void hand_sample(JNIEnv *env, struct engine *e, int track, int subtype, unsigned char *data, int len) {
    (*env)->PushLocalFrame(env, 16);
    jobject player = player_ref(env);
    jclass c = core_class(env, "StreamSample", "com/cylara/acsdk/core/StreamSample");
    if (player != NULL && c != NULL) {
        jobject sample = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
        set_int(env, sample, "trackId", track);
        set_int(env, sample, "id", e->sample_ids[track]++);
        set_int(env, sample, "subtype", subtype);
        (*env)->SetObjectField(env, sample, field_of(env, sample, "data", "Ljava/nio/ByteBuffer;"),
                               (*env)->NewDirectByteBuffer(env, data, len));
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, player), "inmediaProcess",
                                          "(ILcom/cylara/acsdk/core/StreamSample;)V");
        (*env)->CallVoidMethod(env, player, m, track, sample);
        clear_exception(env);
    }
    (*env)->PopLocalFrame(env, NULL);
}

/* Hands the app the samples that are due on the open tracks; the ms until the next (-1: no track). */
static int stream_tracks(JNIEnv *env, struct engine *e) {
    long long now = now_us(), next = -1;
    for (int track = 1; track <= 2; track++, now = now_us()) {
        if (!(e->tracks & track))
            continue;
        pthread_mutex_lock(&e->lock);
        int fps = LEVELS[e->level].fps, due = e->due_us[track] <= now && !e->paused;
        /* a key frame when asked for, else after the profile's iframeInterval (fps * 2) */
        int key = track == 2 && due && (e->key_pending || e->frames_since_key >= fps * 2);
        if (key)
            e->key_pending = 0;
        pthread_mutex_unlock(&e->lock);
        if (due && track == 1) {
            if (e->audio_frames++ == 0)
                hand_sample(env, e, 1, 3, e->audio_config, sizeof(e->audio_config));
            hand_sample(env, e, 1, 0, e->audio, AUDIO_LEN);
        } else if (key) {
            hand_sample(env, e, 2, 3, e->video_config, e->video_config_len);
            hand_sample(env, e, 2, 1, e->video_key, VIDEO_KEY_LEN);
            e->frames_since_key = 1;
        } else if (due) {
            hand_sample(env, e, 2, 0, e->video, VIDEO_LEN);
            e->frames_since_key++;
        }
        if (e->due_us[track] <= now) {
            e->due_us[track] += track == 1 ? 1000000LL * AAC_FRAME / 48000 : 1000000 / fps;
            if (e->due_us[track] < now)
                e->due_us[track] = now;
        }
        if (next < 0 || e->due_us[track] < next)
            next = e->due_us[track];
    }
    return next < 0 ? -1 : next > now ? (int) ((next - now + 999) / 1000) : 0;
}

static void *session_main(void *unused) {
    JNIEnv *env = stub_env();
    struct engine *e = engine();
    if (!e->address[0] || e->aport <= 0) {
        report_status(env, 2, -999, 0, "network not available");
        goto end;
    }
    if (!session_wait(e, 20))
        goto end;
    report_status(env, 0, 13, 0, NULL);
    if (!session_wait(e, 20))
        goto end;
    /* the box the session connects to names itself */
    if (e->device_id[0])
        acs_config_set_string(0, "boxid", e->device_id);
    report_status(env, 0, 5, 0, e->address);
    report_room(env, e);
    if (!session_wait(e, 20))
        goto end;
    sync_tracks(env, e);
    report_profile(env);
    fill_samples(e);
    if (!session_wait(e, 30))
        goto end;
    /* the first frame and key frame go to the app, then their statuses */
    int wait = stream_tracks(env, e);
    report_status(env, 2, 15, 0, NULL);
    report_status(env, 2, 32, 0, NULL);
    while (session_wait(e, wait)) {
        pthread_mutex_lock(&e->lock);
        int changed = e->profile_changed, started = e->record_started;
        e->profile_changed = e->record_started = 0;
        pthread_mutex_unlock(&e->lock);
        if (changed) {
            sync_tracks(env, e);
            report_profile(env);
            fill_samples(e);
        }
        /* microphone is record slot 1, camera slot 2 */
        for (int slot = 1; slot <= 2; slot++) {
            if (started & slot) {
                pthread_mutex_lock(&e->lock);
                e->recording |= slot;
                pthread_mutex_unlock(&e->lock);
                report_media(env, "outmediaStart", "(I)V", slot, NULL);
            }
        }
        wait = stream_tracks(env, e);
    }
end:
    pthread_mutex_lock(&e->lock);
    int recording = e->recording;
    e->recording = 0;
    pthread_mutex_unlock(&e->lock);
    for (int slot = 2; slot >= 1; slot--) {
        if (recording & slot)
            report_media(env, "outmediaDeinit", "(I)V", slot, NULL);
    }
    for (int track = 2; track >= 1; track--) {
        if (e->tracks & track)
            report_media(env, "inmediaDeinit", "(I)V", track, NULL);
    }
    e->tracks = 0;
    report_status(env, 0, 14, e->stop_code, NULL);
    pthread_mutex_lock(&e->lock);
    e->running = 0;
    pthread_mutex_unlock(&e->lock);
    return NULL;
}

/* Asks the session to end and, unless called from the session itself, waits for it. */
static void end_session(int code, int wait) {
    struct engine *e = engine();
    pthread_mutex_lock(&e->lock);
    if (e->running && !e->ending) {
        e->ending = 1;
        e->stop_code = code;
        pthread_cond_broadcast(&e->cond);
    }
    int alive = e->thread_alive && wait;
    pthread_t thread = e->thread;
    if (alive)
        e->thread_alive = 0;
    pthread_mutex_unlock(&e->lock);
    if (alive) {
        if (pthread_equal(thread, pthread_self()))
            pthread_detach(thread);
        else
            pthread_join(thread, NULL);
    }
}

static void notify_session(struct engine *e, int profile, int record) {
    pthread_mutex_lock(&e->lock);
    e->profile_changed |= profile;
    e->record_started |= record;
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
}

static jstring new_json(JNIEnv *env, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static jstring new_json(JNIEnv *env, const char *fmt, ...) {
    char json[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(json, sizeof(json), fmt, ap);
    va_end(ap);
    return (*env)->NewStringUTF(env, json);
}

/* ---- JniNative ---- */

static jobject load_key_store(JNIEnv *env, const char *file) {
    if (file[0] == 0 || access(file, R_OK) != 0)
        return NULL;
    jclass ksc = (*env)->FindClass(env, "java/security/KeyStore");
    jstring type = (*env)->CallStaticObjectMethod(env, ksc,
            (*env)->GetStaticMethodID(env, ksc, "getDefaultType", "()Ljava/lang/String;"));
    jobject store = (*env)->CallStaticObjectMethod(env, ksc,
            (*env)->GetStaticMethodID(env, ksc, "getInstance", "(Ljava/lang/String;)Ljava/security/KeyStore;"), type);
    jclass fisc = (*env)->FindClass(env, "java/io/FileInputStream");
    jobject in = (*env)->NewObject(env, fisc, (*env)->GetMethodID(env, fisc, "<init>", "(Ljava/lang/String;)V"),
                                   (*env)->NewStringUTF(env, file));
    jstring pass = (*env)->NewStringUTF(env, "changeit");
    jclass sc = (*env)->GetObjectClass(env, pass);
    jobject chars = (*env)->CallObjectMethod(env, pass, (*env)->GetMethodID(env, sc, "toCharArray", "()[C"));
    (*env)->CallVoidMethod(env, store, (*env)->GetMethodID(env, ksc, "load", "(Ljava/io/InputStream;[C)V"), in, chars);
    int failed = clear_exception(env);
    if (in != NULL)
        (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, fisc, "close", "()V"));
    clear_exception(env);
    return failed ? NULL : store;
}

JNIEXPORT jobject JNICALL FN(JniNative, wssKeyStore)(JNIEnv *env, jclass clazz, jstring path) {
    char file[512], dir[400];
    get_string(env, path, file, sizeof(file));
    jobject store = load_key_store(env, file);
    if (store == NULL) {
        jclass sys = (*env)->FindClass(env, "java/lang/System");
        jstring d = (*env)->CallStaticObjectMethod(env, sys,
                (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
                (*env)->NewStringUTF(env, "stub.dir"));
        get_string(env, d, dir, sizeof(dir));
        snprintf(file, sizeof(file), "%s/trust.jks", dir);
        store = load_key_store(env, file);
    }
    stub_log(store ? STUB_INFO : STUB_ERROR, TAG, "wss key store %s: %s", file, store ? "loaded" : "none");
    return store;
}

JNIEXPORT jobject JNICALL FN(JniNative, nativeCipher)(JNIEnv *env, jclass clazz) {
    unsigned char key[16];
    int fd = open("/dev/urandom", O_RDONLY);
    if (fd < 0 || read(fd, key, sizeof(key)) != (ssize_t) sizeof(key)) {
        for (size_t i = 0; i < sizeof(key); i++)
            key[i] = (unsigned char) (rand() ^ now_ms());
    }
    if (fd >= 0)
        close(fd);
    jbyteArray bytes = (*env)->NewByteArray(env, sizeof(key));
    (*env)->SetByteArrayRegion(env, bytes, 0, sizeof(key), (const jbyte *) key);
    jclass kc = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jobject spec = (*env)->NewObject(env, kc, (*env)->GetMethodID(env, kc, "<init>", "([BLjava/lang/String;)V"),
                                     bytes, (*env)->NewStringUTF(env, "AES"));
    jclass cc = (*env)->FindClass(env, "javax/crypto/Cipher");
    jobject cipher = (*env)->CallStaticObjectMethod(env, cc,
            (*env)->GetStaticMethodID(env, cc, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;"),
            (*env)->NewStringUTF(env, "AES/ECB/PKCS5Padding"));
    if (!clear_exception(env))
        (*env)->CallVoidMethod(env, cipher, (*env)->GetMethodID(env, cc, "init", "(ILjava/security/Key;)V"),
                               1 /* Cipher.ENCRYPT_MODE */, spec);
    return clear_exception(env) ? NULL : cipher;
}

JNIEXPORT void JNICALL FN(JniNative, nativeClassInit)(JNIEnv *env, jclass clazz) {
    stub_log(STUB_DEBUG, TAG, "JniNative bound");
}

JNIEXPORT void JNICALL FN(JniNative, nativeInit)(JNIEnv *env, jclass clazz, jstring dir, jstring cache) {
    char root[512], cachePath[512], wss[600];
    get_string(env, dir, root, sizeof(root));
    get_string(env, cache, cachePath, sizeof(cachePath));
    snprintf(wss, sizeof(wss), "%s/wss.keystore", root);
    acs_config_set_string(0, "rootPath", root);
    acs_config_set_string(0, "cachePath", cachePath);
    acs_config_set_string(0, "wssPath", wss);
    stub_log(STUB_INFO, TAG, "engine init: root %s, cache %s", root, cachePath);
}

JNIEXPORT void JNICALL FN(JniNative, nativeDeinit)(JNIEnv *env, jclass clazz) {
    end_session(0, 1);
    stub_log(STUB_INFO, TAG, "engine deinit");
}

/* ---- AcsPlayer ---- */

/* the engine plays audio and video (play tracks 3) with H.264 (31) until told otherwise */
static void seed_defaults(void) {
    if (acs_config_get_int(11, "playTracks", -1) == -1)
        acs_config_set_int(11, "playTracks", 3);
    if (acs_config_get_int(1, "vcodec", -1) == -1)
        acs_config_set_int(1, "vcodec", 31);
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeClassInit)(JNIEnv *env, jclass clazz) {
    seed_defaults();
    stub_log(STUB_DEBUG, TAG, "AcsPlayer bound");
}

JNIEXPORT void JNICALL FN(AcsPlayer_00024AcsArgs, nativeClassInit)(JNIEnv *env, jclass clazz) {
    struct engine *e = engine();
    pthread_mutex_lock(&e->lock);
    if (e->args_class != NULL)
        (*env)->DeleteGlobalRef(env, e->args_class);
    e->args_class = (*env)->NewGlobalRef(env, clazz);
    pthread_mutex_unlock(&e->lock);
}

JNIEXPORT jlong JNICALL FN(AcsPlayer, nativeAlloc)(JNIEnv *env, jobject thiz) {
    seed_defaults();
    return (jlong) (intptr_t) engine();
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeFree)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeInit)(JNIEnv *env, jobject thiz) {
    struct engine *e = engine();
    pthread_mutex_lock(&e->lock);
    if (e->player != NULL)
        (*env)->DeleteGlobalRef(env, e->player);
    e->player = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&e->lock);
    stub_log(STUB_INFO, TAG, "player init");
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeDeinit)(JNIEnv *env, jobject thiz) {
    struct engine *e = engine();
    end_session(0, 1);
    pthread_mutex_lock(&e->lock);
    if (e->player != NULL)
        (*env)->DeleteGlobalRef(env, e->player);
    e->player = NULL;
    pthread_mutex_unlock(&e->lock);
    stub_log(STUB_INFO, TAG, "player deinit");
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeExtend2)(JNIEnv *env, jclass clazz, jstring data) {
    char json[1024];
    get_string(env, data, json, sizeof(json));
    stub_log(STUB_INFO, TAG, "extend %s", json);
}

static void bundle_string(JNIEnv *env, jobject bundle, const char *key, char *buf, size_t size) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bundle), "getString",
                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->CallObjectMethod(env, bundle, m, k);
    clear_exception(env);
    get_string(env, v, buf, size);
}

static int bundle_int(JNIEnv *env, jobject bundle, const char *key, int def) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bundle), "getInt", "(Ljava/lang/String;I)I");
    int v = (*env)->CallIntMethod(env, bundle, m, (*env)->NewStringUTF(env, key), def);
    return clear_exception(env) ? def : v;
}

JNIEXPORT jboolean JNICALL FN(AcsPlayer, nativeLaunch)(JNIEnv *env, jclass clazz, jobject bundle) {
    struct engine *e = engine();
    char address[128], user_id[128], user_phone_id[128], token[256], device_id[128], method[16], room[128];
    if (bundle == NULL)
        return JNI_FALSE;
    bundle_string(env, bundle, "address", address, sizeof(address));
    bundle_string(env, bundle, "userId", user_id, sizeof(user_id));
    bundle_string(env, bundle, "userPhoneId", user_phone_id, sizeof(user_phone_id));
    bundle_string(env, bundle, "token", token, sizeof(token));
    bundle_string(env, bundle, "deviceId", device_id, sizeof(device_id));
    bundle_string(env, bundle, "method", method, sizeof(method));
    bundle_string(env, bundle, "roomSession", room, sizeof(room));
    int aport = bundle_int(env, bundle, "aport", 0);
    end_session(0, 1); /* joins a session that has ended on its own */
    pthread_mutex_lock(&e->lock);
    if (e->running) {
        pthread_mutex_unlock(&e->lock);
        stub_log(STUB_WARN, TAG, "launch refused: a session is running");
        return JNI_FALSE;
    }
    memcpy(e->address, address, sizeof(address));
    memcpy(e->user_id, user_id, sizeof(user_id));
    memcpy(e->user_phone_id, user_phone_id, sizeof(user_phone_id));
    memcpy(e->token, token, sizeof(token));
    memcpy(e->device_id, device_id, sizeof(device_id));
    memcpy(e->room, room, sizeof(room));
    e->visitor = strcmp(method, "join") == 0;
    join_room(e);
    e->aport = aport;
    e->running = 1;
    e->ending = e->paused = e->tracks = e->profile_changed = e->record_started = 0;
    e->stop_code = 0;
    e->group = acs_config_get_int(5, "defaultProfileGroup", 0);
    e->level = level_of_group(e->group);
    e->launch_ms = now_ms();
    acs_config_set_string(3, "address", address);
    acs_config_set_int(3, "audioPort", aport);
    acs_config_set_int(3, "audioExternalPort", aport);
    acs_config_set_int(3, "videoPort", aport > 0 ? aport + 1 : 0);
    acs_config_set_int(3, "videoExternalPort", aport > 0 ? aport + 1 : 0);
    e->thread_alive = pthread_create(&e->thread, NULL, session_main, NULL) == 0;
    if (!e->thread_alive)
        e->running = 0;
    pthread_mutex_unlock(&e->lock);
    stub_log(STUB_INFO, TAG, "launch %s:%d user %s", address, aport, user_id);
    return e->thread_alive ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeQuit)(JNIEnv *env, jclass clazz) {
    stub_log(STUB_INFO, TAG, "quit");
    end_session(0, 1);
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeStop)(JNIEnv *env, jclass clazz, jint code, jstring arg) {
    char msg[256];
    get_string(env, arg, msg, sizeof(msg));
    stub_log(STUB_INFO, TAG, "stop %d %s", code, msg);
    end_session(code, 0);
}

JNIEXPORT jboolean JNICALL FN(AcsPlayer, nativePause)(JNIEnv *env, jclass clazz, jboolean flag) {
    struct engine *e = engine();
    pthread_mutex_lock(&e->lock);
    int running = e->running && !e->ending;
    if (running)
        e->paused = flag;
    pthread_mutex_unlock(&e->lock);
    stub_log(STUB_INFO, TAG, "pause %d: %s", flag, running ? "ok" : "no session");
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeNotifyFirstFrame)(JNIEnv *env, jclass clazz) {
    stub_log(STUB_INFO, TAG, "first frame shown %lld ms after launch", now_ms() - engine()->launch_ms);
}

JNIEXPORT jint JNICALL FN(AcsPlayer, nativeSubmitFile)(JNIEnv *env, jclass clazz, jint type, jstring path,
                                                       jstring data, jint retry) {
    char file[512], json[512];
    struct stat st;
    get_string(env, path, file, sizeof(file));
    get_string(env, data, json, sizeof(json));
    if (stat(file, &st) != 0 || !S_ISREG(st.st_mode) || access(file, R_OK) != 0) {
        stub_log(STUB_WARN, TAG, "submit file %s: not a readable file", file);
        return -1;
    }
    stub_log(STUB_INFO, TAG, "submit file type %d %s (%lld bytes, retry %d) %s", type, file, (long long) st.st_size,
             retry, json);
    return 0;
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeReqProfile)(JNIEnv *env, jclass clazz, jint type) {
    stub_log(STUB_INFO, TAG, "request profile %d", type);
    notify_session(engine(), 1, 0);
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeRequestIframe)(JNIEnv *env, jclass clazz) {
    stub_log(STUB_INFO, TAG, "request I-frame");
    request_key(engine());
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeSetPlayTracks)(JNIEnv *env, jclass clazz, jint tracks) {
    acs_config_set_int(11, "playTracks", tracks);
    stub_log(STUB_INFO, TAG, "play tracks %d", tracks);
    notify_session(engine(), 1, 0);
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeSetInputIdle)(JNIEnv *env, jclass clazz, jint timeout) {
    stub_log(STUB_INFO, TAG, "input idle %d s", timeout);
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeSetWndsize)(JNIEnv *env, jclass clazz, jint width, jint height) {
    struct engine *e = engine();
    e->wnd_width = width;
    e->wnd_height = height;
    stub_log(STUB_INFO, TAG, "window %dx%d", width, height);
}

JNIEXPORT jobject JNICALL FN(AcsPlayer, nativeSlotinfo)(JNIEnv *env, jclass clazz) {
    struct engine *e = engine();
    char text[128];
    jclass c = core_class(env, "Slot", "com/cylara/acsdk/core/Slot");
    if (c == NULL)
        return NULL;
    jobject slot = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    set_int(env, slot, "id", e->slot_id);
    set_string(env, slot, "userId", e->user_id);
    set_string(env, slot, "userPhoneId", e->user_phone_id);
    set_string(env, slot, "token", e->token);
    acs_config_get_string(0, "version", text, sizeof(text));
    set_string(env, slot, "version", text);
    acs_config_get_string(0, "devType", text, sizeof(text));
    set_string(env, slot, "devType", text);
    acs_config_get_string(0, "traceId", text, sizeof(text));
    set_string(env, slot, "traceId", text);
    /* who starts or opens a share owns the room; a join does not */
    (*env)->SetBooleanField(env, slot, (*env)->GetFieldID(env, c, "admin", "Z"), e->visitor ? JNI_FALSE : JNI_TRUE);
    set_int(env, slot, "permissions", !e->visitor);
    set_int(env, slot, "perm_control", !e->visitor);
    return slot;
}

static void log_ids(JNIEnv *env, const char *what, jintArray ids) {
    char list[256] = "";
    int n = ids ? (*env)->GetArrayLength(env, ids) : 0;
    jint *v = n ? (*env)->GetIntArrayElements(env, ids, NULL) : NULL;
    for (int i = 0, len = 0; i < n && len < (int) sizeof(list) - 12; i++)
        len += snprintf(list + len, sizeof(list) - len, i ? ",%d" : "%d", v[i]);
    if (v != NULL)
        (*env)->ReleaseIntArrayElements(env, ids, v, JNI_ABORT);
    stub_log(STUB_INFO, TAG, "room %s [%s]", what, list);
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeRoomAcquireCtrl)(JNIEnv *env, jclass clazz) {
    stub_log(STUB_INFO, TAG, "room acquire control");
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeRoomGrantCtrl)(JNIEnv *env, jclass clazz, jintArray ids) {
    log_ids(env, "grant control", ids);
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeRoomTransferAdmin)(JNIEnv *env, jclass clazz, jboolean active) {
    stub_log(STUB_INFO, TAG, "room transfer admin %d", active);
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeRoomKickOut)(JNIEnv *env, jclass clazz, jintArray ids) {
    log_ids(env, "kick out", ids);
}

static int open_record(JNIEnv *env, const char *what, int slot, jobject info, int index, int id) {
    int w = info ? get_int(env, info, "width") : 0, h = info ? get_int(env, info, "height") : 0;
    stub_log(STUB_INFO, TAG, "%s %d (device %d) open: %dx%d, bitrate %d", what, index, id, w, h,
             info ? get_int(env, info, "bitrate") : 0);
    notify_session(engine(), 0, slot);
    return 0;
}

JNIEXPORT jint JNICALL FN(AcsPlayer, nativeCameraOpen)(JNIEnv *env, jclass clazz, jint index, jobject info, jint id) {
    return open_record(env, "camera", 2, info, index, id);
}

JNIEXPORT jint JNICALL FN(AcsPlayer, nativeMicrophoneOpen)(JNIEnv *env, jclass clazz, jobject info, jint id) {
    return open_record(env, "microphone", 1, info, 0, id);
}

JNIEXPORT jint JNICALL FN(AcsPlayer, nativeSendStream)(JNIEnv *env, jclass clazz, jint type, jobject sample) {
    struct engine *e = engine();
    if (sample == NULL)
        return -1;
    int track = type == 1 || type == 2 ? type : 0;
    if (e->samples[track]++ == 0)
        stub_log(STUB_INFO, TAG, "first sample of track %d (subtype %d)", type, get_int(env, sample, "subtype"));
    return 1;
}

JNIEXPORT void JNICALL FN(AcsPlayer, nativeSetmtu)(JNIEnv *env, jclass clazz, jint mtu) {
    acs_config_set_int(3, "mtu", mtu);
    stub_log(STUB_INFO, TAG, "mtu %d", mtu);
}

/* ---- AcsConfigEx ---- */

JNIEXPORT void JNICALL FN(AcsConfigEx, nativeClassInit)(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL FN(AcsConfigEx_00024AcsCfgNetwork, nativeClassInit)(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL FN(AcsConfigEx_00024AcsCfgPerformance, nativeClassInit)(JNIEnv *env, jclass clazz) {
}

JNIEXPORT jstring JNICALL FN(AcsConfigEx, nativeGetPushProducer)(JNIEnv *env, jclass clazz) {
    struct engine *e = engine();
    char version[64], build[64];
    acs_config_get_string(0, "version", version, sizeof(version));
    acs_config_get_string(0, "buildVersion", build, sizeof(build));
    const struct level *l = &LEVELS[e->level];
    return new_json(env,
                    "{\"producer\":{\"general\":{\"version\":\"%s\",\"build\":\"%s\",\"address\":\"%s\"},"
                    "\"video\":{\"codec\":%d,\"width\":%d,\"height\":%d,\"fps\":%d,\"bitrate\":%d,\"profile\":%d},"
                    "\"audio\":{\"codec\":61,\"sampleRate\":48000,\"channels\":2,\"bitrate\":128000}}}",
                    version, build, e->address, acs_config_get_int(1, "vcodec", 31), l->width, l->height, l->fps,
                    l->bitrate, e->level);
}

JNIEXPORT void JNICALL FN(AcsConfigEx, nativeReadPerformance)(JNIEnv *env, jclass clazz, jobject ret) {
    static const char *names[] = {"maxCacheFrameCount", "maxCacheCtrlCount", "aDirectDropThreshold",
                                  "aPeriodicDropInterval", "aPeriodicDropThreshold", "vDirectDropThreshold"};
    for (size_t i = 0; i < sizeof(names) / sizeof(names[0]); i++) {
        int v = acs_config_get_int(5, names[i], -1);
        if (v != -1)
            set_int(env, ret, names[i], v);
    }
}

JNIEXPORT jstring JNICALL FN(AcsConfigEx, nativeMakeConsumer)(JNIEnv *env, jclass clazz) {
    struct engine *e = engine();
    char version[64], boxid[128], dev[64];
    acs_config_get_string(0, "version", version, sizeof(version));
    acs_config_get_string(0, "boxid", boxid, sizeof(boxid));
    acs_config_get_string(0, "devType", dev, sizeof(dev));
    return new_json(env,
                    "{\"consumer\":{\"general\":{\"version\":\"%s\",\"userId\":\"%s\",\"boxid\":\"%s\",\"devType\":\"%s\","
                    "\"networkType\":%d},\"video\":{\"codec\":%d,\"levels\":%d,\"group\":%d,\"window\":\"%dx%d\"},"
                    "\"audio\":{\"codec\":61,\"playTracks\":%d}}}",
                    version, e->user_id, boxid, dev, acs_config_get_int(6, "networkType", 0),
                    acs_config_get_int(1, "vcodec", 31), LEVEL_COUNT, e->group, e->wnd_width, e->wnd_height,
                    acs_config_get_int(11, "playTracks", 3));
}

JNIEXPORT jobject JNICALL FN(AcsConfigEx, nativeReadProfile)(JNIEnv *env, jclass clazz, jint index) {
    return new_profile(env, index == 1 ? 1 : 2);
}

JNIEXPORT void JNICALL FN(AcsConfigEx, nativeReloadProfileJson)(JNIEnv *env, jclass clazz, jstring json) {
    char text[1024];
    get_string(env, json, text, sizeof(text));
    stub_log(STUB_INFO, TAG, "profile table %s", text[0] ? text : "(default)");
}

JNIEXPORT void JNICALL FN(AcsConfigEx, nativeShadowVersion)(JNIEnv *env, jclass clazz) {
    stub_log(STUB_INFO, TAG, "shadow version");
}

static void set_type(JNIEnv *env, const char *name, jint version, jstring type) {
    char text[128];
    get_string(env, type, text, sizeof(text));
    acs_config_set_string(11, name, text);
    stub_log(STUB_INFO, TAG, "%s %d %s", name, version, text);
}

JNIEXPORT void JNICALL FN(AcsConfigEx, nativeSetRecordType)(JNIEnv *env, jclass clazz, jint version, jstring suffix) {
    set_type(env, "recordType", version, suffix);
}

JNIEXPORT void JNICALL FN(AcsConfigEx, nativeSetDecodeType)(JNIEnv *env, jclass clazz, jint version, jstring type) {
    set_type(env, "decodeType", version, type);
}

JNIEXPORT void JNICALL FN(AcsConfigEx, nativeSetEncodeType)(JNIEnv *env, jclass clazz, jint version, jstring type) {
    set_type(env, "encodeType", version, type);
}

JNIEXPORT void JNICALL FN(AcsConfigEx, nativeSetRenderType)(JNIEnv *env, jclass clazz, jint version, jstring suffix) {
    set_type(env, "renderType", version, suffix);
}

JNIEXPORT jboolean JNICALL FN(AcsConfigEx, nativeSetProfileGroup)(JNIEnv *env, jclass clazz, jint group) {
    struct engine *e = engine();
    if (group < 0 || group > 3)
        return JNI_FALSE;
    pthread_mutex_lock(&e->lock);
    int level = level_of_group(group);
    int changed = level != e->level;
    e->group = group;
    e->level = level;
    pthread_mutex_unlock(&e->lock);
    stub_log(STUB_INFO, TAG, "profile group %d: level %d", group, level);
    if (changed)
        notify_session(e, 1, 0);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL FN(AcsConfigEx, nativeIsockType)(JNIEnv *env, jclass clazz, jint type) {
    int n = (int) (sizeof(SOCK_TYPES) / sizeof(SOCK_TYPES[0]));
    return (*env)->NewStringUTF(env, type >= 0 && type < n ? SOCK_TYPES[type] : "unknown");
}

static const char *NETWORK_INTS[] = {"audioSockType", "audioPort", "audioExternalPort", "videoSockType",
                                     "videoPort", "videoExternalPort", "mtu"};

JNIEXPORT void JNICALL FN(AcsConfigEx, nativeWriteNetwork)(JNIEnv *env, jclass clazz, jobject data) {
    char address[128];
    get_string_field(env, data, "address", address, sizeof(address));
    acs_config_set_string(3, "address", address);
    for (size_t i = 0; i < sizeof(NETWORK_INTS) / sizeof(NETWORK_INTS[0]); i++)
        acs_config_set_int(3, NETWORK_INTS[i], get_int(env, data, NETWORK_INTS[i]));
}

JNIEXPORT void JNICALL FN(AcsConfigEx, nativeReadNetwork)(JNIEnv *env, jclass clazz, jobject ret) {
    char address[128];
    acs_config_get_string(3, "address", address, sizeof(address));
    set_string(env, ret, "address", address);
    for (size_t i = 0; i < sizeof(NETWORK_INTS) / sizeof(NETWORK_INTS[0]); i++)
        set_int(env, ret, NETWORK_INTS[i], acs_config_get_int(3, NETWORK_INTS[i], 0));
}

/* ---- AcsInputEx ---- */

JNIEXPORT void JNICALL FN(AcsInputEx, nativeHandleInputEvent)(JNIEnv *env, jclass clazz, jbyteArray data, jint size) {
    int len = data ? (*env)->GetArrayLength(env, data) : 0;
    stub_log(STUB_INFO, TAG, "input %d bytes%s", size, size > len ? " (short array)" : "");
}

JNIEXPORT void JNICALL FN(AcsInputEx, nativeHandleTextInput)(JNIEnv *env, jclass clazz, jstring text) {
    char msg[1024];
    get_string(env, text, msg, sizeof(msg));
    stub_log(STUB_INFO, TAG, "text \"%s\"", msg);
}

JNIEXPORT void JNICALL FN(AcsInputEx, nativeHandleTouchEvent)(JNIEnv *env, jclass clazz, jobject sample) {
    float x = 0, y = 0;
    int count = get_int(env, sample, "fingerCount");
    jclass c = (*env)->GetObjectClass(env, sample);
    jobjectArray fingers = (*env)->GetObjectField(env, sample, (*env)->GetFieldID(env, c, "fingers",
                                                  "[Lcom/cylara/acsdk/core/AcsInput$TouchFinger;"));
    if (count > 0 && fingers != NULL) {
        jobject f = (*env)->GetObjectArrayElement(env, fingers, 0);
        jclass fc = (*env)->GetObjectClass(env, f);
        x = (*env)->GetFloatField(env, f, (*env)->GetFieldID(env, fc, "x", "F"));
        y = (*env)->GetFloatField(env, f, (*env)->GetFieldID(env, fc, "y", "F"));
    }
    stub_log(STUB_INFO, TAG, "touch action %d, %d fingers, first at (%.3f, %.3f)", get_int(env, sample, "action"),
             count, x, y);
}

JNIEXPORT void JNICALL FN(AcsInputEx, nativeHandleKeyEvent)(JNIEnv *env, jclass clazz, jobject sample) {
    stub_log(STUB_INFO, TAG, "key action %d, code %d, meta %d", get_int(env, sample, "action"),
             get_int(env, sample, "keyCode"), get_int(env, sample, "modifiers"));
}

JNIEXPORT void JNICALL FN(AcsInputEx, nativeHandleSensorEvent)(JNIEnv *env, jclass clazz, jobject sample) {
    stub_log(STUB_INFO, TAG, "sensor type %d, %d values", get_int(env, sample, "sensorType"),
             get_int(env, sample, "valueCount"));
}

JNIEXPORT void JNICALL FN(AcsInputEx, nativeReset)(JNIEnv *env, jclass clazz, jint major, jint minor) {
    stub_log(STUB_INFO, TAG, "input reset for peer %d.%d", major, minor);
}
