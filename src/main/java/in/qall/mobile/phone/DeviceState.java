/*
 * Builds a snapshot map of the device's sound and power state from the audio, notification and
 * power services and the sticky battery broadcast. Keys go in a fixed order: ringer, ringVolume,
 * dnd, battery, powerSave. A key is simply absent when its service is missing or the read throws,
 * so callers must treat every key as optional.
 */
package in.qall.mobile.phone;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** The device's ringer mode, ring volume, do-not-disturb, battery and power-save state, read on
 *  demand. Each value is best-effort and left out when it can't be read. */
public final class DeviceState {

    public static final DeviceState INSTANCE = new DeviceState();

    private DeviceState() {}

    private Map<String, Object> battery(Context ctx) {
        Intent sticky;
        try {
            // Registering a null receiver returns the last sticky battery intent without
            // subscribing to anything.
            sticky = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Throwable e) {
            // A throw is handled like having no intent, so the battery entry is left out.
            sticky = null;
        }
        if (sticky == null) return null;
        int level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras read as -1, and a scale of 0 would divide by zero, so both cases are
        // rejected.
        if (level < 0 || scale <= 0) return null;
        boolean charging = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // Level is a rounded percent; for example, level 37 of scale 50 gives 74. Any plugged
        // source counts as charging.
        return MapsKt.mapOf(
            new Pair<>("level", Math.round(level * 100f / scale)),
            new Pair<>("charging", charging)
        );
    }

    public Map<String, Object> read(Context ctx) {
        Map<String, Object> out = new LinkedHashMap<>();

        Object audioService = ctx.getSystemService(Context.AUDIO_SERVICE);
        AudioManager audio = audioService instanceof AudioManager ? (AudioManager) audioService : null;
        if (audio != null) {
            String mode = switch (audio.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT -> "silent";
                case AudioManager.RINGER_MODE_VIBRATE -> "vibrate";
                // Any ringer mode other than silent or vibrate is reported as ring.
                default -> "ring";
            };
            out.put("ringer", mode);

            try {
                int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
                // Volume is a percent of the ring stream's maximum; for example, 5 of 7 gives 71.
                // A zero maximum leaves the key out.
                if (max > 0) out.put("ringVolume", Math.round(
                        audio.getStreamVolume(AudioManager.STREAM_RING) * 100f / max));
            } catch (Throwable e) {
                // left out when it can't be read
            }
        }

        Object notificationService = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager nm = notificationService instanceof NotificationManager
                ? (NotificationManager) notificationService : null;
        if (nm != null) {
            try {
                int filter = nm.getCurrentInterruptionFilter();
                // dnd is true for any filter that limits interruptions, and false for all or
                // unknown.
                out.put("dnd", filter != NotificationManager.INTERRUPTION_FILTER_ALL
                        && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN);
            } catch (Throwable e) {
                // left out when it can't be read
            }
        }

        Map<String, Object> battery = battery(ctx);
        if (battery != null) out.put("battery", battery);

        Object powerService = ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager pm = powerService instanceof PowerManager ? (PowerManager) powerService : null;
        if (pm != null) out.put("powerSave", pm.isPowerSaveMode());

        return out;
    }
}
