/*
 * Stand-in for the app's native engine (library "wyse"): start-up of the JNI layer
 * (SplashActivity.loadJNI / unloadJNI). Nothing is cached at start; every other native
 * initialises itself when first called.
 */
#include "standin.h"

static int loaded;

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_SplashActivity_loadJNI(JNIEnv *env, jobject thiz)
{
    loaded = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_SplashActivity_unloadJNI(JNIEnv *env, jobject thiz)
{
    loaded = 0;
}
