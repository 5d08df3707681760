/*
 * Stand-in for the AMR codec library amr_coder (the Java side is the app's own
 * com.baidu.hi.utils.AmrCoder). There is no codec here: decoding a file fails and encoding gives
 * no bytes.
 */
#include <jni.h>

#define AMR(name) Java_com_baidu_hi_utils_AmrCoder_##name

JNIEXPORT jboolean JNICALL AMR(decodeFile)(JNIEnv *env, jobject self, jstring in, jstring out) { return JNI_FALSE; }
JNIEXPORT void JNICALL AMR(encodeInit)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL AMR(encodeExit)(JNIEnv *env, jobject self) {}
JNIEXPORT jbyteArray JNICALL AMR(encode)(JNIEnv *env, jobject self, jbyteArray lin) { return (*env)->NewByteArray(env, 0); }
