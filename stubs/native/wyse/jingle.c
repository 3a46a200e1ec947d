/*
 * Stand-in for the app's native engine (library "wyse"): the Google Talk / Jingle client behind
 * jingle.JingleWrapper, reporting to the services.AutoDiscovery service kept by
 * cacheJingleServiceRef. There is no XMPP server:
 *   jingleInit(user, password) -> LOGIN_FAILED (-2) when either is empty, else LOGIN_SUCCESS (0)
 *                                 and the presences of the roster file, if a run gives one
 *   jingleLogout()             -> LOGOUT_SUCCESS (-1) when logged in
 *   getStatus()                -> LOGGED_IN (2) after a successful login, else LOGGED_OUT (3)
 * It never reports GOOGLE_SERVER_FAILED (3) or JINGLE_NETWORK_FAILED (7): those make the Java side
 * log in again at once.
 *
 * Roster file: the path in the system property pocketcloud.roster.file (none by default). Each
 * line that is not empty and does not start with '#' is "<jid> <presence>", the presence being
 * the comma-separated text a companion sends, e.g.
 *   office@example.com/pc1 online, 00:11:22:33:44:55, Office PC, 3389, 5900, win-2.0.14
 * (status, host id, name, RDP port, VNC port, os-version; see ConnectionManager.save).
 *
 * There is no companion, so no virtual channel is ever set up (create*VirtualChannels: -1), XMPP
 * messages are dropped and no tunnel is opened (getCurrentPort: 0).
 */
#include <pthread.h>

#include "standin.h"

#define LOGGED_IN 2
#define LOGGED_OUT 3

#define LOGIN_SUCCESS 0
#define LOGOUT_SUCCESS (-1)
#define LOGIN_FAILED (-2)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct {
    int status;
    char *user, *password;
    char *peer, *host_id, *name, *tab_name;
    int is_vnc, port, licensed;
} jingle = { .status = LOGGED_OUT };

static sn_refs services = SN_REFS_INIT;

static void notify_status(JNIEnv *env, int type, const char *jids, const char *message)
{
    jobject service = sn_kept(env, &services);
    if (service == NULL)
        return;
    jstring j = jids ? (*env)->NewStringUTF(env, jids) : NULL;
    jstring m = message ? (*env)->NewStringUTF(env, message) : NULL;
    sn_call_void(env, service, "statusNotification", "(ILjava/lang/String;Ljava/lang/String;)V", (jint) type, j, m);
}

static void notify_roster(JNIEnv *env)
{
    jobject service = sn_kept(env, &services);
    char *path = sn_property(env, "pocketcloud.roster.file");
    char *roster = (service && path) ? sn_read_file(path) : NULL;
    free(path);
    if (roster == NULL)
        return;
    char *save = NULL;
    for (char *line = strtok_r(roster, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        line += strspn(line, " \t");
        if (*line == '\0' || *line == '#')
            continue;
        size_t n = strcspn(line, " \t");
        if (line[n] == '\0')
            continue;
        line[n] = '\0';
        char *presence = line + n + 1;
        presence += strspn(presence, " \t");
        jstring jid = sn_jstring(env, line);
        jstring message = sn_jstring(env, presence);
        sn_call_void(env, service, "presenceNotification", "(Ljava/lang/String;Ljava/lang/String;)V", jid, message);
        (*env)->DeleteLocalRef(env, jid);
        (*env)->DeleteLocalRef(env, message);
    }
    free(roster);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_jingleInit(JNIEnv *env, jobject thiz, jstring username, jstring password)
{
    char *user = sn_str(env, username), *pass = sn_str(env, password);
    int ok = !sn_empty(user) && !sn_empty(pass);
    pthread_mutex_lock(&lock);
    jingle.status = ok ? LOGGED_IN : LOGGED_OUT;
    sn_set(&jingle.user, ok ? user : NULL);
    sn_set(&jingle.password, ok ? pass : NULL);
    pthread_mutex_unlock(&lock);

    notify_status(env, ok ? LOGIN_SUCCESS : LOGIN_FAILED, user, pass);
    if (ok)
        notify_roster(env);
    free(user);
    free(pass);
    return ok ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_jingleLogout(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int was_logged_in = jingle.status == LOGGED_IN;
    jingle.status = LOGGED_OUT;
    sn_set(&jingle.user, NULL);
    sn_set(&jingle.password, NULL);
    pthread_mutex_unlock(&lock);
    if (was_logged_in)
        notify_status(env, LOGOUT_SUCCESS, NULL, NULL);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_getStatus(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int status = jingle.status;
    pthread_mutex_unlock(&lock);
    return status;
}

static jstring current(JNIEnv *env, char **field)
{
    pthread_mutex_lock(&lock);
    char *value = *field ? strdup(*field) : NULL;
    pthread_mutex_unlock(&lock);
    jstring result = value ? (*env)->NewStringUTF(env, value) : NULL;
    free(value);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_getLoginJID(JNIEnv *env, jobject thiz)
{
    return current(env, &jingle.user);
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_getCurrentUsername(JNIEnv *env, jobject thiz)
{
    return current(env, &jingle.user);
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_getCurrentPassword(JNIEnv *env, jobject thiz)
{
    return current(env, &jingle.password);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_getCurrentPort(JNIEnv *env, jclass cls)
{
    return 0;
}

/* Kept for the tunnel a real engine would open to that computer; callers pass
 * (full JID, host id, name, isVNC, port, port as text, licensed). */
JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_setConnectionInfo(JNIEnv *env, jobject thiz, jstring peer, jstring host_id, jstring name, jint is_vnc, jint port, jstring tab_name, jint licensed)
{
    char *values[] = { sn_str(env, peer), sn_str(env, host_id), sn_str(env, name), sn_str(env, tab_name) };
    char **slots[] = { &jingle.peer, &jingle.host_id, &jingle.name, &jingle.tab_name };
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 4; i++) {
        free(*slots[i]);
        *slots[i] = values[i];
    }
    jingle.is_vnc = is_vnc;
    jingle.port = port;
    jingle.licensed = licensed;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_sendXmpp(JNIEnv *env, jobject thiz, jstring jid, jstring json)
{
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_createWyseVirtualChannels(JNIEnv *env, jobject thiz, jstring peer, jstring thread_id)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_createVideoVirtualChannels(JNIEnv *env, jobject thiz, jstring peer)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_services_AutoDiscovery_cacheJingleServiceRef(JNIEnv *env, jobject thiz)
{
    return sn_keep(env, &services, thiz);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_services_AutoDiscovery_freeJingleServiceRefs(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &services, thiz);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ConnectionListActivity_freeJingleRefs(JNIEnv *env, jobject thiz)
{
    return 0;
}
