/*
 * Stand-in for the app's native engine (library "wyse"): virtual channels to the companion
 * (virtualchannel.VirtualChannelWrapper, fileoperations.FileSystem) and the video proxy
 * (VideoActivity, TabletConnectionActivity).
 *
 * The companion is the stand-in stubs/java/stubs/companion/Companion. JingleWrapper's
 * createWyseVirtualChannels (jingle.c) opens the channel to a computer of the roster: from then
 * on isVCWysebConnected() is 1 and getLastInitilizedVirtualURI() that computer's JID, and the
 * pending file operation of the FileSystem kept by registerFileSystem is run (runPendingOp()).
 * While the channel is up:
 *   sendToChannel(channel, msg, seqNo, over)     -> Companion.channel(fileSystem, channel, msg, seqNo)
 *   sendFileChunk(seqNo, chunkId, transId, chunk, over)
 *                                                -> Companion.fileChunk(fileSystem, seqNo, chunkId,
 *                                                   transId, chunk)
 * (ActiveFile passes the sequence number, chunk id and transaction id in that order.) The
 * companion answers through the FileSystem's handleReturned* / receivePrinters methods.
 * clearInitilizedVirtualURI() and a Jingle logout close the channel; sends while it is closed,
 * and sendJsonToChannel, are dropped. There is no video channel (its URI stays null) and no video
 * proxy is started.
 */
#include "wyse.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *channel_uri;

static sn_refs file_systems = SN_REFS_INIT;

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_fileoperations_FileSystem_registerFileSystem(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &file_systems, NULL);
    return sn_keep(env, &file_systems, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_sendJsonToChannel(JNIEnv *env, jobject thiz, jstring json, jint over)
{
}

void wyse_channel_open(JNIEnv *env, const char *uri)
{
    pthread_mutex_lock(&lock);
    sn_set(&channel_uri, uri);
    pthread_mutex_unlock(&lock);
    if (uri == NULL)
        return;
    jobject file_system = sn_kept(env, &file_systems);
    sn_call_void(env, file_system, "runPendingOp", "()V");
    if (file_system)
        (*env)->DeleteLocalRef(env, file_system);
}

static int channel_up(void)
{
    pthread_mutex_lock(&lock);
    int up = channel_uri != NULL;
    pthread_mutex_unlock(&lock);
    return up;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_sendToChannel(JNIEnv *env, jobject thiz, jint channel, jstring msg, jint seq, jint over)
{
    if (!channel_up())
        return;
    jobject file_system = sn_kept(env, &file_systems);
    sn_call_companion(env, thiz, "channel", "(Ljava/lang/Object;ILjava/lang/String;I)V", file_system, channel, msg, seq);
    if (file_system)
        (*env)->DeleteLocalRef(env, file_system);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_clearInitilizedVirtualURI(JNIEnv *env, jobject thiz)
{
    wyse_channel_open(env, NULL);
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_getLastInitilizedVirtualURI(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    char *uri = channel_uri ? strdup(channel_uri) : NULL;
    pthread_mutex_unlock(&lock);
    jstring result = uri ? sn_jstring(env, uri) : NULL;
    free(uri);
    return result;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_clearInitilizedVideoVirtualURI(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_getLastInitilizedVideoVirtualURI(JNIEnv *env, jobject thiz)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_sendFileChunk(JNIEnv *env, jobject thiz, jint seq, jint chunk_id, jint transaction_id, jbyteArray chunk, jint over)
{
    if (!channel_up())
        return;
    jobject file_system = sn_kept(env, &file_systems);
    sn_call_companion(env, thiz, "fileChunk", "(Ljava/lang/Object;III[B)V", file_system, seq, chunk_id, transaction_id, chunk);
    if (file_system)
        (*env)->DeleteLocalRef(env, file_system);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_virtualchannel_VirtualChannelWrapper_isVCWysebConnected(JNIEnv *env, jobject thiz)
{
    return channel_up() ? 1 : 0;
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
