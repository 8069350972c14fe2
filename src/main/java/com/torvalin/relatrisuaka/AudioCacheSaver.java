package com.torvalin.relatrisuaka;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered for FILENAME to that file in the app's private files, on a
 * worker thread, and answers SAVED, CANCELLED or ERROR with FILENAME.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    private volatile boolean stopped; // set by onDestroy

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    static Notification savingNotification(Context context) {
        // shown while a cache file is written; the channel is created by AudioCacheService
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // started by startForegroundService, so it must show a notification of its own
        startForeground(R.id.audio_save_notification, savingNotification(this));
        String filename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = "com.torvalin.relatrisuaka.AudioCacheSaver.broadcast.ERROR";
        if (stopped) {
            action = "com.torvalin.relatrisuaka.AudioCacheSaver.broadcast.CANCELLED";
        } else if (cacheMap != null) {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cacheMap.writeTo(out);
                action = "com.torvalin.relatrisuaka.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // answered as ERROR
            }
        }
        stopForeground(true);

        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.torvalin.relatrisuaka.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
