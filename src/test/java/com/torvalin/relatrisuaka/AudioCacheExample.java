/*
 * Drives the cache services under Robolectric the way Android would. run splits the "intents"
 * property into steps, and intent turns each step into a service intent. deliver starts every
 * queued intent on one instance per class, then pumps the main looper and waits on IntentService
 * workers and AsyncTasks until nothing is left running. listen prints each local answer and
 * records which service sent it, so deliver can return early ahead of a stop step.
 */
package com.torvalin.relatrisuaka;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, run by the README's command. Robolectric stands in for Android, and this class does
 * the host's part: it sends the steps of the "intents" property, delivers each service intent
 * that the code starts to its service, prints every local broadcast and autoplay intent, and at
 * the end prints each FROM_URI's item through the bound service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    private static final String PACKAGE = "com.torvalin.relatrisuaka.";

    // every answer of the services
    private static final String[] ANSWERS = {
            "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.ERROR",
            "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.STATUS_CHANGE",
            "AudioCacheLoader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.ERROR",
            "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.LOADED",
            "AudioCacheSaver.broadcast.CANCELLED", "AudioCacheSaver.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED",
            "AudioCacheUpdater.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.ERROR", "AudioCacheUpdater.broadcast.SAVED",
            "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.DOWNLOADED",
            "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS"};

    /**
     * Every answer in arrival order, kept across run calls until a caller clears it.
     */
    final List<Intent> answers = new ArrayList<Intent>();
    /**
     * Holds the name before the first '.', such as FileDownloader; each deliver clears it.
     */
    private final Set<String> answeredBy = new HashSet<String>(); // services that answered in this step
    /**
     * The running instance of each service class; a stop step or a self-stopped IntentService
     * removes its entry.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<Class<? extends Service>, ServiceController<? extends Service>>();
    /**
     * The start id last given to each class, compared with the id its IntentService passes to
     * stopSelf.
     */
    private final Map<Class<? extends Service>, Integer> lastStartIds = new HashMap<Class<? extends Service>, Integer>();
    /**
     * FROM_URI values in first-seen order without duplicates, for the final printout.
     */
    private final Set<String> keys = new LinkedHashSet<String>();
    /**
     * Shared by all classes, so ids run 1, 2, 3 in start order whatever the service.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        listen().run(System.getProperty("intents", ""));
        CacheOperations operations = bind();
        for (String key : keys) {
            System.out.println(key + ": known=" + operations.isItemKnown(key) + " cached=" + operations.isItemCached(key)
                    + " state=" + operations.getItem(key).state + " path=" + operations.getItemPath(key));
        }
    }

    AudioCacheExample listen() {
        // Mounted external storage makes StorageUtils.isAvailable return true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : ANSWERS) {
            filter.addAction(PACKAGE + action);
        }
        // Every answer carries CATEGORY_DEFAULT, and an intent matches a filter only if the filter
        // lists each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(PACKAGE.length());
                answers.add(intent);
                // "FileDownloader.broadcast.PROGRESS" yields "FileDownloader", which deliver
                // compares with a class's simple name. AudioCacheService answers as "AudioCache",
                // so a stop of that service never ends a deliver early.
                answeredBy.add(action.substring(0, action.indexOf('.')));
                System.out.println(action + " " + extras(intent));
            }
        }, filter);
        // A PendingIntent from getBroadcast sends an ordinary broadcast that the local manager
        // does not see, so this receiver is registered on the application.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("autoplay " + intent.getAction());
            }
        }, new IntentFilter(PACKAGE + "AUTOPLAY"));
        return this;
    }

    private static String extras(Intent intent) {
        StringBuilder text = new StringBuilder();
        Bundle extras = intent.getExtras();
        // Sorted keys keep the printout in a stable order.
        for (String key : new TreeSet<String>(extras.keySet())) {
            text.append(key.replace(PACKAGE + "extra.", "")).append('=').append(extras.get(key)).append(' ');
        }
        return text.toString().trim();
    }

    /**
     * Sends each step, "NAME extra=value ..." separated by ';', and delivers what it starts.
     */
    void run(String steps) throws Exception {
        // A step list like "DOWNLOAD FROM_URI=x; stop:FileDownloader" starts the download and
        // delivers until FileDownloader has answered once. It then destroys that service
        // mid-transfer and delivers again, which lets the CANCELLED answer out.
        String[] list = steps.split(";");
        for (int i = 0; i < list.length; i++) {
            String[] words = list[i].trim().split("\\s+");
            String next = (i + 1 < list.length) ? list[i + 1].trim() : "";
            // "stop:Name" destroys the running instance of that class, if there is one, and the
            // deliver below passes on whatever its onDestroy starts.
            if (words[0].startsWith("stop:")) {
                ServiceController<? extends Service> controller = services.remove(service(words[0].substring(5)));
                if (controller != null) {
                    controller.destroy();
                }
            } else if (words[0].length() > 0) {
                RuntimeEnvironment.getApplication().startService(intent(words));
            }
            deliver(next.startsWith("stop:") ? service(next.substring(5)) : null);
        }
    }

    private static Class<? extends Service> service(String name) throws ClassNotFoundException {
        return Class.forName(PACKAGE + name).asSubclass(Service.class);
    }

    Intent intent(String[] words) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // an action of AudioCacheService, or another service that is started itself
        Intent intent = words[0].equals(words[0].toUpperCase(Locale.ROOT))
                ? new Intent(PACKAGE + "AudioCache.action." + words[0], null, app, AudioCacheService.class)
                : new Intent(app, service(words[0]));
        // Each further word is NAME=value, split at its first '=', so a value may itself hold '='.
        // "true" and "false" become booleans, and every other value stays a string.
        for (int i = 1; i < words.length; i++) {
            String name = PACKAGE + "extra." + words[i].substring(0, words[i].indexOf('='));
            String value = words[i].substring(words[i].indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(name, value);
            }
            if (name.endsWith(".FROM_URI")) {
                keys.add(value);
            }
            // AUTOPLAY=true also attaches a PendingIntent that broadcasts the AUTOPLAY action,
            // which the second receiver in listen prints.
            if (name.endsWith(".AUTOPLAY") && value.equals("true")) {
                intent.putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent(PACKAGE + "AUTOPLAY"), 0));
            }
        }
        return intent;
    }

    /**
     * Delivers every started service intent, one instance per class, and runs the main looper
     * until the workers have answered; with a stopTarget, returns once that service has answered.
     */
    void deliver(Class<? extends Service> stopTarget) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        answeredBy.clear();
        // After 60 seconds of unfinished work the loop gives up with an exception.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the work posted to the main thread, which delivers pending local
            // broadcasts and onPostExecute calls.
            shadowOf(app.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // Only one intent is started per pass, and the loop starts over so each start's
                // effects are idled before the next.
                start(started);
                continue;
            }
            if (stopTarget != null && answeredBy.contains(stopTarget.getSimpleName())) {
                return;
            }
            // an IntentService that has stopped itself after its last intent ends, as on Android
            for (Iterator<Map.Entry<Class<? extends Service>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Class<? extends Service>, ServiceController<? extends Service>> entry = it.next();
                Service service = entry.getValue().get();
                // IntentService passes each finished intent's start id to stopSelf, so a match
                // with the last id given to the class means it has no intent left.
                if (service instanceof IntentService && shadowOf(service).getStopSelfId() == lastStartIds.get(entry.getKey())) {
                    entry.getValue().destroy();
                    it.remove();
                }
            }
            boolean working = false;
            // IntentService names its worker thread "IntentService[" plus its name, so a live
            // thread with that name means a handler may still be running.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                working |= thread.getName().startsWith("IntentService[");
            }
            // wait for the AsyncTasks before it
            FutureTask<Void> tasks = new FutureTask<Void>(new Runnable() {
                @Override
                public void run() {
                }
            }, null);
            // The serial executor runs tasks one at a time in order, so once this empty task has
            // run, every AsyncTask queued before it, such as a FileDeleteTask, has run too. The
            // idle after it delivers their onPostExecute calls.
            AsyncTask.SERIAL_EXECUTOR.execute(tasks);
            tasks.get();
            shadowOf(app.getMainLooper()).idle();
            // working was sampled before the wait, so a worker seen then forces one more pass even
            // if it has since ended.
            if (!working && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("the services are still working");
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // As on Android, further starts go to the same running instance; a new instance is created
        // only after a stop.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        lastStartIds.put(type, ++startId);
        // The id is recorded before the start so that the self-stop check in deliver can compare
        // with it; the flags are 0.
        controller.withIntent(intent).startCommand(0, startId);
    }

    /**
     * Binds AudioCacheService, creating it when it is not running.
     */
    @SuppressWarnings("unchecked")
    CacheOperations bind() {
        // If the service is not running, it is created without a start command. onBind is called
        // directly, and its ServiceBinder yields the service itself, which is returned as its
        // CacheOperations.
        ServiceController<? extends Service> controller = services.get(AudioCacheService.class);
        if (controller == null) {
            controller = Robolectric.buildService(AudioCacheService.class).create();
            services.put(AudioCacheService.class, controller);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
    }
}
