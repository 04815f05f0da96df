/*
 * Stand-in for the native engine: implements the native methods of Accelerometer and Camera2 by
 * recording each call with its arguments, in the order they arrive.
 */
package com.velvaro.zcv;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Accelerometer.class)
public class NativeEngine {
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    @Implementation
    protected void supplyAcceleration(long cObject, float x, float y, float z) {
        calls.add(String.format("supplyAcceleration(%d, %s, %s, %s)", cObject, x, y, z));
    }

    @Implementation
    protected void supplyGyro(long cObject, float x, float y, float z, long timestamp) {
        calls.add(String.format("supplyGyro(%d, %s, %s, %s, %d)", cObject, x, y, z, timestamp));
    }

    @Implements(Camera2.class)
    public static class Frames {
        @Implementation
        protected static void processData(long cptr, int width, int height,
                                          ByteBuffer yBuffer, int yRowStride,
                                          ByteBuffer uBuffer, int uRowStride, int uPixelStride,
                                          ByteBuffer vBuffer, int vRowStride,
                                          boolean mirror, int rotation) {
            calls.add(String.format("processData(%d, %dx%d, strides %d/%d/%d, pixel stride %d, mirror %b, rotation %d)",
                    cptr, width, height, yRowStride, uRowStride, vRowStride, uPixelStride, mirror, rotation));
        }
    }
}
