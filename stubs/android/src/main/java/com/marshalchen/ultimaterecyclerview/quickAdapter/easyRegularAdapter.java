// Stand-in for UltimateRecyclerView (com.marshalchen.ultimaterecyclerview), whose only build here
// is for the old support library: only what the app calls.
package com.marshalchen.ultimaterecyclerview.quickAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list adapter holding only the data rows: every row is the normal layout bound by
 * withBindHolder, so getItemCount() == getAdapterItemCount() == the number of items. The
 * load-more row is added around it by {@link UltimateRecyclerView}, which builds it with
 * {@link #newFooterHolder(View)}.
 */
public abstract class easyRegularAdapter<T, BINDHOLDER extends UltimateRecyclerviewViewHolder>
        extends RecyclerView.Adapter<BINDHOLDER> {
    protected final List<T> source = new ArrayList<>();
    private int emptyViewOnInitPolicy = UltimateRecyclerView.EMPTY_CLEAR_ALL;

    public easyRegularAdapter(List<T> list) {
        if (list != null) {
            source.addAll(list);
        }
    }

    public easyRegularAdapter(T[] list) {
        this(list == null ? null : Arrays.asList(list));
    }

    /** Layout inflated (with the parent) for each data row. */
    public abstract int getNormalLayoutResId();

    public abstract BINDHOLDER newViewHolder(View view);

    public abstract void withBindHolder(BINDHOLDER holder, T data, int position);

    /** Holder of the load-more row around {@code view}; by default a normal holder, never bound. */
    public BINDHOLDER newFooterHolder(View view) {
        return newViewHolder(view);
    }

    @NonNull
    @Override
    public BINDHOLDER onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(getNormalLayoutResId(), parent, false);
        return newViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BINDHOLDER holder, int position) {
        withBindHolder(holder, source.get(position), position);
    }

    @Override
    public int getItemCount() {
        return source.size();
    }

    public int getAdapterItemCount() {
        return source.size();
    }

    /** Rows besides the data: none here (the load-more row belongs to UltimateRecyclerView). */
    public int getAdditionalItems() {
        return 0;
    }

    public T getItem(int position) {
        return source.get(position);
    }

    /** Appends the items (a page); null or empty appends nothing but still reports a change. */
    public void insert(List<T> items) {
        int start = source.size();
        int count = items == null ? 0 : items.size();
        if (count > 0) {
            source.addAll(items);
        }
        notifyItemRangeInserted(start, count);
    }

    public void removeAll() {
        source.clear();
        notifyDataSetChanged();
    }

    /** Recorded only: the empty view shows when UltimateRecyclerView.showEmptyView() is called. */
    public void setEmptyViewOnInitPolicy(int policy) {
        this.emptyViewOnInitPolicy = policy;
    }

    public int getEmptyViewOnInitPolicy() {
        return emptyViewOnInitPolicy;
    }
}
