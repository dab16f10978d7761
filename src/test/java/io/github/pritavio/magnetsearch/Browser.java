package io.github.pritavio.magnetsearch;

import android.webkit.WebView;

import java.lang.reflect.Method;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the browser's part for a WebView under Robolectric.
 */
public class Browser {

    /**
     * Shows url, finishes loading it, and when html is given hands it to the page's HTMLOUT bridge,
     * as the page's script does once the app asks for it.
     */
    public static void browse(WebView webView, String url, String html) throws Exception {
        shadowOf(webView).pushEntryToHistory(url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        if (html != null) {
            assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
            Object bridge = shadowOf(webView).getJavascriptInterface("HTMLOUT");
            Method processHTML = bridge.getClass().getMethod("processHTML", String.class);
            processHTML.setAccessible(true);
            processHTML.invoke(bridge, html);
            // a javascript: URL leaves the browser on the page
            shadowOf(webView).pushEntryToHistory(url);
        }
    }
}
