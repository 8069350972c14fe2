package com.torvalin.relatrisuaka;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which need not be the
 * active one, and writes that file. Its answers carry the request's extras.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

    private volatile boolean stopped; // set by onDestroy

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // started by startForegroundService, so it must show a notification of its own
        startForeground(R.id.audio_save_notification, AudioCacheSaver.savingNotification(this));
        String filename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.KEY");
        String action = "com.torvalin.relatrisuaka.AudioCacheUpdater.broadcast.ERROR";
        if (stopped) {
            action = "com.torvalin.relatrisuaka.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                // the registered map of that file, else the one in the file, else a new one
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                File file = getFileStreamPath(filename);
                if (cacheMap == null && file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        cacheMap = AudioCacheMap.readFrom(in);
                    }
                }
                if (cacheMap == null) cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                cacheMap.setPath(key, intent.getStringExtra("com.torvalin.relatrisuaka.extra.PATH"));
                cacheMap.setFlag(key, true);
                cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    cacheMap.writeTo(out);
                }
                action = "com.torvalin.relatrisuaka.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | ClassNotFoundException e) {
                // answered as ERROR
            }
        }
        stopForeground(true);

        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
