/*
 * Stand-in for the Nammu library's PermissionCallback (no build of Nammu is served): written from
 * the app's callers.
 */
package pl.tajchert.nammu;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
