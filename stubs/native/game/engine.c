/* Stand-in for the game engine's library: loaded by the PFNativeActivity stand-in; the other files here add its JNI callbacks. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    printf("[game] engine library loaded\n");
    fflush(stdout);
    return JNI_VERSION_1_6;
}
