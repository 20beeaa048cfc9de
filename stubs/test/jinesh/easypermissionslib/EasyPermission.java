/*
 * Small working replacement of the EasyPermission library, which no registry serves. See README.
 */
package test.jinesh.easypermissionslib;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks for one runtime permission at a time and hands each answer to the activity, which must
 * implement {@link OnPermissionResult}.
 */
public class EasyPermission {

    private static final int REQUEST_CODE = 0x4550;

    private OnPermissionResult listener;

    public interface OnPermissionResult {
        void onPermissionResult(String permission, boolean isGranted);
    }

    public void requestPermission(Activity activity, String permission) {
        listener = (OnPermissionResult) activity;
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionResult(permission, true);
        } else {
            activity.requestPermissions(new String[] { permission }, REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            listener.onPermissionResult(permissions[i],
                    grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
