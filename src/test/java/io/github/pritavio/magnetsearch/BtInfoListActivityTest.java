/*
 * Each test starts three local torrent servers whose torrent "abc" holds 5, 3 and 4 files of 1536
 * bytes, wired as primary, alternate and fallback through OnlineParams. The single AsyncRunner
 * thread is held on a latch so links stay pending while the activity opens on hash "abc", and
 * afterwards the primary loses its last three files. resolve() releases the latch and waits until
 * all five files have entries. The expected outcome: files 0 and 1 from the primary, 2 from the
 * alternate, 3 from the fallback, and 4 from none.
 */
package io.github.pritavio.magnetsearch;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.qq.e.ads.banner.BannerView;

import io.github.pritavio.torrent.DownloadLink;
import io.github.pritavio.torrent.TorrentFile;
import io.github.pritavio.updater.OnlineParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import torrentstub.TorrentServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BtInfoListActivityTest {
    /**
     * Order sets the file index: a.mkv is file 0 and adapter row 1, as row 0 holds the banner.
     */
    static final String[] NAMES = {"a.mkv", "b.txt", "c.txt", "d.txt", "e.txt"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final List<TorrentServer> servers = new ArrayList<>();
    final List<String> urls = new ArrayList<>();
    /**
     * Counted down in stop too, so the shared single worker never stays blocked into later tests.
     */
    final CountDownLatch hold = new CountDownLatch(1);
    BtInfoListActivity activity;

    /** Starts a stand-in service whose torrent "abc" holds the first count files. */
    File serve(int count) throws Exception {
        File root = temp.newFolder();
        for (String name : Arrays.copyOf(NAMES, count)) {
            File file = new File(root, "abc/" + name);
            file.getParentFile().mkdirs();
            // 1536 bytes is 1.5 × 1024, shown as "1.5 KB".
            Files.write(file.toPath(), new byte[1536]);
        }
        // Port 0 lets the server choose a free port, which start returns.
        TorrentServer server = new TorrentServer(root.toPath(), 0);
        servers.add(server);
        urls.add("http://127.0.0.1:" + server.start() + "/");
        return root;
    }

    @Before
    public void open() throws Exception {
        // Primary holds all five files, alternate a to c, fallback a to d.
        File primary = serve(5);
        serve(3);
        serve(4);
        OnlineParams.setParams(new JSONObject().put("torrent_server", urls.get(0))
                .put("torrent_server_alternate", urls.get(1)).put("torrent_server_fallback", urls.get(2)));
        // links resolve once the test lets them
        AsyncRunner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // AsyncRunner has one thread, so any work given to it later queues behind this
                    // wait.
                    hold.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        activity = Robolectric.buildActivity(BtInfoListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BtInfoListActivity.class).putExtra("hash", "abc")).setup().get();
        // the primary lists five files but has lost the last three
        for (String name : Arrays.copyOfRange(NAMES, 2, 5)) {
            // Deleted after the activity has listed five files, so the primary then fails for c, d
            // and e.
            assertTrue(new File(primary, "abc/" + name).delete());
        }
    }

    @After
    public void stop() {
        hold.countDown();
        for (TorrentServer server : servers) {
            server.stop();
        }
    }

    void resolve() throws Exception {
        hold.countDown();
        // Polls up to 500 × 10 ms, five seconds, for all five entries, then idles the main looper
        // to run the posted UI updates.
        for (int i = 0; i < 500 && activity.infoMap.size() < 5; i++) {
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    View row(int position) {
        activity.recyclerView.measure(0, 0);
        // Layout is needed before holders exist; 4000 px tall fits all six rows.
        activity.recyclerView.layout(0, 0, 480, 4000);
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    DownloadLink link(int file) {
        // infoMap is keyed by the TorrentFile objects in activity.files.
        return activity.infoMap.get(activity.files.get(file));
    }

    /** Picks an entry of file a.mkv's action sheet. */
    void choose(int id) {
        row(1).performClick();
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        shadowOf(getMainLooper()).idle();
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Clicks the grid cell whose menu item has the wanted id; the sheet shows its entries
            // in a grid.
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == id) {
                grid.performItemClick(null, i, i);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so the activity finds it
        // installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void listsTheFilesAndResolvesEachFromThePrimaryAlternateOrFallbackSource() throws Exception {
        // Row 0 wraps the banner ad view, and row 1 shows a.mkv still checking.
        assertTrue(((ViewGroup) row(0)).getChildAt(0) instanceof BannerView);
        assertEquals("a.mkv", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals("1.5 KB", ((TextView) row(1).findViewById(R.id.size)).getText().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.checkProgress).getVisibility());
        resolve();
        for (int i = 0; i < 4; i++) {
            // Max(0, i - 1) maps files 0 and 1 to the primary, c (index 2) to the alternate with
            // three files, and d (index 3) to the fallback with four.
            assertTrue(link(i).url.startsWith(urls.get(Math.max(0, i - 1)) + "data/abc/" + i));
        }
        // e.txt exists on no server after the deletion.
        assertFalse(link(4).valid);
        assertEquals(View.GONE, row(1).findViewById(R.id.checkProgress).getVisibility());
        // Row 5 is e.txt: resolved files use the primary text colour, the dead one the secondary.
        int[] colours = {((TextView) row(1).findViewById(R.id.title)).getCurrentTextColor(),
                ((TextView) row(5).findViewById(R.id.title)).getCurrentTextColor()};
        assertArrayEquals(new int[]{activity.getResources().getColor(R.color.textPrimary),
                activity.getResources().getColor(R.color.textSecond)}, colours);
    }

    @Test
    public void pendingAndDeadFilesSaySoAndTheSheetRelabelsMissingPlayers() throws Exception {
        row(1).performClick();
        // Clicking before links resolve shows the still-checking toast instead of a sheet.
        assertEquals("正在检查中...", ShadowToast.getTextOfLatestToast());
        resolve();
        row(5).performClick();
        assertEquals("资源已失效", ShadowToast.getTextOfLatestToast());
        row(1).performClick();
        Menu menu = ((BottomSheet) ShadowDialog.getLatestDialog()).getMenu();
        // For a.mkv the sheet lacks built-in play and download, and relabels both external apps as
        // needing install.
        assertNull(menu.findItem(R.id.action_play));
        assertNull(menu.findItem(R.id.action_download));
        assertEquals("MXPlayer播放（需安装）", menu.findItem(R.id.action_mxplayer).getTitle());
        assertEquals("ADM下载（需安装）", menu.findItem(R.id.action_adm_download).getTitle());
    }

    @Test
    public void externalPlayersGetTheLinkAndCookieOrOpenTheirStorePage() throws Exception {
        resolve();
        choose(R.id.action_mxplayer);
        // Without the packages, each choice opens that package's store details page.
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", shadowOf(activity).getNextStartedActivity().getDataString());
        choose(R.id.action_adm_download);
        assertEquals("market://details?id=com.dv.adm", shadowOf(activity).getNextStartedActivity().getDataString());

        install("com.mxtech.videoplayer.ad");
        install("com.dv.adm");
        choose(R.id.action_mxplayer);
        Intent mx = shadowOf(activity).getNextStartedActivity();
        // Once installed, the intent names the app's activity and carries the link, a Cookie
        // header pair and the title.
        assertEquals("com.mxtech.videoplayer.ad.ActivityScreen", mx.getComponent().getClassName());
        assertEquals(link(0).url, mx.getDataString());
        assertArrayEquals(new String[]{"Cookie", link(0).cookie}, mx.getStringArrayExtra("headers"));
        assertEquals("a.mkv", mx.getStringExtra("title"));
        choose(R.id.action_adm_download);
        Intent adm = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dv.adm.AEditor", adm.getComponent().getClassName());
        assertEquals(link(0).cookie, adm.getStringExtra("Cookies"));
    }

    @Test
    public void builtInDownloadAndPlaySendTheCookie() throws Exception {
        resolve();
        TorrentFile file = activity.files.get(0);
        // Called directly rather than through the sheet.
        activity.download(file);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(link(0).url, shadowOf(request).getUri().toString());
        // The cookie goes as a single Cookie request header.
        assertEquals(Arrays.asList(Pair.create("Cookie", link(0).cookie)), shadowOf(request).getRequestHeaders());
        activity.play(file);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Joined with "|" so one assertion checks all three extras.
        assertEquals(link(0).url + "|" + link(0).cookie + "|a.mkv",
                play.getStringExtra("url") + "|" + play.getStringExtra("cookie") + "|" + play.getStringExtra("title"));
    }

    @Test
    public void withoutAHashTheScreenClosesAndWithoutParamsNothingIsListed() throws Exception {
        // Without a hash extra the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(BtInfoListActivity.class).setup().get().isFinishing());
        OnlineParams.setParams(null);
        // Null params make get return the caller's default.
        assertEquals("d", OnlineParams.get("torrent_server", "d"));
        // Params without torrent_server make the store use its built-in default base, which here
        // yields no files.
        OnlineParams.setParams(new JSONObject().put("other", "x"));
        BtInfoListActivity unset = Robolectric.buildActivity(BtInfoListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BtInfoListActivity.class).putExtra("hash", "abc")).setup().get();
        assertEquals(0, unset.files.size());
    }
}
