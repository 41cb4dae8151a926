/*
 * Base for activities that need storage or location permission before running an action. The
 * static checks treat the permission as granted on Android versions before M for storage and
 * before O for location. The request methods run the callback at once when permission is granted;
 * otherwise they store it and ask the system with request code 1 or 2. onRequestPermissionsResult
 * runs the stored callback on a grant, or on denial shows an explanation dialog whose Continue
 * button opens this app's system settings page.
 */
package br.com.daldania.ponto.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import br.com.daldania.ponto.BuildConfig;
import br.com.daldania.ponto.R;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.listener.Callback;

abstract public class PermissionActivity extends BaseActivity {

    @SuppressLint("NewApi")
    public static boolean checkLocationPermission(Context context) {
        // Returns true without checking on API levels below 26 (O); e.g. on API 25 the result is
        // true regardless of what the user granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("NewApi")
    public static boolean checkStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A single slot shared by both requests: a second request made before the first is answered
     * replaces the earlier callback, and the callback is not cleared after running.
     */
    private Callback callback;

    @SuppressLint("NewApi")
    public void requestStoragePermission(Callback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkStoragePermission(this)) {
            if (callback != null) {
                callback.run();
            }
        } else {
            // Stored here because the grant arrives later in onRequestPermissionsResult, which
            // runs it for code 1.
            this.callback = callback;
            // request code 1: storage permission
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @SuppressLint("NewApi")
    public void requestLocationPermission(Callback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || checkLocationPermission(this)) {
            if (callback != null) {
                callback.run();
            }
        } else {
            this.callback = callback;
            // request code 2: location permission
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        DialogInterface.OnClickListener clickListener = (dialog, which) -> openAppSettings(dialog, which);
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as denial and shows the explanation dialog
                // instead of running the callback.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
                    builder.setTitle(R.string.storagePermission);
                    builder.setMessage(R.string.storagePermissionDescription);
                    builder.setPositiveButton(R.string.continuee, clickListener);
                    // Cancel only closes the dialog, and the stored callback is not run after a
                    // denial.
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (callback != null) {
                        callback.run();
                    }
                } else {
                    CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
                    builder.setTitle(R.string.locationPermission);
                    builder.setMessage(R.string.locationPermissionDescription);
                    builder.setPositiveButton(R.string.continuee, clickListener);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
                break;
            // Unknown request codes go to the superclass handler unchanged.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        // Uses BuildConfig.APPLICATION_ID, so the settings page that opens is the one for this
        // package.
        startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", BuildConfig.APPLICATION_ID, null)));
    }

}
