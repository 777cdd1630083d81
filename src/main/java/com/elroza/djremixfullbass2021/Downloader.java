package com.elroza.djremixfullbass2021;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into memory and tells a callback the outcome, on the calling thread. Slow: call
 * it off the main thread.
 */
final class Downloader {
    /** The connection or the read failed */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with an error status */
    static final int ERROR_STATUS = -3;

    /**
     * Told the outcome of one download.
     */
    interface DownloadCallback {
        void onDownloaded(DownloadResult result);

        /** @param code ERROR_CONNECTION or ERROR_STATUS */
        void onError(String message, int code);
    }

    private Downloader() {
    }

    static void download(String url, DownloadCallback callback) {
        final byte[] data;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                final int status = connection.getResponseCode();
                if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    callback.onError(status + " " + connection.getResponseMessage(), ERROR_STATUS);
                    return;
                }
                data = readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onError(e.toString(), ERROR_CONNECTION);
            return;
        }
        callback.onDownloaded(new DownloadResult(url, data));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
