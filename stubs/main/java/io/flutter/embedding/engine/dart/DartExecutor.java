// Stand-in for the Flutter embedding's DartExecutor: no Dart VM runs. It keeps the channels that
// native code registers, by name, and hands calls towards Dart to `dart`, which the console (the
// stand-in for the Dart app) sets.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.LinkedHashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    public interface DartSide {
        void onCall(String channel, String method, Object arguments, MethodChannel.Result callback);
    }

    public static DartSide dart = (channel, method, arguments, callback) -> {};

    public final Map<String, Object> handlers = new LinkedHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setChannelHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void sendToDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
        dart.onCall(channel, method, arguments, callback);
    }
}
