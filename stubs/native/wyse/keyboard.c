/*
 * Stand-in for the app's native engine (library "wyse"): keyboard maps.
 * The layout list of the edit screens (getLanguage* of RdpEditActivity, ViewEditActivity and
 * AutoRdpEditActivity) mirrors keyboard.KeyboardLocale: same entries, same order, same ids; an
 * unknown layout id maps to the index of US, the app's default layout.
 * KeyboardUtils.getScanCode / getX11KeySym use one US table of PC (set 1) scancodes and X11
 * keysyms; extended keys are 0xE0xx as in keyboard.Scancodes. Anything else gives 0 (none).
 */
#include "standin.h"

static const struct { int id; const char *name; } layouts[] = {
    { 0x0411, "Japanese" },
    { 0x0413, "Korean" },
    { 0x0409, "English (US)" },
};
#define LAYOUTS ((int) (sizeof layouts / sizeof layouts[0]))
#define US_LAYOUT 0x0409

static const struct { int scancode; int keysym; } us[] = {
    { 0x01, 0xFF1B }, { 0x02, '1' }, { 0x03, '2' }, { 0x04, '3' }, { 0x05, '4' }, { 0x06, '5' },
    { 0x07, '6' }, { 0x08, '7' }, { 0x09, '8' }, { 0x0A, '9' }, { 0x0B, '0' }, { 0x0C, '-' },
    { 0x0D, '=' }, { 0x0E, 0xFF08 }, { 0x0F, 0xFF09 }, { 0x10, 'q' }, { 0x11, 'w' }, { 0x12, 'e' },
    { 0x13, 'r' }, { 0x14, 't' }, { 0x15, 'y' }, { 0x16, 'u' }, { 0x17, 'i' }, { 0x18, 'o' },
    { 0x19, 'p' }, { 0x1A, '[' }, { 0x1B, ']' }, { 0x1C, 0xFF0D }, { 0x1D, 0xFFE3 }, { 0x1E, 'a' },
    { 0x1F, 's' }, { 0x20, 'd' }, { 0x21, 'f' }, { 0x22, 'g' }, { 0x23, 'h' }, { 0x24, 'j' },
    { 0x25, 'k' }, { 0x26, 'l' }, { 0x27, ';' }, { 0x28, '\'' }, { 0x29, '`' }, { 0x2A, 0xFFE1 },
    { 0x2B, '\\' }, { 0x2C, 'z' }, { 0x2D, 'x' }, { 0x2E, 'c' }, { 0x2F, 'v' }, { 0x30, 'b' },
    { 0x31, 'n' }, { 0x32, 'm' }, { 0x33, ',' }, { 0x34, '.' }, { 0x35, '/' }, { 0x36, 0xFFE2 },
    { 0x37, 0xFFAA }, { 0x38, 0xFFE9 }, { 0x39, ' ' }, { 0x3A, 0xFFE5 }, { 0x3B, 0xFFBE },
    { 0x3C, 0xFFBF }, { 0x3D, 0xFFC0 }, { 0x3E, 0xFFC1 }, { 0x3F, 0xFFC2 }, { 0x40, 0xFFC3 },
    { 0x41, 0xFFC4 }, { 0x42, 0xFFC5 }, { 0x43, 0xFFC6 }, { 0x44, 0xFFC7 }, { 0x45, 0xFF7F },
    { 0x46, 0xFF14 }, { 0x47, 0xFF95 }, { 0x48, 0xFF97 }, { 0x49, 0xFF9A }, { 0x4A, 0xFFAD },
    { 0x4B, 0xFF96 }, { 0x4C, 0xFF9D }, { 0x4D, 0xFF98 }, { 0x4E, 0xFFAB }, { 0x4F, 0xFF9C },
    { 0x50, 0xFF99 }, { 0x51, 0xFF9B }, { 0x52, 0xFF9E }, { 0x53, 0xFF9F }, { 0x57, 0xFFC8 },
    { 0x58, 0xFFC9 },
    { 0xE01C, 0xFF8D }, { 0xE01D, 0xFFE4 }, { 0xE035, 0xFFAF }, { 0xE038, 0xFFEA },
    { 0xE047, 0xFF50 }, { 0xE048, 0xFF52 }, { 0xE049, 0xFF55 }, { 0xE04B, 0xFF51 },
    { 0xE04D, 0xFF53 }, { 0xE04F, 0xFF57 }, { 0xE050, 0xFF54 }, { 0xE051, 0xFF56 },
    { 0xE052, 0xFF63 }, { 0xE053, 0xFFFF }, { 0xE05B, 0xFFEB }, { 0xE05C, 0xFFEC },
    { 0xE05D, 0xFF67 },
};
#define US_KEYS ((int) (sizeof us / sizeof us[0]))

static jint language_count(void)
{
    return LAYOUTS;
}

static jstring language_name(JNIEnv *env, jint index)
{
    return (index >= 0 && index < LAYOUTS) ? (*env)->NewStringUTF(env, layouts[index].name) : NULL;
}

static jint language_code(jint index)
{
    return (index >= 0 && index < LAYOUTS) ? layouts[index].id : 0;
}

static jint language_index(jint id)
{
    int us_index = 0;
    for (int i = 0; i < LAYOUTS; i++) {
        if (layouts[i].id == id)
            return i;
        if (layouts[i].id == US_LAYOUT)
            us_index = i;
    }
    return us_index;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpEditActivity_getLanguageCount(JNIEnv *env, jobject thiz)
{
    return language_count();
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_RdpEditActivity_getLanguageName(JNIEnv *env, jobject thiz, jint index)
{
    return language_name(env, index);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpEditActivity_getLanguageCode(JNIEnv *env, jobject thiz, jint index)
{
    return language_code(index);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_RdpEditActivity_getLanguageIndex(JNIEnv *env, jobject thiz, jint id)
{
    return language_index(id);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_getLanguageCount(JNIEnv *env, jobject thiz)
{
    return language_count();
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_getLanguageName(JNIEnv *env, jobject thiz, jint index)
{
    return language_name(env, index);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_getLanguageCode(JNIEnv *env, jobject thiz, jint index)
{
    return language_code(index);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_ViewEditActivity_getLanguageIndex(JNIEnv *env, jobject thiz, jint id)
{
    return language_index(id);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_AutoRdpEditActivity_getLanguageCount(JNIEnv *env, jobject thiz)
{
    return language_count();
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfree_AutoRdpEditActivity_getLanguageName(JNIEnv *env, jobject thiz, jint index)
{
    return language_name(env, index);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_AutoRdpEditActivity_getLanguageCode(JNIEnv *env, jobject thiz, jint index)
{
    return language_code(index);
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_AutoRdpEditActivity_getLanguageIndex(JNIEnv *env, jobject thiz, jint id)
{
    return language_index(id);
}

/* Scancode of a letter or digit; upper and lower case share the key. */
JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_keyboard_KeyboardUtils_getScanCode(JNIEnv *env, jclass cls, jint uc)
{
    if (uc >= 'A' && uc <= 'Z')
        uc += 'a' - 'A';
    if (!((uc >= 'a' && uc <= 'z') || (uc >= '0' && uc <= '9')))
        return 0;
    for (int i = 0; i < US_KEYS; i++)
        if (us[i].keysym == uc)
            return us[i].scancode;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_keyboard_KeyboardUtils_getX11KeySym(JNIEnv *env, jclass cls, jint sc)
{
    for (int i = 0; i < US_KEYS; i++)
        if (us[i].scancode == sc)
            return us[i].keysym;
    return 0;
}
