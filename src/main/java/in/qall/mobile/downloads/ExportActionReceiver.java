/*
 * Receives the export notification's download broadcast and passes its export, URL and name extras
 * to ExportNotifications.download.
 */
package in.qall.mobile.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the download action of the export notification.
 */
public final class ExportActionReceiver extends BroadcastReceiver {

    public static final String ACTION_DOWNLOAD =
            "in.qall.mobile.action.DOWNLOAD_EXPORT";
    public static final String EXTRA_EXPORT = "export";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_NAME = "name";

    @Override
    public void onReceive(Context context,
            Intent intent) {
        // Broadcasts carrying any other action are ignored, so this receiver acts only on the
        // download action.
        if (!ACTION_DOWNLOAD.equals(intent.getAction())) {
            return;
        }
        // Only the export extra is required; the URL and name extras are passed on even when
        // absent, as null.
        String export = intent.getStringExtra(EXTRA_EXPORT);
        if (export == null) {
            return;
        }
        ExportNotifications.INSTANCE.download(
                context,
                export,
                intent.getStringExtra(EXTRA_URL),
                intent.getStringExtra(EXTRA_NAME));
    }
}
