/*
 * Stand-in for the game: libhero, the native library that MainActivity loads. The real game is
 * native code (SDL engine); this one implements every native method of the Java layer and prints
 * one line per call with its arguments through Java's System.out, so runs show and tests can read
 * what reached the game. Its main waits until the engine asks it to quit.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t quit_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t quit_cond = PTHREAD_COND_INITIALIZER;
static int quits_pending = 0;

typedef struct {
    char *text;
    size_t length;
    size_t capacity;
} Line;

static void append(Line *line, const char *part) {
    size_t n = strlen(part);
    if (line->length + n + 1 > line->capacity) {
        line->capacity = (line->length + n + 1) * 2;
        line->text = realloc(line->text, line->capacity);
    }
    memcpy(line->text + line->length, part, n + 1);
    line->length += n;
}

static void append_string(JNIEnv *env, Line *line, jstring value) {
    if (value == NULL) {
        append(line, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    append(line, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void append_long(Line *line, long long value) {
    char buffer[32];
    snprintf(buffer, sizeof buffer, "%lld", value);
    append(line, buffer);
}

static void append_field(JNIEnv *env, Line *line, jobject object, const char *name) {
    jclass type = (*env)->GetObjectClass(env, object);
    jfieldID field = (*env)->GetFieldID(env, type, name, "Ljava/lang/String;");
    append_string(env, line, (jstring) (*env)->GetObjectField(env, object, field));
}

/* A SocialUser by its id and names. */
static void append_user(JNIEnv *env, Line *line, jobject user) {
    if (user == NULL) {
        append(line, "null");
        return;
    }
    append(line, "{");
    append_field(env, line, user, "id");
    append(line, " ");
    append_field(env, line, user, "firstName");
    append(line, " ");
    append_field(env, line, user, "lastName");
    append(line, "}");
}

/* An array by its items: strings, or SocialUsers when is_users is set. */
static void append_array(JNIEnv *env, Line *line, jobjectArray items, int is_users) {
    if (items == NULL) {
        append(line, "null");
        return;
    }
    jsize count = (*env)->GetArrayLength(env, items);
    append(line, "[");
    for (jsize i = 0; i < count; i++) {
        jobject item = (*env)->GetObjectArrayElement(env, items, i);
        if (i > 0) {
            append(line, ", ");
        }
        if (is_users) {
            append_user(env, line, item);
        } else {
            append_string(env, line, (jstring) item);
        }
    }
    append(line, "]");
}

static Line start(const char *call) {
    Line line = {NULL, 0, 0};
    append(&line, "libhero: ");
    append(&line, call);
    append(&line, "(");
    return line;
}

static void finish(JNIEnv *env, Line *line) {
    append(line, ")");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line->text));
    free(line->text);
}

/* org.libsdl.app.SDLActivity: the game's main runs until the engine asks it to quit. */

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass type, jobjectArray arguments) {
    Line line = start("SDLActivity.nativeRunMain");
    append_array(env, &line, arguments, 0);
    finish(env, &line);
    pthread_mutex_lock(&quit_lock);
    while (quits_pending == 0) {
        pthread_cond_wait(&quit_cond, &quit_lock);
    }
    quits_pending--;
    pthread_mutex_unlock(&quit_lock);
    return 0;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeQuit(JNIEnv *env, jclass type) {
    Line line = start("SDLActivity.nativeQuit");
    finish(env, &line);
    pthread_mutex_lock(&quit_lock);
    quits_pending++;
    pthread_cond_signal(&quit_cond);
    pthread_mutex_unlock(&quit_lock);
}

/* com.lorrario.hero.FunzayAdapter */

JNIEXPORT void JNICALL Java_com_lorrario_hero_FunzayAdapter_giveBonus(JNIEnv *env, jclass type, jstring currency, jint amount) {
    Line line = start("FunzayAdapter.giveBonus");
    append_string(env, &line, currency);
    append(&line, ", ");
    append_long(&line, amount);
    finish(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_hero_FunzayAdapter_stateChanged(JNIEnv *env, jclass type, jboolean visible) {
    Line line = start("FunzayAdapter.stateChanged");
    append(&line, visible ? "true" : "false");
    finish(env, &line);
}

/* com.lorrario.ads.AdsManager */

JNIEXPORT void JNICALL Java_com_lorrario_ads_AdsManager_onAdShown(JNIEnv *env, jobject self, jlong callback, jlong userData, jboolean skipped, jstring network) {
    Line line = start("AdsManager.onAdShown");
    append_long(&line, callback);
    append(&line, ", ");
    append_long(&line, userData);
    append(&line, skipped ? ", true, " : ", false, ");
    append_string(env, &line, network);
    finish(env, &line);
}

/* com.lorrario.core.billing.BillingAdapter */

JNIEXPORT void JNICALL Java_com_lorrario_core_billing_BillingAdapter_purchaseFinished(JNIEnv *env, jobject self, jstring identifier, jstring orderId, jstring payload) {
    Line line = start("BillingAdapter.purchaseFinished");
    append_string(env, &line, identifier);
    append(&line, ", ");
    append_string(env, &line, orderId);
    append(&line, ", ");
    append_string(env, &line, payload);
    finish(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_core_billing_BillingAdapter_purchaseFail(JNIEnv *env, jobject self, jint response, jstring payload) {
    Line line = start("BillingAdapter.purchaseFail");
    append_long(&line, response);
    append(&line, ", ");
    append_string(env, &line, payload);
    finish(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_core_billing_BillingAdapter_purchaseVerificationFailed(JNIEnv *env, jobject self, jint reason, jstring data) {
    Line line = start("BillingAdapter.purchaseVerificationFailed");
    append_long(&line, reason);
    append(&line, ", ");
    append_string(env, &line, data);
    finish(env, &line);
}

/* com.lorrario.core.gs.GameServices */

JNIEXPORT void JNICALL Java_com_lorrario_core_gs_GameServices_native_1INITIALIZATION(JNIEnv *env, jobject self, jint status, jstring message) {
    Line line = start("GameServices.native_INITIALIZATION");
    append_long(&line, status);
    append(&line, ", ");
    append_string(env, &line, message);
    finish(env, &line);
}

/* com.lorrario.facebookadapter.FacebookAdapter */

JNIEXPORT void JNICALL Java_com_lorrario_facebookadapter_FacebookAdapter_onFacebookLogin(JNIEnv *env, jobject self, jint result, jobject user) {
    Line line = start("FacebookAdapter.onFacebookLogin");
    append_long(&line, result);
    append(&line, ", ");
    append_user(env, &line, user);
    finish(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_facebookadapter_FacebookAdapter_onFacebookFriends(JNIEnv *env, jobject self, jint result, jobjectArray friends) {
    Line line = start("FacebookAdapter.onFacebookFriends");
    append_long(&line, result);
    append(&line, ", ");
    append_array(env, &line, friends, 1);
    finish(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_facebookadapter_FacebookAdapter_onRequestsResult(JNIEnv *env, jobject self, jint result, jobjectArray friendIds, jlong callback, jlong data) {
    Line line = start("FacebookAdapter.onRequestsResult");
    append_long(&line, result);
    append(&line, ", ");
    append_array(env, &line, friendIds, 0);
    append(&line, ", ");
    append_long(&line, callback);
    append(&line, ", ");
    append_long(&line, data);
    finish(env, &line);
}

/* com.lorrario.nativeui.VideoPlayer */

JNIEXPORT void JNICALL Java_com_lorrario_nativeui_VideoPlayer_native_1onVideoStopped(JNIEnv *env, jobject self) {
    Line line = start("VideoPlayer.native_onVideoStopped");
    finish(env, &line);
}
