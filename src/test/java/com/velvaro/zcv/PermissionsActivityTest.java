/*
 * Checks both halves of the camera permission flow. A Camera2 started without the permission must
 * launch PermissionsActivity once with the right extras. The activity must then react correctly to
 * grants, refusals, Retry and Cancel. Activities are built from the very intent Camera2 launched,
 * so extras and activity stay in step. Requests are answered by hand: Robolectric records the
 * activity's permission request as a started activity for result, which answer checks and then
 * replies to with a result intent shaped like the system's.
 */
package com.velvaro.zcv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private Intent startCameraWithoutPermission() {
        // The camera permission is not granted here, so start must ask for it.
        Camera2 camera = new Camera2(context, "0");
        camera.start();
        Intent intent = shadowOf(context).getNextStartedActivity();
        // The retry while the permission is still refused must not queue a second permission
        // activity; the null check right after proves it.
        camera.tryCameraOpen();
        assertNull("asked only once", shadowOf(context).getNextStartedActivity());
        return intent;
    }

    private String string(String name) {
        // getIdentifier gives 0 for an unknown name, and getString then throws
        // Resources.NotFoundException, so a renamed resource fails loudly.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    private View view(PermissionsActivity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /** Answers the activity's open permission request as the system would, and checks what it asked for. */
    private void answer(PermissionsActivity activity, int result) {
        // Taking the request also removes it from Robolectric's queue, so each answer consumes
        // exactly one request, and a retry must make a new one.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The reply carries names and results under PackageManager's extras. The framework turns
        // it into onRequestPermissionsResult with those arrays.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.CAMERA })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    @Test
    public void cameraStartWithoutPermissionOpensActivityOnceWithTitleTextAndPermission() {
        Intent intent = startCameraWithoutPermission();
        assertEquals(PermissionsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(string("erCameraPermissionRequired"), intent.getStringExtra("title"));
        assertEquals(string("erCameraPermissionDetail"), intent.getStringExtra("description"));
        assertEquals(Manifest.permission.CAMERA, intent.getStringExtra("permission"));
    }

    @Test
    public void cameraStartWithPermissionOpensNoActivity() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        new Camera2(context, "0").start();
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void grantFinishesTheActivity() {
        // setup runs create through resume, so onCreate has already asked once and the waiting
        // view shows before any answer.
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, startCameraWithoutPermission()).setup().get();
        assertEquals(View.VISIBLE, view(activity, "erPermissionTrying").getVisibility());

        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusalShowsTextThenRetryAsksAgainAndCancelFinishes() {
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, startCameraWithoutPermission()).setup().get();
        answer(activity, PackageManager.PERMISSION_DENIED);
        // After a refusal the activity stays open, showing the texts it took from the intent.
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, view(activity, "erPermissionTrying").getVisibility());
        assertEquals(View.VISIBLE, view(activity, "erPermissionDenied").getVisibility());
        assertEquals(string("erCameraPermissionRequired"), ((TextView) view(activity, "erCameraAccessDeniedText")).getText().toString());
        assertEquals(string("erCameraPermissionDetail"), ((TextView) view(activity, "erPermissionsDetail")).getText().toString());

        // Retry brings the waiting view back before any result arrives. A second refusal then
        // shows the refusal view again.
        view(activity, "erPermissionRetryButton").performClick();
        assertEquals(View.VISIBLE, view(activity, "erPermissionTrying").getVisibility());
        assertEquals(View.GONE, view(activity, "erPermissionDenied").getVisibility());
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, view(activity, "erPermissionDenied").getVisibility());

        // Cancel finishes the activity even though the permission was never granted.
        view(activity, "erPermissionCancelButton").performClick();
        assertTrue(activity.isFinishing());
    }
}
