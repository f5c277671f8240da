/*
 * Stand-in part: X25519 key agreement (RFC 7748) for the stand-ins of the device's media engines
 * (libmsdpmedia, libmsdpmediasdk), whose x25519GetKeypair / x25519GetSharedKey the Java code calls.
 * Field arithmetic modulo 2^255 - 19 in sixteen 16-bit limbs, Montgomery ladder over u-coordinates.
 */
#ifndef STUB_X25519_H
#define STUB_X25519_H

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

typedef int64_t fe[16];

static void fe_carry(fe o)
{
    for (int i = 0; i < 16; i++) {
        o[i] += (int64_t)1 << 16;
        int64_t c = o[i] >> 16;
        o[(i + 1) * (i < 15)] += c - 1 + 37 * (c - 1) * (i == 15);
        o[i] -= c << 16;
    }
}

static void fe_swap(fe p, fe q, int bit)
{
    int64_t mask = ~((int64_t)bit - 1);
    for (int i = 0; i < 16; i++) {
        int64_t t = mask & (p[i] ^ q[i]);
        p[i] ^= t;
        q[i] ^= t;
    }
}

static void fe_pack(uint8_t *out, const fe n)
{
    fe m, t;
    memcpy(t, n, sizeof(fe));
    fe_carry(t);
    fe_carry(t);
    fe_carry(t);
    for (int j = 0; j < 2; j++) {
        m[0] = t[0] - 0xffed;
        for (int i = 1; i < 15; i++) {
            m[i] = t[i] - 0xffff - ((m[i - 1] >> 16) & 1);
            m[i - 1] &= 0xffff;
        }
        m[15] = t[15] - 0x7fff - ((m[14] >> 16) & 1);
        int borrow = (m[15] >> 16) & 1;
        m[14] &= 0xffff;
        fe_swap(t, m, 1 - borrow);
    }
    for (int i = 0; i < 16; i++) {
        out[2 * i] = t[i] & 0xff;
        out[2 * i + 1] = (t[i] >> 8) & 0xff;
    }
}

static void fe_unpack(fe o, const uint8_t *in)
{
    for (int i = 0; i < 16; i++) {
        o[i] = in[2 * i] + ((int64_t)in[2 * i + 1] << 8);
    }
    o[15] &= 0x7fff;
}

static void fe_add(fe o, const fe a, const fe b)
{
    for (int i = 0; i < 16; i++) {
        o[i] = a[i] + b[i];
    }
}

static void fe_sub(fe o, const fe a, const fe b)
{
    for (int i = 0; i < 16; i++) {
        o[i] = a[i] - b[i];
    }
}

static void fe_mul(fe o, const fe a, const fe b)
{
    int64_t t[31] = {0};
    for (int i = 0; i < 16; i++) {
        for (int j = 0; j < 16; j++) {
            t[i + j] += a[i] * b[j];
        }
    }
    for (int i = 0; i < 15; i++) {
        t[i] += 38 * t[i + 16];
    }
    memcpy(o, t, sizeof(fe));
    fe_carry(o);
    fe_carry(o);
}

static void fe_invert(fe o, const fe in)
{
    fe c;
    memcpy(c, in, sizeof(fe));
    for (int a = 253; a >= 0; a--) {
        fe_mul(c, c, c);
        if (a != 2 && a != 4) {
            fe_mul(c, c, in);
        }
    }
    memcpy(o, c, sizeof(fe));
}

static void x25519_scalarmult(uint8_t out[32], const uint8_t scalar[32], const uint8_t point[32])
{
    static const fe a24 = {0xDB41, 1};
    uint8_t z[32];
    fe x, a, b, c, d, e, f;
    memcpy(z, scalar, 32);
    z[31] = (z[31] & 127) | 64;
    z[0] &= 248;
    fe_unpack(x, point);
    memset(a, 0, sizeof(fe));
    memset(c, 0, sizeof(fe));
    memset(d, 0, sizeof(fe));
    memcpy(b, x, sizeof(fe));
    a[0] = 1;
    d[0] = 1;
    for (int i = 254; i >= 0; i--) {
        int bit = (z[i >> 3] >> (i & 7)) & 1;
        fe_swap(a, b, bit);
        fe_swap(c, d, bit);
        fe_add(e, a, c);
        fe_sub(a, a, c);
        fe_add(c, b, d);
        fe_sub(b, b, d);
        fe_mul(d, e, e);
        fe_mul(f, a, a);
        fe_mul(a, c, a);
        fe_mul(c, b, e);
        fe_add(e, a, c);
        fe_sub(a, a, c);
        fe_mul(b, a, a);
        fe_sub(c, d, f);
        fe_mul(a, c, a24);
        fe_add(a, a, d);
        fe_mul(c, c, a);
        fe_mul(a, d, f);
        fe_mul(d, b, x);
        fe_mul(b, e, e);
        fe_swap(a, b, bit);
        fe_swap(c, d, bit);
    }
    fe_invert(c, c);
    fe_mul(a, a, c);
    fe_pack(out, a);
}

/* A new private key from the system's random source and its public key (scalar times 9). */
static int x25519_keypair(uint8_t privateKey[32], uint8_t publicKey[32])
{
    static const uint8_t base[32] = {9};
    FILE *random = fopen("/dev/urandom", "rb");
    if (random == NULL) {
        return 0;
    }
    size_t got = fread(privateKey, 1, 32, random);
    fclose(random);
    if (got != 32) {
        return 0;
    }
    x25519_scalarmult(publicKey, privateKey, base);
    return 1;
}

/* JNI glue: fills the two 32-byte Java arrays with a new key pair. */
static jboolean jni_x25519_keypair(JNIEnv *env, jbyteArray privateKey, jbyteArray publicKey)
{
    uint8_t pub[32];
    uint8_t priv[32];
    if ((*env)->GetArrayLength(env, publicKey) < 32 || (*env)->GetArrayLength(env, privateKey) < 32 ||
        !x25519_keypair(priv, pub)) {
        return JNI_FALSE;
    }
    (*env)->SetByteArrayRegion(env, publicKey, 0, 32, (const jbyte *)pub);
    (*env)->SetByteArrayRegion(env, privateKey, 0, 32, (const jbyte *)priv);
    return JNI_TRUE;
}

/* JNI glue: the shared secret of our private key and the peer's public key. */
static jboolean jni_x25519_shared(JNIEnv *env, jbyteArray privateKey, jbyteArray peerPublicKey,
    jbyteArray sharedKey)
{
    uint8_t priv[32];
    uint8_t peer[32];
    uint8_t shared[32];
    if ((*env)->GetArrayLength(env, privateKey) < 32 || (*env)->GetArrayLength(env, peerPublicKey) < 32 ||
        (*env)->GetArrayLength(env, sharedKey) < 32) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, privateKey, 0, 32, (jbyte *)priv);
    (*env)->GetByteArrayRegion(env, peerPublicKey, 0, 32, (jbyte *)peer);
    x25519_scalarmult(shared, priv, peer);
    (*env)->SetByteArrayRegion(env, sharedKey, 0, 32, (const jbyte *)shared);
    return JNI_TRUE;
}

#endif
