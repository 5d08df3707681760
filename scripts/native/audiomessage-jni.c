/*
 * Stand-in for the audio device library audiomessage-jni (the Java side is the app's own
 * com.baidu.hi.audio.AudioMessage). There is no sound device here: every call that opens, starts,
 * sets or resets something fails (false), the tone controls read 0, and no callback ever comes.
 */
#include <jni.h>

#define AM(name) Java_com_baidu_hi_audio_AudioMessage_##name
#define FAILS(name, ...) JNIEXPORT jboolean JNICALL AM(name)(JNIEnv *env, jclass c, ##__VA_ARGS__) { return JNI_FALSE; }

JNIEXPORT jstring JNICALL AM(stringFromJNI)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT void JNICALL AM(ReleaseAudioTerm)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL AM(SetJniEnvForCallBack)(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL AM(GetBassControlAudioTerm)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL AM(GetTrebleControlAudioTerm)(JNIEnv *env, jclass c) { return 0; }
FAILS(CreateAudioTerm)
FAILS(OpenDeviceAudioTerm, jint rate, jint channels)
FAILS(OpenDevicePlusAudioTerm, jint rate, jint channels)
FAILS(CloseDeviceAudioTerm)
FAILS(OpenAudioOutAudioTerm)
FAILS(CloseAudioOutAudioTerm)
FAILS(ResetOutAudioTerm)
FAILS(OpenAudioInAudioTerm)
FAILS(CloseAudioInAudioTerm)
FAILS(ResetInAudioTerm)
FAILS(ResetAudioTerm)
FAILS(SetSndAudioTypeAudioTerm, jint type)
FAILS(EnableAPMAudioTerm, jboolean on)
FAILS(EnableNSinAPMAudioTerm, jboolean on)
FAILS(EnableHPFinAPMAudioTerm, jboolean on)
FAILS(SetBassControlAudioTerm, jint bass)
FAILS(SetTrebleControlAudioTerm, jint treble)
FAILS(StartRecordWavFileAudioTerm, jstring file, jint packetType)
FAILS(StopRecordWavFileAudioTerm)
FAILS(StartPlayWavFileAudioTerm, jstring file, jint time)
FAILS(StopPlayWavFileAudioTerm)
