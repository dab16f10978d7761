/*
 * Shows the files of one torrent, chosen by a hash passed in the launching intent, and checks a
 * download link for each file on background tasks. Each task stores its result in a shared
 * concurrent map keyed by file. It then asks the UI thread to rebind the list, so each row swaps
 * its progress spinner for a text colour that shows whether the link works. Tapping a row with a
 * valid link opens a bottom sheet. Its choices hand the link URL and cookie to the system download
 * manager, an in-app player, or one of two external apps found by package lookup.
 */
package io.github.pritavio.magnetsearch;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;

import io.github.pritavio.torrent.DownloadLink;
import io.github.pritavio.torrent.TorrentFile;
import io.github.pritavio.torrent.TorrentInfoStore;
import io.github.pritavio.adapter.delegate.DelegateBinder;
import io.github.pritavio.adapter.delegate.TypedAdapter;
import io.github.pritavio.adapter.delegate.ViewDelegate;
import io.github.pritavio.magnetsearch.model.AdModel;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BtInfoListActivity extends AppCompatActivity {
    private static String TAG = BtInfoListActivity.class.getSimpleName();

    RecyclerView recyclerView;

    /**
     * Torrent hash taken from the intent's "hash" extra; onCreate closes the activity when it is
     * absent.
     */
    String hash;

    TorrentInfoStore store;
    List<TorrentFile> files;
    /**
     * Written from background threads and read on the UI thread. A missing key means the file's
     * link is still being checked, while any entry, valid or not, means the check has finished.
     */
    Map<TorrentFile, DownloadLink> infoMap;

    TypedAdapter adapter;

    TorrentFileDelegate fileDelegate;

    /**
     * Set in onDestroy; background tasks read it before posting a list refresh.
     */
    boolean destroyed = false;
    Toolbar toolbar;

    /**
     * Checked in order, so the first package returns when both are installed and enabled; a
     * disabled first package falls through to the second.
     */
    private final static AppComponent[] mxPlayerCandidates = new AppComponent[] {
            new AppComponent("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen"),
            new AppComponent("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen")
    };
    /**
     * Returns the first candidate whose package is installed and enabled, or null. A missing or
     * disabled package is only logged, and the next one is tried. Runs on every sheet display and
     * every play request, so installing the app takes effect without reopening the screen.
     */
    private AppComponent findMxPlayer() {
        for (AppComponent candidate : mxPlayerCandidates) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(candidate.packageName, 0);
                if (!info.enabled) {
                    Log.v(TAG, "MX Player package `" + candidate.packageName + "` is disabled.");
                    continue;
                }
                return candidate;
            } catch (PackageManager.NameNotFoundException e) {
                Log.v(TAG, "MX Player package `" + candidate.packageName + "` does not exist.");
            }
        }
        return null;
    }

    private final static AppComponent[] admCandidates = new AppComponent[] {
        new AppComponent("com.dv.adm.pay", "com.dv.adm.pay.AEditor"),
        new AppComponent("com.dv.adm", "com.dv.adm.AEditor")
    };
    /**
     * Same lookup as findMxPlayer, but over the download-app candidates; null means neither
     * package is usable.
     */
    private AppComponent findAdm() {
        for (AppComponent candidate : admCandidates) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo info = packageManager.getApplicationInfo(candidate.packageName, 0);
                if (!info.enabled) {
                    Log.v(TAG, "MX Player package `" + candidate.packageName + "` is disabled.");
                    continue;
                }
                return candidate;
            } catch (PackageManager.NameNotFoundException e) {
                Log.v(TAG, "MX Player package `" + candidate.packageName + "` does not exist.");
            }
        }
        return null;
    }

    /**
     * Gate for every action. A null entry means the check is still running and an invalid one
     * means the link is dead; only a valid link reaches showActions. The action methods below rely
     * on this and read the link without a null check.
     */
    public void onFileClick(final TorrentFile file) {
        final DownloadLink link = infoMap.get(file);
        if (link == null) {
            Toast.makeText(this, "正在检查中...", Toast.LENGTH_SHORT)
                    .show();
            return;
        } else if (!link.valid) {
            Toast.makeText(this, "资源已失效", Toast.LENGTH_LONG)
                    .show();
            return;
        }

        showActions(file);
    }

    public void showActions(final TorrentFile file) {
        BottomSheet menuSheetView = new BottomSheet.Builder(this)
                .title("操作")
                .sheet(R.menu.btactions)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.action_play:
                                play(file);
                                break;
                            case R.id.action_mxplayer:
                                playInMxPlayer(file);
                                break;
                            case R.id.action_download:
                                download(file);
                                break;
                            case R.id.action_adm_download:
                                playInAdm(file);
                                break;
                        }
                    }
                })
                .build();

        // An app that is not found keeps its menu item with a changed title; choosing it then
        // opens the store page instead.
        if (findMxPlayer() == null) {
            menuSheetView.getMenu().findItem(R.id.action_mxplayer).setTitle("MXPlayer播放（需安装）");
        }
        if (findAdm() == null) {
            menuSheetView.getMenu().findItem(R.id.action_adm_download).setTitle("ADM下载（需安装）");
        }
        // The two literals differ, so as written this branch runs and the built-in play and
        // download items are removed from the sheet.
        if (!"cool".equals("google_play_pro")) {
            menuSheetView.getMenu().removeItem(R.id.action_play);
            menuSheetView.getMenu().removeItem(R.id.action_download);
        }
        menuSheetView.show();
    }

    /**
     * Queues the link with the system DownloadManager, sending the stored cookie as a request
     * header; the file name becomes the download title.
     */
    public void download(final TorrentFile file) {
        final DownloadLink link = infoMap.get(file);
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(link.url);
        DownloadManager.Request req = new DownloadManager.Request(uri);
        req.addRequestHeader("Cookie", link.cookie);
        req.setTitle(file.name);
        manager.enqueue(req);
        Toast.makeText(BtInfoListActivity.this, "开始下载", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Passes URL, cookie and title under the extra keys "url", "cookie" and "title", which
     * VideoPlayerActivity must read by the same names.
     */
    public void play(final TorrentFile file) {
        final DownloadLink link = infoMap.get(file);

        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("url", link.url);
        intent.putExtra("cookie", link.cookie);
        intent.putExtra("title", file.name);
        startActivity(intent);
    }

    public void playInMxPlayer(final TorrentFile file) {
        DownloadLink link = infoMap.get(file);
        AppComponent component = findMxPlayer();
        if (component == null) {
            // not installed: open its store page instead
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
            startActivity(intent);
            return;
        }

        // An explicit class sends the intent straight to the found player instead of an app
        // chooser.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(component.packageName, component.className);
        intent.setData(Uri.parse(link.url));
        // Headers go as one array of alternating names and values, here a single Cookie pair.
        intent.putExtra("headers", new String[] {
                "Cookie", link.cookie
        });
        intent.putExtra("title", file.name);
        startActivity(intent);
    }

    /**
     * Unlike the MX Player path, the cookie goes as a plain string extra named "Cookies", and the
     * intent carries no action, only the explicit component and data URI.
     */
    public void playInAdm(final TorrentFile file) {
        DownloadLink link = infoMap.get(file);
        AppComponent component = findAdm();

        if (component == null) {
            // not installed: open its store page instead
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.dv.adm"));
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClassName(component.packageName, component.className);
            intent.setData(Uri.parse(link.url));
            intent.putExtra("Cookies", link.cookie);
            intent.putExtra("title", file.name);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_info_list);

        setTitle("文件列表");

        hash = getIntent().getStringExtra("hash");
        // Without a hash there is nothing to list, so the activity closes before any view setup;
        // the return keeps the rest of onCreate from running.
        if (hash == null) {
            finish();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        store = new TorrentInfoStore();
        // The file list is read once here and stays fixed; rows change only through infoMap.
        files = store.listFiles(hash);
        adapter = new TypedAdapter(this);
        fileDelegate = new TorrentFileDelegate();
        if (!"cool".equals("google_play_pro")) {
            // The ad binder joins the adapter's delegates before bindAll binds the file rows.
            DelegateBinder adBinder = new DelegateBinder<>(new AdViewDelegate(), new AdModel(this));
            adapter.getDelegates().add(adBinder);
        } else {
            Log.d(TAG, "Pro 不显示广告");
        }
        DelegateBinder.bindAll(adapter.getDelegates(), files, fileDelegate);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Created before any task starts, since every task writes into it.
        infoMap = new ConcurrentHashMap<>();
        // Tasks check the activity through this weak reference before posting a refresh.
        final WeakReference<BtInfoListActivity> weakActivity = new WeakReference<>(this);

        // One task per file, so checks finish independently and in any order; each finished check
        // triggers a full list refresh.
        for (final TorrentFile f: files) {
            AsyncRunner.execute(new Runnable() {
                @Override
                public void run() {
                    // try each link source in turn until one is valid
                    // Each later source is tried only when the previous result is invalid. The
                    // last result is stored even if invalid, which marks the file as checked and
                    // dead.
                    DownloadLink link = store.resolveLink(f);
                    if (!link.valid) {
                        link = store.resolveLinkAlternate(f);
                    }
                    if (!link.valid) {
                        link = store.resolveLinkFallback(f);
                    }
                    // Stored before the destroyed check, so the result is kept even if the screen
                    // has already closed.
                    infoMap.put(f, link);
                    Log.d(TAG, "async");
                    // Skips the UI refresh when the activity has been collected or has reached
                    // onDestroy.
                    if (weakActivity.get() == null || weakActivity.get().destroyed) {
                        System.out.println("BtInfoListActivity 被释放了");
                        return;
                    }
                    weakActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Refreshes the whole list because the task has no row position;
                            // rebinding reads infoMap again for every visible row.
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "BtInfoListActivtiy onDestroy");
        // Read by pending background tasks, which then stop before touching the UI.
        destroyed = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button, and the call still falls through to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds one file row from infoMap at bind time, so a row only changes after the adapter is
     * notified.
     */
    class TorrentFileDelegate extends ViewDelegate<TorrentFile> {

        @Override
        public RecyclerView.ViewHolder createViewHolder(Context context, ViewGroup parent) {
            return new TorrentFileHolder(
                    LayoutInflater.from(context).inflate(R.layout.btinfo_list_item, parent, false));
        }

        @Override
        public void bindViewHolder(Context context, RecyclerView.ViewHolder vHolder, final TorrentFile item, int pos) {
            TorrentFileHolder holder = (TorrentFileHolder) vHolder;
            holder.titleView.setText(item.name);
            holder.sizeView.setText(item.getSizeText());
            // Holders are reused, so every branch sets both the spinner visibility and the title
            // colour; otherwise a row could keep the state of a previous file.
            holder.progressBar.setVisibility(View.VISIBLE);
            DownloadLink link = infoMap.get(item);
            if (link != null) {
                holder.progressBar.setVisibility(View.GONE);
                if (link.valid) {
                    holder.titleView.setTextColor(getResources().getColor(R.color.textPrimary));
                } else {
                    // Checked but dead links use the secondary colour; the row stays clickable,
                    // and onFileClick then shows the expired message.
                    holder.titleView.setTextColor(getResources().getColor(R.color.textSecond));
                }
            } else {
                holder.titleView.setTextColor(getResources().getColor(R.color.textPrimary));
                holder.progressBar.setVisibility(View.VISIBLE);
            }

            // The listener is replaced on each bind, so a reused holder acts on the file it
            // currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFileClick(item);
                }
            });
        }

        /**
         * Looks up the title, size and progress views once per inflated row, so binding needs no
         * further view searches.
         */
        class TorrentFileHolder  extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView sizeView;
            ProgressBar progressBar;

            public TorrentFileHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                sizeView = (TextView) itemView.findViewById(R.id.size);
                progressBar = (ProgressBar) itemView.findViewById(R.id.checkProgress);
            }
        }
    }

    /**
     * Shows an ad row by inflating a container layout and adding the model's banner view into it
     * when bound.
     */
    class AdViewDelegate extends ViewDelegate<AdModel> {

        @Override
        public RecyclerView.ViewHolder createViewHolder(Context context, ViewGroup parent) {
            return wrapView(LayoutInflater.from(context).inflate(R.layout.ad_container, parent, false));
        }

        @Override
        public void bindViewHolder(Context context, RecyclerView.ViewHolder vHolder, AdModel item, int pos) {
            ((LinearLayout)vHolder.itemView).addView(item.getBannerView());
        }
    }

    /**
     * Package and activity class pair: the package is checked with the PackageManager, and both
     * names build an explicit intent.
     */
    private static class AppComponent {
        final String packageName;
        final String className;

        AppComponent(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }
    }
}
