/*
 * Robolectric tests for the BtKitty and Alicili search adapters, run against one WebView with no
 * activity. search() starts a search and then feeds pages through Browser.browse: the home page
 * twice, for the form step, and then the result page. Results from onSuccess collect in a shared
 * list, while onError is ignored. The tests check parsed fields and record counts, empty results,
 * the reachability check, and how next() and setSortBy rewrite the result URL.
 */
package io.github.pritavio.magnetsearch.search;

import android.webkit.WebView;

import io.github.pritavio.magnetsearch.Browser;
import io.github.pritavio.magnetsearch.search.alicili.AliciliAdapter;
import io.github.pritavio.magnetsearch.search.btkitty.BtKittyAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchSourcesTest {
    static final String KITTY = "http://btkitty.bid/";
    static final String KITTY_LIST = "http://btkitty.bid/search/dWJ1bnR1/1/0/0.html";
    static final String ALICILI = "http://alicili.org/";

    /**
     * One WebView is shared by every adapter created in a test, so each adapter works on whatever
     * page was last loaded into it.
     */
    final WebView webView = new WebView(RuntimeEnvironment.getApplication());
    final List<SearchResult> results = new ArrayList<>();
    /**
     * onSuccess adds to results across all searches in a test, so counts there include every
     * adapter used.
     */
    final OnSearchResultListener listener = new OnSearchResultListener() {
        @Override
        public void onSuccess(List<SearchResult> list) {
            results.addAll(list);
        }

        @Override
        public void onError(String err) {
        }
    };

    /**
     * The "select" anchor carries the total record count, 25 here, which getRecordCount reports.
     */
    static String kittyPage(String body) {
        return "<html><a class=\"select\" href=\"#\">全部(25)</a><div class=\"content\">" + body + "</div></html>";
    }

    /**
     * The only "X" in the item is in the magnet hash, so replace("X", "Y") yields a second item
     * that differs only in its magnet.
     */
    static final String KITTY_ITEM = "<dl class=\"list-con\"><dt><a href=\"/torrent/x.html\" target=\"_blank\"><b>Ubuntu</b> ISO</a></dt>"
            + "<dd><a href=\"magnet:?xt=urn:btih:X\">[磁力链接]</a> 收录时间:<b>2017-01-01</b> 大小:<b>2.1 GB</b>"
            + " 文件数:<b>1</b> 速度:<b>快</b> 人气:<b>88</b></dd></dl>";

    /** Searches through the site's home page form, then shows the result page at url. */
    void search(ISearchAdapter source, String home, String url, String html) throws Exception {
        source.search("ubuntu", listener);
        // As in the activity tests, the home page is delivered twice before the result page.
        Browser.browse(webView, home, null);
        Browser.browse(webView, home, null);
        Browser.browse(webView, url, html);
    }

    @Test
    public void btKittyListsResultsWithTheirDetailLinksAndTheRecordCount() throws Exception {
        BtKittyAdapter source = new BtKittyAdapter(webView);
        search(source, KITTY, KITTY_LIST, kittyPage(KITTY_ITEM + KITTY_ITEM.replace("X", "Y")));
        assertEquals(2, results.size());
        SearchResult r = results.get(0);
        assertEquals("ubuntu", r.keyword);
        // The bold markup around "Ubuntu" is stripped from the name.
        assertEquals("Ubuntu ISO", r.name);
        assertEquals("magnet:?xt=urn:btih:X", r.magnetLink);
        assertEquals("2017-01-01|2.1 GB|1|快|88", r.recordingTime + "|" + r.fileSize + "|" + r.fileCount + "|" + r.speed + "|" + r.popularity);
        // The relative href "/torrent/x.html" is joined to the site's host.
        assertEquals("http://btkitty.bid/torrent/x.html", r.detailUrl);
        assertEquals("magnet:?xt=urn:btih:Y", results.get(1).magnetLink);
        assertEquals(25, source.getRecordCount());
    }

    @Test
    public void nothingFoundGivesNoResults() throws Exception {
        BtKittyAdapter kitty = new BtKittyAdapter(webView);
        // Each site has its own no-results page, and neither produces a result or a record count.
        search(kitty, KITTY, KITTY_LIST, kittyPage("Nothing Found"));
        AliciliAdapter alicili = new AliciliAdapter(webView);
        search(alicili, ALICILI, "http://alicili.org/list/ubuntu/1-0-0", "<html>对不起，系统未搜索到与关键词</html>");
        assertTrue(results.isEmpty());
        assertEquals(0, kitty.getRecordCount() + alicili.getRecordCount());
    }

    @Test
    public void checkReportsAnUnreachableSite() throws Exception {
        BlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
        AliciliAdapter.check(answers::add);
        // poll waits up to 30 s. No answer within that time returns null, which also fails the
        // comparison with false.
        assertEquals(false, answers.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void nextAndSortRewriteTheResultPageUrl() throws Exception {
        BtKittyAdapter kitty = new BtKittyAdapter(webView);
        search(kitty, KITTY, KITTY_LIST, kittyPage(KITTY_ITEM));
        // next() moves the page number, the second path segment after the encoded keyword, from 1
        // to 2.
        assertTrue(kitty.next());
        assertEquals("http://btkitty.bid/search/dWJ1bnR1/2/0/0.html", shadowOf(webView).getLastLoadedUrl());
        kitty.setSortBy(BtKittyAdapter.SORT_BY_POPULARITY);
        // Changing the sort goes back to page 1, puts sort code 4 in the third segment, and resets
        // the record count to 0.
        assertEquals("http://btkitty.bid/search/dWJ1bnR1/1/4/0.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, kitty.getRecordCount());

        AliciliAdapter alicili = new AliciliAdapter(webView);
        String list = "http://alicili.org/list/ubuntu/3-0-0";
        String item = "<dl class=\"item\"><a href=\"/t/1.html\" target=\"_blank\">Ubuntu</a><b>2017</b><b>1 GB</b>"
                + "<b>1</b><b>快</b><b>9</b><a href=\"magnet:?xt=urn:btih:Z\">m</a></dl>";
        search(alicili, ALICILI, list, "<html><a class=\"select\">全部(40)</a><div class=\"content\">" + item + "</div></html>");
        assertTrue(alicili.next());
        // The Alicili URL's page segment goes from 3 to 4.
        assertEquals("http://alicili.org/list/ubuntu/4-0-0", shadowOf(webView).getLastLoadedUrl());
        // The history entry makes the page-3 list the WebView's current URL again, so setSortBy
        // rewrites that URL: page 1 and sort code 2.
        shadowOf(webView).pushEntryToHistory(list);
        alicili.setSortBy(AliciliAdapter.SORT_BY_FILE_SIZE);
        assertEquals("http://alicili.org/list/ubuntu/1-2-0", shadowOf(webView).getLastLoadedUrl());
        // once every record is listed there is no next page
        Browser.browse(webView, list, "<html><a class=\"select\">全部(1)</a><div class=\"content\">" + item + "</div></html>");
        // With a count of 1 and one item listed, every record is listed, so next() returns false.
        assertFalse(alicili.next());
    }
}
