/*
 * Updates the app from its own web origin. check asks <origin>/app/android/latest.json for
 * {"version", "apk"} and compares the version with this build's. install downloads that APK from
 * the origin straight into a PackageInstaller session, waits until no call is live (an install
 * ends the app's process), then commits the session; the installer's answer comes back through
 * UpdateInstallReceiver to installResult. The network work runs on its own thread; state and
 * working are volatile, so status() can be read from any thread.
 */
package `in`.qall.mobile.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import `in`.qall.mobile.BuildConfig
import `in`.qall.mobile.R
import `in`.qall.mobile.phone.PhoneManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Looks for a newer Qall on the web origin and installs it. */
object AppUpdates {
    private const val TAG = "QallUpdate"
    private const val CHANNEL = "qall_updates"
    private const val NOTICE = 1401

    /** This is the release build, which can update itself. */
    const val supported = true

    /** True while a check, download or install is under way. */
    @Volatile var working = false
        private set

    /**
     * idle, looking, current, available, downloading, waiting (for a call to end), installing,
     * installed or failed. An install that went wrong leaves "available" with a message.
     */
    @Volatile private var state = "idle"
    @Volatile private var message: String? = null
    /** The installer waits for the user to confirm. */
    @Volatile private var confirm = false
    /** Whether the install was started by Qall itself, so the user confirms through a notification. */
    @Volatile private var unattended = false
    @Volatile private var latest: Latest? = null
    /** When [latest] was looked up, for checks that may reuse it. */
    @Volatile private var checkedAt = 0L

    private class Latest(val origin: String, val version: String, val apk: String)

    fun status(): Map<String, Any?> = mapOf(
        "state" to state,
        "confirm" to confirm,
        "message" to message,
        "version" to latest?.version,
    )

    /**
     * Looks up the newest version on [origin]; [force] asks again even when an update found in the
     * last five minutes is at hand. [done] runs when the lookup is over.
     */
    fun check(context: Context, origin: String, force: Boolean, done: () -> Unit) {
        if (!force && state == "available" && latest?.origin == origin &&
            System.currentTimeMillis() - checkedAt < 5 * 60_000L) {
            done()
            return
        }
        if (!begin("looking")) { done(); return }
        Thread({
            try {
                lookUp(origin)
                working = false
            } catch (e: Exception) {
                fail("failed", "Couldn't look for an update (${e.javaClass.simpleName}).")
            } finally {
                done()
            }
        }, "qall-update").start()
    }

    /** Whether Android still has to allow Qall to install apps. */
    fun needsPermission(context: Context): Boolean = !context.packageManager.canRequestPackageInstalls()

    /** Asks the user, naming who asked for the update, to let Qall install it. */
    fun notifyPermission(context: Context, by: String?) {
        val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notice(context, "Allow Qall to update itself",
            "${by ?: "Your team"} asked for Qall to be updated. Tap to allow installs from Qall.", settings)
        state = "needsPermission"
    }

    /**
     * Downloads the newest version from [origin] and installs it. [unattended]: started by Qall
     * itself rather than by the user, so the installer's confirmation is offered as a notification.
     */
    fun install(context: Context, origin: String, unattended: Boolean, done: () -> Unit) {
        val app = context.applicationContext
        if (!begin("downloading")) { done(); return }
        this.unattended = unattended
        Thread({
            var session: PackageInstaller.Session? = null
            try {
                val found = latest?.takeIf { it.origin == origin } ?: lookUp(origin)
                    ?: return@Thread fail("current", null)
                state = "downloading"
                val installer = app.packageManager.packageInstaller
                val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    .apply { setAppPackageName(app.packageName) })
                session = installer.openSession(id)
                val connection = open(found.apk)
                try {
                    if (connection.responseCode != 200) throw IllegalStateException("HTTP ${connection.responseCode}")
                    session.openWrite("qall.apk", 0, connection.contentLengthLong).use { out ->
                        connection.inputStream.use { it.copyTo(out) }
                        session.fsync(out)
                    }
                } finally {
                    connection.disconnect()
                }
                // Installing ends the app's process, and with it any call.
                while (PhoneManager.isInCall()) {
                    state = "waiting"
                    Thread.sleep(5_000)
                }
                state = "installing"
                val result = Intent(app, UpdateInstallReceiver::class.java)
                session.commit(PendingIntent.getBroadcast(app, id, result,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
                session.close()
                session = null
            } catch (e: Exception) {
                session?.abandon()
                fail("available", "The update didn't install (${e.javaClass.simpleName}).")
            } finally {
                done()
            }
        }, "qall-update").start()
    }

    /** The installer's answer for the committed session. */
    fun installResult(context: Context, status: Int, message: String?, confirm: Intent?) {
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                state = "installing"
                this.confirm = true
                val ask = confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: return
                if (unattended || !PhoneManager.isAppInForeground()) {
                    notice(context, "Update Qall", "Tap to install the new version of Qall.", ask)
                } else {
                    context.startActivity(ask)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                state = "installed"
                this.confirm = false
                working = false
            }
            else -> {
                this.confirm = false
                fail("available", message ?: "The update didn't install.")
            }
        }
    }

    /** After Qall was replaced: the update is done, so its notices and leftover sessions go. */
    fun afterReplaced(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTICE)
        val installer = context.packageManager.packageInstaller
        for (session in installer.mySessions) runCatching { installer.abandonSession(session.sessionId) }
        state = "idle"
        message = null
        confirm = false
        working = false
        latest = null
    }

    /** Starts one piece of work, unless one is under way. */
    @Synchronized
    private fun begin(next: String): Boolean {
        if (working) return false
        working = true
        state = next
        message = null
        confirm = false
        return true
    }

    private fun fail(next: String, why: String?) {
        Log.w(TAG, "update: $next ${why.orEmpty()}")
        state = next
        message = why
        working = false
    }

    /** Reads <origin>/app/android/latest.json; the newer version, or null when this build is current. */
    private fun lookUp(origin: String): Latest? {
        val connection = open("/app/android/latest.json", origin)
        val body = try {
            if (connection.responseCode != 200) throw IllegalStateException("HTTP ${connection.responseCode}")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        val json = JSONObject(body)
        val version = json.getString("version")
        val apk = URL(URL(origin), json.getString("apk")).toString()
        if (!apk.startsWith(origin.trimEnd('/') + "/")) throw IllegalStateException("APK not on the origin")
        checkedAt = System.currentTimeMillis()
        val newer = Versions.INSTANCE.compare(BuildConfig.VERSION_NAME, version) < 0
        latest = if (newer) Latest(origin, version, apk) else null
        state = if (newer) "available" else "current"
        return latest
    }

    private fun open(path: String, origin: String? = null): HttpURLConnection {
        val url = if (origin == null) URL(path) else URL(origin.trimEnd('/') + path)
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "QallAndroid/${BuildConfig.VERSION_NAME} (update)")
        }
    }

    private fun notice(context: Context, title: String, text: String, intent: Intent) {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
        )
        NotificationManagerCompat.from(context).notify(NOTICE, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_qall)
            .setColor(ContextCompat.getColor(context, R.color.qall_purple))
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, NOTICE, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build())
    }
}
