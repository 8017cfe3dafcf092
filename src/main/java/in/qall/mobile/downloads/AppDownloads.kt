/*
 * Keeps a stored list of downloads started through the system DownloadManager and hands a merged
 * view of them to registered listeners. enqueue checks the url, builds the request, records an
 * Entry in shared preferences and triggers refresh. refresh hops to the main thread, runs list on
 * a single background executor, then deliver passes the result to listeners only when it differs
 * from the last one sent. list joins stored entries with Download Manager rows and prunes entries
 * the system has forgotten, while load, save and record share one lock so the stored JSON is read
 * and rewritten as a unit. The completion receiver exists only from the first addListener to the
 * last removeListener, and a one-second poll runs while something is downloading and MainActivity
 * is in front.
 */
package `in`.qall.mobile.downloads

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.ContextCompat
import `in`.qall.mobile.MainActivity
import `in`.qall.mobile.bridge.BridgeValidation
import `in`.qall.mobile.phone.PhoneManager
import `in`.qall.mobile.store.AppPrefs
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every file the app downloads, listed for the web page.
 *
 * The system [DownloadManager] runs each download and is the owner of the file.
 * This object keeps its own small list (id, name, url, start time) and asks the
 * Download Manager for progress or status whenever the list is wanted.
 * Only https files are accepted.
 */
internal object AppDownloads {

    /**
     * The entry list is stored as one JSON array string under KEY in this preferences file.
     */
    private const val PREFS = "qall_downloads"
    private const val KEY = "list"
    private const val TAG = "QallDownloads"

    /** The most entries kept. */
    const val MAX = 50

    /**
     * One stored download; id is the Download Manager's id and the join key against its rows, and
     * startedAt is the wall-clock time of enqueue, used to sort newest first.
     */
    data class Entry(val id: Long, val name: String, val url: String, val startedAt: Long)

    /**
     * Guards every read-modify-write of the stored list so record, remove and the prune in list do
     * not overwrite each other's changes.
     */
    private val lock = Any()

    /**
     * refresh and deliver read listeners, lastSent and pollScheduled only inside main-thread
     * posts, and the single-thread io executor runs list calls one after another in the order
     * requested.
     */
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()

    private val listeners = ArrayList<Callback>()
    /**
     * deliver skips the listeners when a new list equals this one; resetting it to null makes the
     * next deliver reach every listener.
     */
    private var lastSent: List<Map<String, Any?>>? = null

    // While a download is running and the web app is in front, the list is read
    // again every POLL_MS so the page sees its progress.
    private const val POLL_MS = 1_000L
    /**
     * Set while a delayed refresh is queued, so several deliveries within one second schedule only
     * one poll.
     */
    private var pollScheduled = false

    /** Listens for finished downloads while the list has listeners. */
    private var completeReceiver: BroadcastReceiver? = null

    /**
     * The first listener also registers one receiver for ACTION_DOWNLOAD_COMPLETE on the
     * application context, so each finished download triggers a refresh; clearing lastSent makes
     * the closing refresh reach this new listener even if the list has not changed.
     */
    fun addListener(context: Context, listener: Callback) {
        val app = context.applicationContext
        listeners.add(listener)
        lastSent = null
        if (completeReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    refresh(context)
                }
            }
            // Registered on the application context, which is also the context removeListener
            // unregisters it from.
            ContextCompat.registerReceiver(
                app,
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED,
            )
            completeReceiver = receiver
        }
        refresh(app)
    }

    /** Starts an https download and returns the Download Manager's id for it. */
    fun enqueue(
        context: Context,
        url: String,
        userAgent: String? = null,
        contentDisposition: String? = null,
        mimeType: String? = null,
        suggestedFileName: String? = null,
    ): Long {
        val uri = Uri.parse(url)

        // A non-https url throws IllegalArgumentException before anything is queued or recorded.
        require(uri.scheme == "https") { "Only https downloads are supported." }

        // A suggested name is used when BridgeValidation.fileName returns one for it; otherwise
        // the name comes from the url, Content-Disposition and mime type, so a url ending in
        // report.pdf with no header gives report.pdf.
        val name = BridgeValidation.fileName(suggestedFileName)
            ?: URLUtil.guessFileName(url, contentDisposition, mimeType)

        // The same name is the notification title and the file name under the public Downloads
        // directory, and the notification stays after completion.
        val request = DownloadManager.Request(uri)
            .setTitle(name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)

        // Blank values count as absent, so no empty mime type or User-Agent header is set.
        if (!mimeType.isNullOrBlank()) request.setMimeType(mimeType)
        if (!userAgent.isNullOrBlank()) request.addRequestHeader("User-Agent", userAgent)

        // The web app's cookies are sent only to the app's own origin.
        val origin = "${uri.scheme}://${uri.authority}"
        // origin is scheme plus authority, port included, so a url on another port or host of the
        // same site does not match; the comparison ignores case.
        if (AppPrefs.INSTANCE.origin(context)?.equals(origin, ignoreCase = true) == true) {
            // A failure reading cookies leaves the request without a Cookie header instead of
            // failing the download.
            val cookies = runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()
            if (cookies != null) request.addRequestHeader("Cookie", cookies)
        }

        // The entry is recorded only after the system accepted the request, so a throwing enqueue
        // leaves the stored list unchanged.
        val id = manager(context).enqueue(request)
        record(context, Entry(id = id, name = name, url = url, startedAt = System.currentTimeMillis()))
        refresh(context)
        return id
    }

    /** The message shown for a failed download's reason. */
    fun failure(reason: Int): String = when (reason) {
        // Named Download Manager error codes are matched first; reasons that are HTTP status codes
        // fall into the range branch, so 404 gives "The server answered HTTP 404."
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Not enough space on this phone."
        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "No storage to save it to."
        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "A file with that name is already there."
        DownloadManager.ERROR_CANNOT_RESUME -> "The download stopped and could not carry on."
        DownloadManager.ERROR_HTTP_DATA_ERROR,
        DownloadManager.ERROR_TOO_MANY_REDIRECTS,
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE ->
            "The server didn't send the file."
        in 400..599 -> "The server answered HTTP $reason."
        else -> "The download failed."
    }

    /** The recorded downloads the Download Manager still knows, newest first. */
    fun list(context: Context): List<Map<String, Any?>> {
        // The stored list is read without holding the lock during the query; the second load under
        // the lock below picks up entries changed meanwhile.
        val recorded = load(context)
        if (recorded.isEmpty()) return emptyList()

        val rows = HashMap<Long, Row>()
        try {
            // One query filtered by all stored ids gives at most one row per id; ids the system no
            // longer has get no row, and a null cursor leaves rows empty.
            manager(context).query(DownloadManager.Query().setFilterById(*recorded.map { it.id }.toLongArray()))
                ?.use { cursor ->
                    val id = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
                    val status = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    val reason = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                    val soFar = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val total = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    val modified = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)
                    val path = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
                    while (cursor.moveToNext()) {
                        rows[cursor.getLong(id)] = Row(
                            status = cursor.getInt(status),
                            reason = cursor.getInt(reason),
                            soFar = cursor.getLong(soFar),
                            total = cursor.getLong(total),
                            modified = cursor.getLong(modified),
                            localUri = cursor.getString(path),
                        )
                    }
                }
        } catch (e: Throwable) {
            // Any error returns an empty list before the prune, so the stored entries survive a
            // failed read.
            Log.w(TAG, "could not read the download list (${e.javaClass.simpleName})")
            return emptyList()
        }

        // Entries read above that the Download Manager no longer knows are dropped
        // from the stored list; entries recorded meanwhile are kept.
        synchronized(lock) {
            val current = load(context)
            // An entry is dropped only if it was in the first snapshot and has no row; one
            // recorded after that snapshot stays. Equality is data-class equality, so an entry
            // rewritten with the same id but other fields counts as new.
            val kept = current.filter { it.id in rows || it !in recorded }
            if (kept.size != current.size) save(context, kept)
        }

        // Only entries with a row reach the page, so getValue always finds one; the largest
        // startedAt comes first.
        return recorded
            .filter { it.id in rows }
            .sortedByDescending { it.startedAt }
            .map { pageEntry(it, rows.getValue(it.id)) }
    }

    /** Opens a listed download's file in another app. */
    fun open(context: Context, id: Long): Boolean {
        // The id must be in the stored list; a download without a finished file gives no uri and
        // returns false.
        val entry = load(context).firstOrNull { it.id == id } ?: return false
        val system = manager(context)
        val uri = system.getUriForDownloadedFile(id) ?: return false

        // The file can be gone while the entry is still listed.
        val present = runCatching {
            // Opening and closing a read descriptor shows the file is still readable; a null
            // descriptor or any exception counts as absent.
            context.contentResolver.openFileDescriptor(uri, "r")?.close() != null
        }.getOrDefault(false)
        if (!present) return false

        val type = system.getMimeTypeForDownloadedFile(id) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Starting an activity from a context that is not an Activity requires NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // With no app able to view the file the user sees a toast, and the method still
            // returns true because the file was found.
            Toast.makeText(context, "No app on this phone opens ${entry.name}.", Toast.LENGTH_LONG).show()
        }
        return true
    }

    /**
     * Pending, running and paused statuses all show as downloading, and the id is sent as a
     * string.
     */
    fun pageEntry(entry: Entry, row: Row): Map<String, Any?> {
        val state = when (row.status) {
            DownloadManager.STATUS_SUCCESSFUL -> "done"
            DownloadManager.STATUS_FAILED -> "failed"
            else -> "downloading"
        }
        // Without a total from the server, a finished file reports what it received.
        val total = row.total.takeIf { it > 0L }
        // A finished download with total -1 and soFar 2048 reports totalBytes 2048, while a
        // running one reports null; finishedAt is null while downloading or when the timestamp is
        // not positive, and error is set only for failed rows.
        return mapOf(
            "id" to entry.id.toString(),
            // The file's name on disk, when the system has one.
            "name" to (savedName(row.localUri) ?: entry.name),
            "url" to entry.url,
            "state" to state,
            "receivedBytes" to row.soFar.coerceAtLeast(0L),
            "totalBytes" to (total ?: row.soFar.takeIf { state == "done" && it > 0L }),
            "startedAt" to entry.startedAt,
            "finishedAt" to row.modified.takeIf { state != "downloading" && it > 0L },
            "error" to (if (state == "failed") failure(row.reason) else null),
        )
    }

    /** Reads the list off the main thread and hands it to the listeners. */
    fun refresh(context: Context) {
        // The listener check runs inside the main-thread post, and with no listeners no query
        // runs; a list that throws reaches the page as an empty list.
        val app = context.applicationContext
        main.post {
            if (listeners.isEmpty()) return@post
            io.execute {
                val current = runCatching { list(app) }.getOrDefault(emptyList())
                main.post { deliver(app, current) }
            }
        }
    }

    /**
     * The entry leaves the stored list under the lock before any cancel, so a refresh during the
     * cancel already omits it; false means the id was not listed.
     */
    fun remove(context: Context, id: Long): Boolean {
        synchronized(lock) {
            val current = load(context)
            if (current.none { it.id == id }) return false
            save(context, current.filterNot { it.id == id })
        }

        // A transfer that has not finished is cancelled; a finished file stays on the phone.
        when (statusOf(context, id)) {
            // Only unfinished transfers are removed from the Download Manager, whose remove would
            // also delete a finished file; errors from remove are ignored.
            DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED ->
                try {
                    manager(context).remove(id)
                } catch (e: Throwable) {
                }
            else -> Unit
        }
        refresh(context)
        return true
    }

    /**
     * When the last listener goes, the receiver is unregistered from the application context it
     * was registered on and lastSent is cleared, so the next first listener starts fresh.
     */
    fun removeListener(context: Context, listener: Callback) {
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            completeReceiver?.let {
                try {
                    context.applicationContext.unregisterReceiver(it)
                } catch (e: Throwable) {
                }
            }
            completeReceiver = null
            lastSent = null
        }
    }

    /** Opens the system's downloads screen for a listed download; false when it cannot. */
    fun show(context: Context, id: Long): Boolean {
        // The id must be stored and also known to the Download Manager; the intent opens the
        // general downloads screen rather than the single item.
        if (load(context).none { it.id == id }) return false
        statusOf(context, id) ?: return false

        val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /** What the Download Manager reports for one download. */
    data class Row(
        val status: Int,
        val reason: Int,
        val soFar: Long,
        val total: Long,
        val modified: Long,
        val localUri: String?,
    )

    /**
     * Lists are compared by value, so an unchanged poll result reaches no listener; the copy taken
     * before the loop means a callback that adds or removes a listener does not disturb the
     * iteration.
     */
    private fun deliver(context: Context, current: List<Map<String, Any?>>) {
        if (listeners.isEmpty()) return
        if (current != lastSent) {
            lastSent = current
            for (listener in listeners.toList()) listener.onList(current)
        }
        /**
         * Each poll calls refresh, whose deliver may schedule the next one, so polling stops by
         * itself once nothing is downloading or MainActivity leaves the front.
         */
        if (current.any { it["state"] == "downloading" } && webAppInFront() && !pollScheduled) {
            pollScheduled = true
            main.postDelayed({
                pollScheduled = false
                refresh(context)
            }, POLL_MS)
        }
    }

    private fun webAppInFront(): Boolean =
        PhoneManager.isAppInForeground() && PhoneManager.currentActivity() is MainActivity

    /**
     * A missing key or malformed JSON gives an empty list and non-object items are skipped;
     * missing name, url or startedAt take the JSON defaults, but a missing id throws and empties
     * the whole result.
     */
    private fun load(context: Context): List<Entry> {
        synchronized(lock) {
            val raw = prefs(context).getString(KEY, null) ?: return emptyList()
            return try {
                val parsed = JSONArray(raw)
                (0 until parsed.length()).mapNotNull { i ->
                    parsed.optJSONObject(i)?.let { o ->
                        Entry(
                            id = o.getLong("id"),
                            name = o.optString("name"),
                            url = o.optString("url"),
                            startedAt = o.optLong("startedAt"),
                        )
                    }
                }
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Callers hold the lock; apply writes to disk later, but the preferences in memory hold the
     * new string at once, so the next load reads it.
     */
    private fun save(context: Context, entries: List<Entry>) {
        val array = JSONArray()
        for (entry in entries) {
            array.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("name", entry.name)
                    .put("url", entry.url)
                    .put("startedAt", entry.startedAt),
            )
        }
        prefs(context).edit().putString(KEY, array.toString()).apply()
    }

    /** Puts an entry first in the stored list, replacing one with the same id. */
    private fun record(context: Context, entry: Entry) {
        synchronized(lock) {
            // The new entry goes first and the list is cut to MAX, so with 50 stored the last one
            // is dropped from the list while its download stays with the Download Manager.
            save(context, (listOf(entry) + load(context).filter { it.id != entry.id }).take(MAX))
        }
    }

    private fun manager(context: Context): DownloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** The last path segment of a download's local uri, or null when there is none. */
    private fun savedName(localUri: String?): String? =
        localUri
            ?.let { runCatching { Uri.parse(it).lastPathSegment }.getOrNull() }
            ?.takeIf { it.isNotBlank() }

    /** The Download Manager's status for a download, or null when it has none. */
    private fun statusOf(context: Context, id: Long): Int? {
        return try {
            val query = DownloadManager.Query().setFilterById(id)
            // A null cursor, no row or any error all give null, which show treats as unknown and
            // remove as nothing to cancel.
            val cursor = manager(context).query(query) ?: return null
            cursor.use {
                if (!it.moveToFirst()) null
                else it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * MODE_PRIVATE keeps the stored list readable only by this app.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
