// Stand-in for the Flutter engine (not served by any registry): the messenger between the Android
// side and Dart. Plain: calls and replies pass as Java objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or, with null, removes) the handler that answers calls arriving on this end. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call to the other end; a call that no handler takes is answered notImplemented. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
