/*
 * Stand-in for the native library "zmcaplayer" (the player's native core: remote renderer,
 * codecs and the link to the cloud server), which is not rebuilt here. It holds the native
 * methods that ZMCAPlayerController calls; each writes one line to stderr with its arguments.
 * Sessions, GL names and remote-storage paths live in memory; the GL cache calls work on the
 * files in the given directory; nativeInjectNetworkError reports back through dispatchEvent.
 */
#include <dirent.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(name) Java_com_galtenor_cloudapp_player_ZMCAPlayerController_##name

#define EVENT_NETWORK_ERROR 32

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_controller;
static jmethodID g_dispatch;
static unsigned char *g_live;
static int g_session_count;
static int g_gl_names;

struct path {
    char *value;
    struct path *next;
};
static struct path *g_paths;

/* ---- one stderr line per call ---- */

static __thread char *g_line_buf;
static __thread size_t g_line_size;

static FILE *begin(const char *method) {
    FILE *f = open_memstream(&g_line_buf, &g_line_size);
    fprintf(f, "zmcaplayer: %s", method);
    return f;
}

static FILE *begin_session(const char *method, jint sessionId) {
    FILE *f = begin(method);
    fprintf(f, " sessionId=%d", sessionId);
    return f;
}

static void end(FILE *f) {
    fputc('\n', f);
    fclose(f);
    fputs(g_line_buf, stderr);
    fflush(stderr);
    free(g_line_buf);
    g_line_buf = NULL;
}

static void put_string_value(JNIEnv *env, FILE *f, jstring s) {
    if (s == NULL) {
        fputs("null", f);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    fputs(chars, f);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void put_str(JNIEnv *env, FILE *f, const char *name, jstring s) {
    fprintf(f, " %s=", name);
    put_string_value(env, f, s);
}

static void put_obj(JNIEnv *env, FILE *f, const char *name, jobject o) {
    jstring s = NULL;
    if (o != NULL) {
        jclass cls = (*env)->FindClass(env, "java/lang/Object");
        jmethodID toString = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
        s = (jstring) (*env)->CallObjectMethod(env, o, toString);
    }
    put_str(env, f, name, s);
}

static void put_bytes(JNIEnv *env, FILE *f, const char *name, jbyteArray a) {
    if (a == NULL) {
        fprintf(f, " %s=null", name);
    } else {
        fprintf(f, " %s=%d", name, (*env)->GetArrayLength(env, a));
    }
}

/* Prints an int[], long[] or float[] in full; kind is its element's JNI letter: I, J or F. */
static void put_numbers(JNIEnv *env, FILE *f, const char *name, jarray a, char kind) {
    if (a == NULL) {
        fprintf(f, " %s=null", name);
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    void *v = (*env)->GetPrimitiveArrayCritical(env, a, NULL);
    fprintf(f, " %s=[", name);
    for (jsize i = 0; i < n; i++) {
        if (i) {
            fputc(',', f);
        }
        switch (kind) {
        case 'I': fprintf(f, "%d", ((jint *) v)[i]); break;
        case 'J': fprintf(f, "%lld", (long long) ((jlong *) v)[i]); break;
        default: fprintf(f, "%g", ((jfloat *) v)[i]); break;
        }
    }
    fputc(']', f);
    (*env)->ReleasePrimitiveArrayCritical(env, a, v, JNI_ABORT);
}

static void put_strs(JNIEnv *env, FILE *f, const char *name, jobjectArray a) {
    if (a == NULL) {
        fprintf(f, " %s=null", name);
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    fprintf(f, " %s=[", name);
    for (jsize i = 0; i < n; i++) {
        if (i) {
            fputc(',', f);
        }
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        put_string_value(env, f, s);
        (*env)->DeleteLocalRef(env, s);
    }
    fputc(']', f);
}

/* ---- sessions and GL names ---- */

/* Call with g_lock held. */
static int live_locked(jint sessionId) {
    return sessionId >= 0 && sessionId < g_session_count && g_live[sessionId];
}

static int is_live(jint sessionId) {
    pthread_mutex_lock(&g_lock);
    int live = live_locked(sessionId);
    pthread_mutex_unlock(&g_lock);
    return live;
}

static jint gen_name(jint sessionId) {
    pthread_mutex_lock(&g_lock);
    jint name = live_locked(sessionId) ? ++g_gl_names : 0;
    pthread_mutex_unlock(&g_lock);
    return name;
}

JNIEXPORT jlong JNICALL FN(nativeSetup)(JNIEnv *env, jobject thiz) {
    end(begin("nativeSetup"));
    g_controller = (*env)->NewGlobalRef(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    g_dispatch = (*env)->GetMethodID(env, cls, "dispatchEvent",
            "(II[Ljava/lang/Object;)Ljava/lang/Object;");
    return (jlong) (intptr_t) g_controller;
}

JNIEXPORT jint JNICALL FN(nativeCreateSession)(JNIEnv *env, jobject thiz,
        jstring serverAddr, jint serverPort, jstring token, jint displayWidth, jint displayHeight,
        jint displayDpi, jstring homePackage, jstring homeArgs, jint booleanProperties,
        jobjectArray sensors, jobjectArray cameras, jstring optionalGlExtensions,
        jstring glDataCacheDir, jint glDcoThreshold, jstring remoteStorageDir,
        jstring remoteDnsServers, jint transportType, jintArray fpsBasedQosParams,
        jintArray initVideoStreamEncCfg, jint bootMode, jobjectArray supportedAudioMimes,
        jobjectArray supportedVideoMimes) {
    jint sessionId = -1;
    if (serverPort >= 1 && serverPort <= 65535) {
        pthread_mutex_lock(&g_lock);
        sessionId = g_session_count++;
        g_live = realloc(g_live, g_session_count);
        g_live[sessionId] = 1;
        pthread_mutex_unlock(&g_lock);
    }
    FILE *f = begin("nativeCreateSession");
    put_str(env, f, "serverAddr", serverAddr);
    fprintf(f, " serverPort=%d", serverPort);
    put_str(env, f, "token", token);
    fprintf(f, " displayWidth=%d displayHeight=%d displayDpi=%d",
            displayWidth, displayHeight, displayDpi);
    put_str(env, f, "homePackage", homePackage);
    put_str(env, f, "homeArgs", homeArgs);
    fprintf(f, " booleanProperties=0x%x", (unsigned) booleanProperties);
    put_strs(env, f, "sensors", sensors);
    put_strs(env, f, "cameras", cameras);
    put_str(env, f, "optionalGlExtensions", optionalGlExtensions);
    put_str(env, f, "glDataCacheDir", glDataCacheDir);
    fprintf(f, " glDcoThreshold=%d", glDcoThreshold);
    put_str(env, f, "remoteStorageDir", remoteStorageDir);
    put_str(env, f, "remoteDnsServers", remoteDnsServers);
    fprintf(f, " transportType=%d", transportType);
    put_numbers(env, f, "fpsBasedQosParams", fpsBasedQosParams, 'I');
    put_numbers(env, f, "initVideoStreamEncCfg", initVideoStreamEncCfg, 'I');
    fprintf(f, " bootMode=%d", bootMode);
    put_strs(env, f, "supportedAudioMimes", supportedAudioMimes);
    put_strs(env, f, "supportedVideoMimes", supportedVideoMimes);
    fprintf(f, " -> %d", sessionId);
    end(f);
    return sessionId;
}

JNIEXPORT void JNICALL FN(nativeDestroySession)(JNIEnv *env, jobject thiz, jint sessionId) {
    end(begin_session("nativeDestroySession", sessionId));
    pthread_mutex_lock(&g_lock);
    if (live_locked(sessionId)) {
        g_live[sessionId] = 0;
    }
    pthread_mutex_unlock(&g_lock);
}

/* ---- input ---- */

JNIEXPORT void JNICALL FN(nativeUpdateSessionDisplay)(JNIEnv *env, jobject thiz, jint sessionId,
        jobject surface, jint width, jint height) {
    FILE *f = begin_session("nativeUpdateSessionDisplay", sessionId);
    put_obj(env, f, "surface", surface);
    fprintf(f, " width=%d height=%d", width, height);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendQosEvent)(JNIEnv *env, jobject thiz, jint sessionId,
        jint event, jint param, jint value) {
    FILE *f = begin_session("nativeSendQosEvent", sessionId);
    fprintf(f, " event=%d param=%d value=%d", event, param, value);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendMotionEvent)(JNIEnv *env, jobject thiz, jint sessionId,
        jint action, jint source, jintArray pointerIds, jfloatArray xList, jfloatArray yList,
        jint pointerCount) {
    FILE *f = begin_session("nativeSendMotionEvent", sessionId);
    fprintf(f, " action=%d source=%d", action, source);
    put_numbers(env, f, "pointerIds", pointerIds, 'I');
    put_numbers(env, f, "xList", xList, 'F');
    put_numbers(env, f, "yList", yList, 'F');
    fprintf(f, " pointerCount=%d", pointerCount);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendKeyEvent)(JNIEnv *env, jobject thiz, jint sessionId,
        jint action, jint keyCode) {
    FILE *f = begin_session("nativeSendKeyEvent", sessionId);
    fprintf(f, " action=%d keyCode=%d", action, keyCode);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendSensorEvent)(JNIEnv *env, jobject thiz, jint sessionId,
        jint type, jint sensorHandle, jint accuracy, jlong timestampNs, jfloatArray values) {
    FILE *f = begin_session("nativeSendSensorEvent", sessionId);
    fprintf(f, " type=%d sensorHandle=%d accuracy=%d timestampNs=%lld",
            type, sensorHandle, accuracy, (long long) timestampNs);
    put_numbers(env, f, "values", values, 'F');
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendLocationEvent)(JNIEnv *env, jobject thiz, jint sessionId,
        jstring provider, jdouble latitude, jdouble longitude, jfloat altitude,
        jlong timestampMs, jlong elapsedTimestampNs) {
    FILE *f = begin_session("nativeSendLocationEvent", sessionId);
    put_str(env, f, "provider", provider);
    fprintf(f, " latitude=%g longitude=%g altitude=%g timestampMs=%lld elapsedTimestampNs=%lld",
            latitude, longitude, altitude, (long long) timestampMs, (long long) elapsedTimestampNs);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendImeEvent)(JNIEnv *env, jobject thiz, jint sessionId,
        jint event, jintArray params) {
    FILE *f = begin_session("nativeSendImeEvent", sessionId);
    fprintf(f, " event=%d", event);
    put_numbers(env, f, "params", params, 'I');
    end(f);
}

/* ---- camera and microphone ---- */

JNIEXPORT void JNICALL FN(nativeSendCameraJpegFrame)(JNIEnv *env, jobject thiz, jint sessionId,
        jint cameraId, jbyteArray frame) {
    FILE *f = begin_session("nativeSendCameraJpegFrame", sessionId);
    fprintf(f, " cameraId=%d", cameraId);
    put_bytes(env, f, "frame", frame);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendCameraPreviewFrame)(JNIEnv *env, jobject thiz,
        jint sessionId, jint cameraId, jboolean mirror, jboolean jpeg, jbyteArray frame) {
    FILE *f = begin_session("nativeSendCameraPreviewFrame", sessionId);
    fprintf(f, " cameraId=%d mirror=%d jpeg=%d", cameraId, mirror, jpeg);
    put_bytes(env, f, "frame", frame);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendCameraCallbackMsg)(JNIEnv *env, jobject thiz,
        jint sessionId, jint msg, jint cameraId, jint arg1, jint arg2) {
    FILE *f = begin_session("nativeSendCameraCallbackMsg", sessionId);
    fprintf(f, " msg=%d cameraId=%d arg1=%d arg2=%d", msg, cameraId, arg1, arg2);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendCameraPreviewUrl)(JNIEnv *env, jobject thiz, jint sessionId,
        jint cameraId, jstring sid, jbyteArray certificate) {
    FILE *f = begin_session("nativeSendCameraPreviewUrl", sessionId);
    fprintf(f, " cameraId=%d", cameraId);
    put_str(env, f, "sid", sid);
    put_bytes(env, f, "certificate", certificate);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendAudioRecordFrame)(JNIEnv *env, jobject thiz, jint sessionId,
        jboolean isFinalFrame, jbyteArray frame) {
    FILE *f = begin_session("nativeSendAudioRecordFrame", sessionId);
    fprintf(f, " isFinalFrame=%d", isFinalFrame);
    put_bytes(env, f, "frame", frame);
    end(f);
}

/* ---- remote codecs and GL ---- */

JNIEXPORT void JNICALL FN(nativeSendRemoteVideoEncoderFrame)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId, jboolean eof, jboolean idrFrame, jboolean nullFrame,
        jlong pts, jbyteArray frame) {
    FILE *f = begin_session("nativeSendRemoteVideoEncoderFrame", sessionId);
    fprintf(f, " ctxId=%d eof=%d idrFrame=%d nullFrame=%d pts=%lld",
            ctxId, eof, idrFrame, nullFrame, (long long) pts);
    put_bytes(env, f, "frame", frame);
    end(f);
}

static jboolean egl_call(const char *method, jint sessionId, jint ctxId, int vsync) {
    FILE *f = begin_session(method, sessionId);
    fprintf(f, " ctxId=%d", ctxId);
    if (vsync >= 0) {
        fprintf(f, " vsync=%d", vsync);
    }
    end(f);
    return is_live(sessionId) ? JNI_TRUE : JNI_FALSE;
}

static jint gen_call(const char *method, jint sessionId, jint ctxId) {
    jint name = gen_name(sessionId);
    FILE *f = begin_session(method, sessionId);
    fprintf(f, " ctxId=%d -> %d", ctxId, name);
    end(f);
    return name;
}

static void delete_call(const char *method, jint sessionId, jint ctxId, const char *what,
        jint id) {
    FILE *f = begin_session(method, sessionId);
    fprintf(f, " ctxId=%d %s=%d", ctxId, what, id);
    end(f);
}

JNIEXPORT jboolean JNICALL FN(nativeInitRemoteDecoderEGLContext)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId, jboolean vsync) {
    return egl_call("nativeInitRemoteDecoderEGLContext", sessionId, ctxId, vsync);
}

JNIEXPORT jboolean JNICALL FN(nativeUnbindRemoteDecoderEGLContext)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId) {
    return egl_call("nativeUnbindRemoteDecoderEGLContext", sessionId, ctxId, -1);
}

JNIEXPORT jboolean JNICALL FN(nativeDestroyRemoteDecoderEGLContext)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId) {
    return egl_call("nativeDestroyRemoteDecoderEGLContext", sessionId, ctxId, -1);
}

JNIEXPORT jint JNICALL FN(nativeGenRemoteDecoderTexture)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId) {
    return gen_call("nativeGenRemoteDecoderTexture", sessionId, ctxId);
}

JNIEXPORT void JNICALL FN(nativeDeleteRemoteDecoderTexture)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId, jint textureId) {
    delete_call("nativeDeleteRemoteDecoderTexture", sessionId, ctxId, "textureId", textureId);
}

JNIEXPORT jint JNICALL FN(nativeGenRemoteDecoderFramebuffer)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId) {
    return gen_call("nativeGenRemoteDecoderFramebuffer", sessionId, ctxId);
}

JNIEXPORT void JNICALL FN(nativeDeleteRemoteDecoderFramebuffer)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId, jint framebufferId) {
    delete_call("nativeDeleteRemoteDecoderFramebuffer", sessionId, ctxId, "framebufferId",
            framebufferId);
}

JNIEXPORT jboolean JNICALL FN(nativeInitRemoteEncoderEGLContext)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId, jboolean vsync) {
    return egl_call("nativeInitRemoteEncoderEGLContext", sessionId, ctxId, vsync);
}

JNIEXPORT jboolean JNICALL FN(nativeUnbindRemoteEncoderEGLContext)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId) {
    return egl_call("nativeUnbindRemoteEncoderEGLContext", sessionId, ctxId, -1);
}

JNIEXPORT jboolean JNICALL FN(nativeDestroyRemoteEncoderEGLContext)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId) {
    return egl_call("nativeDestroyRemoteEncoderEGLContext", sessionId, ctxId, -1);
}

JNIEXPORT jboolean JNICALL FN(nativeInitRemoteCameraPreviewEGLContext)(JNIEnv *env,
        jobject thiz, jint sessionId, jint ctxId, jboolean vsync) {
    return egl_call("nativeInitRemoteCameraPreviewEGLContext", sessionId, ctxId, vsync);
}

JNIEXPORT jboolean JNICALL FN(nativeUnbindRemoteCameraPreviewEGLContext)(JNIEnv *env,
        jobject thiz, jint sessionId, jint ctxId) {
    return egl_call("nativeUnbindRemoteCameraPreviewEGLContext", sessionId, ctxId, -1);
}

JNIEXPORT jboolean JNICALL FN(nativeDestroyRemoteCameraPreviewEGLContext)(JNIEnv *env,
        jobject thiz, jint sessionId, jint ctxId) {
    return egl_call("nativeDestroyRemoteCameraPreviewEGLContext", sessionId, ctxId, -1);
}

JNIEXPORT jint JNICALL FN(nativeGenRemoteCameraPreviewTexture)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId) {
    return gen_call("nativeGenRemoteCameraPreviewTexture", sessionId, ctxId);
}

JNIEXPORT void JNICALL FN(nativeDeleteRemoteCameraPreviewTexture)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId, jint textureId) {
    delete_call("nativeDeleteRemoteCameraPreviewTexture", sessionId, ctxId, "textureId",
            textureId);
}

JNIEXPORT jint JNICALL FN(nativeGenRemoteCameraPreviewFramebuffer)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId) {
    return gen_call("nativeGenRemoteCameraPreviewFramebuffer", sessionId, ctxId);
}

JNIEXPORT void JNICALL FN(nativeDeleteRemoteCameraPreviewFramebuffer)(JNIEnv *env,
        jobject thiz, jint sessionId, jint ctxId, jint framebufferId) {
    delete_call("nativeDeleteRemoteCameraPreviewFramebuffer", sessionId, ctxId,
            "framebufferId", framebufferId);
}

JNIEXPORT void JNICALL FN(nativeWaitRemoteFenceSync)(JNIEnv *env, jobject thiz, jint sessionId,
        jlong sync) {
    FILE *f = begin_session("nativeWaitRemoteFenceSync", sessionId);
    fprintf(f, " sync=%lld", (long long) sync);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendRemoteVideoDecoderFrameDecodedEvent)(JNIEnv *env,
        jobject thiz, jint sessionId, jint ctxId, jlong pts, jlong delay) {
    FILE *f = begin_session("nativeSendRemoteVideoDecoderFrameDecodedEvent", sessionId);
    fprintf(f, " ctxId=%d pts=%lld delay=%lld", ctxId, (long long) pts, (long long) delay);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendRemoteVideoDecoderErrorEvent)(JNIEnv *env, jobject thiz,
        jint sessionId, jint ctxId, jint err) {
    FILE *f = begin_session("nativeSendRemoteVideoDecoderErrorEvent", sessionId);
    fprintf(f, " ctxId=%d err=%d", ctxId, err);
    end(f);
}

/* ---- render statistics: no remote rendering reaches the stand-in ---- */

static jlong stat_call(const char *method, jint sessionId, int type) {
    FILE *f = begin_session(method, sessionId);
    if (type >= 0) {
        fprintf(f, " type=%d", type);
    }
    fputs(" -> 0", f);
    end(f);
    return 0;
}

JNIEXPORT jlong JNICALL FN(nativeGetGlRenderTotalRxBytes)(JNIEnv *env, jobject thiz,
        jint sessionId) {
    return stat_call("nativeGetGlRenderTotalRxBytes", sessionId, -1);
}

JNIEXPORT jlong JNICALL FN(nativeGetGlRenderTotalRxUncompressedBytes)(JNIEnv *env,
        jobject thiz, jint sessionId) {
    return stat_call("nativeGetGlRenderTotalRxUncompressedBytes", sessionId, -1);
}

JNIEXPORT jlong JNICALL FN(nativeGetGlRenderTotalRxGlDataBytes)(JNIEnv *env, jobject thiz,
        jint sessionId, jint type) {
    return stat_call("nativeGetGlRenderTotalRxGlDataBytes", sessionId, type);
}

JNIEXPORT jlong JNICALL FN(nativeGetGlRenderTotalTxUncompressedBytes)(JNIEnv *env,
        jobject thiz, jint sessionId) {
    return stat_call("nativeGetGlRenderTotalTxUncompressedBytes", sessionId, -1);
}

/* ---- remote apps, files and storage ---- */

static void str_call(JNIEnv *env, const char *method, jint sessionId, const char *name,
        jstring value) {
    FILE *f = begin_session(method, sessionId);
    put_str(env, f, name, value);
    end(f);
}

static void int_str_call(JNIEnv *env, const char *method, jint sessionId,
        const char *intName, jint i, const char *strName, jstring value) {
    FILE *f = begin_session(method, sessionId);
    fprintf(f, " %s=%d", intName, i);
    put_str(env, f, strName, value);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendRemoteStorageUpdateFiles)(JNIEnv *env, jobject thiz,
        jint sessionId, jstring storageName) {
    str_call(env, "nativeSendRemoteStorageUpdateFiles", sessionId, "storageName", storageName);
}

JNIEXPORT void JNICALL FN(nativeSendSimpleClipDataEvent)(JNIEnv *env, jobject thiz,
        jint sessionId, jstring clip) {
    str_call(env, "nativeSendSimpleClipDataEvent", sessionId, "clip", clip);
}

JNIEXPORT void JNICALL FN(nativeSendRemoteDocViewSessionEndEvent)(JNIEnv *env, jobject thiz,
        jint sessionId, jint docViewSessionId, jboolean isPdf) {
    FILE *f = begin_session("nativeSendRemoteDocViewSessionEndEvent", sessionId);
    fprintf(f, " docViewSessionId=%d isPdf=%d", docViewSessionId, isPdf);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeUpdateActivityListener)(JNIEnv *env, jobject thiz,
        jint sessionId, jint type, jstring items) {
    int_str_call(env, "nativeUpdateActivityListener", sessionId, "type", type, "items", items);
}

JNIEXPORT void JNICALL FN(nativeUpdateAppMessageListener)(JNIEnv *env, jobject thiz,
        jint sessionId, jstring key, jstring key_) {
    FILE *f = begin_session("nativeUpdateAppMessageListener", sessionId);
    put_str(env, f, "key", key);
    put_str(env, f, "key_", key_);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeStartUploadFileSession)(JNIEnv *env, jobject thiz,
        jint sessionId, jint fileCount, jintArray types, jobjectArray names, jlongArray sizes,
        jobjectArray dest) {
    FILE *f = begin_session("nativeStartUploadFileSession", sessionId);
    fprintf(f, " fileCount=%d", fileCount);
    put_numbers(env, f, "types", types, 'I');
    put_strs(env, f, "names", names);
    put_numbers(env, f, "sizes", sizes, 'J');
    put_strs(env, f, "dest", dest);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendUploadFileData)(JNIEnv *env, jobject thiz, jint sessionId,
        jint uploadSessionId, jint type, jlong offset, jint size, jbyteArray data) {
    FILE *f = begin_session("nativeSendUploadFileData", sessionId);
    fprintf(f, " uploadSessionId=%d type=%d offset=%lld size=%d",
            uploadSessionId, type, (long long) offset, size);
    put_bytes(env, f, "data", data);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendMediaScanEvent)(JNIEnv *env, jobject thiz, jint sessionId,
        jint op, jstring dir) {
    int_str_call(env, "nativeSendMediaScanEvent", sessionId, "op", op, "dir", dir);
}

JNIEXPORT void JNICALL FN(nativeUpdateRemoteActivityFilter)(JNIEnv *env, jobject thiz,
        jint sessionId, jint type, jstring rules) {
    int_str_call(env, "nativeUpdateRemoteActivityFilter", sessionId, "type", type, "rules", rules);
}

JNIEXPORT void JNICALL FN(nativeSendOnActivityResult)(JNIEnv *env, jobject thiz, jint sessionId,
        jint op, jint status, jstring intentUri, jstring packageName) {
    FILE *f = begin_session("nativeSendOnActivityResult", sessionId);
    fprintf(f, " op=%d status=%d", op, status);
    put_str(env, f, "intentUri", intentUri);
    put_str(env, f, "packageName", packageName);
    end(f);
}

JNIEXPORT jboolean JNICALL FN(nativeSendBroadcast)(JNIEnv *env, jobject thiz, jint sessionId,
        jstring broadcast) {
    str_call(env, "nativeSendBroadcast", sessionId, "broadcast", broadcast);
    return is_live(sessionId) ? JNI_TRUE : JNI_FALSE;
}

/* ---- stream control ---- */

JNIEXPORT void JNICALL FN(nativeUpdateVideoStreamEncCfg)(JNIEnv *env, jobject thiz,
        jint sessionId, jint bitrateMode, jint bitrate, jint maxBitrate, jint fps,
        jint iframeInterval, jint idrInterval, jint videoWidth, jint videoHeight) {
    FILE *f = begin_session("nativeUpdateVideoStreamEncCfg", sessionId);
    fprintf(f, " bitrateMode=%d bitrate=%d maxBitrate=%d fps=%d iframeInterval=%d"
            " idrInterval=%d videoWidth=%d videoHeight=%d", bitrateMode, bitrate, maxBitrate,
            fps, iframeInterval, idrInterval, videoWidth, videoHeight);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeUpdateDockerStateTimeout)(JNIEnv *env, jobject thiz,
        jint sessionId, jint timeout) {
    FILE *f = begin_session("nativeUpdateDockerStateTimeout", sessionId);
    fprintf(f, " timeout=%d", timeout);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeInjectNetworkError)(JNIEnv *env, jobject thiz, jint sessionId,
        jint err) {
    FILE *f = begin_session("nativeInjectNetworkError", sessionId);
    fprintf(f, " err=%d", err);
    end(f);
    char message[64];
    snprintf(message, sizeof(message), "network error %d", err);
    jobjectArray params = (*env)->NewObjectArray(env, 1,
            (*env)->FindClass(env, "java/lang/Object"), (*env)->NewStringUTF(env, message));
    (*env)->CallObjectMethod(env, g_controller, g_dispatch, sessionId, EVENT_NETWORK_ERROR,
            params);
}

JNIEXPORT void JNICALL FN(nativeNoteNetworkChanged)(JNIEnv *env, jobject thiz, jint sessionId) {
    end(begin_session("nativeNoteNetworkChanged", sessionId));
}

JNIEXPORT void JNICALL FN(nativeSendVideoStreamEncOp)(JNIEnv *env, jobject thiz,
        jint sessionId, jboolean enable) {
    FILE *f = begin_session("nativeSendVideoStreamEncOp", sessionId);
    fprintf(f, " enable=%d", enable);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSendAudioStreamEncOp)(JNIEnv *env, jobject thiz,
        jint sessionId, jboolean enable) {
    FILE *f = begin_session("nativeSendAudioStreamEncOp", sessionId);
    fprintf(f, " enable=%d", enable);
    end(f);
}

JNIEXPORT void JNICALL FN(nativeSetVideoStreamKcpJitterBufferDelayMs)(JNIEnv *env,
        jobject thiz, jint sessionId, jint minDelay, jint maxDelay) {
    FILE *f = begin_session("nativeSetVideoStreamKcpJitterBufferDelayMs", sessionId);
    fprintf(f, " minDelay=%d maxDelay=%d", minDelay, maxDelay);
    end(f);
}

/* ---- GL caches: the regular files directly in cacheDir ---- */

/* Calls fn for each regular file in dir; returns how many files there are. */
static int each_file(const char *dir, void (*fn)(const char *path, const char *name,
        struct stat *st, void *arg), void *arg) {
    DIR *d = dir ? opendir(dir) : NULL;
    if (d == NULL) {
        return 0;
    }
    int count = 0;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        char path[4096];
        struct stat st;
        snprintf(path, sizeof(path), "%s/%s", dir, e->d_name);
        if (stat(path, &st) == 0 && S_ISREG(st.st_mode)) {
            fn(path, e->d_name, &st, arg);
            count++;
        }
    }
    closedir(d);
    return count;
}

struct ids_arg {
    JNIEnv *env;
    jobjectArray objects;
    jsize capacity;
    jsize stored;
};

static void store_id(const char *path, const char *name, struct stat *st, void *arg) {
    struct ids_arg *a = arg;
    if (a->stored < a->capacity) {
        jstring s = (*a->env)->NewStringUTF(a->env, name);
        (*a->env)->SetObjectArrayElement(a->env, a->objects, a->stored++, s);
        (*a->env)->DeleteLocalRef(a->env, s);
    }
}

static void add_size(const char *path, const char *name, struct stat *st, void *arg) {
    *(jlong *) arg += st->st_size;
}

static void delete_file(const char *path, const char *name, struct stat *st, void *arg) {
    unlink(path);
}

JNIEXPORT jboolean JNICALL FN(nativeInstallGLCaches)(JNIEnv *env, jobject thiz,
        jstring cacheDir, jstring remoteStorageDir) {
    FILE *f = begin("nativeInstallGLCaches");
    put_str(env, f, "cacheDir", cacheDir);
    put_str(env, f, "remoteStorageDir", remoteStorageDir);
    end(f);
    if (cacheDir == NULL) {
        return JNI_FALSE;
    }
    const char *dir = (*env)->GetStringUTFChars(env, cacheDir, NULL);
    struct stat st;
    if (stat(dir, &st) != 0) {
        mkdir(dir, 0700);
    }
    jboolean ok = stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, cacheDir, dir);
    return ok;
}

JNIEXPORT jint JNICALL FN(nativeGetGLCacheObjectIds)(JNIEnv *env, jobject thiz,
        jstring cacheDir, jobjectArray objects) {
    FILE *f = begin("nativeGetGLCacheObjectIds");
    put_str(env, f, "cacheDir", cacheDir);
    jsize capacity = objects ? (*env)->GetArrayLength(env, objects) : 0;
    fprintf(f, " objects=%d", capacity);
    end(f);
    if (cacheDir == NULL) {
        return 0;
    }
    struct ids_arg a = { env, objects, capacity, 0 };
    const char *dir = (*env)->GetStringUTFChars(env, cacheDir, NULL);
    int count = each_file(dir, store_id, &a);
    (*env)->ReleaseStringUTFChars(env, cacheDir, dir);
    return count;
}

JNIEXPORT jint JNICALL FN(nativeDeleteGLCacheObjects)(JNIEnv *env, jobject thiz,
        jstring cacheDir, jobjectArray objects) {
    FILE *f = begin("nativeDeleteGLCacheObjects");
    put_str(env, f, "cacheDir", cacheDir);
    put_strs(env, f, "objects", objects);
    end(f);
    if (cacheDir == NULL || objects == NULL) {
        return 0;
    }
    const char *dir = (*env)->GetStringUTFChars(env, cacheDir, NULL);
    jsize n = (*env)->GetArrayLength(env, objects);
    int deleted = 0;
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, objects, i);
        if (s == NULL) {
            continue;
        }
        const char *name = (*env)->GetStringUTFChars(env, s, NULL);
        char path[4096];
        snprintf(path, sizeof(path), "%s/%s", dir, name);
        if (strchr(name, '/') == NULL && unlink(path) == 0) {
            deleted++;
        }
        (*env)->ReleaseStringUTFChars(env, s, name);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->ReleaseStringUTFChars(env, cacheDir, dir);
    return deleted;
}

JNIEXPORT jlong JNICALL FN(nativeGetGLCacheSize)(JNIEnv *env, jobject thiz, jstring cacheDir) {
    FILE *f = begin("nativeGetGLCacheSize");
    put_str(env, f, "cacheDir", cacheDir);
    end(f);
    jlong size = 0;
    if (cacheDir != NULL) {
        const char *dir = (*env)->GetStringUTFChars(env, cacheDir, NULL);
        each_file(dir, add_size, &size);
        (*env)->ReleaseStringUTFChars(env, cacheDir, dir);
    }
    return size;
}

JNIEXPORT jboolean JNICALL FN(nativeTrimGLCache)(JNIEnv *env, jobject thiz, jstring cacheDir) {
    FILE *f = begin("nativeTrimGLCache");
    put_str(env, f, "cacheDir", cacheDir);
    end(f);
    if (cacheDir != NULL) {
        const char *dir = (*env)->GetStringUTFChars(env, cacheDir, NULL);
        each_file(dir, delete_file, NULL);
        (*env)->ReleaseStringUTFChars(env, cacheDir, dir);
    }
    return JNI_TRUE;
}

/* ---- remote storage: the added paths, in memory ---- */

static struct path **find_path(const char *value) {
    struct path **p = &g_paths;
    while (*p != NULL && strcmp((*p)->value, value) != 0) {
        p = &(*p)->next;
    }
    return p;
}

JNIEXPORT jint JNICALL FN(nativeAddMediaFileToRemoteStorage)(JNIEnv *env, jobject thiz,
        jstring mediaFile, jstring path, jstring type, jbyteArray buffer, jbyteArray logo,
        jbyteArray otherLogo) {
    FILE *f = begin("nativeAddMediaFileToRemoteStorage");
    put_str(env, f, "mediaFile", mediaFile);
    put_str(env, f, "path", path);
    put_str(env, f, "type", type);
    put_bytes(env, f, "buffer", buffer);
    put_bytes(env, f, "logo", logo);
    put_bytes(env, f, "otherLogo", otherLogo);
    end(f);
    if (path == NULL) {
        return -1;
    }
    const char *value = (*env)->GetStringUTFChars(env, path, NULL);
    jint result = -1;
    pthread_mutex_lock(&g_lock);
    struct path **p = find_path(value);
    if (value[0] != '\0' && *p == NULL) {
        *p = calloc(1, sizeof(struct path));
        (*p)->value = strdup(value);
        result = 0;
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, path, value);
    return result;
}

JNIEXPORT jint JNICALL FN(nativeRemoveMediaFileFromRemoteStorage)(JNIEnv *env, jobject thiz,
        jstring path) {
    FILE *f = begin("nativeRemoveMediaFileFromRemoteStorage");
    put_str(env, f, "path", path);
    end(f);
    if (path == NULL) {
        return -1;
    }
    const char *value = (*env)->GetStringUTFChars(env, path, NULL);
    jint result = -1;
    pthread_mutex_lock(&g_lock);
    struct path **p = find_path(value);
    if (*p != NULL) {
        struct path *gone = *p;
        *p = gone->next;
        free(gone->value);
        free(gone);
        result = 0;
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, path, value);
    return result;
}

JNIEXPORT jstring JNICALL FN(nativeGetMediaFileUniqueId)(JNIEnv *env, jobject thiz,
        jstring path) {
    FILE *f = begin("nativeGetMediaFileUniqueId");
    put_str(env, f, "path", path);
    end(f);
    if (path == NULL) {
        return NULL;
    }
    const char *value = (*env)->GetStringUTFChars(env, path, NULL);
    char id[9] = "";
    pthread_mutex_lock(&g_lock);
    if (*find_path(value) != NULL) {
        uint32_t hash = 2166136261u;
        for (const unsigned char *c = (const unsigned char *) value; *c; c++) {
            hash = (hash ^ *c) * 16777619u;
        }
        snprintf(id, sizeof(id), "%08x", hash);
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, path, value);
    return id[0] ? (*env)->NewStringUTF(env, id) : NULL;
}
