// Stand-in for the Flutter engine (not served by any registry): the engine's messenger. It has two
// ends, this (Android) one and a Dart one, on which a start or a test opens MethodChannels to play
// Dart. A call sent on one end reaches the handler set for its channel on the other end, on the
// caller's thread.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final DartExecutor peer;

    public DartExecutor() {
        peer = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor peer) {
        this.peer = peer;
    }

    /** The Dart end of this messenger. */
    public BinaryMessenger getDartEnd() {
        return peer;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.Result result = reply != null ? reply : new MethodChannel.Result() {
            public void success(Object r) {}
            public void error(String code, String message, Object details) {}
            public void notImplemented() {}
        };
        MethodChannel.MethodCallHandler handler = peer.handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Answers before send returns. Flutter delivers replies later.
            handler.onMethodCall(call, result);
        }
    }
}
