/*
 * Turns each listener callback into a line of text in a blocking queue, so tests can await events
 * in arrival order with next(). Only four callbacks produce the text that tests compare:
 * smartUpdate with a Map, smartEndOfSnapshot, smartClearSnapshot and failure. The non-smart
 * callbacks record "unexpected …", so any call to them breaks the next comparison.
 */
package com.soldanor.adapters.proxy.data;

import com.soldanor.interfaces.data.IndexedItemEvent;
import com.soldanor.interfaces.data.ItemEvent;
import com.soldanor.interfaces.data.ItemEventListener;
import com.soldanor.interfaces.data.OldItemEvent;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The server's listener for the tests: records the events that reach it, as text.
 */
class RecordingListener implements ItemEventListener {
    /**
     * Package-visible so that a test can check that no event is left queued.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Returns null if no event comes within 5 s, so a missing event fails the caller's assertion
     * instead of blocking the test.
     */
    String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    public void update(String itemName, ItemEvent event, boolean isSnapshot) {
        events.add("unexpected update");
    }
    public void update(String itemName, OldItemEvent event, boolean isSnapshot) {
        events.add("unexpected update");
    }
    public void update(String itemName, Map event, boolean isSnapshot) {
        events.add("unexpected update");
    }
    public void update(String itemName, IndexedItemEvent event, boolean isSnapshot) {
        events.add("unexpected update");
    }
    public void smartUpdate(Object handle, ItemEvent event, boolean isSnapshot) {
        events.add("event update " + handle + " " + isSnapshot);
    }
    public void smartUpdate(Object handle, OldItemEvent event, boolean isSnapshot) {
        events.add("old event update " + handle + " " + isSnapshot);
    }
    public void smartUpdate(Object handle, Map event, boolean isSnapshot) {
        // The TreeMap orders the fields by name so the text does not depend on the map's order,
        // and it keeps null values, giving for example "{last=10, none=null, note=|}".
        events.add("update " + handle + " " + new TreeMap(event) + " " + isSnapshot);
    }
    public void smartUpdate(Object handle, IndexedItemEvent event, boolean isSnapshot) {
        events.add("indexed update " + handle + " " + isSnapshot);
    }
    public void endOfSnapshot(String itemName) {
        events.add("unexpected end of snapshot");
    }
    public void smartEndOfSnapshot(Object handle) {
        events.add("eos " + handle);
    }
    public void smartClearSnapshot(Object handle) {
        events.add("clear " + handle);
    }
    public void failure(Throwable e) {
        // Only the message is kept, so tests compare on it or on the "failure" prefix.
        events.add("failure " + e.getMessage());
    }
}
