/*
 * Checks and requests Android runtime permissions for fine location, coarse location and external
 * storage writes. It also sorts one permission's state into one of four callbacks of
 * PermissionAskListener. checkPermission combines the granted check, the platform's rationale flag
 * and a boolean kept in private shared preferences; that boolean is cleared the first time the
 * not-granted, no-rationale path is taken. The request methods only open the system dialog, and
 * the result comes back to the activity's onRequestPermissionsResult tagged with one of the
 * request codes below.
 */
package com.prisaza.dm.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    // Helper class to check App permissions
    public static final String TAG = "sdk::PermissionUtils";

    /**
     * The preferences file and key behind the first-time flag; a missing key reads as true.
     */
    public static final String PREFS_FILE_NAME = "preference_permission";
    public static final String PREFS_FIRST_TIME_KEY = "is_app_launched_first_time";

    /**
     * Request codes come back in onRequestPermissionsResult to tell results apart, so they must
     * stay distinct from each other and from other codes the activity uses.
     */
    public static final int REQUEST_CODE_WRITE_EXTERAL_STORAGE = 628;
    public static final int REQUEST_CODE_ACCESS_LOCATION = 489;
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 490;

    public static final String[] WRITE_EXTERNAL_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * checkPermission calls exactly one of these methods per call, synchronously on the caller's
     * thread.
     */
    public interface PermissionAskListener {
        // Callback to call after checking permissions
        void onPermissionRequest();
        void onPermissionGranted();
        void onPermissionDisabled();
        void onPermissionPreviouslyDenied();
    }

    public static boolean isAccessLocationPermissionGranted(Context context) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;

    }

    public static boolean isAccessLocationCoarsePermissionGranted(Context context) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;

    }

    /**
     * Opens the system dialog without checking the current state first; the answer arrives later
     * with REQUEST_CODE_ACCESS_LOCATION.
     */
    public static void checkAccessLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_CODE_ACCESS_LOCATION);
    }

    public static void checkAccessLocationCoarsePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_CODE_ACCESS_COARSE_LOCATION);
    }

    public static boolean isWriteExternalStoragePermissionGranted(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    public static void checkWriteExternalStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_CODE_WRITE_EXTERAL_STORAGE);
    }

    /**
     * Runtime permissions exist from API 23 (M); below that, permissions are granted at install.
     */
    public static boolean isRuntimePermissionRequired() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * Decision order: granted (or pre-M) leads to onPermissionGranted, a rationale leads to
     * onPermissionPreviouslyDenied, the first time leads to onPermissionRequest, and anything else
     * leads to onPermissionDisabled. The caller is expected to actually request the permission in
     * onPermissionRequest.
     */
    public static void checkPermission(Activity activity, String permission, PermissionAskListener listener) {
        Log.d(TAG, "checkPermission");
        if (isRuntimePermissionRequired()) {
            // Marshmallow device or above needs ask before using these features
            int hasPermission = ContextCompat.checkSelfPermission(activity, permission);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // The platform returns true here after the user has denied the permission once
                // without choosing not to be asked again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    listener.onPermissionPreviouslyDenied();
                } else {
                    // With no rationale, a not-granted permission was either never asked or
                    // permanently denied; the stored flag tells these apart, and it is kept under
                    // one key whatever the permission.
                    if (getApplicationLaunchedFirstTime(activity)) {
                        Log.d(TAG, "ApplicationLaunchedFirstTime");
                        // Cleared before the callback, so a second call that again finds no
                        // rationale goes to onPermissionDisabled.
                        setApplicationLaunchedFirstTime(activity);
                        listener.onPermissionRequest();
                    } else {
                        Log.d(TAG, "onPermissionDisabled");
                        listener.onPermissionDisabled();
                    }
                }
            } else {
                Log.d(TAG, "Permission already granted");
                listener.onPermissionGranted();
            }
        } else {
            listener.onPermissionGranted();
        }
    }

    public static boolean getApplicationLaunchedFirstTime(final Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFS_FIRST_TIME_KEY, true);
    }

    public static void setApplicationLaunchedFirstTime(Activity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFS_FIRST_TIME_KEY, false);
        // apply() writes to disk in the background, but the new value is visible at once to
        // getBoolean on the same preferences.
        editor.apply();
    }
}
