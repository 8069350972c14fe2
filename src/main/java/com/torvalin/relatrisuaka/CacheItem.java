package com.torvalin.relatrisuaka;

import java.io.Serializable;

/**
 * One entry of the audio cache. The downloaded flag marks a file that stands at path.
 */
public class CacheItem implements Serializable {

    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public CacheItemState state = CacheItemState.READY;
    public boolean downloaded;
    public int length;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        // stands for "no item"
        return new CacheItem("");
    }
}
