/* Stand-in for the engine's app-tracking callbacks (NativeAppTrackingListener): prints what it receives. */
#include <jni.h>
#include <stdio.h>

static void print_string_field(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    jstring value = (jstring) (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
    const char *chars = value != NULL ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    printf(" %s=%s", name, chars != NULL ? chars : "null");
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

JNIEXPORT void JNICALL Java_csdk_gluapptracking_NativeAppTrackingListener_onDeepLinkEvent(JNIEnv *env, jclass klass, jlong nativeData, jobject event) {
    jclass cls = (*env)->GetObjectClass(env, event);
    printf("native app tracking %lld: onDeepLinkEvent", (long long) nativeData);
    print_string_field(env, event, cls, "deepLink");
    print_string_field(env, event, cls, "passThrough");
    printf(" isDeferred=%d\n", (int) (*env)->GetBooleanField(env, event, (*env)->GetFieldID(env, cls, "isDeferred", "Z")));
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_csdk_gluapptracking_NativeAppTrackingListener_destroy(JNIEnv *env, jclass klass, jlong nativeData) {
    printf("native app tracking %lld: destroy\n", (long long) nativeData);
    fflush(stdout);
}
