/*
 * Contract for a search source: start a keyword search, load more results, report the total.
 */
package io.github.pritavio.magnetsearch.search;

/**
 * 搜索接口
 */
public interface ISearchAdapter {
    void search(String keyword, OnSearchResultListener searchListener);

    boolean next();

    int getRecordCount();
}
