/*
 * edcag-dtm: the native part of manager.EnDeCloudAgentDataManager.
 *
 * Checksums are HMAC-SHA256 with the secret below, written as 64 lowercase hex digits. The message
 * is a rule name and the values, joined by '|', in this order (the values as the callers pass
 * them: ints and longs in decimal, booleans as 1 or 0, null as an empty string):
 *
 *   enroll-barcode     host, port, code                                (the enrollment QR code)
 *   device-enroll      code, serial number, model, OS name, OS version, custom build, agent version
 *   token-request      serial number, model, profile id
 *   device-status      serial number, model, OS name, OS version, custom build, agent version,
 *                      battery capacity, Wi-Fi signal, profile id
 *   device-status-v2   the map's values in the order its "cols" entry lists (comma separated)
 *   device-check       serial number, model, time                      (server commands)
 *   feature-check      serial number, model, feature, time
 *   rc-token           serial number, time                             (validateRCToken)
 *   rc-action          serial number, action type name, type, on
 *   agility-data       serial number, model, data request id, method, data type, data,
 *                      request time, environment, time
 *   agility-settings   settings JSON, profile revision id, time       (sent to Agility Intelligence)
 *   agility-settings-confirm   profile revision id, time              (its confirmation)
 *   agility-unenrolled         time                                    (sent to Agility Intelligence)
 *   agility-unenrolled-confirm time                                    (its confirmation)
 *
 * The serial number of the rc rules is DeviceUtil.getSerialNumber(context).
 * encryptData is AES (util.AESUtil) of "edc1:" + data with the key and IV below; decryptData
 * gives null for anything that does not decrypt to that form. getWiFiProvisioning decrypts the
 * same way a JSON object {"ssid", "security" (WPA, WEP), "password", "hidden"}.
 * getFeatureSupport gives FEATURE_REMOTE_CONTROL from SDK 26 and FEATURE_DEVICE_ALIAS from SDK 28.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char SECRET[] = "edcag-dtm:5f1c9a7e2b8d4036a1e7c3b9d2f64a80";
static const char AES_KEY[] = "q7Lr2Xv9Tb4Nc8Wd";
static const char AES_IV[] = "M3k8Zp1Qs6Hy0Ja5";
static const char PLAIN_PREFIX[] = "edc1:";

#define FEATURE_REMOTE_CONTROL 0x1L
#define FEATURE_DEVICE_ALIAS 0x2L

/* ---- SHA-256 and HMAC ---- */

typedef struct {
    uint32_t h[8];
    uint8_t block[64];
    size_t used;
    uint64_t total;
} sha256_t;

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_t *s, const uint8_t *p) {
    uint32_t w[64], a, b, c, d, e, f, g, h;
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = s->h[0]; b = s->h[1]; c = s->h[2]; d = s->h[3];
    e = s->h[4]; f = s->h[5]; g = s->h[6]; h = s->h[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        uint32_t t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d;
    s->h[4] += e; s->h[5] += f; s->h[6] += g; s->h[7] += h;
}

static void sha256_init(sha256_t *s) {
    static const uint32_t init[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(s->h, init, sizeof(init));
    s->used = 0;
    s->total = 0;
}

static void sha256_update(sha256_t *s, const uint8_t *p, size_t n) {
    s->total += n;
    while (n > 0) {
        size_t take = 64 - s->used < n ? 64 - s->used : n;
        memcpy(s->block + s->used, p, take);
        s->used += take;
        p += take;
        n -= take;
        if (s->used == 64) {
            sha256_block(s, s->block);
            s->used = 0;
        }
    }
}

static void sha256_final(sha256_t *s, uint8_t out[32]) {
    uint64_t bits = s->total * 8;
    uint8_t pad = 0x80, zero = 0, len[8];
    sha256_update(s, &pad, 1);
    while (s->used != 56) sha256_update(s, &zero, 1);
    for (int i = 0; i < 8; i++) len[i] = (uint8_t) (bits >> (56 - 8 * i));
    sha256_update(s, len, 8);
    for (int i = 0; i < 8; i++) {
        out[4 * i] = (uint8_t) (s->h[i] >> 24);
        out[4 * i + 1] = (uint8_t) (s->h[i] >> 16);
        out[4 * i + 2] = (uint8_t) (s->h[i] >> 8);
        out[4 * i + 3] = (uint8_t) s->h[i];
    }
}

/* HMAC-SHA256 of the message with SECRET (shorter than a block), as hex into out[65]. */
static void hmac_hex(const char *message, size_t n, char out[65]) {
    uint8_t ipad[64], opad[64], inner[32], mac[32];
    size_t key_len = strlen(SECRET);
    for (int i = 0; i < 64; i++) {
        uint8_t k = i < (int) key_len ? (uint8_t) SECRET[i] : 0;
        ipad[i] = k ^ 0x36;
        opad[i] = k ^ 0x5c;
    }
    sha256_t s;
    sha256_init(&s);
    sha256_update(&s, ipad, 64);
    sha256_update(&s, (const uint8_t *) message, n);
    sha256_final(&s, inner);
    sha256_init(&s);
    sha256_update(&s, opad, 64);
    sha256_update(&s, inner, 32);
    sha256_final(&s, mac);
    for (int i = 0; i < 32; i++) sprintf(out + 2 * i, "%02x", mac[i]);
}

/* ---- building a rule's message ---- */

typedef struct {
    char *buf;
    size_t len;
    size_t cap;
} msg_t;

static void msg_add(msg_t *m, const char *s) {
    size_t n = strlen(s);
    if (m->len + n + 2 > m->cap) {
        m->cap = (m->len + n + 2) * 2;
        m->buf = realloc(m->buf, m->cap);
    }
    if (m->len > 0) m->buf[m->len++] = '|';
    memcpy(m->buf + m->len, s, n);
    m->len += n;
    m->buf[m->len] = '\0';
}

static msg_t msg_new(const char *rule) {
    msg_t m = {NULL, 0, 0};
    msg_add(&m, rule);
    return m;
}

static void msg_str(JNIEnv *env, msg_t *m, jstring value) {
    if (value == NULL) {
        msg_add(m, "");
        return;
    }
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    msg_add(m, s);
    (*env)->ReleaseStringUTFChars(env, value, s);
}

static void msg_long(msg_t *m, long long value) {
    char s[24];
    snprintf(s, sizeof(s), "%lld", value);
    msg_add(m, s);
}

/* Frees the message and gives its checksum as a Java string. */
static jstring msg_checksum(JNIEnv *env, msg_t *m) {
    char hex[65];
    hmac_hex(m->buf, m->len, hex);
    free(m->buf);
    return (*env)->NewStringUTF(env, hex);
}

/* Frees the message; true when the given checksum is the message's. */
static jboolean msg_matches(JNIEnv *env, msg_t *m, jstring checksum) {
    char hex[65];
    hmac_hex(m->buf, m->len, hex);
    free(m->buf);
    if (checksum == NULL) return JNI_FALSE;
    const char *given = (*env)->GetStringUTFChars(env, checksum, NULL);
    int diff = strlen(given) != 64;
    for (int i = 0; i < 64 && !diff; i++) diff |= given[i] ^ hex[i];
    (*env)->ReleaseStringUTFChars(env, checksum, given);
    return diff ? JNI_FALSE : JNI_TRUE;
}

/* ---- calls into Java ---- */

static jstring call_aes(JNIEnv *env, const char *method, jstring input) {
    jclass aes = (*env)->FindClass(env, "sw/programme/endecloud/util/AESUtil");
    if (aes == NULL) return NULL;
    jmethodID id = (*env)->GetStaticMethodID(env, aes, method,
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring result = (*env)->CallStaticObjectMethod(env, aes, id, input,
            (*env)->NewStringUTF(env, AES_KEY), (*env)->NewStringUTF(env, AES_IV));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return result;
}

/* The decrypted text without its prefix, or NULL. */
static jstring decrypt(JNIEnv *env, jstring encrypted) {
    if (encrypted == NULL) return NULL;
    jstring plain = call_aes(env, "decrypt", encrypted);
    if (plain == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, plain, NULL);
    jstring data = NULL;
    if (strncmp(s, PLAIN_PREFIX, strlen(PLAIN_PREFIX)) == 0) {
        data = (*env)->NewStringUTF(env, s + strlen(PLAIN_PREFIX));
    }
    (*env)->ReleaseStringUTFChars(env, plain, s);
    return data;
}

static void msg_serial(JNIEnv *env, msg_t *m, jobject context) {
    jclass util = (*env)->FindClass(env, "sw/programme/endecloud/util/DeviceUtil");
    jmethodID id = (*env)->GetStaticMethodID(env, util, "getSerialNumber",
            "(Landroid/content/Context;)Ljava/lang/String;");
    msg_str(env, m, (jstring) (*env)->CallStaticObjectMethod(env, util, id, context));
}

/* ---- the entry points ---- */

#define FN(name) Java_sw_programme_endecloud_manager_EnDeCloudAgentDataManager_##name

JNIEXPORT jstring JNICALL FN(encryptData)(JNIEnv *env, jclass cls, jstring data) {
    if (data == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, data, NULL);
    size_t n = strlen(PLAIN_PREFIX) + strlen(s) + 1;
    char *plain = malloc(n);
    snprintf(plain, n, "%s%s", PLAIN_PREFIX, s);
    (*env)->ReleaseStringUTFChars(env, data, s);
    jstring result = call_aes(env, "encrypt", (*env)->NewStringUTF(env, plain));
    free(plain);
    return result;
}

JNIEXPORT jstring JNICALL FN(decryptData)(JNIEnv *env, jclass cls, jstring encrypted) {
    return decrypt(env, encrypted);
}

JNIEXPORT jstring JNICALL FN(getDeviceStatusChecksum)(JNIEnv *env, jclass cls,
        jstring sn, jstring model, jstring osName, jstring osVersion, jstring customBuild,
        jstring agentVersion, jint battery, jint signal, jint profileId) {
    msg_t m = msg_new("device-status");
    msg_str(env, &m, sn);
    msg_str(env, &m, model);
    msg_str(env, &m, osName);
    msg_str(env, &m, osVersion);
    msg_str(env, &m, customBuild);
    msg_str(env, &m, agentVersion);
    msg_long(&m, battery);
    msg_long(&m, signal);
    msg_long(&m, profileId);
    return msg_checksum(env, &m);
}

JNIEXPORT jstring JNICALL FN(getDeviceStatusChecksumV2)(JNIEnv *env, jclass cls, jobject map) {
    if (map == NULL) return NULL;
    jclass map_class = (*env)->FindClass(env, "java/util/Map");
    jmethodID get = (*env)->GetMethodID(env, map_class, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jstring cols = (*env)->CallObjectMethod(env, map, get, (*env)->NewStringUTF(env, "cols"));
    if (cols == NULL) return NULL;
    msg_t m = msg_new("device-status-v2");
    const char *c = (*env)->GetStringUTFChars(env, cols, NULL);
    char *names = strdup(c);
    (*env)->ReleaseStringUTFChars(env, cols, c);
    for (char *save = NULL, *name = strtok_r(names, ",", &save); name != NULL; name = strtok_r(NULL, ",", &save)) {
        jstring value = (*env)->CallObjectMethod(env, map, get, (*env)->NewStringUTF(env, name));
        msg_str(env, &m, value);
        if (value != NULL) (*env)->DeleteLocalRef(env, value);
    }
    free(names);
    return msg_checksum(env, &m);
}

JNIEXPORT jstring JNICALL FN(getEnrollmentBarcodeChecksum)(JNIEnv *env, jclass cls,
        jstring host, jstring port, jstring code) {
    msg_t m = msg_new("enroll-barcode");
    msg_str(env, &m, host);
    msg_str(env, &m, port);
    msg_str(env, &m, code);
    return msg_checksum(env, &m);
}

JNIEXPORT jstring JNICALL FN(getDeviceEnrollmentChecksum)(JNIEnv *env, jclass cls,
        jstring code, jstring sn, jstring model, jstring osName, jstring osVersion,
        jstring customBuild, jstring agentVersion) {
    msg_t m = msg_new("device-enroll");
    msg_str(env, &m, code);
    msg_str(env, &m, sn);
    msg_str(env, &m, model);
    msg_str(env, &m, osName);
    msg_str(env, &m, osVersion);
    msg_str(env, &m, customBuild);
    msg_str(env, &m, agentVersion);
    return msg_checksum(env, &m);
}

JNIEXPORT jstring JNICALL FN(getDeviceTokenRequestingChecksum)(JNIEnv *env, jclass cls,
        jstring sn, jstring model, jint profileId) {
    msg_t m = msg_new("token-request");
    msg_str(env, &m, sn);
    msg_str(env, &m, model);
    msg_long(&m, profileId);
    return msg_checksum(env, &m);
}

JNIEXPORT jstring JNICALL FN(getDeviceCheckChecksum)(JNIEnv *env, jclass cls,
        jstring sn, jstring model, jlong time) {
    msg_t m = msg_new("device-check");
    msg_str(env, &m, sn);
    msg_str(env, &m, model);
    msg_long(&m, time);
    return msg_checksum(env, &m);
}

JNIEXPORT jstring JNICALL FN(getFeatureCheckChecksum)(JNIEnv *env, jclass cls,
        jstring sn, jstring model, jint feature, jlong time) {
    msg_t m = msg_new("feature-check");
    msg_str(env, &m, sn);
    msg_str(env, &m, model);
    msg_long(&m, feature);
    msg_long(&m, time);
    return msg_checksum(env, &m);
}

JNIEXPORT jlong JNICALL FN(getFeatureSupport)(JNIEnv *env, jclass cls, jint sdk) {
    jlong features = 0;
    if (sdk >= 26) features |= FEATURE_REMOTE_CONTROL;
    if (sdk >= 28) features |= FEATURE_DEVICE_ALIAS;
    return features;
}

JNIEXPORT jobject JNICALL FN(getWiFiProvisioning)(JNIEnv *env, jclass cls, jstring encrypted) {
    jstring json = decrypt(env, encrypted);
    if (json == NULL) return NULL;
    jclass json_class = (*env)->FindClass(env, "org/json/JSONObject");
    jobject object = (*env)->NewObject(env, json_class,
            (*env)->GetMethodID(env, json_class, "<init>", "(Ljava/lang/String;)V"), json);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID opt_string = (*env)->GetMethodID(env, json_class, "optString", "(Ljava/lang/String;)Ljava/lang/String;");
    jmethodID opt_boolean = (*env)->GetMethodID(env, json_class, "optBoolean", "(Ljava/lang/String;)Z");
    jobject ssid = (*env)->CallObjectMethod(env, object, opt_string, (*env)->NewStringUTF(env, "ssid"));
    jobject security = (*env)->CallObjectMethod(env, object, opt_string, (*env)->NewStringUTF(env, "security"));
    jobject password = (*env)->CallObjectMethod(env, object, opt_string, (*env)->NewStringUTF(env, "password"));
    jboolean hidden = (*env)->CallBooleanMethod(env, object, opt_boolean, (*env)->NewStringUTF(env, "hidden"));
    jclass wifi = (*env)->FindClass(env, "sw/programme/endecloud/model/WiFiProvisioning");
    jmethodID init = (*env)->GetMethodID(env, wifi, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V");
    return (*env)->NewObject(env, wifi, init, ssid, security, password, hidden);
}

JNIEXPORT jstring JNICALL FN(getRCActionTypeChecksum)(JNIEnv *env, jclass cls,
        jobject context, jstring actionType, jint type, jboolean on) {
    msg_t m = msg_new("rc-action");
    msg_serial(env, &m, context);
    msg_str(env, &m, actionType);
    msg_long(&m, type);
    msg_long(&m, on ? 1 : 0);
    return msg_checksum(env, &m);
}

JNIEXPORT jboolean JNICALL FN(validateRCToken)(JNIEnv *env, jclass cls,
        jobject context, jstring token, jlong time) {
    msg_t m = msg_new("rc-token");
    msg_serial(env, &m, context);
    msg_long(&m, time);
    return msg_matches(env, &m, token);
}

JNIEXPORT jstring JNICALL FN(getAgilityDataChecksum)(JNIEnv *env, jclass cls,
        jstring sn, jstring model, jstring requestId, jint method, jstring dataType,
        jstring data, jstring requestTime, jint environment, jstring time) {
    msg_t m = msg_new("agility-data");
    msg_str(env, &m, sn);
    msg_str(env, &m, model);
    msg_str(env, &m, requestId);
    msg_long(&m, method);
    msg_str(env, &m, dataType);
    msg_str(env, &m, data);
    msg_str(env, &m, requestTime);
    msg_long(&m, environment);
    msg_str(env, &m, time);
    return msg_checksum(env, &m);
}

JNIEXPORT jstring JNICALL FN(getAgilityEnDeCloudUnenrolledEventChecksum)(JNIEnv *env, jclass cls,
        jstring time) {
    msg_t m = msg_new("agility-unenrolled");
    msg_str(env, &m, time);
    return msg_checksum(env, &m);
}

JNIEXPORT jboolean JNICALL FN(validateAgilityEnDeCloudUnenrolledEventConfirmation)(JNIEnv *env, jclass cls,
        jstring time, jstring checksum) {
    msg_t m = msg_new("agility-unenrolled-confirm");
    msg_str(env, &m, time);
    return msg_matches(env, &m, checksum);
}

JNIEXPORT jstring JNICALL FN(getAgilitySettingsDeliveryChecksum)(JNIEnv *env, jclass cls,
        jstring settings, jint profileRevisionId, jstring time) {
    msg_t m = msg_new("agility-settings");
    msg_str(env, &m, settings);
    msg_long(&m, profileRevisionId);
    msg_str(env, &m, time);
    return msg_checksum(env, &m);
}

JNIEXPORT jboolean JNICALL FN(validateAgilitySettingsDeliveryConfirmation)(JNIEnv *env, jclass cls,
        jint profileRevisionId, jstring time, jstring checksum) {
    msg_t m = msg_new("agility-settings-confirm");
    msg_long(&m, profileRevisionId);
    msg_str(env, &m, time);
    return msg_matches(env, &m, checksum);
}
