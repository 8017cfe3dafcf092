/*
 * Reads and writes the app's plain settings in one private SharedPreferences file, through a
 * single shared instance. Connection settings cover the linkus mode, PBX serial, remote and local
 * host and port, and a detected serial. Other entries hold the session, origin, always-connected
 * and phone-wanted choices, plus free-form flag and text values under prefixed keys. All writes
 * use apply, so they are queued rather than finished before the call returns.
 */
package in.qall.mobile.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

import kotlin.text.StringsKt;

public final class AppPrefs {
    private static final String PREFS = "qall_prefs";
    private static final String SESSION = "session";
    private static final String ORIGIN = "origin";
    private static final String LINKUS_MODE = "linkus_mode";
    private static final String PBX_SN = "pbx_sn";
    private static final String LINKUS_HOST = "linkus_host";
    private static final String LINKUS_PORT = "linkus_port";
    private static final String LOCAL_HOST = "linkus_local_host";
    private static final String LOCAL_PORT = "linkus_local_port";
    private static final String PHONE_WANTED = "phone_wanted";

    public static final String MODE_SN = "sn";
    public static final String MODE_DIRECT = "direct";
    public static final String MODE_AUTO = "auto";
    public static final int DEFAULT_LINKUS_PORT = 8111;

    public static final AppPrefs INSTANCE = new AppPrefs();

    private AppPrefs() {
    }

    /**
     * The file is looked up on every call rather than cached, so each method needs a Context but
     * the object holds no state.
     */
    private SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public final SessionMeta session(Context ctx) {
        String json = prefs(ctx).getString(SESSION, null);
        if (json == null) return null;
        return SessionMeta.Companion.fromJson(json);
    }

    public final void setSession(Context ctx, SessionMeta meta) throws JSONException {
        // A null meta stores null, which SharedPreferences treats as removing the session key, so
        // session then returns null.
        prefs(ctx).edit().putString(SESSION, meta == null ? null : meta.toJson()).apply();
    }

    public final String origin(Context ctx) {
        return prefs(ctx).getString(ORIGIN, null);
    }

    public final void setOrigin(Context ctx, String value) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (value == null) editor.remove(ORIGIN);
        else editor.putString(ORIGIN, value);
        editor.apply();
    }

    public final String linkusMode(Context ctx) {
        String v = prefs(ctx).getString(LINKUS_MODE, MODE_AUTO);
        // Returns MODE_AUTO when nothing is stored.
        return v == null ? MODE_AUTO : v;
    }

    public final void setLinkusMode(Context ctx, String value) {
        prefs(ctx).edit().putString(LINKUS_MODE, value).apply();
    }

    public final String pbxSn(Context ctx) {
        return prefs(ctx).getString(PBX_SN, null);
    }

    public final void setPbxSn(Context ctx, String value) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        // Blank values are removed rather than stored, so after a blank write pbxSn returns null
        // instead of an empty string.
        if (value == null || StringsKt.isBlank(value)) editor.remove(PBX_SN);
        else editor.putString(PBX_SN, value);
        editor.apply();
    }

    public final String linkusHost(Context ctx) {
        return prefs(ctx).getString(LINKUS_HOST, null);
    }

    public final void setLinkusHost(Context ctx, String value) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (value == null || StringsKt.isBlank(value)) editor.remove(LINKUS_HOST);
        else editor.putString(LINKUS_HOST, value);
        editor.apply();
    }

    public final int linkusPort(Context ctx) {
        return prefs(ctx).getInt(LINKUS_PORT, DEFAULT_LINKUS_PORT);
    }

    public final void setLinkusPort(Context ctx, int value) {
        prefs(ctx).edit().putInt(LINKUS_PORT, value).apply();
    }

    public final String localHost(Context ctx) {
        return prefs(ctx).getString(LOCAL_HOST, null);
    }

    public final int localPort(Context ctx) {
        // Shares the 8111 default with the remote port.
        return prefs(ctx).getInt(LOCAL_PORT, DEFAULT_LINKUS_PORT);
    }

    public final void setLocal(Context ctx, String host, int port) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (host == null || StringsKt.isBlank(host)) editor.remove(LOCAL_HOST);
        else editor.putString(LOCAL_HOST, host);
        // The port is written even when the host is blank and removed, so localPort keeps the
        // given port on its own.
        editor.putInt(LOCAL_PORT, port);
        editor.apply();
    }

    public final void resetConnection(Context ctx) {
        // Clears every connection key back to its default, including detected_sn and the
        // text.detected_local entry that flagText("detected_local") reads. Session, origin,
        // always-connected, phone-wanted and other flags survive.
        prefs(ctx).edit()
                .remove(LINKUS_MODE)
                .remove(PBX_SN)
                .remove(LINKUS_HOST)
                .remove(LINKUS_PORT)
                .remove(LOCAL_HOST)
                .remove(LOCAL_PORT)
                .remove("detected_sn")
                .remove("text.detected_local")
                .apply();
    }

    public final String detectedSn(Context ctx) {
        return prefs(ctx).getString("detected_sn", null);
    }

    public final void setDetectedSn(Context ctx, String value) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (value == null || StringsKt.isBlank(value)) editor.remove("detected_sn");
        else editor.putString("detected_sn", value);
        editor.apply();
    }

    public final boolean alwaysConnected(Context ctx) {
        // Defaults to true, so a fresh install counts as always connected.
        return prefs(ctx).getBoolean("always_connected", true);
    }

    public final void setAlwaysConnected(Context ctx, boolean value) {
        prefs(ctx).edit().putBoolean("always_connected", value).apply();
    }

    public final Boolean phoneWanted(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Tri-state: null means never chosen, which callers can tell apart from an explicit false.
        if (!p.contains(PHONE_WANTED)) return null;
        return p.getBoolean(PHONE_WANTED, false);
    }

    public final void setPhoneWanted(Context ctx, Boolean value) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (value == null) editor.remove(PHONE_WANTED);
        else editor.putBoolean(PHONE_WANTED, value);
        editor.apply();
    }

    public final boolean flag(Context ctx, String key) {
        // The "flag." prefix keeps caller names apart from the fixed keys above, and an unset flag
        // reads false.
        return prefs(ctx).getBoolean("flag." + key, false);
    }

    public final void setFlag(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean("flag." + key, value).apply();
    }

    public final String flagText(Context ctx, String key) {
        return prefs(ctx).getString("text." + key, null);
    }

    public final void setFlagText(Context ctx, String key, String value) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (value == null) editor.remove("text." + key);
        else editor.putString("text." + key, value);
        editor.apply();
    }
}
