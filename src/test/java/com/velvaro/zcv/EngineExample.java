/*
 * Runs one end-to-end example under Robolectric and prints what happened instead of asserting.
 * Fake accelerometer and gyroscope events go to an Accelerometer. A Camera2 on the default id
 * first launches the permission activity, is then granted the permission, opens and receives one
 * frame. Camera threads are idled after each camera step because Camera2 queues its work on them.
 * Both are then paused, and every native call recorded by NativeEngine is printed in arrival
 * order.
 */
package com.velvaro.zcv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Size;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Starts the project: does the native engine's and the device's part. Run it with
 * {@code mvn -q test -Dtest=EngineExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void run() {
        Application context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyro);
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", camera(CameraMetadata.LENS_FACING_BACK, 90));
        shadowOf(cameras).addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, 270));

        // Native value 1 opens each sensor entry, and the camera uses 2, so printed lines from the
        // two sources can be told apart.
        Accelerometer motion = new Accelerometer(1, context);
        motion.startAccelerometer();
        motion.startGyro();
        motion.resume();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0.5f, 9.8f, 0.1f}).build());
        // The gyro call passes on this event timestamp 1000 as its last argument.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {0.01f, 0.02f, 0.03f}).setTimestamp(1000).build());

        Camera2 camera = new Camera2(context, "Simulated Default Device ID: a908df7f-5661-4d20-b227-a1c15d2fdb4b");
        camera.setNativePtr(2);
        // No camera permission is granted yet, so start launches PermissionsActivity instead of
        // opening. The started intent is read back and its title printed.
        camera.start();
        Intent asked = shadowOf(context).getNextStartedActivity();
        System.out.println(asked.getComponent().getShortClassName() + " started: " + asked.getStringExtra("title"));
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        // After the grant, tryCameraOpen retries the open that start could not do.
        camera.tryCameraOpen();
        // This idle runs the open and session setup. The one after deliverFrame passes the frame
        // to the engine.
        idleCameraThreads();
        CameraStandIn.deliverFrame();
        idleCameraThreads();

        motion.pause();
        camera.pause();
        // pause closes the device on the camera thread, so the threads are idled once more.
        idleCameraThreads();

        for (String call : NativeEngine.calls) {
            System.out.println(call);
        }
    }

    static CameraCharacteristics camera(int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        // Both cameras offer one 640x480 YUV size and differ only in facing and orientation.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        return characteristics;
    }

    /** Runs what is queued on each camera thread, as the device would in its own time. */
    static void idleCameraThreads() {
        // Scanning every looper finds each camera's thread without reaching into Camera2's fields.
        // The main looper and any others are left alone.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread() instanceof Camera2.CameraThread) {
                shadowOf(looper).idle();
            }
        }
    }
}
