/*
 * Stand-in for the voice-call media library rtinterphone-jni (the Java side is the app's own
 * com.baidu.speech.mediasdk.RTInterphone). There is no sound device here: Create answers
 * S_AudioDevFailure, every call on the engine that was never made answers S_InvalidCall, decoding
 * a stream answers S_FAIL, and no callback ever comes.
 */
#include <jni.h>

#define RT(name) Java_com_baidu_speech_mediasdk_RTInterphone_##name

enum { S_FAIL = 128, S_AudioDevFailure = 130, S_InvalidCall = 134 };

JNIEXPORT void JNICALL RT(SetJniEnvForCallBack)(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL RT(Create)(JNIEnv *env, jclass c) { return S_AudioDevFailure; }
JNIEXPORT jint JNICALL RT(NetworkProbe)(JNIEnv *env, jclass c) { return S_InvalidCall; }
JNIEXPORT jint JNICALL RT(Release)(JNIEnv *env, jclass c) { return S_InvalidCall; }
JNIEXPORT jint JNICALL RT(Config)(JNIEnv *env, jclass c, jstring items) { return S_InvalidCall; }
JNIEXPORT jint JNICALL RT(Start)(JNIEnv *env, jclass c) { return S_InvalidCall; }
JNIEXPORT jint JNICALL RT(Stop)(JNIEnv *env, jclass c) { return S_InvalidCall; }
JNIEXPORT jint JNICALL RT(SendDTMF)(JNIEnv *env, jclass c, jchar digit) { return S_InvalidCall; }
JNIEXPORT jint JNICALL RT(DecodeStream)(JNIEnv *env, jclass c, jstring in, jstring out) { return S_FAIL; }
