package app.scan;

import android.content.DialogInterface;

import permissions.PermissionCompat;
import java.util.HashMap;

public final class ScanClickListener implements DialogInterface.OnClickListener {

    public final ResultCallback sink;
    public final ActivityHolder host;

    public ScanClickListener(ResultCallback sink, ActivityHolder holder) {
        this.sink = sink;
        this.host = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HashMap granted = PermissionCompat.permissionStatus(host.activity);
        sink.deliver(granted);
    }
}
