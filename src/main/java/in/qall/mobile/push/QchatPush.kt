/*
 * Turns QChat pushes into notifications. A QChat push is marked qall_kind "qchat" and carries
 * title (the conversation), sender, body, url (the QChat page to open) and, optionally, image (a
 * picture's path on the web origin). Each conversation, keyed by its url, has one notification;
 * tapping it opens MainActivity on that page. A picture is fetched into cache/qchat/ and handed to
 * the notification as a QchatFileProvider content uri, which the system may read.
 */
package `in`.qall.mobile.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.firebase.messaging.RemoteMessage
import `in`.qall.mobile.MainActivity
import `in`.qall.mobile.R
import `in`.qall.mobile.bridge.BridgeValidation
import `in`.qall.mobile.phone.PhoneManager
import `in`.qall.mobile.store.AppPrefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** QChat message notifications. */
object QchatPush {
    private const val TAG = "QallPush"
    private const val CHANNEL = "qall_qchat"
    private const val ID = 1201
    private const val AUTHORITY = "in.qall.mobile.qchat.files"

    fun isQchat(data: Map<String, String>): Boolean = data["qall_kind"] == "qchat"

    /** Runs on the push thread, so the picture is fetched here. */
    fun onMessage(ctx: Context, message: RemoteMessage) {
        val data = message.data
        val url = data["url"]
        val sender = Person.Builder().setName(data["sender"]?.takeIf { it.isNotBlank() } ?: "QChat").build()
        val line = NotificationCompat.MessagingStyle.Message(data["body"].orEmpty(), System.currentTimeMillis(), sender)
        data["image"]?.let { picture(ctx, it) }?.let { (uri, type) -> line.setData(type, uri) }
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("You").build())
            .setConversationTitle(data["title"])
            .setGroupConversation(data["title"] != null)
            .addMessage(line)

        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "QChat messages", NotificationManager.IMPORTANCE_HIGH)
        )
        val tag = url ?: "qchat"
        val open = Intent(ctx, MainActivity::class.java).setAction("in.qall.mobile.OPEN_QCHAT")
            .putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        NotificationManagerCompat.from(ctx).notify(tag, ID, NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_qall)
            .setColor(ContextCompat.getColor(ctx, R.color.qall_purple))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setStyle(style)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, tag.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build())
    }

    /** A new push token: the state goes to the page again, which keeps QChat's subscription. */
    fun onNewToken(ctx: Context) {
        Handler(ctx.mainLooper).post { PhoneManager.emit() }
    }

    /** Whether Qall's main (web app) screen is in front of the user. */
    fun webAppOnScreen(ctx: Context): Boolean =
        PhoneManager.isAppInForeground() && PhoneManager.currentActivity() is MainActivity &&
            ctx.getSystemService(PowerManager::class.java)?.isInteractive == true

    /** Fetches a picture from the web origin into cache/qchat/: its content uri and type, or null. */
    private fun picture(ctx: Context, path: String): Pair<Uri, String>? {
        val origin = AppPrefs.INSTANCE.origin(ctx) ?: return null
        return try {
            val url = origin.trimEnd('/') + BridgeValidation.sitePath(path, "image")
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.instanceFollowRedirects = false
                CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
                val type = connection.contentType?.substringBefore(';')?.trim()
                if (connection.responseCode != 200 || type?.startsWith("image/") != true) return null
                val file = File(File(ctx.cacheDir, "qchat").apply { mkdirs() }, "%08x".format(path.hashCode()))
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                FileProvider.getUriForFile(ctx, AUTHORITY, file) to type
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "qchat picture: ${e.javaClass.simpleName}")
            null
        }
    }
}
