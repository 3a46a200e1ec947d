/*
 * Stand-in for the app's native engine (library "wyse"): the RDP client behind
 * RdpSessionActivity. It does no RDP work and sends nothing. startRDP checks what was set through
 * setRDPParams / setRDGatewayParams / setOptions, asks for missing NLA or gateway credentials
 * through onServerRequestedCredentials, reports the result through connectionStatus, draws one
 * plain frame of the session size through gdi_data and then blocks until rdpDisconnect. Input of
 * the connected session goes to the remote desktop stand-in (stubs/java/stubs/desktop).
 *
 * Status codes are the activity's: 0 connected, -9 disconnected, -2 connection error (empty
 * host, or a host that does not resolve on this machine), -1 bad resolution, -135 gateway not
 * reachable, -6403 authentication failed. Credential types: 0 login, 1 NLA, 2 gateway.
 */
#include <pthread.h>

#include "standin.h"

#define RDP_CONNECTED 0
#define RDP_ERR_RES_INIT (-1)
#define RDP_ERR_CONNECTION (-2)
#define RDP_DISCONNECTED (-9)
#define RDP_TSGW_INVALID (-135)
#define ERR_AUTH_FAILED (-6403)
#define RDP_CLOSE_OK 0

#define CREDENTIALS_NLA 1
#define CREDENTIALS_GW 2
#define LOGIN_PENDING 1 /* notifyRDPLogin answers 0 (entered) or -1 (cancelled) */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;

static struct {
    char *address, *user, *password, *domain, *dir, *shell, *load_balance_info;
    char *gw_host, *gw_user, *gw_password, *gw_domain;
    int width, height, console, auto_keyboard, keyboard_layout;
    int wallpaper, window_drag, menu_animations, themes, font_smoothing, bpp;
    int connection_type, audio_quality, video_boost, graphics;
    unsigned session; /* counts setRDPParams calls: one per connect() */
    unsigned stopped; /* the last session rdpDisconnect / rdpFinalize stopped */
    int connected;
    int login; /* LOGIN_PENDING while a credentials prompt is open, else its answer */
} rdp;

static sn_refs clients = SN_REFS_INIT;
static sn_refs gdi = SN_REFS_INIT;
static sn_refs bitmaps = SN_REFS_INIT;
static sn_refs vchannels = SN_REFS_INIT;
static sn_refs sounds = SN_REFS_INIT;

static int stopping(unsigned session)
{
    return (int) (rdp.stopped - session) >= 0;
}

static void status(JNIEnv *env, jobject thiz, int code)
{
    sn_call_void(env, thiz, "connectionStatus", "(I)V", (jint) code);
}

/*
 * Asks the activity for credentials of the given type and waits for notifyRDPLogin. Returns 0
 * when user and password are there (given before or entered now), -1 when cancelled or the
 * session was stopped, ERR_AUTH_FAILED when the prompt was confirmed without them.
 */
static int credentials(JNIEnv *env, jobject thiz, unsigned session, int type, char **user, char **password, char **domain)
{
    if (!sn_empty(*user) && !sn_empty(*password))
        return 0;
    pthread_mutex_lock(&lock);
    rdp.login = LOGIN_PENDING;
    pthread_mutex_unlock(&lock);

    sn_call_void(env, thiz, "onServerRequestedCredentials", "(I)V", (jint) type);

    pthread_mutex_lock(&lock);
    while (rdp.login == LOGIN_PENDING && !stopping(session))
        pthread_cond_wait(&wake, &lock);
    int answer = rdp.login == LOGIN_PENDING ? -1 : rdp.login;
    rdp.login = 0;
    pthread_mutex_unlock(&lock);
    if (answer != 0)
        return -1;

    free(*user);
    free(*password);
    free(*domain);
    *user = sn_call_str(env, thiz, "getUsername", "(I)Ljava/lang/String;", (jint) type);
    *password = sn_call_str(env, thiz, "getPassword", "(I)Ljava/lang/String;", (jint) type);
    *domain = sn_call_str(env, thiz, "getDomain", "(I)Ljava/lang/String;", (jint) type);
    return (sn_empty(*user) || sn_empty(*password)) ? ERR_AUTH_FAILED : 0;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_startRDP(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    unsigned session = rdp.session;
    char *host = rdp.address ? strdup(rdp.address) : NULL;
    char *user = rdp.user ? strdup(rdp.user) : NULL;
    char *password = rdp.password ? strdup(rdp.password) : NULL;
    char *domain = rdp.domain ? strdup(rdp.domain) : NULL;
    char *gw_host = rdp.gw_host ? strdup(rdp.gw_host) : NULL;
    char *gw_user = rdp.gw_user ? strdup(rdp.gw_user) : NULL;
    char *gw_password = rdp.gw_password ? strdup(rdp.gw_password) : NULL;
    char *gw_domain = rdp.gw_domain ? strdup(rdp.gw_domain) : NULL;
    int width = rdp.width, height = rdp.height;
    pthread_mutex_unlock(&lock);

    /* The address arrives as "host:port". */
    char *colon = host ? strrchr(host, ':') : NULL;
    if (colon)
        *colon = '\0';

    int result = RDP_CLOSE_OK;
    int code;
    if (sn_empty(host)) {
        result = RDP_ERR_CONNECTION;
    } else if (!sn_empty(gw_host) && !sn_resolves(gw_host)) {
        result = RDP_TSGW_INVALID;
    } else if (sn_empty(gw_host) && !sn_resolves(host)) {
        result = RDP_ERR_CONNECTION; /* behind a gateway the host is resolved by the gateway */
    } else if (width <= 0 || height <= 0) {
        result = RDP_ERR_RES_INIT;
    } else if (!sn_empty(gw_host) && (code = credentials(env, thiz, session, CREDENTIALS_GW, &gw_user, &gw_password, &gw_domain)) != 0) {
        result = code == ERR_AUTH_FAILED ? ERR_AUTH_FAILED : RDP_DISCONNECTED;
    } else if (sn_call_int(env, thiz, "nlaEnabled", "()I", 0) == 1
               && (code = credentials(env, thiz, session, CREDENTIALS_NLA, &user, &password, &domain)) != 0) {
        result = code == ERR_AUTH_FAILED ? ERR_AUTH_FAILED : RDP_DISCONNECTED;
    }

    if (result == RDP_CLOSE_OK) {
        pthread_mutex_lock(&lock);
        int stopped = stopping(session);
        rdp.connected = !stopped;
        pthread_mutex_unlock(&lock);
        if (!stopped) {
            status(env, thiz, RDP_CONNECTED);
            sn_draw_frame(env, thiz, width, height, SN_FRAME_COLOR, 1);
            pthread_mutex_lock(&lock);
            while (!stopping(session))
                pthread_cond_wait(&wake, &lock);
            rdp.connected = 0;
            pthread_mutex_unlock(&lock);
        }
        status(env, thiz, RDP_DISCONNECTED);
    } else {
        status(env, thiz, result);
        if (result == RDP_DISCONNECTED)
            result = RDP_CLOSE_OK; /* cancelled at the credentials prompt */
    }

    free(host);
    free(user);
    free(password);
    free(domain);
    free(gw_host);
    free(gw_user);
    free(gw_password);
    free(gw_domain);
    return result;
}

static int connected(void)
{
    pthread_mutex_lock(&lock);
    int result = rdp.connected;
    pthread_mutex_unlock(&lock);
    return result;
}

/* Input of a connected session goes to the remote desktop stand-in (sn_desktop_input). */
JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_processTouch(JNIEnv *env, jobject thiz, jint action, jint x, jint y, jint swap)
{
    if (connected())
        sn_desktop_input(env, thiz, "rdp touch %d %d %d %d", action, x, y, swap);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_processScancode(JNIEnv *env, jobject thiz, jint action, jint code)
{
    if (connected())
        sn_desktop_input(env, thiz, "rdp scancode %d %d", action, code);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_processUnicode(JNIEnv *env, jobject thiz, jint action, jint code)
{
    if (connected())
        sn_desktop_input(env, thiz, "rdp unicode %d %d", action, code);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_cacheClient(JNIEnv *env, jobject thiz)
{
    return sn_keep(env, &clients, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_rdpDisconnect(JNIEnv *env, jobject thiz, jint network_up)
{
    pthread_mutex_lock(&lock);
    rdp.stopped = rdp.session;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_cacheGDI(JNIEnv *env, jobject thiz, jobject bmp, jstring bitmap_lock)
{
    if (bmp == NULL || bitmap_lock == NULL)
        return -1;
    sn_drop(env, &bitmaps, NULL);
    if (sn_keep(env, &bitmaps, bmp) < 0)
        return -1;
    return sn_keep(env, &gdi, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_updateGraphics(JNIEnv *env, jobject thiz, jint video_boost)
{
    pthread_mutex_lock(&lock);
    rdp.graphics = video_boost;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_cacheBitmap(JNIEnv *env, jobject thiz, jobject bmp)
{
    sn_drop(env, &bitmaps, NULL);
    if (bmp)
        sn_keep(env, &bitmaps, bmp);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_cacheVChannel(JNIEnv *env, jobject thiz)
{
    return sn_keep(env, &vchannels, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_freeGDIRefs(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &gdi, thiz);
    sn_drop(env, &bitmaps, NULL);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_freeClientRefs(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &clients, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_freeVChannelRefs(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &vchannels, thiz);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_cacheSound(JNIEnv *env, jobject thiz)
{
    return sn_keep(env, &sounds, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_freeSoundRefs(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &sounds, thiz);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_registerVideoBoost(JNIEnv *env, jobject thiz)
{
    return 0;
}

/* Starts a new session: the next startRDP connects with these values. */
JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_setRDPParams(JNIEnv *env, jobject thiz, jstring address, jstring user, jstring password, jstring domain, jstring dir, jstring shell, jstring load_balance_info)
{
    char *values[] = { sn_str(env, address), sn_str(env, user), sn_str(env, password), sn_str(env, domain),
                       sn_str(env, dir), sn_str(env, shell), sn_str(env, load_balance_info) };
    char **slots[] = { &rdp.address, &rdp.user, &rdp.password, &rdp.domain, &rdp.dir, &rdp.shell, &rdp.load_balance_info };
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 7; i++) {
        free(*slots[i]);
        *slots[i] = values[i];
    }
    /* A gateway is only used when setRDGatewayParams follows. */
    sn_set(&rdp.gw_host, NULL);
    sn_set(&rdp.gw_user, NULL);
    sn_set(&rdp.gw_password, NULL);
    sn_set(&rdp.gw_domain, NULL);
    rdp.session++;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_setRDGatewayParams(JNIEnv *env, jobject thiz, jstring host, jstring user, jstring password, jstring domain)
{
    char *values[] = { sn_str(env, host), sn_str(env, user), sn_str(env, password), sn_str(env, domain) };
    char **slots[] = { &rdp.gw_host, &rdp.gw_user, &rdp.gw_password, &rdp.gw_domain };
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 4; i++) {
        free(*slots[i]);
        *slots[i] = values[i];
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_notifyRDPLogin(JNIEnv *env, jobject thiz, jint answer)
{
    pthread_mutex_lock(&lock);
    if (rdp.login == LOGIN_PENDING) {
        rdp.login = answer == 0 ? 0 : -1;
        pthread_cond_broadcast(&wake);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_setOptions(JNIEnv *env, jobject thiz, jint width, jint height, jint console, jint auto_keyboard, jint keyboard_layout)
{
    pthread_mutex_lock(&lock);
    rdp.width = width;
    rdp.height = height;
    rdp.console = console;
    rdp.auto_keyboard = auto_keyboard;
    rdp.keyboard_layout = keyboard_layout;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_setExperience(JNIEnv *env, jobject thiz, jint wallpaper, jint window_drag, jint menu_animations, jint themes, jint font_smoothing, jint bpp)
{
    pthread_mutex_lock(&lock);
    rdp.wallpaper = wallpaper;
    rdp.window_drag = window_drag;
    rdp.menu_animations = menu_animations;
    rdp.themes = themes;
    rdp.font_smoothing = font_smoothing;
    rdp.bpp = bpp;
    pthread_mutex_unlock(&lock);
}

/* Last call of the activity: stops a session still running and releases everything kept. */
JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_rdpFinalize(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    rdp.stopped = rdp.session;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
    sn_drop(env, &clients, thiz);
    sn_drop(env, &gdi, thiz);
    sn_drop(env, &bitmaps, NULL);
    sn_drop(env, &vchannels, thiz);
    sn_drop(env, &sounds, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_setConnectionType(JNIEnv *env, jobject thiz, jint type)
{
    pthread_mutex_lock(&lock);
    rdp.connection_type = type;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_setAudioQuality(JNIEnv *env, jobject thiz, jint quality)
{
    pthread_mutex_lock(&lock);
    rdp.audio_quality = quality;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_setVideoBoost(JNIEnv *env, jobject thiz, jint on)
{
    pthread_mutex_lock(&lock);
    rdp.video_boost = on;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_getConnectionState(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int state = rdp.connected ? RDP_CONNECTED : RDP_DISCONNECTED;
    pthread_mutex_unlock(&lock);
    return state;
}

/* The stand-in plays no sound. */
JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_RdpSessionActivity_turnAudioOff(JNIEnv *env, jobject thiz)
{
}
