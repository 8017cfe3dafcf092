/*
 * Stand-in for what Android's download service answers and Robolectric's DownloadManager shadow
 * doesn't: a new download starts out pending, a query answers with every column the app reads (the
 * shadow's rows have no last-modified time or media type), and the downloads provider
 * (content://downloads/all_downloads/ID) opens a finished download's file. The transfer itself is
 * the host's part: whoever plays it sets the request's status and sizes (ShadowRequest) and puts
 * the file at the request's destination. Registered for Robolectric in robolectric.properties.
 */
package standin;

import static android.app.DownloadManager.*;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class SystemDownloads extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(Request request) {
        long id = super.enqueue(request);
        ((ShadowRequest) Shadow.extract(request)).setStatus(STATUS_PENDING);
        Robolectric.setupContentProvider(Files.class, "downloads");
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(Query query) {
        MatrixCursor rows = new MatrixCursor(new String[] {COLUMN_ID, COLUMN_STATUS, COLUMN_REASON,
                COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES, COLUMN_LAST_MODIFIED_TIMESTAMP,
                COLUMN_LOCAL_URI, COLUMN_MEDIA_TYPE, COLUMN_TITLE, COLUMN_URI});
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            ShadowRequest r = request(id);
            if (r == null) continue;
            rows.addRow(new Object[] {id, r.getStatus(), 0, r.getBytesSoFar(), r.getTotalSize(),
                    file(r).lastModified(), r.getDestination(), r.getMimeType(), r.getTitle(), r.getUri()});
        }
        return rows;
    }

    private ShadowRequest request(long id) {
        Request request = getRequest(id);
        return request == null ? null : Shadow.extract(request);
    }

    private static File file(ShadowRequest request) {
        return new File(request.getDestination().getPath());
    }

    /** The downloads provider: a download's file, read-only. */
    public static class Files extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            SystemDownloads downloads = Shadow.extract(getContext().getSystemService(DownloadManager.class));
            ShadowRequest request = downloads.request(ContentUris.parseId(uri));
            if (request == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file(request), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
