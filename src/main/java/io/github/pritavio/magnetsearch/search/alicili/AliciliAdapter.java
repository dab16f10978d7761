/*
 * Drives a WebView through a search site. It loads the home page, fills and submits the search
 * form with injected JavaScript, and treats every page whose URL contains "list" as a result page.
 * It sends that page's HTML back through a JavaScript interface and scrapes it into SearchResult
 * items for the listener. Paging and re-sorting rewrite the URL's last path segment, whose three
 * dash-separated fields are page, sort code and a third that is kept as it is. Flags shared by
 * search() and onPageFinished put the steps in order when a search arrives during a load.
 */
package io.github.pritavio.magnetsearch.search.alicili;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.pritavio.magnetsearch.search.BTAdapterCheckListener;
import io.github.pritavio.magnetsearch.search.ISearchAdapter;
import io.github.pritavio.magnetsearch.search.ISortable;
import io.github.pritavio.magnetsearch.search.OnSearchResultListener;
import io.github.pritavio.magnetsearch.search.SearchResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 磁力搜索
 */
public class AliciliAdapter implements ISearchAdapter, ISortable {
    private final static String TAG = AliciliAdapter.class.getSimpleName();
    private final static String WEBURL = "http://alicili.org/";
    /**
     * Each sort code is written into the second dash-separated field of the list URL's last
     * segment.
     */
    public static final int SORT_BY_RELEATED = 0;
    public static final int SORT_BY_RECORDING_TIME = 1;
    public static final int SORT_BY_FILE_SIZE = 2;
    public static final int SORT_BY_FILE_NUMBER = 3;
    public static final int SORT_BY_POPULARITY = 4;
    private int mSortBy = SORT_BY_RELEATED;
    private WebView mWebView;
    private OnSearchResultListener mOnSearchResultListener;

    private boolean mNewSearch; // 首页加载完成后需要填写表单搜索
    private boolean mIsLoadFinished; // webView 加载完成
    private boolean mStopLoadingAndSearch; // webView 取消了加载，准备重新加载
    private boolean mLoadFinishedAndSearch;
    private boolean isSubmited;
    private String mKeyWord; // 搜索关键字

    /**
     * mGetCount adds up the items delivered since the last search or sort; next() loads another
     * page only while it is below mRecordCount, which parseHtml reads from the page.
     */
    private int mGetCount; // 已经获取的记录数
    private int mRecordCount; // 总记录数，总共的

    public AliciliAdapter(WebView webView) {
        mWebView = webView;
        // JavaScript must be on for the injected form filling and for the HTML extraction script.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, "progress " + newProgress);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mIsLoadFinished = true;
                Log.d(TAG, "onPageFinished url: " + view.getUrl());
                // 首页加载完成，填写表单并搜索
                if (mNewSearch && (mKeyWord != null) && view.getUrl().equals(WEBURL)) {
                    Log.d(TAG, "New Search!");
                    mNewSearch = false;
                    setFormValueAndSearch(mKeyWord);
                }
                // 需要重新加载并查找
                if (mStopLoadingAndSearch) {
                    mStopLoadingAndSearch = false;
                    mNewSearch = true;
                    mWebView.loadUrl(WEBURL);
                }

                if (view.getUrl().toLowerCase().contains("list")) {
                    // This passes the whole document HTML to LoadListener.processHTML; the name
                    // HTMLOUT must match the one registered when the interface is added.
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                String u = url.toLowerCase();
                Log.d(TAG, "url: " + u);
                // The check runs on the lowercased URL. Requests whose URL lacks the site name get
                // an empty response with a null stream, so they load nothing.
                if (!isWhiteURL(u)) {
                    Log.d(TAG, "屏蔽广告url " + u);
                    return new WebResourceResponse(null, null, null);
                }
                return super.shouldInterceptRequest(view, u);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "ERROR: " + description);
                if (mOnSearchResultListener != null) {
                    // Every reported load error reaches the listener as this one fixed message.
                    mOnSearchResultListener.onError("无法连接服务器，请反馈给开发者。");
                }
            }
        });
        mWebView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
        // The home page is loaded at construction so that the first search can usually fill the
        // form at once.
        mWebView.loadUrl(WEBURL);
    }

    // webview 和html 交互，回调
    class LoadListener {
        @JavascriptInterface
        public void processHTML(String html) {
            String lines[] = html.split("\n");
            for (String line : lines) {
                Log.e("result", line);
            }
            List<SearchResult> list = parseHtml(html);
            mGetCount += list.size();
            if (mOnSearchResultListener != null) {
                mOnSearchResultListener.onSuccess(list);
            }
        }
    }

    /**
     * 在 webview 里面填写表单并搜索
     *
     * @param keyWord 关键字
     */
    private void setFormValueAndSearch(String keyWord) {
        // 转义，避免关键字破坏脚本字符串
        String escaped = keyWord.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // The keyword goes in through one javascript: load and the form is submitted through a
        // second. The escaping above handles backslashes first so later escapes are not doubled;
        // for example, it's becomes it\'s inside the script string.
        mWebView.loadUrl("javascript:(function(){ document.getElementsByName('keyword')[0].value = '" + escaped + "';})(); ");
        mWebView.loadUrl("javascript:(function(){ document.getElementsByTagName('form')[0].submit();})();");
        // Clearing this flag sends a search() that arrives before the results page finishes down
        // the stop-and-restart path.
        mIsLoadFinished = false;
    }

    private boolean isWhiteURL(String url) {
        // This is a substring match, so any URL that contains the site name anywhere passes.
        if (url.contains("alicili")) {
            return true;
        }
        return false;
    }

    @Override
    public void search(String keyword, OnSearchResultListener searchListener) {
        // The new listener takes every later callback, including pages and errors from loads
        // started before this call.
        mKeyWord = keyword;
        mOnSearchResultListener = searchListener;
        mGetCount = 0;
        mRecordCount = 0;
        // If a page is still loading, the load is stopped and the search waits for onPageFinished;
        // otherwise the home page loads now with mNewSearch set.
        if (!mIsLoadFinished) {
            Log.d(TAG, "中断加载");
            mStopLoadingAndSearch = true;
            mWebView.stopLoading();
        } else {
            mNewSearch = true;
            mWebView.loadUrl(WEBURL);
        }
    }

    @Override
    public boolean next() {
        boolean hasNext = false;
        Log.d(TAG, "load next");
        if (mWebView.getUrl().toLowerCase().contains("list")) {
            Log.d(TAG, "mGetCount " + mGetCount);
            if (mGetCount < mRecordCount) {
                String url = mWebView.getUrl();
                String parts[] = url.split("/");
                String lastPart = parts[parts.length - 1];
                String orders[] = lastPart.split("-");
                if (orders.length == 3) {
                    String number = orders[0];
                    orders[0] = String.valueOf(Integer.parseInt(number) + 1);
                    String nextUrl = "";
                    parts[parts.length - 1] = orders[0] + "-" + orders[1] + "-" + orders[2];
                    // The last element is a newly built string, so this identity check matches
                    // only it, and every earlier part, including the empty one after "http:", is
                    // followed by a slash.
                    for (String s : parts) {
                        nextUrl += s;
                        if (s != parts[parts.length - 1]) {
                            nextUrl += "/";
                        }
                    }
                    Log.d(TAG, "page number:" + number);
                    Log.d(TAG, "next url: " + nextUrl);
                    mWebView.loadUrl(nextUrl);
                    hasNext = true;
                }
            }
        }
        return hasNext;
    }

    @Override
    public int getRecordCount() {
        return mRecordCount;
    }

    public int getSortBy() {
        return mSortBy;
    }

    @Override
    public void setSortBy(int sortBy) {
        // The sort code is stored even when the current URL has no three-field segment and so no
        // reload happens.
        mSortBy = sortBy;
        String url = mWebView.getUrl();
        String parts[] = url.split("/");
        String lastPart = parts[parts.length - 1];
        String orders[] = lastPart.split("-");
        // The page resets to 1 and the counts are cleared so that paging starts over; for example,
        // 3-0-0 with SORT_BY_FILE_SIZE becomes 1-2-0.
        if (orders.length == 3) {
            orders[1] = String.valueOf(mSortBy);
            orders[0] = String.valueOf(1);// 重设为第一页
            parts[parts.length - 1] = orders[0] + "-" + orders[1] + "-" + orders[2];
            String nextUrl = "";
            for (String s : parts) {
                nextUrl += s;
                if (s != parts[parts.length - 1]) {
                    nextUrl += "/";
                }
            }
            Log.d(TAG, "sortBy:" + mSortBy);
            Log.d(TAG, "new sort url: " + nextUrl);
            mGetCount = 0;
            mRecordCount = 0;
            mWebView.loadUrl(nextUrl);
        }
    }

    protected List<SearchResult> parseHtml(String html) {
        List<SearchResult> results = new ArrayList<>();

        // If any of the no-result messages appears, an empty list is returned and mRecordCount
        // keeps its earlier value.
        if (html.contains("对不起，系统未搜索到与关键词") ||
                html.contains("Nothing Found") ||
                html.contains("抱歉，沒有找到與關鍵字") ||
                html.contains("ソーリー，キーワード") ||
                html.contains("\uc8c4\uc1a1\ud569\ub2c8\ub2e4,\ud558\uc9c0\ub9cc \uc544\ubb34\uac83\ub3c4 \ud0a4\uc6cc\ub4dc")) {
            return results;
        }

        {
            String q = "<a class=\"select\"";
            int i = html.indexOf(q);
            i += q.length();

            int e = html.indexOf("</a>", i);
            // When the anchor is missing, indexOf returns -1, which leaves i at q.length() - 1 and
            // fails this guard. The total is read from the parentheses in the anchor's text, so
            // "(1234)" gives 1234.
            if (i > q.length() && e >= 0) {
                String countHTML = html.substring(i, e);
                Log.e("countHTML", countHTML);
                int s = countHTML.indexOf("(") + "(".length();
                int e1 = countHTML.indexOf(")", s);
                String recordCount = countHTML.substring(s, e1);
                if (recordCount.length() > 0) {
                    mRecordCount = Integer.parseInt(recordCount);
                    Log.e("记录", "" + mRecordCount);
                }
            }
        }


        String p0 = "<div class=\"content\">";
        // If the content div is missing, si becomes p0.length() - 1 and the item search starts
        // near the top of the document.
        int si = html.indexOf(p0) + p0.length();

        String p = "<dl class=\"item\">"; // item
        int i = html.indexOf(p, si);
        // Each item is the text between two item markers, and the last item runs to the end of the
        // document; setting i = e ends the loop once no further marker is found.
        while (i >= 0) {
            int e = html.indexOf(p, i + p.length());
            if (e >= 0) {
                String sub = html.substring(i + p.length(), e);
                Log.d("sub: ", sub);
                SearchResult r = parseItemHtml(sub);
                results.add(r);
            } else {
                String sub = html.substring(i + p.length());
                SearchResult r = parseItemHtml(sub);
                results.add(r);
            }
            i = e;
        }
        return results;
    }

    /**
     * Fields are read by a cursor that moves forward only. The name is the text of the first
     * target=_blank anchor with its bold tags removed. Then come five <b> values in a fixed order:
     * recording time, size, file count, speed and popularity. Last is the next href, taken up to
     * the closing quote-bracket. If a marker is missing, substring throws out of processHTML.
     */
    protected SearchResult parseItemHtml(String html) {
        String name;
        String recordingTime;
        String fileSize;
        String fileCount;
        String popularity;
        String speed;
        String magnetLink;

        String p = "target=\"_blank\">";
        int si = html.indexOf(p) + p.length();
        int ei = html.indexOf("</a>", si);

        name = html.substring(si, ei);
        name = name.replaceAll("<b>", "");
        name = name.replaceAll("</b>", "");

        Log.e("name", name);

        // 详情页链接
        int di = html.lastIndexOf("href=\"", si) + "href=\"".length();
        String detailUrl = URI.create(WEBURL).resolve(html.substring(di, html.indexOf("\"", di))).toString();

        p = "</a>";
        // Each step cuts the consumed part off the html, so the next <b> lookup finds the
        // following field.
        html = html.substring(ei + p.length());

        // 收录时间
        p = "<b>";
        si = html.indexOf(p) + p.length();
        ei = html.indexOf("</b>", si);
        recordingTime = html.substring(si, ei);

        Log.e("收录时间", recordingTime);

        p = "</b>";
        html = html.substring(ei + p.length());

        // 文件大小
        p = "<b>";
        si = html.indexOf(p) + p.length();
        ei = html.indexOf("</b>", si);
        fileSize = html.substring(si, ei);

        Log.e("文件大小", fileSize);

        p = "</b>";
        html = html.substring(ei + p.length());

        // 文件数
        p = "<b>";
        si = html.indexOf(p) + p.length();
        ei = html.indexOf("</b>", si);
        fileCount = html.substring(si, ei);

        Log.e("文件数", fileCount);

        p = "</b>";
        html = html.substring(ei + p.length());

        // 速度
        p = "<b>";
        si = html.indexOf(p) + p.length();
        ei = html.indexOf("</b>", si);
        speed = html.substring(si, ei);

        Log.e("速度", speed);

        p = "</b>";
        html = html.substring(ei + p.length());

        // 人气
        p = "<b>";
        si = html.indexOf(p) + p.length();
        ei = html.indexOf("</b>", si);
        popularity = html.substring(si, ei);

        Log.e("人气", popularity);

        p = "</b>";
        html = html.substring(ei + p.length());

        // magnet
        p = "href=\"";
        int ti = html.indexOf(p) + p.length();
        String s = html.substring(ti);
        ti = s.indexOf("\">");
        magnetLink = s.substring(0, ti);

        Log.e("magnet link", magnetLink);

        SearchResult r = new SearchResult();
        r.keyword = mKeyWord;
        r.name = name;
        r.magnetLink = magnetLink;
        r.recordingTime = recordingTime;
        r.fileSize = fileSize;
        r.fileCount = fileCount;
        r.speed = speed;
        r.popularity = popularity;
        r.detailUrl = detailUrl;
        return r;
    }

    /**
     * 检测搜索源是否可用
     * @param callback 检测结果
     */
    public static void check(final BTAdapterCheckListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(WEBURL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    Log.d(TAG, "check response code = " + conn.getResponseCode());
                    if (conn.getResponseCode() == 200 ||
                            conn.getResponseCode() == 302) {
                        callback.onChecked(true);
                    } else {
                        callback.onChecked(false);
                    }
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onChecked(false);
                }
            }
        }).start();
    }
}
