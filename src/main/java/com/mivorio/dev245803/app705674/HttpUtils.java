package com.mivorio.dev245803.app705674;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP requests for downloads and feeds.
 */
final class HttpUtils {

    /** Told of a download's size and of each part written; onProgress returns true to stop it. */
    interface ProgressListener {
        /**
         * The progress is the total number of bytes written so far, not the size of the last part.
         */
        boolean onProgress(long progress);

        /**
         * The total is 0 when the server sends no length.
         */
        void onTotalBytes(long totalBytes);
    }

    /**
     * Opens a GET request that follows redirects; a reply other than 2xx throws
     * FileNotFoundException.
     */
    static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // HttpURLConnection follows redirects only within one protocol, so a redirect from http to
        // https ends as a 3xx reply and throws below.
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request, so every request header must be set before it.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            // On a failed reply the connection is closed here, because the caller gets only the
            // exception. On success the caller must disconnect.
            connection.disconnect();
            throw new FileNotFoundException(url + ": HTTP " + code);
        }
        return connection;
    }

    /** True when the reply's content type, without parameters, is one of the types. */
    static boolean isContentTypeIn(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        // Parameters are dropped and the type is lower-cased: "Audio/MPEG; charset=x" becomes
        // "audio/mpeg". The types must therefore be given in lower case.
        return type != null && types.contains(type.split(";")[0].trim().toLowerCase());
    }

    /**
     * Writes the reply's body to the file. When the listener stops it, the part written is deleted.
     */
    static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // getContentLengthLong returns -1 when the length is unknown; that is passed on as 0.
        listener.onTotalBytes(Math.max(connection.getContentLengthLong(), 0));
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            long written = 0;
            // The stop is checked before each read, so once the listener returns true no further
            // data is read.
            for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                written += n;
                stopped = listener.onProgress(written);
            }
        } finally {
            // The connection is closed even when reading or writing fails. After an IOException
            // the part written stays on disk; only a stop deletes it.
            connection.disconnect();
        }
        if (stopped) {
            // The streams are already closed here, so the file can be deleted.
            file.delete();
        }
    }
}
