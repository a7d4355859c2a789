/*
 * Streams one HTTP download per intent into a file on the IntentService worker thread and
 * announces each stage with local broadcasts that copy the request's extras. DOWNLOADING comes
 * first, PROGRESS during the copy, then exactly one of DOWNLOADED, CANCELLED or ERROR. onDestroy
 * sets the stopped flag on the main thread, and the copy loop checks it between reads, which is
 * how a destroyed service ends a transfer early. Non-2xx responses and refused MIME types are
 * raised as IOExceptions, so every failure goes through the same delete-and-report path.
 */
package com.elreza.animewallpaper1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH. Every broadcast carries the request's
 * extras. A download stopped midway, when the service is destroyed, deletes the part.
 */
public class FileDownloader extends IntentService {
    public static final String EXTRA_FROM_URI = "com.elreza.animewallpaper1.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.elreza.animewallpaper1.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.elreza.animewallpaper1.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elreza.animewallpaper1.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.elreza.animewallpaper1.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.elreza.animewallpaper1.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.elreza.animewallpaper1.extra.TOTAL_BYTES";
    public static final String BROADCAST_DOWNLOADED = "com.elreza.animewallpaper1.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.elreza.animewallpaper1.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.elreza.animewallpaper1.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.elreza.animewallpaper1.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.elreza.animewallpaper1.FileDownloader.broadcast.ERROR";
    /**
     * Progress is reported each time this many more bytes have arrived, and at the end.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * The flag is volatile so the worker thread sees the write made by onDestroy on the main
     * thread.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // The flag is set before super.onDestroy quits the worker looper; a handleIntent that is
        // already running continues until the loop checks it.
        stopped = true;
        super.onDestroy();
    }

    private Intent event(Intent request, String action) {
        // Copying the request's extras lets receivers match a broadcast to its URL and path, as
        // the tests do with EXTRA_FROM_URI and EXTRA_TO_PATH.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // DOWNLOADING is sent before connecting, so it goes out even when the connection then
        // fails.
        send(event(intent, BROADCAST_DOWNLOADING));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode carries out the request; a 404, for example, becomes the message
            // "HTTP 404" followed by the server's reason phrase.
            int code = connection.getResponseCode();
            if(code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if(type != null && refused != null) {
                // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // so refused entries must be lower case to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if(refused.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType);
            }
            // getContentLength gives -1 when the length is unknown; then progress never equals
            // total, and progress is reported only in steps, with no final report.
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            // count starts at 0, so a service stopped before the first read counts as cancelled.
            int count = 0;
            // Both streams close before the outcome is decided, so the file is complete, or free
            // to delete, when the last broadcast goes out.
            try(InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                while(!stopped && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Reads bring at most 8192 bytes each; with total 150000, reports follow the
                    // reads that first reach 65536 and 131072 bytes, then one at exactly 150000.
                    if(progress - reported >= PROGRESS_STEP || progress == total) {
                        reported = progress;
                        send(event(intent, BROADCAST_PROGRESS)
                                .putExtra(EXTRA_PROGRESS_BYTES, progress)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // Only a loop left because the service was stopped ends before read returns -1.
            if(count >= 0) {
                file.delete();
                send(event(intent, BROADCAST_CANCELLED));
            }
            else
                send(event(intent, BROADCAST_DOWNLOADED));
        }
        catch(IOException e) {
            // Any failure deletes whatever is at the target path; the broadcast carries the
            // exception's message, which may be null.
            file.delete();
            send(event(intent, BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
        finally {
            // Disconnecting in finally releases the connection on every outcome.
            if(connection != null)
                connection.disconnect();
        }
    }
}
