package com.mivorio.dev245803.app705674;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's SHOUTcast server for its status line (/7.html: current listeners, status,
 * peak, maximum and unique listeners, bitrate and song title, comma separated).
 */
public class MetadataFetchTask extends TrackInfoLoader<String> {

    /** Told the stream's info, or the page that held none and how long to wait before asking again. */
    public interface ResultListener {
        void onTrackInfo(TrackInfo info);

        void onTrackInfoError(String html, int preferredDelay);
    }

    public MetadataFetchTask(TrackInfoResults listener) {
        super(listener);
    }

    public MetadataFetchTask(ResultListener listener) {
        // Only the info callback is passed on to the base class.
        super(listener::onTrackInfo);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = HttpUtils.openConnection(new URL(stream, "/7.html").toString(),
                    "text/html", null, 30000, 60000);
            String html;
            try (InputStream in = connection.getInputStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
            // Tags are stripped first. The limit of 7 lets the song title, the last field, keep
            // its own commas: "12,1,40,100,9,128,A, B" gives the title "A, B".
            String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
            // A page with fewer than seven fields is not a status line.
            if (fields.length < 7) {
                return TrackInfo.empty();
            }
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (IOException | NumberFormatException e) {
            return TrackInfo.empty();
        }
    }
}
