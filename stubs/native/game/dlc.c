/* Stand-in for the engine's DLC download callback (DLCDownloader.nativeDownloadTaskFinished): prints what it receives (on stderr). */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_nordanix_plugins_dlc_DLCDownloader_nativeDownloadTaskFinished(JNIEnv *env, jclass cls,
        jlong callback, jstring key, jboolean ok) {
    const char *s = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
    fprintf(stderr, "[game] DLCDownloader.nativeDownloadTaskFinished(%lld, %s, %s)\n", (long long) callback,
            s ? s : "null", ok ? "true" : "false");
    if (s) (*env)->ReleaseStringUTFChars(env, key, s);
    fflush(stderr);
}
