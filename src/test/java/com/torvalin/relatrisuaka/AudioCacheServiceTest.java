package com.torvalin.relatrisuaka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Test
    public void setItemAnswersStatusChange() {
        final List<Intent> answers = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter("com.torvalin.relatrisuaka.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.withIntent(new Intent("com.torvalin.relatrisuaka.AudioCache.action.SET_ITEM")
                .putExtra("com.torvalin.relatrisuaka.extra.FROM_URI", "http://127.0.0.1/a.mp3")
                .putExtra("com.torvalin.relatrisuaka.extra.STATUS", "QUEUED")).startCommand(0, 1);
        controller.withIntent(new Intent("com.torvalin.relatrisuaka.AudioCache.action.SET_ITEM")
                .putExtra("com.torvalin.relatrisuaka.extra.FROM_URI", "http://127.0.0.1/a.mp3")
                .putExtra("com.torvalin.relatrisuaka.extra.STATUS", "NO_STATE")).startCommand(0, 2);
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();

        assertEquals(1, answers.size());
        assertEquals("QUEUED", answers.get(0).getStringExtra("com.torvalin.relatrisuaka.extra.STATUS"));
        assertEquals(CacheItem.CacheItemState.QUEUED, controller.get().getItem("http://127.0.0.1/a.mp3").state);
    }
}
