/*
 * Passes accelerometer and gyroscope readings from the Android SensorManager to native code,
 * tagging each call with the long handle given to the constructor. The start and stop methods
 * register or drop single sensors, and the sensor fields record which ones are active. pause
 * unregisters everything but keeps those fields, so resume can re-register the same sensors.
 * resume also rechecks the display rotation, which decides whether onSensorChanged swaps the X and
 * Y axes before negating them.
 */
package com.velvaro.zcv;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class Accelerometer implements SensorEventListener {
    private Context mContext = null;
    private SensorManager mSensorManager = null;
    /**
     * Set only by resume: true when the display is not in its natural rotation, so a new value
     * takes effect from the next resume.
     */
    private boolean mRotateValues = false;
    private Sensor mAccelerometer = null;
    private Sensor mGyro = null;
    /**
     * Opaque native handle; it is passed back on every supply call and never read in Java.
     */
    private long mCObject = 0;
    private float[] mRotationMatrix = new float[9];

    Accelerometer(long cObject, Context context) {
        mCObject = cObject;
        mContext = context;

        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * A non-null mAccelerometer marks the sensor as started, so repeated calls do not register the
     * listener twice.
     */
    public void startAccelerometer() {
        if (mAccelerometer != null) {
            return;
        }

        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopAccelerometer() {
        if (mAccelerometer == null) {
            return;
        }

        mSensorManager.unregisterListener(this, mAccelerometer);
        mAccelerometer = null;
    }

    /**
     * Returns false and leaves mGyro null when the device has no gyroscope, so a later call looks
     * for one again.
     */
    public boolean startGyro() {
        if (mGyro != null) {
            return true;
        }

        mGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (mGyro == null) {
            return false;
        }

        mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
        return true;
    }

    public void stopGyro() {
        if (mGyro == null) {
            return;
        }

        mSensorManager.unregisterListener(this, mGyro);
        mGyro = null;
    }

    /**
     * Only sensors whose fields are still set are re-registered; sensors stopped earlier stay off.
     */
    public void resume() {
        if (mAccelerometer != null) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }

        if (mGyro != null) {
            mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
        }

        WindowManager winMgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();
        boolean rotation0 = false;

        // From API 8 the natural orientation is ROTATION_0; older builds treat portrait (height >
        // width) as natural. Any other rotation, including 180, turns on the axis swap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            rotation0 = display.getRotation() == Surface.ROTATION_0;
        } else {
            int width = display.getWidth();
            int height = display.getHeight();

            rotation0 = height > width;
        }

        mRotateValues = !rotation0;
    }

    /**
     * Unregisters this listener from every sensor but keeps the fields, so resume can restore
     * exactly the sensors that were running.
     */
    public void pause() {
        mSensorManager.unregisterListener(this);
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == mAccelerometer) {
            // With the swap on, raw (x=1, y=2, z=3) is passed as (-2, 1, -3). Without it the
            // values are (-1, -2, -3).
            if (mRotateValues) {
                supplyAcceleration(mCObject, -event.values[1], event.values[0], -event.values[2]);
            } else {
                supplyAcceleration(mCObject, -event.values[0], -event.values[1], -event.values[2]);
            }
        } else if (event.sensor == mGyro) {
            if (mRotateValues) {
                supplyGyro(mCObject, -event.values[1], event.values[0], -event.values[2], event.timestamp);
            } else {
                supplyGyro(mCObject, -event.values[0], -event.values[1], -event.values[2], event.timestamp);
            }
        }
    }

    /**
     * Queries the sensor list without registering anything, so the result does not depend on
     * startGyro.
     */
    public boolean hasGyro() {
        return mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size() > 0;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Native methods that receive mCObject and the converted values on the sensor callback thread.
     */
    public native void supplyAcceleration(long cObject, float x, float y, float z);
    public native void supplyGyro(long cObject, float x, float y, float z, long timestamp);
}
