/*
 * Builds one screen, lays its content out at 480x800 and prints the tree of visible views with
 * TextView texts. Without -Dscreen=files it builds MainActivity. With it, the screen is
 * BtInfoListActivity: it points the online torrent-server params at the given server, then prints
 * each file's download link state before the tree.
 */
package io.github.pritavio.magnetsearch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.pritavio.torrent.DownloadLink;
import io.github.pritavio.torrent.TorrentFile;
import io.github.pritavio.updater.OnlineParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts a screen under Robolectric, the app's host here, and prints what it shows.
 * -Dscreen=files -Dhash=H -Dtorrent_server=URL opens a torrent's file list instead of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRunner {

    @Test
    public void run() throws Exception {
        Activity activity;
        if ("files".equals(System.getProperty("screen"))) {
            String server = System.getProperty("torrent_server");
            // All three server keys get the same URL, so the primary, alternate and fallback
            // lookups all use that one server.
            OnlineParams.setParams(new JSONObject().put("torrent_server", server)
                    .put("torrent_server_alternate", server).put("torrent_server_fallback", server));
            BtInfoListActivity list = Robolectric.buildActivity(BtInfoListActivity.class, new Intent(
                    RuntimeEnvironment.getApplication(), BtInfoListActivity.class).putExtra("hash", System.getProperty("hash"))).setup().get();
            // Waits up to 1000 rounds of 10 ms, about 10 s, until every file has an entry in
            // infoMap. The loop does not idle the main looper.
            for (int i = 0; i < 1000 && list.infoMap.size() < list.files.size(); i++) {
                Thread.sleep(10);
            }
            for (TorrentFile file : list.files) {
                DownloadLink link = list.infoMap.get(file);
                // A file with no entry prints "pending", a valid link prints its URL and cookie,
                // and an invalid one prints "dead".
                System.out.println(file.name + " -> " + (link == null ? "pending" : link.valid ? link.url + "  Cookie: " + link.cookie : "dead"));
            }
            activity = list;
        } else {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        shadowOf(getMainLooper()).idle();
        View content = activity.findViewById(android.R.id.content);
        // Exact specs make every run lay out at the same 480x800 size, whatever the default
        // display size is.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        print(content, "");
    }

    static void print(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        System.out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        // Children are printed depth-first, each level indented by two more spaces.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
