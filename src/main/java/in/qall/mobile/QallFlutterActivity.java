/*
 * Base activity that ties a Flutter engine to a PhoneChannel for the engine's lifetime and runs
 * runtime-permission requests. configureFlutterEngine creates the channel on the engine's binary
 * messenger, and cleanUpFlutterEngine disposes of it. Launch actions go through the channel only
 * between those two calls; otherwise their effects run directly. Permission requests keep one
 * pending callback in a field, which onRequestPermissionsResult clears and fires. The callback
 * then rebuilds the per-permission map by querying each permission again, in the order of the
 * requested list.
 */
package in.qall.mobile;

import android.content.pm.PackageManager;

import in.qall.mobile.bridge.PhoneChannel;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Shared base of the Flutter-hosting activities: it owns the [PhoneChannel],
 * runtime-permission prompts and the delivery of launch actions.
 */
public abstract class QallFlutterActivity extends FlutterActivity {

    /**
     * Non-null only between configureFlutterEngine and cleanUpFlutterEngine; deliverLaunchAction
     * checks it to choose between the channel and running the effects directly.
     */
    private PhoneChannel channel;
    /**
     * At most one request waits here: a newer request answers and replaces it, and a matching
     * result clears it.
     */
    private Function1<Map<String, Boolean>, Unit> permissionCallback;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        channel = new PhoneChannel(this,
                Objects.requireNonNull(flutterEngine.getDartExecutor().getBinaryMessenger()));
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        if (channel != null) {
            channel.dispose();
        }
        // Cleared so later launch actions fall back to running their effects directly.
        channel = null;
    }

    /**
     * Delivers a launch action through the channel; without a channel only
     * the given effects are run.
     */
    public final void deliverLaunchAction(String method,
            Function0<Unit> effects) {
        if (channel == null) {
            effects.invoke();
            return;
        }
        channel.deliverLaunchAction(method, effects);
    }

    /**
     * The launch action the Activity was started with, if any. None by default.
     */
    public String consumeLaunchAction() {
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for this class's own request code are handled; other request codes go only
        // to the superclass.
        if (requestCode == REQUEST_PERMISSIONS) {
            // The field is cleared before invoking, so a callback that starts a new request keeps
            // the callback that request installs.
            Function1<Map<String, Boolean>, Unit> callback = permissionCallback;
            permissionCallback = null;
            if (callback != null) {
                // The grant result is not needed: the callback re-reads each permission.
                callback.invoke(Collections.emptyMap());
            }
        }
    }

    /**
     * Requests [permissions] and gives the per-permission outcome back to
     * [callback].
     */
    public final void requestRuntimePermissions(List<String> permissions,
            Function1<Map<String, Boolean>, Unit> callback) {
        // Example: for [CAMERA, RECORD_AUDIO] with CAMERA already granted, only RECORD_AUDIO is
        // prompted, but the callback later receives entries for both.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When nothing is missing, the callback runs synchronously with every entry true and no
        // prompt is shown.
        if (missing.isEmpty()) {
            LinkedHashMap<String, Boolean> granted = new LinkedHashMap<>();
            for (String permission : permissions) {
                granted.put(permission, true);
            }
            callback.invoke(granted);
            return;
        }
        Function1<Map<String, Boolean>, Unit> previous = permissionCallback;
        if (previous != null) {
            // A request still pending is answered with the current status before it is replaced.
            previous.invoke(statusOf(permissions));
        }
        // The stored callback ignores the result it is handed and reports each permission's status
        // read at the time it runs.
        permissionCallback = result -> reportStatus(
                callback, this, permissions, result);
        requestPermissions(
                missing.toArray(new String[0]),
                REQUEST_PERMISSIONS);
    }

    /**
     * The LinkedHashMap keeps the order of the requested list; a permission listed twice gives one
     * entry.
     */
    private Map<String, Boolean> statusOf(List<String> permissions) {
        Map<String, Boolean> status = new LinkedHashMap<>();
        for (String permission : permissions) {
            status.put(permission,
                    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return status;
    }

    private static final int REQUEST_PERMISSIONS = 4201;

    private static Unit reportStatus(Function1<Map<String, Boolean>, Unit> callback,
            QallFlutterActivity activity,
            List<String> permissions,
            Map<String, Boolean> result) {
        callback.invoke(activity.statusOf(permissions));
        return Unit.INSTANCE;
    }
}
