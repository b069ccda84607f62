/*
 * Runs one full client session under Robolectric. It registers an accelerometer with the shadow
 * sensor manager and fills a SessionParams with server, display, sensor, camera, encoder and audio
 * settings. It then opens a session through the controller singleton with a logging callback,
 * sends one key and one touch event, injects a network error and destroys the session. Nothing is
 * asserted; the printed lines show which callbacks fire.
 */
package com.galtenor.cloudapp.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * An app's use of the player: run with `mvn -q test -Dtest=PlayerExample`. The native side is
 * the stand-in stubs/zmcaplayer.c, which prints a line on stderr for each call.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    @Test
    public void run() {
        // The host's part: a device with an accelerometer.
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The sensor must be registered with the shadow first so that getDefaultSensor on the next
        // line has an accelerometer to return.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        ZMCAPlayerController.SessionParams params = new ZMCAPlayerController.SessionParams();
        params.serverAddr = "127.0.0.1";
        params.serverPort = 7000;
        params.token = "example-token";
        params.displayWidth = 1080;
        params.displayHeight = 1920;
        params.displayDpi = 420;
        // The second argument becomes the sensor's "handle" in SensorInfo.toJson, as
        // ZMCAPlayerControllerTest checks.
        params.sensors = Collections.singletonList(
                ZMCAPlayerController.SessionParams.SensorInfo.build(accelerometer, 1));
        // Arguments are camera id 0, facing 1, orientation 270 and a parameter string; toJson
        // nests facing and orientation under "camera_info".
        params.cameras = Collections.singletonList(
                ZMCAPlayerController.SessionParams.CameraInfo.build(0, 1, 270, "preview-size=1280x720"));
        // Each setter owns one bit of booleanProperties: remote render is bit 0, remote IME bit 1
        // and low delay bit 12, so these three calls leave 0x1003.
        params.setRemoteRender(true);
        params.setRemoteIme(true);
        params.setEnableLowDelayMode(true);
        params.fpsBasedQosParams = new ZMCAPlayerController.SessionParams.FpsBasedQosParams(50, 200);
        ZMCAPlayerController.SessionParams.VideoStreamEncCfg cfg =
                new ZMCAPlayerController.SessionParams.VideoStreamEncCfg();
        cfg.bitrateMode = 1;
        cfg.bitrate = 4000000;
        cfg.maxBitrate = 8000000;
        cfg.fps = 30;
        cfg.iframeInterval = 2;
        cfg.idrInterval = 60;
        cfg.videoWidth = 720;
        cfg.videoHeight = 1280;
        params.initVideoStreamEncCfg = cfg;
        params.supportedAudioMimes = Arrays.asList(
                ZMCAPlayerController.TRANSPORT_AUDIO_MIME_OPUS,
                ZMCAPlayerController.TRANSPORT_AUDIO_MIME_AAC_LC);

        ZMCAPlayerController.Session.Callback callback =
                (ZMCAPlayerController.Session.Callback) Proxy.newProxyInstance(
                        getClass().getClassLoader(),
                        new Class<?>[] {ZMCAPlayerController.Session.Callback.class},
                        (proxy, method, args) -> {
                            System.out.println("callback: " + method.getName()
                                    + Arrays.deepToString(args));
                            return null;
                        });

        ZMCAPlayerController.Session session =
                ZMCAPlayerController.getInstance().createSession(params, callback);
        session.sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // One pointer, id 0, touching down at (540, 960), the centre of the 1080x1920 display
        // declared above.
        session.sendMotionEvent(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN,
                new int[] {0}, new float[] {540f}, new float[] {960f}, 1);
        // The error code reaches the callback as onNetworkError with the message "network error
        // 110", so this prints "callback: onNetworkError[network error 110]".
        session.injectNetworkError(110);
        // After destroy, injected events no longer reach the callback.
        session.destroy();
    }
}
