/*
 * Stand-in for the log encryption library logencrypt (the Java side is the app's own
 * com.baidu.hi.utils.LogEncryptUtil): no cipher here, a line is returned as it was given.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_baidu_hi_utils_LogEncryptUtil_getLogEncryptString(JNIEnv *env, jobject self,
        jstring src) { return src; }
