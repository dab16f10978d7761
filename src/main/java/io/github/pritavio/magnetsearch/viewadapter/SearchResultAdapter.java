/*
 * Feeds a RecyclerView with a mixed list of search results and ad entries, optionally framed by
 * one header view and one footer view. Adapter positions map to list indexes by subtracting the
 * header count, and getItemViewType picks the holder kind that onCreateViewHolder builds and
 * onBindViewHolder fills. Result rows show the name with the keyword in red and a detail line with
 * three tinted values, while ad rows host the banner view taken from the ad entry. Clicks on
 * result rows and on the header go to one shared listener.
 */
package io.github.pritavio.magnetsearch.viewadapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.pritavio.magnetsearch.R;
import io.github.pritavio.magnetsearch.model.AdModel;
import io.github.pritavio.magnetsearch.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = SearchResultAdapter.class.getSimpleName();
    private static final int ITEM_TYPE = 1;
    private static final int ITEM_AD = 2;
    /**
     * The header and footer types use the extreme int values so they can never collide with the
     * small item type numbers.
     */
    private static final int HEADER_TYPE = Integer.MIN_VALUE;
    private static final int FOOTER_TYPE = Integer.MAX_VALUE;

    private Context mContext;
    private int mHeaderCount;
    private int mFooterCount;
    private View mHeaderView;
    private View mFooterView;
    private List<Object> mSearchResultList = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public SearchResultAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = ITEM_TYPE;
        // With a header and three entries, position 0 is the header, positions 1 to 3 are list
        // indexes 0 to 2, and position 4 is the footer. Entries that are neither results nor ads
        // fall back to ITEM_TYPE, and binding then leaves them blank.
        if (position < mHeaderCount) {
            viewType = HEADER_TYPE;
        } else if(position == mSearchResultList.size() + mHeaderCount) {
            viewType = FOOTER_TYPE;
        } else if(mSearchResultList.get(position - mHeaderCount) instanceof SearchResult) {
            viewType = ITEM_TYPE;
        } else if(mSearchResultList.get(position - mHeaderCount) instanceof AdModel) {
            viewType = ITEM_AD;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if(viewType == ITEM_TYPE) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.search_result, parent, false);
            viewHolder = new SearchItemViewHolder(v);
        } else if(viewType == HEADER_TYPE) {
            // The header and footer holders wrap the single stored View instance rather than
            // inflating a new one.
            viewHolder = new StaticViewHolder(mHeaderView);
        } else if(viewType == FOOTER_TYPE) {
            viewHolder = new StaticViewHolder(mFooterView);
        } else if(viewType == ITEM_AD) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.search_header_ad, parent, false);
            viewHolder = new StaticViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == ITEM_TYPE) {
            // finalPos is the list index, not the adapter position, and is what the listener
            // receives for result rows.
            final int finalPos = position - mHeaderCount;
            if (mSearchResultList.get(finalPos) instanceof SearchResult) {
                final SearchResult searchResult = (SearchResult) mSearchResultList.get(finalPos);
                final SearchItemViewHolder viewHolder = (SearchItemViewHolder) holder;
                SpannableString spannableString = new SpannableString(searchResult.name);
                // Matching ignores case but only the first occurrence is coloured, for example
                // name "Ubuntu ISO" with keyword "iso" gives index 7 and a red span over
                // characters 7 to 10.
                int index = searchResult.name.toLowerCase().indexOf(searchResult.keyword.toLowerCase());
                if (index >= 0) {
                    spannableString.setSpan(new ForegroundColorSpan(Color.RED), index, index + searchResult.keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                viewHolder.nameText.setText(spannableString);
                String detail = "收录时间: " + searchResult.recordingTime + " 大小: " + searchResult.fileSize + " 人气: " + searchResult.popularity;
                SpannableString detailSp = new SpannableString(detail);
                // Each value is found after the one before it, so a value that also appears
                // earlier in the string is not coloured there.
                index = detail.indexOf(searchResult.recordingTime);
                int index1 = detail.indexOf(searchResult.fileSize, index + searchResult.recordingTime.length());
                int index2 = detail.indexOf(searchResult.popularity, index1 + searchResult.fileSize.length());
                int color = mContext.getResources().getColor(R.color.textThreed);
                detailSp.setSpan(new ForegroundColorSpan(color), index, index + searchResult.recordingTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                detailSp.setSpan(new ForegroundColorSpan(color), index1, index1 + searchResult.fileSize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                detailSp.setSpan(new ForegroundColorSpan(color), index2, index2 + searchResult.popularity.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.detailText.setText(detailSp);
                // The listener is reattached on every bind because a recycled holder would
                // otherwise keep the closure of the row it showed before.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(viewHolder, searchResult, finalPos);
                        }
                    }
                });
            }
        } else if(getItemViewType(position) == HEADER_TYPE) {
            // Unlike result rows, the header reports its raw adapter position and a null search
            // result.
            final int finalPos = position;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(holder, null, finalPos);
                    }
                }
            });
        } else if(getItemViewType(position) == ITEM_AD) {
            // The search_header_ad layout must have a LinearLayout root for this cast to hold.
            LinearLayout layout = (LinearLayout) holder.itemView;
            // A recycled ad holder may still contain the previous entry's banner, so it is cleared
            // before the new one is added.
            layout.removeAllViews();

            AdModel adModel = (AdModel) mSearchResultList.get(position - mHeaderCount);
            layout.addView(adModel.getBannerView(),
                    new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                            LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // Header and footer each add 0 or 1 to the count of list entries.
        return mSearchResultList.size() + mHeaderCount + mFooterCount;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * Changing the header changes every later position, yet nothing here notifies the
     * RecyclerView, so the caller must refresh it.
     */
    public void setHeaderView(View headerView) {
        this.mHeaderView = headerView;
        if(headerView != null) {
            this.mHeaderCount = 1;
        } else {
            this.mHeaderCount = 0;
        }
    }

    public View getFooterView() {
        return mFooterView;
    }

    public void setFooterView(View footerView) {
        this.mFooterView = footerView;
        if(footerView != null) {
            this.mFooterCount = 1;
        } else {
            this.mFooterCount = 0;
        }
    }

    /**
     * Returns the live list, so edits by the caller change what the adapter shows once the view is
     * refreshed.
     */
    public List<Object> getSearchResultList() {
        return mSearchResultList;
    }

    /**
     * The adapter keeps the given reference rather than a copy, and a null list makes getItemCount
     * throw.
     */
    public void setSearchResultList(List<Object> searchResultList) {
        this.mSearchResultList = searchResultList;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public class SearchItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView detailText;

        /**
         * The two text views are looked up once here so binding does not search the view tree
         * again.
         */
        public SearchItemViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView)itemView.findViewById(R.id.name);
            detailText = (TextView)itemView.findViewById(R.id.detail);
        }
    }

    /**
     * Wraps a view that needs no per-position binding: the header, the footer and the ad
     * container.
     */
    class StaticViewHolder extends RecyclerView.ViewHolder {
        public StaticViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        /**
         * searchResult is null when the header was clicked.
         */
        public void onItemClick(RecyclerView.ViewHolder viewHolder,
                                SearchResult searchResult,
                                int position);
    }
}
