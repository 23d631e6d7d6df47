/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast
 * carries the request's extras plus its own values. onHandleIntent reads the source URI,
 * destination path and options, then downloadFile resolves the destination, holds a Wi-Fi lock and
 * hands the transfer to FileFetcher with a ProgressListener. Cancel requests arrive through
 * onStartCommand on the main thread and set the shared volatile flags that the worker and listener
 * read, and onDestroy sets the same flags. The fromUri and timestamp fields record the current
 * download so a cancel can be matched against it.
 */
package com.ixlerel.dev5820.app753271;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * An {@link IntentService} subclass to download files in the background.
 */
public class FileDownloader extends IntentService {

    /**
     * Set by a matching cancel or by onDestroy, and read on the worker thread after the transfer
     * returns; nothing resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Together with timestamp, describes the current download; written by onHandleIntent on the
     * worker thread and read by onStartCommand on the main thread, so volatile makes the latest
     * write visible there.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download; onStartCommand and onDestroy set its cancelled flag so its next
     * onProgress returns true to FileFetcher without broadcasting.
     */
    volatile ProgressListener progressListener;

    /**
     * FileFetcher callback for one download, holding a copy of the request intent so each progress
     * broadcast repeats the request's extras.
     */
    final class ProgressListener implements FileFetcher.DownloadCallback {

        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        volatile boolean cancelled;

        ProgressListener(String uri, Intent intent) {
            fromUri = uri;
            requestIntent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Reports the larger of 5% of the total and 2,097,152 bytes; with 100 MiB total that
            // is 5,242,880, with 10 MiB it is 524,288 so 2,097,152 wins, and before setTotalBytes
            // the total is 0, giving 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 512 * 1024 * 4);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Checked first so a cancelled download sends no further progress broadcasts.
            if (cancelled) {
                return true;
            }

            broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            // Returns the flag again, so a cancel that lands while the broadcast is being sent is
            // still reported back.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raises both flags so a download still running on the worker thread sees the cancel
        // through the listener.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can act while
        // onHandleIntent is busy with an earlier download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev5820.app753271.FileDownloader.action.CANCEL")) {
                boolean isTarget;
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI");

                long timestamp = intent.getLongExtra("com.ixlerel.dev5820.app753271.extra.TIMESTAMP", 0);
                // Example: a cancel stamped 1000 against a download stamped 2000 is ignored; if
                // either stamp is 0 the cancel is treated as a target.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    // Ignore cancel requests issued before the current download started.
                    isTarget = false;
                }
                else {
                    isTarget = true;
                }
                // A null URI cancels whatever is running, whatever its timestamp; an empty URI
                // never matches; otherwise the URI must equal the current one and pass the
                // timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isTarget)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the current download's URI, not the one in the cancel intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel ones included, is still handed to IntentService to be queued.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields so onStartCommand can match cancel requests against this download.
        fromUri = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev5820.app753271.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev5820.app753271.extra.ACCEPT_HEADER");
        final Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev5820.app753271.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app753271.extra.OVERWRITE", true);
        // Both values are required; without them an error is broadcast and nothing is fetched.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel takes precedence over the result, so even a returned file is reported as
        // cancelled.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        else if (downloaded != null) {
            broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the destination file once FileFetcher returns, or the existing file when overwrite
     * is off, or null after an IOException. Unchecked exceptions, such as the one for an
     * undeterminable filename, propagate to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File downloaded = null;

        if (fromUri != null && toPath != null) {
            File dest = new File(toPath);
            if (dest.isDirectory()) {
                // If the destination is a folder, we need to determine the filename for the downloaded file.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                dest = new File(dest, fileName);
            }
            // Reuses the existing file with no DOWNLOADING broadcast; onHandleIntent then reports
            // it as downloaded.
            if (!overwrite && dest.exists()) {
                return dest;
            }
            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the Wi-Fi radio active during the transfer.
            WifiManager.WifiLock wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "SampleApp-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A lock that cannot be acquired is only logged; the download goes ahead
                        // without it.
                        e.printStackTrace(); // error acquiring wifi lock, continue...
                    }
                }

                String absolutePath = dest.getAbsolutePath();
                broadcastDownloading(fromUri, absolutePath, requestIntent);

                // The listener gets its own copy of the request intent and is published in the
                // field before the transfer starts, so cancels can reach it.
                progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                FileFetcher.download(fromUri, dest, acceptHeader, unacceptableMimeTypes, progressListener);
                // Reached whenever FileFetcher returns without an IOException.
                downloaded = dest;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
            } finally {
                // Released only if held, since acquiring may have failed.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }

        return downloaded;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // Request extras are copied first so the values written afterwards override any keys
            // they share.
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlerel.dev5820.app753271.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.ixlerel.dev5820.app753271.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlerel.dev5820.app753271.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // Copies all extras of the request intent.
            broadcast.putExtras(requestIntent);
        }
        broadcast.putExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev5820.app753271.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent);
        }
        broadcast.putExtra("com.ixlerel.dev5820.app753271.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlerel.dev5820.app753271.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }
}
