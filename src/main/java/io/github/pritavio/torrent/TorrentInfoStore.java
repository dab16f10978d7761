/*
 * Each base URL is read from OnlineParams on every call, with a built-in default when the
 * parameter is absent. listFiles uses only the primary base, while the three resolve methods each
 * ask one base, leaving the order of trying them to the caller. All calls block on network I/O, so
 * they must run off the main thread, which Android forbids for networking. Failures never throw:
 * they give an empty list or a link whose valid flag is false.
 */
package io.github.pritavio.torrent;

import android.util.Log;

import io.github.pritavio.updater.OnlineParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Talks to the torrent service: GET {base}files/{hash} lists a torrent's files, and
 * GET {base}link/{hash}/{index} gives a file's download link. The base URLs are remote parameters.
 */
public class TorrentInfoStore {
    private static final String TAG = TorrentInfoStore.class.getSimpleName();
    private static final String SERVER = "YOUR_TORRENT_SERVER/";
    private static final String SERVER_ALTERNATE = "YOUR_TORRENT_SERVER_ALTERNATE/";
    private static final String SERVER_FALLBACK = "YOUR_TORRENT_SERVER_FALLBACK/";

    /**
     * Any failure gives an empty list.
     */
    public List<TorrentFile> listFiles(String hash) {
        List<TorrentFile> files = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(get(OnlineParams.get("torrent_server", SERVER) + "files/" + hash));
            for (int i = 0; i < array.length(); i++) {
                JSONObject file = array.getJSONObject(i);
                // The index is the array position and becomes a path segment of the link request,
                // so it depends on the service listing files in a stable order.
                files.add(new TorrentFile(hash, i, file.getString("name"), file.getLong("size")));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "listFiles " + hash, e);
            // Drops files parsed before a failure, so a half-read list is never returned.
            files.clear();
        }
        return files;
    }

    public DownloadLink resolveLink(TorrentFile file) {
        return resolve(OnlineParams.get("torrent_server", SERVER), file);
    }

    public DownloadLink resolveLinkAlternate(TorrentFile file) {
        return resolve(OnlineParams.get("torrent_server_alternate", SERVER_ALTERNATE), file);
    }

    public DownloadLink resolveLinkFallback(TorrentFile file) {
        return resolve(OnlineParams.get("torrent_server_fallback", SERVER_FALLBACK), file);
    }

    /**
     * Any answer other than 200 with a url and a cookie gives a link that is not valid.
     */
    private DownloadLink resolve(String base, TorrentFile file) {
        DownloadLink link = new DownloadLink();
        try {
            // Example: hash abc, index 2 requests base + "link/abc/2".
            JSONObject json = new JSONObject(get(base + "link/" + file.hash + "/" + file.index));
            link.url = json.getString("url");
            link.cookie = json.getString("cookie");
            // Set only after both fields are read; a missing cookie can leave url filled but valid
            // false.
            link.valid = true;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "resolve " + base + " " + file.name, e);
        }
        return link;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                // Turning a non-200 status into IOException lets callers handle transport and
                // status failures in one catch.
                throw new IOException("response code " + connection.getResponseCode());
            }
            // The \A delimiter makes the whole body one token; an empty body gives "", which the
            // JSON parsers then reject.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            // Runs on every path, including the thrown status error.
            connection.disconnect();
        }
    }
}
