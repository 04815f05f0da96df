/*
 * Opens a camera2 device on its own looper thread, streams 640x480 YUV_420_888 frames through an
 * ImageReader, and passes each frame's three planes to native processData with mirror and rotation
 * flags. start and tryCameraOpen request the open, and if camera permission is missing they first
 * launch PermissionsActivity. pause posts the teardown. Open and close both run as high-priority
 * posts on CameraThread, and the device, session and image callbacks use null handlers, so all
 * camera state changes on that one thread. Each callback captures the close counter, which lets a
 * late callback from an abandoned open see that pause ran and discard itself. Frames carry
 * whatever mNativePtr holds, which is 0 until setNativePtr is called.
 */
package com.velvaro.zcv;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class Camera2 {
    /**
     * Sentinel ids: when mDeviceId equals either one, getCameraInfo searches by lens facing
     * instead of using the id as a literal camera id.
     */
    private static final String DEFAULT_DEVICE_ID           = "Simulated Default Device ID: a908df7f-5661-4d20-b227-a1c15d2fdb4b";
    private static final String USER_DEFAULT_DEVICE_ID      = "Simulated User Default Device ID: a908df7f-5661-4d20-b227-a1c15d2fdb4b";

    private Context                 mContext                    = null;
    private long                    mNativePtr                  = 0;

    private CameraManager           mCameraManager              = null;
    private CameraThread            mCameraThread               = null;
    private CameraDevice            mCameraDevice               = null;
    private CameraCaptureSession    mSession                    = null;
    private CaptureRequest.Builder  mRequestBuilder             = null;
    private ImageReader             mImageReader                = null;
    /**
     * Set once openCamera has been issued, so a second tryCameraOpen before onOpened does not open
     * again; pause clears it.
     */
    private boolean                 mRunnableCameraOpen         = false;
    /**
     * Incremented by every pause; device and session callbacks compare it with the value captured
     * when they were created.
     */
    private int                     mRunnableCloseCount         = 0;
    private boolean                 mCameraShouldBeOpen         = false;
    private String                  mDeviceId                   = "";
    private boolean                 mEnabled                    = true;
    private boolean                 mIsFrontCamera              = false;
    /**
     * Set on the first prompt and never cleared here, so later calls without permission just
     * return.
     */
    private boolean                 mTriedPermissionThisActivity= false;
    /**
     * Sensor orientation in degrees, taken from the chosen camera and passed to processData as the
     * rotation.
     */
    private int                     mCameraRotation             = 0;

    public Camera2(Context context, String deviceId) {
        mContext = context;
        mDeviceId = deviceId;
        // The onStarted hook is empty. The constructor blocks in awaitStart, so the thread's
        // Handler exists before any post.
        mCameraThread = new CameraThread(new Runnable()
        {
            public void run()
            {
            }
        });
        mCameraThread.start();
        mCameraThread.awaitStart();
    }

    public void start() {
        /* Set the flag indicating that our owner would like us to be open right now */
        mCameraShouldBeOpen = true;
        tryCameraOpen();
    }

    public void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * Safe to call repeatedly, for example after permission is granted. It checks the
     * preconditions on the caller's thread and posts the actual open to CameraThread.
     */
    public void tryCameraOpen() {
        if (!mCameraShouldBeOpen) {
            /* Our owner hasn't started us yet, so never mind */
            return;
        }
        if (mContext == null) {
            /* We don't have an activity / context yet, so never mind */
            return;
        }

        // Check if we have permission yet. If not then start a new activity that will ask for it
        // (only once per activity).
        if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!mTriedPermissionThisActivity) {
                String packageName = mContext.getPackageName();
                Resources res = mContext.getResources();
                // Strings are looked up by name at runtime through getIdentifier rather than
                // through compiled resource constants.
                int titleId = res.getIdentifier("erCameraPermissionRequired", "string", packageName);
                int descId = res.getIdentifier("erCameraPermissionDetail", "string", packageName);
                mTriedPermissionThisActivity = true;
                Intent erPermissionIntent = new Intent(mContext, PermissionsActivity.class);
                // NEW_TASK is needed because mContext may not be an Activity.
                erPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                erPermissionIntent.putExtra("title", res.getString(titleId));
                erPermissionIntent.putExtra("description", res.getString(descId));
                erPermissionIntent.putExtra("permission", Manifest.permission.CAMERA);
                mContext.startActivity(erPermissionIntent);
            }
            // Nothing is opened here, so tryCameraOpen has to be called again once permission
            // exists.
            return;
        }

        mCameraThread.postHighPriority(new Runnable() {
            public void run() {
                try {
                    // Together these three guards skip the open while a session is running, a
                    // device is open, or an open is still in flight.
                    if (mSession != null) {
                        return;
                    }

                    if (mCameraDevice != null) {
                        return;
                    }

                    if (mRunnableCameraOpen) {
                        return;
                    }

                    if (mCameraManager == null) {
                        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                    }

                    CameraInfo cameraInfo = getCameraInfo();

                    if (cameraInfo == null) {
                        Log.e("ASG", "Unable to find suitable camera");
                        return;
                    }

                    // A front-facing lens makes processData mirror the frames.
                    int facing = cameraInfo.info.get(CameraCharacteristics.LENS_FACING);
                    mIsFrontCamera = (facing == CameraMetadata.LENS_FACING_FRONT);
                    mCameraRotation = cameraInfo.info.get(CameraCharacteristics.SENSOR_ORIENTATION);

                    // The callback receives the current close count. The null handler delivers its
                    // callbacks on this thread's looper, which is CameraThread.
                    mCameraManager.openCamera(cameraInfo.id, new DeviceStateCallback(mRunnableCloseCount), null);
                    mRunnableCameraOpen = true;
                } catch (SecurityException ex) {
                    Log.e("ASG", "Unable to open camera");
                } catch (Exception ex) {
                    Log.e("ASG", "Unable to open camera");
                }
            }
        });
    }

    /**
     * The flag is cleared at once so tryCameraOpen calls made before the teardown runs do nothing;
     * the teardown itself runs in order with the posted opens.
     */
    public void pause() {
        mCameraShouldBeOpen = false;
        mCameraThread.postHighPriority(new Runnable() {
            @Override
            public void run() {
                // Invalidates any open still in flight. For example, an open posted at count 0
                // gets onOpened after pause has made the count 1, sees 1 != 0, and closes the
                // device.
                mRunnableCloseCount++;
                mRunnableCameraOpen = false;

                if (mSession != null) {
                    try {
                        // Pending requests are discarded before the session closes; exceptions are
                        // only logged so the teardown still completes.
                        mSession.abortCaptures();
                    } catch (CameraAccessException ex) {
                        Log.w("ASG", "CameraAccessException on mSession.abortCaptures()");
                    } catch (IllegalStateException ex) {
                        Log.w("ASG", "IllegalStateException on mSession.abortCaptures()");
                        Log.w("ASG", "Message: " + ex.getMessage());
                    }

                    mSession.close();
                    mSession = null;
                }

                if (mCameraDevice != null) {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }

                if (mImageReader != null) {
                    // Closed after the device, which no longer writes to it, so its buffers and
                    // surface are freed.
                    mImageReader.close();
                    mImageReader = null;
                }
            }
        });
    }

    /**
     * Starts or restarts the repeating capture from mRequestBuilder. It does nothing without a
     * session or while mEnabled is false, and on failure it drops the session reference.
     */
    public void updateSession() {
        if (mSession == null) {
            return;
        }
        if (mEnabled) {
            try {
                mSession.setRepeatingRequest(mRequestBuilder.build(), null, null);
            }
            catch (Exception ex) {
                Log.e("ASG", "Unable to start camera stream");
                mSession = null;
            }
        }
    }

    private CameraInfo getCameraInfo() {
        if (mCameraManager == null) {
            mCameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);
        }

        // Any non-sentinel id is used verbatim; if its characteristics cannot be read, the result
        // is null and nothing is opened.
        if (!mDeviceId.equals(DEFAULT_DEVICE_ID) && !mDeviceId.equals(USER_DEFAULT_DEVICE_ID)) {
            CameraInfo info = new CameraInfo();
            info.id = mDeviceId;

            try {
                info.info = mCameraManager.getCameraCharacteristics(mDeviceId);
                return info;
            } catch (CameraAccessException ex) {
                return null;
            }
        }

        boolean userDefault = mDeviceId.equals(USER_DEFAULT_DEVICE_ID);
        // For example, the user-default sentinel looks for LENS_FACING_FRONT and the other
        // sentinel for LENS_FACING_BACK.
        int desired = (userDefault ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK);
        try {
            // The first camera, in id list order, that matches the desired facing and offers
            // YUV_420_888 output sizes is chosen.
            for (String id : mCameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);

                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != desired) {
                    continue;
                }

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map.getOutputSizes(ImageFormat.YUV_420_888) == null) {
                    continue;
                }

                CameraInfo info = new CameraInfo();
                info.id = id;
                info.info = characteristics;
                return info;
            }
        }
        catch (CameraAccessException ex) {

        }

        return null;
    }

    class DeviceStateCallback extends CameraDevice.StateCallback {
        /**
         * Snapshot of mRunnableCloseCount taken when the open was issued.
         */
        int mExpectedCloseCount = 0;

        public DeviceStateCallback(int closeCount) {
            mExpectedCloseCount = closeCount;
        }

        public void onOpened(CameraDevice camera) {
            try {
                if (mRunnableCloseCount != mExpectedCloseCount) {
                    Log.i("ASG", String.format("Camera2 - device onOpened callback, but no longer needed; closeCount %d, expectedCount %d", mRunnableCloseCount, mExpectedCloseCount));
                    camera.close();
                    return;
                }
                mCameraDevice = camera;

                // maxImages of 2 lets acquireLatestImage skip a stale frame. The null handler runs
                // the listener on CameraThread's looper.
                mImageReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2);
                mImageReader.setOnImageAvailableListener(new ImageCallback(), null);

                mRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                List<Surface> surfaces = new ArrayList<Surface>();
                surfaces.add(mImageReader.getSurface());
                mRequestBuilder.addTarget(surfaces.get(0));

                // The session callback keeps the same snapshot, so a pause between the device
                // opening and the session configuring is still detected.
                camera.createCaptureSession(surfaces, new SessionStateCallback(mExpectedCloseCount), null);
            } catch (Exception ex) {
                // On failure the device is closed and its reference cleared.
                Log.e("ASG", "Unable to create camera session");
                Log.e("ASG", ex.getMessage());
                camera.close();
                mCameraDevice = null;
            }
        }

        public void onDisconnected(CameraDevice camera) {

        }

        public void onError(CameraDevice camera, int error) {

        }
    }

    class SessionStateCallback extends CameraCaptureSession.StateCallback {
        int mExpectedCloseCount = 0;

        public SessionStateCallback(int closeCount) {
            mExpectedCloseCount = closeCount;
        }

        public void onConfigured(CameraCaptureSession session) {
            // A stale session is ignored, and mSession stays untouched.
            if (mRunnableCloseCount != mExpectedCloseCount) {
                Log.i("ASG", String.format("Camera2 - session onConfigured callback, but no longer needed. closeCount: %d, expectedCount %d", mRunnableCloseCount, mExpectedCloseCount));
                return;
            }
            mSession = session;
            // Publishing the session before updateSession is what lets the repeating request
            // start.
            updateSession();
        }

        public void onConfigureFailed(CameraCaptureSession session) {
            mSession = null;
        }
    }

    class ImageCallback implements ImageReader.OnImageAvailableListener {
        public void onImageAvailable(ImageReader reader) {
            // If we should be pausing (and closing), then do not process this frame
            if (mCameraThread.highPriorityPendingCount() > 0) {
                return;
            }

            // Frames from a reader that pause() has closed, or that a newer open has replaced,
            // are ignored.
            if (reader != mImageReader) {
                return;
            }

            // Takes the newest buffered image and drops any older one.
            Image data = reader.acquireLatestImage();
            if (data == null) {
                return;
            }
            final Image.Plane[] planes = data.getPlanes();
            if (planes == null) {
                return;
            }

            // YUV_420_888 images carry Y, U and V planes; any other layout is skipped.
            if (planes.length != 3) {
                return;
            }

            ByteBuffer yBuffer = planes[0].getBuffer();
            int yRowStride = planes[0].getRowStride();
            ByteBuffer uBuffer = planes[1].getBuffer();
            int uRowStride = planes[1].getRowStride();
            int uPixelStride = planes[1].getPixelStride();
            ByteBuffer vBuffer = planes[2].getBuffer();
            int vRowStride = planes[2].getRowStride();

            // The image is closed only after processData returns, so the plane buffers stay valid
            // for the whole native call.
            processData(mNativePtr,
                    data.getWidth(), data.getHeight(),
                    yBuffer, yRowStride,
                    uBuffer, uRowStride, uPixelStride,
                    vBuffer, vRowStride,
                    mIsFrontCamera, mCameraRotation);

            // Closing returns the buffer to the reader, whose two-image limit would otherwise fill
            // up.
            data.close();
        }
    }

    private static native void processData(long cptr, int width, int height,
                                           ByteBuffer yBuffer, int yRowStride,
                                           ByteBuffer uBuffer, int uRowStride, int uPixelStride,
                                           ByteBuffer vBuffer, int vRowStride,
                                           boolean mirror, int rotation);

    /**
     * Pairs a camera id with its characteristics, so the opener gets both from one lookup.
     */
    private class CameraInfo {
        String id;
        CameraCharacteristics info;
    }

    /**
     * Looper thread that runs camera work in posting order; awaitStart blocks until its Handler
     * exists.
     */
    class CameraThread extends Thread {
        private Handler mHandler = null;
        private Runnable mOnStarted = null;
        private CountDownLatch mStartedLatch = null;

        /**
         * Runnables posted through postHighPriority that have not finished yet; ImageCallback
         * reads it to skip frames.
         */
        final AtomicInteger mHighPriorityPendingCount = new AtomicInteger();

        public CameraThread(Runnable onStarted)
        {
            mOnStarted = onStarted;
            mStartedLatch = new CountDownLatch(1);
        }

        public void awaitStart()
        {
            // Interrupts are logged and ignored; the method returns only after the latch opens.
            for(;;) {
                try {
                    mStartedLatch.await();
                    break;
                } catch (InterruptedException e) {
                    Log.w("ASG", "InterruptedException in awaitStart, waiting again");
                }
            }
        }

        public boolean postHighPriority(final Runnable innerRunnable) {
            // Note: mHandler is created in run() before the start latch is counted down, and callers
            // wait on awaitStart() first, so it is already set when this is called.

            // NB Null pointer exception means that postHighPriority was called on a CameraThread but before it even
            // started running?!
            mHighPriorityPendingCount.incrementAndGet();
            boolean result = mHandler.post(new Runnable() {
                @Override
                public void run() {
                    innerRunnable.run();
                    mHighPriorityPendingCount.decrementAndGet();
                }
            });

            // post returns false when the looper is exiting; the increment is undone so the count
            // does not stay raised.
            if (!result)
                mHighPriorityPendingCount.decrementAndGet();

            return result;
        }

        public int highPriorityPendingCount() {
            return mHighPriorityPendingCount.get();
        }

        @Override
        public void run()
        {
            Looper.prepare();
            mHandler = new Handler();

            if (mOnStarted != null)
                mOnStarted.run();

            mStartedLatch.countDown();

            // Runs the posted runnables one at a time on this thread.
            Looper.loop();
        }
    }

}
