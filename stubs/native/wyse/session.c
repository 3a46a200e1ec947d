/*
 * Stand-in for the app's native engine (library "wyse"): natives shared by the RDP and VNC
 * session screens (session.AbstractSessionActivity, session.SessionDrawingView). The bitmap
 * natives fastCopyRect / fastFillRect live in the "jnigraphics" stand-in.
 */
#include "standin.h"

static sn_refs sessions = SN_REFS_INIT;

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_session_AbstractSessionActivity_cacheSession(JNIEnv *env, jobject thiz)
{
    return sn_keep(env, &sessions, thiz);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_session_AbstractSessionActivity_freeCachedSession(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &sessions, thiz);
    return 0;
}

/* The stand-in server has no multi-touch input. */
JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_session_AbstractSessionActivity_rdpIsMultiTouchSuppotedOnRemoteServer(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_session_AbstractSessionActivity_rdpInitMultiTouch(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_session_AbstractSessionActivity_rdpSendTouchFrameWithContacts(JNIEnv *env, jobject thiz, jintArray ids, jintArray x, jintArray y)
{
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_session_SessionDrawingView_rdpSendTouchFrameWithContacts(JNIEnv *env, jobject thiz)
{
}
