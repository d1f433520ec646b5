/*
 * Stand-in for HisiLink (libHisiLink.so), the maker's native crypto library, which can't be had here.
 * It implements the natives that WbAes declares and hands the AES work to OpenSSL's libcrypto.
 * The real aes_encrypt is white-box AES with the device's key hidden in its tables; this stand-in's
 * built-in key is its own constant below, not the device's, so a real device can't read its output.
 * Int arrays hold byte values 0-255.
 */
#include <jni.h>
#include <stdlib.h>
#include <openssl/evp.h>

static const unsigned char builtin_key[16] = "HisiLinkStandIn!";

/* Copies length values of an int array into new bytes. */
static unsigned char *to_bytes(JNIEnv *env, jintArray array, int length) {
    unsigned char *bytes = malloc(length);
    jint *values = (*env)->GetIntArrayElements(env, array, NULL);
    for (int i = 0; i < length; i++) {
        bytes[i] = (unsigned char) values[i];
    }
    (*env)->ReleaseIntArrayElements(env, array, values, JNI_ABORT);
    return bytes;
}

/* Copies length bytes into the int array, frees them and returns the array. */
static jintArray fill(JNIEnv *env, jintArray array, unsigned char *bytes, int length) {
    jint *values = (*env)->GetIntArrayElements(env, array, NULL);
    for (int i = 0; i < length; i++) {
        values[i] = bytes[i];
    }
    (*env)->ReleaseIntArrayElements(env, array, values, 0);
    free(bytes);
    return array;
}

/* AES-CBC over length bytes into out. */
static void cbc(const EVP_CIPHER *cipher, int encrypt, int padding, const unsigned char *key,
               const unsigned char *iv, const unsigned char *in, int length, unsigned char *out) {
    int written = 0, last = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_CipherInit_ex(ctx, cipher, NULL, key, iv, encrypt);
    EVP_CIPHER_CTX_set_padding(ctx, padding);
    EVP_CipherUpdate(ctx, out, &written, in, length);
    EVP_CipherFinal_ex(ctx, out + written, &last);
    EVP_CIPHER_CTX_free(ctx);
}

/* AES-128-CBC with PKCS#7 padding under the built-in key. */
JNIEXPORT jintArray JNICALL Java_com_huawei_hi1131s_hisilink_api_WbAes_aes_1encrypt(JNIEnv *env,
        jclass cls, jintArray aes_iv, jintArray aes_c1, jint aes_c1_length, jintArray aes_c2,
        jint aes_c2_length) {
    unsigned char *iv = to_bytes(env, aes_iv, 16);
    unsigned char *in = to_bytes(env, aes_c1, aes_c1_length);
    unsigned char *out = malloc(aes_c1_length + aes_c2_length + 16);
    cbc(EVP_aes_128_cbc(), 1, 1, builtin_key, iv, in, aes_c1_length, out);
    free(iv);
    free(in);
    return fill(env, aes_c2, out, aes_c2_length);
}

/* AES-256-CBC under the 32-byte key, no padding. */
JNIEXPORT jintArray JNICALL Java_com_huawei_hi1131s_hisilink_api_WbAes_hisi_1aes_1encrypt(JNIEnv *env,
        jclass cls, jintArray hisi_keybuf, jintArray hisi_ivbuf, jintArray hisi_datambuf,
        jint hisi_datalen, jintArray hisi_encodebuf, jint hisi_prelen) {
    unsigned char *key = to_bytes(env, hisi_keybuf, 32);
    unsigned char *iv = to_bytes(env, hisi_ivbuf, 16);
    unsigned char *in = to_bytes(env, hisi_datambuf, hisi_datalen);
    unsigned char *out = malloc(hisi_datalen + hisi_prelen + 16);
    cbc(EVP_aes_256_cbc(), 1, 0, key, iv, in, hisi_datalen, out);
    free(key);
    free(iv);
    free(in);
    return fill(env, hisi_encodebuf, out, hisi_prelen);
}

/* Inverse for data laid out as the 16-byte IV followed by the AES-CBC ciphertext; no padding removed. */
JNIEXPORT jintArray JNICALL Java_com_huawei_hi1131s_hisilink_api_WbAes_aes_1decrypt(JNIEnv *env,
        jclass cls, jintArray default_sge_debug_key, jint default_sge_debug_key_length,
        jint data_length, jintArray data) {
    unsigned char *key = to_bytes(env, default_sge_debug_key, default_sge_debug_key_length);
    unsigned char *in = to_bytes(env, data, data_length);
    unsigned char *out = malloc(data_length);
    const EVP_CIPHER *cipher = default_sge_debug_key_length == 32 ? EVP_aes_256_cbc() : EVP_aes_128_cbc();
    cbc(cipher, 0, 0, key, in, in + 16, data_length - 16, out);
    free(key);
    free(in);
    return fill(env, (*env)->NewIntArray(env, data_length - 16), out, data_length - 16);
}
