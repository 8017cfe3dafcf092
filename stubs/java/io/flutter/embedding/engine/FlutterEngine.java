/*
 * Stand-in for the Flutter embedding's FlutterEngine: it "runs" one Dart entrypoint, whose side of
 * the platform channels is the DartExecutor. Running engines can be found by entrypoint, so that
 * whoever plays the Dart side (a test, or the start's script) can reach them.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private static final List<FlutterEngine> running = new ArrayList<>();

    private final String entrypoint;
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(String entrypoint) {
        this.entrypoint = entrypoint;
        synchronized (running) {
            running.add(this);
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public String getEntrypoint() {
        return entrypoint;
    }

    public void destroy() {
        synchronized (running) {
            running.remove(this);
        }
    }

    /** The newest running engine of this Dart entrypoint ("main", "loginMain", "callMain"), or null. */
    public static FlutterEngine running(String entrypoint) {
        synchronized (running) {
            for (int i = running.size() - 1; i >= 0; i--) {
                if (running.get(i).entrypoint.equals(entrypoint)) return running.get(i);
            }
        }
        return null;
    }
}
