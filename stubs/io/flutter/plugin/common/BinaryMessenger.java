/*
 * Stand-in for Flutter's BinaryMessenger (io.flutter.plugin.common), which is not served: the link
 * to Dart, with no encoding. A test or example stands in for Dart: callFromDart delivers a method
 * call to the handler set on a channel name and returns its reply; sentToDart lists the calls the
 * platform side sent back on a channel with invokeMethod, oldest first.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> toDart = new HashMap<>();

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void send(String channel, MethodCall call) {
        sentToDart(channel).add(call);
    }

    public List<MethodCall> sentToDart(String channel) {
        return toDart.computeIfAbsent(channel, c -> new ArrayList<>());
    }

    /** A channel with no handler answers notImplemented, as Dart sees a missing plug-in. */
    public Reply callFromDart(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    public static class Reply implements MethodChannel.Result {
        public boolean replied;
        public boolean notImplemented;
        public Object value;

        @Override
        public void success(Object result) {
            replied = true;
            value = result;
        }

        @Override
        public void notImplemented() {
            replied = true;
            notImplemented = true;
        }
    }
}
