/*
 * Robolectric tests that open DetailActivity with an Intent carrying a SearchResult and a source
 * index, then feed its WebView a canned page through Browser.browse. They check the resulting
 * detail panel as one string: the text of each row, joined with "|". open() is the shared entry
 * point and must run first in every test that reads the screen, because it sets the activity field
 * that panel() and the assertions use. The scraped panel is checked for each source, along with
 * the fallback to the result's own values, the magnet-copy dialog, returning a related keyword,
 * sharing, load failure, and starting without a result.
 */
package io.github.pritavio.magnetsearch;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import io.github.pritavio.magnetsearch.search.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * The same link appears in every page's markup and in the expected panel, so the copy and
     * share tests can compare against it directly.
     */
    static final String MAGNET = "magnet:?xt=urn:btih:X";
    /**
     * Split on "|", this gives rows 0 to 13: row 7 is the magnet row and row 13 is the last
     * related keyword, which is where the click tests aim. The name and size here come from the
     * page, not from the SearchResult built in open(), which has "Ubuntu" and "2 GB".
     */
    static final String PANEL = "基本信息|种子名称：Ubuntu ISO|种子大小：2.1 GB|文件数量：2|收录时间：2017-01-01|下载速度：快|人气：88|"
            + "磁力链接：" + MAGNET + "|文件列表|ubuntu.iso 2 GB|README|相关搜索|debian|mint";
    /**
     * Indexed by source, with the same index as the detail URL array in open(). The three markups
     * differ, and the first uses a different popularity label from the second, yet all must yield
     * the same PANEL. So the panel's labels come from the activity, not from the page.
     */
    static final String[] PAGES = {
            "<h2>Ubuntu ISO</h2><dl class=\"detail\"><dt>种子大小：</dt><dd>2.1 GB</dd><dt>文件数量：</dt><dd>2</dd>"
                    + "<dt>收录时间：</dt><dd>2017-01-01</dd><dt>下载速度：</dt><dd>快</dd><dt>种子热度：</dt><dd>88</dd>"
                    + "<dt>磁力链接：</dt><dd><a href=\"" + MAGNET + "\">" + MAGNET + "</a></dd></dl>"
                    + "<ul class=\"filelist\"><li>ubuntu.iso <span>2 GB</span></li><li>README</li></ul>"
                    + "<div class=\"tags\"><a href=\"/s/debian\">debian</a><a href=\"/s/mint\">mint</a></div>",
            "<h1 class=\"title\">Ubuntu ISO</h1><table class=\"info\"><tr><th>文件大小</th><td>2.1 GB</td></tr>"
                    + "<tr><th>文件数</th><td>2</td></tr><tr><th>收录时间</th><td>2017-01-01</td></tr><tr><th>下载速度</th>"
                    + "<td>快</td></tr><tr><th>人气</th><td>88</td></tr></table><a class=\"magnet\" href=\"" + MAGNET + "\">"
                    + "<div class=\"files\"><p>ubuntu.iso <i>2 GB</i></p><p>README</p></div>"
                    + "<div class=\"related\"><a href=\"/s/debian\">debian</a><a href=\"/s/mint\">mint</a></div>",
            "<h1 class=\"torrent-name\">Ubuntu ISO</h1><div class=\"torrent-info\"><span>Size:</span> <b>2.1 GB</b>"
                    + "<span>Files:</span> <b>2</b><span>Added:</span> <b>2017-01-01</b><span>Speed:</span> <b>快</b>"
                    + "<span>Popularity:</span> <b>88</b></div><a class=\"magnet-link\" href=\"" + MAGNET + "\">"
                    + "<ul class=\"file-list\"><li class=\"file\">ubuntu.iso <span>2 GB</span></li><li class=\"file\">README</li></ul>"
                    + "<div class=\"similar\"><a href=\"/s/debian\">debian</a><a href=\"/s/mint\">mint</a></div>"};

    /**
     * Assigned by open() and read by panel() and by the click, menu and finishing checks.
     */
    DetailActivity activity;

    /** Opens the details of a result from the given source and lets its page load with html. */
    String open(int source, String html) throws Exception {
        SearchResult result = new SearchResult();
        result.name = "Ubuntu";
        result.fileSize = "2 GB";
        // The source index picks the detail URL, so any value outside 0..2 throws
        // ArrayIndexOutOfBoundsException before the activity is built.
        result.detailUrl = new String[]{"http://btkitty.bid/t/x.html", "http://alicili.org/t/x", "https://btdb.eu/t/x"}[source];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("SearchResult", result).putExtra("SearchAdapter", source);
        // setup() runs the activity through create, start and resume, so by the next line it has
        // already asked the WebView to load the detail URL.
        activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(result.detailUrl, shadowOf(webView).getLastLoadedUrl());
        Browser.browse(webView, result.detailUrl.toUpperCase(), "<html>" + html + "</html>");
        // Runs the main-looper tasks queued by the page load, so the scraped values reach the
        // views before the loading indicator and the rows are read.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        StringBuilder text = new StringBuilder();
        // Every child of the panel is cast to TextView; a row of any other view type would make
        // this throw ClassCastException instead of failing an assertion. No separator goes before
        // the first row.
        for (int i = 0; i < panel().getChildCount(); i++) {
            text.append(i > 0 ? "|" : "").append(((TextView) panel().getChildAt(i)).getText());
        }
        return text.toString();
    }

    /**
     * Relies on the layout nesting: the detail view's first child is a scrolling container, and
     * that container's first child holds the rows.
     */
    ViewGroup panel() {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.detail)).getChildAt(0);
        return (ViewGroup) scroll.getChildAt(0);
    }

    @Test
    public void showsTheDetailsScrapedFromEachSourcesPage() throws Exception {
        for (int source = 0; source < 3; source++) {
            // Each of the three source pages must produce the identical panel string.
            assertEquals(PANEL, open(source, PAGES[source]));
        }
    }

    @Test
    public void pageWithoutListsKeepsTheResultsValuesAndLeavesTheirSectionsOut() throws Exception {
        // Markup with none of the expected structure keeps the result's own name and size,
        // "Ubuntu" and "2 GB".
        String panel = open(0, "<h1>other site</h1>");
        assertTrue(panel.startsWith("基本信息|种子名称：Ubuntu|种子大小：2 GB|"));
        assertFalse(panel.contains("文件列表") || panel.contains("相关搜索"));
    }

    @Test
    public void magnetRowCopiesTheLinkAndSaysSo() throws Exception {
        open(0, PAGES[0]);
        // Child 7 is the magnet row, per the PANEL row count.
        panel().getChildAt(7).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(MAGNET, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copy confirmation is the most recently created dialog; its message text is read from
        // the standard android.R.id.message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请使用迅雷、百度网盘、115网盘等工具下载",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void relatedSearchGoesBackWithItsKeyword() throws Exception {
        open(0, PAGES[0]);
        // Child 13 is "mint", the last related keyword in PAGES[0].
        panel().getChildAt(13).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("mint", shadowOf(activity).getResultIntent().getStringExtra("key"));
        // Choosing a keyword both sets RESULT_OK with the "key" extra and finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheMagnetLink() throws Exception {
        open(0, PAGES[0]);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the magnet link followed by a fixed suffix.
        assertEquals(MAGNET + " -来自小磁力", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pageThatFailsToLoadSaysSoAndCloses() throws Exception {
        open(0, PAGES[0]);
        WebView webView = activity.findViewById(R.id.webview);
        // A dynamic proxy implements WebResourceRequest. getUrl returns the WebView's current URL,
        // and every other method answers true, so boolean queries such as whether the request is
        // for the main frame report true.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(webView.getUrl()) : true);
        // The client's error callback is called directly with a host-lookup failure, as WebView
        // would report a name that cannot be resolved.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        // Idling lets the error dialog appear. After its positive button is clicked, a second idle
        // lets the close take effect before isFinishing is checked.
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAResultTheScreenCloses() {
        // Built with no Intent extras at all, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(DetailActivity.class).setup().get().isFinishing());
    }
}
