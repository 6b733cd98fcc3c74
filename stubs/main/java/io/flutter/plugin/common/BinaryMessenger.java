// Stand-in for the Flutter embedding's BinaryMessenger: no bytes pass. Channels register
// themselves by name, and calls towards Dart go to the Dart side's stand-in as plain values.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers a MethodChannel or EventChannel under its name; null removes it. */
    void setChannelHandler(String channel, Object handler);

    /** A call from native code to Dart. */
    void sendToDart(String channel, String method, Object arguments, MethodChannel.Result callback);
}
