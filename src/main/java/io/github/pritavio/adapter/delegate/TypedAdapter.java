/*
 * Gives each ViewDelegate a view type number equal to its index in mViewTypes, assigned the first
 * time getItemViewType meets it; onCreateViewHolder maps that number back to the delegate, and
 * onBindViewHolder hands the holder to the row's binder. Callers change rows through the list that
 * getDelegates returns and must then notify the adapter themselves.
 */
package io.github.pritavio.adapter.delegate;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one row for each DelegateBinder. Rows of the same ViewDelegate share a view type.
 */
public class TypedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<DelegateBinder> mDelegates = new ArrayList<>();
    /**
     * Delegates are added in first-seen order and never removed, so a type number stays the same
     * for the adapter's life; rows A, B, A give types 0, 1, 0.
     */
    private List<ViewDelegate> mViewTypes = new ArrayList<>();

    public TypedAdapter(Context context) {
        mContext = context;
    }

    public List<DelegateBinder> getDelegates() {
        return mDelegates;
    }

    @Override
    public int getItemViewType(int position) {
        ViewDelegate delegate = mDelegates.get(position).delegate;
        if (!mViewTypes.contains(delegate)) {
            mViewTypes.add(delegate);
        }
        return mViewTypes.indexOf(delegate);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView asks a position's view type before creating a holder for it, so this index
        // was added by getItemViewType.
        return mViewTypes.get(viewType).createViewHolder(mContext, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mDelegates.get(position).bind(mContext, holder, position);
    }

    @Override
    public int getItemCount() {
        return mDelegates.size();
    }
}
