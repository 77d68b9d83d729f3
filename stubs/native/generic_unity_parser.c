/*
 * Stand-in for generic_unity_parser, the game's native engine, which is not rebuilt here. It holds
 * the activity's three JNI methods alone and reports each call with its arguments through
 * android.util.Log under the tag "generic_unity_parser".
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info,
        (*env)->NewStringUTF(env, "generic_unity_parser"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL
Java_com_lanvovia_genericunityloader_poc_CleanRoomUnityPlayerActivity_nativeSetBatteryTelemetry(
        JNIEnv *env, jclass cls, jint tempTenth, jint pct, jint charging) {
    char message[128];
    snprintf(message, sizeof message, "nativeSetBatteryTelemetry(%d, %d, %d)", tempTenth, pct, charging);
    report(env, message);
}

JNIEXPORT void JNICALL
Java_com_lanvovia_genericunityloader_poc_CleanRoomUnityPlayerActivity_nativeSetGamepadState(
        JNIEnv *env, jclass cls, jint activeDeviceId, jint mask,
        jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat lt, jfloat rt, jfloat hatX, jfloat hatY) {
    char message[256];
    snprintf(message, sizeof message,
        "nativeSetGamepadState(%d, %d, %.3f, %.3f, %.3f, %.3f, %.3f, %.3f, %.3f, %.3f)",
        activeDeviceId, mask, lx, ly, rx, ry, lt, rt, hatX, hatY);
    report(env, message);
}

JNIEXPORT void JNICALL
Java_com_lanvovia_genericunityloader_poc_CleanRoomUnityPlayerActivity_nativeSetGamepadConnection(
        JNIEnv *env, jclass cls, jint connectedCount, jint activeDeviceId, jint vendorId, jint productId,
        jstring gamepadName) {
    const char *name = gamepadName ? (*env)->GetStringUTFChars(env, gamepadName, NULL) : NULL;
    char message[512];
    snprintf(message, sizeof message, "nativeSetGamepadConnection(%d, %d, %d, %d, \"%s\")",
        connectedCount, activeDeviceId, vendorId, productId, name ? name : "");
    if (name) (*env)->ReleaseStringUTFChars(env, gamepadName, name);
    report(env, message);
}
