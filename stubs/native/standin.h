/*
 * Stand-in for the app's native engine (and the Halo library): helpers shared by the stand-in
 * libraries in stubs/native/<library>/. The stand-in does no protocol work and sends no traffic;
 * it answers the Java side through the callbacks the Java code documents.
 *
 * Rules: callbacks run on the Java thread that made the native call, receivers are found with
 * GetObjectClass (never FindClass for app classes), every call into Java is followed by an
 * exception check, and no lock of the stand-in is held while Java runs.
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>

/* Prints and clears a pending Java exception; returns 1 if there was one. */
static inline int sn_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* A malloc'd copy of a Java string (modified UTF-8), or NULL for null. */
static inline char *sn_str(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) {
        sn_exception(env);
        return NULL;
    }
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static inline int sn_empty(const char *s)
{
    if (s == NULL)
        return 1;
    while (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n')
        s++;
    return *s == '\0';
}

/* Replaces *slot with a copy of value (NULL allowed). */
static inline void sn_set(char **slot, const char *value)
{
    free(*slot);
    *slot = value ? strdup(value) : NULL;
}

/* A Java String from UTF-8 bytes (file contents may hold characters outside modified UTF-8). */
static inline jstring sn_jstring(JNIEnv *env, const char *utf8)
{
    if (utf8 == NULL)
        return NULL;
    jsize n = (jsize) strlen(utf8);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    if (bytes == NULL) {
        sn_exception(env);
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) utf8);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = string_class ? (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V") : NULL;
    jstring charset = init ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
    jstring result = charset ? (jstring) (*env)->NewObject(env, string_class, init, bytes, charset) : NULL;
    if (sn_exception(env))
        result = NULL;
    (*env)->DeleteLocalRef(env, bytes);
    return result;
}

/* Looks up an instance method on obj's class; NULL (exception cleared) if it has none. */
static inline jmethodID sn_method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    if (obj == NULL)
        return NULL;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL)
        (*env)->ExceptionClear(env);
    return m;
}

/* Calls a void Java method; returns -1 if obj lacks it or it threw. */
static inline int sn_call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jmethodID m = sn_method(env, obj, name, sig);
    if (m == NULL)
        return -1;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, m, args);
    va_end(args);
    return sn_exception(env) ? -1 : 0;
}

static inline jint sn_call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, jint fallback, ...)
{
    jmethodID m = sn_method(env, obj, name, sig);
    if (m == NULL)
        return fallback;
    va_list args;
    va_start(args, fallback);
    jint r = (*env)->CallIntMethodV(env, obj, m, args);
    va_end(args);
    return sn_exception(env) ? fallback : r;
}

/* Calls a String-returning Java method and returns a malloc'd copy (NULL for null or failure). */
static inline char *sn_call_str(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jmethodID m = sn_method(env, obj, name, sig);
    if (m == NULL)
        return NULL;
    va_list args;
    va_start(args, sig);
    jstring s = (jstring) (*env)->CallObjectMethodV(env, obj, m, args);
    va_end(args);
    if (sn_exception(env))
        return NULL;
    char *copy = sn_str(env, s);
    if (s)
        (*env)->DeleteLocalRef(env, s);
    return copy;
}

static inline void sn_set_int_field(JNIEnv *env, jobject obj, const char *name, jint value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "I");
    if (f)
        (*env)->SetIntField(env, obj, f, value);
    else
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}

static inline void sn_set_static_int_field(JNIEnv *env, jobject obj, const char *name, jint value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetStaticFieldID(env, cls, name, "I");
    if (f)
        (*env)->SetStaticIntField(env, cls, f, value);
    else
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}

/*
 * Global references kept by the cache / register calls, one per Java object. A free call drops
 * the reference kept for its own object, and does nothing when its cache call failed or never ran.
 */
#define SN_REFS 8
typedef struct { pthread_mutex_t lock; jobject refs[SN_REFS]; } sn_refs;
#define SN_REFS_INIT { PTHREAD_MUTEX_INITIALIZER, { NULL } }

static inline int sn_keep(JNIEnv *env, sn_refs *kept, jobject obj)
{
    int result = -1, free_slot = -1;
    pthread_mutex_lock(&kept->lock);
    for (int i = 0; i < SN_REFS && result < 0; i++) {
        if (kept->refs[i] && (*env)->IsSameObject(env, kept->refs[i], obj))
            result = 0;
        else if (!kept->refs[i] && free_slot < 0)
            free_slot = i;
    }
    if (result < 0 && free_slot >= 0) {
        kept->refs[free_slot] = (*env)->NewGlobalRef(env, obj);
        result = kept->refs[free_slot] ? 0 : -1;
    }
    pthread_mutex_unlock(&kept->lock);
    return result;
}

/* Drops the reference kept for obj, or all of them for NULL. */
static inline void sn_drop(JNIEnv *env, sn_refs *kept, jobject obj)
{
    pthread_mutex_lock(&kept->lock);
    for (int i = 0; i < SN_REFS; i++) {
        if (kept->refs[i] && (obj == NULL || (*env)->IsSameObject(env, kept->refs[i], obj))) {
            (*env)->DeleteGlobalRef(env, kept->refs[i]);
            kept->refs[i] = NULL;
        }
    }
    pthread_mutex_unlock(&kept->lock);
}

/* A local reference to the most recently kept object, or NULL. */
static inline jobject sn_kept(JNIEnv *env, sn_refs *kept)
{
    jobject result = NULL;
    pthread_mutex_lock(&kept->lock);
    for (int i = SN_REFS - 1; i >= 0 && result == NULL; i--)
        if (kept->refs[i])
            result = (*env)->NewLocalRef(env, kept->refs[i]);
    pthread_mutex_unlock(&kept->lock);
    return result;
}

/*
 * The Java stand-ins of the remote computer: the companion (stubs/java/stubs/companion/
 * Companion.java), the program that answers the file browser, and the desktop
 * (stubs/java/stubs/desktop/RemoteDesktop.java) that receives a session's input. They are loaded
 * through the class loader of obj, an app object the native was handed: under Robolectric the
 * app classes live in a sandbox class loader that FindClass does not see.
 * Calls the static void method name(sig) of stub_class with the arguments; returns -1 if that
 * failed.
 */
#define SN_COMPANION "stubs.companion.Companion"
#define SN_DESKTOP "stubs.desktop.RemoteDesktop"

static inline int sn_call_stub_v(JNIEnv *env, jobject obj, const char *stub_class, const char *name, const char *sig, va_list args)
{
    int result = -1;
    jclass cls = NULL, class_class = NULL, loader_class = NULL, companion = NULL;
    jobject loader = NULL;
    jstring class_name = NULL;
    jmethodID get_loader, load, m;
    if (obj == NULL)
        return -1;
    cls = (*env)->GetObjectClass(env, obj);
    if ((class_class = (*env)->FindClass(env, "java/lang/Class")) == NULL
            || (get_loader = (*env)->GetMethodID(env, class_class, "getClassLoader", "()Ljava/lang/ClassLoader;")) == NULL
            || (loader_class = (*env)->FindClass(env, "java/lang/ClassLoader")) == NULL
            || (load = (*env)->GetMethodID(env, loader_class, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;")) == NULL)
        goto done;
    loader = (*env)->CallObjectMethod(env, cls, get_loader);
    if (loader == NULL || (*env)->ExceptionCheck(env)
            || (class_name = (*env)->NewStringUTF(env, stub_class)) == NULL)
        goto done;
    companion = (jclass) (*env)->CallObjectMethod(env, loader, load, class_name);
    if (companion == NULL || (*env)->ExceptionCheck(env)
            || (m = (*env)->GetStaticMethodID(env, companion, name, sig)) == NULL)
        goto done;
    (*env)->CallStaticVoidMethodV(env, companion, m, args);
    result = 0;
done:
    if (sn_exception(env))
        result = -1;
    jobject locals[] = { cls, class_class, loader_class, loader, class_name, companion };
    for (int i = 0; i < 6; i++)
        if (locals[i])
            (*env)->DeleteLocalRef(env, locals[i]);
    return result;
}

static inline int sn_call_companion(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    va_list args;
    va_start(args, sig);
    int result = sn_call_stub_v(env, obj, SN_COMPANION, name, sig, args);
    va_end(args);
    return result;
}

static inline int sn_call_desktop(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    va_list args;
    va_start(args, sig);
    int result = sn_call_stub_v(env, obj, SN_DESKTOP, name, sig, args);
    va_end(args);
    return result;
}

/* Hands one input event of a session, as text, to the desktop stand-in's input(String). */
static inline void sn_desktop_input(JNIEnv *env, jobject obj, const char *format, ...)
{
    char event[128];
    va_list args;
    va_start(args, format);
    vsnprintf(event, sizeof event, format, args);
    va_end(args);
    jstring text = (*env)->NewStringUTF(env, event);
    if (text == NULL) {
        sn_exception(env);
        return;
    }
    sn_call_desktop(env, obj, "input", "(Ljava/lang/String;)V", text);
    (*env)->DeleteLocalRef(env, text);
}

/* 1 if host resolves on this machine (getaddrinfo only; nothing is sent). */
static inline int sn_resolves(const char *host)
{
    if (sn_empty(host))
        return 0;
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, NULL, &hints, &res) != 0)
        return 0;
    freeaddrinfo(res);
    return 1;
}

/* System.getProperty(name) as a malloc'd string, or NULL. */
static inline char *sn_property(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = system ? (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring key = get ? (*env)->NewStringUTF(env, name) : NULL;
    jstring value = key ? (jstring) (*env)->CallStaticObjectMethod(env, system, get, key) : NULL;
    if (sn_exception(env))
        return NULL;
    return sn_str(env, value);
}

/* Whole file as a NUL-terminated malloc'd buffer, or NULL. */
static inline char *sn_read_file(const char *path)
{
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (f == NULL)
        return NULL;
    size_t size = 0, cap = 4096;
    char *buf = malloc(cap);
    size_t n;
    while (buf && (n = fread(buf + size, 1, cap - size - 1, f)) > 0) {
        size += n;
        if (cap - size - 1 == 0) {
            char *bigger = realloc(buf, cap * 2);
            if (bigger == NULL) {
                free(buf);
                buf = NULL;
                break;
            }
            buf = bigger;
            cap *= 2;
        }
    }
    fclose(f);
    if (buf)
        buf[size] = '\0';
    return buf;
}

/* Colour of the plain frame a connected session shows (opaque slate blue). */
#define SN_FRAME_COLOR ((jint) 0xFF3A6EA5)

/*
 * Draws one plain frame of w x h through the object's gdi_data() callback: the colour buffer
 * "colors" is filled with one colour and handed over in strips as GDI_BITMAP (function 1), with
 * width/pxwidth/height and the inclusive bounds left/top/right/bottom set first. The bounds are
 * static fields on the RDP activity and instance fields on the VNC wrapper.
 */
static inline void sn_draw_frame(JNIEnv *env, jobject obj, int w, int h, jint color, int static_bounds)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID colors_id = (*env)->GetFieldID(env, cls, "colors", "[I");
    (*env)->DeleteLocalRef(env, cls);
    if (colors_id == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jintArray colors = (jintArray) (*env)->GetObjectField(env, obj, colors_id);
    if (colors == NULL || w <= 0 || h <= 0)
        return;
    jsize len = (*env)->GetArrayLength(env, colors);
    int tw = w < len ? w : len;
    int th = tw > 0 ? len / tw : 0;
    if (th <= 0)
        return;
    if (th > h)
        th = h;
    jint *fill = malloc(sizeof(jint) * (size_t) tw * th);
    if (fill == NULL)
        return;
    for (int i = 0; i < tw * th; i++)
        fill[i] = color;
    (*env)->SetIntArrayRegion(env, colors, 0, tw * th, fill);
    free(fill);

    void (*bound)(JNIEnv *, jobject, const char *, jint) = static_bounds ? sn_set_static_int_field : sn_set_int_field;
    sn_set_int_field(env, obj, "function", 1);
    sn_set_int_field(env, obj, "width", tw);
    for (int y = 0; y < h; y += th) {
        int rows = h - y < th ? h - y : th;
        for (int x = 0; x < w; x += tw) {
            int cols = w - x < tw ? w - x : tw;
            sn_set_int_field(env, obj, "pxwidth", cols);
            sn_set_int_field(env, obj, "height", rows);
            bound(env, obj, "left", x);
            bound(env, obj, "top", y);
            bound(env, obj, "right", x + cols - 1);
            bound(env, obj, "bottom", y + rows - 1);
            if (sn_call_void(env, obj, "gdi_data", "()V") < 0)
                return;
        }
    }
}

#endif
