/*
 * Base activity that gets storage and other runtime permissions for its subclasses, then posts a
 * GrantedWriteExternalStorage event on the event bus once write access counts as granted. On
 * Android R and later, requestAllFilesAccess opens the all-files-access settings screen, trying
 * several intents in turn. onActivityResult re-checks isExternalStorageManager and either asks
 * again with a toast or moves on to onWriteStorageGranted, which requests the remaining runtime
 * permissions. Runtime results come back through onRequestPermissionsResult under
 * permissionRequestCode, where a denied write permission leads to the app settings screen or a new
 * request. The static allFilesFallbackUsed flag, once set, makes later calls skip the settings
 * screen.
 */
package org.test.flashtest;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CrashReporter2;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.lollipop.MgrAllFileAccessNotFoundExcept;

public abstract class PermissionBaseActivity extends BaseActivity {

    private static final String TAG = "PermissionBaseActivity";
    /**
     * Request code for every runtime permission request and for the app settings screen;
     * onRequestPermissionsResult only handles results carrying this code.
     */
    private final int permissionRequestCode = 1011;
    /**
     * Request code for the all-files-access settings screen; onActivityResult matches it to
     * re-check isExternalStorageManager.
     */
    private final int allFilesRequestCode = 2011;

    /**
     * Static, so it lasts for the process and is shared by every subclass instance; it is set only
     * after all settings intents in requestAllFilesAccess failed to start.
     */
    private static boolean allFilesFallbackUsed = false;

    /**
     * If write permission is granted -> notify,
     * otherwise request the missing permissions
     */
    private void requestStoragePermission() {
        // With write already held, the event goes out through notifyGrantedPermissions using a
        // one-item list; otherwise control passes to onWriteStorageGranted, which on R and later
        // asks for every missing permission.
        if (hasWriteStoragePermission()) {
            List<String> grantedPermissions = new ArrayList<>();
            grantedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            notifyGrantedPermissions(grantedPermissions);
        } else {
            onWriteStorageGranted();
        }
    }

    private boolean hasPermission(String perm) {
        // Below Android M permissions are granted at install time, so every permission counts as
        // held; from M on this is the live runtime check.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(this,
                        perm) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isPermanentlyDenied(Activity activity, String strPermission) {
        // True whenever the system would not show a rationale, which also holds for a permission
        // never asked for; the only caller passes permissions just reported as denied.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, strPermission);
    }

    private void requestPermission(String perm) {
        // Sends a one-permission request under permissionRequestCode, only from M on and only when
        // the permission is not yet held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    // 사용자가 이전에 이 권한 요청을 거부했습니다.
                    ActivityCompat.requestPermissions(this, new String[]{perm}, permissionRequestCode);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{perm}, permissionRequestCode);
                }
            }
    }

    /*********************************************************************
     * Check All Files Permission
     */
    public boolean hasAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // All-files access exists only from Android R; earlier versions report it as held.
            return Environment.isExternalStorageManager();
        } else {
            return true;
        }
    }

    /*********************************************************************
     * Check Write Permission
     */
    public boolean hasWriteStoragePermission() {
        return hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void onWriteStorageGranted() {
        // Acts only on R and later. requestMissingPermissions returns how many permissions it
        // asked for, and the event is posted here only when that count is 0; otherwise posting
        // waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int status = requestMissingPermissions();
            if (status == 0) {
                EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.GrantedWriteExternalStorage));
            }
        }
    }

    protected void notifyGrantedPermissions(List<String> grantedPermissions) {
        // Posts at most one event, and only if the list holds the write permission; a null or
        // empty list, or one without it, posts nothing.
        if (grantedPermissions != null && grantedPermissions.size() > 0) {
            for (String permission : grantedPermissions) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.GrantedWriteExternalStorage));
                    break;
                }
            }
        }
    }

    protected void openAppSettings() {
        try {
            // The settings screen is started under permissionRequestCode, which onActivityResult
            // does not match, so its result only reaches super.
            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + getPackageName())),
                    permissionRequestCode);
        } catch (Exception e) {
            AppLog.logExceptionWithTag(TAG, e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } finally {
            // Runs whether or not the settings screen opened, so this activity always closes here.
            this.finish();
        }
    }

    protected void requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Nothing happens below R or when all-files access is already held.
            if (!Environment.isExternalStorageManager()) {
                if (allFilesFallbackUsed) {
                    // 이전에 fallback 시도에서
                    requestStoragePermission();
                } else {
                    try {
                        Intent intent;
                        try {
                            // First try: the per-app all-files-access screen addressed to this
                            // package.
                            intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse(String.format("package:%s", getApplication().getPackageName())));
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                            // If building the package URI throws, the same action is used with no
                            // data.
                            intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        }
                        startActivityForResult(intent, allFilesRequestCode);
                    } catch (Exception e) {
                        // Starting failed, for example because no activity handles the intent, so
                        // a fresh intent with the package URI is built and started again.
                        AppLog.logThrowable(e);
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        try {
                            intent.setData(Uri.parse(String.format("package:%s", getApplication().getPackageName())));
                        } catch (Exception e2) {
                            AppLog.logThrowable(e2);
                            // If the URI cannot be set, the action switches to the general
                            // all-files-access list screen.
                            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        }
                        try {
                            startActivityForResult(intent, allFilesRequestCode);
                        } catch (Exception e2) {
                            AppLog.logThrowable(e2);
                            try {
                                // Last try: the general list screen with no data at all.
                                Intent fallbackIntent = new Intent();
                                fallbackIntent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                startActivityForResult(fallbackIntent, allFilesRequestCode);
                            } catch (Exception e3) {
                                AppLog.logThrowable(e3);
                                allFilesFallbackUsed = true; // fallback 시도하고 실패하면 다시 안 함

                                // A crash report is sent only when the exception has a message; a
                                // second report notes whether write permission was already held
                                // before the runtime path takes over.
                                if (e3.getMessage() != null) {
                                    CrashReporter2.reportError(new MgrAllFileAccessNotFoundExcept(e3.getMessage()), "");
                                }
                                if (hasWriteStoragePermission()) {
                                    CrashReporter2.reportMessage("Had Write Permission & Execute EventBus");
                                } else {
                                    CrashReporter2.reportMessage("No Write Permission & requestPermissions()");
                                }
                                requestStoragePermission();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects every wanted permission not yet held, adding POST_NOTIFICATIONS on Android 13 and
     * later, and asks for them in one system request. Returns the count asked for, so 0 means all
     * were held; for example with only VIBRATE and POST_NOTIFICATIONS missing it requests both and
     * returns 2.
     */
    protected int requestMissingPermissions() {
        ArrayList<String> grantThesePermissions = new ArrayList<>();
        List<String> wantedPermissions = new ArrayList<>(Arrays.asList(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_PACKAGE_SIZE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.USE_FINGERPRINT,
                "com.android.launcher.permission.INSTALL_SHORTCUT",
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.GET_TASKS,
                Manifest.permission.RESTART_PACKAGES,
                Manifest.permission.VIBRATE
        ));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wantedPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        for (String perm : wantedPermissions) {
            if (!hasPermission(perm)) {
                grantThesePermissions.add(perm);
            }
        }

        // Skipped when nothing is missing, so requestPermissions never gets an empty array.
        if (grantThesePermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, grantThesePermissions.toArray(new String[grantThesePermissions.size()]), permissionRequestCode);
        }

        return grantThesePermissions.size();
    }

    protected void requestWriteStorageWithRationale() {
        // requestPermission repeats the version check and skips the request when the permission is
        // already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the all-files request is handled here; every result, this one included, still
        // reaches super afterwards.
        if (requestCode == allFilesRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // While access is still missing, a toast asks for it and requestAllFilesAccess
                // runs again, which may open the settings screen once more.
                if (!Environment.isExternalStorageManager()) {
                    Toasts.showResToastDuration(this, R.string.lollipop_please_write_access_grant, Toast.LENGTH_LONG);
                    this.requestAllFilesAccess();
                } else {
                    // Once granted, the remaining runtime permissions are requested, and the event
                    // is posted at once if none were missing.
                    onWriteStorageGranted();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            List<String> grantedPermissions = new ArrayList<>();
            List<String> deniedPermissions = new ArrayList<>();

            // permissions and grantResults are read as parallel arrays, index by index.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permission);
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On Android 13 and later a denied WRITE_EXTERNAL_STORAGE still counts as
                    // granted when the app holds all-files access.
                    if (Environment.isExternalStorageManager()) {
                        grantedPermissions.add(permission);
                    } else {
                        deniedPermissions.add(permission);
                    }
                } else {
                    deniedPermissions.add(permission);
                }
            }

            // handle denied permissions
            if (deniedPermissions.size() > 0) {
                // Only the write permission leads to action, and the first denied write entry
                // decides: without a rationale the app settings open (which also finishes this
                // activity), with one a toast and a new request follow. Either way the method
                // returns before granted permissions are notified and before super is called.
                for (String perm : deniedPermissions) {
                    if (isPermanentlyDenied(this, perm)) {
                        if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(perm)) {
                            openAppSettings();
                            return;
                        }
                    } else {
                        if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(perm)) {
                            Toasts.showResToastDuration(this, R.string.lollipop_please_write_access_grant, Toast.LENGTH_LONG);
                            requestWriteStorageWithRationale();
                            return;
                        }
                    }
                }
            }

            // handle granted permissions
            if (grantedPermissions.size() > 0) {
                // Reached only when the write permission was not left in the denied list.
                notifyGrantedPermissions(grantedPermissions);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
