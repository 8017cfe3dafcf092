/*
 * Shows the web app's exports as notifications, one per export id (the notification's tag). Export
 * pushes (qall_kind "export") and the page's export list (setExportProgress) both arrive as
 * BridgeValidation.ExportProgress values and are drawn the same way: progress while queued or
 * running, the error when failed, nothing once cancelled, and for a finished export with a file a
 * Download button. That button reaches ExportActionReceiver, and download hands the file to
 * AppDownloads, after which the export's notification goes away.
 */
package `in`.qall.mobile.downloads

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import `in`.qall.mobile.R
import `in`.qall.mobile.bridge.BridgeValidation
import `in`.qall.mobile.store.AppPrefs

/** Export progress and download notifications. */
object ExportNotifications {
    private const val TAG = "QallDownloads"
    private const val CHANNEL = "qall_exports"
    private const val ID = 1301

    /** The page's exports as last shown, with the status each was shown in. */
    private val listed = HashMap<String, String>()

    fun isExport(data: Map<String, String>): Boolean = data["qall_kind"] == "export"

    fun onPush(ctx: Context, data: Map<String, String>) {
        val export = try {
            BridgeValidation.exportPush(data, AppPrefs.INSTANCE.origin(ctx))
        } catch (e: BridgeValidation.Invalid) {
            Log.w(TAG, "export push refused: ${e.message}")
            null
        } ?: return
        show(ctx, export)
    }

    /**
     * The page's whole export list: each export is shown, a finished one only once, and one the
     * list no longer holds is taken down.
     */
    @Synchronized
    fun onProgress(ctx: Context, list: List<BridgeValidation.ExportProgress>) {
        val ids = list.map { it.id }.toSet()
        for (gone in listed.keys - ids) NotificationManagerCompat.from(ctx).cancel(gone, ID)
        listed.keys.retainAll(ids)
        for (export in list) {
            val settled = export.status == "done" || export.status == "failed"
            if (settled && listed[export.id] == export.status) continue
            listed[export.id] = export.status
            show(ctx, export)
        }
    }

    /** The Download button: starts the file's download and takes the export's notification down. */
    fun download(ctx: Context, export: String, url: String?, name: String?) {
        try {
            if (url != null) AppDownloads.enqueue(ctx, url, suggestedFileName = name)
            NotificationManagerCompat.from(ctx).cancel(export, ID)
        } catch (e: Exception) {
            Log.w(TAG, "export download: ${e.javaClass.simpleName}")
            post(ctx, export, builder(ctx, name ?: "Export").setContentText("The download couldn't start."))
        }
    }

    private fun show(ctx: Context, export: BridgeValidation.ExportProgress) {
        if (export.status == BridgeValidation.EXPORT_CANCELLED) {
            NotificationManagerCompat.from(ctx).cancel(export.id, ID)
            return
        }
        val b = builder(ctx, export.title.ifEmpty { "Export" })
            .setContentText(export.detail.ifEmpty { null })
        when (export.status) {
            "queued", "running" -> b.setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(export.total.toInt(), export.done.toInt(), export.total <= 0)
            "failed" -> b.setContentText(export.error ?: "The export failed.")
            else -> if (export.downloadUrl != null) {
                val intent = Intent(ctx, ExportActionReceiver::class.java)
                    .setAction(ExportActionReceiver.ACTION_DOWNLOAD)
                    .putExtra(ExportActionReceiver.EXTRA_EXPORT, export.id)
                    .putExtra(ExportActionReceiver.EXTRA_URL, export.downloadUrl)
                    .putExtra(ExportActionReceiver.EXTRA_NAME, export.fileName)
                val action = PendingIntent.getBroadcast(ctx, export.id.hashCode(), intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                b.setContentText(export.detail.ifEmpty { export.fileName ?: "Ready to download" })
                    .setContentIntent(action).addAction(0, "Download", action)
            }
        }
        post(ctx, export.id, b)
    }

    private fun builder(ctx: Context, title: String): NotificationCompat.Builder {
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Exports", NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_qall)
            .setColor(ContextCompat.getColor(ctx, R.color.qall_purple))
            .setContentTitle(title)
    }

    private fun post(ctx: Context, export: String, builder: NotificationCompat.Builder) =
        NotificationManagerCompat.from(ctx).notify(export, ID, builder.build())
}
