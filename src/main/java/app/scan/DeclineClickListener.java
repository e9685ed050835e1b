/*
 * On a dialog button click, reads permission status for the held activity and hands that map to
 * the result forwarder.
 */
package app.scan;

import android.content.DialogInterface;

import compat.PermissionCompat;
import java.util.HashMap;

public final class DeclineClickListener implements DialogInterface.OnClickListener {

    public final ResultForwarder sink;
    public final ActivityHolder host;

    public DeclineClickListener(ResultForwarder sink, ActivityHolder holder) {
        this.sink = sink;
        this.host = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so every button forwards the same status map.
        HashMap granted = PermissionCompat.statusOf(host.activity);
        sink.invoke(granted);
    }
}
