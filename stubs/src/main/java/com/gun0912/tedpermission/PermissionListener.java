/*
 * Stand-in for TedPermission 2.x's PermissionListener (no 2.x release is served).
 * Only what MainActivity calls.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
