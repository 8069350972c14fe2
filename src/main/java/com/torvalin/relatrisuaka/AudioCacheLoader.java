package com.torvalin.relatrisuaka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap on a worker thread and registers it
 * under that name before it answers LOADED. Every answer carries FILENAME and MERGE_AND_DELETE.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    private volatile boolean stopped; // set by onDestroy

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.torvalin.relatrisuaka.extra.MERGE_AND_DELETE", false);
        File file = getFileStreamPath(filename);
        String action;
        if (stopped) {
            action = "com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.CANCELLED";
        } else if ((mergeAndDelete && AudioCacheService.wasNotFound(this, filename)) || !file.exists()) {
            // an old file that was merged before is not read again
            action = "com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try (InputStream in = new FileInputStream(file)) {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(in));
                action = "com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | ClassNotFoundException e) {
                action = "com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.torvalin.relatrisuaka.extra.FILENAME", filename);
        bcast.putExtra("com.torvalin.relatrisuaka.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
