/*
 * Opens an HTTP connection, rejects error statuses and listed content types, then copies the body
 * to the target file in 8 KB reads. It reports the running byte count to a ProgressCallback that
 * can stop the copy. The file is kept only when the whole body was copied and no report asked to
 * stop, and the connection is disconnected in every case.
 */
package com.calrovio.freeringtonemissionimpossible;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads one address to a file over HTTP. */
final class Downloader {
    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /** How many bytes to take between two progress reports. */
        int getBufferSize();

        /** Reports the bytes so far; returning true stops the download. */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Sends acceptHeader as Accept; an HTTP error or a response of one of the unacceptable types
     * throws. A download that fails or that the callback stops leaves no file behind.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Statuses of 400 and above throw before any file is opened, so a file already at
            // toFile stays untouched.
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters are dropped before matching, so "text/html; charset=utf-8" is compared as
            // "text/html"; a missing type is compared as the empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // getContentLength gives -1 when the server sends no length, and the callback receives
            // that value unchanged.
            callback.setTotalBytes(connection.getContentLength());
            File parent = toFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            boolean stopped = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    // A report is sent once at least getBufferSize bytes have arrived since the
                    // last one. With 8192-byte reads and a size of 65536, reports come at 65536,
                    // 131072 and so on.
                    if (total - reported >= callback.getBufferSize()) {
                        reported = total;
                        stopped = callback.onProgress(total);
                    }
                }
                // A final report carries the full count even when it repeats the last one, and it
                // too can stop the download.
                if (!stopped) {
                    stopped = callback.onProgress(total);
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                // The streams are closed before the delete. An exception while copying also leaves
                // complete false, so a partial file is removed.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
