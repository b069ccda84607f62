/*
 * Bridges Java to a native library that runs remote sessions. A lazily created singleton holds a
 * native handle and a map from integer session id to Session. createSession checks the parameters,
 * flattens lists and nested config objects into plain arrays, passes them to nativeCreateSession,
 * and registers a Session only when the returned id is non-negative. Each Session method forwards
 * its arguments to a native method on the singleton, with its own id placed first. dispatchEvent
 * routes an event code plus an Object array to the matching Callback method, and destroy removes
 * the map entry before the native teardown, so later dispatches for that id return null.
 */
package com.galtenor.cloudapp.player;

import android.hardware.Sensor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance can exist, because the constructor is private and getInstance creates it at
 * most once. The native handle and the session map live here, so a Session holds no native handle
 * of its own, just the id it passes to this object's native methods.
 */
public class ZMCAPlayerController {
    /**
     * Log tag for the warning that Session.dispatchEvent writes when a callback runs for 10 ms or
     * longer.
     */
    private static final String TAG = "ZMCAPlayerController";

    /**
     * Read and written only while holding the class-object lock in getInstance.
     */
    private static ZMCAPlayerController sInstance;

    /**
     * The lock covers both the null check and the construction, so two threads calling this at the
     * same moment cannot both construct the controller and run nativeSetup twice. Every call takes
     * the lock, including calls made after the instance already exists.
     */
    public static ZMCAPlayerController getInstance() {
        synchronized (ZMCAPlayerController.class) {
            if (sInstance == null) {
                sInstance = new ZMCAPlayerController();
            }
            return sInstance;
        }
    }

    /**
     * Handle returned by nativeSetup, set once in the constructor and kept for the controller's
     * lifetime, since the field is final.
     */
    private final long mNativeObject;

    /**
     * Maps native session id to its Session. HashMap is not thread-safe, so createSession,
     * destroySession and dispatchEvent each touch it only while synchronized on the map itself,
     * and any new access must do the same.
     */
    private final HashMap<Integer, Session> mSessions = new HashMap<>();

    /**
     * By the time this runs, the static initializer at the bottom of the class has loaded the
     * native library, because class initialization completes before any instance is created, so
     * nativeSetup is already bound.
     */
    private ZMCAPlayerController() {
        mNativeObject = nativeSetup();
    }

    /**
     * Removes the entry under the lock first, then calls the native teardown outside the lock. A
     * concurrent dispatchEvent therefore either finds the session before removal or gets null
     * afterwards, and the native call never blocks other map users. Calling this twice for the
     * same id removes nothing the second time but still calls nativeDestroySession again.
     */
    private void destroySession(int sessionId) {
        synchronized (mSessions) {
            mSessions.remove(sessionId);
        }
        nativeDestroySession(sessionId);
    }

    /**
     * Looks up the Session under the lock but invokes its callback after releasing it, so a slow
     * callback does not hold up createSession or destroySession. Returns null for an id that was
     * never registered or has already been destroyed; otherwise returns whatever the callback
     * returned.
     */
    private Object dispatchEvent(int sessionId, int event, Object[] params) {
        Session session;
        synchronized (mSessions) {
            session = mSessions.get(sessionId);
        }
        if (session != null) {
            return session.dispatchEvent(event, params);
        }
        return null;
    }

    /**
     * Handle for one native session: it keeps the id, callback and parameters it was created with.
     * Every outbound method reaches the native layer through getInstance(), so a Session always
     * talks to the singleton controller rather than to an instance of its own.
     */
    public static class Session {
        /**
         * Each constant carries the integer code that dispatchEvent receives; forNumber turns a
         * code back into a constant.
         */
        enum EventType {
            SessionConnected(1),
            SessionFrame(2),
            EchoDelay(3),
            SensorOp(4),
            LocationUpdateOp(5),
            PackageNotificationOp(6),
            AudioRecordOp(7),
            CameraOp(8),
            ImeShowOp(9),
            AudioFrame(10),
            StartActivityUri(11),
            RemoteVideoDecoderOp(12),
            RemoteCameraPreviewOp(13),
            RemoteVideoEncoderOp(14),
            RemoteStorageMediaFileOp(15),
            SimpleClipDataOp(16),
            VideoAudioUrl(17),
            RemoteSingleDocViewSessionStartOp(18),
            RemoteDocDataOp(19),
            UploadFileSessionEndOp(20),
            UploadFileAckOp(21),
            NotifyActivityLifecycleOp(22),
            AudioDeviceRoute(23),
            AppMessageReport(24),
            DisplayConfigChanged(25),
            VideoFrame(26),
            UiAutomationOp(27),
            AudioOutputConfigChanged(28),
            StartActivityForResult(29),
            RxPktStatsUpdate(30),
            /**
             * The codes jump from 30 to 32, so an incoming 31 has no constant and forNumber maps
             * it to none.
             */
            NetworkError(32),
            /**
             * Fallback for 0, 31, negative values and any other code without a case in forNumber.
             * dispatchEvent's switch has no branch for it, so such events fall through and return
             * null.
             */
            none(0);

            /**
             * The code each constant is declared with. forNumber matches codes through its own
             * literal switch and does not read this field, so a new constant needs both a
             * constructor value and a matching case there.
             */
            private final int value;

            EventType(int value) {
                this.value = value;
            }

            /**
             * Total mapping from code to constant: for example 26 gives VideoFrame and 99 gives
             * none. It never returns null, so switching on its result in dispatchEvent cannot
             * throw a NullPointerException from the enum switch itself.
             */
            static EventType forNumber(int value) {
                switch (value) {
                    case 1: return SessionConnected;
                    case 2: return SessionFrame;
                    case 3: return EchoDelay;
                    case 4: return SensorOp;
                    case 5: return LocationUpdateOp;
                    case 6: return PackageNotificationOp;
                    case 7: return AudioRecordOp;
                    case 8: return CameraOp;
                    case 9: return ImeShowOp;
                    case 10: return AudioFrame;
                    case 11: return StartActivityUri;
                    case 12: return RemoteVideoDecoderOp;
                    case 13: return RemoteCameraPreviewOp;
                    case 14: return RemoteVideoEncoderOp;
                    case 15: return RemoteStorageMediaFileOp;
                    case 16: return SimpleClipDataOp;
                    case 17: return VideoAudioUrl;
                    case 18: return RemoteSingleDocViewSessionStartOp;
                    case 19: return RemoteDocDataOp;
                    case 20: return UploadFileSessionEndOp;
                    case 21: return UploadFileAckOp;
                    case 22: return NotifyActivityLifecycleOp;
                    case 23: return AudioDeviceRoute;
                    case 24: return AppMessageReport;
                    case 25: return DisplayConfigChanged;
                    case 26: return VideoFrame;
                    case 27: return UiAutomationOp;
                    case 28: return AudioOutputConfigChanged;
                    case 29: return StartActivityForResult;
                    case 30: return RxPktStatsUpdate;
                    case 32: return NetworkError;
                    default: return none;
                }
            }
        }

        /**
         * Every method returns Object, and dispatchEvent hands that value back to its own caller
         * unchanged. An implementation can therefore return a reply object or null.
         */
        public interface Callback {
            Object onSessionConnected(int sessionId, String address);

            /**
             * The byte[] overload of onSessionFrame. dispatchEvent picks between the two overloads
             * by the runtime type of the third parameter: an Integer goes to the int version, and
             * anything else, including null, comes here.
             */
            Object onSessionFrame(int type, int size, byte[] data);

            /**
             * The int overload of onSessionFrame, chosen only when params[2] is a boxed Integer.
             */
            Object onSessionFrame(int type, int size, int user);

            Object onEchoDelay(int delay);

            Object onSensorOp(int op, int type, int p1, int p2);

            Object onLocationUpdateOp(boolean enable, long interval);

            Object onPackageNotificationOp(
                    String packageName, int count, int ids, String[] rawPkgNotifications);

            Object onAudioRecordOp(boolean enableAudioRecord);

            Object onCameraOp(int op, int p1, String p2);

            Object onImeShowOp(int op, int p1, int p2, int p3);

            Object onAudioFrame(byte[] frame, boolean endStream);

            Object onStartActivityUri(String uri, String command, String path, String type);

            Object onRemoteVideoDecoderOp(int op, int ctxId, int p1, long p2, byte[] p3);

            Object onRemoteVideoEncoderOp(int op, int ctxId, int p1, long p2, long p3, byte[] p4);

            Object onRemoteCameraPreviewOp(int op, int p1, int p2, long p3, byte[] p4);

            Object onRemoteStorageMediaFileOp(
                    String file, int type, byte[] thumbnail, int op, long param);

            Object onSimpleClipDataOp(String clip);

            Object onVideoAudioUrl(String url, String audioUrl);

            Object onRemoteSingleDocViewSessionStartOp(
                    int type, int sessionId, String file, long param, String certPath);

            Object onRemoteDocData(
                    int type, int sessionId, long param, boolean done, byte[] data);

            Object onUploadFileSessionEndOp(int type, int sessionId, String error);

            Object onUploadFileAckOp(int type, int sessionId, long param, int chunkId, String path);

            Object onNotifyActivityLifecycle(int type, String activity);

            Object onAudioDeviceRoute(int deviceId);

            Object onAppMessageReport(String key, String reporter, String data);

            Object onDisplayConfigChanged(int config, int compositeMode, String resolution);

            /**
             * Receives params[0] cast to byte[], then two booleans unboxed from params[1] and
             * params[2], in that order.
             */
            Object onVideoFrame(byte[] h264Data, boolean intraframe, boolean endStream);

            Object onAudioOutputConfigChanged(String audioOutputConfig);

            Object onStartActivityForResult(int type, int code, String intentUri, String args);

            Object onRxPktStatsUpdate(int rxRate, int maxRate, int missRate, int repairRate);

            Object onNetworkError(String message);
        }

        /**
         * Id returned by nativeCreateSession. Every outbound call places it first in the native
         * call.
         */
        private final int mSessionId;
        /**
         * May be null; dispatchEvent then returns null for every event without timing or logging
         * anything.
         */
        private final Callback mCallback;
        /**
         * The same object passed to createSession, stored as a reference, so later edits to its
         * fields show through getSessionParams.
         */
        private final SessionParams mSessionParams;
        private final UiAutomationBridge mUiAutomationBridge;

        /**
         * Package-private. In this file only createSession constructs a Session, and it does so
         * only after nativeCreateSession has returned a valid id.
         */
        Session(int sessionId, Callback callback, SessionParams sessionParams) {
            mSessionId = sessionId;
            mCallback = callback;
            mSessionParams = sessionParams;
            mUiAutomationBridge = null;
        }

        /**
         * Returns the stored reference itself, not a snapshot.
         */
        public SessionParams getSessionParams() {
            return mSessionParams;
        }

        public UiAutomationBridge getUiAutomationBridge() {
            mSessionParams.getEnableUiAutomation();
            throw new IllegalStateException("UiAutomation isn't enabled");
        }

        /**
         * Unpacks params by position and casts each element to the type the callback expects. A
         * wrong element type throws ClassCastException, a short array throws
         * ArrayIndexOutOfBoundsException, and a null element cast to a primitive such as (int)
         * throws NullPointerException, all of which propagate to the caller after the finally
         * block runs.
         */
        public Object dispatchEvent(int event, Object[] params) {
            // Returning here, before startTime is taken, means a session with no callback never
            // logs a slow-dispatch warning.
            if (mCallback == null) {
                return null;
            }
            // Measured in wall-clock time around the whole callback; the finally block below runs
            // on both normal return and exception.
            long startTime = System.currentTimeMillis();
            try {
                switch (EventType.forNumber(event)) {
                case SessionConnected:
                    return mCallback.onSessionConnected((int)params[0], (String)params[1]);
                case SessionFrame:
                    // Routing example: params {1, 4096, Integer 7} calls the int overload with
                    // user 7, while params {1, 4096, byte[4096]} calls the byte[] overload. A null
                    // params[2] fails instanceof and is passed as a null byte[].
                    if (params[2] instanceof Integer) {
                        return mCallback.onSessionFrame((int)params[0], (int)params[1], (int)params[2]);
                    } else {
                        return mCallback.onSessionFrame((int)params[0], (int)params[1], (byte[])params[2]);
                    }
                case EchoDelay:
                    return mCallback.onEchoDelay((int)params[0]);
                case SensorOp:
                    return mCallback.onSensorOp((int)params[0], (int)params[1], (int)params[2], (int)params[3]);
                case LocationUpdateOp:
                    // Casting an Object to long requires a boxed Long, so an Integer in params[1]
                    // throws ClassCastException here. The same holds for every (long) cast in this
                    // switch.
                    return mCallback.onLocationUpdateOp((boolean)params[0], (long)params[1]);
                case PackageNotificationOp:
                    return mCallback.onPackageNotificationOp(
                            (String)params[0], (int)params[1], (int)params[2], (String[])params[3]);
                case AudioRecordOp:
                    return mCallback.onAudioRecordOp((boolean)params[0]);
                case CameraOp:
                    return mCallback.onCameraOp((int)params[0], (int)params[1], (String)params[2]);
                case ImeShowOp:
                    return mCallback.onImeShowOp((int)params[0], (int)params[1], (int)params[2], (int)params[3]);
                case AudioFrame:
                    return mCallback.onAudioFrame((byte[])params[0], (boolean)params[1]);
                case StartActivityUri:
                    return mCallback.onStartActivityUri((String)params[0], (String)params[1], (String)params[2], (String)params[3]);
                case RemoteVideoDecoderOp:
                    return mCallback.onRemoteVideoDecoderOp((int)params[0], (int)params[1], (int)params[2], (long)params[3], (byte[])params[4]);
                case RemoteCameraPreviewOp:
                    return mCallback.onRemoteCameraPreviewOp((int)params[0], (int)params[1], (int)params[2], (long)params[3], (byte[])params[4]);
                case RemoteVideoEncoderOp:
                    return mCallback.onRemoteVideoEncoderOp((int)params[0], (int)params[1], (int)params[2], (long)params[3], (long)params[4], (byte[])params[5]);
                case RemoteStorageMediaFileOp:
                    return mCallback.onRemoteStorageMediaFileOp((String)params[0], (int)params[1], (byte[])params[2], (int)params[3], (long)params[4]);
                case SimpleClipDataOp:
                    return mCallback.onSimpleClipDataOp((String)params[0]);
                case VideoAudioUrl:
                    return mCallback.onVideoAudioUrl((String)params[0], (String)params[1]);
                case RemoteSingleDocViewSessionStartOp:
                    return mCallback.onRemoteSingleDocViewSessionStartOp((int)params[0], (int)params[1], (String)params[2], (long)params[3], (String)params[4]);
                case RemoteDocDataOp:
                    return mCallback.onRemoteDocData((int)params[0], (int)params[1], (long)params[2], (boolean)params[3], (byte[])params[4]);
                case UploadFileSessionEndOp:
                    return mCallback.onUploadFileSessionEndOp((int)params[0], (int)params[1], (String)params[2]);
                case UploadFileAckOp:
                    return mCallback.onUploadFileAckOp((int)params[0], (int)params[1], (long)params[2], (int)params[3], (String)params[4]);
                case NotifyActivityLifecycleOp:
                    return mCallback.onNotifyActivityLifecycle((int)params[0], (String)params[1]);
                case AudioDeviceRoute:
                    return mCallback.onAudioDeviceRoute((int)params[0]);
                case AppMessageReport:
                    return mCallback.onAppMessageReport((String)params[0], (String)params[1], (String)params[2]);
                case DisplayConfigChanged:
                    return mCallback.onDisplayConfigChanged((int)params[0], (int)params[1], (String)params[2]);
                case VideoFrame:
                    return mCallback.onVideoFrame((byte[])params[0], (boolean)params[1], (boolean)params[2]);
                case UiAutomationOp:
                    // TODO: Drop UA data.
                    throw new IllegalStateException("UiAutomation isn't enabled");
                case AudioOutputConfigChanged:
                    return mCallback.onAudioOutputConfigChanged((String)params[0]);
                case StartActivityForResult:
                    return mCallback.onStartActivityForResult((int)params[0], (int)params[1], (String)params[2], (String)params[3]);
                case RxPktStatsUpdate:
                    return mCallback.onRxPktStatsUpdate((int)params[0], (int)params[1], (int)params[2], (int)params[3]);
                case NetworkError:
                    return mCallback.onNetworkError((String) params[0]);
                }
                // Reached only for none, that is, for unknown codes, because every other constant
                // has a case that returns or throws.
                return null;
            } finally {
                // Example: a callback taking 12 ms logs "event=VideoFrame took 12ms", while one
                // taking 9 ms logs nothing. forNumber is called again for the message, so an
                // unknown code prints as none.
                long durationMs = System.currentTimeMillis() - startTime;
                if (durationMs >= 10) {
                    Log.w(TAG, "dispatchEvent: event=" + EventType.forNumber(event)
                            + " took " + durationMs + "ms");
                }
            }
        }

        /**
         * Routes through the singleton so that map removal and native teardown happen in that
         * order. The Session object itself is not marked as closed; its methods still forward
         * mSessionId afterwards.
         */
        public void destroy() {
            getInstance().destroySession(mSessionId);
        }

        /**
         * Passes the Surface and size straight to native code along with this session's id.
         */
        public void updateDisplay(Surface surface, int width, int height) {
            getInstance().nativeUpdateSessionDisplay(mSessionId, surface, width, height);
        }

        public void sendQosEvent(int event, int param, int value) {
            getInstance().nativeSendQosEvent(mSessionId, event, param, value);
        }

        /**
         * pointerIds, xList and yList are parallel arrays indexed by pointer. pointerCount is
         * forwarded as given rather than taken from any array length, so callers must keep it
         * consistent with the arrays.
         */
        public void sendMotionEvent(int action, int source, int[] pointerIds,
                float[] xList, float[] yList, int pointerCount) {
            getInstance().nativeSendMotionEvent(mSessionId, action, source, pointerIds, xList, yList, pointerCount);
        }

        public void sendKeyEvent(int action, int keyCode) {
            getInstance().nativeSendKeyEvent(mSessionId, action, keyCode);
        }

        /**
         * Every argument, including the float values array, is forwarded unchanged after this
         * session's id.
         */
        public void sendSensorEvent(int type, int sensorHandle, int accuracy, long timestampNs, float[] values) {
            getInstance().nativeSendSensorEvent(mSessionId, type, sensorHandle, accuracy, timestampNs, values);
        }

        public void sendLocationEvent(String provider, double latitude, double longitude,
                float altitude, long timestampMs, long elapsedTimestampNs) {
            getInstance().nativeSendLocationEvent(mSessionId, provider, latitude, longitude, altitude, timestampMs, elapsedTimestampNs);
        }

        public void sendCameraJpegFrame(int cameraId, byte[] frame) {
            getInstance().nativeSendCameraJpegFrame(mSessionId, cameraId, frame);
        }

        /**
         * The two booleans are forwarded in the order they are received, directly after cameraId.
         */
        public void sendCameraPreviewFrame(int cameraId, boolean front, boolean mirror, byte[] frame) {
            getInstance().nativeSendCameraPreviewFrame(mSessionId, cameraId, front, mirror, frame);
        }

        public void sendCameraCallbackMsg(int msg, int cameraId, int arg1, int arg2) {
            getInstance().nativeSendCameraCallbackMsg(mSessionId, msg, cameraId, arg1, arg2);
        }

        public void sendCameraPreviewUrl(int cameraId, String sid, byte[] certificate) {
            getInstance().nativeSendCameraPreviewUrl(mSessionId, cameraId, sid, certificate);
        }

        /**
         * finalFrame comes before the frame bytes in both this method and the native call.
         */
        public void sendAudioRecordFrame(boolean finalFrame, byte[] frame) {
            getInstance().nativeSendAudioRecordFrame(mSessionId, finalFrame, frame);
        }

        public void sendImeEvent(int type, int[] params) {
            getInstance().nativeSendImeEvent(mSessionId, type, params);
        }

        /**
         * The three frame flags and the pts timestamp are forwarded in the same order they are
         * received, after ctxId.
         */
        public void sendRemoteVideoEncoderFrame(
                int ctxId, boolean eof, boolean idrFrame, boolean nullFrame, long pts, byte[] frame) {
            getInstance().nativeSendRemoteVideoEncoderFrame(
                    mSessionId, ctxId, eof, idrFrame, nullFrame, pts, frame);
        }

        public void sendRemoteStorageUpdateFiles(String files) {
            getInstance().nativeSendRemoteStorageUpdateFiles(mSessionId, files);
        }

        /**
         * Each of these four getters asks native code for a fresh value on every call; nothing is
         * cached on the Java side.
         */
        public long getGlRenderTotalRxBytes() {
            return getInstance().nativeGetGlRenderTotalRxBytes(mSessionId);
        }

        public long getGlRenderTotalRxUncompressedBytes() {
            return getInstance().nativeGetGlRenderTotalRxUncompressedBytes(mSessionId);
        }

        /**
         * The type argument is passed through without any validation in Java.
         */
        public long getGlRenderTotalRxGlDataBytes(int type) {
            return getInstance().nativeGetGlRenderTotalRxGlDataBytes(mSessionId, type);
        }

        public long getGlRenderTotalTxUncompressedBytes() {
            return getInstance().nativeGetGlRenderTotalTxUncompressedBytes(mSessionId);
        }

        /**
         * The decoder context methods share a pattern: init, unbind and destroy act on one ctxId
         * within this session and return the native boolean result as-is.
         */
        public boolean initRemoteDecoderEGLContext(int ctxId, boolean vsync) {
            return getInstance().nativeInitRemoteDecoderEGLContext(mSessionId, ctxId, vsync);
        }

        public boolean unbindRemoteDecoderEGLContext(int ctxId) {
            return getInstance().nativeUnbindRemoteDecoderEGLContext(mSessionId, ctxId);
        }

        public boolean destroyRemoteDecoderEGLContext(int ctxId) {
            return getInstance().nativeDestroyRemoteDecoderEGLContext(mSessionId, ctxId);
        }

        /**
         * Returns the native-generated texture id; release it with deleteRemoteDecoderTexture
         * using the same ctxId.
         */
        public int genRemoteDecoderTexture(int ctxId) {
            return getInstance().nativeGenRemoteDecoderTexture(mSessionId, ctxId);
        }

        public void deleteRemoteDecoderTexture(int ctxId, int texture) {
            getInstance().nativeDeleteRemoteDecoderTexture(mSessionId, ctxId, texture);
        }

        /**
         * Returns a framebuffer id that pairs with deleteRemoteDecoderFramebuffer for the same
         * ctxId.
         */
        public int genRemoteDecoderFramebuffer(int ctxId) {
            return getInstance().nativeGenRemoteDecoderFramebuffer(mSessionId, ctxId);
        }

        public void deleteRemoteDecoderFramebuffer(int ctxId, int framebuffer) {
            getInstance().nativeDeleteRemoteDecoderFramebuffer(mSessionId, ctxId, framebuffer);
        }

        /**
         * pts and delay are longs passed straight through with the context id.
         */
        public void sendRemoteVideoDecoderFrameDecodedEvent(
                int ctxId, long pts, long delay) {
            getInstance().nativeSendRemoteVideoDecoderFrameDecodedEvent(
                    mSessionId, ctxId, pts, delay);
        }

        public void sendRemoteVideoDecoderErrorEvent(int ctxId, int err) {
            getInstance().nativeSendRemoteVideoDecoderErrorEvent(mSessionId, ctxId, err);
        }

        /**
         * Encoder contexts offer init, unbind and destroy but no texture or framebuffer helpers in
         * this class.
         */
        public boolean initRemoteEncoderEGLContext(int ctxId, boolean vsync) {
            return getInstance().nativeInitRemoteEncoderEGLContext(mSessionId, ctxId, vsync);
        }

        public boolean unbindRemoteEncoderEGLContext(int ctxId) {
            return getInstance().nativeUnbindRemoteEncoderEGLContext(mSessionId, ctxId);
        }

        public boolean destroyRemoteEncoderEGLContext(int ctxId) {
            return getInstance().nativeDestroyRemoteEncoderEGLContext(mSessionId, ctxId);
        }

        /**
         * The camera preview context group mirrors the decoder group: it has init, unbind and
         * destroy plus gen/delete pairs for textures and framebuffers, each keyed by ctxId.
         */
        public boolean initRemoteCameraPreviewEGLContext(int ctxId, boolean vsync) {
            return getInstance().nativeInitRemoteCameraPreviewEGLContext(mSessionId, ctxId, vsync);
        }

        public boolean unbindRemoteCameraPreviewEGLContext(int ctxId) {
            return getInstance().nativeUnbindRemoteCameraPreviewEGLContext(mSessionId, ctxId);
        }

        public boolean destroyRemoteCameraPreviewEGLContext(int ctxId) {
            return getInstance().nativeDestroyRemoteCameraPreviewEGLContext(mSessionId, ctxId);
        }

        public int genRemoteCameraPreviewTexture(int ctxId) {
            return getInstance().nativeGenRemoteCameraPreviewTexture(mSessionId, ctxId);
        }

        public void deleteRemoteCameraPreviewTexture(int ctxId, int texture) {
            getInstance().nativeDeleteRemoteCameraPreviewTexture(mSessionId, ctxId, texture);
        }

        public int genRemoteCameraPreviewFramebuffer(int ctxId) {
            return getInstance().nativeGenRemoteCameraPreviewFramebuffer(mSessionId, ctxId);
        }

        public void deleteRemoteCameraPreviewFramebuffer(int ctxId, int framebuffer) {
            getInstance().nativeDeleteRemoteCameraPreviewFramebuffer(mSessionId, ctxId, framebuffer);
        }

        /**
         * The fence value is a long handed to native code along with this session's id.
         */
        public void waitRemoteFenceSync(long fenceSync) {
            getInstance().nativeWaitRemoteFenceSync(mSessionId, fenceSync);
        }

        public void sendSimpleClipDataEvent(String clip) {
            getInstance().nativeSendSimpleClipDataEvent(mSessionId, clip);
        }

        /**
         * The docViewSessionId argument is a separate id that goes in the second position. The
         * owning session's mSessionId is always sent first, so the two must not be swapped.
         */
        public void sendRemoteDocViewSessionEndEvent(
                int docViewSessionId, boolean isPdf) {
            getInstance().nativeSendRemoteDocViewSessionEndEvent(
                    mSessionId, docViewSessionId, isPdf);
        }

        /**
         * type and items are forwarded as given; the items string is not parsed in Java.
         */
        public void updateActivityListener(int type, String items) {
            getInstance().nativeUpdateActivityListener(mSessionId, type, items);
        }

        public void updateAppMessageListener(String key, String key_) {
            getInstance().nativeUpdateAppMessageListener(mSessionId, key, key_);
        }

        /**
         * types, names, sizes and dest are parallel per-file arrays, and fileCount is forwarded
         * separately, not computed from their lengths.
         */
        public void startUploadFileSession(int fileCount, int[] types, String[] names,
                long[] sizes, String[] dest) {
            getInstance().nativeStartUploadFileSession(mSessionId, fileCount, types, names, sizes, dest);
        }

        /**
         * As with the doc-view end event, uploadSessionId is the upload session's id and is sent
         * after this Session's own mSessionId.
         */
        public void sendUploadFileData(int uploadSessionId, int type, long offset, int size, byte[] data) {
            getInstance().nativeSendUploadFileData(mSessionId, uploadSessionId, type, offset, size, data);
        }

        public void sendMediaScanEvent(int op, String dir) {
            getInstance().nativeSendMediaScanEvent(mSessionId, op, dir);
        }

        public void updateRemoteActivityFilter(int type, String rules) {
            getInstance().nativeUpdateRemoteActivityFilter(mSessionId, type, rules);
        }

        /**
         * Unpacks the config into eight separate arguments in the same order that createSession
         * uses for its eight-slot array. A null cfg throws NullPointerException before any native
         * call is made.
         */
        public void updateVideoStreamEncCfg(SessionParams.VideoStreamEncCfg cfg) {
            getInstance().nativeUpdateVideoStreamEncCfg(mSessionId,
                    cfg.bitrateMode, cfg.bitrate, cfg.maxBitrate, cfg.fps,
                    cfg.iframeInterval, cfg.idrInterval, cfg.videoWidth, cfg.videoHeight);
        }

        public void updateDockerStateTimeout(int timeout) {
            getInstance().nativeUpdateDockerStateTimeout(mSessionId, timeout);
        }

        public void sendOnActivityResult(int op, int status, String intentUri, String packageName) {
            getInstance().nativeSendOnActivityResult(mSessionId, op, status, intentUri, packageName);
        }

        /**
         * Returns the native boolean result unchanged.
         */
        public boolean sendBroadcast(String broadcast) {
            return getInstance().nativeSendBroadcast(mSessionId, broadcast);
        }

        public void injectNetworkError(int err) {
            getInstance().nativeInjectNetworkError(mSessionId, err);
        }

        public void noteNetworkChanged() {
            getInstance().nativeNoteNetworkChanged(mSessionId);
        }

        public void sendVideoStreamEncOp(boolean enable) {
            getInstance().nativeSendVideoStreamEncOp(mSessionId, enable);
        }

        public void sendAudioStreamEncOp(boolean enable) {
            getInstance().nativeSendAudioStreamEncOp(mSessionId, enable);
        }

        /**
         * minDelay and maxDelay are forwarded in that order; Java does not check that min is no
         * greater than max.
         */
        public void setVideoStreamKcpJitterBufferDelayMs(int minDelay, int maxDelay) {
            getInstance().nativeSetVideoStreamKcpJitterBufferDelayMs(mSessionId, minDelay, maxDelay);
        }
    }

    /**
     * Mutable parameter bag with public fields. createSession reads it once and converts the
     * values to primitives, strings and arrays, so later edits are not sent to nativeCreateSession
     * again.
     */
    public static class SessionParams {
        /**
         * Describes one sensor. It is built from an Android Sensor plus a handle chosen by the
         * caller, and turned into a JSON string for each createSession call.
         */
        public static class SensorInfo {
            private int mType;
            private String mStringType;
            private int mHandle;
            private int mVersion;
            private String mVendor;
            private float mPower;
            private float mResolution;
            private float mMaxRange;
            private int mMinDelay;
            private int mFifoReservedEventCount;
            private int mFifoMaxEventCount;
            private int mMaxDelay;
            private String mName;

            /**
             * Emits thirteen keys. On Android, putting a null value removes the key, so
             * string_type is absent when it was never set. The float fields go through put(String,
             * double), which throws JSONException for NaN or infinite values.
             */
            public JSONObject toJson() throws JSONException {
                JSONObject json = new JSONObject();
                json.put("name", mName);
                json.put("vendor", mVendor);
                json.put("version", mVersion);
                json.put("handle", mHandle);
                json.put("type", mType);
                json.put("maximum_range", mMaxRange);
                json.put("resolution", mResolution);
                json.put("power", mPower);
                json.put("min_delay", mMinDelay);
                json.put("fifo_reserved_event_count", mFifoReservedEventCount);
                json.put("fifo_max_event_count", mFifoMaxEventCount);
                json.put("string_type", mStringType);
                json.put("max_delay", mMaxDelay);
                return json;
            }

            /**
             * getStringType and getMaxDelay exist only from API 21 (Lollipop). On older devices
             * mStringType stays null and mMaxDelay stays 0, so the JSON then has no string_type
             * key and a max_delay of 0.
             */
            public static SensorInfo build(Sensor sensor, int handle) {
                SensorInfo sensorInfo = new SensorInfo();
                sensorInfo.mName = sensor.getName();
                sensorInfo.mVendor = sensor.getVendor();
                sensorInfo.mVersion = sensor.getVersion();
                sensorInfo.mHandle = handle;
                sensorInfo.mType = sensor.getType();
                sensorInfo.mMaxRange = sensor.getMaximumRange();
                sensorInfo.mResolution = sensor.getResolution();
                sensorInfo.mPower = sensor.getPower();
                sensorInfo.mMinDelay = sensor.getMinDelay();
                sensorInfo.mFifoReservedEventCount = sensor.getFifoReservedEventCount();
                sensorInfo.mFifoMaxEventCount = sensor.getFifoMaxEventCount();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sensorInfo.mStringType = sensor.getStringType();
                    sensorInfo.mMaxDelay = sensor.getMaxDelay();
                }
                return sensorInfo;
            }
        }

        /**
         * Camera description serialized for createSession, with facing and orientation nested
         * under camera_info.
         */
        public static class CameraInfo {
            private int mCameraId;
            private String mParameters;
            private int mOrientation;
            private int mFacing;

            /**
             * Output shape example:
             * {"camera_id":0,"camera_info":{"facing":1,"orientation":90},"camera_parameters":"..."}.
             * A null parameters string leaves camera_parameters out.
             */
            public JSONObject toJson() throws JSONException {
                JSONObject info = new JSONObject();
                info.put("facing", mFacing);
                info.put("orientation", mOrientation);
                JSONObject json = new JSONObject();
                json.put("camera_id", mCameraId);
                json.put("camera_info", info);
                json.put("camera_parameters", mParameters);
                return json;
            }

            /**
             * Copies the four values without checking them.
             */
            public static CameraInfo build(int cameraId,
                    int facing, int orientation, String parameters) {
                CameraInfo cameraInfo = new CameraInfo();
                cameraInfo.mCameraId = cameraId;
                cameraInfo.mFacing = facing;
                cameraInfo.mOrientation = orientation;
                cameraInfo.mParameters = parameters;
                return cameraInfo;
            }
        }

        /**
         * Each flag is a distinct power of two, so the flags combine without overlap in
         * booleanProperties; for example, remote render plus remote IME gives 0x03. The combined
         * int reaches nativeCreateSession as-is.
         */
        private static final int PROPERTY_REMOTE_RENDER = 0x01;
        private static final int PROPERTY_REMOTE_IME = 0x02;
        private static final int PROPERTY_REMOTE_NETPROXY = 0x04;
        private static final int PROPERTY_ENABLE_UIAUTOMATION = 0x08;
        private static final int PROPERTY_SHARED_CAMERA_PREVIEW = 0x10;
        private static final int PROPERTY_DISABLE_AUDIO_ENCODE_ON_START = 0x20;
        private static final int PROPERTY_ENABLE_AM_BROADCAST = 0x40;
        private static final int PROPERTY_ENABLE_VIDEO_STREAM_KCP_NACK_MODE = 0x80;
        private static final int PROPERTY_ENABLE_VIDEO_STREAM_KCP_RS_FEC = 0x100;
        private static final int PROPERTY_ENABLE_VIDEO_STREAM_KCP_PACE_SEND_MODE = 0x200;
        private static final int PROPERTY_ENABLE_VIDEO_STREAM_KCP_JITTER_BUFFER = 0x400;
        private static final int PROPERTY_ENABLE_KCP_PACKET_LOSS_BASED_QOS = 0x800;
        /**
         * The highest flag defined here; the next free bit would be 0x2000.
         */
        private static final int PROPERTY_ENABLE_LOW_DELAY_MODE = 0x1000;

        /**
         * Optional. When null, nativeCreateSession receives a null array instead of the
         * two-element one.
         */
        public FpsBasedQosParams fpsBasedQosParams;
        /**
         * Optional in the same way: null here becomes a null array rather than an eight-element
         * one.
         */
        public VideoStreamEncCfg initVideoStreamEncCfg;
        /**
         * createSession rejects a null or empty serverAddr, and likewise a null or empty token,
         * with IllegalArgumentException. serverPort is not checked.
         */
        public String serverAddr;
        public int serverPort;
        public String token;
        public int displayWidth;
        public int displayHeight;
        public int displayDpi;
        public String homePackage;
        public String homeArgs;
        /**
         * Public, so assigning it directly replaces every flag set through the setters below.
         */
        public int booleanProperties;
        /**
         * A null or empty list becomes an empty array in createSession, never a null one.
         */
        public List<SensorInfo> sensors;
        public List<CameraInfo> cameras;
        public String optionalGlExtensions;
        public String glDataCacheDir;
        public int glDcoThreshold;
        public String remoteStorageDir;
        public String remoteDnsServers;
        public int transportType;
        /**
         * Copied element by element into a String array; null elements are copied as null.
         */
        public List<String> supportedAudioMimes;
        public List<String> supportedVideoMimes;
        public int bootMode;

        /**
         * Requires every bit of the flag to be set. Example: booleanProperties 0x09 with flag 0x08
         * gives 0x08 == 0x08, so true; with flag 0x02 it gives 0, so false.
         */
        private boolean getBooleanProperty(int flag) {
            return (booleanProperties & flag) == flag;
        }

        /**
         * Touches only the flag's bits. Example: 0x0B with flag 0x02 cleared becomes 0x09; setting
         * 0x10 on 0x09 gives 0x19.
         */
        private void setBooleanProperty(int flag, boolean enable) {
            if (enable) {
                booleanProperties |= flag;
            } else {
                booleanProperties &= ~flag;
            }
        }

        public void setRemoteRender(boolean enable) {
            setBooleanProperty(PROPERTY_REMOTE_RENDER, enable);
        }

        public void setRemoteIme(boolean enable) {
            setBooleanProperty(PROPERTY_REMOTE_IME, enable);
        }

        public void setRemoteNetProxy(boolean enable) {
            setBooleanProperty(PROPERTY_REMOTE_NETPROXY, enable);
        }

        public void setEnableUiAutomation(boolean enable) {
            setBooleanProperty(PROPERTY_ENABLE_UIAUTOMATION, enable);
        }

        public void setEnableVideoStreamKcpNackMode(boolean enable) {
            setBooleanProperty(PROPERTY_ENABLE_VIDEO_STREAM_KCP_NACK_MODE, enable);
        }

        public void setEnableVideoStreamKcpRsFec(boolean enable) {
            setBooleanProperty(PROPERTY_ENABLE_VIDEO_STREAM_KCP_RS_FEC, enable);
        }

        public void setEnableVideoStreamKcpPaceSendMode(boolean enable) {
            setBooleanProperty(PROPERTY_ENABLE_VIDEO_STREAM_KCP_PACE_SEND_MODE, enable);
        }

        public void setEnableVideoStreamKcpJitterBuffer(boolean enable) {
            setBooleanProperty(PROPERTY_ENABLE_VIDEO_STREAM_KCP_JITTER_BUFFER, enable);
        }

        /**
         * The only flag in this class with a getter.
         */
        public boolean getEnableUiAutomation() {
            return getBooleanProperty(PROPERTY_ENABLE_UIAUTOMATION);
        }

        public void setCameraSharedPreview(boolean enable) {
            setBooleanProperty(PROPERTY_SHARED_CAMERA_PREVIEW, enable);
        }

        public void setDisableAudioEncodeOnStart(boolean enable) {
            setBooleanProperty(PROPERTY_DISABLE_AUDIO_ENCODE_ON_START, enable);
        }

        public void setEnableAmBroadcast(boolean enable) {
            setBooleanProperty(PROPERTY_ENABLE_AM_BROADCAST, enable);
        }

        public void setEnableKcpPacketLossBasedQos(boolean enable) {
            setBooleanProperty(PROPERTY_ENABLE_KCP_PACKET_LOSS_BASED_QOS, enable);
        }

        public void setEnableLowDelayMode(boolean enable) {
            setBooleanProperty(PROPERTY_ENABLE_LOW_DELAY_MODE, enable);
        }

        /**
         * Its fields are package-private and written only by the constructor. createSession copies
         * them, in this order, into a two-element int array: minPerceiveMs then maxTolerableMs. No
         * range check is applied.
         */
        public static class FpsBasedQosParams {
            public FpsBasedQosParams(int minPerceiveMs, int maxTolerableMs) {
                this.minPerceiveMs = minPerceiveMs;
                this.maxTolerableMs = maxTolerableMs;
            }

            int minPerceiveMs;
            int maxTolerableMs;
        }

        /**
         * The eight fields map to fixed indices 0 to 7 in createSession and to the argument order
         * of updateVideoStreamEncCfg. Those two places must stay aligned with each other, whatever
         * order the fields are declared in.
         */
        public static class VideoStreamEncCfg {
            public int bitrateMode;
            public int bitrate;
            public int maxBitrate;
            public int fps;
            public int iframeInterval;
            public int idrInterval;
            public int videoWidth;
            public int videoHeight;
        }
    }

    /**
     * Validates the parameters, converts them to array form and calls nativeCreateSession. Returns
     * a registered Session, or null when the native id is negative.
     */
    public Session createSession(SessionParams sessionParams, Session.Callback callback) {
        // TextUtils.isEmpty is true for null and for a zero-length string, so both "" and null are
        // rejected for serverAddr and token.
        if (sessionParams == null || TextUtils.isEmpty(sessionParams.serverAddr)
                || TextUtils.isEmpty(sessionParams.token)) {
            throw new IllegalArgumentException("Invalid sessionParams!");
        }
        String[] sensors;
        // If toJson throws, for example because of a NaN float, the stack trace is printed and
        // that slot stays null. The array length still equals the list size, so native code can
        // receive null entries.
        if (sessionParams.sensors != null && !sessionParams.sensors.isEmpty()) {
            sensors = new String[sessionParams.sensors.size()];
            for (int n = 0; n < sessionParams.sensors.size(); ++n) {
                try {
                    sensors[n] = sessionParams.sensors.get(n).toJson().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            sensors = new String[0];
        }
        String[] cameras;
        // Same conversion as for sensors: one JSON string per camera, with a null slot left for
        // any camera whose serialization failed.
        if (sessionParams.cameras != null && !sessionParams.cameras.isEmpty()) {
            cameras = new String[sessionParams.cameras.size()];
            for (int n = 0; n < sessionParams.cameras.size(); ++n) {
                try {
                    cameras[n] = sessionParams.cameras.get(n).toJson().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            cameras = new String[0];
        }
        String[] supportedAudioMimes;
        // A plain copy into an array; a null or empty list gives a zero-length array.
        if (sessionParams.supportedAudioMimes != null && !sessionParams.supportedAudioMimes.isEmpty()) {
            supportedAudioMimes = new String[sessionParams.supportedAudioMimes.size()];
            for (int n = 0; n < sessionParams.supportedAudioMimes.size(); ++n) {
                supportedAudioMimes[n] = sessionParams.supportedAudioMimes.get(n);
            }
        } else {
            supportedAudioMimes = new String[0];
        }
        String[] supportedVideoMimes;
        if (sessionParams.supportedVideoMimes != null && !sessionParams.supportedVideoMimes.isEmpty()) {
            supportedVideoMimes = new String[sessionParams.supportedVideoMimes.size()];
            for (int n = 0; n < sessionParams.supportedVideoMimes.size(); ++n) {
                supportedVideoMimes[n] = sessionParams.supportedVideoMimes.get(n);
            }
        } else {
            supportedVideoMimes = new String[0];
        }
        // Unlike the lists, an absent object stays null here instead of becoming an empty array.
        int[] fpsBasedQosParams = null;
        if (sessionParams.fpsBasedQosParams != null) {
            fpsBasedQosParams = new int[2];
            fpsBasedQosParams[0] = sessionParams.fpsBasedQosParams.minPerceiveMs;
            fpsBasedQosParams[1] = sessionParams.fpsBasedQosParams.maxTolerableMs;
        }
        int[] initVideoStreamEncCfg = null;
        if (sessionParams.initVideoStreamEncCfg != null) {
            // Index layout: 0 bitrateMode, 1 bitrate, 2 maxBitrate, 3 fps, 4 iframeInterval, 5
            // idrInterval, 6 videoWidth, 7 videoHeight. For example, a 1280x720 config puts 1280
            // at index 6 and 720 at index 7.
            initVideoStreamEncCfg = new int[8];
            initVideoStreamEncCfg[0] = sessionParams.initVideoStreamEncCfg.bitrateMode;
            initVideoStreamEncCfg[1] = sessionParams.initVideoStreamEncCfg.bitrate;
            initVideoStreamEncCfg[2] = sessionParams.initVideoStreamEncCfg.maxBitrate;
            initVideoStreamEncCfg[3] = sessionParams.initVideoStreamEncCfg.fps;
            initVideoStreamEncCfg[4] = sessionParams.initVideoStreamEncCfg.iframeInterval;
            initVideoStreamEncCfg[5] = sessionParams.initVideoStreamEncCfg.idrInterval;
            initVideoStreamEncCfg[6] = sessionParams.initVideoStreamEncCfg.videoWidth;
            initVideoStreamEncCfg[7] = sessionParams.initVideoStreamEncCfg.videoHeight;
        }
        // Arguments are positional and must follow the parameter order of the native declaration
        // exactly; swapping two ints or two strings would still compile.
        int sessionId = nativeCreateSession(
                sessionParams.serverAddr,
                sessionParams.serverPort,
                sessionParams.token,
                sessionParams.displayWidth,
                sessionParams.displayHeight,
                sessionParams.displayDpi,
                sessionParams.homePackage,
                sessionParams.homeArgs,
                sessionParams.booleanProperties,
                sensors,
                cameras,
                sessionParams.optionalGlExtensions,
                sessionParams.glDataCacheDir,
                sessionParams.glDcoThreshold,
                sessionParams.remoteStorageDir,
                sessionParams.remoteDnsServers,
                sessionParams.transportType,
                fpsBasedQosParams,
                initVideoStreamEncCfg,
                sessionParams.bootMode,
                supportedAudioMimes,
                supportedVideoMimes);
        Session session = null;
        // A negative id means creation failed: the method returns null and registers nothing. Zero
        // counts as a valid id.
        if (sessionId >= 0) {
            session = new Session(sessionId, callback, sessionParams);
        }
        // The Session is added only after it is fully constructed, so dispatchEvent can never find
        // a half-built object. If native code reuses an id that is already in the map, put
        // replaces the old Session.
        if (session != null) {
            synchronized (mSessions) {
                mSessions.put(sessionId, session);
            }
        }
        return session;
    }

    /**
     * Operates at controller level without a session id and returns the native int result
     * unchanged.
     */
    public int addMediaFileToRemoteStorage(
            String mediaFile, String path, String type, byte[] buffer, byte[] logo, byte[] otherLogo) {
        return nativeAddMediaFileToRemoteStorage(mediaFile, path, type, buffer, logo, otherLogo);
    }

    public int removeMediaFileFromRemoteStorage(String path) {
        return nativeRemoveMediaFileFromRemoteStorage(path);
    }

    /**
     * Returns the native string for the path as-is.
     */
    public String getMediaFileUniqueId(String path) {
        return nativeGetMediaFileUniqueId(path);
    }

    public static final int GL_DATA_TEXTURE = 0;
    public static final int GL_DATA_BUFFER = 1;
    public static final int GL_DATA_VERTEX = 2;

    public static final String TRANSPORT_AUDIO_MIME_AAC_ELD = "audio/aac-eld";
    public static final String TRANSPORT_AUDIO_MIME_AAC_LC = "audio/aac-lc";
    public static final String TRANSPORT_AUDIO_MIME_OPUS = "audio/opus";

    /**
     * Called once, from the private constructor.
     */
    private native long nativeSetup();

    /**
     * Renaming these parameters is harmless, but changing their count or types changes the JNI
     * signature that the native library must provide.
     */
    private native int nativeCreateSession(
            String serverAddr,
            int serverPort,
            String token,
            int displayWidth,
            int displayHeight,
            int displayDpi,
            String homePackage,
            String homeArgs,
            int booleanProperties,
            String[] sensors,
            String[] cameras,
            String optionalGlExtensions,
            String glDataCacheDir,
            int glDcoThreshold,
            String remoteStorageDir,
            String remoteDnsServers,
            int transportType,
            int[] fpsBasedQosParams,
            int[] initVideoStreamEncCfg,
            int bootMode,
            String[] supportedAudioMimes,
            String[] supportedVideoMimes);

    /**
     * Called only from destroySession, after the map entry has been removed.
     */
    private native void nativeDestroySession(int sessionId);

    /**
     * Every native method in this group takes the session id first, which the Session wrappers
     * fill with their own mSessionId.
     */
    private native void nativeUpdateSessionDisplay(int sessionId, Surface surface, int width, int height);
    private native void nativeSendQosEvent(int sessionId, int event, int param, int value);
    private native void nativeSendMotionEvent(int sessionId, int action, int source, int[] pointerIds,
            float[] xList, float[] yList, int pointerCount);
    private native void nativeSendKeyEvent(int sessionId, int action, int keyCode);
    private native void nativeSendSensorEvent(int sessionId, int type, int sensorHandle, int accuracy,
            long timestampNs, float[] values);
    private native void nativeSendLocationEvent(int sessionId, String provider, double latitude, double longitude,
            float altitude, long timestampMs, long elapsedTimestampNs);
    private native void nativeSendCameraJpegFrame(int sessionId, int cameraId, byte[] frame);
    private native void nativeSendCameraPreviewFrame(int sessionId, int cameraId, boolean mirror, boolean jpeg, byte[] frame);
    private native void nativeSendCameraCallbackMsg(int sessionId, int msg, int cameraId, int arg1, int arg2);
    private native void nativeSendCameraPreviewUrl(int sessionId, int cameraId, String sid, byte[] certificate);
    private native void nativeSendAudioRecordFrame(int sessionId, boolean isFinalFrame, byte[] frame);

    private native void nativeSendImeEvent(int sessionId, int event, int[] params);
    private native void nativeSendRemoteVideoEncoderFrame(
            int sessionId, int ctxId, boolean eof, boolean idrFrame, boolean nullFrame, long pts, byte[] frame);

    private native void nativeSendRemoteStorageUpdateFiles(int sessionId, String storageName);

    private native long nativeGetGlRenderTotalRxBytes(int sessionId);
    private native long nativeGetGlRenderTotalRxUncompressedBytes(int sessionId);
    private native long nativeGetGlRenderTotalRxGlDataBytes(int sessionId, int type);
    private native long nativeGetGlRenderTotalTxUncompressedBytes(int sessionId);

    private native boolean nativeInitRemoteDecoderEGLContext(int sessionId, int ctxId, boolean vsync);
    private native boolean nativeUnbindRemoteDecoderEGLContext(int sessionId, int ctxId);
    private native boolean nativeDestroyRemoteDecoderEGLContext(int sessionId, int ctxId);
    private native int nativeGenRemoteDecoderTexture(int sessionId, int ctxId);
    private native void nativeDeleteRemoteDecoderTexture(int sessionId, int ctxId, int textureId);
    private native int nativeGenRemoteDecoderFramebuffer(int sessionId, int ctxId);
    private native void nativeDeleteRemoteDecoderFramebuffer(int sessionId, int ctxId, int framebufferId);

    private native boolean nativeInitRemoteEncoderEGLContext(int sessionId, int ctxId, boolean vsync);
    private native boolean nativeUnbindRemoteEncoderEGLContext(int sessionId, int ctxId);
    private native boolean nativeDestroyRemoteEncoderEGLContext(int sessionId, int ctxId);

    private native boolean nativeInitRemoteCameraPreviewEGLContext(int sessionId, int ctxId, boolean vsync);
    private native boolean nativeUnbindRemoteCameraPreviewEGLContext(int sessionId, int ctxId);
    private native boolean nativeDestroyRemoteCameraPreviewEGLContext(int sessionId, int ctxId);
    private native int nativeGenRemoteCameraPreviewTexture(int sessionId, int ctxId);
    private native void nativeDeleteRemoteCameraPreviewTexture(int sessionId, int ctxId, int textureId);
    private native int nativeGenRemoteCameraPreviewFramebuffer(int sessionId, int ctxId);
    private native void nativeDeleteRemoteCameraPreviewFramebuffer(int sessionId, int ctxId, int framebufferId);

    private native void nativeWaitRemoteFenceSync(int sessionId, long sync);

    private native void nativeSendRemoteVideoDecoderFrameDecodedEvent(int sessionId, int ctxId, long pts, long delay);
    private native void nativeSendRemoteVideoDecoderErrorEvent(int sessionId, int ctxId, int err);

    private native void nativeSendSimpleClipDataEvent(int sessionId, String clip);
    private native void nativeSendRemoteDocViewSessionEndEvent(
            int sessionId, int docViewSessionId, boolean isPdf);
    private native void nativeUpdateActivityListener(int sessionId, int type, String items);
    private native void nativeUpdateAppMessageListener(int sessionId, String key, String key_);

    private native void nativeStartUploadFileSession(int sessionId, int fileCount, int[] types, String[] names,
            long[] sizes, String[] dest);
    private native void nativeSendUploadFileData(
            int sessionId, int uploadSessionId, int type, long offset, int size, byte[] data);
    private native void nativeSendMediaScanEvent(int sessionId, int op, String dir);
    private native void nativeUpdateRemoteActivityFilter(int sessionId, int type, String rules);
    private native void nativeUpdateVideoStreamEncCfg(int sessionId,
            int bitrateMode, int bitrate, int maxBitrate, int fps,
            int iframeInterval, int idrInterval, int videoWidth, int videoHeight);
    private native void nativeUpdateDockerStateTimeout(int sessionId, int timeout);
    private native void nativeSendOnActivityResult(int sessionId, int op, int status, String intentUri, String packageName);

    private native byte[] nativeUiAutomationCall(int sessionId, byte[] callParcel);
    private native boolean nativeSendBroadcast(int sessionId, String broadcast);
    private native void nativeInjectNetworkError(int sessionId, int err);
    private native void nativeNoteNetworkChanged(int sessionId);
    private native void nativeSendVideoStreamEncOp(int sessionId, boolean enable);
    private native void nativeSendAudioStreamEncOp(int sessionId, boolean enable);
    private native void nativeSetVideoStreamKcpJitterBufferDelayMs(int sessionId, int minDelay, int maxDelay);

    /**
     * These cache methods are public and take no session id, so callers use them directly on the
     * singleton with a cache directory path.
     */
    public native boolean nativeInstallGLCaches(String cacheDir, String remoteStorageDir);
    public native int nativeGetGLCacheObjectIds(String cacheDir, Object[] objects);
    public native int nativeDeleteGLCacheObjects(String cacheDir, Object[] objects);
    public native long nativeGetGLCacheSize(String cacheDir);
    public native boolean nativeTrimGLCache(String cacheDir);

    /**
     * Private natives behind the public remote-storage helpers above; they are not tied to any
     * session.
     */
    private native int nativeAddMediaFileToRemoteStorage(
            String mediaFile, String path, String type, byte[] buffer, byte[] logo, byte[] otherLogo);
    private native int nativeRemoveMediaFileFromRemoteStorage(String path);
    private native String nativeGetMediaFileUniqueId(String path);

    static {
        // Runs once during class initialization, before getInstance can construct the singleton.
        // If loading fails, the UnsatisfiedLinkError propagates from initialization, and later
        // uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("zmcaplayer");
    }
}
