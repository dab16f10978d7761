package io.github.pritavio.magnetsearch.search;

/**
 * 搜索结果
 */
public class SearchResult {
    public String keyword;
    public String name;
    public String magnetLink;
    public String fileSize;
    public String fileCount;
    public String recordingTime;
    public String speed;
    public String popularity;
}
