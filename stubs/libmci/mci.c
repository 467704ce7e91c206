/*
 * libmci stand-in, written for this project: a plain stand-in of the play SDK's native streaming
 * library and of the remote cloud phone behind it. It decodes and draws no video and streams no
 * encoded media. A session accepts the connect parameters; start() reports back, through the Java
 * callbacks of com.nortetec.play.SWDataSource and on the calling thread, that the phone is
 * connected, the stream size (the parameters' resolution), its orientation (1 when the stream is
 * wider than tall, else 0) and one statistics report. While the session streams and isn't paused
 * (avTransReq 0), nativePopFrame hands out decoded pictures at the session's fps: RGBA of the
 * stream size, one plain colour drawn from the last key and touch the phone got. The phone keeps
 * what it is sent (last key and touch, typed text, clipboard bytes, video level, pause/resume
 * request) and writes a line for each thing it receives to the same log as SWLog.native_write.
 * After a stretch with no input (keys, touches, text, requests, gamepad, clipboard) it stops
 * streaming and reports error 196614 through SWDataSource.onError, from a thread of its own.
 *
 * Log: appended to the file named by the Java system property "mci.log" (looked up at every
 * line), or stderr when it is unset. Line: "<time> <V|D|I|W|E>/<tag>: <message>"; the phone's
 * lines use the tag "mci-phone" and start with "id=<player id>".
 * No-input stretch: the Java system property "mci.idleMs" (milliseconds, read at each start), else
 * five minutes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

#define PHONE "mci-phone"
#define AV_PICTURE 3
#define IDLE_ERROR 196614
#define IDLE_DEFAULT_MS 300000LL

typedef struct {
    int id;
    pthread_mutex_t mutex;
    pthread_cond_t cond;
    int running;
    char padCode[128];
    char sessionId[128];
    char controlIp[64];
    int controlPort;
    int width, height, bitrate, fps;
    int haveParams;
    int videoLevel;
    int keyAction, keyCode;
    int touchX, touchY;
    int avTransReq;
    JavaVM *vm;
    jobject source;
    pthread_t watcher;
    int watching;
    int idle;
    long long idleMs, lastInput, nextPicture;
    char *text;
    unsigned char *clipboard;
    jsize clipboardLen;
    long renderedFrames;
    long decodeTimeTotal, decodeTimeCount;
} Session;

static pthread_mutex_t logMutex = PTHREAD_MUTEX_INITIALIZER;

static char priorityLetter(int priority) {
    static const char letters[] = "??VDIWEF";
    return priority >= 0 && priority < 8 ? letters[priority] : '?';
}

/* Reads a Java system property into out, left empty when unset or while an exception is pending. */
static void readProperty(JNIEnv *env, const char *name, char *out, size_t outSize) {
    out[0] = '\0';
    if (!(*env)->ExceptionCheck(env)) {
        jclass system = (*env)->FindClass(env, "java/lang/System");
        jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                          "(Ljava/lang/String;)Ljava/lang/String;");
        jstring key = (*env)->NewStringUTF(env, name);
        jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
        if (value != NULL) {
            const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
            snprintf(out, outSize, "%s", chars);
            (*env)->ReleaseStringUTFChars(env, value, chars);
            (*env)->DeleteLocalRef(env, value);
        }
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, system);
    }
}

/* Writes one line to the log (stderr while an exception is pending); the property is read with the caller's JNIEnv. */
static void writeLine(JNIEnv *env, int priority, const char *tag, const char *message) {
    char path[1024];
    readProperty(env, "mci.log", path, sizeof(path));

    struct timeval now;
    struct tm local;
    char stamp[32];
    gettimeofday(&now, NULL);
    localtime_r(&now.tv_sec, &local);
    strftime(stamp, sizeof(stamp), "%m-%d %H:%M:%S", &local);

    pthread_mutex_lock(&logMutex);
    FILE *out = path[0] ? fopen(path, "a") : stderr;
    if (out == NULL) {
        out = stderr;
    }
    fprintf(out, "%s.%03ld %c/%s: %s\n", stamp, (long) (now.tv_usec / 1000), priorityLetter(priority), tag, message);
    if (out != stderr) {
        fclose(out);
    } else {
        fflush(out);
    }
    pthread_mutex_unlock(&logMutex);
}

/* A phone line: "id=<id> " and the formatted message, at priority INFO. */
static void phoneLog(JNIEnv *env, Session *s, const char *format, ...) {
    char message[4096];
    int n = snprintf(message, sizeof(message), "id=%d ", s->id);
    va_list args;
    va_start(args, format);
    vsnprintf(message + n, sizeof(message) - n, format, args);
    va_end(args);
    writeLine(env, 4, PHONE, message);
}

/* Bytes as text for the log: control bytes, '\' and DEL escaped as \xNN; at most 1000 bytes. */
static void escapeBytes(const unsigned char *data, jsize len, char *out, size_t outSize) {
    size_t n = 0;
    for (jsize i = 0; i < len && i < 1000 && n + 5 < outSize; i++) {
        unsigned char c = data[i];
        if (c < 0x20 || c == 0x7f || c == '\\') {
            n += snprintf(out + n, outSize - n, "\\x%02x", c);
        } else {
            out[n++] = (char) c;
        }
    }
    out[n] = '\0';
}

/* Copies a Java byte[] (NULL gives an empty copy) into malloc'd memory. */
static unsigned char *copyBytes(JNIEnv *env, jbyteArray array, jsize *len) {
    *len = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    unsigned char *copy = malloc(*len + 1);
    if (*len > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) copy);
    }
    copy[*len] = '\0';
    return copy;
}

static void copyString(JNIEnv *env, jstring string, char *out, size_t outSize) {
    if (string == NULL) {
        out[0] = '\0';
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(out, outSize, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
}

#define SESSION ((Session *) (intptr_t) ref)

static long long nowMs(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000L;
}

/* Waits on the session's condition until the monotonic time ms; the mutex is held. */
static void waitUntil(Session *s, long long ms) {
    struct timespec until = {(time_t) (ms / 1000), (long) (ms % 1000) * 1000000L};
    pthread_cond_timedwait(&s->cond, &s->mutex, &until);
}

/* Started, not stopped for lack of input and not paused; the mutex is held. */
static int streaming(Session *s) {
    return s->running && !s->idle && s->avTransReq != 0;
}

/* Input from the user restarts the no-input stretch. */
static void gotInput(Session *s) {
    pthread_mutex_lock(&s->mutex);
    s->lastInput = nowMs();
    pthread_mutex_unlock(&s->mutex);
}

/* ---- com.nortetec.play.SWLog ---- */

JNIEXPORT void JNICALL Java_com_nortetec_play_SWLog_native_1write(JNIEnv *env, jclass clazz, jint priority,
                                                                  jstring tag, jstring message) {
    char tagText[128];
    char messageText[4096];
    copyString(env, tag, tagText, sizeof(tagText));
    copyString(env, message, messageText, sizeof(messageText));
    writeLine(env, priority, tagText, messageText);
}

/* ---- com.nortetec.play.SWDataSource ---- */

JNIEXPORT jlong JNICALL Java_com_nortetec_play_SWDataSource_nativeCreate(JNIEnv *env, jobject thiz, jint playerId) {
    Session *s = calloc(1, sizeof(Session));
    s->id = playerId;
    s->avTransReq = -1;
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_mutex_init(&s->mutex, NULL);
    pthread_cond_init(&s->cond, &attr);
    pthread_condattr_destroy(&attr);
    phoneLog(env, s, "create");
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_nortetec_play_SWDataSource_nativeSetPlayParams(
        JNIEnv *env, jobject thiz, jlong ref, jstring padCode, jstring sessionId, jstring controlIp, jint controlPort,
        jint width, jint height, jint bitrate, jint maxFps, jstring sessionKey, jint displayWidth, jint displayHeight) {
    Session *s = SESSION;
    char key[256];
    copyString(env, padCode, s->padCode, sizeof(s->padCode));
    copyString(env, sessionId, s->sessionId, sizeof(s->sessionId));
    copyString(env, controlIp, s->controlIp, sizeof(s->controlIp));
    copyString(env, sessionKey, key, sizeof(key));
    s->controlPort = controlPort;
    s->width = width;
    s->height = height;
    s->bitrate = bitrate;
    s->fps = maxFps;
    s->haveParams = 1;
    phoneLog(env, s, "params padCode=%s sessionId=%s control=%s:%d video=%dx%d bitrate=%d fps=%d sessionKey=%s display=%dx%d",
             s->padCode, s->sessionId, s->controlIp, s->controlPort, width, height, bitrate, maxFps, key,
             displayWidth, displayHeight);
}

JNIEXPORT void JNICALL Java_com_nortetec_play_SWDataSource_nativeSetOption(JNIEnv *env, jobject thiz, jlong ref,
                                                                          jstring name, jlong value) {
    char nameText[128];
    copyString(env, name, nameText, sizeof(nameText));
    phoneLog(env, SESSION, "option %s=%lld", nameText, (long long) value);
}

JNIEXPORT void JNICALL Java_com_nortetec_play_SWDataSource_nativeSetExtraData(JNIEnv *env, jobject thiz, jlong ref,
                                                                             jint key, jstring value) {
    char valueText[2048];
    copyString(env, value, valueText, sizeof(valueText));
    phoneLog(env, SESSION, "extraData key=%d value=%s", key, valueText);
}

/* Size, quality, bitrate and fps of 0 keep the current values. */
JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeSetVideoLevel(JNIEnv *env, jobject thiz, jlong ref,
                                                                              jint level, jint width, jint height,
                                                                              jint quality, jint bitrate, jint fps) {
    Session *s = SESSION;
    s->videoLevel = level;
    if (bitrate > 0) {
        s->bitrate = bitrate;
    }
    if (fps > 0) {
        s->fps = fps;
    }
    phoneLog(env, s, "videoLevel level=%d size=%dx%d quality=%d bitrate=%d fps=%d",
             level, width, height, quality, bitrate, fps);
    return 0;
}

/* Six ints per level: resolutionLevel, width, height, videoQuality, bitrate, maxfps. */
JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeSetVideoLevels(JNIEnv *env, jobject thiz, jlong ref,
                                                                               jintArray levels) {
    jsize len = (*env)->GetArrayLength(env, levels);
    jint *values = (*env)->GetIntArrayElements(env, levels, NULL);
    char text[1024] = "";
    size_t n = 0;
    for (jsize i = 0; i + 5 < len && n < sizeof(text) - 64; i += 6) {
        n += snprintf(text + n, sizeof(text) - n, " [%d %dx%d q=%d %dkbps %dfps]",
                      values[i], values[i + 1], values[i + 2], values[i + 3], values[i + 4], values[i + 5]);
    }
    (*env)->ReleaseIntArrayElements(env, levels, values, JNI_ABORT);
    phoneLog(env, SESSION, "videoLevels count=%d%s", (int) (len / 6), text);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeGetVideoLevel(JNIEnv *env, jobject thiz, jlong ref) {
    return SESSION->videoLevel;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeAVTransReq(JNIEnv *env, jobject thiz, jlong ref,
                                                                           jint request) {
    Session *s = SESSION;
    pthread_mutex_lock(&s->mutex);
    s->avTransReq = request;
    s->lastInput = nowMs(); /* a paused phone counts no stretch: it starts anew on resume */
    pthread_cond_broadcast(&s->cond);
    pthread_mutex_unlock(&s->mutex);
    phoneLog(env, s, "avTransReq %d (%s)", request, request == 0 ? "pause" : request == 3 ? "resume" : "other");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeSendAVData(JNIEnv *env, jobject thiz, jlong ref,
                                                                           jint avType, jint frameType, jbyteArray data) {
    phoneLog(env, SESSION, "avData type=%s frameType=%d len=%d", avType == 1 ? "video" : "audio", frameType,
             data == NULL ? 0 : (int) (*env)->GetArrayLength(env, data));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeCopyToRemote(JNIEnv *env, jobject thiz, jlong ref,
                                                                             jbyteArray data) {
    Session *s = SESSION;
    char text[4096];
    gotInput(s);
    free(s->clipboard);
    s->clipboard = copyBytes(env, data, &s->clipboardLen);
    escapeBytes(s->clipboard, s->clipboardLen, text, sizeof(text));
    phoneLog(env, s, "clipboard len=%d text=%s", (int) s->clipboardLen, text);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeSendRequest(JNIEnv *env, jobject thiz, jlong ref,
                                                                            jint request) {
    static const char *names[] = {"?", "home", "back", "menu"};
    gotInput(SESSION);
    phoneLog(env, SESSION, "request %s", request >= 1 && request <= 3 ? names[request] : names[0]);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeSendKey(JNIEnv *env, jobject thiz, jlong ref,
                                                                        jint action, jint keyCode) {
    Session *s = SESSION;
    gotInput(s);
    s->keyAction = action;
    s->keyCode = keyCode;
    phoneLog(env, s, "key action=%d keyCode=%d", action, keyCode);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeSendInputString(JNIEnv *env, jobject thiz, jlong ref,
                                                                                jbyteArray text) {
    Session *s = SESSION;
    jsize len;
    char escaped[4096];
    gotInput(s);
    free(s->text);
    s->text = (char *) copyBytes(env, text, &len);
    escapeBytes((unsigned char *) s->text, len, escaped, sizeof(escaped));
    phoneLog(env, s, "text len=%d text=%s", (int) len, escaped);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeSendSensor(JNIEnv *env, jobject thiz, jlong ref,
                                                                           jint type, jfloat x, jfloat y, jfloat z) {
    phoneLog(env, SESSION, "sensor type=%d x=%.3f y=%.3f z=%.3f", type, x, y, z);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeSendLocation(
        JNIEnv *env, jobject thiz, jlong ref, jfloat longitude, jfloat latitude, jfloat altitude, jfloat floor,
        jfloat hAccuracy, jfloat vAccuracy, jfloat speed, jfloat course, jstring timestamp) {
    char time[64];
    copyString(env, timestamp, time, sizeof(time));
    phoneLog(env, SESSION, "location lon=%.6f lat=%.6f alt=%.2f floor=%.0f hAcc=%.2f vAcc=%.2f speed=%.2f course=%.2f time=%s",
             longitude, latitude, altitude, floor, hAccuracy, vAccuracy, speed, course, time);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeSendGameController(
        JNIEnv *env, jobject thiz, jlong ref, jint index, jint action, jint buttons, jint reserved1, jint reserved2,
        jint x, jint y, jint z, jint rz) {
    gotInput(SESSION);
    phoneLog(env, SESSION, "gamepad index=%d action=%d buttons=%d x=%d y=%d z=%d rz=%d",
             index, action, buttons, x, y, z, rz);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeSendTransparentMsg(JNIEnv *env, jobject thiz, jlong ref,
                                                                                   jint cmd, jbyteArray content,
                                                                                   jstring extra) {
    jsize len;
    char text[4096];
    char extraText[512];
    unsigned char *bytes = copyBytes(env, content, &len);
    escapeBytes(bytes, len, text, sizeof(text));
    free(bytes);
    copyString(env, extra, extraText, sizeof(extraText));
    phoneLog(env, SESSION, "transparentMsg cmd=%d len=%d content=%s extra=%s", cmd, (int) len, text, extraText);
    return 0;
}

JNIEXPORT void JNICALL Java_com_nortetec_play_SWDataSource_nativeSendTouch(JNIEnv *env, jobject thiz, jlong ref,
                                                                          jint action, jint count, jintArray x,
                                                                          jintArray y, jfloatArray pressure) {
    jint xs[8], ys[8];
    jfloat ps[8];
    char text[512] = "";
    size_t n = 0;
    int points = count < 8 ? count : 8;
    gotInput(SESSION);
    if (points > 0) {
        (*env)->GetIntArrayRegion(env, x, 0, points, xs);
        (*env)->GetIntArrayRegion(env, y, 0, points, ys);
        (*env)->GetFloatArrayRegion(env, pressure, 0, points, ps);
        SESSION->touchX = xs[0];
        SESSION->touchY = ys[0];
    }
    for (int i = 0; i < points; i++) {
        n += snprintf(text + n, sizeof(text) - n, " (%d,%d,%.2f)", xs[i], ys[i], ps[i]);
    }
    phoneLog(env, SESSION, "touch action=%d count=%d%s", action, count, text);
}

/* A picture of the stream size in one colour: red from the last key, green and blue from the last touch. */
static jbyteArray newPicture(JNIEnv *env, Session *s) {
    jsize size = s->width * s->height * 4;
    unsigned char pixel[4] = {(unsigned char) (s->keyCode * 37), (unsigned char) s->touchX, (unsigned char) s->touchY, 0xff};
    jbyteArray picture = size > 0 ? (*env)->NewByteArray(env, size) : NULL;
    if (picture != NULL) {
        unsigned char *bytes = (*env)->GetPrimitiveArrayCritical(env, picture, NULL);
        for (jsize i = 0; i < size; i += 4) {
            memcpy(bytes + i, pixel, 4);
        }
        (*env)->ReleasePrimitiveArrayCritical(env, picture, bytes, 0);
    }
    return picture;
}

/*
 * Waits up to timeoutMs (less once stopped) for a frame. Only pictures come, one per 1000/fps ms
 * while the session streams; the phone sends no encoded media.
 */
JNIEXPORT jbyteArray JNICALL Java_com_nortetec_play_SWDataSource_nativePopFrame(JNIEnv *env, jobject thiz, jlong ref,
                                                                               jint avType, jint timeoutMs) {
    Session *s = SESSION;
    long long deadline = nowMs() + timeoutMs;
    int due = 0;
    pthread_mutex_lock(&s->mutex);
    while (s->running) {
        long long now = nowMs();
        int pictures = avType == AV_PICTURE && streaming(s);
        if (pictures && now >= s->nextPicture) {
            long long interval = 1000 / (s->fps > 0 ? s->fps : 30);
            s->nextPicture = (s->nextPicture + interval > now ? s->nextPicture : now) + interval;
            due = 1;
            break;
        }
        if (now >= deadline) {
            break;
        }
        waitUntil(s, pictures && s->nextPicture < deadline ? s->nextPicture : deadline);
    }
    pthread_mutex_unlock(&s->mutex);
    return due ? newPicture(env, s) : NULL;
}

/* Rendering statistics: 1 counts a rendered frame, 2 adds a decode time in ms. */
JNIEXPORT void JNICALL Java_com_nortetec_play_SWDataSource_nativeCollect(JNIEnv *env, jobject thiz, jlong ref,
                                                                        jint stat, jint value) {
    Session *s = SESSION;
    if (stat == 1) {
        s->renderedFrames += value;
    } else if (stat == 2) {
        s->decodeTimeTotal += value;
        s->decodeTimeCount++;
    }
}

/* Calls a void method of the SWDataSource; returns 0, or -1 when it threw. */
static int callBack(JNIEnv *env, jobject source, const char *name, const char *signature, ...) {
    jclass clazz = (*env)->GetObjectClass(env, source);
    jmethodID method = (*env)->GetMethodID(env, clazz, name, signature);
    (*env)->DeleteLocalRef(env, clazz);
    if (method == NULL) {
        return -1;
    }
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, source, method, args);
    va_end(args);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/*
 * Runs while the session is started: once it has streamed a stretch with no input, the phone
 * stops streaming and reports IDLE_ERROR to SWDataSource.onError.
 */
static void *watchInput(void *arg) {
    Session *s = arg;
    JNIEnv *env;
    (*s->vm)->AttachCurrentThreadAsDaemon(s->vm, (void **) &env, NULL);
    pthread_mutex_lock(&s->mutex);
    while (s->running) {
        long long due = s->lastInput + s->idleMs;
        if (!streaming(s)) {
            pthread_cond_wait(&s->cond, &s->mutex);
        } else if (nowMs() < due) {
            waitUntil(s, due);
        } else {
            s->idle = 1;
            pthread_mutex_unlock(&s->mutex);
            phoneLog(env, s, "no input for %lldms: stopped streaming, error %d", s->idleMs, IDLE_ERROR);
            callBack(env, s->source, "onError", "(I)V", (jint) IDLE_ERROR);
            (*env)->ExceptionClear(env);
            pthread_mutex_lock(&s->mutex);
        }
    }
    pthread_mutex_unlock(&s->mutex);
    (*s->vm)->DetachCurrentThread(s->vm);
    return NULL;
}

/* Stops the session's streaming and its input watch. */
static void endSession(JNIEnv *env, Session *s) {
    pthread_mutex_lock(&s->mutex);
    s->running = 0;
    pthread_cond_broadcast(&s->cond);
    pthread_mutex_unlock(&s->mutex);
    if (s->watching) {
        pthread_join(s->watcher, NULL);
        (*env)->DeleteGlobalRef(env, s->source);
        s->watching = 0;
    }
}

/*
 * Connects: 0 after the callbacks, -1 without connect parameters. An exception thrown by a
 * callback ends the callbacks and is left pending for the Java caller. The first picture is due
 * at once; the first frame is reported by the player that draws it.
 */
JNIEXPORT jint JNICALL Java_com_nortetec_play_SWDataSource_nativeStart(JNIEnv *env, jobject thiz, jlong ref) {
    Session *s = SESSION;
    struct timespec begin, end;
    char info[128];
    char idle[32];
    if (!s->haveParams) {
        phoneLog(env, s, "start refused: no connect parameters");
        return -1;
    }
    clock_gettime(CLOCK_MONOTONIC, &begin);
    endSession(env, s);
    readProperty(env, "mci.idleMs", idle, sizeof(idle));
    pthread_mutex_lock(&s->mutex);
    s->running = 1;
    s->idle = 0;
    s->idleMs = idle[0] ? atoll(idle) : IDLE_DEFAULT_MS;
    s->lastInput = s->nextPicture = nowMs();
    (*env)->GetJavaVM(env, &s->vm);
    s->source = (*env)->NewGlobalRef(env, thiz);
    s->watching = pthread_create(&s->watcher, NULL, watchInput, s) == 0;
    pthread_mutex_unlock(&s->mutex);
    phoneLog(env, s, "start padCode=%s sessionId=%s control=%s:%d level=%d", s->padCode, s->sessionId,
             s->controlIp, s->controlPort, s->videoLevel);

    phoneLog(env, s, "connected, streaming %dx%d", s->width, s->height);
    if (callBack(env, thiz, "onConnected", "()V") != 0) {
        return 0;
    }
    if (callBack(env, thiz, "onVideoSize", "(II)V", (jint) s->width, (jint) s->height) != 0) {
        return 0;
    }
    int orientation = s->width > s->height ? 1 : 0;
    phoneLog(env, s, "orientation %d", orientation);
    if (callBack(env, thiz, "onScreenRotation", "(I)V", (jint) orientation) != 0) {
        return 0;
    }
    clock_gettime(CLOCK_MONOTONIC, &end);
    long delay = (end.tv_sec - begin.tv_sec) * 1000L + (end.tv_nsec - begin.tv_nsec) / 1000000L;
    snprintf(info, sizeof(info), "{\"downRate\":%d,\"videoFps\":%d,\"delayTime\":%ld}", s->bitrate, s->fps, delay);
    phoneLog(env, s, "info %s", info);
    jstring infoString = (*env)->NewStringUTF(env, info);
    callBack(env, thiz, "onInfo", "(Ljava/lang/String;)V", infoString);
    (*env)->DeleteLocalRef(env, infoString);
    return 0;
}

JNIEXPORT void JNICALL Java_com_nortetec_play_SWDataSource_nativeStop(JNIEnv *env, jobject thiz, jlong ref) {
    Session *s = SESSION;
    endSession(env, s);
    phoneLog(env, s, "stop lastKey=%d/%d avTransReq=%d clipboardLen=%d renderedFrames=%ld decodeTimeAvg=%ld",
             s->keyAction, s->keyCode, s->avTransReq, (int) s->clipboardLen, s->renderedFrames,
             s->decodeTimeCount > 0 ? s->decodeTimeTotal / s->decodeTimeCount : 0L);
}

JNIEXPORT void JNICALL Java_com_nortetec_play_SWDataSource_nativeRelease(JNIEnv *env, jobject thiz, jlong ref) {
    Session *s = SESSION;
    endSession(env, s);
    phoneLog(env, s, "release");
    pthread_cond_destroy(&s->cond);
    pthread_mutex_destroy(&s->mutex);
    free(s->text);
    free(s->clipboard);
    free(s);
}
