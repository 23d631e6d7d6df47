package com.ixlerel.dev5820.app753271;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a {@link DownloadCallback}.
 */
final class FileFetcher {

    interface DownloadCallback {
        int getUpdateThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    static void download(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int threshold = callback.getUpdateThreshold();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress - reported >= threshold) {
                        reported = progress;
                        if (callback.onProgress(progress)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            }
            if (stopped) {
                dest.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
