/*
 * Keeps one active AudioCacheMap of downloaded audio files and drives separate services that load
 * it, save it, update maps that are not active, and download files, sending them intents and
 * hearing back through local broadcasts. Callers act through onStartCommand actions or the bound
 * public methods, and receivers registered in onCreate turn worker broadcasts into item state
 * changes and re-broadcast them as AudioCache events. currentFilename, savingFilename,
 * loadingFilename and queuedFilename record which map is active and which file operations are in
 * flight, so a load asked for during a save of the same file waits until that save ends. Change
 * and save timestamps decide when the map is dirty. A counter of started downloads holds the
 * service in the foreground until the last one ends, which then saves a dirty map and leaves the
 * foreground.
 */
package com.torvalin.relatrisuaka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheOperations by passing each item query and update to the active cacheMap, and
 * returns empty or false values once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements CacheOperations {


    // listen for broadcasts
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The four receivers are non-null only between onCreate and onDestroy; the null checks in both
     * methods keep each one registered at most once.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Filename of the active cacheMap, empty until switchCache runs; download() stamps it into
     * each download intent, and FileDownloaderReceiver compares the returned value with it to tell
     * results for this map from results for another.
     */
    String currentFilename = "";
    /**
     * Empty string when idle, never left null after onCreate; saver broadcasts are handled only
     * when their FILENAME equals it.
     */
    private String savingFilename; // the file currently being saved
    /**
     * Empty when idle; startLoad refuses to start a second load of this same name, and loader
     * broadcasts other than LOADED are handled only when their FILENAME equals it.
     */
    private String loadingFilename; // the file currently being loaded
    /**
     * Set only when LOAD_CACHE names the file currently being saved; cleared when that load
     * starts, when its LOADED arrives, or when the save ends.
     */
    private String queuedFilename = ""; // the filename of a cache map that is queued to be loaded
    /**
     * Copied into lastSavedTime only when the matching SAVED arrives, so a save that is cancelled
     * or fails leaves the map dirty.
     */
    private long savingTime; // time the save in flight started
    /**
     * Set when the SAVED broadcast arrives, to the time that save started, so a change made while
     * it ran still compares as unsaved.
     */
    private long lastSavedTime; // time of last save
    /**
     * Raised by every item status change and by each applied load; isDirty compares it with
     * lastSavedTime. Example: change at 1000, save started at 1200, change at 1300, SAVED arrives,
     * lastSavedTime becomes 1200, and 1300 > 1200 keeps the map dirty.
     */
    private long lastChangedTime; // time of last change
    /**
     * Keys of downloads in flight; null rather than empty when there are none, which is why
     * isDownloading checks for null first. Being a set, tracking a key twice still leaves one
     * entry.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of startForeground calls for downloads not yet ended; every end path decrements it,
     * clamps it at zero, and at zero saves a dirty map and removes the notification.
     */
    private int foregroundCount;

    /**
     * Assigned in onCreate; every broadcast method and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so each progress update changes the one
     * download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Initial capacity given to every new AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }


    // the deleteCallback receives the result of deleting a cached file
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Handed to every map this service creates; turns a map's delete result into a DELETED
     * broadcast, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean status) {
            if (status) { // delete has successfully completed
                broadcastDeleted(key, path);
            } else { // unable to delete
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The active map. onCreate replaces it only when it is null or AudioCacheMap.defaultMap, and
     * onDestroy sets it to null, which is why the accessors below all check it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);


    /**
     * Adds or replaces the entry for filename, or removes it when cacheMap is null; null or empty
     * filenames are ignored. Example: after registering a map under "a", registerCacheMap("a",
     * null) makes getCacheMap("a") return null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // update the audioCacheMaps so they can be fetched by filename
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(filename, cacheMap);
                }
                else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }


    /**
     * Reads the boolean stored under "notfound_" plus the filename in the private preferences file
     * named AudioCacheService; returns false for an empty name or one never marked. filename must
     * not be null, since its length is read before any check.
     */
    static boolean wasNotFound(Context context, String filename) {
        // test to see if the file was not found previously
        if (filename.length() > 0) {
            SharedPreferences appSharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (appSharedPrefs != null) {
                return appSharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }


    /**
     * Writes the flag that wasNotFound reads; apply() writes to disk asynchronously, and nothing
     * in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        // note the file was not found
        if (filename != null && filename.length() > 0) {
            SharedPreferences appSharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (appSharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }


    /**
     * Returns null when the registry was never created, when the filename is null or empty, or
     * when nothing is registered under it; switchCache treats null as meaning the map must be
     * loaded from disk.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // fetches the registered cache map for the given filename, or null
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps != null) {
                cacheMap = audioCacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Optional outside listener that statusListener calls after broadcasting each change.
     */
    private CacheOperations.CacheStatusListener listener;
    /**
     * Attached to whichever map is active; each item state change marks the cache dirty, sends
     * STATUS_CHANGE with the state's enum name and the key, then calls listener when one is set.
     */
    private CacheOperations.CacheStatusListener statusListener = new CacheOperations.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemState state) {
            // Recording the time here is what makes isDirty true after any item change on the
            // active map.
            lastChangedTime = System.currentTimeMillis();

            // a cache item status has been updated
            Intent bcast = new Intent();
            bcast.setAction("com.torvalin.relatrisuaka.AudioCache.broadcast.STATUS_CHANGE");
            bcast.addCategory(Intent.CATEGORY_DEFAULT);

            bcast.putExtra("com.torvalin.relatrisuaka.extra.STATUS", state.name());
            bcast.putExtra("com.torvalin.relatrisuaka.extra.FILE", key);

            broadcastManager.sendBroadcast(bcast);

            if (listener != null) listener.onStatusChanged(key, state);
        }
    };

    /**
     * Each call adds one to foregroundCount; the fixed notification id means repeated calls
     * replace a single notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Clients that bind get a ServiceBinder holding this instance, through which they call the
     * public methods below directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Registers the receivers before any command is handled, because the worker services report
     * only through local broadcasts, and on Android O and later creates the low-importance
     * audio_cache channel that the notification builder names.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; on earlier versions the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The download notification is hidden on the lock screen and shows no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // set up new file cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }
        // The initial map gets statusListener here; maps taken from the registry get it in
        // switchCache or in the loader receiver.
        cacheMap.statusListener = statusListener;

        // create and register the fileDownloaderReceiver
        if (fileDownloaderReceiver == null) {
            // The five FileDownloader events handled by FileDownloaderReceiver. An intent that
            // carries categories matches only when the filter lists every one of them, hence the
            // DEFAULT category on each filter.
            IntentFilter downloaderFilter = new IntentFilter("com.torvalin.relatrisuaka.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.torvalin.relatrisuaka.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.torvalin.relatrisuaka.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.torvalin.relatrisuaka.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.torvalin.relatrisuaka.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }


        // create and register the saverReceiver to handle broadcasts from the AudioCacheSaver
        if (saverReceiver == null) {
            // The saver's three outcomes; each one ends the save in flight and may start a load
            // queued behind it.
            IntentFilter saverFilter = new IntentFilter("com.torvalin.relatrisuaka.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvalin.relatrisuaka.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvalin.relatrisuaka.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Empty marks no save in flight; startSaver compares keys against it.
                savingFilename = "";
            }
        }

        // create and register the loaderReceiver which handles broadcasts from the AudioCacheLoader
        if (loaderReceiver == null) {
            // The loader's four outcomes, handled by AudioCacheLoaderReceiver.
            IntentFilter loaderFilter = new IntentFilter("com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Empty marks no load in flight; startLoad compares keys against it.
                loadingFilename = "";
            }
        }

        // create and register the updaterReceiver to handle broadcasts from the AudioCacheUpdater
        if (updaterReceiver == null) {
            // Results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
            // that belong to a map other than the active one.
            IntentFilter updaterFilter = new IntentFilter("com.torvalin.relatrisuaka.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.torvalin.relatrisuaka.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.torvalin.relatrisuaka.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }


    /**
     * Dispatches on the intent action on the main thread; returning START_NOT_STICKY means the
     * system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle the requested action
        String action = intent.getAction();
        // START only brings the service up; onCreate has already registered the receivers, so
        // nothing more is done.
        if (action.equals("com.torvalin.relatrisuaka.AudioCache.action.START")) {
        } else

        if (action.equals("com.torvalin.relatrisuaka.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the active file; when both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // completed save; without it the save starts unless that filename is already being
            // saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.torvalin.relatrisuaka.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else

        if (action.equals("com.torvalin.relatrisuaka.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the active file as SAVE_CACHE.
            String filename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Three cases: a different file becomes active; the active file, while it is being
            // saved, is queued; otherwise the active file is read again now. Example: active "a"
            // while "a" is saving, LOAD_CACHE "a" sets queuedFilename to "a", and the saver
            // receiver starts that load when the save ends.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                // Looked up before switchCache, which registers a fresh map for an unknown file
                // and would make this lookup succeed.
                boolean registered = (getCacheMap(filename) != null);
                // a registered map becomes active at once; otherwise a fresh one does and the file loads
                switchCache(filename, false);
                // A fresh map gets its LOADED later from the loader receiver, once its load
                // finishes.
                if (registered) broadcastLoaded(filename);
            } else if (filename != null && filename.equals(savingFilename)) {
                // read back once its save has finished
                queuedFilename = filename;
            } else {
                // Also reached with a null or empty filename, which startLoad ignores; a load of a
                // file already loading is ignored too.
                startLoad(filename);
            }
        } else

        if (action.equals("com.torvalin.relatrisuaka.AudioCache.action.SET_ITEM")) {
            // STATUS must be the exact name of a CacheItemState constant, since valueOf is
            // case-sensitive and throws on any other text.
            String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FROM_URI");
            String status = intent.getStringExtra("com.torvalin.relatrisuaka.extra.STATUS");
            if (key != null && key.length() > 0 && status != null) {
                try {
                    setItemState(key, CacheItem.CacheItemState.valueOf(status));
                } catch (IllegalArgumentException e) {
                    // not a state: nothing changes
                }
            }
        } else

        if (action.equals("com.torvalin.relatrisuaka.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE here becomes download's force flag, which skips the already-cached check;
            // the intent sent on to FileDownloader still carries OVERWRITE false.
            String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FROM_URI");
            boolean replaceCache = intent.getBooleanExtra("com.torvalin.relatrisuaka.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvalin.relatrisuaka.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.relatrisuaka.extra.AUTOPLAY_INTENT");
            download(key, replaceCache, autoplay, autoplayIntent);
        } else

        if (action.equals("com.torvalin.relatrisuaka.AudioCache.action.DELETE")) {
            // The boolean result of deleteCache is dropped; the outcome reaches listeners only
            // through the DELETED or ERROR broadcasts.
            String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FROM_URI");
            deleteCache(key);
        }

        return Service.START_NOT_STICKY; // don't restart if the service is terminated
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers first, so worker results that arrive later are not handled, then
     * asks for a final save of a dirty map before detaching it.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the current cache if it has changed
        saveCurrent();

        // unset reference parents
        if (cacheMap != null) {
            // After this the map, which may stay in the static registry, no longer calls back into
            // this service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    /**
     * Saves the active map under currentFilename only when dirty; an empty currentFilename, or a
     * save of it already in flight, makes startSaver do nothing.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save start counts as
     * saved. Both times start at zero, so the map stays clean until its first change.
     */
    private boolean isDirty() {
        return lastChangedTime > lastSavedTime;
    }


    /**
     * Built once and reused, so text and progress set by earlier calls persist; download() sets
     * the text to empty each time it enters the foreground, and PROGRESS events set both.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // gets a notification builder used for showing the download progress
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Creates the set on first use; isDownloading then reports the key until one of the end
     * handlers removes it.
     */
    private void trackDownload(String key) {
        // keeps track of pending downloads
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }


    /**
     * Saves the active map under key even when key differs from currentFilename, which also
     * registers the active map under that key.
     */
    final void saveCache(String key) {
        // saves the currently active cacheMap to disk
        startSaver(key, cacheMap);
    }


    /**
     * Ignores a null or empty key, a null map, and a key already being saved. Otherwise registers
     * the map under key, records savingFilename and savingTime, and starts AudioCacheSaver; the
     * intent carries only the filename, and the map was registered under that name just before.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        // start the service that saves a cacheMap to disk
        if (key != null && key.length() > 0 && cacheMap != null) {
            if (!key.equals(savingFilename)) { // not currently being saved
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(key, cacheMap);
                // extras
                saverIntent.putExtra("com.torvalin.relatrisuaka.extra.FILENAME", key);
                savingFilename = key;
                // Stamped before the saver starts, so any change made while it runs is later than
                // lastSavedTime once SAVED sets it.
                savingTime = System.currentTimeMillis();

                // From Android O the started service must call startForeground soon after
                // starting; ContextCompat uses plain startService on earlier versions.
                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
                return;
            }
        }
    }


    /**
     * Starts AudioCacheLoader unless this key is the load already in flight; it changes neither
     * currentFilename nor the active map, which are updated when LOADED arrives.
     */
    final void startLoad(String key) {
        // start the service that loads the cache for the given key
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFilename)) { // not currently being loaded
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                // extras
                loaderIntent.putExtra("com.torvalin.relatrisuaka.extra.FILENAME", key);

                loadingFilename = key;
                startService(loaderIntent);
                // A started queued load leaves the queue, so the saver receiver does not start it
                // a second time.
                if (key.equals(queuedFilename)) queuedFilename = "";
                return;
            }
        }
    }


    /**
     * Makes key the active file. A registered map is reused at once, with this service's listeners
     * attached and, when mergeOldFiles is set, the outgoing map's items merged into it; an
     * unregistered key gets an empty map, registered now and filled by an asynchronous load.
     */
    final void switchCache(String key, boolean mergeOldFiles) {
        // switch to the cache for a given key
        // checks the static audioCacheMaps to see if it is already loaded
        AudioCacheMap map = getCacheMap(key);
        // Example: switching from "a" to unregistered "b" activates an empty map for "b" and
        // starts loading; when LOADED for "b" calls switchCache("b", true), any different map
        // registered under "b" by then takes in the interim map's items.
        if (map == null) {
            // start loading map asynchronously
            // fetch previous cache and clear current
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cacheMap.statusListener = statusListener;

            registerCacheMap(key, cacheMap);
            // startLoad skips a key already loading, so switching to the same file twice does not
            // start a second load.
            startLoad(key);
        } else {
            map.deleteListener = deleteCallback;
            map.statusListener = statusListener;

            if (mergeOldFiles) {
                // add each item from the current cache to the new cache
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        // Set in both branches after the map is chosen, so downloads started afterwards carry the
        // new filename.
        currentFilename = key;
    }


    /**
     * This and the three setters below do nothing once onDestroy has set cacheMap to null.
     */
    public final void setItemState(String key, CacheItem.CacheItemState state) {
        if (cacheMap != null) cacheMap.setState(key, state);
    }


    public final void updateItemState(String key, int length, CacheItem.CacheItemState state) {
        if (cacheMap != null) cacheMap.updateState(key, length, state);
    }


    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) cacheMap.setFlag(key, flag);
    }


    public final void setDownloadProgress(String key, int bytesDownloaded) {
        if (cacheMap != null) cacheMap.setProgress(key, bytesDownloaded);
    }


    /**
     * Shorthand for download with no force, no autoplay and no autoplay intent.
     */
    public final boolean downloadCache(String key) {
        return download(key, false, false, null);
    }


    /**
     * Returns true when the key is already downloading, when a cached file still exists on disk,
     * or when a new download was started; returns false with no map, a null or empty key, or
     * storage unavailable while the file is not present.
     */
    public final boolean download(final String key, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // queues a file for download
        boolean queued = false;
        // Checked before the other tests, so a repeated request never starts a second download or
        // raises foregroundCount twice; a null key gives false here.
        if (isDownloading(key)) {
            return true;
        }

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // A cached entry whose file no longer exists falls through and is downloaded
                // again.
                if (!force && cacheMap.isCached(key)) { // already cached
                    String path = cacheMap.getPath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        // A file found on disk is marked READY, which also counts as a change for
                        // isDirty through statusListener.
                        cacheMap.setState(key, CacheItem.CacheItemState.READY);
                        broadcastAlreadyInCache(key, path);
                        queued = true;
                    }
                }

                // QUEUED is set before the downloader starts, so the state reads QUEUED until its
                // DOWNLOADING broadcast arrives.
                if (!queued && StorageUtils.isAvailable()) { // storage is available
                    cacheMap.setState(key, CacheItem.CacheItemState.QUEUED);

                    // start the downloader service
                    final File cacheDir = new File(cacheMap.getDirectory());
                    // mkdirs returns false when the directory already exists, so its result is not
                    // a failure signal and the code goes on.
                    cacheDir.mkdirs();
                    // The new path is stored in the map first, and the intent below reads it back
                    // from the map.
                    String path = cacheMap.createPath(key);

                    cacheMap.setPath(key, path);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.torvalin.relatrisuaka.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.torvalin.relatrisuaka.extra.TO_PATH", cacheMap.getPath(key));
                    // Only audio responses are asked for, and HTML is listed as unacceptable
                    // below.
                    downloadIntent.putExtra("com.torvalin.relatrisuaka.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.torvalin.relatrisuaka.extra.AUTOPLAY", autoplay);
                    downloadIntent.putExtra("com.torvalin.relatrisuaka.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.torvalin.relatrisuaka.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.torvalin.relatrisuaka.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // Even when force was set, the downloader is told not to overwrite an existing
                    // file.
                    downloadIntent.putExtra("com.torvalin.relatrisuaka.extra.OVERWRITE", false); // don't overwrite existing files
                    // unacceptable MIME types
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.torvalin.relatrisuaka.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // Shown only for a tracked download, whose end lowers foregroundCount again.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // Foreground is entered before the downloader starts and the key is tracked
                    // right after, so an end event can find it with isDownloading and lower
                    // foregroundCount.
                    startService(downloadIntent);
                    trackDownload(key);
                    queued = true;
                }
            }
        }

        return queued;
    }


    /**
     * Returns CacheItem.empty() instead of null when no map is active.
     */
    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean isItemKnown(String key) {
        return cacheMap != null && cacheMap.isKnown(key);
    }

    public final boolean isItemCached(String key) {
        // checks if an item is cached
        return cacheMap != null && cacheMap.isCached(key);
    }


    /**
     * These getters return an empty string rather than null when no map is active.
     */
    public final String getItemPath(String key) {
        return (cacheMap != null ? cacheMap.getPath(key) : "");
    }


    public final String getItemKey(String key) {
        return (cacheMap != null ? cacheMap.getKey(key) : "");
    }


    public final String getCacheDirectory() {
        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }


    /**
     * Returns true once a delete is started, or when a cached item's file is already gone or its
     * path is empty; false with no map, an empty key, unavailable storage or an uncached item. The
     * delete result arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(final String key) {
        // deletes a cached file
        final String path;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (StorageUtils.isAvailable()) {
                if (cacheMap.isCached(key)) {
                    path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // start a task to delete the file
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean result)
                                {
                                    // On success the flag is cleared and the item returns to
                                    // READY, the same reset a missing file gets below.
                                    if (result) {
                                        cacheMap.setFlag(key, false);
                                        cacheMap.setState(key, CacheItem.CacheItemState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file is already gone: the entry is reset with no DELETED
                            // broadcast.
                            cacheMap.setFlag(key, false);
                            cacheMap.setState(key, CacheItem.CacheItemState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * False for a null key or when no downloads are tracked.
     */
    final boolean isDownloading(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }




    /**
     * Handles FileDownloader events. An event is applied to the active map when its cache filename
     * is the active one or when the active map already knows its key; a finished, cancelled or
     * failed download is removed from pendingDownloads and may end the foreground state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheMapFilename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.AUDIO_CACHE_FILENAME");
            // A missing filename counts as not current, so only keys already known to the active
            // map are handled.
            boolean currentCacheMap = (cacheMapFilename != null && cacheMapFilename.equals(currentFilename));

            if ("com.torvalin.relatrisuaka.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCacheMap || cacheMap.isKnown(key)) {
                        String path = intent.getStringExtra("com.torvalin.relatrisuaka.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADING);
                        // Tracks the key again; the set holds each key once, so this is harmless
                        // for a key download() already tracked.
                        trackDownload(key);

                        Intent bcast = new Intent();
                        bcast.setAction("com.torvalin.relatrisuaka.AudioCache.broadcast.DOWNLOADING");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        bcast.putExtra("com.torvalin.relatrisuaka.extra.FROM_URI", key);
                        bcast.putExtra("com.torvalin.relatrisuaka.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(bcast);
                    }
                }
            }
            // DOWNLOADED sets the flag and state on the active map, fires autoplay, clears the
            // key, and broadcasts before possibly leaving the foreground.
            if ("com.torvalin.relatrisuaka.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCacheMap || cacheMap.isKnown(key)) {
                        String path = intent.getStringExtra("com.torvalin.relatrisuaka.extra.TO_PATH");
                        cacheMap.setFlag(key, true); // mark this file
                        cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.torvalin.relatrisuaka.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.relatrisuaka.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // swallowed so the bookkeeping below still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Read before the key is removed, since isDownloading would be false
                        // afterwards. Example: two tracked downloads, foregroundCount 2; the first
                        // DOWNLOADED lowers it to 1, the second to 0, which saves a dirty map and
                        // leaves the foreground.
                        boolean reduceForegroundCount = (currentCacheMap || isDownloading(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // Set to null when empty, matching the null check in
                                // isDownloading.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (reduceForegroundCount) {
                            foregroundCount--;
                            // Clamped at zero so an end event with no matching start cannot drive
                            // the count below zero.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A result for another map is passed to AudioCacheUpdater with the original
                    // extras plus cache filename, key and path; this runs even when the block
                    // above also handled a key the active map knows. The updater's reply is
                    // handled by AudioCacheUpdaterReceiver.
                    if (!currentCacheMap) {
                        String path = intent.getStringExtra("com.torvalin.relatrisuaka.extra.TO_PATH");
                        // attempt to update an alternative cache without loading it in the foreground
                        if (cacheMapFilename != null && !cacheMapFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // attempt to update another cache
                            Intent updateIntent = new Intent("com.torvalin.relatrisuaka.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.torvalin.relatrisuaka.extra.AUDIO_CACHE_FILENAME", cacheMapFilename);
                            updateIntent.putExtra("com.torvalin.relatrisuaka.extra.KEY", key);
                            updateIntent.putExtra("com.torvalin.relatrisuaka.extra.PATH", path);

                            // Started as a foreground service, so from Android O it has to call
                            // startForeground soon after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.torvalin.relatrisuaka.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only refreshes the notification; no item state changes.
                String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCacheMap || cacheMap.isKnown(key)) {
                        long bytesSoFar = intent.getLongExtra("com.torvalin.relatrisuaka.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.torvalin.relatrisuaka.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.torvalin.relatrisuaka.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Takes the text after the last forward slash or, failing that, the
                            // last backslash. Example: "/data/cache/song.mp3" gives "song.mp3"; a
                            // path with neither separator is shown whole.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) slash = path.lastIndexOf('\\');
                            if (slash >= 0) {
                                filename = path.substring(slash + 1);
                            } else {
                                filename = path;
                            }
                        }

                        // Missing byte counts default to 0, and both counts are cast to int for
                        // setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)bytesSoFar, false)
                                .build();

                        // Reusing the foreground id updates that notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.torvalin.relatrisuaka.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // CANCELLED ends the download like DOWNLOADED, but with no autoplay and no
                // DOWNLOADED broadcast.
                String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCacheMap || cacheMap.isKnown(key)) {
                        cacheMap.setState(key, CacheItem.CacheItemState.CANCELLED);

                        boolean reduceForegroundCount = (currentCacheMap || isDownloading(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (reduceForegroundCount) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.torvalin.relatrisuaka.FileDownloader.broadcast.ERROR".equals(action)) {
                // Broadcasts the downloader's message when there is one, otherwise the generic
                // error with an empty FILE, then ends the download as the other cases do.
                String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCacheMap || cacheMap.isKnown(key)) {
                        cacheMap.setState(key, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.torvalin.relatrisuaka.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }

                        boolean reduceForegroundCount = (currentCacheMap || isDownloading(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (reduceForegroundCount) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Applies loader results. A MERGE_AND_DELETE load folds another cache file's map into the
     * active one and deletes that file; a plain load is applied only if its file is still the
     * active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheMapFilename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME");
                if (cacheMapFilename != null && cacheMapFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.torvalin.relatrisuaka.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean loaded = false;

                        // A merge load naming the active file is skipped, so a map is never merged
                        // with itself this way.
                        if (cacheMapFilename != null && cacheMapFilename.length() > 0 && !cacheMapFilename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = getCacheMap(cacheMapFilename);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = deleteCallback;
                                loadedMap.statusListener = statusListener;

                                // The active map's items are merged into the loaded map, which
                                // then becomes active and is registered under the active filename.
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                                registerCacheMap(currentFilename, cacheMap);

                                // delete the cache file
                                File file = getFileStreamPath(cacheMapFilename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // the result of the delete is ignored
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result)
                                        {
                                        }
                                    }).execute(path);
                                }

                                // remember that the old cache file has been merged
                                markNotFound(AudioCacheService.this, cacheMapFilename);
                                // The old name is dropped from the registry, so it no longer
                                // resolves to the map now registered under currentFilename.
                                if (cacheMapFilename != null && cacheMapFilename.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(cacheMapFilename);
                                }

                                loaded = true;
                            }
                        }

                        // Marked changed so the merged map counts as dirty and is written under
                        // the active filename by the next save of changes.
                        if (loaded) {
                            // mark the current cache as changed
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(cacheMapFilename);
                        }
                    } else {
                        // A plain load is applied only when it is for the active file; a load for
                        // a file switched away from only ends that load.
                        if (cacheMapFilename.equals(currentFilename)) {

                            // switchCache with merging picks up the map registered for this file
                            // and merges in whatever the interim map gathered since the switch.
                            switchCache(cacheMapFilename, true);

                            // Clearing the queue stops the saver receiver from loading this file
                            // again.
                            if (cacheMapFilename.equals(queuedFilename)) queuedFilename = "";
                            // mark the current cache as changed
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(cacheMapFilename);
                            loadingFilename = "";
                        } else if (cacheMapFilename.equals(loadingFilename)) {
                            // the loader registered the map already; a later load may start it
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight can be cancelled; LOAD-related CANCELLED uses the same
                // broadcast as a cancelled save.
                String cacheMapFilename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME");
                if (cacheMapFilename != null && cacheMapFilename.equals(loadingFilename)) {
                    broadcastCancelled(cacheMapFilename);
                    loadingFilename = "";
                }
            } else if ("com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load, the missing old file is marked so wasNotFound reports it
                // later; for a plain load of the in-flight file, a generic error is broadcast and
                // the active map stays as it is.
                String cacheMapFilename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torvalin.relatrisuaka.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheMapFilename);
                } else {
                    if (cacheMapFilename != null && cacheMapFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.torvalin.relatrisuaka.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // A plain load error for the in-flight file broadcasts a generic error and ends
                // the load.
                String cacheMapFilename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torvalin.relatrisuaka.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {

                } else if (cacheMapFilename != null && cacheMapFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }


    /**
     * Sent both for an immediate switch to a registered map and for a finished load.
     */
    final void broadcastLoaded(String key) {
        Intent bcast = new Intent();
        bcast.setAction("com.torvalin.relatrisuaka.AudioCache.broadcast.LOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra("com.torvalin.relatrisuaka.extra.FILENAME", key);

        broadcastManager.sendBroadcast(bcast);
    }


    /**
     * Used for cancelled loads and cancelled saves alike; the broadcast carries only the filename,
     * so listeners cannot tell the two apart from it.
     */
    final void broadcastCancelled(String filename) {
        Intent bcast = new Intent();
        bcast.setAction("com.torvalin.relatrisuaka.AudioCache.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra("com.torvalin.relatrisuaka.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(bcast);
    }


    /**
     * Sent when download finds the file already on disk, in place of starting a new download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent bcast = new Intent();
        bcast.setAction("com.torvalin.relatrisuaka.AudioCache.broadcast.ALREADY_IN_CACHE");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra("com.torvalin.relatrisuaka.extra.FROM_URI", key);
        bcast.putExtra("com.torvalin.relatrisuaka.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(bcast);
    }


    /**
     * Sent by both the downloader receiver and the updater receiver once a download ends well.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent bcast = new Intent();
        bcast.setAction("com.torvalin.relatrisuaka.AudioCache.broadcast.DOWNLOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra("com.torvalin.relatrisuaka.extra.FROM_URI", key);
        bcast.putExtra("com.torvalin.relatrisuaka.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(bcast);
    }


    final void broadcastDeleted(String key, String path) {
        Intent bcast = new Intent();
        bcast.setAction("com.torvalin.relatrisuaka.AudioCache.broadcast.DELETED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra("com.torvalin.relatrisuaka.extra.FROM_URI", key);
        bcast.putExtra("com.torvalin.relatrisuaka.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(bcast);
    }


    /**
     * Shares the ERROR action with broadcastErrorMessage, but carries an empty FILE and no
     * ERROR_MESSAGE.
     */
    final void broadcastError() {
        // a generic error, meaning some failure has occurred
        Intent bcast = new Intent();
        bcast.setAction("com.torvalin.relatrisuaka.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra("com.torvalin.relatrisuaka.extra.FILE", "");

        broadcastManager.sendBroadcast(bcast);
    }


    /**
     * Used for delete failures and downloader errors that come with a message.
     */
    final void broadcastErrorMessage(String key, String message) {
        // an error with a message for the given key
        Intent bcast = new Intent();
        bcast.setAction("com.torvalin.relatrisuaka.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);

        bcast.putExtra("com.torvalin.relatrisuaka.extra.ERROR_MESSAGE", message);
        bcast.putExtra("com.torvalin.relatrisuaka.extra.FILE", key);

        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Each of the three outcomes is handled only when it names the file in savingFilename; each
     * ends the save and starts any load queued behind it, and only SAVED moves lastSavedTime
     * forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torvalin.relatrisuaka.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // the currently active cache was saved
                String filename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME");
                // Results that name any other file are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // updated the lastSavedTime
                    lastSavedTime = savingTime;

                    Intent bcast = new Intent();
                    bcast.setAction("com.torvalin.relatrisuaka.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);

                    bcast.putExtra("com.torvalin.relatrisuaka.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(bcast);
                    // Cleared before the queued load starts, so a later LOAD_CACHE for this file
                    // is not queued again.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // load the cache that was previously queued
                        startLoad(queuedFilename);
                        // startLoad already clears the queue when it starts that load; this also
                        // clears it when startLoad skips a file that is already loading.
                        queuedFilename = "";
                    }
                }

            }
            else if ("com.torvalin.relatrisuaka.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // saving the currently active cache was cancelled
                String filename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // load the cache that was previously queued
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.torvalin.relatrisuaka.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // the currently active cache could not be saved - an error occurred
                String filename = intent.getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcast the error message
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // load the cache that was previously queued
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads whose results went to AudioCacheUpdater; it leaves the active map
     * untouched and handles autoplay, pendingDownloads, foregroundCount and the DOWNLOADED
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torvalin.relatrisuaka.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.torvalin.relatrisuaka.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.torvalin.relatrisuaka.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.relatrisuaka.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Only a tracked key lowers the count here, since these results came from the
                    // path where the download's map was not the active one.
                    boolean reduceForegroundCount = isDownloading(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    if (reduceForegroundCount) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.torvalin.relatrisuaka.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.KEY");
                if (key != null && key.length() > 0) {

                    // A cancelled update sends no broadcast; it only clears the key and may end
                    // the foreground state.
                    boolean reduceForegroundCount = (isDownloading(key));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (reduceForegroundCount) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.torvalin.relatrisuaka.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.torvalin.relatrisuaka.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Handled like CANCELLED, with no error broadcast.
                    boolean reduceForegroundCount = (isDownloading(key));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (reduceForegroundCount) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
