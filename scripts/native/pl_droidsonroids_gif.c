/*
 * Stand-in for the native part of the GIF library android-gif-drawable 1.2.15
 * (libpl_droidsonroids_gif; its Java side, pl.droidsonroids.gif.GifInfoHandle, comes with the
 * served AAR). There is no GIF decoder here: every open the app reaches (a file, a stream, a
 * resource through a temporary descriptor) fails with GifIOException(OPEN_FAILED), as a device
 * without the codec would, and the callers take their IOException path (no animation).
 */
#include <jni.h>

#define GIF(name) Java_pl_droidsonroids_gif_GifInfoHandle_##name
/* GifError.OPEN_FAILED */
#define OPEN_FAILED 101

static void noDecoder(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "pl/droidsonroids/gif/GifIOException");
    if (c == NULL) {
        return;
    }
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V");
    if (init == NULL) {
        return;
    }
    jobject e = (*env)->NewObject(env, c, init, (jint) OPEN_FAILED, (*env)->NewStringUTF(env, "no GIF decoder"));
    if (e != NULL) {
        (*env)->Throw(env, (jthrowable) e);
    }
}

JNIEXPORT jlong JNICALL GIF(openFile)(JNIEnv *env, jclass cls, jstring path) { noDecoder(env); return 0; }
JNIEXPORT jlong JNICALL GIF(openStream)(JNIEnv *env, jclass cls, jobject stream) { noDecoder(env); return 0; }
JNIEXPORT jint JNICALL GIF(createTempNativeFileDescriptor)(JNIEnv *env, jclass cls) { noDecoder(env); return -1; }
