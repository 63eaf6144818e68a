// Stand-in for UltimateRecyclerView (com.marshalchen.ultimaterecyclerview), whose only build here
// is for the old support library: only what the app calls.
package com.marshalchen.ultimaterecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.marshalchen.ultimaterecyclerview.quickAdapter.easyRegularAdapter;

/**
 * A FrameLayout holding a RecyclerView ({@link #mRecyclerView}) and, once set, an empty view.
 *
 * <p>Load more: after setOnLoadMoreListener (and until disableLoadmore), a load-more row (the
 * view of setLoadMoreView, built into a holder by the adapter's newFooterHolder) follows the data
 * rows whenever there is at least one; when the last row comes into view the listener is called
 * once with (data item count, highest visible adapter position), and again only after the data
 * changed (or reenableLoadmore). The row is added by a wrapping adapter, so the app's adapter
 * counts data rows only; mRecyclerView.getAdapter() is that wrapper, getAdapter() the app's.
 *
 * <p>Empty view: setEmptyView inflates it hidden; showEmptyView() shows it (with
 * EMPTY_CLEAR_ALL the list is hidden meanwhile), hideEmptyView() or the arrival of data rows
 * hides it again.
 */
public class UltimateRecyclerView extends FrameLayout {
    /** While the empty view shows, nothing else does (no list, no load-more row). */
    public static final int EMPTY_CLEAR_ALL = 0;

    private static final int LOAD_MORE_VIEW_TYPE = 0x7FFFFF00;

    public final RecyclerView mRecyclerView;

    private View emptyView;
    private int emptyViewPolicy = EMPTY_CLEAR_ALL;
    private int loadMoreLayoutResId;
    private View loadMoreView;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean loadMoreEnabled;
    private boolean loadingMore;
    private int itemViewCacheSize = 2;
    @SuppressWarnings("rawtypes")
    private easyRegularAdapter adapter;
    private LoadMoreAdapter wrapper;

    public interface OnLoadMoreListener {
        void loadMore(int itemsCount, int maxLastVisiblePosition);
    }

    public UltimateRecyclerView(Context context) {
        this(context, null);
    }

    public UltimateRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UltimateRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                checkLoadMore();
            }
        });
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mRecyclerView.getLayoutManager();
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        mRecyclerView.setHasFixedSize(hasFixedSize);
    }

    public void setItemViewCacheSize(int size) {
        itemViewCacheSize = size;
        mRecyclerView.setItemViewCacheSize(size);
    }

    public int getItemViewCacheSize() {
        return itemViewCacheSize;
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        mRecyclerView.addItemDecoration(decoration);
    }

    public easyRegularAdapter<?, ?> getAdapter() {
        return adapter;
    }

    public void setAdapter(easyRegularAdapter<?, ?> newAdapter) {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(observer);
        }
        adapter = newAdapter;
        loadingMore = false;
        if (newAdapter == null) {
            wrapper = null;
            mRecyclerView.setAdapter(null);
            return;
        }
        wrapper = new LoadMoreAdapter();
        wrapper.footerShown = shouldShowLoadMoreRow();
        newAdapter.registerAdapterDataObserver(observer);
        mRecyclerView.setAdapter(wrapper);
        if (newAdapter.getItemCount() > 0) {
            hideEmptyView();
        }
    }

    // ---- empty view ----

    /** Inflates {@code layoutResId} into this view, hidden until showEmptyView(). */
    public void setEmptyView(int layoutResId, int policy) {
        if (emptyView != null) {
            removeView(emptyView);
        }
        emptyView = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        emptyView.setVisibility(GONE);
        addView(emptyView);
        emptyViewPolicy = policy;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public void showEmptyView() {
        if (emptyView == null) {
            return;
        }
        emptyView.setVisibility(VISIBLE);
        if (emptyViewPolicy == EMPTY_CLEAR_ALL) {
            mRecyclerView.setVisibility(GONE);
        }
    }

    public void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(GONE);
        }
        mRecyclerView.setVisibility(VISIBLE);
    }

    // ---- load more ----

    /** The load-more row is inflated (with the list as parent) from this layout. */
    public void setLoadMoreView(int layoutResId) {
        loadMoreLayoutResId = layoutResId;
        loadMoreView = null;
        updateLoadMoreRow();
    }

    public void setLoadMoreView(View view) {
        loadMoreView = view;
        loadMoreLayoutResId = 0;
        updateLoadMoreRow();
    }

    /** Sets the listener and turns load more on. */
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
        loadMoreEnabled = listener != null;
        loadingMore = false;
        updateLoadMoreRow();
    }

    /** No more pages: the load-more row goes and the listener is not called. */
    public void disableLoadmore() {
        loadMoreEnabled = false;
        loadingMore = false;
        updateLoadMoreRow();
    }

    public void reenableLoadmore() {
        loadMoreEnabled = true;
        loadingMore = false;
        updateLoadMoreRow();
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    private boolean shouldShowLoadMoreRow() {
        return loadMoreEnabled && (loadMoreLayoutResId != 0 || loadMoreView != null)
                && adapter != null && adapter.getItemCount() > 0;
    }

    private void updateLoadMoreRow() {
        if (wrapper == null) {
            return;
        }
        boolean show = shouldShowLoadMoreRow();
        if (show != wrapper.footerShown) {
            wrapper.footerShown = show;
            if (show) {
                wrapper.notifyItemInserted(adapter.getItemCount());
            } else {
                wrapper.notifyItemRemoved(adapter.getItemCount());
            }
        }
    }

    private void checkLoadMore() {
        if (!loadMoreEnabled || loadingMore || onLoadMoreListener == null || adapter == null
                || wrapper == null) {
            return;
        }
        final int itemsCount = adapter.getItemCount();
        if (itemsCount == 0) {
            return;
        }
        int maxVisible = RecyclerView.NO_POSITION;
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            maxVisible = Math.max(maxVisible,
                    mRecyclerView.getChildAdapterPosition(mRecyclerView.getChildAt(i)));
        }
        if (maxVisible >= wrapper.getItemCount() - 1) {
            loadingMore = true;
            final int lastVisible = maxVisible;
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (loadMoreEnabled && onLoadMoreListener != null) {
                        onLoadMoreListener.loadMore(itemsCount, lastVisible);
                    }
                }
            });
        }
    }

    private View createLoadMoreView(ViewGroup parent) {
        if (loadMoreLayoutResId != 0) {
            return LayoutInflater.from(parent.getContext()).inflate(loadMoreLayoutResId, parent, false);
        }
        if (loadMoreView.getParent() instanceof ViewGroup) {
            ((ViewGroup) loadMoreView.getParent()).removeView(loadMoreView);
        }
        return loadMoreView;
    }

    /** Follows the app's adapter, turning its changes into changes of the wrapped list. */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            loadingMore = false;
            wrapper.footerShown = shouldShowLoadMoreRow();
            wrapper.notifyDataSetChanged();
            afterDataChange();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            wrapper.notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            loadingMore = false;
            wrapper.notifyItemRangeInserted(positionStart, itemCount);
            updateLoadMoreRow();
            afterDataChange();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            wrapper.notifyItemRangeRemoved(positionStart, itemCount);
            updateLoadMoreRow();
            afterDataChange();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            if (itemCount == 1) {
                wrapper.notifyItemMoved(fromPosition, toPosition);
            } else {
                wrapper.notifyDataSetChanged();
            }
        }

        private void afterDataChange() {
            if (adapter.getItemCount() > 0) {
                hideEmptyView();
            }
        }
    };

    /** The app's adapter plus the load-more row at the end. */
    private final class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        boolean footerShown;

        @Override
        public int getItemCount() {
            return adapter.getItemCount() + (footerShown ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (footerShown && position == adapter.getItemCount()) {
                return LOAD_MORE_VIEW_TYPE;
            }
            return adapter.getItemViewType(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == LOAD_MORE_VIEW_TYPE) {
                return adapter.newFooterHolder(createLoadMoreView(parent));
            }
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) != LOAD_MORE_VIEW_TYPE) {
                adapter.onBindViewHolder(holder, position);
            }
        }
    }
}
