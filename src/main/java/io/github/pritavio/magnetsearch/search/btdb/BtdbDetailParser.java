package io.github.pritavio.magnetsearch.search.btdb;

import io.github.pritavio.magnetsearch.search.SearchResult;

import static io.github.pritavio.magnetsearch.search.HtmlText.all;
import static io.github.pritavio.magnetsearch.search.HtmlText.between;

/**
 * btdb detail page. The site is gone; this reads a page of this shape:
 * <pre>
 * &lt;h1 class="torrent-name"&gt;name&lt;/h1&gt;
 * &lt;div class="torrent-info"&gt;&lt;span&gt;Size:&lt;/span&gt; &lt;b&gt;1.2 GB&lt;/b&gt; (also Files:, Added:, Speed:, Popularity:)&lt;/div&gt;
 * &lt;a class="magnet-link" href="magnet:?xt=..."&gt;
 * &lt;ul class="file-list"&gt;&lt;li class="file"&gt;file &lt;span&gt;1.2 GB&lt;/span&gt;&lt;/li&gt;...&lt;/ul&gt;
 * &lt;div class="similar"&gt;&lt;a href="..."&gt;keyword&lt;/a&gt;...&lt;/div&gt;
 * </pre>
 * A value the page lacks stays as it was; a list the page lacks is null.
 */
public class BtdbDetailParser {
    public static void parseDetail(String html, SearchResult result) {
        result.name = between(html, "<h1 class=\"torrent-name\">", "</h1>", result.name);
        result.fileSize = between(html, "<span>Size:</span> <b>", "</b>", result.fileSize);
        result.fileCount = between(html, "<span>Files:</span> <b>", "</b>", result.fileCount);
        result.recordingTime = between(html, "<span>Added:</span> <b>", "</b>", result.recordingTime);
        result.speed = between(html, "<span>Speed:</span> <b>", "</b>", result.speed);
        result.popularity = between(html, "<span>Popularity:</span> <b>", "</b>", result.popularity);
        result.magnetLink = between(html, "<a class=\"magnet-link\" href=\"", "\"", result.magnetLink);
        result.files = all(between(html, "<ul class=\"file-list\">", "</ul>", null), "<li class=\"file\">", "</li>");
        result.relatedSearches = all(between(html, "<div class=\"similar\">", "</div>", null), "\">", "</a>");
    }
}
