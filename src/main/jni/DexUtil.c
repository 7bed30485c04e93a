/*
 * DexUtil's native part: the names of the SDK core's classes and the raw bytes of an asset.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_lyn_com_sdklib_DexUtil_getSDKCoreName(JNIEnv *env, jclass clz) {
    return (*env)->NewStringUTF(env, "lyn.com.sdklib.SdkManager");
}

JNIEXPORT jstring JNICALL Java_lyn_com_sdklib_DexUtil_getU3dNotifyName(JNIEnv *env, jclass clz) {
    return (*env)->NewStringUTF(env, "lyn.com.sdklib.U3dNotify");
}

/* Reads the whole asset through AssetManager.open and returns its bytes as they are. */
JNIEXPORT jbyteArray JNICALL Java_lyn_com_sdklib_DexUtil_readFromAssets(JNIEnv *env, jclass clz, jobject am, jstring fileName) {
    jclass amClz = (*env)->GetObjectClass(env, am);
    jobject in = (*env)->CallObjectMethod(env, am,
            (*env)->GetMethodID(env, amClz, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), fileName);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass inClz = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, inClz, "read", "([B)I");
    jclass outClz = (*env)->FindClass(env, "java/io/ByteArrayOutputStream");
    jobject out = (*env)->NewObject(env, outClz, (*env)->GetMethodID(env, outClz, "<init>", "()V"));
    jmethodID write = (*env)->GetMethodID(env, outClz, "write", "([BII)V");
    jbyteArray buf = (*env)->NewByteArray(env, 8192);
    jint len;
    while ((len = (*env)->CallIntMethod(env, in, read, buf)) > 0) {
        (*env)->CallVoidMethod(env, out, write, buf, 0, len);
    }
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, inClz, "close", "()V"));
    return (jbyteArray) (*env)->CallObjectMethod(env, out,
            (*env)->GetMethodID(env, outClz, "toByteArray", "()[B"));
}
