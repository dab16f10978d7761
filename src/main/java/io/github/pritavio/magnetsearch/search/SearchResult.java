/*
 * Serializable holder for one search hit, with every field kept as a scraped string.
 * AliciliAdapter fills all of them except files and relatedSearches.
 */
package io.github.pritavio.magnetsearch.search;

import java.io.Serializable;
import java.util.List;

/**
 * 搜索结果
 */
public class SearchResult implements Serializable {
    public String keyword;
    public String name;
    public String magnetLink;
    public String fileSize;
    public String fileCount;
    public String recordingTime;
    public String speed;
    public String popularity;
    public String detailUrl;
    public List<String> files;
    public List<String> relatedSearches;
}
