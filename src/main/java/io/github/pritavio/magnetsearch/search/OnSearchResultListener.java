/*
 * Receives each parsed page of search results, or an error message.
 */
package io.github.pritavio.magnetsearch.search;

import java.util.List;

/**
 * 搜索监听
 */
public interface OnSearchResultListener {
    void onSuccess(List<SearchResult> results);
    void onError(String err);
}
