package io.github.pritavio.magnetsearch.search.btkitty;

import io.github.pritavio.magnetsearch.search.SearchResult;

import static io.github.pritavio.magnetsearch.search.HtmlText.all;
import static io.github.pritavio.magnetsearch.search.HtmlText.between;

/**
 * btkitty 详情页. The site is gone; this reads a page of this shape:
 * <pre>
 * &lt;h2&gt;name&lt;/h2&gt;
 * &lt;dl class="detail"&gt;&lt;dt&gt;种子大小：&lt;/dt&gt;&lt;dd&gt;1.2 GB&lt;/dd&gt; (also 文件数量, 收录时间, 下载速度, 种子热度)
 * &lt;dt&gt;磁力链接：&lt;/dt&gt;&lt;dd&gt;&lt;a href="magnet:?xt=..."&gt;...&lt;/a&gt;&lt;/dd&gt;&lt;/dl&gt;
 * &lt;ul class="filelist"&gt;&lt;li&gt;file&lt;/li&gt;...&lt;/ul&gt;
 * &lt;div class="tags"&gt;&lt;a href="..."&gt;keyword&lt;/a&gt;...&lt;/div&gt;
 * </pre>
 * A value the page lacks stays as it was; a list the page lacks is null.
 */
public class BtKittyDetailParser {
    public static void parseDetail(String html, SearchResult result) {
        result.name = between(html, "<h2>", "</h2>", result.name);
        result.fileSize = between(html, "种子大小：</dt><dd>", "</dd>", result.fileSize);
        result.fileCount = between(html, "文件数量：</dt><dd>", "</dd>", result.fileCount);
        result.recordingTime = between(html, "收录时间：</dt><dd>", "</dd>", result.recordingTime);
        result.speed = between(html, "下载速度：</dt><dd>", "</dd>", result.speed);
        result.popularity = between(html, "种子热度：</dt><dd>", "</dd>", result.popularity);
        result.magnetLink = between(html, "磁力链接：</dt><dd><a href=\"", "\"", result.magnetLink);
        result.files = all(between(html, "<ul class=\"filelist\">", "</ul>", null), "<li>", "</li>");
        result.relatedSearches = all(between(html, "<div class=\"tags\">", "</div>", null), "\">", "</a>");
    }
}
