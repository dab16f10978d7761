/*
 * Robolectric tests for MainActivity searching through the alicili source. Each test starts after
 * start() has waited for the source check to fall back to that source. searchUbuntu() then plays
 * the site's pages through Browser.browse: the home page twice, and then a result list built from
 * item() and page(). row() forces a layout so that view holders exist, and positions run ad
 * banner, results, then footer. The later tests cover the footer's paging, opening details,
 * searching a keyword sent back from details, the empty-keyword and connection-error toasts, and
 * the dialog shown when the ad is closed.
 */
package io.github.pritavio.magnetsearch;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.ads.banner.BannerView;

import io.github.pritavio.magnetsearch.search.SearchResult;
import io.github.pritavio.magnetsearch.search.alicili.AliciliAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "http://alicili.org/";
    static final String LIST = "http://alicili.org/list/ubuntu/1-0-0";

    MainActivity activity;

    /**
     * Each entry's magnet link uses href.hashCode(), so distinct hrefs give distinct magnets. The
     * dd text carries the time, size, file count, speed and popularity fields.
     */
    static String item(String name, String href) {
        return "<dl class=\"item\"><dt><a href=\"" + href + "\" target=\"_blank\">" + name + "</a></dt>"
                + "<dd>收录时间:<b>2017-05-01</b> 大小:<b>1.4 GB</b> 文件数:<b>3</b> 速度:<b>快</b> 人气:<b>120</b>"
                + " <a href=\"magnet:?xt=urn:btih:" + href.hashCode() + "\">磁力链接</a></dd></dl>";
    }

    /**
     * The number in the "select" anchor is the total record count, which decides whether a footer
     * for more pages is shown.
     */
    static String page(int count, String items) {
        return "<html><body><a class=\"select\" href=\"#\">全部(" + count + ")</a><div class=\"content\">"
                + items + "</div></body></html>";
    }

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first source's site is gone: its check fails and the screen falls back to the second source.
        for (int i = 0; i < 500 && !(activity.searchAdapter instanceof AliciliAdapter); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    void searchUbuntu() throws Exception {
        activity.keywordEdit.setText("ubuntu");
        activity.findViewById(R.id.search).performClick();
        // The home page is delivered twice. After the second load, the last URL the WebView loaded
        // is a script that submits the site's search form.
        Browser.browse(activity.webView, HOME, null);
        Browser.browse(activity.webView, HOME, null);
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("form')[0].submit()"));
        // Two results against a count of 3, so the list is not complete and a footer follows them.
        // The first name carries bold markup, and its href is relative.
        Browser.browse(activity.webView, LIST, page(3, item("<b>Ubuntu</b> 16.04", "/torrent/a.html")
                + item("Xubuntu", "http://alicili.org/torrent/b.html")));
        shadowOf(getMainLooper()).idle();
    }

    View row(int position) {
        // Without a measure and a tall layout, the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null.
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 480, 4000);
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void fallsBackToTheSecondSourceWhenTheFirstCheckFails() {
        assertTrue(activity.searchAdapter instanceof AliciliAdapter);
        assertEquals(1, activity.searchAdapterIndex);
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void searchListsTheAdAndTheResultsWithTheKeywordHighlighted() throws Exception {
        searchUbuntu();
        assertTrue(((ViewGroup) row(0)).getChildAt(0) instanceof BannerView);
        TextView name = row(1).findViewById(R.id.name);
        // The bold tags are stripped from the name. The highlight span runs from 0 to 6, covering
        // "Ubuntu", even though the keyword was typed in lower case.
        assertEquals("Ubuntu 16.04", name.getText().toString());
        Spanned spans = (Spanned) name.getText();
        ForegroundColorSpan red = spans.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, spans.getSpanStart(red));
        assertEquals(6, spans.getSpanEnd(red));
        // The detail line shows time, size and popularity, but not the file count or speed.
        assertEquals("收录时间: 2017-05-01 大小: 1.4 GB 人气: 120",
                ((TextView) row(1).findViewById(R.id.detail)).getText().toString());
        // 4 = ad + 2 results + footer.
        assertEquals(4, activity.adapter.getItemCount());
    }

    @Test
    public void footerLoadsTheNextPageUntilAllRecordsAreListed() throws Exception {
        searchUbuntu();
        // Position 3 is the footer, right after the two results.
        View footer = row(3);
        assertEquals("加载更多", ((TextView) footer).getText().toString());
        footer.performClick();
        // The page number in the list URL goes from 1 to 2.
        assertEquals("http://alicili.org/list/ubuntu/2-0-0", shadowOf(activity.webView).getLastLoadedUrl());
        Browser.browse(activity.webView, "http://alicili.org/list/ubuntu/2-0-0", page(3, item("Kubuntu", "/torrent/c.html")));
        shadowOf(getMainLooper()).idle();
        // With the third record arrived, all 3 counted records are listed, so the footer is
        // removed.
        assertEquals(4, activity.adapter.getSearchResultList().size());
        assertNull(activity.adapter.getFooterView());
    }

    @Test
    public void resultClickOpensDetailsWithTheResultAndItsSource() throws Exception {
        searchUbuntu();
        row(1).performClick();
        // The click starts DetailActivity for a result, so a related keyword can come back later.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        SearchResult result = (SearchResult) intent.getSerializableExtra("SearchResult");
        // The relative href "/torrent/a.html" is resolved against the site's host.
        assertEquals("http://alicili.org/torrent/a.html", result.detailUrl);
        assertEquals(1, intent.getIntExtra("SearchAdapter", -1));
    }

    @Test
    public void relatedKeywordFromDetailsIsSearched() throws Exception {
        searchUbuntu();
        row(1).performClick();
        // Simulates DetailActivity returning RESULT_OK with a related keyword.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("key", "debian"));
        assertEquals("debian", activity.keywordEdit.getText().toString());
        // The new search clears the earlier list down to a single entry before its pages load.
        assertEquals(1, activity.adapter.getSearchResultList().size());
        Browser.browse(activity.webView, HOME, null);
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("form')[0].submit()"));
    }

    @Test
    public void emptyKeywordSearchesNothingAndErrorsShowAToast() throws Exception {
        // With the keyword field empty, the search button only shows a toast, and the adapter
        // stays empty.
        activity.findViewById(R.id.search).performClick();
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.adapter.getItemCount());

        activity.keywordEdit.setText("ubuntu");
        activity.findViewById(R.id.search).performClick();
        // The older error callback is called with code -2 for the home page, and that surfaces as
        // a toast.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, -2, "offline", HOME);
        assertEquals("无法连接服务器，请反馈给开发者。", ShadowToast.getTextOfLatestToast());
    }

    AlertDialog closeAd() throws Exception {
        searchUbuntu();
        BannerView banner = (BannerView) ((ViewGroup) row(0)).getChildAt(0);
        // Child 1 is the close control the banner adds when close is enabled; clicking it empties
        // the banner.
        banner.getChildAt(1).performClick();
        assertEquals(0, banner.getChildCount());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstAdCloseOffersTheAdFreeVersionOnce() throws Exception {
        AlertDialog dialog = closeAd();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // No app can handle the store link, so a toast is shown instead of the store opening.
        assertEquals("你手机没有安装应用商店", ShadowToast.getTextOfLatestToast());

        BannerView banner = (BannerView) activity.adModel.getBannerView();
        // Closing the reloaded banner again creates no new dialog, so the offer appears only once.
        banner.loadAD();
        banner.getChildAt(1).performClick();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void adFreeVersionOpensInTheStoreWhenThereIsOne() throws Exception {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=io.github.pritavio.magnetsearchpro"));
        // Registers a resolvable activity for the store Intent, so the package manager finds a
        // handler for it and the dialog's button can start it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, info);
        closeAd().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
