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
 * (status, host id, name, RDP port, VNC port, os-version; see ConnectionManager.save). The jid is
 * the computer's full JID with its resource: the app keeps it and addresses that computer by it.
 *
 * The computers of the roster are the companion stand-in (stubs/java/stubs/companion/Companion):
 *   sendXmpp(jid, json)        -> Companion.xmpp(service, jid, json) when jid is a computer of the
 *                                 roster that is not "offline", or the user's own bare JID (which
 *                                 reaches all of the user's computers); the companion answers through the
 *                                 service's xmppReturn(jid, reply). Other messages are dropped.
 *   createWyseVirtualChannels(jid, shareKey)
 *                              -> 0 and the channel to jid is up (see channels.c) for such a
 *                                 computer, else -1 (not logged in, unknown or offline)
 *   createVideoVirtualChannels -> -1: there is no video proxy.
 * Logout closes the channel and forgets the roster. No tunnel is opened (getCurrentPort: 0).
 */
#include <pthread.h>
#include <strings.h>

#include "wyse.h"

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
    char *roster;       /* the roster file's computers: "<jid>\0" entries, then "\0" */
    char *roster_online; /* per entry, 1 if its presence is not "offline" */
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

/* Keeps the computers of the roster file, then reports each one's presence to the service. */
static void notify_roster(JNIEnv *env)
{
    char *path = sn_property(env, "pocketcloud.roster.file");
    char *roster = path ? sn_read_file(path) : NULL;
    free(path);
    size_t size = roster ? strlen(roster) + 2 : 0;
    char *jids = roster ? calloc(1, size) : NULL, *online = roster ? calloc(1, size) : NULL;
    char **presences = roster ? calloc(size, sizeof(char *)) : NULL;
    size_t used = 0, count = 0;
    char *save = NULL;
    for (char *line = presences ? strtok_r(roster, "\r\n", &save) : NULL; line; line = strtok_r(NULL, "\r\n", &save)) {
        line += strspn(line, " \t");
        if (*line == '\0' || *line == '#')
            continue;
        size_t n = strcspn(line, " \t");
        if (line[n] == '\0')
            continue;
        line[n] = '\0';
        char *presence = line + n + 1;
        presence += strspn(presence, " \t");
        size_t status = strcspn(presence, ", \t");
        if (jids && online) {
            strcpy(jids + used, line);
            used += n + 1;
            online[count] = !(status == 7 && strncasecmp(presence, "offline", 7) == 0);
        }
        presences[count++] = presence;
    }
    /* The service is told with this call's copy: a logout may drop the kept one meanwhile. */
    char *kept_jids = (jids && online) ? malloc(size) : NULL, *kept_online = kept_jids ? malloc(size) : NULL;
    if (kept_online) {
        memcpy(kept_jids, jids, size);
        memcpy(kept_online, online, size);
    }
    pthread_mutex_lock(&lock);
    free(jingle.roster);
    free(jingle.roster_online);
    jingle.roster = kept_online ? kept_jids : NULL;
    jingle.roster_online = kept_online;
    pthread_mutex_unlock(&lock);
    if (!kept_online)
        free(kept_jids);

    jobject service = sn_kept(env, &services);
    const char *jid = jids;
    for (size_t i = 0; service && jids && online && i < count; i++, jid += strlen(jid) + 1) {
        jstring j = sn_jstring(env, jid);
        jstring message = sn_jstring(env, presences[i]);
        sn_call_void(env, service, "presenceNotification", "(Ljava/lang/String;Ljava/lang/String;)V", j, message);
        (*env)->DeleteLocalRef(env, j);
        (*env)->DeleteLocalRef(env, message);
    }
    free(jids);
    free(online);
    free(presences);
    free(roster);
}

/* 1 while logged in and jid is a computer of the roster that is not offline. */
static int roster_online(const char *jid)
{
    int result = 0;
    pthread_mutex_lock(&lock);
    if (jid && jingle.status == LOGGED_IN && jingle.roster && jingle.roster_online) {
        int i = 0;
        for (const char *entry = jingle.roster; *entry && !result; entry += strlen(entry) + 1, i++)
            result = strcmp(entry, jid) == 0 && jingle.roster_online[i];
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* The user's own bare JID: a message to it reaches all of the user's computers. */
static int own_jid(const char *jid)
{
    pthread_mutex_lock(&lock);
    int result = jid && jingle.status == LOGGED_IN && jingle.user && strcasecmp(jingle.user, jid) == 0;
    pthread_mutex_unlock(&lock);
    return result;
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
    sn_set(&jingle.roster, NULL);
    sn_set(&jingle.roster_online, NULL);
    pthread_mutex_unlock(&lock);
    wyse_channel_open(env, NULL);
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
    char *to = sn_str(env, jid);
    int online = roster_online(to) || own_jid(to);
    free(to);
    if (!online)
        return;
    jobject service = sn_kept(env, &services);
    sn_call_companion(env, thiz, "xmpp", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", service, jid, json);
    if (service)
        (*env)->DeleteLocalRef(env, service);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_jingle_JingleWrapper_createWyseVirtualChannels(JNIEnv *env, jobject thiz, jstring peer, jstring thread_id)
{
    char *uri = sn_str(env, peer);
    int online = roster_online(uri);
    if (online)
        wyse_channel_open(env, uri);
    free(uri);
    return online ? 0 : -1;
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
