/*
 * Streams an HTTP response body to a ".part" file beside the target. It reports progress to a
 * Listener every chunk and renames the part file to the target only after a full, unstopped read.
 * The finally block always disconnects and removes the part file. Errors come back as IOException,
 * while a listener stop returns normally with no file written.
 */
package com.evdenix.lagublackpinkoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL into a file over HTTP. */
public class FileFetcher {

    public interface Listener {
        int getChunkSize();

        /** Called after each chunk with the bytes read so far; returning true stops the fetch. */
        boolean onProgress(long bytes);

        /** The response's length, 0 when unknown. */
        void setTotalBytes(long bytes);
    }

    /**
     * The body goes to a ".part" file next to destFile, which replaces destFile only once the
     * whole body is read. A stopped or failed fetch deletes it, so no partial file is left.
     */
    public static void fetch(String fromUri, File destFile, String accept,
                             Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        File partFile = new File(destFile.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error, including redirects the connection did
            // not follow.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            // Parameters are cut off before matching: "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg".
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            // getContentLength returns -1 when the length is unknown, and that is clamped to 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Progress is reported once at least a chunk has arrived since the last
                    // report. With a chunk size of 65536 and 8192-byte reads, that is about every
                    // eighth read. The remainder after the last report is never reported.
                    if (bytes - reported >= listener.getChunkSize()) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
            }
            // A stopped fetch skips the rename, and the finally block then deletes the part file.
            if (!stopped && !partFile.renameTo(destFile))
                throw new IOException("Unable to write " + destFile);
        } finally {
            connection.disconnect();
            // After a successful rename the part file no longer exists, so this delete only clears
            // leftovers from failed or stopped fetches.
            partFile.delete();
        }
    }
}
