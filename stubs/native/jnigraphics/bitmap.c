/*
 * Stand-in for the app's native engine (library "jnigraphics", Conf.JNIGRAPHICS_STUBS): the
 * bitmap blits of session.AbstractSessionActivity. Pixels are read and written through
 * Bitmap.getPixels / setPixels, so they work on any Bitmap; rectangles are clipped to the bitmap.
 */
#include "standin.h"

static int bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
    *w = sn_call_int(env, bmp, "getWidth", "()I", 0);
    *h = sn_call_int(env, bmp, "getHeight", "()I", 0);
    return *w > 0 && *h > 0;
}

/* Copies w x h pixels from (sx, sy) to (dx, dy); overlapping areas copy as if through a buffer. */
JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_session_AbstractSessionActivity_fastCopyRect(JNIEnv *env, jobject thiz, jobject bmp, jint sx, jint sy, jint dx, jint dy, jint w, jint h)
{
    int bw, bh;
    if (bmp == NULL || !bitmap_size(env, bmp, &bw, &bh))
        return;
    if (sx < 0) { dx -= sx; w += sx; sx = 0; }
    if (dx < 0) { sx -= dx; w += dx; dx = 0; }
    if (sy < 0) { dy -= sy; h += sy; sy = 0; }
    if (dy < 0) { sy -= dy; h += dy; dy = 0; }
    if (sx + w > bw) w = bw - sx;
    if (dx + w > bw) w = bw - dx;
    if (sy + h > bh) h = bh - sy;
    if (dy + h > bh) h = bh - dy;
    if (w <= 0 || h <= 0)
        return;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (pixels == NULL) {
        sn_exception(env);
        return;
    }
    if (sn_call_void(env, bmp, "getPixels", "([IIIIIII)V", pixels, 0, w, sx, sy, w, h) == 0)
        sn_call_void(env, bmp, "setPixels", "([IIIIIII)V", pixels, 0, w, dx, dy, w, h);
    (*env)->DeleteLocalRef(env, pixels);
}

/* Fills left..right x top..bottom (both inclusive) with color. */
JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_session_AbstractSessionActivity_fastFillRect(JNIEnv *env, jobject thiz, jobject bmp, jint left, jint top, jint right, jint bottom, jint color)
{
    int bw, bh;
    if (bmp == NULL || !bitmap_size(env, bmp, &bw, &bh))
        return;
    if (left < 0) left = 0;
    if (top < 0) top = 0;
    if (right > bw - 1) right = bw - 1;
    if (bottom > bh - 1) bottom = bh - 1;
    int w = right - left + 1, h = bottom - top + 1;
    if (w <= 0 || h <= 0)
        return;
    jint *fill = malloc(sizeof(jint) * (size_t) w * h);
    jintArray pixels = fill ? (*env)->NewIntArray(env, w * h) : NULL;
    if (pixels) {
        for (int i = 0; i < w * h; i++)
            fill[i] = color;
        (*env)->SetIntArrayRegion(env, pixels, 0, w * h, fill);
        sn_call_void(env, bmp, "setPixels", "([IIIIIII)V", pixels, 0, w, left, top, w, h);
        (*env)->DeleteLocalRef(env, pixels);
    } else {
        sn_exception(env);
    }
    free(fill);
}
