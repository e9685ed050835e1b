/*
 * Dialog button handler whose mode is fixed at construction. Depending on the mode, it either
 * sends the user to this app's system details screen or asks for the notification-posting
 * permission. In both cases it acts on the Activity held by the ActivityHolder.
 */
package app.scan;

import android.content.DialogInterface;
import android.util.Log;
import compat.PermissionCompat;

public final class SettingsClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final ActivityHolder host;

    public SettingsClickListener(ActivityHolder holder, int mode) {
        this.mode = mode;
        this.host = holder;
    }

    // Mode 0 opens the app's system settings page; any other mode asks for the notification permission.
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                try {
                    ActivityHolder holder = this.host;
                    android.app.Activity activity = holder.activity;
                    android.content.Intent intent = new android.content.Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    String pkg = holder.activity.getPackageName();
                    // A package: URI built from the app's own package name tells the details
                    // screen which app to show.
                    android.net.Uri uri = android.net.Uri.fromParts("package", pkg, (String) null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("CaltemexPermissions", "cannot open app settings", e);
                }
                return;
            default:
                // Request code 7002 is the value the activity's permission-result callback
                // receives for this request.
                PermissionCompat.requestPermissions(this.host.activity,
                        new String[]{"android.permission.POST_NOTIFICATIONS"}, 7002);
                return;
        }
    }
}
