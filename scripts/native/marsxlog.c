/*
 * Stand-in for the file-log library marsxlog (the Java side is the app's own
 * com.baidu.hi.plugin.logcenter.log.HiLog). The real library writes encrypted log files; this one
 * writes nothing: opening, flushing and closing the appender do nothing, and it only keeps the
 * level that it was given, so that getLogLevel answers it.
 */
#include <jni.h>

#define HILOG(name) Java_com_baidu_hi_plugin_logcenter_log_HiLog_##name

static volatile jint level;

JNIEXPORT void JNICALL HILOG(appenderOpen)(JNIEnv *env, jclass c, jint lv, jint mode, jstring cacheDir,
        jstring logFilePath, jstring prefix, jstring pubkey) { level = lv; }
JNIEXPORT void JNICALL HILOG(appenderClose)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL HILOG(appenderFlush)(JNIEnv *env, jobject self, jboolean sync) {}
JNIEXPORT void JNICALL HILOG(setLogLevel)(JNIEnv *env, jclass c, jint lv) { level = lv; }
JNIEXPORT jint JNICALL HILOG(getLogLevel)(JNIEnv *env, jobject self) { return level; }
JNIEXPORT void JNICALL HILOG(setAppenderMode)(JNIEnv *env, jclass c, jint mode) {}
JNIEXPORT void JNICALL HILOG(logWrite)(JNIEnv *env, jclass c, jobject info, jstring log) {}
JNIEXPORT void JNICALL HILOG(logWrite2)(JNIEnv *env, jclass c, jint lv, jstring tag, jstring filename,
        jstring funcname, jint line, jint pid, jlong tid, jlong maintid, jstring log) {}
JNIEXPORT void JNICALL HILOG(setConsoleLogOpen)(JNIEnv *env, jclass c, jboolean open) {}
JNIEXPORT void JNICALL HILOG(setErrLogOpen)(JNIEnv *env, jclass c, jboolean open) {}
