/*
 * Resolves phone numbers to saved contact names and thumbnail photos through the ContactsContract
 * phone lookup, caching each cleaned number as either a Contact or NoMatch in a 64-entry LRU map
 * shared by every entry point. forCall and forNumber answer from the cache or start an
 * asynchronous query on one worker thread. That query races a two-second timeout on the main
 * looper, and the pending set lets only the first of the two settle the number. lookupNow queries
 * on the caller's thread, and lookupThen wraps it with its own timeout.
 */
package `in`.qall.mobile.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Resolves phone numbers to saved contact names (and photos). Requires the READ_CONTACTS runtime
 * permission. Lookups run off the main thread and are cached.
 */
object ContactNames {
    private const val TAG = "QallPhone"
    /**
     * readPhoto discards photos that are empty or larger than 256 KiB, leaving the Contact without
     * a photo.
     */
    private const val MAX_PHOTO_BYTES = 256 * 1024
    private const val TIMEOUT_MS = 2000L

    // Cached marker for a number that has no contact.
    object NoMatch

    /**
     * Keeps the raw photo bytes; if decoding fails, bitmap is null.
     */
    class Contact(val name: String, val photo: ByteArray?) {
        // Decoded on first use, at most once.
        val bitmap: Bitmap? by lazy {
            photo?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }
        }
    }
    private val main = Handler(Looper.getMainLooper())
    /**
     * With one thread, queries run one at a time in submission order; being a daemon, it does not
     * keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "qall-contacts").apply { isDaemon = true } }

    /**
     * Passing true makes the map access-ordered, so each read moves an entry to the end; inserting
     * a 65th entry evicts the least recently used one. Every access locks the map because
     * lookupNow writes to it from the worker thread.
     */
    private val byNumber = object : java.util.LinkedHashMap<String, Any>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Any>?): Boolean = size > 64
    }
    /**
     * Holds numbers with a lookup in flight; add returns false for a number already here, so no
     * second query starts for it.
     */
    private val pending = HashSet<String>()
    /**
     * Maps call ids to Contact or NoMatch, with no size bound; forgetCalls trims it.
     */
    private val byCall = HashMap<Int, Any>()

    fun allowed(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    fun forCall(context: Context, callId: Int, number: String): Contact? {
        val cached = byCall[callId]
        // A cached NoMatch casts to null, so a known miss returns null without starting another
        // lookup.
        if (cached != null) return cached as? Contact
        val key = ContactNumbers.INSTANCE.clean(number)
        if (key.isEmpty()) return null
        val hit = synchronized(byNumber) { byNumber[key] }
        if (hit != null) {
            // Negative call ids are never remembered per call.
            if (callId >= 0) byCall[callId] = hit
            return hit as? Contact
        }
        // The result is not returned here; a later call finds it in the cache.
        start(context, key) { PhoneManager.emit() }
        return null
    }

    fun forgetCalls(live: Set<Int>) {
        // Removing keys from the key view removes their entries from the map.
        byCall.keys.retainAll(live)
    }

    /** Returns a cached match, or starts a lookup and reports its result to [callback]. */
    fun forNumber(context: Context, number: String, callback: (Contact?) -> Unit = { PhoneManager.emit() }): Contact? {
        val key = ContactNumbers.INSTANCE.clean(number)
        if (key.isEmpty()) return null
        val hit = synchronized(byNumber) { byNumber[key] }
        if (hit != null) return hit as? Contact
        start(context, key, callback)
        return null
    }

    fun clear() {
        synchronized(byNumber) { byNumber.clear() }
        byCall.clear()
    }

    /**
     * Blocks the calling thread for the whole query.
     */
    fun lookupNow(context: Context, number: String): Contact? {
        val key = ContactNumbers.INSTANCE.clean(number)
        if (key.isEmpty() || !allowed(context)) return null
        val hit = synchronized(byNumber) { byNumber[key] }
        if (hit != null) return hit as? Contact
        val result = query(context, key)
        // A miss is cached as NoMatch, so the same number is not queried again until it is evicted
        // or cleared.
        synchronized(byNumber) { byNumber[key] = result ?: NoMatch }
        return result
    }

    // The callback runs once, with whichever comes first: the lookup result or null on timeout.
    fun lookupThen(context: Context, number: String, callback: (Contact?) -> Unit) {
        val key = ContactNumbers.INSTANCE.clean(number)
        if (key.isEmpty() || !allowed(context)) {
            callback(null)
            return
        }
        val hit = synchronized(byNumber) { byNumber[key] }
        if (hit != null) {
            callback(hit as? Contact)
            return
        }
        val appContext = context.applicationContext
        // Only read and written inside main-looper posts, so the timeout and the result cannot
        // both deliver. When the result wins, the timeout still fires but finds done already true.
        var done = false
        val deliver = { contact: Contact? ->
            if (!done) {
                done = true
                callback(contact)
            }
        }
        main.postDelayed({ deliver(null) }, TIMEOUT_MS)
        worker.submit(Runnable {
            // Exceptions become null. This path does not use pending, so two concurrent calls for
            // one number can both query.
            val contact = runCatching { lookupNow(appContext, key) }.getOrNull()
            main.post {
                Log.i(TAG, "contact match: ${if (contact != null) "yes" else "no"}")
                deliver(contact)
            }
        })
    }

    private fun start(context: Context, key: String, callback: (Contact?) -> Unit) {
        // Without permission, or with a lookup already pending, the callback is never invoked.
        if (!allowed(context) || !pending.add(key)) return
        val appContext = context.applicationContext
        // Declared before the timeout so the timeout can cancel the query; cancel(true) interrupts
        // the worker.
        var future: Future<*>? = null
        // Whichever finishes first, the lookup or the timeout, settles the number.
        val timeout = Runnable {
            // remove returns true only for the first of timeout and result, so the second does
            // nothing.
            if (pending.remove(key)) {
                future?.cancel(true)
                // Timed-out numbers count as misses until evicted or cleared.
                synchronized(byNumber) { byNumber[key] = NoMatch }
                Log.i(TAG, "contact match: no (timed out)")
                callback(null)
            }
        }
        future = worker.submit(Runnable {
            val contact = try {
                query(appContext, key)
            } catch (e: Throwable) {
                Log.w(TAG, "contact lookup failed: ${e.javaClass.simpleName}")
                null
            }
            main.post {
                if (pending.remove(key)) {
                    // Stops the timeout from firing after a real result.
                    main.removeCallbacks(timeout)
                    synchronized(byNumber) { byNumber[key] = contact ?: NoMatch }
                    Log.i(TAG, "contact match: ${if (contact != null) "yes" else "no"}")
                    callback(contact)
                }
            }
        })
        main.postDelayed(timeout, TIMEOUT_MS)
    }

    /**
     * Tries each candidate form in turn and returns the first row with a non-blank name. Column
     * indices follow the projection: 0 is the name, 1 the photo URI, 2 the number.
     */
    private fun query(context: Context, key: String): Contact? {
        val resolver = context.contentResolver
        val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup.NUMBER)
        val short = ContactNumbers.INSTANCE.isShort(key)
        val candidates = if (short) listOf(key) else ContactNumbers.INSTANCE.candidates(key) { toE164(context, it) }
        for (candidate in candidates) {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(candidate),
            )
            resolver.query(uri, projection, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0)?.trim().orEmpty()
                    if (name.isEmpty()) continue
                    // A short number only counts when the row's own number matches it exactly.
                    if (short && !ContactNumbers.INSTANCE.exactExtensionMatch(key, cursor.getString(2))) continue
                    // Reads the photo on this thread; a null or failed read leaves photo null.
                    return Contact(name, cursor.getString(1)?.let { readPhoto(context, it) })
                }
            }
        }
        return null
    }

    // Two-letter country from the network, the SIM or the default locale, in that order.
    private fun countryIso(context: Context): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val candidates = listOf(
            tm?.let { runCatching { it.networkCountryIso }.getOrNull() },
            tm?.let { runCatching { it.simCountryIso }.getOrNull() },
            Locale.getDefault().country,
        )
        // Skips nulls and values that are not two characters, e.g. network "" and SIM "in" give
        // "IN".
        return candidates.firstOrNull { it?.length == 2 }?.uppercase()
    }

    private fun toE164(context: Context, number: String): String? {
        val iso = countryIso(context) ?: return null
        // Null when no country is found or formatting throws.
        return runCatching { PhoneNumberUtils.formatNumberToE164(number, iso) }.getOrNull()
    }

    private fun readPhoto(context: Context, uri: String): ByteArray? = runCatching {
        context.contentResolver.openInputStream(Uri.parse(uri))?.use { stream ->
            val buffer = ByteArrayOutputStream(maxOf(8 * 1024, stream.available()))
            stream.copyTo(buffer)
            buffer.toByteArray()
        }?.takeIf { it.size in 1..MAX_PHOTO_BYTES }
    }.getOrNull()
}
