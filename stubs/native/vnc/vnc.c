/*
 * Stand-in for the app's native engine (library "vnc"): the VNC client behind vnc.VncWrapper and
 * VncSessionActivity. It does no VNC work and sends nothing. connect() checks what configure()
 * kept: an empty host or one that does not resolve on this machine fails through
 * connectionFailed(), an empty password through disconnected() with the error "Authentication
 * failed" (the screen then asks for credentials). Otherwise the stand-in server announces a
 * 1024x768 desktop through updateResolution(), draws one plain frame through gdi_data() (the
 * first frame is what marks the session connected) and blocks until disconnect(), then reports
 * disconnected(). Input of the connected session goes to the remote desktop stand-in
 * (stubs/java/stubs/desktop).
 */
#include <pthread.h>

#include "standin.h"

#define DESKTOP_WIDTH 1024
#define DESKTOP_HEIGHT 768

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;

static struct {
    char *host, *user, *password;
    int port;
    unsigned session; /* counts configure calls: one per connection */
    unsigned stopped; /* the last session disconnect() stopped */
    int connected, graphics;
    char *error;
} vnc = { .graphics = 1 };

static int stopping(unsigned session)
{
    return (int) (vnc.stopped - session) >= 0;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_vnc_VncWrapper_configure(JNIEnv *env, jobject thiz, jstring host, jint port, jstring username, jstring password)
{
    char *h = sn_str(env, host), *u = sn_str(env, username), *p = sn_str(env, password);
    pthread_mutex_lock(&lock);
    free(vnc.host);
    free(vnc.user);
    free(vnc.password);
    vnc.host = h;
    vnc.user = u;
    vnc.password = p;
    vnc.port = port;
    sn_set(&vnc.error, NULL);
    vnc.session++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_vnc_VncWrapper_connect(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    unsigned session = vnc.session;
    char *host = vnc.host ? strdup(vnc.host) : NULL;
    int port = vnc.port;
    int no_password = sn_empty(vnc.password);
    pthread_mutex_unlock(&lock);

    if (!sn_resolves(host)) {
        char error[512];
        snprintf(error, sizeof error, "Unable to connect to VNC server %s:%d", host ? host : "", port);
        pthread_mutex_lock(&lock);
        sn_set(&vnc.error, error);
        pthread_mutex_unlock(&lock);
        sn_call_void(env, thiz, "connectionFailed", "()V");
    } else if (no_password) {
        pthread_mutex_lock(&lock);
        sn_set(&vnc.error, "Authentication failed");
        pthread_mutex_unlock(&lock);
        sn_call_void(env, thiz, "disconnected", "()V");
    } else {
        sn_call_void(env, thiz, "updateResolution", "(II)V", (jint) DESKTOP_WIDTH, (jint) DESKTOP_HEIGHT);
        pthread_mutex_lock(&lock);
        int stopped = stopping(session);
        vnc.connected = !stopped;
        pthread_mutex_unlock(&lock);
        if (!stopped) {
            sn_draw_frame(env, thiz, DESKTOP_WIDTH, DESKTOP_HEIGHT, SN_FRAME_COLOR, 0);
            pthread_mutex_lock(&lock);
            while (!stopping(session))
                pthread_cond_wait(&wake, &lock);
            vnc.connected = 0;
            pthread_mutex_unlock(&lock);
        }
        sn_call_void(env, thiz, "disconnected", "()V");
    }
    free(host);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_vnc_VncWrapper_disconnect(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    vnc.stopped = vnc.session;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_vnc_VncWrapper_isDrawing(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int drawing = vnc.connected && vnc.graphics;
    pthread_mutex_unlock(&lock);
    return drawing;
}

/* Frames go through the wrapper's own colour buffer; there is no separate image to cache. */
JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_vnc_VncWrapper_cacheGDI(JNIEnv *env, jobject thiz, jint image_id)
{
    return 0;
}

static int connected(void)
{
    pthread_mutex_lock(&lock);
    int result = vnc.connected;
    pthread_mutex_unlock(&lock);
    return result;
}

/* Input of a connected session goes to the remote desktop stand-in (sn_desktop_input). */
JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_vnc_VncWrapper_processTouch(JNIEnv *env, jobject thiz, jint buttons, jint x, jint y)
{
    if (connected())
        sn_desktop_input(env, thiz, "vnc pointer %d %d %d", buttons, x, y);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_vnc_VncWrapper_sendKeyEvent(JNIEnv *env, jobject thiz, jint key, jint state)
{
    if (connected())
        sn_desktop_input(env, thiz, "vnc key %d %d", key, state);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_vnc_VncWrapper_updateGraphics(JNIEnv *env, jobject thiz, jint on)
{
    pthread_mutex_lock(&lock);
    vnc.graphics = on;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_vnc_VncWrapper_hasError(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int has = vnc.error != NULL;
    pthread_mutex_unlock(&lock);
    return has;
}

/* Back from the background: the screen is sent again. */
JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_vnc_VncWrapper_resume(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int drawing = vnc.connected && vnc.graphics;
    pthread_mutex_unlock(&lock);
    if (drawing)
        sn_draw_frame(env, thiz, DESKTOP_WIDTH, DESKTOP_HEIGHT, SN_FRAME_COLOR, 0);
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_vnc_VncWrapper_getError(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    char *error = vnc.error ? strdup(vnc.error) : NULL;
    pthread_mutex_unlock(&lock);
    jstring result = error ? (*env)->NewStringUTF(env, error) : NULL;
    free(error);
    return result;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_VncSessionActivity_freeGDIRefs(JNIEnv *env, jobject thiz)
{
}
