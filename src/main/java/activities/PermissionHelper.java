package activities;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/** Permission requests handed on to ActivityCompat. */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
