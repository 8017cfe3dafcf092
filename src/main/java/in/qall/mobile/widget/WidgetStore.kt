/*
 * Keeps the widget's session details, fetch state and timestamps in private preferences, while the
 * data token itself lives in SecureStore. Cached callback data is kept as a JSON file in filesDir.
 * saveSession, tokenRejected and clear change the session and state. canFetch combines all of them
 * into the gate that WidgetRefresh checks before it enqueues network work.
 */
package `in`.qall.mobile.widget

import android.content.Context
import `in`.qall.mobile.bridge.BridgeValidation
import `in`.qall.mobile.store.SecureStore
import java.io.File
import java.security.MessageDigest

/**
 * Small settings around the keystore token and the last-good summary cache.
 */
object WidgetStore {
    /**
     * This preferences file holds the API base, callbacks path, company, expiry, state,
     * rejected-token hash, timestamps and the names setting.
     */
    private const val PREFS = "qall_widget"
    private const val CACHE_FILE = "widget_summary.json"

    /**
     * Persisted by name under "state". SIGNED_OUT and FORBIDDEN block fetching in canFetch, while
     * OFFLINE does not.
     */
    enum class State {
        OK,
        SIGNED_OUT,
        FORBIDDEN,
        OFFLINE
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- data_token ---------------------------------------------------------

    fun token(ctx: Context): String? = SecureStore.INSTANCE.get(ctx, "qall_data_token")

    // ---- bridge session -----------------------------------------------------

    /** Hash of the last token the server rejected. */
    private const val REJECTED = "rejected"
    /**
     * Stored as a long. When it is missing or 0, session reads the expiry as null, meaning the
     * session never expires.
     */
    private const val EXPIRES_AT = "expires_at"

    fun canFetch(ctx: Context): Boolean {
        val session = session(ctx) ?: return false
        if (token(ctx) == null) return false
        // The comparison is <=, so an expiry exactly equal to the current time already counts as
        // expired.
        if (session.expiresAtMs != null && session.expiresAtMs <= System.currentTimeMillis()) return false
        // Signed-out and forbidden both stop the request itself.
        if (state(ctx) == State.SIGNED_OUT || state(ctx) == State.FORBIDDEN) return false
        return true
    }

    /**
     * Stores a bridge snapshot and clears stale display data only when the company changed.
     * Returns whether the token, company or API base changed.
     */
    fun saveSession(ctx: Context, session: BridgeValidation.DataSession): Boolean {
        // A session carrying the token whose hash was last rejected is dropped entirely: nothing
        // is stored and false is returned.
        if (prefs(ctx).getString(REJECTED, null) == hash(session.token)) return false
        val previous = session(ctx)
        // With no previous session, previous?.apiBase is null and differs from the new base, so
        // the first session always counts as changed.
        val tenantChanged = token(ctx) != session.token ||
            previous?.company != session.company ||
            previous?.apiBase != session.apiBase
        if (token(ctx) != session.token) SecureStore.INSTANCE.put(ctx, "qall_data_token", session.token)
        prefs(ctx).edit()
            .putString("api_base", session.apiBase)
            .putString("callbacks_path", session.callbacksPath)
            .apply {
                if (session.company != null) putString("company", session.company)
                else remove("company")
                if (session.expiresAtMs != null) putLong(EXPIRES_AT, session.expiresAtMs)
                else remove(EXPIRES_AT)
                // State is reset to OK only when something changed, so re-sending the same session
                // leaves SIGNED_OUT or FORBIDDEN in place.
                if (tenantChanged) putString("state", State.OK.name)
            }
            .apply()
        // A new company must not show the previous company's rows.
        if (tenantChanged && previous?.company != session.company) clearCache(ctx)
        return tenantChanged
    }

    fun tokenRejected(ctx: Context) {
        // Only a SHA-256 hex digest of the token is kept, which saveSession compares against.
        token(ctx)?.let { prefs(ctx).edit().putString(REJECTED, hash(it)).apply() }
        SecureStore.INSTANCE.put(ctx, "qall_data_token", null)
        setState(ctx, State.SIGNED_OUT)
    }

    /**
     * The rejected-token hash, the attempt time and the names setting survive this call.
     */
    fun clear(ctx: Context) {
        SecureStore.INSTANCE.put(ctx, "qall_data_token", null)
        prefs(ctx).edit()
            .remove("api_base")
            .remove("callbacks_path")
            .remove("company")
            .remove(EXPIRES_AT)
            .putString("state", State.SIGNED_OUT.name)
            .apply()
        clearCache(ctx)
    }

    fun session(ctx: Context): Session? {
        val p = prefs(ctx)
        // A missing api_base or callbacks_path makes the early return fire inside the argument
        // list, so there is no session at all.
        return Session(
            apiBase = p.getString("api_base", null) ?: return null,
            company = p.getString("company", null),
            callbacksPath = p.getString("callbacks_path", null) ?: return null,
            expiresAtMs = p.getLong(EXPIRES_AT, 0L).takeIf { it > 0L }
        )
    }

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
     */
    private fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    // ---- cache --------------------------------------------------------------

    fun summary(ctx: Context): WidgetSummary? {
        val file = File(ctx.filesDir, CACHE_FILE)
        if (!file.exists()) return null
        // A file that cannot be read or parsed gives null, the same as having no cache.
        return runCatching { WidgetSummary.parse(file.readText()) }.getOrNull()
    }

    /** Written to a temp file and renamed, so a reader never parses a partial file. */
    fun saveSummary(ctx: Context, json: String) {
        val file = File(ctx.filesDir, CACHE_FILE)
        val tmp = File(ctx.filesDir, "$CACHE_FILE.tmp")
        tmp.writeText(json)
        tmp.renameTo(file)
        // fetched_at is written after the rename, so afterSession measures age from the last
        // successful save.
        prefs(ctx).edit().putLong("fetched_at", System.currentTimeMillis()).apply()
    }

    private fun clearCache(ctx: Context) {
        File(ctx.filesDir, CACHE_FILE).delete()
        // Removing fetched_at makes afterSession treat the cleared cache as stale.
        prefs(ctx).edit().remove("fetched_at").apply()
    }

    // ---- state --------------------------------------------------------------

    fun state(ctx: Context): State =
        runCatching {
            // An unrecognised stored name falls back to OK instead of throwing.
            State.valueOf(prefs(ctx).getString("state", State.OK.name)!!)
        }.getOrDefault(State.OK)

    fun setState(ctx: Context, s: State) {
        prefs(ctx).edit().putString("state", s.name).apply()
    }

    fun fetchedAt(ctx: Context): Long? =
        prefs(ctx).getLong("fetched_at", 0L).takeIf { it > 0L }

    /**
     * Returns 0 until markAttempt has run, which onAppForeground treats as long ago.
     */
    fun lastAttemptAt(ctx: Context): Long = prefs(ctx).getLong("attempt_at", 0L)
    fun markAttempt(ctx: Context) {
        prefs(ctx).edit().putLong("attempt_at", System.currentTimeMillis()).apply()
    }

    // ---- names ----------------------------------------------------------------------

    /** Names are shown unless turned off. */
    fun showNames(ctx: Context): Boolean = prefs(ctx).getBoolean("show_names", true)

    fun setShowNames(ctx: Context, show: Boolean) {
        prefs(ctx).edit().putBoolean("show_names", show).apply()
    }

    data class Session(
        val apiBase: String,
        val company: String?,
        val callbacksPath: String,
        val expiresAtMs: Long?
    )
}
