/*
 * Stand-in for the Halo library (loaded by com.welletro.halo.DWAuth): CCM sign-in and the CCM
 * connection list. There is no CCM server; answers go through DWAuth's callbacks before the
 * request returns DWStatus_INPROGRESS:
 *   authenticate(server, email, password) -> authenticateCallback: DWStatus_AUTH_INVALID when
 *                                            email or password is empty, else DWStatus_SUCCESS
 *   getPocketCloudConnectionList()        -> PocketCloudConnecionsListCallback: AUTH_INVALID when
 *                                            not signed in, else SUCCESS with the list
 * The list is the content of the file named by the system property pocketcloud.ccm.file, in the
 * server's JSON that DWAuth.parseList reads:
 *   [{"configurationItems":[{"itemKey":"full address","itemValue":"host","valueType":1}, ...]}]
 * (valueType 1 string, 2 int, 3 bool); with no such file the list is empty ("[]").
 * The sign-in outlives DWAuth instances (as a stored session would) until deauthenticate.
 * The helpers (NativeHttpClient, NetworkService, SchedulerManager, DeviceUtils, FileManager) only
 * initialise: the stand-in makes no requests and schedules nothing.
 */
#include <pthread.h>

#include "standin.h"

#define DWStatus_SUCCESS 0
#define DWStatus_INPROGRESS 5001
#define DWStatus_AUTH_INVALID 5004
#define DWStatus_API_NOT_IMPLEMENTED 5016

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int authenticated;
static sn_refs auths = SN_REFS_INIT;

JNIEXPORT jint JNICALL Java_com_welletro_halo_DWAuth_authenticate(JNIEnv *env, jobject thiz, jstring server, jstring email, jstring password)
{
    char *e = sn_str(env, email), *p = sn_str(env, password);
    int ok = !sn_empty(e) && !sn_empty(p);
    free(e);
    free(p);
    pthread_mutex_lock(&lock);
    authenticated = ok;
    pthread_mutex_unlock(&lock);

    jstring response = (*env)->NewStringUTF(env, ok ? "" : "Email address and password are required.");
    sn_call_void(env, thiz, "authenticateCallback", "(ILjava/lang/String;)V",
                 (jint) (ok ? DWStatus_SUCCESS : DWStatus_AUTH_INVALID), response);
    return DWStatus_INPROGRESS;
}

JNIEXPORT jint JNICALL Java_com_welletro_halo_DWAuth_isAuthenticated(JNIEnv *env, jobject thiz, jboolean stored)
{
    pthread_mutex_lock(&lock);
    int ok = authenticated;
    pthread_mutex_unlock(&lock);
    return ok ? DWStatus_SUCCESS : DWStatus_AUTH_INVALID;
}

JNIEXPORT jint JNICALL Java_com_welletro_halo_DWAuth_deauthenticate(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    authenticated = 0;
    pthread_mutex_unlock(&lock);
    return DWStatus_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_welletro_halo_DWAuth_getPocketCloudConnectionList(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int ok = authenticated;
    pthread_mutex_unlock(&lock);

    jstring servers = NULL, response;
    if (ok) {
        char *path = sn_property(env, "pocketcloud.ccm.file");
        char *list = sn_read_file(path);
        free(path);
        servers = sn_jstring(env, list ? list : "[]");
        free(list);
        response = (*env)->NewStringUTF(env, "");
    } else {
        response = (*env)->NewStringUTF(env, "Not signed in.");
    }
    sn_call_void(env, thiz, "PocketCloudConnecionsListCallback", "(ILjava/lang/String;Ljava/lang/String;)V",
                 (jint) (ok ? DWStatus_SUCCESS : DWStatus_AUTH_INVALID), servers, response);
    return DWStatus_INPROGRESS;
}

JNIEXPORT jint JNICALL Java_com_welletro_halo_DWAuth_cache(JNIEnv *env, jobject thiz)
{
    return sn_keep(env, &auths, thiz);
}

JNIEXPORT jint JNICALL Java_com_welletro_halo_DWAuth_nativeInit(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_welletro_halo_DWAuth_nativeRelease(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &auths, thiz);
}

/* The library's self-test hook: the stand-in has no tests to run. */
JNIEXPORT jint JNICALL Java_com_welletro_halo_DWAuth_runAlltests(JNIEnv *env, jobject thiz, jstring conf_path)
{
    return DWStatus_API_NOT_IMPLEMENTED;
}

JNIEXPORT jint JNICALL Java_com_welletro_halo_httpmon_NativeHttpClient_cache(JNIEnv *env, jclass cls)
{
    return 0;
}

/* Answers to HTTP requests; the stand-in never makes one. */
JNIEXPORT void JNICALL Java_com_welletro_halo_httpmon_NativeHttpClient_httpCalback(JNIEnv *env, jobject thiz, jint id, jint error, jint status, jstring body, jlong delegate)
{
}

JNIEXPORT jint JNICALL Java_com_welletro_halo_netmon_NetworkService_initNetworkService(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_welletro_halo_netmon_NetworkService_onNetworkStateChange(JNIEnv *env, jclass cls, jint type, jint state)
{
}

/* Scheduled jobs; the stand-in schedules none. */
JNIEXPORT void JNICALL Java_com_welletro_halo_scheduler_SchedulerManager_runCallback(JNIEnv *env, jobject thiz, jlong id, jlong delegate, jlong param)
{
}

JNIEXPORT jint JNICALL Java_com_welletro_halo_utils_DeviceUtils_cache(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welletro_halo_utils_FileManager_init(JNIEnv *env, jclass cls)
{
    return 0;
}
