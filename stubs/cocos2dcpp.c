/*
 * Stand-in for the game's native library libcocos2dcpp (the cocos2d-x game is not in this
 * repository). It implements the native methods that Java calls, prints each call (flushed) and
 * keeps it until Cocos2dxNativeLog.take() reads it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *calls = NULL;
static size_t calls_len = 0;

static void keep(JNIEnv *env, const char *name, jint code, jstring params) {
    const char *text = params ? (*env)->GetStringUTFChars(env, params, NULL) : "";
    size_t size = strlen(name) + strlen(text) + 32;
    char *line = malloc(size);
    snprintf(line, size, "%s %d %s\n", name, (int) code, text);
    if (params) (*env)->ReleaseStringUTFChars(env, params, text);
    printf("native: %s", line);
    fflush(stdout);
    calls = realloc(calls, calls_len + strlen(line) + 1);
    strcpy(calls + calls_len, line);
    calls_len += strlen(line);
    free(line);
}

JNIEXPORT void JNICALL Java_com_allaria_gamedoithuong_Game_nativeCallIn(
        JNIEnv *env, jobject self, jint functionName, jstring params) {
    keep(env, "nativeCallIn", functionName, params);
}

JNIEXPORT void JNICALL Java_com_allaria_social_FacebookInterface_nativeCallback(
        JNIEnv *env, jclass cls, jint cbIndex, jstring outputString) {
    keep(env, "nativeCallback", cbIndex, outputString);
}

JNIEXPORT jstring JNICALL Java_org_cocos2dx_lib_Cocos2dxNativeLog_take(JNIEnv *env, jclass cls) {
    jstring taken = (*env)->NewStringUTF(env, calls ? calls : "");
    free(calls);
    calls = NULL;
    calls_len = 0;
    return taken;
}
