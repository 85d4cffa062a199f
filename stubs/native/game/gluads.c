/* Stand-in for the engine's native-ad (Anzu) side of csdk.gluads.GluAdsNativeBridge: prints what it receives. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

static void print_call(JNIEnv *env, const char *name, jlong nativeData, jstring a, jstring b) {
    const char *ac = a != NULL ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *bc = b != NULL ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    printf("native ads %lld: %s %s %s\n", (long long) nativeData, name, ac != NULL ? ac : "", bc != NULL ? bc : "");
    fflush(stdout);
    if (ac != NULL) (*env)->ReleaseStringUTFChars(env, a, ac);
    if (bc != NULL) (*env)->ReleaseStringUTFChars(env, b, bc);
}

static int sNativeAd; /* the game's native-ad instance */

JNIEXPORT jlong JNICALL Java_csdk_gluads_GluAdsNativeBridge_getNativeData(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) &sNativeAd;
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_initNativeAdImpl(JNIEnv *env, jclass cls, jlong nativeData, jboolean debug, jstring urlScheme) {
    print_call(env, debug ? "initNativeAdImpl debug" : "initNativeAdImpl", nativeData, urlScheme, NULL);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_initAnzuSDK(JNIEnv *env, jclass cls, jstring appId, jstring appKey, jboolean testMode,
        jboolean gdprApplies, jboolean hasConsent, jboolean underAgeUser, jboolean ccpaApplies, jboolean ccpaOptOut) {
    print_call(env, "initAnzuSDK", 0, appId, appKey);
    printf("native ads: test=%d gdpr=%d consent=%d underAge=%d ccpa=%d ccpaOptOut=%d\n", testMode, gdprApplies, hasConsent, underAgeUser, ccpaApplies, ccpaOptOut);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_destroyAnzuSDK(JNIEnv *env, jclass cls) {
    print_call(env, "destroyAnzuSDK", 0, NULL, NULL);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_loadNativeAd(JNIEnv *env, jclass cls, jlong nativeData, jstring placement, jstring json) {
    print_call(env, "loadNativeAd", nativeData, placement, json);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_showNativeAd(JNIEnv *env, jclass cls, jlong nativeData, jstring placement, jstring json) {
    print_call(env, "showNativeAd", nativeData, placement, json);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_discardNativeAd(JNIEnv *env, jclass cls, jlong nativeData, jstring placement) {
    print_call(env, "discardNativeAd", nativeData, placement, NULL);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_pauseAnzu(JNIEnv *env, jclass cls, jlong nativeData) {
    print_call(env, "pauseAnzu", nativeData, NULL, NULL);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_resumeAnzu(JNIEnv *env, jclass cls, jlong nativeData) {
    print_call(env, "resumeAnzu", nativeData, NULL, NULL);
}

JNIEXPORT void JNICALL Java_csdk_gluads_GluAdsNativeBridge_setListener(JNIEnv *env, jclass cls, jlong nativeData, jobject listener) {
    print_call(env, listener != NULL ? "setListener" : "setListener null", nativeData, NULL, NULL);
}
