/*
 * Stand-in for the app's native engine (library "wyse"): the VMware View broker client behind
 * ViewEditActivity and ViewConnectActivity. There is no broker; the answers come from what was
 * typed, so the View path goes on into an RDP session:
 *   getDomains(url)        -> one domain, the server name of the url in upper case (return 1);
 *                             an empty server, or one that does not resolve here, gives -1
 *                             (the screens' "could not get domains" error)
 *   getDesktops(u, p, d)   -> one desktop, "<user>-desktop" (return 0); empty user or password
 *                             gives 1 (login failed), no domains fetched before gives -1
 *   getHostByName(desktop) -> 0 for that desktop, then getConnectionInfo() is
 *                             "<server>:3389;<user>;<password>;<domain>"; else -1
 * ViewEditActivity also gets the lists through fill_domains / fill_desktops (";"-separated).
 */
#include <ctype.h>
#include <pthread.h>

#include "standin.h"

#define VIEW_ERROR (-1)
#define VIEW_LOGIN_FAILED 1
#define VIEW_RSA_DENIED 6
#define RDP_PORT 3389

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct {
    char *server, *domains, *user, *password, *domain, *desktops, *connection_info;
} broker;

static sn_refs edits = SN_REFS_INIT;
static sn_refs connects = SN_REFS_INIT;

/* The host part of "scheme://host:port/path" (or of "host:port"). */
static char *server_of(const char *url)
{
    if (url == NULL)
        return NULL;
    const char *start = strstr(url, "://");
    start = start ? start + 3 : url;
    size_t n = strcspn(start, ":/?#");
    char *host = malloc(n + 1);
    if (host) {
        memcpy(host, start, n);
        host[n] = '\0';
    }
    return host;
}

static jint get_domains(JNIEnv *env, jobject thiz, jstring url)
{
    char *u = sn_str(env, url);
    char *server = server_of(u);
    free(u);
    if (sn_empty(server) || !sn_resolves(server)) {
        free(server);
        return VIEW_ERROR;
    }
    char *domains = strdup(server);
    for (char *c = domains; *c; c++)
        *c = (char) toupper((unsigned char) *c);

    pthread_mutex_lock(&lock);
    free(broker.server);
    broker.server = server;
    sn_set(&broker.domains, domains);
    pthread_mutex_unlock(&lock);

    jstring list = (*env)->NewStringUTF(env, domains);
    sn_call_void(env, thiz, "fill_domains", "(Ljava/lang/String;)V", list); /* ViewEditActivity only */
    free(domains);
    return 1;
}

static jint get_desktops(JNIEnv *env, jobject thiz, jstring uname, jstring upass, jstring udomain)
{
    char *user = sn_str(env, uname), *password = sn_str(env, upass), *domain = sn_str(env, udomain);
    jint result = 0;
    char *desktops = NULL;
    pthread_mutex_lock(&lock);
    if (broker.server == NULL) {
        result = VIEW_ERROR;
    } else if (sn_empty(user) || sn_empty(password)) {
        result = VIEW_LOGIN_FAILED;
    } else {
        desktops = malloc(strlen(user) + sizeof "-desktop");
        if (desktops)
            sprintf(desktops, "%s-desktop", user);
        sn_set(&broker.user, user);
        sn_set(&broker.password, password);
        sn_set(&broker.domain, domain ? domain : "");
        sn_set(&broker.desktops, desktops);
    }
    pthread_mutex_unlock(&lock);

    if (desktops) {
        jstring list = (*env)->NewStringUTF(env, desktops);
        sn_call_void(env, thiz, "fill_desktops", "(Ljava/lang/String;)V", list); /* ViewEditActivity only */
    }
    free(desktops);
    free(user);
    free(password);
    free(domain);
    return result;
}

/* Ends the broker session: the desktops and connection info are gone, the server stays. */
static void logout(void)
{
    pthread_mutex_lock(&lock);
    sn_set(&broker.user, NULL);
    sn_set(&broker.password, NULL);
    sn_set(&broker.domain, NULL);
    sn_set(&broker.desktops, NULL);
    sn_set(&broker.connection_info, NULL);
    pthread_mutex_unlock(&lock);
}

/* There is no RSA server: any passcode that was entered passes. */
static jint passcode(JNIEnv *env, jstring code)
{
    char *c = sn_str(env, code);
    jint result = sn_empty(c) ? VIEW_RSA_DENIED : 1;
    free(c);
    return result;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewConnectActivity_cacheView(JNIEnv *env, jobject thiz)
{
    return sn_keep(env, &connects, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_ViewConnectActivity_freeViewRefs(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &connects, thiz);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewConnectActivity_getDomains(JNIEnv *env, jobject thiz, jstring url)
{
    return get_domains(env, thiz, url);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewConnectActivity_getDesktops(JNIEnv *env, jobject thiz, jstring uname, jstring upass, jstring domain)
{
    return get_desktops(env, thiz, uname, upass, domain);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewConnectActivity_getHostByName(JNIEnv *env, jobject thiz, jstring name)
{
    char *desktop = sn_str(env, name);
    jint result = VIEW_ERROR;
    pthread_mutex_lock(&lock);
    sn_set(&broker.connection_info, NULL);
    if (broker.desktops && desktop && strcmp(desktop, broker.desktops) == 0) {
        size_t n = strlen(broker.server) + strlen(broker.user) + strlen(broker.password) + strlen(broker.domain) + 16;
        broker.connection_info = malloc(n);
        if (broker.connection_info) {
            snprintf(broker.connection_info, n, "%s:%d;%s;%s;%s", broker.server, RDP_PORT, broker.user, broker.password, broker.domain);
            result = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    free(desktop);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_ViewConnectActivity_getConnectionInfo(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    char *info = broker.connection_info ? strdup(broker.connection_info) : NULL;
    pthread_mutex_unlock(&lock);
    jstring result = info ? (*env)->NewStringUTF(env, info) : NULL;
    free(info);
    return result;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewConnectActivity_rsaLogin(JNIEnv *env, jobject thiz, jstring uname, jstring code)
{
    return passcode(env, code);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewConnectActivity_nextTokenLogin(JNIEnv *env, jobject thiz, jstring code)
{
    return passcode(env, code);
}

/* Every request answers at once, so there is nothing running to stop. */
JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewConnectActivity_stopConnection(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_ViewConnectActivity_storeSessionCertificate(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_ViewConnectActivity_viewLogout(JNIEnv *env, jobject thiz)
{
    logout();
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_getDomains(JNIEnv *env, jobject thiz, jstring url)
{
    return get_domains(env, thiz, url);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_getDesktops(JNIEnv *env, jobject thiz, jstring uname, jstring upass, jstring domain)
{
    return get_desktops(env, thiz, uname, upass, domain);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_cacheView(JNIEnv *env, jobject thiz)
{
    return sn_keep(env, &edits, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_freeViewRefs(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &edits, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_viewLogout(JNIEnv *env, jobject thiz)
{
    logout();
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_stopConnection(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_rsaLogin(JNIEnv *env, jobject thiz, jstring uname, jstring code)
{
    return passcode(env, code);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_nextTokenLogin(JNIEnv *env, jobject thiz, jstring code)
{
    return passcode(env, code);
}
