/*
 * Stand-in for the app's native engine (library "wyse"): certificate store (secure.SecureActivity,
 * inherited by the RDP and View screens) and licence keys (licensing.LicenseWrapper).
 * No TLS is done, so no certificate is ever presented; the checking flag is kept.
 * Licence keys are always refused: isKeyValid answers ERR_INVALID_KEY (-1), getLicense null.
 */
#include "standin.h"

#define ERR_INVALID_KEY (-1)

static sn_refs secure_activities = SN_REFS_INIT;
static int certificate_checking = 1;

JNIEXPORT jbyteArray JNICALL Java_com_welletro_pocketcloudfree_secure_SecureActivity_returnCertificate(JNIEnv *env, jobject thiz)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_secure_SecureActivity_saveCertificate(JNIEnv *env, jobject thiz, jstring path)
{
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_secure_SecureActivity_clearSessionCertificate(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_secure_SecureActivity_setCertificateCheckingEnabled(JNIEnv *env, jobject thiz, jint enabled)
{
    certificate_checking = enabled;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_secure_SecureActivity_cacheMocana(JNIEnv *env, jobject thiz, jint enabled)
{
    certificate_checking = enabled;
    return sn_keep(env, &secure_activities, thiz);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfree_secure_SecureActivity_freeMocanaRefs(JNIEnv *env, jobject thiz)
{
    sn_drop(env, &secure_activities, thiz);
}

JNIEXPORT jobject JNICALL Java_com_welletro_pocketcloudfree_licensing_LicenseWrapper_getLicense(JNIEnv *env, jobject thiz, jstring key)
{
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfree_licensing_LicenseWrapper_isKeyValid(JNIEnv *env, jobject thiz, jstring key, jint product, jint feature, jint day, jint month, jint year)
{
    return ERR_INVALID_KEY;
}
