/*
 * Stand-in for the speech encoder wrapper BVCoderUtils (the Java side is the app's own
 * com.baidu.hi.utils.BVCoderUtils; the encoder library BaiduSpeechEncoders stays empty). There is
 * no BV encoder here: encode hands the 16-bit PCM on unchanged, as many bytes as fit in the output.
 */
#include <jni.h>

#define BV(name) Java_com_baidu_hi_utils_BVCoderUtils_##name

JNIEXPORT void JNICALL BV(initialize)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL BV(release)(JNIEnv *env, jclass c) {}
JNIEXPORT jint JNICALL BV(encode)(JNIEnv *env, jclass c, jbyteArray pcm, jint pcmLen, jbyteArray out,
        jint outLen) {
    jint n = pcmLen < outLen ? pcmLen : outLen;
    jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, in);
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    return n;
}
