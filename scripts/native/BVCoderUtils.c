/*
 * Stand-in for the speech encoder wrapper BVCoderUtils (the Java side is the app's own
 * com.baidu.hi.utils.BVCoderUtils; the encoder library BaiduSpeechEncoders stays empty). There is
 * no encoder here: every encode fails (-1) and writes nothing.
 */
#include <jni.h>

#define BV(name) Java_com_baidu_hi_utils_BVCoderUtils_##name

JNIEXPORT void JNICALL BV(initialize)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL BV(release)(JNIEnv *env, jclass c) {}
JNIEXPORT jint JNICALL BV(encode)(JNIEnv *env, jclass c, jbyteArray pcm, jint pcmLen, jbyteArray out,
        jint outLen) { return -1; }
