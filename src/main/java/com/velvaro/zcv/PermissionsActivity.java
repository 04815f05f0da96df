/*
 * Runs a runtime request for the one permission named in the launching intent, and finishes once
 * the first result is a grant. onCreate puts the intent's two texts into the layout, wires Retry
 * to ask again and Cancel to finish, then asks at once. Each request first switches back to the
 * waiting view, and onRequestPermissionsResult then either finishes or shows the refusal view.
 */
package com.velvaro.zcv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Asks for the permission named in the "permission" extra and finishes once it is granted. On
 * refusal it shows the "title" and "description" extras with Retry and Cancel. The layout and
 * views are looked up by name, as Camera2 looks up its strings.
 */
public class PermissionsActivity extends Activity {
    /**
     * Set once from the intent in onCreate and reused by every retry, so every request asks for
     * the same permission.
     */
    private String mPermission = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIdentifier("erpermissionsactivity", "layout"));

        Intent intent = getIntent();
        mPermission = intent.getStringExtra("permission");
        ((TextView) findView("erCameraAccessDeniedText")).setText(intent.getStringExtra("title"));
        ((TextView) findView("erPermissionsDetail")).setText(intent.getStringExtra("description"));

        findView("erPermissionRetryButton").setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                requestPermission();
            }
        });
        findView("erPermissionCancelButton").setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        requestPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty results array, which Android gives when the request is interrupted, counts as a
        // refusal. Only the first entry is read, since one permission is asked, and the request
        // code is not checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }

        showDenied(true);
    }

    private void requestPermission() {
        showDenied(false);
        requestPermissions(new String[] { mPermission }, 0);
    }

    private void showDenied(boolean denied) {
        findView("erPermissionTrying").setVisibility(denied ? View.GONE : View.VISIBLE);
        findView("erPermissionDenied").setVisibility(denied ? View.VISIBLE : View.GONE);
    }

    private int getIdentifier(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private View findView(String name) {
        return findViewById(getIdentifier(name, "id"));
    }
}
