package io.github.pritavio.adapter.delegate;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * One row of a TypedAdapter: an item and the delegate that shows it.
 */
public class DelegateBinder<T> {
    final ViewDelegate<T> delegate;
    final T item;

    public DelegateBinder(ViewDelegate<T> delegate, T item) {
        this.delegate = delegate;
        this.item = item;
    }

    void bind(Context context, RecyclerView.ViewHolder holder, int pos) {
        delegate.bindViewHolder(context, holder, item, pos);
    }

    /**
     * Appends one binder for each item, in the items' order.
     */
    public static <T> void bindAll(List<DelegateBinder> binders, List<T> items, ViewDelegate<T> delegate) {
        for (T item : items) {
            binders.add(new DelegateBinder<>(delegate, item));
        }
    }
}
