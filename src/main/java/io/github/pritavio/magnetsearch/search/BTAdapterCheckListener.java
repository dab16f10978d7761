/*
 * Receives the result of an asynchronous check that a search source is reachable.
 */
package io.github.pritavio.magnetsearch.search;

public interface BTAdapterCheckListener {
    void onChecked(boolean valid);
}
