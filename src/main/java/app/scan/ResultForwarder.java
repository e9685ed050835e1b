/*
 * Completes a Flutter Result with a permission status map once the map is available. BridgeHandler
 * creates one per permission request and hands it to the permission holder as pendingResult.
 */
package app.scan;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ResultForwarder implements Function1 {
    public final int mode;
    public final MethodChannel.Result result;

    public ResultForwarder(MethodChannel.Result result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final Object invoke(Object obj) {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        MethodChannel.Result result = this.result;
        Map it = (Map) obj;
        // Both modes behave the same: a null map is rejected and the map goes to success. Mode 0
        // comes from the notification request and mode 1 from requestAllPermissions.
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(it, "st");
                result.success(it);
                return unit;
            default:
                Intrinsics.checkNotNullParameter(it, "st");
                result.success(it);
                return unit;
        }
    }
}
