/*
 * Stand-in for the app's native engine (library "wyse"): the connection file parser
 * (autodiscovery.ConnectionReader.parseConnection), used for .rdp, .vnc and .vmware files and for
 * the RDP files the CCM list is rebuilt into. Each line is "key:type:value" (the value may hold
 * further ':'); keys match without regard to case, '_' counting as a space. The result is a new
 * helper.ConnectionFromFile with these fields set, never null; other lines are skipped.
 */
#include <ctype.h>

#include "standin.h"

enum kind { TEXT, NUMBER, ADDRESS, RESOLUTION, LAYOUT };

static const struct { const char *key; const char *field; enum kind kind; } keys[] = {
    { "full address", "address", ADDRESS },           /* host or host:port */
    { "server port", "port", TEXT },
    { "username", "user", TEXT },
    { "password", "password", TEXT },                 /* clear text */
    { "domain", "domain", TEXT },
    { "name", "name", TEXT },
    { "mac address", "MACAddress", TEXT },
    { "desktopwidth", "width", NUMBER },
    { "desktopheight", "height", NUMBER },
    { "resolution", "width", RESOLUTION },            /* WxH; sets width and height */
    { "session bpp", "desktopColorDepth", NUMBER },
    { "keyboardlayout", "kblayout", LAYOUT },         /* 1033, 0x409 or 00000409 */
    { "connect to console", "console", NUMBER },
    { "administrative session", "console", NUMBER },
    { "enablecredsspsupport", "nla", NUMBER },
    { "redirectdrives", "frd", NUMBER },
    { "audiomode", "sound", NUMBER },
    { "allow font smoothing", "fontsmoothing", NUMBER },
    { "disable wallpaper", "disableWallpaper", NUMBER },
    { "disable full window drag", "disableWinDragging", NUMBER },
    { "disable menu anims", "disableMenuAnim", NUMBER },
    { "disable themes", "disableThemes", NUMBER },
    { "gatewayhostname", "rdgwHost", TEXT },
    { "gatewayusername", "rdgwUser", TEXT },
    { "gatewaypassword", "rdgwPass", TEXT },
    { "gatewaydomain", "rdgwDomain", TEXT },
    { "shell working directory", "workingDir", TEXT },
    { "alternate shell", "alternateShell", TEXT },
    { "loadbalanceinfo", "loadBalanceInfo", TEXT },
    { "save", "save", NUMBER },
    { "viewconnectionserver", "viewaddress", TEXT },
    { "viewport", "viewport", TEXT },
    { "viewusername", "viewusername", TEXT },
    { "viewpassword", "viewpassword", TEXT },
    { "viewdomain", "viewdomain", TEXT },
    { "viewdesktop", "viewdesktop", TEXT },
    { "viewdisablessl", "viewdisablessl", NUMBER },
};
#define KEYS ((int) (sizeof keys / sizeof keys[0]))

static void set_text(JNIEnv *env, jobject file, jclass cls, const char *field, const char *value)
{
    jfieldID f = (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;");
    if (f == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jstring s = (*env)->NewStringUTF(env, value);
    (*env)->SetObjectField(env, file, f, s);
    (*env)->DeleteLocalRef(env, s);
}

static void set_number(JNIEnv *env, jobject file, jclass cls, const char *field, jint value)
{
    jfieldID f = (*env)->GetFieldID(env, cls, field, "I");
    if (f == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->SetIntField(env, file, f, value);
}

static int matches(const char *key, const char *name)
{
    for (; *key && *name; key++, name++) {
        char c = *key == '_' ? ' ' : (char) tolower((unsigned char) *key);
        if (c != *name)
            return 0;
    }
    return *key == '\0' && *name == '\0';
}

static void parse_line(JNIEnv *env, jobject file, jclass cls, char *line)
{
    char *type = strchr(line, ':');
    char *value = type ? strchr(type + 1, ':') : NULL;
    if (value == NULL)
        return;
    *type = '\0';
    value++;
    size_t n = strlen(value);
    while (n > 0 && isspace((unsigned char) value[n - 1]))
        value[--n] = '\0';
    char *key = line + strspn(line, " \t");
    if (n == 0)
        return;

    for (int i = 0; i < KEYS; i++) {
        if (!matches(key, keys[i].key))
            continue;
        switch (keys[i].kind) {
        case TEXT:
            set_text(env, file, cls, keys[i].field, value);
            break;
        case NUMBER:
            set_number(env, file, cls, keys[i].field, (jint) strtol(value, NULL, 10));
            break;
        case LAYOUT: {
            int hex = strncmp(value, "0x", 2) == 0 || strncmp(value, "0X", 2) == 0 || n == 8;
            set_number(env, file, cls, keys[i].field, (jint) strtol(value, NULL, hex ? 16 : 10));
            break;
        }
        case ADDRESS: {
            char *colon = strrchr(value, ':');
            if (colon && strchr(value, ':') == colon) {
                *colon = '\0';
                set_text(env, file, cls, "port", colon + 1);
            }
            set_text(env, file, cls, keys[i].field, value);
            break;
        }
        case RESOLUTION: {
            char *x = strpbrk(value, "xX");
            if (x) {
                set_number(env, file, cls, "width", (jint) strtol(value, NULL, 10));
                set_number(env, file, cls, "height", (jint) strtol(x + 1, NULL, 10));
            }
            break;
        }
        }
        return;
    }
}

JNIEXPORT jobject JNICALL Java_com_welletro_pocketcloudfree_autodiscovery_ConnectionReader_parseConnection(JNIEnv *env, jclass reader, jstring data)
{
    jclass cls = (*env)->FindClass(env, "com/welletro/pocketcloudfree/helper/ConnectionFromFile");
    jmethodID init = cls ? (*env)->GetMethodID(env, cls, "<init>", "()V") : NULL;
    jobject file = init ? (*env)->NewObject(env, cls, init) : NULL;
    if (file == NULL)
        return NULL; /* the class is missing: its exception stays pending for the caller */

    char *text = sn_str(env, data);
    char *save = NULL;
    for (char *line = text ? strtok_r(text, "\r\n", &save) : NULL; line; line = strtok_r(NULL, "\r\n", &save))
        parse_line(env, file, cls, line);
    free(text);
    return file;
}
