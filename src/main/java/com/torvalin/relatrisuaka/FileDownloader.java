/*
 * Downloads the FROM_URI resource to the TO_PATH file on the IntentService worker thread, one
 * request after another. A request ends with ERROR if the file exists and OVERWRITE is not set, if
 * the HTTP status is 400 or more, or if the MIME type is listed as unacceptable. Otherwise the
 * service sends DOWNLOADING, then one PROGRESS per buffer read, then DOWNLOADED, or CANCELLED once
 * onDestroy has set the shared stopped flag. An IOException deletes the target file and answers
 * ERROR with the exception text.
 */
package com.torvalin.relatrisuaka;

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

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another on a worker thread. Every
 * answer is a local broadcast that carries all the extras of its request.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

    /**
     * It is volatile because onDestroy writes it on the main thread while the copy loop reads it
     * on the worker thread.
     */
    private volatile boolean stopped; // set by onDestroy, ends the transfer in flight

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * Copying every request extra lets a receiver match an answer to its request, for example by
     * FROM_URI or TO_PATH.
     */
    private Intent answer(Intent request, String action) {
        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtras(request.getExtras());
        return bcast;
    }

    private void broadcastError(Intent request, String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, "com.torvalin.relatrisuaka.FileDownloader.broadcast.ERROR")
                .putExtra("com.torvalin.relatrisuaka.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String path = intent.getStringExtra("com.torvalin.relatrisuaka.extra.TO_PATH");
        File file = new File(path);
        // OVERWRITE defaults to false, and this check runs before any connection is opened.
        if (!intent.getBooleanExtra("com.torvalin.relatrisuaka.extra.OVERWRITE", false) && file.exists()) {
            // the file already there is kept
            broadcastError(intent, getString(R.string.file_exists, path));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.torvalin.relatrisuaka.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.torvalin.relatrisuaka.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int status = connection.getResponseCode();
            if (status >= 400) {
                broadcastError(intent, getString(R.string.http_error, status));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvalin.relatrisuaka.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, so "audio/mpeg; x=y" matches a
            // listed "audio/mpeg"; a missing header or a missing list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcastError(intent, getString(R.string.unacceptable_type, type));
                return;
            }
            // An unknown length comes back as -1 and is sent as 0, so a TOTAL_BYTES of 0 means the
            // size is not known.
            long totalBytes = Math.max(0, connection.getContentLengthLong());
            broadcastManager.sendBroadcast(answer(intent, "com.torvalin.relatrisuaka.FileDownloader.broadcast.DOWNLOADING"));
            long bytesSoFar = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The loop checks stopped before each read, so a stop takes effect only after the
                // read in progress returns. Each read of up to 8192 bytes sends one PROGRESS, so
                // 20000 bytes give at least three.
                while (!stopped && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    broadcastManager.sendBroadcast(answer(intent, "com.torvalin.relatrisuaka.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.torvalin.relatrisuaka.extra.PROGRESS_BYTES", bytesSoFar)
                            .putExtra("com.torvalin.relatrisuaka.extra.TOTAL_BYTES", totalBytes));
                }
            }
            // The streams are already closed here, so the partial file can be deleted.
            if (stopped) {
                // stopped during the transfer: the partial file goes
                file.delete();
                broadcastManager.sendBroadcast(answer(intent, "com.torvalin.relatrisuaka.FileDownloader.broadcast.CANCELLED"));
            } else {
                broadcastManager.sendBroadcast(answer(intent, "com.torvalin.relatrisuaka.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete(); // no partial file is left
            broadcastError(intent, String.valueOf(e));
        } finally {
            // This also runs on the early returns after the status and type checks.
            if (connection != null) connection.disconnect();
        }
    }
}
