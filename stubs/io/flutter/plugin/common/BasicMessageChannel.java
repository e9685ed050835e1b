// Stand-in for Flutter's embedding (not served by any registry): only the Reply callback.
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T reply);
    }
}
