/*
 * Watches one keystore file and calls the subclass's onChanged() to reload it. start() registers
 * the file's parent directory with a WatchService for create and modify events. If that fails, it
 * falls back to a blind watcher that never reports events. It then runs a daemon thread that loops
 * with at least ten seconds between rounds. An event naming the file triggers a reload when the
 * modification time has moved; when keystorePollSeconds is positive, a round without events also
 * compares modification time and CRC32 directly. stop() interrupts the thread, which ends the loop
 * and closes the watcher.
 */
package com.soldanor.utils.tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Subclasses supply onChanged(), which runs on the checker thread, not the caller's, so any state
 * it touches is shared with whoever called start().
 */
public abstract class MyKeystoreWatcher {
    /**
     * Used only in the checker thread's name, to tell apart watchers of the same file.
     */
    private final String task;
    private final GenericLogger suitableDebugLogger;
    /**
     * Set by start() and read by stop(), so stop() needs a prior start().
     */
    private Thread checker;
    /**
     * Callback method to account for changes to the file.
     * @return true if the reload attempt succeeded
     */
    public abstract boolean onChanged();
    /**
     * Prepare the monitor object to watch for changes.
     * @param task
     * @param suitableDebugLogger
     */
    public MyKeystoreWatcher(String task, GenericLogger suitableDebugLogger) {
        this.task = task;
        this.suitableDebugLogger = suitableDebugLogger;
    }
    
    /**
     * Start the monitor to receive notifications as requested.
     * @param info
     * @param keystorePollSeconds - if positive, means that the CRC check is to be done as well, according also to the given frequency.
     */
    public void start(final SSLServerSocketHelper.KeyStoreInfo info, int keystorePollSeconds) {
        File keyStoreFile = info.getFile();
        
        File keyStoreDir = keyStoreFile.getParentFile();
        // A relative path with no directory part gives a null parent, and the calls below would
        // fail on it.
        assert keyStoreDir.isDirectory(); // must derive from an absolute path 
        
        // Normalized so that equals() at the event check matches the normalized path rebuilt from
        // each event's relative name.
        final Path path = keyStoreFile.toPath().normalize();
        final Path dir = keyStoreDir.toPath().normalize();
        
        // With no polling the CRC is never computed, and getCurrCRC() returns 0 on every call, so
        // only the modification time decides.
        final boolean useCRC = keystorePollSeconds > 0;
        
        WatchService myWatcher;
        try {
            myWatcher = dir.getFileSystem().newWatchService();
        } catch (UnsupportedOperationException e) {
            onWatchFailed("Unexpected environment", info.getPath(), keystorePollSeconds, e);
            myWatcher = null;
        } catch (IOException e) {
            onWatchFailed("Unexpected problem", info.getPath(), keystorePollSeconds, e);
            myWatcher = null;
        }
        
        if (myWatcher != null) {
            try {
                // A WatchService watches directories, not files, so events for every entry in the
                // directory arrive and are filtered by path later.
                dir.register(myWatcher, 
                        StandardWatchEventKinds.ENTRY_CREATE,
                        // no need to handle deletions as the new file would signal a change
                        StandardWatchEventKinds.ENTRY_MODIFY);
            } catch (IOException e) {
                onWatchFailed("Unexpected problem", info.getPath(), keystorePollSeconds, e);
                // nuke watcher
                try {
                    myWatcher.close();
                } catch (IOException ex) { }
                myWatcher = null;
            }
        }
        
        final WatchService watcher;
        if (myWatcher != null) { // managed to listen to events
            watcher = myWatcher;
        } else { // did not manage to listen to events
            // The loop stays the same with a blind watcher: with polling, poll(timeout) just
            // sleeps and the direct comparison still runs; without polling, take() blocks until
            // stop(), which matches the "unavailable" warning.
            watcher = getBlindWatcher();
        }
        
        // A local class, so its methods share the captured path, useCRC and logger with the
        // checker thread.
        class FileAttrManager {
            public long getCurrModifiedTime() {
                return path.toFile().lastModified();
            }
            public long getCurrCRC() {
                if (useCRC) {
                    try {
                        try (FileInputStream fis = new FileInputStream(path.toFile())) {
                            CRC32 crcMaker = new CRC32();
                            byte[] buffer = new byte[1024];
                            int r;
                            // Reads in 1 KB chunks so the whole keystore is never held in memory
                            // at once.
                            while ((r = fis.read(buffer)) != -1)
                                crcMaker.update(buffer, 0, r);
                            return crcMaker.getValue();
                        } // fis will close
                    } catch (Throwable e) {
                        suitableDebugLogger.debug("Failed to read keystore " + info.getPath(), e);
                        // CRC32 values lie in 0 to 2^32-1, so -1 cannot clash with a real checksum
                        // and marks an unreadable file.
                        return -1; // caught
                    }
                } else {
                    return 0; // not used
                }
            }
            public String printShortDescr(long modifiedTime) {
                // A new formatter on each call; the time is shown in the default time zone.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(modifiedTime));
                return " - file time is " + time;
            }
            public String printLongDescr(long modifiedTime, long crc) {
                if (useCRC) {
                    return printShortDescr(modifiedTime) + " - CRC is " + crc;
                } else {
                    return printShortDescr(modifiedTime);
                }
            }
        }
        final FileAttrManager fileAttrManager = new FileAttrManager();

        // get keystore modification file time and possibly CRC
        final long startTime = fileAttrManager.getCurrModifiedTime();
        // These baselines describe the keystore as the caller has already loaded it, so the first
        // change is measured against them.
        final long startCRC = fileAttrManager.getCurrCRC();
        suitableDebugLogger.debug("Loaded keystore " + info.getPath() + fileAttrManager.printLongDescr(startTime, startCRC));
        
        // Anonymous Thread subclass, so sleep() below is the inherited static Thread.sleep.
        checker = new Thread("Checker for changes of keystore " + info.getPath() + " for " + task) {
            @Override
            public void run() {
                WatchService localWatcher = watcher;
                long lastFileTime = startTime;
                // Boxed, but the comparison with a long in the retry branch unboxes it, so ==
                // compares values.
                Long lastFileCRC = startCRC;
                long lastCheck = System.currentTimeMillis();
                boolean retry = false;
                while (true) {
                    try {
                        // An interrupt from stop() during this sleep, or one left pending from
                        // work done in the last round, ends the loop.
                        sleep(10000); // pace a minimum between events
                    } catch (InterruptedException stopped) {
                        break;
                    }
                    
                    try {
                        WatchKey key;
                        if (retry) { // check again immediately
                            key = localWatcher.poll();
                        } else { // wait for events
                            suitableDebugLogger.debug("Waiting for events on " + dir.toFile().getAbsolutePath());
                            try {
                                if (keystorePollSeconds > 0) {
                                    // Example: keystorePollSeconds 60, last check at T, now
                                    // T+10000 ms, so the wait is 50000 ms; once overdue, poll()
                                    // returns at once.
                                    long nextCheck = lastCheck + keystorePollSeconds * 1000L;
                                    long left = nextCheck - System.currentTimeMillis();
                                    if (left > 0) {
                                        key = localWatcher.poll(left, TimeUnit.MILLISECONDS);
                                    } else {
                                        key = localWatcher.poll();
                                    }
                                } else {
                                    // With no polling there is no timeout, so only an event or
                                    // stop() wakes this.
                                    key = localWatcher.take(); // block until an event occurs
                                }
                            } catch (InterruptedException stopped) {
                                break;
                            }
                        }

                        // Set when any event in this key names the keystore file; other files in
                        // the directory are logged and skipped.
                        boolean found = false;
                        if (key != null) {
                            for (WatchEvent<?> event: key.pollEvents()) {
                                suitableDebugLogger.debug("Found event " + event.kind() + " (" + event.count() + ") on " + event.context());

                                // Check if the event is about our Keystore file
                                if (!(event.context() instanceof Path))
                                    continue;
                                Path relPath = (Path)event.context();
                                // Event contexts are names relative to the registered directory,
                                // so they are resolved against dir before comparing.
                                Path absPath = dir.resolve(relPath).normalize();
                                if (!path.equals(absPath))
                                    continue;
                                
                                suitableDebugLogger.debug("Event considered");
                                found = true;
                            }
                            // reset key and remove from set if directory no longer accessible
                            boolean valid = key.reset();
                            if (!valid) { // directory no longer accessible
                                onWatchFailed("Unexpected change", info.getPath(), keystorePollSeconds, null);
                                // Switches this thread to the blind watcher; the original watcher
                                // stays in the watcher variable and is closed only when the loop
                                // ends.
                                localWatcher = getBlindWatcher();
                                continue;
                            }
                            if (found) {
                                suitableDebugLogger.info("Detected changes in keystore at " + info.getPath());
                            }
                        } else {
                            if (retry) {
                                // all cool, we already tried before
                            } else {
                                suitableDebugLogger.debug("No event found; checking for undetected changes in keystore at " + info.getPath());
                                retry = true;
                                // First quiet round: the next round, after the usual sleep, calls
                                // poll() without waiting and then compares the file directly.
                                continue; // check again immediately
                            }
                        }

                        if (found) {
                            retry = false;
                            
                            long modifiedTime = fileAttrManager.getCurrModifiedTime();
                            // Several events from one write usually leave the same timestamp, so
                            // only the first is acted on.
                            if (modifiedTime == lastFileTime) {
                                suitableDebugLogger.debug("Redundant change notification for keystore " + info.getPath() + fileAttrManager.printShortDescr(modifiedTime));
                               
                            } else if (modifiedTime == 0) {
                                suitableDebugLogger.debug("Keystore already loaded from " + info.getPath() + " is currently missing.");
                                
                            } else {
                                long modifiedCRC = fileAttrManager.getCurrCRC(); // 0 or real CRC
                                suitableDebugLogger.debug("Reloading keystore " + info.getPath() + fileAttrManager.printLongDescr(modifiedTime, modifiedCRC));
                                boolean success = onChanged();
                                if (success) {
                                    lastFileTime = modifiedTime;
                                    lastFileCRC = modifiedCRC;
                                } else {
                                    suitableDebugLogger.warn("Keystore file read failed; will retry once.");
                                    // The next round polls immediately; with no new event it falls
                                    // into the retry branch, where time and CRC still differ from
                                    // the last good values, so onChanged() is tried once more.
                                    retry = true; // check again immediately
                                }
                            }
                            // Restarts the polling interval, so the next timed check is a full
                            // keystorePollSeconds after this one.
                            lastCheck = System.currentTimeMillis();
                            
                        } else { // nothing found during the first round
                            if (retry) {
                                retry = false;
                                
                                long modifiedTime = fileAttrManager.getCurrModifiedTime();
                                long modifiedCRC = fileAttrManager.getCurrCRC(); // 0 or -1 or real CRC
                                // Without polling both CRCs are 0, so an unchanged timestamp alone
                                // counts as unchanged.
                                if (modifiedTime == lastFileTime && modifiedCRC == lastFileCRC){
                                    suitableDebugLogger.debug("Keystore file " + info.getPath() + " unchanged" + fileAttrManager.printShortDescr(modifiedTime));
                                    
                                } else if (modifiedTime == 0 || modifiedCRC == -1) {
                                    suitableDebugLogger.info("Keystore already loaded from " + info.getPath() + " is currently missing.");

                                } else {
                                    suitableDebugLogger.debug("Reloading keystore " + info.getPath() + fileAttrManager.printLongDescr(modifiedTime, modifiedCRC));
                                    boolean success = onChanged();
                                    if (success) {
                                        lastFileTime = modifiedTime;
                                        lastFileCRC = modifiedCRC;
                                    } else {
                                        // The baselines advance even on failure, so the same file
                                        // contents do not trigger repeated reload attempts.
                                        lastFileTime = modifiedTime; // no call to onChanged() for a while
                                        lastFileCRC = modifiedCRC;
                                    }
                                }
                                lastCheck = System.currentTimeMillis();
                            }
                        }

                    } catch (RuntimeException | Error e) {
                        onWatchFailed("Unexpected error", info.getPath(), keystorePollSeconds, e);
                        localWatcher = getBlindWatcher();
                        continue; // instead of throw 
                    }

                }
                // stopped
                try {
                    // Closes the watcher chosen in start(); a blind watcher's close() does
                    // nothing.
                    watcher.close();
                } catch (IOException e) { }
            }
        };
        // A daemon, so that a watcher left running never keeps the JVM alive.
        checker.setDaemon(true);
        checker.start();
    }
    /**
     * Stops the monitor started by start() and releases its watch service.
     */
    public void stop() {
        // The interrupt makes sleep(), poll(timeout) or take() throw InterruptedException, which
        // breaks the loop; the thread then closes the watcher itself.
        checker.interrupt();
    }
    /**
     * Logs the cause at debug level and the warning at warn level; the wording depends on whether
     * timed polling still covers detection.
     */
    public void onWatchFailed(String issue, String path, int keystorePollSeconds, Throwable e) {
        if (e != null) {
            suitableDebugLogger.debug("WatchService failed", e);
        }
        if (keystorePollSeconds > 0) {
            suitableDebugLogger.warn(issue + "; the detection of modifications for keystore " + path + " may be delayed");
        } else {
            suitableDebugLogger.warn(issue + "; the detection of modifications for keystore " + path + " will be unavailable");
        }
    }
    /**
     * Stands in for a real WatchService: no key is ever returned, poll() returns at once, and the
     * other calls only wait.
     */
    private static WatchService getBlindWatcher() {
        return new WatchService() {
            // Created with zero permits and never released, so acquiring only ends on timeout or
            // interrupt.
            private Semaphore unavailable = new Semaphore(0);
            @Override
            public WatchKey poll() { return null; }
            @Override
            public WatchKey poll(long timeout, TimeUnit unit) throws InterruptedException {
                // The result is ignored; this is just an interruptible sleep of the given length.
                unavailable.tryAcquire(timeout, unit);
                return null;
            }
            @Override
            public WatchKey take() throws InterruptedException {
                // Blocks until the thread is interrupted, which throws InterruptedException into
                // the loop's stop handling.
                unavailable.acquire();
                return null;
            }
            @Override
            public void close() throws IOException { }
        };
    }
}
