/*
 * Lets a search source reorder its results by an integer sort code.
 */
package io.github.pritavio.magnetsearch.search;

/**
 * 排序内容
 */
public interface ISortable {
    void setSortBy(int sortBy);
}
