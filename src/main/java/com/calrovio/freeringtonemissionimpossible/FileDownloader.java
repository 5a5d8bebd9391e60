/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to Downloader
 * with a ProgressListener that turns progress callbacks into PROGRESS broadcasts. A cancel intent
 * is handled at once in onStartCommand on the main thread by setting the shared cancel flags,
 * which is why the current URI, timestamp and flags are volatile. Each broadcast carries the
 * extras of the intent that caused it, plus the URI and the values for that stage.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Matched in both onStartCommand and onHandleIntent, so a cancel acts immediately but is
     * ignored when its turn in the queue comes.
     */
    private static final String ACTION_CANCEL = "com.calrovio.freeringtonemissionimpossible.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED = "com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.DOWNLOADED";

    public static final String BROADCAST_ERROR = "com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.ERROR";

    public static final String BROADCAST_CANCELLED = "com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.CANCELLED";

    public static final String BROADCAST_PROGRESS = "com.calrovio.freeringtonemissionimpossible.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_FROM_URI = "com.calrovio.freeringtonemissionimpossible.extra.FROM_URI";

    public static final String EXTRA_TO_PATH = "com.calrovio.freeringtonemissionimpossible.extra.TO_PATH";

    public static final String EXTRA_ACCEPT_HEADER = "com.calrovio.freeringtonemissionimpossible.extra.ACCEPT_HEADER";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calrovio.freeringtonemissionimpossible.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_OVERWRITE = "com.calrovio.freeringtonemissionimpossible.extra.OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES = "com.calrovio.freeringtonemissionimpossible.extra.PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES = "com.calrovio.freeringtonemissionimpossible.extra.TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE = "com.calrovio.freeringtonemissionimpossible.extra.ERROR_MESSAGE";

    /**
     * Set on download requests and on cancels, and compared in onStartCommand; a missing value
     * reads as 0, which matches anything.
     */
    public static final String EXTRA_TIMESTAMP = "com.calrovio.freeringtonemissionimpossible.extra.TIMESTAMP";

    LocalBroadcastManager broadcastManager;
    /**
     * Kept as a field so onStartCommand and onDestroy can reach the listener of the download in
     * progress; a new one is made per download, so an old cancel flag never reaches the next one.
     */
    ProgressListener progressListener;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null on bad input
     * or an IOException, after broadcasting the error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // For a directory, the file name comes from the URL, e.g. a URI ending in /tone.mp3 lands
        // in toPath/tone.mp3. The IllegalArgumentException is not an IOException, so the catch
        // below does not turn it into an error broadcast.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                toFile = new File(toFile, filename);
            }
        }
        // overwrite defaults to true in onHandleIntent; when false, an existing file is returned
        // with no network access and is reported as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {

            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however the
                // download ends.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String filePath = toFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The caller's extras are copied first so the URI and path put after them take
                // precedence.
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The intent is copied for the listener, and the field is set before download starts
            // so a cancel arriving mid-transfer finds it.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Checking isHeld covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops an in-flight download by setting both the service flag and the listener's flag,
        // the one the progress callback returns.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was done in onStartCommand; it is queued only so the service stops after the
        // downloads queued before it, and is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of the previous download does not carry over to this one.
        cancelled = false;
        // Stored in fields so onStartCommand can compare a cancel against the download now
        // running.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the file result, so a cancelled download reports CANCELLED even if
            // downloadFile returned a file. A null file without a cancel needs nothing more here,
            // because downloadFile has already broadcast the error.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            }
            else if (file != null) {
                String filePath = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with a download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel request older than the current download does not apply to it
                    boolean match = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                    // A null URI cancels whatever is current, while an empty one matches nothing.
                    // With a current timestamp of 1000, a cancel stamped 900 is ignored, while one
                    // stamped 1000, 1200 or 0 applies.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Sent with the running download's URI but the cancel intent's extras, and
                        // sent again from onHandleIntent once the download returns.
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }
        // Passing every intent on queues cancels too, and onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressListener implements Downloader.ProgressCallback {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MB
            int bufSize = (int) (totalBytes * .05);
            bufSize = Math.max(bufSize, 2 * 1024 * 1024);
            return bufSize;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more PROGRESS broadcasts go out; the return value is the cancel
            // flag itself, true once set.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
