package io.github.pritavio.magnetsearch.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts text out of a page, in the indexOf/substring way of the list parsers.
 */
public class HtmlText {

    /**
     * The text between the first begin and the end after it, or missing when the page has none.
     */
    public static String between(String html, String begin, String end, String missing) {
        int s = html.indexOf(begin);
        int e = s < 0 ? -1 : html.indexOf(end, s + begin.length());
        if (e < 0) {
            return missing;
        }
        return html.substring(s + begin.length(), e).trim();
    }

    /**
     * Every text between begin and end, in order and without its tags; null when there is no html.
     */
    public static List<String> all(String html, String begin, String end) {
        if (html == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        int s = html.indexOf(begin);
        while (s >= 0) {
            int e = html.indexOf(end, s + begin.length());
            if (e < 0) {
                break;
            }
            list.add(html.substring(s + begin.length(), e).replaceAll("<[^>]*>", "").trim());
            s = html.indexOf(begin, e + end.length());
        }
        return list;
    }
}
