/*
 * Stand-in for the app's native engine (library "wyse"): virtual channels to the companion
 * (virtualchannel.VirtualChannelWrapper, fileoperations.FileSystem) and the video proxy
 * (VideoActivity, TabletConnectionActivity). No companion is connected: channels report "not
 * connected", carry no URI and drop what is sent; no video proxy is started.
 */
#include "standin.h"

static sn_refs file_systems = SN_REFS_INIT;

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_fileoperations_FileSystem_registerFileSystem(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &file_systems, NULL);
    return sn_keep(env, &file_systems, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_sendJsonToChannel(JNIEnv *env, jobject thiz, jstring json, jint over)
{
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_sendToChannel(JNIEnv *env, jobject thiz, jint channel, jstring msg, jint seq, jint over)
{
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_clearInitilizedVirtualURI(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_getLastInitilizedVirtualURI(JNIEnv *env, jobject thiz)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_clearInitilizedVideoVirtualURI(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_getLastInitilizedVideoVirtualURI(JNIEnv *env, jobject thiz)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_sendFileChunk(JNIEnv *env, jobject thiz, jint chunk_id, jint transaction_id, jint length, jbyteArray chunk, jint over)
{
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_isVCWysebConnected(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_TabletConnectionActivity_startVideoProxy(JNIEnv *env, jobject thiz, jint i)
{
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_VideoActivity_getConnectedFd(JNIEnv *env, jobject thiz)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_VideoActivity_getConnectedPort(JNIEnv *env, jobject thiz)
{
    return -1;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_VideoActivity_registerVideoBoost(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_VideoActivity_StartProxy(JNIEnv *env, jobject thiz, jint port)
{
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_VideoActivity_StopProxy(JNIEnv *env, jobject thiz)
{
}
