/*
 * Tests the controller and SessionParams under Robolectric. A dynamic-proxy callback records each
 * call as its method name plus the deepToString of its arguments. It then sleeps delayMs and
 * returns returned, so each test sets the callback's result and speed before driving a session and
 * comparing the recorded strings. The tests cover createSession argument checks, routing of
 * injected errors to live sessions only, dispatchEvent's event-number mapping, the slow-callback
 * warning, the bit each boolean setter owns, and the JSON from CameraInfo and SensorInfo.
 */
package com.galtenor.cloudapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import com.galtenor.cloudapp.player.ZMCAPlayerController.Session;
import com.galtenor.cloudapp.player.ZMCAPlayerController.SessionParams;

@RunWith(RobolectricTestRunner.class)
public class ZMCAPlayerControllerTest {
    /** Each call the callback gets, as its method name and arguments. */
    private final List<String> calls = new ArrayList<>();
    /**
     * The value the proxy returns from every callback method; it is null by default, and
     * dispatchEvent hands it back to its caller.
     */
    private Object returned;
    /**
     * Milliseconds each callback call sleeps; it stays 0 except in slowCallbackLogsAWarning.
     */
    private long delayMs;

    private final Session.Callback callback = (Session.Callback) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {Session.Callback.class},
            (proxy, method, args) -> {
                // deepToString prints array arguments by content, so a byte[] {5, 6} is recorded
                // as [5, 6].
                calls.add(method.getName() + Arrays.deepToString(args));
                Thread.sleep(delayMs);
                return returned;
            });

    /**
     * Minimal params that pass createSession's checks: a non-empty address, a token and a nonzero
     * port.
     */
    private static SessionParams params() {
        SessionParams params = new SessionParams();
        params.serverAddr = "127.0.0.1";
        params.serverPort = 7000;
        params.token = "token";
        return params;
    }

    private Session open() {
        return ZMCAPlayerController.getInstance().createSession(params(), callback);
    }

    @Test
    public void createSessionChecksParamsAndNativeRefusal() {
        ZMCAPlayerController controller = ZMCAPlayerController.getInstance();
        SessionParams params = params();
        Session session = controller.createSession(params, callback);
        // The session keeps the caller's params object itself, not a copy.
        assertSame(params, session.getSessionParams());
        session.destroy();

        // Null params, an empty serverAddr and a null token each throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> controller.createSession(null, callback));
        SessionParams noAddr = params();
        noAddr.serverAddr = "";
        assertThrows(IllegalArgumentException.class, () -> controller.createSession(noAddr, callback));
        SessionParams noToken = params();
        noToken.token = null;
        assertThrows(IllegalArgumentException.class, () -> controller.createSession(noToken, callback));

        SessionParams refused = params();
        // Port 0 gets past the argument checks, but createSession then returns null instead of
        // throwing.
        refused.serverPort = 0;
        assertNull(controller.createSession(refused, callback));
    }

    @Test
    public void nativeEventsReachTheLiveSessionsCallbackOnly() {
        Session session = open();
        session.injectNetworkError(7);
        // Error 7 arrives as onNetworkError with the single argument "network error 7".
        assertEquals(Arrays.asList("onNetworkError[network error 7]"), calls);

        session.destroy();
        // Once the session is destroyed the error is dropped, so the list keeps one entry.
        session.injectNetworkError(8);
        assertEquals(1, calls.size());

        // A null callback is accepted, and injecting an error into that session must not throw.
        Session silent = ZMCAPlayerController.getInstance().createSession(params(), null);
        silent.injectNetworkError(9);
        silent.destroy();
    }

    @Test
    public void dispatchEventMapsNumbersToCallbacks() {
        Session session = open();
        returned = "done";
        // Event 2 maps to onSessionFrame with its arguments passed through in order, and
        // dispatchEvent returns the callback's result.
        assertEquals("done", session.dispatchEvent(2, new Object[] {1, 4, 77}));
        assertEquals("done", session.dispatchEvent(2, new Object[] {1, 2, new byte[] {5, 6}}));
        assertEquals(Arrays.asList("onSessionFrame[1, 4, 77]", "onSessionFrame[1, 2, [5, 6]]"),
                calls);

        calls.clear();
        // Events 31 and 0 return null without calling the callback.
        assertNull(session.dispatchEvent(31, new Object[0]));
        assertNull(session.dispatchEvent(0, new Object[0]));
        assertTrue(calls.isEmpty());

        // Event 27 throws IllegalStateException instead of being dispatched.
        assertThrows(IllegalStateException.class,
                () -> session.dispatchEvent(27, new Object[0]));
        session.destroy();
    }

    @Test
    public void slowCallbackLogsAWarning() {
        Session session = open();
        // The 20 ms sleep makes the callback slow enough that dispatchEvent logs a warning naming
        // the event (EchoDelay for number 3) and its duration.
        delayMs = 20;
        session.dispatchEvent(3, new Object[] {42});
        assertEquals(Arrays.asList("onEchoDelay[42]"), calls);
        // The warning must be the first log under this tag.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("ZMCAPlayerController").get(0);
        assertEquals(Log.WARN, item.type);
        assertTrue(item.msg, item.msg.startsWith("dispatchEvent: event=EchoDelay took "));
        session.destroy();
    }

    @Test
    public void eachPropertySetterOwnsOneBit() {
        List<BiConsumer<SessionParams, Boolean>> setters = Arrays.asList(
                SessionParams::setRemoteRender,
                SessionParams::setRemoteIme,
                SessionParams::setRemoteNetProxy,
                SessionParams::setEnableUiAutomation,
                SessionParams::setCameraSharedPreview,
                SessionParams::setDisableAudioEncodeOnStart,
                SessionParams::setEnableAmBroadcast,
                SessionParams::setEnableVideoStreamKcpNackMode,
                SessionParams::setEnableVideoStreamKcpRsFec,
                SessionParams::setEnableVideoStreamKcpPaceSendMode,
                SessionParams::setEnableVideoStreamKcpJitterBuffer,
                SessionParams::setEnableKcpPacketLossBasedQos,
                SessionParams::setEnableLowDelayMode);
        // The setter at index n must own bit n alone. Starting from the alternating pattern
        // 0x5555, true ORs the bit in and false clears it, with all other bits unchanged. For n =
        // 0, true gives 0x5555 and false gives 0x5554.
        for (int n = 0; n < setters.size(); ++n) {
            SessionParams params = new SessionParams();
            params.booleanProperties = 0x5555;
            setters.get(n).accept(params, true);
            assertEquals(0x5555 | (1 << n), params.booleanProperties);
            setters.get(n).accept(params, false);
            assertEquals(0x5555 & ~(1 << n), params.booleanProperties);
        }

        SessionParams params = new SessionParams();
        // 0x0A has bits 1 and 3 set, so UI automation (bit 3) reads true. Clearing it leaves 0x02,
        // and setting remote render (bit 0) on 0x0A gives 0x0B.
        params.booleanProperties = 0x0A;
        assertTrue(params.getEnableUiAutomation());
        params.setEnableUiAutomation(false);
        assertEquals(0x02, params.booleanProperties);
        assertFalse(params.getEnableUiAutomation());
        params.booleanProperties = 0x0A;
        params.setRemoteRender(true);
        assertEquals(0x0B, params.booleanProperties);
    }

    @Test
    public void cameraAndSensorJson() throws Exception {
        // Arguments are id, facing, orientation and parameters; facing and orientation appear only
        // inside "camera_info", never at the top level.
        JSONObject camera = SessionParams.CameraInfo.build(1, 0, 90, "fps=30").toJson();
        assertEquals(1, camera.getInt("camera_id"));
        assertEquals("fps=30", camera.getString("camera_parameters"));
        JSONObject info = camera.getJSONObject("camera_info");
        assertEquals(0, info.getInt("facing"));
        assertEquals(90, info.getInt("orientation"));
        assertFalse(camera.has("facing"));

        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // The second argument becomes "handle", type and string_type come from the sensor, and the
        // sensor name is not written.
        JSONObject json = SessionParams.SensorInfo.build(sensor, 12).toJson();
        assertEquals(12, json.getInt("handle"));
        assertEquals(Sensor.TYPE_GYROSCOPE, json.getInt("type"));
        assertEquals(Sensor.STRING_TYPE_GYROSCOPE, json.getString("string_type"));
        assertFalse(json.has("name"));
    }
}
