/*
 * Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is not served here).
 * Channels pass method calls as objects, with no codec: a channel registers its handler here by
 * name, and a call to Dart goes to the engine's Dart side (DartExecutor).
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** The handler of calls from Dart on this channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the app to Dart on this channel; Dart answers through result (if not null). */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
