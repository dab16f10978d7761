/*
 * Drives a WebView over a torrent search site to run keyword searches, then scrapes each result
 * page's HTML into SearchResult objects for a listener. The constructor loads the home page, and
 * search either stops a load in progress or reloads the home page. onPageFinished chains the later
 * steps: on the home page it fills and submits the form, and on any URL containing "search" it
 * injects script that hands the whole document to LoadListener.processHTML, which parses it and
 * reports to the listener. next and setSortBy rewrite the current search URL's path to change page
 * or order, and check probes the site on a background thread.
 */
package io.github.pritavio.magnetsearch.search.btkitty;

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

public class BtKittyAdapter implements ISearchAdapter, ISortable {

    /**
     * Keyword of the current search; parseItemHtml copies it into every result it builds.
     */
    private String mKeyWord;
    private OnSearchResultListener mOnSearchResultListener;
    private int mSortBy;
    /**
     * Total hits the site reports, read by parseHtml; next keeps paging only while mGetCount is
     * below it.
     */
    private int mRecordCount;
    /**
     * Running count of items delivered by processHTML since the last search or re-sort.
     */
    private int mGetCount;

    private static final String WEBURL = "http://btkitty.bid/";

    private boolean isSubmited;

    private WebView mWebView;

    private static final String TAG = BtKittyAdapter.class.getSimpleName();

    /**
     * True once onPageFinished runs, false again after a form submit, so search can tell whether a
     * page is still loading.
     */
    private boolean mIsLoadFinished;
    /**
     * Set by search when it interrupts a load; the next onPageFinished clears it and restarts from
     * the home page.
     */
    private boolean mStopLoadingAndSearch;
    /**
     * Tells onPageFinished to fill and submit the search form once the home page has finished
     * loading.
     */
    private boolean mNewSearch;
    private boolean mLoadFinishedAndSearch;

    /**
     * setSortBy writes the chosen value straight into the second-to-last path segment of the
     * search URL.
     */
    public static final int SORT_BY_RELEATED = 0;
    public static final int SORT_BY_RECORDING_TIME = 1;
    public static final int SORT_BY_FILE_SIZE = 2;
    public static final int SORT_BY_FILE_NUMBER = 3;
    public static final int SORT_BY_POPULARITY = 4;



    /**
     * JavaScript must be on because form filling and HTML extraction both run through javascript:
     * URLs. The page script reaches LoadListener under the name HTMLOUT, and loading the home page
     * here lets the first search submit right away.
     */
    public BtKittyAdapter(WebView webView) {
        mSortBy = SORT_BY_RELEATED;
        mWebView = webView;
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, "progress " + newProgress);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "ERROR: " + description);
                // The listener is null until the first search, so errors before that are only
                // logged.
                if (mOnSearchResultListener != null)
                    mOnSearchResultListener.onError("无法连接服务器，请反馈给开发者。" );
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mIsLoadFinished = true;
                Log.d(TAG, "onPageFinished url: " + view.getUrl());

                // The form exists only on the home page, so the URL must equal the base URL
                // exactly. The flag is cleared before submitting so a later finish on the home
                // page does not submit again.
                if (mNewSearch && mKeyWord != null && view.getUrl().equals(WEBURL)) {
                    Log.d(TAG, "New Search!");
                    mNewSearch = false;
                    setFormValueAndSearch(mKeyWord);
                }

                // search sets this after stopLoading, so this finish only reloads the home page
                // with mNewSearch set, and the check above submits the form on the following
                // finish.
                if (mStopLoadingAndSearch) {
                    mStopLoadingAndSearch = false;
                    mNewSearch = true;
                    mWebView.loadUrl(WEBURL);
                }

                // Any URL containing "search" counts as a result page; the script wraps the root
                // element's innerHTML in html tags and passes it to processHTML.
                if (view.getUrl().toLowerCase().contains("search"))
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                //拦截广告页：只放行白名单内的请求
                String s = url.toLowerCase();

                Log.d(TAG, "url: " + s);
                WebResourceResponse response;
                // Requests whose lowercased URL lacks the site's host get an empty response, so
                // only the site's own resources load; the rest go to the default handling, which
                // loads them normally.
                if (!isWhiteURL(s)){
                    Log.d(TAG, "屏蔽广告url "+ s);
                    response = new WebResourceResponse(null, null, null);
                } else {
                    response = super.shouldInterceptRequest(view, s);
                }
                return response;
            }
        });
        mWebView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
        mWebView.loadUrl(WEBURL);
    }

    /**
     * Runs two javascript: loads: the first sets the first element named keyword, the second
     * submits the first form. Escaping turns it's into it\'s so the quote cannot end the string
     * literal. Clearing mIsLoadFinished makes a search that arrives before the results finish
     * loading take the stopLoading path.
     */
    private void setFormValueAndSearch(String keyword) {
        // escape the keyword so it stays inside the JavaScript string literal
        String escaped = keyword.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        mWebView.loadUrl("javascript:(function(){ document.getElementsByName('keyword')[0].value = '" + escaped +"';})(); ");
        mWebView.loadUrl("javascript:(function(){ document.getElementsByTagName('form')[0].submit();})();");
        mIsLoadFinished = false;
    }



    private boolean isADURL(String url) {
        boolean isAd = false;
        String[] adUrls = {
                "c.code222.com",
                "js883.yongkang6.com",
                "js.jianbaimei.com",
                "images.xibei70.com",
                "code.guomob.com",
                "s.zsdexun.com.cn",
                "tjf.lyhuayun.com",
                "xk.xk2012.com",
                "t.7jiajiao.com",
                "www.baidu.com",
                "www.51vipedu.com",
                "img.jc90h.com",
                "img3.fy1g.com",
                "z8.cnzz.com",
                "p1.3d-dyj.cn",
                "js3555.rencai56.com",
                "js.wzdcy.com",
                "diaojiaoji168.com",
                "jsadt.com",
                "kawa11.space",
                "top267.com",
                "yijia2009.com",
                "guomob.com",
                "yiwuds.com",
                "reliancevalve.com",
                "apyuelang.com",
                "top267.com",
                "linkpage.cn",
                "yijia2009.com",
                "myyage.com",
                "pdsywd.com",
                "apyuelang.com"
        };

        for (String adURL : adUrls) {
            if (url.contains(adURL)) {
                isAd = true;
                break;
            }
        }

        return isAd;
    }

    /**
     * This is a plain substring test, so any URL containing the host anywhere, even in its query,
     * passes.
     */
    private boolean isWhiteURL(String url) {
        if (url.contains("btkitty.bid"))
            return true;
        return false;
    }

    @Override
    public void search(String keyword, OnSearchResultListener listener) {
        mKeyWord = keyword;
        mOnSearchResultListener = listener;
        mGetCount = 0;
        mRecordCount = 0;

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
        // Only acts on a search page and while fewer items were delivered than the site's total.
        // Returns true when a next page was requested; its results arrive later through
        // processHTML.
        if (mWebView.getUrl().toLowerCase().contains("search")) {
            Log.d(TAG, "mGetCount " + mGetCount);
            if (mGetCount < mRecordCount) {
                // the page number is the third-from-last path segment
                String[] parts = mWebView.getUrl().split("/");
                // Example: for path parts ending "2", "1", "x", page "2" becomes "3". A
                // non-numeric segment makes parseInt throw NumberFormatException.
                String page = parts[parts.length - 3];
                int nextPage = Integer.parseInt(page) + 1;
                parts[parts.length - 3] = String.valueOf(nextPage);
                String nextUrl = "";
                for (String s : parts) {
                    nextUrl += s;
                    // Rejoins the parts with "/" between them, skipping it after the last element,
                    // found by reference comparison.
                    if (s != parts[parts.length - 1])
                        nextUrl += "/";
                }
                hasNext = true;
                Log.d(TAG, "page number:" + page);
                Log.d(TAG, "next url: " + nextUrl);
                mWebView.loadUrl(nextUrl);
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
        mSortBy = sortBy;
        if (!mWebView.getUrl().toLowerCase().contains("search"))
            return;
        String[] parts = mWebView.getUrl().split("/");
        parts[parts.length - 2] = String.valueOf(mSortBy);
        parts[parts.length - 3] = String.valueOf(1);
        String nextUrl = "";
        for (String s : parts) {
            nextUrl += s;
            if (s != parts[parts.length - 1])
                nextUrl += "/";
        }
        Log.d(TAG, "sortBy:" + mSortBy);
        Log.d(TAG, "new sort url: " + nextUrl);
        mGetCount = 0;
        mRecordCount = 0;
        mWebView.loadUrl(nextUrl);
    }

    protected List<SearchResult> parseHtml(String html) {
        List<SearchResult> results = new ArrayList<>();
        // A page holding one of the site's no-result phrases, including "Nothing Found", yields an
        // empty list and leaves mRecordCount unchanged.
        if (html.contains("抱歉，没有找到与关键词") || html.contains("Nothing Found") || html.contains("抱歉，沒有找到與關鍵字")
                || html.contains("ソーリー，キーワード") || html.contains("죄송합니다,하지만 아무것도 키워드")) {
            return results;
        }

        int countStart, countEnd;

        countStart = html.indexOf("<a class=\"select\"") + "<a class=\"select\"".length();
        countEnd = html.indexOf("</a>", countStart);
        // The start index passes this test only when the marker is found past position 0; a
        // missing marker gives index -1 plus its length, which fails.
        if (countStart > "<a class=\"select\"".length() && countEnd >= 0) {
            String countHTML = html.substring(countStart, countEnd);
            Log.e("countHTML", countHTML);
            // The total is the number in parentheses inside the selected link's text, e.g. "(120)"
            // gives 120; if none is parsed, mRecordCount keeps its previous value.
            countStart = countHTML.indexOf("(") + "(".length();
            String countString = countHTML.substring(countStart, countHTML.indexOf(")", countStart));
            if (countString.length() > 0) {
                mRecordCount = Integer.parseInt(countString);
                Log.e("记录", mRecordCount + "");
            }
        }
        String itemBeginFlag = "<dl class=\"list-con\">";
        // Items start with each list-con marker after the content div; each chunk runs from just
        // after one marker to the next, and the last one to the end of the document.
        int resultStart = html.indexOf("<div class=\"content\">") + "<div class=\"content\">".length();
        int nextItem = html.indexOf(itemBeginFlag, resultStart);

        while (nextItem >= 0) {
            int nextItemIndex = html.indexOf(itemBeginFlag, nextItem + itemBeginFlag.length());
            if (nextItemIndex >= 0) {
                String sub = html.substring(nextItem + itemBeginFlag.length(), nextItemIndex);
                Log.d("sub: ", sub);
                SearchResult result = parseItemHtml(sub);
                results.add(result);
            } else {
                SearchResult result = parseItemHtml(html.substring(nextItem + itemBeginFlag.length()));
                results.add(result);
            }
            nextItem = nextItemIndex;
        }

        return results;
    }

    /**
     * The injected script calls this on a WebView background thread, so onSuccess runs off the UI
     * thread.
     */
    class LoadListener {
        @JavascriptInterface
        public void processHTML(String html){
            String[] lines = html.split("\n");
            for (String line : lines) {
                Log.e("result", line);
            }

            // Adds this page's items to mGetCount before reporting, so next can compare it with
            // the site's total.
            List<SearchResult> results = parseHtml(html);
            mGetCount += results.size();
            if (mOnSearchResultListener != null)
                mOnSearchResultListener.onSuccess(results);
        }
    }

    /**
     * Parses one item by successive cuts: each step trims itemHtml past the text it used, so the
     * next "<b>" search finds the next field. The name is the text of the first target="_blank"
     * link with bold tags removed. The detail URL comes from the last href before the name,
     * resolved against the base URL. The magnet link is the first later href, up to the "\">["
     * marker. The next five bold values are, in order, recording time, file size, file count,
     * speed and popularity. A missing marker makes indexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    protected SearchResult parseItemHtml(String itemHtml) {
        SearchResult result = new SearchResult();
        int nameStart = itemHtml.indexOf("target=\"_blank\">") + "target=\"_blank\">".length();
        String name = itemHtml.substring(nameStart,
                itemHtml.indexOf("</a>", nameStart));
        name = name.replaceAll("<b>", "");
        name = name.replaceAll("</b>", "");
        Log.e("name", name);
        // the name's link leads to the detail page
        int detailStart = itemHtml.lastIndexOf("href=\"", nameStart) + "href=\"".length();
        String detailUrl = URI.create(WEBURL).resolve(itemHtml.substring(detailStart,
                itemHtml.indexOf("\"", detailStart))).toString();
        itemHtml = itemHtml.substring(itemHtml.indexOf("</a>", nameStart) + "</a>".length());
        int magnetStart = itemHtml.indexOf("<a href=\"") + "<a href=\"".length();
        String magnetLink = itemHtml.substring(magnetStart, itemHtml.indexOf("\">[", magnetStart));
        Log.e("magnet link", magnetLink);

        itemHtml = itemHtml
                .substring(itemHtml.indexOf("\">[", magnetStart) + "\">[".length());
        int recordingTimeStart = itemHtml.indexOf("<b>") + "<b>".length();
        String recordingTime = itemHtml.substring(recordingTimeStart,
                itemHtml.indexOf("</b>", recordingTimeStart));
        Log.e("收录时间", recordingTime);


        itemHtml = itemHtml
                .substring(itemHtml.indexOf("</b>", recordingTimeStart) + "</b>".length());
        int fileSizeStart = itemHtml.indexOf("<b>") + "<b>".length();
        String fileSize = itemHtml.substring(fileSizeStart,
                itemHtml.indexOf("</b>", fileSizeStart));
        Log.e("文件大小", fileSize);


        itemHtml = itemHtml
                .substring(itemHtml.indexOf("</b>", fileSizeStart) + "</b>".length());
        int fileCountStart = itemHtml.indexOf("<b>") + "<b>".length();
        String fileCount = itemHtml.substring(fileCountStart,
                itemHtml.indexOf("</b>", fileCountStart));
        Log.e("文件数", fileCount);


        itemHtml = itemHtml
                .substring(itemHtml.indexOf("</b>", fileCountStart) + "</b>".length());
        int speedStart = itemHtml.indexOf("<b>") + "<b>".length();
        String speed = itemHtml.substring(speedStart,
                itemHtml.indexOf("</b>", speedStart));
        Log.e("速度", speed);


        itemHtml = itemHtml
                .substring(itemHtml.indexOf("</b>", speedStart) + "</b>".length());
        int popularityStart = itemHtml.indexOf("<b>") + "<b>".length();
        String popularity = itemHtml.substring(popularityStart,
                itemHtml.indexOf("</b>", popularityStart));
        Log.e("人气", popularity);

        result.keyword = mKeyWord;
        result.name = name;
        result.magnetLink = magnetLink;
        result.recordingTime = recordingTime;
        result.fileSize = fileSize;
        result.fileCount = fileCount;
        result.speed = speed;
        result.popularity = popularity;
        result.detailUrl = detailUrl;

        return result;
    }

    /**
     * Opens a connection on a new thread and calls the callback on that thread. The callback gets
     * true for response code 200 or 302, and false for other codes or an IOException.
     */
    public static void check(final BTAdapterCheckListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL url = null;
                try {
                    url = new URL(WEBURL);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    Log.d(TAG, "check response code = " + connection.getResponseCode());
                    if (connection.getResponseCode() == 200 || connection.getResponseCode() == 302) {
                        callback.onChecked(true);
                    } else {
                        callback.onChecked(false);
                    }
                    connection.disconnect();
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
