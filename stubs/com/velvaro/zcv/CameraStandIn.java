/*
 * Stand-in for the camera device, on top of Robolectric's camera shadows: a session created with a
 * null handler reports to the current looper, abortCaptures() stops the repeating request,
 * deliverFrame() draws one frame into each target surface of every repeating request of an open
 * device, and YUV_420_888 images get their three planes.
 */
package com.velvaro.zcv;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CameraStandIn extends ShadowCameraCaptureSessionImpl {
    private static final Map<CameraCaptureSessionImpl, CaptureRequest> repeatingRequests =
            new ConcurrentHashMap<CameraCaptureSessionImpl, CaptureRequest>();

    @RealObject
    private CameraCaptureSessionImpl session;

    /** The device sends one frame to each target surface of every repeating request. */
    public static void deliverFrame() {
        for (Map.Entry<CameraCaptureSessionImpl, CaptureRequest> entry : repeatingRequests.entrySet()) {
            // A closed device sends nothing; Robolectric closes every device at the end of a test.
            if ((Boolean) ReflectionHelpers.callInstanceMethod(entry.getKey().getDevice(), "isClosed")) {
                repeatingRequests.remove(entry.getKey());
                continue;
            }
            for (Surface surface : entry.getValue().getTargets()) {
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
        }
    }

    /**
     * Returns a fixed 1 and never calls the capture callback or uses the handler, unlike Android,
     * which returns a unique sequence id for each request and reports captures to the callback.
     */
    @Implementation(minSdk = 28)
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        repeatingRequests.put(session, request);
        return 1;
    }

    @Implementation
    protected void abortCaptures() {
        repeatingRequests.remove(session);
    }

    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation(minSdk = 28)
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class YuvImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        @Implementation(minSdk = 31)
        protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws ClassNotFoundException {
            if (image.getFormat() != ImageFormat.YUV_420_888) {
                return null;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = java.lang.reflect.Array.newInstance(planeClass, 3);
            java.lang.reflect.Array.set(planes, 0, plane(planeClass, width, width * height));
            java.lang.reflect.Array.set(planes, 1, plane(planeClass, width / 2, width * height / 4));
            java.lang.reflect.Array.set(planes, 2, plane(planeClass, width / 2, width * height / 4));
            return planes;
        }

        private Object plane(Class<?> planeClass, int rowStride, int size) {
            return ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, rowStride),
                    ClassParameter.from(int.class, 1),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.allocateDirect(size)));
        }
    }
}
