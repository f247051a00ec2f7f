/*
 * Fetches the stream server's status page on the background thread and parses its body into a
 * TrackInfo. It then hands either the result or the failure to the callback on the main thread.
 * The outcome passes between the two threads through the html and code fields: doInBackground
 * fills them before onPostExecute reads them, so one instance serves exactly one run.
 */
package com.evdenix.lagublackpinkoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, SHOUTcast's /7.html on the stream's server, whose body is
 * {@code current,status,peak,max,unique,bitrate,song title}.
 */
public class StreamInfoTask extends MetadataLoadTask<String, TrackInfo> {

    /**
     * onError codes: -1 the page has no body, -3 its body is not the status fields (both carry the
     * page, since a server that is not SHOUTcast v1 answers with some other page); -2 the page
     * could not be read; otherwise the HTTP response code.
     */
    public interface Callback {

        void onLoaded(TrackInfo info);

        void onError(String html, int code);
    }

    private final Callback callback;
    /**
     * Raw page text; it stays null when the response was not 200 or could not be read, so onError
     * may receive null.
     */
    private String html;
    private int code;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // SHOUTcast v1 serves the page only to browsers; anything else gets the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -2;
            return null;
        }
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        // A missing tag and a closing tag placed before the opening one both count as no body.
        if (start < 0 || end < start) {
            code = -1;
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        try {
            // Fewer than seven fields throws here and lands in the -3 case; for example
            // "12,1,40,100,9,128,Song, Part 2" gives fields[6] = "Song, Part 2".
            TrackInfo info = new TrackInfo(fields[6]);
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            code = -3;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callback.onLoaded(info);
        } else {
            callback.onError(html, code);
        }
    }
}
