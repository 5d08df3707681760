/*
 * Stand-in for the voice-call media library rtinterphone-jni, a device-backed native library that
 * isn't here (the Java side is the app's own com.baidu.speech.mediasdk.RTInterphone). It answers
 * as an engine whose sound devices opened and carry no sound: creating, configuring, probing,
 * starting, stopping, releasing and sending DTMF succeed; a network probe answers at once through
 * RTInterphone.OnNetworkProbeResponse with the first remote port that the network config gave (0,
 * no port, before one was given); decoding a stream answers S_FAIL (no codec).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define RT(name) Java_com_baidu_speech_mediasdk_RTInterphone_##name

enum { S_OK = 0, S_FAIL = 128 };

/* the first of the network config's "remote_ports" */
static volatile jint remote_port;

JNIEXPORT void JNICALL RT(SetJniEnvForCallBack)(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL RT(Create)(JNIEnv *env, jclass c) { return S_OK; }
JNIEXPORT jint JNICALL RT(Release)(JNIEnv *env, jclass c) { return S_OK; }
JNIEXPORT jint JNICALL RT(Start)(JNIEnv *env, jclass c) { return S_OK; }
JNIEXPORT jint JNICALL RT(Stop)(JNIEnv *env, jclass c) { return S_OK; }
JNIEXPORT jint JNICALL RT(SendDTMF)(JNIEnv *env, jclass c, jchar digit) { return S_OK; }
JNIEXPORT jint JNICALL RT(DecodeStream)(JNIEnv *env, jclass c, jstring in, jstring out) { return S_FAIL; }

JNIEXPORT jint JNICALL RT(Config)(JNIEnv *env, jclass c, jstring items) {
    const char *json = items ? (*env)->GetStringUTFChars(env, items, NULL) : NULL;
    const char *ports = json ? strstr(json, "\"remote_ports\"") : NULL;
    if (ports && (ports = strchr(ports, '[')) != NULL) {
        remote_port = (jint) strtol(ports + 1, NULL, 10);
    }
    if (json) {
        (*env)->ReleaseStringUTFChars(env, items, json);
    }
    return S_OK;
}

JNIEXPORT jint JNICALL RT(NetworkProbe)(JNIEnv *env, jclass c) {
    jmethodID answer = (*env)->GetStaticMethodID(env, c, "OnNetworkProbeResponse", "(I)V");
    if (answer) {
        (*env)->CallStaticVoidMethod(env, c, answer, remote_port);
    }
    return S_OK;
}
