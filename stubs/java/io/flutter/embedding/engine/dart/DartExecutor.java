/*
 * Stand-in for the Flutter embedding's DartExecutor and, with it, the Dart side of an engine.
 * The app's channels register their handlers here; the Dart side calls them with call(...) and gets
 * a Reply. Each call the app makes to Dart is kept in calls(), where the Dart side can answer it;
 * an answerer set for a channel answers at once.
 */
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, BiFunction<String, Object, Object>> answerers = new HashMap<>();
    private final List<Call> calls = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        Call c = new Call(channel, call.method, call.arguments, result);
        BiFunction<String, Object, Object> answerer;
        synchronized (this) {
            calls.add(c);
            answerer = answerers.get(channel);
        }
        if (answerer != null) c.reply(answerer.apply(call.method, call.arguments));
    }

    /** Dart calls method on channel; the handler runs on the main thread, as platform calls do. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        Runnable run = () -> {
            MethodChannel.MethodCallHandler handler;
            synchronized (this) {
                handler = handlers.get(channel);
            }
            if (handler == null) reply.notImplemented();
            else handler.onMethodCall(new MethodCall(method, arguments), reply);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) run.run();
        else new Handler(Looper.getMainLooper()).post(run);
        return reply;
    }

    /** The calls the app has made to Dart, oldest first. */
    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** Dart answers every later call on channel with answerer(method, arguments). */
    public synchronized void answer(String channel, BiFunction<String, Object, Object> answerer) {
        answerers.put(channel, answerer);
    }

    /** One call from the app to Dart. */
    public static final class Call {
        public final String channel;
        public final String method;
        public final Object arguments;
        private final MethodChannel.Result result;

        Call(String channel, String method, Object arguments, MethodChannel.Result result) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
            this.result = result;
        }

        public void reply(Object value) {
            if (result != null) result.success(value);
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** The app's answer to a call from Dart, once it has come. */
    public static final class Reply implements MethodChannel.Result {
        private boolean done;
        private Object value;
        private String errorCode;
        private String errorMessage;

        @Override
        public synchronized void success(Object result) {
            settle(result, null, null);
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            settle(null, code, message);
        }

        @Override
        public synchronized void notImplemented() {
            settle(null, "notImplemented", null);
        }

        private void settle(Object value, String code, String message) {
            if (done) throw new IllegalStateException("Reply already submitted");
            done = true;
            this.value = value;
            errorCode = code;
            errorMessage = message;
        }

        public synchronized boolean isDone() {
            return done;
        }

        public synchronized Object value() {
            return value;
        }

        /** Null for a success. */
        public synchronized String errorCode() {
            return errorCode;
        }

        public synchronized String errorMessage() {
            return errorMessage;
        }

        @Override
        public synchronized String toString() {
            if (!done) return "(no reply yet)";
            return errorCode == null ? String.valueOf(value) : "error " + errorCode + ": " + errorMessage;
        }
    }
}
