/*
 * Each delegate stands for one view type: TypedAdapter calls createViewHolder for new holders and
 * bindViewHolder for every row with its item and position.
 */
package io.github.pritavio.adapter.delegate;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Creates and binds the rows of one view type.
 */
public abstract class ViewDelegate<T> {

    public abstract RecyclerView.ViewHolder createViewHolder(Context context, ViewGroup parent);

    public abstract void bindViewHolder(Context context, RecyclerView.ViewHolder holder, T item, int pos);

    public RecyclerView.ViewHolder wrapView(View view) {
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(view) {
        };
    }
}
