package io.github.pritavio.magnetsearch.search.alicili;

import io.github.pritavio.magnetsearch.search.SearchResult;

import static io.github.pritavio.magnetsearch.search.HtmlText.all;
import static io.github.pritavio.magnetsearch.search.HtmlText.between;

/**
 * alicili 详情页. The site is gone; this reads a page of this shape:
 * <pre>
 * &lt;h1 class="title"&gt;name&lt;/h1&gt;
 * &lt;table class="info"&gt;&lt;tr&gt;&lt;th&gt;文件大小&lt;/th&gt;&lt;td&gt;1.2 GB&lt;/td&gt;&lt;/tr&gt; (also 文件数, 收录时间, 下载速度, 人气)&lt;/table&gt;
 * &lt;a class="magnet" href="magnet:?xt=..."&gt;
 * &lt;div class="files"&gt;&lt;p&gt;file&lt;/p&gt;...&lt;/div&gt;
 * &lt;div class="related"&gt;&lt;a href="..."&gt;keyword&lt;/a&gt;...&lt;/div&gt;
 * </pre>
 * A value the page lacks stays as it was; a list the page lacks is null.
 */
public class AliciliDetailParser {
    public static void parseDetail(String html, SearchResult result) {
        result.name = between(html, "<h1 class=\"title\">", "</h1>", result.name);
        result.fileSize = between(html, "<th>文件大小</th><td>", "</td>", result.fileSize);
        result.fileCount = between(html, "<th>文件数</th><td>", "</td>", result.fileCount);
        result.recordingTime = between(html, "<th>收录时间</th><td>", "</td>", result.recordingTime);
        result.speed = between(html, "<th>下载速度</th><td>", "</td>", result.speed);
        result.popularity = between(html, "<th>人气</th><td>", "</td>", result.popularity);
        result.magnetLink = between(html, "<a class=\"magnet\" href=\"", "\"", result.magnetLink);
        result.files = all(between(html, "<div class=\"files\">", "</div>", null), "<p>", "</p>");
        result.relatedSearches = all(between(html, "<div class=\"related\">", "</div>", null), "\">", "</a>");
    }
}
