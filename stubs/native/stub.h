/*
 * Stand-in for the engine's native libraries: what its C files share (stub.c defines it).
 *
 * The build compiles every C file in stubs/native into one library and copies it under each name in
 * stubs/native/libraries, so a JVM loads a dozen copies of the same code and binds each native
 * method to whichever copy it finds first. No copy may keep state of its own: every file keeps its
 * state in a block from stub_shared(), one per name for the whole process. A zero-filled
 * pthread_mutex_t in such a block is an unlocked default mutex.
 */
#ifndef STUB_H
#define STUB_H

#include <jni.h>
#include <stddef.h>

/* The zero-filled block named name (size bytes), made on first use and shared by all copies. */
void *stub_shared(const char *name, size_t size);
/* The calling thread's JNIEnv; a native thread is attached to the JVM as a daemon on first use. */
JNIEnv *stub_env(void);
/* One log line through the app's log sink (BSLog.jnilog), at an android.util.Log priority. */
void stub_log(int prio, const char *tag, const char *fmt, ...);
#define STUB_DEBUG 3
#define STUB_INFO 4
#define STUB_WARN 5
#define STUB_ERROR 6

/* The engine's config store, keyed by (section, name) (media.c, behind AcsConfig). */
void acs_config_set_string(int section, const char *name, const char *value);
void acs_config_set_int(int section, const char *name, int value);
/* def when the entry is unset */
int acs_config_get_int(int section, const char *name, int def);
/* copies the value into buf; 1 when the entry is set, else 0 and an empty buf */
int acs_config_get_string(int section, const char *name, char *buf, size_t size);
/* global ref of a core class bound in its nativeClassInit (media.c): "Slot", "MediaInfo",
 * "StreamSample", "FrameSample", "TouchSample", "KeySample"; NULL before that */
jclass acs_class(const char *name);

#endif
