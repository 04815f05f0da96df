/*
 * Drives Camera2 through Robolectric's camera shadows and the CameraStandIn stub, and checks which
 * frames reach the engine as recorded by NativeEngine. Every camera is built with its thread's
 * looper paused, so whatever start and pause post there runs only when a test calls idle. This
 * lets a test place a pause before an open completes, or a frame before a pending pause. setUp
 * grants the camera permission and adds three 640x480 cameras, and only two of them offer YUV
 * output.
 */
package com.velvaro.zcv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Camera2Test {
    /**
     * The tests expect this id to choose camera 2, the back camera with YUV output, and
     * USER_DEFAULT_DEVICE_ID to choose the front camera 1.
     */
    private static final String DEFAULT_DEVICE_ID = "Simulated Default Device ID: a908df7f-5661-4d20-b227-a1c15d2fdb4b";
    private static final String USER_DEFAULT_DEVICE_ID = "Simulated User Default Device ID: a908df7f-5661-4d20-b227-a1c15d2fdb4b";
    /**
     * This is the frame expected from camera 2. Rotation 90 is its sensor orientation and mirror
     * is false for a back lens. Strides 640/320/320 are the plane widths the stub gives a 640-wide
     * image, and 42 is the value camera() passes to setNativePtr.
     */
    private static final String BACK_FRAME = "processData(42, 640x480, strides 640/320/320, pixel stride 1, mirror false, rotation 90)";

    private final Application context = RuntimeEnvironment.getApplication();
    private final CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

    @Before
    public void setUp() {
        NativeEngine.calls.clear();
        // With the permission granted, start opens the device instead of launching
        // PermissionsActivity.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        // A back camera without YUV output, then a front and a back camera with it.
        shadowOf(cameraManager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 0, ImageFormat.PRIVATE));
        shadowOf(cameraManager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270, ImageFormat.YUV_420_888));
        shadowOf(cameraManager).addCamera("2", characteristics(CameraMetadata.LENS_FACING_BACK, 90, ImageFormat.YUV_420_888));
    }

    private static CameraCharacteristics characteristics(int facing, int orientation, int format) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        // Each camera lists a single 640x480 size in the given format, so camera 0, built with
        // PRIVATE, lists no YUV size.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(format, new Size(640, 480)).build());
        return characteristics;
    }

    /** A camera whose thread runs its queue only when the test idles it. */
    private Camera2 camera(String deviceId) {
        Camera2 camera = new Camera2(context, deviceId);
        // The looper is paused before anything is posted, so start and pause only queue their work
        // until the test idles it.
        shadowOf(looper(camera)).pause();
        camera.setNativePtr(42);
        return camera;
    }

    private static Looper looper(Camera2 camera) {
        // This reads the private mCameraThread field and its mHandler by reflection, so renaming
        // either field in Camera2 breaks every test here.
        return ((Handler) ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "mCameraThread"), "mHandler")).getLooper();
    }

    private static void idle(Camera2... cameras) {
        for (Camera2 camera : cameras) {
            shadowOf(looper(camera)).idle();
        }
    }

    private static void frame(Camera2... cameras) {
        // The draw alone gives no engine call. The frame reaches NativeEngine only once the camera
        // thread's queue runs, hence the idle after it.
        CameraStandIn.deliverFrame();
        idle(cameras);
    }

    private static boolean lastDeviceClosed() {
        // lastDevice is a private static of Robolectric's ShadowCameraManager. It is null when no
        // device was opened, which withNoMatchingCameraNothingOpens relies on.
        Object device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        return ReflectionHelpers.callInstanceMethod(device, "isClosed");
    }

    @Test
    public void defaultCameraStreamsFramesToEngine() {
        Camera2 camera = camera(DEFAULT_DEVICE_ID);
        camera.start();
        // The first idle runs the queued open and session setup, and frame then sends one image
        // through.
        idle(camera);
        frame(camera);

        assertEquals(List.of(BACK_FRAME), NativeEngine.calls);
    }

    @Test
    public void userDefaultIdChoosesFrontCameraAndOtherIdsThatCamera() {
        Camera2 front = camera(USER_DEFAULT_DEVICE_ID);
        Camera2 explicit = camera("0");
        front.start();
        explicit.start();
        idle(front, explicit);
        frame(front, explicit);

        // Camera 0 is opened by its explicit id even though it lists no YUV size, and its frame
        // carries rotation 0. The front camera's frame comes mirrored with its 270 orientation.
        // Entries follow the order in which idle runs the two threads.
        assertEquals(List.of(
                "processData(42, 640x480, strides 640/320/320, pixel stride 1, mirror true, rotation 270)",
                "processData(42, 640x480, strides 640/320/320, pixel stride 1, mirror false, rotation 0)"), NativeEngine.calls);
    }

    @Test
    public void withNoMatchingCameraNothingOpens() {
        // Without camera 1 there is no front camera, and id 9 names no camera, so neither start
        // opens a device.
        shadowOf(cameraManager).removeCamera("1");
        Camera2 front = camera(USER_DEFAULT_DEVICE_ID);
        Camera2 unknown = camera("9");
        front.start();
        unknown.start();
        idle(front, unknown);

        assertNull(ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice"));
    }

    @Test
    public void pauseClosesTheDeviceAndStopsFramesAndStartStreamsAgain() {
        Camera2 camera = camera(DEFAULT_DEVICE_ID);
        camera.start();
        idle(camera);
        // The pause is queued as well, so it needs its own idle before the device is closed.
        camera.pause();
        idle(camera);
        assertTrue(lastDeviceClosed());
        frame(camera);
        assertEquals(List.of(), NativeEngine.calls);

        // A start after pause opens the device again, and only the new frame is recorded.
        camera.start();
        idle(camera);
        frame(camera);
        assertEquals(List.of(BACK_FRAME), NativeEngine.calls);
    }

    @Test
    public void openOvertakenByPauseClosesItsDevice() {
        Camera2 camera = camera(DEFAULT_DEVICE_ID);
        camera.start();
        // Start and pause are both queued before either runs, so the open completes after the
        // pause was asked for. The test expects that late-opened device to be closed and to send
        // nothing.
        camera.pause();
        idle(camera);

        assertTrue(lastDeviceClosed());
        frame(camera);
        assertEquals(List.of(), NativeEngine.calls);
    }

    @Test
    public void frameArrivingWhilePauseIsPendingDoesNotReachEngine() {
        Camera2 camera = camera(DEFAULT_DEVICE_ID);
        camera.start();
        idle(camera);
        // The image is drawn before pause is called, yet the test expects it never to reach the
        // engine once the pause runs.
        CameraStandIn.deliverFrame();
        camera.pause();
        idle(camera);

        assertEquals(List.of(), NativeEngine.calls);
    }

    /** A device that is disconnected once it has opened, so it refuses to create a session. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class DisconnectedDevice extends CameraStandIn.Device {
        @Override
        @Implementation(minSdk = 28)
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
        }
    }

    @Test
    @Config(shadows = DisconnectedDevice.class)
    public void deviceThatCannotCreateASessionIsClosed() {
        Camera2 camera = camera(DEFAULT_DEVICE_ID);
        camera.start();
        idle(camera);

        // Camera2 is expected to close a device whose session cannot be created rather than leave
        // it open.
        assertTrue(lastDeviceClosed());
    }
}
