/*
 * Displays the details of one SearchResult passed in the intent. The detail page is loaded in a
 * WebView that answers requests to unrecognised hosts with an empty response. When that page
 * finishes loading, injected JavaScript sends its HTML to JsHtmlBridge, which picks a parser by
 * the source type extra and hands it the same SearchResult. The bridge then posts message 0 to
 * DetailHandler, which calls populateInfo on the main thread to replace the loading bar with an
 * info panel. Tapping a related search returns its keyword to the caller as the activity result.
 */
package io.github.pritavio.magnetsearch;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearch.search.alicili.AliciliDetailParser;
import io.github.pritavio.magnetsearch.search.btdb.BtdbDetailParser;
import io.github.pritavio.magnetsearch.search.btkitty.BtKittyDetailParser;
import io.github.pritavio.magnetsearch.views.InfoPanelBuilder;

import java.lang.ref.WeakReference;

public class DetailActivity extends AppCompatActivity {
    public static final String TAG = DetailActivity.class.getSimpleName();

    private Toolbar toolbar;

    /**
     * Given to the detail parser together with the page HTML, then read by populateInfo, the
     * magnet click handlers and the share action.
     */
    private SearchResult searchResult;

    private WebView webView;
    private ProgressBar loadingBar;
    private FrameLayout detailContainer;

    /**
     * Chooses the parser in JsHtmlBridge; 0, 1 and 2 each map to one parser. With any other value
     * no message is sent, so the loading bar stays and no panel is built.
     */
    private int sourceType;
    private DetailHandler handler;

    /**
     * Moves the parse result onto the main thread. Holding the activity weakly means a message
     * still queued after the activity is gone does not keep it alive.
     */
    private static class DetailHandler extends Handler {
        private WeakReference<DetailActivity> activityRef;
        DetailHandler(DetailActivity activity) {
            activityRef = new WeakReference<DetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what 0 is handled. If the activity has been collected, the message is dropped
            // without building anything.
            switch (msg.what) {
                case 0:
                    DetailActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.populateInfo();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Registered as HTMLOUT in setupWebView. WebView calls its methods on a background thread, so
     * it only parses and then reaches the UI through handler.
     */
    class JsHtmlBridge {

        @JavascriptInterface
        public void processHTML(String html) {
            Log.d(TAG, "processHTML");
            if (sourceType == 0) {
                BtKittyDetailParser.parseDetail(html, searchResult);
                handler.sendEmptyMessage(0);
            } else if (sourceType == 1) {
                AliciliDetailParser.parseDetail(html, searchResult);
                handler.sendEmptyMessage(0);
            } else if (sourceType == 2) {
                BtdbDetailParser.parseDetail(html, searchResult);
                handler.sendEmptyMessage(0);
            }
        }
    }



    /**
     * Matches a substring anywhere in the URL, so a query string containing one of the names also
     * passes. The caller lowercases the URL first, which makes the check case-insensitive.
     */
    private boolean isSupportedUrl(String url) {
        return url.contains("btkitty") || url.contains("alicili") || url.contains("btdb");
    }

    /**
     * Runs on the main thread through DetailHandler. Removing all views first means a second call
     * replaces the panel instead of stacking another beneath it.
     */
    private void populateInfo() {
        loadingBar.setVisibility(View.GONE);
        detailContainer.removeAllViews();

        final InfoPanelBuilder builder = new InfoPanelBuilder(this);
        builder.addHeader("基本信息");
        builder.addItem("种子名称", searchResult.name);
        builder.addItem("种子大小", searchResult.fileSize);
        builder.addItem("文件数量", searchResult.fileCount);
        builder.addItem("收录时间", searchResult.recordingTime);
        builder.addItem("下载速度", searchResult.speed);
        builder.addItem("人气", searchResult.popularity);
        // Copies the link to the clipboard, then shows a dialog that cannot be cancelled by back
        // or an outside tap, only closed with its button.
        builder.addClickableItem("磁力链接", searchResult.magnetLink, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("MagnetLink", searchResult.magnetLink);
                clipboard.setPrimaryClip(clipData);

                AlertDialog.Builder dialog = new AlertDialog.Builder(DetailActivity.this);
                dialog.setTitle("已复制磁力链接");
                dialog.setMessage("请使用迅雷、百度网盘、115网盘等工具下载");
                dialog.setCancelable(false);
                dialog.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        });
        // A null list omits the whole section, while an empty list still adds the header with no
        // entries.
        if (searchResult.files != null) {
            builder.addHeader("文件列表");
            for (int i = 0; i < searchResult.files.size(); i++) {
                builder.addText(searchResult.files.get(i));
            }
        }
        if (searchResult.relatedSearches != null) {
            builder.addHeader("相关搜索");
            for (int i = 0; i < searchResult.relatedSearches.size(); i++) {
                // A final local per iteration, so each link's listener captures its own keyword.
                final String keyword = searchResult.relatedSearches.get(i);
                builder.addLink(keyword, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyword goes back under "key" with RESULT_OK, and the activity
                        // closes.
                        Intent intent = new Intent();
                        intent.putExtra("key", keyword);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }
        detailContainer.addView(builder.build());
    }


    /**
     * Must run before loadUrl so the client and the HTMLOUT interface exist for the first page.
     * JavaScript is enabled because extraction relies on a javascript: URL.
     */
    protected void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                Log.d(TAG, "加载完成 " + url);
                if (view.getUrl() != null) {
                    // Only the detail page triggers extraction, compared case-insensitively; other
                    // URLs that finish are ignored. The html element's innerHTML is rewrapped in
                    // html tags and passed to processHTML.
                    if (url.toLowerCase().equals(searchResult.detailUrl.toLowerCase())) {
                        view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                    }
                }
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                Log.e(TAG, "ERROR: " + description);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(DetailActivity.this);
                        dialog.setTitle("获取详情失败");
                        dialog.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
                    }

                });
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The URL is lowercased before both the check and the super call, so a URL
                // containing "BTDB" passes. Anything else gets a response with null MIME type,
                // encoding and stream, which WebView uses instead of fetching it.
                url = url.toLowerCase();
                Log.d(TAG, "url: " + url);
                if (isSupportedUrl(url)) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    Log.d(TAG, "屏蔽广告url " + url);
                    return new WebResourceResponse(null, null, null);
                }
            }
        });
        webView.addJavascriptInterface(new JsHtmlBridge(), "HTMLOUT");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);
        handler = new DetailHandler(this);
        // setup widget
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        webView = (WebView) findViewById(R.id.webview);
        loadingBar = (ProgressBar)findViewById(R.id.loading);
        detailContainer = (FrameLayout)findViewById(R.id.detail);

        Intent intent = getIntent();

        // Without a SearchResult the activity finishes and returns before the WebView is set up or
        // anything is loaded.
        searchResult = (SearchResult)intent.getSerializableExtra("SearchResult");
        if (searchResult == null) {
            finish();
            return;
        }
        // Defaults to 0, the first parser, when the extra is missing.
        sourceType = intent.getIntExtra("SearchAdapter", 0);
        setTitle(searchResult.name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setupWebView();
        webView.loadUrl(searchResult.detailUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_share) {
            // Shares the magnet link as plain text with a suffix appended.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, searchResult.magnetLink + " -来自小磁力");
            startActivity(shareIntent);
        }
        // Reached for share and any other item, so their result comes from super.
        return super.onOptionsItemSelected(item);
    }
}
