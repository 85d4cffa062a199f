/* Stand-in for the engine's social callbacks (Cocos2dAFacebook natives): prints what they receive (on stderr). */
#include <jni.h>
#include <stdio.h>

static void print_str(JNIEnv *env, const char *name, jstring data, const char *tail) {
    const char *s = data ? (*env)->GetStringUTFChars(env, data, NULL) : NULL;
    fprintf(stderr, "[game] Cocos2dAFacebook.%s(%s%s)\n", name, s ? s : "null", tail);
    if (s) (*env)->ReleaseStringUTFChars(env, data, s);
    fflush(stderr);
}

#define FB(name) Java_com_nordanix_plugins_asocial_Cocos2dAFacebook_##name

JNIEXPORT void JNICALL FB(loginCompleted)(JNIEnv *env, jobject self, jstring data, jboolean autoLogin) {
    print_str(env, "loginCompleted", data, autoLogin ? ", auto" : "");
}

JNIEXPORT void JNICALL FB(userDataOk)(JNIEnv *env, jobject self, jstring data, jboolean autoLogin) {
    print_str(env, "userDataOk", data, autoLogin ? ", auto" : "");
}

JNIEXPORT void JNICALL FB(userDataFail)(JNIEnv *env, jobject self) {
    fprintf(stderr, "[game] Cocos2dAFacebook.userDataFail()\n");
    fflush(stderr);
}

JNIEXPORT void JNICALL FB(friendsDataOk)(JNIEnv *env, jobject self, jstring data, jboolean autoLogin) {
    print_str(env, "friendsDataOk", data, autoLogin ? ", auto" : "");
}

JNIEXPORT void JNICALL FB(friendsDataFail)(JNIEnv *env, jobject self) {
    fprintf(stderr, "[game] Cocos2dAFacebook.friendsDataFail()\n");
    fflush(stderr);
}

JNIEXPORT void JNICALL FB(logoutCompleted)(JNIEnv *env, jobject self) {
    fprintf(stderr, "[game] Cocos2dAFacebook.logoutCompleted()\n");
    fflush(stderr);
}

JNIEXPORT void JNICALL FB(postStoryCompleted)(JNIEnv *env, jobject self, jstring data) {
    print_str(env, "postStoryCompleted", data, "");
}

JNIEXPORT void JNICALL FB(sendInviteCompleted)(JNIEnv *env, jobject self, jstring data, jobjectArray ids) {
    print_str(env, "sendInviteCompleted", data, ids ? ", ids:" : ", ids: null");
    jsize n = ids ? (*env)->GetArrayLength(env, ids) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring id = (jstring) (*env)->GetObjectArrayElement(env, ids, i);
        print_str(env, "sendInviteCompleted  id", id, "");
    }
}
