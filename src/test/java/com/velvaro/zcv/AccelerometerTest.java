/*
 * Checks, under Robolectric, which sensor samples Accelerometer passes to the native engine, as
 * recorded in order by the NativeEngine stub. Each test sends fake events and compares the
 * recorded strings. The object under test is built with 7, and that 7 opens every expected entry.
 * The tests expect each axis negated, nothing after stop or pause, and x and y swapped once the
 * display is rotated.
 */
package com.velvaro.zcv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometerSensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor gyroSensor = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private Accelerometer accelerometer;

    @Before
    public void setUp() {
        // calls is static and outlives each test, so without clearing it, earlier tests' entries
        // would show up in these assertions.
        NativeEngine.calls.clear();
        // Only an accelerometer exists at first, so tests that need a gyroscope add it themselves.
        shadowOf(sensorManager).addSensor(accelerometerSensor);
        accelerometer = new Accelerometer(7, context);
    }

    /** The device reads (1, 2, 3) on the sensor. */
    private void sample(Sensor sensor, long timestamp) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] { 1, 2, 3 }).setTimestamp(timestamp).build(), sensor);
    }

    @Test
    public void accelerometerSamplesReachEngineNegatedUntilStopped() {
        accelerometer.startAccelerometer();
        accelerometer.resume();
        sample(accelerometerSensor, 1);
        accelerometer.stopAccelerometer();
        // This sample comes after stopAccelerometer, so the single expected entry shows that
        // stopping ends delivery.
        sample(accelerometerSensor, 2);

        assertEquals(List.of("supplyAcceleration(7, -1.0, -2.0, -3.0)"), NativeEngine.calls);
    }

    @Test
    public void gyroSamplesReachEngineWithTimestampAndStartGyroLooksAgainForAGyroscope() {
        // These are false before a gyroscope is added and true after it, so hasGyro and startGyro
        // must look the sensor up on every call.
        assertFalse(accelerometer.hasGyro());
        assertFalse(accelerometer.startGyro());
        shadowOf(sensorManager).addSensor(gyroSensor);
        assertTrue(accelerometer.hasGyro());
        assertTrue(accelerometer.startGyro());

        sample(gyroSensor, 5);
        accelerometer.stopGyro();
        sample(gyroSensor, 6);

        // The gyro entry ends with the event timestamp 5. The sample at 6, sent after stopGyro, is
        // absent.
        assertEquals(List.of("supplyGyro(7, -1.0, -2.0, -3.0, 5)"), NativeEngine.calls);
    }

    @Test
    public void pauseStopsEverySampleAndResumeRegistersAgainWithTheNewRotation() {
        shadowOf(sensorManager).addSensor(gyroSensor);
        accelerometer.startAccelerometer();
        accelerometer.startGyro();
        accelerometer.pause();
        sample(accelerometerSensor, 1);
        sample(gyroSensor, 2);
        assertEquals(List.of(), NativeEngine.calls);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The rotation changes while paused, so the expected swap shows that resume reads the
        // display rotation again.
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        accelerometer.resume();
        sample(accelerometerSensor, 3);
        sample(gyroSensor, 4);

        // Rotated: x and y swap, (1, 2, 3) is sent as (-2, 1, -3).
        assertEquals(List.of("supplyAcceleration(7, -2.0, 1.0, -3.0)", "supplyGyro(7, -2.0, 1.0, -3.0, 4)"), NativeEngine.calls);
    }
}
